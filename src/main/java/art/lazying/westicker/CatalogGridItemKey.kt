/*
 * Turns a per-sticker key function into an index lookup; an out-of-range index throws.
 */
package art.lazying.westicker

private class CatalogGridItemKey(
    private val key: (Sticker) -> Any,
    private val items: List<Sticker>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
