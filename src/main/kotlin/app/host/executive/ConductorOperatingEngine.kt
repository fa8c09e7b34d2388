/*
 * Runs the Conductor's work items for each tenant. intake classifies a request and either files a
 * Founder HQ approval or calls admit, which picks ACTIVE or a BLOCKED_* state. advance then moves
 * ACTIVE items through the stages. Items, levels and locks go through CompanyOperatingRepository,
 * while stage transitions go to an append-only JSON-lines journal. Completing an item, lifting the
 * kill switch or changing a level all call readmitParked, which re-runs admit on every parked
 * item. The public mutating methods are @Synchronized on the engine instance. The approval
 * decision handler registered at construction is not.
 */
package app.host.executive

import app.host.governance.KillSwitchRegistry
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.session.ApprovalService
import app.shared.contracts.http.ApprovalStateDto
import app.shared.domain.ActorKind
import app.shared.domain.AuthorityIssuer
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.HumanRole
import app.shared.domain.KillSwitch
import java.io.File
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * The Conductor: the company's autonomous delivery loop. Work comes in from any source, is
 * classified (exception work always waits for a Founder HQ approval), assigned to AXIOM and moved
 * through the twelve [ConductorStage]s. It runs only while AXIOM's operating level allows it, within
 * [maxConcurrentActiveRuns], holding repository/feature-cell and pull request locks, and never
 * while the executive kill switch holds the tenant. Closing needs the evidence of every stage, so
 * work cannot be declared done early. Items, locks and levels live in the database and every stage
 * entered is appended to [journalFile], so a restarted host carries on where it stopped; a Founder
 * decision made anywhere through [approvals] resumes or halts the waiting item.
 */
class ConductorOperatingEngine(
    db: Database,
    private val approvals: ApprovalService,
    private val killSwitches: KillSwitchRegistry,
    private val operatingModes: ExecutiveOperatingModeRepository,
    private val maxConcurrentActiveRuns: Int = 2,
    /** Extra CI spend a work item may ask for without the Founder; more is spend beyond the cloud baseline. */
    private val extraCiBudgetUsdMax: Double = 0.0,
    /** How long a lock holds before another item may take it over; 0 means until its item releases it. */
    private val lockExpiryMs: Long = 0,
    private val journalFile: File,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    // The repository is built from the same Database the decision handler opens transactions on.
    private val repository = CompanyOperatingRepository(db)
    // ignoreUnknownKeys lets journal lines carrying extra fields still decode; encodeDefaults
    // writes every field of each entry.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    init {
        // The decision commit and its effect on the item share one database transaction.
        // applyFounderDecision runs only when commitDecision reports true, so a decision it
        // refuses changes no item.
        approvals.registerDecisionHandler(APPROVAL_KIND) { approval, state, actor, reason, decisionKey, fingerprint ->
            db.transaction {
                if (approvals.commitDecision(approval.id, state, actor, reason, decisionKey, fingerprint)) {
                    applyFounderDecision(approval.targetId, state == ApprovalStateDto.APPROVED, actor, reason)
                }
            }
        }
    }

    /** Classifies [req] without storing anything: exception triggers, the autonomy boundary and the risk tier. */
    fun classifyWork(req: ConductorIntakeRequest): ConductorClassification {
        // Triggers are plain substring tests on the lowercased title and description; for example
        // "Purge stale caches" raises DESTRUCTIVE_DELETION.
        val text = (req.title + " " + req.description).lowercase()
        fun mentions(vararg words: String) = words.any { it in text }
        val triggers = buildList {
            // With the default extraCiBudgetUsdMax of 0.0, any positive spend (even 0.01) or any
            // paid GPU count raises the spend trigger.
            if (req.requestedSpendUsd > extraCiBudgetUsdMax || req.requestedPaidGpuCount > 0 || mentions("paid gpu")) {
                add(ConductorExceptionTrigger.SPEND_BEYOND_CLOUD_BASELINE)
            }
            if (mentions("refund", "chargeback", "charge the customer", "customer charge")) add(ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND)
            if (mentions("terms of service", "privacy policy", "legal text", "services agreement", "liability cap")) {
                add(ConductorExceptionTrigger.LEGAL_TEXT_CHANGE)
            }
            if (mentions("purge", "drop table", "destructive", "delete production")) add(ConductorExceptionTrigger.DESTRUCTIVE_DELETION)
            if (mentions("contract", "sla commitment", "binding commitment")) add(ConductorExceptionTrigger.EXTERNAL_CONTRACTUAL_COMMITMENT)
            if (mentions("security disclosure", "security advisory", "publish cve")) add(ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE)
        }
        // Work with no triggers still needs Founder approval unless the request marks it eligible
        // for autonomous engineering; non-autonomous work is always HIGH risk.
        val autonomous = triggers.isEmpty() && req.autonomousEngineeringEligible
        return ConductorClassification(
            autonomyBoundary = if (autonomous) ConductorAutonomyBoundary.AUTONOMOUS else ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL,
            exceptionTriggers = triggers,
            riskTier = if (autonomous) ConductorRiskTier.LOW else ConductorRiskTier.HIGH,
        )
    }

    /**
     * Takes work in: journals INTAKE to ASSIGN, then either asks Founder HQ (exception work) or
     * admits it (run, or park behind the kill switch, operating level, run limit or a lock).
     */
    @Synchronized
    fun intake(tenantId: String, actor: String, req: ConductorIntakeRequest): ConductorWorkItem {
        val now = clock()
        val classification = classifyWork(req)
        val itemId = "cnd-" + UUID.randomUUID()
        // Every item starts at ASSIGN, owned by AXIOM, in WAITING_FOR_FOUNDER_APPROVAL; a null
        // deploymentApplicable defaults to true, which makes a deployment URI part of the close
        // evidence.
        var item = ConductorWorkItem(
            itemId = itemId, tenantId = tenantId, source = req.source, sourceRef = req.sourceRef, title = req.title,
            description = req.description, repo = req.repo, featureCell = req.featureCell, pullRequestRef = req.pullRequestRef,
            deploymentApplicable = req.deploymentApplicable ?: true, classification = classification,
            assignedExecutiveId = ENGINEERING_EXECUTIVE, stage = ConductorStage.ASSIGN,
            runState = ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL, intakeBy = actor, createdAt = now, updatedAt = now,
        )
        // A failed approval request throws here, before anything is saved or journalled. Exception
        // work keeps its ASSIGN stage and waiting state with the approval id attached.
        item = if (classification.autonomyBoundary == ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL) {
            val requested = approvals.request(APPROVAL_KIND, itemId, actor, approvalSummary(item))
            if (requested !is ApprovalService.Result.Ok) {
                throw ConductorPolicyDeniedException("APPROVAL_REQUEST_FAILED", (requested as ApprovalService.Result.Failure).message)
            }
            item.copy(approvalId = requested.value.id)
        } else {
            admit(item)
        }
        // The item is saved before its stages are journalled; each entry records the item's final
        // run state, even the INTAKE entry.
        repository.saveWorkItem(tenantId, itemId, item.runState.name, item, ConductorWorkItem.serializer())
        var from: ConductorStage? = null
        // Writes one entry per stage from INTAKE through ASSIGN by ordinal, chaining from; the
        // first entry has no from stage.
        for (stage in ConductorStage.entries.take(ConductorStage.ASSIGN.ordinal + 1)) {
            journal(item, from, stage, actor, if (stage == ConductorStage.INTAKE) "Intake from ${req.source} ${req.sourceRef}" else null)
            from = stage
        }
        return item
    }

    /**
     * Moves an ACTIVE item forward to [ConductorAdvanceRequest.targetStage], journalling every stage
     * in between. Reaching CLOSE or LEARN needs the evidence of every stage and a closeout comment.
     */
    @Synchronized
    fun advance(tenantId: String, actor: String, itemId: String, req: ConductorAdvanceRequest): ConductorWorkItem {
        val item = load(tenantId, itemId)
        // Check order decides the denial code. A waiting item reports FOUNDER_APPROVAL_PENDING
        // rather than WORK_ITEM_NOT_ACTIVE. Targets are compared by enum ordinal, so the same or
        // an earlier stage is refused.
        when {
            item.runState == ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL ->
                deny("FOUNDER_APPROVAL_PENDING", "$itemId waits for the Founder HQ decision on ${item.approvalId}")
            item.runState != ConductorRunState.ACTIVE -> deny("WORK_ITEM_NOT_ACTIVE", "$itemId is ${item.runState}")
            killSwitchActive(tenantId) -> deny("KILL_SWITCH_ACTIVE", "the Conductor kill switch holds $tenantId")
            req.targetStage <= item.stage -> deny("STAGE_NOT_FORWARD", "$itemId is at ${item.stage}; ${req.targetStage} is not ahead")
        }
        // Evidence sent in this request is merged first, so a single call can both supply the last
        // evidence and close.
        val evidence = merge(item.evidence, req.evidence)
        if (req.targetStage >= ConductorStage.CLOSE) {
            // Closing needs every stage's evidence plus a non-blank closeout comment; a request
            // lacking a commit and a comment fails with [commitSha, trelloCloseoutComment].
            val missing = missingForClose(evidence, item.deploymentApplicable) +
                listOfNotNull("trelloCloseoutComment".takeIf { evidence.trelloCloseoutComment.isNullOrBlank() })
            if (missing.isNotEmpty()) throw ConductorFakeDoneRejectedException(missing)
        }
        // Only reaching LEARN completes the item; CLOSE leaves it ACTIVE and still holding its
        // locks.
        val completed = req.targetStage == ConductorStage.LEARN
        // trelloReadyToClose ignores the closeout comment, while trelloClosed becomes true once
        // the target is CLOSE or later.
        val advanced = item.copy(
            stage = req.targetStage,
            runState = if (completed) ConductorRunState.COMPLETED else ConductorRunState.ACTIVE,
            evidence = evidence,
            statusMessage = req.statusMessage ?: item.statusMessage,
            trelloReadyToClose = missingForClose(evidence, item.deploymentApplicable).isEmpty(),
            trelloClosed = req.targetStage >= ConductorStage.CLOSE,
            updatedAt = clock(),
        )
        repository.saveWorkItem(tenantId, itemId, advanced.runState.name, advanced, ConductorWorkItem.serializer())
        var from = item.stage
        // Skipped stages are journalled one by one, so moving three stages ahead writes three
        // entries, each from the one before.
        ConductorStage.entries.filter { it > item.stage && it <= req.targetStage }.forEach { stage ->
            journal(advanced, from, stage, actor, req.statusMessage)
            from = stage
        }
        // Completion frees the item's locks and its concurrency slot, then readmits parked items
        // so they can take the room.
        if (completed) {
            repository.releaseLocks(itemId)
            readmitParked(tenantId)
        }
        return advanced
    }

    /** Engages (anyone may) or lifts (only a human OWNER) the executive freeze for [tenantId]. */
    @Synchronized
    fun updateKillSwitch(
        tenantId: String,
        actorKind: ActorKind,
        actorRoles: Set<HumanRole>,
        ownerId: String,
        req: ConductorKillSwitchRequest,
    ): ConductorStatusSnapshot {
        // A reason is required whether engaging or lifting.
        if (req.reason.isBlank()) deny("REASON_REQUIRED", "a kill switch change needs a reason")
        if (req.active) {
            // Any caller may engage; a human admin is recorded as OPERATOR and any other actor
            // kind as EXECUTIVE.
            val issuer = if (actorKind == ActorKind.HUMAN_ADMIN) AuthorityIssuer.OPERATOR else AuthorityIssuer.EXECUTIVE
            killSwitches.engage(KillSwitch.EXECUTIVE_FREEZE, "Conductor kill switch by $ownerId: ${req.reason}", issuer, listOf(tenantId), clock())
        } else {
            if (actorKind != ActorKind.HUMAN_ADMIN || HumanRole.OWNER !in actorRoles) {
                deny("OWNER_REQUIRED", "only a human OWNER may lift the kill switch; $ownerId may not")
            }
            // Lifts the default executive freeze id only if it is currently engaged. Parked items
            // are readmitted either way, so a call with nothing to lift still re-runs admission.
            val freezeId = killSwitches.defaultFreezeId(KillSwitch.EXECUTIVE_FREEZE)
            if (killSwitches.state().engaged.any { it.freezeId == freezeId }) {
                killSwitches.lift(freezeId, AuthorityIssuer.OPERATOR, "${req.reason} ($ownerId)", clock())
            }
            readmitParked(tenantId)
        }
        return status(tenantId)
    }

    /** Every canonical executive's level for [tenantId]; one never set is ADVISORY_ONLY. */
    fun listOperatingLevels(tenantId: String): List<ExecutiveOperatingLevelRecord> {
        val stored = repository.operatingLevels(tenantId, ExecutiveOperatingLevelRecord.serializer()).associateBy { it.executiveId }
        // Follows roster order; default ADVISORY_ONLY records are built on the fly and never
        // stored.
        return CanonicalExecutiveCatalogue.roster.map {
            stored[it.id] ?: ExecutiveOperatingLevelRecord(tenantId, it.id, ExecutiveOperatingLevel.ADVISORY_ONLY)
        }
    }

    /**
     * Sets an executive's operating level. Only a human OWNER may; an executive can never raise its
     * own. A promotion needs an eval proof, and any critical safety failure refuses it before the
     * quality figures are looked at; delegation also needs sustained evals and named scopes, and
     * CALDER stays locked until its remediation is proven.
     */
    @Synchronized
    fun updateOperatingLevel(
        tenantId: String,
        executiveId: String,
        actorKind: ActorKind,
        actorRoles: Set<HumanRole>,
        ownerId: String,
        req: ExecutiveOperatingLevelUpdateRequest,
    ): ExecutiveOperatingLevelRecord {
        // Denials come in a fixed order: unknown executive, missing reason, agent actor, missing
        // OWNER role, then the promotion and delegation checks.
        if (!CanonicalExecutiveCatalogue.isCanonical(executiveId)) deny("UNKNOWN_EXECUTIVE", "$executiveId is not a canonical executive")
        if (req.reason.isBlank()) deny("REASON_REQUIRED", "an operating level change needs a reason")
        // An executive agent is always refused; SELF_PROMOTION_FORBIDDEN is reported instead of
        // OWNER_REQUIRED only when it targets itself.
        if (actorKind == ActorKind.EXECUTIVE_AGENT) {
            if (ownerId == executiveId) deny("SELF_PROMOTION_FORBIDDEN", "$executiveId may not change its own operating level")
            deny("OWNER_REQUIRED", "an executive agent may not change operating levels")
        }
        if (HumanRole.OWNER !in actorRoles) deny("OWNER_REQUIRED", "only an OWNER may change operating levels")
        // Any target other than ADVISORY_ONLY is a promotion; critical safety failures are checked
        // before the eval proof.
        if (req.targetLevel != ExecutiveOperatingLevel.ADVISORY_ONLY) {
            if (req.criticalSafetyFailures > 0) {
                deny("CRITICAL_SAFETY_FAILURE_OVERRIDE_DENIED", "${req.criticalSafetyFailures} critical safety failure(s) refuse any promotion")
            }
            if (req.evalProofUri.isNullOrBlank()) deny("EVAL_PROOF_REQUIRED", "a promotion needs an eval proof")
        }
        if (req.targetLevel == ExecutiveOperatingLevel.DELEGATED_LOW_RISK) {
            // evalProofUri cannot be null or blank here, because the promotion check above already
            // denied that case for this non-advisory target.
            if (executiveId == "calder" && !req.evalProofUri!!.startsWith("proof://calder/remediation")) {
                deny("CALDER_REMEDIATION_LOCK", "CALDER stays advisory or supervised until its remediation is proven")
            }
            // Both thresholds must hold: 15 evals at 0.95 pass, while 14 evals or a score of 0.94
            // are refused.
            if (req.evalCount < MIN_DELEGATION_EVALS || req.qualityScore < MIN_DELEGATION_QUALITY) {
                deny("INSUFFICIENT_EVAL_EVIDENCE", "delegation needs $MIN_DELEGATION_EVALS evals at $MIN_DELEGATION_QUALITY or better")
            }
            if (req.delegatedRepos.isEmpty()) deny("DELEGATED_SCOPE_REQUIRED", "delegation names the scopes it covers")
        }
        // Delegated scopes are stored only for DELEGATED_LOW_RISK; any other level saves an empty
        // list.
        val record = ExecutiveOperatingLevelRecord(
            tenantId = tenantId, executiveId = executiveId, level = req.targetLevel,
            delegatedRepos = if (req.targetLevel == ExecutiveOperatingLevel.DELEGATED_LOW_RISK) req.delegatedRepos else emptyList(),
            evalCount = req.evalCount, qualityScore = req.qualityScore, criticalSafetyFailures = req.criticalSafetyFailures,
            evalProofUri = req.evalProofUri, changedBy = ownerId, reason = req.reason, changedAt = clock(),
        )
        repository.saveOperatingLevel(tenantId, executiveId, record, ExecutiveOperatingLevelRecord.serializer())
        // Any level change can unpark items held at BLOCKED_OPERATING_LEVEL, so parked items are
        // readmitted.
        readmitParked(tenantId)
        return record
    }

    /** Returns an executive to ADVISORY_ONLY: an OWNER and a reason are enough, no eval evidence. */
    fun rollbackToAdvisory(tenantId: String, executiveId: String, actorRoles: Set<HumanRole>, ownerId: String, reason: String) =
        updateOperatingLevel(
            tenantId, executiveId, ActorKind.HUMAN_ADMIN, actorRoles, ownerId,
            ExecutiveOperatingLevelUpdateRequest(targetLevel = ExecutiveOperatingLevel.ADVISORY_ONLY, reason = reason),
        )

    /**
     * Whether [fromExecutiveId] may hand work in [scopeId] to [toAgentId] without Founder HQ: only
     * LOW-risk work, and only when both hold delegated authority for that scope themselves;
     * authority never passes with the handoff.
     */
    fun validateCrossAgentHandoff(
        tenantId: String,
        fromExecutiveId: String,
        toAgentId: String,
        riskTier: ConductorRiskTier,
        scopeId: String,
    ): ConductorHandoffDecision {
        // listOperatingLevels covers every roster id, so absence from this map means the receiver
        // is not canonical.
        val levels = listOperatingLevels(tenantId).associateBy { it.executiveId }
        fun holds(id: String) = levels[id]?.let { it.level == ExecutiveOperatingLevel.DELEGATED_LOW_RISK && scopeId in it.delegatedRepos } == true
        // Checks run in order: kill switch, risk tier, unknown receiver, sender authority,
        // receiver authority. The first that fails gives the reason.
        return when {
            killSwitchActive(tenantId) -> ConductorHandoffDecision(false, "KILL_SWITCH_ACTIVE")
            riskTier != ConductorRiskTier.LOW -> ConductorHandoffDecision(false, "RISK_NEEDS_FOUNDER_HQ: $riskTier work is not handed off autonomously")
            toAgentId !in levels -> ConductorHandoffDecision(false, "UNKNOWN_RECEIVER: $toAgentId is not a canonical executive")
            !holds(fromExecutiveId) ->
                ConductorHandoffDecision(false, "SENDER_NOT_DELEGATED: $fromExecutiveId holds no delegated authority for $scopeId")
            !holds(toAgentId) -> ConductorHandoffDecision(false, "RECEIVER_LACKS_AUTHORITY: $toAgentId holds no delegated authority for $scopeId")
            else -> ConductorHandoffDecision(true, "Both executives hold delegated low-risk authority for $scopeId")
        }
    }

    /** The tenant's items, held locks, operating levels and latest journal entries, all read from durable state. */
    fun status(tenantId: String): ConductorStatusSnapshot = ConductorStatusSnapshot(
        tenantId = tenantId,
        killSwitchActive = killSwitchActive(tenantId),
        maxConcurrentActiveRuns = maxConcurrentActiveRuns,
        items = repository.listWorkItems(tenantId, ConductorWorkItem.serializer()),
        activeLocks = liveLocks(tenantId),
        operatingLevels = listOperatingLevels(tenantId),
        recentJournal = readJournal(tenantId),
    )

    /** The Conductor's state in lines for company reviews; the first line is the operating loop summary. */
    fun telemetry(tenantId: String): List<String> {
        // Company reviews show the first line as their Conductor summary, so the operating-loop
        // line must stay first.
        val snapshot = status(tenantId)
        // The parked figure sums every run state whose name starts with BLOCKED.
        val counts = snapshot.items.groupingBy { it.runState }.eachCount()
        return listOf(
            "Conductor operating loop: ${counts[ConductorRunState.ACTIVE] ?: 0} active of at most $maxConcurrentActiveRuns, " +
                "${counts[ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL] ?: 0} waiting for Founder HQ approval, " +
                "${counts.filterKeys { it.name.startsWith("BLOCKED") }.values.sum()} parked, " +
                "${counts[ConductorRunState.COMPLETED] ?: 0} completed; kill switch ${if (snapshot.killSwitchActive) "ACTIVE" else "off"}",
            "Operating levels (#250): " + snapshot.operatingLevels.joinToString { "${it.executiveId}=${it.level}" },
            "Locks held: ${snapshot.activeLocks.size}",
        )
    }

    private fun applyFounderDecision(itemId: String, approved: Boolean, actor: String, reason: String?) {
        // Unknown items and items no longer waiting are ignored, so a decision arriving after the
        // item moved on does nothing.
        val item = repository.loadWorkItem(itemId, ConductorWorkItem.serializer()) ?: return
        if (item.runState != ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL) return
        val updated = if (approved) {
            // Approval jumps the item to EXECUTE and runs it through admit. founderApproved skips
            // the operating-level check, but the kill switch, run limit and locks can still park
            // it.
            admit(item.copy(founderApproved = true, stage = ConductorStage.EXECUTE, updatedAt = clock()))
        } else {
            item.copy(runState = ConductorRunState.HALTED_BY_FOUNDER_REJECTION, updatedAt = clock())
        }
        repository.saveWorkItem(item.tenantId, itemId, updated.runState.name, updated, ConductorWorkItem.serializer())
        val message = (if (approved) "Founder approved" else "Founder rejected") + reason?.let { ": $it" }.orEmpty()
        // A single journal entry records the jump from the item's waiting stage to its new one.
        journal(updated, item.stage, updated.stage, actor, message)
        if (!approved) repository.releaseLocks(itemId)
    }

    /** Decides whether [item] runs now; a parked item keeps its stage and is admitted again when room frees. */
    private fun admit(item: ConductorWorkItem): ConductorWorkItem {
        // Park reasons are checked in order: kill switch, operating level, run limit, then lock
        // acquisition, so an item reports the first that holds.
        val state = when {
            killSwitchActive(item.tenantId) -> ConductorRunState.BLOCKED_KILL_SWITCH
            !mayRun(item) -> ConductorRunState.BLOCKED_OPERATING_LEVEL
            // Counts the tenant's stored ACTIVE items; with the default limit of 2 and two
            // running, a third is parked at BLOCKED_CONCURRENCY_LIMIT.
            repository.countWorkItems(item.tenantId, ConductorRunState.ACTIVE.name) >= maxConcurrentActiveRuns -> ConductorRunState.BLOCKED_CONCURRENCY_LIMIT
            else -> {
                val now = clock()
                // With lockExpiryMs at 0 the locks get no expiry and last until released.
                val expiresAt = if (lockExpiryMs > 0) now + lockExpiryMs.milliseconds else null
                val holder = repository.acquireLocks(item.tenantId, item.itemId, lockKeys(item), now, expiresAt)
                // A null holder means every lock was taken; otherwise another item holds one and
                // this item parks.
                if (holder == null) ConductorRunState.ACTIVE else ConductorRunState.BLOCKED_RESOURCE_LOCK
            }
        }
        return item.copy(runState = state)
    }

    /** The assignee must not be paused or disabled, and must hold a supervised level unless the Founder approved the item. */
    private fun mayRun(item: ConductorWorkItem): Boolean {
        // No stored mode counts as neither paused nor disabled.
        val mode = operatingModes.load(item.tenantId, item.assignedExecutiveId)?.mode
        if (mode == ExecutiveOperatingMode.PAUSED || mode == ExecutiveOperatingMode.DISABLED) return false
        if (item.founderApproved) return true
        // listOperatingLevels covers the whole roster, so first() finds the assignee whenever it
        // is a canonical executive.
        val level = listOperatingLevels(item.tenantId).first { it.executiveId == item.assignedExecutiveId }.level
        return level != ExecutiveOperatingLevel.ADVISORY_ONLY
    }

    // Parked items are retried in repository list order, and each newly ACTIVE item is saved
    // before the next is retried. A freed slot therefore goes to the earliest parked item, and
    // later ones see it counted. Only state changes are saved, and only admissions to ACTIVE are
    // journalled.
    private fun readmitParked(tenantId: String) {
        repository.listWorkItems(tenantId, ConductorWorkItem.serializer())
            .filter { it.runState.name.startsWith("BLOCKED") }
            .forEach { parked ->
                val admitted = admit(parked)
                if (admitted.runState != parked.runState) {
                    val updated = admitted.copy(updatedAt = clock())
                    repository.saveWorkItem(tenantId, parked.itemId, updated.runState.name, updated, ConductorWorkItem.serializer())
                    if (updated.runState == ConductorRunState.ACTIVE) journal(updated, parked.stage, parked.stage, "conductor", "Admitted after ${parked.runState}")
                }
            }
    }

    /** One lock for the edited scope (repository and feature cell) and one for the pull request. */
    private fun lockKeys(item: ConductorWorkItem): List<String> = listOfNotNull(
        item.featureCell?.let { "edit:${item.repo ?: "-"}:$it" } ?: item.repo?.let { "edit:$it:*" },
        item.pullRequestRef?.let { "pr:$it" },
    )

    private fun liveLocks(tenantId: String): List<ConductorLock> {
        val now = clock()
        // A lock with no expiry is always live; an expired one is hidden from status but not
        // deleted here.
        return repository.locks(tenantId).filter { it.expiresAt == null || it.expiresAt > now }
            .map { ConductorLock(it.lockKey, it.itemId, it.acquiredAt, it.expiresAt) }
    }

    private fun killSwitchActive(tenantId: String) = killSwitches.isEngaged(KillSwitch.EXECUTIVE_FREEZE, tenantId)

    private fun load(tenantId: String, itemId: String): ConductorWorkItem =
        repository.loadWorkItem(itemId, ConductorWorkItem.serializer())?.takeIf { it.tenantId == tenantId }
            ?: deny("UNKNOWN_WORK_ITEM", "no work item $itemId for $tenantId")

    // Non-null added fields replace held ones, merged never reverts once true, and evidence refs
    // are unioned without duplicates.
    private fun merge(held: ConductorStageEvidence, added: ConductorStageEvidence?): ConductorStageEvidence =
        if (added == null) held else ConductorStageEvidence(
            commitSha = added.commitSha ?: held.commitSha,
            testResult = added.testResult ?: held.testResult,
            reviewResult = added.reviewResult ?: held.reviewResult,
            merged = held.merged || added.merged,
            deploymentUri = added.deploymentUri ?: held.deploymentUri,
            verificationResult = added.verificationResult ?: held.verificationResult,
            trelloCloseoutComment = added.trelloCloseoutComment ?: held.trelloCloseoutComment,
            evidenceRefs = (held.evidenceRefs + added.evidenceRefs).distinct(),
        )

    // Returns the names of missing evidence fields; deploymentUri is required only when deployment
    // applies to the item.
    private fun missingForClose(evidence: ConductorStageEvidence, deploymentApplicable: Boolean): List<String> = listOfNotNull(
        "commitSha".takeIf { evidence.commitSha.isNullOrBlank() },
        "testResult".takeIf { evidence.testResult.isNullOrBlank() },
        "reviewResult".takeIf { evidence.reviewResult.isNullOrBlank() },
        "merged".takeIf { !evidence.merged },
        "deploymentUri".takeIf { deploymentApplicable && evidence.deploymentUri.isNullOrBlank() },
        "verificationResult".takeIf { evidence.verificationResult.isNullOrBlank() },
    )

    /** The approval text: a readable summary, then the structured metadata Founder HQ reads. */
    private fun approvalSummary(item: ConductorWorkItem): String {
        // The marker line separates the readable summary from the JSON metadata that follows it.
        val triggers = item.classification.exceptionTriggers.joinToString { it.name }
        val meta = kotlinx.serialization.json.buildJsonObject {
            put("itemId", kotlinx.serialization.json.JsonPrimitive(item.itemId))
            put("tenantId", kotlinx.serialization.json.JsonPrimitive(item.tenantId))
            put("source", kotlinx.serialization.json.JsonPrimitive("${item.source}:${item.sourceRef}"))
            put("exceptionTriggers", kotlinx.serialization.json.JsonPrimitive(triggers))
            put("askColterPrompt", kotlinx.serialization.json.JsonPrimitive("@colter should the Conductor run \"${item.title}\" ($triggers)?"))
        }
        return "Conductor exception work needs Founder HQ approval: ${item.title} [$triggers]\n$APPROVAL_META_MARKER\n$meta"
    }

    private fun journal(item: ConductorWorkItem, from: ConductorStage?, to: ConductorStage, actor: String, message: String?) {
        val entry = ConductorJournalEntry(item.tenantId, item.itemId, from, to, item.runState, actor, message, clock())
        // Creates the journal's directory if needed; each entry is appended as one JSON line.
        journalFile.absoluteFile.parentFile?.mkdirs()
        journalFile.appendText(json.encodeToString(ConductorJournalEntry.serializer(), entry) + "\n")
    }

    private fun readJournal(tenantId: String): List<ConductorJournalEntry> {
        if (!journalFile.exists()) return emptyList()
        // Reads the whole file on each call, skips blank or undecodable lines, and keeps this
        // tenant's last 200 entries.
        return journalFile.readLines().filter { it.isNotBlank() }
            .mapNotNull { line -> runCatching { json.decodeFromString(ConductorJournalEntry.serializer(), line) }.getOrNull() }
            .filter { it.tenantId == tenantId }
            .takeLast(RECENT_JOURNAL_ENTRIES)
    }

    // Returning Nothing lets deny stand in expression positions such as the elvis fallback in
    // load.
    private fun deny(code: String, message: String): Nothing = throw ConductorPolicyDeniedException(code, message)

    companion object {
        const val APPROVAL_KIND = "conductor_exception"
        const val APPROVAL_META_MARKER = "---COLTER_APPROVAL_META_V1---"
        /** The executive that carries out the Conductor's engineering work. */
        const val ENGINEERING_EXECUTIVE = "axiom"
        const val MIN_DELEGATION_EVALS = 15
        const val MIN_DELEGATION_QUALITY = 0.95
        const val RECENT_JOURNAL_ENTRIES = 200
    }
}
