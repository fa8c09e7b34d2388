package app.host.security

import app.host.CallPrincipalKey
import io.ktor.util.AttributeKey

/** Where a route finds the caller `protectRoutes` admitted (absent on unprotected routes). */
val securityPrincipalKey: AttributeKey<SecurityPrincipal> get() = CallPrincipalKey
