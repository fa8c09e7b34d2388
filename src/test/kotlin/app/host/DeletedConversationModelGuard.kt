/*
 * Model call that throws IllegalStateException on any invocation, failing the test.
 */
package app.host

private class DeletedConversationModelGuard : suspend (String, (String) -> Unit) -> Unit {
    override suspend fun invoke(message: String, emit: (String) -> Unit) {
        error("a deleted conversation must not invoke a model")
    }
}
