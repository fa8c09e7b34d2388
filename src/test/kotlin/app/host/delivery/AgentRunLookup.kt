/*
 * Wraps a map as a function that returns the stored run for a key, or null.
 */
package app.host.delivery

import app.shared.contracts.http.AgentRunDto

private class AgentRunLookup(private val receiver: Map<String, AgentRunDto>) : (String) -> AgentRunDto? {
    override fun invoke(key: String): AgentRunDto? = receiver[key]
}
