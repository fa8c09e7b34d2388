package app.host.account

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PersonalCapabilityResponse
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.ProviderType
import app.shared.domain.ColterCapability
import app.shared.domain.PersonalEntitlementType
import java.net.URI

/** Where the gate reads the desktop's account state (the account coordinator's status). */
fun interface AccountStatusSource {
    fun status(): AccountAuthStatus
}

/** Asks the account control plane whether the signed-in account may use a capability now. */
fun interface PersonalCapabilityEvaluator {
    suspend fun evaluate(capability: ColterCapability): AccountAuthControlPlaneResult<PersonalCapabilityResponse>
}

/**
 * Whether this personal host may run a model now. Every run needs a signed-in account (a local
 * model too); a cloud model also needs the account's current Premium or trial entitlement, asked
 * of the control plane on every call, so a sign-out or a lost entitlement takes effect at once.
 * An outage is reported as such and never read as the Free plan.
 */
class PersonalExecutionGate(
    private val accountStatus: AccountStatusSource,
    private val evaluateCapability: PersonalCapabilityEvaluator,
) {
    /**
     * The agent runtime's form: the signed-in account's id (null when signed out) and whether a
     * capability, by name, is allowed. The runtime decides nothing else, so the account stands
     * for a session whose other fields it never reads.
     */
    constructor(accountId: () -> String?, capabilityAllowed: (String) -> Boolean) : this(
        AccountStatusSource {
            // Only accountId is meant to be read from this session. The email repeats the id, and
            // the token never expires, so only the lease-free checks apply.
            accountId()?.let { AccountAuthStatus.SignedIn(accountId = it, email = it, tokenExpiresAtMillis = Long.MAX_VALUE) } ?: AccountAuthStatus.SignedOut()
        },
        PersonalCapabilityEvaluator { capability ->
            val account = accountId() ?: return@PersonalCapabilityEvaluator AccountAuthControlPlaneResult.Failure(401, ACCOUNT_REQUIRED, "Sign in first")
            // The answer always reports the Free entitlement and the current time. Only `allowed`
            // and the account carry meaning here.
            val allowed = capabilityAllowed(capability.name)
            AccountAuthControlPlaneResult.Success(
                PersonalCapabilityResponse(account, capability, allowed, if (allowed) null else PREMIUM_REQUIRED, PersonalEntitlementType.FREE, System.currentTimeMillis()),
            )
        },
    )

    /** The account models run for, or null when signed out. */
    fun authorize(): String? = (accountStatus.status() as? AccountAuthStatus.SignedIn)?.accountId

    /** Refuses (throws [PersonalExecutionDeniedException]) a run on [provider] that may not happen now. */
    suspend fun requireExecution(provider: ProviderDto) {
        // Signed out with a reason means the session could not be read, which gives 503 rather
        // than 401. Any status other than signed in or signed out gives 401.
        val account = when (val status = accountStatus.status()) {
            is AccountAuthStatus.SignedIn -> status.accountId
            is AccountAuthStatus.SignedOut -> throw status.reason?.let { PersonalExecutionDeniedException(it, 503, "The account session cannot be read: $it") }
                ?: accountRequired()
            else -> throw accountRequired()
        }
        // Local runs need only the sign-in above. The entitlement is asked only for cloud runs.
        if (provider.isPersonalLocalProvider()) return
        val answer = when (val result = evaluateCapability.evaluate(ColterCapability.CLOUD_MODEL_EXECUTION)) {
            is AccountAuthControlPlaneResult.Failure -> throw PersonalExecutionDeniedException(result.code, result.status, "The account service could not confirm the plan")
            is AccountAuthControlPlaneResult.Success -> result.value
        }
        // An answer for another account or capability is refused with 502 rather than trusted.
        if (answer.accountId != account || answer.capability != ColterCapability.CLOUD_MODEL_EXECUTION) {
            throw PersonalExecutionDeniedException("CONTROL_PLANE_RESPONSE_INVALID", 502, "The account service answered for another account or capability")
        }
        if (!answer.allowed) {
            // A refusal without its own code is reported as PREMIUM_REQUIRED.
            throw PersonalExecutionDeniedException(answer.code ?: PREMIUM_REQUIRED, 402, "Cloud models require Premium. Free local models remain available.")
        }
    }

    private fun accountRequired() = PersonalExecutionDeniedException(ACCOUNT_REQUIRED, 401, "Sign in to run models")

    private companion object {
        const val ACCOUNT_REQUIRED = "ACCOUNT_REQUIRED"
        const val PREMIUM_REQUIRED = "PREMIUM_REQUIRED"
    }
}

/**
 * The admission check of a model run: on the desktop every run passes the [gate]; a hosted host's
 * runs are admitted by its bearer sign-in and the tenant's purchased products instead, so it never
 * reads the desktop's account storage.
 */
fun personalDesktopExecutionAdmission(hostedDeployment: Boolean, gate: PersonalExecutionGate): suspend (ProviderDto) -> Unit =
    if (hostedDeployment) { _ -> } else { provider -> gate.requireExecution(provider) }

/** Provider types that always reach a vendor's cloud, whatever their metadata says. */
private val NATIVE_CLOUD_PROVIDERS = setOf(ProviderType.AZURE_AI_FOUNDRY, ProviderType.ANTHROPIC, ProviderType.XAI)

/**
 * Whether this provider runs on this machine: marked LOCAL, of a type that can run locally, and
 * pointed over http(s) at a literal loopback address (`localhost`, `127.x.y.z`, `[::1]`, no user
 * info). Anything else counts as cloud, so local metadata cannot disguise a remote endpoint.
 */
fun ProviderDto.isPersonalLocalProvider(): Boolean {
    if (executionLocation != ExecutionLocation.LOCAL || type in NATIVE_CLOUD_PROVIDERS) return false
    // A missing endpoint, or one that does not parse as a URI, counts as cloud.
    val uri = runCatching { URI(endpoint ?: return false) }.getOrNull() ?: return false
    // Any user info is refused outright, whatever host follows it.
    if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.rawUserInfo != null) return false
    val host = uri.host?.lowercase() ?: return false
    // URI.getHost keeps the brackets of an IPv6 literal, hence "[::1]".
    if (host == "localhost" || host == "[::1]") return true
    val octets = host.split('.')
    return octets.size == 4 && octets[0] == "127" && octets.all { part -> part.toIntOrNull()?.let { it in 0..255 } == true && part.length <= 3 }
}
