/*
 * Looks up a run by its string id in the map; unknown ids give null.
 */
package app.host.delivery

import app.shared.contracts.http.AgentRunDto

private class AgentRunLookup12(private val map: Map<String, AgentRunDto>) : (String) -> AgentRunDto? {
    override fun invoke(id: String): AgentRunDto? = map[id]
}
