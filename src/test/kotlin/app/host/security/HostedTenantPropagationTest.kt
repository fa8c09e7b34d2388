/*
 * Integration tests check that the security action API decides the tenant from server-side
 * membership data rather than from the tenant id the client posts. Each test calls boot with an
 * optional principal and a seeding callback. boot opens a fresh database, seeds the membership
 * store, and wires the resolver, policy engine, guard and routes into an in-process Ktor app. The
 * test body then posts one classify request and checks the status, the resolved tenant id or error
 * code, and sometimes the audit log. The database is closed and its temporary directory deleted
 * only after the test body returns.
 */
package app.host.security

import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.host.protectRoutes
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.ActionRiskClass
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Hosted tenant propagation for the security action API: the client-supplied
 * tenant field must not decide authorization.
 *
 * Every test drives `/api/security/actions/classify` through the Ktor
 * security filter + the [ProductionTenantResolver] + the deterministic
 * policy gate. Authorization comes from the [TenantMembershipRepository];
 * the client-supplied tenant id is only a typed request input.
 *
 * Scenarios:
 *  - authorized owner  → server resolves to the AUTHORISED tenant (nettstay)
 *  - forged tenant body → DENIED (NO_TENANT), denial audited
 *  - wrong Entra tenant → DENIED
 *  - missing membership → DENIED (fail closed)
 *  - client omits tenant → the single active membership is selected server-side
 */
class HostedTenantPropagationTest {

    /**
     * Captured once per test-class instance, so every expiry and created/updated stamp in one test
     * shares the same instant.
     */
    private val now = Clock.System.now()
    /**
     * Converts seconds to milliseconds; for example, 3600 adds 3,600,000 ms, which puts the
     * principal's expiry one hour past now.
     */
    private fun Instant.plusSeconds(s: Long): Instant =
        Instant.fromEpochMilliseconds(this.toEpochMilliseconds() + s * 1000)

    /**
     * Provisioning binds nettstay to this Entra id and colter to entraColter; the wrong-Entra test
     * logs owner-ns in under the colter one.
     */
    private val entraNettstay = "entra-tenant-nettstay"
    private val entraColter = "entra-tenant-colter"

    /**
     * The id is passed positionally for both of the first two fields, and the principal carries
     * exactly one Entra tenant. A step-up time of now is set only when stepUp is true; otherwise
     * it is null.
     */
    private fun human(id: String, entraTenant: String, roles: Set<HumanRole>, stepUp: Boolean) =
        AuthenticatedHuman(
            id,
            id,
            "entra-idp",
            listOf(entraTenant),
            roles.toList(),
            now.plusSeconds(3600),
            stepUp,
            if (stepUp) now else null,
        )

    /**
     * Its id matches the only membership that provisionNettstayOwner seeds, so this principal is
     * the one expected to succeed.
     */
    private val nettstayOwner = human("owner-ns", entraNettstay, setOf(HumanRole.OWNER), true)

    /** Boot the real security stack + hosted tenant resolver and run [block]. */
    private fun boot(
        principal: AuthenticatedHuman?,
        provisionStore: ((TenantMembershipRepository) -> Unit)? = null,
        block: suspend (HttpClient, SecurityAuditService, TenantMembershipRepository) -> Unit,
    ) = testApplication {
        // A new temporary directory per boot keeps each test's database and audit rows apart from
        // the others.
        val dir = Files.createTempDirectory("colter-hosted-tenant")
        val db = Database.open("$dir/app.db")
        val audit = SecurityAuditService { db.withConnection { c -> c } }
        val membershipStore = TenantMembershipRepository { db.withConnection { c -> c } }
        // Seeding runs before the application block, so the store is populated before any request
        // reaches the resolver.
        provisionStore?.invoke(membershipStore)

        // The hosted resolver uses its OWN isolation guard + the membership store ONLY.
        val isolationGuard = TenantIsolationGuard(setOf("nettstay", "colter"))
        // hostedMode = true selects the hosted resolution path that these scenarios cover; the
        // resolver gets only the membership store and this guard.
        val resolver = ProductionTenantResolver(
            tenants = membershipStore,
            tenantIsolationGuard = isolationGuard,
            hostedMode = true,
        )

        // Approval bindings live in the same database as the audit and membership tables.
        val approvalStore = SqliteApprovalBindingStore { db.withConnection { c -> c } }
        val engine = DeterministicPolicyEngine(
            approvalStore = approvalStore,
            policyVersion = "hosted-1.0-test",
        )
        val multiGuard = MultiAgentGuard(engine)

        val human = principal
        application {
            // The server JSON settings match the client ones at 137, so the "kind" discriminator
            // and encoded defaults round-trip the same way in both directions.
            install(ContentNegotiation) {
                json(
                    json = Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        classDiscriminator = "kind"
                    },
                )
            }
            routing {
                // The SecurityPrincipal attribute is put on the routing node only when a principal
                // was given; with null, no principal attribute is placed.
                if (human != null) {
                    val securityPrincipalAttr = AttributeKey<SecurityPrincipal>(
                        "app.host.test.securityPrincipal",
                    )
                    attributes.put(
                        securityPrincipalAttr,
                        SecurityPrincipal(human),
                    )
                }
                // protectRoutes is registered before the action routes in the same routing block,
                // with no identity provider supplied.
                protectRoutes(
                    idp = null,
                    securityAudit = audit,
                )
                // The engine passed here is the same instance wrapped by multiGuard, so
                // classification and guarding use one policy state.
                securityActionRoutes(
                    policyEngine = engine,
                    guard = multiGuard,
                    audit = audit,
                    tenantResolver = resolver,
                )
            }
        }

        val client = createClient {
            install(ClientContentNegotiation) {
                json(
                    json = Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        classDiscriminator = "kind"
                    },
                )
            }
        }
        // The client, audit service and store handed to the test are the instances wired into the
        // app, so audit queries see what the routes wrote.
        block(client, audit, membershipStore)
        db.close()
        dir.toFile().deleteRecursively()
    }

    /**
     * Seeds two ACTIVE tenants, one principal (owner-ns under entraNettstay) and exactly one
     * membership: owner-ns in nettstay as OWNER with ceiling L4_HIGH_IMPACT. No colter membership
     * and no row for "stranger" are created.
     */
    fun provisionNettstayOwner(s: TenantMembershipRepository) {
        s.upsertTenant(ProvisionedTenant("nettstay", "Nettstay Pty Ltd", entraNettstay, now, ProvisionedTenantStatus.ACTIVE))
        s.upsertTenant(ProvisionedTenant("colter", "Colter HQ", entraColter, now, ProvisionedTenantStatus.ACTIVE))
        s.upsertPrincipal("owner-ns", entraNettstay, "Nettstay Owner", now)
        s.upsertMembership(
            TenantMembership(
                userId = "owner-ns",
                tenantExternalId = "nettstay",
                roles = listOf(HumanRole.OWNER),
                autonomyCeiling = AutoLevel.L4_HIGH_IMPACT,
                createdAt = now,
                updatedAt = now,
            ),
        )
    }

    /**
     * Every field except the tenant id is fixed; requestedRisk defaults to READ_ONLY, so these
     * tests do not exercise higher risk classes.
     */
    private fun classifyReq(tenantId: String, requestedRisk: ActionRiskClass = ActionRiskClass.READ_ONLY) =
        ClassifyActionRequest(
            executiveId = "exec-cfo",
            tenantId = tenantId,
            actionType = "report.render",
            targetRef = "report/q1",
            payloadHash = "sha256:abc",
            reason = "analysis",
            reversible = true,
            requestedRisk = requestedRisk,
        )

    /**
     * Happy path: owner-ns asks for nettstay, which matches its only membership.
     */
    @Test
    fun `HOSTED_TENANT_CONTEXT_PROPAGATED - authorized owner resolves nettstay tenant`()
        = boot(nettstayOwner, this::provisionNettstayOwner) { client, audit, _ ->
        val res = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            setBody(classifyReq("nettstay"))
        }
        assertEquals(HttpStatusCode.OK, res.status)
        val body = res.body<ClassifyActionResponse>()
        // The response tenant is asserted to be the one the server resolved, not merely echoed
        // from the request.
        assertEquals("nettstay", body.tenantId,
            "resolved tenant must be the authorised nettstay")
        // The proposal audit is looked up under nettstay with a limit of 50 rows, which is ample
        // for a single request.
        assertTrue(audit.listForTenant("nettstay", 50).any {
            it.type == SecurityAuditType.ACTION_PROPOSAL
        }, "authorized classification was audited under the resolved tenant")
    }

    /**
     * The forged case is expected to fail with 403 and error code NO_TENANT.
     */
    @Test
    fun `FORGED_TENANT_BODY_DENIED - owner requests a tenant with no membership`()
        = boot(nettstayOwner, this::provisionNettstayOwner) { client, audit, _ ->
        // Authenticated as owner-ns (authorised against nettstay), but the body
        // claims colter. Colter has no membership → authorization denies.
        val res = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            setBody(classifyReq("colter"))
        }
        assertEquals(HttpStatusCode.Forbidden, res.status)
        val err = res.body<ErrorResponse>()
        assertTrue(err.code == "NO_TENANT", "expected NO_TENANT denial, got ${err.code}")
        // The denial is expected in the audit rows listed for colter, the tenant the body claimed,
        // with type POLICY_DENIAL and result DENIED.
        assertTrue(audit.listForTenant("colter", 50).any {
            it.type == SecurityAuditType.POLICY_DENIAL &&
                it.result == AuditResult.DENIED
        }, "forged-tenant denial was audited")
    }

    /**
     * The same user id is logged in under entraColter, while its seeded principal row sits under
     * entraNettstay.
     */
    @Test
    fun `WRONG_ENTRA_TENANT_DENIED - human authenticated against a different Entra tenant`()
        = boot(human("owner-ns", entraColter, setOf(HumanRole.OWNER), true),
            this::provisionNettstayOwner) { client, _, _ ->
        // owner-ns authenticated against entraColter; its membership is against
        // entraNettstay, so entraColter must not authorise it.
        val res = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            setBody(classifyReq("nettstay"))
        }
        // Only the 403 status is checked here; no error code or audit row is asserted.
        assertEquals(HttpStatusCode.Forbidden, res.status)
    }

    /**
     * The principal "stranger" has no principal row and no membership, so any answer other than
     * 403 would count as failing open.
     */
    @Test
    fun `MISSING_MEMBERSHIP_DENIED - human with no durable membership fails closed`()
        = boot(human("stranger", entraNettstay, setOf(HumanRole.OWNER), true),
            this::provisionNettstayOwner) { client, _, _ ->
        val res = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            setBody(classifyReq("nettstay"))
        }
        assertEquals(HttpStatusCode.Forbidden, res.status)
    }

    @Test
    fun `CLIENT_OMITS_TENANT - single active membership is selected server-side`()
        = boot(nettstayOwner, this::provisionNettstayOwner) { client, _, _ ->
        val res = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            // The tenant id is blank rather than omitted, because the request type takes a
            // non-null String.
            setBody(classifyReq(""))   // blank tenant
        }
        assertEquals(HttpStatusCode.OK, res.status)
        // owner-ns has exactly one membership, so nettstay is the only tenant the server can
        // choose.
        assertEquals("nettstay", res.body<ClassifyActionResponse>().tenantId,
            "server selected the single active membership")
    }
}
