/*
 * Exercises the authentication boundary that protectRoutes installs, using a stub identity
 * provider and a SecurityAuditService backed by a database file in a fresh temporary directory.
 * The boot helper builds that application, hands each test a client and the audit service, then
 * closes and deletes the database. Each audit test sends one request to /api/whoami and reads the
 * audit rows back by tenant: a good token must yield LOGIN under the human's tenant, a missing or
 * bad one FAILED_LOGIN under "unknown", and no row may contain the presented token text. The last
 * test builds its own hosted application whose audit connections fail after the first, and expects
 * 503 with SECURITY_AUDIT_UNAVAILABLE with or without a token.
 */
package app.host.security

import app.host.persistence.Database
import app.host.protectRoutes
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.sql.SQLException
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * proves LOGIN / FAILED_LOGIN are audited from the auth boundary (protectRoutes), that the raw bearer token
 * never appears in persisted audit detail, and that authentication fails closed when the audit is unavailable.
 */
class LoginAuditBoundaryTest {

    /**
     * Captured once per test instance, so the human's expiry is exactly one hour after this value.
     */
    private val now = Clock.System.now()
    private val goodToken = "stub-bearer-good"
    private val entraTenant = "entra-tenant-example"
    /**
     * The tenant list holds only entraTenant, which is why the LOGIN test reads rows back under
     * that tenant.
     */
    private val human = AuthenticatedHuman(
        "owner-1", "Owner One", "stub-idp",
        listOf(entraTenant), listOf(HumanRole.OWNER),
        now.plusSeconds(3600L), true, now,
    )
    /** stub IdP: accepts exactly one token (yields [human]) and rejects everything else — no real network / signing. */
    private class StubIdp(private val validToken: String, private val human: AuthenticatedHuman) : AuthIdentityProvider {
        // The instant is ignored, so acceptance depends only on exact string equality with
        // validToken and the human's expiry is never checked here.
        override fun validate(token: String, @Suppress("UNUSED_PARAMETER") now: Instant): AuthenticatedHuman? =
            if (token == validToken) human else null
    }
    private val idp = StubIdp(goodToken, human)

    /**
     * Works in milliseconds: plusSeconds(3600) adds 3600 * 1000 = 3,600,000 ms to the epoch value.
     */
    private fun Instant.plusSeconds(s: Long): Instant =
        Instant.fromEpochMilliseconds(toEpochMilliseconds() + s * 1000)

    /**
     * Each call gets its own temporary directory and database, so audit rows from one test never
     * show up in another.
     */
    private fun boot(block: suspend (client: HttpClient, audit: SecurityAuditService) -> Unit) {
        testApplication {
            val tempDir = Files.createTempDirectory("colter-login-audit")
            val dbPath = "${tempDir}/app.db"
            val db = Database.open(dbPath)
            // The lambda hands the service a connection from the test database whenever it asks
            // for one.
            val audit = SecurityAuditService { db.withConnection { it } }
            application {
                install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
                routing {
                    protectRoutes(
                        authIdp = idp,
                        securityAudit = audit,
                        softwareVersion = "login-1.0-test",
                    )
                    get("/api/whoami") {
                        // A 401 from protectRoutes or from this route both satisfy the failure
                        // tests, which assert only the status code.
                        val p = securityPrincipal(call)
                        if (p == null) { call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "unauthenticated")); return@get }
                        call.respond(mapOf("userId" to p.human.userId))
                    }
                }
            }
            // The block runs inside testApplication, so the client's requests reach the routing
            // configured above.
            block(
                createClient { install(io.ktor.client.plugins.contentnegotiation.ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) } },
                audit,
            )
            // The database is closed before its directory is deleted.
            db.close()
            tempDir.toFile().deleteRecursively()
        }
    }

    @Test
    fun LOGIN_audited_when_a_valid_bearer_token_is_presented() = boot { client, audit ->
        val response = client.get("/api/whoami") { header(HttpHeaders.Authorization, "Bearer $goodToken") }
        assertEquals(HttpStatusCode.OK, response.status)
        // A limit of 50 is far above the rows that a single request produces.
        val rows = audit.listForTenant(entraTenant, limit = 50)
        assertTrue(rows.any { it.type == SecurityAuditType.LOGIN && it.result == AuditResult.SUCCESS && it.userId == "owner-1" }, "LOGIN must be audited with the validated userId")
        // the raw bearer token must never appear in the persisted audit row (secret boundary)
        assertTrue(rows.none { it.detail?.contains(goodToken) == true }, "raw bearer token must never appear in audit detail (secret boundary)")
    }

    @Test
    fun FAILED_LOGIN_audited_when_no_bearer_token_is_presented() = boot { client, audit ->
        val response = client.get("/api/whoami")
        assertEquals(HttpStatusCode.Unauthorized, response.status)
        // No human was validated, so the test expects the failure to be filed under the tenant
        // "unknown".
        val rows = audit.listForTenant("unknown", limit = 50)
        assertTrue(rows.any { it.type == SecurityAuditType.FAILED_LOGIN && it.result == AuditResult.FAILURE }, "FAILED_LOGIN must be audited when no bearer is presented")
    }

    @Test
    fun FAILED_LOGIN_audited_when_an_invalid_bearer_token_is_presented() = boot { client, audit ->
        val response = client.get("/api/whoami") { header(HttpHeaders.Authorization, "Bearer bad-token") }
        assertEquals(HttpStatusCode.Unauthorized, response.status)
        val rows = audit.listForTenant("unknown", limit = 50)
        assertTrue(rows.any { it.type == SecurityAuditType.FAILED_LOGIN && it.result == AuditResult.FAILURE }, "FAILED_LOGIN must be audited when the token fails IdP validation")
        // we must not persist the raw invalid token either
        assertTrue(rows.none { it.detail?.contains("bad-token") == true }, "raw invalid token must never appear in audit detail (secret boundary)")
    }

    @Test
    fun hosted_authentication_fails_closed_when_login_audit_is_unavailable() = testApplication {
        val tempDir = Files.createTempDirectory("colter-login-audit-failure")
        val database = Database.open("${tempDir}/app.db")
        // Counts every connection request the audit makes; only the first reaches the real
        // database.
        var connectionRequests = 0
        // only the first connection request succeeds; every later one fails as if the audit store were down
        val failingAudit = SecurityAuditService {
            connectionRequests++
            if (connectionRequests == 1) database.withConnection { it }
            else throw SQLException("audit unavailable")
        }
        // Unlike boot, cleanup sits in a finally block, so the database is closed and removed even
        // when an assertion fails.
        try {
            application {
                install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
                routing {
                    // The test expects fail-closed behaviour with hosted set to true.
                    protectRoutes(
                        authIdp = idp,
                        securityAudit = failingAudit,
                        softwareVersion = "login-1.0-test",
                        hosted = true,
                    )
                    get("/api/whoami") { call.respond(mapOf("userId" to "unexpected")) }
                }
            }
            val client = createClient { install(io.ktor.client.plugins.contentnegotiation.ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) } }
            val response = client.get("/api/whoami") { header(HttpHeaders.Authorization, "Bearer $goodToken") }
            // The token is valid, so the 503 shows that a failed LOGIN audit blocks a successful
            // authentication.
            assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
            assertEquals("SECURITY_AUDIT_UNAVAILABLE", response.body<ErrorResponse>().code)
            // Without a token the test still expects 503 rather than 401, so a failed FAILED_LOGIN
            // audit also fails closed.
            val unauthenticatedResponse = client.get("/api/whoami")
            assertEquals(HttpStatusCode.ServiceUnavailable, unauthenticatedResponse.status)
            assertEquals("SECURITY_AUDIT_UNAVAILABLE", unauthenticatedResponse.body<ErrorResponse>().code)
        } finally {
            database.close()
            tempDir.toFile().deleteRecursively()
        }
    }
}
