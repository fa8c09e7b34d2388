/*
 * Exercises ConflictResolutionService against a real on-disk Database in a fresh temp directory,
 * with ScopeClaimService used to create the claims each conflict is built from. Every test
 * acquires claims first, passes their ids to detect, and then drives the returned conflict id
 * through proposeResolution, resolve, supersede or cancel. A RealtimeBroadcaster observer records
 * every broadcast envelope, so tests can check which event types were emitted. The database handle
 * and temp directory are per-instance state that tearDown closes and deletes.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ConflictResolutionRepository
import app.host.persistence.Database
import app.host.persistence.ScopeClaimRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.ConflictResolutionDto
import app.shared.contracts.http.ConflictResolutionStateDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.CreateScopeClaimResponse
import app.shared.contracts.http.ScopeClaimStatusDto

import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * JUnit Jupiter builds a new instance for each test method by default, so every test gets its own
 * temp directory, database, event list and services.
 */
class ConflictResolutionServiceTest {
    /**
     * The directory holds the database file, and tearDown deletes the whole tree after the
     * database is closed.
     */
    private val tempDir = createTempDir("colter-conflict-res-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val broadcaster = RealtimeBroadcaster()
    /**
     * The broadcaster observer fills this list, so it only holds events raised by the current
     * test.
     */
    private val events = mutableListOf<EventEnvelope>()
    init {
        // The observer is set in an init block placed before the services are built, so no
        // broadcast made through those services is missed.
        broadcaster.observer = { events.add(it) }
    }

    private val claims = ScopeClaimRepository(db)
    private val conflicts = ConflictResolutionRepository(db)
    private val claimService = ScopeClaimService(claims, broadcaster)
    /**
     * The conflict service reads claims from the same repository the claim service writes to,
     * which lets detect see claims acquired in the tests.
     */
    private val service = ConflictResolutionService(conflicts, claims, broadcaster)

    init {
        // Seeds repo-1 and wt-1, the ids that req puts on every claim request.
        seedWorktree(db, "repo-1", "wt-1")
    }

    @AfterEach
    fun tearDown() {
        db.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun detect_returns_null_for_compatible_shared_read() {
        val a = claimService.acquire(req("/x", ClaimModeDto.SHARED_READ, "a"))
        val b = claimService.acquire(req("/x", ClaimModeDto.SHARED_READ, "b"))
        // The cast throws ClassCastException if acquire did not return Ok, which fails the test
        // before detect runs.
        val aid = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        val bid = (b as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        val res = service.detect(null, null, aid, bid, "/x")
        assertIs<ConflictResolutionService.Result.Ok<*>>(res)
        // assertIs smart-casts res to Ok, so value can be read directly; two SHARED_READ claims on
        // the same path yield Ok(null), not a conflict.
        assertEquals(null, res.value)
    }

    @Test
    fun detect_creates_conflict_for_incompatible_active_claims() {
        val a = claimService.acquire(req("/x", ClaimModeDto.EXCLUSIVE_WRITE, "a"))
        val bClaim = claimService.acquire(req("/x", ClaimModeDto.EXCLUSIVE_WRITE, "b"))
        val aId = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        val bId = (bClaim as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        // Forces the second claim to ACTIVE, whatever status acquire gave it, so that both claims
        // are active when detect runs.
        claims.updateStatus(bId, ScopeClaimStatusDto.ACTIVE)

        val res = service.detect("session-1", "wt-1", aId, bId, "/x")
        assertIs<ConflictResolutionService.Result.Ok<*>>(res)
        val c = res.value as ConflictResolutionDto
        assertNotNull(c)
        // A detected conflict must also broadcast a CONFLICT_DETECTED envelope.
        assert(events.any { it.type == EventType.CONFLICT_DETECTED })
    }

    @Test
    fun detect_returns_null_when_one_claim_not_active() {
        val a = claimService.acquire(req("/x", ClaimModeDto.EXCLUSIVE_WRITE, "a"))
        val b = claimService.acquire(req("/y", ClaimModeDto.EXCLUSIVE_WRITE, "b"))
        val aId = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        val bId = (b as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId

        // The release uses the same agent id "a" that acquired the claim.
        claimService.release(aId, "a")
        // After the release only b is active, so detect reports no conflict and returns Ok(null)
        // rather than a Failure.
        val res = service.detect(null, null, aId, bId, "/x")
        assertIs<ConflictResolutionService.Result.Ok<*>>(res)
        assertEquals(null, res.value)
    }

    @Test
    fun propose_and_resolve_releases_other_claim() {
        val a = claimService.acquire(req("/x", ClaimModeDto.EXCLUSIVE_WRITE, "a"))
        val bClaim = claimService.acquire(req("/x", ClaimModeDto.EXCLUSIVE_WRITE, "b"))
        val aId = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        val bId = (bClaim as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        claims.updateStatus(bId, ScopeClaimStatusDto.ACTIVE)

        val detected = service.detect("session-1", "wt-1", aId, bId, "/x")
        // The double-bang operator makes the test throw if detect returned no conflict.
        val cid = (detected as ConflictResolutionService.Result.Ok<ConflictResolutionDto?>).value!!.id

        val proposed = service.proposeResolution(cid, "keep A, release B")
        assertIs<ConflictResolutionService.Result.Ok<*>>(proposed)
        val p = proposed.value as ConflictResolutionDto
        assertEquals("keep A, release B", p.proposedResolution)

        // Claim A is named as the claim to keep, with "local-user" as the third argument.
        val resolved = service.resolve(cid, aId, "local-user")
        assertIs<ConflictResolutionService.Result.Ok<*>>(resolved)
        // Resolving in favour of A marks the other claim, B, as RELEASED in the repository.
        assertEquals(ScopeClaimStatusDto.RELEASED, claims.find(bId)?.status)
        val resolvedDto = resolved.value as ConflictResolutionDto
        assertEquals(ConflictResolutionStateDto.RESOLVED, resolvedDto.state)
        assert(events.any { it.type == EventType.CONFLICT_RESOLVED })
    }

    @Test
    fun supersede_changes_state() {
        val a = claimService.acquire(req("/z", ClaimModeDto.EXCLUSIVE_WRITE, "a"))
        val b = claimService.acquire(req("/z", ClaimModeDto.EXCLUSIVE_WRITE, "b"))
        val aId = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        val bId = (b as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        claims.updateStatus(bId, ScopeClaimStatusDto.ACTIVE)

        val detected = service.detect("s", "w", aId, bId, "/z")
        val cid = (detected as ConflictResolutionService.Result.Ok<ConflictResolutionDto?>).value!!.id

        // Supersede moves the conflict straight from detection to SUPERSEDED, with no proposal
        // step first.
        val sup = service.supersede(cid)
        assertIs<ConflictResolutionService.Result.Ok<*>>(sup)
        val supDto = sup.value as ConflictResolutionDto
        assertEquals(ConflictResolutionStateDto.SUPERSEDED, supDto.state)
    }

    @Test
    fun cancel_changes_state() {
        val a = claimService.acquire(req("/q", ClaimModeDto.EXCLUSIVE_WRITE, "a"))
        val b = claimService.acquire(req("/q", ClaimModeDto.EXCLUSIVE_WRITE, "b"))
        val aId = (a as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        val bId = (b as ScopeClaimService.Result.Ok<CreateScopeClaimResponse>).value.claimId
        claims.updateStatus(bId, ScopeClaimStatusDto.ACTIVE)

        val result = service.detect("s", "w", aId, bId, "/q")
        val cid = (result as ConflictResolutionService.Result.Ok<ConflictResolutionDto?>).value!!.id

        // Cancel moves the conflict to CANCELLED, also without a proposal step.
        val cancel = service.cancel(cid)
        assertIs<ConflictResolutionService.Result.Ok<*>>(cancel)
        val cancelDto = cancel.value as ConflictResolutionDto
        assertEquals(ConflictResolutionStateDto.CANCELLED, cancelDto.state)
    }

    @Test
    fun find_missing_returns_null() {
        // An unknown conflict id gives null from find, not a Failure.
        assertNull(service.find("conf-missing"))
    }

    @Test
    fun detect_missing_claim_returns_failure() {
        // Claim ids that do not exist make detect return Failure, unlike claims that exist but are
        // compatible or inactive, which return Ok(null).
        val res = service.detect(null, null, "claim-missing", "claim-missing-2", "/x")
        assertIs<ConflictResolutionService.Result.Failure>(res)
    }

    /**
     * Builds FILE claims that share one session, repo and worktree, so tests only vary the path,
     * the mode and the agent id.
     */
    private fun req(path: String, mode: ClaimModeDto, agent: String) =
        CreateScopeClaimRequest(
            agentId = agent,
            sessionId = "session-1",
            repoId = "repo-1",
            worktreeId = "wt-1",
            claimType = ClaimTypeDto.FILE,
            mode = mode,
            path = path,
            reason = "test",
        )
}
