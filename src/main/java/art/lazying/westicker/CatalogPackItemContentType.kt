/*
 * Turns a per-pack content-type function into an index lookup over the held list.
 */
package art.lazying.westicker

private class CatalogPackItemContentType(
    private val contentType: (Pack) -> Any?,
    private val items: List<Pack>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
