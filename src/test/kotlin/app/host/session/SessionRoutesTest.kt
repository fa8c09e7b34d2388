/*
 * Drives the session and conflict HTTP routes end to end inside a Ktor test application. Each test
 * installs the signed-in module first and sends its JSON bodies through the json helper at the
 * bottom. The first test takes one session from creation to ACTIVE, binds a seeded worktree to it,
 * and checks that two checkpoints come back and the status holds. The second test creates two
 * claims directly through the runtime's claim service and repository. It then detects, proposes
 * and resolves a conflict between them over HTTP and checks the claims in the repository
 * afterwards.
 */
package app.host.session

import app.host.HostJson
import app.host.HostRuntime
import app.host.signedInModule
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.CommitCheckpointDto
import app.shared.contracts.http.ConflictResolutionDto
import app.shared.contracts.http.ConflictResolutionStateDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.ScopeClaimStatusDto
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.util.UUID
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class SessionRoutesTest {
    /**
     * JUnit builds a new instance for each test method by default, so each test gets its own
     * marker, and the repo and worktree ids the two tests seed into the shared
     * HostRuntime.database differ.
     */
    private val marker = UUID.randomUUID().toString()

    /** A session is activated and checkpointed twice in its worktree; completing it straight from PROPOSED is refused. */
    @Test
    fun a_session_moves_through_its_states_with_checkpoints() = testApplication {
        signedInModule()
        val created = client.post("/api/sessions") { json("""{"agentProfileId":"agent-a","title":"Tidy $marker"}""") }
        val session = HostJson.decodeFromString<SessionSummaryDto>(created.bodyAsText())
        // This runs before any transition, so the 409 comes from the newly created state, and the
        // refusal must leave the session free to move on to INITIALISING below.
        assertEquals(HttpStatusCode.Conflict, client.post("/api/sessions/${session.sessionId}/transition") { json("""{"to":"COMPLETED","event":"COMPLETE"}""") }.status)
        // The responses of these two transitions are not checked; the ACTIVE status asserted at
        // the end is what shows both were taken.
        for ((to, event) in listOf("INITIALISING" to "INITIALISE", "ACTIVE" to "ACTIVATE")) {
            client.post("/api/sessions/${session.sessionId}/transition") { json("""{"to":"$to","event":"$event"}""") }
        }
        // No running code binds a worktree to a session yet; the test registers one as a delivery would.
        TestSeeds.seedWorktree(HostRuntime.database, "repo-$marker", "wt-$marker", sessionId = session.sessionId)
        // n runs 0 then 1, giving the messages "step 0" and "step 1"; the response text is the
        // assertion message, so a refusal shows the server's reason.
        repeat(2) { n ->
            val made = client.post("/api/checkpoints") { json("""{"sessionId":"${session.sessionId}","message":"step $n","policy":"MANUAL_ONLY"}""") }
            assertEquals(HttpStatusCode.Created, made.status, made.bodyAsText())
        }
        val listed = HostJson.decodeFromString<List<CommitCheckpointDto>>(client.get("/api/sessions/${session.sessionId}/checkpoints").bodyAsText())
        // The list is sorted because the listing's order isn't asserted; equality still requires
        // exactly these two checkpoints for this session.
        assertEquals(listOf("step 0", "step 1"), listed.map { it.message }.sorted())
        // Making checkpoints must leave the session in ACTIVE.
        assertEquals(SessionStatusDto.ACTIVE, HostJson.decodeFromString<SessionSummaryDto>(client.get("/api/sessions/${session.sessionId}").bodyAsText()).status)
    }

    /** Two active claims on one path are a conflict; resolving it keeps one and releases the other, and a settled conflict stays settled. */
    @Test
    fun a_conflict_is_detected_proposed_and_resolved() = testApplication {
        signedInModule()
        TestSeeds.seedWorktree(HostRuntime.database, "repo-$marker", "wt-$marker")
        // Both claims are EXCLUSIVE_WRITE on "/src" in the same session and worktree, and both
        // must acquire. The cast throws for any Result other than Ok, which fails the test. Each
        // claim is then set to ACTIVE directly in the repository, since the conflict needs two
        // active claims.
        val (a, b) = listOf("run-a", "run-b").map { run ->
            val claim = HostRuntime.scopeClaimService.acquire(
                CreateScopeClaimRequest(run, "s-$marker", "repo-$marker", "wt-$marker", ClaimTypeDto.FILE, ClaimModeDto.EXCLUSIVE_WRITE, "/src", "edit"),
            )
            (claim as ScopeClaimService.Result.Ok).value.claimId.also { HostRuntime.scopeClaimRepository.updateStatus(it, ScopeClaimStatusDto.ACTIVE) }
        }
        // The id decoded from this response addresses the propose, resolve and cancel calls that
        // follow.
        val detected = client.post("/api/conflicts") { json("""{"claimAId":"$a","claimBId":"$b","path":"/src"}""") }
        val conflict = HostJson.decodeFromString<ConflictResolutionDto>(detected.bodyAsText())
        client.post("/api/conflicts/${conflict.id}/propose") { json("""{"proposal":"keep A"}""") }
        val resolved = client.post("/api/conflicts/${conflict.id}/resolve") { json("""{"keepClaimId":"$a"}""") }
        assertEquals(ConflictResolutionStateDto.RESOLVED, HostJson.decodeFromString<ConflictResolutionDto>(resolved.bodyAsText()).state)
        // b is the claim not kept; a null from find also fails this check.
        assertEquals(ScopeClaimStatusDto.RELEASED, HostRuntime.scopeClaimRepository.find(b)?.status)
        // Cancelling a conflict that is already RESOLVED must be refused.
        assertEquals(HttpStatusCode.Conflict, client.post("/api/conflicts/${conflict.id}/cancel").status)
    }
}

/**
 * Bodies are built by string templates with no escaping, which works here because the interpolated
 * UUIDs, ids and fixed words contain no quotes.
 */
private fun io.ktor.client.request.HttpRequestBuilder.json(body: String) {
    contentType(ContentType.Application.Json)
    setBody(body)
}
