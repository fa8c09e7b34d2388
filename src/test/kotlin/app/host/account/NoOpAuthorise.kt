/*
 * Invocation returns immediately without doing any work or throwing anything.
 */
package app.host.account

internal class NoOpAuthorise {
    suspend operator fun invoke() {
    }
}
