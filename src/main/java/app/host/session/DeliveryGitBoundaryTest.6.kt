/*
 * Tests that GitService.fetchCanonicalMain rejects a canonical read when something changes at the
 * moment its READ step reports success. Each test builds a repository and request, then gives
 * Policy a callback that runs on each step and phase. On READ SUCCEEDED the callback either
 * rewrites refs or removes the source capabilities. Each test expects a Failure with a specific
 * code, and expects no READ:SUCCEEDED entry in the policy's events.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class DeliveryGitBoundaryTest {
    private val shell = ShellExecutionBoundary(RealtimeBroadcaster())

    @Test
    fun canonical_read_cannot_declare_success_after_another_ref_changes_and_never_reverts_it() {
        val repository = repository()
        val request = request(repository)
        val policy = Policy(repository) { step, phase ->
            if (step == GitDeliveryStep.READ.name && phase == "SUCCEEDED") {
                // Runs at the moment READ reports success: creates peer at the expected head and
                // moves main away and back, so main ends where it began while another ref has
                // changed.
                command(repository, "update-ref", "refs/heads/peer", request.expectedHead!!, "0".repeat(40))
                command(repository, "update-ref", "refs/heads/main", "0".repeat(40), request.expectedHead!!)
                command(repository, "update-ref", "refs/heads/main", request.expectedHead!!, "0".repeat(40))
            }
        }
        // Matching the base sha to the expected head leaves the injected ref change as the only
        // cause of failure.
        policy.sourceBaseSha = request.expectedHead
        val service = GitService(shell, RealtimeBroadcaster(), policy)

        val result = service.fetchCanonicalMain(
            request = request,
            expectedMainSha = checkNotNull(request.expectedHead),
        )

        val failure = assertIs<GitService.Result.Failure>(result)
        assertEquals("STATE_CONFLICT", failure.code)
        // Peer must still point at the expected head, so the service does not undo the other ref.
        assertEquals(request.expectedHead, command(repository, "rev-parse", "refs/heads/peer"))
        assertTrue(policy.events.none { it == "READ:SUCCEEDED" })
    }

    @Test
    fun canonical_read_rechecks_authority_after_local_object_observation() {
        val repository = repository()
        val request = request(repository)
        // lateinit lets the callback refer to the policy it is passed to.
        lateinit var policy: Policy
        policy = Policy(repository) { step, phase ->
            if (step == GitDeliveryStep.READ.name && phase == "SUCCEEDED") {
                // Removes authority after the local objects were seen, so the read must check
                // authority again.
                policy.sourceCapabilities = emptySet()
            }
        }
        policy.sourceBaseSha = request.expectedHead
        val service = GitService(shell, RealtimeBroadcaster(), policy)

        val result = service.fetchCanonicalMain(request, checkNotNull(request.expectedHead))

        assertEquals("AUTHORITY_DENIED", assertIs<GitService.Result.Failure>(result).code)
        assertTrue(policy.events.none { it == "READ:SUCCEEDED" })
    }

}
