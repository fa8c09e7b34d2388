package app.host.session

import app.host.conversation.RealtimeBroadcaster
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class DeliveryGitBoundaryTest {
    private val shell = ShellExecutionBoundary(RealtimeBroadcaster())

    @Test
    fun default_policy_main_force_arbitrary_remote_wrong_tenant_and_wrong_worktree_are_denied_before_egress() {
        val repository = repository()
        val request = request(repository)
        val noPolicy = GitService(shell, RealtimeBroadcaster())
        val denied = noPolicy.push(request)
        assertIs<GitService.Result.Failure>(denied)
        val policy = Policy(repository)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        assertEquals("PROTECTED_BRANCH", assertIs<GitService.Result.Failure>(git.push(request.copy(branch = "main"))).code)
        assertEquals("PROTECTED_BRANCH", assertIs<GitService.Result.Failure>(git.push(request.copy(branch = "master"))).code)
        assertIs<GitService.Result.Failure>(git.push(request, forcePush = true))
        assertIs<GitService.Result.Failure>(git.push(request, requestedRemoteName = "attacker"))
        assertIs<GitService.Result.Failure>(git.push(request.copy(tenantId = "foreign")))
        assertIs<GitService.Result.Failure>(git.push(request.copy(worktreeId = "foreign")))
        assertIs<GitService.Result.Failure>(git.push(request.copy(expectedHead = null)))
        assertTrue(policy.events.any { it.endsWith(":DENIED") })
    }

    @Test
    fun governed_commit_changes_only_frozen_paths_and_preserves_unrelated_dirty_data() {
        val repository = repository(); val policy = Policy(repository); val git = GitService(shell, RealtimeBroadcaster(), policy); val request = request(repository)
        Files.writeString(repository.resolve("owned.txt"), "bounded change\n"); Files.writeString(repository.resolve("other.txt"), "unrelated concurrent work\n")
        val result = git.deliveryCommit(request, listOf("owned.txt"), "Bounded owned source")
        val commit = assertIs<GitService.Result.Ok<String>>(result).value
        assertTrue(Regex("[0-9a-f]{40}").matches(commit))
        assertEquals("owned.txt", command(repository, "diff-tree", "--no-commit-id", "--name-only", "-r", commit))
        assertEquals("unrelated concurrent work\n", Files.readString(repository.resolve("other.txt")))
        assertTrue(command(repository, "status", "--porcelain").contains("other.txt"))
        assertTrue(policy.events.contains("COMMIT:SUCCEEDED"))
    }

    @Test
    fun commit_rejects_out_of_scope_traversal_symlink_stale_head_and_pre_existing_staged_changes() {
        val repository = repository(); val git = GitService(shell, RealtimeBroadcaster(), Policy(repository)); val request = request(repository)
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request, listOf("../outside"), "Denied"))
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request, listOf("other.txt"), "Denied"))
        Files.delete(repository.resolve("owned.txt")); Files.createSymbolicLink(repository.resolve("owned.txt"), temporary.resolve("outside"))
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request, listOf("owned.txt"), "Denied"))
        Files.delete(repository.resolve("owned.txt")); Files.writeString(repository.resolve("owned.txt"), "changed\n")
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request.copy(expectedHead = "0".repeat(40)), listOf("owned.txt"), "Denied"))
        Files.writeString(repository.resolve("other.txt"), "staged by another actor"); command(repository, "add", "--", "other.txt")
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request, listOf("owned.txt"), "Denied"))
    }

    @Test
    fun safe_push_requires_owned_credential_lease_rather_than_ambient_credentials() {
        val repository = repository(); val git = GitService(shell, RealtimeBroadcaster(), Policy(repository))
        val failure = assertIs<GitService.Result.Failure>(git.push(request(repository)))
        assertEquals("AUTHORITY_DENIED", failure.code); assertTrue(failure.message.contains("credential"))
    }

    @Test
    fun canonical_object_replay_preserves_staged_dirty_ref_and_fetch_head_bytes_without_ambient_credentials() {
        val repository = repository(); val request = request(repository); val policy = Policy(repository).apply { sourceBaseSha = request.expectedHead }
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        Files.writeString(repository.resolve("owned.txt"), "uncommitted working bytes\n"); Files.writeString(repository.resolve("peer.txt"), "peer staging\n"); command(repository, "add", "--", "peer.txt")
        Files.writeString(repository.resolve(".git/FETCH_HEAD"), "prior fetch observation\n")
        val index = Files.readAllBytes(repository.resolve(".git/index")).toList(); val refs = command(repository, "for-each-ref", "--format=%(refname):%(objectname)")
        repeat(2) { val result = git.fetchCanonicalMain(request, request.expectedHead!!); assertEquals(request.expectedHead, assertIs<GitService.Result.Ok<String>>(result).value) }
        assertEquals(index, Files.readAllBytes(repository.resolve(".git/index")).toList()); assertEquals(refs, command(repository, "for-each-ref", "--format=%(refname):%(objectname)")); assertEquals(request.expectedHead, command(repository, "rev-parse", "HEAD")); assertEquals(request.branch, command(repository, "branch", "--show-current"))
        assertEquals("uncommitted working bytes\n", Files.readString(repository.resolve("owned.txt")))
        assertEquals("peer staging\n", Files.readString(repository.resolve("peer.txt")))
        assertEquals("prior fetch observation\n", Files.readString(repository.resolve(".git/FETCH_HEAD"))); assertEquals(2, policy.events.count { it == "READ:SUCCEEDED" })
    }

    @Test
    fun missing_canonical_object_requires_the_owned_credential_lease_and_preserves_checkout_metadata() {
        val repository = repository(); val request = request(repository); val missing = "0".repeat(40); val policy = Policy(repository).apply { sourceBaseSha = missing }; val git = GitService(shell, RealtimeBroadcaster(), policy)
        val index = Files.readAllBytes(repository.resolve(".git/index")).toList(); val refs = command(repository, "for-each-ref", "--format=%(refname):%(objectname)")
        val result = git.fetchCanonicalMain(request, missing)
        val failed = assertIs<GitService.Result.Failure>(result); assertEquals("AUTHORITY_DENIED", failed.code); assertTrue(failed.message.contains("ambient fetch credentials are denied"))
        assertEquals(request.expectedHead, command(repository, "rev-parse", "HEAD")); assertEquals(refs, command(repository, "for-each-ref", "--format=%(refname):%(objectname)")); assertEquals(index, Files.readAllBytes(repository.resolve(".git/index")).toList()); assertTrue(policy.events.contains("READ:FAILED"))
    }
}
