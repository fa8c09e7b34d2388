/*
 * Verifies that the protected security routes in hosted mode ignore a test bypass flag and a
 * seeded principal stored on the routing node, and admit a request only when the configured
 * identity provider accepts its bearer token. Each hosted test calls bootHosted, which builds a
 * throwaway SQLite-backed audit service, binding store, policy engine and guard. It installs
 * matching JSON negotiation on server and client, seeds the routing attributes and mounts the
 * routes with hosted = true. A final test repeats the setup without hosted mode and expects the
 * seeded principal to get through.
 */
package app.host.security

import app.host.protectRoutes
import app.host.persistence.Database
import app.shared.domain.ActionRiskClass
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/**
 * Checks that hosted mode ignores the test auth-bypass route attributes
 * (the bypass flag and a seeded test principal) and authenticates only via
 * the configured IdP, while the default non-hosted wiring still honours the
 * seeded test principal.
 */
class HostedBypassGuardTest {

    /**
     * Captured once per test instance, so the expiry and step-up time built by human() all derive
     * from the same moment.
     */
    private val now: Instant = Clock.System.now()

    /**
     * Works in whole milliseconds: plusSeconds(3600) adds 3,600,000 ms, and any sub-millisecond
     * part of the receiver is dropped.
     */
    private fun Instant.plusSeconds(s: Long): Instant =
        Instant.fromEpochMilliseconds(toEpochMilliseconds() + s * 1000)

    /**
     * The id fills both of the first two constructor slots, the provider name is fixed, expiry is
     * one hour after now, and the step-up time is now only when stepUp is true, otherwise null.
     */
    private fun human(id: String, roles: Set<HumanRole>, tenants: List<String>, stepUp: Boolean): AuthenticatedHuman =
        AuthenticatedHuman(
            id,
            id,
            "stub-idp",
            tenants,
            roles.toList(),
            now.plusSeconds(3600L),
            stepUp,
            if (stepUp) now else null,
        )

    /** An IdP that accepts one specific token and rejects everything else. */
    private class StubIdp(val token: String, val human: AuthenticatedHuman) : AuthIdentityProvider {
        // Exact string equality on the raw token; the supplied time is not consulted.
        override fun validate(token: String, now: Instant): AuthenticatedHuman? =
            if (token == this.token) human else null
    }

    /** An IdP that rejects every token. */
    private class RejectingIdp : AuthIdentityProvider {
        override fun validate(token: String, now: Instant): AuthenticatedHuman? = null
    }

    /**
     * Every test posts this same fixed low-risk internal draft request, so the outcome can differ
     * only by how the caller is authenticated.
     */
    private fun classifyBody() = ClassifyActionRequest(
        executiveId = "exec-1", tenantId = "nettstay",
        actionType = "INTERNAL_DRAFT", targetRef = "drafts/x",
        payloadHash = "h1",
        reason = "test",
        reversible = true,
        requestedRisk = ActionRiskClass.LOW_RISK_INTERNAL,
    )

    /**
     * Boots the protected routes and the security routes in hosted mode with
     * the test bypass attributes seeded on the routing node, runs [block]
     * against a JSON client, then cleans up the temporary database.
     */
    private fun bootHosted(
        idp: AuthIdentityProvider?,
        block: suspend HttpClient.() -> Unit,
    ) = testApplication {
        // A fresh temporary directory per boot keeps each test's database separate from the
        // others.
        val tempDir = Files.createTempDirectory("colter-hosted-bypass")
        val dbPath = "$tempDir/app.db"
        val db = Database.open(dbPath)
        // The audit service and binding store each receive a lambda that returns the connection
        // from withConnection, so both work against the same database file.
        val audit = SecurityAuditService { db.withConnection { conn -> conn } }
        val bindingStore = SqliteApprovalBindingStore { db.withConnection { conn -> conn } }
        // Uses the same policy version string later passed to protectRoutes.
        val engine = DeterministicPolicyEngine(bindingStore, policyVersion = "sec-1.0-test")
        val guard = MultiAgentGuard(engine)
        application {
            install(ContentNegotiation) {
                // The server and client use identical Json settings, including the "kind"
                // discriminator, so the request body encodes and decodes the same way on both
                // sides.
                json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" })
            }
            routing {
                // Seed the test bypass flag and a forged owner principal;
                // hosted mode must ignore both.
                attributes.put(AttributeKey<Boolean>("app.host.test.authBypass"), true)
                attributes.put(
                    AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"),
                    SecurityPrincipal(human("attacker-owner", setOf(HumanRole.OWNER), listOf("nettstay"), true)),
                )
                // hosted = true is the switch under test. The same call in the non-hosted test
                // omits it and uses the default.
                protectRoutes(
                    idp = idp,
                    securityAudit = audit,
                    policyVersion = "sec-1.0-test",
                    hosted = true,
                )
                securityActionRoutes(engine, guard, audit)
            }
        }
        val client = createClient {
            install(ClientContentNegotiation) {
                json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" })
            }
        }
        // The test body runs against the live test client before the database is closed and the
        // directory removed.
        client.block()
        db.close()
        tempDir.toFile().deleteRecursively()
    }

    @Test
    fun `DIRECT API BYPASS - hosted mode ignores TEST AUTH BYPASS and fails closed with no IdP`() {
        bootHosted(idp = null) {
            // With no IdP configured, hosted mode must fail closed even
            // though the bypass attributes are set.
            val resp = post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                setBody(classifyBody())
            }
            // 401 here shows the seeded flag and principal did not stand in for an identity
            // provider.
            assertEquals(HttpStatusCode.Unauthorized, resp.status)
        }
    }

    @Test
    fun `DIRECT API BYPASS - hosted mode ignores test principal and rejects token the stub IdP rejects`() {
        bootHosted(idp = RejectingIdp()) {
            // No Authorization header is sent, so the seeded principal is the only identity on
            // offer, and the rejecting provider must not let the request through.
            val resp = post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                setBody(classifyBody())
            }
            assertEquals(HttpStatusCode.Unauthorized, resp.status)
        }
    }

    @Test
    fun `DIRECT API BYPASS - hosted mode authenticates ONLY via the IdP, not the bypass attribute`() {
        // The stub accepts exactly this string. The header at the second request sends it with a
        // "Bearer " prefix in front.
        val idpToken = "real-owner-bearer"
        val realPrincipal = human("real-owner", setOf(HumanRole.OWNER), listOf("nettstay"), true)
        val idp = StubIdp(token = idpToken, human = realPrincipal)
        bootHosted(idp = idp) {
            // No Authorization header at all: bypass attribute is set
            // but ignored in hosted mode -> 401.
            val noBearer = post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                setBody(classifyBody())
            }
            // The provider is configured, yet without a header the seeded principal still must not
            // authenticate the request.
            assertEquals(HttpStatusCode.Unauthorized, noBearer.status)

            // The IdP-accepted bearer token is admitted.
            val withBearer = post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $idpToken")
                setBody(classifyBody())
            }
            // Only "not 401" is asserted. The classify outcome itself, such as a policy decision,
            // is outside what this test checks.
            assertNotEquals(
                HttpStatusCode.Unauthorized,
                withBearer.status,
                "expected IdP-authenticated request to not be 401",
            )
        }
    }

    @Test
    fun `non hosted mode still honours the test principal - default wiring unchanged`() = testApplication {
        // Same routes with the default (non-hosted) wiring and no IdP:
        // the seeded test principal is honoured.
        val tempDir = Files.createTempDirectory("colter-bypass-localdev")
        val dbPath = "$tempDir/app.db"
        val db = Database.open(dbPath)
        val audit = SecurityAuditService { db.withConnection { conn -> conn } }
        val bindingStore = SqliteApprovalBindingStore { db.withConnection { conn -> conn } }
        val engine = DeterministicPolicyEngine(bindingStore, policyVersion = "sec-1.0-test")
        val guard = MultiAgentGuard(engine)
        application {
            install(ContentNegotiation) {
                json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" })
            }
            routing {
                // The seeded principal is an owner with step-up, so any non-401 result comes from
                // it rather than from an identity provider, since idp is null.
                attributes.put(
                    AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"),
                    SecurityPrincipal(human("dev-owner", setOf(HumanRole.OWNER), listOf("nettstay"), true)),
                )
                protectRoutes(
                    idp = null,
                    securityAudit = audit,
                    policyVersion = "sec-1.0-test",
                )
                securityActionRoutes(engine, guard, audit)
            }
        }
        val client = createClient {
            install(ClientContentNegotiation) {
                json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" })
            }
        }
        val resp = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            setBody(classifyBody())
        }
        // Passing proves the non-hosted default still reads the routing-node principal when no
        // provider is configured.
        assertNotEquals(HttpStatusCode.Unauthorized, resp.status, "expected test-principal request to not be 401")
        // Cleanup runs only after the assertion above succeeds, mirroring the order in bootHosted.
        db.close()
        tempDir.toFile().deleteRecursively()
    }
}
