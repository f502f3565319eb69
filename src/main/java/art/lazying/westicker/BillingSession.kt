/*
 * Holds a session's origin, token and csrf; two sessions match on origin and token alone.
 */
package art.lazying.westicker

internal class BillingSession(
    val origin: String,
    val token: String,
    val csrf: String,
) {
    fun sameAccountSession(other: BillingSession?) =
        other?.let { origin == it.origin && token == it.token } == true
}
