package app.host

import app.host.model.ModelAdapter

/** The model assigned to an agent, with the adapter that reaches it and how it is recorded on runs. */
data class AssignedModel(val adapter: ModelAdapter, val modelId: String, val modelName: String, val isLocal: Boolean)

/** The resolved model of an agent's run, by its short name. */
typealias ResolvedModel = app.host.agent.AgentResponseRuntime.ModelResolver.ResolvedModel
