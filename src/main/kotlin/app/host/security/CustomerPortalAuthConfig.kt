package app.host.security

import app.shared.contracts.http.CustomerPortalAuthConfigDto
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import java.net.URI
import java.util.logging.Logger

private val PORTAL_GUID = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
private val PORTAL_API_SCOPE = Regex("api://([^/]+)/([^/]+)")

/**
 * The customer sign-in against the customer Entra External ID tenant [tenantId]: the browser app
 * [clientId] signs in at [authority] (`https://<tenant>.ciamlogin.com/<tenant>`, never the
 * workforce host) and asks for [scope] (`api://<API app>/<permission>`). The desktop's native
 * sign-in ([nativeSignInEnabled]) and native registration ([nativeRegistrationEnabled], which
 * needs native sign-in) are explicit opt-ins. The portal's native sign-in relay posts to
 * [nativeAuthBase]: the tenant's `https://<tenant>.ciamlogin.com`, unless the operator names another
 * (`COLTER_PORTAL_NATIVE_AUTH_BASE`, https or a loopback address, e.g. a local stand-in).
 */
data class CustomerPortalAuthConfig(
    val tenantId: String,
    val clientId: String,
    val authority: String,
    val scope: String,
    val nativeSignInEnabled: Boolean = false,
    val nativeRegistrationEnabled: Boolean = false,
    val nativeAuthBase: String = "https://$tenantId.ciamlogin.com",
) {
    /** The API app the scope targets: the audience customer tokens carry. */
    val apiClientId: String
    /** The permission the scope asks for. */
    val permission: String

    init {
        // Each check below throws IllegalArgumentException, so a value that passes construction
        // already meets every rule the rest of the file relies on.
        require(PORTAL_GUID.matches(tenantId)) { "The customer tenant must be a directory GUID" }
        require(PORTAL_GUID.matches(clientId)) { "The customer browser client must be an application GUID" }
        // This is an exact string match, so the tenant GUID must keep the same letter case in the
        // authority as in tenantId.
        require(authority == ciamAuthority(tenantId)) { "The customer authority must be the ciamlogin.com host of the customer tenant" }
        val match = requireNotNull(PORTAL_API_SCOPE.matchEntire(scope)) { "The customer scope must be api://<API app>/<permission>" }
        require(PORTAL_GUID.matches(match.groupValues[1])) { "The customer scope must target an API application GUID" }
        apiClientId = match.groupValues[1]
        permission = match.groupValues[2]
        require(!nativeRegistrationEnabled || nativeSignInEnabled) { "Native registration needs native sign-in" }
        // The default base is accepted unchecked. Any other base must match SIGN_IN_HOST.
        require(nativeAuthBase == "https://$tenantId.ciamlogin.com" || SIGN_IN_HOST.matches(nativeAuthBase)) {
            "The native sign-in base must be https, or http on a loopback address"
        }
    }

    // nativeAuthBase is kept out of the DTO. A config that exists always reports enabled.
    fun toDto() = CustomerPortalAuthConfigDto(
        enabled = true, tenantId = tenantId, clientId = clientId, authority = authority, scope = scope,
        nativeSignInEnabled = nativeSignInEnabled, nativeRegistrationEnabled = nativeRegistrationEnabled,
    )

    companion object {
        private val log: Logger = Logger.getLogger(CustomerPortalAuthConfig::class.java.name)
        private val PORTAL_IDENTITY_KEYS = listOf("COLTER_PORTAL_ENTRA_TENANT_ID", "COLTER_PORTAL_ENTRA_CLIENT_ID", "COLTER_PORTAL_ENTRA_API_SCOPE")
        private val DESKTOP_IDENTITY_KEYS = listOf("COLTER_ENTRA_AUTHORITY", "COLTER_ENTRA_CLIENT_ID", "COLTER_ENTRA_API_SCOPE")

        fun ciamAuthority(tenantId: String) = "https://$tenantId.ciamlogin.com/$tenantId"

        /**
         * The customer portal settings of [env] (`COLTER_PORTAL_ENTRA_*`); null when any of the
         * tenant, client or scope is missing. The native flags accept exactly `true` or `false`.
         */
        fun fromEnv(env: Map<String, String>): CustomerPortalAuthConfig? {
            // The non-local return makes fromEnv answer null as soon as one key is absent or blank
            // after trimming. A refused value or a bad flag still throws from the constructor or
            // flag().
            val (tenant, client, scope) = PORTAL_IDENTITY_KEYS.map { env[it]?.trim()?.takeIf(String::isNotEmpty) ?: return null }
            return CustomerPortalAuthConfig(
                tenant, client, ciamAuthority(tenant), scope,
                nativeSignInEnabled = flag(env, "COLTER_PORTAL_NATIVE_SIGNIN_ENABLED"),
                nativeRegistrationEnabled = flag(env, "COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED"),
                nativeAuthBase = env["COLTER_PORTAL_NATIVE_AUTH_BASE"]?.trim()?.trimEnd('/')?.takeIf(String::isNotEmpty)
                    ?: "https://$tenant.ciamlogin.com",
            )
        }

        /**
         * The customer sign-in this host serves. Hosted, only the portal settings count. On a
         * desktop the native sign-in settings (`COLTER_ENTRA_AUTHORITY`, `_CLIENT_ID`,
         * `_API_SCOPE`) may stand in for them, with native sign-in on and registration only by its
         * own flag; where both are given they must describe the same identity. Settings that are
         * given but refused are logged (reasons only, never the values) and yield null.
         */
        fun resolveFromEnv(env: Map<String, String>, hostedMode: Boolean): CustomerPortalAuthConfig? {
            val portal = fromEnv(env)
            if (hostedMode) return portal
            // Desktop keys count as given only when one of them holds a non-blank value.
            val desktopGiven = DESKTOP_IDENTITY_KEYS.any { !env[it].isNullOrBlank() }
            if (!desktopGiven) return portal
            val portalGiven = PORTAL_IDENTITY_KEYS.any { !env[it].isNullOrBlank() }
            // A half-set or refused portal config is not papered over by the desktop identity;
            // both then yield null.
            if (portalGiven && portal == null) {
                log.warning("Customer portal authentication configuration is incomplete; refusing desktop native identity fallback")
                return null
            }
            val desktop = desktopFromEnv(env)
            if (desktop == null) {
                log.warning("Desktop native sign-in configuration is invalid")
                if (portal != null) {
                    log.warning(
                        "Customer portal and desktop native identity configurations cannot be combined because desktop native identity configuration is incomplete or invalid",
                    )
                }
                return null
            }
            // When both are given, the portal wins only if the two describe the same identity.
            return if (portal == null) desktop else resolveCustomerPortalAuthConfig(portal, desktop, hostedMode = false)
        }

        private fun desktopFromEnv(env: Map<String, String>): CustomerPortalAuthConfig? {
            val (authority, client, scope) = DESKTOP_IDENTITY_KEYS.map { env[it]?.trim()?.takeIf(String::isNotEmpty) ?: return null }
            // An unparseable authority, or one with no host, counts as absent rather than
            // throwing.
            val uri = runCatching { URI(authority) }.getOrNull() ?: return null
            val host = uri.host?.lowercase() ?: return null
            // The path must be just the tenant GUID; surrounding slashes are ignored. `/T/` gives
            // T, and `/T/v2.0` gives null.
            val tenant = uri.path.trim('/').takeIf { PORTAL_GUID.matches(it) } ?: return null
            // A branded sign-in host serves the same tenant; the workforce host or another tenant's CIAM host does not.
            if (uri.scheme != "https" || host == "login.microsoftonline.com") return null
            // The host is compared in lower case, so a ciamlogin.com host is accepted only for
            // this tenant. The authority is rebuilt from the tenant whatever branded host was
            // given.
            if (host.endsWith(".ciamlogin.com") && host != "${tenant.lowercase()}.ciamlogin.com") return null
            // A constructor refusal or a bad registration flag becomes null here, never an
            // exception.
            return runCatching {
                CustomerPortalAuthConfig(
                    tenant, client, ciamAuthority(tenant), scope,
                    nativeSignInEnabled = true,
                    nativeRegistrationEnabled = flag(env, "COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED"),
                )
            }.getOrNull()
        }

        // Only the exact strings are accepted: "TRUE" or " true" throws, and an absent key means
        // false.
        private fun flag(env: Map<String, String>, key: String): Boolean = when (val value = env[key]) {
            null, "false" -> false
            "true" -> true
            else -> throw IllegalArgumentException("$key must be true or false")
        }
    }
}

/**
 * Joins the portal and desktop descriptions of the customer sign-in: outside hosted mode they must
 * name the same tenant, client, authority and scope and agree on native registration; otherwise
 * the reason is logged and there is no customer sign-in. Hosted, the portal alone counts.
 */
fun resolveCustomerPortalAuthConfig(
    portal: CustomerPortalAuthConfig,
    desktop: CustomerPortalAuthConfig,
    hostedMode: Boolean,
): CustomerPortalAuthConfig? {
    if (hostedMode) return portal
    val log = Logger.getLogger(CustomerPortalAuthConfig::class.java.name)
    // Authority follows the tenant, because both sides build it with ciamAuthority. The scope must
    // match character for character.
    if (portal.tenantId != desktop.tenantId || portal.clientId != desktop.clientId || portal.authority != desktop.authority || portal.scope != desktop.scope) {
        log.warning("Customer portal and desktop native identity configurations do not match")
        return null
    }
    if (portal.nativeRegistrationEnabled != desktop.nativeRegistrationEnabled) {
        log.warning("Customer portal native registration flag conflicts with desktop native identity configuration")
        return null
    }
    return portal
}

/**
 * Start-up check that the API's customer token validation [api] trusts exactly what the customer
 * browser sign-in [browser] obtains: the same tenant, its CIAM issuer, its signing keys at the
 * customer sign-in host ([CustomerPortalAuthConfig.nativeAuthBase]), the API as
 * audience, the scope's permission, and tokens issued to that browser app only.
 */
fun validateCustomerPortalIdentityConfiguration(api: EntraIdConfig, browser: CustomerPortalAuthConfig) {
    fun fail(code: String): Nothing = throw HostedIdentityConfigurationException(code)
    if (!api.tenantId.equals(browser.tenantId, ignoreCase = true)) fail("CUSTOMER_PORTAL_TENANT_MISMATCH")
    if (api.issuer != "${browser.authority}/v2.0") fail("CUSTOMER_PORTAL_ISSUER_MISMATCH")
    // Keys are fetched from nativeAuthBase, so a custom native base must also serve
    // `/<tenant>/discovery/v2.0/keys`.
    if (api.jwksUrl != "${browser.nativeAuthBase}/${browser.tenantId}/discovery/v2.0/keys") fail("CUSTOMER_PORTAL_JWKS_MISMATCH")
    if (!api.clientId.equals(browser.apiClientId, ignoreCase = true)) fail("CUSTOMER_PORTAL_API_SCOPE_MISMATCH")
    if (api.requiredScope != browser.permission) fail("CUSTOMER_PORTAL_SCOPE_MISMATCH")
    // An API that does not restrict the authorized party is refused outright.
    if (api.authorizedClientId == null || !api.authorizedClientId.equals(browser.clientId, ignoreCase = true)) {
        fail("CUSTOMER_PORTAL_AUTHORIZED_PARTY_MISMATCH")
    }
}

/**
 * The customer portal's public sign-in settings at `GET /api/portal/auth/config`, readable before
 * anyone signs in and never cached; reported disabled when no customer sign-in is configured.
 */
fun io.ktor.server.routing.Route.customerPortalAuthRoutes(company: CustomerPortalAuthConfig?) {
    get("/api/portal/auth/config") {
        // no-store means a changed sign-in config is never served from a cache.
        call.response.header(io.ktor.http.HttpHeaders.CacheControl, "no-store")
        // With no config, the DTO carries only enabled = false and its defaults.
        call.respond(company?.toDto() ?: CustomerPortalAuthConfigDto(enabled = false))
    }
}
