package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.JdkHttpExecutor
import app.host.module.auth.LoopbackOAuthCallbackListener
import app.host.module.auth.TrustedEndpoint
import app.host.module.auth.formEncode
import app.host.security.SecureCredentialStore
import app.shared.domain.AuthenticatedHuman
import app.shared.contracts.http.AccountBillingSubscriptionStateContract
import java.net.InetAddress
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Signs this desktop in to its customer account and keeps that session.
 *
 * A sign-in is one attempt at a time: in the system browser (authorization code with PKCE, the
 * redirect caught on a loopback listener) or inline in the desktop window, where the desktop's
 * native-auth calls pass through [desktopNativeAuthRoutes] and the authority's answers come back
 * here. Either way the authority's tokens are then bound to an account by the control plane
 * ([establishControlPlane]) and the whole session (account, tokens, installation id) is written as
 * one envelope under one key of the [credentialStore] (or, where the store cannot write one key
 * atomically, one entry per field written as a group) and read back before the desktop counts as
 * signed in. A failure anywhere leaves the store without credentials.
 *
 * Outside servers are reached only through [httpExecutor] (or the injected token exchange,
 * establish and logout calls), at the addresses in [config].
 *
 * On a hosted server it also keeps the portal's browser sessions
 * ([hostedAssessmentPortalSessionAnchors]); [strictMode] and [secureCookies] harden the staff
 * routes in front of them.
 */
class AccountAuthCoordinator(
    val config: EntraHostConfig,
    private val credentialStore: SecureCredentialStore,
    private val httpExecutor: HttpExecutor = JdkHttpExecutor(),
    exchangeToken: (suspend (TokenExchangeRequest) -> EntraTokenSet)? = null,
    establishControlPlane: (suspend (ControlPlaneEstablishRequest) -> EstablishedAccount)? = null,
    logoutControlPlane: (suspend (ControlPlaneLogoutRequest) -> HttpResponseResult)? = null,
    private val openBrowser: (String) -> Unit = { url ->
        check(ColterAuthBrowserLauncher.open(url) == ColterAuthBrowserLauncher.Result.Opened) { "No browser could be opened" }
    },
    private val openCallbackListener: () -> AccountAuthCallbackListener = { LoopbackOAuthCallbackListener() },
    clock: (() -> Long)? = null,
    private val hostName: () -> String = { runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("desktop") },
    private val hostVersion: () -> String = { "dev" },
    private val startBackgroundWork: Boolean = true,
    private val onAccountChanged: () -> Unit = {},
    hostedAssessmentPortalSessionAnchors: HostedAssessmentPortalSessionAnchorRepository? = null,
    /** Hosted hardening: browser writes through the staff routes must carry an Idempotency-Key. */
    val strictMode: Boolean = true,
    /** The hosted browser session travels only over HTTPS (its cookies are Secure). */
    val secureCookies: Boolean = true,
    /** A development realm: the sign-in authority may be a plain-HTTP address on this machine. */
    private val devRealmEnabled: Boolean = false,
    /** A hosted server: the desktop's public registration bridge is off there. */
    val hostedMode: Boolean = false,
    /** Receives the signed-in account's licence; null where the host checks no licence. */
    private val commercialGate: app.host.license.CommercialGate? = null,
    /** Outside production the control plane's licence key is fetched along with the licence. */
    private val runtimeEnvironment: app.host.license.LicenseRuntimeEnvironment = app.host.license.LicenseRuntimeEnvironment.PRODUCTION,
    // --- executive consultation ---
    /** The executive consultation admits only a caller the account service reports MFA-verified. */
    private val mfaRequired: Boolean = false,
    /** Where the executive consultation threads are kept; else opened from [databaseOpener] on first use. */
    portalCallExecution: ExecutivePortalCallExecution? = null,
    databaseOpener: (() -> app.host.persistence.Database)? = null,
    /** Times how long a checked consultation caller stays checked. */
    private val monotonicNanosProvider: () -> Long = System::nanoTime,
    /**
     * Whether this host serves the hosted portal, asked per consultation: there the entitlement
     * gate and the usage record meter a consultation; a desktop's call also goes through the
     * account service's call admission.
     */
    private val hosted: () -> Boolean = { hostedMode },
    /** Makes the correlation id a consultation's entitlement check carries; a random UUID when null. */
    private val nonceFactory: (() -> Long)? = null,
    /** Waits for the browser's answer to a sign-in in place of the loopback listener (which still takes the redirect). */
    private val awaitAuthorizationCode: (suspend () -> LoopbackOAuthCallbackListener.OAuthCallbackResult)? = null,
    /** False where a missing session must not fall back to an interactive (browser) sign-in. */
    private val allowInteractiveFallback: Boolean = true,
) {
    private val exchangeToken: suspend (TokenExchangeRequest) -> EntraTokenSet = exchangeToken ?: ::exchangeCodeAtAuthority
    private val establishControlPlane: suspend (ControlPlaneEstablishRequest) -> EstablishedAccount =
        establishControlPlane ?: ::establishAtControlPlane
    private val logoutControlPlane: suspend (ControlPlaneLogoutRequest) -> HttpResponseResult =
        logoutControlPlane ?: ::logoutAtControlPlane
    /** Without a clock of its own the coordinator keeps the licence gate's, so a session and its licence expire on one clock. */
    private val clock: () -> Long = clock ?: commercialGate?.nowMillis ?: System::currentTimeMillis

    // PENDING becomes COMPLETING through claim, then COMPLETED or FAILED in establish. CANCELLED
    // comes from cancelAuthentication, a new begin or signOut.
    private enum class AttemptState { PENDING, COMPLETING, COMPLETED, CANCELLED, FAILED }

    // One sign-in; its state, nonce and code verifier are checked against the authority's answers.
    private class Attempt(
        val id: String,
        val presentation: AccountAuthPresentation,
        val createdAtMillis: Long,
        val state: String,
        val nonce: String,
        val codeVerifier: String,
        val redirectUri: String,
        val authorizationUrl: String,
        val listener: AccountAuthCallbackListener?,
    ) {
        /**
         * Volatile: the status is read without the mutex (status, acceptsNativeAuthStep) and set
         * by close outside it.
         */
        @Volatile var status: AttemptState = AttemptState.PENDING
        /**
         * Concurrent, because native answers add tokens while other calls test membership.
         */
        val continuationTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    /** The session as kept in the credential store envelope. */
    private data class Session(
        val account: EstablishedAccount,
        val accessToken: String,
        val refreshToken: String?,
    ) {
        /** The account state; it never names the session family, a handle only the control plane is sent. */
        val status: AccountAuthStatus.SignedIn
            get() = AccountAuthStatus.SignedIn(
                account.accountId, account.email, account.personalTenantId, account.expiresAtMillis,
            )
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val mutex = Mutex()
    // Closed attempts are kept, so startedAttempt still knows an attempt after it ends.
    private val attempts = ConcurrentHashMap<String, Attempt>()
    private val generation = AtomicLong(0)
    // SupervisorJob: one failed background completion does not cancel the others.
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var session: Session? = null
    @Volatile private var sessionLoaded = false

    // ---- status ---------------------------------------------------------------------------

    /** The signed-in account, a pending attempt, or signed out. An expired session is signed out. */
    fun status(): AccountAuthStatus {
        if (!credentialStore.isAvailable) return AccountAuthStatus.SignedOut(SECURE_STORAGE_UNAVAILABLE)
        currentSession()?.let { return it.status }
        return pendingAttempt()?.let { AccountAuthStatus.SignInPending(it.id) } ?: AccountAuthStatus.SignedOut()
    }

    /** The account state as the desktop's in-window flow sees it after a hand-off. */
    fun handoffStatus(): AccountAuthStatus = status()

    // --- cold boot ---
    /** The account state as the principal resolver reads it; from the keychain alone, so it answers offline too. */
    fun currentStatus(): AccountAuthStatus = status()

    /** The account state the application starts from (a stored session counts while it has not expired). */
    fun applicationStatus(): AccountAuthStatus = status()

    /** Counts account changes (sign-in, sign-out, switch), so caches keyed by it go stale. */
    fun currentApplicationSessionGeneration(): Long = generation.get()

    /**
     * Reads the session kept in the credential store again, as at start, and counts it as an
     * account change; answers the account state it restored.
     */
    suspend fun restoreStoredSession(): AccountAuthStatus {
        // Under the mutex, so a reload cannot interleave with establish's write and read-back.
        mutex.withLock {
            session = readEnvelope()
            sessionLoaded = true
            generation.incrementAndGet()
            // The licence is bound whenever a session was read, expired or not.
            session?.let(::bindLicense)
        }
        return status()
    }

    // Loads lazily without the mutex; after a read, sessionLoaded tells "read, none stored" apart
    // from "not read yet".
    private fun currentSession(): Session? {
        if (!sessionLoaded) {
            session = readEnvelope()
            sessionLoaded = true
            session?.let(::bindLicense)
        }
        // Expiry is strict: with expiresAtMillis 1_000 and a clock at 1_000 the session counts as
        // expired. The expired session stays in memory but is not returned.
        return session?.takeIf { it.account.expiresAtMillis > clock() }
    }

    private fun pendingAttempt(): Attempt? =
        attempts.values.firstOrNull { it.status == AttemptState.PENDING && !expired(it) }

    // Strictly greater: created at 0, the attempt is still open at 300_000 and expired at 300_001.
    private fun expired(attempt: Attempt): Boolean = clock() - attempt.createdAtMillis > ATTEMPT_LIFETIME_MILLIS

    // ---- starting and finishing a sign-in ----------------------------------------------------

    /** Starts a browser sign-in (ending any open attempt first). */
    suspend fun start(): AccountAuthStartResult = begin(AccountAuthPresentation.Browser)

    /** Starts a sign-in unless an account is already signed in. */
    suspend fun startIfRequired(
        presentation: AccountAuthPresentation = AccountAuthPresentation.Browser,
    ): AccountAuthStartResult {
        currentSession()?.let { return AccountAuthStartResult.AlreadySignedIn(it.status) }
        if (!allowInteractiveFallback) {
            return AccountAuthStartResult.Failed("INTERACTIVE_SIGN_IN_DISABLED", "This host does not start an interactive sign-in")
        }
        return begin(presentation)
    }

    /** Starts a sign-in for another account; the current one stays until the new one completes. */
    suspend fun switchAccount(): AccountAuthStartResult = begin(AccountAuthPresentation.Browser)

    private suspend fun begin(presentation: AccountAuthPresentation): AccountAuthStartResult {
        if (!config.authorityTrusted(devRealmEnabled)) {
            return AccountAuthStartResult.Failed("AUTHORITY_UNTRUSTED", "The sign-in authority is not an HTTPS address")
        }
        val attempt = mutex.withLock {
            // Only PENDING attempts are cancelled. One already COMPLETING goes on and may still
            // sign in after this new attempt starts.
            attempts.values.filter { it.status == AttemptState.PENDING }.forEach { close(it, AttemptState.CANCELLED) }
            val listener = if (presentation == AccountAuthPresentation.Browser) openCallbackListener() else null
            // A return inside withLock releases the mutex. The attempts cancelled above stay
            // cancelled.
            val port = try {
                listener?.start()
            } catch (e: Exception) {
                return AccountAuthStartResult.Failed("CALLBACK_UNAVAILABLE", "The sign-in callback could not be opened")
            }
            // 32 random bytes give 43 unpadded base64url characters. The 48-byte verifier gives
            // 64, inside the 43–128 length PKCE allows.
            val state = randomToken(32)
            val nonce = randomToken(32)
            val verifier = randomToken(48)
            // Only the browser flow has a port. The inline flow sends the fixed native redirect,
            // which no listener serves.
            val redirectUri = if (port != null) "http://127.0.0.1:$port/callback" else NATIVE_REDIRECT_URI
            val url = config.oauthEndpoint("authorize") + "?" + formEncode(
                linkedMapOf(
                    "client_id" to config.clientId,
                    "response_type" to "code",
                    "redirect_uri" to redirectUri,
                    "response_mode" to "query",
                    "scope" to config.scopes,
                    "state" to state,
                    "nonce" to nonce,
                    "code_challenge" to challengeOf(verifier),
                    "code_challenge_method" to "S256",
                    "prompt" to "select_account",
                ),
            )
            // The attempt id is 32 random bytes, or 64 hex characters.
            Attempt(randomHex(32), presentation, clock(), state, nonce, verifier, redirectUri, url, listener)
                .also { attempts[it.id] = it }
        }
        if (presentation == AccountAuthPresentation.Browser) {
            // The browser is opened outside the mutex. On failure the attempt is FAILED and its
            // listener stopped, so no later callback completes it.
            try {
                openBrowser(attempt.authorizationUrl)
            } catch (e: Exception) {
                close(attempt, AttemptState.FAILED)
                return AccountAuthStartResult.Failed("BROWSER_UNAVAILABLE", "No browser could be opened for sign-in")
            }
            // Without background work the caller completes the attempt through awaitCallback.
            // Failures of the background completion are dropped; the attempt's state carries the
            // outcome.
            if (startBackgroundWork) background.launch { runCatching { complete(attempt) } }
        }
        return AccountAuthStartResult.Started(attempt.id, attempt.authorizationUrl, presentation)
    }

    /** The presentation of an open attempt, or null when [attemptId] is not open. */
    fun activeAuthPresentation(attemptId: String): AccountAuthPresentation? =
        attempts[attemptId]?.takeIf { it.status == AttemptState.PENDING && !expired(it) }?.presentation

    /** Waits for the browser callback of the open browser attempt and finishes the sign-in. */
    suspend fun awaitCallback(): AccountAuthCompletionResult {
        val attempt = attempts.values.firstOrNull { it.status == AttemptState.PENDING && it.listener != null }
            ?: return AccountAuthCompletionResult.Failed("NO_PENDING_SIGN_IN", "No sign-in is waiting for the browser")
        return complete(attempt)
    }

    private suspend fun complete(attempt: Attempt): AccountAuthCompletionResult {
        val listener = attempt.listener ?: return AccountAuthCompletionResult.Failed("NO_CALLBACK", "This attempt has no browser callback")
        val callback = try {
            // A supplied awaitAuthorizationCode takes the answer in place of the listener. The
            // listener is stopped in either case, also when the wait throws.
            awaitAuthorizationCode?.invoke() ?: listener.await()
        } finally {
            listener.stop()
        }
        val code = when (callback) {
            is LoopbackOAuthCallbackListener.OAuthCallbackResult.Error -> {
                close(attempt, AttemptState.FAILED)
                return AccountAuthCompletionResult.Failed("AUTHORITY_ERROR", callback.description ?: callback.error)
            }
            is LoopbackOAuthCallbackListener.OAuthCallbackResult.Success -> {
                // A constant-time comparison of the state. A mismatch fails the attempt, so that
                // callback cannot be retried.
                if (!MessageDigest.isEqual(callback.state.toByteArray(), attempt.state.toByteArray())) {
                    close(attempt, AttemptState.FAILED)
                    return AccountAuthCompletionResult.Failed("STATE_MISMATCH", "The sign-in answer does not belong to this attempt")
                }
                callback.code
            }
        }
        // Claimed only after the callback: a cancel during the wait shows as Cancelled rather than
        // a failure.
        if (!claim(attempt)) {
            return if (attempt.status == AttemptState.CANCELLED) AccountAuthCompletionResult.Cancelled
            else AccountAuthCompletionResult.Failed("ATTEMPT_CLOSED", "This sign-in attempt is no longer open")
        }
        val tokens = try {
            exchangeToken(TokenExchangeRequest(code, attempt.codeVerifier, attempt.redirectUri))
        } catch (e: Exception) {
            close(attempt, AttemptState.FAILED)
            return AccountAuthCompletionResult.Failed("TOKEN_EXCHANGE_FAILED", "The sign-in authority did not issue tokens")
        }
        // A missing ID token, payload or nonce claim gives null, which never equals the attempt's
        // nonce.
        if (idTokenNonce(tokens.idToken) != attempt.nonce) {
            close(attempt, AttemptState.FAILED)
            return AccountAuthCompletionResult.Failed("NONCE_MISMATCH", "The identity token does not belong to this sign-in")
        }
        return when (val failure = establish(attempt, tokens)) {
            null -> AccountAuthCompletionResult.SignedIn(requireNotNull(session).status)
            else -> AccountAuthCompletionResult.Failed("ESTABLISH_FAILED", failure)
        }
    }

    /** Moves an open, unexpired attempt to COMPLETING; false when it was not open. */
    private suspend fun claim(attempt: Attempt): Boolean = mutex.withLock {
        if (attempt.status != AttemptState.PENDING) return false
        if (expired(attempt)) {
            attempt.status = AttemptState.FAILED
            return false
        }
        attempt.status = AttemptState.COMPLETING
        true
    }

    /**
     * Binds [tokens] to an account, writes the session and reads it back. Returns null on success,
     * otherwise why it failed; a failed or late (cancelled meanwhile) attempt leaves no credentials.
     */
    private suspend fun establish(attempt: Attempt, tokens: EntraTokenSet): String? {
        // Read before the control plane call, so a failure below clears the store while keeping
        // this id.
        val installationId = installationId()
        val account = try {
            establishControlPlane(
                ControlPlaneEstablishRequest(tokens.idToken, tokens.accessToken, installationId, hostName(), hostVersion()),
            )
        } catch (e: Exception) {
            // Only the store is cleared; the in-memory session, if one was signed in, is left as
            // it was.
            clearStoredCredentials(installationId)
            close(attempt, AttemptState.FAILED)
            return "The account service did not verify this sign-in"
        }
        // The status is checked again under the lock: a cancel that arrived while the control
        // plane was answering leaves nothing written, even though the account was already
        // established there.
        val failure = mutex.withLock {
            if (attempt.status != AttemptState.COMPLETING) {
                return@withLock "This sign-in attempt was cancelled"
            }
            val candidate = Session(account, tokens.accessToken, tokens.refreshToken)
            val written = runCatching {
                writeSession(candidate, installationId)
                readEnvelope()
            }.getOrNull()
            // Session is a data class, so the read-back must equal the candidate field for field.
            // A write or read that throws gives null and counts as a failed store.
            if (written != candidate) {
                runCatching { clearStoredCredentials(installationId) }
                attempt.status = AttemptState.FAILED
                return@withLock "The account session could not be stored securely"
            }
            // Compared before the session is replaced; a first sign-in (no session) counts as a
            // change.
            val changed = session?.account?.accountId != account.accountId
            session = candidate
            sessionLoaded = true
            attempt.status = AttemptState.COMPLETED
            // Bumped on every success, also a fresh sign-in to the same account.
            generation.incrementAndGet()
            if (changed) runCatching { onAccountChanged() }
            bindLicense(candidate)
            null
        }
        // The account is signed in meanwhile; the sign-in completes once its licence is settled.
        if (failure == null) session?.let { refreshLicense(it) }
        return failure
    }

    /** Cancels an open attempt; a completion that arrives later is refused. */
    suspend fun cancelAuthentication(attemptId: String): AccountAuthCancelResult = mutex.withLock {
        val attempt = attempts[attemptId]
        // A COMPLETING attempt can still be cancelled. establish sees the new status and writes no
        // credentials.
        if (attempt == null || attempt.status !in setOf(AttemptState.PENDING, AttemptState.COMPLETING)) {
            return AccountAuthCancelResult.NotFound
        }
        attempt.status = AttemptState.CANCELLED
        attempt.listener?.stop()
        AccountAuthCancelResult.Cancelled
    }

    // Takes no lock of its own. It is called both inside and outside the mutex, so the status is a
    // volatile write.
    private suspend fun close(attempt: Attempt, state: AttemptState) {
        attempt.status = state
        attempt.listener?.let { runCatching { it.stop() } }
    }

    // ---- the inline (native) flow --------------------------------------------------------------

    /** True when this coordinator opened [attemptId] (whatever became of it since). */
    fun startedAttempt(attemptId: String): Boolean = attempts.containsKey(attemptId)

    /**
     * False when the authority gives no answer at all (no network): its discovery document is
     * asked for, and any HTTP answer counts as reachable.
     */
    suspend fun authorityReachable(): Boolean = try {
        // Only an IOException counts as unreachable; any HTTP status, including an error, counts
        // as reachable.
        httpExecutor.get(TrustedEndpoint("${config.authorityBase}/v2.0/.well-known/openid-configuration"))
        true
    } catch (e: java.io.IOException) {
        false
    }

    /**
     * Whether a native-auth step ([path] like `/oauth2/v2.0/token`) may go to the authority for
     * [attemptId]: the inline attempt is open and unexpired, and a [continuationToken], when
     * given, is one the authority issued to this attempt.
     */
    fun acceptsNativeAuthStep(attemptId: String, path: String, continuationToken: String?): Boolean {
        val attempt = attempts[attemptId] ?: return false
        if (attempt.presentation != AccountAuthPresentation.NativeInlineV1) return false
        if (attempt.status != AttemptState.PENDING || expired(attempt)) return false
        if (path !in NATIVE_STEPS) return false
        // A step without a continuation token is always accepted for an open attempt, as for the
        // first step.
        return continuationToken == null || continuationToken in attempt.continuationTokens
    }

    /**
     * Takes the authority's answer ([providerTokens], HTTP [status]) to a native-auth step. A
     * continuation token in it is remembered for the next step; a token answer finishes the
     * sign-in. Returns null when accepted, otherwise why the answer was refused.
     */
    suspend fun receiveNativeAuthResponse(
        attemptId: String,
        path: String,
        continuationToken: String?,
        providerTokens: JsonObject,
        status: Int,
    ): String? {
        val attempt = attempts[attemptId] ?: return "Unknown sign-in attempt"
        if (attempt.presentation != AccountAuthPresentation.NativeInlineV1) return "Not an inline sign-in attempt"
        if (attempt.status != AttemptState.PENDING) return "This sign-in attempt is no longer open"
        if (expired(attempt)) {
            close(attempt, AttemptState.FAILED)
            return "This sign-in attempt expired"
        }
        // Checked before the status, so an unknown continuation is refused even on an error
        // answer.
        if (continuationToken != null && continuationToken !in attempt.continuationTokens) return "Unknown continuation"
        // A non-2xx answer is accepted without recording anything; the attempt stays open for
        // another try.
        if (status !in 200..299) return null
        // Every successful step's continuation token is added, so any of them is accepted for a
        // later step.
        providerTokens.string("continuation_token")?.let { attempt.continuationTokens += it }
        if (path != TOKEN_STEP) return null
        val accessToken = providerTokens.string("access_token") ?: return "The authority issued no access token"
        // Claimed only once an access token is present; an answer without one leaves the attempt
        // open.
        if (!claim(attempt)) return "This sign-in attempt is no longer open"
        val tokens = EntraTokenSet(providerTokens.string("id_token"), accessToken, providerTokens.string("refresh_token"))
        return establish(attempt, tokens)
    }

    /**
     * Passes a public registration step ([action] `start` or `confirm`) to the control plane's
     * fixed `/auth/native-registration/<action>`; no caller credentials travel with it. Null when
     * no control plane is configured.
     */
    suspend fun forwardNativeRegistration(action: String, jsonBody: String): HttpResponseResult? {
        if (!config.controlPlaneConfigured) return null
        // No credential headers: the registration call carries only the caller's body.
        return httpExecutor.postJson(TrustedEndpoint(config.controlPlaneEndpoint("/auth/native-registration/$action")), jsonBody, emptyMap())
    }

    // ---- sign-out ------------------------------------------------------------------------------

    /**
     * Signs out: the control plane is asked to revoke this device's session family (best effort; a
     * local sign-out must work offline), the stored session is removed and open attempts end.
     */
    suspend fun signOut(idempotencyKey: String? = null, reason: String? = null): AccountAuthControlPlaneResult<Unit> {
        val current = mutex.withLock {
            attempts.values.filter { it.status == AttemptState.PENDING }.forEach { close(it, AttemptState.CANCELLED) }
            // An expired session is still taken, so the control plane is asked to revoke its
            // session family too.
            currentSession() ?: session
        }
        if (current != null && config.controlPlaneConfigured) {
            // The logout outcome and any exception are ignored: the local sign-out below goes
            // ahead offline or on refusal.
            runCatching {
                logoutControlPlane(
                    ControlPlaneLogoutRequest(
                        current.accessToken, current.account.sessionFamilyId, current.account.deviceId,
                        idempotencyKey ?: UUID.randomUUID().toString(), reason,
                        TrustedEndpoint(config.controlPlaneEndpoint("/auth/logout")),
                    ),
                )
            }
        }
        mutex.withLock {
            try {
                clearStoredCredentials(installationId())
            } catch (e: Exception) {
                // Returning here leaves the in-memory session and the generation unchanged, so the
                // desktop still counts as signed in.
                return AccountAuthControlPlaneResult.Failure(500, "SECURE_STORE_UNAVAILABLE", "The stored session could not be removed")
            }
            session = null
            sessionLoaded = true
            generation.incrementAndGet()
            commercialGate?.onSignedOut()
        }
        // Runs on every successful sign-out, also when nobody was signed in.
        runCatching { onAccountChanged() }
        return AccountAuthControlPlaneResult.Success(Unit)
    }

    // ---- billing -------------------------------------------------------------------------------

    /** The canonical billing state of [tenantId]; any payload off the contract is a failure. */
    suspend fun billingState(tenantId: String): AccountAuthControlPlaneResult<AccountBillingState> =
        withSession { current ->
            val response = httpExecutor.get(
                TrustedEndpoint(config.controlPlaneEndpoint("/billing/subscription?tenantId=" + encode(tenantId))),
                sessionHeaders(current),
            )
            // Only an ACTIVE subscription of the account's own tenant triggers a licence fetch,
            // and only while the gate is not LICENSED.
            billingResult(response, tenantId).also { result ->
                // A subscription that became active for the account's own tenant brings its licence.
                if (result is AccountAuthControlPlaneResult.Success && result.value.status == "ACTIVE" &&
                    tenantId == current.account.personalTenantId &&
                    commercialGate?.currentState()?.reason != app.host.license.LicenseAuthorityReason.LICENSED
                ) refreshLicense(current)
            }
        }

    /** Schedules the cancellation of [tenantId]'s subscription; [intentId] makes it idempotent. */
    suspend fun cancelBillingSubscription(tenantId: String, intentId: String): AccountAuthControlPlaneResult<AccountBillingState> =
        withSession { current ->
            val response = httpExecutor.postJson(
                TrustedEndpoint(config.controlPlaneEndpoint("/billing/cancel")),
                buildJsonObject { put("tenantId", tenantId) }.toString(),
                sessionHeaders(current) + ("Idempotency-Key" to intentId),
            )
            billingResult(response, tenantId)
        }

    /** Opens a checkout for [planKey] on [tenantId]; the customer pays on the provider's page. */
    suspend fun startBillingCheckout(
        tenantId: String,
        planKey: String,
        idempotencyKey: String,
    ): AccountAuthControlPlaneResult<AccountBillingCheckout> = withSession { current ->
        val response = httpExecutor.postJson(
            TrustedEndpoint(config.controlPlaneEndpoint("/billing/checkout")),
            buildJsonObject {
                put("tenantId", tenantId)
                put("planKey", planKey)
            }.toString(),
            sessionHeaders(current) + ("Idempotency-Key" to idempotencyKey),
        )
        if (!response.isSuccess) return@withSession failureOf(response)
        val body = runCatching { json.parseToJsonElement(response.body).jsonObject }.getOrNull()
        val url = body?.string("checkoutUrl")
        // The checkout URL must pass the trust check and the answer must echo the tenant asked
        // for; otherwise it is a contract failure.
        if (url == null || !EntraHostConfig.trustedUrl(url) || body.string("tenantId") != tenantId) {
            AccountAuthControlPlaneResult.Failure(502, "BILLING_CONTRACT_INVALID", "The billing service answered outside its contract")
        } else {
            AccountAuthControlPlaneResult.Success(AccountBillingCheckout(tenantId, planKey, url))
        }
    }

    private fun billingResult(response: HttpResponseResult, tenantId: String): AccountAuthControlPlaneResult<AccountBillingState> {
        if (!response.isSuccess) return failureOf(response)
        val contractViolation = AccountAuthControlPlaneResult.Failure(
            502, "BILLING_CONTRACT_INVALID", "The billing service answered outside its contract",
        )
        // Parameters are dropped before comparing: "application/json; charset=utf-8" becomes
        // "application/json".
        val mediaType = response.contentType?.substringBefore(';')?.trim()?.lowercase()
        if (mediaType != "application/json") return contractViolation
        val dto = AccountBillingSubscriptionStateContract.decodeOrNull(response.body) ?: return contractViolation
        if (dto.tenantId != tenantId) return contractViolation
        return AccountAuthControlPlaneResult.Success(
            AccountBillingState(
                tenantId = dto.tenantId,
                status = dto.status?.name,
                planKey = dto.planKey.takeIf { dto.status != null },
                billingConfigured = dto.configured,
                checkoutConfigured = dto.checkoutAvailable,
                paddleCustomerLinked = dto.paddleCustomerId != null,
                portalAvailable = dto.customerPortalAvailable && dto.status != null,
                cancellationScheduled = dto.pendingCancelation,
                paidThroughUtc = dto.paidThroughUtc,
            ),
        )
    }

    // Executive chat: the account authority calls of the signed-in session.
    /**
     * Calls the account control plane at [path] as the signed-in account (a GET when [jsonBody] is
     * null, else a POST) and gives the answer's body; signed out is a 401 failure.
     */
    suspend fun controlPlaneCall(path: String, jsonBody: String? = null): AccountAuthControlPlaneResult<String> =
        withSession { current ->
            val endpoint = TrustedEndpoint(config.controlPlaneEndpoint(path))
            val response = if (jsonBody == null) httpExecutor.get(endpoint, sessionHeaders(current))
            else httpExecutor.postJson(endpoint, jsonBody, sessionHeaders(current))
            if (response.isSuccess) AccountAuthControlPlaneResult.Success(response.body) else failureOf(response)
        }

    /**
     * Whether the signed-in account may use [capability] now, asked of the control plane
     * (`/account/capabilities/<capability>`) on every call; an answer outside the contract fails.
     */
    suspend fun personalCapability(
        capability: app.shared.domain.ColterCapability,
    ): AccountAuthControlPlaneResult<app.shared.contracts.http.PersonalCapabilityResponse> =
        when (val answer = controlPlaneCall("/account/capabilities/${capability.name}")) {
            is AccountAuthControlPlaneResult.Failure -> answer
            is AccountAuthControlPlaneResult.Success ->
                runCatching { json.decodeFromString(app.shared.contracts.http.PersonalCapabilityResponse.serializer(), answer.value) }.fold(
                    { AccountAuthControlPlaneResult.Success(it) },
                    { AccountAuthControlPlaneResult.Failure(502, "CONTROL_PLANE_RESPONSE_INVALID", "The account service answered outside its contract") },
                )
        }

    private suspend fun <T> withSession(
        block: suspend (Session) -> AccountAuthControlPlaneResult<T>,
    ): AccountAuthControlPlaneResult<T> {
        // Signed out answers 401 before an unconfigured control plane answers 503.
        val current = currentSession()
            ?: return AccountAuthControlPlaneResult.Failure(401, "UNAUTHENTICATED", "Sign in to your account first")
        if (!config.controlPlaneConfigured) {
            return AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNCONFIGURED", "No account service is configured")
        }
        return try {
            block(current)
        } catch (e: java.io.IOException) {
            AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "The account service cannot be reached")
        }
    }

    private fun sessionHeaders(current: Session): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${current.accessToken}",
        "X-Colter-Session-Family" to current.account.sessionFamilyId,
        "X-Colter-Device-Id" to current.account.deviceId,
    )

    private fun failureOf(response: HttpResponseResult): AccountAuthControlPlaneResult.Failure {
        val body = runCatching { json.parseToJsonElement(response.body).jsonObject }.getOrNull()
        // Only 4xx and 5xx are kept. A 302 becomes 502, while the default message still names 302.
        val status = if (response.statusCode in 400..599) response.statusCode else 502
        return AccountAuthControlPlaneResult.Failure(
            status,
            body?.string("code") ?: "CONTROL_PLANE_HTTP_$status",
            body?.string("message") ?: "The account service answered ${response.statusCode}",
        )
    }

    // --- agent store ---
    /**
     * The signed-in account and its workspace as the keychain holds them now. The store reads the
     * session again for every call: the desktop may have switched account since the last one.
     */
    fun agentStoreIdentity(): Pair<String, String>? {
        if (!credentialStore.isAvailable) return null
        // Read again without the mutex on every call, replacing the cached session.
        session = readEnvelope()
        sessionLoaded = true
        return currentSession()?.let { it.account.accountId to it.account.personalTenantId }
    }

    /** The signed-in account's active workspace (`/account/workspace`): its id, type and the account's role. */
    suspend fun accountWorkspace(): AccountAuthControlPlaneResult<HttpResponseResult> =
        forwardAgentStoreRequest(app.host.commercial.AgentStoreProxyMethod.GET, "/account/workspace")

    /**
     * Forwards one agent-store call to the control plane as the signed-in account, only for a path
     * on [app.host.commercial.AgentStoreControlPlaneAllowlist]; the answer comes back whatever its
     * status, so the store can relay the control plane's refusals.
     */
    suspend fun forwardAgentStoreRequest(
        method: app.host.commercial.AgentStoreProxyMethod,
        path: String,
        jsonBody: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): AccountAuthControlPlaneResult<HttpResponseResult> {
        // The allowlist is checked before the keychain is read.
        if (!app.host.commercial.AgentStoreControlPlaneAllowlist.allows(method, path)) {
            return AccountAuthControlPlaneResult.Failure(400, "STORE_PATH_NOT_ALLOWED", "This store call is not forwarded")
        }
        // Refreshes the cached session so withSession sends the keychain's current account.
        agentStoreIdentity()
        return withSession { current ->
            val endpoint = TrustedEndpoint(config.controlPlaneEndpoint(path))
            val headers = sessionHeaders(current) + extraHeaders
            AccountAuthControlPlaneResult.Success(
                when (method) {
                    app.host.commercial.AgentStoreProxyMethod.GET -> httpExecutor.get(endpoint, headers)
                    // A POST without a body sends "{}".
                    app.host.commercial.AgentStoreProxyMethod.POST -> httpExecutor.postJson(endpoint, jsonBody ?: "{}", headers)
                    app.host.commercial.AgentStoreProxyMethod.DELETE -> httpExecutor.delete(endpoint, headers)
                },
            )
        }
    }

    // ---- support and privacy --------------------------------------------------------------------

    /** Sends the account's support feedback for [tenantId]; [idempotencyKey] makes a retry one submission. */
    suspend fun submitSupportFeedback(
        tenantId: String,
        feedbackJson: String,
        idempotencyKey: String?,
    ): AccountAuthControlPlaneResult<HttpResponseResult> = withSession { current ->
        val response = httpExecutor.postJson(
            TrustedEndpoint(config.controlPlaneEndpoint("/support/feedback")),
            feedbackJson,
            sessionHeaders(current) + listOfNotNull(idempotencyKey?.let { "Idempotency-Key" to it }),
        )
        if (response.isSuccess && response.body.tenantMatches(tenantId)) AccountAuthControlPlaneResult.Success(response) else failureOf(response)
    }

    /** The account's personal data held for [tenantId], as the control plane exports it. */
    suspend fun exportPrivacyData(tenantId: String): AccountAuthControlPlaneResult<HttpResponseResult> = withSession { current ->
        val response = httpExecutor.get(
            TrustedEndpoint(config.controlPlaneEndpoint("/privacy-requests/export?tenantId=" + encode(tenantId))),
            sessionHeaders(current),
        )
        if (response.isSuccess && response.body.tenantMatches(tenantId)) AccountAuthControlPlaneResult.Success(response) else failureOf(response)
    }

    /** An answer naming another tenant than the one asked for is not the account's. */
    private fun String.tenantMatches(tenantId: String): Boolean {
        // An unreadable body, or one naming no tenantId, counts as matching.
        val named = runCatching { json.parseToJsonElement(this).jsonObject.string("tenantId") }.getOrNull()
        return named == null || named == tenantId
    }

    // ---- the hosted portal ---------------------------------------------------------------------

    private val hostedPortal: HostedPortalSessions? = hostedAssessmentPortalSessionAnchors?.let {
        HostedPortalSessions(config, httpExecutor, it, this.logoutControlPlane, this.clock)
    }

    private fun portalUnavailable() =
        AccountAuthControlPlaneResult.Failure(503, "HOSTED_PORTAL_UNCONFIGURED", "This host keeps no hosted portal sessions")

    /** Forwards a Founder HQ staff call on the staff allowlist, in the STAFF realm. */
    suspend fun forwardHostedStaffRequest(
        method: AssessmentPortalProxyMethod,
        portalPath: String,
        principal: AuthenticatedHuman,
        authorisation: String?,
        requestJson: String? = null,
        idempotencyKey: String? = null,
    ): AccountAuthControlPlaneResult<HttpResponseResult> {
        val portal = hostedPortal ?: return portalUnavailable()
        if (!StaffControlPlaneProxyAllowlist.allows(method, portalPath)) {
            return AccountAuthControlPlaneResult.Failure(404, "STAFF_ROUTE_NOT_ALLOWED", "This staff route is not forwarded")
        }
        return portal.forward(
            HostedPortalSessions.Realm.STAFF, HostedPortalSessions.STAFF_ORGANISATION, method, portalPath, principal,
            authorisation, requestJson, idempotencyKey, null,
        )
    }

    /** Forwards a customer account call on the hosted-account allowlist. */
    suspend fun forwardHostedAccountRequest(
        method: AssessmentPortalProxyMethod,
        pathAndQuery: String,
        principal: AuthenticatedHuman,
        browserSessionAuthorizationHeader: String?,
        jsonBody: String? = null,
    ): AccountAuthControlPlaneResult<HttpResponseResult> {
        val portal = hostedPortal ?: return portalUnavailable()
        if (!HostedAccountProxyAllowlist.allows(method, pathAndQuery)) {
            return AccountAuthControlPlaneResult.Failure(404, "ACCOUNT_ROUTE_NOT_ALLOWED", "This account route is not forwarded")
        }
        return portal.forward(
            HostedPortalSessions.Realm.CUSTOMER, HostedPortalSessions.ACCOUNT_ORGANISATION, method, pathAndQuery, principal,
            browserSessionAuthorizationHeader, jsonBody, null, null,
        )
    }

    /** Forwards a call of a tenant's assessment portal, anchored to that tenant. */
    suspend fun forwardHostedAssessmentPortalRequest(
        method: AssessmentPortalProxyMethod,
        pathAndQuery: String,
        principal: AuthenticatedHuman,
        browserSessionAuthorizationHeader: String?,
        jsonBody: String? = null,
    ): AccountAuthControlPlaneResult<HttpResponseResult> {
        val portal = hostedPortal ?: return portalUnavailable()
        val tenant = HostedAssessmentPortalProxyAllowlist.tenantOf(pathAndQuery)
            ?: return AccountAuthControlPlaneResult.Failure(404, "PORTAL_ROUTE_NOT_ALLOWED", "This portal route is not forwarded")
        return portal.forward(
            HostedPortalSessions.Realm.CUSTOMER, tenant, method, pathAndQuery, principal,
            browserSessionAuthorizationHeader, jsonBody, null, null,
        )
    }

    /**
     * Forwards a call of the assessment report renderer (a path, or a URL on the control plane),
     * anchored to the report's tenant.
     */
    suspend fun forwardHostedAssessmentReportRendererRequest(
        method: AssessmentPortalProxyMethod,
        requestPathOrUrl: String,
        principal: AuthenticatedHuman,
        authorization: String?,
        body: String? = null,
        requestId: String? = null,
    ): AccountAuthControlPlaneResult<HttpResponseResult> {
        val portal = hostedPortal ?: return portalUnavailable()
        val base = config.controlPlaneBaseUrl.trimEnd('/')
        // A full URL on the control plane is cut back to its path before the allowlist sees it.
        // With base B, "B/a/t1/r" becomes "/a/t1/r". An empty base leaves the value unchanged.
        val path = if (base.isNotEmpty() && requestPathOrUrl.startsWith("$base/")) requestPathOrUrl.removePrefix(base) else requestPathOrUrl
        if (!AssessmentReportRendererProxyAllowlist.allows(method, path)) {
            return AccountAuthControlPlaneResult.Failure(
                404, "ASSESSMENT_REPORT_RENDERER_ROUTE_NOT_ALLOWED", "This renderer route is not forwarded",
            )
        }
        // Index 2 is the path's second segment: "/x/t1/report" splits to "", "x", "t1", "report",
        // giving "t1". A path the allowlist admits with fewer segments would throw here.
        val tenant = path.split('/')[2]
        return portal.forward(HostedPortalSessions.Realm.CUSTOMER, tenant, method, path, principal, authorization, body, null, requestId)
    }

    /** Whether the staff member may manage customer lifecycles: the control plane lets them read the customer profiles. */
    suspend fun verifyHostedStaffLifecycleManagePermission(
        principal: AuthenticatedHuman,
        authorization: String?,
        requestId: String,
    ): AccountAuthControlPlaneResult<Unit> {
        val portal = hostedPortal ?: return portalUnavailable()
        return when (
            val result = portal.forward(
                HostedPortalSessions.Realm.STAFF, HostedPortalSessions.STAFF_ORGANISATION, AssessmentPortalProxyMethod.GET,
                "/customer-profiles", principal, authorization, null, null, requestId,
            )
        ) {
            is AccountAuthControlPlaneResult.Success -> AccountAuthControlPlaneResult.Success(Unit)
            is AccountAuthControlPlaneResult.Failure -> result
        }
    }

    /**
     * Signs a browser session out of its portal families ([bindPortalSession] includes the staff
     * realm's). A family stays refused from the moment the sign-out starts.
     */
    suspend fun signOutHostedPortal(
        principal: AuthenticatedHuman,
        authorization: String?,
        idempotencyKey: String,
        bindPortalSession: Boolean = false,
    ): AccountAuthControlPlaneResult<Unit> =
        hostedPortal?.signOut(principal, authorization, idempotencyKey, bindPortalSession) ?: portalUnavailable()

    /** Signs the principal out of every session, here and at the control plane. */
    suspend fun logoutAllHostedPortal(
        principal: AuthenticatedHuman,
        authorization: String?,
        idempotencyKey: String,
    ): AccountAuthControlPlaneResult<Unit> = hostedPortal?.logoutAll(principal, authorization, idempotencyKey) ?: portalUnavailable()

    // ---- the default outside calls ---------------------------------------------------------------

    private suspend fun exchangeCodeAtAuthority(request: TokenExchangeRequest): EntraTokenSet {
        val response = httpExecutor.postForm(
            TrustedEndpoint(config.oauthEndpoint("token")),
            linkedMapOf(
                "client_id" to config.clientId,
                "grant_type" to "authorization_code",
                "code" to request.code,
                "redirect_uri" to request.redirectUri,
                "code_verifier" to request.codeVerifier,
                "scope" to config.scopes,
            ),
        )
        // Throws for any non-2xx answer. complete reports every exception here as
        // TOKEN_EXCHANGE_FAILED.
        if (!response.isSuccess) throw ControlPlaneHttpStatusException(response.statusCode, "Token exchange refused")
        val body = json.parseToJsonElement(response.body).jsonObject
        return EntraTokenSet(
            body.string("id_token"),
            body.string("access_token") ?: error("No access token"),
            body.string("refresh_token"),
        )
    }

    private suspend fun establishAtControlPlane(request: ControlPlaneEstablishRequest): EstablishedAccount {
        // The IllegalStateException is caught in establish like any other establish failure.
        check(config.controlPlaneConfigured) { "No account service is configured" }
        val response = httpExecutor.postJson(
            TrustedEndpoint(config.controlPlaneEndpoint("/auth/entra/establish")),
            buildJsonObject {
                // The ID token is optional: an inline sign-in may get none.
                request.idToken?.let { put("idToken", it) }
                put("accessToken", request.accessToken)
                put("installationId", request.installationId)
                put("hostName", request.hostName)
                put("hostVersion", request.hostVersion)
            }.toString(),
            mapOf("Authorization" to "Bearer ${request.accessToken}"),
        )
        if (!response.isSuccess) throw ControlPlaneHttpStatusException(response.statusCode, "Establish refused")
        val body = json.parseToJsonElement(response.body).jsonObject
        return EstablishedAccount(
            accountId = body.string("accountId") ?: error("No account id"),
            email = body.string("email") ?: body.string("displayName") ?: "",
            personalTenantId = body.string("personalTenantId") ?: error("No personal tenant"),
            expiresAtMillis = body["expiresAtMillis"]?.jsonPrimitive?.longOrNull ?: error("No session expiry"),
            deviceId = body.string("deviceId") ?: error("No device id"),
            sessionFamilyId = body.string("sessionFamilyId") ?: error("No session family"),
        )
    }

    private suspend fun logoutAtControlPlane(request: ControlPlaneLogoutRequest): HttpResponseResult =
        httpExecutor.postJson(
            request.endpoint,
            buildJsonObject {
                put("sessionFamilyId", request.sessionFamilyId)
                put("deviceId", request.deviceId)
                request.reason?.let { put("reason", it) }
            }.toString(),
            mapOf(
                "Authorization" to "Bearer ${request.accessToken}",
                "Idempotency-Key" to request.idempotencyKey,
                "X-Colter-Session-Family" to request.sessionFamilyId,
            ),
        )

    // ---- the licence ----------------------------------------------------------------------------

    private fun bindLicense(current: Session) {
        commercialGate?.onSignedIn(app.host.license.LicenseBinding(current.account.accountId, current.account.personalTenantId, current.account.deviceId))
    }

    /**
     * Fetches the account's licence into the [commercialGate], which verifies it; a refusal or an
     * unreachable service leaves the account signed in without a licence.
     */
    private suspend fun refreshLicense(current: Session) {
        val gate = commercialGate ?: return
        try {
            // Outside production the licence key is installed first. A missing keyId or key throws
            // below and the licence is not fetched.
            if (runtimeEnvironment != app.host.license.LicenseRuntimeEnvironment.PRODUCTION) {
                val key = httpExecutor.get(TrustedEndpoint(config.controlPlaneEndpoint("/meta/license-public-key")), emptyMap())
                if (key.isSuccess) json.parseToJsonElement(key.body).jsonObject.let {
                    gate.installControlPlanePublicKey(runtimeEnvironment, it.string("keyId")!!, it.string("publicKeyBase64")!!)
                }
            }
            val response = httpExecutor.get(
                TrustedEndpoint(config.controlPlaneEndpoint("/account/license?tenantId=" + encode(current.account.personalTenantId))),
                sessionHeaders(current),
            )
            if (response.isSuccess) json.parseToJsonElement(response.body).jsonObject.string("license")?.let(gate::cacheFetchedLicense)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            // No licence now; the gate answers NO_LICENSE until a later fetch succeeds.
        }
    }

    // ---- the stored envelope ---------------------------------------------------------------------

    private fun envelope(current: Session?, installationId: String): String = buildJsonObject {
        // readAtomicEnvelope refuses any other version.
        put("version", "1")
        put("installationId", installationId)
        if (current != null) {
            put("account", buildJsonObject {
                put("accountId", current.account.accountId)
                put("email", current.account.email)
                put("personalTenantId", current.account.personalTenantId)
                put("expiresAtMillis", current.account.expiresAtMillis)
                put("deviceId", current.account.deviceId)
                put("sessionFamilyId", current.account.sessionFamilyId)
            })
        }
        // The credentials object is always written, empty when there is no session.
        put("credentials", buildJsonObject {
            if (current != null) {
                put(ACCESS_KEY, current.accessToken)
                current.refreshToken?.let { put(REFRESH_KEY, it) }
            }
        })
    }.toString()

    private fun readEnvelopeObject(): JsonObject? =
        runCatching { credentialStore.retrieveByProviderId(SESSION_KEY)?.let { json.parseToJsonElement(it).jsonObject } }.getOrNull()

    /**
     * Writes the session: one envelope under one key where the store writes that atomically,
     * otherwise one entry per field, written as a group.
     */
    private fun writeSession(current: Session, installationId: String) {
        if (credentialStore.supportsAtomicAccountSession) {
            credentialStore.store(SESSION_KEY, envelope(current, installationId))
        } else {
            credentialStore.storeGroup(
                buildMap {
                    put(INSTALLATION_KEY, installationId)
                    put(ACCESS_KEY, current.accessToken)
                    current.refreshToken?.let { put(REFRESH_KEY, it) }
                    put(ACCOUNT_ID_KEY, current.account.accountId)
                    put(DISPLAY_NAME_KEY, current.account.email)
                    put(PERSONAL_WORKSPACE_KEY, current.account.personalTenantId)
                    put(EXPIRY_KEY, current.account.expiresAtMillis.toString())
                    put(SESSION_FAMILY_KEY, current.account.sessionFamilyId)
                    put(DEVICE_ID_KEY, current.account.deviceId)
                },
            )
        }
    }

    private fun readEnvelope(): Session? = if (credentialStore.supportsAtomicAccountSession) readAtomicEnvelope() else readGroupedSession()

    /** A session kept one entry per field; incomplete entries are no session. */
    private fun readGroupedSession(): Session? = runCatching {
        // The `return null` inside the runCatching block returns from readGroupedSession itself
        // (runCatching is inline), so any one missing required entry makes the whole grouped
        // session absent.
        fun entry(key: String) = credentialStore.retrieveByProviderId(key)
        Session(
            EstablishedAccount(
                accountId = entry(ACCOUNT_ID_KEY) ?: return null,
                email = entry(DISPLAY_NAME_KEY).orEmpty(),
                personalTenantId = entry(PERSONAL_WORKSPACE_KEY) ?: return null,
                expiresAtMillis = entry(EXPIRY_KEY)?.toLongOrNull() ?: return null,
                deviceId = entry(DEVICE_ID_KEY) ?: return null,
                sessionFamilyId = entry(SESSION_FAMILY_KEY) ?: return null,
            ),
            entry(ACCESS_KEY) ?: return null,
            entry(REFRESH_KEY),
        )
    }.getOrNull()

    private fun readAtomicEnvelope(): Session? {
        val root = readEnvelopeObject() ?: return null
        if (root.string("version") != "1") return null
        val account = root["account"] as? JsonObject ?: return null
        val credentials = root["credentials"] as? JsonObject ?: return null
        // Version, account, credentials and access token are required; a missing account field
        // throws inside runCatching and gives null.
        val access = credentials.string(ACCESS_KEY) ?: return null
        return runCatching {
            Session(
                EstablishedAccount(
                    account.string("accountId")!!, account.string("email") ?: "", account.string("personalTenantId")!!,
                    account["expiresAtMillis"]!!.jsonPrimitive.longOrNull!!, account.string("deviceId")!!, account.string("sessionFamilyId")!!,
                ),
                access,
                credentials.string(REFRESH_KEY),
            )
        }.getOrNull()
    }

    /** This installation's id, kept in the envelope across sign-ins and account switches. */
    private fun installationId(): String =
        (if (credentialStore.supportsAtomicAccountSession) readEnvelopeObject()?.string("installationId")
        else runCatching { credentialStore.retrieveByProviderId(INSTALLATION_KEY) }.getOrNull())
            ?: UUID.randomUUID().toString()

    /** Leaves the store without credentials; the installation id stays. */
    private fun clearStoredCredentials(installationId: String) {
        if (credentialStore.supportsAtomicAccountSession) {
            // In the atomic layout, clearing means overwriting the envelope with one that has no
            // account and empty credentials. readAtomicEnvelope then answers no session.
            credentialStore.store(SESSION_KEY, envelope(null, installationId))
        } else {
            // INSTALLATION_KEY is not in GROUPED_SESSION_KEYS, and it is written again after the
            // removal, so the installation id survives a sign-out.
            credentialStore.removeGroup(GROUPED_SESSION_KEYS)
            credentialStore.store(INSTALLATION_KEY, installationId)
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private fun randomToken(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // S256: base64url without padding of SHA-256 over the verifier's ASCII bytes. The verifier is
    // base64url, so ASCII always fits.
    private fun challengeOf(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(StandardCharsets.US_ASCII)))

    /**
     * The nonce claim of an ID token. The token came straight from the authority's token endpoint
     * over TLS, so its origin is already established; the nonce ties it to this attempt.
     */
    private fun idTokenNonce(idToken: String?): String? {
        val payload = idToken?.split('.')?.getOrNull(1) ?: return null
        return runCatching {
            val claims = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).jsonObject
            // An audience other than the client id ends the whole function with null, so the nonce
            // check fails. An absent audience is let through. An array audience throws in
            // jsonPrimitive and also yields null.
            claims["aud"]?.jsonPrimitive?.contentOrNull?.let { if (it != config.clientId) return null }
            claims.string("nonce")
        }.getOrNull()
    }

    // Only JSON strings count; numbers, booleans and null give null.
    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // Form encoding: a space becomes "+".
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    // --- enterprise agent runtime ---
    /** The enterprise agent runtime of this host ([enterpriseRuntimeRoutes]); null until configured. */
    @Volatile
    var enterpriseRuntime: EnterpriseAgentRuntime? = null
        private set

    /** Opens the organisations' Microsoft 365 knowledge sources (the knowledge source routes). */
    @Volatile
    var knowledgeConnector: EnterpriseMicrosoftGraphConnector = EnterpriseMicrosoftGraphConnector()
        private set

    /**
     * Puts the host's model runtime behind the enterprise routes (see [EnterpriseAgentRuntime] for
     * the switches); a replaced runtime that owned its processes ([EnterpriseAgentRuntime.enableTeardown]) stops them.
     */
    fun configureEnterpriseRuntime(
        supervisor: EnterpriseQwenProcessSupervisor? = null,
        inferenceExecutor: EnterpriseInferenceExecutor? = null,
        runtimeEnabled: Boolean = true,
        failClosedByDefault: Boolean = true,
        enableTeardown: Boolean = false,
        developerModeAllowed: Boolean = false,
        connectorRuntime: EnterpriseMicrosoftGraphConnector? = null,
        /** Models are reached only through the remote inference API: without one configured, runs are unavailable. */
        digitalOceanApiRequired: Boolean = false,
        /** Off: no local model (process or desktop Ollama) stands in where no remote inference API is configured. */
        localFallbackAllowed: Boolean = true,
    ) {
        connectorRuntime?.let { knowledgeConnector = it }
        val previous = enterpriseRuntime
        enterpriseRuntime = EnterpriseAgentRuntime(
            ::controlPlaneCall, supervisor ?: inferenceExecutor?.supervisor, inferenceExecutor ?: supervisor?.let { EnterpriseInferenceExecutor(it) },
            runtimeEnabled && ((!digitalOceanApiRequired && localFallbackAllowed) || (supervisor ?: inferenceExecutor?.supervisor)?.remoteInferenceConfigured == true),
            failClosedByDefault, enableTeardown, developerModeAllowed, clock = clock,
        )
        // The old runtime's processes are stopped only after the new runtime is in place, and only
        // when it owned them and the supervisor was replaced.
        if (previous?.enableTeardown == true && previous.supervisor !== (supervisor ?: inferenceExecutor?.supervisor)) previous.supervisor?.close()
    }

    // --- executive consultation ---
    private val executiveConsultations: ExecutivePortalCallExecution? by lazy {
        // Lazy: the database is opened only on the first consultation.
        portalCallExecution ?: databaseOpener?.let { ExecutivePortalCallExecution(it()) }
    }

    private class ConsultationCaller(val accessToken: String?, val accountId: String, val checkedAtNanos: Long)

    @Volatile private var consultationCaller: ConsultationCaller? = null

    /**
     * The account consulting an executive, as the account service (`/account/me`) reports it: an
     * active account (MFA-verified where [mfaRequired]); asked again after [CALLER_RECHECK_NANOS].
     */
    private suspend fun consultationAccount(): String {
        val now = monotonicNanosProvider()
        val token = currentSession()?.accessToken
        // The cached caller is reused only for the same access token and under a minute of
        // monotonic time. A new sign-in or token forces a fresh check.
        consultationCaller?.takeIf { it.accessToken == token && now - it.checkedAtNanos < CALLER_RECHECK_NANOS }?.let { return it.accountId }
        val me = when (val answer = controlPlaneCall("/account/me")) {
            is AccountAuthControlPlaneResult.Success -> runCatching { json.parseToJsonElement(answer.value).jsonObject }.getOrNull()
                ?: throw EnterpriseCallRefused(502, "CONTROL_PLANE_INVALID_RESPONSE", "The account service's answer cannot be read")
            is AccountAuthControlPlaneResult.Failure -> throw EnterpriseCallRefused(answer.status, answer.code, answer.message)
        }
        if (me.string("status") != "ACTIVE") throw EnterpriseCallRefused(403, "ACCOUNT_NOT_ACTIVE", "The account is not active")
        // Compared by content, so both a JSON true and the string "true" pass.
        if (mfaRequired && (me["mfaVerified"] as? JsonPrimitive)?.contentOrNull != "true") {
            throw EnterpriseCallRefused(403, "MFA_REQUIRED", "Multi-factor sign-in is needed to consult an executive")
        }
        val accountId = me.string("accountId") ?: throw EnterpriseCallRefused(502, "CONTROL_PLANE_INVALID_RESPONSE", "The account service named no account")
        // Cached only after every check passed; a refusal is asked again next time.
        consultationCaller = ConsultationCaller(token, accountId, now)
        return accountId
    }

    /** The consulting account, after the account service confirms it may see [tenantId]. */
    private suspend fun consultationMember(tenantId: String): Pair<ExecutivePortalCallExecution, String> {
        val store = executiveConsultations
            ?: throw EnterpriseCallRefused(503, "CONSULTATION_STORE_UNAVAILABLE", "No consultation store is configured on this host")
        val accountId = consultationAccount()
        (controlPlaneCall("/tenants/$tenantId") as? AccountAuthControlPlaneResult.Failure)?.let { throw EnterpriseCallRefused(it.status, it.code, it.message) }
        return store to accountId
    }

    /** Sends [message] to [executiveId] in [tenantId] (see [ExecutivePortalCallExecution.send]). */
    suspend fun consultExecutive(
        tenantId: String,
        executiveId: String,
        message: String,
        schemaVersion: Int,
        invocationKey: String?,
    ): Pair<ExecutiveConsultationMessage, Boolean> {
        val (store, accountId) = consultationMember(tenantId)
        val supervisor = enterpriseRuntime?.takeIf { it.runtimeEnabled }?.supervisor
            ?: throw EnterpriseCallRefused(503, "MODEL_PROVIDER_UNAVAILABLE", "No model runtime is configured on this host")
        return store.send(
            tenantId, accountId, executiveId, message, schemaVersion, invocationKey, ::controlPlaneCall,
            { messages -> supervisor.executeStreamingInference(tenantId, messages, CONSULTATION_MAX_TOKENS) }, clock,
            admitCall = !hosted(), correlationId = nonceFactory?.let { "consultation-${it()}" } ?: java.util.UUID.randomUUID().toString(),
        )
    }

    /** The consulting account and its thread with [executiveId] in [tenantId]. */
    suspend fun executiveConsultationThread(tenantId: String, executiveId: String): Pair<String, List<ExecutiveConsultationMessage>> {
        val (store, accountId) = consultationMember(tenantId)
        return accountId to store.thread(tenantId, accountId, executiveId)
    }

    companion object {
        const val SECURE_STORAGE_UNAVAILABLE = "SECURE_STORAGE_UNAVAILABLE"

        /** The one credential store key of the account session envelope. */
        const val SESSION_KEY = "colter-account-session"
        const val REFRESH_KEY = "colter-account-refresh"
        const val ACCESS_KEY = "colter-account-access"
        const val ACCOUNT_ID_KEY = "colter-account-id"
        const val DISPLAY_NAME_KEY = "colter-account-display-name"
        const val PERSONAL_WORKSPACE_KEY = "colter-account-personal-workspace-id"
        const val EXPIRY_KEY = "colter-account-expiry"
        const val SESSION_FAMILY_KEY = "colter-account-session-family"
        const val DEVICE_ID_KEY = "colter-account-device-id"
        /**
         * Removed with the group, but never written by this class.
         */
        const val ID_TOKEN_KEY = "colter-account-id-token"
        const val INSTALLATION_KEY = "colter-installation-id"

        /** The entries of a session kept one per field (stores without an atomic single-key write). */
        val GROUPED_SESSION_KEYS = listOf(
            ACCESS_KEY, REFRESH_KEY, ID_TOKEN_KEY, ACCOUNT_ID_KEY, DISPLAY_NAME_KEY, PERSONAL_WORKSPACE_KEY,
            EXPIRY_KEY, SESSION_FAMILY_KEY, DEVICE_ID_KEY,
        )

        /** An attempt is open for five minutes. */
        const val ATTEMPT_LIFETIME_MILLIS = 300_000L

        const val TOKEN_STEP = "/oauth2/v2.0/token"
        val NATIVE_STEPS = setOf("/oauth2/v2.0/initiate", "/oauth2/v2.0/challenge", TOKEN_STEP, "/oauth2/v2.0/introspect")

        private const val NATIVE_REDIRECT_URI = "http://127.0.0.1/native"

        /** A checked consultation caller is asked for again after a minute. */
        const val CALLER_RECHECK_NANOS = 60_000_000_000L
        const val CONSULTATION_MAX_TOKENS = 512
    }
}
