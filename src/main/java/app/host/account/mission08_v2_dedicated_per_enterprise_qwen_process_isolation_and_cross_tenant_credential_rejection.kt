package app.host.account

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.TestScope

/**
 * Provisions two tenants on one supervisor, then checks that processes, ports, bearer keys and
 * cache directories differ and that a key from one tenant never opens the other's completion
 * route.
 */
suspend fun TestScope.mission08_v2_dedicated_per_enterprise_qwen_process_isolation_and_cross_tenant_credential_rejection() {
    val tempRoot = Files.createTempDirectory("m08-qwen-isolation-test-")
    val deterministicBackend = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend()
    
    // Each clock read advances 5 ms from a fixed start, so any timing the supervisor derives
    // repeats exactly from run to run.
    val mockClock = AtomicLong(1000_000_000L)
    val supervisor = EnterpriseQwenProcessSupervisor(
        runtimeBackend = deterministicBackend,
        workspaceRoot = tempRoot,
        monotonicClockNanos = { mockClock.addAndGet(5_000_000L) }
    )

    try {
        val configA = EnterpriseQwenRuntimeConfigSpec(
            tenantId = "ent-alpha",
            modelId = "qwen2.5-1.5b-instruct-q4_k_m",
            deploymentRevision = "2026.11-q4_k_m.1",
            requestedParallelSlots = 4,
            maxQueueDepth = 16
        )
        // Same model and revision as Alpha, so any difference between the two processes can only
        // come from the tenant id.
        val configB = EnterpriseQwenRuntimeConfigSpec(
            tenantId = "ent-bravo",
            modelId = "qwen2.5-1.5b-instruct-q4_k_m",
            deploymentRevision = "2026.11-q4_k_m.1",
            requestedParallelSlots = 4,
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
