/*
 * Map-backed lookup that returns the run for a key, or null when it is missing.
 */
package app.host.delivery

import app.shared.contracts.http.AgentRunDto

private class VerifyAgentRunLookup(private val receiver: Map<String, AgentRunDto>) : (String) -> AgentRunDto? {
    override fun invoke(key: String): AgentRunDto? = receiver[key]
}
