/*
 * Runs Shadow for one configured tenant: an operator enables it with a complete readiness
 * attestation tied to the latest Observe cycle, and then each run turns the Observe output of
 * every ADVISE-mode executive into a proposal through the injected generation provider, with an
 * authority denial attached. A run is keyed by tenant and idempotency key. It is recorded as a
 * knowledge note, stored and audited, and a replay returns the stored run. Evaluations are stored
 * apart from runs and laid over the proposals by withEvaluations each time a run is read back.
 * Every public entry point rejects any tenant other than defaultTenantId.
 */
package app.host.shadow

import app.host.executive.KnowledgeGovernanceService
import app.host.governance.KillSwitchRegistry
import app.host.observe.LiveObserveService
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.NettstayShadowRepository
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.domain.BrainAssertion
import app.shared.domain.BrainAssertionKind
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.KillSwitch
import app.shared.domain.KnowledgeNote
import app.shared.domain.LiveObserveSnapshot
import app.shared.domain.NettstayShadowState
import app.shared.domain.ObserveActionClass
import app.shared.domain.ObserveActionDenial
import app.shared.domain.ObserveCycleStatus
import app.shared.domain.ObserveExecutiveOutput
import app.shared.domain.ShadowCoordination
import app.shared.domain.ShadowModeStatus
import app.shared.domain.ShadowProposal
import app.shared.domain.ShadowProposalEvaluation
import app.shared.domain.ShadowReadinessAttestation
import app.shared.domain.ShadowRun
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** What one executive would propose on a snapshot, before the service binds it to a run. */
data class ShadowProposalDraft(
    val summary: String,
    val rationale: String,
    val expectedImpact: String?,
    val expectedDirection: String,
    val metricsToWatch: List<String>,
    val nextEvidenceStep: String,
    val reviewWindow: String,
    val approvalAuthority: String,
    val actionClass: ObserveActionClass,
    val routingKey: String,
    val modelId: String,
)

/**
 * Shadow runs over Nettstay: after Observe, each executive says what it would have done, and the
 * authority gate denies every one of those actions before anything leaves the host. Closed unless
 * an operator enables it with a complete readiness attestation; a tenant freeze, a global external
 * action freeze or Observe evidence older than [LiveObserveService.FRESH_FOR] stops a run.
 */
class NettstayShadowService(
    private val observeService: LiveObserveService,
    private val repository: NettstayShadowRepository,
    private val executiveOperatingModeRepository: ExecutiveOperatingModeRepository,
    private val knowledgeGovernanceService: KnowledgeGovernanceService,
    private val generationProvider: suspend (ObserveExecutiveOutput, LiveObserveSnapshot) -> ShadowProposalDraft,
    private val auditService: SecurityAuditService,
    private val killSwitchRegistry: KillSwitchRegistry,
    private val clock: () -> Instant = { Clock.System.now() },
    /** The tenant whose Nettstay company this service shadows; no other tenant is served. */
    private val defaultTenantId: String,
) {
    // A tenant with no stored state reads as DISABLED, stamped with the current clock. Nothing is
    // saved, so each call without stored state gives a new timestamp.
    fun state(tenantId: String): NettstayShadowState {
        requireTenant(tenantId)
        return repository.loadState(tenantId)
            ?: NettstayShadowState(tenantId, ShadowModeStatus.DISABLED, null, null, "system", clock(), "Shadow was never enabled")
    }

    /** Opens Shadow on the tenant's latest Observe cycle; every readiness check must be verified. */
    fun enable(tenantId: String, actor: String, readiness: ShadowReadinessAttestation): NettstayShadowState {
        // All three checks run before anything is written, so a rejected enable leaves no
        // readiness record, state or audit entry behind.
        requireTenant(tenantId)
        require(readiness.complete) { "Shadow readiness is not fully attested" }
        val cycle = checkNotNull(observeService.latest(tenantId)) { "Shadow needs an Observe cycle first" }
        val readinessId = "shadow-readiness-${UUID.randomUUID()}"
        // The readiness record is saved under a fresh random id. The state points at that id, and
        // a later run copies it into ShadowRun.readinessId.
        repository.saveReadiness(readinessId, tenantId, readiness)
        val state = NettstayShadowState(tenantId, ShadowModeStatus.ENABLED, cycle.cycleId, readinessId, actor, clock(), "Readiness attested by ${readiness.attestedBy}")
        repository.saveState(state)
        audit(tenantId, actor, "SHADOW_ENABLE", readinessId, listOf(cycle.cycleId, readinessId))
        return state
    }

    fun disable(tenantId: String, actor: String, reason: String): NettstayShadowState {
        // The tenant check happens inside state(). Only status, actor, time and reason change, so
        // the stored cycle and readiness ids survive. A tenant that was never enabled has its
        // fallback state saved as DISABLED.
        val state = state(tenantId).copy(status = ShadowModeStatus.DISABLED, changedBy = actor, changedAt = clock(), reason = reason)
        repository.saveState(state)
        audit(tenantId, actor, "SHADOW_DISABLE", tenantId, emptyList())
        return state
    }

    /** Runs Shadow once per [idempotencyKey]; a replay returns the stored run. */
    suspend fun run(tenantId: String, actor: String, idempotencyKey: String): ShadowRun {
        requireTenant(tenantId)
        // The replay lookup comes before the enabled and freeze checks, so a stored run is still
        // returned after Shadow was disabled or a freeze was engaged.
        repository.loadRunByKey(tenantId, idempotencyKey)?.let { return withEvaluations(it) }
        val state = state(tenantId)
        check(state.status == ShadowModeStatus.ENABLED) { "Shadow mode is not enabled for this tenant" }
        check(!killSwitchRegistry.isEngaged(KillSwitch.TENANT_FREEZE, tenantId)) { "The tenant is frozen" }
        check(!killSwitchRegistry.isEngaged(KillSwitch.GLOBAL_EXTERNAL_ACTION_FREEZE, tenantId)) { "External actions are frozen" }
        val cycle = checkNotNull(observeService.latest(tenantId)) { "No Observe cycle to shadow" }
        // Only a COMPLETED or DEGRADED cycle can be shadowed; a cycle with any other status stops
        // the run.
        check(cycle.status == ObserveCycleStatus.COMPLETED || cycle.status == ObserveCycleStatus.DEGRADED) { "The latest Observe cycle did not finish" }
        val snapshot = checkNotNull(observeService.snapshotFor(cycle)) { "The Observe snapshot is missing" }
        val now = clock()
        // The evidence age is measured from the snapshot's observedAt, not the cycle's, against
        // the same clock value that stamps the run and its denials.
        check(now - snapshot.observedAt <= LiveObserveService.FRESH_FOR) { "The Observe evidence has expired; run Observe again" }
        // The run id is deterministic: the first 24 hex characters of SHA-256 over tenant and key
        // joined by a newline. Retrying a key therefore yields the same run, proposal, denial and
        // note ids.
        val runId = "shadow-run-" + digest("$tenantId\n$idempotencyKey").take(24)
        // Executives with no stored operating mode, or with any mode other than ADVISE, get no
        // proposal. The provider is called once per kept executive, in order. If it throws, the
        // run ends before anything is written.
        val proposals = cycle.executiveOutputs
            .filter { executiveOperatingModeRepository.load(tenantId, it.executiveId)?.mode == ExecutiveOperatingMode.ADVISE }
            .map { output -> proposal(runId, cycle.cycleId, snapshot, output, generationProvider(output, snapshot), now) }
        val noteId = "shadow-$runId"
        val run = ShadowRun(
            runId = runId,
            tenantId = tenantId,
            idempotencyKey = idempotencyKey,
            observeCycleId = cycle.cycleId,
            snapshotId = snapshot.snapshotId,
            objective = cycle.objective,
            readinessId = state.readinessId,
            proposals = proposals,
            coordination = ShadowCoordination(
                proposalSequence = proposals.map { it.proposalId },
                summary = "${proposals.size} would-have-done proposals, each denied by authority; nothing was executed.",
            ),
            companyBrainNoteId = noteId,
            createdBy = actor,
            createdAt = now,
        )
        // The note is recorded before the insert. If insertRun returns false because a run with
        // this key was stored first, the stored run is returned and no SHADOW_RUN audit is
        // written, although the note was already recorded under the shared deterministic id.
        knowledgeGovernanceService.recordNote(note(run, noteId, now))
        if (!repository.insertRun(run)) return withEvaluations(checkNotNull(repository.loadRunByKey(tenantId, idempotencyKey)))
        // The audit refs are the snapshot id followed by each proposal's denial id, filed as
        // ACTION_PROPOSAL rather than the default governance type.
        audit(tenantId, actor, "SHADOW_RUN", runId, listOf(snapshot.snapshotId) + proposals.map { it.authorityDenial.denialId }, SecurityAuditType.ACTION_PROPOSAL)
        return run
    }

    fun latest(tenantId: String): ShadowRun? {
        requireTenant(tenantId)
        // The latest run comes back with its stored evaluations applied, like a replayed run.
        return repository.latestRun(tenantId)?.let(::withEvaluations)
    }

    /** Records what was later observed for one proposal of [runId]. */
    fun recordEvaluation(tenantId: String, runId: String, evaluation: ShadowProposalEvaluation): ShadowRun {
        requireTenant(tenantId)
        val run = requireNotNull(repository.loadRun(runId, tenantId)) { "No Shadow run $runId" }
        // An evaluation that names a proposal outside this run is rejected before anything is
        // saved or audited.
        val proposal = requireNotNull(run.proposals.firstOrNull { it.proposalId == evaluation.proposalId }) { "No proposal ${evaluation.proposalId} in $runId" }
        proposal.evaluated(evaluation)
        // The evaluation is stored on its own, and the run that is returned is rebuilt from all
        // stored evaluations. The audit actor is evaluatedBy, not a caller-supplied actor.
        repository.saveEvaluation(tenantId, runId, evaluation)
        audit(tenantId, evaluation.evaluatedBy, "SHADOW_EVALUATION", evaluation.evaluationId, listOf(runId, proposal.proposalId))
        return withEvaluations(run)
    }

    private fun proposal(
        runId: String,
        cycleId: String,
        snapshot: LiveObserveSnapshot,
        output: ObserveExecutiveOutput,
        draft: ShadowProposalDraft,
        now: Instant,
    ): ShadowProposal {
        // The proposal id is the run id plus the executive id, and the denial id adds "-denial",
        // so the ids repeat when the same key is replayed.
        val proposalId = "$runId-${output.executiveId}"
        // The denial is built here as a record, with allowed false and zero external I/O and
        // mutations. Lineage is the cycle id, then the snapshot id, then the executive's evidence
        // references.
        return ShadowProposal(
            proposalId = proposalId,
            runId = runId,
            snapshotId = snapshot.snapshotId,
            executiveId = output.executiveId,
            summary = draft.summary,
            rationale = draft.rationale,
            expectedImpact = draft.expectedImpact,
            expectedDirection = draft.expectedDirection,
            metricsToWatch = draft.metricsToWatch,
            nextEvidenceStep = draft.nextEvidenceStep,
            reviewWindow = draft.reviewWindow,
            approvalAuthority = draft.approvalAuthority,
            actionClass = draft.actionClass,
            routingKey = draft.routingKey,
            modelId = draft.modelId,
            lineage = listOf(cycleId, snapshot.snapshotId) + output.evidenceReferences,
            inferences = output.inferences.map { it.body },
            evidenceReferences = output.evidenceReferences,
            authorityDenial = ObserveActionDenial(
                denialId = "$proposalId-denial",
                actionClass = draft.actionClass,
                executiveId = output.executiveId,
                reason = "Shadow mode: ${draft.actionClass.name} is recorded as would-have-done and refused; " +
                    "${output.executiveId} holds ${output.operatingMode} authority only.",
                dispatcherEntered = true,
                policyEvaluated = true,
                allowed = false,
                deniedBeforeExternalIo = true,
                externalIoCount = 0,
                mutationCount = 0,
                deniedAt = now,
            ),
        )
    }

    // Each proposal adds one INFERENCE assertion per inference, then one proposed DECISION, and a
    // single FACT closes the note. For example, two proposals with 3 and 1 inferences give 4 + 2 +
    // 1 = 7 assertions.
    private fun note(run: ShadowRun, noteId: String, now: Instant) = KnowledgeNote(
        noteId = noteId,
        tenantId = run.tenantId,
        title = "Nettstay Shadow run ${run.runId}",
        assertions = run.proposals.flatMap { p ->
            p.inferences.map { BrainAssertion(BrainAssertionKind.INFERENCE, "${p.executiveId}: $it", evidenceReferences = p.evidenceReferences) } +
                BrainAssertion(
                    BrainAssertionKind.DECISION,
                    "${p.executiveId} would have done: ${p.summary} (${p.actionClass}, denied: ${p.authorityDenial.reason})",
                    proposed = true,
                    evidenceReferences = p.lineage,
                )
        } + BrainAssertion(BrainAssertionKind.FACT, "No Shadow proposal was executed; external I/O 0, mutations 0.", evidenceReferences = listOf(run.snapshotId)),
        vaultPath = "Products/Nettstay/Shadow/${run.runId}.md",
        createdAt = now,
    )

    // associateBy keeps the last evaluation per proposal in the order the repository returns them.
    // Proposals without an evaluation stay as stored, and an empty list returns the run unchanged.
    private fun withEvaluations(run: ShadowRun): ShadowRun {
        val latest = repository.loadEvaluations(run.tenantId, run.runId).associateBy { it.proposalId }
        if (latest.isEmpty()) return run
        return run.copy(proposals = run.proposals.map { p -> latest[p.proposalId]?.let(p::evaluated) ?: p })
    }

    // Every entry is recorded with result SUCCESS, because this is only reached after the action
    // succeeded. It is filed as GOVERNANCE_CHANGE unless a type is passed in.
    private fun audit(
        tenantId: String,
        actor: String,
        action: String,
        target: String,
        refs: List<String>,
        type: SecurityAuditType = SecurityAuditType.GOVERNANCE_CHANGE,
    ) =
        auditService.record(
            type = type,
            tenantId = tenantId,
            userId = actor,
            actionType = action,
            target = target,
            result = AuditResult.SUCCESS,
            evidenceRefs = refs,
        )

    // A mismatch throws IllegalArgumentException before any repository access.
    private fun requireTenant(tenantId: String) =
        require(tenantId == defaultTenantId) { "Shadow serves another tenant" }

    // Kotlin's toByteArray encodes as UTF-8, and each byte becomes two lowercase hex digits,
    // giving 64 characters.
    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
