package app.host.account

import app.host.HostJson
import app.host.InjectedPrincipalKey
import app.host.account.HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor
import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.host.protectRoutes
import app.host.security.SecurityAuditService
import app.host.security.SecurityPrincipal
import app.shared.domain.HumanRole
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * The staff and customer portal routes that sign browser sessions out and forward allowlisted
 * calls, on a strict hosted coordinator (HTTPS, Idempotency-Key on writes).
 */
class HostedPortalRoutesTest {
    private val portal = HostedAssessmentPortalSessionAnchorTest()
    private val executor = HostedPortalExecutor()

    private fun routes(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        val dir = Files.createTempDirectory("hosted-portal-routes")
        val db = Database.open("$dir/app.db")
        try {
            val coordinator = portal.coordinator(HostedAssessmentPortalSessionAnchorRepository(db), executor)
            val settings = FounderHqCompanySettingsService(TenantMembershipRepository(db), SecurityAuditService(db))
            application {
                install(ContentNegotiation) { json(HostJson) }
                routing {
                    attributes.put(InjectedPrincipalKey, SecurityPrincipal(portal.principal("staff-1").copy(roleMemberships = listOf(HumanRole.OWNER))))
                    protectRoutes(null)
                    staffControlPlaneRoutes(coordinator, settings)
                    hostedPortalRoutes(coordinator)
                }
            }
            block()
        } finally {
            db.close()
            dir.toFile().deleteRecursively()
        }
    }

    private suspend fun ApplicationTestBuilder.send(method: HttpMethod, path: String, token: String = "browser-1", key: String? = "k1"): HttpResponse =
        client.request(path) {
            this.method = method
            header("Authorization", "Bearer $token")
            header("X-Forwarded-Proto", "https")
            key?.let { header("Idempotency-Key", it) }
            if (method != HttpMethod.Get) setBody("{}")
        }

    private fun forwarded(suffix: String) = executor.requests.count { it.url.endsWith(suffix) }

    @Test
    fun `a staff sign-out refuses the next forwarded call with that browser token`() = routes {
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Get, "/api/hq/staff/me").status)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/hq/staff/sign-out").status)
        val replay = send(HttpMethod.Get, "/api/hq/staff/me")
        assertEquals(HttpStatusCode.Unauthorized, replay.status)
        assertTrue("SESSION_REVOKED" in replay.bodyAsText())
        assertEquals(1, forwarded("/auth/staff/me"))
    }

    @Test
    fun `a staff sign-out everywhere ends the other browser's family too`() = routes {
        send(HttpMethod.Get, "/api/hq/staff/me", token = "browser-2")
        assertEquals(HttpStatusCode.BadRequest, send(HttpMethod.Post, "/api/hq/staff/sign-out-everywhere", key = null).status)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/hq/staff/sign-out-everywhere").status)
        assertEquals(1, forwarded("/account/logout-all"))
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Get, "/api/hq/staff/me", token = "browser-2").status)
    }

    @Test
    fun `a portal sign-out refuses the portal's next call with that browser token`() = routes {
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Get, "/api/portal/tenants/tenant-a/assessment-portal").status)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/portal/sign-out").status)
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Get, "/api/portal/tenants/tenant-a/assessment-portal").status)
    }

    @Test
    fun `the portal forwards the account calls of its allowlist and refuses any other here`() = routes {
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Get, "/api/portal/tenants").status)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/portal/account/email-verification/confirm").status)
        val refused = send(HttpMethod.Get, "/api/portal/account/profile")
        assertEquals(HttpStatusCode.NotFound, refused.status)
        assertTrue("ACCOUNT_ROUTE_NOT_ALLOWED" in refused.bodyAsText())
        assertEquals(listOf("/tenants", "/account/email-verification/confirm"), executor.requests.filterNot { it.url.endsWith("/establish-browser") }.map { it.url.removePrefix("https://control-plane.example.test") })
    }

    @Test
    fun `the portal forwards a tenant's assessment portal call`() = routes {
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/portal/tenants/tenant-a/assessment-portal/answers").status)
        assertEquals(1, forwarded("/tenants/tenant-a/assessment-portal/answers"))
    }

    @Test
    fun `the portal forwards the report renderer's finalization`() = routes {
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/portal/tenants/tenant-a/assessments/a1/report/r1/finalization").status)
        assertEquals(1, forwarded("/tenants/tenant-a/assessments/a1/report/r1/finalization"))
    }

    @Test
    fun `a lifecycle write is refused when the control plane will not show the staff member the customer profiles`() = routes {
        executor.responseByContains["/customer-profiles"] = HttpResponseResult(403, """{"code":"FORBIDDEN"}""")
        assertEquals(HttpStatusCode.Forbidden, send(HttpMethod.Post, "/api/hq/staff/customer-profiles/p1/deactivate").status)
        assertEquals(0, forwarded("/deactivate"))
    }

    @Test
    fun `the other allowlisted staff calls are forwarded by their own path`() = routes {
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/hq/staff/customer-profiles/p1/archive").status)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Get, "/api/hq/staff/assessment-commercial/customers").status)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Get, "/api/hq/staff/customer-profiles/p1/notes").status)
        assertEquals(listOf(1, 1, 0), listOf("/customer-profiles/p1/archive", "/assessment-commercial/customers", "/notes").map(::forwarded))
    }

    @Test
    fun `a Founder HQ rename without an Idempotency-Key is refused`() = routes {
        val rename = send(HttpMethod.Put, "/api/hq/staff/controlplane/founder-hq/settings/company/display-name", key = null)
        assertEquals(HttpStatusCode.BadRequest, rename.status)
        assertTrue("IDEMPOTENCY_KEY_REQUIRED" in rename.bodyAsText())
    }
}
