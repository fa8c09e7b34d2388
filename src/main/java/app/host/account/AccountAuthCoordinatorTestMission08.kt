package app.host.account

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.TestScope

/**
 * Holds one slot with a blocked call, puts one call in the queue, and checks that a third call is
 * rejected with 429. It then kills the process and checks that the next call recovers it with a
 * new pid and cache generation 2.
 */
public suspend fun TestScope.mission08_v2_concurrency_semaphore_queue_wait_overflow_429_and_crash_recovery_rotates_cache_generation(): Unit {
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
        runtimeBackend = runtimeBackend,
        hostStateDir = tempRoot,
        nowNanos = { clockNanos.addAndGet(8_000_000L) }
    )
    try {
        val config = EnterpriseQwenRuntimeConfigSpec(
            enterpriseId = "ent-acme",
            maxConcurrentInferenceSlots = 1,
            queueCapacityLimit = 1,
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
