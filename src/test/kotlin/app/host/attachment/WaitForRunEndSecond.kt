/*
 * Suspends, polling every 15 ms, until the runtime reports no active run for the conversation.
 */
package app.host.attachment

import app.host.agent.AgentResponseRuntime
import kotlinx.coroutines.delay

private suspend fun waitForRunEnd(agentRuntime: AgentResponseRuntime, convId: String) {
    while (agentRuntime.activeRun(convId) != null) {
        delay(15)
    }
}
