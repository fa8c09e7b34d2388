/*
 * Tests ScopeClaimService against a real database file in a temporary directory, using the same
 * repository and broadcaster the service writes to. Each test builds requests with req, calls
 * acquire, release, transfer or expire, and checks the returned Result variant, the claim status
 * or failure code, and the events captured by the broadcaster observer. Together they cover when
 * path claims overlap by mode and path nesting, how serialized-writer ownership changes conflicts
 * into failures, and which owner and state checks guard release, transfer and expire.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.persistence.ScopeClaimRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.CreateScopeClaimResponse
import app.shared.contracts.http.ScopeClaimDto
import app.shared.contracts.http.ScopeClaimStatusDto
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * JUnit Jupiter creates a new instance per test method by default, so every field below gives each
 * test its own directory, database, event list and service.
 */
class ScopeClaimServiceTest {
    /**
     * Holds the database file only; tearDown deletes it after each test.
     */
    private val tempDir = createTempDir("colter-scope-claim-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val claims = ScopeClaimRepository(db)
    private val broadcaster = RealtimeBroadcaster()
    private val events = mutableListOf<EventEnvelope>()
    /**
     * The service shares the same claims repository the tests use directly, so claims.find and
     * activateSerializedWriter see and affect the service's state.
     */
    private val service = ScopeClaimService(claims, broadcaster)

    init {
        // The observer must be registered before any acquire so that the events list captures
        // every broadcast the tests later search.
        broadcaster.setObserver { events.add(it) }
        // Seeds repo-1 and worktree-1, the ids that every request built by req refers to.
        seedWorktree(db, repoId = "repo-1", worktreeId = "worktree-1")
    }

    @AfterEach
    fun tearDown() {
        // The database is closed before its directory is deleted.
        db.close()
        tempDir.deleteRecursively()
    }

    /**
     * Only path, mode and agent vary; session, repo, worktree, FILE target type and reason are
     * fixed for every request.
     */
    private fun req(path: String, mode: ClaimModeDto, agent: String): CreateScopeClaimRequest =
        CreateScopeClaimRequest(
            agentRunId = agent,
            sessionId = "session-1",
            repoId = "repo-1",
            worktreeId = "worktree-1",
            targetType = ClaimTypeDto.FILE,
            claimMode = mode,
            targetPath = path,
            reason = "test",
        )

    @Test
    fun acquire_active_claim_broadcasts() {
        val res = service.acquire(req("/repo/src", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        // A successful acquire comes back as Ok carrying a CreateScopeClaimResponse, which is cast
        // out of the star-projected value.
        val ok = assertIs<ScopeClaimService.Result.Ok<*>>(res)
        val c = ok.value as CreateScopeClaimResponse
        assertEquals(ScopeClaimStatusDto.ACTIVE, c.status)
        assert(events.any { it.type == EventType.SCOPE_CLAIM_ACTIVE })
    }

    /**
     * Two SHARED_READ claims on the same path by different agents are both ACTIVE, so readers do
     * not conflict with each other.
     */
    @Test
    fun two_shared_read_claims_coexist() {
        val a = service.acquire(req("/repo/readme", ClaimModeDto.SHARED_READ, "agent-a"))
        val okA = assertIs<ScopeClaimService.Result.Ok<*>>(a)
        assertEquals(ScopeClaimStatusDto.ACTIVE, (okA.value as CreateScopeClaimResponse).status)
        val b = service.acquire(req("/repo/readme", ClaimModeDto.SHARED_READ, "agent-b"))
        val okB = assertIs<ScopeClaimService.Result.Ok<*>>(b)
        assertEquals(ScopeClaimStatusDto.ACTIVE, (okB.value as CreateScopeClaimResponse).status)
    }

    @Test
    fun exclusive_write_conflicts_with_existing() {
        service.acquire(req("/repo/src", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        // A conflicting writer is still returned as Ok, not Failure: the claim exists with
        // CONFLICTED status and points at the blocking claim.
        val conflict = service.acquire(req("/repo/src", ClaimModeDto.EXCLUSIVE_WRITE, "agent-b"))
        val ok = assertIs<ScopeClaimService.Result.Ok<*>>(conflict)
        val c = ok.value as CreateScopeClaimResponse
        assertEquals(ScopeClaimStatusDto.CONFLICTED, c.status)
        assertNotNull(c.conflictingClaimId)
        assert(events.any { it.type == EventType.SCOPE_CLAIM_CONFLICT })
    }

    @Test
    fun parent_and_child_writers_conflict_without_blocking_disjoint_paths() {
        val parent = service.acquire(req("/repo/parent", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        val parentOk = assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(parent)

        val child = service.acquire(req("/repo/parent/child", ClaimModeDto.EXCLUSIVE_WRITE, "agent-b"))
        val childOk = assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(child)
        assertEquals(ScopeClaimStatusDto.CONFLICTED, childOk.value.status)
        assertEquals(parentOk.value.claimId, childOk.value.conflictingClaimId)

        // The order is reversed here: the child claim exists first and the later parent claim is
        // the one marked CONFLICTED.
        val firstChild = service.acquire(req("/repo/second/child", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        val firstChildOk = assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(firstChild)
        val secondParent = service.acquire(req("/repo/second", ClaimModeDto.EXCLUSIVE_WRITE, "agent-b"))
        val secondParentOk = assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(secondParent)
        assertEquals(ScopeClaimStatusDto.CONFLICTED, secondParentOk.value.status)
        assertEquals(firstChildOk.value.claimId, secondParentOk.value.conflictingClaimId)

        // "/repo/parents" starts with the characters "/repo/parent" but is a different segment, so
        // it is ACTIVE.
        val disjoint = service.acquire(req("/repo/parents", ClaimModeDto.EXCLUSIVE_WRITE, "agent-b"))
        val disjointOk = assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(disjoint)
        assertEquals(ScopeClaimStatusDto.ACTIVE, disjointOk.value.status)
    }

    @Test
    fun serialized_owner_retains_its_paths_while_foreign_writers_are_refused() {
        // Sets up a serialized writer straight through the repository, without the service:
        // agent-a owns /repo/assessment under the root /repo.
        claims.activateSerializedWriter(
            serializedWriterId = "controlled-writer",
            agentRunId = "agent-a",
            sessionId = "session-1",
            repoId = "repo-1",
            worktreeId = "worktree-1",
            rootPath = "/repo",
            targetPaths = listOf("/repo/assessment"),
            reason = "assessment",
        )

        val ownChild = service.acquire(req("/repo/assessment/file", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        val ownOk = assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(ownChild)
        assertEquals(ScopeClaimStatusDto.ACTIVE, ownOk.value.status)

        // Unlike an ordinary clash, a foreign writer inside the serialized writer's paths gets a
        // Failure with code CONFLICT, and no CONFLICTED claim.
        val foreignChild = service.acquire(req("/repo/assessment/other", ClaimModeDto.EXCLUSIVE_WRITE, "agent-b"))
        val failure = assertIs<ScopeClaimService.Result.Failure>(foreignChild)
        assertEquals("CONFLICT", failure.code)

        // Even the owning agent is refused for a path under the root /repo that is not among its
        // target paths.
        val unownedPath = service.acquire(req("/repo/tooling", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        assertEquals("CONFLICT", assertIs<ScopeClaimService.Result.Failure>(unownedPath).code)

        // Reads are not refused: a foreign SHARED_READ inside the owned path is ACTIVE.
        val reader = service.acquire(req("/repo/assessment/other", ClaimModeDto.SHARED_READ, "agent-b"))
        val readerOk = assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(reader)
        assertEquals(ScopeClaimStatusDto.ACTIVE, readerOk.value.status)
    }

    @Test
    fun root_and_parent_read_claims_prevent_descendant_writes() {
        val reader = service.acquire(req("/repo/confidential", ClaimModeDto.SHARED_READ, "agent-a"))
        assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(reader)

        val childReader = service.acquire(req("/repo/confidential/file", ClaimModeDto.SHARED_READ, "agent-b"))
        assertEquals(
            ScopeClaimStatusDto.ACTIVE,
            assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(childReader).value.status,
        )

        // Both the parent read on /repo/confidential and the child read on the same file overlap
        // this write, so it is CONFLICTED.
        val writer = service.acquire(req("/repo/confidential/file", ClaimModeDto.EXCLUSIVE_WRITE, "agent-c"))
        assertEquals(
            ScopeClaimStatusDto.CONFLICTED,
            assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(writer).value.status,
        )

        val root = service.acquire(req("/", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        assertEquals(
            ScopeClaimStatusDto.CONFLICTED,
            assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(root).value.status,
        )
    }

    @Test
    fun release_requires_owner() {
        val a = service.acquire(req("/repo/src", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        // A plain cast is used here; if acquire returned a Failure, the ClassCastException would
        // fail the test.
        val id = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        // release takes the claim id and the calling agent; a different agent gets NOT_OWNER.
        val wrong = service.release(id, "agent-b")
        val failure = assertIs<ScopeClaimService.Result.Failure>(wrong)
        assertEquals("NOT_OWNER", failure.code)
        val ok = service.release(id, "agent-a")
        val okResult = assertIs<ScopeClaimService.Result.Ok<*>>(ok)
        // Unlike acquire, release returns the updated ScopeClaimDto.
        assertEquals(ScopeClaimStatusDto.RELEASED, (okResult.value as ScopeClaimDto).status)
    }

    @Test
    fun release_illegal_for_non_active() {
        val a = service.acquire(req("/repo/src", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        val id = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        service.release(id, "agent-a")
        // The claim is already RELEASED after the first call, so a second release by the owner is
        // ILLEGAL_TRANSITION, not a no-op.
        val again = service.release(id, "agent-a")
        assertEquals("ILLEGAL_TRANSITION", assertIs<ScopeClaimService.Result.Failure>(again).code)
    }

    @Test
    fun transfer_creates_new_bound_claim_and_releases_old() {
        val a = service.acquire(req("/repo/src", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        val id = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        // Arguments are claim id, receiving agent, then current owner, as the assertions on
        // agentRunId show.
        val tx = service.transfer(id, "agent-b", "agent-a")
        val newClaim = assertIs<ScopeClaimService.Result.Ok<*>>(tx).value as ScopeClaimDto
        // The old claim is read back from the repository to confirm it was released, while the
        // returned claim is a new ACTIVE one.
        assertEquals(ScopeClaimStatusDto.RELEASED, claims.find(id)?.status)
        assertEquals(ScopeClaimStatusDto.ACTIVE, newClaim.status)
        assertEquals("agent-b", newClaim.agentRunId)
    }

    @Test
    fun transfer_by_non_owner_fails() {
        val a = service.acquire(req("/repo/src", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        val id = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        // agent-b is named as the owner but agent-a holds the claim, so the transfer fails before
        // any claim changes hands.
        val res = service.transfer(id, "agent-c", "agent-b")
        assertEquals("NOT_OWNER", assertIs<ScopeClaimService.Result.Failure>(res).code)
    }

    @Test
    fun expire_marks_active_expired() {
        val a = service.acquire(req("/repo/src", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        val id = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        // expire takes no agent, so no owner check applies; it moves an ACTIVE claim to EXPIRED
        // and broadcasts SCOPE_CLAIM_EXPIRED.
        val res = service.expire(id)
        val resOk = assertIs<ScopeClaimService.Result.Ok<*>>(res)
        assertEquals(ScopeClaimStatusDto.EXPIRED, (resOk.value as ScopeClaimDto).status)
        assert(events.any { it.type == EventType.SCOPE_CLAIM_EXPIRED })
    }

    @Test
    fun acquire_blank_path_rejected() {
        // An empty target path is rejected as a VALIDATION failure, not recorded as a claim.
        val res = service.acquire(req("", ClaimModeDto.EXCLUSIVE_WRITE, "agent-a"))
        val failure = assertIs<ScopeClaimService.Result.Failure>(res)
        assertEquals("VALIDATION", failure.code)
    }
}
