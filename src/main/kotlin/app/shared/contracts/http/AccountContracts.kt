package app.shared.contracts.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Subscription states the account control plane reports; anything else breaks the contract. */
@Serializable
enum class AccountBillingSubscriptionStatusDto { ACTIVE, TRIALING, PAST_DUE, RESTRICTED, CANCELLED }

/** Billing runs in the provider's sandbox or live environment. */
@Serializable
enum class AccountBillingEnvironmentDto { SANDBOX, LIVE }

/** The only billing provider the desktop accepts. */
@Serializable
enum class AccountBillingProviderDto { PADDLE }

/**
 * The control plane's billing state of one tenant (wire version 1). Every field is required on the
 * wire, nullable ones as explicit nulls, so a dropped field fails instead of falling back to a
 * default. A null [status] means the tenant has no subscription.
 */
@Serializable
data class AccountBillingSubscriptionStateDto(
    val version: Int,
    val tenantId: String,
    @SerialName("billingConfigured") val configured: Boolean,
    val authenticated: Boolean,
    val environment: AccountBillingEnvironmentDto,
    val provider: AccountBillingProviderDto,
    val subscriptionId: String?,
    val planKey: String?,
    val status: AccountBillingSubscriptionStatusDto?,
    val paidThroughUtc: Long?,
    val renewalEnabled: Boolean?,
    val pendingCancelation: Boolean?,
    val includedProductIds: List<String>,
    val includedFeatureCodes: List<String>,
    val checkoutAvailable: Boolean,
    val customerPortalAvailable: Boolean,
    val paddleCustomerId: String?,
    val cancellationEffectiveUtc: Long?,
    val restrictionReason: String?,
)

/** Strict encoding and decoding of [AccountBillingSubscriptionStateDto]. */
object AccountBillingSubscriptionStateContract {
    /**
     * decodeOrNull compares the decoded version against this value, so a body of any other version
     * decodes to null.
     */
    const val VERSION = 1

    /**
     * These settings are what make decoding strict. encode uses the same settings, so its output
     * decodes again.
     */
    private val json = Json {
        // Every field is written, even one equal to a default. The DTO has no defaults now, so
        // this keeps the output complete if one is added.
        encodeDefaults = true
        // Nulls are written out. On decoding, a missing nullable key fails instead of becoming
        // null, as the contract requires.
        explicitNulls = true
        // Keys a newer control plane adds are skipped, so added fields do not break decoding.
        // Dropped fields still do.
        ignoreUnknownKeys = true
        // Unquoted strings and other non-standard JSON are rejected.
        isLenient = false
        // A null for a non-null field, or an enum name outside the declared values, fails
        // decoding. Neither is replaced by a default.
        coerceInputValues = false
    }

    /**
     * [version] is written as given and is not checked here.
     */
    fun encode(state: AccountBillingSubscriptionStateDto): String =
        json.encodeToString(AccountBillingSubscriptionStateDto.serializer(), state)

    /** The decoded state, or null when [body] is not a version-1 state. */
    fun decodeOrNull(body: String): AccountBillingSubscriptionStateDto? =
        runCatching { json.decodeFromString(AccountBillingSubscriptionStateDto.serializer(), body) }
            .getOrNull()?.takeIf { it.version == VERSION }
}

/** `GET /api/account/auth/status`: SIGNED_OUT, SIGN_IN_PENDING (with the attempt) or SIGNED_IN. */
@Serializable
data class AccountAuthStatusResponse(
    val status: String,
    val accountId: String? = null,
    val email: String? = null,
    val personalTenantId: String? = null,
    val expiresAtMillis: Long? = null,
    val attemptId: String? = null,
    /** Why no session can be used, when that is more than a plain sign-out. */
    val reason: String? = null,
)

/** A started sign-in: the attempt and, for the browser flow, the page that was opened. */
@Serializable
data class AccountAuthStartResponse(
    val attemptId: String,
    val authorizationUrl: String,
    val presentation: String,
)

/** Ends an attempt (`POST /api/account/auth/cancel`). */
@Serializable
data class AccountAuthCancelRequest(val attemptId: String)

/** Billing of one tenant as the desktop shows it. */
@Serializable
data class AccountBillingStateResponse(
    val tenantId: String,
    val status: String?,
    val planKey: String?,
    val billingConfigured: Boolean,
    val checkoutConfigured: Boolean?,
    val portalAvailable: Boolean,
    val cancellationScheduled: Boolean?,
    val paidThroughUtc: Long?,
)

/** Opens a checkout (`POST /api/account/billing/checkout`). */
@Serializable
data class AccountBillingCheckoutRequest(val tenantId: String, val planKey: String, val idempotencyKey: String)

/**
 * The checkout page opened for [tenantId] on [planKey].
 */
@Serializable
data class AccountBillingCheckoutResponse(val tenantId: String, val planKey: String, val checkoutUrl: String)

/** Cancels a subscription (`POST /api/account/billing/cancel`); [intentId] makes it idempotent. */
@Serializable
data class AccountBillingCancelRequest(val tenantId: String, val intentId: String)
