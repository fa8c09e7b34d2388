package app.host.session

import app.host.conversation.RealtimeBroadcaster
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test builds its own repository and Policy; only the shell boundary is shared across tests.
 */
class DeliveryGitBoundaryTest {
    private val shell = ShellExecutionBoundary(RealtimeBroadcaster())

    @Test
    fun explicit_remote_refresh_requires_an_owned_lease_even_when_the_commit_is_cached() {
        val repository = repository()
        val request = request(repository)
        val policy = Policy(repository)
        val service = GitService(shell, RealtimeBroadcaster(), policy)

        // A cached base commit does not let an explicit refresh read the remote without authority.
        policy.sourceBaseSha = request.expectedHead
        val indexBefore = Files.readAllBytes(repository.resolve(".git/index")).toList()
        val result = service.fetchCanonicalMain(
            request = request,
            expectedMainSha = checkNotNull(request.expectedHead),
            explicitRefresh = true,
        )

        val failure = assertIs<GitService.Result.Failure>(result)
        assertEquals("AUTHORITY_DENIED", failure.code)
        // The index bytes are compared before and after, so a denied refresh must leave the
        // working index untouched, not just HEAD.
        assertEquals(indexBefore, Files.readAllBytes(repository.resolve(".git/index")).toList())
        assertEquals(request.expectedHead, command(repository, "rev-parse", "HEAD"))
        // The denial has to happen before any READ success is reported to the policy.
        assertTrue(policy.events.none { it == "READ:SUCCEEDED" })
    }

    @Test
    fun canonical_fetch_rejects_malformed_stale_unbound_foreign_and_changed_remote_reads_before_egress() {
        val repository = repository()
        val request = request(repository)
        val sha = checkNotNull(request.expectedHead)
        val policy = Policy(repository)
        policy.sourceBaseSha = sha
        val service = GitService(shell, RealtimeBroadcaster(), policy)

        // A branch name in place of a 40-character sha is rejected as VALIDATION before any state
        // is compared.
        assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request, "main")).also {
            assertEquals("VALIDATION", it.code)
        }
        assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request.copy(actualHead = null), sha)).also {
            assertEquals("VALIDATION", it.code)
        }
        // A well-formed sha that differs from the cached base is a STATE_CONFLICT, not a
        // validation error.
        assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request, "0".repeat(40))).also {
            assertEquals("STATE_CONFLICT", it.code)
        }
        assertIs<GitService.Result.Failure>(
            service.fetchCanonicalMain(request.copy(actualHead = "0".repeat(40)), sha)
        )
        assertIs<GitService.Result.Failure>(
            service.fetchCanonicalMain(request.copy(baseGrantGeneration = "foreign"), sha)
        )
        assertIs<GitService.Result.Failure>(
            service.fetchCanonicalMain(request.copy(authorityGeneration = "foreign"), sha)
        )
        assertIs<GitService.Result.Failure>(
            service.fetchCanonicalMain(request.copy(authorityScriptKey = "foreign"), sha)
        )
        // A service built without a policy has no authority source, so the read fails even with a
        // valid request.
        assertIs<GitService.Result.Failure>(GitService(shell, RealtimeBroadcaster()).fetchCanonicalMain(request, sha))

        policy.enabled = false
        assertEquals("AUTHORITY_DENIED", assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request, sha)).code)
        policy.enabled = true
        // Repointing origin at another repository must be refused as REMOTE_DENIED although
        // authority is enabled again.
        command(repository, "remote", "set-url", "origin", "https://github.com/other/repository.git")
        assertEquals("REMOTE_DENIED", assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request, sha)).code)
        // None of the rejections above may reach the READ step, so no remote read is ever started.
        assertTrue(policy.events.none { it == "READ:STARTED" })
    }

    @Test
    fun canonical_main_must_be_a_commit_and_not_an_existing_tree() {
        val repository = repository()
        val request = request(repository)
        val tree = command(repository, "rev-parse", "HEAD^{tree}")
        val policy = Policy(repository)
        // Caching a tree sha as the base checks that the object type matters, not just that the
        // object exists locally.
        policy.sourceBaseSha = tree
        val service = GitService(shell, RealtimeBroadcaster(), policy)

        val result = service.fetchCanonicalMain(request, tree)

        val failure = assertIs<GitService.Result.Failure>(result)
        assertEquals("VALIDATION", failure.code)
        assertEquals(request.expectedHead, command(repository, "rev-parse", "HEAD"))
    }

    @Test
    fun canonical_read_cannot_declare_success_after_another_ref_changes_and_never_reverts_it() {
        val repository = repository()
        val request = request(repository)
        // The hook runs as READ reports success: it creates peer at the expected head, then moves
        // main to zero and back, so main ends where it began.
        val policy = Policy(repository) { step, phase ->
            if (step == GitDeliveryStep.READ.name && phase == "SUCCEEDED") {
                command(repository, "update-ref", "refs/heads/peer", request.expectedHead!!, "0".repeat(40))
                command(repository, "update-ref", "refs/heads/main", "0".repeat(40), request.expectedHead!!)
                command(repository, "update-ref", "refs/heads/main", request.expectedHead!!, "0".repeat(40))
            }
        }
        policy.sourceBaseSha = request.expectedHead
        val service = GitService(shell, RealtimeBroadcaster(), policy)

        val result = service.fetchCanonicalMain(
            request = request,
            expectedMainSha = checkNotNull(request.expectedHead),
        )

        val failure = assertIs<GitService.Result.Failure>(result)
        // The conflict comes from the ref change itself; main being back at its old sha does not
        // count as unchanged.
        assertEquals("STATE_CONFLICT", failure.code)
        // The service must not roll back the peer ref it did not create.
        assertEquals(request.expectedHead, command(repository, "rev-parse", "refs/heads/peer"))
        assertTrue(policy.events.none { it == "READ:SUCCEEDED" })
    }

    @Test
    fun canonical_read_rechecks_authority_after_local_object_observation() {
        val repository = repository()
        val request = request(repository)
        // lateinit lets the hook capture the policy it is being passed to.
        lateinit var policy: Policy
        policy = Policy(repository) { step, phase ->
            if (step == GitDeliveryStep.READ.name && phase == "SUCCEEDED") {
                // Removing capabilities after the local object is seen forces the second authority
                // check to fail.
                policy.sourceCapabilities = emptySet()
            }
        }
        policy.sourceBaseSha = request.expectedHead
        val service = GitService(shell, RealtimeBroadcaster(), policy)

        val result = service.fetchCanonicalMain(request, checkNotNull(request.expectedHead))

        assertEquals("AUTHORITY_DENIED", assertIs<GitService.Result.Failure>(result).code)
        assertTrue(policy.events.none { it == "READ:SUCCEEDED" })
    }

    @Test
    fun existing_branch_preparation_is_idempotent_and_an_unowned_dirty_base_is_refused() {
        val repository = repository()
        val service = GitService(shell, RealtimeBroadcaster(), Policy(repository))
        val request = request(repository)
        val baseSha = checkNotNull(request.expectedHead)

        assertIs<GitService.Result.Ok<String>>(
            service.startDeliveryBranch(request, baseSha)
        )
        // An untracked file written by someone else makes the tree dirty, so repeating the same
        // start is refused.
        Files.writeString(repository.resolve("unexpected.txt"), "another actor")
        assertIs<GitService.Result.Failure>(
            service.startDeliveryBranch(request, checkNotNull(request.expectedHead))
        )
        // Listing the file as owned lets the same start succeed again, which shows that preparing
        // an existing branch is idempotent.
        assertIs<GitService.Result.Ok<String>>(
            service.startDeliveryBranch(
                request,
                checkNotNull(request.expectedHead),
                setOf("unexpected.txt")
            )
        )
    }

}
