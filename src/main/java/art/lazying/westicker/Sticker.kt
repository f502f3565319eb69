/*
 * Immutable sticker record holding an id, label and two string references.
 */
package art.lazying.westicker

data class Sticker(
    val id: String,
    val label: String,
    val gif: String,
    val poster: String,
)
