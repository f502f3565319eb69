package art.lazying.westicker

// Default content type for pack items: none.
private object CatalogPackNullContentType : (Pack) -> Nothing? {
    /**
     * Every pack maps to null, so packs share one content type.
     */
    override fun invoke(item: Pack): Nothing? = null
}
