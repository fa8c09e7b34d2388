/*
 * Suspends until the quick-chat runtime reports no active run for the conversation, checking every
 * 50 ms.
 */
package app.host.attachment

import app.host.conversation.QuickChatResponseRuntime
import kotlinx.coroutines.delay

suspend fun QuickChatResponseRuntime.awaitRunIdle(conversationId: String) {
    while (activeRun(conversationId) != null) {
        delay(50)
    }
}
