package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class DeliveryGitBoundaryTest {
    private val shell = ShellExecutionBoundary(RealtimeBroadcaster())
    @Test fun staged_hash_mismatch_and_unrelated_staged_files_deny_publication_without_changing_state() {
        val repo = repository(); val git = GitService(shell, RealtimeBroadcaster(), Policy(repo)); val req = request(repo)
        Files.writeString(repo.resolve("owned.txt"), "controlled staged candidate\n"); command(repo, "add", "--", "owned.txt")
        val blob = command(repo, "rev-parse", ":owned.txt")
        // A 40-zero blob id cannot match the staged content, so this must be refused as a state
        // conflict.
        val denied = git.deliveryCommitStaged(req, mapOf("owned.txt" to GitService.GitDeliveryFileIdentity("0".repeat(40), "100644")), "Denied")
        assertIs<GitService.Result.Failure>(denied); assertEquals("STATE_CONFLICT", denied.code)
        // A second staged path outside the declared set must also deny, even when the declared
        // blob matches.
        Files.writeString(repo.resolve("other.txt"), "another actor staged this\n"); command(repo, "add", "--", "other.txt")
        val beforeExtra = command(repo, "ls-files", "--stage")
        val mixed = git.deliveryCommitStaged(req, mapOf("owned.txt" to GitService.GitDeliveryFileIdentity(blob, "100644")), "Denied")
        assertIs<GitService.Result.Failure>(mixed); assertEquals("STATE_CONFLICT", mixed.code)
        // Denial must leave HEAD and the whole staged index exactly as they were.
        assertEquals(req.expectedHead, command(repo, "rev-parse", "HEAD")); assertEquals(beforeExtra, command(repo, "ls-files", "--stage"))
    }

    @Test fun new_staged_changes_after_tree_freezing_are_preserved_and_never_included() {
        val repo = repository(); val req = request(repo)
        Files.writeString(repo.resolve("owned.txt"), "approved frozen candidate\n"); command(repo, "add", "--", "owned.txt")
        val blob = command(repo, "rev-parse", ":owned.txt")
        // The hook stages other.txt only once the commit has STARTED, after the tree was frozen,
        // so the commit must hold owned.txt alone while other.txt stays staged and on disk.
        val racing = Policy(repo) { action, disposition -> if (action == "COMMIT" && disposition == "STARTED") { Files.writeString(repo.resolve("other.txt"), "concurrently staged after freezing\n"); command(repo, "add", "--", "other.txt") } }
        val git = GitService(shell, RealtimeBroadcaster(), racing)
        val committed = git.deliveryCommitStaged(req, mapOf("owned.txt" to GitService.GitDeliveryFileIdentity(blob, "100644")), "Frozen tree only\n\nCo-authored-by: Copilot <223556219+Copilot@users.noreply.github.com>")
        assertIs<GitService.Result.Ok<String>>(committed, committed.toString())
        assertEquals("owned.txt", command(repo, "diff-tree", "--no-commit-id", "--name-only", "-r", committed.value))
        assertTrue(command(repo, "diff", "--cached", "--name-only").contains("other.txt"))
        assertEquals("concurrently staged after freezing\n", Files.readString(repo.resolve("other.txt")))
    }

    @Test fun mode_only_staged_flips_are_denied_in_both_directions_without_moving_HEAD_or_replacing_the_index() {
        val repo = repository(); val req = request(repo); val policy = Policy(repo); val git = GitService(shell, RealtimeBroadcaster(), policy)
        Files.writeString(repo.resolve("owned.txt"), "tested byte identity\n"); command(repo, "add", "--", "owned.txt")
        val blob = command(repo, "rev-parse", ":owned.txt")
        // Each pair flips the staged executable bit one way and claims the opposite mode, so the
        // blob stays equal and only the mode differs.
        for ((staged, tested) in listOf("+x" to "100644", "-x" to "100755")) {
            command(repo, "update-index", "--chmod=$staged", "--", "owned.txt"); val index = command(repo, "ls-files", "--stage")
            // The chmod changes only the index mode, never the blob, so any denial here comes from
            // the mode check alone.
            assertEquals(blob, command(repo, "rev-parse", ":owned.txt"))
            val denied = git.deliveryCommitStaged(req, mapOf("owned.txt" to GitService.GitDeliveryFileIdentity(blob, tested)), "Denied mode drift")
            assertIs<GitService.Result.Failure>(denied); assertEquals("STATE_CONFLICT", denied.code)
            assertEquals(req.expectedHead, command(repo, "rev-parse", "HEAD")); assertEquals(index, command(repo, "ls-files", "--stage"))
        }
        // Mode 120000 is refused as VALIDATION rather than STATE_CONFLICT, so it is rejected
        // before any comparison with the index.
        val symlinkMode = git.deliveryCommitStaged(req, mapOf("owned.txt" to GitService.GitDeliveryFileIdentity(blob, "120000")), "Denied symlink mode")
        assertIs<GitService.Result.Failure>(symlinkMode); assertEquals("VALIDATION", symlinkMode.code)
        // Denials are reported to the policy as COMMIT:DENIED.
        assertTrue("COMMIT:DENIED" in policy.events)
    }

    @Test fun feature_parent_CAS_is_atomic_and_changed_symbolic_HEAD_blocks_admission() {
        val repo = repository(); val req = request(repo); val base = checkNotNull(req.expectedHead)
        val tree = command(repo, "rev-parse", "HEAD^{tree}"); val commit = command(repo, "commit-tree", tree, "-p", base, "-m", "Controlled reference candidate\n\nCo-authored-by: Copilot <223556219+Copilot@users.noreply.github.com>")
        // Pointing HEAD at another branch must stop the advance before any ref moves; the delivery
        // branch is checked to still be at base.
        command(repo, "branch", "delivery/other", base); command(repo, "symbolic-ref", "HEAD", "refs/heads/delivery/other")
        val policyChanged = shell.advanceDeliveryBranch(repo.toFile(), req.branch, base, commit)
        assertIs<ShellExecutionBoundary.Result.Failure>(policyChanged); assertEquals("VALIDATION", policyChanged.code); assertEquals(base, command(repo, "rev-parse", "refs/heads/${req.branch}"))
        command(repo, "symbolic-ref", "HEAD", "refs/heads/${req.branch}")
        // An all-zero expected parent never matches the real branch tip, so the compare-and-swap
        // update must fail; the call still returns Ok carrying the git exit code, and HEAD stays
        // at base.
        val raced = shell.advanceDeliveryBranch(repo.toFile(), req.branch, "0".repeat(40), commit)
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(raced)
        assertTrue(raced.value.exitCode != 0); assertEquals(base, command(repo, "rev-parse", "HEAD"))
    }

}
