/*
 * Defines an IllegalStateException subtype carrying a billing failure message.
 */
package art.lazying.westicker

internal class BillingProblem(message: String) : IllegalStateException(message)
