/*
 * Turns a per-sticker content-type function into an index lookup over the held list.
 */
package art.lazying.westicker

private class CatalogGridItemContentType(
    private val contentType: (Sticker) -> Any?,
    private val items: List<Sticker>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
