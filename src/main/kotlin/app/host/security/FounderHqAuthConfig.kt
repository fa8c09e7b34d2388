package app.host.security

import app.shared.contracts.http.FounderHqAuthConfigDto
import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * Either case is allowed, and since it is used with matches, no surrounding text is.
 */
private val GUID = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
/**
 * Unlike the API scope pattern in EntraIdConfig, the permission part here cannot contain '/'.
 */
private val API_SCOPE = Regex("api://([^/]+)/([^/]+)")
private const val MICROSOFT_LOGIN = "https://login.microsoftonline.com"
/** A sign-in host an operator may name instead of Microsoft's: https, or http on a loopback address. */
internal val SIGN_IN_HOST = Regex("https://[A-Za-z0-9.\\-]+(:[0-9]{1,5})?|http://(127\\.0\\.0\\.1|localhost|\\[::1])(:[0-9]{1,5})?")

/**
 * The Founder HQ browser sign-in against the workforce Entra directory [tenantId]: the browser
 * app [clientId] signs in at [authority] (Microsoft's sign-in host for that directory only) and
 * asks for [scope] (`api://<API app>/control.access`). [staffScope], when set, is the staff API's
 * own `staff.access` permission on a separate audience, so a control token never serves as a
 * staff token or the other way round. Anything else is refused when the configuration is built.
 * [signInHost] is the sign-in host trusted for the directory: Microsoft's, unless the operator names
 * another (`COLTER_ENTRA_SIGN_IN_HOST`, https or a loopback address, e.g. a local stand-in).
 */
data class FounderHqAuthConfig(
    val tenantId: String,
    val clientId: String,
    val authority: String,
    val scope: String,
    val staffScope: String? = null,
    val signInHost: String = MICROSOFT_LOGIN,
) {
    /** The API app the control scope targets: the audience the hosted API must check. */
    val apiClientId: String
    /** The staff API's audience, when a staff scope is configured. */
    val staffApiClientId: String?

    init {
        require(GUID.matches(tenantId)) { "The Founder HQ tenant must be a directory GUID" }
        require(GUID.matches(clientId)) { "The Founder HQ client must be an application GUID" }
        // A named host may carry a port but no path, and plain http only on loopback.
        require(signInHost == MICROSOFT_LOGIN || SIGN_IN_HOST.matches(signInHost)) { "The sign-in host must be https, or http on a loopback address" }
        require(authority == "$signInHost/$tenantId") { "The Founder HQ authority must be the trusted sign-in host for the configured tenant" }
        apiClientId = audience(scope, "control.access")
        staffApiClientId = staffScope?.let { audience(it, "staff.access") }
        // Audiences are compared case-insensitively, as GUIDs.
        require(staffApiClientId == null || !staffApiClientId.equals(apiClientId, ignoreCase = true)) {
            "The staff scope must target its own API audience"
        }
    }

    /** The public browser configuration. */
    fun toDto(staffOnlyMode: Boolean = false) = FounderHqAuthConfigDto(
        enabled = true, tenantId = tenantId, clientId = clientId, authority = authority, scope = scope,
        staffScope = staffScope, staffOnlyMode = staffOnlyMode,
    )

    companion object {
        /**
         * The configuration of [env] (`COLTER_ENTRA_TENANT_ID`, `COLTER_FOUNDER_HQ_CLIENT_ID`,
         * `COLTER_FOUNDER_HQ_SCOPE`, optionally `COLTER_FOUNDER_HQ_STAFF_SCOPE`); null, so the
         * browser sign-in is off, when the client or scope is not given.
         */
        fun fromEnv(env: Map<String, String>): FounderHqAuthConfig? {
            fun value(key: String) = env[key]?.trim()?.takeIf(String::isNotEmpty)
            val tenant = value("COLTER_ENTRA_TENANT_ID") ?: return null
            val client = value("COLTER_FOUNDER_HQ_CLIENT_ID") ?: return null
            val scope = value("COLTER_FOUNDER_HQ_SCOPE") ?: return null
            // Trailing slash trimmed so "$host/$tenant" passes the authority check in init.
            val host = value("COLTER_ENTRA_SIGN_IN_HOST")?.trimEnd('/') ?: MICROSOFT_LOGIN
            // Invalid values throw from init; only absent ones give null.
            return FounderHqAuthConfig(tenant, client, "$host/$tenant", scope, value("COLTER_FOUNDER_HQ_STAFF_SCOPE"), host)
        }

        private fun audience(scope: String, permission: String): String {
            val match = requireNotNull(API_SCOPE.matchEntire(scope)) { "A Founder HQ scope must be api://<API app>/$permission" }
            require(GUID.matches(match.groupValues[1])) { "A Founder HQ scope must target an API application GUID" }
            require(match.groupValues[2] == permission) { "A Founder HQ scope must ask for $permission" }
            return match.groupValues[1]
        }
    }
}

/**
 * The public sign-in configuration at `GET /api/auth/config`, readable before anyone signs in and
 * never cached. Without [company] (no Founder HQ sign-in configured) it reports itself disabled.
 */
fun Route.founderHqAuthRoutes(company: FounderHqAuthConfig?, staffOnlyMode: Boolean = false) {
    get("/api/auth/config") {
        // no-store, so a changed configuration is never served stale.
        call.response.header(HttpHeaders.CacheControl, "no-store")
        call.respond(company?.toDto(staffOnlyMode) ?: FounderHqAuthConfigDto(enabled = false, staffOnlyMode = staffOnlyMode))
    }
}

/**
 * Start-up check that the API's token validation [entra] trusts exactly what the Founder HQ browser
 * sign-in [founder] obtains: the same directory, the issuer and signing keys of its trusted sign-in
 * host (Microsoft's unless the operator named another) for it, the
 * control API as audience, its scope, and tokens issued to the Founder HQ browser app only. A
 * mismatch stops start-up with a stable code.
 */
fun validateHostedIdentityConfiguration(entra: EntraIdConfig, founder: FounderHqAuthConfig) {
    val tenant = founder.tenantId
    fun fail(code: String): Nothing = throw HostedIdentityConfigurationException(code)
    // Tenant and audiences compare case-insensitively, but issuer and key URL compare exactly, so
    // their tenant text must match the browser's character for character.
    if (!entra.tenantId.equals(tenant, ignoreCase = true)) fail("ENTRA_TENANT_MISMATCH")
    // EntraIdConfig builds the issuer from COLTER_ENTRA_AUTHORITY, so that authority must equal
    // the browser's sign-in host plus tenant.
    if (entra.issuer != "${founder.signInHost}/$tenant/v2.0") fail("ENTRA_ISSUER_MISMATCH")
    if (entra.jwksUrl != "${founder.signInHost}/$tenant/discovery/v2.0/keys") fail("ENTRA_JWKS_MISMATCH")
    if (!entra.clientId.equals(founder.apiClientId, ignoreCase = true)) fail("ENTRA_AUDIENCE_MISMATCH")
    // Only the control permission passes; an API configured for staff.access stops start-up.
    if (entra.requiredScope != "control.access") fail("ENTRA_SCOPE_MISMATCH")
    if (entra.authorizedClientId == null || !entra.authorizedClientId.equals(founder.clientId, ignoreCase = true)) {
        fail("ENTRA_AUTHORIZED_PARTY_MISMATCH")
    }
}
