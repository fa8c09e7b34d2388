package app.host.account

import app.host.module.auth.HttpResponseResult

// Test stub: returns success response with a signed-out status body.
internal val coordinatorLogoutHandler: suspend (ControlPlaneLogoutRequest) -> HttpResponseResult =
    { _ ->
        HttpResponseResult(200, """{"status":"signed_out"}""")
    }
