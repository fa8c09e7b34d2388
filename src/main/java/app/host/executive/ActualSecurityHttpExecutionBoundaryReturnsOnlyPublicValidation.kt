package app.host.executive

import app.host.protectRoutes
import app.host.security.DeterministicPolicyEngine
import app.host.security.ExecuteWorkItemRequest
import app.host.security.ExecuteWorkItemResponse
import app.host.security.MultiAgentGuard
import app.host.security.SecurityAuditService
import app.host.security.SecurityPrincipal
import app.host.security.SqliteApprovalBindingStore
import app.host.security.securityActionRoutes
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days

class ExecutiveRecommendationRuntimeTest {
    @Test
    fun actual_security_http_execution_boundary_returns_only_public_validation() = testApplication {
        val fixture = Fixture()
        val item = fixture.item(actor = "ezra")
        // The claim is labelled VERIFIED_FACT but lists no evidence ids, so the assertions below
        // expect validation to reject it as unsafe.
        val raw = """{"claims":[{"id":"poison","classification":"VERIFIED_FACT","text":"PCI certified and 40% guaranteed savings","evidenceIds":[]}]}"""
        // The binding store and audit service read the fixture's database through their own
        // connection lambdas, so they see the same data as the fixture.
        val store = SqliteApprovalBindingStore { fixture.database.withConnection { it } }
        val engine = DeterministicPolicyEngine(store, "synthetic-test")
        val audit = SecurityAuditService { fixture.database.withConnection { it } }
        application {
            install(ContentNegotiation) { json(Json { encodeDefaults = true }) }
            routing {
                // Requests are authenticated as a synthetic owner of tenant-a.
                attributes.put(
                    AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"),
                    SecurityPrincipal(AuthenticatedHuman("test-human", "Synthetic principal", "synthetic-issuer", listOf("tenant-a"), listOf(HumanRole.OWNER), Clock.System.now().plus(1.days), true))
                )
                // Passing null here relies on the principal placed in the routing attributes above
                // rather than on real authentication.
                protectRoutes(null)
                // The executor is built from the canned reply, so the route runs real validation
                // against a known model output.
                securityActionRoutes(engine, MultiAgentGuard(engine), audit, executor = fixture.executor(raw))
            }
        }
        val client = createClient { install(ClientContentNegotiation) { json(Json { encodeDefaults = true }) } }
        val response = client.post("/api/security/work-items/${item.id}/execute") {
            contentType(ContentType.Application.Json)
            setBody(ExecuteWorkItemRequest(tenantId = "tenant-a"))
        }
        assertEquals(HttpStatusCode.OK, response.status)
        val body = response.body<ExecuteWorkItemResponse>()
        assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, body.recommendationValidation!!.outcome)
        // The rejected text must not leak into the public output.
        assertFalse(body.output!!.contains("40%"))
        // On rejection the response exposes only the outcome, with no claim or calculation
        // details.
        assertTrue(body.recommendationValidation!!.claims.isEmpty())
        assertTrue(body.recommendationValidation!!.calculations.isEmpty())
        // Closing happens only after the assertions pass; a failed assertion skips it.
        fixture.close()
    }
}
