package art.lazying.westicker

// Sign-in providers, each with an id and a display label.
enum class StudioProvider(val id: String, val label: String) {
    /**
     * id is the lowercase key; label is the mixed-case display text.
     */
    GOOGLE("google", "Google"),
    APPLE("apple", "Apple"),
    GITHUB("github", "GitHub"),
    LAZYINGART("lazyingart", "LazyingArt"),
}
