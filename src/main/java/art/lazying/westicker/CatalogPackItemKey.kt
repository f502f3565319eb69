/*
 * Turns a per-pack key function into an index lookup over the held list.
 */
package art.lazying.westicker

private class CatalogPackItemKey(
    private val key: (Pack) -> Any,
    private val items: List<Pack>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
