/*
 * Checks that the Host derives a native customer principal only from what the Control Plane
 * reports, and that it refuses, withholds or invalidates that principal in every other case. Each
 * test builds an ExecutiveChatAuthority from the nested FakeAuthority class and an
 * AccountAuthCoordinator over a seeded or empty credential store. It hands both to a
 * NativeCustomerPrincipalResolver, which reads the session generation through a function
 * reference. Tests then either call derive() directly under runTest or mount echoPrincipalApp,
 * where protectRoutes guards /api/probe and the handler echoes the principal as JSON.
 * FakeAuthority records every authorise call, and tests read those records afterwards. Mutable
 * clocks and generation counters drive the cache-expiry and session-change cases.
 */
package app.host.account

import app.host.conversation.ExecutiveChatAuthority
import app.host.module.auth.SyntheticHttpExecutor
import app.host.protectRoutes
import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationProviderRequirement
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.RuntimeUsageEvent
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class NativeCustomerPrincipalPropagationTest {
    /**
     * Builds an AccountTenant whose defaults make it an active Business tenant with an OWNER role,
     * so a test only overrides the one field it wants to exclude.
     */
    private fun tenant(
        id: String,
        type: String = "BUSINESS",
        status: String = "ACTIVE",
        role: String = "OWNER",
    ) = AccountTenant(id, type, "name-$id", status, 1L, role)

    /**
     * Wraps the given tenants in a Success result so the authority's business list can be written
     * in one expression.
     */
    private fun ok(vararg tenants: AccountTenant): AccountAuthControlPlaneResult.Success<List<AccountTenant>> =
        AccountAuthControlPlaneResult.Success(tenants.toList())

    @Test
    fun `entitled business member gets a server-derived Executive principal and nothing more`() = testApplication {
        application {
            // business-b is listed but missing from allowed, so authorise returns 403 for it and
            // the derived principal must carry business-a.
            val authority = FakeAuthority(
                businesses = AccountAuthControlPlaneResult.Success(
                    listOf(tenant("business-a"), tenant("business-b")),
                ),
                allowed = setOf("business-a"),
            )
            val coordinator = coordinator(authenticatedStore())
            // The generation is passed as a function reference rather than a value, so every
            // derive reads the coordinator's current generation.
            val resolver = NativeCustomerPrincipalResolver(authority, coordinator::currentApplicationSessionGeneration)
            echoPrincipalApp(coordinator, resolver)
        }

        val response = client.get("/api/probe")

        assertEquals(HttpStatusCode.OK, response.status)
        // The route responds through ContentNegotiation JSON, so decoding the body yields exactly
        // the principal the guarded call carried.
        val principal = Json.decodeFromString<NativeCustomerPlane.Principal>(response.bodyAsText())
        assertEquals("Executive", principal.role.name)
        assertEquals("business-a", currentActiveTenantId(principal.scopes)?.value)
        assertEquals("account", principal.subject)
        // The principal must not be able to see the tool runtime tenant reference, only its
        // business.
        assertTrue(TenantReferenceDto.ToolRuntime !in visibleTenantReferences(principal.scopes))
        // Only the Executive role is conferred, never a Ledger, Vault or Founder role.
        assertEquals(1, principal.role.roles.size)
        assertTrue(principal.role.roles.none { it.raw.contains("ledger") || it.raw.contains("founder") || it.raw.contains("vault") })
    }

    @Test
    fun `client-supplied identity headers cannot change the derived principal`() = testApplication {
        application {
            val authority = FakeAuthority(
                businesses = AccountAuthControlPlaneResult.Success(listOf(tenant("business-a"))),
                allowed = setOf("business-a"),
            )
            val coordinator = coordinator(authenticatedStore())
            val resolver = NativeCustomerPrincipalResolver(authority, coordinator::currentApplicationSessionGeneration)
            echoPrincipalApp(coordinator, resolver)
        }

        // The request carries identity headers naming the entitled tenant and a dev mode; the
        // assertions expect a result identical to the header-less case.
        val response = client.get("/api/probe") {
            // Forged identity headers must not grant anything on the native plane.
            header("X-Operator-Mode", "dev")
            header("X-Tenant-Id", "business-a")
            header("X-Active-Workspace-Id", "business-a")
        }

        assertEquals(HttpStatusCode.OK, response.status)
        val principal = Json.decodeFromString<NativeCustomerPlane.Principal>(response.bodyAsText())
        // The role is still Executive-only, not Founder/Ledger.
        assertTrue(principal.role.roles.none { it.raw.contains("founder") || it.raw.contains("ledger") })
        // The tenant is the one the fake entitled.
        assertEquals("business-a", currentActiveTenantId(principal.scopes)?.value)
    }

    @Test
    fun `customer roles never become founder roles and Company HQ is denied for a native principal`() = runTest {
        val authority = FakeAuthority(
            businesses = AccountAuthControlPlaneResult.Success(listOf(tenant("business-a", role = "OWNER"))),
            allowed = setOf("business-a"),
        )
        val coordinator = coordinator(authenticatedStore())
        val resolver = NativeCustomerPrincipalResolver(authority, coordinator::currentApplicationSessionGeneration)

        // derive is called without HTTP; assertIs both checks the Derived case and casts it so its
        // principal can be read.
        val principal = assertIs<NativeCustomerPrincipalDerivation.Derived>(resolver.derive()).principal

        assertTrue(principal.role.roles.none { RoleRef("role.qa") in setOf(it) })
        assertTrue(principal.role.roles.all { it.raw != "role.qa" && it.raw != "role.operator" })
        // A native principal is refused Company HQ while keeping Executive access to its business.
        assertEquals(Denied::class, checkScope(principal, CompanyRoles.READ, String::class).decision::class)
        // The Executive check is judged by whether its decision text names business-a, the single
        // entitled tenant.
        assertEquals(true, checkScope(principal, ControlRole.Executive, String::class).decision.toString().contains("business-a"))
    }

    @Test
    fun `missing or revoked Executive entitlement leaves no tenant and no role`() = runTest {
        val authority = FakeAuthority(
            businesses = AccountAuthControlPlaneResult.Success(listOf(tenant("business-a"))),
            allowed = emptySet(), // No business is entitled.
        )
        val coordinator = coordinator(authenticatedStore())
        val resolver = NativeCustomerPrincipalResolver(authority, coordinator::currentApplicationSessionGeneration)

        // Compared by equality, so derive must return the bare NoEntitledBusiness value, with no
        // principal and no tenant.
        assertEquals(
            NativeCustomerPrincipalDerivation.NoEntitledBusiness,
            resolver.derive(),
        )
    }

    @Test
    fun `only the entitled business is listed and foreign, personal, inactive and roleless tenants are excluded`() = runTest {
        // Each excluded tenant differs from an eligible one in exactly one field, so each
        // exclusion rule is exercised on its own.
        val authority = FakeAuthority(
            businesses = AccountAuthControlPlaneResult.Success(
                listOf(
                    tenant("personal", type = "PERSONAL"),                   // Personal workspace
                    tenant("ROllover", status = "SUSPENDED"),               // Inactive tenant
                    tenant("no-role", role = ""),                            // Role-less tenant
                    tenant("business-b"),                                    // Active Business, role, but no entitlement
                    tenant("business-a"),                                    // The one Executive-entitled Business
                ),
            ),
            allowed = setOf("business-a"),
        )
        val coordinator = coordinator(authenticatedStore())
        val resolver = NativeCustomerPrincipalResolver(authority, coordinator::currentApplicationSessionGeneration)

        val derived = assertIs<NativeCustomerPrincipalDerivation.Derived>(resolver.derive())
        // Only active Business tenants with a role are evaluated; business-b is checked and
        // denied, while the personal, inactive and role-less tenants never reach evaluation.
        assertEquals(setOf("business-a", "business-b"), authority.authorisedTenants.toSet())
        assertEquals("business-a", currentActiveTenantId(derived.principal.scopes)?.value)
    }

    @Test
    fun `Control-Plane failure is an explicit unavailable result rather than an empty principal`() = testApplication {
        // businesses() returns this 503 failure directly. The test expects a distinct unavailable
        // answer rather than a principal with no tenant.
        val authority = FakeAuthority(AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "down"))
        val coordinator = coordinator(authenticatedStore())
        val resolver = NativeCustomerPrincipalResolver(authority, coordinator::currentApplicationSessionGeneration)
        application {
            echoPrincipalApp(coordinator, resolver)
        }

        val response = client.get("/api/probe")

        // A 503 status with the named error code in the body tells a Control Plane outage apart
        // from a missing entitlement.
        assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
        assertTrue("NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE" in response.bodyAsText())
    }

    @Test
    fun `a session change during lookup returns conflict without reaching the protected route`() = testApplication {
        application {
            // A local counter replaces the coordinator generation so the test can change it in the
            // middle of a lookup.
            val sessionGeneration = AtomicLong(0)
            val coordinator = coordinator(authenticatedStore())
            val resolver = NativeCustomerPrincipalResolver(
                executiveAuthority = FakeAuthority(
                    businesses = AccountAuthControlPlaneResult.Success(listOf(tenant("business-a"))),
                    allowed = setOf("business-a"),
                ).apply { onBusinesses = { sessionGeneration.incrementAndGet() } },
                sessionGeneration = sessionGeneration::get,
            )
            echoPrincipalApp(coordinator, resolver)
        }

        val response = client.get("/api/probe")

        // 409 with an empty body shows the guard rejected the request before the probe handler
        // could echo anything.
        assertEquals(HttpStatusCode.Conflict, response.status)
        assertEquals("", response.bodyAsText())
    }

    @Test
    fun `a snapshot for another account cannot reach the protected route`() = testApplication {
        application {
            // Each clock read advances now by one, so successive reads never return the same time.
            var now = 1_000L
            val coordinator = coordinator(authenticatedStore())
            val resolver = NativeCustomerPrincipalResolver(
                executiveAuthority = FakeAuthority(
                    businesses = AccountAuthControlPlaneResult.Success(listOf(tenant("business-a"))),
                    allowed = setOf("business-a"),
                ).apply { accountId = "another-account" },
                sessionGeneration = coordinator::currentApplicationSessionGeneration,
                clock = { now++ },
            )
            echoPrincipalApp(coordinator, resolver)
        }

        val response = client.get("/api/probe")

        assertEquals(HttpStatusCode.Conflict, response.status)
        assertEquals("", response.bodyAsText())
    }

    @Test
    fun `revocation is observed after the cache window and a session generation change invalidates immediately`() = runTest {
        val authority = FakeAuthority(
            businesses = AccountAuthControlPlaneResult.Success(listOf(tenant("business-a"))),
            allowed = setOf("business-a"),
        )
        // The clock lambda reads now on every call, so the test can move time past the cache
        // window without rebuilding the resolver.
        var now = 0L
        val generation = AtomicLong(0)
        val resolver = NativeCustomerPrincipalResolver(
            executiveAuthority = authority,
            sessionGeneration = generation::get,
            clock = { now },
        )
        assertEquals(true, resolver.derive() is NativeCustomerPrincipalDerivation.Derived)
        // The entitlement is revoked after the first derive. Only the resolver's cache can keep
        // the next call Derived.
        authority.allowed = emptySet() // Executive revoked at the Control Plane
        // Within the cache window the earlier decision is still served.
        assertEquals(true, resolver.derive() is NativeCustomerPrincipalDerivation.Derived)
        // Once the window has passed, the revocation is observed.
        now += NativeCustomerPrincipalResolver.DECISION_CACHE_WINDOW_MS + 1
        assertEquals(NativeCustomerPrincipalDerivation.NoEntitledBusiness, resolver.derive())
        // A session generation change invalidates the cached decision at once.
        authority.allowed = setOf("business-a")
        // Re-entitling at the same instant yields Derived at once, so the earlier
        // NoEntitledBusiness answer is not served back here.
        assertEquals(true, resolver.derive() is NativeCustomerPrincipalDerivation.Derived)
        // Advancing the generation makes the very next derive report SessionChanged, even though
        // the cached decision is still inside its time window.
        generation.incrementAndGet()
        assertIs<NativeCustomerPrincipalDerivation.SessionChanged>(resolver.derive())
    }

    @Test
    fun `a different account never reuses another account's cached principal`() = runTest {
        var now = 0L
        val coordinator = coordinator(authenticatedStore())
        val cacheAuthority = FakeAuthority(
            businesses = AccountAuthControlPlaneResult.Success(listOf(tenant("business-a"))),
            allowed = setOf("business-a"),
        )
        val resolver = NativeCustomerPrincipalResolver(
            executiveAuthority = cacheAuthority,
            sessionGeneration = coordinator::currentApplicationSessionGeneration,
            clock = { now },
        )
        assertEquals(true, resolver.derive() is NativeCustomerPrincipalDerivation.Derived)
        // restoreStoredSession reads the seeded store again and reports the same SignedIn status.
        // The test expects this to move the coordinator's generation, which the final assertion
        // relies on.
        coordinator.restoreStoredSession().also { assertEquals(signedIn(), it) }
        // The principal cached for the first account must never serve this one.
        val other = FakeAuthority(
            businesses = AccountAuthControlPlaneResult.Success(listOf(tenant("b-other"))),
            allowed = setOf("b-other"),
        ).apply { accountId = "different-account" }
        val freshResolver = NativeCustomerPrincipalResolver(
            executiveAuthority = other,
            sessionGeneration = coordinator::currentApplicationSessionGeneration,
            clock = { now },
        )
        val derived = assertIs<NativeCustomerPrincipalDerivation.Derived>(freshResolver.derive())
        assertEquals("different-account", derived.principal.subject)
        // A single authorise call shows the new resolver asked the Control Plane itself rather
        // than reusing anything derived for "account".
        assertEquals(1, other.authoriseCalls)
        // The originating resolver cannot serve its cached decision either, because the
        // coordinator generation changed.
        assertIs<NativeCustomerPrincipalDerivation.SessionChanged>(resolver.derive())
    }

    @Test
    fun `sign-out removes the principal and the unauthenticated denial is preserved`() = testApplication {
        application {
            // The store is created in a variable so the same seeded credentials back the
            // coordinator for both requests.
            val store = authenticatedStore()
            val coordinator = coordinator(store)
            val resolver = NativeCustomerPrincipalResolver(
                executiveAuthority = FakeAuthority(
                    AccountAuthControlPlaneResult.Success(listOf(tenant("business-a"))),
                    allowed = setOf("business-a"),
                ),
                sessionGeneration = coordinator::currentApplicationSessionGeneration,
            )
            echoPrincipalApp(coordinator, resolver)
        }
        // The first probe succeeds, which proves the sign-out step is what removes access.
        assertEquals(HttpStatusCode.OK, client.get("/api/probe").status)

        // Sign-out answers 204. The following probe must get 401, the same denial an
        // unauthenticated caller receives.
        val signOut = client.post("/account/sign-out")
        assertEquals(HttpStatusCode.NoContent, signOut.status)

        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/probe").status)
    }

    @Test
    fun `signed-out Host never derives a principal`() = testApplication {
        val authority = FakeAuthority(ok(tenant("business-a")), setOf("business-a"))
        // An empty credential store leaves the coordinator signed out.
        val coordinator = coordinator(InMemoryCredentialStore())
        val resolver = NativeCustomerPrincipalResolver(authority, coordinator::currentApplicationSessionGeneration)
        application {
            echoPrincipalApp(coordinator, resolver)
        }

        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/probe").status)
        // No principal was derived, so the Control Plane was never asked.
        assertEquals(0, authority.authoriseCalls)
    }

    @Test
    fun `audit records the derivation without any token content`() = testApplication {
        // The list is declared outside the application block so the assertions can read what the
        // audit sink collected during the request.
        val auditLines = mutableListOf<String>()
        application {
            val coordinator = coordinator(authenticatedStore())
            val authority = FakeAuthority(
                businesses = AccountAuthControlPlaneResult.Success(listOf(tenant("business-a"))),
                allowed = setOf("business-a"),
            )
            val resolver = NativeCustomerPrincipalResolver(
                executiveAuthority = authority,
                sessionGeneration = coordinator::currentApplicationSessionGeneration,
                audit = { auditLines.add(it.serialize()) },
            )
            echoPrincipalApp(coordinator, resolver)
        }

        assertEquals(HttpStatusCode.OK, client.get("/api/probe").status)

        val joined = auditLines.joinToString("\n")
        assertTrue(NativeCustomerPrincipalDerivationAuditEvent.EventType in joined)
        assertTrue("account" in joined)
        // These are the token values seeded by authenticatedStore. None may appear in any audit
        // line.
        for (secret in listOf("synthetic-access", "synthetic-refresh", "synthetic-id")) {
            assertTrue(secret !in joined, "audit line must never contain '$secret'")
        }
    }

    /**
     * Builds the status expected from restoring the seeded store, with 9_999_999L matching the
     * seeded expiry string.
     */
    private fun signedIn(accountId: String = "account") =
        AccountAuthStatus.SignedIn(accountId, "Account", "personal", 9_999_999L, null)

    // A protected GET route driven by the native resolver, reachable only with a derived
    // Executive principal and echoing that principal to the test.
    private fun Application.echoPrincipalApp(
        coordinator: AccountAuthCoordinator,
        resolver: NativeCustomerPrincipalResolver,
    ) {
        // JSON content negotiation lets respond serialize the principal and lets the tests decode
        // it back.
        install(ContentNegotiation) { json() }
        routing {
            // The guard is registered in the same routing block ahead of the probe route, so
            // /api/probe is only reached after it runs.
            protectRoutes(null, accountAuthCoordinator = coordinator, nativeCustomerPrincipalResolver = resolver)
            get("/api/probe") {
                // Returns whatever principal the guard attached to the call, so the body shows
                // exactly what was propagated.
                call.respond(call.nativeCustomerPrincipal())
            }
        }
    }

    /**
     * Seeds the store with every credential key the coordinator reads, so it starts signed in as
     * "account" with display name "Account".
     */
    private fun authenticatedStore(): InMemoryCredentialStore {
        val store = InMemoryCredentialStore()
        mapOf(
            "colter-account-access" to "synthetic-access",
            "colter-account-refresh" to "synthetic-refresh",
            "colter-account-id-token" to "synthetic-id",
            "colter-account-id" to "account",
            "colter-account-display-name" to "Account",
            "colter-account-personal-workspace-id" to "personal",
            "colter-account-expiry" to "9999999",
            "colter-account-session-family" to "family",
            "colter-account-device-id" to "device",
        ).forEach { (key, value) -> store.store(key, value) }
        return store
    }

    private fun coordinator(store: SecureCredentialStore): AccountAuthCoordinator {
        val config = EntraHostConfig(
            "https://tenant.ciamlogin.com/tenant",
            "desktop-client",
            "https://cp.example.test",
            "api://control/access",
        )
        // Every HTTP call through this executor throws. A derivation that tried to contact the
        // identity provider would fail the test instead of passing silently.
        val executor = SyntheticHttpExecutor { _, _ -> error("principal propagation makes no identity requests") }
        // Interactive sign-in is disabled and its callbacks throw, and the clock is fixed. The
        // coordinator can therefore only use the stored session.
        return AccountAuthCoordinator(
            config,
            store,
            executor,
            awaitAuthorizationCode = { error("principal propagation cannot complete interactive sign-in") },
            openBrowser = { error("principal propagation cannot start interactive sign-in") },
            clock = { 1_000L },
            allowInteractiveFallback = false,
        )
    }

    /**
     * Returns a settable business list and grants authorisation only for tenant ids in allowed,
     * recording each request for later assertions.
     */
    private class FakeAuthority(
        var businesses: AccountAuthControlPlaneResult<List<AccountTenant>>,
        var allowed: Set<String> = emptySet(),
    ) : ExecutiveChatAuthority {
        /**
         * The account id written into every snapshot; tests change it to produce a snapshot for an
         * account other than the signed-in one.
         */
        var accountId: String = "account"
        /**
         * Runs after the business list is read and before businesses() returns it, which lets a
         * test change state in the middle of a lookup.
         */
        var onBusinesses: () -> Unit = {}
        var authoriseCalls = 0
        /**
         * Every tenant id passed to authorise, denied ones included, in call order.
         */
        val authorisedTenants = mutableListOf<String>()
        /**
         * The executive id list from each authorise call, in call order.
         */
        val executiveIds = mutableListOf<List<String>>()

        override suspend fun businesses(): AccountAuthControlPlaneResult<List<AccountTenant>> =
            businesses.also { onBusinesses() }

        override suspend fun authorise(
            tenantId: String,
            executiveIds: List<String>,
            correlationPrefix: String,
            provider: CommercialAuthorizationProviderRequirement?,
        ): AccountAuthControlPlaneResult<BusinessCommercialAuthorizationSnapshot> {
            // The call is recorded before the entitlement check, so denied tenants are counted and
            // listed too.
            authoriseCalls++
            authorisedTenants.add(tenantId)
            this.executiveIds.add(executiveIds)
            // A tenant outside allowed gets a 403 ENTITLEMENT_DENIED failure and no snapshot.
            if (tenantId !in allowed) {
                return AccountAuthControlPlaneResult.Failure(403, "ENTITLEMENT_DENIED", "denied")
            }
            // Assumes the business list is a Success and contains the tenant; otherwise the cast
            // or first() throws. That cannot happen here, because the resolver only authorises
            // tenants taken from this list.
            val business = (businesses as AccountAuthControlPlaneResult.Success<List<AccountTenant>>).value
                .first { it.tenantId == tenantId }
            // The snapshot carries accountId both at the top level and inside each decision, so
            // changing accountId makes the whole snapshot name another account.
            return AccountAuthControlPlaneResult.Success(
                BusinessCommercialAuthorizationSnapshot(
                    accountId,
                    business,
                    listOf(
                        CommercialAuthorizationEvaluateResponse(
                            allowed = true,
                            reasonCode = CommercialAuthorizationReasonCode.ALLOW,
                            tenantId = tenantId,
                            correlationId = "$correlationPrefix:${executiveIds.first()}",
                            accountId = accountId,
                            capability = "executive-chat-advice:${executiveIds.first()}",
                        ),
                    ),
                    listOf(
                        EntitlementGateDecision(
                            true,
                            null,
                            tenantId,
                            executiveIds.first(),
                            "FULL",
                            false,
                            "$correlationPrefix:${executiveIds.first()}",
                            accountId,
                        ),
                    ),
                ),
            )
        }

        /**
         * Throws if called, so any usage recording during principal derivation fails the test.
         */
        override suspend fun recordUsage(
            event: RuntimeUsageEvent,
        ): AccountAuthControlPlaneResult<EntitlementGateUsageResponse> =
            error("usage is not part of principal derivation")
    }
}
