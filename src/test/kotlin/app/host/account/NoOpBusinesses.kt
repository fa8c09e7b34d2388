/*
 * Invoked like a function, it returns at once, doing nothing.
 */
package app.host.account

internal class NoOpBusinesses {
    suspend operator fun invoke() {
    }
}
