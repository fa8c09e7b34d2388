/*
 * Polls a runtime's activeRun until it returns null, suspending between checks; the quick-chat
 * variant is public, while the agent variant is private to this file.
 */
package app.host.attachment

import app.host.agent.AgentResponseRuntime
import app.host.conversation.QuickChatResponseRuntime
import kotlinx.coroutines.delay

suspend fun waitForRunEnd(
    quickRuntime: QuickChatResponseRuntime,
    convId: String,
) {
    while (quickRuntime.activeRun(convId) != null) {
        delay(50)
    }
}

private suspend fun waitForRunEnd(agentRuntime: AgentResponseRuntime, convId: String) {
    while (agentRuntime.activeRun(convId) != null) {
        // Polls every 15 ms rather than 50 ms, with no upper bound on waiting, so it returns only
        // once the run ends.
        delay(15)
    }
}
