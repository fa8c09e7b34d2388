/*
 * Enforces the rules of a prompt repository. Registration checks approval, identity, numbering and
 * dependency cycles before it inserts anything. Execution status moves only along a fixed
 * transition table, completion is rated from caller-supplied evidence flags, and the next runnable
 * prompt is picked by number. The repository holds all shared state: definitions, receipts (kept
 * once per trace) and per-trace execution locks, which are handed to it directly. Drift detection
 * reads the compiled ledger in PromptAuthorityGate rather than the repository, and it only builds
 * records. Approving a reconciliation returns a copy and stores nothing.
 */
package app.host.executive

import app.host.persistence.PromptRepository
import app.shared.domain.CanonicalPromptEntry
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.DriftSeverity
import app.shared.domain.DriftType
import app.shared.domain.PromptAuthorityException
import app.shared.domain.PromptAuthorityStatus
import app.shared.domain.PromptCompletionEvaluation
import app.shared.domain.PromptDefinition
import app.shared.domain.PromptDriftRecord
import app.shared.domain.PromptExecutionReceipt
import app.shared.domain.PromptExecutionStatus
import app.shared.domain.PromptExecutionStatus.COMPLETED
import app.shared.domain.PromptExecutionStatus.DISCOVERY_IN_PROGRESS
import app.shared.domain.PromptExecutionStatus.IMPLEMENTED
import app.shared.domain.PromptExecutionStatus.IN_PROGRESS
import app.shared.domain.PromptExecutionStatus.NOT_STARTED
import app.shared.domain.PromptExecutionStatus.READY
import app.shared.domain.PromptExecutionStatus.RUNTIME_PROVEN
import app.shared.domain.PromptExecutionStatus.SUPERSEDED
import app.shared.domain.PromptExecutionStatus.TEST_PROVEN
import app.shared.domain.PromptReconciliation
import app.shared.domain.PromptResolutionStatus
import app.shared.domain.PromptRoadmapReconciliationReport
import app.shared.domain.ReconciliationOutcome
import app.shared.domain.ReconciliationStage
import app.shared.domain.ValidationResult
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Governs the prompt library: who may register which prompt, how its execution moves forward,
 * what a completion claim is worth, and which prompt may come next. Every rule fails closed with a
 * [PromptAuthorityException]; discovered prompt references are compared with the canonical ledger
 * and reported as drift, never merged into it.
 */
class PromptLibraryGovernanceService(
    private val repository: PromptRepository,
    private val obsidian: LocalObsidianGateway,
) {
    /**
     * Registers one version of a prompt. An approved or authoritative prompt needs a human
     * [approver]; the same id and version can be registered once (a different hash is a silent
     * mutation); an active prompt number belongs to one id; dependencies may not form a cycle.
     */
    fun registerPrompt(definition: PromptDefinition, approver: String? = null): PromptDefinition {
        // APPROVED and AUTHORITATIVE share the approver rule; definitions with any other status
        // are stored exactly as given.
        val needsApprover = definition.status == PromptAuthorityStatus.APPROVED || definition.status == PromptAuthorityStatus.AUTHORITATIVE
        if (needsApprover && approver.isNullOrBlank()) {
            // A null or blank approver on such a prompt fails before any repository read.
            reject("${definition.promptId} is ${definition.status} and needs a human approver")
        }
        definition.relatedExecutive?.let {
            // A null relatedExecutive skips this registry check entirely.
            if (CanonicalExecutiveRuntimeRegistry.definition(it) == null) reject("${definition.promptId} names unknown executive $it")
        }
        // A direct self-dependency is caught here cheaply; longer loops are found by reachesItself
        // further down.
        if (definition.dependencies.any { it.promptId == definition.promptId }) reject("${definition.promptId} depends on itself")
        // Any existing row for this id and version is refused. The hash only chooses the message:
        // an equal hash reports a duplicate, and a different hash reports a silent mutation.
        repository.loadDefinition(definition.promptId, definition.version)?.let { existing ->
            if (existing.contentHash == definition.contentHash) reject("${definition.promptId} v${definition.version} is already registered")
            reject("${definition.promptId} v${definition.version} is registered with different content (silent mutation)")
        }
        // Loaded once, so both number checks and the cycle check work on the same snapshot of
        // definitions.
        val all = repository.loadAllDefinitions()
        // An id keeps its number across versions: registering version 2 of an id as number 20 when
        // version 1 is number 19 is refused.
        all.firstOrNull { it.promptId == definition.promptId && it.promptNumber != definition.promptNumber }?.let {
            reject("${definition.promptId} is prompt ${it.promptNumber}, not ${definition.promptNumber}")
        }
        // A number may be shared only with the same id, with the prompt this one supersedes, or
        // with a holder already marked SUPERSEDED. supersedePrompt depends on the supersedes
        // exemption, because it marks the old prompt SUPERSEDED only after the replacement is
        // registered.
        all.firstOrNull { it.promptNumber == definition.promptNumber && it.promptId != definition.promptId && it.promptId != definition.supersedes && it.status != PromptAuthorityStatus.SUPERSEDED }?.let {
            reject("Prompt number ${definition.promptNumber} already belongs to ${it.promptId}")
        }
        // The cycle check uses only the highest version of each registered id, so dependencies of
        // older versions cannot close a cycle.
        if (reachesItself(definition, latestById(all))) reject("${definition.promptId} would close a dependency cycle")
        // Only approval-requiring statuses get approvedBy and a time; an approvedAt already set on
        // the definition is kept.
        val stored = if (needsApprover) definition.copy(approvedBy = approver, approvedAt = definition.approvedAt ?: Clock.System.now()) else definition
        // The insert comes after every check, so a rejected call writes nothing.
        repository.insertDefinition(stored)
        return stored
    }

    /**
     * A null version is passed straight to the repository, which decides which row is returned.
     */
    fun loadPrompt(promptId: String, version: Int? = null): PromptDefinition? = repository.loadDefinition(promptId, version)

    /** Moves the latest version of [promptId] one legal step along its execution path. */
    fun transitionExecution(promptId: String, target: PromptExecutionStatus): PromptDefinition {
        // An unknown id throws here, whereas resolveNextPermittedPrompt returns null for the same
        // case.
        val current = loadPrompt(promptId) ?: reject("Unknown prompt $promptId")
        // Each status allows one forward step. After IMPLEMENTED or TEST_PROVEN, a prompt that
        // needs no runtime proof may jump to COMPLETED, while one that needs it must pass through
        // RUNTIME_PROVEN. For example, IMPLEMENTED with runtimeProofRequired false allows
        // TEST_PROVEN, COMPLETED and SUPERSEDED.
        val allowed = when (current.executionStatus) {
            NOT_STARTED -> setOf(DISCOVERY_IN_PROGRESS)
            DISCOVERY_IN_PROGRESS -> setOf(READY)
            READY -> setOf(IN_PROGRESS)
            IN_PROGRESS -> setOf(IMPLEMENTED)
            IMPLEMENTED -> if (current.runtimeProofRequired) setOf(TEST_PROVEN) else setOf(TEST_PROVEN, COMPLETED)
            TEST_PROVEN -> if (current.runtimeProofRequired) setOf(RUNTIME_PROVEN) else setOf(RUNTIME_PROVEN, COMPLETED)
            RUNTIME_PROVEN -> setOf(COMPLETED)
            // COMPLETED and SUPERSEDED are terminal; the set added after the when gives every
            // other status SUPERSEDED as an extra exit.
            COMPLETED, SUPERSEDED -> emptySet()
        } + if (current.executionStatus in setOf(COMPLETED, SUPERSEDED)) emptySet() else setOf(SUPERSEDED)
        // Staying in the current status is refused as well, because no status lists itself as a
        // target.
        if (target !in allowed) reject("$promptId cannot move from ${current.executionStatus} to $target")
        // Only executionStatus and updatedAt change; authority status and approval fields are
        // carried over unchanged.
        val updated = current.copy(executionStatus = target, updatedAt = Clock.System.now())
        repository.updateDefinition(updated)
        return updated
    }

    /** Valid when every dependency is registered, approved and has reached its required status. */
    fun validateDependencies(promptId: String): ValidationResult {
        val definition = loadPrompt(promptId) ?: reject("Unknown prompt $promptId")
        // Dependencies are checked in declared order and the first failure is returned, so a
        // failing result names exactly one dependency.
        definition.dependencies.forEach { dependency ->
            val found = loadPrompt(dependency.promptId)
                ?: return ValidationResult(false, "Dependency ${dependency.promptId} is not registered", "Register ${dependency.promptId} and bring it to ${dependency.requiredStatus} before $promptId")
            // A registered but unapproved dependency fails even if its execution is finished.
            if (found.status != PromptAuthorityStatus.APPROVED && found.status != PromptAuthorityStatus.AUTHORITATIVE) {
                return ValidationResult(false, "Dependency ${dependency.promptId} is ${found.status}", "Have ${dependency.promptId} approved before $promptId")
            }
            // Relies on the declaration order of PromptExecutionStatus: a dependency passes when
            // its status's ordinal is at least the required one's. SUPERSEDED is refused outright,
            // whatever its ordinal.
            if (found.executionStatus == SUPERSEDED || found.executionStatus.ordinal < dependency.requiredStatus.ordinal) {
                return ValidationResult(false, "Dependency ${dependency.promptId} is ${found.executionStatus}, needs ${dependency.requiredStatus}", "Bring ${dependency.promptId} to ${dependency.requiredStatus} before $promptId")
            }
        }
        // A prompt with no dependencies reaches this line directly and is valid.
        return ValidationResult(true, "All dependencies of $promptId are satisfied", null)
    }

    /**
     * The highest classification the given evidence supports. Passing tests and build are needed
     * beyond IMPLEMENTED, a required runtime proof beyond TEST_PROVEN, and security, architecture
     * and review beyond RUNTIME_PROVEN; unauthorized roadmap advancement keeps the work IN_PROGRESS.
     */
    fun evaluateCompletion(
        promptId: String,
        testsPass: Boolean,
        buildPasses: Boolean,
        completionCriteriaMet: Boolean,
        securityFindingsResolved: Boolean,
        runtimeProofExists: Boolean,
        architectureBoundariesRespected: Boolean,
        reviewVerdictApproved: Boolean,
        unauthorizedRoadmapAdvancement: Boolean,
    ): PromptCompletionEvaluation {
        val definition = loadPrompt(promptId) ?: reject("Unknown prompt $promptId")
        val unsatisfied = mutableListOf<String>()
        // The cap starts at COMPLETED and a failing criterion can only lower it, so the result is
        // the lowest-ordinal limit among all failures.
        var maximum = COMPLETED
        // This local function closes over unsatisfied and maximum. It records every failed
        // criterion, even one whose limit does not lower the cap.
        fun cap(holds: Boolean, criterion: String, limit: PromptExecutionStatus) {
            if (holds) return
            unsatisfied += criterion
            if (limit.ordinal < maximum.ordinal) maximum = limit
        }
        cap(testsPass, "tests pass", IMPLEMENTED)
        cap(buildPasses, "build passes", IMPLEMENTED)
        // The message lists the prompt's stored criteria, but whether they hold is decided only by
        // the caller's completionCriteriaMet flag.
        cap(completionCriteriaMet, "completion criteria met: ${definition.completionCriteria.joinToString()}", IMPLEMENTED)
        // When the prompt requires no runtime proof, this criterion passes whatever
        // runtimeProofExists says.
        cap(!definition.runtimeProofRequired || runtimeProofExists, "runtime proof exists", TEST_PROVEN)
        cap(securityFindingsResolved, "security findings resolved", RUNTIME_PROVEN)
        cap(architectureBoundariesRespected, "architecture boundaries respected", RUNTIME_PROVEN)
        cap(reviewVerdictApproved, "review verdict approved", RUNTIME_PROVEN)
        // With every flag favourable, the result is COMPLETED with an empty unsatisfied list.
        cap(!unauthorizedRoadmapAdvancement, "no unauthorized roadmap advancement", IN_PROGRESS)
        return PromptCompletionEvaluation(promptId, maximum, unsatisfied)
    }

    /** Stores the receipt of a registered prompt; a replayed trace returns the receipt already kept. */
    fun publishReceipt(receipt: PromptExecutionReceipt): PromptExecutionReceipt {
        // The prompt must exist, but its execution status is not checked before a receipt is
        // stored.
        loadPrompt(receipt.promptId) ?: reject("Receipt for unknown prompt ${receipt.promptId}")
        // The repository decides whether a receipt already exists. The returned receipt may be the
        // stored one rather than the argument, so callers should keep the return value.
        return repository.insertReceiptIfAbsent(receipt)
    }

    fun loadReceipt(promptId: String, traceId: String): PromptExecutionReceipt? = repository.loadReceipt(promptId, traceId)

    fun loadAllReceipts(promptId: String): List<PromptExecutionReceipt> = repository.loadReceipts(promptId)

    /** Replaces [oldPromptId] by [replacement]; only a named approver may retire an approved prompt. */
    fun supersedePrompt(oldPromptId: String, replacement: PromptDefinition, approver: String): PromptDefinition {
        // The old prompt is looked up before the approver check, so an unknown id is reported
        // first.
        val old = loadPrompt(oldPromptId) ?: reject("Unknown prompt $oldPromptId")
        if (approver.isBlank()) reject("Superseding $oldPromptId needs a human approver")
        // The replacement passes through every registerPrompt rule with its supersedes field
        // overwritten. Because the approver is non-blank here, an APPROVED or AUTHORITATIVE
        // replacement gets approvedBy set.
        val registered = registerPrompt(replacement.copy(supersedes = oldPromptId), approver)
        // Runs only after the replacement is stored, so if registration throws the old prompt
        // keeps its status. Only the authority status, supersededBy and updatedAt change; the old
        // executionStatus stays as it was.
        repository.updateDefinition(
            old.copy(status = PromptAuthorityStatus.SUPERSEDED, supersededBy = registered.promptId, updatedAt = Clock.System.now()),
        )
        return registered
    }

    /**
     * The prompt that may run after [promptId]: only once it is COMPLETED, the next registered,
     * approved prompt by number, and only if its dependencies hold.
     */
    fun resolveNextPermittedPrompt(promptId: String): PromptDefinition? {
        // An unknown id and an unfinished prompt both give null, so callers cannot tell the two
        // apart.
        val current = loadPrompt(promptId) ?: return null
        if (current.executionStatus != COMPLETED) return null
        // Takes the smallest number above the current one among the newest versions that are not
        // SUPERSEDED; gaps are skipped, so after 20 with only 22 registered the candidate is 22.
        val next = latestById(repository.loadAllDefinitions()).values
            .filter { it.promptNumber > current.promptNumber && it.status != PromptAuthorityStatus.SUPERSEDED }
            .minByOrNull { it.promptNumber } ?: return null
        // An unapproved nearest prompt gives null instead of a search further on, so it blocks
        // every prompt after it.
        if (next.status != PromptAuthorityStatus.APPROVED && next.status != PromptAuthorityStatus.AUTHORITATIVE) return null
        // Dependencies are validated by id again, and any unmet dependency turns the candidate
        // into null.
        return next.takeIf { validateDependencies(it.promptId).valid }
    }

    /** Holds [promptId] for one trace at a time; the holding trace may enter again. */
    fun beginExecution(promptId: String, traceId: String): Boolean = repository.acquireExecutionLock(promptId, traceId)

    /**
     * Callers should pair each successful beginExecution with this call for the same prompt and
     * trace.
     */
    fun endExecution(promptId: String, traceId: String) = repository.releaseExecutionLock(promptId, traceId)

    /**
     * Compares [discovered] references with the canonical ledger. Unknown numbers are sequence
     * drift, a claimed next prompt other than the ledger's successor of a completed prompt is
     * blocking roadmap drift, an unknown executive is reference drift.
     */
    fun runAuthorityGate(discovered: List<DiscoveredPromptArtifact>, repositoryId: String): PromptRoadmapReconciliationReport {
        // The compiled ledger is used, not the repository, so registered definitions never change
        // what counts as drift.
        val ledger = PromptAuthorityGate.CANONICAL_LEDGER
        val byNumber = ledger.associateBy { it.promptNumber }
        // The current prompt is the first entry in ledger order that is not COMPLETED, which is 44
        // with the shown ledger; if every entry were COMPLETED, the last entry would be used.
        val current = ledger.firstOrNull { it.executionStatus != COMPLETED } ?: ledger.last()
        // successor gives null for an entry that is not COMPLETED, so next is null while prompt 44
        // is in progress.
        val next = successor(current, byNumber)
        val drift = discovered.flatMap { artifact ->
            buildList {
                val number = artifact.promptNumber
                // An artifact without a number skips the sequence and title checks; an
                // out-of-ledger number leaves entry null.
                val entry = number?.let(byNumber::get)
                // For example, an artifact naming prompt 12 or 45 gets sequence drift against
                // "prompts 14-44".
                if (number != null && entry == null) {
                    add(drift(DriftType.PROMPT_SEQUENCE_DRIFT, "prompts ${ledger.first().promptNumber}-${ledger.last().promptNumber}", "prompt $number", artifact, DriftSeverity.HIGH))
                }
                // Both the ledger title and the generic "Prompt N" form are accepted; any other
                // title is medium drift.
                if (entry != null && artifact.title != entry.canonicalTitle && artifact.title != "Prompt $number") {
                    add(drift(DriftType.PROMPT_TITLE_DRIFT, entry.canonicalTitle, artifact.title, artifact, DriftSeverity.MEDIUM))
                }
                // The claim is compared with the ledger successor of the artifact's own prompt. An
                // artifact for 35 claiming 36 passes, one claiming 37 is blocking drift, and any
                // claim from 44 or from an unnumbered artifact is blocking drift, because no
                // successor exists for them.
                artifact.claimedNextPromptNumber?.let { claimed ->
                    val permitted = entry?.let { successor(it, byNumber) }
                    if (permitted?.promptNumber != claimed) {
                        add(drift(DriftType.ROADMAP_DRIFT, permitted?.let { "next prompt ${it.promptNumber}" } ?: "no next prompt permitted", "next prompt $claimed", artifact, DriftSeverity.BLOCKING))
                    }
                }
                // The checks are independent, so one artifact can yield up to four drift records.
                artifact.relatedExecutive?.let { executive ->
                    if (CanonicalExecutiveRuntimeRegistry.definition(executive) == null) {
                        add(drift(DriftType.EXECUTIVE_REFERENCE_DRIFT, "a canonical executive", executive, artifact, DriftSeverity.HIGH))
                    }
                }
            }
        }
        // The same ledger list fills both ledger arguments, and the blocking count is derived from
        // the drift list just built.
        return PromptRoadmapReconciliationReport(
            repositoryId, ledger, ledger, current, next, drift, drift.count { it.severity == DriftSeverity.BLOCKING }, Clock.System.now(),
        )
    }

    /**
     * Builds a record at the PROPOSE stage with outcome, approver and approval time empty; nothing
     * is stored.
     */
    fun proposeReconciliation(drift: PromptDriftRecord, proposal: String): PromptReconciliation =
        PromptReconciliation(drift, proposal, ReconciliationStage.PROPOSE, null, null, null, Clock.System.now())

    /** Approval is a human step apart from the proposal; the approver is recorded with the time. */
    fun approveReconciliation(reconciliation: PromptReconciliation, approver: String, outcome: ReconciliationOutcome): PromptReconciliation {
        // Approval also marks the embedded drift RESOLVED, and the returned copy is not persisted
        // here, so the caller must keep it.
        if (approver.isBlank()) reject("A reconciliation needs a human approver")
        // A reconciliation that is already approved cannot be approved again.
        if (reconciliation.stage != ReconciliationStage.PROPOSE) reject("Only a proposed reconciliation can be approved")
        return reconciliation.copy(
            drift = reconciliation.drift.copy(resolutionStatus = PromptResolutionStatus.RESOLVED),
            stage = ReconciliationStage.APPROVE,
            outcome = outcome,
            approver = approver,
            approvedAt = Clock.System.now(),
        )
    }

    /** Writes a readable summary of [receipt] into [repositoryId]'s vault folder; returns its path. */
    fun publishExecutionSummary(receipt: PromptExecutionReceipt, repositoryId: String): String {
        // Only the first character is uppercased: "ops" becomes "Ops", and the rest of the id is
        // kept as written.
        val folder = repositoryId.replaceFirstChar { it.uppercase() }
        // The trace id is part of the file name, so each trace has its own file and republishing a
        // receipt targets the same path.
        val path = "/Executives/$folder/Prompts/Executions/${receipt.promptId}-${receipt.traceId}.md"
        val content = buildString {
            appendLine("# Prompt Execution Summary")
            appendLine()
            appendLine("- Prompt: ${receipt.promptId} (number ${receipt.promptNumber}, version ${receipt.promptVersion})")
            appendLine("- Result: ${receipt.result}")
            appendLine("- Trace: ${receipt.traceId}")
            appendLine("- Actor: ${receipt.actor}; runtime: ${receipt.runtime}; executive: ${receipt.executiveId}")
            appendLine("- Started: ${receipt.startedAt}; completed: ${receipt.completedAt ?: "not completed"}")
            // Joining an empty list gives an empty string, which ifEmpty turns into "none"; the
            // same holds for tests and proofs.
            appendLine("- Commits: ${receipt.commits.joinToString().ifEmpty { "none" }}")
            appendLine("- Tests run: ${receipt.testsRun.joinToString().ifEmpty { "none" }}")
            appendLine("- Runtime proof: ${receipt.runtimeProofReferences.joinToString().ifEmpty { "none" }}")
            // The failure line is the only optional line, written just when a reason is present.
            receipt.failureReason?.let { appendLine("- Failure: $it") }
        }
        // The whole text is built first and then published with repositoryId as the gateway's
        // first argument.
        obsidian.publish(repositoryId, path, content)
        return path
    }

    /**
     * Only a COMPLETED entry has a successor, found at number plus one; the last ledger entry
     * therefore has none.
     */
    private fun successor(entry: CanonicalPromptEntry, byNumber: Map<Int, CanonicalPromptEntry>): CanonicalPromptEntry? =
        if (entry.executionStatus == COMPLETED) byNumber[entry.promptNumber + 1] else null

    /**
     * Each call mints a random UUID, so the same artifact yields drift records with new ids on
     * every gate run.
     */
    private fun drift(type: DriftType, canonical: String, discovered: String, artifact: DiscoveredPromptArtifact, severity: DriftSeverity) =
        PromptDriftRecord(
            UUID.randomUUID().toString(), type, canonical, discovered, artifact.sourceType, severity,
            listOfNotNull(artifact.promptNumber?.let { "prompt-$it" }), listOfNotNull(artifact.relatedExecutive),
            listOf(artifact.sourceReference), "Discovered ${artifact.sourceType} disagrees with the canonical ledger",
            "Reconcile against the canonical ledger", "operator", PromptResolutionStatus.OPEN, listOf(artifact.sourceReference),
        )

    /**
     * Versions are grouped by id and the highest version is kept; maxBy cannot meet an empty
     * group, because groupBy never creates one.
     */
    private fun latestById(all: List<PromptDefinition>): Map<String, PromptDefinition> =
        all.groupBy { it.promptId }.mapValues { (_, versions) -> versions.maxBy { it.version } }

    /** True when following [definition]'s dependencies through registered prompts leads back to it. */
    private fun reachesItself(definition: PromptDefinition, registered: Map<String, PromptDefinition>): Boolean {
        // A breadth-first walk; seen stops the walk from re-expanding shared dependencies and ends
        // loops that do not pass through the new prompt.
        val seen = mutableSetOf<String>()
        // Starts from the candidate's own dependencies rather than any registered version, so the
        // new edges are the ones tested.
        val pending = ArrayDeque(definition.dependencies.map { it.promptId })
        while (pending.isNotEmpty()) {
            val id = pending.removeFirst()
            // For example, registering A with a dependency on B, while the registered B depends on
            // A, queues B, expands it to A and returns true.
            if (id == definition.promptId) return true
            // An id that is not registered is visited but contributes no edges.
            if (seen.add(id)) registered[id]?.dependencies?.forEach { pending.addLast(it.promptId) }
        }
        return false
    }

    /**
     * The Nothing return type lets reject stand on the right of ?: and inside let blocks.
     */
    private fun reject(message: String): Nothing = throw PromptAuthorityException(message)
}
