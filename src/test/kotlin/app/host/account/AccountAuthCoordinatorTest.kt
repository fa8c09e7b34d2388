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
        private val callback = CompletableDeferred<LoopbackOAuthCallbackListener.OAuthCallbackResult>()
        var stopped = false
            private set

        override fun start(): Int = port
        override suspend fun await(): LoopbackOAuthCallbackListener.OAuthCallbackResult = callback.await()
        override fun stop() {
            stopped = true
        }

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
        override val supportsAtomicAccountSession: Boolean get() = true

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
                        put("expiresAtMillis", expiresAt)
                        put("deviceId", "device-1")
                        put("sessionFamilyId", "family-1")
                    })
                    put("credentials", buildJsonObject {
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
        val spawnCount = java.util.concurrent.atomic.AtomicInteger()
        val capturedMessagesHistory: MutableList<List<EnterpriseQwenChatMessage>> = CopyOnWriteArrayList()
        private val nextPid = java.util.concurrent.atomic.AtomicLong(41_000)

        override val isCustomTestBackend: Boolean get() = true

        override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean = true

        override fun spawnEnterpriseProcess(
            config: EnterpriseQwenRuntimeConfigSpec,
            listenPort: Int,
            bearerKey: String,
            workingDir: java.nio.file.Path,
            isolatedCacheDir: java.nio.file.Path,
        ): EnterpriseQwenSpawnedProcess {
            spawnCount.incrementAndGet()
            val command = redactLaunchCommand(llamaServerCommand(config, listenPort, bearerKey, isolatedCacheDir), bearerKey)
            return SpawnedQwenProcess(
                nextPid.incrementAndGet(), listenPort, command, java.util.concurrent.atomic.AtomicBoolean(true), bearerKey, this, config,
            )
        }
    }

    /** Seeds a signed-in desktop session in [store] whose access ends at [expiresAt]. */
    internal fun storeSession(store: GroupedCredentialStore, expiresAt: Long) {
        store.storeSession(expiresAt = expiresAt)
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
        val requests: MutableList<RecordedHttpRequest> = CopyOnWriteArrayList()

        private suspend fun record(request: RecordedHttpRequest): HttpResponseResult {
            requests += request
            return responder(request)
        }

        override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("GET", endpoint, extraHeaders, null))

        override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("POST", endpoint, extraHeaders, formEncode(formBody)))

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
        val remaining = ArrayDeque(listeners)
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

    internal fun account(): EstablishedAccount =
        EstablishedAccount("account-1", "Ada Lovelace", "personal-1", 9_999_999L, "device-1", "family-1")

    /** The decoded query parameters of [url]. */
    internal fun query(url: String): Map<String, String> =
        requireNotNull(URI(url).rawQuery).split('&').associate { pair ->
            val (name, value) = pair.split('=', limit = 2)
            URLDecoder.decode(name, StandardCharsets.UTF_8) to URLDecoder.decode(value, StandardCharsets.UTF_8)
        }

    /** An unsigned JWT-shaped ID token carrying only [nonce]. */
    internal fun idToken(nonce: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return "e30." + encoder.encodeToString("""{"nonce":"$nonce"}""".toByteArray(StandardCharsets.UTF_8)) + ".signature"
    }

    /** Tokens for the [started] attempt, its nonce echoed in the ID token. */
    internal fun signedInTokenResponse(started: AccountAuthStartResult.Started, request: TokenExchangeRequest): EntraTokenSet =
        EntraTokenSet(idToken(query(started.authorizationUrl).getValue("nonce")), "access-token", "refresh-token")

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

    internal fun AccountAuthControlPlaneResult<AccountBillingState>.assertBillingContractFailure() {
        val failure = assertIs<AccountAuthControlPlaneResult.Failure>(this)
        assertEquals("BILLING_CONTRACT_INVALID", failure.code)
    }

    /**
     * Provisions two tenants on one supervisor, then checks that processes, ports, bearer keys and
     * cache directories differ and that a key from one tenant never opens the other's completion
     * route.
     */
    @Test
    fun mission08_v2_dedicated_per_enterprise_qwen_process_isolation_and_cross_tenant_credential_rejection() = runTest {
        val tempRoot = Files.createTempDirectory("m08-qwen-isolation-test-")
        val deterministicBackend = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend()

        // Each clock read advances 5 ms from a fixed start, so any timing the supervisor derives
        // repeats exactly from run to run.
        val mockClock = AtomicLong(1000_000_000L)
        val supervisor = EnterpriseQwenProcessSupervisor(
            backend = deterministicBackend,
            runtimeDir = tempRoot,
            nowNanos = { mockClock.addAndGet(5_000_000L) }
        )

        try {
            val configA = EnterpriseQwenRuntimeConfigSpec(
                tenantId = "ent-alpha",
                modelId = "qwen2.5-1.5b-instruct-q4_k_m",
                activeModelVersion = "2026.11-q4_k_m.1",
                maxConcurrentRequests = 4,
                maxQueueDepth = 16
            )
            // Same model and revision as Alpha, so any difference between the two processes can only
            // come from the tenant id.
            val configB = EnterpriseQwenRuntimeConfigSpec(
                tenantId = "ent-bravo",
                modelId = "qwen2.5-1.5b-instruct-q4_k_m",
                activeModelVersion = "2026.11-q4_k_m.1",
                maxConcurrentRequests = 4,
                maxQueueDepth = 16
            )

            // 1. Provision isolated dedicated processes for Alpha and Bravo
            val snapA1 = supervisor.ensureEnterpriseProcess("ent-alpha", configA)
            val snapB1 = supervisor.ensureEnterpriseProcess("ent-bravo", configB)

            // 2. Verify separate processes and ports
            assertNotNull(snapA1.servingPid)
            assertNotNull(snapB1.servingPid)
            // Equal PIDs or ports would mean both tenants share one serving process.
            assertNotEquals(snapA1.servingPid, snapB1.servingPid)
            assertNotEquals(snapA1.listenPort, snapB1.listenPort)
            assertEquals("HEALTHY", snapA1.liveHealthStatus)
            assertEquals("HEALTHY", snapB1.liveHealthStatus)

            // Verify launch flags for the slot-save path and the API key
            assertTrue(snapA1.launchCommandFlags.contains("--slot-save-path"))
            assertTrue(snapA1.launchCommandFlags.contains("--api-key"))
            // The keys are read back through a test hook because the launch flags show only the
            // redacted form.
            val keyA = assertNotNull(supervisor.inspectBearerKeyForTest("ent-alpha"))
            val keyB = assertNotNull(supervisor.inspectBearerKeyForTest("ent-bravo"))
            assertNotEquals(keyA, keyB)

            // Assert the keys are redacted in the launch flags
            assertTrue(snapA1.launchCommandFlags.contains("***REDACTED***"))
            // The raw key must not appear in the flags, which may be logged or shown in snapshots.
            assertFalse(snapA1.launchCommandFlags.contains(keyA))
            assertFalse(snapB1.launchCommandFlags.contains(keyB))

            // Reject directory traversal tenant segments
            assertFailsWith<IllegalArgumentException> {
                EnterpriseQwenProcessSupervisor.sanitizeTenantSegment("..")
            }
            // Two inputs that differ only by a slash must not sanitize to the same segment, or two
            // tenants could share one directory.
            assertNotEquals(
                EnterpriseQwenProcessSupervisor.sanitizeTenantSegment("ent/alpha"),
                EnterpriseQwenProcessSupervisor.sanitizeTenantSegment("ent_alpha")
            )

            // Matching bearer credential is accepted
            assertTrue(supervisor.verifyBearerCredential("ent-alpha", keyA))

            // Bearer credentials of another tenant are rejected
            assertFalse(supervisor.verifyBearerCredential("ent-alpha", keyB))
            // Checked both ways, so the rejection does not depend on which tenant was provisioned
            // first.
            assertFalse(supervisor.verifyBearerCredential("ent-bravo", keyA))

            val cacheDirA = assertNotNull(supervisor.inspectIsolatedCacheDirForTest("ent-alpha"))
            val cacheDirB = assertNotNull(supervisor.inspectIsolatedCacheDirForTest("ent-bravo"))
            assertNotEquals(cacheDirA.toAbsolutePath(), cacheDirB.toAbsolutePath())
            // The sanitized tenant id must stay readable in the path; both ids here are already valid
            // segments.
            assertTrue(cacheDirA.toAbsolutePath().toString().contains("ent-alpha"))
            assertTrue(cacheDirB.toAbsolutePath().toString().contains("ent-bravo"))

            // 3. Two requests of the same enterprise are served by its process
            val resEmployee1 = supervisor.executeStreamingInference(
                tenantId = "ent-alpha",
                messages = listOf(EnterpriseQwenChatMessage("user", "Employee 1 check")),
                maxTokens = 16
            )
            val resEmployee2 = supervisor.executeStreamingInference(
                tenantId = "ent-alpha",
                messages = listOf(EnterpriseQwenChatMessage("user", "Employee 2 check")),
                maxTokens = 16
            )

            // Both requests use the same serving process PID
            assertEquals(snapA1.servingPid, resEmployee1.servingPid)
            // Two requests from one enterprise reuse its process rather than starting another.
            assertEquals(snapA1.servingPid, resEmployee2.servingPid)

            // 4. Verify Cross-Tenancy Completion Credential Rejection
            val crossFailure = assertFailsWith<EnterpriseRuntimeExecutionException> {
                supervisor.executeStreamingInference(
                    tenantId = "ent-alpha",
                    messages = listOf(EnterpriseQwenChatMessage("user", "Cross tenant probe")),
                    maxTokens = 16,
                    activeRuntimeBearerKey = keyB // Providing Bravo's credentials for Alpha's completion route
                )
            }
            // A valid key for the wrong tenant gives 403 with its own code, not a generic auth
            // failure.
            assertEquals(403, crossFailure.status)
            assertEquals("CROSS_TENANT_RUNTIME_CREDENTIAL_REJECTED", crossFailure.code)

        } finally {
            // Closing first stops the processes before their workspace is deleted under them.
            supervisor.close()
            tempRoot.toFile().deleteRecursively()
        }
    }

    /**
     * Holds one slot with a blocked call, puts one call in the queue, and checks that a third call is
     * rejected with 429. It then kills the process and checks that the next call recovers it with a
     * new pid and cache generation 2.
     */
    @Test
    fun mission08_v2_concurrency_semaphore_queue_wait_overflow_429_and_crash_recovery_rotates_cache_generation() = runTest {
        val tempRoot = Files.createTempDirectory("m08-qwen-queue-recovery-test-")
        val latch = java.util.concurrent.CountDownLatch(1)
        val firstCallStarted = java.util.concurrent.CountDownLatch(1)
        val shouldBlock = java.util.concurrent.atomic.AtomicBoolean(true)
        val clockNanos = java.util.concurrent.atomic.AtomicLong(2_000_000_000L)

        val runtimeBackend = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend {
            // If this is the first call, block it so we can fill up the slot!
            if (shouldBlock.compareAndSet(true, false)) {
                firstCallStarted.countDown()
                // The wait is bounded at 5 seconds, so a failed assertion cannot leave this thread
                // stuck forever. The finally block also releases the latch.
                latch.await(5, java.util.concurrent.TimeUnit.SECONDS)
            }
        }
        val supervisor = EnterpriseQwenProcessSupervisor(
            backend = runtimeBackend,
            runtimeDir = tempRoot,
            nowNanos = { clockNanos.addAndGet(8_000_000L) }
        )
        try {
            val config = EnterpriseQwenRuntimeConfigSpec(
                tenantId = "ent-acme",
                maxConcurrentRequests = 1,
                maxQueueDepth = 1,
                queueWaitTimeoutMs = 5000L
            )
            val firstSnapshot = supervisor.ensureEnterpriseProcess("ent-acme", config)
            val initialPid = assertNotNull(firstSnapshot.servingPid)
            assertEquals(1L, firstSnapshot.cacheGeneration)

            // We have 1 concurrency slot, capacity 1.
            // Concurrent call 1: starts, gets the slot, blocks.
            // Concurrent call 2: waits in the queue.
            // Concurrent call 3: returns 429 immediately!

            // Let's start call 1
            val call1Thread = java.lang.Thread {
                kotlinx.coroutines.runBlocking {
                    supervisor.executeStreamingInference("ent-acme", listOf(EnterpriseQwenChatMessage("user", "Blocked request")), 12, 0.0)
                }
            }
            call1Thread.start()

            // The call must be holding the slot before call 2 starts, or call 2 could take the slot
            // instead of queueing.
            assertTrue(firstCallStarted.await(3, java.util.concurrent.TimeUnit.SECONDS))

            // Now start call 2 in another thread. It will enter the queue.
            val call2ResultRef = java.util.concurrent.CopyOnWriteArrayList<Any>()
            val call2Thread = java.lang.Thread {
                kotlinx.coroutines.runBlocking {
                    val res = supervisor.executeStreamingInference("ent-acme", listOf(EnterpriseQwenChatMessage("user", "Queued request")), 12, 0.0)
                    call2ResultRef.add(res)
                }
            }
            call2Thread.start()

            // Wait to ensure call 2 is in queue
            val queuedDeadline = java.lang.System.currentTimeMillis() + 2000L
            // Polls for up to 2 seconds, because call 2 joins the queue on its own thread with no
            // signal back to this one.
            while (supervisor.telemetrySnapshot("ent-acme").queuedRequests < 1 && java.lang.System.currentTimeMillis() < queuedDeadline) {
                java.lang.Thread.sleep(10)
            }
            assertEquals(1, supervisor.telemetrySnapshot("ent-acme").queuedRequests)

            // Now call 3 immediately fails due to queue capacity limit of 1
            val overflowErr = assertFailsWith<EnterpriseRuntimeExecutionException> {
                // With the slot held and the queue at its limit of 1, this call must fail at once
                // instead of waiting.
                supervisor.executeStreamingInference("ent-acme", listOf(EnterpriseQwenChatMessage("user", "Overflow request")), 12)
            }
            assertEquals(429, overflowErr.status)
            assertEquals("QUEUE_CAPACITY_EXCEEDED", overflowErr.code)

            // Now when call 1 completes, call 2 will complete too
            latch.countDown()

            // The joins have time limits so a hung call cannot stall the test. The size check below
            // then catches a call 2 that never finished.
            call1Thread.join(3000L)
            call2Thread.join(3000L)

            // call 2 should have completed successfully with queueWaitMs > 0
            assertEquals(1, call2ResultRef.size)
            val queuedSuccess = call2ResultRef[0] as EnterpriseStreamingInferenceResult
            // Call 2 waited across at least two clock reads, so its measured wait must be positive.
            assertTrue(queuedSuccess.queueWaitMs > 0L)

            // --- Crash Recovery Cycle ---
            val cacheDirGen1 = assertNotNull(supervisor.inspectIsolatedCacheDirForTest("ent-acme"))
            // The process is killed between calls, so recovery happens lazily on the next inference.
            assertTrue(supervisor.forceKillTenantProcess("ent-acme"))

            val crashSnapshot = supervisor.telemetrySnapshot("ent-acme")
            assertEquals("CRASHED_PENDING_RECOVERY", crashSnapshot.liveHealthStatus)

            // Next inference should trigger recovery
            val recoveryResult = supervisor.executeStreamingInference(
                "ent-acme",
                listOf(EnterpriseQwenChatMessage("user", "Post crash request")),
                16
            )

            val recoveredSnapshot = supervisor.telemetrySnapshot("ent-acme")
            assertEquals("HEALTHY", recoveredSnapshot.liveHealthStatus)
            assertNotNull(recoveredSnapshot.servingPid)
            assertNotEquals(initialPid, recoveredSnapshot.servingPid)
            assertEquals(recoveredSnapshot.servingPid, recoveryResult.servingPid)
            // Recovery moves the generation from 1 to 2, which must also change the cache directory
            // checked below.
            assertEquals(2L, recoveredSnapshot.cacheGeneration)
            assertNotNull(recoveredSnapshot.lastRecoveryDurationMs)
            assertTrue(recoveredSnapshot.lastRecoveryDurationMs!! > 0L)

            // Verify cache path rotations
            val cacheDirGen2 = assertNotNull(supervisor.inspectIsolatedCacheDirForTest("ent-acme"))
            assertNotEquals(cacheDirGen1.toAbsolutePath(), cacheDirGen2.toAbsolutePath())
            assertTrue(cacheDirGen2.fileName.toString().endsWith("kv-cache-gen-2"))
        } finally {
            // Released again in case an assertion failed before the normal release, so call 1 is not
            // left blocked.
            latch.countDown()
            supervisor.close()
            tempRoot.toFile().deleteRecursively()
        }
    }
}
