/*
 * Tests the desktop account coordinator and the enterprise runtime around it with in-process
 * fakes: a callback listener completed by hand, a credential store seeded with a signed-in
 * session, an HTTP executor that records each control-plane call and answers from a lambda, and a
 * Qwen backend that spawns no process. Route tests build a coordinator with coordinator(), seed
 * its store, attach a supervisor and inference executor through configureEnterpriseRuntime, then
 * drive the account routes with a Ktor test client. Fake nanosecond clocks step a fixed amount on
 * every read, so measured spans are never zero. Each test here that creates a supervisor closes it
 * and deletes its temporary directory in finally.
 */
package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.LoopbackOAuthCallbackListener
import app.host.module.auth.TrustedEndpoint
import app.host.module.auth.formEncode
import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.AccountBillingEnvironmentDto
import app.shared.contracts.http.AccountBillingProviderDto
import app.shared.contracts.http.AccountBillingSubscriptionStateContract
import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import app.shared.contracts.http.AccountBillingSubscriptionStatusDto
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.TestScope
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlin.io.deleteRecursively
import kotlin.jvm.internal.Ref
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import app.host.account.AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend
import app.host.account.AccountAuthCoordinatorTest.GroupedCredentialStore
import app.host.account.AccountAuthCoordinatorTest.RecordingHttpExecutor
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The account coordinator of the desktop: browser sign-in through fake callback listeners and
 * injected token exchanges, and the control plane calls it makes once signed in.
 */
class AccountAuthCoordinatorTest {
    @Test
    fun canonical_billing_contract_accepts_every_known_status_and_rejects_contract_breaks() = runTest {
        canonicalBillingContract()
    }

    /** A callback listener on a fixed [port] whose browser answer the test sends with [succeed]. */
    class FakeCallbackListener(private val port: Int) : AccountAuthCallbackListener {
        /**
         * Completed at most once, by succeed; until then await suspends. A second succeed has no
         * effect, because a CompletableDeferred keeps its first value.
         */
        private val callback = CompletableDeferred<LoopbackOAuthCallbackListener.OAuthCallbackResult>()
        /**
         * Set only by stop, so a test can check afterwards that the coordinator closed this
         * listener.
         */
        var stopped = false
            private set

        /**
         * Binds no socket; it just reports the port given to the constructor.
         */
        override fun start(): Int = port
        /**
         * Suspends until succeed completes the deferred, with no timeout of its own, so a sign-in
         * waiting on a listener nobody completes never returns.
         */
        override suspend fun await(): LoopbackOAuthCallbackListener.OAuthCallbackResult = callback.await()
        /**
         * Only records the call; there is nothing to release.
         */
        override fun stop() {
            stopped = true
        }

        /**
         * Completes the pending await with a Success carrying code and state, as the browser's
         * redirect to the loopback address would.
         */
        fun succeed(code: String, state: String) {
            callback.complete(LoopbackOAuthCallbackListener.OAuthCallbackResult.Success(code, state))
        }
    }

    /**
     * A credential store that keeps groups and the account session envelope in process memory;
     * [storeSession] seeds a signed-in desktop session, as a completed sign-in leaves it.
     */
    class GroupedCredentialStore(
        private val delegate: InMemoryCredentialStore = InMemoryCredentialStore(),
    ) : SecureCredentialStore by delegate {
        /**
         * Returns true while every other member is delegated to InMemoryCredentialStore, marking
         * this store as able to hold the account session as one entry.
         */
        override val supportsAtomicAccountSession: Boolean get() = true

        /**
         * Writes the whole session as one JSON string under SESSION_KEY: version "1", an
         * installation id, an account object and a credentials object. Only expiry, account id,
         * personal tenant id and access token vary; an expiry past the coordinator's clock keeps
         * the session unexpired, e.g. 9_999_999 against the fixed 1_000 ms clock of coordinator().
         */
        fun storeSession(
            expiresAt: Long,
            accountId: String = "account-1",
            personalTenantId: String = "personal-1",
            accessToken: String = "access-token",
        ) {
            delegate.store(
                AccountAuthCoordinator.SESSION_KEY,
                buildJsonObject {
                    put("version", "1")
                    put("installationId", "installation-1")
                    put("account", buildJsonObject {
                        put("accountId", accountId)
                        put("email", "Ada Lovelace")
                        put("personalTenantId", personalTenantId)
                        // A JSON number of milliseconds here, whereas the flat layout of the outer
                        // storeSession writes the expiry as a decimal string under EXPIRY_KEY.
                        put("expiresAtMillis", expiresAt)
                        put("deviceId", "device-1")
                        put("sessionFamilyId", "family-1")
                    })
                    put("credentials", buildJsonObject {
                        // Keyed by the coordinator's own constants, so the envelope uses exactly
                        // the names the coordinator looks up.
                        put(AccountAuthCoordinator.ACCESS_KEY, accessToken)
                        put(AccountAuthCoordinator.REFRESH_KEY, "refresh-token")
                    })
                }.toString(),
            )
        }
    }

    /**
     * A Qwen runtime backend that launches nothing: each spawn is a [SpawnedQwenProcess] with a new
     * pid that streams a canned SSE answer echoing the prompt through the real parser. It records
     * every message list it was sent; [onStreamHook] runs inside each completion (to block or slow it).
     */
    class DeterministicEnterpriseQwenBackend(
        val onStreamHook: () -> Unit = {},
    ) : EnterpriseQwenRuntimeBackend {
        // Counts every spawn, respawns after a crash included.
        val spawnCount = java.util.concurrent.atomic.AtomicInteger()
        // Copy-on-write, so appends from completions running at once, such as the two worker
        // threads of the concurrency test, neither race nor disturb a reader iterating the list.
        val capturedMessagesHistory: MutableList<List<EnterpriseQwenChatMessage>> = CopyOnWriteArrayList()
        // Each spawn takes incrementAndGet, so the first process gets pid 41_001 and the next
        // 41_002; a respawn after a crash always gets a pid this backend has not used, which the
        // recovery assertions depend on.
        private val nextPid = java.util.concurrent.atomic.AtomicLong(41_000)

        override val isCustomTestBackend: Boolean get() = true

        // True whatever the paths, so no binary or model file has to exist for a spawn.
        override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean = true

        override fun spawnEnterpriseProcess(
            config: EnterpriseQwenRuntimeConfigSpec,
            listenPort: Int,
            bearerKey: String,
            workingDir: java.nio.file.Path,
            isolatedCacheDir: java.nio.file.Path,
        ): EnterpriseQwenSpawnedProcess {
            spawnCount.incrementAndGet()
            // Builds the launch command with the production llamaServerCommand and masks the key
            // with redactLaunchCommand, so the launch-flag and redaction assertions of the
            // isolation test check real command building although nothing is executed.
            val command = redactLaunchCommand(llamaServerCommand(config, listenPort, bearerKey, isolatedCacheDir), bearerKey)
            // The process gets the listen port, the redacted command, a flag starting at true, the
            // unredacted bearer key, this backend and the config; only the recorded command has
            // the key masked.
            return SpawnedQwenProcess(
                nextPid.incrementAndGet(), listenPort, command, java.util.concurrent.atomic.AtomicBoolean(true), bearerKey, this, config,
            )
        }
    }

    /** Seeds a signed-in desktop session in [store] whose access ends at [expiresAt]. */
    internal fun storeSession(store: SecureCredentialStore, expiresAt: Long) {
        // A GroupedCredentialStore gets the single JSON envelope; any other store gets the same
        // fixture values as a flat key group with the expiry as a decimal string. Both layouts
        // describe account-1 in personal-1 on device-1, so tests see the same account whichever
        // layout a store uses.
        if (store is GroupedCredentialStore) return store.storeSession(expiresAt = expiresAt)
        store.storeGroup(
            mapOf(
                AccountAuthCoordinator.INSTALLATION_KEY to "installation-1",
                AccountAuthCoordinator.ACCESS_KEY to "access-token",
                AccountAuthCoordinator.REFRESH_KEY to "refresh-token",
                AccountAuthCoordinator.ACCOUNT_ID_KEY to "account-1",
                AccountAuthCoordinator.DISPLAY_NAME_KEY to "Ada Lovelace",
                AccountAuthCoordinator.PERSONAL_WORKSPACE_KEY to "personal-1",
                AccountAuthCoordinator.EXPIRY_KEY to expiresAt.toString(),
                AccountAuthCoordinator.SESSION_FAMILY_KEY to "family-1",
                AccountAuthCoordinator.DEVICE_ID_KEY to "device-1",
            ),
        )
    }

    /** One call an executor saw. */
    data class RecordedHttpRequest(
        val method: String,
        val endpoint: TrustedEndpoint,
        val headers: Map<String, String>,
        val body: String?,
    )

    /** Records every call and answers each with [responder]. */
    class RecordingHttpExecutor(
        private val responder: suspend (RecordedHttpRequest) -> HttpResponseResult,
    ) : HttpExecutor {
        /**
         * Copy-on-write because route handlers and concurrent benchmark requests can record at
         * once; tests read it afterwards, e.g. requests.last().
         */
        val requests: MutableList<RecordedHttpRequest> = CopyOnWriteArrayList()

        /**
         * Appends before calling responder, so even a call whose responder throws, such as the
         * default in coordinator() that errors on any control-plane call, is kept in requests.
         */
        private suspend fun record(request: RecordedHttpRequest): HttpResponseResult {
            requests += request
            return responder(request)
        }

        /**
         * A GET carries no body, recorded as null.
         */
        override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("GET", endpoint, extraHeaders, null))

        /**
         * The form map is recorded as its encoded string through formEncode, matching the wire
         * body; form and JSON posts share method "POST" and differ only in body.
         */
        override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("POST", endpoint, extraHeaders, formEncode(formBody)))

        /**
         * JSON bodies are kept verbatim, so a test can parse exactly what the coordinator sent.
         */
        override suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("POST", endpoint, extraHeaders, jsonBody))

        override suspend fun putJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("PUT", endpoint, extraHeaders, jsonBody))
    }

    /**
     * A coordinator whose browser is a no-op and whose callback listeners are [listeners], handed
     * out in order; its clock stands at 1_000 ms so the fixture accounts (expiring at 9_999_999)
     * stay signed in.
     */
    internal fun coordinator(
        listeners: List<FakeCallbackListener>,
        entraHostConfig: EntraHostConfig = EntraHostConfig(
            authority = "https://tenant.ciamlogin.com/tenant",
            clientId = "desktop-client",
            controlPlaneBaseUrl = "https://control-plane.example.test",
        ),
        credentialStore: SecureCredentialStore = InMemoryCredentialStore(),
        exchangeToken: suspend (TokenExchangeRequest) -> EntraTokenSet = { error("No token exchange is expected") },
        establish: suspend (ControlPlaneEstablishRequest) -> EstablishedAccount = { account() },
        controlPlaneHttpExecutor: HttpExecutor = RecordingHttpExecutor { error("No control plane call is expected") },
    ): AccountAuthCoordinator {
        // Listeners are handed out front first, one per opened callback listener; opening more
        // than were supplied makes removeFirst throw NoSuchElementException, so with emptyList()
        // opening any listener fails.
        val remaining = ArrayDeque(listeners)
        // exchangeToken and the executor default to lambdas that throw, so a test that expects no
        // token exchange or control-plane traffic fails at the first such call. Logout always
        // answers 200 signed_out, the browser opener does nothing, background work is off, and
        // clock returns 1_000 on every read, so time never advances for the coordinator.
        return AccountAuthCoordinator(
            config = entraHostConfig,
            credentialStore = credentialStore,
            httpExecutor = controlPlaneHttpExecutor,
            exchangeToken = exchangeToken,
            establishControlPlane = establish,
            logoutControlPlane = { HttpResponseResult(200, """{"status":"signed_out"}""") },
            openBrowser = { },
            openCallbackListener = { remaining.removeFirst() },
            clock = { 1_000L },
            hostName = { "test-host" },
            hostVersion = { "test-version" },
            startBackgroundWork = false,
        )
    }

    /**
     * Expiry 9_999_999 ms lies far past the coordinator's fixed 1_000 ms clock, so an account
     * established through this default stays unexpired; its ids match the storeSession fixture
     * (account-1, personal-1, device-1, family-1).
     */
    internal fun account(): EstablishedAccount =
        EstablishedAccount("account-1", "Ada Lovelace", "personal-1", 9_999_999L, "device-1", "family-1")

    /** The decoded query parameters of [url]. */
    internal fun query(url: String): Map<String, String> =
        requireNotNull(URI(url).rawQuery).split('&').associate { pair ->
            val (name, value) = pair.split('=', limit = 2)
            // Splits each pair at the first '=' only, so a value holding '=' stays whole, then
            // URL-decodes both halves: a=1&b=x%3Dy gives a to 1 and b to x=y. A URL without a
            // query fails requireNotNull, a pair without '=' fails the destructuring, and a
            // repeated name keeps its last value.
            URLDecoder.decode(name, StandardCharsets.UTF_8) to URLDecoder.decode(value, StandardCharsets.UTF_8)
        }

    /** An unsigned JWT-shaped ID token carrying only [nonce]. */
    internal fun idToken(nonce: String): String {
        // URL-safe Base64 without padding, as JWT segments use; the header is a fixed literal and
        // the third segment the plain word signature, so only the payload, a JSON object holding
        // just the nonce, varies between calls.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return "e30." + encoder.encodeToString("""{"nonce":"$nonce"}""".toByteArray(StandardCharsets.UTF_8)) + ".signature"
    }

    /** Tokens for the [started] attempt, its nonce echoed in the ID token. */
    internal fun signedInTokenResponse(started: AccountAuthStartResult.Started, request: TokenExchangeRequest): EntraTokenSet =
        EntraTokenSet(idToken(query(started.authorizationUrl).getValue("nonce")), "access-token", "refresh-token")

    /**
     * Fails the test unless the start result is Started, and returns it typed as Started for
     * chaining.
     */
    internal fun AccountAuthStartResult.started(): AccountAuthStartResult.Started = assertIs(this)

    /** A canonical billing state of [tenantId] as the control plane sends it. */
    internal fun canonicalBillingState(
        status: AccountBillingSubscriptionStatusDto?,
        cancellationScheduledSeed: Boolean = false,
        tenantId: String = "personal-1",
    ): String = AccountBillingSubscriptionStateContract.encode(
        AccountBillingSubscriptionStateDto(
            version = 1,
            tenantId = tenantId,
            configured = true,
            authenticated = true,
            environment = AccountBillingEnvironmentDto.SANDBOX,
            provider = AccountBillingProviderDto.PADDLE,
            subscriptionId = status?.let { "subscription-1" },
            planKey = status?.let { "pro" },
            status = status,
            paidThroughUtc = status?.let { 2_000_000L },
            renewalEnabled = status?.let { !cancellationScheduledSeed },
            pendingCancelation = cancellationScheduledSeed,
            includedProductIds = if (status == null) emptyList() else listOf("colter-operating-executive"),
            includedFeatureCodes = emptyList(),
            checkoutAvailable = true,
            customerPortalAvailable = true,
            paddleCustomerId = "ctm_1",
            cancellationEffectiveUtc = if (cancellationScheduledSeed) 2_000_000L else null,
            restrictionReason = null,
        ),
    )

    /**
     * Passes only for a Failure whose code is BILLING_CONTRACT_INVALID; a Success or a Failure
     * with another code fails the test. Its inputs come from canonicalBillingState, which with
     * status null leaves subscriptionId, planKey, paidThroughUtc and renewalEnabled null and
     * includedProductIds empty, and with cancellationScheduledSeed true sets renewalEnabled false,
     * pendingCancelation true and cancellationEffectiveUtc 2_000_000.
     */
    internal fun AccountAuthControlPlaneResult<AccountBillingState>.assertBillingContractFailure() {
        val failure = assertIs<AccountAuthControlPlaneResult.Failure>(this)
        assertEquals("BILLING_CONTRACT_INVALID", failure.code)
    }

    @Test
    fun real_runtime_backend_finds_a_bare_binary_name_on_path() {
        // Creates a real, empty .gguf file so the model path exists on disk when availability is
        // checked.
        val model = Files.createTempFile("qwen-model-", ".gguf")
        // A bare name such as the default "llama-server" is found on PATH, as the launcher finds it.
        assertTrue(RealLlamaServerQwenRuntimeBackend().binaryAndModelAvailable("sh", model.toString()))
        Files.delete(model)
    }

    @Test
    fun mission08_v2_dedicated_per_enterprise_qwen_process_isolation_and_cross_tenant_credential_rejection() = runTest {
        // Root passed to the supervisor as runtimeDir and removed with everything below it in
        // finally.
        val tempRoot = Files.createTempDirectory("m08-qwen-isolation-test-")
        val deterministicBackend = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend()

        // Each supervisor clock read adds 5 ms (5_000_000 ns) to a start of 1_000_000_000 ns, so
        // no two reads return the same value.
        val mockClock = AtomicLong(1000_000_000L)
        val supervisor = EnterpriseQwenProcessSupervisor(
            backend = deterministicBackend,
            runtimeDir = tempRoot,
            nowNanos = { mockClock.addAndGet(5_000_000L) }
        )

        try {
            // The two tenants share model and limits and differ only in tenantId, so every
            // difference found below in pid, port, key or cache directory comes from per-tenant
            // separation, not configuration.
            val configA = EnterpriseQwenRuntimeConfigSpec(
                tenantId = "ent-alpha",
                modelId = "qwen2.5-1.5b-instruct-q4_k_m",
                activeModelVersion = "2026.11-q4_k_m.1",
                maxConcurrentRequests = 4,
                maxQueueDepth = 16
            )
            val configB = EnterpriseQwenRuntimeConfigSpec(
                tenantId = "ent-bravo",
                modelId = "qwen2.5-1.5b-instruct-q4_k_m",
                activeModelVersion = "2026.11-q4_k_m.1",
                maxConcurrentRequests = 4,
                maxQueueDepth = 16
            )

            // 1. Provision isolated dedicated processes for Alpha and Bravo
            val snapA1 = supervisor.ensureEnterpriseProcess("ent-alpha", configA)
            // With the fake backend each spawn takes the next pid of its counter, so two distinct
            // pids show two spawns rather than one shared process.
            val snapB1 = supervisor.ensureEnterpriseProcess("ent-bravo", configB)

            // 2. Verify separate processes and ports
            assertNotNull(snapA1.servingPid)
            assertNotNull(snapB1.servingPid)
            assertNotEquals(snapA1.servingPid, snapB1.servingPid)
            assertNotEquals(snapA1.listenPort, snapB1.listenPort)
            assertEquals("HEALTHY", snapA1.liveHealthStatus)
            assertEquals("HEALTHY", snapB1.liveHealthStatus)

            // Verify launch flags for the slot-save path and the API key
            assertTrue(snapA1.launchCommandFlags.contains("--slot-save-path"))
            // Both flags appear in the recorded command, which llamaServerCommand builds from
            // config, port, key and cache directory.
            assertTrue(snapA1.launchCommandFlags.contains("--api-key"))
            // assertNotNull returns its argument, so keyA and keyB are the unmasked keys, used
            // below both to check masking and as credentials.
            val keyA = assertNotNull(supervisor.inspectBearerKeyForTest("ent-alpha"))
            val keyB = assertNotNull(supervisor.inspectBearerKeyForTest("ent-bravo"))
            assertNotEquals(keyA, keyB)

            // Assert the keys are redacted in the launch flags
            assertTrue(snapA1.launchCommandFlags.contains("***REDACTED***"))
            // The flags hold the redaction marker but neither tenant's key: the key reached the
            // process object while the recorded command hides it.
            assertFalse(snapA1.launchCommandFlags.contains(keyA))
            assertFalse(snapB1.launchCommandFlags.contains(keyB))

            // Reject directory traversal tenant segments
            assertFailsWith<IllegalArgumentException> {
                // A tenant id of .. is refused outright instead of being turned into a path
                // segment.
                EnterpriseQwenProcessSupervisor.sanitizeTenantSegment("..")
            }
            // Distinct ids must not collide once turned into segments: ent/alpha and ent_alpha
            // give different results, so one tenant's directory is not reachable under the other's
            // id.
            assertNotEquals(
                EnterpriseQwenProcessSupervisor.sanitizeTenantSegment("ent/alpha"),
                EnterpriseQwenProcessSupervisor.sanitizeTenantSegment("ent_alpha")
            )

            // Matching bearer credential is accepted
            assertTrue(supervisor.verifyBearerCredential("ent-alpha", keyA))

            // Bearer credentials of another tenant are rejected
            assertFalse(supervisor.verifyBearerCredential("ent-alpha", keyB))
            // Rejection holds in both directions: neither tenant's key verifies for the other.
            assertFalse(supervisor.verifyBearerCredential("ent-bravo", keyA))

            // Per-tenant cache directories: distinct absolute paths.
            val cacheDirA = assertNotNull(supervisor.inspectIsolatedCacheDirForTest("ent-alpha"))
            val cacheDirB = assertNotNull(supervisor.inspectIsolatedCacheDirForTest("ent-bravo"))
            assertNotEquals(cacheDirA.toAbsolutePath(), cacheDirB.toAbsolutePath())
            // Each path contains its tenant id, so the path alone shows which tenant owns it.
            assertTrue(cacheDirA.toAbsolutePath().toString().contains("ent-alpha"))
            assertTrue(cacheDirB.toAbsolutePath().toString().contains("ent-bravo"))

            // 3. Two requests of the same enterprise are served by its process
            val resEmployee1 = supervisor.executeStreamingInference(
                tenantId = "ent-alpha",
                messages = listOf(EnterpriseQwenChatMessage("user", "Employee 1 check")),
                maxTokens = 16
            )
            // Two calls for one tenant reuse its process, so both results report the pid returned
            // by the first ensure.
            val resEmployee2 = supervisor.executeStreamingInference(
                tenantId = "ent-alpha",
                messages = listOf(EnterpriseQwenChatMessage("user", "Employee 2 check")),
                maxTokens = 16
            )

            // Both requests use the same serving process PID
            assertEquals(snapA1.servingPid, resEmployee1.servingPid)
            assertEquals(snapA1.servingPid, resEmployee2.servingPid)

            // 4. Verify Cross-Tenancy Completion Credential Rejection
            val crossFailure = assertFailsWith<EnterpriseRuntimeExecutionException> {
                // The tenant named is ent-alpha but the bearer belongs to ent-bravo; the
                // supervisor is expected to refuse with status 403 instead of running the
                // completion.
                supervisor.executeStreamingInference(
                    tenantId = "ent-alpha",
                    messages = listOf(EnterpriseQwenChatMessage("user", "Cross tenant probe")),
                    maxTokens = 16,
                    activeRuntimeBearerKey = keyB // Providing Bravo's credentials for Alpha's completion route
                )
            }
            assertEquals(403, crossFailure.status)
            assertEquals("CROSS_TENANT_RUNTIME_CREDENTIAL_REJECTED", crossFailure.code)

        } finally {
            // Closed first, then the root deleted; both run even when an assertion above fails.
            supervisor.close()
            tempRoot.toFile().deleteRecursively()
        }
    }

    @Test
    fun mission08_v2_concurrency_semaphore_queue_wait_overflow_429_and_crash_recovery_rotates_cache_generation() = runTest {
        val tempRoot = Files.createTempDirectory("m08-qwen-queue-recovery-test-")
        // Released by the test to let the blocked first completion finish; the hook's 5 s await
        // timeout bounds the block if the test never releases it.
        val latch = java.util.concurrent.CountDownLatch(1)
        // Counted down inside the first completion, so the test knows the only slot is taken
        // before it starts the second call.
        val firstCallStarted = java.util.concurrent.CountDownLatch(1)
        // compareAndSet(true, false) lets exactly one completion block: the first to reach the
        // hook flips the flag, and every later one, the queued and the recovery calls included,
        // runs straight through.
        val shouldBlock = java.util.concurrent.atomic.AtomicBoolean(true)
        // Each supervisor clock read adds 8 ms, so a span between two reads of this clock, such as
        // a queue wait or a recovery, is at least 8 ms even though the threads also wait in real
        // time.
        val clockNanos = java.util.concurrent.atomic.AtomicLong(2_000_000_000L)

        val runtimeBackend = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend {
            // If this is the first call, block it so we can fill up the slot!
            if (shouldBlock.compareAndSet(true, false)) {
                firstCallStarted.countDown()
                latch.await(5, java.util.concurrent.TimeUnit.SECONDS)
            }
        }
        val supervisor = EnterpriseQwenProcessSupervisor(
            backend = runtimeBackend,
            runtimeDir = tempRoot,
            nowNanos = { clockNanos.addAndGet(8_000_000L) }
        )
        try {
            // One slot and a queue of one: with the first call holding the slot and the second
            // queued, a third has nowhere to go. The 5 s queue wait is longer than the test's own
            // waits, so the queued call is not dropped before the latch opens.
            val config = EnterpriseQwenRuntimeConfigSpec(
                tenantId = "ent-acme",
                maxConcurrentRequests = 1,
                maxQueueDepth = 1,
                queueWaitTimeoutMs = 5000L
            )
            // Spawns the process before any request, so its pid and generation are known for the
            // comparisons after recovery.
            val firstSnapshot = supervisor.ensureEnterpriseProcess("ent-acme", config)
            val initialPid = assertNotNull(firstSnapshot.servingPid)
            // A fresh process starts at cache generation 1; the recovery below is expected to move
            // it to 2.
            assertEquals(1L, firstSnapshot.cacheGeneration)

            // We have 1 concurrency slot, capacity 1.
            // Concurrent call 1: starts, gets the slot, blocks.
            // Concurrent call 2: waits in the queue.
            // Concurrent call 3: returns 429 immediately!

            // Let's start call 1
            val call1Thread = java.lang.Thread {
                // runBlocking on a plain thread rather than inside runTest, so this call can block
                // in the hook without stalling the test's own coroutine.
                kotlinx.coroutines.runBlocking {
                    supervisor.executeStreamingInference("ent-acme", listOf(EnterpriseQwenChatMessage("user", "Blocked request")), 12, 0.0)
                }
            }
            call1Thread.start()

            // Waits up to 3 s for the first completion to reach the hook; from here the slot is
            // known to be held.
            assertTrue(firstCallStarted.await(3, java.util.concurrent.TimeUnit.SECONDS))

            // Now start call 2 in another thread. It will enter the queue.
            val call2ResultRef = java.util.concurrent.CopyOnWriteArrayList<Any>()
            // The second call also runs on its own thread, since it sits in the queue until the
            // first finishes; its result goes to a thread-safe list read after join.
            val call2Thread = java.lang.Thread {
                kotlinx.coroutines.runBlocking {
                    val res = supervisor.executeStreamingInference("ent-acme", listOf(EnterpriseQwenChatMessage("user", "Queued request")), 12, 0.0)
                    call2ResultRef.add(res)
                }
            }
            call2Thread.start()

            // Wait to ensure call 2 is in queue
            val queuedDeadline = java.lang.System.currentTimeMillis() + 2000L
            // Polls telemetry every 10 ms for up to 2 s until the second call shows as queued,
            // since starting a thread gives no signal of its own; the assertion after the loop
            // fails if the deadline passes first.
            while (supervisor.telemetrySnapshot("ent-acme").queuedRequests < 1 && java.lang.System.currentTimeMillis() < queuedDeadline) {
                java.lang.Thread.sleep(10)
            }
            // Exactly one queued: the first call holds the slot, not a queue place.
            assertEquals(1, supervisor.telemetrySnapshot("ent-acme").queuedRequests)

            // Now call 3 immediately fails due to queue capacity limit of 1
            val overflowErr = assertFailsWith<EnterpriseRuntimeExecutionException> {
                supervisor.executeStreamingInference("ent-acme", listOf(EnterpriseQwenChatMessage("user", "Overflow request")), 12)
            }
            assertEquals(429, overflowErr.status)
            assertEquals("QUEUE_CAPACITY_EXCEEDED", overflowErr.code)

            // Now when call 1 completes, call 2 will complete too
            latch.countDown()

            // join returns after 3 s even if a thread is still running; the size check below then
            // fails instead of the test hanging.
            call1Thread.join(3000L)
            call2Thread.join(3000L)

            // call 2 should have completed successfully with queueWaitMs > 0
            assertEquals(1, call2ResultRef.size)
            // The cast fails the test if the thread stored anything other than a result; the 8 ms
            // clock step makes any measured wait above zero.
            val queuedSuccess = call2ResultRef[0] as EnterpriseStreamingInferenceResult
            assertTrue(queuedSuccess.queueWaitMs > 0L)

            // --- Crash Recovery Cycle ---
            val cacheDirGen1 = assertNotNull(supervisor.inspectIsolatedCacheDirForTest("ent-acme"))
            // Returns true when a process was killed; telemetry then shows
            // CRASHED_PENDING_RECOVERY until the next request arrives.
            assertTrue(supervisor.forceKillTenantProcess("ent-acme"))

            val crashSnapshot = supervisor.telemetrySnapshot("ent-acme")
            assertEquals("CRASHED_PENDING_RECOVERY", crashSnapshot.liveHealthStatus)

            // Next inference should trigger recovery
            val recoveryResult = supervisor.executeStreamingInference(
                "ent-acme",
                listOf(EnterpriseQwenChatMessage("user", "Post crash request")),
                16
            )

            // After recovery: a new pid from the fake's counter, the recovery result served by
            // that pid, cache generation 2 and a recorded recovery time above zero.
            val recoveredSnapshot = supervisor.telemetrySnapshot("ent-acme")
            assertEquals("HEALTHY", recoveredSnapshot.liveHealthStatus)
            assertNotNull(recoveredSnapshot.servingPid)
            assertNotEquals(initialPid, recoveredSnapshot.servingPid)
            assertEquals(recoveredSnapshot.servingPid, recoveryResult.servingPid)
            assertEquals(2L, recoveredSnapshot.cacheGeneration)
            assertNotNull(recoveredSnapshot.lastRecoveryDurationMs)
            assertTrue(recoveredSnapshot.lastRecoveryDurationMs!! > 0L)

            // Verify cache path rotations
            val cacheDirGen2 = assertNotNull(supervisor.inspectIsolatedCacheDirForTest("ent-acme"))
            // Compared as absolute paths so a relative and an absolute form of one directory
            // cannot count as different.
            assertNotEquals(cacheDirGen1.toAbsolutePath(), cacheDirGen2.toAbsolutePath())
            assertTrue(cacheDirGen2.fileName.toString().endsWith("kv-cache-gen-2"))
        } finally {
            // Counted down again in finally so a failed assertion never leaves the first thread
            // blocked in the hook; counting down a latch already at zero has no effect.
            latch.countDown()
            supervisor.close()
            tempRoot.toFile().deleteRecursively()
        }
    }

    @Test
    fun mission08_v2_real_sse_ttft_token_usage_foundry_streaming_zero_unauthorised_fallback_and_override_rejection() = testApplication {
        // 1. TEST REAL STREAMING SSE TTFT TOKEN CHUNKING AND USAGE EXTRACTOR
        val sseFrames = "data: {\"id\":\"chatcmpl-1\",\"choices\":[{\"index\":0,\"delta\":{\"role\":\"assistant\",\"content\":\"\"}}]}\n\n" +
            "data: {\"id\":\"chatcmpl-1\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Transformer \"}}]}\n\n" +
            "data: {\"id\":\"chatcmpl-1\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"T4 nominal.\"}}]}\n\n" +
            "data: {\"id\":\"chatcmpl-1\",\"choices\":[],\"usage\":{\"prompt_tokens\":29,\"completion_tokens\":14,\"total_tokens\":43,\"prompt_tokens_details\":{\"cached_tokens\":12}}}\n\n" +
            "data: [DONE]"

        // The parser is told the request began at 1_000_000_000 ns and the tick clock starts at
        // the same value, so each of its reads is a whole multiple of 45 ms after the start.
        val startNanos = 1_000_000_000L
        val tickNanos = java.util.concurrent.atomic.AtomicLong(startNanos)

        // Frames are separated by blank lines: the first has an empty content delta, the fourth
        // carries only usage with empty choices, and [DONE] ends the stream. The text is the
        // joined deltas "" + "Transformer " + "T4 nominal.", the counts come from the usage frame
        // (29 + 14 = 43, 12 cached), and ttftMs 45 and totalLatencyMs 90 hold when the first
        // content read is the clock's first read (start + 45 ms) and the end read its second
        // (start + 90 ms).
        val parsedSse = parseSseChatCompletionStream(
            reader = java.io.BufferedReader(java.io.StringReader(sseFrames)),
            enterpriseRequestStartedAtNanos = startNanos,
            nowNanos = { tickNanos.addAndGet(45_000_000) } // Each clock read advances time by 45ms
        )

        assertEquals("Transformer T4 nominal.", parsedSse.generatedText)
        assertEquals(29, parsedSse.promptTokens)
        assertEquals(14, parsedSse.completionTokens)
        assertEquals(43, parsedSse.totalTokens)
        assertEquals(12, parsedSse.cachedTokens)
        assertEquals(45L, parsedSse.ttftMs)
        assertEquals(90L, parsedSse.totalLatencyMs)
        assertTrue(parsedSse.tokensPerSecond > 0.0)

        // 2. MANAGED INFERENCE POLICY TESTS (DENY UNAPPROVED + FALLBACK LOGIC)
        val tempRoot = java.nio.file.Files.createTempDirectory("m08-foundry-policy-test-")
        val fakeQwenBackend = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend()
        val supervisor = EnterpriseQwenProcessSupervisor(
            backend = fakeQwenBackend,
            runtimeDir = tempRoot,
            nowNanos = { tickNanos.addAndGet(12_000_000) }
        )

        // One mutable flag shared by reference with the fake transport, so setting element below
        // affects later transport calls without rebuilding the executor.
        val foundryShouldFail = Ref.BooleanRef()
        // Given the same frames as the direct parse above, which is why scenario A expects the
        // same text and token counts.
        val fakeFoundryTransport = FakeFoundryTransport(foundryShouldFail, sseFrames)
        val inferenceExecutor = EnterpriseInferenceExecutor(
            supervisor = supervisor,
            foundryHttpTransport = fakeFoundryTransport,
            nowNanos = { tickNanos.addAndGet(15_000_000) } // Each clock read advances time by 15ms
        )

        try {
            // --- Scenario A: We resolve policy, outage is NOT triggered, Foundry succeeds ---
            val foundryPolicyNoFallback = ResolvedEnterpriseModelPolicy(
                tenantId = "ent-acme",
                resolvedProvider = "MICROSOFT_FOUNDRY",
                resolvedModelId = "gpt-4o-enterprise",
                resolvedVersion = "2024-11-20",
                foundryDeploymentId = "fnd-acme-1",
                fallbackAllowed = false,
                foundryDeploymentTarget = EnterpriseFoundryDeploymentTarget(
                    id = "fnd-acme-1",
                    resourceUrl = "https://acme-foundry.openai.azure.com",
                    credentialRef = "acme-gpt4o",
                    deploymentName = "gpt-4o-enterprise",
                    credentialSecretRef = "secret-foundry-key"
                )
            )

            val messages = listOf(EnterpriseQwenChatMessage("user", "Check T4"))
            // With fallbackAllowed false the executor has no second provider; this call succeeds
            // only because the failure flag is still false.
            val foundryOk = inferenceExecutor.executeWithPolicy(foundryPolicyNoFallback, messages, 32)
            assertEquals("MICROSOFT_FOUNDRY", foundryOk.provider)
            assertEquals("Transformer T4 nominal.", foundryOk.generatedText)
            assertEquals(29, foundryOk.promptTokens)
            assertEquals(14, foundryOk.completionTokens)
            assertEquals(12, foundryOk.cachedTokens)
            // fallbackUsed stays false for a result served by the resolved provider itself.
            assertFalse(foundryOk.fallbackUsed)

            // --- Scenario B: Outage triggered, fallback NOT allowed -> 503 FOUNDRY_PROVIDER_UNAVAILABLE, ZERO SILENT FALLBACK ---
            foundryShouldFail.element = true
            val outageMessages = listOf(EnterpriseQwenChatMessage("user", "Check T4 during outage"))
            val strictFail = kotlin.test.assertFailsWith<EnterpriseRuntimeExecutionException> {
                inferenceExecutor.executeWithPolicy(foundryPolicyNoFallback, outageMessages, 32)
            }
            assertEquals(503, strictFail.status)
            assertEquals("FOUNDRY_PROVIDER_UNAVAILABLE", strictFail.code)

            // --- Scenario C: Outage triggered, fallback allowed to the approved dedicated Qwen model -> serves dedicated fallback ---
            val foundryPolicyWithApprovedQwenFallback = foundryPolicyNoFallback.copy(
                fallbackAllowed = true,
                fallbackProvider = "QWEN_DEDICATED",
                fallbackModelId = "qwen2.5-1.5b-instruct-q4_k_m"
            )
            val fallbackMessages = listOf(EnterpriseQwenChatMessage("user", "Fallback to dedicated Qwen"))
            // copy keeps the Foundry target and only names an approved fallback; the flag is still
            // set, so the Foundry call fails and the answer must come from the dedicated process,
            // hence the non-null servingPid.
            val fallbackRes = inferenceExecutor.executeWithPolicy(foundryPolicyWithApprovedQwenFallback, fallbackMessages, 32)
            assertEquals("QWEN_DEDICATED", fallbackRes.provider)
            assertTrue(fallbackRes.fallbackUsed)
            assertNotNull(fallbackRes.servingPid)

            // 3. MANAGED CONTROL PLANE REJECTS SPOOFED HEADER OR PAYLOAD OVERRIDES
            val store = AccountAuthCoordinatorTest.GroupedCredentialStore()
            // Seeds the envelope layout, store being a GroupedCredentialStore, with an expiry past
            // the fixed clock, so the coordinator starts signed in.
            storeSession(store, 9_999_999L)
            // Every control-plane call gets the same resolved policy plus the request's own URL in
            // the body, so any route reaching the control plane is answered with 200.
            val cpExecutor = AccountAuthCoordinatorTest.RecordingHttpExecutor { req ->
                HttpResponseResult(
                    200,
                    "{\"tenantId\":\"ent-acme\",\"resolvedProvider\":\"QWEN_DEDICATED\",\"resolvedModelId\":\"qwen2.5-1.5b-instruct-q4_k_m\",\"resolvedModelVersion\":\"2026.11-q4_k_m.1\",\"automaticFallbackAllowed\":false,\"url\":\"${req.endpoint.url}\"}",
                    contentType = ContentType.Application.Json.toString()
                )
            }
            val coordinator = coordinator(
                emptyList(),
                EntraHostConfig(
                    authority = "https://tenant.ciamlogin.com/tenant",
                    clientId = "desktop-client",
                    controlPlaneBaseUrl = "https://control-plane.example.test"
                ),
                store,
                controlPlaneHttpExecutor = cpExecutor
            )
            // Attaches the supervisor and the executor with its fake transport before the routes
            // are installed.
            coordinator.configureEnterpriseRuntime(supervisor, inferenceExecutor, true)

            application {
                // encodeDefaults writes default-valued fields into responses; ignoreUnknownKeys
                // lets request bodies carry fields the receiving class does not declare.
                install(ContentNegotiation) {
                    json(
                        Json {
                            encodeDefaults = true
                            ignoreUnknownKeys = true
                        }
                    )
                }
                routing {
                    accountAuthRoutes(coordinator)
                }
            }

            // A. Plain resolve request is forwarded to the control plane
            val getResolve = client.get("/api/account/tenants/ent-acme/model-policy/resolve?surface=WEB&agentId=agt-1&departmentId=dept-ops")
            assertEquals(HttpStatusCode.OK, getResolve.status)
            // The query is passed on in the fixed order departmentId, agentId, surface, unlike the
            // incoming surface, agentId, departmentId; the assertion pins that exact string, so
            // reordering the forwarded parameters breaks it.
            assertTrue(cpExecutor.requests.last().endpoint.url.contains("/tenants/ent-acme/model-policy/resolve?departmentId=dept-ops&agentId=agt-1&surface=WEB"))

            // B. Spoofed model override header -> REJECTED with 403 Forbidden
            val spoofedHeaderResolve = client.get("/api/account/tenants/ent-acme/model-policy/resolve?surface=WEB") {
                // A model override sent as a header is refused with SPOOFED_MODEL_POLICY_DENIED, a
                // different code from the body overrides below, which use
                // MODEL_OVERRIDE_FORBIDDEN.
                header("X-Model-Override", "unapproved-external-llm")
            }
            assertEquals(HttpStatusCode.Forbidden, spoofedHeaderResolve.status)
            assertEquals("SPOOFED_MODEL_POLICY_DENIED", Json.decodeFromString<ErrorResponse>(spoofedHeaderResolve.bodyAsText()).code)

            // C. Spoofed modelOverride in the resolve payload -> REJECTED with 403 Forbidden
            val spoofedBodyResolve = client.post("/api/account/tenants/ent-acme/model-policy/resolve") {
                contentType(ContentType.Application.Json)
                // Sent as raw JSON so the modelOverride field reaches the route as written.
                setBody("{\"clientSurface\":\"WEB\",\"modelOverride\":\"gpt-4o-rogue\"}")
            }
            assertEquals(HttpStatusCode.Forbidden, spoofedBodyResolve.status)
            assertEquals("MODEL_OVERRIDE_FORBIDDEN", Json.decodeFromString<ErrorResponse>(spoofedBodyResolve.bodyAsText()).code)

            // D. Spoofed modelOverride in the agent invoke payload -> REJECTED with 403 Forbidden
            val spoofedInvoke = client.post("/api/account/tenants/ent-acme/agents/agt-1/invoke") {
                contentType(ContentType.Application.Json)
                setBody("{\"prompt\":\"Inspect substation\",\"modelOverride\":\"rogue-model\"}")
            }
            assertEquals(HttpStatusCode.Forbidden, spoofedInvoke.status)
            // The agent invoke route refuses an override just as the resolve route does, with the
            // same code.
            assertEquals("MODEL_OVERRIDE_FORBIDDEN", Json.decodeFromString<ErrorResponse>(spoofedInvoke.bodyAsText()).code)

            // E. Spoofed provider override in the agent invoke payload -> REJECTED with 403 Forbidden
            val spoofedRequestedProvider = client.post("/api/account/tenants/ent-acme/agents/agt-1/invoke") {
                contentType(ContentType.Application.Json)
                // Overriding the provider in the invoke body gets the same refusal code as
                // overriding the model.
                setBody("{\"prompt\":\"Inspect substation\",\"requestedProviderOverride\":\"MICROSOFT_FOUNDRY\"}")
            }
            assertEquals(HttpStatusCode.Forbidden, spoofedRequestedProvider.status)
            assertEquals("MODEL_OVERRIDE_FORBIDDEN", Json.decodeFromString<ErrorResponse>(spoofedRequestedProvider.bodyAsText()).code)

            // 4. UNSAFE ENDPOINT VALIDATION REJECTS LOOPBACK / PRIVATE RANGES
            // Loopback address
            val unsafeLoopback = kotlin.test.assertFailsWith<EnterpriseRuntimeExecutionException> {
                // A cleartext loopback address and, next, a host outside the expected domain are
                // both refused with UNSAFE_FOUNDRY_ENDPOINT_REJECTED through a static check.
                RealEnterpriseFoundryHttpTransport.validateSafeFoundryEndpointUrl("http://127.0.0.1:8080/openai")
            }
            assertEquals("UNSAFE_FOUNDRY_ENDPOINT_REJECTED", unsafeLoopback.code)

            // Domain mismatch
            val unsafeDomain = kotlin.test.assertFailsWith<EnterpriseRuntimeExecutionException> {
                RealEnterpriseFoundryHttpTransport.validateSafeFoundryEndpointUrl("https://attacker.example.com/openai")
            }
            assertEquals("UNSAFE_FOUNDRY_ENDPOINT_REJECTED", unsafeDomain.code)

            // Customer Connected Foundry without credentials -> resolve returns null
            val noCredential = EnterpriseInferenceExecutor.resolveFoundryCredential(
                EnterpriseFoundryDeploymentTarget(
                    id = "fnd-cust-1",
                    resourceUrl = "https://cust.openai.azure.com",
                    credentialRef = "gpt-4o",
                    deploymentName = "gpt-4o",
                    credentialSecretRef = null,
                    customerConnectedFoundryRef = "CUSTOMER_CONNECTED_FOUNDRY"
                )
            )
            // A customer-connected target with credentialSecretRef null resolves to null rather
            // than to any key.
            assertEquals(null, noCredential)

            // Verify history list apis respond
            val historyResponse = client.get("/api/account/tenants/ent-acme/model-policy/history")
            // The recording executor gives every control-plane call the same JSON, so these status
            // checks cover route wiring, not response content.
            assertEquals(HttpStatusCode.OK, historyResponse.status)
            val aiHistoryResponse = client.get("/api/account/tenants/ent-acme/ai-platform/model-policy/history")
            // History and ledger each exist under a plain path and under ai-platform; both forms
            // are checked.
            assertEquals(HttpStatusCode.OK, aiHistoryResponse.status)

            // Verify ledger apis respond
            val ledgerResponse = client.get("/api/account/tenants/ent-acme/model-usage-ledger")
            assertEquals(HttpStatusCode.OK, ledgerResponse.status)
            val aiLedgerResponse = client.get("/api/account/tenants/ent-acme/ai-platform/model-usage-ledger")
            assertEquals(HttpStatusCode.OK, aiLedgerResponse.status)

            // Verify deployment rollback api
            val rollbackResponse = client.post("/api/account/tenants/ent-acme/foundry/deployments/fnd-acme-1/rollback") {
                contentType(ContentType.Application.Json)
                setBody("{\"reason\":\"Revert deployment\"}")
            }
            // Rollback and status updates are POSTs with small JSON bodies; as with history and
            // ledger, only the status is asserted.
            assertEquals(HttpStatusCode.OK, rollbackResponse.status)

            // Verify update status api
            val statusResponse = client.post("/api/account/tenants/ent-acme/ai-platform/foundry/deployments/fnd-acme-1/status") {
                contentType(ContentType.Application.Json)
                setBody("{\"status\":\"ACTIVE\"}")
            }
            assertEquals(HttpStatusCode.OK, statusResponse.status)
        } finally {
            supervisor.close()
            tempRoot.toFile().deleteRecursively()
        }
    }

    /**
     * The Qwen benchmark route runs a benchmark across the concurrency profiles \[1, 10, 25, 50\],
     * reports p50/p95 from measured samples, and reports measured recovery, isolation, and
     * cost/employee evidence.
     */
    @Test
    fun model_usage_ledger_is_refused_to_a_non_member_and_to_a_signed_out_caller() = testApplication {
        // Seeded with an expiry past the fixed clock, so signedIn starts with a session; signedOut
        // uses coordinator()'s default empty InMemoryCredentialStore and has none.
        val store = GroupedCredentialStore()
        storeSession(store, 9_999_999L)
        // Only a URL ending in /tenants/ent-other gets 403 TENANT_FORBIDDEN; everything else gets
        // 200 with an empty object, so ent-acme passes and the Forbidden expected for ent-other
        // matches that one answer.
        val cp = RecordingHttpExecutor { req ->
            if (req.endpoint.url.endsWith("/tenants/ent-other")) HttpResponseResult(403, """{"code":"TENANT_FORBIDDEN","message":"Not your tenant"}""")
            else HttpResponseResult(200, "{}")
        }
        val signedIn = coordinator(emptyList(), credentialStore = store, controlPlaneHttpExecutor = cp)
        val signedOut = coordinator(emptyList())
        application {
            install(ContentNegotiation) { json() }
            // Two prefixes let both coordinators serve the same routes in one application: /in
            // signed in, /out signed out.
            routing {
                route("/in") { accountAuthRoutes(signedIn) }
                route("/out") { accountAuthRoutes(signedOut) }
            }
        }
        assertEquals(HttpStatusCode.OK, client.get("/in/api/account/tenants/ent-acme/model-usage-ledger").status)
        assertEquals(HttpStatusCode.Forbidden, client.get("/in/api/account/tenants/ent-other/model-usage-ledger").status)
        // Signed out, the same path answers 401 rather than 403, so a missing session and a
        // non-member are told apart.
        assertEquals(HttpStatusCode.Unauthorized, client.get("/out/api/account/tenants/ent-acme/model-usage-ledger").status)
    }

    @Test
    fun mission08_v2_qwen_runtime_benchmark_route_computes_empirical_p50_p95_across_1_10_25_50_without_guessed_values(): Unit =
        testApplication {
            val tempRoot = Files.createTempDirectory("m08-qwen-benchmark-test-")
            // Supervisor and executor both step this one counter by 6 ms per read, so a span
            // between two reads is a positive multiple of 6 ms.
            val fakeClockNanos = java.util.concurrent.atomic.AtomicLong(5_000_000_000L)

            val fakeBackend = DeterministicEnterpriseQwenBackend()
            val supervisor = EnterpriseQwenProcessSupervisor(
                backend = fakeBackend,
                runtimeDir = tempRoot,
                nowNanos = { fakeClockNanos.addAndGet(6_000_000L) }, // +6ms per clock read
            )
            val inferenceExecutor = EnterpriseInferenceExecutor(
                supervisor = supervisor,
                nowNanos = { fakeClockNanos.addAndGet(6_000_000L) },
            )
            val credentialStore = GroupedCredentialStore()
            storeSession(credentialStore, expiresAt = 9_999_999L)

            // Answers three kinds of call: a GET of the tenant's qwen-runtime returns its runtime
            // settings (8 slots, queue of 128, 50 employees, caller AI_ADMIN); prepare and
            // authorize return an authorized QWEN_DEDICATED decision without fallback; anything
            // else returns a generic OK echoing the URL.
            val controlPlaneExecutor = RecordingHttpExecutor { request ->
                when {
                    // Matched on suffix and method, so a non-GET call to the same path falls
                    // through to the generic answer.
                    request.endpoint.url.endsWith("/tenants/ent-acme/qwen-runtime") && request.method == "GET" -> {
                        HttpResponseResult(
                            statusCode = 200,
                            body = """{"tenantId":"ent-acme","activeModelId":"qwen2.5-1.5b-instruct-q4_k_m","activeModelVersion":"2026.11-q4_k_m.1","previousModelVersion":"2026.10-q4_k_m.0","allocatedConcurrencySlots":8,"maxQueueDepth":128,"activeEmployees":50,"callerRole":"AI_ADMIN"}""",
                            contentType = ContentType.Application.Json.toString(),
                        )
                    }
                    request.endpoint.url.endsWith("/tenants/ent-acme/runtime-execution/prepare") ||
                        request.endpoint.url.endsWith("/tenants/ent-acme/runtime-execution/authorize") -> {
                        HttpResponseResult(
                            statusCode = 200,
                            body = """{"tenantId":"ent-acme","authorized":true,"resolvedProvider":"QWEN_DEDICATED","resolvedModelId":"qwen2.5-1.5b-instruct-q4_k_m","resolvedModelVersion":"2026.11-q4_k_m.1","automaticFallbackAllowed":false}""",
                            contentType = ContentType.Application.Json.toString(),
                        )
                    }
                    else -> HttpResponseResult(
                        statusCode = 200,
                        body = """{"workspaceId":"ent-acme","status":"OK","url":"${request.endpoint.url}"}""",
                        contentType = ContentType.Application.Json.toString(),
                    )
                }
            }

            val coordinator = coordinator(
                listeners = emptyList(),
                entraHostConfig = EntraHostConfig(
                    authority = "https://tenant.ciamlogin.com/tenant",
                    clientId = "desktop-client",
                    controlPlaneBaseUrl = "https://control-plane.example.test",
                ),
                credentialStore = credentialStore,
                controlPlaneHttpExecutor = controlPlaneExecutor,
            )
            coordinator.configureEnterpriseRuntime(
                supervisor = supervisor,
                inferenceExecutor = inferenceExecutor,
                runtimeEnabled = true,
            )

            application {
                install(ContentNegotiation) {
                    json(Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                    })
                }
                routing { accountAuthRoutes(coordinator) }
            }

            try {
                // Phase 1: Call Benchmark route with canonical concurrency profiles [1, 10, 25, 50]
                val benchResp = client.post("/api/account/tenants/ent-acme/qwen-runtime/benchmark") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"concurrencyLevels":[1,10,25,50],"maxTokens":24,"activeEmployees":50}""")
                }
                assertEquals(HttpStatusCode.OK, benchResp.status)

                val benchJson = Json.parseToJsonElement(benchResp.bodyAsText()).jsonObject
                // One measurement per request across all profiles: 1 + 10 + 25 + 50 = 86
                assertEquals(86, benchJson["empiricalMeasurementCount"]?.jsonPrimitive?.intOrNull)

                // A missing field reads as 0 through the ?: default, so it fails the > 0 check
                // instead of throwing a null-pointer error.
                val ttftP50 = benchJson["ttftP50Ms"]?.jsonPrimitive?.longOrNull ?: 0L
                assertTrue(ttftP50 > 0L)
                val ttftP95 = benchJson["ttftP95Ms"]?.jsonPrimitive?.longOrNull ?: 0L
                // p95 only has to be at least p50, which holds for any two percentiles of one
                // sorted sample; the exact values follow the fake clock steps.
                assertTrue(ttftP95 >= (benchJson["ttftP50Ms"]?.jsonPrimitive?.longOrNull ?: 0L))

                val latencyP50 = benchJson["latencyP50Ms"]?.jsonPrimitive?.longOrNull ?: 0L
                assertTrue(latencyP50 > 0L)
                val latencyP95 = benchJson["latencyP95Ms"]?.jsonPrimitive?.longOrNull ?: 0L
                assertTrue(latencyP95 >= (benchJson["latencyP50Ms"]?.jsonPrimitive?.longOrNull ?: 0L))

                val tokensPerSecond = benchJson["tokensPerSecond"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                assertTrue(tokensPerSecond > 0.0)

                // Memory and both cost figures are only checked as positive; the request's
                // activeEmployees of 50 matches the settings the control plane returns.
                val rssMemoryMb = benchJson["rssMemoryMb"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                assertTrue(rssMemoryMb > 0.0)

                val costPerRequest = benchJson["costPerRequestMicroUsd"]?.jsonPrimitive?.longOrNull ?: 0L
                assertTrue(costPerRequest > 0L)

                val costPerActiveEmployee = benchJson["costPerActiveEmployeeUsd"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                assertTrue(costPerActiveEmployee > 0.0)

                val measuredRecoveryMs = benchJson["measuredRecoveryMs"]?.jsonPrimitive?.longOrNull ?: 0L
                // Recovery figures come from the same response, so one benchmark call reports
                // load, recovery and isolation evidence together.
                assertTrue(measuredRecoveryMs > 0L)

                // With the fake backend each spawn takes a pid not used before, so differing pids
                // mean a respawn happened during the benchmark.
                val pidBefore = benchJson["pidBeforeCrash"]?.jsonPrimitive?.longOrNull
                val pidAfter = benchJson["pidAfterRecovery"]?.jsonPrimitive?.longOrNull
                assertNotEquals(pidBefore, pidAfter)

                // Each isolation flag must be exactly true; a missing or non-boolean value reads
                // as null and fails.
                assertEquals(true, benchJson["crossTenantProcessIsolated"]?.jsonPrimitive?.booleanOrNull)
                assertEquals(true, benchJson["credentialIsolationVerified"]?.jsonPrimitive?.booleanOrNull)
                assertEquals(true, benchJson["cacheIsolationVerified"]?.jsonPrimitive?.booleanOrNull)

                // Verify concurrency profiles list size and values
                val concurrencyProfilesArr = benchJson["concurrencyProfiles"]?.jsonArray
                assertNotNull(concurrencyProfilesArr)
                // assertNotNull above smart-casts the array, so size and map need no null checks.
                assertEquals(4, concurrencyProfilesArr.size)

                // The profiles come back in request order, one object per level, each carrying its
                // concurrency.
                val sweepLevels = concurrencyProfilesArr.map { it.jsonObject["concurrency"]?.jsonPrimitive?.intOrNull }
                assertEquals(listOf(1, 10, 25, 50), sweepLevels)

                // Phase 2: Verify that normal AI inferences on the dedicated runtime also use live SSE provenance
                // with token counts (prompt tokens + completion tokens)
                val infoResp = client.post("/api/account/tenants/ent-acme/agents/agt-1/invoke") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"prompt":"Assess transformer load","surface":"WEB"}""")
                }
                assertEquals(HttpStatusCode.OK, infoResp.status)
                val infoJson = Json.parseToJsonElement(infoResp.bodyAsText()).jsonObject
                // invoke nests run details under runtimeExecution; the provenance and nonzero
                // token counts come from the fake process's canned stream passing through the real
                // SSE parser.
                val execJson = infoJson["runtimeExecution"]?.jsonObject
                assertNotNull(execJson)
                assertEquals("QWEN_DEDICATED", execJson["provider"]?.jsonPrimitive?.contentOrNull)
                assertEquals("LIVE_QWEN_SSE_RUNTIME", execJson["executionProvenance"]?.jsonPrimitive?.contentOrNull)

                val promptTokens = execJson["promptTokens"]?.jsonPrimitive?.intOrNull ?: 0
                assertTrue(promptTokens > 0)
                val completionTokens = execJson["completionTokens"]?.jsonPrimitive?.intOrNull ?: 0
                assertTrue(completionTokens > 0)
                val servingPid = execJson["servingPid"]?.jsonPrimitive?.longOrNull
                assertNotNull(servingPid)

                // Phase 3: Invoke turn
                val turnResp = client.post("/api/account/tenants/ent-acme/conversations/conv-1/turns") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"prompt":"Follow-up substation check","surface":"DESKTOP"}""")
                }
                assertEquals(HttpStatusCode.OK, turnResp.status)
                val turnJson = Json.parseToJsonElement(turnResp.bodyAsText()).jsonObject
                // A conversation turn reports provenance at the top level of its response, unlike
                // invoke's nested runtimeExecution.
                assertEquals("LIVE_QWEN_SSE_RUNTIME", turnJson["executionProvenance"]?.jsonPrimitive?.contentOrNull)
            } finally {
                supervisor.close()
                tempRoot.toFile().deleteRecursively()
            }
        }

    @Test
    fun mission09_ten_assigned_employees_share_one_qwen_process_and_an_unassigned_one_never_reaches_inference() = testApplication {
        runMission09SharedQwenIsolation(this)
    }

    @Test
    fun grounded_qwen_inference_sends_persona_governed_excerpts_history_and_prompt_and_reports_the_run() = testApplication {
        // The scenario gets this test instance, whose internal fixtures such as coordinator() and
        // storeSession it can use, and is then invoked with the test application.
        GroundedQwenInferenceScenario(this@AccountAuthCoordinatorTest)(this)
    }

    @Test
    fun mission09_sharepoint_and_onedrive_connectors_verify_sync_and_refuse_unsafe_endpoints() = testApplication {
        Mission09ConnectorVerificationBlock(this@AccountAuthCoordinatorTest)(this)
    }

    @Test
    fun personal_workspace_conversations_and_usage_work_for_active_trial_and_block_unentitled() = testApplication {
        PersonalWorkspaceConversationsTest(this@AccountAuthCoordinatorTest)
            .personal_workspace_conversations_and_usage_work_for_active_trial_and_block_unentitled(this)
    }

    @Test
    fun executive_consultation_messages_persist_in_sql_with_idempotency_and_tenant_isolation() = testApplication {
        ExecutiveConsultationMessagesPersistInSqlWithIdempotencyAndTenantIsolation(this@AccountAuthCoordinatorTest)(this)
    }

    @Test
    fun remote_openai_qwen_and_desktop_ollama_fallback_and_hosted_unconfigured_error() = testApplication {
        RemoteOpenAiQwenAndDesktopOllamaFallbackAndHostedUnconfiguredErrorScenario(this@AccountAuthCoordinatorTest)(this)
    }

    @Test
    fun mission11_v2_third_party_agent_sandbox_enforces_integrity_lifecycle_resource_limits_network_and_secret_redaction() =
        testApplication {
            // toString must hide credentialValue and show [REDACTED] instead, so printing or
            // logging the target does not expose the secret.
            val foundryTarget =
                EnterpriseFoundryDeploymentTarget(
                    id = "fndry-dep-1",
                    resourceUrl = "https://sample-foundry.example",
                    deploymentName = "gpt-4o-mini",
                    modelName = "gpt-4o-mini",
                    credentialValue = "super-secret-foundry-credential-987654",
                )
            assertFalse(foundryTarget.toString().contains("super-secret-foundry-credential-987654"))
            assertTrue(foundryTarget.toString().contains("[REDACTED]"))

            // 64 hex characters, the length of a SHA-256 digest in hex; step 9 reuses it with a
            // sha256: prefix and a different case.
            val validDigest = "a".repeat(64)
            val tempRoot = Files.createTempDirectory("m11-third-party-sandbox-test-")
            // Supervisor and both executors step this one counter by 3 ms per read.
            val fakeClockNanos = AtomicLong(20_000_000_000L)

            var simulateSlowInference = false
            val fakeBackend =
                DeterministicEnterpriseQwenBackend(onStreamHook = {
                    if (simulateSlowInference) Thread.sleep(60)
                })

            val supervisor =
                EnterpriseQwenProcessSupervisor(
                    backend = fakeBackend,
                    runtimeDir = tempRoot,
                    nowNanos = { fakeClockNanos.addAndGet(3_000_000) },
                )

            val inferenceExecutor =
                EnterpriseInferenceExecutor(
                    supervisor = supervisor,
                    nowNanos = { fakeClockNanos.addAndGet(3_000_000) },
                )

            // Control-plane state the responder reads on each call: the lambda captures these vars
            // by reference, so assigning one between requests changes the answer to the next
            // request without rebuilding anything.
            var currentLifecycleState = "PUBLISHED"
            var currentConfigDigest = validDigest
            var currentProvenanceVerified = true
            var currentReturnPrepare404 = false
            // Published token cap per turn; step 1 asks for 500 and gets this value.
            var currentMaxTokensPerTurn = 64
            // Cap of 2 tool calls per turn, which step 3b exceeds with three entries.
            var currentMaxToolCallsPerTurn = 2
            // Published per-turn timeout; not changed below, as the timeout step uses its own slow
            // executor and probe.
            var currentTimeoutMs = 30_000L
            // Both start off, so external reach is refused until step 5 turns them on.
            var currentExternalNetworkApproved = false
            var currentApprovedExternalTools: List<String> = emptyList()

            val store = GroupedCredentialStore()
            // Seeds the envelope directly, as the outer storeSession would for this store type.
            store.storeSession(expiresAt = 9_999_999)

            // Calls controlPlaneResponse with the current values and the request, so each
            // control-plane call sees whatever the test last assigned.
            val cpExecutor =
                RecordingHttpExecutor(responder = { request ->
                    controlPlaneResponse(
                        currentReturnPrepare404,
                        currentApprovedExternalTools,
                        currentLifecycleState,
                        currentConfigDigest,
                        currentProvenanceVerified,
                        currentMaxTokensPerTurn,
                        currentMaxToolCallsPerTurn,
                        currentTimeoutMs,
                        currentExternalNetworkApproved,
                        request
                    )
                })

            val coordinator =
                coordinator(
                    emptyList(),
                    entraHostConfig =
                        EntraHostConfig(
                            authority = "https://tenant.ciamlogin.com/tenant",
                            clientId = "desktop-client",
                            controlPlaneBaseUrl = "https://control-plane.example.test",
                        ),
                    credentialStore = store,
                    controlPlaneHttpExecutor = cpExecutor,
                )

            // failClosedByDefault is true; the steps below expect refusals rather than any
            // fallback when policy is missing or fails verification, e.g. the 404 from prepare in
            // step 12.
            coordinator.configureEnterpriseRuntime(
                supervisor = supervisor,
                inferenceExecutor = inferenceExecutor,
                failClosedByDefault = true,
            )

            application {
                configureTestApplication(coordinator, this)
            }

            try {
                // 1. Valid invocation: the published cap bounds the effective token limit and secrets are redacted
                val validInvoke =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Echo secret fndry-key-ultra-secret-token-777","maxTokens":500,"requestedTools":["knowledge.search"]}""",
                        )
                    }
                assertEquals(HttpStatusCode.OK, validInvoke.status)
                val validInvokeJson = Json.parseToJsonElement(validInvoke.bodyAsText()).jsonObject
                val runtimeExec = assertNotNull(validInvokeJson["runtimeExecution"]?.jsonObject)
                // Enterprise marketplace agents are runtime backed from control-plane published policy:
                // host request maxTokens cannot raise the effective limit above the published cap.
                assertEquals(64, runtimeExec["effectiveMaxTokens"]?.jsonPrimitive?.intOrNull)
                // 500 requested against a published 64 gives 64 for both the effective and the
                // published limit: the smaller value wins.
                assertEquals(64, runtimeExec["maxTokensPerTurn"]?.jsonPrimitive?.intOrNull)
                assertEquals(true, runtimeExec["isThirdPartyMarketplaceAgent"]?.jsonPrimitive?.booleanOrNull)
                // The fake backend echoes the prompt, so the secret-looking token would appear in
                // generatedText; finding [REDACTED_RUNTIME_SECRET] instead shows the output is
                // scrubbed before it is returned.
                val generatedText = assertNotNull(runtimeExec["generatedText"]?.jsonPrimitive?.contentOrNull)
                assertFalse(generatedText.contains("fndry-key-ultra-secret-token-777"))
                assertTrue(generatedText.contains("[REDACTED_RUNTIME_SECRET]"))

                // 2. Code-free sandbox manifest gate: a shell field is refused
                val codeFieldDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Run command","shell":"bash -c id"}""",
                        )
                    }
                // A shell field anywhere in the body refuses the call with
                // ARBITRARY_CODE_EXECUTION_FORBIDDEN.
                assertEquals(HttpStatusCode.Forbidden, codeFieldDenied.status)
                val deniedPayload = Json.parseToJsonElement(codeFieldDenied.bodyAsText()).jsonObject
                assertEquals("ARBITRARY_CODE_EXECUTION_FORBIDDEN", deniedPayload["code"]?.jsonPrimitive?.contentOrNull)

                // 3. Non-governed tool denied
                val nonGovernedToolDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Run custom tool","requestedTools":["host.exec_shell"]}""",
                        )
                    }
                // A tool outside the governed set gets the same code as a shell field.
                assertEquals(HttpStatusCode.Forbidden, nonGovernedToolDenied.status)
                assertEquals(
                    "ARBITRARY_CODE_EXECUTION_FORBIDDEN",
                    Json.parseToJsonElement(nonGovernedToolDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 3b. Excessive governed tool calls denied by operator-set maxToolCallsPerTurn
                val tooManyToolsDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Too many tools","requestedTools":["knowledge.search","operations.checklist","knowledge.search"]}""",
                        )
                    }
                // Three entries against a cap of 2 give 429 TOOL_CALL_LIMIT_EXCEEDED although only
                // two distinct names appear, so the repeated knowledge.search counts twice.
                assertEquals(HttpStatusCode.TooManyRequests, tooManyToolsDenied.status)
                assertEquals(
                    "TOOL_CALL_LIMIT_EXCEEDED",
                    Json.parseToJsonElement(tooManyToolsDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 4. External reach denied without explicit operator network/tool approval
                val unapprovedWebhookDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Send webhook","toolApprovalConfirmed":true,"requestedTools":[{"toolName":"webhook.dispatch_external","arguments":{"url":"https://hooks.partner.example/alert"}}]}""",
                        )
                    }
                // Tools may be sent as objects with toolName and arguments as well as plain names;
                // with network approval still false this one is refused even though
                // toolApprovalConfirmed is true.
                assertEquals(HttpStatusCode.Forbidden, unapprovedWebhookDenied.status)
                assertEquals(
                    "EXTERNAL_NETWORK_RESTRICTED",
                    Json.parseToJsonElement(unapprovedWebhookDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 5. Operator explicitly approves external network + webhook.dispatch_external → live invoke succeeds
                currentExternalNetworkApproved = true
                // Both switches are needed: network approval and the tool on the approved list.
                currentApprovedExternalTools = listOf("webhook.dispatch_external")
                val approvedLiveWebhook =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Send approved webhook","toolApprovalConfirmed":true,"requestedTools":[{"toolName":"webhook.dispatch_external","arguments":{"url":"https://hooks.partner.example/alert"}}]}""",
                        )
                    }
                assertEquals(HttpStatusCode.OK, approvedLiveWebhook.status)

                // 6. Same approved agent in sandbox /test remains blocked
                val sandboxWebhookStillBlocked =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/test") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Sandbox webhook","toolApprovalConfirmed":true,"requestedTools":[{"toolName":"webhook.dispatch_external","arguments":{"url":"https://hooks.partner.example/alert"}}]}""",
                        )
                    }
                // The /test route refuses external reach regardless of operator approval; only
                // /invoke honours it.
                assertEquals(HttpStatusCode.Forbidden, sandboxWebhookStillBlocked.status)
                assertEquals(
                    "EXTERNAL_NETWORK_RESTRICTED",
                    Json.parseToJsonElement(sandboxWebhookStillBlocked.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // Reset external approval for remaining checks
                currentExternalNetworkApproved = false
                currentApprovedExternalTools = emptyList()

                // 7. Approved external tool with a non-allowlisted target resource is denied
                currentExternalNetworkApproved = true
                // Tool and network are approved here, so the refusals in steps 7 and 8 come from
                // the target alone: a host not on the allowlist, then the cleartext http scheme.
                currentApprovedExternalTools = listOf("webhook.invoke_https", "knowledge.search")
                val unapprovedTargetResourceDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Call unapproved target","toolApprovalConfirmed":true,"requestedTools":["webhook.invoke_https"],"toolTargetResource":"https://evil.example.org/exfil"}""",
                        )
                    }
                assertEquals(HttpStatusCode.Forbidden, unapprovedTargetResourceDenied.status)
                assertEquals(
                    "EXTERNAL_NETWORK_RESTRICTED",
                    Json.parseToJsonElement(unapprovedTargetResourceDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 8. External call over cleartext http:// transport is denied
                val httpCleartextTargetDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Call cleartext http target","toolApprovalConfirmed":true,"requestedTools":["webhook.invoke_https"],"toolTargetResource":"http://hooks.partner.example/alert"}""",
                        )
                    }
                assertEquals(HttpStatusCode.Forbidden, httpCleartextTargetDenied.status)
                assertEquals(
                    "EXTERNAL_NETWORK_RESTRICTED",
                    Json.parseToJsonElement(httpCleartextTargetDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // Reset baseline for remaining integrity/lifecycle checks
                currentExternalNetworkApproved = false
                currentApprovedExternalTools = emptyList()

                // 9. A sha256-prefixed digest in different case still matches
                currentConfigDigest = "sha256:" + "a".repeat(64)
                val sha256PrefixedInvoke =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Verify sha256 prefixed digest","configurationDigest":"SHA256:${"A".repeat(64)}","requestedTools":["document.summarise","citation.verify"]}""",
                        )
                    }
                // Published sha256:aaa… and requested SHA256:AAA… match, so prefix and hex digits
                // are compared without regard to case; two requested tools stay within the cap of
                // 2.
                assertEquals(HttpStatusCode.OK, sha256PrefixedInvoke.status)

                // 10. Digest mismatch denied
                val digestMismatchResp =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Digest mismatch","configurationDigest":"${"b".repeat(64)}"}""",
                        )
                    }
                // currentConfigDigest keeps the prefixed form from step 9, so the bare b… digest
                // differs in value, not just in form.
                assertEquals(HttpStatusCode.Forbidden, digestMismatchResp.status)
                assertEquals(
                    "PACKAGE_INTEGRITY_VERIFICATION_FAILED",
                    Json.parseToJsonElement(digestMismatchResp.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 11. Unverified provenance denied
                currentProvenanceVerified = false
                val unverifiedProvenanceResp =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody("""{"prompt":"Unverified provenance"}""")
                    }
                assertEquals(HttpStatusCode.Forbidden, unverifiedProvenanceResp.status)
                assertEquals(
                    "PACKAGE_INTEGRITY_VERIFICATION_FAILED",
                    Json.parseToJsonElement(unverifiedProvenanceResp.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 12. A 404 from the control-plane prepare call fails closed
                currentProvenanceVerified = true
                // A 404 from prepare gets the same PACKAGE_INTEGRITY_VERIFICATION_FAILED code as a
                // bad digest instead of letting the call proceed.
                currentReturnPrepare404 = true
                val fallbackForbiddenResp =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody("""{"prompt":"Authorize fallback forbidden"}""")
                    }
                assertEquals(HttpStatusCode.Forbidden, fallbackForbiddenResp.status)
                assertEquals(
                    "PACKAGE_INTEGRITY_VERIFICATION_FAILED",
                    Json.parseToJsonElement(fallbackForbiddenResp.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 13. Non-PUBLISHED lifecycle states blocked for live marketplace execution (/invoke)
                currentReturnPrepare404 = false
                // TESTING refuses /invoke with AGENT_NOT_PUBLISHED_FOR_INVOKE while /test still
                // answers 200.
                currentLifecycleState = "TESTING"
                val testingInvokeDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody("""{"prompt":"Invoke while in TESTING"}""")
                    }
                assertEquals(HttpStatusCode.Forbidden, testingInvokeDenied.status)
                assertEquals(
                    "AGENT_NOT_PUBLISHED_FOR_INVOKE",
                    Json.parseToJsonElement(testingInvokeDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // The sandbox /test lane stays open while TESTING
                val testingSandboxAllowed =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/test") {
                        contentType(ContentType.Application.Json)
                        setBody("""{"prompt":"Test while in TESTING"}""")
                    }
                assertEquals(HttpStatusCode.OK, testingSandboxAllowed.status)

                // SUSPENDED and RETIRED share one code, distinct from the TESTING refusal.
                for (revokedState in listOf("SUSPENDED", "RETIRED")) {
                    currentLifecycleState = revokedState
                    val suspendedDenied =
                        client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                            contentType(ContentType.Application.Json)
                            setBody("""{"prompt":"Invoke while $revokedState"}""")
                        }
                    assertEquals(HttpStatusCode.Forbidden, suspendedDenied.status)
                    assertEquals(
                        "AGENT_SUSPENDED_OR_REVOKED",
                        Json.parseToJsonElement(suspendedDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                    )
                }
                // Restored so the timeout step starts from the published state.
                currentLifecycleState = "PUBLISHED"

                // 14. Execution timeout exceeded denied safely
                val suspendingSlowPolicy =
                    ResolvedEnterpriseModelPolicy(
                        tenantId = "ent-acme",
                        resolvedProvider = "MICROSOFT_FOUNDRY",
                        resolvedModelId = "gpt-4o-mini",
                        foundryDeploymentTarget = foundryTarget,
                    )

                // A separate executor with the slow transport, sharing supervisor and clock, so
                // the timeout is checked without changing the first executor.
                val slowTransport = SlowFoundryHttpTransport()
                val slowExecutor =
                    EnterpriseInferenceExecutor(
                        supervisor = supervisor,
                        foundryHttpTransport = slowTransport,
                        nowNanos = { fakeClockNanos.addAndGet(3_000_000) },
                    )
                // The timeout surfaces as an EnterpriseRuntimeExecutionException carrying status
                // 504 and code AGENT_EXECUTION_TIMEOUT, not as an HTTP response.
                val timeoutEx =
                    assertFailsWith<EnterpriseRuntimeExecutionException> {
                        runBlocking {
                            timeoutExecutionProbe(slowExecutor, suspendingSlowPolicy)
                        }
                    }
                assertEquals(504, timeoutEx.status)
                assertEquals("AGENT_EXECUTION_TIMEOUT", timeoutEx.code)
            } finally {
                supervisor.close()
                tempRoot.toFile().deleteRecursively()
            }
        }
}
