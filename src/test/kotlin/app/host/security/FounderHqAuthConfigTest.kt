/*
 * Exercises the founder HQ sign-in configuration from three angles: the browser config route,
 * building FounderHqAuthConfig from an environment map or its constructor, and the cross-check
 * between that config and the API's EntraIdConfig. Constructor and copy checks surface as
 * IllegalArgumentException. Cross-config checks surface as HostedIdentityConfigurationException,
 * carrying a code string. Most tests share one tenant, browser client and API audience, so each
 * failing case changes a single value from a set that otherwise passes.
 */
package app.host.security

import app.shared.domain.HumanRole
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class FounderHqAuthConfigTest {
    @Test
    fun public_browser_config_advertises_the_isolated_staff_only_mode_without_exposing_credentials() = testApplication {
        // The staff scope uses a different audience from the main scope, which the constructor
        // accepts.
        val config = FounderHqAuthConfig(
            tenantId = "12345678-1234-1234-1234-123456789abc",
            clientId = "11111111-2222-3333-4444-555555555555",
            authority = "https://login.microsoftonline.com/12345678-1234-1234-1234-123456789abc",
            scope = "api://87654321-4321-4321-4321-cba987654321/control.access",
            staffScope = "api://aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee/staff.access",
        )
        application {
            // The route answers with a serialized object, so the JSON converter is installed first
            // or the response body could not be produced.
            install(ContentNegotiation) { json() }
            // The true argument is what appears as staffOnlyMode in the response body checked
            // below.
            routing { founderHqAuthRoutes(config, true) }
        }

        val response = client.get("/api/auth/config")
        assertEquals(HttpStatusCode.OK, response.status)
        // The route sets no-store, so the auth config is not kept in browser or proxy caches.
        assertEquals("no-store", response.headers["Cache-Control"])

        val body = Json.parseToJsonElement(response.bodyAsText()).jsonObject
        // Booleans are compared through their primitive content, so JSON true reads as the string
        // "true".
        assertEquals("true", body.getValue("staffOnlyMode").jsonPrimitive.content)

        assertEquals("true", body.getValue("enabled").jsonPrimitive.content)
        assertEquals(config.staffScope, body.getValue("staffScope").jsonPrimitive.content)
        // The body has no clientSecret key at all, so the response carries only public values.
        assertEquals(null, body["clientSecret"])
    }

    @Test
    fun complete_environment_produces_public_browser_config() {
        // requireNotNull turns a null from fromEnv into a test failure. A null means the
        // environment lacked a required value.
        val config = requireNotNull(
            FounderHqAuthConfig.fromEnv(
                mapOf(
                    "COLTER_ENTRA_TENANT_ID" to "12345678-1234-1234-1234-123456789abc",
                    "COLTER_FOUNDER_HQ_CLIENT_ID" to "11111111-2222-3333-4444-555555555555",
                    "COLTER_FOUNDER_HQ_SCOPE" to "api://87654321-4321-4321-4321-cba987654321/control.access",
                ),
            ),
        )
        // No authority variable is given, so it is derived from the tenant: the login host, a
        // slash, then the tenant id.
        assertEquals("https://login.microsoftonline.com/12345678-1234-1234-1234-123456789abc", config.authority)
        // toDto passes the client id through unchanged, so the browser receives the same value
        // that was configured.
        assertEquals("11111111-2222-3333-4444-555555555555", config.toDto().clientId)
    }

    @Test
    fun dedicated_staff_API_scope_uses_a_separate_audience_and_appears_only_as_public_browser_metadata() {
        val config = requireNotNull(
            FounderHqAuthConfig.fromEnv(
                mapOf(
                    "COLTER_ENTRA_TENANT_ID" to "12345678-1234-1234-1234-123456789abc",
                    "COLTER_FOUNDER_HQ_CLIENT_ID" to "11111111-2222-3333-4444-555555555555",
                    "COLTER_FOUNDER_HQ_SCOPE" to "api://87654321-4321-4321-4321-cba987654321/control.access",
                    "COLTER_FOUNDER_HQ_STAFF_SCOPE" to "api://aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee/staff.access",
                ),
            ),
        )
        assertEquals("aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee", config.staffApiClientId)
        assertEquals(
            "api://aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee/staff.access",
            config.toDto().staffScope,
        )
        // toDto defaults staffOnlyMode to false. The mode is a per-call argument, not part of the
        // stored config.
        assertEquals(false, config.toDto().staffOnlyMode)
        assertEquals(true, config.toDto(staffOnlyMode = true).staffOnlyMode)
        assertFailsWith<IllegalArgumentException> {
            // copy runs the same validation as construction, so a staff scope that reuses the main
            // scope's audience is rejected.
            config.copy(staffScope = "api://87654321-4321-4321-4321-cba987654321/control.access")
        }
        assertFailsWith<IllegalArgumentException> {
            config.copy(staffScope = "https://graph.microsoft.com/User.Read")
        }
    }

    @Test
    fun missing_client_or_scope_disables_browser_auth_configuration() {
        // With only the tenant set, fromEnv returns null instead of throwing, so a missing client
        // id or scope switches browser auth off.
        assertNull(FounderHqAuthConfig.fromEnv(mapOf(
            "COLTER_ENTRA_TENANT_ID" to "12345678-1234-1234-1234-123456789abc",
        )))
    }

    @Test
    fun unapproved_authority_host_is_rejected() {
        // Only the authority host differs from the passing configs, so the host check alone causes
        // the rejection.
        assertFailsWith<IllegalArgumentException> {
            FounderHqAuthConfig(
                tenantId = "12345678-1234-1234-1234-123456789abc",
                clientId = "11111111-2222-3333-4444-555555555555",
                authority = "https://example.invalid/tenant",
                scope = "api://87654321-4321-4321-4321-cba987654321/control.access",
            )
        }
    }

    @Test
    fun scope_cannot_drift_to_an_unrelated_permission() {
        assertFailsWith<IllegalArgumentException> {
            FounderHqAuthConfig(
                tenantId = "12345678-1234-1234-1234-123456789abc",
                clientId = "11111111-2222-3333-4444-555555555555",
                authority = "https://login.microsoftonline.com/12345678-1234-1234-1234-123456789abc",
                scope = "https://graph.microsoft.com/User.Read",
            )
        }
    }

    @Test
    fun scope_must_target_a_UUID_API_audience() {
        // The audience must be a UUID. A readable name in that position fails even though the
        // scheme and permission match.
        assertFailsWith<IllegalArgumentException> {
            FounderHqAuthConfig(
                tenantId = "12345678-1234-1234-1234-123456789abc",
                clientId = "11111111-2222-3333-4444-555555555555",
                authority = "https://login.microsoftonline.com/12345678-1234-1234-1234-123456789abc",
                scope = "api://not-the-hosted-api/control.access",
            )
        }
    }

    @Test
    fun authority_tenant_must_match_the_configured_tenant() {
        // The authority's tenant path segment must equal tenantId. Here a different UUID there
        // causes the failure.
        assertFailsWith<IllegalArgumentException> {
            FounderHqAuthConfig(
                tenantId = "12345678-1234-1234-1234-123456789abc",
                clientId = "11111111-2222-3333-4444-555555555555",
                authority = "https://login.microsoftonline.com/aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee",
                scope = "api://87654321-4321-4321-4321-cba987654321/control.access",
            )
        }
    }

    @Test
    fun hosted_identity_trust_path_pins_issuer_keys_scope_and_browser_client() {
        val founderClient = "11111111-2222-3333-4444-555555555555"
        val tenant = "12345678-1234-1234-1234-123456789abc"
        val apiClient = "87654321-4321-4321-4321-cba987654321"
        val founder = FounderHqAuthConfig(
            tenantId = tenant,
            clientId = founderClient,
            authority = "https://login.microsoftonline.com/$tenant",
            scope = "api://$apiClient/control.access",
        )
        // Each value mirrors the founder config. clientId is the audience UUID from the founder
        // scope, requiredScope is that scope's permission suffix, authorizedClientId is the
        // founder client id, and the issuer and JWKS URLs sit under the same tenant.
        val entra = EntraIdConfig(
            tenantId = tenant,
            clientId = apiClient,
            issuer = "https://login.microsoftonline.com/$tenant/v2.0",
            jwksUrl = "https://login.microsoftonline.com/$tenant/discovery/v2.0/keys",
            roleMapper = { _, _, _ -> setOf(HumanRole.OWNER) },
            requiredScope = "control.access",
            authorizedClientId = founderClient,
        )

        // The call passes when no exception escapes. No return value is checked.
        validateHostedIdentityConfiguration(entra, founder)
    }

    @Test
    fun hosted_identity_rejects_non_Microsoft_signing_key_endpoints() {
        val founderClient = "11111111-2222-3333-4444-555555555555"
        val tenant = "12345678-1234-1234-1234-123456789abc"
        val apiClient = "87654321-4321-4321-4321-cba987654321"
        val founder = FounderHqAuthConfig(
            tenantId = tenant,
            clientId = founderClient,
            authority = "https://login.microsoftonline.com/$tenant",
            scope = "api://$apiClient/control.access",
        )
        val entra = EntraIdConfig(
            tenantId = tenant,
            clientId = apiClient,
            issuer = "https://login.microsoftonline.com/$tenant/v2.0",
            jwksUrl = "https://example.invalid/keys",
            roleMapper = { _, _, _ -> setOf(HumanRole.OWNER) },
            requiredScope = "control.access",
            authorizedClientId = founderClient,
        )

        val error = assertFailsWith<HostedIdentityConfigurationException> {
            validateHostedIdentityConfiguration(entra, founder)
        }
        // The code identifies which check failed, so callers can tell key-endpoint failures from
        // other mismatches.
        assertEquals("ENTRA_JWKS_MISMATCH", error.code)
    }

    @Test
    fun hosted_identity_rejects_tokens_authorized_to_a_different_browser_client() {
        val founderClient = "11111111-2222-3333-4444-555555555555"
        val tenant = "12345678-1234-1234-1234-123456789abc"
        val apiClient = "87654321-4321-4321-4321-cba987654321"
        val founder = FounderHqAuthConfig(
            tenantId = tenant,
            clientId = founderClient,
            authority = "https://login.microsoftonline.com/$tenant",
            scope = "api://$apiClient/control.access",
        )
        val entra = EntraIdConfig(
            tenantId = tenant,
            clientId = apiClient,
            issuer = "https://login.microsoftonline.com/$tenant/v2.0",
            jwksUrl = "https://login.microsoftonline.com/$tenant/discovery/v2.0/keys",
            roleMapper = { _, _, _ -> setOf(HumanRole.OWNER) },
            requiredScope = "control.access",
            authorizedClientId = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee",
        )

        val error = assertFailsWith<HostedIdentityConfigurationException> {
            validateHostedIdentityConfiguration(entra, founder)
        }
        // A token issued to another browser client would not be accepted, and the error reports
        // that as an authorized-party mismatch.
        assertEquals("ENTRA_AUTHORIZED_PARTY_MISMATCH", error.code)
    }
}
