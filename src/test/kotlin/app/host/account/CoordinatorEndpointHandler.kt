package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint

// Test stub: returns success for any endpoint.
internal val coordinatorEndpointHandler: suspend (TrustedEndpoint, Map<String, String>) -> HttpResponseResult =
    { _, _ ->
        HttpResponseResult(200, "{}")
    }
