/*
 * Turns a list index into that item's key via the key function.
 */
package art.lazying.westicker

internal class CatalogItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
override operator fun invoke(index: Int): Any? = key(items[index])
}
