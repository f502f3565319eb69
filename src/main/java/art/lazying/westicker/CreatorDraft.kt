/*
 * Holds a creator's pack settings; every field has a default, so CreatorDraft() gives a usable
 * starting draft.
 */
package art.lazying.westicker

data class CreatorDraft(
    val name: String = "My character",
    val title: String = "My first pack",
    val language: String = "en",
    val theme: String = "daily",
    val labels: List<String> = emptyList(),
    val photo: String? = null,
    val rights: Boolean = false,
    val locked: Boolean = false,
)
