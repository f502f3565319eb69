package art.lazying.westicker

// Default content type for sticker grid items: none.
private object CatalogGridNullContentType : (Sticker) -> Nothing? {
    /**
     * Every sticker maps to null, so stickers share one content type.
     */
    override fun invoke(item: Sticker): Nothing? = null
}
