/*
 * Exercises GitService and ShellExecutionBoundary against real git repositories created under a
 * JUnit temporary directory. Each test builds a fixture repository on branch delivery/fixture with
 * one committed file, owned.txt, and a request bound to its current HEAD. It then sets up a Policy
 * fake that decides binding, authority and credential, and logs each audited action as
 * ACTION:DISPOSITION. Because the Policy's onRecord hook runs inside those audit calls, several
 * tests use it to change the repository or withdraw authority at a chosen point of an operation.
 * Assertions read the repository back through git to prove which refs, HEAD, branch, index bytes
 * and working files changed and which did not.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

// Tests that check how the foundation ref is published: checkout and staged bytes are kept, working hunks
// survive, replays are idempotent, and denied or stale requests leave refs and the index untouched.
/**
 * Delivery-owned Git authority and scoped mutation checks around ownership,
 * identity, branch state, index preservation and scope.
 *
 * These tests drive real git in temporary repositories, with no mocks.
 * Each test builds its own repository and Policy; only the shell boundary is shared across tests.
 */
class DeliveryGitBoundaryTest {
    /**
     * JUnit supplies a new directory for each test, and every fixture repository and bare remote
     * lives under it.
     */
    @TempDir lateinit var temporary: Path

    /**
     * One shell boundary serves both the git helper below and every GitService the tests build.
     */
    private val shell = ShellExecutionBoundary(RealtimeBroadcaster())

    /**
     * Runs a git command that must succeed: the result has to be Ok with exit code 0, and the
     * redacted stderr becomes the failure message. It returns redacted stdout trimmed, or an empty
     * string when stdout is null. Trimming is why a file written as "canonical incoming bytes\n"
     * is compared against "canonical incoming bytes" in show output.
     */
    private fun command(repo: Path, vararg args: String): String {
        val result = shell.runGit(repo.toFile(), *args)
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result)
        assertEquals(0, result.value.exitCode, result.value.stderrRedacted)
        return result.value.stdoutRedacted.orEmpty().trim()
    }

    /**
     * Builds the fixture repository on branch delivery/fixture, with a local identity and one
     * baseline commit of owned.txt. The origin URL is the same string the Policy binding reports
     * as remoteUrl.
     */
    private fun repository(): Path {
        val repo = temporary.resolve("repository").createDirectories()
        command(repo, "init", "-b", "delivery/fixture")
        command(repo, "config", "user.name", "Fixture Controlled Test")
        command(repo, "config", "user.email", "fixture@example.invalid")
        // Origin has to match the binding's remoteUrl; the canonical-fetch test changes this URL
        // to get REMOTE_DENIED.
        command(
            repo,
            "remote",
            "add",
            "origin",
            "https://git.example/sample-org/sample-repo.git",
        )
        // Gives HEAD a commit, so request() can read an expected head straight after repository().
        Files.writeString(repo.resolve("owned.txt"), "baseline\n")
        command(repo, "add", "--", "owned.txt")
        command(repo, "commit", "-m", "Controlled test baseline")
        return repo
    }

    /**
     * Files inside directories git has never tracked must be reported one by one, so an owned path
     * can be told apart from an unowned neighbour.
     */
    @Test
    fun exact_working_status_preserves_new_owned_files_inside_previously_untracked_directories() {
        val repo = repository()
        // Both files go under directories that do not exist yet, so to git the whole services tree
        // is untracked.
        val paths =
            listOf(
                "services/host/src/main/kotlin/app/host/feedback/" +
                    "FeedbackIntakeService.kt",
                "services/host/src/test/kotlin/app/host/feedback/" +
                    "FeedbackIntakeServiceTest.kt",
            )
        // Parent directories are created before each file is written, since Files.writeString does
        // not create them.
        paths.forEach { relative ->
            val file = repo.resolve(relative)
            file.parent.createDirectories()
            Files.writeString(file, "package app.host.feedback\n")
        }

        // Plain porcelain status collapses the untracked directory and hides the files.
        assertEquals(
            "?? services/",
            command(repo, "--no-optional-locks", "status", "--porcelain"),
        )
        // NUL-separated porcelain v1 with --untracked-files=all lists each file rather than the
        // collapsed directory; dirtyPaths must turn that output into exactly the two written
        // paths.
        val result =
            shell.runGit(
                workingDirectory = repo.toFile(),
                args =
                    *arrayOf(
                        "--no-optional-locks",
                        "status",
                        "--porcelain=v1",
                        "-z",
                        "--untracked-files=all",
                    ),
            )
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result)
        assertEquals(0, result.value.exitCode)
        assertEquals(
            paths.toSet(),
            GitService.dirtyPaths(result.value.stdoutRedacted.orEmpty()),
        )

        // A file that appears after the owned files is still reported as dirty.
        Files.writeString(repo.resolve("unowned.txt"), "unowned concurrent source\n")
        // A new status read after another file arrives must include it, so a path outside the
        // owned set is still seen as dirty.
        val afterArrival =
            shell.runGit(
                workingDirectory = repo.toFile(),
                args =
                    *arrayOf(
                        "--no-optional-locks",
                        "status",
                        "--porcelain=v1",
                        "-z",
                        "--untracked-files=all",
                    ),
            )
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(afterArrival)
        assertTrue(
            "unowned.txt" in
                GitService.dirtyPaths(afterArrival.value.stdoutRedacted.orEmpty()),
        )
    }

    /**
     * Test implementation of GitDeliveryPolicy whose fields are mutable, so a test can change the
     * binding, authority or credential between GitService calls. binding answers only for
     * repository-1, worktree-1 and mission-1. authorised needs enabled, authorized, tenant-1 and
     * worker-1. record appends to events and then calls onRecord, which lets a test act in the
     * middle of an operation.
     */
    private class Policy(
        private val repo: Path,
        private val onRecord: (String, String) -> Unit = { _, _ -> },
    ) : GitService.GitDeliveryPolicy {
        // Audit trail as ACTION:DISPOSITION strings, for example COMMIT:SUCCEEDED or READ:FAILED;
        // tests count or search these entries.
        val events = mutableListOf<String>()
        var enabled: Boolean = true
        // Branch the binding allows; the branch-start tests switch it to delivery/next or
        // delivery/existing.
        var branch: String = "delivery/fixture"
        // Frozen source base reported by the binding; it stays null until a test or publication()
        // sets it.
        var sourceBaseSha: String? = null
        // Only owned.txt is in scope by default, which is why a commit of other.txt or a
        // publication with an extra path is refused.
        var scopePaths: List<String> = listOf("owned.txt")
        // Candidate for the separate foundation ref; while it is null the binding offers nothing
        // to publish, and the publish and candidate calls get AUTHORITY_DENIED.
        var publication: GitService.GitDeliveryPublication? = null
        // Null by default, so pushes fail for lack of a credential unless a test supplies one.
        var credential: GitService.GitDeliveryCredential? = null
        /** Authority that an audit hook can withdraw mid-operation, separately from [enabled]. */
        var authorized: Boolean = true

        /** Audit hook: the push authority is revoked the moment a push reports STARTED. */
        fun revokedPushDecision(action: String, disposition: String) {
            if (action == "PUSH_FEATURE_BRANCH" && disposition == "STARTED") authorized = false
        }

        // The binding is rebuilt from the current field values on every call, so a field changed
        // by a test takes effect on the next GitService call without building a new service.
        override fun binding(
            request: GitService.GitDeliveryRequest,
        ): GitService.GitDeliveryBinding? =
            GitService.GitDeliveryBinding(
                repositoryId = "repository-1",
                worktreeId = "worktree-1",
                worktree = repo.toFile(),
                allowedBranch = branch,
                remoteUrl = "https://git.example/sample-org/sample-repo.git",
                scopePaths = scopePaths,
                authorityReceiptId = "controlled-operator-mandate",
                sourceBaseSha = sourceBaseSha,
                publication = publication,
            ).takeIf {
                // Only repository, worktree and mission ids are checked here; tenant and actor are
                // checked in authorised, so a foreign tenant is refused there rather than by a
                // missing binding.
                request.repositoryId == "repository-1" &&
                    request.worktreeId == "worktree-1" &&
                    request.missionId == "mission-1"
            }

        // binding and action are ignored, so one flag decides every action alike; tests deny by
        // clearing enabled or authorized.
        override fun authorised(
            request: GitService.GitDeliveryRequest,
            binding: GitService.GitDeliveryBinding,
            action: String,
        ): Boolean =
            enabled && authorized && request.tenantId == "tenant-1" && request.actorId == "worker-1"

        // The event is appended before onRecord runs, so it is logged even when the hook then
        // changes the repository or withdraws authority.
        override fun record(
            request: GitService.GitDeliveryRequest,
            action: String,
            disposition: String,
            receipt: String?,
        ) {
            events += "$action:$disposition"
            onRecord(action, disposition)
        }

        override fun credential(
            request: GitService.GitDeliveryRequest,
        ): GitService.GitDeliveryCredential? = credential
    }

    // Setter-style helpers for the policy fixture (named functions clash with the property setters).
    private fun Policy.setScopePaths(paths: List<String>) { scopePaths = paths }

    private fun Policy.setSourceBaseSha(sha: String?) { sourceBaseSha = sha }

    private fun Policy.setPublication(value: GitService.GitDeliveryPublication?) { publication = value }

    /** Local stand-in for kotlin-test's internal assertIsOfType: fails unless [value] is a [T]. */
    private inline fun <reified T> assertIsOfType(value: Any?, message: String? = null) {
        assertIs<T>(value, message)
    }

    /**
     * Builds the request the fixture Policy accepts: its ids match binding() and authorised(), and
     * the idempotency key reuses the branch name. expectedHeadSha is read from HEAD at call time,
     * so the request must be built after repository() and before any test moves HEAD.
     */
    private fun request(repo: Path): GitService.GitDeliveryRequest =
        GitService.GitDeliveryRequest(
            repositoryId = "repository-1",
            worktreeId = "worktree-1",
            missionId = "mission-1",
            tenantId = "tenant-1",
            actorId = "worker-1",
            idempotencyKey = "delivery/fixture",
            expectedHeadSha = command(repo, "rev-parse", "HEAD"),
        )

    /**
     * Builds a candidate tree for owned.txt on the source base, leaving the checkout as it was. It
     * saves the index bytes and the working file, loads the base tree into the index, stages new
     * bytes, and records the staged blob id and the written tree. It then writes the saved bytes
     * back. It also fixes policy.sourceBaseSha to the base it used and stores the result on the
     * policy, so later binding() calls carry it.
     */
    private fun publication(
        repo: Path,
        policy: Policy,
    ): GitService.GitDeliveryPublication {
        // Raw bytes are kept so the restore below is byte-for-byte, including index entries git
        // would not show in status.
        val originalIndex = Files.readAllBytes(repo.resolve(".git/index"))
        val originalWorking = Files.readString(repo.resolve("owned.txt"))
        // Falls back to HEAD only when no base was set, so a test that moved the base first gets a
        // candidate built on that base.
        val sourceBase = policy.sourceBaseSha ?: command(repo, "rev-parse", "HEAD")
        // read-tree replaces the index with the base commit's tree, so the written tree is the
        // base plus only the owned.txt change.
        command(repo, "read-tree", sourceBase)
        Files.writeString(repo.resolve("owned.txt"), "independently tested foundation bytes\n")
        command(repo, "add", "--", "owned.txt")
        // The :owned.txt form names the index entry, giving the blob id of the bytes just staged.
        val blob = command(repo, "rev-parse", ":owned.txt")
        val treeSha = command(repo, "write-tree")

        // Restore the original index and working file; the written blob and tree
        // stay in the object store.
        Files.write(repo.resolve(".git/index"), originalIndex)
        Files.writeString(repo.resolve("owned.txt"), originalWorking)
        // The base is written back to the policy so the binding and the candidate agree on which
        // commit the tree sits on.
        policy.sourceBaseSha = sourceBase
        // The candidate is published on feat/foundation with owned.txt as a regular non-executable
        // file (100644); tests flip it to 100755 to get a denial.
        return GitService.GitDeliveryPublication(
            branch = "feat/foundation",
            treeSha = treeSha,
            files =
                mapOf(
                    "owned.txt" to
                        GitService.GitDeliveryFileIdentity(
                            blobSha = blob,
                            mode = "100644",
                        ),
                ),
        ).also { policy.publication = it }
    }


    /**
     * Main is advanced past HEAD, the candidate is built on that advanced base, and the checkout
     * is then dirtied three ways (same-file hunks, a staged peer file, FETCH_HEAD). Publishing
     * must touch none of them.
     */
    @Test
    fun separate_foundation_ref_preserves_checkout_staged_bytes_and_working_hunks_with_idempotent_replay() {
        val repo = repository()
        val request = request(repo)
        // The index is saved before incoming.txt is staged, so the canonical advance can be made
        // with plumbing and then wiped from the checkout again.
        val beforeIndex = Files.readAllBytes(repo.resolve(".git/index"))
        Files.writeString(repo.resolve("incoming.txt"), "canonical incoming bytes\n")
        command(repo, "add", "--", "incoming.txt")
        val baseTree = command(repo, "write-tree")
        // commit-tree makes the advanced base commit without moving HEAD or the branch; update-ref
        // then points main at it.
        val base = command(repo, "commit-tree", baseTree, "-p", request.expectedHead!!, "-m", "Controlled canonical advance")
        command(repo, "update-ref", "refs/heads/main", base)
        // After this restore incoming.txt is in the base commit but no longer staged; its file
        // stays in the working tree as untracked.
        Files.write(repo.resolve(".git/index"), beforeIndex)
        val policy = Policy(repo)
        // Set before publication() so the candidate tree is read from the advanced base rather
        // than from HEAD.
        policy.sourceBaseSha = base
        val candidate = publication(repo, policy)
        Files.writeString(repo.resolve("owned.txt"), "peer same-file hunks\n")
        Files.writeString(repo.resolve("peer.txt"), "peer staged work\n")
        command(repo, "add", "--", "peer.txt")
        Files.writeString(repo.resolve(".git/FETCH_HEAD"), "prior fetch bytes\n")
        // Captured after the peer's staging, so the final check demands the index be exactly what
        // the peer left.
        val preservedIndex = Files.readAllBytes(repo.resolve(".git/index")).toList()
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val message = "Controlled foundation\n\nFoundation-Tree: ${candidate.tree}"

        // Two identical calls must both succeed and return the same commit. Together with the two
        // COMMIT:SUCCEEDED events checked at the end, the replay is logged as a success yet yields
        // no different commit.
        val first = git.publishDeliveryCandidate(request, message)
        assertIs<GitService.Result.Ok<String>>(first)
        val commit = first.value
        val replay = git.publishDeliveryCandidate(request, message)
        assertIs<GitService.Result.Ok<String>>(replay)
        assertEquals(commit, replay.value)

        // The commit's parent is the advanced base and its tree is the candidate tree, so
        // incoming.txt comes from the base while diff-tree lists only owned.txt as changed.
        assertEquals(base, command(repo, "rev-parse", "$commit^"))
        assertEquals(candidate.tree, command(repo, "rev-parse", "$commit^{tree}"))
        // HEAD and the current branch stay where they were: the commit is reachable only through
        // its own ref.
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
        assertEquals(request.branch, command(repo, "branch", "--show-current"))
        // The index, both dirty files and FETCH_HEAD must keep their exact bytes, proving the
        // publish never staged, checked out or fetched.
        assertEquals(preservedIndex, Files.readAllBytes(repo.resolve(".git/index")).toList())
        assertEquals("peer same-file hunks\n", Files.readString(repo.resolve("owned.txt")))
        assertEquals("peer staged work\n", Files.readString(repo.resolve("peer.txt")))
        assertEquals("prior fetch bytes\n", Files.readString(repo.resolve(".git/FETCH_HEAD")))
        assertEquals("canonical incoming bytes", command(repo, "show", "$commit:incoming.txt"))
        assertEquals("owned.txt", command(repo, "diff-tree", "--no-commit-id", "--name-only", "-r", commit))
        assertEquals(2, policy.events.count { it == "COMMIT:SUCCEEDED" })
    }

    /**
     * The fixture Policy carries no publication, so the call is refused with AUTHORITY_DENIED
     * before feat/foundation exists.
     */
    @Test
    fun ordinary_worker_binding_cannot_publish_a_foundation_ref() {
        val repo = repository()
        val policy = Policy(repo)
        val request = request(repo)
        val result = GitService(shell, RealtimeBroadcaster(), policy).publishDeliveryCandidate(request, "Denied")
        assertIs<GitService.Result.Failure>(result)
        assertEquals("AUTHORITY_DENIED", result.code)
        // branch --list prints nothing for a branch that does not exist, so an empty string proves
        // no ref was made.
        assertEquals("", command(repo, "branch", "--list", "feat/foundation"))
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
    }

    /**
     * Each variant changes one field of a valid candidate: the protected branch main, the
     * checked-out branch, an expected head set on the candidate, an executable mode, or an extra
     * path outside scope. Every one must fail and leave HEAD and feat/foundation as they were.
     */
    @Test
    fun foundation_denies_protected_current_invalid_mode_unrelated_scope_and_non_tree_publication() {
        val repo = repository()
        val policy = Policy(repo)
        val request = request(repo)
        val candidate = publication(repo, policy)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        for (changed in listOf(
            candidate.copy(branch = "main"),
            candidate.copy(branch = request.branch),
            candidate.copy(expectedHead = request.expectedHead!!),
            candidate.copy(files = mapOf("owned.txt" to candidate.files.getValue("owned.txt").copy(mode = "100755"))),
            candidate.copy(files = candidate.files + ("other.txt" to candidate.files.getValue("owned.txt"))),
        )) {
            // The publication is read through binding() on each call, so swapping it here is
            // enough to try the next variant with the same service.
            policy.publication = changed
            val result = git.publishDeliveryCandidate(request, "Denied")
            assertIs<GitService.Result.Failure>(result)
            assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
            assertEquals("", command(repo, "branch", "--list", "feat/foundation"))
        }
    }

    /**
     * A branch named feat/foundation already exists at HEAD. Publishing must fail, leave that
     * branch at HEAD, and log no COMMIT:SUCCEEDED.
     */
    @Test
    fun foundation_existing_foreign_ref_is_never_overwritten() {
        val repo = repository()
        val request = request(repo)
        val policy = Policy(repo)
        publication(repo, policy)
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
        // Each request differs from request() in one field: a head that is not HEAD, a missing
        // head, or a changed actor, scope or branch. All must fail with no feat/foundation ref and
        // HEAD unchanged.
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
        // The hook has to reach the policy it is passed into, so the variable is declared first
        // and assigned in the same statement that builds it.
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
        // Preflight passes with full authority; a denial code of AUTHORITY_DENIED therefore comes
        // from a check made after preflight was logged.
        assertEquals("AUTHORITY_DENIED", result.code)
        assertEquals("", command(repo, "branch", "--list", "feat/foundation"))
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
    }

    @Test
    fun foundation_changed_refs_and_staged_metadata_are_preserved_rather_than_reverted_or_published() {
        val repo = repository()
        val request = request(repo)
        // The hook runs on every audited action, so by the first record call the repository has a
        // new peer ref and a staged peer.txt. Later calls write the same ref and file again,
        // leaving the same state after one call or many.
        val policy = Policy(repo) { _, _ ->
            command(repo, "update-ref", "refs/heads/peer", requireNotNull(request.expectedHead))
            Files.writeString(repo.resolve("peer.txt"), "conflicting staged work\n")
            command(repo, "add", "--", "peer.txt")
        }
        publication(repo, policy)
        val result = GitService(shell, RealtimeBroadcaster(), policy).publishDeliveryCandidate(request, "Denied")
        assertIs<GitService.Result.Failure>(result)
        // Publishing sees the changed refs or index and stops with STATE_CONFLICT.
        assertEquals("STATE_CONFLICT", result.code)
        assertEquals("", command(repo, "branch", "--list", "feat/foundation"))
        // The peer ref and staged peer.txt remain: GitService neither publishes another actor's
        // changes nor undoes them.
        assertEquals(request.expectedHead, command(repo, "rev-parse", "refs/heads/peer"))
        assertTrue(command(repo, "diff", "--cached", "--name-only").contains("peer.txt"))
    }


    /**
     * Twenty-five staged files, all listed in scope, are published as one tree to show the
     * candidate is not limited to the single default path.
     */
    @Test fun foundation_publication_supports_an_explicit_greater_than_worker_scope_without_generated_execution() {
        val repo = repository(); val request = request(repo); val before = Files.readAllBytes(
            repo.resolve(".git/index")
        )
        // Gives foundation-1.txt through foundation-25.txt.
        val paths = (1..25).map { "foundation-$it.txt" }
        // For each path: write it, stage it, and pair it with its staged blob id and mode 100644,
        // giving the files map the publication must match.
        val blobs = paths.associateWith { path ->
            Files.writeString(
                repo.resolve(path), "controlled exact foundation $path\n"
            ); command(
                repo, "add", "--", path
            ); GitService.GitDeliveryFileIdentity(
                command(
                    repo, "rev-parse", ":$path"
                ), "100644"
            )
        }
        // write-tree captures all 25 staged entries; restoring the saved index then removes them
        // from the checkout, leaving the blobs and the tree only in the object store.
        val tree = command(repo, "write-tree"); Files.write(repo.resolve(".git/index"), before)
        // Scope, source base (the current HEAD) and publication are set through the helpers before
        // the service reads the binding.
        val policy = Policy(repo).also { value ->
            value.setScopePaths(paths); value.setSourceBaseSha(request.expectedHead); value.setPublication(
                GitService.GitDeliveryPublication("feat/foundation", tree, blobs)
            )
        }
        val result = GitService(
            shell, app.host.conversation.RealtimeBroadcaster(), policy
        ).publishDeliveryCandidate(request, "Controlled larger foundation")
        val commit = assertIs<GitService.Result.Ok<String>>(result).value
        // diff-tree against the parent must list exactly the 25 paths, while HEAD and the index
        // bytes match what they were before.
        assertEquals(
            paths.toSet(), command(
                repo, "diff-tree", "--no-commit-id", "--name-only", "-r", commit
            ).lines().toSet()
        ); assertEquals(
            request.expectedHead, command(
            repo, "rev-parse", "HEAD"
        )
        ); assertEquals(
            before.toList(), Files.readAllBytes(
                repo.resolve(".git/index")
            ).toList()
        )
    }

    /**
     * With no publication bound, reading the candidate commit, reading its remote head and pushing
     * it are each refused with AUTHORITY_DENIED, and HEAD does not move.
     */
    @Test fun ordinary_bindings_cannot_observe_or_push_a_separate_foundation_commit() {
        val repo = repository(); val request = request(repo)
        val git = GitService(shell, app.host.conversation.RealtimeBroadcaster(), Policy(repo))
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.deliveryCandidateCommit(
                    request, "Denied"
                )
            ).code)
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.remoteDeliveryCandidateHead(
                    request, "Denied"
                )
            ).code)
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.pushDeliveryCandidate(
                    request, "Denied"
                )
            ).code)
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
    }

    /**
     * Once a publication is bound, the ordinary path is closed: committing named paths, committing
     * staged files and a plain push of the checked-out branch each get AUTHORITY_DENIED, and HEAD
     * and the index bytes stay the same.
     */
    @Test fun foundation_binding_cannot_stage_commit_or_push_the_checked_out_branch() {
        val repo = repository(); val request = request(repo); val policy = Policy(repo)
        val publication = publication(repo, policy); val before = Files.readAllBytes(
            repo.resolve(".git/index")
        ).toList()
        val git = GitService(
            shell, app.host.conversation.RealtimeBroadcaster(), policy
        )
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.deliveryCommit(
                    request, listOf(
                        "owned.txt"
                    ), "Denied"
                )
            ).code)
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.deliveryCommitStaged(
                    request, publication.files, "Denied"
                )
            ).code)
        assertEquals("AUTHORITY_DENIED", assertIs<GitService.Result.Failure>(git.push(request)).code)
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
        assertEquals(before, Files.readAllBytes(repo.resolve(".git/index")).toList())
    }

    @Test fun foundation_commit_observation_binds_exact_ref_parent_tree_operation_and_complete_tested_scope() {
        val repo = repository(); val request = request(repo); val policy = Policy(repo)
        val publication = publication(repo, policy)
        val git = GitService(
            shell, app.host.conversation.RealtimeBroadcaster(), policy
        )
        val message = "Controlled exact foundation operation"
        val commit = assertIs<GitService.Result.Ok<String>>(
            git.publishDeliveryCandidate(
                request, message
            )
        ).value
        // Once the publication names the created commit as its head, deliveryCandidateCommit must
        // return that same commit for the same message.
        policy.setPublication(publication.copy(headSha = commit))
        assertEquals(
            commit, assertIs<GitService.Result.Ok<String>>(
                git.deliveryCandidateCommit(
                    request, message
                )
            ).value
        )
        // Each wrong publication breaks one tie: a head set to the parent, a tree given as a
        // commit id, or a changed mode. Observation and push must both fail, with HEAD unmoved and
        // feat/foundation still at the created commit.
        for (wrong in listOf(
            publication.copy(headSha = request.expectedHead),
            publication.copy(
                tree = request.expectedHead!!, headSha = commit
            ),
            publication.copy(
                files = mapOf(
                    "owned.txt" to publication.files.getValue(
                        "owned.txt"
                    ).copy(mode = "100755")
                ), headSha = commit
            )
        )) {
            policy.setPublication(wrong)
            assertIs<GitService.Result.Failure>(git.deliveryCandidateCommit(request, message))
            assertIs<GitService.Result.Failure>(git.pushDeliveryCandidate(request, message))
            assertEquals(
                request.expectedHead, command(
                repo, "rev-parse", "HEAD"
            )
            ); assertEquals(commit, command(repo, "rev-parse", "refs/heads/feat/foundation"))
        }
        // With the correct publication, a different message gets STATE_CONFLICT, so the message is
        // part of what observation checks.
        policy.setPublication(publication.copy(headSha = commit))
        assertEquals(
            "STATE_CONFLICT",
            assertIs<GitService.Result.Failure>(
                git.deliveryCandidateCommit(
                    request, "Different operation"
                )
            ).code
        )
    }

    @Test fun foundation_push_requires_committed_identity_and_owned_credentials_without_egress_or_metadata_changes() {
        val repo = repository(); val request = request(repo); val policy = Policy(repo)
        val publication = publication(repo, policy)
        val git = GitService(
            shell, app.host.conversation.RealtimeBroadcaster(), policy
        )
        val message = "Controlled credential admission"
        val commit = assertIs<GitService.Result.Ok<String>>(
            git.publishDeliveryCandidate(
                request, message
            )
        ).value
        // Before the publication records the created commit, push fails with VALIDATION.
        assertEquals(
            "VALIDATION",
            assertIs<GitService.Result.Failure>(
                git.pushDeliveryCandidate(request, message)
            ).code
        )
        // With the commit recorded but no credential on the policy, push and remote-head reads
        // both get AUTHORITY_DENIED.
        policy.setPublication(publication.copy(headSha = commit))
        val before = Files.readAllBytes(
            repo.resolve(".git/index")
        ).toList()
        assertEquals(
            "AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.pushDeliveryCandidate(request, message)
            ).code
        )
        assertEquals(
            "AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.remoteDeliveryCandidateHead(request, message)
            ).code
        )
        // A foreign credential, workspace or actor, or a head that is not HEAD, must also fail;
        // the loop checks only that each one fails.
        for (wrong in listOf(
            request.copy(credential = "foreign"), request.copy(
                workspace = "foreign"
            ), request.copy(actor = "foreign"), request.copy(expectedHead = "0".repeat(40))
        )) assertIs<GitService.Result.Failure>(git.pushDeliveryCandidate(wrong, message))
        // None of these attempts may change the index bytes or HEAD.
        assertEquals(before, Files.readAllBytes(repo.resolve(".git/index")).toList())
        assertEquals(
            request.expectedHead, command(
            repo, "rev-parse", "HEAD"
        )
        )
    }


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
        // Recording the commit and supplying a credential make the push admissible apart from
        // authority, so the revocation is the only reason left to deny.
        policy.publication = publication.copy(commitSha = commit)
        policy.credential = GitService.GitDeliveryCredential("controlled-not-a-real-token")

        // The hook clears authorized when PUSH_FEATURE_BRANCH:STARTED is logged. The push must
        // still come back AUTHORITY_DENIED with no SUCCEEDED event, so authority is checked again
        // after that record call.
        val denied = git.pushDeliveryCandidate(request, message)
        assertIs<GitService.Result.Failure>(denied)
        assertEquals("AUTHORITY_DENIED", denied.code)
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

        // The peer's staging during admission stops the push with STATE_CONFLICT, while peer.txt
        // stays staged with its bytes and HEAD is unchanged.
        val rejected = git.pushDeliveryCandidate(request, message)
        assertIs<GitService.Result.Failure>(rejected)
        assertEquals("STATE_CONFLICT", rejected.code)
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
        // publicationPushCommand returns the push as an argument list; the test first inspects it
        // and then runs it against local bare remotes.
        val plan = git.publicationPushCommand(binding)
        // The lease names feat/foundation with forty zeros as its value. The runs below show what
        // it yields: the push succeeds on an empty remote and fails where that ref already exists.
        assertTrue(plan.contains("--force-with-lease=refs/heads/feat/foundation:${"0".repeat(40)}"))
        // The plan ends with --, the bound remote URL, and a refspec from the exact commit to the
        // new ref.
        assertEquals(
            listOf("--", binding.remoteUrl, "$commit:refs/heads/feat/foundation"),
            plan.takeLast(3),
        )
        // The push is all or nothing and carries no tags and no submodules along with the one
        // refspec.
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

        // Run against an empty remote, the plan must succeed and leave exactly one ref there,
        // feat/foundation at the commit.
        val accepted = shell.run(repo.toFile(), fixture("protocol.file.allow=always"))
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(accepted)
        assertEquals(0, accepted.value.exitCode, accepted.value.stderrRedacted)
        assertEquals(commit, command(repo, "--git-dir=$empty", "rev-parse", "refs/heads/feat/foundation"))
        assertEquals("refs/heads/feat/foundation", command(repo, "--git-dir=$empty", "for-each-ref", "--format=%(refname)"))

        val collision = temporary.resolve("controlled-collision-remote.git")
        command(repo, "init", "--bare", collision.toString())
        // The collision remote already has feat/foundation at HEAD, an ancestor of the commit.
        command(repo, "push", "--", collision.toString(), "HEAD:refs/heads/feat/foundation")
        // The second mapping redirects the plan from the empty remote to the collision remote.
        val rejectedPlan = fixture("protocol.file.allow=always").map {
            if (it == empty.toString()) collision.toString() else it
        }
        val rejected = shell.run(repo.toFile(), rejectedPlan)
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(rejected)
        // The boundary still returns Ok; git's refusal shows only as a null or non-zero exit code,
        // and the remote ref stays at the old commit.
        assertTrue(rejected.value.exitCode == null || rejected.value.exitCode != 0)
        assertEquals(request.expectedHead, command(repo, "--git-dir=$collision", "rev-parse", "refs/heads/feat/foundation"))
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
    }


    @Test
    fun default_policy_main_force_arbitrary_remote_wrong_tenant_and_wrong_worktree_are_denied_before_egress() {
        val repository = repository()
        val request = request(repository)
        // Without a policy, GitService must refuse any push.
        val noPolicy = GitService(shell, RealtimeBroadcaster())
        val denied = noPolicy.push(request)
        assertIs<GitService.Result.Failure>(denied)
        val policy = Policy(repository)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        // Both main and master are reported as PROTECTED_BRANCH.
        assertEquals("PROTECTED_BRANCH", assertIs<GitService.Result.Failure>(git.push(request.copy(branch = "main"))).code)
        assertEquals("PROTECTED_BRANCH", assertIs<GitService.Result.Failure>(git.push(request.copy(branch = "master"))).code)
        // A force push, a requested remote name, a foreign tenant or worktree, and a missing head
        // are each refused, and at least one DENIED event must be logged.
        assertIs<GitService.Result.Failure>(git.push(request, forcePush = true))
        assertIs<GitService.Result.Failure>(git.push(request, requestedRemoteName = "attacker"))
        assertIs<GitService.Result.Failure>(git.push(request.copy(tenantId = "foreign")))
        assertIs<GitService.Result.Failure>(git.push(request.copy(worktreeId = "foreign")))
        assertIs<GitService.Result.Failure>(git.push(request.copy(expectedHead = null)))
        assertTrue(policy.events.any { it.endsWith(":DENIED") })
    }

    @Test
    fun governed_commit_changes_only_frozen_paths_and_preserves_unrelated_dirty_data() {
        // Both owned.txt and other.txt are changed, but only owned.txt is requested and in scope.
        val repository = repository(); val policy = Policy(repository); val git = GitService(shell, RealtimeBroadcaster(), policy); val request = request(repository)
        Files.writeString(repository.resolve("owned.txt"), "bounded change\n"); Files.writeString(repository.resolve("other.txt"), "unrelated concurrent work\n")
        val result = git.deliveryCommit(request, listOf("owned.txt"), "Bounded owned source")
        val commit = assertIs<GitService.Result.Ok<String>>(result).value
        // The result must be a full 40-character lowercase hex commit id.
        assertTrue(Regex("[0-9a-f]{40}").matches(commit))
        assertEquals("owned.txt", command(repository, "diff-tree", "--no-commit-id", "--name-only", "-r", commit))
        assertEquals("unrelated concurrent work\n", Files.readString(repository.resolve("other.txt")))
        // other.txt is still listed by status, so it was neither committed nor reverted.
        assertTrue(command(repository, "status", "--porcelain").contains("other.txt"))
        assertTrue(policy.events.contains("COMMIT:SUCCEEDED"))
    }

    @Test
    fun commit_rejects_out_of_scope_traversal_symlink_stale_head_and_pre_existing_staged_changes() {
        val repository = repository(); val git = GitService(shell, RealtimeBroadcaster(), Policy(repository)); val request = request(repository)
        // A parent-directory path and an out-of-scope path are each refused.
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request, listOf("../outside"), "Denied"))
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request, listOf("other.txt"), "Denied"))
        // owned.txt replaced by a symlink to a path outside the repository must also be refused.
        Files.delete(repository.resolve("owned.txt")); Files.createSymbolicLink(repository.resolve("owned.txt"), temporary.resolve("outside"))
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request, listOf("owned.txt"), "Denied"))
        // With a real file back, a head that differs from HEAD, and then a file staged by another
        // actor, each cause failure.
        Files.delete(repository.resolve("owned.txt")); Files.writeString(repository.resolve("owned.txt"), "changed\n")
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request.copy(expectedHead = "0".repeat(40)), listOf("owned.txt"), "Denied"))
        Files.writeString(repository.resolve("other.txt"), "staged by another actor"); command(repository, "add", "--", "other.txt")
        assertIs<GitService.Result.Failure>(git.deliveryCommit(request, listOf("owned.txt"), "Denied"))
    }

    /**
     * No credential on the policy: push is AUTHORITY_DENIED and its message mentions the
     * credential.
     */
    @Test
    fun safe_push_requires_owned_credential_lease_rather_than_ambient_credentials() {
        val repository = repository(); val git = GitService(shell, RealtimeBroadcaster(), Policy(repository))
        val failure = assertIs<GitService.Result.Failure>(git.push(request(repository)))
        assertEquals("AUTHORITY_DENIED", failure.code); assertTrue(failure.message.contains("credential"))
    }

    @Test
    fun canonical_object_replay_preserves_staged_dirty_ref_and_fetch_head_bytes_without_ambient_credentials() {
        // The expected main is the current HEAD, so that commit is already in the local object
        // store; no credential is set.
        val repository = repository(); val request = request(repository); val policy = Policy(repository).apply { sourceBaseSha = request.expectedHead }
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        Files.writeString(repository.resolve("owned.txt"), "uncommitted working bytes\n"); Files.writeString(repository.resolve("peer.txt"), "peer staging\n"); command(repository, "add", "--", "peer.txt")
        Files.writeString(repository.resolve(".git/FETCH_HEAD"), "prior fetch observation\n")
        // Refs are captured as name:objectname lines, so any created or moved ref would show in
        // the later comparison.
        val index = Files.readAllBytes(repository.resolve(".git/index")).toList(); val refs = command(repository, "for-each-ref", "--format=%(refname):%(objectname)")
        // Two calls each return the expected id, and two READ:SUCCEEDED events are logged.
        repeat(2) { val result = git.fetchCanonicalMain(request, request.expectedHead!!); assertEquals(request.expectedHead, assertIs<GitService.Result.Ok<String>>(result).value) }
        // Index bytes, all refs, HEAD, the branch, both working files and FETCH_HEAD must be
        // unchanged after both calls.
        assertEquals(index, Files.readAllBytes(repository.resolve(".git/index")).toList()); assertEquals(refs, command(repository, "for-each-ref", "--format=%(refname):%(objectname)")); assertEquals(request.expectedHead, command(repository, "rev-parse", "HEAD")); assertEquals(request.branch, command(repository, "branch", "--show-current"))
        assertEquals("uncommitted working bytes\n", Files.readString(repository.resolve("owned.txt")))
        assertEquals("peer staging\n", Files.readString(repository.resolve("peer.txt")))
        assertEquals("prior fetch observation\n", Files.readString(repository.resolve(".git/FETCH_HEAD"))); assertEquals(2, policy.events.count { it == "READ:SUCCEEDED" })
    }

    @Test
    fun missing_canonical_object_requires_the_owned_credential_lease_and_preserves_checkout_metadata() {
        // The id used as source base and expected main names no commit in the fixture, so
        // obtaining it would need the remote.
        val repository = repository(); val request = request(repository); val missing = "0".repeat(40); val policy = Policy(repository).apply { sourceBaseSha = missing }; val git = GitService(shell, RealtimeBroadcaster(), policy)
        val index = Files.readAllBytes(repository.resolve(".git/index")).toList(); val refs = command(repository, "for-each-ref", "--format=%(refname):%(objectname)")
        val result = git.fetchCanonicalMain(request, missing)
        // Without a credential this is AUTHORITY_DENIED with a message about ambient fetch
        // credentials, and READ:FAILED is logged while HEAD, refs and index stay the same.
        val failed = assertIs<GitService.Result.Failure>(result); assertEquals("AUTHORITY_DENIED", failed.code); assertTrue(failed.message.contains("ambient fetch credentials are denied"))
        assertEquals(request.expectedHead, command(repository, "rev-parse", "HEAD")); assertEquals(refs, command(repository, "for-each-ref", "--format=%(refname):%(objectname)")); assertEquals(index, Files.readAllBytes(repository.resolve(".git/index")).toList()); assertTrue(policy.events.contains("READ:FAILED"))
    }


    @Test
    fun explicit_remote_refresh_requires_an_owned_lease_even_when_the_commit_is_cached() {
        val repository = repository()
        val request = request(repository)
        val policy = Policy(repository)
        val service = GitService(shell, RealtimeBroadcaster(), policy)

        // A cached base commit does not let an explicit refresh read the remote without authority.
        policy.sourceBaseSha = request.expectedHead
        val indexBefore = Files.readAllBytes(repository.resolve(".git/index")).toList()
        // explicitRefresh asks for a remote read although the commit is local; with no credential
        // that is denied and no READ:SUCCEEDED is logged.
        val result = service.fetchCanonicalMain(
            request = request,
            expectedMainSha = checkNotNull(request.expectedHead),
            explicitRefresh = true,
        )

        val failure = assertIs<GitService.Result.Failure>(result)
        assertEquals("AUTHORITY_DENIED", failure.code)
        assertEquals(indexBefore, Files.readAllBytes(repository.resolve(".git/index")).toList())
        assertEquals(request.expectedHead, command(repository, "rev-parse", "HEAD"))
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

        // A value that is not a commit id, such as main, is VALIDATION.
        assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request, "main")).also {
            assertEquals("VALIDATION", it.code)
        }
        // A missing actual head is VALIDATION.
        assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request.copy(actualHead = null), sha)).also {
            assertEquals("VALIDATION", it.code)
        }
        // An expected main other than the bound source base is STATE_CONFLICT.
        assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request, "0".repeat(40))).also {
            assertEquals("STATE_CONFLICT", it.code)
        }
        // A wrong actual head, base grant generation, authority generation or authority script key
        // each fail, as does a service built without a policy.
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
        assertIs<GitService.Result.Failure>(GitService(shell, RealtimeBroadcaster()).fetchCanonicalMain(request, sha))

        // Disabling the policy gives AUTHORITY_DENIED; enabled is turned back on so the next case
        // fails for its own reason.
        policy.enabled = false
        assertEquals("AUTHORITY_DENIED", assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request, sha)).code)
        policy.enabled = true
        // Pointing origin at a URL other than the binding's remoteUrl gives REMOTE_DENIED.
        command(repository, "remote", "set-url", "origin", "https://github.com/other/repository.git")
        assertEquals("REMOTE_DENIED", assertIs<GitService.Result.Failure>(service.fetchCanonicalMain(request, sha)).code)
        // No READ:STARTED at all, so every case above is refused before the read begins.
        assertTrue(policy.events.none { it == "READ:STARTED" })
    }

    @Test
    fun canonical_main_must_be_a_commit_and_not_an_existing_tree() {
        val repository = repository()
        val request = request(repository)
        // HEAD^{tree} is an object that exists but is a tree, not a commit; used as the canonical
        // main it must give VALIDATION.
        val tree = command(repository, "rev-parse", "HEAD^{tree}")
        val policy = Policy(repository)
        policy.sourceBaseSha = tree
        val service = GitService(shell, RealtimeBroadcaster(), policy)

        val result = service.fetchCanonicalMain(request, tree)

        val failure = assertIs<GitService.Result.Failure>(result)
        assertEquals("VALIDATION", failure.code)
        assertEquals(request.expectedHead, command(repository, "rev-parse", "HEAD"))
    }

    @Test
    fun existing_branch_preparation_is_idempotent_and_an_unowned_dirty_base_is_refused() {
        val repository = repository()
        val service = GitService(shell, RealtimeBroadcaster(), Policy(repository))
        val request = request(repository)
        val baseSha = checkNotNull(request.expectedHead)

        // Starting the current branch at its current head succeeds.
        assertIs<GitService.Result.Ok<String>>(
            service.startDeliveryBranch(request, baseSha)
        )
        // An untracked file not in the excluded set makes the same call fail; naming it as
        // excluded lets the repeated call succeed again.
        Files.writeString(repository.resolve("unexpected.txt"), "another actor")
        assertIs<GitService.Result.Failure>(
            service.startDeliveryBranch(request, checkNotNull(request.expectedHead))
        )
        assertIs<GitService.Result.Ok<String>>(
            service.startDeliveryBranch(
                request,
                checkNotNull(request.expectedHead),
                setOf("unexpected.txt")
            )
        )
    }

    @Test
    fun `canonical base drift is denied without changing branch HEAD or dirty bytes`() {
        val repo = repository()
        val git = GitService(shell, RealtimeBroadcaster(), Policy(repo))
        val req = request(repo)
        Files.writeString(repo.resolve("unexpected.txt"), "another actor")

        // The untracked file is excluded and the base differs from HEAD, so the base alone makes
        // this fail with STATE_CONFLICT, leaving HEAD, branch and the file's bytes untouched.
        val result = git.startDeliveryBranch(
            req,
            "0".repeat(40),
            setOf("unexpected.txt"))

        assertIsOfType<GitService.Result.Failure>(result)
        val failure = result as GitService.Result.Failure
        assertEquals("STATE_CONFLICT", failure.code)
        assertEquals(req.expectedHead, command(repo, "rev-parse", "HEAD"))
        assertEquals(req.branch, command(repo, "branch", "--show-current"))
        assertEquals("another actor", Files.readString(repo.resolve("unexpected.txt")))
    }

    @Test
    fun `explicit frozen base starts the next branch while preserving excluded staged and working data`() {
        val repo = repository()
        val oldHead = command(repo, "rev-parse", "HEAD")
        // main is created at the old head and advanced by one commit adding main-only.txt; the
        // test then switches back to delivery/fixture.
        command(repo, "switch", "-c", "main")
        Files.writeString(repo.resolve("main-only.txt"), "new canonical baseline\n")
        command(repo, "add", "--", "main-only.txt")
        command(repo, "commit", "-m", "Controlled advanced canonical base")
        val base = command(repo, "rev-parse", "HEAD")
        command(repo, "switch", "delivery/fixture")
        // unrelated.txt is left untracked and staged.txt staged, and the staged entry's ls-files
        // line is saved for comparison.
        Files.writeString(repo.resolve("unrelated.txt"), "preserved working bytes\n")
        Files.writeString(repo.resolve("staged.txt"), "preserved staged bytes\n")
        command(repo, "add", "--", "staged.txt")
        val staged = command(repo, "ls-files", "--stage", "--", "staged.txt")
        // A post-checkout hook that would write hook-ran; the final check that hook-ran is absent
        // shows starting the branch runs no checkout hook.
        val hook = repo.resolve(".git/hooks/post-checkout")
        Files.createDirectories(hook.parent)
        Files.writeString(hook, "#!/bin/sh\nprintf 'unexpected hook' > '${repo.resolve("hook-ran")}'\n")
        assertTrue(hook.toFile().setExecutable(true, true))
        // The binding now allows delivery/next with the advanced commit as its frozen base.
        val policy = Policy(repo).apply { branch = "delivery/next" ; sourceBaseSha = base }
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val request = request(repo).copy(branch = policy.branch)
        // request() read HEAD after the switch back, so expectedHead is the old commit, not base.
        assertEquals(oldHead, request.expectedHead)

        val result = git.startDeliveryBranch(
            request,
            base,
            setOf("unrelated.txt", "staged.txt"))

        assertIsOfType<GitService.Result.Ok<String>>(result, result.toString())
        val ok = result as GitService.Result.Ok<String>
        // HEAD is now base on delivery/next with main-only.txt checked out, while the excluded
        // working and staged bytes and the stage entry are unchanged.
        assertEquals(base, command(repo, "rev-parse", "HEAD"))
        assertEquals("delivery/next", command(repo, "branch", "--show-current"))
        assertEquals("new canonical baseline\n", Files.readString(repo.resolve("main-only.txt")))
        assertEquals("preserved working bytes\n", Files.readString(repo.resolve("unrelated.txt")))
        assertEquals("preserved staged bytes\n", Files.readString(repo.resolve("staged.txt")))
        assertEquals(staged, command(repo, "ls-files", "--stage", "--", "staged.txt"))
        assertTrue(!Files.exists(repo.resolve("hook-ran")))
    }

    @Test
    fun `conflicting excluded dirty base is refused without branch creation or data loss`() {
        val repo = repository()
        // unrelated.txt is committed on the fixture branch, changed on main, and then modified
        // locally, so moving to base would overwrite a dirty file that base also changes.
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
        // git refuses the move and the call reports GIT_FAILED. HEAD, branch, index listing and
        // local bytes are unchanged, and delivery/next was not created.
        assertEquals("GIT_FAILED", failure.code)
        assertEquals(oldHead, command(repo, "rev-parse", "HEAD"))
        assertEquals("delivery/fixture", command(repo, "branch", "--show-current"))
        assertEquals("", command(repo, "branch", "--list", "delivery/next"))
        assertEquals(index, command(repo, "ls-files", "--stage"))
        assertEquals("preserved conflicting working bytes\n", Files.readString(repo.resolve("unrelated.txt")))
    }

    @Test
    fun `wrong frozen base existing branch and moved current HEAD never permit implicit reset`() {
        val repo = repository()
        val req = request(repo)
        // A frozen source base that is not the requested base gives STATE_CONFLICT.
        val policy = Policy(repo).apply { sourceBaseSha = "b".repeat(40) }
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val result = git.startDeliveryBranch(req, req.expectedHead ?: error("Required value was null."))
        assertIsOfType<GitService.Result.Failure>(result)
        assertEquals("STATE_CONFLICT", (result as GitService.Result.Failure).code)

        policy.sourceBaseSha = req.expectedHead
        // A current head other than HEAD gives STATE_CONFLICT; a missing current head gives
        // VALIDATION.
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

        // A target branch that already exists gives STATE_CONFLICT instead of being reset.
        policy.branch = "delivery/existing"
        command(repo, "branch", policy.branch)
        val result3 = git.startDeliveryBranch(
            req.copy(branch = policy.branch),
            req.expectedHead ?: error("Required value was null."))
        assertIsOfType<GitService.Result.Failure>(result3)
        assertEquals("STATE_CONFLICT", (result3 as GitService.Result.Failure).code)

        // After all four refusals HEAD and the checked-out branch are unchanged.
        assertEquals(req.expectedHead, command(repo, "rev-parse", "HEAD"))
        assertEquals(req.branch, command(repo, "branch", "--show-current"))
    }

    @Test
    fun `exact staged commit preserves unrelated hunks in the same working file`() {
        val repo = repository()
        val policy = Policy(repo)
        val git = GitService(shell, RealtimeBroadcaster(), policy)
        val req = request(repo)
        // The candidate is staged and its blob and stage listing recorded, then the same file is
        // changed again in the working tree and an untracked file added.
        Files.writeString(repo.resolve("owned.txt"), "exact tested candidate\n")
        command(repo, "add", "--", "owned.txt")
        val blob = command(repo, "rev-parse", ":owned.txt")
        val index = command(repo, "ls-files", "--stage")
        Files.writeString(repo.resolve("owned.txt"), "exact tested candidate\nunrelated same-file work\n")
        Files.writeString(repo.resolve("other.txt"), "unrelated other file\n")

        // The files map names the staged blob with mode 100644; the commit must hold exactly that
        // blob, while working bytes, the untracked file and the index listing stay as they were.
        val outcome = git.deliveryCommitStaged(
            req,
            mapOf("owned.txt" to GitService.GitDeliveryFileIdentity(blob, "100644")),
            "Exact staged candidate\n\nCo-authored-by: Copilot <223556219+Copilot@users.noreply.github.com>")

        assertIsOfType<GitService.Result.Ok<String>>(outcome, outcome.toString())
        val result = outcome as GitService.Result.Ok<String>
        assertEquals("exact tested candidate", command(repo, "show", "${result.value}:owned.txt"))
        assertEquals("exact tested candidate\nunrelated same-file work\n", Files.readString(repo.resolve("owned.txt")))
        assertEquals("unrelated other file\n", Files.readString(repo.resolve("other.txt")))
        assertEquals(index, command(repo, "ls-files", "--stage"))
        // The commit's parent is the expected head.
        assertEquals(req.expectedHead, command(repo, "rev-parse", "${result.value}^"))
        assertTrue("COMMIT:SUCCEEDED" in policy.events)
    }

    @Test fun staged_hash_mismatch_and_unrelated_staged_files_deny_publication_without_changing_state() {
        val repo = repository(); val git = GitService(shell, RealtimeBroadcaster(), Policy(repo)); val req = request(repo)
        Files.writeString(repo.resolve("owned.txt"), "controlled staged candidate\n"); command(repo, "add", "--", "owned.txt")
        val blob = command(repo, "rev-parse", ":owned.txt")
        // A blob id other than the staged one is STATE_CONFLICT.
        val denied = git.deliveryCommitStaged(req, mapOf("owned.txt" to GitService.GitDeliveryFileIdentity("0".repeat(40), "100644")), "Denied")
        assertIs<GitService.Result.Failure>(denied); assertEquals("STATE_CONFLICT", denied.code)
        // Once another file is staged too, even the correct blob is refused with STATE_CONFLICT,
        // leaving HEAD and the index listing unchanged.
        Files.writeString(repo.resolve("other.txt"), "another actor staged this\n"); command(repo, "add", "--", "other.txt")
        val beforeExtra = command(repo, "ls-files", "--stage")
        val mixed = git.deliveryCommitStaged(req, mapOf("owned.txt" to GitService.GitDeliveryFileIdentity(blob, "100644")), "Denied")
        assertIs<GitService.Result.Failure>(mixed); assertEquals("STATE_CONFLICT", mixed.code)
        assertEquals(req.expectedHead, command(repo, "rev-parse", "HEAD")); assertEquals(beforeExtra, command(repo, "ls-files", "--stage"))
    }

    @Test fun new_staged_changes_after_tree_freezing_are_preserved_and_never_included() {
        val repo = repository(); val req = request(repo)
        Files.writeString(repo.resolve("owned.txt"), "approved frozen candidate\n"); command(repo, "add", "--", "owned.txt")
        val blob = command(repo, "rev-parse", ":owned.txt")
        // The hook stages other.txt when COMMIT:STARTED is logged, after the candidate is frozen;
        // the commit must hold only owned.txt and other.txt must stay staged.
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
        // Each pass flips only the index mode, keeping the blob, and claims the opposite mode: +x
        // against 100644, then -x against 100755. Both must be STATE_CONFLICT with HEAD and the
        // index listing unchanged.
        for ((staged, tested) in listOf("+x" to "100644", "-x" to "100755")) {
            command(repo, "update-index", "--chmod=$staged", "--", "owned.txt"); val index = command(repo, "ls-files", "--stage")
            assertEquals(blob, command(repo, "rev-parse", ":owned.txt"))
            val denied = git.deliveryCommitStaged(req, mapOf("owned.txt" to GitService.GitDeliveryFileIdentity(blob, tested)), "Denied mode drift")
            assertIs<GitService.Result.Failure>(denied); assertEquals("STATE_CONFLICT", denied.code)
            assertEquals(req.expectedHead, command(repo, "rev-parse", "HEAD")); assertEquals(index, command(repo, "ls-files", "--stage"))
        }
        // Claiming the symlink mode 120000 is VALIDATION, and COMMIT:DENIED is logged.
        val symlinkMode = git.deliveryCommitStaged(req, mapOf("owned.txt" to GitService.GitDeliveryFileIdentity(blob, "120000")), "Denied symlink mode")
        assertIs<GitService.Result.Failure>(symlinkMode); assertEquals("VALIDATION", symlinkMode.code)
        assertTrue("COMMIT:DENIED" in policy.events)
    }

    @Test fun feature_parent_CAS_is_atomic_and_changed_symbolic_HEAD_blocks_admission() {
        val repo = repository(); val req = request(repo); val base = checkNotNull(req.expectedHead)
        // commit-tree builds a child of base with the same tree without moving any ref.
        val tree = command(repo, "rev-parse", "HEAD^{tree}"); val commit = command(repo, "commit-tree", tree, "-p", base, "-m", "Controlled reference candidate\n\nCo-authored-by: Copilot <223556219+Copilot@users.noreply.github.com>")
        // HEAD is pointed at another branch, so advancing req.branch fails with VALIDATION and
        // leaves that branch at base.
        command(repo, "branch", "delivery/other", base); command(repo, "symbolic-ref", "HEAD", "refs/heads/delivery/other")
        val policyChanged = shell.advanceDeliveryBranch(repo.toFile(), req.branch, base, commit)
        assertIs<ShellExecutionBoundary.Result.Failure>(policyChanged); assertEquals("VALIDATION", policyChanged.code); assertEquals(base, command(repo, "rev-parse", "refs/heads/${req.branch}"))
        // With HEAD back on req.branch, an expected old value that differs from the branch's value
        // makes the update fail: the boundary returns Ok with a non-zero exit code, and HEAD stays
        // at base.
        command(repo, "symbolic-ref", "HEAD", "refs/heads/${req.branch}")
        val raced = shell.advanceDeliveryBranch(repo.toFile(), req.branch, "0".repeat(40), commit)
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(raced)
        assertTrue(raced.value.exitCode != 0); assertEquals(base, command(repo, "rev-parse", "HEAD"))
    }
}
