package app.host.executive

import app.shared.domain.ExecutiveManifest

/**
 * Finds the model an executive runs on, from its manifest's model policy. An executive without a
 * manifest, or whose policy names no model, has no route, so nothing may be run or sold for it.
 */
class ModelRoutingService(private val manifestLookup: (String) -> ExecutiveManifest?) {
    /** The model [executiveId] runs on, or null when it has none. */
    fun route(executiveId: String): String? =
        manifestLookup(executiveId)?.modelPolicy?.defaultModel?.takeIf { it.isNotBlank() }
}
