/*
 * Answers every resolve call with the same vision-capable model, ignoring all three arguments; its
 * chat streams a tagged echo of the prompt.
 */
package app.host

import app.host.agent.AgentResponseRuntime

object AssignedModelResolver : AgentResponseRuntime.ModelResolver {
    override suspend fun resolve(
        agentDefinitionId: String,
        conversationId: String,
        requiredVision: Boolean,
    ): AgentResponseRuntime.ModelResolver.ResolvedModel =
        AgentResponseRuntime.ModelResolver.ResolvedModel(
            modelId = "mdl-assigned-99",
            modelDisplayName = "Assigned Coding Model",
            visionCapable = true,
            chat = { prompt, onChunk ->
                "[resolved] $prompt".split(" ").forEachIndexed { index, token ->
                    onChunk(if (index == 0) token else " $token")
                }
            },
        )
}
