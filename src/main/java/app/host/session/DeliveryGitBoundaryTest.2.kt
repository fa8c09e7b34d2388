package app.host.session

import app.host.conversation.RealtimeBroadcaster
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

// Tests that check how the foundation ref is published: checkout and staged bytes are kept, working hunks
// survive, replays are idempotent, and denied or stale requests leave refs and the index untouched.
class DeliveryGitBoundaryTest {
    /**
     * One shell boundary is shared by every test; each test builds its own repository and
     * GitService.
     */
    private val shell: ShellExecutionBoundary = ShellExecutionBoundary(RealtimeBroadcaster())

    @Test
    fun separate_foundation_ref_preserves_checkout_staged_bytes_and_working_hunks_with_idempotent_replay() {
        val repo = repository()
        val request = request(repo)
        val beforeIndex = Files.readAllBytes(repo.resolve(".git/index"))
        Files.writeString(repo.resolve("incoming.txt"), "canonical incoming bytes\n")
        command(repo, "add", "--", "incoming.txt")
        val baseTree = command(repo, "write-tree")
        val base = command(repo, "commit-tree", baseTree, "-p", request.expectedHead!!, "-m", "Controlled canonical advance")
        command(repo, "update-ref", "refs/heads/main", base)
        // Restores the index captured before the base commit was staged, so main advances past
        // HEAD while the checkout and index stay on the old commit.
        Files.write(repo.resolve(".git/index"), beforeIndex)
        val policy = Policy(repo)
        policy.sourceBaseSha = base
        val candidate = publication(repo, policy)
        // Working-tree edits to the published file simulate a peer editing it; they must survive
        // on disk untouched.
        Files.writeString(repo.resolve("owned.txt"), "peer same-file hunks\n")
        Files.writeString(repo.resolve("peer.txt"), "peer staged work\n")
        command(repo, "add", "--", "peer.txt")
        // FETCH_HEAD is seeded so the test can prove publication runs no fetch that would rewrite
        // it.
        Files.writeString(repo.resolve(".git/FETCH_HEAD"), "prior fetch bytes\n")
        // Snapshot after peer staging; publication must leave these exact index bytes, so it has
        // to build the commit without touching the shared index.
        val preservedIndex = Files.readAllBytes(repo.resolve(".git/index")).toList()
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val message = "Controlled foundation\n\nFoundation-Tree: ${candidate.tree}"

        val first = git.publishDeliveryCandidate(request, message)
        assertIs<GitService.Result.Ok<String>>(first)
        val commit = first.value
        // A second call with the same request and message must return the same commit rather than
        // fail on the now-existing ref or create a sibling.
        val replay = git.publishDeliveryCandidate(request, message)
        assertIs<GitService.Result.Ok<String>>(replay)
        assertEquals(commit, replay.value)

        assertEquals(base, command(repo, "rev-parse", "$commit^"))
        assertEquals(candidate.tree, command(repo, "rev-parse", "$commit^{tree}"))
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
        assertEquals(request.branch, command(repo, "branch", "--show-current"))
        assertEquals(preservedIndex, Files.readAllBytes(repo.resolve(".git/index")).toList())
        assertEquals("peer same-file hunks\n", Files.readString(repo.resolve("owned.txt")))
        assertEquals("peer staged work\n", Files.readString(repo.resolve("peer.txt")))
        assertEquals("prior fetch bytes\n", Files.readString(repo.resolve(".git/FETCH_HEAD")))
        assertEquals("canonical incoming bytes", command(repo, "show", "$commit:incoming.txt"))
        // The commit differs from its parent only in owned.txt, so incoming.txt is inherited from
        // the advanced base rather than rewritten.
        assertEquals("owned.txt", command(repo, "diff-tree", "--no-commit-id", "--name-only", "-r", commit))
        // The policy logs COMMIT:SUCCEEDED on the replay as well, so a count of 2 confirms that
        // both calls reached the success path.
        assertEquals(2, policy.events.count { it == "COMMIT:SUCCEEDED" })
    }

    @Test
    fun ordinary_worker_binding_cannot_publish_a_foundation_ref() {
        val repo = repository()
        val policy = Policy(repo)
        val request = request(repo)
        val result = GitService(shell, RealtimeBroadcaster(), policy).publishDeliveryCandidate(request, "Denied")
        assertIs<GitService.Result.Failure>(result)
        assertEquals("AUTHORITY_DENIED", result.code)
        // An empty listing means the foundation branch was never created.
        assertEquals("", command(repo, "branch", "--list", "feat/foundation"))
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
    }

    @Test
    fun foundation_denies_protected_current_invalid_mode_unrelated_scope_and_non_tree_publication() {
        val repo = repository()
        val policy = Policy(repo)
        val request = request(repo)
        val candidate = publication(repo, policy)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        // Each candidate breaks one rule: a protected target branch, the current branch, the
        // current HEAD as base, an executable mode, or an extra file outside the owned set.
        for (changed in listOf(
            candidate.copy(branch = "main"),
            candidate.copy(branch = request.branch),
            candidate.copy(expectedHead = request.expectedHead!!),
            candidate.copy(files = mapOf("owned.txt" to candidate.files.getValue("owned.txt").copy(mode = "100755"))),
            candidate.copy(files = candidate.files + ("other.txt" to candidate.files.getValue("owned.txt"))),
        )) {
            policy.publication = changed
            val result = git.publishDeliveryCandidate(request, "Denied")
            assertIs<GitService.Result.Failure>(result)
            assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
            assertEquals("", command(repo, "branch", "--list", "feat/foundation"))
        }
    }

    @Test
    fun foundation_existing_foreign_ref_is_never_overwritten() {
        val repo = repository()
        val request = request(repo)
        val policy = Policy(repo)
        publication(repo, policy)
        // The branch already exists at HEAD. It was not created by this publication, so it must
        // stay at HEAD and no commit may be recorded.
        command(repo, "branch", "feat/foundation")
        val result = GitService(shell, RealtimeBroadcaster(), policy).publishDeliveryCandidate(request, "Denied")
        assertIs<GitService.Result.Failure>(result)
        assertEquals(request.expectedHead, command(repo, "rev-parse", "refs/heads/feat/foundation"))
        assertTrue(policy.events.none { it == "COMMIT:SUCCEEDED" })
    }

    @Test
    fun foundation_denies_stale_head_foreign_actor_and_changed_worktree_before_ref_creation() {
        val repo = repository()
        val request = request(repo)
        val policy = Policy(repo)
        publication(repo, policy)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        // Each variant alters one request field. A zero-filled or null expected head, a foreign
        // actor or scope, and a foreign branch must all fail before feat/foundation exists.
        for (changed in listOf(
            request.copy(expectedHead = "0".repeat(40)),
            request.copy(expectedHead = null),
            request.copy(actor = "foreign"),
            request.copy(scope = "foreign"),
            request.copy(branch = "foreign"),
        )) {
            val result = git.publishDeliveryCandidate(changed, "Denied")
            assertIs<GitService.Result.Failure>(result)
            assertEquals("", command(repo, "branch", "--list", "feat/foundation"))
            assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
        }
    }

    @Test
    fun foundation_rechecks_authority_after_tree_verification_without_publishing_a_ref() {
        val repo = repository()
        val request = request(repo)
        // lateinit lets the callback close over the policy it is passed to.
        lateinit var policy: Policy
        policy = Policy(repo) { action, _ ->
            // Authority is withdrawn once preflight has passed, so the later recheck must deny
            if (action == "PREFLIGHT") policy.authorized = false
        }
        publication(repo, policy)

        val result = GitService(
            shell,
            RealtimeBroadcaster(),
            policy,
        ).publishDeliveryCandidate(request, "Denied")
        assertIs<GitService.Result.Failure>(result)
        assertEquals("AUTHORITY_DENIED", result.code)
        assertEquals("", command(repo, "branch", "--list", "feat/foundation"))
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
    }

    @Test
    fun foundation_changed_refs_and_staged_metadata_are_preserved_rather_than_reverted_or_published() {
        val repo = repository()
        val request = request(repo)
        // This hook runs on every policy callback. It moves a peer ref and stages conflicting work
        // during publication, so the service must report STATE_CONFLICT and leave both changes in
        // place.
        val policy = Policy(repo) { _, _ ->
            command(repo, "update-ref", "refs/heads/peer", requireNotNull(request.expectedHead))
            Files.writeString(repo.resolve("peer.txt"), "conflicting staged work\n")
            command(repo, "add", "--", "peer.txt")
        }
        publication(repo, policy)
        val result = GitService(shell, RealtimeBroadcaster(), policy).publishDeliveryCandidate(request, "Denied")
        assertIs<GitService.Result.Failure>(result)
        assertEquals("STATE_CONFLICT", result.code)
        assertEquals("", command(repo, "branch", "--list", "feat/foundation"))
        assertEquals(request.expectedHead, command(repo, "rev-parse", "refs/heads/peer"))
        assertTrue(command(repo, "diff", "--cached", "--name-only").contains("peer.txt"))
    }

}
