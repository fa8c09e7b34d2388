package app.host.session

import app.host.conversation.RealtimeBroadcaster
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIsOfType
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class DeliveryGitBoundaryTest {
    private val shell = ShellExecutionBoundary(RealtimeBroadcaster())
    @Test
    fun `canonical base drift is denied without changing branch HEAD or dirty bytes`() {
        val repo = repository()
        val git = GitService(shell, RealtimeBroadcaster(), Policy(repo))
        val req = request(repo)
        // This untracked file makes the tree dirty, and the all-zero base given below cannot match
        // the frozen policy base, so the start is expected to fail before touching anything.
        Files.writeString(repo.resolve("unexpected.txt"), "another actor")

        val result = git.startDeliveryBranch(
            req,
            "0".repeat(40),
            setOf("unexpected.txt"))

        assertIsOfType<GitService.Result.Failure>(result)
        val failure = result as GitService.Result.Failure
        assertEquals("STATE_CONFLICT", failure.code)
        // A refused start must leave HEAD, the current branch and the stray file exactly as they
        // were.
        assertEquals(req.expectedHead, command(repo, "rev-parse", "HEAD"))
        assertEquals(req.branch, command(repo, "branch", "--show-current"))
        assertEquals("another actor", Files.readString(repo.resolve("unexpected.txt")))
    }

    @Test
    fun `explicit frozen base starts the next branch while preserving excluded staged and working data`() {
        val repo = repository()
        val oldHead = command(repo, "rev-parse", "HEAD")
        command(repo, "switch", "-c", "main")
        Files.writeString(repo.resolve("main-only.txt"), "new canonical baseline\n")
        command(repo, "add", "--", "main-only.txt")
        command(repo, "commit", "-m", "Controlled advanced canonical base")
        val base = command(repo, "rev-parse", "HEAD")
        command(repo, "switch", "delivery/fixture")
        Files.writeString(repo.resolve("unrelated.txt"), "preserved working bytes\n")
        Files.writeString(repo.resolve("staged.txt"), "preserved staged bytes\n")
        command(repo, "add", "--", "staged.txt")
        val staged = command(repo, "ls-files", "--stage", "--", "staged.txt")
        // A post-checkout hook that writes a marker file; the final assertion requires that
        // switching branches never runs repository hooks.
        val hook = repo.resolve(".git/hooks/post-checkout")
        Files.createDirectories(hook.parent)
        Files.writeString(hook, "#!/bin/sh\nprintf 'unexpected hook' > '${repo.resolve("hook-ran")}'\n")
        assertTrue(hook.toFile().setExecutable(true, true))
        // The base passed to startDeliveryBranch must equal policy.sourceBaseSha; the repository's
        // current HEAD is still oldHead, on delivery/fixture.
        val policy = Policy(repo).apply { branch = "delivery/next" ; sourceBaseSha = base }
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val request = request(repo).copy(branch = policy.branch)
        assertEquals(oldHead, request.expectedHead)

        val result = git.startDeliveryBranch(
            request,
            base,
            setOf("unrelated.txt", "staged.txt"))

        assertIsOfType<GitService.Result.Ok<String>>(result, result.toString())
        val ok = result as GitService.Result.Ok<String>
        assertEquals(base, command(repo, "rev-parse", "HEAD"))
        assertEquals("delivery/next", command(repo, "branch", "--show-current"))
        assertEquals("new canonical baseline\n", Files.readString(repo.resolve("main-only.txt")))
        assertEquals("preserved working bytes\n", Files.readString(repo.resolve("unrelated.txt")))
        assertEquals("preserved staged bytes\n", Files.readString(repo.resolve("staged.txt")))
        // Comparing the ls-files stage line checks mode, blob id and stage number, so the staged
        // entry must survive byte for byte, not just its working copy.
        assertEquals(staged, command(repo, "ls-files", "--stage", "--", "staged.txt"))
        assertTrue(!Files.exists(repo.resolve("hook-ran")))
    }

    @Test
    fun `conflicting excluded dirty base is refused without branch creation or data loss`() {
        val repo = repository()
        Files.writeString(repo.resolve("unrelated.txt"), "controlled baseline\n")
        command(repo, "add", "--", "unrelated.txt")
        command(repo, "commit", "-m", "Controlled shared baseline")
        val oldHead = command(repo, "rev-parse", "HEAD")
        command(repo, "switch", "-c", "main")
        Files.writeString(repo.resolve("unrelated.txt"), "new canonical bytes\n")
        command(repo, "add", "--", "unrelated.txt")
        command(repo, "commit", "-m", "Controlled canonical shared change")
        val base = command(repo, "rev-parse", "HEAD")
        command(repo, "switch", "delivery/fixture")
        // The working copy of unrelated.txt now differs from both oldHead and base, so moving to
        // base would overwrite it; the start must be refused rather than lose these bytes.
        Files.writeString(repo.resolve("unrelated.txt"), "preserved conflicting working bytes\n")
        val index = command(repo, "ls-files", "--stage")
        val policy = Policy(repo).apply { branch = "delivery/next" ; sourceBaseSha = base }
        val git = GitService(shell, RealtimeBroadcaster(), policy)

        val result = git.startDeliveryBranch(
            request(repo).copy(branch = policy.branch),
            base,
            setOf("unrelated.txt"))

        assertIsOfType<GitService.Result.Failure>(result)
        val failure = result as GitService.Result.Failure
        // This refusal is reported as GIT_FAILED rather than STATE_CONFLICT, and no delivery/next
        // branch may be left behind.
        assertEquals("GIT_FAILED", failure.code)
        assertEquals(oldHead, command(repo, "rev-parse", "HEAD"))
        assertEquals("delivery/fixture", command(repo, "branch", "--show-current"))
        // An empty listing means the branch was never created, not even partly.
        assertEquals("", command(repo, "branch", "--list", "delivery/next"))
        assertEquals(index, command(repo, "ls-files", "--stage"))
        assertEquals("preserved conflicting working bytes\n", Files.readString(repo.resolve("unrelated.txt")))
    }

    @Test
    fun `wrong frozen base existing branch and moved current HEAD never permit implicit reset`() {
        val repo = repository()
        val req = request(repo)
        // A frozen base that differs from the expected head is a conflict even though the
        // requested base is a real commit.
        val policy = Policy(repo).apply { sourceBaseSha = "b".repeat(40) }
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val result = git.startDeliveryBranch(req, req.expectedHead ?: error("Required value was null."))
        assertIsOfType<GitService.Result.Failure>(result)
        assertEquals("STATE_CONFLICT", (result as GitService.Result.Failure).code)

        // From here the base matches, so each later failure comes only from the one field changed
        // in that request.
        policy.sourceBaseSha = req.expectedHead
        val result1 = git.startDeliveryBranch(
            req.copy(currentHead = "c".repeat(40)),
            req.expectedHead ?: error("Required value was null."))
        assertIsOfType<GitService.Result.Failure>(result1)
        assertEquals("STATE_CONFLICT", (result1 as GitService.Result.Failure).code)

        val result2 = git.startDeliveryBranch(
            req.copy(currentHead = null),
            req.expectedHead ?: error("Required value was null."))
        assertIsOfType<GitService.Result.Failure>(result2)
        assertEquals("VALIDATION", (result2 as GitService.Result.Failure).code)

        policy.branch = "delivery/existing"
        // An existing branch with the target name is refused instead of being reset to the base.
        command(repo, "branch", policy.branch)
        val result3 = git.startDeliveryBranch(
            req.copy(branch = policy.branch),
            req.expectedHead ?: error("Required value was null."))
        assertIsOfType<GitService.Result.Failure>(result3)
        assertEquals("STATE_CONFLICT", (result3 as GitService.Result.Failure).code)

        // None of the four refusals may have moved HEAD or switched branches.
        assertEquals(req.expectedHead, command(repo, "rev-parse", "HEAD"))
        assertEquals(req.branch, command(repo, "branch", "--show-current"))
    }

    @Test
    fun `exact staged commit preserves unrelated hunks in the same working file`() {
        val repo = repository()
        val policy = Policy(repo)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val req = request(repo)
        Files.writeString(repo.resolve("owned.txt"), "exact tested candidate\n")
        command(repo, "add", "--", "owned.txt")
        // The blob id of the staged content is the identity the commit must match; later
        // working-tree edits do not change it.
        val blob = command(repo, "rev-parse", ":owned.txt")
        val index = command(repo, "ls-files", "--stage")
        // Extra lines are added to the same file after staging, so the commit must take the index
        // entry, not the working file.
        Files.writeString(repo.resolve("owned.txt"), "exact tested candidate\nunrelated same-file work\n")
        Files.writeString(repo.resolve("other.txt"), "unrelated other file\n")

        val outcome = git.deliveryCommitStaged(
            req,
            mapOf("owned.txt" to GitService.GitDeliveryFileIdentity(blob, "100644")),
            "Exact staged candidate\n\nCo-authored-by: Copilot <223556219+Copilot@users.noreply.github.com>")

        assertIsOfType<GitService.Result.Ok<String>>(outcome, outcome.toString())
        val result = outcome as GitService.Result.Ok<String>
        // git show output is trimmed by the command helper, so the trailing newline does not
        // appear here.
        assertEquals("exact tested candidate", command(repo, "show", "${result.value}:owned.txt"))
        assertEquals("exact tested candidate\nunrelated same-file work\n", Files.readString(repo.resolve("owned.txt")))
        assertEquals("unrelated other file\n", Files.readString(repo.resolve("other.txt")))
        // Committing exactly the staged entry must leave the index listing unchanged.
        assertEquals(index, command(repo, "ls-files", "--stage"))
        // The new commit's parent must be the expected head, so it sits directly on top of the
        // prior state.
        assertEquals(req.expectedHead, command(repo, "rev-parse", "${result.value}^"))
        // policy records a COMMIT:SUCCEEDED event on success.
        assertTrue("COMMIT:SUCCEEDED" in policy.events)
    }

}
