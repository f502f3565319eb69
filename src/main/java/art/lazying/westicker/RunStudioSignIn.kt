package art.lazying.westicker

/**
 * Exceptions from beginStudioSignIn, including a null activity, become the store's error.
 */
internal suspend fun runStudioSignIn(
    cloud: CloudStudioStore,
    activity: MainActivity?,
    provider: StudioProvider,
) {
    cloud.run {
        beginStudioSignIn(
            activity = activity,
            cloud = cloud,
            provider = provider,
        )
    }
}
