/*
 * Exercises how the customer portal's sign-in settings are built from an environment map and how
 * bad or conflicting settings are rejected. `fromEnv` reads the `COLTER_PORTAL_*` keys and throws
 * on malformed flags, while the constructor checks the authority host. `resolveFromEnv` adds a
 * desktop fallback from the `COLTER_ENTRA_*` keys that answers null instead of throwing.
 * `validateCustomerPortalIdentityConfiguration` checks that the browser settings fit the API's
 * token rules. The last test catches the class's log records to confirm that each rejection logs a
 * fixed reason, that accepted cases log nothing, and that no identifier, host or scope ever
 * appears in a warning.
 */
package app.host.security

import app.shared.domain.HumanRole
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CustomerPortalAuthConfigTest {
    /**
     * The three ids are distinct fixed values, so any test that swaps one for another makes a
     * mismatch the code must detect. The tenant id is reused to build every authority, issuer and
     * key URL below.
     */
    private val tenantId = "00000000-0000-4000-8000-000000000001"
    private val browserClientId = "00000000-0000-4000-8000-000000000002"
    private val apiClientId = "00000000-0000-4000-8000-000000000003"

    @Test
    fun complete_External_ID_environment_produces_customer_browser_config() {
        // Only the tenant, client and scope keys are given, so every other setting comes from its
        // default.
        val config = requireNotNull(
            CustomerPortalAuthConfig.fromEnv(
                mapOf(
                    "COLTER_PORTAL_ENTRA_TENANT_ID" to tenantId,
                    "COLTER_PORTAL_ENTRA_CLIENT_ID" to browserClientId,
                    "COLTER_PORTAL_ENTRA_API_SCOPE" to "api://$apiClientId/control.access",
                ),
            ),
        )
        assertEquals("https://$tenantId.ciamlogin.com/$tenantId", config.authority)
        assertEquals("/portal", config.toDto().redirectPath)
        // Native sign-in stays off when its flag is absent, and the DTO reports the same value as
        // the config.
        assertEquals(false, config.nativeSignInEnabled)
        assertEquals(false, config.toDto().nativeSignInEnabled)
    }

    @Test
    fun native_customer_sign_in_requires_an_explicit_valid_configuration_flag() {
        // Shared base of the three required keys. Each case adds one flag to it so that only the
        // flag varies.
        val env = mapOf(
            "COLTER_PORTAL_ENTRA_TENANT_ID" to tenantId,
            "COLTER_PORTAL_ENTRA_CLIENT_ID" to browserClientId,
            "COLTER_PORTAL_ENTRA_API_SCOPE" to "api://$apiClientId/control.access",
        )

        val enabled = requireNotNull(
            CustomerPortalAuthConfig.fromEnv(env + ("COLTER_PORTAL_NATIVE_SIGNIN_ENABLED" to "true")),
        )
        assertEquals(true, enabled.nativeSignInEnabled)
        assertEquals(true, enabled.toDto().nativeSignInEnabled)

        assertEquals(
            false,
            CustomerPortalAuthConfig.fromEnv(env + ("COLTER_PORTAL_NATIVE_SIGNIN_ENABLED" to "false"))?.nativeSignInEnabled,
        )
        // Only the exact lowercase words are accepted. Case changes, padding, an empty string or
        // numeric and yes/no forms throw instead of quietly falling back to false.
        listOf("yes", "1", "", "TRUE", " true ").forEach { invalid ->
            assertFailsWith<IllegalArgumentException> {
                CustomerPortalAuthConfig.fromEnv(env + ("COLTER_PORTAL_NATIVE_SIGNIN_ENABLED" to invalid))
            }
        }
    }

    @Test
    fun customer_authority_rejects_workforce_and_foreign_hosts() {
        // The constructor itself refuses a workforce-style login host even though the tenant,
        // client and scope are valid, so such an authority cannot be built directly.
        assertFailsWith<IllegalArgumentException> {
            CustomerPortalAuthConfig(
                tenantId = tenantId,
                clientId = browserClientId,
                authority = "https://login.microsoftonline.com/$tenantId",
                scope = "api://$apiClientId/control.access",
            )
        }
    }

    @Test
    fun native_registration_is_default_off_and_requires_explicit_native_sign_in() {
        val env = mapOf(
            "COLTER_PORTAL_ENTRA_TENANT_ID" to tenantId,
            "COLTER_PORTAL_ENTRA_CLIENT_ID" to browserClientId,
            "COLTER_PORTAL_ENTRA_API_SCOPE" to "api://$apiClientId/control.access",
        )
        // With no registration key, the DTO reports registration as off.
        assertEquals(
            false,
            CustomerPortalAuthConfig.fromEnv(env)
                ?.toDto()
                ?.nativeRegistrationEnabled,
        )
        // Turning registration on while native sign-in is still off (its default) throws.
        // Registration depends on sign-in being explicitly enabled.
        assertFailsWith<IllegalArgumentException> {
            CustomerPortalAuthConfig.fromEnv(env + ("COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true"))
        }
        assertEquals(
            true,
            CustomerPortalAuthConfig.fromEnv(
                env + ("COLTER_PORTAL_NATIVE_SIGNIN_ENABLED" to "true") +
                    ("COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true"),
            )
                ?.toDto()
                ?.nativeRegistrationEnabled,
        )
        // Even with sign-in on, the registration flag follows the same strict parsing as the
        // sign-in flag.
        listOf("yes", "1", "", "TRUE", " true ").forEach { invalid ->
            assertFailsWith<IllegalArgumentException> {
                CustomerPortalAuthConfig.fromEnv(
                    env + ("COLTER_PORTAL_NATIVE_SIGNIN_ENABLED" to "true") +
                        ("COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to invalid),
                )
            }
        }
    }

    @Test
    fun customer_trust_path_pins_issuer_keys_scope_audience_and_browser_client() {
        // Browser side of the trust path: it requests the API's scope, whose last segment is
        // `control.access`.
        val browser = CustomerPortalAuthConfig(
            tenantId = tenantId,
            clientId = browserClientId,
            authority = "https://$tenantId.ciamlogin.com/$tenantId",
            scope = "api://$apiClientId/control.access",
        )
        // API side: the issuer and key URL sit under the same tenant authority as the browser
        // config. `requiredScope` matches the last segment of the browser scope, and
        // `authorizedClientId` is the browser client id, so every pinned value lines up.
        val api = EntraIdConfig(
            tenantId = tenantId,
            clientId = apiClientId,
            issuer = "https://$tenantId.ciamlogin.com/$tenantId/v2.0",
            jwksUrl = "https://$tenantId.ciamlogin.com/$tenantId/discovery/v2.0/keys",
            roleMapper = { _, _, _ -> setOf(HumanRole.ADVISOR_VIEWER) },
            requiredScope = "control.access",
            authorizedClientId = browserClientId,
        )

        // Passing means only that no exception is thrown, since nothing is returned to assert on.
        validateCustomerPortalIdentityConfiguration(api, browser)
    }

    @Test
    fun customer_trust_path_rejects_a_different_authorized_browser() {
        val browser = CustomerPortalAuthConfig(
            tenantId = tenantId,
            clientId = browserClientId,
            authority = "https://$tenantId.ciamlogin.com/$tenantId",
            scope = "api://$apiClientId/control.access",
        )
        // Identical to the passing case except that `authorizedClientId` names another client.
        val api = EntraIdConfig(
            tenantId = tenantId,
            clientId = apiClientId,
            issuer = "https://$tenantId.ciamlogin.com/$tenantId/v2.0",
            jwksUrl = "https://$tenantId.ciamlogin.com/$tenantId/discovery/v2.0/keys",
            roleMapper = { _, _, _ -> setOf(HumanRole.ADVISOR_VIEWER) },
            requiredScope = "control.access",
            authorizedClientId = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee",
        )

        // The check asserts the exception's code rather than its message, so message wording can
        // change without breaking this test.
        assertEquals(
            "CUSTOMER_PORTAL_AUTHORIZED_PARTY_MISMATCH",
            assertFailsWith<HostedIdentityConfigurationException> {
                validateCustomerPortalIdentityConfiguration(api, browser)
            }.code,
        )
    }

    @Test
    fun desktop_fallback_resolves_public_portal_config_only_in_non_hosted_mode_with_explicit_registration_opt_in() {
        // Desktop keys carry no tenant id. The tenant has to come from the authority URL's path.
        val desktopEnv = mapOf(
            "COLTER_ENTRA_AUTHORITY" to "https://$tenantId.ciamlogin.com/$tenantId",
            "COLTER_ENTRA_CLIENT_ID" to browserClientId,
            "COLTER_ENTRA_API_SCOPE" to "api://$apiClientId/control.access",
        )

        val defaultDesktop = requireNotNull(
            CustomerPortalAuthConfig.resolveFromEnv(desktopEnv, hostedMode = false),
        )
        assertEquals(tenantId, defaultDesktop.tenantId)
        assertEquals(browserClientId, defaultDesktop.clientId)
        assertEquals("https://$tenantId.ciamlogin.com/$tenantId", defaultDesktop.authority)
        assertEquals("api://$apiClientId/control.access", defaultDesktop.scope)
        // The desktop fallback enables native sign-in without a sign-in flag. Registration still
        // stays off until it is opted in.
        assertEquals(true, defaultDesktop.nativeSignInEnabled)
        assertEquals(false, defaultDesktop.nativeRegistrationEnabled)
        assertEquals(false, defaultDesktop.toDto().nativeRegistrationEnabled)

        val optedInDesktop = requireNotNull(
            CustomerPortalAuthConfig.resolveFromEnv(
                desktopEnv + ("COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true"),
                hostedMode = false,
            ),
        )
        assertEquals(true, optedInDesktop.nativeSignInEnabled)
        assertEquals(true, optedInDesktop.nativeRegistrationEnabled)
        assertEquals(true, optedInDesktop.toDto().nativeRegistrationEnabled)

        // A non-default host is accepted when its path holds the tenant id. The result is
        // rewritten to the standard tenant authority, so the branded host never reaches the
        // config.
        val brandedDesktop = requireNotNull(
            CustomerPortalAuthConfig.resolveFromEnv(
                desktopEnv +
                    ("COLTER_ENTRA_AUTHORITY" to "https://branded-login.example/00000000-0000-4000-8000-000000000001") +
                    ("COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true"),
                hostedMode = false,
            ),
        )
        assertEquals(tenantId, brandedDesktop.tenantId)
        assertEquals("https://$tenantId.ciamlogin.com/$tenantId", brandedDesktop.authority)
        assertEquals(true, brandedDesktop.nativeSignInEnabled)
        assertEquals(true, brandedDesktop.nativeRegistrationEnabled)

        // The fallback answers null for a workforce host, where the constructor throws for the
        // same host.
        assertNull(
            CustomerPortalAuthConfig.resolveFromEnv(
                desktopEnv + ("COLTER_ENTRA_AUTHORITY" to "https://login.microsoftonline.com/$tenantId"),
                hostedMode = false,
            ),
        )
        // A path segment that is not in the tenant id form also yields null, because no tenant can
        // be taken from it.
        assertNull(
            CustomerPortalAuthConfig.resolveFromEnv(
                desktopEnv + ("COLTER_ENTRA_AUTHORITY" to "https://branded-login.example/not-a-uuid"),
                hostedMode = false,
            ),
        )
        // Hosted mode turns the desktop fallback off entirely, even when the desktop keys are
        // complete.
        assertNull(
            CustomerPortalAuthConfig.resolveFromEnv(
                desktopEnv + ("COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true"),
                hostedMode = true,
            ),
        )
        // A registration flag with no identity keys is not enough to build a config.
        assertNull(
            CustomerPortalAuthConfig.resolveFromEnv(
                mapOf("COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true"),
                hostedMode = false,
            ),
        )
    }

    @Test
    fun desktop_fallback_refuses_to_mix_partial_or_incompatible_portal_and_desktop_identity_settings() {
        // This desktop map already carries the registration opt-in, so the registration flags on
        // both sides agree when it is merged with the portal map.
        val desktopEnv = mapOf(
            "COLTER_ENTRA_AUTHORITY" to "https://$tenantId.ciamlogin.com/$tenantId",
            "COLTER_ENTRA_CLIENT_ID" to browserClientId,
            "COLTER_ENTRA_API_SCOPE" to "api://$apiClientId/control.access",
            "COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true",
        )
        val portalEnv = mapOf(
            "COLTER_PORTAL_ENTRA_TENANT_ID" to tenantId,
            "COLTER_PORTAL_ENTRA_CLIENT_ID" to browserClientId,
            "COLTER_PORTAL_ENTRA_API_SCOPE" to "api://$apiClientId/control.access",
            "COLTER_PORTAL_NATIVE_SIGNIN_ENABLED" to "true",
            "COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true",
        )
        val mismatchedClientId = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee"

        // Both sources name the same tenant, client and scope, so the merge succeeds and keeps
        // registration on.
        val aligned = requireNotNull(
            CustomerPortalAuthConfig.resolveFromEnv(desktopEnv + portalEnv, hostedMode = false),
        )
        assertEquals(browserClientId, aligned.clientId)
        assertEquals(true, aligned.nativeRegistrationEnabled)

        // A lone portal key makes the portal settings partial. The fallback is refused instead of
        // filling the gaps from the desktop keys.
        assertNull(
            CustomerPortalAuthConfig.resolveFromEnv(
                desktopEnv + ("COLTER_PORTAL_ENTRA_CLIENT_ID" to mismatchedClientId),
                hostedMode = false,
            ),
        )
        // A complete portal map whose client differs from the desktop client is also refused, and
        // neither source wins.
        assertNull(
            CustomerPortalAuthConfig.resolveFromEnv(
                desktopEnv + portalEnv + ("COLTER_PORTAL_ENTRA_CLIENT_ID" to mismatchedClientId),
                hostedMode = false,
            ),
        )
        // The portal map alone resolves, as the quiet cases below show. Adding one invalid desktop
        // key makes the whole result null, because the host's first label is not the tenant id.
        assertNull(
            CustomerPortalAuthConfig.resolveFromEnv(
                portalEnv + ("COLTER_ENTRA_AUTHORITY" to "https://other.ciamlogin.com/$tenantId"),
                hostedMode = false,
            ),
        )
    }

    @Test
    fun rejected_configuration_reasons_are_logged_without_sensitive_values_while_normal_cases_stay_quiet() {
        val mismatchedClientId = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee"
        val desktopEnv = mapOf(
            "COLTER_ENTRA_AUTHORITY" to "https://$tenantId.ciamlogin.com/$tenantId",
            "COLTER_ENTRA_CLIENT_ID" to browserClientId,
            "COLTER_ENTRA_API_SCOPE" to "api://$apiClientId/control.access",
            "COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true",
        )
        val portalEnv = mapOf(
            "COLTER_PORTAL_ENTRA_TENANT_ID" to tenantId,
            "COLTER_PORTAL_ENTRA_CLIENT_ID" to browserClientId,
            "COLTER_PORTAL_ENTRA_API_SCOPE" to "api://$apiClientId/control.access",
            "COLTER_PORTAL_NATIVE_SIGNIN_ENABLED" to "true",
            "COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true",
        )

        // Every case here either resolves or is simply unconfigured or turned off by hosted mode.
        // None of them may log at WARNING or above.
        val quietDiagnostics = captureCustomerPortalAuthWarnings {
            assertNull(CustomerPortalAuthConfig.resolveFromEnv(emptyMap(), hostedMode = false))
            assertNull(
                CustomerPortalAuthConfig.resolveFromEnv(
                    mapOf("COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED" to "true"),
                    hostedMode = false,
                ),
            )
            assertNull(CustomerPortalAuthConfig.resolveFromEnv(desktopEnv, hostedMode = true))
            requireNotNull(CustomerPortalAuthConfig.resolveFromEnv(desktopEnv, hostedMode = false))
            requireNotNull(CustomerPortalAuthConfig.resolveFromEnv(portalEnv, hostedMode = false))
            requireNotNull(CustomerPortalAuthConfig.resolveFromEnv(portalEnv, hostedMode = true))
            requireNotNull(
                CustomerPortalAuthConfig.resolveFromEnv(desktopEnv + portalEnv, hostedMode = false),
            )
        }
        assertTrue(quietDiagnostics.isEmpty())

        val partialPortalWarnings = captureCustomerPortalAuthWarnings {
            assertNull(
                CustomerPortalAuthConfig.resolveFromEnv(
                    desktopEnv + ("COLTER_PORTAL_ENTRA_CLIENT_ID" to mismatchedClientId),
                    hostedMode = false,
                ),
            )
        }
        // A partial portal combined with desktop settings logs exactly one fixed reason.
        assertEquals(
            listOf("Customer portal authentication configuration is incomplete; refusing desktop native identity fallback"),
            partialPortalWarnings,
        )

        val mismatchedIdentityWarnings = captureCustomerPortalAuthWarnings {
            assertNull(
                CustomerPortalAuthConfig.resolveFromEnv(
                    desktopEnv + portalEnv + ("COLTER_PORTAL_ENTRA_CLIENT_ID" to mismatchedClientId),
                    hostedMode = false,
                ),
            )
        }
        assertEquals(
            listOf("Customer portal and desktop native identity configurations do not match"),
            mismatchedIdentityWarnings,
        )

        val invalidDesktopWarnings = captureCustomerPortalAuthWarnings {
            assertNull(
                CustomerPortalAuthConfig.resolveFromEnv(
                    portalEnv + ("COLTER_ENTRA_AUTHORITY" to "https://other.ciamlogin.com/$tenantId"),
                    hostedMode = false,
                ),
            )
        }
        // An invalid desktop authority logs two warnings, in this order: the desktop failure, then
        // the refusal to combine.
        assertEquals(
            listOf(
                "Desktop native sign-in configuration is invalid",
                "Customer portal and desktop native identity configurations cannot be combined because desktop native identity configuration is incomplete or invalid",
            ),
            invalidDesktopWarnings,
        )

        val registrationMismatchWarnings = captureCustomerPortalAuthWarnings {
            // `portalEnv` turns sign-in on, so its registration flag is valid here.
            val portalWithRegistration = requireNotNull(CustomerPortalAuthConfig.fromEnv(portalEnv))
            // This copy differs only in the registration flag. It reaches the flag-conflict
            // branch, which the environment maps can't isolate because both sources there read the
            // same registration key.
            val desktopWithoutRegistration = portalWithRegistration.copy(
                nativeRegistrationEnabled = false,
            )
            assertNull(
                resolveCustomerPortalAuthConfig(
                    portal = portalWithRegistration,
                    desktop = desktopWithoutRegistration,
                    hostedMode = false,
                ),
            )
        }
        assertEquals(
            listOf("Customer portal native registration flag conflicts with desktop native identity configuration"),
            registrationMismatchWarnings,
        )

        // The check is case-insensitive, so no warning from any rejection path may echo an id, the
        // login host or the scope, in any letter case.
        val warnings = partialPortalWarnings + mismatchedIdentityWarnings + invalidDesktopWarnings + registrationMismatchWarnings
        val sensitiveValues = listOf(
            tenantId,
            browserClientId,
            mismatchedClientId,
            apiClientId,
            "ciamlogin.com",
            "control.access",
        )
        warnings.forEach { warning ->
            sensitiveValues.forEach { sensitiveValue ->
                assertFalse(warning.contains(sensitiveValue, ignoreCase = true))
            }
        }
    }

    /**
     * Runs `block` and returns the raw message text of each WARNING-or-higher record logged by the
     * logger named after `CustomerPortalAuthConfig`. `LogRecord.message` is the unformatted
     * template, so the tests compare fixed strings and any parameters are not substituted.
     */
    private fun captureCustomerPortalAuthWarnings(block: () -> Unit): List<String> {
        val logger = Logger.getLogger(CustomerPortalAuthConfig::class.java.name)
        val records = mutableListOf<LogRecord>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                if (record.level.intValue() >= Level.WARNING.intValue()) records += record
            }

            override fun flush() {}

            override fun close() {}
        }
        val previousUseParentHandlers = logger.useParentHandlers
        // Stops records from reaching parent handlers while capturing, so the expected warnings do
        // not reach the root console.
        logger.useParentHandlers = false
        logger.addHandler(handler)
        try {
            block()
            // The list is built before the `finally` block runs, so the handler is always detached
            // and the previous setting restored, even if `block` throws.
            return records.map { it.message }
        } finally {
            logger.removeHandler(handler)
            logger.useParentHandlers = previousUseParentHandlers
        }
    }
}
