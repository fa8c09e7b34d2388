package app.host.account

import java.net.URI

/**
 * Where this desktop signs in: the customer identity [authority] (`https://<tenant>.ciamlogin.com/<tenant>`),
 * the public desktop [clientId], the account control plane at [controlPlaneBaseUrl] and the API
 * scope the access token is asked for ([controlPlaneScope]). [nativeRegistrationEnabled] lets the
 * desktop offer registration inline.
 */
data class EntraHostConfig(
    val authority: String,
    val clientId: String,
    val controlPlaneBaseUrl: String = "",
    val controlPlaneScope: String? = null,
    val nativeRegistrationEnabled: Boolean = false,
) {
    /** The authority without a trailing slash or `/v2.0`, the base of every OAuth endpoint. */
    val authorityBase: String = authority.trimEnd('/').removeSuffix("/v2.0").trimEnd('/')

    /** The directory tenant: the last path segment of the authority. */
    val tenantId: String = runCatching { URI(authorityBase).path.trim('/').substringAfterLast('/') }.getOrDefault("")

    /** The OAuth endpoint `<authority>/oauth2/v2.0/<name>`. */
    fun oauthEndpoint(name: String): String = "$authorityBase/oauth2/v2.0/$name"

    /** The control plane endpoint at [path] (starting with `/`). */
    fun controlPlaneEndpoint(path: String): String = controlPlaneBaseUrl.trimEnd('/') + path

    /** Scopes asked for on sign-in: identity, a refresh token, and the control plane API. */
    val scopes: String get() = listOfNotNull("openid", "profile", "offline_access", controlPlaneScope).joinToString(" ")

    /**
     * True when the authority can be trusted with a sign-in: HTTPS (plain HTTP to this machine's
     * loopback interface only in a [devRealm]), never credentials in the URL.
     */
    fun authorityTrusted(devRealm: Boolean): Boolean =
        trustedUrl(authorityBase) && tenantId.isNotEmpty() && (devRealm || authorityBase.startsWith("https://"))

    /**
     * A blank base URL means no control plane, and so does one that fails `trustedUrl`.
     */
    val controlPlaneConfigured: Boolean get() = controlPlaneBaseUrl.isNotBlank() && trustedUrl(controlPlaneBaseUrl)

    companion object {
        internal fun trustedUrl(url: String): Boolean {
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            if (uri.rawUserInfo != null || uri.host.isNullOrEmpty()) return false
            // Plain HTTP is allowed only to loopback. `URI.host` keeps the brackets on an IPv6
            // literal, hence `[::1]`.
            return when (uri.scheme?.lowercase()) {
                "https" -> true
                "http" -> uri.host == "127.0.0.1" || uri.host == "localhost" || uri.host == "[::1]"
                else -> false
            }
        }
    }
}
