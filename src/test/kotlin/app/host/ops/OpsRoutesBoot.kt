/*
 * Starts a test application with JSON content negotiation, an optional injected actor, the shared
 * route protection and the ops routes wired to the fixture's services. It then passes a matching
 * JSON client to the caller's block. Server and client use the same Json settings, so bodies
 * written by one parse on the other.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.host.protectRoutes
import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import kotlinx.serialization.json.Json

/**
 * Boots the Ops/Incident operational routes under test for one actor, behind
 * the real `protectRoutes`, and hands a JSON-capable client to [block].
 */
internal suspend fun ApplicationTestBuilder.opsRoutesBoot(
    principal: AuthenticatedHuman?,
    t: OpsRoutesTest,
    block: suspend (HttpClient) -> Unit,
) {
    application {
        install(ContentNegotiation) {
            json(
                Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                    // Polymorphic values carry their type in a field named kind rather than in the
                    // library's default discriminator field.
                    classDiscriminator = "kind"
                },
            )
        }
        routing {
            // With a null principal nothing is stored under the test key before protectRoutes is
            // installed.
            if (principal != null) {
                attributes.put(
                    io.ktor.util.AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"),
                    SecurityPrincipal(principal),
                )
            }
            protectRoutes(idp = null, securityAudit = t.audit, policyVersion = "sec-1.0-test")
            // The routes get the fixture's services and the same audit instance that protectRoutes
            // receives.
            opsRoutes(
                this,
                t.healthService,
                t.notificationService,
                t.supportService,
                t.incidentService,
                t.queryService,
                t.audit,
                access = HqAccessAuthorizer.local(),
            )
        }
    }
    val client = createClient { install(ClientContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }) } }
    block(client)
}
