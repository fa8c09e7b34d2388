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
    /**
     * Each service declares its own Result, so shell failures are translated here and keep the
     * shell's code and message.
     */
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

    /**
     * One delivery request: which repository and worktree, under which mission, tenant and actor,
     * on which branch, from which expected HEAD. Older callers name the same fields differently
     * (sourceRef, sourceGeneration, idempotencyKey, expectedHeadSha, actor, ...); the companion
     * builder and [copy] accept those names.
     */
    data class GitDeliveryRequest(
        val repositoryId: String,
        val worktreeId: String,
        val missionId: String,
        val tenantId: String,
        val actorId: String,
        val branch: String,
        val expectedHead: String?,
    ) {
        /**
         * The trailing Unit parameter keeps this constructor's JVM signature apart from the
         * primary one, since both otherwise erase to seven Strings. Here idempotencyKey becomes
         * branch and expectedHeadSha becomes expectedHead.
         */
        constructor(
            idempotencyKey: String,
            expectedHeadSha: String?,
            repositoryId: String,
            worktreeId: String,
            missionId: String,
            tenantId: String,
            actorId: String,
            @Suppress("UNUSED_PARAMETER") legacy: Unit = Unit,
        ) : this(repositoryId, worktreeId, missionId, tenantId, actorId, idempotencyKey, expectedHeadSha)

        /** Copies under the older field names; each alias replaces the field it stands for. */
        fun copy(
            actor: String = actorId,
            workspace: String = repositoryId,
            scope: String = worktreeId,
            baseGrantGeneration: String = worktreeId,
            authorityGeneration: String = missionId,
            credential: String = missionId,
            authorityScriptKey: String = tenantId,
            actualHead: String? = expectedHead,
            currentHead: String? = expectedHead,
        ) = GitDeliveryRequest(
            repositoryId = workspace,
            worktreeId = listOf(scope, baseGrantGeneration).firstOrNull { it != worktreeId } ?: worktreeId,
            missionId = listOf(authorityGeneration, credential).firstOrNull { it != missionId } ?: missionId,
            tenantId = authorityScriptKey,
            actorId = actor,
            branch = branch,
            expectedHead = if (actualHead != expectedHead) actualHead else currentHead,
        )

        companion object {
            // Same parameter types as the primary constructor, so only named arguments (sourceRef,
            // sourceGeneration) reach this overload. They map onto repositoryId and worktreeId.
            operator fun invoke(
                sourceRef: String,
                sourceGeneration: String,
                missionId: String,
                tenantId: String,
                actorId: String,
                branch: String,
                expectedHead: String?,
            ) = GitDeliveryRequest(sourceRef, sourceGeneration, missionId, tenantId, actorId, branch, expectedHead)
        }
    }

    /**
     * What a delivery request is bound to: the worktree checkout, the one branch it may use, the
     * remote it may reach, the paths it owns, the authority receipt, the frozen canonical base,
     * and either a foundation [publication] or a preserved [handoff] of an existing checkout.
     */
    data class GitDeliveryBinding(
        val repositoryId: String,
        val worktreeId: String,
        val worktree: File,
        val allowedBranch: String,
        val remoteUrl: String,
        val scopePaths: List<String>,
        val authorityReceiptId: String,
        val sourceBaseSha: String?,
        val publication: GitDeliveryPublication? = null,
        val handoff: GitDeliveryHandoff? = null,
    ) {
        /**
         * Older names: targetRepositoryIdentity becomes remoteUrl, missionId becomes
         * authorityReceiptId and initialResolvedBase becomes sourceBaseSha. publication is always
         * null in this form.
         */
        constructor(
            sourceRef: String,
            sourceGeneration: String,
            sourceCheckoutRoot: File,
            branch: String,
            targetRepositoryIdentity: String,
            acceptedOwnedPaths: List<String>,
            missionId: String,
            initialResolvedBase: String?,
            handoff: GitDeliveryHandoff?,
        ) : this(
            sourceRef, sourceGeneration, sourceCheckoutRoot, branch, targetRepositoryIdentity, acceptedOwnedPaths,
            missionId, initialResolvedBase, null, handoff,
        )
    }

    /**
     * A separately published foundation commit: [tree] on top of the frozen base, exactly [files],
     * on its own [branch]; [expectedHead] is the ref's expected prior value (null: must not exist)
     * and [headSha] the commit once published.
     */
    data class GitDeliveryPublication(
        val branch: String,
        val tree: String,
        val files: Map<String, GitDeliveryFileIdentity>,
        val expectedHead: String? = null,
        val headSha: String? = null,
    ) {
        /**
         * Both expectedHead and headSha start null, meaning the ref must not exist yet and nothing
         * is published.
         */
        constructor(branch: String, treeSha: String, files: Map<String, GitDeliveryFileIdentity>) :
            this(branch, treeSha, files, null, null)

        /**
         * A positional single-argument copy("abc") resolves here and sets headSha, not branch,
         * because the generated copy would need its defaults filled in.
         */
        fun copy(commitSha: String?) = copy(headSha = commitSha)
    }

    /**
     * The frozen state of a checkout handed to a delivery branch: its branch, HEAD and index
     * hash, the hash of the authorisation, and every protected path with its expected bytes
     * (`kind` is a git file mode, or MISSING for a path that must not exist).
     */
    data class GitDeliveryHandoff(
        val originalBranch: String,
        val originalHead: String,
        val originalIndexSha256: String,
        val authorisationSha256: String,
        val protectedFiles: Map<String, GitDeliveryProtectedFile>,
    )

    data class GitDeliveryProtectedFile(val kind: String, val sha256: String? = null, val size: Long? = null)

    /** A short-lived credential lease; its secret never appears in logs or strings. */
    class GitDeliveryCredential(val secret: String) {
        /**
         * A plain class rather than a data class, so no generated toString or equals exposes the
         * secret, and string templates print only the mask.
         */
        override fun toString() = "GitDeliveryCredential(***)"
    }

    /**
     * The exact identity of one file in a tested candidate: its git blob and mode.
     */
    data class GitDeliveryFileIdentity(val blobSha: String, val mode: String)

    /**
     * --verify makes an unborn HEAD (a repository with no commits) a GIT_FAILED instead of echoing
     * "HEAD".
     */
    fun currentHead(worktree: File): Result<String> = git(worktree, "rev-parse", "--verify", "HEAD")

    /** Stages [paths] (relative, inside the worktree) for the next commit. */
    fun stage(worktree: File, paths: List<String>, actor: String): Result<Unit> {
        if (actor.isBlank() || paths.isEmpty()) return Result.Failure("VALIDATION", "an actor and at least one path are required")
        /**
         * One path outside the worktree rejects the whole batch, and nothing is staged.
         */
        val outside = paths.firstOrNull { !insideWorktree(worktree, it) }
        if (outside != null) return Result.Failure("PATH_OUTSIDE_WORKTREE", "$outside is not inside the worktree")
        /**
         * "--" keeps a path that starts with "-" from being read as a git option.
         */
        return when (val added = git(worktree, "add", "--", *paths.toTypedArray())) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Failure -> added
        }
    }

    /** Commits what is staged, without running repository hooks; returns the new commit. */
    fun commitStaged(worktree: File, message: String): Result<String> {
        if (message.isBlank()) return Result.Failure("VALIDATION", "a commit message is required")
        // With --quiet, exit 0 means nothing is staged and 1 means changes. If the check itself
        // fails, the commit still runs and reports git's own error.
        val staged = shell.runGit(worktree, "diff", "--cached", "--quiet")
        if (staged is ShellExecutionBoundary.Result.Ok && staged.value.exitCode == 0) {
            return Result.Failure("NOTHING_TO_COMMIT", "nothing is staged")
        }
        // Hooks are switched off for this one command only; repository config is not changed.
        val committed = git(worktree, "-c", "core.hooksPath=/dev/null", "commit", "-q", "-m", message)
        if (committed is Result.Failure) return committed
        val head = currentHead(worktree)
        // If HEAD cannot be read after a successful commit, no event is sent and the Failure is
        // returned even though the commit exists.
        if (head is Result.Ok) broadcaster.emit(EventType.GIT_COMMITTED, GitCommitEventPayload(worktree.name, head.value))
        return head
    }

    private val delivery = GitDelivery(shell, policy)

    /**
     * Hands the bound checkout to the delivery branch at [baseSha]. With a preserved handoff the
     * branch is created at the base and HEAD re-pointed, leaving the index and working bytes as
     * they were frozen.
     */
    fun startDeliveryBranch(request: GitDeliveryRequest, baseSha: String, ownedDirtyPaths: Set<String> = emptySet()): Result<String> =
        delivery.startBranch(request, baseSha, ownedDirtyPaths)

    /** Commits the working bytes of owned [paths] on the delivery branch. */
    fun deliveryCommit(request: GitDeliveryRequest, paths: List<String>, message: String): Result<String> =
        delivery.commitPaths(request, paths, message)

    /** Commits exactly the staged, tested [files] on the delivery branch. */
    fun deliveryCommitStaged(request: GitDeliveryRequest, files: Map<String, GitDeliveryFileIdentity>, message: String): Result<String> =
        delivery.commitStaged(request, files, message)

    /** Pushes the delivery branch to its bound remote with the policy's credential lease. */
    fun push(request: GitDeliveryRequest, forcePush: Boolean = false, requestedRemoteName: String? = null): Result<String> =
        delivery.push(request, forcePush, requestedRemoteName)

    fun deliveryCommitHandoff(request: GitDeliveryRequest, files: Map<String, GitDeliveryFileIdentity>, message: String): Result<String> =
        delivery.commitHandoff(request, files, message)

    fun verifyDeliveryHandoff(request: GitDeliveryRequest): Result<Unit> = delivery.verifyHandoff(request)

    /** Ensures the frozen canonical main commit is present without moving refs or the checkout. */
    fun fetchCanonicalMain(request: GitDeliveryRequest, expectedMainSha: String, explicitRefresh: Boolean = false): Result<String> =
        delivery.fetchCanonicalMain(request, expectedMainSha, explicitRefresh)

    /** Publishes a foundation binding's tested tree as one commit on its own new ref; replays return the same commit. */
    fun publishDeliveryCandidate(request: GitDeliveryRequest, message: String): Result<String> =
        delivery.publishCandidate(request, message)

    /** The published foundation commit of [message], as bound by the publication's head. */
    fun deliveryCandidateCommit(request: GitDeliveryRequest, message: String): Result<String> =
        delivery.candidateCommit(request, message)

    /** The bound remote's value of the foundation ref, read with the policy's credential lease. */
    fun remoteDeliveryCandidateHead(request: GitDeliveryRequest, message: String): Result<String> =
        delivery.remoteCandidateHead(request, message)

    /** Pushes the published foundation commit create-only with the policy's credential lease. */
    fun pushDeliveryCandidate(request: GitDeliveryRequest, message: String): Result<String> =
        delivery.pushCandidate(request, message)

    /** The exact git command that pushes [binding]'s published foundation commit. */
    fun publicationPushCommand(binding: GitDeliveryBinding): List<String> = delivery.publicationPushCommand(binding)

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
            // -z output separates records with NUL and ends with one, so the trailing empty field
            // is dropped.
            val entries = porcelainZ.split('\u0000').filter { it.isNotEmpty() }
            val paths = linkedSetOf<String>()
            var index = 0
            while (index < entries.size) {
                val entry = entries[index++]
                // A record is "XY path", with two status characters and a space, so anything
                // shorter than four characters holds no path.
                if (entry.length < 4) continue
                // Example: " M src/a.kt" gives "src/a.kt".
                paths += entry.substring(3)
                if (entry[0] == 'R' || entry[0] == 'C' || entry[1] == 'R' || entry[1] == 'C') entries.getOrNull(index++)?.let(paths::add)
            }
            return paths
        }

        /** Lower-case hex SHA-256 of a file's bytes. */
        fun fileSha256(file: File): String = sha256(file.readBytes())

        /**
         * %02x formats a negative Byte as unsigned, so -1 becomes "ff" and each byte is exactly
         * two characters: 64 hex characters in all.
         */
        internal fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A relative path that stays inside [worktree] once resolved (no `..`, no absolute path). */
        internal fun insideWorktree(worktree: File, path: String): Boolean {
            // Checked before resolving, and on both separators, so "a\..\b" is refused on every
            // platform.
            if (path.isBlank() || File(path).isAbsolute || path.split('/', '\\').any { it == ".." }) return false
            // Canonical paths resolve symlinks, so a link inside the worktree that points outside
            // it fails the check.
            val root = worktree.canonicalFile
            // Path.startsWith compares whole components, so "/wt2/x" is not inside "/wt".
            return File(root, path).canonicalFile.toPath().startsWith(root.toPath())
        }
    }
}
