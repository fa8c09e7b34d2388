/*
 * Suspends, polling every 15 ms, until the runtime reports no active run for the saved
 * conversation.
 */
package app.host.acceptance

import app.host.conversation.QuickChatResponseRuntime
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun awaitRunEnd(
    quickRuntime: Ref.ObjectRef<QuickChatResponseRuntime>,
    savedConversationId: Ref.ObjectRef<String>,
) {
    // Both refs are reread on each pass, and an empty runtime ref throws.
    while ((quickRuntime.element
            ?: throw UninitializedPropertyAccessException("lateinit property quickRuntime has not been initialized"))
            .activeRun(savedConversationId.element) != null) {
        delay(15)
    }
}
