package app.host.license

/** Why commercial (paid) work is or is not allowed right now. */
enum class LicenseAuthorityReason { GUEST, NO_LICENSE, INVALID_LICENSE, PERSISTENCE_UNAVAILABLE, LICENSED }

/** Where the host runs; only development and test hosts accept a verification key at run time. */
enum class LicenseRuntimeEnvironment { PRODUCTION, DEVELOPMENT, TEST }

/** The gate's answer: the licence state (null without a verified licence) and the reason. */
data class LicenseGateState(val state: LicenseState?, val reason: LicenseAuthorityReason, val claims: LicenseClaims? = null)

/**
 * Guards paid work with a verified licence: a guest, a signed-in account without a licence, a
 * licence that fails verification or could not be stored, or one past its grace window gets no
 * commercial execution; local free use is never affected. The licence is read back from the
 * secure cache on every check and re-verified, so an edited record is refused and removed, and
 * its stored server time keeps a rolled-back clock from reviving it.
 */
class CommercialGate(
    private val verifier: LicenseVerifier,
    private val cache: LicenseCache,
    val nowMillis: () -> Long = System::currentTimeMillis,
    /** Told after a sign-out or a newly stored licence, so what the licence grants follows it. */
    private val onLicenseChanged: () -> Unit = {},
) {
    // Written on sign-in and sign-out and read by every check; `@Volatile` makes a new binding
    // visible to other threads at once.
    @Volatile
    private var binding: LicenseBinding? = null

    fun onSignedIn(binding: LicenseBinding) {
        this.binding = binding
    }

    /** A signed-out host keeps no licence: the next account fetches its own. */
    fun onSignedOut() {
        binding = null
        // Clearing the cache keeps the next account from inheriting this licence.
        cache.clear()
        // A failing listener cannot make sign-out fail once the licence is cleared.
        runCatching(onLicenseChanged)
    }

    /** Verifies and stores a licence fetched from the licence server. */
    fun cacheFetchedLicense(jwt: String): LicenseGateState {
        // Without a signed-in account the token is neither verified nor stored.
        val bound = binding ?: return LicenseGateState(null, LicenseAuthorityReason.GUEST)
        val claims = when (val verification = verifier.verify(jwt, bound)) {
            is LicenseVerification.Denied -> return LicenseGateState(null, LicenseAuthorityReason.INVALID_LICENSE)
            is LicenseVerification.Verified -> verification.claims
        }
        // The floor never drops below the server time already cached: issued at 100 with 250
        // cached gives 250.
        val floor = maxOf(claims.issuedAtMillis, cache.read()?.lastServerTimeMillis ?: 0L)
        val evaluation = verifier.evaluate(claims, nowMillis(), floor)
        val stored = cache.write(CachedLicense(jwt, floor, CachedLicenseEvaluation(evaluation.state, evaluation.atMillis)))
        // A licence that could not be stored is not used, since every later check reads it back
        // from the cache.
        if (!stored) return LicenseGateState(null, LicenseAuthorityReason.PERSISTENCE_UNAVAILABLE)
        // The listener runs only after the write, so what it reconciles reads the new licence.
        runCatching(onLicenseChanged)
        return LicenseGateState(evaluation.state, LicenseAuthorityReason.LICENSED, claims)
    }

    fun currentState(): LicenseGateState {
        val bound = binding ?: return LicenseGateState(null, LicenseAuthorityReason.GUEST)
        val cached = cache.read() ?: return LicenseGateState(null, LicenseAuthorityReason.NO_LICENSE)
        val claims = when (val verification = verifier.verify(cached.jwt, bound)) {
            is LicenseVerification.Denied -> {
                // A record that no longer verifies against the current binding is removed.
                cache.clear()
                return LicenseGateState(null, LicenseAuthorityReason.INVALID_LICENSE)
            }
            is LicenseVerification.Verified -> verification.claims
        }
        // The last evaluation time is passed as part of the floor as well as the stored server
        // time.
        val floor = maxOf(cached.lastServerTimeMillis, cached.lastEvaluation?.evaluatedAtMillis ?: 0L)
        val evaluation = verifier.evaluate(claims, nowMillis(), floor)
        // Writes back only when the state changes or the evaluation time advances; the write's
        // result is not checked here.
        if (cached.lastEvaluation?.state != evaluation.state || (cached.lastEvaluation?.evaluatedAtMillis ?: 0L) < evaluation.atMillis) {
            cache.write(cached.copy(lastEvaluation = CachedLicenseEvaluation(evaluation.state, evaluation.atMillis)))
        }
        return LicenseGateState(evaluation.state, LicenseAuthorityReason.LICENSED, claims)
    }

    /** Paid work runs only on a VALID licence or one in its offline GRACE window. */
    fun isCommercialExecutionAllowed(): Boolean = currentState().state.let { it == LicenseState.VALID || it == LicenseState.GRACE }

    fun moduleEntitled(moduleKey: String): Boolean {
        val state = currentState()
        // Needs both a usable state and the key in the claims; absent claims answer false.
        return (state.state == LicenseState.VALID || state.state == LicenseState.GRACE) && state.claims?.moduleKeys?.contains(moduleKey) == true
    }

    /** Free local use needs no licence. */
    fun isLocalUsageAllowed(): Boolean = true

    /** A production host verifies only with its bundled keys; other environments may add one. */
    fun installControlPlanePublicKey(environment: LicenseRuntimeEnvironment, keyId: String, publicKeyBase64: String): Boolean =
        environment != LicenseRuntimeEnvironment.PRODUCTION && verifier.installControlPlanePublicKey(keyId, publicKeyBase64)
}
