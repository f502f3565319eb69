/*
 * Turns a list index into that item's content type via contentType.
 */
package art.lazying.westicker

internal class CatalogContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
override operator fun invoke(index: Int): Any? = contentType(items[index])
}
