/*
 * Resolves an agent run by key from a fixed map, giving null when absent.
 */
package app.host.delivery

import app.shared.contracts.http.AgentRunDto

private class AgentRunLookup43(private val runs: Map<String, AgentRunDto>) : (String) -> AgentRunDto? {
    override fun invoke(key: String): AgentRunDto? = runs[key]
}
