package app.host.account

import app.host.security.securityPrincipal
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlin.test.assertNotNull

// Test handler that echoes the authenticated principal
internal val echoPrincipalHandler: suspend RoutingContext.() -> Unit = {
    val human = assertNotNull(call.securityPrincipal()).human
    call.respondText(
        listOf(
            human.userId,
            human.tenantMemberships.joinToString(","),
            human.roleMemberships.joinToString(","),
            human.issuer,
        ).joinToString("|"),
    )
}
