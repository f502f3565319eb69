/*
 * Starts sign-in with the store's login result; a null activity throws.
 */
package art.lazying.westicker

internal suspend fun beginStudioSignIn(
    activity: MainActivity?,
    cloud: CloudStudioStore,
    provider: StudioProvider,
) {
    requireNotNull(activity).beginAuthentication(cloud.startLogin(provider))
}
