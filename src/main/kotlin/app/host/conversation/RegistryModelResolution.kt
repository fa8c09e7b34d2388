package app.host.conversation

import app.host.provider.ModelRegistry

/**
 * Resolves a quick chat's model through the host's [registry]: only a registered, enabled,
 * healthy model of the named provider (if one is named) is usable; nothing is substituted.
 */
fun ModelRegistry.quickChatModelResolver(): (String, String?) -> QuickChatResponseRuntime.ModelResolution = { modelId, providerId ->
    val model = model(modelId)
    val failure = quickChatModelFailure(modelId, providerId)
    if (model == null || failure != null) {
        // The model and the failure are read in separate calls. This fallback covers a model that
        // disappears between them.
        QuickChatResponseRuntime.ModelResolution.Unavailable(failure ?: "Model $modelId is not registered")
    } else {
        QuickChatResponseRuntime.ModelResolution.Available(
            model.id, model.modelId, model.displayName, model.providerId, model.providerLabel, model.locationType,
        ) { prompt -> QuickChatResponseRuntime.ProviderOutput(stream(model.id, prompt)) }
    }
}

/** Why [modelId] (at [providerId], when given) cannot answer a quick chat now, or null when it can. */
fun ModelRegistry.quickChatModelFailure(modelId: String, providerId: String?): String? {
    val model = model(modelId) ?: return "Model $modelId is not registered"
    // The registry's own reason is kept inside the message.
    modelAssignmentFailure(modelId)?.let { return "Model $modelId is not available ($it)" }
    // The provider is only checked when the caller names one.
    if (providerId != null && providerId != model.providerId) return "Model $modelId is not offered by provider $providerId"
    return null
}
