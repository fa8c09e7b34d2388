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
enum class GitDeliveryStep { PREPARE_BRANCH, COMMIT, PUSH_FEATURE_BRANCH, VERIFY, READ, PREFLIGHT }

/**
 * Delivery git work for [GitService]. Every operation first admits the request (a policy, a
 * binding, authority for the step, an allowed unprotected branch, the bound remote, exact
 * HEAD identities) and refuses before touching refs, the index or working files. Commits are
 * built in a private index and land by a compare-and-swap on the branch ref, so concurrent
 * staged and working data of others is never included, reset or lost.
 */
internal class GitDelivery(private val shell: ShellExecutionBoundary, private val policy: GitDeliveryPolicy?) {

    /** A refusal; [disposition] overrides the recorded one (a step that already STARTED ends FAILED). */
    private class Refusal(val code: String, override val message: String, val disposition: String?) : Exception(message)

    /**
     * Returns Nothing, so a refusal can stand on the right of ?: and ends the governed block.
     */
    private fun refuse(code: String, message: String, disposition: String? = null): Nothing = throw Refusal(code, message, disposition)

    /** Runs [block] for [step] with the admitted binding; refusals are recorded as DENIED, git errors as FAILED. */
    private fun <T> governed(request: GitDeliveryRequest, step: GitDeliveryStep, block: (GitDeliveryBinding) -> T): Result<T> {
        /**
         * Without a policy or a binding there is nothing to record against, so these failures
         * leave no audit entry.
         */
        val active = policy ?: return Result.Failure("AUTHORITY_DENIED", "no delivery policy is configured")
        val binding = active.binding(request) ?: return Result.Failure("AUTHORITY_DENIED", "the request is not bound to a delivery")
        return try {
            // Admission order is authority, protected branch, allowed branch, then a full expected
            // HEAD id; every step needs that id even when it reads nothing at HEAD.
            if (!active.authorised(request, binding, step.name)) refuse("AUTHORITY_DENIED", "${step.name} is not authorised")
            if (request.branch in PROTECTED) refuse("PROTECTED_BRANCH", "${request.branch} is protected")
            if (request.branch != binding.allowedBranch) refuse("AUTHORITY_DENIED", "the binding does not allow ${request.branch}")
            requireSha(request.expectedHead, "expected head")
            Result.Ok(block(binding))
        } catch (refusal: Refusal) {
            // An explicit disposition wins; otherwise GIT_FAILED is recorded as FAILED and every
            // other refusal as DENIED. Only refusals are caught; any other exception leaves the
            // step without a final entry.
            val disposition = refusal.disposition ?: if (refusal.code == "GIT_FAILED") "FAILED" else "DENIED"
            active.record(request, step.name, disposition, null)
            Result.Failure(refusal.code, refusal.message)
        }
    }

    private fun reauthorise(request: GitDeliveryRequest, binding: GitDeliveryBinding, step: GitDeliveryStep) {
        // Called after STARTED is recorded and right before the mutating git call, so authority
        // withdrawn since admission still stops the step.
        if (!checkNotNull(policy).authorised(request, binding, step.name)) refuse("AUTHORITY_DENIED", "${step.name} authority was withdrawn")
    }

    /**
     * policy is known to be non-null here because only governed blocks reach this.
     */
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
            // The base must be the binding's frozen base, or the expected HEAD when nothing is
            // frozen.
            if (baseSha != (binding.sourceBaseSha ?: request.expectedHead)) refuse("STATE_CONFLICT", "the base is not the frozen base")
            if (head(root) != request.expectedHead) refuse("STATE_CONFLICT", "HEAD is not at the expected commit")
            requireCommit(root, baseSha)
            // Any dirty path the caller does not own refuses, so switching never carries another
            // party's changes onto the new branch.
            val stray = dirtyPaths(root).firstOrNull { it !in ownedDirtyPaths }
            if (stray != null) refuse("STATE_CONFLICT", "$stray is changed but not owned")
            if (refExists(root, request.branch)) {
                // A replay is accepted only when the branch is already checked out at the base; it
                // returns without recording. Any other existing branch is refused, never reset.
                if (currentBranch(root) == request.branch && head(root) == baseSha) return@governed baseSha
                refuse("STATE_CONFLICT", "${request.branch} already exists")
            }
            // STARTED comes before the recheck, so the attempt is audited even when authority has
            // meanwhile been withdrawn.
            record(request, GitDeliveryStep.PREPARE_BRANCH, "STARTED")
            reauthorise(request, binding, GitDeliveryStep.PREPARE_BRANCH)
            // Hooks are disabled, --no-guess keeps switch from building the branch from a
            // remote-tracking name, and -c fails rather than reuse an existing branch.
            git(root, "-c", "core.hooksPath=/dev/null", "switch", "--no-guess", "-c", request.branch, baseSha)
            record(request, GitDeliveryStep.PREPARE_BRANCH, "SUCCEEDED", baseSha)
            baseSha
        }

    private fun startHandoff(request: GitDeliveryRequest, binding: GitDeliveryBinding, baseSha: String): String {
            val handoff = checkNotNull(binding.handoff)
            val root = binding.worktree
            requireSha(baseSha, "base")
            // Both handoff digests must be 64 lowercase hex characters, the form a SHA-256 digest
            // takes.
            if (!HEX64.matches(handoff.authorisationSha256) || !HEX64.matches(handoff.originalIndexSha256)) {
                refuse("VALIDATION", "the handoff authorisation is malformed")
            }
            // Every protected entry is validated before the repository is inspected.
            handoff.protectedFiles.forEach { (path, file) ->
                if (!protectablePath(path)) refuse("VALIDATION", "$path cannot be a protected path")
                // A MISSING file has neither digest nor size; any other needs an allowed mode, a
                // 64-hex digest and a size.
                val wellFormed = if (file.kind == "MISSING") file.sha256 == null && file.size == null
                else file.kind in MODES && file.sha256 != null && HEX64.matches(file.sha256) && file.size != null
                if (!wellFormed) refuse("VALIDATION", "protected file $path is malformed")
            }
            requireRemote(root, binding)
            if (baseSha != (binding.sourceBaseSha ?: request.expectedHead)) refuse("STATE_CONFLICT", "the base is not the frozen base")
            requireCommit(root, baseSha)
            if (refExists(root, request.branch)) refuse("STATE_CONFLICT", "${request.branch} already exists")
            // The checkout must be exactly where it was frozen: same branch, same HEAD, and the
            // request expecting that HEAD.
            if (currentBranch(root) != handoff.originalBranch || head(root) != handoff.originalHead ||
                request.expectedHead != handoff.originalHead
            ) {
                refuse("STATE_CONFLICT", "the checkout moved since the handoff was frozen")
            }
            // Any staging since the freeze changes the index bytes and refuses the handoff.
            if (GitService.fileSha256(indexFile(root)) != handoff.originalIndexSha256) refuse("STATE_CONFLICT", "the shared index changed")
            handoff.protectedFiles.forEach { (path, file) ->
                if (!protectedFileMatches(root.toPath(), path, file)) refuse("STATE_CONFLICT", "protected file $path changed")
            }
            // Dirty paths are allowed only among the protected files and inside the binding's
            // scope.
            val admitted = handoff.protectedFiles.keys + binding.scopePaths
            val stray = dirtyPaths(root).firstOrNull { it !in admitted }
            if (stray != null) refuse("STATE_CONFLICT", "$stray is changed but not admitted")
            record(request, GitDeliveryStep.PREPARE_BRANCH, "STARTED")
            reauthorise(request, binding, GitDeliveryStep.PREPARE_BRANCH)
            // ZERO as the old value makes update-ref create the branch only if it still does not
            // exist, even if it appeared after the check above.
            git(root, "update-ref", "refs/heads/${request.branch}", baseSha, ZERO)
            // Repointing HEAD symbolically leaves the index and working files as they are, which
            // switch would not.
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
            // A foundation binding may publish its own ref but never commit on the checkout.
            requireCheckoutCommits(binding)
            val parent = checkNotNull(request.expectedHead)
            requireAttached(root, request.branch, parent)
            if (paths.isEmpty()) refuse("VALIDATION", "no paths were named")
            paths.forEach { path ->
                if (!GitService.insideWorktree(root, path)) refuse("VALIDATION", "$path is outside the worktree")
                if (binding.scopePaths.none { ScopeClaimService.within(path, it) }) refuse("AUTHORITY_DENIED", "$path is outside the owned scope")
                // NOFOLLOW_LINKS refuses symlinks as well as directories and missing files.
                if (!Files.isRegularFile(root.toPath().resolve(path), LinkOption.NOFOLLOW_LINKS)) refuse("VALIDATION", "$path is not a regular file")
            }
            // diff --cached --quiet exits non-zero when anything is staged; gitOrNull turns that,
            // and any git error, into null and a refusal.
            if (gitOrNull(root, "diff", "--cached", "--quiet") == null) refuse("STATE_CONFLICT", "other changes are already staged")
            val entries = mutableListOf<String>()
            val commit = privateCommit(root, parent, message) { env ->
                paths.forEach { path ->
                    val blob = git(root, env, "hash-object", "-w", "--no-filters", "--", path)
                    // The mode follows the working file's executable bit: 100755 when it is
                    // executable, otherwise 100644.
                    val mode = if (Files.isExecutable(root.toPath().resolve(path))) "100755" else "100644"
                    // Kept so the shared index can take the same entries once the branch has
                    // moved.
                    entries += "$mode,$blob,$path"
                    git(root, env, "update-index", "--add", "--cacheinfo", "$mode,$blob,$path")
                }
            }
            land(request, binding, root, parent, commit).also {
                // Runs only after a successful landing. Without it the shared index would still
                // hold the old blobs and show them as staged reversals of the new commit.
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
            // -z without trimming keeps paths with spaces or newlines intact; the comparison is
            // against the parent, not the working files.
            val staged = git(root, "diff", "--cached", "--name-only", "-z", parent, trim = false).split('\u0000').filter { it.isNotEmpty() }
            // The staged set must equal the tested set exactly: an extra staged path or a missing
            // one both refuse.
            if (staged.toSet() != files.keys) refuse("STATE_CONFLICT", "the staged changes are not exactly the tested files")
            files.forEach { (path, identity) ->
                val entry = git(root, "ls-files", "-s", "--", path).substringBefore('\t').split(' ')
                if (entry.getOrNull(0) != identity.mode || entry.getOrNull(1) != identity.blobSha) {
                    refuse("STATE_CONFLICT", "$path is not staged as tested")
                }
            }
            // The private index is filled from the tested identities, not copied from the shared
            // one, so anything staged after the check is left out and stays staged.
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
            // Only the default name or "origin" is accepted; the push itself goes to the binding's
            // URL, never a name from local config.
            if (requestedRemoteName != null && requestedRemoteName != "origin") refuse("REMOTE_DENIED", "only the bound remote may be used")
            requireCheckoutCommits(binding)
            val root = binding.worktree
            requireRemote(root, binding)
            val head = checkNotNull(request.expectedHead)
            requireAttached(root, request.branch, head)
            // The lease is required; without it the step is refused rather than falling back to
            // stored credentials.
            val credential = checkNotNull(policy).credential(request)
                ?: refuse("AUTHORITY_DENIED", "an owned credential lease is required; ambient credentials are denied")
            record(request, GitDeliveryStep.PUSH_FEATURE_BRANCH, "STARTED")
            reauthorise(request, binding, GitDeliveryStep.PUSH_FEATURE_BRANCH)
            // The refspec pushes the exact expected commit, not whatever HEAD holds by then.
            // Without a force flag the remote accepts only a create or a fast-forward.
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
        // Basic authentication of "x-access-token:<secret>", Base64 encoded.
        val basic = java.util.Base64.getEncoder().encodeToString("x-access-token:${credential.secret}".toByteArray())
        // The GIT_CONFIG_COUNT/KEY/VALUE variables inject configuration for this git process only.
        // The empty credential.helper value clears the configured helpers, so no stored credential
        // is consulted.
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
            // Hashed without -w first, so a file that differs from its tested bytes refuses before
            // any object is written.
            files.forEach { (path, identity) ->
                if (git(root, "hash-object", "--no-filters", "--", path) != identity.blobSha) {
                    refuse("STATE_CONFLICT", "$path does not hold its tested bytes")
                }
            }
            val commit = privateCommit(root, parent, message) { env ->
                files.forEach { (path, identity) ->
                    val blob = git(root, env, "hash-object", "-w", "--no-filters", "--", path)
                    // Hashed again while staging; a file that changed between the two reads
                    // refuses.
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
            // --is-ancestor exits 0 only when the base is an ancestor of HEAD; any other exit
            // refuses.
            if (gitOrNull(root, "merge-base", "--is-ancestor", base, "HEAD") == null) refuse("STATE_CONFLICT", "HEAD is not on the base")
            // Every path changed since the base must lie inside the owned scope.
            val changed = git(root, "diff", "--name-only", "-z", base, "HEAD").split('\u0000').filter { it.isNotEmpty() }
            if (changed.any { path -> binding.scopePaths.none { ScopeClaimService.within(path, it) } }) {
                refuse("STATE_CONFLICT", "the branch changes paths it does not own")
            }
            if (GitService.fileSha256(indexFile(root)) != handoff.originalIndexSha256) refuse("STATE_CONFLICT", "the shared index changed")
            record(request, GitDeliveryStep.VERIFY, "SUCCEEDED", request.expectedHead)
        }

    // ---- canonical main ----

    /**
     * Makes sure the frozen canonical main [expectedMainSha] is present as a commit, without
     * touching refs, FETCH_HEAD, the index or working files. A locally present commit is reused;
     * a missing one, or an [explicitRefresh], is fetched only with the policy's credential lease.
     * Success is declared only after authority and the repository's refs and index are rechecked.
     */
    fun fetchCanonicalMain(request: GitDeliveryRequest, expectedMainSha: String, explicitRefresh: Boolean): Result<String> =
        governed(request, GitDeliveryStep.READ) { binding ->
            val root = binding.worktree
            requireSha(expectedMainSha, "canonical main")
            requireRemote(root, binding)
            if (binding.sourceBaseSha != expectedMainSha) refuse("STATE_CONFLICT", "the canonical main is not the frozen base")
            requireAttached(root, request.branch, checkNotNull(request.expectedHead))
            // Null when the object is absent locally, and also when git fails.
            val type = gitOrNull(root, "cat-file", "-t", expectedMainSha)
            if (type != null && type != "commit") refuse("VALIDATION", "$expectedMainSha is not a commit")
            // Taken before STARTED, so any change to refs, HEAD or the index during the fetch is
            // caught below.
            val before = observedState(root)
            record(request, GitDeliveryStep.READ, "STARTED")
            if (type == null || explicitRefresh) {
                val credential = checkNotNull(policy).credential(request)
                    ?: refuse("AUTHORITY_DENIED", "an owned credential lease is required; ambient fetch credentials are denied", "FAILED")
                reauthorise(request, binding, GitDeliveryStep.READ)
                // Fetching a bare id without a destination writes no ref, --no-write-fetch-head
                // keeps FETCH_HEAD, and the file transport is refused.
                git(
                    root, credentialEnvironment(credential), "-c", "protocol.file.allow=never", "fetch", "--no-write-fetch-head",
                    "--no-tags", "--recurse-submodules=no", "--", binding.remoteUrl, expectedMainSha,
                )
                if (gitOrNull(root, "cat-file", "-t", expectedMainSha) != "commit") {
                    refuse("STATE_CONFLICT", "the remote did not provide $expectedMainSha as a commit", "FAILED")
                }
            }
            // Authority is rechecked after the fetch, before success is declared.
            reauthorise(request, binding, GitDeliveryStep.READ)
            requireUnchanged(root, before)
            record(request, GitDeliveryStep.READ, "SUCCEEDED", expectedMainSha)
            expectedMainSha
        }

    // ---- separately published foundation ----

    /**
     * Publishes the binding's foundation tree as one commit on the frozen base, on its own new
     * ref; HEAD, the index, working files and FETCH_HEAD stay as they are. A replay with the same
     * message finds the commit it made and returns it; any other existing ref is never overwritten.
     */
    fun publishCandidate(request: GitDeliveryRequest, message: String): Result<String> =
        governed(request, GitDeliveryStep.COMMIT) { binding ->
            val root = binding.worktree
            if (message.isBlank()) refuse("VALIDATION", "a commit message is required")
            // The snapshot precedes verification, so anything that moves while the publication is
            // checked is also caught.
            val before = observedState(root)
            val (publication, base) = verifiedPublication(request, binding)
            val ref = "refs/heads/${publication.branch}"
            val current = gitOrNull(root, "rev-parse", "--verify", "-q", ref)
            // A ref already holding this operation's exact commit is a replay and succeeds without
            // writing.
            if (current != null && isCandidate(root, current, base, publication.tree, message)) {
                record(request, GitDeliveryStep.COMMIT, "SUCCEEDED", current)
                return@governed current
            }
            // Only creating the ref is allowed: an existing ref, or a publication expecting a
            // prior head, refuses.
            if (current != null || publication.expectedHead != null) refuse("STATE_CONFLICT", "$ref exists or moved; it is never overwritten")
            record(request, GitDeliveryStep.PREFLIGHT, "SUCCEEDED")
            // commit-tree writes only an object; no ref moves until update-ref below.
            val commit = git(root, "commit-tree", publication.tree, "-p", base, "-m", message)
            record(request, GitDeliveryStep.COMMIT, "STARTED")
            reauthorise(request, binding, GitDeliveryStep.COMMIT)
            requireUnchanged(root, before)
            // ZERO as the old value creates the ref only if it still does not exist; null means it
            // appeared since the check.
            if (gitOrNull(root, "update-ref", "-m", "delivery: publish ${publication.branch}", ref, commit, ZERO) == null) {
                refuse("STATE_CONFLICT", "$ref appeared while publishing", "FAILED")
            }
            record(request, GitDeliveryStep.COMMIT, "SUCCEEDED", commit)
            commit
        }

    /** The published foundation commit, once it is bound as the publication's head and is exactly this operation. */
    fun candidateCommit(request: GitDeliveryRequest, message: String): Result<String> =
        governed(request, GitDeliveryStep.VERIFY) { binding ->
            observedCandidate(request, binding, message).also { record(request, GitDeliveryStep.VERIFY, "SUCCEEDED", it) }
        }

    /** The remote's value of the foundation ref (ZERO when absent), read with the policy's credential lease. */
    fun remoteCandidateHead(request: GitDeliveryRequest, message: String): Result<String> =
        governed(request, GitDeliveryStep.READ) { binding ->
            observedCandidate(request, binding, message)
            // Non-null here because observedCandidate has already verified the publication.
            val publication = checkNotNull(binding.publication)
            val credential = checkNotNull(policy).credential(request)
                ?: refuse("AUTHORITY_DENIED", "an owned credential lease is required; ambient credentials are denied")
            record(request, GitDeliveryStep.READ, "STARTED")
            reauthorise(request, binding, GitDeliveryStep.READ)
            val listed = git(
                binding.worktree, credentialEnvironment(credential), "-c", "protocol.file.allow=never",
                "ls-remote", "--", binding.remoteUrl, "refs/heads/${publication.branch}",
            )
            // ls-remote prints "<id><TAB><ref>"; no line means the remote has no such ref,
            // reported as ZERO.
            val remote = listed.lineSequence().firstOrNull { it.isNotBlank() }?.substringBefore('\t') ?: ZERO
            record(request, GitDeliveryStep.READ, "SUCCEEDED", remote)
            remote
        }

    /**
     * Pushes the published foundation commit create-only to the bound remote with the policy's
     * credential lease; authority and the local refs and index are rechecked after STARTED.
     */
    fun pushCandidate(request: GitDeliveryRequest, message: String): Result<String> =
        governed(request, GitDeliveryStep.PUSH_FEATURE_BRANCH) { binding ->
            val root = binding.worktree
            val before = observedState(root)
            val head = observedCandidate(request, binding, message)
            val credential = checkNotNull(policy).credential(request)
                ?: refuse("AUTHORITY_DENIED", "an owned credential lease is required; ambient credentials are denied")
            record(request, GitDeliveryStep.PUSH_FEATURE_BRANCH, "STARTED")
            reauthorise(request, binding, GitDeliveryStep.PUSH_FEATURE_BRANCH)
            requireUnchanged(root, before)
            // Runs the exact command of publicationPushCommand; the lease reaches git only through
            // the environment.
            when (val pushed = shell.run(root, publicationPushCommand(binding), credentialEnvironment(credential))) {
                is ShellExecutionBoundary.Result.Failure -> refuse(pushed.code, pushed.message, "FAILED")
                is ShellExecutionBoundary.Result.Ok -> if (pushed.value.exitCode != 0) {
                    refuse("GIT_FAILED", pushed.value.stderr.orEmpty().trim().ifEmpty { "the push was rejected" })
                }
            }
            record(request, GitDeliveryStep.PUSH_FEATURE_BRANCH, "SUCCEEDED", head)
            head
        }

    /**
     * The exact push of a published foundation: only its commit to its own new remote ref (the
     * lease against ZERO makes it create-only), atomic, without tags, submodules, hooks or the
     * file protocol. Credentials are never part of the command.
     */
    fun publicationPushCommand(binding: GitDeliveryBinding): List<String> {
        val publication = requireNotNull(binding.publication) { "the binding carries no foundation publication" }
        // Only a publication that already has a committed head can be pushed.
        val head = requireNotNull(publication.headSha) { "the publication has no committed identity" }
        val ref = "refs/heads/${publication.branch}"
        // --force-with-lease=ref:ZERO expects the remote ref to be absent, so the push can only
        // create it.
        return listOf(
            "git", "-c", "protocol.file.allow=never", "-c", "core.hooksPath=/dev/null", "push", "--atomic", "--no-follow-tags",
            "--recurse-submodules=no", "--force-with-lease=$ref:$ZERO", "--", binding.remoteUrl, "$head:$ref",
        )
    }

    /**
     * Admits the binding's publication: its own unprotected ref (never the checkout's branch), a
     * real tree whose difference from the frozen base is exactly the tested, owned files with
     * their tested blobs and modes, while the checkout stays at the expected HEAD.
     */
    private fun verifiedPublication(request: GitDeliveryRequest, binding: GitDeliveryBinding): Pair<GitService.GitDeliveryPublication, String> {
        val publication = binding.publication ?: refuse("AUTHORITY_DENIED", "the binding carries no foundation publication")
        val root = binding.worktree
        val branch = publication.branch
        if (branch in PROTECTED) refuse("PROTECTED_BRANCH", "$branch is protected")
        // The foundation ref must differ from the requested branch, the allowed branch and
        // whatever is checked out now.
        if (branch == request.branch || branch == binding.allowedBranch || branch == currentBranch(root)) {
            refuse("AUTHORITY_DENIED", "a foundation ref cannot be the checked-out branch")
        }
        // check-ref-format exits non-zero for names git would not accept under refs/heads.
        if (gitOrNull(root, "check-ref-format", "refs/heads/$branch") == null) refuse("VALIDATION", "$branch is not a valid branch name")
        requireRemote(root, binding)
        requireAttached(root, request.branch, checkNotNull(request.expectedHead))
        val base = binding.sourceBaseSha ?: refuse("VALIDATION", "the binding has no frozen base")
        requireCommit(root, base)
        if (gitOrNull(root, "cat-file", "-t", publication.tree) != "tree") refuse("VALIDATION", "${publication.tree} is not a tree")
        requireOwnedFiles(root, binding, publication.files)
        publication.files.forEach { (path, identity) ->
            val entry = git(root, "ls-tree", "-z", publication.tree, "--", path, trim = false).substringBefore('\t')
            if (entry != "${identity.mode} blob ${identity.blobSha}") refuse("STATE_CONFLICT", "$path is not in the tree as tested")
        }
        // The set of changed files between base and tree must equal the tested files, no more and
        // no fewer.
        val changed = git(root, "diff-tree", "-r", "--name-only", "-z", base, publication.tree, trim = false)
            .split('\u0000').filter { it.isNotEmpty() }.toSet()
        if (changed != publication.files.keys) refuse("STATE_CONFLICT", "the tree does not change exactly the tested files")
        return publication to base
    }

    /** The publication's bound head, which must be what its ref holds and exactly this operation's commit. */
    private fun observedCandidate(request: GitDeliveryRequest, binding: GitDeliveryBinding, message: String): String {
        val (publication, base) = verifiedPublication(request, binding)
        val head = publication.headSha ?: refuse("VALIDATION", "the publication has no committed identity yet")
        requireSha(head, "published head")
        val root = binding.worktree
        // The local ref must hold exactly the bound head.
        if (gitOrNull(root, "rev-parse", "--verify", "-q", "refs/heads/${publication.branch}") != head) {
            refuse("STATE_CONFLICT", "${publication.branch} is not at the published commit")
        }
        if (!isCandidate(root, head, base, publication.tree, message)) refuse("STATE_CONFLICT", "the published commit is not this operation")
        return head
    }

    /** True when [commit] has exactly [base] as parent, [tree] as tree and [message] as message. */
    private fun isCandidate(root: File, commit: String, base: String, tree: String, message: String): Boolean {
        val raw = gitOrNull(root, "cat-file", "commit", commit, trim = false) ?: return false
        // The headers end at the first blank line, and the tree header comes first.
        val headers = raw.substringBefore("\n\n").lines()
        val parents = headers.filter { it.startsWith("parent ") }.map { it.removePrefix("parent ") }
        val body = raw.substringAfter("\n\n", "")
        // Exactly one parent, the base; a root or merge commit fails. The body must be the message
        // with trailing newlines trimmed plus one newline: "Add x\n\n" must appear as "Add x\n".
        return parents == listOf(base) && headers.first() == "tree $tree" && body == message.trimEnd('\n') + "\n"
    }

    /** Refs, HEAD and the shared index bytes as one value, so a change by anyone during a step is noticed. */
    private fun observedState(root: File): String {
        // Every ref with its object, the shared index's digest (null when there is no index file),
        // the current branch and HEAD.
        val refs = git(root, "for-each-ref", "--format=%(refname) %(objectname)", trim = false)
        val index = indexFile(root).takeIf { it.isFile }?.let(GitService::fileSha256)
        return "$refs\n${currentBranch(root)} ${head(root)} $index"
    }

    private fun requireUnchanged(root: File, before: String) {
        // A change during the step is recorded as FAILED, since STARTED precedes every call.
        if (observedState(root) != before) refuse("STATE_CONFLICT", "refs or the index changed while the step ran", "FAILED")
    }

    // ---- shared steps ----

    /** Builds a commit on [parent] in a private index that [stage] fills; the shared index is never read or written. */
    private fun privateCommit(root: File, parent: String, message: String, stage: (Map<String, String>) -> Unit): String {
        // One scratch directory per commit, removed in finally even when a step refuses.
        val scratch = Files.createTempDirectory("colter-delivery-")
        try {
            // GIT_INDEX_FILE points git at the scratch index instead of the shared one.
            val env = mapOf("GIT_INDEX_FILE" to scratch.resolve("index").toString())
            // Seeding the scratch index with the parent tree keeps every unnamed path exactly as
            // in the parent.
            git(root, env, "read-tree", parent)
            stage(env)
            val tree = git(root, env, "write-tree")
            // Runs without the scratch environment; commit-tree reads no index.
            return git(root, "commit-tree", tree, "-p", parent, "-m", message)
        } finally {
            scratch.toFile().deleteRecursively()
        }
    }

    /** Rechecks authority, then moves the branch from [parent] to [commit] atomically. */
    private fun land(request: GitDeliveryRequest, binding: GitDeliveryBinding, root: File, parent: String, commit: String): String {
        record(request, GitDeliveryStep.COMMIT, "STARTED")
        reauthorise(request, binding, GitDeliveryStep.COMMIT)
        // Moves the branch only while it still points at the parent; a non-zero exit means someone
        // else moved it first.
        when (val moved = shell.advanceDeliveryBranch(root, request.branch, parent, commit)) {
            is ShellExecutionBoundary.Result.Failure -> refuse(moved.code, moved.message)
            is ShellExecutionBoundary.Result.Ok -> if (moved.value.exitCode != 0) refuse("STATE_CONFLICT", "${request.branch} moved")
        }
        record(request, GitDeliveryStep.COMMIT, "SUCCEEDED", commit)
        return commit
    }

    private fun requireOwnedFiles(root: File, binding: GitDeliveryBinding, files: Map<String, GitDeliveryFileIdentity>) {
        // An empty map refuses, so no commit or publication is made from nothing.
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
        // Only full 40-character lowercase hex ids pass; abbreviated or uppercase ids refuse.
        if (sha == null || !HEX40.matches(sha)) refuse("VALIDATION", "the $what must be a full commit id")
    }

    /**
     * Refs are checked under refs/heads only, so a tag or remote ref of the same name is not
     * counted.
     */
    private fun refExists(root: File, branch: String) = gitOrNull(root, "rev-parse", "--verify", "-q", "refs/heads/$branch") != null

    /**
     * Null when HEAD is detached, which then fails every branch comparison.
     */
    private fun currentBranch(root: File) = gitOrNull(root, "symbolic-ref", "-q", "--short", "HEAD")

    private fun head(root: File) = gitOrNull(root, "rev-parse", "--verify", "-q", "HEAD")

    /**
     * --git-path resolves the index of this worktree, including a linked worktree's own index.
     */
    private fun indexFile(root: File) = File(git(root, "rev-parse", "--path-format=absolute", "--git-path", "index"))

    /**
     * --no-optional-locks keeps status from refreshing and rewriting the index, which would change
     * the digests compared elsewhere.
     */
    private fun dirtyPaths(root: File) =
        GitService.dirtyPaths(git(root, "--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all", trim = false))

    /** A protected file matches when no ancestor is a symlink and its bytes (or absence) are as frozen. */
    private fun protectedFileMatches(root: Path, path: String, expected: GitService.GitDeliveryProtectedFile): Boolean {
        var ancestor = root
        val parts = path.split('/')
        // Every ancestor directory is checked, so a symlinked directory cannot redirect a
        // protected path.
        for (part in parts.dropLast(1)) {
            ancestor = ancestor.resolve(part)
            if (Files.isSymbolicLink(ancestor)) return false
        }
        val file = root.resolve(path)
        // A MISSING file matches only when nothing exists there, not even a dangling symlink.
        if (expected.kind == "MISSING") return !Files.exists(file, LinkOption.NOFOLLOW_LINKS)
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return false
        // The size is compared first, so a file of another size is never hashed.
        return Files.size(file) == expected.size && GitService.fileSha256(file.toFile()) == expected.sha256
    }

    private fun git(root: File, vararg args: String, trim: Boolean = true): String = git(root, emptyMap(), *args, trim = trim)

    private fun git(root: File, env: Map<String, String>, vararg args: String, trim: Boolean = true): String =
        when (val result = shell.runGitWith(env, root, *args)) {
            is ShellExecutionBoundary.Result.Failure -> refuse(result.code, result.message)
            is ShellExecutionBoundary.Result.Ok -> {
                // Any non-zero exit becomes a GIT_FAILED refusal, carrying stderr or, when that is
                // empty, the failed subcommand's name.
                if (result.value.exitCode != 0) refuse("GIT_FAILED", result.value.stderr.orEmpty().trim().ifEmpty { "git ${args.first()} failed" })
                result.value.stdout.orEmpty().let { if (trim) it.trim() else it }
            }
        }

    /**
     * A failure and a non-zero exit both become null, so "absent" and "git failed" look the same
     * to callers.
     */
    private fun gitOrNull(root: File, vararg args: String, trim: Boolean = true): String? =
        (shell.runGit(root, *args) as? ShellExecutionBoundary.Result.Ok)?.value?.takeIf { it.exitCode == 0 }?.stdout
            ?.let { if (trim) it.trim() else it }

    companion object {
        val PROTECTED = setOf("main", "master")
        val MODES = setOf("100644", "100755")
        val HEX40 = Regex("[0-9a-f]{40}")
        val HEX64 = Regex("[0-9a-f]{64}")
        /**
         * Forty zeros: the old value git treats as "no object" in update-ref and in a push lease.
         */
        val ZERO = "0".repeat(40)

        /** Workflows may be protected; other git metadata, `.github` content and `..` paths may not. */
        fun protectablePath(path: String): Boolean {
            val parts = path.split('/')
            // Absolute paths and empty, "." or ".." segments refuse; "a//b" fails on its empty
            // segment.
            if (path.isBlank() || path.startsWith("/") || parts.any { it.isEmpty() || it == "." || it == ".." }) return false
            if (parts.first() == ".git") return false
            // Under .github only a file below workflows is allowed: ".github/workflows/ci.yml"
            // passes, ".github/workflows" and ".github/CODEOWNERS" do not.
            return parts.first() != ".github" || (parts.size > 2 && parts[1] == "workflows")
        }
    }
}
