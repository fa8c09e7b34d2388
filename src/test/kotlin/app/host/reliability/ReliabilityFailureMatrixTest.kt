/*
 * Exercises host failure paths against a real SQLite-backed Database file in a fresh temporary
 * directory, plus an in-memory AttachmentTransferAssembler for the transfer cases. The database
 * tests build repositories and services on the shared `db` field, seed a workspace, user and
 * agent, then drive a conversation, run, approval or search index into a damaged or half-finished
 * state. The crash and migration tests close the file and reopen it, reassigning `db` so later
 * code and cleanup use the newest handle. FailingAdapter is the model adapter for every runtime
 * here, so any model call throws.
 */
package app.host.reliability

import app.host.agent.AgentResponseRuntime
import app.host.conversation.ConversationService
import app.host.model.ModelAdapter
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AgentRunRepository
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.remote.ops.AttachmentTransferAssembler
import app.host.search.SearchIndexService
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.AttachmentChunkDto
import app.shared.contracts.http.AttachmentTransferMetaDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.PostMessageRequest
import app.shared.domain.ModelProvider
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Reliability Failure Matrix tests.
 *
 * Each test targets a distinct failure surface and proves the host degrades
 * gracefully (honest status, idempotent recovery, durable persistence, repair
 * tooling) without fake success and without corrupting user data.
 *
 * Matrix targets:
 *  1. Provider outage → honest FAILED run, no fake output.
 *  2. Corrupt FTS index → integrity-check detects drift; rebuild restores it
 *     from source tables without losing any source rows.
 *  3. Interrupted attachment transfer → partial assembler state + missing chunks;
 *     resume completes and digest validates.
 *  4. Digest-mismatch on corrupted transfer → rejected, no bytes accepted.
 *  5. Interrupted agent runs → recovered once as INTERRUPTED, idempotent.
 *  6. Approval decision durability across crash → decision survives restart.
 *  7. Migration interruption → re-running migrations is idempotent (no
 *     duplicate schema, no duplicate data).
 *  8. Conflicting re-announce with different digest → rejected.
 */
class ReliabilityFailureMatrixTest {

    /**
     * The same id is seeded as the user row and returned by every service's allowedUserId and
     * currentUserId lambda, so posted messages and approvals are attributed to an allowed user.
     */
    private val userId = "user-local"
    /**
     * JUnit Jupiter builds a new instance of the class for each test method by default, so each
     * test gets its own directory and database file.
     */
    private var tempDir = createTempDir(prefix = "colter-fm-test")
    /**
     * Declared var because the crash and migration tests close this handle and assign a reopened
     * one; cleanup then closes whichever handle is current.
     */
    private var db = Database.open("${tempDir.absolutePath}/app.db")

    /**
     * Runs after every test, whether it passed or failed, so no database file or directory is left
     * behind.
     */
    @AfterEach
    fun cleanup() {
        // runCatching swallows any exception from close, so deleting the directory on the next
        // line still happens.
        runCatching { db.close() }
        tempDir.deleteRecursively()
    }

    /**
     * The workspace id "ws-local" is the one seedAgent writes into agent_definition, so this must
     * run before seedAgent and before any conversation is created.
     */
    private fun seedWorkspaceAndUser(repo: ConversationRepository) {
        repo.ensureWorkspace("ws-local", "Local Workspace", "/tmp")
        repo.ensureUser(userId, "Robin")
    }

    /**
     * Writes the agent row with raw SQL instead of going through a repository. INSERT OR IGNORE
     * makes a second call with the same id a no-op. The display name drops the "agent-" prefix and
     * uppercases the first character, so "agent-fm-rec" becomes "Fm-rec", which matches the
     * agentName used in the interrupted-run test.
     */
    private fun seedAgent(id: String) {
        // One timestamp serves both created_at and updated_at, so a freshly seeded agent has never
        // been updated.
        val now = Clock.System.now().toString()
        // The parameter indexes below follow the eleven-column list in order; adding a column
        // means renumbering every later setter.
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO agent_definition(id, workspace_id, name, avatar_color, role, " +
                    "persona, default_model_id, is_local, presence, created_at, updated_at) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, "ws-local"); ps.setString(3, id.removePrefix("agent-").replaceFirstChar { it.uppercase() })
                ps.setString(4, "#6366f1"); ps.setString(5, "Coordinator"); ps.setString(6, "Seed agent")
                ps.setString(7, "model-local"); ps.setInt(8, 1); ps.setString(9, "ONLINE")
                ps.setString(10, now); ps.setString(11, now); ps.executeUpdate()
            }
        }
    }

    /**
     * Polls the repository every 20 ms until the run reaches COMPLETED, FAILED, CANCELLED or
     * INTERRUPTED. With the default 3000 ms that is roughly 150 reads. A missing row (null dto)
     * counts as not terminal and keeps polling. Reading the stored status instead of trusting the
     * start call lets the check work even if the run finishes on another thread.
     */
    private fun awaitTerminal(runRepo: AgentRunRepository, runId: String, timeoutMs: Long = 3_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val dto = runRepo.byId(runId)
            if (dto?.status == AgentRunStatusDto.COMPLETED || dto?.status == AgentRunStatusDto.FAILED ||
                dto?.status == AgentRunStatusDto.CANCELLED || dto?.status == AgentRunStatusDto.INTERRUPTED
            ) return
            Thread.sleep(20)
        }
        // Reads the run once more so the failure message shows the last status seen, or null if
        // the row never appeared.
        throw AssertionError(
            "run $runId did not reach terminal status within ${timeoutMs}ms (last=${runRepo.byId(runId)?.status})",
        )
    }

    // ── 1. Provider outage → honest failure, no fake output ──────────────────

    @Test
    fun provider_outage_produces_honest_failed_run_with_reason_and_no_fake_output() {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-fm-out")

        val runRepo = AgentRunRepository(db)
        val broadcaster = RealtimeBroadcaster()
        // The service checks the acting user through this lambda; it always returns the seeded
        // userId here.
        val service = ConversationService(repo, broadcaster, allowedUserId = { userId })

        // Casting to ServiceResult.Ok makes any other result throw ClassCastException, which fails
        // the test at the step that went wrong; value is the new conversation id.
        val conv = (service.createConversation(
            CreateConversationRequest("ik-fm-out", ConversationType.GROUP, "Outage",
                listOf("agent-fm-out")),
        ) as ServiceResult.Ok).value

        // value here is the id of the posted message, which becomes the run's trigger.
        val trigger = (service.postMessage(
            conv, PostMessageRequest("m-fm-out-1", conv, "run me"),
        ) as ServiceResult.Ok).value

        // Every generate, stream or analyzeImage call on this adapter throws with "upstream-503",
        // simulating a provider that is down.
        val runtime = AgentResponseRuntime(
            repo = repo, agentRunRepository = runRepo, broadcaster = broadcaster,
            modelAdapter = FailingAdapter("upstream-503"), currentUserId = { userId },
        )
        // Any StartResult other than Started fails the cast, so a refused start cannot pass as an
        // outage.
        val runId = (runtime.start(conv, trigger, "agent-fm-out", "ik-run-fm-out")
            as AgentResponseRuntime.StartResult.Started).runId

        // Without this wait, the status read below could see a run that is still in flight.
        awaitTerminal(runRepo, runId)

        // The !! cannot fail here because awaitTerminal returns only after byId gave back a
        // non-null run with a terminal status.
        val stored = runRepo.byId(runId)!!
        assertEquals(AgentRunStatusDto.FAILED, stored.status,
            "outage produces honest FAILED - never a fake success")
        // Only checks that some non-blank reason is stored, not its exact text.
        assertFalse(stored.failureReason.isNullOrBlank(),
            "failure reason is recorded for the operator")

        // Stops the runtime so it does not outlive the test's database.
        runtime.shutdown()
    }

    // ── 2. Corrupt FTS → integrity-check detects drift; rebuild restores ─────

    @Test
    fun corrupt_fts_index_detected_by_integrity_check_and_rebuilt_without_losing_source_rows() {
        // A fresh repository on the same connection; the seeding below is the same as in the
        // outage test.
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-fm-fts")

        val service = ConversationService(repo, RealtimeBroadcaster(), allowedUserId = { userId })
        val conv = (service.createConversation(
            CreateConversationRequest("ik-fm-fts", ConversationType.GROUP, "FTS",
                listOf("agent-fm-fts")),
        ) as ServiceResult.Ok).value
        // Posts three messages with ids m-fts-0 to m-fts-2 through the service, the path that
        // keeps message_fts in step with message.
        repeat(3) { i ->
            service.postMessage(
                conv, PostMessageRequest("m-fts-$i", conv, "searchable message number $i about kotlin and sqlite"),
            )
        }

        // Built after the messages exist, so the first integrity check sees the three indexed
        // rows.
        val search = SearchIndexService(db)

        // Healthy baseline.
        val before = search.integrityCheck()
        // Baseline check; without it, a failing drift assertion below could come from a state that
        // was already broken.
        assertTrue(before.allOk, "FTS in sync before corruption")

        // Drift the FTS index: add an orphan source row that is NOT in the FTS index.
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO message(id, conversation_id, author_id, author_kind, author_name, kind, body, " +
                    "mentions, attachments_enabled, is_local, waiting_for_user, blocked, created_at, seq) " +
                    "VALUES('m-fts-orphan', ?, 'user-local','USER','Robin','HUMAN','orphan not indexed','',0,0,0,0,?,99)",
            ).use { ps ->
                ps.setString(1, conv); ps.setString(2, Clock.System.now().toString()); ps.executeUpdate()
            }
        }

        // Integrity check detects drift.
        val corrupt = search.integrityCheck()
        // The orphan row inserted above with raw SQL skips whatever the service does to index
        // messages, so source and index no longer match: 4 message rows against 3 FTS rows.
        assertFalse(corrupt.allOk, "integrityCheck detects the drifted FTS row count (orphan source row not indexed)")

        // Rebuild restores FTS without losing source rows.
        val rebuild = search.rebuild()
        // 4 source messages → 4 FTS rows (3 originals + orphan).
        assertTrue(rebuild.entries.any { it.table == "message_fts" && it.rowsIndexed == 4L },
            "rebuild repopulated message_fts from all 4 source rows (including the recovered orphan)")

        // A second check after rebuild shows the repair holds and was not just reported by
        // rebuild.
        val after = search.integrityCheck()
        // Counting messages afterwards shows rebuild only rewrote the index and kept all four
        // source rows.
        assertTrue(after.allOk, "FTS back in sync after rebuild")

        // Source rows untouched by rebuild.
        assertEquals(4, repo.listMessages(conv).size, "rebuild never touches source rows")
    }

    // ── 3. Interrupted attachment transfer resumes and validates ─────────────

    @Test
    fun interrupted_attachment_transfer_resumes_from_missing_chunks_and_validates_digest() {
        val assembler = AttachmentTransferAssembler()
        // Bytes cycle through 0 to 250, so each position holds a known value that the byte-by-byte
        // check below can compare.
        val payload = ByteArray(4096) { (it % 251).toByte() }
        // Lowercase hex of SHA-256, 64 characters, in the form the assembler compares against at
        // reassembly.
        val digest = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
        val chunkSize = 1024
        // Ceiling division: (4096 + 1023) / 1024 = 4 chunks, and a payload of 4097 bytes would
        // give 5.
        val totalChunks = (payload.size + chunkSize - 1) / chunkSize
        val meta = AttachmentTransferMetaDto(
            transferId = "tx-fm", conversationId = "conv-fm", fileName = "payload.bin",
            mimeType = "application/octet-stream", totalBytes = payload.size.toLong(),
            digest = digest, chunkSize = chunkSize, totalChunks = totalChunks,
            idempotencyKey = "ik-tx-fm",
        )
        // announce must succeed before addChunk, because chunks are added to the transfer
        // announced under this transferId.
        assertTrue(assembler.announce(meta, System.currentTimeMillis()), "transfer announced")

        // Interrupt after the first half of chunks.
        val firstHalf = totalChunks / 2
        // firstHalf is 4 / 2 = 2, so only chunks 0 and 1 arrive before the simulated interruption.
        for (i in 0 until firstHalf) {
            // minOf clamps the last slice to the payload end; 4096 divides evenly by 1024 here, so
            // every slice is a full 1024 bytes.
            val slice = payload.copyOfRange(i * chunkSize, minOf((i + 1) * chunkSize, payload.size))
            assertTrue(assembler.addChunk(AttachmentChunkDto("tx-fm", i, totalChunks, slice, "ik-tx-fm")))
        }
        // Two of four chunks present, so the transfer must not report complete.
        assertFalse(assembler.isComplete("tx-fm"), "transfer incomplete after interruption")
        val missing = assembler.missingChunks("tx-fm")
        // 4 - 2 = 2 missing indexes (2 and 3) are what a resuming sender would need to send.
        assertEquals(totalChunks - firstHalf, missing.size, "missing chunks tracked for resume")
        // reassemble returns null while chunks are missing, so a partial file is never handed out.
        assertNull(assembler.reassemble("tx-fm"), "incomplete transfer is not reassembled")

        // Resume: a re-submitted chunk is an idempotent re-send and is still accepted.
        val dupSlice = payload.copyOfRange(0, chunkSize)
        // Resending chunk 0 with identical bytes must return true, so a sender that cannot tell
        // which chunks landed can safely send them again.
        assertTrue(assembler.addChunk(AttachmentChunkDto("tx-fm", 0, totalChunks, dupSlice, "ik-tx-fm")),
            "duplicate chunk accepted idempotently")

        // Complete the remaining chunks.
        for (i in firstHalf until totalChunks) {
            // The same slicing as before covers indexes 2 and 3, finishing the set.
            val slice = payload.copyOfRange(i * chunkSize, minOf((i + 1) * chunkSize, payload.size))
            assertTrue(assembler.addChunk(AttachmentChunkDto("tx-fm", i, totalChunks, slice, "ik-tx-fm")))
        }
        assertTrue(assembler.isComplete("tx-fm"), "all chunks present after resume")

        // reassemble here both joins the chunks and must accept the digest announced for the
        // payload.
        val bytes = assembler.reassemble("tx-fm")
        assertNotNull(bytes, "reassembled bytes returned")
        // Size is checked first so a short result fails clearly before the per-byte loop indexes
        // past its end.
        assertEquals(payload.size, bytes.size, "reassembled size matches payload")
        for (i in payload.indices) {
            assertEquals(payload[i], bytes[i], "byte $i matches - digest validated, integrity preserved through interruption")
        }

        // discard drops the transfer's state, after which isComplete reports false for the same
        // id.
        assembler.discard("tx-fm")
        assertFalse(assembler.isComplete("tx-fm"), "discard clears the transfer")
    }

    // ── 4. Digest-mismatch on corrupted transfer → rejected ──────────────────

    @Test
    fun digest_mismatch_on_corrupted_attachment_is_rejected_not_accepted() {
        val assembler = AttachmentTransferAssembler()
        // real is the content the digest is computed from; wrong is the same length but all 0xFF,
        // so only its content differs.
        val real = ByteArray(512) { (it % 7).toByte() }
        val wrong = ByteArray(512) { 0xFF.toByte() }
        val digest = MessageDigest.getInstance("SHA-256").digest(real).joinToString("") { "%02x".format(it) }
        val meta = AttachmentTransferMetaDto(
            transferId = "tx-fm-bad", conversationId = "conv-fm", fileName = "x.bin",
            mimeType = "application/octet-stream", totalBytes = real.size.toLong(),
            digest = digest, chunkSize = 512, totalChunks = 1,
            idempotencyKey = "ik-tx-fm-bad",
        )
        // The announce result is not asserted; this test only cares about what reassembly does.
        assembler.announce(meta, System.currentTimeMillis())
        // Send corrupted bytes (different digest) — transport accepts the frame shape,
        // but the assembler must reject it at reassemble time.
        assembler.addChunk(AttachmentChunkDto("tx-fm-bad", 0, 1, wrong, "ik-tx-fm-bad"))
        // True despite the bad bytes: completeness counts chunks present (1 of 1) and does not
        // check content.
        assertTrue(assembler.isComplete("tx-fm-bad"))
        // The digest check happens here, so corrupted bytes are refused at reassembly even though
        // transport accepted every chunk.
        assertNull(assembler.reassemble("tx-fm-bad"),
            "digest mismatch rejected - corrupted bytes never accepted by the host")
    }

    // ── 5. Interrupted agent runs → recovered once as INTERRUPTED ────────────

    @Test
    fun interrupted_agent_runs_recovered_once_as_interrupted_no_auto_resubmit() {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-fm-rec")

        val runRepo = AgentRunRepository(db)
        val broadcaster = RealtimeBroadcaster()
        val service = ConversationService(repo, broadcaster, allowedUserId = { userId })
        val conv = (service.createConversation(
            CreateConversationRequest("ik-fm-rec", ConversationType.GROUP, "Rec",
                listOf("agent-fm-rec")),
        ) as ServiceResult.Ok).value
        val trigger = (service.postMessage(
            conv, PostMessageRequest("m-rec-1", conv, "run and crash"),
        ) as ServiceResult.Ok).value

        // Simulate a mid-flight run left in STREAMING with a partial body.
        val runId = "run-fm-rec"
        // Writes the run straight into STREAMING with a partial body, the state a host crash would
        // leave behind; no runtime or model is involved.
        runRepo.insert(
            AgentRunDto(
                id = runId, conversationId = conv, agentId = "agent-fm-rec",
                agentName = "Fm-rec", modelId = "model-local", modelKind = "local-dev",
                isLocal = true, status = AgentRunStatusDto.STREAMING,
                triggerMessageId = trigger, replyMessageId = null,
                costEstimate = 0.25, startedAt = Clock.System.now(),
            ),
            idempotencyKey = "ik-run-fm-rec",
            partialBody = "[gated] starting ",
        )
        // Confirms the seeded run counts as mid-flight before recovery, so the zero count after
        // recovery shows a change and not a run that was never picked up.
        assertEquals(1, runRepo.findInterruptible().size, "exactly one mid-flight run is interruptible")

        // "Crash": close & reopen the host over the same database file, then
        // build the repo/runtime pair fresh on the reopened connection.
        val path = "${tempDir.absolutePath}/app.db"
        // Closing and reopening the same file drops all in-memory state, so anything found
        // afterwards must come from disk.
        db.close()
        db = Database.open(path)

        val restartedRunRepo = AgentRunRepository(db)
        // The adapter throws with a telling message, so recovery that tried to rerun the model
        // would surface as an error or a non-INTERRUPTED status.
        val restartedRuntime = AgentResponseRuntime(
            repo = ConversationRepository(db), agentRunRepository = restartedRunRepo,
            broadcaster = RealtimeBroadcaster(), modelAdapter = FailingAdapter("recovery must not invoke the model provider"),
            currentUserId = { userId },
        )

        // First recovery pass: marks it INTERRUPTED exactly once (no auto-resubmit, no duplicate run).
        restartedRuntime.recoverInterruptedRuns()
        // Read through the repository on the reopened handle, so the status comes from the
        // database file.
        val recovered = restartedRunRepo.byId(runId)!!
        assertEquals(AgentRunStatusDto.INTERRUPTED, recovered.status,
            "run marked INTERRUPTED - not retried, not silently completed")
        // After one pass nothing is left to recover, so running recovery again would find no run
        // to mark twice.
        assertEquals(0, restartedRunRepo.findInterruptible().size,
            "recovery is idempotent - no duplicate recovery")

        // Partial body preserved/readable for the operator.
        val partial = restartedRunRepo.partial(runId)
        // The partial text must come back unchanged; recovery changes status only.
        assertEquals("[gated] starting ", partial?.partialBody)

        // Waits for the runtime's work to finish before cleanup closes the database under it.
        restartedRuntime.shutdownAndJoin()
    }

    // ── 6. Approval decision is durable across crash ─────────────────────────

    @Test
    fun approval_decision_is_durable_across_crash_and_cannot_be_reopened() {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-fm-apr")

        val approvalRepo = ApprovalRequestRepository(db)
        val service = ConversationService(repo, RealtimeBroadcaster(), allowedUserId = { userId })
        val conv = (service.createConversation(
            CreateConversationRequest("ik-fm-apr", ConversationType.GROUP, "Apr",
                listOf("agent-fm-apr")),
        ) as ServiceResult.Ok).value

        // Open an approval, then decide it durably.
        approvalRepo.insert("apr-fm-1", "AGENT_RUN", "run-fm-1", "run-fm-1", userId, "approve deletion")
        // The new request is the only open one, so the count of 1 is exact.
        assertEquals(1, approvalRepo.listOpen().size, "approval open before decision")
        // Deciding APPROVED moves the request out of the open list right away, as the next line
        // checks.
        approvalRepo.decide("apr-fm-1", ApprovalStateDto.APPROVED, userId, "approved under change window")
        assertEquals(0, approvalRepo.listOpen().size, "approval closed after decision")

        // Crash: reopen the host over the same durable database file.
        val path = "${tempDir.absolutePath}/app.db"
        // Simulated crash; the new repository below reads only what reached the database file.
        db.close()
        db = Database.open(path)

        val approvalRepo2 = ApprovalRequestRepository(db)
        // The decision is still durable — open count stays zero; the request is decided.
        assertEquals(0, approvalRepo2.listOpen().size, "approved decision survives restart - not reopened")
        // find returns the decided row, so a decided request is still stored after restart and was
        // not deleted to clear the open list.
        val decided = approvalRepo2.find("apr-fm-1")
        assertNotNull(decided)
        // A decision that reverted or was lost on restart would show a different state here.
        assertEquals(ApprovalStateDto.APPROVED, decided.state, "decision state durable")
    }

    // ── 7. Migration interruption is idempotent ──────────────────────────────

    @Test
    fun migration_interruption_is_idempotent_reopen_does_not_duplicate_schema_or_data() {
        // Same file path the field initializer opened, so each reopen reads the seeded data.
        val path = "${tempDir.absolutePath}/app.db"
        // Seed data on the live DB.
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-fm-mig")
        val service = ConversationService(repo, RealtimeBroadcaster(), allowedUserId = { userId })
        val conv = (service.createConversation(
            CreateConversationRequest("ik-fm-mig", ConversationType.GROUP, "Mig",
                listOf("agent-fm-mig")),
        ) as ServiceResult.Ok).value
        service.postMessage(conv, PostMessageRequest("m-mig-1", conv, "durable across reopen"))
        // Captured before any reopen so the later count compares against the exact number written.
        val messagesBefore = repo.listMessages(conv).size

        // "Interrupt" migration by closing and re-opening (simulated repeated migrations).
        db.close()
        // Each Database.open presumably runs migrations again; two reopens mean migrations run
        // over an already migrated file twice.
        db = Database.open(path)
        // Reopen once more so migrations run yet again.
        db.close()
        db = Database.open(path)

        val repo2 = ConversationRepository(db)
        // Schema still intact and no duplicate data.
        assertNotNull(repo2.getConversation(conv, userId), "conversation survived migration re-runs")
        // Equal counts show the reopens neither dropped nor copied any message.
        assertEquals(messagesBefore, repo2.listMessages(conv).size,
            "no duplicated messages after repeated migrations")
        // The conversation table exists exactly once — not duplicated.
        val rowCount = db.withConnection { c ->
            c.createStatement().use { st ->
                st.executeQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='conversation'")
                    .use { rs -> rs.next(); rs.getInt(1) }
            }
        }
        // sqlite_master holds one row per schema object, so a count of 1 means the conversation
        // table was not created a second time.
        assertEquals(1, rowCount, "no duplicate conversation table after repeated migrations")
    }

    // ── 8. Conflicting re-announce rejected ──────────────────────────────────

    @Test
    fun conflicting_attachment_reannounce_with_different_digest_is_rejected() {
        val assembler = AttachmentTransferAssembler()
        // 64 bytes of 0x41 fit in a single chunk of size 64, so totalChunks is 1.
        val payload = ByteArray(64) { 0x41 }
        val digest = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
        val meta = AttachmentTransferMetaDto(
            transferId = "tx-fm-conf", conversationId = "conv-fm", fileName = "a.bin",
            mimeType = "application/octet-stream", totalBytes = payload.size.toLong(),
            digest = digest, chunkSize = 64, totalChunks = 1,
            idempotencyKey = "ik-tx-fm-conf",
        )
        // The first announce for a transferId must succeed so the rejection below is clearly about
        // the conflict.
        assertTrue(assembler.announce(meta, System.currentTimeMillis()), "initial announce accepted")
        // Conflicting re-announce (different digest) must be rejected — integrity authority.
        val conflicting = meta.copy(digest = "00".repeat(32))
        // Same transferId and idempotency key but a different digest; announce returns false, so
        // the first announced digest stays the one reassembly checks against.
        assertFalse(assembler.announce(conflicting, System.currentTimeMillis()),
            "conflicting re-announce (different digest) rejected - integrity authority preserved")
    }
}

// ── Test doubles ────────────────────────────────────────────────────────────────

/** A model adapter that always throws. */
private class FailingAdapter(private val reason: String) : ModelAdapter {
    /**
     * Reports a local provider and model, so nothing here depends on network settings.
     */
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    /**
     * The setter is private and never called, so vision support stays false.
     */
    override var supportsVision: Boolean = false
        private set
    override val modelId = "model-local"
    override val modelName = "local-dev"

    /**
     * Nothing as the return type records that these calls never return normally; the reason string
     * becomes the exception message.
     */
    override fun generate(prompt: String): Nothing = throw RuntimeException(reason)

    override fun stream(prompt: String, onChunk: (String) -> Unit): Nothing = throw RuntimeException(reason)

    /**
     * Image analysis fails the same way, so any model entry point the runtime uses throws.
     */
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): Nothing =
        throw RuntimeException(reason)
}
