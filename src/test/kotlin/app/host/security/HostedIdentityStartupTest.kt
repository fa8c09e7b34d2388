/*
 * Tests how hosted identity startup behaves in its customer-only and legacy modes. One group
 * checks that customer portal configuration from an environment map is rejected with a specific
 * error code when a key is missing or inconsistent, and that a token signed with keys fetched from
 * the configured sign-in host is accepted. A second group runs `initializeHostedIdentityStore`
 * against a fresh database and checks four things: when Founder HQ provisioning runs, that
 * repeating it adds nothing, that a tampered audit chain stops startup, and that a failed
 * provisioning leaves neither membership nor audit rows behind.
 */
package app.host.security

import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.shared.contracts.http.CustomerPortalOnlyRuntimeEntitlementGate
import app.shared.contracts.http.LegacyCompatibilityRuntimeEntitlementGate
import app.shared.domain.HumanRole
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.sql.SQLException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HostedIdentityStartupTest {
    private val tenantId = "11111111-1111-1111-1111-111111111111"
    private val browserClientId = "22222222-2222-2222-2222-222222222222"
    private val apiClientId = "33333333-3333-3333-3333-333333333333"
    /**
     * Valid customer configuration shared by all config tests; each failure case removes or
     * overrides one key of this map, so the API scope must keep naming `apiClientId` and the
     * authorized party must stay the browser client.
     */
    private val customerEnvironment = mapOf(
        "COLTER_PORTAL_ENTRA_TENANT_ID" to tenantId,
        "COLTER_PORTAL_ENTRA_CLIENT_ID" to browserClientId,
        "COLTER_PORTAL_ENTRA_API_CLIENT_ID" to apiClientId,
        "COLTER_PORTAL_ENTRA_API_SCOPE" to "api://$apiClientId/control.access",
        "COLTER_PORTAL_ENTRA_REQUIRED_SCOPE" to "control.access",
        "COLTER_PORTAL_ENTRA_AUTHORIZED_PARTY" to browserClientId,
    )

    @Test
    fun customer_startup_validates_only_its_customer_identity_without_workforce_bindings() {
        // Passes only if no exception is thrown, even though no Founder HQ or workforce variables
        // are present.
        requireHostedCustomerPortalIdentityConfiguration(customerEnvironment)
    }

    @Test
    fun customer_startup_fails_closed_without_its_API_configuration() {
        val failure =
            assertFailsWith<HostedIdentityConfigurationException> {
                requireHostedCustomerPortalIdentityConfiguration(
                    customerEnvironment - "COLTER_PORTAL_ENTRA_API_CLIENT_ID",
                )
            }
        // A missing API client id must be reported as not configured, not as a scope mismatch.
        assertEquals("CUSTOMER_PORTAL_ENTRA_API_NOT_CONFIGURED", failure.code)
    }

    @Test
    fun customer_startup_requires_explicit_scope_and_authorized_browser() {
        // Each pair is the key to drop and the error code its absence must produce.
        listOf(
            "COLTER_PORTAL_ENTRA_REQUIRED_SCOPE" to "CUSTOMER_PORTAL_SCOPE_NOT_CONFIGURED",
            "COLTER_PORTAL_ENTRA_AUTHORIZED_PARTY" to
                "CUSTOMER_PORTAL_AUTHORIZED_PARTY_NOT_CONFIGURED",
        ).forEach { (missing, expectedCode) ->
            val failure =
                assertFailsWith<HostedIdentityConfigurationException> {
                    requireHostedCustomerPortalIdentityConfiguration(
                        customerEnvironment - missing,
                    )
                }
            assertEquals(expectedCode, failure.code)
        }
    }

    @Test
    fun customer_startup_rejects_a_mismatched_browser_and_API_audience() {
        val failure =
            assertFailsWith<HostedIdentityConfigurationException> {
                // The API client id now equals the browser client id while the scope still names
                // the original API client, so the two no longer agree.
                requireHostedCustomerPortalIdentityConfiguration(
                    customerEnvironment +
                        ("COLTER_PORTAL_ENTRA_API_CLIENT_ID" to browserClientId),
                )
            }
        assertEquals("CUSTOMER_PORTAL_API_SCOPE_MISMATCH", failure.code)
    }

    @Test
    fun customer_startup_admits_a_customer_token_signed_with_the_keys_of_the_named_sign_in_host() {
        // Adding the native auth base changes where the signing keys are fetched from; the issuer
        // claim below does not use it.
        val config = requireHostedCustomerPortalIdentityConfiguration(customerEnvironment + ("COLTER_PORTAL_NATIVE_AUTH_BASE" to "http://127.0.0.1:8486"))
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val rsa = keys.`public` as RSAPublicKey
        fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        // A one-key JWKS whose `kid` matches the token header, with modulus and exponent as
        // base64url big-endian bytes.
        val jwks = """{"keys":[{"kty":"RSA","kid":"k1","n":"${b64(rsa.modulus.toByteArray())}","e":"${b64(rsa.publicExponent.toByteArray())}"}]}"""
        // The fetcher returns the keys only for the exact tenant keys path under the native auth
        // base and an empty object for any other URL, so acceptance proves `config.jwksUrl` was
        // built from that base.
        val verifier = JwtSignatureVerifier(config.jwksUrl, { url -> jwks.takeIf { url == "http://127.0.0.1:8486/$tenantId/discovery/v2.0/keys" } ?: "{}" })
        // Signing input is base64url(header) + "." + base64url(claims); the claims match the
        // config: audience is the API client, `scp` is the required scope, `azp` is the browser
        // client.
        val input = b64("""{"alg":"RS256","kid":"k1"}""".toByteArray()) + "." + b64(
            """{"iss":"https://$tenantId.ciamlogin.com/$tenantId/v2.0","aud":"$apiClientId","tid":"$tenantId","oid":"ada","iat":1700000000,"exp":1700003600,"scp":"control.access","azp":"$browserClientId"}""".toByteArray(),
        )
        // RS256 is SHA-256 with RSA PKCS#1 v1.5, computed over the ASCII bytes of the signing
        // input.
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.`private`); update(input.toByteArray()) }.sign()

        // A customer token carries no roles; it is admitted all the same, its tenant the customer tenant.
        val human = EntraIdJwtValidator(config, verifier).validate("$input.${b64(signature)}", Instant.fromEpochSeconds(1700000100))
        assertEquals(listOf(tenantId), human?.tenantMemberships)
    }

    @Test
    fun customer_only_startup_verifies_audit_but_never_provisions_Founder_HQ() = fixture { database, repository, audit ->
        audit.record(
            SecurityAuditType.LOGIN,
            tenantId = "customer-test",
            result = AuditResult.SUCCESS,
        )
        var provisionCalls = 0
        // Snapshot of the customer tenant's events, compared after startup to show startup
        // appended nothing to that tenant.
        val beforeCustomerEvents = audit.listForTenant("customer-test")

        // Customer-only gate with an empty environment: provisioning must be skipped while the
        // audit chain is still checked.
        initializeHostedIdentityStore(
            database = database,
            runtimeEntitlementGate = CustomerPortalOnlyRuntimeEntitlementGate(),
            audit = { audit },
            founderHqMembershipProvisioning = {
                provisionCalls += 1
                provisioner(repository, audit).provision(founderConfig)
            },
            environment = emptyMap(),
        )

        assertEquals(0, provisionCalls)
        assertNull(repository.findTenant(founderConfig.applicationTenantId))
        assertTrue(repository.membershipsFor(founderConfig.ownerObjectId).isEmpty())
        assertEquals(beforeCustomerEvents, audit.listForTenant("customer-test"))
        assertTrue(audit.listForTenant(founderConfig.applicationTenantId).isEmpty())
        assertTrue(audit.verifyChain())
    }

    @Test
    fun customer_only_startup_provisions_Founder_HQ_when_FounderHqMembershipConfig_is_configured() =
        fixture { database, repository, audit ->
            var calls = 0
            val config = mapOf(
                "COLTER_FOUNDER_HQ_OWNER_OBJECT_ID" to founderConfig.ownerObjectId,
                "COLTER_ENTRA_TENANT_ID" to founderConfig.entraTenantId,
                "COLTER_FOUNDER_HQ_TENANT_ID" to founderConfig.applicationTenantId,
                "COLTER_FOUNDER_HQ_TENANT_NAME" to founderConfig.applicationTenantDisplayName,
                "COLTER_FOUNDER_HQ_OWNER_DISPLAY_NAME" to founderConfig.ownerDisplayName,
            )
            assertTrue(FounderHqMembershipConfig.isConfigured(config))
            assertEquals(false, FounderHqMembershipConfig.isConfigured(emptyMap()))

            // Running startup twice shows that provisioning runs each time but takes effect once.
            repeat(2) {
                initializeHostedIdentityStore(
                    database = database,
                    runtimeEntitlementGate = CustomerPortalOnlyRuntimeEntitlementGate(),
                    audit = { audit },
                    founderHqMembershipProvisioning = {
                        calls += 1
                        provisioner(repository, audit).provision(
                            FounderHqMembershipConfig.fromEnv(config),
                        )
                    },
                    environment = config,
                )
            }

            // The provisioning callback ran on both startups.
            assertEquals(2, calls)
            // Yet there is exactly one membership, with only the OWNER role.
            assertEquals(listOf(HumanRole.OWNER), repository.membershipsFor(founderConfig.ownerObjectId).single().roles)
            assertEquals(
                founderConfig.applicationTenantId,
                repository.findTenant(founderConfig.applicationTenantId)?.externalId,
            )
            // And exactly one ROLE_CHANGE event, so the second run wrote no audit.
            assertEquals(
                1,
                audit.listForTenant(founderConfig.applicationTenantId)
                    .count { it.type == SecurityAuditType.ROLE_CHANGE },
            )
            assertTrue(audit.verifyChain())
        }

    @Test
    fun non_customer_only_startup_preserves_exact_Founder_provisioning_and_audit() = fixture { database, repository, audit ->
        var calls = 0

        repeat(2) {
            // The legacy gate provisions even with an empty environment, unlike the customer-only
            // gate.
            initializeHostedIdentityStore(
                database = database,
                runtimeEntitlementGate = LegacyCompatibilityRuntimeEntitlementGate(),
                audit = { audit },
                founderHqMembershipProvisioning = {
                    calls += 1
                    provisioner(repository, audit).provision(founderConfig)
                },
                environment = emptyMap(),
            )
        }

        assertEquals(2, calls)
        assertEquals(listOf(HumanRole.OWNER), repository.membershipsFor(founderConfig.ownerObjectId).single().roles)
        assertEquals(
            1,
            audit.listForTenant(founderConfig.applicationTenantId)
                .count { it.type == SecurityAuditType.ROLE_CHANGE },
        )
        assertTrue(audit.verifyChain())
    }

    @Test
    fun customer_only_startup_still_rejects_an_unauthorised_broken_audit_chain() = fixture { database, repository, audit ->
        audit.record(
            SecurityAuditType.LOGIN,
            tenantId = "customer-test",
            result = AuditResult.SUCCESS,
        )
        // Corrupt the audit hash chain behind the service's back.
        database.withConnection { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate("UPDATE security_audit_event SET prev_hash = 'broken'")
            }
        }
        // Counts provisioning calls; it must stay zero because the chain check fails first.
        var calls = 0

        val failure =
            assertFailsWith<HostedIdentityConfigurationException> {
                initializeHostedIdentityStore(
                    database = database,
                    runtimeEntitlementGate = CustomerPortalOnlyRuntimeEntitlementGate(),
                    audit = { audit },
                    founderHqMembershipProvisioning = {
                        calls += 1
                    },
                    environment = emptyMap(),
                )
            }

        // The broken chain surfaces as a configuration error with this code rather than as a raw
        // database error.
        assertEquals("SECURITY_AUDIT_RECONCILIATION_REQUIRED", failure.code)
        assertEquals(0, calls)
        // No Founder HQ tenant was created before startup stopped.
        assertNull(repository.findTenant(founderConfig.applicationTenantId))
    }

    @Test
    fun failed_non_customer_startup_rolls_back_Founder_membership_and_audit_together() = fixture { database, repository, audit ->
        assertFailsWith<SQLException> {
            // Provisioning fully succeeds and then throws, so any rows left behind would show the
            // work was not in one transaction.
            initializeHostedIdentityStore(
                database = database,
                runtimeEntitlementGate = LegacyCompatibilityRuntimeEntitlementGate(),
                audit = { audit },
                founderHqMembershipProvisioning = {
                    provisioner(repository, audit).provision(founderConfig)
                    throw SQLException("controlled startup failure")
                },
                environment = emptyMap(),
            )
        }

        // The SQLException propagated unchanged and the tenant, membership and audit rows were all
        // rolled back together.
        assertNull(repository.findTenant(founderConfig.applicationTenantId))
        assertTrue(repository.membershipsFor(founderConfig.ownerObjectId).isEmpty())
        assertTrue(audit.listForTenant(founderConfig.applicationTenantId).isEmpty())
        // The chain still verifies, so no partial audit entry survived the rollback.
        assertTrue(audit.verifyChain())
    }

    /**
     * Builds a provisioner on the fixture's repository and audit service, with every clock fixed
     * to `now` so repeated runs see identical timestamps.
     */
    private fun provisioner(
        repository: TenantMembershipRepository,
        audit: SecurityAuditService,
    ) = FounderHqMembershipProvisioner(
        memberships = repository,
        bootstrap = InitialOwnerBootstrap(repository, audit) { now },
        now = { now },
    )

    // Runs the test against a fresh database in a temporary directory that is removed afterwards.
    private fun fixture(
        block: (Database, TenantMembershipRepository, SecurityAuditService) -> Unit,
    ) {
        // A new directory per test keeps database state from leaking between tests.
        val directory = Files.createTempDirectory("hosted-identity-startup")
        val database = Database.open("$directory/app.db")
        try {
            block(database, TenantMembershipRepository(database), SecurityAuditService(database))
        } finally {
            // The database is closed before its directory is deleted, and both happen even when
            // the test block throws.
            database.close()
            directory.toFile().deleteRecursively()
        }
    }

    /**
     * Passed positionally; the tests read its fields by name, so the argument order must follow
     * the constructor's parameters.
     */
    private val founderConfig = FounderHqMembershipConfig(
        "colter-hq",
        "Colter HQ",
        "44444444-4444-4444-4444-444444444444",
        "55555555-5555-5555-5555-555555555555",
        "Test Founder",
    )
    /**
     * Fixed instant used by the provisioner and bootstrap clocks.
     */
    private val now = Instant.parse("2026-10-07T00:00:00Z")
}
