/*
 * Passes kind unchanged to the store's getQuote; any returned value is ignored.
 */
package art.lazying.westicker

internal suspend fun fetchQuote(store: CloudStudioStore, kind: String) {
    store.getQuote(kind)
}
