/*
 * Exercises DeliveryCheckoutCoordinator and the claims of DeliveryStore against a DeliveryFixture
 * rooted in a JUnit temporary directory. Waiters register per repository, tryAcquire turns a
 * waiting row into an OWNED lease only when the store's repository claim is free and the retry
 * time has come, and closing the lease releases it. Time comes from the mutable clock field, which
 * every coordinator built here reads through its now lambda, so tests advance it to reach retry
 * deadlines. Other tests check persistence across a new DeliveryStore on the same directories,
 * handoff verification before resume, FIFO requeueing and operator cancellation of waiting rows.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Arrays
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Each test builds its own fixture in the fresh temporary directory, so no store state is shared
 * between tests; within a test the clock field is the state shared by all coordinators.
 */
class DeliveryCheckoutCoordinatorTest {
    /**
     * JUnit injects a new directory before each test, which is why the property is lateinit rather
     * than set in the constructor.
     */
    @TempDir
    lateinit var temporary: Path

    private val repository = "ExampleOrg/example-repo"
    /**
     * Advanced with plusSeconds or plusMillis inside tests so that retry deadlines computed by the
     * coordinator are reached deterministically instead of by real waiting.
     */
    private var clock = Instant.parse("2026-10-09T00:00:00Z")

    /**
     * The now lambda reads clock on every call rather than capturing its current value, so
     * coordinators built earlier still see later clock changes.
     */
    private fun coordinator(store: DeliveryStore): DeliveryCheckoutCoordinator = DeliveryCheckoutCoordinator(
        store = store,
        now = { clock.toString() }
    )

    /**
     * Calling this twice with the same id is expected to return the existing row, not a new one,
     * as WAITER_REGISTERED checks.
     */
    private fun register(coordinator: DeliveryCheckoutCoordinator, id: String = "controlled-first"): DeliveryCheckoutWaiter =
        coordinator.register(
            waiterId = id,
            repository = repository,
            nextSafeAction = "RESUME_CONTROLLED_DURABLE_MISSION"
        )

    /**
     * Builds a new but equal map on each call, so two calls compare equal unless a test overrides
     * a key; SAFE_HANDOFF overrides the 40-character head to fake a changed checkout.
     */
    private fun snapshot(): Map<String, String> = mapOf(
        "repository" to repository,
        "repositoryId" to "controlled-repo",
        "worktreeId" to "controlled-worktree",
        "worktree" to "controlled-existing-checkout",
        "head" to "a".repeat(40),
        "branch" to "delivery/controlled-feature",
        "dirtyPathCatalogueHash" to "controlled-unchanged-peer-catalogue",
        "indexSha256" to "controlled-unchanged-index",
        "workingBytesChanged" to "false",
        "additionalWorktreeCreated" to "false"
    )

    @Test
    fun `EARLY_HANDOFF_CLAIM_CLEANUP_IS_IDEMPOTENT_AND_CANNOT_RELEASE_A_LATER_OWNER`() {
        val fixture = DeliveryFixture(temporary)
        val first = checkNotNull(fixture.store.claimItem("controlled-writer-check"))
        // Closing the same claim twice is expected to be a no-op the second time.
        first.close()
        first.close()
        // After the first claim is released, the same item can be claimed again, giving a distinct
        // owner object.
        val next = checkNotNull(fixture.store.claimItem("controlled-writer-check"))
        // Closing the earlier claim again must not release the later owner.
        first.close()
        // The item is still held by next, so a further claim gets null.
        assertNull(fixture.store.claimItem("controlled-writer-check"))
        next.close()
        next.close()
        // After next is closed twice, the item is free again; the new claim is closed at once so
        // nothing stays held.
        checkNotNull(fixture.store.claimItem("controlled-writer-check")).close()
    }

    @Test
    fun `ACTIVE_OWNER_NOT_STOLEN`() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        // Holds the repository claim outside the coordinator for the whole use block.
        val owner = checkNotNull(fixture.store.claimRepository(repository))
        owner.use {
            register(coordinator)
            // The failed attempt leaves the waiter WAITING and must neither take nor disturb the
            // outside claim.
            assertNull(coordinator.tryAcquire("controlled-first"))
            assertNull(fixture.store.claimRepository(repository))
            assertEquals("WAITING", coordinator.status("controlled-first").phase)
        }
        // Once use has closed the owner, the claim is free again.
        assertNotNull(fixture.store.claimRepository(repository)).close()
    }

    @Test
    fun `WAITER_REGISTERED`() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        val first = register(coordinator)
        // Same id and arguments give an equal row, and sequence numbering starts at 1.
        assertEquals(first, register(coordinator))
        assertEquals(1L, first.sequence)
        // The same id with a different nextSafeAction is rejected rather than overwriting the
        // stored row.
        assertFailsWith<IllegalArgumentException> {
            coordinator.register(first.id, repository, "FOREIGN_NEXT_ACTION")
        }
    }

    @Test
    fun `WAIT_STATE_PERSISTED`() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        val first = register(coordinator)
        // A second store over the same operational and boundary directories must read back an
        // equal waiter, so the row lives on disk and not only in memory.
        val restoredStore = DeliveryStore(
            fixture.operational,
            fixture.boundary
        )
        assertEquals(first, coordinator(restoredStore).status(first.id))
        assertTrue(Files.isRegularFile(fixture.operational.resolve("Artifacts/Coordination/native-checkout-waiters.json")))
    }

    @Test
    fun `RESTART_WHILE_WAITING`() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        val owner = fixture.store.claimRepository(repository)
        checkNotNull(owner).use {
            register(coordinator)
            assertNull(coordinator.tryAcquire("controlled-first"))
            val before = coordinator.status("controlled-first")
            // A coordinator over a fresh store must neither acquire nor change the row: its status
            // equals the one seen before the restart.
            val restored = coordinator(DeliveryStore(fixture.operational, fixture.boundary))
            assertNull(restored.tryAcquire("controlled-first"))
            assertEquals(before, restored.status("controlled-first"))
            // The first failed attempt schedules the retry one backoff step, 60 seconds, after the
            // current clock.
            assertEquals(clock.plusSeconds(60).toString(), before.nextRetryAt)
        }
    }

    @Test
    fun `OWNER_RELEASE_DETECTED`() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        val owner = checkNotNull(fixture.store.claimRepository(repository))
        register(coordinator)
        // Fails while owner holds the claim, and schedules the next retry 60 seconds later.
        assertNull(coordinator.tryAcquire("controlled-first"))
        owner.close()
        // Moves the clock to the scheduled retry time, so the next attempt is due.
        clock = clock.plusSeconds(60)
        val lease = checkNotNull(coordinator.tryAcquire("controlled-first"))
        assertEquals("OWNED", coordinator.status(lease.waiterId).phase)
        // While the lease is held, neither the repository nor the runner can be claimed.
        assertNull(fixture.store.claimRepository(repository))
        assertNull(fixture.store.claimRunner())
        // Closing the lease frees both claims again, as the two checks below show.
        lease.close()
        assertNotNull(fixture.store.claimRepository(repository)).close()
        assertNotNull(fixture.store.claimRunner()).close()
    }

    @Test
    fun `SAFE_HANDOFF`() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        register(coordinator)
        val lease = checkNotNull(coordinator.tryAcquire("controlled-first"))
        lease.use {
            // count makes the supplier return head a on the first call and b on later calls, so a
            // verifier that samples the checkout more than once sees a change and must throw.
            var count = 0
            assertFailsWith<IllegalArgumentException> {
                coordinator.verifyHandoff(lease) {
                    count += 1
                    snapshot() + ("head" to if (count == 1) "a".repeat(40) else "b".repeat(40))
                }
            }
            // A failed verification records no handoff; only a stable snapshot is stored.
            assertTrue(coordinator.status(lease.waiterId).handoff.isEmpty())
            coordinator.verifyHandoff(lease, ::snapshot)
            // A verification whose snapshots agree stores that snapshot as the row's handoff.
            assertEquals(snapshot(), coordinator.status(lease.waiterId).handoff)
        }
    }

    @Test
    fun `STALE_OWNER_POLICY`() {
        val fixture = DeliveryFixture(temporary)
        // ownerIsClosed is forced to false, so whether the OWNED row can be taken over is left to
        // the state of the store's repository claim.
        val coordinator = DeliveryCheckoutCoordinator(
            store = fixture.store,
            now = { clock.toString() },
            ownerIsClosed = { _, _ -> false }
        )
        register(coordinator)
        // Rewrites the row through coordinateCheckout into an OWNED row with a lease that never
        // expires, a retry time already past and a foreign nonce.
        fixture.store.coordinateCheckout { current ->
            current.copy(
                waiters = current.waiters.map {
                    it.copy(phase = "OWNED", leaseExpiresAt = Long.MAX_VALUE, nextRetryAt = "1970-01-01T00:00:00Z", nonce = "controlled-closed-owner")
                }
            ) to Unit
        }
        val liveKernelOwner = checkNotNull(fixture.store.claimRepository(repository))
        liveKernelOwner.use {
            // A day later the row is still OWNED and not taken while a live repository claim
            // exists; neither age nor the past retry time overrides that claim.
            clock = clock.plusSeconds(86_400)
            assertNull(coordinator.tryAcquire("controlled-first"))
            assertEquals("OWNED", coordinator.status("controlled-first").phase)
        }
        // With the claim closed and another 60 seconds gone, the row is taken over, and the lease
        // gets a fresh nonce.
        clock = clock.plusSeconds(60)
        checkNotNull(coordinator.tryAcquire("controlled-first")).use {
            assertEquals("OWNED", coordinator.status("controlled-first").phase)
            assertTrue(coordinator.status("controlled-first").nonce != "controlled-closed-owner")
        }
    }

    @Test
    fun dead_owner_row_with_free_claims_does_not_block_the_next_waiter() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        register(coordinator)
        // The first caller's process died while it owned the row; its claims went with it.
        fixture.store.coordinateCheckout { current ->
            current.copy(waiters = current.waiters.map { it.copy(phase = "OWNED", nonce = "controlled-dead-owner") }) to Unit
        }
        // The second waiter gets the lease although the first row still says OWNED, because no
        // store claim backs that row.
        register(coordinator, "controlled-second")
        checkNotNull(coordinator.tryAcquire("controlled-second")).use { assertEquals("controlled-second", it.waiterId) }
    }

    @Test
    fun `UNRELATED_CHANGES_PRESERVED`() {
        val fixture = DeliveryFixture(temporary)
        // A file inside the repository that the coordinator never writes; its bytes are compared
        // after a full acquire, verify and release cycle.
        val peer = fixture.repo.resolve("unrelated-source.txt")
        Files.writeString(peer, "Controlled unrelated source must remain byte-for-byte unchanged.\n")
        val before = Files.readAllBytes(peer)
        val coordinator = coordinator(fixture.store)
        register(coordinator)
        checkNotNull(coordinator.tryAcquire("controlled-first")).use {
            coordinator.verifyHandoff(it, ::snapshot)
        }
        assertTrue(Arrays.equals(before, Files.readAllBytes(peer)))
    }

    @Test
    fun `MISSION_AUTO_RESUMES_AFTER_HANDOFF`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        // A saved run whose stored form must come back unchanged after the resume below.
        val original = fixture.run()
        fixture.store.saveRun(original)
        val coordinator = coordinator(fixture.store)
        register(coordinator)
        var resumed = 0
        checkNotNull(coordinator.tryAcquire("controlled-first")).use { lease ->
            assertFailsWith<IllegalArgumentException> {
                // resume before verifyHandoff is rejected and its block never runs.
                coordinator.resume(lease) { error("Unverified mission must not run") }
            }
            coordinator.verifyHandoff(lease, ::snapshot)
            // After verification, resume runs the block while the lease still holds the repository
            // and returns the block's value.
            assertEquals("controlled-continuation", coordinator.resume(lease) {
                resumed += 1
                lease.requireHeld(repository)
                "controlled-continuation"
            })
            // A second resume on the same lease is refused, so the block runs once in total.
            assertFailsWith<IllegalArgumentException> {
                coordinator.resume(lease) { resumed += 1 }
            }
        }
        assertEquals(1, resumed)
        assertEquals(original, fixture.store.read().runs.single())
        // resume records resumedAt from the clock, and once use closes the lease the row ends
        // RELEASED.
        assertEquals(clock.toString(), coordinator.status("controlled-first").resumedAt)
        assertEquals("RELEASED", coordinator.status("controlled-first").phase)
    }

    @Test
    fun release_triggers_next_fifo_waiter_and_closed_lease_cannot_resume() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        register(coordinator); register(coordinator, "controlled-second")
        // The second waiter cannot go first while an earlier sequence is still waiting, keeping
        // FIFO order.
        assertNull(coordinator.tryAcquire("controlled-second"))
        val first = checkNotNull(coordinator.tryAcquire("controlled-first"))
        first.close()
        // A closed lease no longer holds the repository; the next waiter is retried after the backoff.
        assertFailsWith<IllegalStateException> { first.requireHeld(repository) }
        // Advancing by one backoff step lets the second waiter's retry become due.
        clock = clock.plusSeconds(60)
        val lease1 = checkNotNull(coordinator.tryAcquire("controlled-second"))
        lease1.close()
    }

    @Test
    fun live_owner_is_not_recovered_by_age() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        register(coordinator)
        val first = checkNotNull(coordinator.tryAcquire("controlled-first"))
        // A day later the first lease is still open, so the second waiter fails and the owner row
        // stays OWNED; age alone does not recover a live owner.
        register(coordinator, "controlled-second"); clock = clock.plusSeconds(86_400)
        assertNull(coordinator.tryAcquire("controlled-second"))
        assertEquals("OWNED", coordinator.status("controlled-first").phase)
        first.close()
    }

    @Test
    fun equivalent_waiter_requeues_after_release_without_losing_fifo_history() {
        val fixture = DeliveryFixture(temporary)
        val firstCaller = coordinator(fixture.store)
        // A separate store instance on the same directories acts as a second caller sharing the
        // on-disk queue.
        val secondCaller = coordinator(
            DeliveryStore(fixture.operational, fixture.boundary)
        )
        val registered = register(firstCaller)
        // Both callers get the same row for the same id.
        assertEquals(registered, register(secondCaller))
        val owner1 = checkNotNull(firstCaller.tryAcquire(registered.id))
        register(firstCaller, "controlled-other")
        // The id's own row is OWNED by the first caller, so the second caller cannot open a second
        // lease for it.
        assertNull(secondCaller.tryAcquire(registered.id))

        owner1.close()
        clock = clock.plusSeconds(60)
        // After the release and the backoff, the id is requeued as sequence 3 behind
        // controlled-other at sequence 2, so this attempt fails.
        assertNull(secondCaller.tryAcquire(registered.id))
        assertEquals(3L, secondCaller.status(registered.id).sequence)

        // controlled-other is now the head, so it acquires and holds the repository claim.
        val owner2 = checkNotNull(firstCaller.tryAcquire("controlled-other"))
        owner2.use {
            assertNull(fixture.store.claimRepository(repository))
            assertNull(secondCaller.tryAcquire(registered.id))
        }
        clock = clock.plusSeconds(60)
        // Another 60 seconds after owner2 releases, sequence 3 is the head and acquires with a
        // nonce different from the first lease.
        val lease = checkNotNull(secondCaller.tryAcquire(registered.id))
        lease.use {
            assertEquals(3L, lease.sequence)
            assertTrue(lease.nonce != owner1.nonce)
        }

        // Returning the queue unchanged makes this a read: three rows with sequences 1, 2 and 3,
        // all RELEASED, and no run records were created.
        val history = fixture.store.coordinateCheckout { queue -> queue to queue.waiters }
        assertEquals(listOf(1L, 2L, 3L), history.map { it.sequence })
        assertTrue(history.all { it.phase == "RELEASED" })
        assertTrue(fixture.store.read().runs.isEmpty())
    }

    @Test
    fun equivalent_awaiting_caller_resumes_after_shared_owner_release() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val firstCaller = coordinator(fixture.store)
        val registered = register(firstCaller)
        val owner1 = checkNotNull(firstCaller.tryAcquire(registered.id))
        var sleeps = 0
        // The delay hook replaces real sleeping: it checks the wait length, advances the clock by
        // it and closes owner1, so the next probe finds the repository free.
        val secondCaller = DeliveryCheckoutCoordinator(
            store = fixture.store,
            now = { clock.toString() },
            delayUntilProbe = { milliseconds ->
                // The owner releases while the second caller sleeps before its next probe.
                assertEquals(120_000L, milliseconds)
                sleeps += 1
                clock = clock.plusMillis(milliseconds)
                owner1.close()
            }
        )
        // Both callers see the same shared waiter row.
        assertEquals(firstCaller.status(registered.id), register(secondCaller))
        // await probes, sleeps once through the hook, then acquires; the requeued row has sequence
        // 2, after the first caller's row 1.
        val lease = secondCaller.await(registered.id)
        lease.use {
            assertEquals(2L, lease.sequence)
            assertTrue(lease.nonce != owner1.nonce)
            assertNull(fixture.store.claimRepository(repository))
        }
        // Exactly one sleep shows that await acquired on the first probe after the release.
        assertEquals(1, sleeps)
        assertTrue(fixture.store.read().runs.isEmpty())
    }

    @Test
    fun retry_backoff_is_exact_and_bounded() {
        // Doubles from 60 seconds per attempt and caps at 300: 60, 120, 240, then 480 is clamped
        // to 300 and stays there.
        val expected = listOf(60L, 120L, 240L, 300L, 300L, 300L)
        assertEquals(expected, (1..6).map(DeliveryCheckoutCoordinator::backoffSeconds))
        // Attempt 0 is rejected, so attempts count from 1.
        assertFailsWith<IllegalArgumentException> { DeliveryCheckoutCoordinator.backoffSeconds(0) }
    }

    @Test
    fun abandoned_waiting_can_be_cancelled_without_touching_owned_waiters() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        val operationId = "conductor-operation-real-until-idle-20261012-dd0739df-selected"
        register(coordinator, "active-owned")
        val owned = checkNotNull(coordinator.tryAcquire("active-owned"))
        val waiting = coordinator.register(
            waiterId = "$operationId:authorise",
            repository = repository,
            nextSafeAction = "CONTINUE_EXACT_ISOLATED_CONDUCTOR_OPERATION"
        )

        // The request binds the cancellation to the waiting row's exact id, sequence, repository
        // and next action; the trailing lambda is the actor check and receives requestedBy.
        val cancelled = coordinator.cancelAbandonedWaiting(
            DeliveryCheckoutCancellationRequest(
                actionId = "controlled-cancel-55",
                requestedBy = "operator",
                continuationToken = "Artifacts/Authority/a.txt",
                continuationTokenSHA256 = "a".repeat(64),
                signedDecision = "Artifacts/ConductorOperation/continue.json",
                signedDecisionSHA256 = "b".repeat(64),
                conductorOperationId = operationId,
                waitingId = waiting.id,
                waitingSequence = waiting.sequence,
                repository = waiting.repository,
                nextSafeAction = waiting.nextSafeAction
            )
        ) { actor -> assertEquals("operator", actor) }

        assertEquals("CANCELLED", cancelled.phase)
        assertTrue(cancelled.cancelledAt != null)
        // Cancelling the waiting row leaves the separately OWNED row untouched.
        assertEquals("OWNED", coordinator.status("active-owned").phase)
        owned.close()
    }

    @Test
    fun cancellation_refuses_wrong_actor_owned_rows_and_changed_waiting_binding() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        val operationId = "conductor-operation-real-until-idle-20261012-dd0739df-selected"
        val waiting = coordinator.register(
            waiterId = "$operationId:authorise",
            repository = repository,
            nextSafeAction = "CONTINUE_EXACT_ISOLATED_CONDUCTOR_OPERATION"
        )
        val request = DeliveryCheckoutCancellationRequest(
            actionId = "controlled-cancel-56",
            requestedBy = "operator",
            continuationToken = "Artifacts/Authority/a.txt",
            continuationTokenSHA256 = "a".repeat(64),
            signedDecision = "Artifacts/ConductorOperation/continue.json",
            signedDecisionSHA256 = "b".repeat(64),
            conductorOperationId = operationId,
            waitingId = waiting.id,
            waitingSequence = waiting.sequence,
            repository = waiting.repository,
            nextSafeAction = waiting.nextSafeAction
        )
        // An actor check that throws aborts the cancellation.
        assertFailsWith<IllegalArgumentException> {
            coordinator.cancelAbandonedWaiting(request) { throw IllegalArgumentException("wrong actor") }
        }
        assertFailsWith<IllegalArgumentException> {
            // A request whose nextSafeAction no longer matches the row is refused.
            coordinator.cancelAbandonedWaiting(request.copy(nextSafeAction = "OTHER")) { }
        }
        // The unchanged request succeeds once the actor check returns normally.
        coordinator.cancelAbandonedWaiting(request) { }
        // An OWNED waiter cannot be cancelled through the waiting-row cancellation.
        register(coordinator, "owned-first")
        val owned = checkNotNull(coordinator.tryAcquire("owned-first"))
        val ownedWaiter = coordinator.status("owned-first")
        // The request rebound to the owned row's id, sequence and next action still fails, because
        // that row is OWNED rather than waiting.
        assertFailsWith<IllegalArgumentException> {
            coordinator.cancelAbandonedWaiting(
                request.copy(
                    waitingId = ownedWaiter.id,
                    waitingSequence = ownedWaiter.sequence,
                    nextSafeAction = ownedWaiter.nextSafeAction
                )
            ) { }
        }
        owned.close()
    }

    @Test
    fun cancelled_head_does_not_block_next_waiter_recovery() {
        val fixture = DeliveryFixture(temporary)
        val coordinator = coordinator(fixture.store)
        val operationId = "conductor-operation-real-until-idle-20261012-dd0739df-selected"
        val first = coordinator.register(
            waiterId = "$operationId:authorise",
            repository = repository,
            nextSafeAction = "CONTINUE_EXACT_ISOLATED_CONDUCTOR_OPERATION"
        )
        register(coordinator, "next")
        // Cancels the head row, sequence 1, leaving next as the only waiting row.
        coordinator.cancelAbandonedWaiting(
            DeliveryCheckoutCancellationRequest(
                actionId = "controlled-cancel-57",
                requestedBy = "operator",
                continuationToken = "Artifacts/Authority/a.txt",
                continuationTokenSHA256 = "a".repeat(64),
                signedDecision = "Artifacts/ConductorOperation/continue.json",
                signedDecisionSHA256 = "b".repeat(64),
                conductorOperationId = operationId,
                waitingId = first.id,
                waitingSequence = first.sequence,
                repository = first.repository,
                nextSafeAction = first.nextSafeAction
            )
        ) { }

        // With the head CANCELLED, next acquires without any clock advance, so a cancelled row
        // neither blocks FIFO order nor imposes backoff.
        checkNotNull(coordinator.tryAcquire("next")).use { lease ->
            assertEquals("next", lease.waiterId)
        }
    }
}
