package app.host.account

import app.host.module.auth.LoopbackOAuthCallbackListener
import app.host.module.auth.TrustedEndpoint

/**
 * The answer of a call to the account control plane: the decoded [Success.value], or a [Failure]
 * with the HTTP-like [Failure.status] and a stable [Failure.code] that routes pass on as they are.
 */
sealed interface AccountAuthControlPlaneResult<out T> {
    /**
     * Because T is covariant, a Success of a subtype can stand where a result of its supertype is
     * expected.
     */
    data class Success<out T>(val value: T) : AccountAuthControlPlaneResult<T>
    /**
     * Typed as a result of Nothing, so with the covariant T one Failure value fits a result of any
     * T, and a route can pass it on unchanged.
     */
    data class Failure(val status: Int, val code: String, val message: String) : AccountAuthControlPlaneResult<Nothing>
}

/** Whether this desktop has a signed-in account right now. */
sealed interface AccountAuthStatus {
    /**
     * A verified account session: the account, its sign-in [email] (or display label), its personal
     * tenant, and when the session's access ends ([tokenExpiresAtMillis], epoch milliseconds).
     */
    data class SignedIn(
        val accountId: String,
        val email: String,
        /** Empty where the caller only knows the account (for instance a personal execution check). */
        val personalTenantId: String = "",
        val tokenExpiresAtMillis: Long,
        val sessionFamilyId: String? = null,
    ) : AccountAuthStatus

    /** A sign-in attempt is open and waits for the browser or the inline flow. */
    data class SignInPending(val attemptId: String) : AccountAuthStatus

    /**
     * No account session. A [reason] says why one cannot be used (for example
     * `SECURE_STORAGE_UNAVAILABLE`); null is a plain sign-out.
     */
    data class SignedOut(val reason: String? = null) : AccountAuthStatus
}

/** How a sign-in attempt is shown: in the system browser or inline in the desktop window. */
enum class AccountAuthPresentation { Browser, NativeInlineV1 }

/** What starting a sign-in gave. */
sealed interface AccountAuthStartResult {
    /** An open attempt; the browser flow continues at [authorizationUrl]. */
    data class Started(
        val attemptId: String,
        val authorizationUrl: String,
        val presentation: AccountAuthPresentation = AccountAuthPresentation.Browser,
    ) : AccountAuthStartResult

    /** Nothing to start: this account is already signed in. */
    data class AlreadySignedIn(val status: AccountAuthStatus.SignedIn) : AccountAuthStartResult

    /** The attempt could not be opened (no callback port, no browser, bad configuration). */
    data class Failed(val code: String, val message: String) : AccountAuthStartResult
}

/** How a sign-in attempt ended. */
sealed interface AccountAuthCompletionResult {
    /**
     * The attempt ended with a verified session, carried as the same SignedIn status that the
     * status queries report.
     */
    data class SignedIn(val status: AccountAuthStatus.SignedIn) : AccountAuthCompletionResult
    /**
     * The attempt ended without a session; the code is meant to be passed on as it is, and the
     * message is for display.
     */
    data class Failed(val code: String, val message: String) : AccountAuthCompletionResult
    /**
     * A data object holds no fields, so every cancelled attempt compares equal to this one value.
     */
    data object Cancelled : AccountAuthCompletionResult
}

/** The answer to cancelling an attempt. */
sealed interface AccountAuthCancelResult {
    /**
     * An open attempt matched and was cancelled.
     */
    data object Cancelled : AccountAuthCancelResult
    /**
     * No open attempt matched, so nothing was cancelled.
     */
    data object NotFound : AccountAuthCancelResult
}

/** Receives the browser's redirect for one attempt (a loopback socket in production). */
interface AccountAuthCallbackListener {
    /** Opens the listener and returns the port the redirect must reach. */
    fun start(): Int
    /**
     * Suspends until the redirect for this attempt arrives at the port that start returned, so
     * start has to run first.
     */
    suspend fun await(): LoopbackOAuthCallbackListener.OAuthCallbackResult
    /**
     * Closes what start opened; the port it returned should not be expected to receive the
     * redirect after this.
     */
    fun stop()
}

/** The code-for-tokens call the coordinator makes after a browser callback. */
data class TokenExchangeRequest(
    val code: String,
    val codeVerifier: String,
    val redirectUri: String,
)

/** Tokens the sign-in authority issued. The ID token is absent on native (inline) flows. */
data class EntraTokenSet(
    val idToken: String?,
    val accessToken: String,
    val refreshToken: String?,
)

/** What the control plane is asked to bind: the authority's tokens and this installation. */
data class ControlPlaneEstablishRequest(
    val idToken: String?,
    val accessToken: String,
    val installationId: String,
    val hostName: String,
    val hostVersion: String,
)

/** The account the control plane bound to this installation. */
data class EstablishedAccount(
    val accountId: String,
    val email: String,
    val personalTenantId: String,
    val expiresAtMillis: Long,
    val deviceId: String,
    val sessionFamilyId: String,
)

/** A sign-out sent to the control plane so it revokes this device's session family. */
data class ControlPlaneLogoutRequest(
    val accessToken: String,
    val sessionFamilyId: String,
    val deviceId: String,
    val idempotencyKey: String,
    val reason: String?,
    /** Where the revocation goes: the desktop's or a hosted realm's logout. */
    val endpoint: TrustedEndpoint,
)

/** The control plane answered with a non-success status. */
class ControlPlaneHttpStatusException(val status: Int, message: String) : RuntimeException(message)

/** Billing of one tenant as the desktop shows it, from the control plane's canonical state. */
data class AccountBillingState(
    val tenantId: String,
    val status: String?,
    val planKey: String?,
    val billingConfigured: Boolean,
    val checkoutConfigured: Boolean?,
    val paddleCustomerLinked: Boolean,
    val portalAvailable: Boolean,
    val cancellationScheduled: Boolean?,
    val paidThroughUtc: Long?,
)

/** A checkout the control plane opened; the customer pays at [checkoutUrl]. */
data class AccountBillingCheckout(
    val tenantId: String,
    val planKey: String,
    val checkoutUrl: String,
)

/**
 * A tenant the signed-in account belongs to, as the control plane lists it: its [kind]
 * (PERSONAL or BUSINESS), [status], the version of its entitlements and the account's [role].
 */
data class AccountTenant(
    val id: String,
    val kind: String,
    val displayName: String,
    val status: String,
    val entitlementVersion: Long,
    val role: String?,
) {
    /** The tenant's id, as the authority's answers name it. */
    val tenantId: String get() = id
}

/**
 * A model or tool run refused for this personal host, with the code and status routes answer. Its
 * message leads with the code, so a run's failure (which shows the message) names the refusal.
 */
class PersonalExecutionDeniedException(
    val code: String,
    val status: Int,
    message: String,
) : RuntimeException("$code: $message")
