package app.host.session

import app.host.session.GitService.GitDeliveryBinding
import app.host.session.GitService.GitDeliveryFileIdentity
import app.host.session.GitService.GitDeliveryPolicy
import app.host.session.GitService.GitDeliveryRequest
import app.host.session.GitService.Result
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/** The audited steps of a delivery; their names are the `action` a [GitDeliveryPolicy] sees. */
enum class GitDeliveryStep { PREPARE_BRANCH, COMMIT, PUSH_FEATURE_BRANCH, VERIFY }

/**
 * Delivery git work for [GitService]. Every operation first admits the request (a policy, a
 * binding, authority for the step, an allowed unprotected branch, the bound remote, exact
 * HEAD identities) and refuses before touching refs, the index or working files. Commits are
 * built in a private index and land by a compare-and-swap on the branch ref, so concurrent
 * staged and working data of others is never included, reset or lost.
 */
internal class GitDelivery(private val shell: ShellExecutionBoundary, private val policy: GitDeliveryPolicy?) {

    private class Refusal(val code: String, override val message: String) : Exception(message)

    private fun refuse(code: String, message: String): Nothing = throw Refusal(code, message)

    /** Runs [block] for [step] with the admitted binding; refusals are recorded as DENIED, git errors as FAILED. */
    private fun <T> governed(request: GitDeliveryRequest, step: GitDeliveryStep, block: (GitDeliveryBinding) -> T): Result<T> {
        val active = policy ?: return Result.Failure("AUTHORITY_DENIED", "no delivery policy is configured")
        val binding = active.binding(request) ?: return Result.Failure("AUTHORITY_DENIED", "the request is not bound to a delivery")
        return try {
            if (!active.authorised(request, binding, step.name)) refuse("AUTHORITY_DENIED", "${step.name} is not authorised")
            if (request.branch in PROTECTED) refuse("PROTECTED_BRANCH", "${request.branch} is protected")
            if (request.branch != binding.allowedBranch) refuse("AUTHORITY_DENIED", "the binding does not allow ${request.branch}")
            requireSha(request.expectedHead, "expected head")
            Result.Ok(block(binding))
        } catch (refusal: Refusal) {
            active.record(request, step.name, if (refusal.code == "GIT_FAILED") "FAILED" else "DENIED", null)
            Result.Failure(refusal.code, refusal.message)
        }
    }

    private fun reauthorise(request: GitDeliveryRequest, binding: GitDeliveryBinding, step: GitDeliveryStep) {
        if (!checkNotNull(policy).authorised(request, binding, step.name)) refuse("AUTHORITY_DENIED", "${step.name} authority was withdrawn")
    }

    private fun record(request: GitDeliveryRequest, step: GitDeliveryStep, disposition: String, receipt: String? = null) =
        checkNotNull(policy).record(request, step.name, disposition, receipt)

    // ---- preserved handoff of an existing checkout ----

    /**
     * Starts [request]'s branch at [baseSha]. A plain binding switches the checkout (without
     * hooks), carrying only the caller's [ownedDirtyPaths]; an existing branch is reused only when
     * it is already checked out at the base, never reset.
     */
    fun startBranch(request: GitDeliveryRequest, baseSha: String, ownedDirtyPaths: Set<String>): Result<String> =
        governed(request, GitDeliveryStep.PREPARE_BRANCH) { binding ->
            if (binding.handoff != null) return@governed startHandoff(request, binding, baseSha)
            val root = binding.worktree
            requireSha(baseSha, "base")
            requireRemote(root, binding)
            if (baseSha != (binding.sourceBaseSha ?: request.expectedHead)) refuse("STATE_CONFLICT", "the base is not the frozen base")
            if (head(root) != request.expectedHead) refuse("STATE_CONFLICT", "HEAD is not at the expected commit")
            requireCommit(root, baseSha)
            val stray = dirtyPaths(root).firstOrNull { it !in ownedDirtyPaths }
            if (stray != null) refuse("STATE_CONFLICT", "$stray is changed but not owned")
            if (refExists(root, request.branch)) {
                if (currentBranch(root) == request.branch && head(root) == baseSha) return@governed baseSha
                refuse("STATE_CONFLICT", "${request.branch} already exists")
            }
            record(request, GitDeliveryStep.PREPARE_BRANCH, "STARTED")
            reauthorise(request, binding, GitDeliveryStep.PREPARE_BRANCH)
            git(root, "-c", "core.hooksPath=/dev/null", "switch", "--no-guess", "-c", request.branch, baseSha)
            record(request, GitDeliveryStep.PREPARE_BRANCH, "SUCCEEDED", baseSha)
            baseSha
        }

    private fun startHandoff(request: GitDeliveryRequest, binding: GitDeliveryBinding, baseSha: String): String {
            val handoff = checkNotNull(binding.handoff)
            val root = binding.worktree
            requireSha(baseSha, "base")
            if (!HEX64.matches(handoff.authorisationSha256) || !HEX64.matches(handoff.originalIndexSha256)) {
                refuse("VALIDATION", "the handoff authorisation is malformed")
            }
            handoff.protectedFiles.forEach { (path, file) ->
                if (!protectablePath(path)) refuse("VALIDATION", "$path cannot be a protected path")
                val wellFormed = if (file.kind == "MISSING") file.sha256 == null && file.size == null
                else file.kind in MODES && file.sha256 != null && HEX64.matches(file.sha256) && file.size != null
                if (!wellFormed) refuse("VALIDATION", "protected file $path is malformed")
            }
            requireRemote(root, binding)
            if (binding.sourceBaseSha != null && binding.sourceBaseSha != baseSha) refuse("STATE_CONFLICT", "the base is not the frozen base")
            requireCommit(root, baseSha)
            if (refExists(root, request.branch)) refuse("STATE_CONFLICT", "${request.branch} already exists")
            if (currentBranch(root) != handoff.originalBranch || head(root) != handoff.originalHead ||
                request.expectedHead != handoff.originalHead
            ) {
                refuse("STATE_CONFLICT", "the checkout moved since the handoff was frozen")
            }
            if (GitService.fileSha256(indexFile(root)) != handoff.originalIndexSha256) refuse("STATE_CONFLICT", "the shared index changed")
            handoff.protectedFiles.forEach { (path, file) ->
                if (!protectedFileMatches(root.toPath(), path, file)) refuse("STATE_CONFLICT", "protected file $path changed")
            }
            val admitted = handoff.protectedFiles.keys + binding.scopePaths
            val stray = dirtyPaths(root).firstOrNull { it !in admitted }
            if (stray != null) refuse("STATE_CONFLICT", "$stray is changed but not admitted")
            record(request, GitDeliveryStep.PREPARE_BRANCH, "STARTED")
            reauthorise(request, binding, GitDeliveryStep.PREPARE_BRANCH)
            git(root, "update-ref", "refs/heads/${request.branch}", baseSha, ZERO)
            git(root, "symbolic-ref", "HEAD", "refs/heads/${request.branch}")
            record(request, GitDeliveryStep.PREPARE_BRANCH, "SUCCEEDED", baseSha)
            return baseSha
    }

    /**
     * Commits the working bytes of [paths] (owned, regular files) on top of the expected HEAD,
     * refusing when anything else is already staged; unrelated dirty data stays as it was.
     */
    fun commitPaths(request: GitDeliveryRequest, paths: List<String>, message: String): Result<String> =
        governed(request, GitDeliveryStep.COMMIT) { binding ->
            val root = binding.worktree
            requireCheckoutCommits(binding)
            val parent = checkNotNull(request.expectedHead)
            requireAttached(root, request.branch, parent)
            if (paths.isEmpty()) refuse("VALIDATION", "no paths were named")
            paths.forEach { path ->
                if (!GitService.insideWorktree(root, path)) refuse("VALIDATION", "$path is outside the worktree")
                if (binding.scopePaths.none { ScopeClaimService.within(path, it) }) refuse("AUTHORITY_DENIED", "$path is outside the owned scope")
                if (!Files.isRegularFile(root.toPath().resolve(path), LinkOption.NOFOLLOW_LINKS)) refuse("VALIDATION", "$path is not a regular file")
            }
            if (gitOrNull(root, "diff", "--cached", "--quiet") == null) refuse("STATE_CONFLICT", "other changes are already staged")
            val entries = mutableListOf<String>()
            val commit = privateCommit(root, parent, message) { env ->
                paths.forEach { path ->
                    val blob = git(root, env, "hash-object", "-w", "--no-filters", "--", path)
                    val mode = if (Files.isExecutable(root.toPath().resolve(path))) "100755" else "100644"
                    entries += "$mode,$blob,$path"
                    git(root, env, "update-index", "--add", "--cacheinfo", "$mode,$blob,$path")
                }
            }
            land(request, binding, root, parent, commit).also {
                entries.forEach { entry -> git(root, "update-index", "--add", "--cacheinfo", entry) }
            }
        }

    /**
     * Commits exactly the staged entries of [files], which must match their tested blob and mode
     * and be the only staged changes; the tree is frozen before the commit starts, so anything
     * staged later is never included and stays staged.
     */
    fun commitStaged(request: GitDeliveryRequest, files: Map<String, GitDeliveryFileIdentity>, message: String): Result<String> =
        governed(request, GitDeliveryStep.COMMIT) { binding ->
            val root = binding.worktree
            requireCheckoutCommits(binding)
            requireOwnedFiles(root, binding, files)
            val parent = checkNotNull(request.expectedHead)
            requireAttached(root, request.branch, parent)
            val staged = git(root, "diff", "--cached", "--name-only", "-z", parent, trim = false).split('\u0000').filter { it.isNotEmpty() }
            if (staged.toSet() != files.keys) refuse("STATE_CONFLICT", "the staged changes are not exactly the tested files")
            files.forEach { (path, identity) ->
                val entry = git(root, "ls-files", "-s", "--", path).substringBefore('\t').split(' ')
                if (entry.getOrNull(0) != identity.mode || entry.getOrNull(1) != identity.blobSha) {
                    refuse("STATE_CONFLICT", "$path is not staged as tested")
                }
            }
            val commit = privateCommit(root, parent, message) { env ->
                files.forEach { (path, identity) ->
                    git(root, env, "update-index", "--add", "--cacheinfo", "${identity.mode},${identity.blobSha},$path")
                }
            }
            land(request, binding, root, parent, commit)
        }

    /**
     * Pushes the checked-out delivery branch to the bound remote with the policy's own credential
     * lease, create-or-fast-forward only; force pushes, other remotes and ambient credentials are refused.
     */
    fun push(request: GitDeliveryRequest, forcePush: Boolean, requestedRemoteName: String?): Result<String> =
        governed(request, GitDeliveryStep.PUSH_FEATURE_BRANCH) { binding ->
            if (forcePush) refuse("AUTHORITY_DENIED", "force pushes are never allowed")
            if (requestedRemoteName != null && requestedRemoteName != "origin") refuse("REMOTE_DENIED", "only the bound remote may be used")
            requireCheckoutCommits(binding)
            val root = binding.worktree
            requireRemote(root, binding)
            val head = checkNotNull(request.expectedHead)
            requireAttached(root, request.branch, head)
            val credential = checkNotNull(policy).credential(request)
                ?: refuse("AUTHORITY_DENIED", "an owned credential lease is required; ambient credentials are denied")
            record(request, GitDeliveryStep.PUSH_FEATURE_BRANCH, "STARTED")
            reauthorise(request, binding, GitDeliveryStep.PUSH_FEATURE_BRANCH)
            git(
                root, credentialEnvironment(credential), "push", "--atomic", "--no-follow-tags", "--recurse-submodules=no",
                "--", binding.remoteUrl, "$head:refs/heads/${request.branch}",
            )
            record(request, GitDeliveryStep.PUSH_FEATURE_BRANCH, "SUCCEEDED", head)
            head
        }

    /** A foundation binding may only publish its own ref, never commit or push the checkout. */
    private fun requireCheckoutCommits(binding: GitDeliveryBinding) {
        if (binding.publication != null) refuse("AUTHORITY_DENIED", "a foundation binding cannot change the checked-out branch")
    }

    /** The lease reaches git only through this process's environment, never its arguments or config files. */
    private fun credentialEnvironment(credential: GitService.GitDeliveryCredential): Map<String, String> {
        val basic = java.util.Base64.getEncoder().encodeToString("x-access-token:${credential.secret}".toByteArray())
        return mapOf(
            "GIT_CONFIG_COUNT" to "2",
            "GIT_CONFIG_KEY_0" to "credential.helper", "GIT_CONFIG_VALUE_0" to "",
            "GIT_CONFIG_KEY_1" to "http.extraHeader", "GIT_CONFIG_VALUE_1" to "Authorization: Basic $basic",
        )
    }

    /** Commits the working bytes of exactly [files] (which must match their tested identities) on the handed-off branch. */
    fun commitHandoff(request: GitDeliveryRequest, files: Map<String, GitDeliveryFileIdentity>, message: String): Result<String> =
        governed(request, GitDeliveryStep.COMMIT) { binding ->
            binding.handoff ?: refuse("AUTHORITY_DENIED", "the binding carries no handoff")
            val root = binding.worktree
            val parent = checkNotNull(request.expectedHead)
            requireAttached(root, request.branch, parent)
            requireOwnedFiles(root, binding, files)
            files.forEach { (path, identity) ->
                if (git(root, "hash-object", "--no-filters", "--", path) != identity.blobSha) {
                    refuse("STATE_CONFLICT", "$path does not hold its tested bytes")
                }
            }
            val commit = privateCommit(root, parent, message) { env ->
                files.forEach { (path, identity) ->
                    val blob = git(root, env, "hash-object", "-w", "--no-filters", "--", path)
                    if (blob != identity.blobSha) refuse("STATE_CONFLICT", "$path changed while committing")
                    git(root, env, "update-index", "--add", "--cacheinfo", "${identity.mode},$blob,$path")
                }
            }
            land(request, binding, root, parent, commit)
        }

    /** Confirms a handed-off branch holds only owned changes on the frozen base and the shared index is untouched. */
    fun verifyHandoff(request: GitDeliveryRequest): Result<Unit> =
        governed(request, GitDeliveryStep.VERIFY) { binding ->
            val handoff = binding.handoff ?: refuse("AUTHORITY_DENIED", "the binding carries no handoff")
            val root = binding.worktree
            requireAttached(root, request.branch, checkNotNull(request.expectedHead))
            val base = binding.sourceBaseSha ?: refuse("VALIDATION", "the binding has no frozen base")
            if (gitOrNull(root, "merge-base", "--is-ancestor", base, "HEAD") == null) refuse("STATE_CONFLICT", "HEAD is not on the base")
            val changed = git(root, "diff", "--name-only", "-z", base, "HEAD").split('\u0000').filter { it.isNotEmpty() }
            if (changed.any { path -> binding.scopePaths.none { ScopeClaimService.within(path, it) } }) {
                refuse("STATE_CONFLICT", "the branch changes paths it does not own")
            }
            if (GitService.fileSha256(indexFile(root)) != handoff.originalIndexSha256) refuse("STATE_CONFLICT", "the shared index changed")
            record(request, GitDeliveryStep.VERIFY, "SUCCEEDED", request.expectedHead)
        }

    // ---- shared steps ----

    /** Builds a commit on [parent] in a private index that [stage] fills; the shared index is never read or written. */
    private fun privateCommit(root: File, parent: String, message: String, stage: (Map<String, String>) -> Unit): String {
        val scratch = Files.createTempDirectory("colter-delivery-")
        try {
            val env = mapOf("GIT_INDEX_FILE" to scratch.resolve("index").toString())
            git(root, env, "read-tree", parent)
            stage(env)
            val tree = git(root, env, "write-tree")
            return git(root, "commit-tree", tree, "-p", parent, "-m", message)
        } finally {
            scratch.toFile().deleteRecursively()
        }
    }

    /** Rechecks authority, then moves the branch from [parent] to [commit] atomically. */
    private fun land(request: GitDeliveryRequest, binding: GitDeliveryBinding, root: File, parent: String, commit: String): String {
        record(request, GitDeliveryStep.COMMIT, "STARTED")
        reauthorise(request, binding, GitDeliveryStep.COMMIT)
        when (val moved = shell.advanceDeliveryBranch(root, request.branch, parent, commit)) {
            is ShellExecutionBoundary.Result.Failure -> refuse(moved.code, moved.message)
            is ShellExecutionBoundary.Result.Ok -> if (moved.value.exitCode != 0) refuse("STATE_CONFLICT", "${request.branch} moved")
        }
        record(request, GitDeliveryStep.COMMIT, "SUCCEEDED", commit)
        return commit
    }

    private fun requireOwnedFiles(root: File, binding: GitDeliveryBinding, files: Map<String, GitDeliveryFileIdentity>) {
        if (files.isEmpty()) refuse("VALIDATION", "no files were named")
        files.forEach { (path, identity) ->
            if (identity.mode !in MODES) refuse("VALIDATION", "$path has a mode delivery cannot commit")
            if (!HEX40.matches(identity.blobSha)) refuse("VALIDATION", "$path has a malformed blob id")
            if (!GitService.insideWorktree(root, path)) refuse("VALIDATION", "$path is outside the worktree")
            if (binding.scopePaths.none { ScopeClaimService.within(path, it) }) refuse("AUTHORITY_DENIED", "$path is outside the owned scope")
        }
    }

    private fun requireAttached(root: File, branch: String, expectedHead: String) {
        if (currentBranch(root) != branch) refuse("STATE_CONFLICT", "HEAD is not on $branch")
        if (head(root) != expectedHead) refuse("STATE_CONFLICT", "HEAD is not at the expected commit")
    }

    private fun requireRemote(root: File, binding: GitDeliveryBinding) {
        val origin = gitOrNull(root, "remote", "get-url", "origin")
        if (origin != binding.remoteUrl) refuse("REMOTE_DENIED", "origin is not the bound repository")
    }

    private fun requireCommit(root: File, sha: String) {
        if (gitOrNull(root, "cat-file", "-t", sha) != "commit") refuse("VALIDATION", "$sha is not a commit")
    }

    private fun requireSha(sha: String?, what: String) {
        if (sha == null || !HEX40.matches(sha)) refuse("VALIDATION", "the $what must be a full commit id")
    }

    private fun refExists(root: File, branch: String) = gitOrNull(root, "rev-parse", "--verify", "-q", "refs/heads/$branch") != null

    private fun currentBranch(root: File) = gitOrNull(root, "symbolic-ref", "-q", "--short", "HEAD")

    private fun head(root: File) = gitOrNull(root, "rev-parse", "--verify", "-q", "HEAD")

    private fun indexFile(root: File) = File(git(root, "rev-parse", "--path-format=absolute", "--git-path", "index"))

    private fun dirtyPaths(root: File) =
        GitService.dirtyPaths(git(root, "--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all", trim = false))

    /** A protected file matches when no ancestor is a symlink and its bytes (or absence) are as frozen. */
    private fun protectedFileMatches(root: Path, path: String, expected: GitService.GitDeliveryProtectedFile): Boolean {
        var ancestor = root
        val parts = path.split('/')
        for (part in parts.dropLast(1)) {
            ancestor = ancestor.resolve(part)
            if (Files.isSymbolicLink(ancestor)) return false
        }
        val file = root.resolve(path)
        if (expected.kind == "MISSING") return !Files.exists(file, LinkOption.NOFOLLOW_LINKS)
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return false
        return Files.size(file) == expected.size && GitService.fileSha256(file.toFile()) == expected.sha256
    }

    private fun git(root: File, vararg args: String, trim: Boolean = true): String = git(root, emptyMap(), *args, trim = trim)

    private fun git(root: File, env: Map<String, String>, vararg args: String, trim: Boolean = true): String =
        when (val result = shell.runGitWith(env, root, *args)) {
            is ShellExecutionBoundary.Result.Failure -> refuse(result.code, result.message)
            is ShellExecutionBoundary.Result.Ok -> {
                if (result.value.exitCode != 0) refuse("GIT_FAILED", result.value.stderr.orEmpty().trim().ifEmpty { "git ${args.first()} failed" })
                result.value.stdout.orEmpty().let { if (trim) it.trim() else it }
            }
        }

    private fun gitOrNull(root: File, vararg args: String): String? =
        (shell.runGit(root, *args) as? ShellExecutionBoundary.Result.Ok)?.value?.takeIf { it.exitCode == 0 }?.stdout?.trim()

    companion object {
        val PROTECTED = setOf("main", "master")
        val MODES = setOf("100644", "100755")
        val HEX40 = Regex("[0-9a-f]{40}")
        val HEX64 = Regex("[0-9a-f]{64}")
        val ZERO = "0".repeat(40)

        /** Workflows may be protected; other git metadata, `.github` content and `..` paths may not. */
        fun protectablePath(path: String): Boolean {
            val parts = path.split('/')
            if (path.isBlank() || path.startsWith("/") || parts.any { it.isEmpty() || it == "." || it == ".." }) return false
            if (parts.first() == ".git") return false
            return parts.first() != ".github" || (parts.size > 2 && parts[1] == "workflows")
        }
    }
}
