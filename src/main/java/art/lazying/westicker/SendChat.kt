/*
 * Sends the input string, unmodified, to the store's chat call.
 */
package art.lazying.westicker

internal suspend fun sendChat(store: CloudStudioStore, input: String) {
    store.chat(input)
}
