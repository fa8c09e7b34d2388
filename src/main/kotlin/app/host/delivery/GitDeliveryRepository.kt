package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The source repository of a delivery, worked with the real `git`: its head is the base a mission
 * freezes, and each run gets its own worktree on its own delivery branch from that base, so the
 * operator's checkout is never touched. Hooks are disabled for every call.
 */
class GitDeliveryRepository(
    private val configuration: DeliveryConfiguration,
    private val boundary: ColterPathBoundary,
    /** Where a commit or push waits for a human's approval of the exact Git action; without it none is made. */
    private val decisions: HumanDecisionQueue? = null,
) : DeliveryRepositoryPort {
    private val repository: Path = boundary.requireOwned(Path.of(configuration.repositoryPath))

    /**
     * The dirty paths are sorted before hashing, so the same set of changes gives the same hash in
     * any order. A detached HEAD makes symbolic-ref fail, which reads as an empty branch.
     */
    override fun checkoutSnapshot(): Map<String, String> = mapOf(
        "repository" to configuration.repositoryName,
        "repositoryId" to deliveryHash(repository.toString()).take(16),
        "worktreeId" to deliveryHash(repository.toString()).take(16),
        "worktree" to repository.toString(),
        "head" to head(),
        "branch" to runCatching { git(repository, "symbolic-ref", "-q", "--short", "HEAD").trim() }.getOrDefault(""),
        "dirtyPathCatalogueHash" to deliveryHash(dirtyPaths(repository).sorted().joinToString("\n")),
        "indexSha256" to deliveryHash(git(repository, "ls-files", "-s", "-z")),
    )

    /** Runs work in worktrees of their own, so taking the checkout over only confirms that looking at it changed nothing. */
    override fun handoffExistingCheckout(): Map<String, String> {
        // The worktree list and the working bytes are read before the two snapshots and again
        // after them. The back-to-back snapshots must match exactly, or the hand-over is a
        // conflict.
        val worktrees = git(repository, "worktree", "list", "--porcelain")
        val bytes = git(repository, "diff", "--binary", "HEAD")
        val before = checkoutSnapshot()
        val after = checkoutSnapshot()
        if (before != after) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The checkout changed while it was handed over")
        // These two checks are reported as "true" or "false" and are not enforced here.
        return after + mapOf(
            "workingBytesChanged" to (git(repository, "diff", "--binary", "HEAD") != bytes).toString(),
            "additionalWorktreeCreated" to (git(repository, "worktree", "list", "--porcelain") != worktrees).toString(),
        )
    }

    override fun verifyReadOnlyRecovery(run: DeliveryRun) = verifyRecovery(run, recoverableChanges(run, tested = false))

    override fun verifyTestedRecovery(run: DeliveryRun) = verifyRecovery(run, recoverableChanges(run, tested = true))

    override fun restoreTestedSource(run: DeliveryRun, restore: (DeliveryRun) -> Unit) {
        // Verified first, so [restore] never runs over a worktree that moved or holds changes
        // outside the run.
        verifyTestedRecovery(run)
        restore(run)
    }

    /** The run's worktree is on its branch at the frozen base, and nothing but [allowed] is changed there. */
    private fun verifyRecovery(run: DeliveryRun, allowed: Set<String>) {
        val worktree = runWorktree(run)
        val head = git(worktree, "rev-parse", "HEAD").trim()
        if (head != run.mission.sourceBaseSha) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Worktree $worktree moved to $head")
        (dirtyPaths(worktree) - allowed).firstOrNull()?.let {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "$it is changed in $worktree but not by run ${run.id}")
        }
    }

    /** Passes while the run's worktree is on its branch at its base (or its commit) and only its scope is changed. */
    override fun assertStable(run: DeliveryRun) {
        val worktree = runWorktree(run)
        val head = git(worktree, "rev-parse", "HEAD").trim()
        // Once the run has committed, its commit replaces the base as the expected head.
        val expected = run.sourceFinalSha ?: run.mission.sourceBaseSha
        if (head != expected) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Worktree $worktree is at $head, not $expected")
        dirtyPaths(worktree).firstOrNull { path -> run.mission.contract.scopePaths.none { app.host.session.ScopeClaimService.within(path, it) } }?.let {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "$it is changed but not in the scope of ${run.mission.itemId}")
        }
    }

    /**
     * Commits exactly the run's changed files in its worktree, once the independent review approved
     * them, every test passed and a human approved this COMMIT. A replay finds the commit it made.
     */
    override fun commit(run: DeliveryRun): String {
        val worktree = runWorktree(run)
        val mission = run.mission
        val message = "Delivery ${mission.itemId} (${run.id})\n\nSource snapshot ${run.sourceSnapshotSha256}"
        val head = git(worktree, "rev-parse", "HEAD").trim()
        // A replay: a head past the base is accepted only when its parent is the base and its
        // message is this run's. Anything else is a conflict. This comes before the checks below,
        // so a replay never asks a human again.
        if (head != mission.sourceBaseSha) {
            val parent = git(worktree, "rev-parse", "HEAD^").trim()
            if (parent == mission.sourceBaseSha && git(worktree, "log", "-1", "--format=%B").trim() == message.trim()) return head
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "${mission.branch} is not at the frozen base")
        }
        // Local preconditions fail before a human is asked, and the human is asked before anything
        // is staged.
        require(run.changedFiles.isNotEmpty()) { "Run ${run.id} has no change to commit" }
        require(run.independentReviewApproved) { "Run ${run.id} has no independent review approval" }
        require(run.testReceipts.isNotEmpty() && run.testReceipts.all { it.exitCode == 0 }) { "Run ${run.id} has a failing or missing test" }
        requireNotNull(decisions) { "No human decision queue is configured for Git actions" }.requireGitAction(run, "COMMIT")
        // --all with explicit paths also stages deletions of those paths, and nothing outside
        // changedFiles.
        git(worktree, "add", "--all", "--", *run.changedFiles.toTypedArray())
        // The identity is given per call, so no user configuration is needed. .invalid is a
        // reserved top-level domain, so the address can never receive mail.
        val identity = arrayOf("-c", "user.name=${configuration.authority.actorId}", "-c", "user.email=${configuration.authority.actorId}@delivery.invalid")
        // The pathspec limits the commit to changedFiles even if other paths were staged.
        git(worktree, *identity, "commit", "--no-verify", "-q", "-m", message, "--", *run.changedFiles.toTypedArray())
        return git(worktree, "rev-parse", "HEAD").trim()
    }

    /** Pushes the run's commit to its branch on the configured remote, without ambient credentials. */
    override fun push(run: DeliveryRun) {
        val source = requireNotNull(run.sourceFinalSha) { "Run ${run.id} has no commit to push" }
        requireNotNull(decisions) { "No human decision queue is configured for Git actions" }.requireGitAction(run, "PUSH_FEATURE_BRANCH")
        // An empty credential.helper clears the configured helpers, so stored credentials are not
        // used. The refspec pushes the exact commit, and --atomic makes the remote take all refs
        // or none.
        git(runWorktree(run), "-c", "credential.helper=", "push", "--atomic", "--no-follow-tags", "--", configuration.remote, "$source:refs/heads/${run.mission.branch}")
    }

    /** Removes the run's worktree once its work is published; the branch and its commit stay. */
    override fun release(run: DeliveryRun) {
        // An already removed worktree is a no-op, so a repeated release passes. Without --force,
        // git refuses to remove a worktree that still has changes.
        val worktree = boundary.requireOwned(Path.of(run.mission.worktree))
        if (Files.exists(worktree)) git(repository, "worktree", "remove", worktree.toString())
    }

    /** The CI workflow blobs at the run's final source, which must descend from its base. */
    override fun workflowSnapshot(run: DeliveryRun): DeliveryWorkflowSnapshot {
        val source = requireNotNull(run.sourceFinalSha) { "A workflow snapshot needs the final source" }
        val base = run.mission.sourceBaseSha
        // --is-ancestor exits non-zero when base is not an ancestor. Any failure here, a timeout
        // included, becomes this conflict.
        if (runCatching { git(repository, "merge-base", "--is-ancestor", base, source) }.isFailure) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "$source does not descend from $base")
        }
        // Each line reads "<mode> <type> <blob>\t<path>". For example, "100644 blob
        // b1\t.github/workflows/ci.yml" maps ".github/workflows/ci.yml" to "b1", the same path and
        // blob form as the code host's listing.
        val blobs = git(repository, "ls-tree", "-r", source, "--", ".github/workflows").lines().filter { it.isNotBlank() }.associate { line ->
            line.substringAfter('\t') to line.substringBefore('\t').split(' ')[2]
        }
        return DeliveryWorkflowSnapshot(source, base, blobs)
    }

    private fun runWorktree(run: DeliveryRun): Path {
        val worktree = boundary.requireOwned(Path.of(run.mission.worktree))
        if (!Files.exists(worktree)) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Worktree $worktree of run ${run.id} is missing")
        // A detached worktree answers "HEAD", and a failed call gives null; both miss the branch.
        val branch = runCatching { git(worktree, "rev-parse", "--abbrev-ref", "HEAD").trim() }.getOrNull()
        if (branch != run.mission.branch) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Worktree $worktree is not on ${run.mission.branch}")
        return worktree
    }

    /**
     * --no-optional-locks keeps status from rewriting the index. -z leaves paths unquoted.
     * untracked-files=all lists each new file rather than its folder.
     */
    private fun dirtyPaths(directory: Path): Set<String> =
        app.host.session.GitService.dirtyPaths(git(directory, "--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all"))

    override fun head(): String {
        // .git is a folder in a plain checkout and a file in a linked worktree.
        if (!Files.isDirectory(repository.resolve(".git")) && !Files.isRegularFile(repository.resolve(".git"))) {
            throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Delivery repository $repository is not a git checkout")
        }
        // Fails on a repository without any commit, which becomes an internal gate.
        return git(repository, "rev-parse", "--verify", "HEAD^{commit}").trim()
    }

    /**
     * Creates the run's worktree on its branch at the frozen base, or finds the one an earlier
     * attempt created; a branch or worktree that exists at another commit is a conflict.
     */
    override fun prepare(run: DeliveryRun): DeliveryRepositoryBinding {
        val mission = run.mission
        val worktree = boundary.requireOwned(Path.of(mission.worktree))
        // Only used when the worktree is missing: a branch without its worktree is a conflict, not
        // reused.
        val branchExists = runCatching { git(repository, "rev-parse", "--verify", "refs/heads/${mission.branch}") }.getOrNull()?.trim()
        if (Files.exists(worktree)) {
            val current = runCatching { git(worktree, "rev-parse", "--abbrev-ref", "HEAD").trim() }.getOrNull()
            if (current != mission.branch) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Worktree $worktree is not on ${mission.branch}")
        } else {
            if (branchExists != null) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Branch ${mission.branch} already exists outside its worktree")
            Files.createDirectories(worktree.parent)
            git(repository, "worktree", "add", "-b", mission.branch, worktree.toString(), mission.sourceBaseSha)
        }
        val head = git(worktree, "rev-parse", "HEAD").trim()
        // After a commit the head is past the base, so this check applies to uncommitted runs
        // only.
        if (run.sourceFinalSha == null && head != mission.sourceBaseSha) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Worktree $worktree is at $head, not the frozen base ${mission.sourceBaseSha}")
        }
        return DeliveryRepositoryBinding(deliveryHash(repository.toString()).take(16), deliveryHash(worktree.toString()).take(16), emptyList())
    }
}

/** Runs git in [directory] without hooks or prompts and returns its output; a failure or a timeout is a delivery gate. */
internal fun git(directory: Path, vararg arguments: String): String {
    // core.hooksPath=/dev/null disables every hook, and stderr is merged so a failure carries
    // git's own message.
    val process = ProcessBuilder(listOf("git", "-c", "core.hooksPath=/dev/null", "-C", directory.toString()) + arguments)
        .redirectErrorStream(true).also { it.environment()["GIT_TERMINAL_PROMPT"] = "0" }.start()
    // Output is drained while waiting, since reading only after exit could stall git on a full
    // pipe.
    val reader = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        // A timeout is retryable. A non-zero exit is not, and its output is cut to 500 characters.
        throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "git ${arguments.first()} timed out", retryable = true)
    }
    val output = reader.join()
    if (process.exitValue() != 0) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "git ${arguments.first()} failed: ${output.trim().take(500)}")
    return output
}
