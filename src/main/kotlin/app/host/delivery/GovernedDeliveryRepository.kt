package app.host.delivery

import app.host.HostRuntime
import app.host.persistence.WorktreeRepository
import app.host.session.ApprovalService
import app.host.session.GitService
import app.host.session.ScopeClaimService
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.ScopeClaimStatusDto
import app.shared.contracts.http.WorktreeRetentionDto
import java.nio.file.Path

/**
 * The delivery repository worked in place: the configured checkout itself is registered as a host
 * worktree, a run's item scope is held there by host scope claims, and the checkout moves to the
 * run's branch at the frozen canonical base only when nothing but the configured preserved paths
 * is dirty. A commit needs the human approval of the exact Git action and is built from the staged
 * bytes of the tested source snapshot through the host's delivery Git boundary, so later working
 * hunks and others' dirty files stay as they are; a replay after a crash finds the commit it made.
 */
class GovernedDeliveryRepository(
    private val configuration: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val worktrees: WorktreeRepository = HostRuntime.worktreeRepository,
    private val claims: ScopeClaimService = HostRuntime.scopeClaimService,
    approvals: ApprovalService = HostRuntime.approvalService,
    private val shell: ShellExecutionBoundary = HostRuntime.shellBoundary,
) : DeliveryRepositoryPort {
    /**
     * The path is made absolute and normalized because both host ids below are hashed from its
     * text, so two spellings of the same checkout must give the same string.
     */
    private val repository: Path = Path.of(configuration.repositoryPath).toAbsolutePath().normalize()
    /**
     * This queue only checks decisions already given for delivery; a human answer through it
     * fails, so approvals must come from elsewhere.
     */
    private val decisions = HumanDecisionQueue(store, approvals, configuration.authority) {
        error("Delivery decisions are answered through /api/approvals")
    }
    /**
     * Derived only from the normalized path, so the same checkout always gets the same worktree id
     * across restarts, and register() finds the row it made before.
     */
    private val worktreeId = "delivery-worktree-" + deliveryHash(repository.toString()).take(16)
    private val repositoryId: String by lazy {
        HostRuntime.repositoryRegistryRepository.register(
            "delivery-repository-" + deliveryHash(repository.toString()).take(16), repository.toString(), repository.fileName.toString(),
        )
    }

    override fun head(): String = git("rev-parse", "--verify", "HEAD^{commit}")

    /**
     * Registers the checkout, refuses any dirty path that is not preserved, holds the item scope and
     * moves the checkout to the run's branch at its base. A checkout already on the branch whose
     * registered identity is stale is repaired only for a run whose persisted claims are all held.
     */
    override fun prepare(run: DeliveryRun): DeliveryRepositoryBinding {
        val mission = run.mission
        require(mission.contract in (configuration.authorizedWorkspaces ?: configuration.contracts)) {
            "The contract of ${mission.itemId} is not authorised for this repository"
        }
        register()
        val stored = storedRun(run).copy(worktreeId = worktreeId)
        store.saveRun(stored)
        requireOnlyPreservedDirty()
        val held = heldClaims(run)
        // Held claims are reused only when they are exactly the run's persisted ones. Otherwise
        // claims on the contract's scope paths are acquired, all or none.
        val claimIds = if (held.isNotEmpty() && held == run.claimIds) held else acquire(run, mission.contract.scopePaths)
        try {
            val branch = currentBranch()
            val headNow = head()
            val registered = checkNotNull(worktrees.find(worktreeId))
            val metadataCurrent = registered.branch == branch && worktrees.currentHead(worktreeId) == headNow
            if (branch == mission.branch) {
                // With no commit recorded yet the branch must still sit at the frozen base. After
                // a commit, HEAD may legitimately be one past it.
                if (run.sourceFinalSha == null && headNow != mission.sourceBaseSha) {
                    throw DeliveryGate(DeliveryState.STATE_CONFLICT, "${mission.branch} is at $headNow, not the frozen base ${mission.sourceBaseSha}")
                }
                if (!metadataCurrent) {
                    // The stale identity is rewritten only when this run provably owns the
                    // checkout through every persisted claim.
                    if (held.isEmpty() || held != run.claimIds) {
                        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The registered checkout identity is stale and the run holds no persisted claims")
                    }
                    worktrees.recordIdentity(worktreeId, mission.branch, headNow, mission.sourceBaseSha)
                }
            } else {
                if (!metadataCurrent) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The registered checkout identity does not match the checkout")
                // An existing branch is reported as a state conflict, so the run is never rebased
                // onto someone's branch.
                if (gitOrNull("rev-parse", "--verify", "-q", "refs/heads/${mission.branch}") != null) {
                    throw DeliveryGate(DeliveryState.STATE_CONFLICT, "${mission.branch} already exists")
                }
                requireCommitPresent(mission.sourceBaseSha)
                // Hooks are disabled so no repository script runs during the switch. --no-guess
                // stops git from creating the branch from a remote-tracking one.
                git("-c", "core.hooksPath=/dev/null", "switch", "--no-guess", "-c", mission.branch, mission.sourceBaseSha)
                worktrees.recordIdentity(worktreeId, mission.branch, mission.sourceBaseSha, mission.sourceBaseSha)
            }
        } catch (failure: RuntimeException) {
            // Only claims acquired in this call are released; claims the run already held stay
            // with it.
            if (claimIds != held) release(claimIds, run.id)
            throw failure
        }
        // Claims are persisted only after the checkout is on the branch, so a failed prepare
        // leaves no claim ids in the store.
        store.saveRun(storedRun(run).copy(worktreeId = worktreeId, claimIds = claimIds))
        return DeliveryRepositoryBinding(repositoryId, worktreeId, claimIds)
    }

    /**
     * Makes sure the frozen canonical main [expectedMainSha] is present as a commit. It reads only:
     * a registered checkout identity that no longer matches the checkout is refused, never repaired,
     * and a missing commit is not fetched without an owned credential lease.
     */
    fun fetchCanonicalMain(expectedMainSha: String): String {
        val registered = worktrees.find(worktreeId) ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The checkout is not registered")
        if (registered.branch != currentBranch() || worktrees.currentHead(worktreeId) != head()) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The registered checkout identity is stale")
        }
        requireCommitPresent(expectedMainSha)
        return expectedMainSha
    }

    /** Passes while the checkout is on [run]'s branch as registered, its claims are held and nothing unowned is dirty. */
    override fun assertStable(run: DeliveryRun) {
        val stored = storedRun(run)
        if (currentBranch() != run.mission.branch) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The checkout left ${run.mission.branch}")
        val registered = worktrees.find(worktreeId)
        if (registered?.branch != run.mission.branch || worktrees.currentHead(worktreeId) != head()) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The registered checkout identity is stale")
        }
        if (stored.claimIds.isEmpty() || heldClaims(stored) != stored.claimIds) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The run no longer holds its scope claims")
        }
        val owned = preserved() + run.mission.contract.scopePaths
        dirtyPaths().firstOrNull { path -> owned.none { ScopeClaimService.within(path, it) } }?.let {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "$it is changed but not owned")
        }
    }

    /** Releases the scope claims [run] persisted. */
    override fun release(run: DeliveryRun) = release(storedRun(run).claimIds.ifEmpty { run.claimIds }, run.id)

    /**
     * Commits [run]'s tested snapshot after the exact Git action was approved for it. The snapshot's
     * files must be staged as tested; the commit is built in a private index and lands by a
     * compare-and-swap of the branch. A replay returns the commit already made for the same snapshot
     * and message. The run persists only the claims the commit holds.
     */
    override fun commit(run: DeliveryRun): String {
        require(run.mutable) { "Run ${run.id} may not change its repository" }
        require("COMMIT" in (configuration.authority.requestedActions ?: configuration.authority.actions)) { "COMMIT was not requested" }
        val snapshotHash = requireNotNull(run.sourceSnapshotSha256) { "A commit needs a tested source snapshot" }
        decisions.requireGitAction(run, "COMMIT")
        val snapshot = deliveryJson.decodeFromString(
            DeliverySourceSnapshot.serializer(), store.readArtifact("Runs/${run.id}/source-snapshot-$snapshotHash.json"),
        )
        // Both the content hash and the exact file set must match, so a snapshot covering more or
        // fewer files than the run changed is refused.
        require(snapshot.hash() == snapshotHash && snapshot.files.keys == run.changedFiles.toSet()) { "The stored snapshot is not the tested one" }
        val mission = run.mission
        val message = "Delivery ${mission.itemId} (${run.id})\n\nSource snapshot $snapshotHash"
        val stored = storedRun(run)
        val held = heldClaims(stored)
        // When nothing is held, claims are taken on the changed files rather than the contract's
        // scope paths.
        val claimIds = held.ifEmpty { acquire(run, run.changedFiles) }
        val commit = try {
            // The replay check comes before the base check: after a successful commit HEAD is past
            // the base, and the base check would otherwise reject the replay.
            existingCommit(mission, snapshot, message)?.let { found ->
                store.saveRun(storedRun(run).copy(claimIds = claimIds))
                return found
            }
            // expectedHead below is the base. The branch moves only if it is still at the base,
            // which is the compare-and-swap.
            if (currentBranch() != mission.branch || head() != mission.sourceBaseSha) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "${mission.branch} is not at the frozen base")
            }
            val files = snapshot.files.mapValues { (path, file) ->
                GitService.GitDeliveryFileIdentity(
                    requireNotNull(file.gitBlobId) { "$path is missing from the snapshot" }, requireNotNull(file.gitMode),
                )
            }
            val request = GitService.GitDeliveryRequest(
                repositoryId = repositoryId, worktreeId = worktreeId, missionId = mission.id, tenantId = configuration.authority.tenantId,
                actorId = configuration.authority.actorId, branch = mission.branch, expectedHead = mission.sourceBaseSha,
            )
            when (val result = GitService(shell, HostRuntime.broadcaster, policy(run)).deliveryCommitStaged(request, files, message)) {
                is GitService.Result.Ok -> result.value
                is GitService.Result.Failure -> throw DeliveryGate(DeliveryState.STATE_CONFLICT, "${result.code}: ${result.message}")
            }
        } catch (failure: RuntimeException) {
            if (claimIds != held) release(claimIds, run.id)
            throw failure
        }
        // The new commit is recorded as the registered head, so assertStable's HEAD comparison
        // keeps passing after the commit.
        worktrees.recordIdentity(worktreeId, mission.branch, commit, mission.sourceBaseSha)
        store.saveRun(storedRun(run).copy(claimIds = claimIds))
        return commit
    }

    /**
     * Pushes [run]'s commit to its branch after a human approved exactly this push, through the
     * host's delivery Git boundary, which uses only a credential lease this repository owns.
     */
    override fun push(run: DeliveryRun) {
        val source = requireNotNull(run.sourceFinalSha) { "Run ${run.id} has no commit to push" }
        decisions.requireGitAction(run, "PUSH_FEATURE_BRANCH")
        val request = GitService.GitDeliveryRequest(
            repositoryId = repositoryId, worktreeId = worktreeId, missionId = run.mission.id, tenantId = configuration.authority.tenantId,
            actorId = configuration.authority.actorId, branch = run.mission.branch, expectedHead = source,
        )
        val result = GitService(shell, HostRuntime.broadcaster, policy(run)).push(request)
        // A push failure is external (remote, credentials), unlike a commit failure, which is a
        // state conflict.
        if (result is GitService.Result.Failure) throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "${result.code}: ${result.message}")
    }

    /**
     * Dirty paths are sorted before hashing, so the catalogue hash does not depend on the order
     * status lists them. Untrimmed output keeps the NUL-separated index listing byte-exact.
     */
    override fun checkoutSnapshot(): Map<String, String> = mapOf(
        "repository" to configuration.repositoryName,
        "repositoryId" to repositoryId,
        "worktreeId" to worktreeId,
        "worktree" to repository.toString(),
        "head" to head(),
        "branch" to currentBranch().orEmpty(),
        "dirtyPathCatalogueHash" to deliveryHash(dirtyPaths().sorted().joinToString("\n")),
        "indexSha256" to deliveryHash(git("ls-files", "-s", "-z", trim = false)),
    )

    /** Registers the checkout as the host worktree as it stands: no working byte changes and no other worktree is made. */
    override fun handoffExistingCheckout(): Map<String, String> {
        val worktreeList = git("worktree", "list", "--porcelain", trim = false)
        val bytes = git("diff", "--binary", "HEAD", trim = false)
        // Evaluating the snapshot forces the lazy repository registration before the comparison,
        // so only register() itself lies between before and after.
        val before = checkoutSnapshot()
        register()
        val after = checkoutSnapshot()
        if (before != after) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The checkout changed while it was handed over")
        return after + mapOf(
            "workingBytesChanged" to (git("diff", "--binary", "HEAD", trim = false) != bytes).toString(),
            "additionalWorktreeCreated" to (git("worktree", "list", "--porcelain", trim = false) != worktreeList).toString(),
        )
    }

    override fun verifyReadOnlyRecovery(run: DeliveryRun) = verifyRecovery(run, recoverableChanges(run, tested = false))

    override fun verifyTestedRecovery(run: DeliveryRun) = verifyRecovery(run, recoverableChanges(run, tested = true))

    override fun restoreTestedSource(run: DeliveryRun, restore: (DeliveryRun) -> Unit) {
        verifyTestedRecovery(run)
        restore(run)
    }

    /** The checkout is on [run]'s branch at its frozen base, and nothing but [allowed] and the preserved paths is changed. */
    private fun verifyRecovery(run: DeliveryRun, allowed: Set<String>) {
        if (currentBranch() != run.mission.branch) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The checkout left ${run.mission.branch}")
        if (head() != run.mission.sourceBaseSha) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "${run.mission.branch} moved from its frozen base")
        dirtyPaths().firstOrNull { path -> path !in allowed && preserved().none { ScopeClaimService.within(path, it) } }?.let {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "$it is changed but not by run ${run.id}")
        }
    }

    /** The CI workflow blobs at [run]'s final source, which must descend from its base. */
    override fun workflowSnapshot(run: DeliveryRun): DeliveryWorkflowSnapshot {
        val source = requireNotNull(run.sourceFinalSha) { "A workflow snapshot needs the final source" }
        val base = run.mission.sourceBaseSha
        // --is-ancestor prints nothing and signals only through its exit code. A non-zero exit
        // becomes null here.
        if (gitOrNull("merge-base", "--is-ancestor", base, source) == null) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "$source does not descend from $base")
        }
        // ls-tree lines read "<mode> <type> <object>\t<path>", so field 2 before the tab is the
        // blob id. Example: "100644 blob 3b18e5…\t.github/workflows/ci.yml".
        val blobs = git("ls-tree", "-r", source, "--", ".github/workflows").lines().filter { it.isNotBlank() }.associate { line ->
            line.substringAfter('\t') to line.substringBefore('\t').split(' ')[2]
        }
        return DeliveryWorkflowSnapshot(source, base, blobs)
    }

    /** The commit an earlier attempt made: HEAD on the branch, one commit on the base, with the snapshot's blobs and message. */
    private fun existingCommit(mission: DeliveryMission, snapshot: DeliverySourceSnapshot, message: String): String? {
        if (currentBranch() != mission.branch) return null
        val headNow = head()
        if (headNow == mission.sourceBaseSha) return null
        val raw = git("cat-file", "commit", headNow, trim = false)
        // Header lines end at the first blank line. A commit with no parent or with two parents
        // fails the single-parent check below.
        val parents = raw.substringBefore("\n\n").lines().filter { it.startsWith("parent ") }.map { it.removePrefix("parent ") }
        // Git stores the message with a single trailing newline, hence the trimEnd plus "\n".
        // Example: "…Source snapshot h" must read back as "…Source snapshot h\n".
        if (parents != listOf(mission.sourceBaseSha) || raw.substringAfter("\n\n", "") != message.trimEnd('\n') + "\n") return null
        val matches = snapshot.files.all { (path, file) ->
            git("ls-tree", headNow, "--", path).substringBefore('\t').split(' ').let { it.getOrNull(0) == file.gitMode && it.getOrNull(2) == file.gitBlobId }
        }
        return headNow.takeIf { matches }
    }

    /** The delivery Git boundary's binding for [run]: this checkout, its branch, the item scope and the approved COMMIT. */
    private fun policy(run: DeliveryRun) = object : GitService.GitDeliveryPolicy {
        // A request for another worktree or mission gets no binding, so the boundary has nothing
        // to act on.
        override fun binding(request: GitService.GitDeliveryRequest) =
            if (request.worktreeId != worktreeId || request.missionId != run.mission.id) null
            else GitService.GitDeliveryBinding(
                repositoryId, worktreeId, repository.toFile(), run.mission.branch, gitOrNull("remote", "get-url", "origin").orEmpty(),
                run.mission.contract.scopePaths, run.id, run.mission.sourceBaseSha,
            )

        override fun authorised(request: GitService.GitDeliveryRequest, binding: GitService.GitDeliveryBinding, action: String) =
            action in setOf("COMMIT", "PUSH_FEATURE_BRANCH") && request.actorId == configuration.authority.actorId && request.tenantId == configuration.authority.tenantId

        override fun record(request: GitService.GitDeliveryRequest, action: String, disposition: String, receipt: String?) {
            // The name carries a hash of the time, so records of the same action and disposition
            // made at different times do not share a file.
            store.saveArtifact(
                "Runs/${run.id}/git-$action-$disposition-${deliveryHash(deliveryNow()).take(12)}.txt",
                "${deliveryNow()} $action $disposition ${request.branch} ${receipt.orEmpty()}\n",
            )
        }
    }

    private fun register() {
        // This is idempotent: an existing registration is never overwritten here, even if it is
        // stale.
        if (worktrees.find(worktreeId) != null) return
        val branch = currentBranch() ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The checkout is not on a branch")
        val headNow = head()
        worktrees.insert(
            worktreeId = worktreeId, repositoryId = repositoryId, branchName = branch, worktreeRoot = repository.toString(), baseRef = null,
            sessionId = null, agentProfileId = null, retentionPolicy = WorktreeRetentionDto.MANUAL_ONLY,
        )
        // The head at registration is recorded as both the current head and the base.
        worktrees.recordIdentity(worktreeId, branch, headNow, headNow)
    }

    private fun acquire(run: DeliveryRun, paths: List<String>): List<String> {
        val acquired = mutableListOf<String>()
        paths.forEach { path ->
            val result = claims.acquire(CreateScopeClaimRequest(
                run.id, run.id, repositoryId, worktreeId, ClaimTypeDto.FILE, ClaimModeDto.EXCLUSIVE_WRITE, path, "Delivery ${run.mission.itemId}",
            ))
            val response = (result as? ScopeClaimService.Result.Ok)?.value
            // A claim that came back but is not ACTIVE is released too, with every claim taken so
            // far, so a refusal leaves nothing held.
            if (response == null || response.status != ScopeClaimStatusDto.ACTIVE) {
                response?.let { acquired += it.claimId }
                release(acquired, run.id)
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "$path is claimed by someone else")
            }
            acquired += response.claimId
        }
        return acquired
    }

    private fun release(claimIds: List<String>, runId: String) {
        // Ids no longer active on this worktree are skipped, so releasing twice or after expiry
        // does nothing.
        val active = claims.listForWorktree(worktreeId).filter { it.status == ScopeClaimStatusDto.ACTIVE }.map { it.id }.toSet()
        claimIds.filter { it in active }.forEach { claims.release(it, runId) }
    }

    /** [run]'s persisted claims, when every one is still active on this checkout for it; else none. */
    private fun heldClaims(run: DeliveryRun): List<String> {
        val active = claims.listForWorktree(worktreeId).filter { it.status == ScopeClaimStatusDto.ACTIVE && it.agentRunId == run.id }.map { it.id }.toSet()
        // This is all or nothing: if any persisted claim is inactive or belongs to another run,
        // the result is empty.
        return run.claimIds.takeIf { it.isNotEmpty() && active.containsAll(it) }.orEmpty()
    }

    /**
     * The persisted copy wins over the caller's, which may carry outdated claim ids. An unstored
     * run falls back to the caller's value.
     */
    private fun storedRun(run: DeliveryRun): DeliveryRun = store.read().runs.firstOrNull { it.id == run.id } ?: run

    private fun preserved(): List<String> = configuration.preserveDirtyPaths.orEmpty()

    private fun requireOnlyPreservedDirty() {
        dirtyPaths().firstOrNull { path -> preserved().none { ScopeClaimService.within(path, it) } }?.let {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "$it is changed and could be overwritten; the checkout is left as it is")
        }
    }

    private fun requireCommitPresent(sha: String) {
        // A missing object fails and gives null, and a tree, blob or tag gives another type, so
        // only a real commit passes.
        if (gitOrNull("cat-file", "-t", sha) != "commit") {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "$sha is not present and no credential lease is owned to fetch it")
        }
    }

    /**
     * --no-optional-locks keeps status from refreshing the index and taking its lock.
     * --untracked-files=all lists each untracked file rather than its directory.
     */
    private fun dirtyPaths(): Set<String> =
        GitService.dirtyPaths(git("--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all", trim = false))

    /**
     * A detached HEAD makes symbolic-ref exit non-zero, which becomes null.
     */
    private fun currentBranch(): String? = gitOrNull("symbolic-ref", "-q", "--short", "HEAD")

    private fun git(vararg arguments: String, trim: Boolean = true): String {
        val result = shell.runGit(repository.toFile(), *arguments)
        val output = (result as? ShellExecutionBoundary.Result.Ok)?.value
        if (output == null || output.exitCode != 0) {
            // A non-Ok shell result and a non-zero exit both become an internal block. The stderr
            // excerpt is capped at 500 characters.
            throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "git ${arguments.first()} failed: ${output?.stderr.orEmpty().trim().take(500)}")
        }
        return output.stdout.orEmpty().let { if (trim) it.trim() else it }
    }

    private fun gitOrNull(vararg arguments: String): String? = runCatching { git(*arguments) }.getOrNull()
}
