/*
 * Resolves every request to one fixed model that is marked as streaming and whose output comes
 * from the stream function given at construction.
 */
package app.host

import app.host.agent.AgentResponseRuntime

private class StreamingModelResolver(
    private val stream: suspend (prompt: String, onChunk: (String) -> Unit) -> Unit,
) : AgentResponseRuntime.ModelResolver {
    /**
     * The provider, model and debug arguments never change the result.
     */
    override suspend fun resolve(
        selectedProviderId: String?,
        selectedModelDescriptorId: String?,
        debugMode: Boolean,
    ) =
        AgentResponseRuntime.ModelResolver.ResolvedModel(
            id = "mdl-resolved",
            displayName = "Resolved Model",
            supportsStreaming = true,
            stream = stream,
        )
}
