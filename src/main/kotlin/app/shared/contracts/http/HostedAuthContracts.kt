package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * What a browser needs to start the Founder HQ sign-in: public identifiers only, never a secret.
 * [enabled] is false when the host has no Founder HQ sign-in configured; [staffOnlyMode] says the
 * hosted web serves only the staff surface; [redirectPath] is where the browser lands after it.
 */
@Serializable
data class FounderHqAuthConfigDto(
    val enabled: Boolean,
    val tenantId: String? = null,
    val clientId: String? = null,
    val authority: String? = null,
    val scope: String? = null,
    val staffScope: String? = null,
    val staffOnlyMode: Boolean = false,
    val redirectPath: String = "/hq",
)

/**
 * What a browser (or the desktop's native sign-in) needs to start a customer sign-in against the
 * customer Entra External ID tenant. [enabled] is false when no customer sign-in is configured.
 */
@Serializable
data class CustomerPortalAuthConfigDto(
    val enabled: Boolean,
    val tenantId: String? = null,
    val clientId: String? = null,
    val authority: String? = null,
    val scope: String? = null,
    val redirectPath: String = "/portal",
    val nativeSignInEnabled: Boolean = false,
    val nativeRegistrationEnabled: Boolean = false,
)
