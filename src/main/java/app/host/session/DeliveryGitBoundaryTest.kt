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

class DeliveryGitBoundaryTest {
    @TempDir lateinit var temporary: Path

    private val shell = ShellExecutionBoundary(RealtimeBroadcaster())

    private fun command(repo: Path, vararg args: String): String {
        val result = shell.runGit(repo.toFile(), *args)
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result)
        // Passing stderr as the assertion message shows git's own error when a command fails.
        assertEquals(0, result.value.exitCode, result.value.stderrRedacted)
        // Output is trimmed so hashes from rev-parse or write-tree can be compared and reused
        // directly.
        return result.value.stdoutRedacted.orEmpty().trim()
    }

    private fun repository(): Path {
        val repo = temporary.resolve("repository").createDirectories()
        // The initial branch equals the policy's allowed branch and the request's idempotency key.
        command(repo, "init", "-b", "delivery/fixture")
        command(repo, "config", "user.name", "Fixture Controlled Test")
        // Identity is set locally so commit works without any global git configuration.
        command(repo, "config", "user.email", "fixture@example.invalid")
        command(
            repo,
            "remote",
            "add",
            "origin",
            "https://git.example/sample-org/sample-repo.git",
        )
        Files.writeString(repo.resolve("owned.txt"), "baseline\n")
        command(repo, "add", "--", "owned.txt")
        command(repo, "commit", "-m", "Controlled test baseline")
        return repo
    }

    @Test
    fun exact_working_status_preserves_new_owned_files_inside_previously_untracked_directories() {
        val repo = repository()
        val paths =
            listOf(
                "services/host/src/main/kotlin/app/host/feedback/" +
                    "FeedbackIntakeService.kt",
                "services/host/src/test/kotlin/app/host/feedback/" +
                    "FeedbackIntakeServiceTest.kt",
            )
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
        // "--untracked-files=all" lists every file inside new directories instead of the collapsed
        // "services/" entry. "-z" gives NUL-separated paths that git does not quote.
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
        // Status is read again after the extra file is written, so a file that arrives later is
        // not lost by reusing the earlier listing.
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

    private class Policy(
        private val repo: Path,
        private val onRecord: (String, String) -> Unit = { _, _ -> },
    ) : GitService.GitDeliveryPolicy {
        val events = mutableListOf<String>()
        var enabled: Boolean = true
        var branch: String = "delivery/fixture"
        var sourceBaseSha: String? = null
        var scopePaths: List<String> = listOf("owned.txt")
        var publication: GitService.GitDeliveryPublication? = null
        var credential: GitService.GitDeliveryCredential? = null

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
                // A request for any other repository, worktree or mission gets no binding at all,
                // since takeIf turns the built binding into null.
                request.repositoryId == "repository-1" &&
                    request.worktreeId == "worktree-1" &&
                    request.missionId == "mission-1"
            }

        override fun authorised(
            request: GitService.GitDeliveryRequest,
            binding: GitService.GitDeliveryBinding,
            action: String,
        ): Boolean =
            enabled && request.tenantId == "tenant-1" && request.actorId == "worker-1"

        override fun record(
            request: GitService.GitDeliveryRequest,
            action: String,
            disposition: String,
            receipt: String?,
        ) {
            // Events are kept as "action:disposition" strings, in call order, so tests can assert
            // the sequence.
            events += "$action:$disposition"
            onRecord(action, disposition)
        }

        override fun credential(
            request: GitService.GitDeliveryRequest,
        ): GitService.GitDeliveryCredential? = credential
    }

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

    private fun publication(
        repo: Path,
        policy: Policy,
    ): GitService.GitDeliveryPublication {
        // The publication tree is built in the index so the worktree is left as it was. The index
        // bytes and owned.txt are saved first so both can be put back exactly afterwards.
        val originalIndex = Files.readAllBytes(repo.resolve(".git/index"))
        val originalWorking = Files.readString(repo.resolve("owned.txt"))
        val sourceBase = policy.sourceBaseSha ?: command(repo, "rev-parse", "HEAD")
        // Replacing the index with the source base tree means write-tree captures only that base
        // plus the new owned.txt, not whatever is staged in the worktree.
        command(repo, "read-tree", sourceBase)
        Files.writeString(repo.resolve("owned.txt"), "independently tested foundation bytes\n")
        command(repo, "add", "--", "owned.txt")
        // The ":path" form names the blob staged in the index, which is the blob carried in the
        // publication's file identity.
        val blob = command(repo, "rev-parse", ":owned.txt")
        val treeSha = command(repo, "write-tree")

        // Restore the original index and working file; the written blob and tree
        // stay in the object store.
        Files.write(repo.resolve(".git/index"), originalIndex)
        Files.writeString(repo.resolve("owned.txt"), originalWorking)
        // The binding then reports the same base the tree was derived from. A base already set on
        // the policy is reused rather than re-read from HEAD.
        policy.sourceBaseSha = sourceBase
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
}
