/*
 * These tests exercise the approval workflow against a real on-disk database, driving requests
 * through the service and checking both the returned results and the stored rows read back through
 * the repository. Each test opens its own database file and wires a broadcaster whose observer
 * collects every emitted event, so tests can count grant and reject events. Results are either Ok
 * carrying an ApprovalRequestDto or Failure carrying a code such as VALIDATION, NOT_FOUND,
 * ILLEGAL_TRANSITION or SELF_APPROVAL. Some tests skip the service and call the repository
 * directly, to check that its decide guards against races and expiry by themselves.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.DecideApprovalRequest
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ApprovalServiceTest {
    /**
     * JUnit creates a new instance for each test method by default, so every test gets a fresh
     * directory, database file and event list.
     */
    private val tempDir = createTempDir("colter-approval-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val approvals = ApprovalRequestRepository(db)
    private val broadcaster = RealtimeBroadcaster()
    private val events = mutableListOf<EventEnvelope>()
    /**
     * The observer is attached while the service field is initialised, so it is in place before
     * any test method calls into the service.
     */
    val service = ApprovalService(approvals, broadcaster).also { broadcaster.setObserver { events.add(it) } }

    /**
     * The database is closed first so its file is released before the directory is deleted.
     */
    @AfterEach fun tearDown() { db.close(); tempDir.deleteRecursively() }

    @Test fun request_and_find() {
        // The arguments are type, target id, requester and summary; the assertions below show that
        // the second one becomes targetId.
        val res = service.request("GIT_STAGE", "exec-1", "agent-a", "Stage file.txt")
        val ok = assertIs<ApprovalService.Result.Ok<*>>(res)
        val id = (ok.value as ApprovalRequestDto).id
        assertIs<ApprovalRequestDto>(ok.value)
        assertEquals("exec-1", (ok.value as ApprovalRequestDto).targetId)
        assertEquals(ApprovalStateDto.REQUESTED, (ok.value as ApprovalRequestDto).state)

        val found = service.find(id)
        assertEquals(id, found?.id)
    }

    @Test fun decide_approved_grants() {
        val res = service.request("COMMIT", "cp-1", "agent-a", "Commit session")
        val id = (res as ApprovalService.Result.Ok<ApprovalRequestDto>).value.id
        val dec = service.decide(id, DecideApprovalRequest("approve", "looks good"), decidedBy = "local-user")
        val ok = assertIs<ApprovalService.Result.Ok<*>>(dec)
        assertEquals(ApprovalStateDto.APPROVED, (ok.value as ApprovalRequestDto).state)
        assertEquals("local-user", (ok.value as ApprovalRequestDto).decidedBy)
        assert(events.any { it.type == EventType.APPROVAL_GRANTED })
    }

    @Test fun decide_rejected_rejects() {
        val res = service.request("COMMIT", "cp-2", "agent-a", "Commit session")
        val id = (res as ApprovalService.Result.Ok<ApprovalRequestDto>).value.id
        val dec = service.decide(id, DecideApprovalRequest("reject", "wrong branch"), decidedBy = "local-user")
        val ok = assertIs<ApprovalService.Result.Ok<*>>(dec)
        assertEquals(ApprovalStateDto.REJECTED, (ok.value as ApprovalRequestDto).state)
        assertEquals("wrong branch", (ok.value as ApprovalRequestDto).reason)
        assert(events.any { it.type == EventType.APPROVAL_REJECTED })
    }

    @Test fun decide_is_single_use_non_replayable() {
        val res = service.request("X", "t", "a", "s")
        val id = (res as ApprovalService.Result.Ok<ApprovalRequestDto>).value.id
        // The first decision moves the request out of REQUESTED, so the second, conflicting
        // decision has no legal transition left.
        service.decide(id, DecideApprovalRequest("approve"), decidedBy = "local-user")
        val second = service.decide(id, DecideApprovalRequest("reject"), decidedBy = "local-user")
        val fail = assertIs<ApprovalService.Result.Failure>(second)
        assertEquals("ILLEGAL_TRANSITION", fail.code)
    }

    @Test fun decide_unknown_decision_rejected() {
        val res = service.request("X", "t", "a", "s")
        val id = (res as ApprovalService.Result.Ok<ApprovalRequestDto>).value.id
        // Only "approve" and "reject" are accepted in these tests; any other decision string gives
        // VALIDATION.
        val dec = service.decide(id, DecideApprovalRequest("maybe"), decidedBy = "local-user")
        val fail = assertIs<ApprovalService.Result.Failure>(dec)
        assertEquals("VALIDATION", fail.code)
    }

    @Test fun expire_only_requested() {
        val res = service.request("X", "t", "a", "s")
        val id = (res as ApprovalService.Result.Ok<ApprovalRequestDto>).value.id
        // Expiry succeeds only from REQUESTED; the approved request below gives
        // ILLEGAL_TRANSITION.
        val expired = service.expire(id)
        val ok = assertIs<ApprovalService.Result.Ok<*>>(expired)
        assertEquals(ApprovalStateDto.EXPIRED, (ok.value as ApprovalRequestDto).state)

        // Re-requesting a new one, then approve it, then try expire
        val already = service.request("X", "t2", "a", "s")
        val aid = (already as ApprovalService.Result.Ok<ApprovalRequestDto>).value.id
        service.decide(aid, DecideApprovalRequest("approve"), decidedBy = "local-user")
        val secondExpire = service.expire(aid)
        assertIs<ApprovalService.Result.Failure>(secondExpire)
        // assertIs smart-casts secondExpire to Failure, which is why code can be read without a
        // cast.
        assertEquals("ILLEGAL_TRANSITION", secondExpire.code)
    }

    @Test fun request_validation_rejects_blank() {
        // Blank type, target and summary make the request fail validation before anything is
        // stored.
        val res = service.request("", "", "a", "")
        assertIs<ApprovalService.Result.Failure>(res)
        assertEquals("VALIDATION", res.code)
    }

    @Test fun decide_missing_approval_returns_not_found() {
        // No request was ever created with this id.
        val dec = service.decide("approval-missing", DecideApprovalRequest("approve"), decidedBy = "local-user")
        assertIs<ApprovalService.Result.Failure>(dec)
        assertEquals("NOT_FOUND", dec.code)
    }

    @Test fun concurrent_repository_decisions_cannot_overwrite_the_first_decision() {
        val requested = assertIs<ApprovalService.Result.Ok<ApprovalRequestDto>>(
            service.request("MODULE_CAPABILITY", "operation-a", "agent-a", "Read records"),
        )
        val executor = java.util.concurrent.Executors.newFixedThreadPool(2)
        // Both tasks block on this latch, so they start their decide calls as close together as
        // possible.
        val start = java.util.concurrent.CountDownLatch(1)
        try {
            val attempts = listOf(ApprovalStateDto.APPROVED, ApprovalStateDto.REJECTED).map { decision ->
                decision to executor.submit<Boolean> {
                    check(start.await(5, java.util.concurrent.TimeUnit.SECONDS))
                    // The repository's decide returns true only for the call that actually
                    // committed a decision.
                    approvals.decide(requested.value.id, decision, "human", "decision")
                }
            }
            start.countDown()
            // Each future is awaited for up to 5 seconds, and only the attempts whose decide
            // returned true are kept.
            val winners = attempts.filter { it.second.get(5, java.util.concurrent.TimeUnit.SECONDS) }

            assertEquals(1, winners.size)
            // The stored state must match the single winner, so the losing decision never
            // overwrote it.
            assertEquals(winners.single().first, approvals.find(requested.value.id)?.state)
        } finally {
            executor.shutdownNow()
            // check fails the test if the worker threads have not stopped within 5 seconds of
            // shutdownNow.
            check(executor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS))
        }
    }

    @Test fun exact_decision_replay_preserves_one_committed_decision_and_event() {
        val requested = assertIs<ApprovalService.Result.Ok<ApprovalRequestDto>>(
            service.request("MODULE_CAPABILITY", "replay-operation", "agent-a", "Read records"),
        )
        // The third argument is the decision key, which lets an identical retry be recognised as a
        // replay.
        val decision = DecideApprovalRequest("approve", "reviewed", "decision-key")

        val first = service.decide(requested.value.id, decision, "human")
        val replay = service.decide(requested.value.id, decision, "human")

        assertIs<ApprovalService.Result.Ok<ApprovalRequestDto>>(first)
        // A replay with the same key, reason and actor returns the first result unchanged and
        // broadcasts no second APPROVAL_GRANTED event.
        assertEquals(first, replay)
        assertEquals(1, events.count { it.type == EventType.APPROVAL_GRANTED })

        // Reusing the key with a different reason, or below with a different actor, gives a
        // Failure instead of a replay.
        val mismatched = service.decide(requested.value.id, decision.copy(reason = "different"), "human")
        assertIs<ApprovalService.Result.Failure>(mismatched)
        val differentAuthorized = service.decide(requested.value.id, decision, "another-human")
        assertIs<ApprovalService.Result.Failure>(differentAuthorized)
    }

    @Test fun anonymous_and_self_approval_are_rejected_before_a_custom_handler() {
        val requested = assertIs<ApprovalService.Result.Ok<ApprovalRequestDto>>(
            service.request("GUARDED", "target", "requester", "Review"),
        )
        // The handler throws if it is ever called, so plain Failure results prove that both checks
        // run before the handler.
        service.registerDecisionHandler("GUARDED") { _, _, _, _, _, _ ->
            error("unauthorized caller reached the decision handler")
        }

        // A blank decidedBy gives VALIDATION; the requester deciding its own request gives
        // SELF_APPROVAL.
        val anonymous = service.decide(requested.value.id, DecideApprovalRequest("approve"), "")
        val self = service.decide(requested.value.id, DecideApprovalRequest("approve"), "requester")

        assertEquals("VALIDATION", assertIs<ApprovalService.Result.Failure>(anonymous).code)
        assertEquals("SELF_APPROVAL", assertIs<ApprovalService.Result.Failure>(self).code)
        assertEquals(ApprovalStateDto.REQUESTED, approvals.find(requested.value.id)?.state)
    }

    @Test fun request_reuse_participates_in_its_callers_transaction_without_committing_it() {
        assertFailsWith<IllegalStateException> {
            db.transaction {
                val first = service.requestOrReuse("SKILL_REVIEW", "version", "author", "Review")
                // Calling again with the same arguments returns an equal result, so the open
                // request is reused rather than duplicated.
                val retry = service.requestOrReuse("SKILL_REVIEW", "version", "author", "Review")
                assertIs<ApprovalService.Result.Ok<ApprovalRequestDto>>(first)
                assertEquals(first, retry)
                // check(false) throws IllegalStateException, which aborts the surrounding
                // transaction and is what assertFailsWith expects.
                check(false) { "roll back the surrounding skill mutation" }
            }
        }

        // No open request survives, so requestOrReuse committed nothing on its own outside the
        // caller's transaction.
        assertEquals(emptyList(), approvals.listOpen())
    }

    @Test fun handler_failure_rolls_back_the_decision_and_does_not_emit_approval() {
        val requested = assertIs<ApprovalService.Result.Ok<ApprovalRequestDto>>(
            service.request("TRANSACTIONAL", "version", "author", "Review"),
        )
        // The handler receives the approval, target state, actor, reason, key and fingerprint,
        // commits the decision inside a transaction and then throws.
        service.registerDecisionHandler("TRANSACTIONAL") { approval, state, actor, reason, key, fingerprint ->
            db.transaction {
                check(service.commitDecision(approval.id, state, actor, reason, key, fingerprint))
                error("business mutation failed")
            }
        }

        assertFailsWith<IllegalStateException> {
            service.decide(requested.value.id, DecideApprovalRequest("approve", decisionKey = "atomic"), "reviewer")
        }

        // The thrown error rolls back the committed decision, so the state is still REQUESTED and
        // no grant event was emitted.
        assertEquals(ApprovalStateDto.REQUESTED, approvals.find(requested.value.id)?.state)
        assertEquals(0, events.count { it.type == EventType.APPROVAL_GRANTED })
    }

    @Test fun repository_does_not_commit_decisions_after_expiry() {
        val requested = assertIs<ApprovalService.Result.Ok<ApprovalRequestDto>>(
            service.request("EXPIRING", "version", "author", "Review"),
        )
        db.withConnection { connection ->
            connection.prepareStatement("UPDATE approval_request SET expires_at=? WHERE id=?").use { statement ->
                statement.setString(1, "2000-01-01T00:00:00Z")
                statement.setString(2, requested.value.id)
                assertEquals(1, statement.executeUpdate())
            }
        }

        // The repository refuses to decide an expired request and returns false, leaving the state
        // at REQUESTED.
        assertFalse(approvals.decide(requested.value.id, ApprovalStateDto.APPROVED, "reviewer", null))
        assertEquals(ApprovalStateDto.REQUESTED, approvals.find(requested.value.id)?.state)
    }
}
