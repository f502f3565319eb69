/*
 * Immutable sticker pack record whose stickers are grouped under string keys.
 */
package art.lazying.westicker

data class Pack(
    val id: String,
    val english: String,
    val name: String,
    val banner: String,
    val stickers: Map<String, List<Sticker>>,
)
