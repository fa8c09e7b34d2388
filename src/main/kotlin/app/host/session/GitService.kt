package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventType
import app.shared.contracts.events.GitCommitEventPayload
import app.shared.contracts.http.ToolOutputDto
import java.io.File
import java.security.MessageDigest

/**
 * Git operations of the host, run through the [ShellExecutionBoundary] on the real `git`
 * command. Plain session operations (HEAD, staging, checkpoint commits) act on a worktree the
 * caller already owns; delivery operations additionally go through the [GitDeliveryPolicy] that
 * binds each request to one repository, branch, scope and authority.
 */
class GitService(
    private val shell: ShellExecutionBoundary,
    private val broadcaster: RealtimeBroadcaster,
    private val policy: GitDeliveryPolicy? = null,
) {
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    /** Decides which repository, branch and scope a delivery request is bound to, and whether it may act. */
    interface GitDeliveryPolicy {
        fun binding(request: GitDeliveryRequest): GitDeliveryBinding?
        fun authorised(request: GitDeliveryRequest, binding: GitDeliveryBinding, action: String): Boolean
        /** Audits each step: [disposition] is STARTED, SUCCEEDED, DENIED or FAILED. */
        fun record(request: GitDeliveryRequest, action: String, disposition: String, receipt: String?)
        /** The credential lease this policy owns for [request]; ambient credentials are never used. */
        fun credential(request: GitDeliveryRequest): GitDeliveryCredential? = null
    }

    class GitDeliveryRequest
    class GitDeliveryBinding

    /** A short-lived credential lease; its secret never appears in logs or strings. */
    class GitDeliveryCredential(val secret: String) {
        override fun toString() = "GitDeliveryCredential(***)"
    }

    /**
     * The exact identity of one file in a tested candidate: its git blob and mode.
     */
    data class GitDeliveryFileIdentity(val blobSha: String, val mode: String)

    fun currentHead(worktree: File): Result<String> = git(worktree, "rev-parse", "--verify", "HEAD")

    /** Stages [paths] (relative, inside the worktree) for the next commit. */
    fun stage(worktree: File, paths: List<String>, actor: String): Result<Unit> {
        if (actor.isBlank() || paths.isEmpty()) return Result.Failure("VALIDATION", "an actor and at least one path are required")
        val outside = paths.firstOrNull { !insideWorktree(worktree, it) }
        if (outside != null) return Result.Failure("PATH_OUTSIDE_WORKTREE", "$outside is not inside the worktree")
        return when (val added = git(worktree, "add", "--", *paths.toTypedArray())) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Failure -> added
        }
    }

    /** Commits what is staged, without running repository hooks; returns the new commit. */
    fun commitStaged(worktree: File, message: String): Result<String> {
        if (message.isBlank()) return Result.Failure("VALIDATION", "a commit message is required")
        val staged = shell.runGit(worktree, "diff", "--cached", "--quiet")
        if (staged is ShellExecutionBoundary.Result.Ok && staged.value.exitCode == 0) {
            return Result.Failure("NOTHING_TO_COMMIT", "nothing is staged")
        }
        val committed = git(worktree, "-c", "core.hooksPath=/dev/null", "commit", "-q", "-m", message)
        if (committed is Result.Failure) return committed
        val head = currentHead(worktree)
        if (head is Result.Ok) broadcaster.emit(EventType.GIT_COMMITTED, GitCommitEventPayload(worktree.name, head.value))
        return head
    }

    /** Runs git and returns its trimmed stdout, or GIT_FAILED with git's own error text. */
    private fun git(worktree: File, vararg args: String): Result<String> =
        when (val result = shell.runGit(worktree, *args)) {
            is ShellExecutionBoundary.Result.Failure -> Result.Failure(result.code, result.message)
            is ShellExecutionBoundary.Result.Ok -> result.value.let { out: ToolOutputDto ->
                if (out.exitCode == 0) Result.Ok(out.stdout.orEmpty().trim())
                else Result.Failure("GIT_FAILED", out.stderr.orEmpty().trim().ifEmpty { "git ${args.firstOrNull()} failed" })
            }
        }

    companion object {
        /**
         * Paths named by `git status --porcelain=v1 -z` output (best with `--untracked-files=all`,
         * so new directories list their files); both sides of a rename or copy count.
         */
        fun dirtyPaths(porcelainZ: String): Set<String> {
            val entries = porcelainZ.split('\u0000').filter { it.isNotEmpty() }
            val paths = linkedSetOf<String>()
            var index = 0
            while (index < entries.size) {
                val entry = entries[index++]
                if (entry.length < 4) continue
                paths += entry.substring(3)
                if (entry[0] == 'R' || entry[0] == 'C' || entry[1] == 'R' || entry[1] == 'C') entries.getOrNull(index++)?.let(paths::add)
            }
            return paths
        }

        /** Lower-case hex SHA-256 of a file's bytes. */
        fun fileSha256(file: File): String = sha256(file.readBytes())

        internal fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A relative path that stays inside [worktree] once resolved (no `..`, no absolute path). */
        internal fun insideWorktree(worktree: File, path: String): Boolean {
            if (path.isBlank() || File(path).isAbsolute || path.split('/', '\\').any { it == ".." }) return false
            val root = worktree.canonicalFile
            return File(root, path).canonicalFile.toPath().startsWith(root.toPath())
        }
    }
}
