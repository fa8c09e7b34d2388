package app.host.delivery

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * One caller's place in the checkout queue of a repository. Rows are never removed: a released
 * caller that comes back gets a new row with the next sequence, so FIFO history stays readable.
 */
@Serializable
data class DeliveryCheckoutWaiter(
    val id: String,
    val repository: String,
    val nextSafeAction: String,
    val sequence: Long,
    val phase: String = WAITING,
    val attempts: Int = 0,
    val nextRetryAt: String? = null,
    val nonce: String? = null,
    val leaseExpiresAt: Long? = null,
    val handoff: Map<String, String> = emptyMap(),
    val resumedAt: String? = null,
    val cancelledAt: String? = null,
) {
    /**
     * Only WAITING and OWNED rows take part in queue order. RELEASED and CANCELLED rows are
     * history.
     */
    val active: Boolean get() = phase == WAITING || phase == OWNED

    companion object {
        const val WAITING = "WAITING"
        const val OWNED = "OWNED"
        const val RELEASED = "RELEASED"
        const val CANCELLED = "CANCELLED"
    }
}

@Serializable
data class DeliveryCheckoutQueue(val waiters: List<DeliveryCheckoutWaiter> = emptyList())

/** An operator's signed request to drop a waiting row whose caller is gone; every field binds the exact row. */
@Serializable
data class DeliveryCheckoutCancellationRequest(
    val actionId: String,
    val requestedBy: String,
    val continuationToken: String,
    val continuationTokenSHA256: String,
    val signedDecision: String,
    val signedDecisionSHA256: String,
    val conductorOperationId: String,
    val waitingId: String,
    val waitingSequence: Long,
    val repository: String,
    val nextSafeAction: String,
)

/**
 * Serialises native work on one shared checkout. A caller registers, then probes in FIFO order
 * with bounded backoff; ownership is the store's repository and runner claims, never the age of
 * a row, so a live owner is not stolen and a dead one is taken over once its claim is free.
 * The owner must prove the checkout is unchanged before the mission resumes, exactly once.
 */
class DeliveryCheckoutCoordinator(
    private val store: DeliveryStore,
    private val now: () -> String = ::deliveryNow,
    /**
     * Lets a caller declare an owner this process still holds open as gone (waiter id, nonce);
     * any other recorded owner is judged by whether its store claims are free.
     */
    private val ownerIsClosed: (String, String) -> Boolean = { _, _ -> false },
    private val delayUntilProbe: suspend (Long) -> Unit = { delay(it) },
) {
    // Ids repeat across rows, so the last row with an id is the current one.
    fun register(waiterId: String, repository: String, nextSafeAction: String): DeliveryCheckoutWaiter = store.coordinateCheckout { queue ->
        val existing = queue.waiters.lastOrNull { it.id == waiterId }
        // Registering again while active is idempotent for the same binding and throws for a
        // different one.
        if (existing != null && existing.active) {
            require(existing.repository == repository && existing.nextSafeAction == nextSafeAction) {
                "Waiter $waiterId is already registered with a different binding"
            }
            queue to existing
        } else {
            // A new or inactive caller is queued behind every row ever written.
            val row = DeliveryCheckoutWaiter(waiterId, repository, nextSafeAction, nextSequence(queue))
            queue.copy(waiters = queue.waiters + row) to row
        }
    }

    fun status(waiterId: String): DeliveryCheckoutWaiter =
        store.coordinateCheckout { queue -> queue to requireNotNull(queue.waiters.lastOrNull { it.id == waiterId }) { "Unknown waiter $waiterId" } }

    /** One probe: returns the lease when this caller is first in line, its retry is due and the claims are free. */
    fun tryAcquire(waiterId: String): Lease? = store.coordinateCheckout { queue ->
        var current = queue
        var row = requireNotNull(current.waiters.lastOrNull { it.id == waiterId }) { "Unknown waiter $waiterId" }
        // A released caller is re-queued at the back on its next probe. A cancelled row stays
        // inactive and never acquires.
        if (row.phase == DeliveryCheckoutWaiter.RELEASED) {
            row = DeliveryCheckoutWaiter(row.id, row.repository, row.nextSafeAction, nextSequence(current))
            current = current.copy(waiters = current.waiters + row)
        }
        val at = Instant.parse(now())
        // With no recorded failure, the probe is due at once.
        val due = row.nextRetryAt == null || Instant.parse(row.nextRetryAt!!) <= at
        if (!row.active || !due) return@coordinateCheckout current to null
        val attempt = row.attempts + 1
        // An earlier row blocks only if it is still waiting, or owned under a nonce this process
        // holds open and not declared closed. Any other owner is judged by whether the store
        // claims are free.
        val ahead = current.waiters.any {
            it.repository == row.repository && it.active && it.sequence < row.sequence &&
                (it.phase == DeliveryCheckoutWaiter.WAITING || (it.nonce in openNonces && !ownerIsClosed(it.id, it.nonce.orEmpty())))
        }
        // A row that already owns under a live nonce is not acquired again. The probe counts as
        // failed.
        val liveOwner = row.phase == DeliveryCheckoutWaiter.OWNED && row.nonce in openNonces && !ownerIsClosed(row.id, row.nonce.orEmpty())
        val claims = if (ahead || liveOwner) null else claim(row.repository)
        if (claims == null) {
            // The failure sets the next retry. For example, attempt 1 at t retries at t+60 s, and
            // attempt 4 or later at t+300 s.
            val failed = row.copy(attempts = attempt, nextRetryAt = (at.epochSeconds + backoffSeconds(attempt)).let(Instant::fromEpochSeconds).toString())
            return@coordinateCheckout replace(current, failed) to null
        }
        val owned = row.copy(
            phase = DeliveryCheckoutWaiter.OWNED, attempts = attempt, nextRetryAt = null,
            nonce = UUID.randomUUID().toString(), leaseExpiresAt = at.toEpochMilliseconds() + LEASE_MILLIS,
        )
        // openNonces lives in the companion, so it is shared by every coordinator in the process.
        openNonces.add(owned.nonce!!)
        replace(current, owned) to Lease(owned.id, owned.repository, owned.sequence, owned.nonce, claims)
    }

    /** Probes until acquired, sleeping until the row's next retry between probes. */
    suspend fun await(waiterId: String): Lease {
        while (true) {
            tryAcquire(waiterId)?.let { return it }
            val current = status(waiterId)
            // Without this check, a cancelled row would be probed forever.
            check(current.phase != DeliveryCheckoutWaiter.CANCELLED) { "Waiter $waiterId was cancelled" }
            val retry = current.nextRetryAt?.let(Instant::parse) ?: Instant.parse(now())
            // A retry time already passed gives a zero delay rather than a negative one.
            delayUntilProbe((retry - Instant.parse(now())).inWholeMilliseconds.coerceAtLeast(0))
        }
    }

    /** Records the checkout fingerprint only if two reads agree, so a moving checkout is never handed over. */
    fun verifyHandoff(lease: Lease, snapshot: () -> Map<String, String>) {
        lease.requireHeld(lease.repository)
        val first = snapshot()
        // An empty snapshot is rejected because resume treats an empty handoff as unverified.
        require(first.isNotEmpty() && first == snapshot()) { "Checkout changed while the handoff was verified" }
        update(lease) { it.copy(handoff = first) }
    }

    /** Runs the mission continuation once, after a verified handoff, and then releases the row. */
    suspend fun <T> resume(lease: Lease, block: suspend () -> T): T {
        lease.requireHeld(lease.repository)
        // Early rejection; the update below re-checks the same conditions atomically.
        require(status(lease.waiterId).let { it.sequence == lease.sequence && it.resumedAt == null }) { "Mission already resumed under this lease" }
        val row = update(lease) { row ->
            require(row.handoff.isNotEmpty()) { "Checkout handoff has not been verified" }
            require(row.resumedAt == null) { "Mission already resumed under this lease" }
            row.copy(resumedAt = now())
        }
        // The block runs outside the store. If it throws, the row keeps resumedAt and stays OWNED,
        // so it cannot be resumed again until close() releases it.
        val result = block()
        // Claims and the nonce stay held until the lease itself is closed.
        update(lease) { row.copy(phase = DeliveryCheckoutWaiter.RELEASED) }
        return result
    }

    /** Cancels one abandoned WAITING row after the operator check; owned rows are never cancelled here. */
    fun cancelAbandonedWaiting(request: DeliveryCheckoutCancellationRequest, requireActor: (String) -> Unit): DeliveryCheckoutWaiter {
        requireActor(request.requestedBy)
        require(HEX64.matches(request.continuationTokenSHA256) && HEX64.matches(request.signedDecisionSHA256)) { "Cancellation evidence hashes are invalid" }
        // The waiting id must be prefixed by the conductor operation id, which binds the row to
        // that operation.
        require(request.waitingId.startsWith(request.conductorOperationId + ":")) { "Waiting row does not belong to the conductor operation" }
        return store.coordinateCheckout { queue ->
            val row = queue.waiters.singleOrNull { it.id == request.waitingId && it.sequence == request.waitingSequence }
            require(row != null && row.phase == DeliveryCheckoutWaiter.WAITING && row.repository == request.repository &&
                row.nextSafeAction == request.nextSafeAction) { "Cancellation does not match one waiting row" }
            val cancelled = row.copy(phase = DeliveryCheckoutWaiter.CANCELLED, cancelledAt = now())
            // The evidence is stored under the action id before the cancelled row is returned.
            store.saveArtifact("Artifacts/Coordination/cancellations/${request.actionId}.json",
                deliveryJson.encodeToString(DeliveryCheckoutCancellationRequest.serializer(), request))
            replace(queue, cancelled) to cancelled
        }
    }

    private fun update(lease: Lease, change: (DeliveryCheckoutWaiter) -> DeliveryCheckoutWaiter): DeliveryCheckoutWaiter = store.coordinateCheckout { queue ->
        val row = queue.waiters.single { it.id == lease.waiterId && it.sequence == lease.sequence }
        // This rejects a lease whose row was released, cancelled or re-acquired under another
        // nonce.
        check(row.nonce == lease.nonce && row.phase == DeliveryCheckoutWaiter.OWNED) { "Lease no longer owns waiter ${lease.waiterId}" }
        val next = change(row)
        replace(queue, next) to next
    }

    private fun claim(repository: String): List<AutoCloseable>? {
        val repositoryClaim = store.claimRepository(repository) ?: return null
        // A failed runner claim frees the repository claim, so no half-claim is ever held.
        val runner = store.claimRunner() ?: return null.also { repositoryClaim.close() }
        return listOf(repositoryClaim, runner)
    }

    /** The repository and runner claims of one acquired row; closing releases both and the row. */
    inner class Lease internal constructor(
        val waiterId: String,
        val repository: String,
        val sequence: Long,
        val nonce: String,
        private val claims: List<AutoCloseable>,
    ) : AutoCloseable {
        @Volatile private var closed = false

        fun requireHeld(repository: String) = check(!closed && repository == this.repository) { "Checkout lease for $repository is not held" }

        override fun close() {
            // close() is idempotent. Only the first call releases anything.
            if (closed) return
            closed = true
            store.coordinateCheckout { queue ->
                val row = queue.waiters.singleOrNull { it.id == waiterId && it.sequence == sequence && it.nonce == nonce && it.phase == DeliveryCheckoutWaiter.OWNED }
                (if (row == null) queue else replace(queue, row.copy(phase = DeliveryCheckoutWaiter.RELEASED))) to Unit
            }
            openNonces.remove(nonce)
            claims.forEach { it.close() }
        }
    }

    companion object {
        private const val LEASE_MILLIS = 15 * 60 * 1000L
        private val HEX64 = Regex("[0-9a-f]{64}")
        private val openNonces: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** 60 s, doubling per failed attempt, capped at 300 s. */
        fun backoffSeconds(attempt: Int): Long {
            require(attempt >= 1) { "Attempts start at 1" }
            // The shift is capped at 3 and the result at 300. Attempts 1 to 4 give 60, 120, 240
            // and 300 seconds.
            return minOf(300L, 60L shl minOf(attempt - 1, 3))
        }

        /**
         * One more than the highest sequence over all rows, including history. An empty queue
         * starts at 1.
         */
        private fun nextSequence(queue: DeliveryCheckoutQueue): Long = (queue.waiters.maxOfOrNull { it.sequence } ?: 0L) + 1

        /**
         * Id and sequence together identify exactly one row.
         */
        private fun replace(queue: DeliveryCheckoutQueue, row: DeliveryCheckoutWaiter) =
            queue.copy(waiters = queue.waiters.map { if (it.id == row.id && it.sequence == row.sequence) row else it })
    }
}
