/*
 * Tests GitService's delivery handoff against a real temporary Git repository: startDeliveryBranch
 * moves a checkout onto a delivery branch at a base commit, deliveryCommitHandoff commits only
 * owned paths, and verifyDeliveryHandoff checks the result. Each test builds a fresh Fixture that
 * holds an original branch, a canonical base commit, staged and unstaged peer edits, and a
 * recorded handoff with hashes of the index and of protected files. The policy stub reads the
 * fixture's mutable binding and allowed fields on every call, so a test can change them between
 * service calls. Refusals are checked by failure code, and by the checkout's branch and HEAD
 * staying where they were.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitDeliveryHandoffTest {
    /**
     * JUnit injects a fresh directory per test; Fixture builds its repository under it, and the
     * symlink test also places its outside target here.
     */
    @TempDir lateinit var temporary: Path

    @Test
    fun native_handoff_and_scoped_commit_preserve_incoming_working_bytes_staged_index_and_original_ref() {
        val fixture = Fixture()
        // The index file's SHA-256 is captured before the handoff so later checks can prove the
        // index bytes were never rewritten.
        val indexBefore = fixture.indexHash()
        val stagedBefore = fixture.git("show", ":unrelated.txt")
        val stagedWorkflowBefore = fixture.git("show", ":${fixture.workflow}")

        // The request expects the original head, while the second argument names the canonical
        // commit that the delivery branch must start from.
        val handoff = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertIs<GitService.Result.Ok<String>>(handoff)
        assertEquals(fixture.branch, fixture.git("branch", "--show-current"))
        // HEAD now sits on the canonical base, yet the next checks require the index and working
        // files to stay as they were before the switch.
        assertEquals(fixture.base, fixture.git("rev-parse", "HEAD"))
        assertEquals(indexBefore, fixture.indexHash())
        assertEquals(stagedBefore, fixture.git("show", ":unrelated.txt"))
        assertEquals(stagedWorkflowBefore, fixture.git("show", ":${fixture.workflow}"))
        assertEquals("preserved working peer bytes\n", Files.readString(fixture.root.resolve("unrelated.txt")))
        // canonical-only.txt exists in the base commit but is recorded as MISSING, so the handoff
        // must not write it into the working tree.
        assertTrue(!Files.exists(fixture.root.resolve("canonical-only.txt")))

        Files.writeString(fixture.root.resolve("owned.kt"), "class After\n")
        // hash-object with --no-filters gives the blob id of the raw bytes on disk, and this id is
        // the identity the commit is expected to match; mode 100644 is a regular non-executable
        // file.
        val oid = fixture.git("hash-object", "--no-filters", "--", "owned.kt")
        // The expected head is now the base, because the handoff already moved HEAD there.
        val commit = fixture.service.deliveryCommitHandoff(
            fixture.request(fixture.base),
            mapOf("owned.kt" to GitService.GitDeliveryFileIdentity(oid, "100644")),
            "Controlled source change\n\nDelivery-Mission: CONTROLLED_HANDOFF_MISSION",
        )
        val committed = assertIs<GitService.Result.Ok<String>>(commit).value
        // diff-tree against the parent lists only owned.kt, so none of the staged or working peer
        // differences leaked into the commit.
        assertEquals("owned.kt", fixture.git("diff-tree", "--no-commit-id", "--name-only", "-r", committed))
        assertEquals(fixture.base, fixture.git("rev-parse", "$committed^"))
        // The git helper trims stdout, which is why these expected blob contents have no trailing
        // newline.
        assertEquals("canonical unrelated", fixture.git("show", "$committed:unrelated.txt"))
        assertEquals("canonical additional", fixture.git("show", "$committed:canonical-only.txt"))
        assertEquals(
            "name: canonical controlled workflow",
            fixture.git("show", "$committed:${fixture.workflow}"),
        )
        // The committed tree holds the canonical workflow while the file on disk keeps the
        // unstaged peer bytes.
        assertEquals(
            "name: preserved working peer workflow\n",
            Files.readString(fixture.root.resolve(fixture.workflow)),
        )
        assertEquals("preserved working peer bytes\n", Files.readString(fixture.root.resolve("unrelated.txt")))
        assertEquals(indexBefore, fixture.indexHash())
        assertEquals(stagedBefore, fixture.git("show", ":unrelated.txt"))
        assertEquals(stagedWorkflowBefore, fixture.git("show", ":${fixture.workflow}"))
        // The original branch ref must still point at its first commit after both operations.
        assertEquals(fixture.originalHead, fixture.git("rev-parse", "refs/heads/${fixture.originalBranch}"))

        assertIs<GitService.Result.Ok<Unit>>(fixture.service.verifyDeliveryHandoff(fixture.request(committed)))
        // Exactly one worktree entry means the operations left no extra linked worktree
        // registered.
        assertEquals(1, fixture.git("worktree", "list", "--porcelain").lineSequence().count { it.startsWith("worktree ") })
    }

    @Test
    fun changed_unowned_bytes_or_new_unowned_paths_refuse_handoff_without_changing_checkout() {
        val fixture = Fixture()
        // Changing unrelated.txt after the handoff record was captured makes its bytes differ from
        // the recorded sha256.
        Files.writeString(fixture.root.resolve("unrelated.txt"), "changed after capture\n")

        val changed = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertIs<GitService.Result.Failure>(changed)
        assertEquals("STATE_CONFLICT", (changed as GitService.Result.Failure).code)
        assertEquals(fixture.originalBranch, fixture.git("branch", "--show-current"))

        // The recorded bytes are restored so that the second call fails only because of the new
        // untracked file.
        Files.writeString(fixture.root.resolve("unrelated.txt"), "preserved working peer bytes\n")
        // new-peer.txt is neither owned nor in protectedFiles, which makes it a new unowned path.
        Files.writeString(fixture.root.resolve("new-peer.txt"), "unadmitted peer bytes\n")
        val newUnowned = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertEquals("STATE_CONFLICT", assertIs<GitService.Result.Failure>(newUnowned).code)
        assertEquals(fixture.originalHead, fixture.git("rev-parse", "HEAD"))
    }

    @Test
    fun handoff_without_a_frozen_base_refuses_a_base_other_than_the_checked_out_head() {
        val fixture = Fixture()
        // With no frozen source base, asking for the canonical base instead of the checked-out
        // head must be refused.
        fixture.binding = fixture.binding.copy(sourceBaseSha = null)
        val result = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertEquals("STATE_CONFLICT", assertIs<GitService.Result.Failure>(result).code)
        assertEquals(fixture.originalBranch, fixture.git("branch", "--show-current"))
        assertEquals(fixture.originalHead, fixture.git("rev-parse", "HEAD"))
    }

    @Test
    fun changed_shared_index_denied_authority_existing_branch_and_protected_branch_cannot_be_handed_off() {
        val fixture = Fixture()
        // The policy stub returns this flag from authorised, so the service sees the action as
        // denied.
        fixture.allowed = false
        val deniedResult = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertEquals("AUTHORITY_DENIED", assertIs<GitService.Result.Failure>(deniedResult).code)

        fixture.allowed = true
        // Only the branch differs from the normal request; naming main must fail as a protected
        // branch.
        val main = fixture.service.startDeliveryBranch(
            fixture.request(fixture.originalHead).copy(branch = "main"),
            fixture.base,
        )
        assertEquals("PROTECTED_BRANCH", assertIs<GitService.Result.Failure>(main).code)

        // The delivery branch is created ahead of time so that it already exists when the handoff
        // asks for it.
        fixture.git("branch", fixture.branch, fixture.base)
        val occupied = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertEquals("STATE_CONFLICT", assertIs<GitService.Result.Failure>(occupied).code)

        // Other bytes are staged and then the working copy is restored, so the working file
        // matches its recorded hash while the index file no longer matches originalIndexSha256.
        Files.writeString(fixture.root.resolve("unrelated.txt"), "different staged peer\n")
        fixture.git("add", "--", "unrelated.txt")
        Files.writeString(fixture.root.resolve("unrelated.txt"), "preserved working peer bytes\n")
        val changedIndex = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertEquals("STATE_CONFLICT", assertIs<GitService.Result.Failure>(changedIndex).code)
        assertEquals(fixture.originalBranch, fixture.git("branch", "--show-current"))
    }

    @Test
    fun tested_source_identity_mismatch_refuses_private_commit_and_preserves_its_incoming_index() {
        val fixture = Fixture()
        val indexBefore = fixture.indexHash()
        val handoff = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertIs<GitService.Result.Ok<String>>(handoff)
        // The bytes written here differ from the identity passed below.
        Files.writeString(fixture.root.resolve("owned.kt"), "class Actual\n")

        val result = fixture.service.deliveryCommitHandoff(
            fixture.request(fixture.base),
            mapOf("owned.kt" to GitService.GitDeliveryFileIdentity("a".repeat(40), "100644")),
            "Controlled mismatch\n\nDelivery-Mission: CONTROLLED_HANDOFF_MISSION",
        )

        assertEquals("STATE_CONFLICT", assertIs<GitService.Result.Failure>(result).code)
        // HEAD stays on the base that the earlier handoff set, and no commit is added.
        assertEquals(fixture.base, fixture.git("rev-parse", "HEAD"))
        assertEquals(indexBefore, fixture.indexHash())
        // No private delivery scratch files may be left behind in the Git directory.
        assertTrue(Files.list(fixture.root.resolve(".git")).use { paths -> paths.noneMatch { it.fileName.toString().startsWith("colter-delivery-") } })
    }

    @Test
    fun malformed_authorisation_or_missing_file_identity_refuses_the_preserved_handoff() {
        val fixture = Fixture()
        // Three variants: an authorisation value that is not 64 characters, a MISSING entry
        // carrying a sha256, and a MISSING entry carrying a size; all must fail validation, so a
        // MISSING entry may carry neither.
        val malformedAuth = listOf(
            fixture.handoff.copy(authorisationSha256 = "unbound"),
            fixture.handoff.copy(
                protectedFiles = fixture.handoff.protectedFiles + ("canonical-only.txt" to
                    GitService.GitDeliveryProtectedFile(kind = "MISSING", sha256 = "a".repeat(64))),
            ),
            fixture.handoff.copy(
                protectedFiles = fixture.handoff.protectedFiles + ("canonical-only.txt" to
                    GitService.GitDeliveryProtectedFile(kind = "MISSING", size = 1)),
            ),
        )
        for (handoff in malformedAuth) {
            // Each variant is built from the untouched fixture.handoff, so entries from earlier
            // iterations do not pile up.
            fixture.binding = fixture.binding.copy(handoff = handoff)
            val result = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
            assertEquals("VALIDATION", assertIs<GitService.Result.Failure>(result).code)
            assertEquals(fixture.originalBranch, fixture.git("branch", "--show-current"))
        }
    }

    @Test
    fun protected_ancestor_symlink_cannot_redirect_preservation_outside_the_bound_worktree() {
        val fixture = Fixture()
        val outside = Files.createDirectories(temporary.resolve("controlled-outside"))
        // protected-parent inside the checkout points to a directory outside it, so a protected
        // path beneath it would resolve outside the worktree.
        Files.createSymbolicLink(fixture.root.resolve("protected-parent"), outside)
        fixture.binding = fixture.binding.copy(
            handoff = fixture.handoff.copy(
                protectedFiles = fixture.handoff.protectedFiles + ("protected-parent/missing.txt" to
                    GitService.GitDeliveryProtectedFile(kind = "MISSING")),
            ),
        )

        val result = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertEquals("STATE_CONFLICT", assertIs<GitService.Result.Failure>(result).code)
        assertEquals(fixture.originalBranch, fixture.git("branch", "--show-current"))
        // The handoff must not have created the missing protected file through the symlink.
        assertTrue(!Files.exists(outside.resolve("missing.txt")))
    }

    @Test
    fun changed_workflow_bytes_and_non_workflow_Git_metadata_refuse_preserved_handoff() {
        val fixture = Fixture()
        // Only the working workflow bytes change, so they no longer match the recorded workflow
        // hash.
        Files.writeString(
            fixture.root.resolve(fixture.workflow),
            "name: changed after frozen preservation\n",
        )
        val changed = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
        assertEquals("STATE_CONFLICT", assertIs<GitService.Result.Failure>(changed).code)
        assertEquals(fixture.originalBranch, fixture.git("branch", "--show-current"))

        // The recorded bytes are restored before the loop, so each iteration fails only because of
        // its added path.
        Files.writeString(
            fixture.root.resolve(fixture.workflow),
            "name: preserved working peer workflow\n",
        )
        // A path inside .git, a path under .github outside workflows, and a path with a .. segment
        // are each added as a MISSING protected file and must be rejected as invalid.
        listOf(
            ".git/config",
            ".github/secrets/key.yml",
            ".github/workflows/../ci.yml",
        ).forEach { protectedPath ->
            fixture.binding = fixture.binding.copy(
                handoff = fixture.handoff.copy(
                    protectedFiles = fixture.handoff.protectedFiles + (protectedPath to
                        GitService.GitDeliveryProtectedFile(kind = "MISSING")),
                ),
            )
            val result = fixture.service.startDeliveryBranch(fixture.request(fixture.originalHead), fixture.base)
            assertEquals("VALIDATION", assertIs<GitService.Result.Failure>(result).code)
            assertEquals(fixture.originalHead, fixture.git("rev-parse", "HEAD"))
        }
    }

    /**
     * An inner class, so it can reach the injected temporary directory; its init builds the whole
     * repository before any test step runs.
     */
    private inner class Fixture {
        val root = Files.createDirectories(temporary.resolve("controlled-repository"))
        /**
         * The same shell boundary runs the fixture's own git commands and is passed to the
         * service.
         */
        val shell = ShellExecutionBoundary(RealtimeBroadcaster())
        val originalBranch = "feat/controlled-existing"
        val branch = "delivery/controlled-item-recovery"
        val workflow = ".github/workflows/repository-ci.yml"
        val originalHead: String
        val base: String
        val handoff: GitService.GitDeliveryHandoff
        /**
         * allowed and binding are vars because the policy stub reads them at call time, and tests
         * change them between calls.
         */
        var allowed = true
        var binding: GitService.GitDeliveryBinding
        val service: GitService

        init {
            // -b makes the original branch the first branch, so the baseline commit lands on it.
            git("init", "-b", originalBranch)
            git("config", "user.name", "Controlled Handoff Fixture")
            git("config", "user.email", "fixture@example.invalid")
            // The origin URL is the same string as targetRepositoryIdentity in the binding below.
            git("remote", "add", "origin", "https://forge.example/controlled/repository.git")
            Files.writeString(root.resolve("owned.kt"), "class Before\n")
            Files.writeString(root.resolve("unrelated.txt"), "original unrelated\n")
            Files.createDirectories(root.resolve(".github/workflows"))
            Files.writeString(root.resolve(workflow), "name: original controlled workflow\n")
            git("add", "--", "owned.kt", "unrelated.txt", workflow)
            git("commit", "-m", "Controlled baseline")
            originalHead = git("rev-parse", "HEAD")

            // The canonical advancement is committed on a separate branch; its commit becomes
            // base, and the original branch stays at originalHead.
            git("switch", "-c", "baseline/canonical")
            Files.writeString(root.resolve("unrelated.txt"), "canonical unrelated\n")
            Files.writeString(root.resolve("canonical-only.txt"), "canonical additional\n")
            Files.writeString(root.resolve(workflow), "name: canonical controlled workflow\n")
            git("add", "--", "unrelated.txt", "canonical-only.txt", workflow)
            git("commit", "-m", "Controlled canonical advancement")
            base = git("rev-parse", "HEAD")

            // After switching back, each peer file has three versions: the committed original, the
            // staged bytes in the index, and different unstaged bytes in the working tree.
            git("switch", originalBranch)
            Files.writeString(root.resolve("unrelated.txt"), "preserved staged peer bytes\n")
            Files.writeString(root.resolve(workflow), "name: preserved staged peer workflow\n")
            git("add", "--", "unrelated.txt", workflow)
            Files.writeString(root.resolve("unrelated.txt"), "preserved working peer bytes\n")
            Files.writeString(root.resolve(workflow), "name: preserved working peer workflow\n")

            // --git-path index with absolute path format gives the index file location, whose
            // bytes are hashed into originalIndexSha256.
            val indexPath = Path.of(git("rev-parse", "--path-format=absolute", "--git-path", "index"))
            handoff = GitService.GitDeliveryHandoff(
                originalBranch = originalBranch,
                originalHead = originalHead,
                originalIndexSha256 = GitService.fileSha256(indexPath.toFile()),
                authorisationSha256 = "c".repeat(64),
                protectedFiles = mapOf(
                    "unrelated.txt" to GitService.GitDeliveryProtectedFile(
                        kind = "100644",
                        sha256 = GitService.fileSha256(root.resolve("unrelated.txt").toFile()),
                        size = Files.size(root.resolve("unrelated.txt")),
                    ),
                    "canonical-only.txt" to GitService.GitDeliveryProtectedFile(kind = "MISSING"),
                    workflow to GitService.GitDeliveryProtectedFile(
                        kind = "100644",
                        sha256 = GitService.fileSha256(root.resolve(workflow).toFile()),
                        size = Files.size(root.resolve(workflow)),
                    ),
                ),
            )
            // sourceRef and sourceGeneration match the request built below, and owned.kt is the
            // only accepted owned path.
            binding = GitService.GitDeliveryBinding(
                sourceRef = "controlled-repository",
                sourceGeneration = "controlled-worktree",
                sourceCheckoutRoot = root.toFile(),
                branch = branch,
                targetRepositoryIdentity = "https://forge.example/controlled/repository.git",
                acceptedOwnedPaths = listOf("owned.kt"),
                missionId = "CONTROLLED_OPERATOR_MANDATE",
                initialResolvedBase = base,
                handoff = handoff,
            )
            // The policy returns the current binding for every request, and record discards
            // whatever it is given.
            service = GitService(shell, RealtimeBroadcaster(), object : GitService.GitDeliveryPolicy {
                override fun binding(request: GitService.GitDeliveryRequest) = binding
                override fun authorised(
                    request: GitService.GitDeliveryRequest,
                    binding: GitService.GitDeliveryBinding,
                    action: String,
                ) = allowed
                override fun record(
                    request: GitService.GitDeliveryRequest,
                    action: String,
                    disposition: String,
                    receipt: String?,
                ) = Unit
            })
        }

        /**
         * Fails the test on a non-Ok result or a non-zero exit code, showing stderr, and returns
         * the trimmed stdout.
         */
        fun git(vararg args: String): String {
            val result = shell.runGit(root.toFile(), *args)
            val output = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result).value
            assertEquals(0, output.exitCode, output.stderrRedacted)
            return output.stdoutRedacted.orEmpty().trim()
        }

        /**
         * Every field except expectedHead is fixed; tests pass the head they expect the checkout
         * to be on.
         */
        fun request(head: String) = GitService.GitDeliveryRequest(
            sourceRef = "controlled-repository",
            sourceGeneration = "controlled-worktree",
            missionId = "CONTROLLED_HANDOFF_MISSION",
            tenantId = "controlled-tenant",
            actorId = "controlled-worker",
            branch = branch,
            expectedHead = head,
        )

        /**
         * Re-resolves the index path each time and hashes the file, for comparison with the value
         * captured before an operation.
         */
        fun indexHash(): String {
            val indexPath = git("rev-parse", "--path-format=absolute", "--git-path", "index")
            return GitService.fileSha256(Path.of(indexPath).toFile())
        }
    }
}
