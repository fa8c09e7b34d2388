package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * These tests drive real git in temporary repositories, with no mocks.
 */
class DeliveryGitBoundaryTest {
    private val shell = ShellExecutionBoundary(RealtimeBroadcaster())

    @Test
    fun foundation_push_revocation_at_audit_boundary_denies_before_using_a_supplied_credential() {
        val repo = repository()
        val request = request(repo)
        // The audit callback needs the policy it belongs to, so it is bound after construction.
        lateinit var policy: Policy
        policy = Policy(repo) { action, disposition -> policy.revokedPushDecision(action, disposition) }
        val publication = publication(repo, policy)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val message = "Controlled revoked push"
        val result = git.publishDeliveryCandidate(request, message)
        assertIs<GitService.Result.Ok<String>>(result)
        val commit = result.value
        policy.publication = publication.copy(commitSha = commit)
        policy.credential = GitService.GitDeliveryCredential("controlled-not-a-real-token")

        // The push is attempted with a credential supplied, so a denial here proves the audit
        // check runs before that credential is used.
        val denied = git.pushDeliveryCandidate(request, message)
        assertIs<GitService.Result.Failure>(denied)
        assertEquals("AUTHORITY_DENIED", denied.code)
        // A denied push must leave local HEAD where the request expected it.
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
        assertTrue(policy.events.none { it == "PUSH_FEATURE_BRANCH:SUCCEEDED" })
    }

    @Test
    fun foundation_push_preserves_concurrent_staged_data_and_denies_before_credential_egress() {
        val repo = repository()
        val request = request(repo)
        val policy = Policy(repo) { action, _ ->
            // A peer stages its own data while the push is being admitted.
            if (action == "PUSH_FEATURE_BRANCH" && !Files.exists(repo.resolve("peer.txt"))) {
                Files.writeString(repo.resolve("peer.txt"), "peer staged bytes\n")
                command(repo, "add", "--", "peer.txt")
            }
        }
        val publication = publication(repo, policy)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val message = "Controlled concurrent push admission"
        val result = git.publishDeliveryCandidate(request, message)
        assertIs<GitService.Result.Ok<String>>(result)
        val commit = result.value
        policy.publication = publication.copy(commitSha = commit)
        policy.credential = GitService.GitDeliveryCredential("controlled-not-a-real-token")

        // The peer's staging during admission changes the index, so the push must fail with a
        // state conflict instead of overwriting or resetting that data.
        val rejected = git.pushDeliveryCandidate(request, message)
        assertIs<GitService.Result.Failure>(rejected)
        assertEquals("STATE_CONFLICT", rejected.code)
        // The peer's file must still be staged with its own bytes after the rejection.
        assertTrue(command(repo, "diff", "--cached", "--name-only").contains("peer.txt"))
        assertEquals("peer staged bytes\n", Files.readString(repo.resolve("peer.txt")))
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
    }

    @Test
    fun exact_native_push_plan_creates_only_the_new_remote_ref_and_rejects_an_existing_ancestor() {
        val repo = repository()
        val request = request(repo)
        val policy = Policy(repo)
        val publication = publication(repo, policy)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val message = "Controlled create-only protocol proof"
        val result = git.publishDeliveryCandidate(request, message)
        assertIs<GitService.Result.Ok<String>>(result)
        val commit = result.value
        policy.publication = publication.copy(commitSha = commit)
        val binding = checkNotNull(policy.binding(request))
        val plan = git.publicationPushCommand(binding)
        // A create-only lease against the all-zero sha means the push succeeds only if the remote
        // ref does not exist yet.
        assertTrue(plan.contains("--force-with-lease=refs/heads/feat/foundation:${"0".repeat(40)}"))
        assertEquals(
            listOf("--", binding.remoteUrl, "$commit:refs/heads/feat/foundation"),
            plan.takeLast(3),
        )
        assertTrue("--atomic" in plan && "--no-follow-tags" in plan && "--recurse-submodules=no" in plan)

        val empty = temporary.resolve("controlled-empty-remote.git")
        command(repo, "init", "--bare", empty.toString())
        // Points the plan at the local fixture remote, which needs the file protocol.
        fun fixture(protocolFile: String) = plan.map {
            when (it) {
                binding.remoteUrl -> empty.toString()
                "protocol.file.allow=never" -> protocolFile
                else -> it
            }
        }

        // Only the fixture run swaps in always; the plan itself carries never and must not be run
        // against a file remote unchanged.
        val accepted = shell.run(repo.toFile(), fixture("protocol.file.allow=always"))
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(accepted)
        assertEquals(0, accepted.value.exitCode, accepted.value.stderrRedacted)
        assertEquals(commit, command(repo, "--git-dir=$empty", "rev-parse", "refs/heads/feat/foundation"))
        // The empty remote must hold exactly one ref, so the plan pushes no tags or other refs.
        assertEquals("refs/heads/feat/foundation", command(repo, "--git-dir=$empty", "for-each-ref", "--format=%(refname)"))

        val collision = temporary.resolve("controlled-collision-remote.git")
        command(repo, "init", "--bare", collision.toString())
        // Seeds the remote ref with the expected head, an ancestor of the new commit, so the
        // create-only lease must refuse even this fast-forward.
        command(repo, "push", "--", collision.toString(), "HEAD:refs/heads/feat/foundation")
        val rejectedPlan = fixture("protocol.file.allow=always").map {
            if (it == empty.toString()) collision.toString() else it
        }
        val rejected = shell.run(repo.toFile(), rejectedPlan)
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(rejected)
        // A null exit code also counts as failure, since it is not a clean zero exit.
        assertTrue(rejected.value.exitCode == null || rejected.value.exitCode != 0)
        // The rejected push must leave the remote ref at the ancestor, proving the atomic push
        // changed nothing.
        assertEquals(request.expectedHead, command(repo, "--git-dir=$collision", "rev-parse", "refs/heads/feat/foundation"))
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
    }

}
