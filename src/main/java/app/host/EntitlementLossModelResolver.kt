/*
 * Resolves every agent to a model named after it and an EntitlementLossParticipant for that agent.
 */
package app.host

import app.host.agent.AgentResponseRuntime

private object EntitlementLossModelResolver : AgentResponseRuntime.ModelResolver {
    override suspend fun resolve(
        agentId: String,
        modelId: String,
        requiresCloudEgress: Boolean
    ): AgentResponseRuntime.ModelResolver.ResolvedModel =
        AgentResponseRuntime.ModelResolver.ResolvedModel(
            "model-$agentId",
            "Assigned model",
            agentId != "agent-cloud",
            EntitlementLossParticipant(agentId)
        )
}
