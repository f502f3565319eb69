package art.lazying.westicker

// Default content type for catalog items: none.
internal object CatalogNullContentType : (Any?) -> Any? {
/**
 * Every item maps to null, so all items share one content type.
 */
override operator fun invoke(item: Any?): Any? = null
}
