package app.host.delivery

import app.host.persistence.ScopeClaimRepository
import app.host.persistence.WorktreeRepository
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.ScopeClaimStatusDto
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** A point in a serialized writer's run that its owner observes: the release of a turn is stored, its grant not yet closed. */
enum class DeliveryWriterCheckpoint { RELEASE_COMMITTED }

/** Where a plan's writers stand: every grant issued so far, in turn order. */
@Serializable
data class DeliveryWriterProgress(val planId: String, val planHash: String, val grants: List<DeliveryWriterGrant>)

/** A turn's release: the commit its writer hands on, on which all of the turn's checks passed. */
@Serializable
data class DeliveryWriterRelease(
    val planId: String,
    val grantId: String,
    val sourceCommit: String,
    val checkRefs: List<String>,
    val releasedAt: String,
)

/**
 * Runs the turns of a [DeliveryWriterPlan] one after another in its one worktree. Each turn gets a
 * grant: the repository claim and the worktree's registration pass to the turn's session, at the
 * head the previous turn released (the plan's starting commit for the first). The turn's writer
 * commits, its checks are measured on that commit ([check]) and [release] hands the worktree on.
 * Everything is kept under the plan's coordination folder, so a new instance (after a stopped
 * program) continues where the last one stood: a stored release whose grant was not closed is
 * closed, and the next turn is granted.
 */
class DeliverySerializedWriters(
    private val store: DeliveryStore,
    private val claims: ScopeClaimRepository,
    private val registrations: WorktreeRepository,
    private val shell: ShellExecutionBoundary,
    private val checkpoint: (DeliveryWriterCheckpoint) -> Unit = {},
) {
    /**
     * Grants the plan's turns in order and returns when the last one is released; between a grant
     * and its release it waits (cancellable) for the turn's writer.
     */
    suspend fun run(plan: DeliveryWriterPlan): DeliveryWriterProgress {
        var progress = status(plan) ?: DeliveryWriterProgress(plan.id, planHash(plan), emptyList()).also { save(plan, it) }
        // A stored progress belongs to the exact plan it was started with. Any change to the
        // plan's serialized form changes its hash and stops the run here, so two plans are never
        // mixed.
        require(progress.planHash == planHash(plan)) { "Plan ${plan.id} changed since its writers started" }
        while (true) {
            val current = progress.grants.lastOrNull()
            if (current != null && current.releasedAt == null) {
                val release = awaitRelease(plan, current)
                // Observed after the release is stored and before the grant is closed. A stop here
                // leaves the grant open with its release on disk; the next run reads that same
                // release and closes the grant, granting nothing twice.
                checkpoint(DeliveryWriterCheckpoint.RELEASE_COMMITTED)
                progress = progress.copy(grants = progress.grants.dropLast(1) +
                    current.copy(releasedAt = release.releasedAt, endingCommit = release.sourceCommit))
                save(plan, progress)
            }
            if (progress.grants.size == plan.turns.size) return progress
            // The grant's claim and registration are taken before progress is saved. If the
            // program stops in between, grant() on restart finds the claim by its id and reuses
            // it.
            progress = progress.copy(grants = progress.grants + grant(plan, progress.grants))
            save(plan, progress)
        }
    }

    /** The plan's progress, or null before its writers started. */
    fun status(plan: DeliveryWriterPlan): DeliveryWriterProgress? =
        progressRef(plan).takeIf(store::artifactExists)?.let { deliveryJson.decodeFromString(DeliveryWriterProgress.serializer(), store.readArtifact(it)) }

    /** Runs check [index] of the open turn on the worktree's current commit and stores its receipt. */
    fun check(plan: DeliveryWriterPlan, index: Int): DeliveryWriterCheckReceipt {
        val grant = openGrant(plan)
        // Split on single spaces with no quoting: "gradle  test" gives ["gradle", "test"], and no
        // argument can contain a space.
        val command = grant.turn.checks[index].split(' ').filter { it.isNotEmpty() }
        val worktree = File(grant.repoRoot)
        val head = git(worktree, "rev-parse", "HEAD")
        val startedAt = deliveryNow()
        val started = System.nanoTime()
        // A check that cannot start throws and stores nothing. One that starts and exits non-zero
        // still stores a receipt with passed false.
        val output = when (val result = shell.run(worktree, command)) {
            is ShellExecutionBoundary.Result.Ok -> result.value
            is ShellExecutionBoundary.Result.Failure -> throw IllegalStateException("Check ${grant.turn.checks[index]} could not run: ${result.message}")
        }
        // Stdout then stderr, not interleaved; the receipt's hash is over exactly this text.
        val log = "${output.stdout.orEmpty()}${output.stderr.orEmpty()}"
        val outputRef = "${turnDirectory(plan, grant)}/check-$index.log"
        store.saveArtifact(outputRef, log)
        val receipt = DeliveryWriterCheckReceipt(
            grant.id, 0, head, git(worktree, "rev-parse", "HEAD^{tree}"), output.exitCode,
            (System.nanoTime() - started) / 1_000_000, outputRef, deliveryHash(log), startedAt, deliveryNow(), output.exitCode == 0,
        )
        // Log and receipt are overwritten on each run of the same check, so only the latest run
        // counts for the release.
        store.saveArtifact(checkRef(plan, grant, index), deliveryJson.encodeToString(DeliveryWriterCheckReceipt.serializer(), receipt))
        return receipt
    }

    /**
     * Releases the open turn at the worktree's current commit, once every check of the turn passed
     * on exactly that commit: the turn's claim is freed and the worktree's registration moves to the
     * release commit. The release is stored before the grant is closed by [run].
     */
    fun release(plan: DeliveryWriterPlan): DeliveryWriterRelease {
        val grant = openGrant(plan)
        // A repeated release returns the stored one unchanged, without checking or freeing claims
        // again.
        releaseRef(plan, grant).takeIf(store::artifactExists)?.let { return readRelease(it) }
        val worktree = File(grant.repoRoot)
        val head = git(worktree, "rev-parse", "HEAD")
        val checkRefs = grant.turn.checks.indices.map { index ->
            val ref = checkRef(plan, grant, index)
            kotlin.check(store.artifactExists(ref)) { "Check $index of ${grant.id} has not run" }
            val receipt = deliveryJson.decodeFromString(DeliveryWriterCheckReceipt.serializer(), store.readArtifact(ref))
            // Only receipts measured on the current HEAD count. A commit made after a check means
            // that check must run again.
            kotlin.check(receipt.passed && receipt.sourceCommit == head) { "Check $index of ${grant.id} did not pass on $head" }
            ref
        }
        // Claims and registration change before the release is stored, and the stored release is
        // what run() waits for. A stop in between leaves no release, and a repeated call finds no
        // active claims left to free.
        grantClaims(plan, grant.id).forEach { claims.updateStatus(it.id, ScopeClaimStatusDto.RELEASED) }
        registrations.recordIdentity(plan.worktreeId, git(worktree, "rev-parse", "--abbrev-ref", "HEAD"), head, plan.startingCommit)
        val release = DeliveryWriterRelease(plan.id, grant.id, head, checkRefs, deliveryNow())
        store.saveArtifact(releaseRef(plan, grant), deliveryJson.encodeToString(DeliveryWriterRelease.serializer(), release))
        return release
    }

    /** The turn granted and not yet closed. */
    internal fun openGrant(plan: DeliveryWriterPlan): DeliveryWriterGrant =
        status(plan)?.grants?.lastOrNull()?.takeIf { it.releasedAt == null } ?: throw IllegalStateException("Plan ${plan.id} has no open writer turn")

    /** Moves the open turn's claim and the worktree's registration to [sessionId] (a handed-off writer). */
    internal fun transfer(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant, sessionId: String): String {
        // The old claims are freed before the new one is taken under the same grant id, so only
        // the receiving session's claim stays active for the grant.
        grantClaims(plan, grant.id).forEach { claims.updateStatus(it.id, ScopeClaimStatusDto.RELEASED) }
        registrations.assignSession(plan.worktreeId, sessionId)
        return claim(plan, grant.id, grant.turn, sessionId)
    }

    private fun grant(plan: DeliveryWriterPlan, issued: List<DeliveryWriterGrant>): DeliveryWriterGrant {
        val index = issued.size
        val turn = plan.turns[index]
        // Every earlier grant is closed when this runs, so the last one carries an ending commit.
        val head = issued.lastOrNull()?.let { checkNotNull(it.endingCommit) } ?: plan.startingCommit
        val registration = checkNotNull(registrations.find(plan.worktreeId)) { "Worktree ${plan.worktreeId} is not registered" }
        val worktree = File(registration.canonicalPath)
        val actual = git(worktree, "rev-parse", "HEAD")
        // The worktree must sit at the commit the previous turn released, or at the plan's start,
        // so a turn never begins on commits nobody checked.
        kotlin.check(actual == head) { "Worktree ${plan.worktreeId} is at $actual, not at $head" }
        // Grant ids are deterministic: plan "p" and its third turn give "p:2". That is how a
        // restarted run finds the active claim it took before.
        val id = "${plan.id}:$index"
        val claimId = grantClaims(plan, id).firstOrNull()?.id ?: claim(plan, id, turn, turn.sessionId)
        registrations.assignSession(plan.worktreeId, turn.sessionId)
        registrations.recordIdentity(plan.worktreeId, registration.branch, head, plan.startingCommit)
        return DeliveryWriterGrant(id, index, turn, registration.canonicalPath, head, claimId, emptyMap(), emptyMap(), issued.map { it.id }, deliveryNow())
    }

    /** The active claims a turn's grant holds (a claim is taken under the grant's id). */
    private fun grantClaims(plan: DeliveryWriterPlan, grantId: String) = claims.activeForWorktree(plan.worktreeId).filter { it.agentRunId == grantId }

    private fun claim(plan: DeliveryWriterPlan, grantId: String, turn: DeliveryWriterTurn, sessionId: String): String =
        claims.insert(
            CreateScopeClaimRequest(grantId, sessionId, plan.repositoryId, plan.worktreeId, ClaimTypeDto.FILE, ClaimModeDto.EXCLUSIVE_WRITE,
                turn.allowedPaths.joinToString(","), "Serialized writer turn of ${turn.itemId} in plan ${plan.id}"),
            ScopeClaimStatusDto.ACTIVE, null,
        )

    private suspend fun awaitRelease(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant): DeliveryWriterRelease {
        val ref = releaseRef(plan, grant)
        // Polls every 20 ms with no time limit; delay makes the wait cancellable.
        while (!store.artifactExists(ref)) delay(POLL_MS)
        return readRelease(ref)
    }

    private fun readRelease(ref: String) = deliveryJson.decodeFromString(DeliveryWriterRelease.serializer(), store.readArtifact(ref))

    private fun save(plan: DeliveryWriterPlan, progress: DeliveryWriterProgress) {
        store.saveArtifact(progressRef(plan), deliveryJson.encodeToString(DeliveryWriterProgress.serializer(), progress))
    }

    private fun git(worktree: File, vararg args: String): String {
        val result = shell.runGit(worktree, *args)
        // Any git failure or non-zero exit throws. Output is trimmed so commit ids compare as
        // plain strings.
        kotlin.check(result is ShellExecutionBoundary.Result.Ok && result.value.exitCode == 0) { "git ${args.joinToString(" ")} failed in $worktree" }
        return result.value.stdout.orEmpty().trim()
    }

    companion object {
        private const val POLL_MS = 20L

        fun planHash(plan: DeliveryWriterPlan): String = deliveryHash(deliveryJson.encodeToString(DeliveryWriterPlan.serializer(), plan))

        /** The plan's coordination folder. */
        fun directory(plan: DeliveryWriterPlan): String = DeliverySerializedWritersPaths.ROOT + plan.id

        private fun progressRef(plan: DeliveryWriterPlan) = "${directory(plan)}/progress.json"
        private fun turnDirectory(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant) = "${directory(plan)}/turn-${grant.turnIndex}"
        private fun checkRef(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant, index: Int) = "${turnDirectory(plan, grant)}/check-$index.json"
        private fun releaseRef(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant) = "${turnDirectory(plan, grant)}/release.json"
    }
}

/** A request to hand the open turn of a plan from the session holding it to another session of the same writer. */
@Serializable
data class DeliveryWriterHandoffRequest(
    val planId: String,
    val planHash: String,
    val grantId: String,
    val fromSessionId: String,
    val toSessionId: String,
    val requestedAt: String,
)

/** The receiving side's loopback port, published once it listens. */
@Serializable
data class DeliveryWriterHandoffReady(val requestSha256: String, val port: Int, val readyAt: String)

/** A completed handoff: the request it answered and the claim the receiving session now holds. */
@Serializable
data class DeliveryWriterHandoffReceipt(
    val planId: String,
    val grantId: String,
    val requestSha256: String,
    val fromSessionId: String,
    val toSessionId: String,
    val claimId: String,
    val receivedAt: String,
)

/**
 * Hands a plan's open turn to another session over a loopback socket. The receiving side
 * ([receive]) listens and publishes its port; the holder ([acknowledgeConnection]) connects and
 * sends the exact request it agrees to, as one length-prefixed frame. Only a frame equal to the
 * stored request moves the claim and the registration; anything else ends the receive and
 * changes nothing.
 */
class DeliveryWriterHandoff(
    private val writers: DeliverySerializedWriters,
    private val store: DeliveryStore,
) {
    /** Waits for the holder's acknowledgement of the request stored at [ref] and takes the turn over. */
    suspend fun receive(plan: DeliveryWriterPlan, ref: String): DeliveryWriterHandoffReceipt = withContext(Dispatchers.IO) {
        val text = store.readArtifact(ref)
        val request = deliveryJson.decodeFromString(DeliveryWriterHandoffRequest.serializer(), text)
        val grant = requireCurrent(plan, request)
        // Port 0 picks a free port, with a backlog of 1 and on loopback only. The port is known
        // only through the ready file.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = POLL_MS
            // The ready file is written only once the socket listens, so a holder that sees it can
            // connect.
            store.saveArtifact(readyRef(plan, request),
                deliveryJson.encodeToString(DeliveryWriterHandoffReady.serializer(), DeliveryWriterHandoffReady(deliveryHash(text), server.localPort, deliveryNow())))
            var socket: Socket? = null
            while (socket == null) {
                ensureActive()
                // accept() gives up every 100 ms, so ensureActive can end the wait once the
                // coroutine is cancelled.
                socket = try { server.accept() } catch (_: SocketTimeoutException) { null }
            }
            socket.use {
                it.soTimeout = READ_TIMEOUT_MS
                val frame = readFrame(DataInputStream(it.getInputStream()))
                // A frame that differs from the stored request in any byte throws before transfer,
                // leaving claim and registration as they were.
                require(frame == text) { "The acknowledgement is not the stored handoff request" }
                val receipt = DeliveryWriterHandoffReceipt(plan.id, grant.id, deliveryHash(text), request.fromSessionId, request.toSessionId,
                    writers.transfer(plan, grant, request.toSessionId), deliveryNow())
                val encoded = deliveryJson.encodeToString(DeliveryWriterHandoffReceipt.serializer(), receipt)
                // The receipt is stored before it is sent back, so the handoff stands even if the
                // holder never reads the reply; receipt() reports it.
                store.saveArtifact(receiptRef(plan), encoded)
                writeFrame(DataOutputStream(it.getOutputStream()), encoded)
                receipt
            }
        }
    }

    /** The holder's side: agrees to the request stored at [ref] once its receiver listens, and returns the receiver's receipt. */
    suspend fun acknowledgeConnection(plan: DeliveryWriterPlan, ref: String): DeliveryWriterHandoffReceipt = withContext(Dispatchers.IO) {
        val text = store.readArtifact(ref)
        val request = deliveryJson.decodeFromString(DeliveryWriterHandoffRequest.serializer(), text)
        requireCurrent(plan, request)
        while (!store.artifactExists(readyRef(plan, request))) delay(POLL_MS.toLong())
        val ready = deliveryJson.decodeFromString(DeliveryWriterHandoffReady.serializer(), store.readArtifact(readyRef(plan, request)))
        // The ready file must be for these exact stored bytes. Its path comes from a re-encoded
        // request, so two texts that decode alike share a path and are told apart here.
        require(ready.requestSha256 == deliveryHash(text)) { "The receiver is ready for another request" }
        Socket(InetAddress.getLoopbackAddress(), ready.port).use { socket ->
            socket.soTimeout = READ_TIMEOUT_MS
            writeFrame(DataOutputStream(socket.getOutputStream()), text)
            deliveryJson.decodeFromString(DeliveryWriterHandoffReceipt.serializer(), readFrame(DataInputStream(socket.getInputStream())))
        }
    }

    /** The plan's last completed handoff, or null when none completed. */
    fun receipt(plan: DeliveryWriterPlan): DeliveryWriterHandoffReceipt? =
        receiptRef(plan).takeIf(store::artifactExists)?.let { deliveryJson.decodeFromString(DeliveryWriterHandoffReceipt.serializer(), store.readArtifact(it)) }

    private fun requireCurrent(plan: DeliveryWriterPlan, request: DeliveryWriterHandoffRequest): DeliveryWriterGrant {
        val grant = writers.openGrant(plan)
        require(request.planId == plan.id && request.planHash == DeliverySerializedWriters.planHash(plan) && request.grantId == grant.id) {
            "The handoff request is for another plan or turn"
        }
        // The sender must be the session the plan names for the turn, and the target must be a
        // different session.
        require(request.fromSessionId == grant.turn.sessionId && request.toSessionId != request.fromSessionId) { "The handoff request does not come from the turn's session" }
        return grant
    }

    companion object {
        /** The largest frame either side accepts. */
        const val MAX_FRAME_BYTES = 2_000_000
        /**
         * An Int because it is passed to soTimeout; delay needs toLong.
         */
        private const val POLL_MS = 100
        private const val READ_TIMEOUT_MS = 10_000

        /**
         * Keyed by the first 24 hex characters of the re-encoded request's hash, so each distinct
         * request gets its own ready file.
         */
        fun readyRef(plan: DeliveryWriterPlan, request: DeliveryWriterHandoffRequest): String =
            "${DeliverySerializedWriters.directory(plan)}/handoff/${deliveryHash(deliveryJson.encodeToString(DeliveryWriterHandoffRequest.serializer(), request)).take(24)}/ready.json"

        /**
         * One receipt per plan, replaced by each completed handoff.
         */
        private fun receiptRef(plan: DeliveryWriterPlan) = "${DeliverySerializedWriters.directory(plan)}/handoff/receipt.json"

        private fun readFrame(input: DataInputStream): String {
            // A four-byte big-endian length, then that many UTF-8 bytes. A length of zero, a
            // negative length or one over 2_000_000 is refused before anything is allocated.
            val length = input.readInt()
            require(length in 1..MAX_FRAME_BYTES) { "A handoff frame of $length bytes is refused" }
            // readFully blocks until every byte arrives, bounded by the socket's 10 s read
            // timeout.
            return ByteArray(length).also(input::readFully).toString(Charsets.UTF_8)
        }

        private fun writeFrame(output: DataOutputStream, text: String) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            require(bytes.size in 1..MAX_FRAME_BYTES) { "A handoff frame of ${bytes.size} bytes is refused" }
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }
    }
}
