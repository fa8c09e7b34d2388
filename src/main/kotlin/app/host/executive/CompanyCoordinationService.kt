/*
 * Runs every company-coordination write behind a cached startup-gate result, a roster check and an
 * append-only event log. One of the two `runStartupGates` overloads must run first. It stores its
 * result in `lastGates`, and every mutating method calls `requireReady`, which refuses work until
 * that result says ready. A write then checks that the named executives are canonical and
 * registered, and that any referenced objective or cycle exists. It stores the record with
 * `insertOnce`, using the returned record for any vault note, and logs an event. Read and list
 * methods skip the gate check, so they still work while coordination is closed.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyCoordinationRepository.Companion.APPROVAL
import app.host.persistence.CompanyCoordinationRepository.Companion.ASSIGNMENT
import app.host.persistence.CompanyCoordinationRepository.Companion.CONFLICT
import app.host.persistence.CompanyCoordinationRepository.Companion.CONTRIBUTION
import app.host.persistence.CompanyCoordinationRepository.Companion.CYCLE
import app.host.persistence.CompanyCoordinationRepository.Companion.DECISION
import app.host.persistence.CompanyCoordinationRepository.Companion.DEPENDENCY
import app.host.persistence.CompanyCoordinationRepository.Companion.ESCALATION
import app.host.persistence.CompanyCoordinationRepository.Companion.HANDOFF
import app.host.persistence.CompanyCoordinationRepository.Companion.METRIC
import app.host.persistence.CompanyCoordinationRepository.Companion.OBJECTIVE
import app.host.persistence.CompanyCoordinationRepository.Companion.OPERATING_STATE
import app.host.persistence.CompanyCoordinationRepository.Companion.PRIORITY
import app.host.persistence.CompanyCoordinationRepository.Companion.RISK
import app.host.persistence.ExecutiveRepository
import app.shared.domain.ApprovalStatus
import app.shared.domain.CompanyMetric
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyOperatingState
import app.shared.domain.CompanyRisk
import app.shared.domain.CompanyRiskStatus
import app.shared.domain.ConflictStatus
import app.shared.domain.CoordinationApproval
import app.shared.domain.CoordinationGateResult
import app.shared.domain.CycleStatus
import app.shared.domain.DependencyStatus
import app.shared.domain.EscalationStatus
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveConflict
import app.shared.domain.ExecutiveCycle
import app.shared.domain.ExecutiveCycleContribution
import app.shared.domain.ExecutiveDecision
import app.shared.domain.ExecutiveDependency
import app.shared.domain.ExecutiveEscalation
import app.shared.domain.ExecutiveHandoff
import app.shared.domain.PortfolioPriority
import java.util.UUID
import kotlinx.datetime.Clock

/** A coordination request refused: gates not passed, an unknown executive, or a broken rule. */
class CoordinationFailClosedException(message: String) : IllegalStateException(message)

/**
 * Coordinates the canonical executives on company-level work: objectives and their assignments,
 * dependencies, handoffs, approvals, conflicts, escalations to COLTER, decisions, operating cycles,
 * the portfolio, risks, metrics and operating-state snapshots. Nothing is accepted until the
 * startup gates of [gate] passed (fail closed); every record is kept in [coordinationRepo], every
 * step lands in the coordination event log, and company notes go to `/Company/` in the vault.
 */
class CompanyCoordinationService(
    private val executiveService: ExecutiveService,
    private val knowledge: KnowledgeGovernanceService,
    private val gate: CompanyRealityGate,
    private val obsidian: LocalObsidianGateway,
    private val coordinationRepo: CompanyCoordinationRepository,
    private val executiveRepo: ExecutiveRepository,
) {
    @Volatile private var lastGates: CoordinationGateResult? = null

    /**
     * Runs gates A to G against the host's executives and the [discoveredManifests]. The vault
     * counts as healthy (gate D) only when it reports [obsidianHealthy] and its knowledge ingest
     * check passed ([ingestGraphPass]). With [persist] the result is also published to
     * `/Company/State/` for humans to read. With [requireCanonical] a discovered manifest whose name
     * or title drifts from the canonical roster blocks gate B instead of being reported only.
     */
    fun runStartupGates(
        discoveredManifests: List<CanonicalAuthorityGate.DiscoveredManifest>,
        snapshotId: String,
        obsidianHealthy: Boolean = true,
        persist: Boolean = false,
        ingestGraphPass: Boolean = true,
        requireCanonical: Boolean = false,
    ): CoordinationGateResult {
        // The vault and the ingest check are folded into one health flag. Healthy `true` with
        // ingest `false` hands `false` to the gate.
        val result = gate.evaluate(discoveredManifests, executiveRepo.loadAllInstances(), coordinationRepo, obsidianHealthy && ingestGraphPass, snapshotId, requireCanonical)
        lastGates = result
        // The event detail is "ready", or the blockers joined with "; ". Blockers `a` and `b` give
        // "a; b".
        coordinationRepo.appendEvent("GATES_EVALUATED", snapshotId, if (result.readyToCoordinate) "ready" else result.blockers.joinToString("; "))
        // `publish` does not call `requireReady`, so the gate report can be written even when the
        // gates failed.
        if (persist) {
            // The note lists the evidence lines first, then the blockers, each as a "- " bullet.
            publish(
                "/Company/State/gates-$snapshotId.md",
                "# Coordination gates $snapshotId\n\nReady: ${result.readyToCoordinate}\n\n" +
                    (result.gateEvidence + result.blockers).joinToString("\n") { "- $it" } + "\n",
            )
        }
        return result
    }

    /**
     * The startup gates as a deployment runs them against its own roster: besides gates A to G,
     * every [expectedManifests] executive must be discovered and nothing discovered may be
     * unexpected, and every discovered manifest must come from [manifestSource] (gate B). The
     * knowledge ingest check passed when it reported no [ingestFailures]; each one is a blocker.
     */
    fun runStartupGates(
        discoveredManifests: List<CanonicalAuthorityGate.DiscoveredManifest>,
        expectedManifests: List<CanonicalAuthorityGate.DiscoveredManifest>,
        ingestFailures: List<String>,
        snapshotId: String,
        obsidianHealthy: Boolean,
        manifestSource: String,
    ): CoordinationGateResult {
        // Ids are compared as sets, so one id repeated across several manifests counts once here.
        val discoveredIds = discoveredManifests.map { it.id }.toSet()
        val expectedIds = expectedManifests.map { it.id }.toSet()
        // Expected {a, b} and discovered {b, c} give two blockers: a expected but not discovered,
        // and c discovered but not expected. The source check runs per manifest, so each manifest
        // from another source adds its own blocker.
        val rosterBlockers = (expectedIds - discoveredIds).map { "gate-b: expected executive $it not discovered" } +
            (discoveredIds - expectedIds).map { "gate-b: $it discovered but not expected" } +
            discoveredManifests.filter { it.source != manifestSource }.map { "gate-b: ${it.id} discovered from ${it.source}, not $manifestSource" }
        // Any ingest failure makes the vault unhealthy for the base evaluation, on top of the
        // blockers added below.
        val base = gate.evaluate(discoveredManifests, executiveRepo.loadAllInstances(), coordinationRepo, obsidianHealthy && ingestFailures.isEmpty(), snapshotId)
        val extra = rosterBlockers + ingestFailures.map { "gate-d: knowledge ingest failed: $it" }
        // With no extra blockers the base result is returned as it is. Otherwise readiness is
        // forced false. The gate B flag is cleared only when roster blockers exist, so ingest
        // failures alone leave it as the gate computed it.
        val result = if (extra.isEmpty()) base else base.copy(
            gateBPassed = base.gateBPassed && rosterBlockers.isEmpty(),
            readyToCoordinate = false,
            blockers = base.blockers + extra,
        )
        // This overload records and logs its result like the other one, but never publishes a gate
        // note.
        lastGates = result
        coordinationRepo.appendEvent("GATES_EVALUATED", snapshotId, if (result.readyToCoordinate) "ready" else result.blockers.joinToString("; "))
        return result
    }

    fun proposeCompanyObjective(objective: CompanyObjective): CompanyObjective {
        requireReady()
        // Checked before the equality below, so a missing lead gets its own message.
        if (objective.leadExecutive !in objective.requiredDomains) fail("The lead ${objective.leadExecutive} must be one of the required executives")
        // The required executives must equal the coordinating executives plus the lead, so any
        // extra or missing executive is refused.
        if (objective.requiredDomains != objective.coordinatingExecutives + objective.leadExecutive) {
            fail("The required executives must be the lead and the coordinating executives")
        }
        // Runs after the shape checks and before anything is stored, so an unregistered executive
        // leaves no record behind.
        objective.requiredDomains.forEach(::requireRegistered)
        // Objectives have no parent key (null). The note and the event use the returned `stored`
        // record, not the argument.
        val stored = coordinationRepo.insertOnce(OBJECTIVE, objective.objectiveId, null, objective.idempotencyKey, objective, CompanyObjective.serializer())
        publish("/Company/Objectives/${stored.objectiveId}.md", "# ${stored.title}\n\n${stored.description}\n\nLead: ${stored.leadExecutive}; coordinating: ${stored.coordinatingExecutives.joinToString()}\n")
        event("OBJECTIVE_PROPOSED", stored.objectiveId)
        return stored
    }

    /**
     * Reads like this skip `requireReady` and return null for an unknown id instead of failing.
     */
    fun loadObjective(objectiveId: String): CompanyObjective? = coordinationRepo.load(OBJECTIVE, objectiveId, CompanyObjective.serializer())

    fun objectiveCount(): Int = coordinationRepo.count(OBJECTIVE)

    fun listObjectives(): List<CompanyObjective> = coordinationRepo.list(OBJECTIVE, CompanyObjective.serializer())

    /** Gives a registered canonical executive its part of an objective, in its own domain. */
    fun assignToExecutive(assignment: ExecutiveAssignment): ExecutiveAssignment {
        requireReady()
        requireRegistered(assignment.executiveId)
        // Called only so an unknown objective fails the request; the loaded objective is
        // discarded.
        objective(assignment.objectiveId)
        // The objective id becomes the parent key, and `listAssignmentsForObjective` filters by
        // it.
        return coordinationRepo.insertOnce(ASSIGNMENT, assignment.assignmentId, assignment.objectiveId, assignment.idempotencyKey, assignment, ExecutiveAssignment.serializer())
            .also { event("EXECUTIVE_ASSIGNED", it.assignmentId) }
    }

    fun listAssignmentsForObjective(objectiveId: String): List<ExecutiveAssignment> =
        coordinationRepo.list(ASSIGNMENT, ExecutiveAssignment.serializer(), objectiveId)

    fun declareDependency(dependency: ExecutiveDependency): ExecutiveDependency {
        requireReady()
        // Both executives must be canonical and registered, and they must differ.
        requireTwo(dependency.fromExecutiveId, dependency.toExecutiveId)
        objective(dependency.objectiveId)
        return coordinationRepo.insertOnce(DEPENDENCY, dependency.dependencyId, dependency.objectiveId, dependency.idempotencyKey, dependency, ExecutiveDependency.serializer())
            .also { event("DEPENDENCY_DECLARED", it.dependencyId) }
    }

    fun listDependenciesForObjective(objectiveId: String): List<ExecutiveDependency> =
        coordinationRepo.list(DEPENDENCY, ExecutiveDependency.serializer(), objectiveId)

    fun satisfyDependency(dependencyId: String): ExecutiveDependency {
        requireReady()
        // An unknown id fails before anything is written.
        val dependency = coordinationRepo.load(DEPENDENCY, dependencyId, ExecutiveDependency.serializer()) ?: fail("Unknown dependency $dependencyId")
        // The current status is not checked, so a dependency that is already SATISFIED is
        // rewritten and logged again.
        val satisfied = dependency.copy(status = DependencyStatus.SATISFIED)
        coordinationRepo.replace(DEPENDENCY, dependencyId, satisfied, ExecutiveDependency.serializer())
        event("DEPENDENCY_SATISFIED", dependencyId)
        // Returns the local copy; the record is not read back from the repository.
        return satisfied
    }

    fun proposeHandoff(handoff: ExecutiveHandoff): ExecutiveHandoff {
        requireReady()
        // The same rule as for dependencies: two different registered executives.
        requireTwo(handoff.fromExecutiveId, handoff.toExecutiveId)
        objective(handoff.objectiveId)
        return coordinationRepo.insertOnce(HANDOFF, handoff.handoffId, handoff.objectiveId, handoff.idempotencyKey, handoff, ExecutiveHandoff.serializer())
            .also { event("HANDOFF_PROPOSED", it.handoffId) }
    }

    fun listHandoffs(): List<ExecutiveHandoff> = coordinationRepo.list(HANDOFF, ExecutiveHandoff.serializer())

    /**
     * Every approval is loaded and then filtered in memory down to PENDING.
     */
    fun listPendingApprovals(): List<CoordinationApproval> =
        coordinationRepo.list(APPROVAL, CoordinationApproval.serializer()).filter { it.status == ApprovalStatus.PENDING }

    /** Routes the request to its approver; a request to oneself never gets this far. */
    fun requestApproval(approval: CoordinationApproval): CoordinationApproval {
        requireReady()
        requireTwo(approval.requestedBy, approval.approverExecutiveId)
        // The approval's objective id is used as the parent key without being looked up.
        return coordinationRepo.insertOnce(APPROVAL, approval.approvalId, approval.objectiveId, approval.idempotencyKey, approval, CoordinationApproval.serializer())
            .also { event("APPROVAL_REQUESTED", it.approvalId) }
    }

    /**
     * Records a conflict between executives. COLTER is the only cross-domain authority: a conflict
     * between other executives must go to COLTER, whatever was asked; one COLTER takes part in is
     * COLTER's to decide and is not escalated to itself.
     */
    fun recordConflict(conflict: ExecutiveConflict): ExecutiveConflict {
        requireReady()
        // Duplicates are removed before counting, so parties [a, a] count as 1 and fail.
        if (conflict.parties.distinct().size < 2) fail("A conflict needs at least two executives")
        conflict.parties.forEach(::requireRegistered)
        // The membership test uses exact string equality against the lowercase `COLTER` id.
        val colterDecides = COLTER in conflict.parties
        // The caller's escalation fields and status are overwritten. Parties [x, y] give
        // `escalationRequired` true and `escalatedTo` "colter". Parties [colter, x] give false and
        // null. The status is always OPEN.
        val recorded = conflict.copy(
            escalationRequired = !colterDecides,
            escalatedTo = if (colterDecides) null else COLTER,
            status = ConflictStatus.OPEN,
        )
        return coordinationRepo.insertOnce(CONFLICT, recorded.conflictId, recorded.objectiveId, recorded.idempotencyKey, recorded, ExecutiveConflict.serializer())
            .also { event("CONFLICT_RECORDED", it.conflictId) }
    }

    fun listConflicts(): List<ExecutiveConflict> = coordinationRepo.list(CONFLICT, ExecutiveConflict.serializer())

    /** Raises a matter to COLTER; when it raises a recorded conflict, that conflict becomes ESCALATED. */
    fun escalateToColter(escalation: ExecutiveEscalation): ExecutiveEscalation {
        requireReady()
        requireRegistered(escalation.originExecutiveId)
        // Without a conflict id nothing is looked up. An unknown conflict id fails before the
        // escalation is stored.
        val conflict = escalation.conflictId?.let { coordinationRepo.load(CONFLICT, it, ExecutiveConflict.serializer()) ?: fail("Unknown conflict $it") }
        // The status is forced to PENDING, whatever the caller set.
        val stored = coordinationRepo.insertOnce(ESCALATION, escalation.escalationId, escalation.objectiveId, escalation.idempotencyKey, escalation.copy(status = EscalationStatus.PENDING), ExecutiveEscalation.serializer())
        // Runs only after the escalation insert returns, so a failed insert leaves the conflict
        // untouched.
        conflict?.let { coordinationRepo.replace(CONFLICT, it.conflictId, it.copy(status = ConflictStatus.ESCALATED, escalatedTo = COLTER), ExecutiveConflict.serializer()) }
        event("ESCALATED_TO_COLTER", stored.escalationId)
        return stored
    }

    fun listEscalations(): List<ExecutiveEscalation> = coordinationRepo.list(ESCALATION, ExecutiveEscalation.serializer())

    fun recordCompanyDecision(decision: ExecutiveDecision): ExecutiveDecision {
        requireReady()
        requireRegistered(decision.decidedBy)
        (decision.contributingExecutives + decision.requiredApprovals).forEach(::requireRegistered)
        // The range is inclusive: 0 and 100 pass, while -1 and 101 fail.
        if (decision.confidence !in 0..100) fail("Confidence must be between 0 and 100")
        val stored = coordinationRepo.insertOnce(DECISION, decision.decisionId, decision.objectiveId, decision.idempotencyKey, decision, ExecutiveDecision.serializer())
        // The decision note is built from the stored record's question, recommendation, rationale
        // and outcome.
        publish("/Company/Decisions/${stored.decisionId}.md", "# ${stored.question}\n\nRecommendation: ${stored.recommendation}\n\nRationale: ${stored.rationale}\n\nOutcome: ${stored.outcome}\n")
        event("DECISION_RECORDED", stored.decisionId)
        return stored
    }

    fun listDecisions(): List<ExecutiveDecision> = coordinationRepo.list(DECISION, ExecutiveDecision.serializer())

    fun startCycle(cycle: ExecutiveCycle): ExecutiveCycle {
        requireReady()
        // A window that ends exactly when it starts is refused as well.
        if (cycle.windowEnd <= cycle.windowStart) fail("A cycle's window must end after it starts")
        // Cycles have no parent key. Contributions use the cycle id as theirs.
        val stored = coordinationRepo.insertOnce(CYCLE, cycle.cycleId, null, cycle.idempotencyKey, cycle, ExecutiveCycle.serializer())
        publish("/Company/Cycles/${stored.cycleId}.md", "# ${stored.cycleType} cycle\n\n${stored.windowStart} to ${stored.windowEnd}\n")
        event("CYCLE_STARTED", stored.cycleId)
        return stored
    }

    fun submitContribution(contribution: ExecutiveCycleContribution): ExecutiveCycleContribution {
        requireReady()
        requireRegistered(contribution.executiveId)
        val cycle = coordinationRepo.load(CYCLE, contribution.cycleId, ExecutiveCycle.serializer()) ?: fail("Unknown cycle ${contribution.cycleId}")
        // Contributions are taken only while the cycle is OPEN, and the message names the cycle's
        // actual status.
        if (cycle.status != CycleStatus.OPEN) fail("Cycle ${cycle.cycleId} is ${cycle.status}")
        // The contribution id serves as both the record id and the idempotency key, and the cycle
        // id is the parent key.
        return coordinationRepo.insertOnce(CONTRIBUTION, contribution.contributionId, cycle.cycleId, contribution.contributionId, contribution, ExecutiveCycleContribution.serializer())
            .also { event("CONTRIBUTION_SUBMITTED", it.contributionId) }
    }

    fun listCycleContributions(cycleId: String): List<ExecutiveCycleContribution> =
        coordinationRepo.list(CONTRIBUTION, ExecutiveCycleContribution.serializer(), cycleId)

    fun setPriority(priority: PortfolioPriority): PortfolioPriority {
        requireReady()
        // The objective is looked up before the rank check, so an unknown objective's error wins.
        objective(priority.objectiveId)
        if (priority.rank < 1) fail("A portfolio rank starts at 1")
        // Only the lower bound is checked; the same rank may be given to several priorities.
        return coordinationRepo.insertOnce(PRIORITY, priority.priorityId, priority.objectiveId, priority.idempotencyKey, priority, PortfolioPriority.serializer())
            .also { event("PRIORITY_SET", it.priorityId) }
    }

    /**
     * Sorted ascending by rank. `sortedBy` is stable, so equal ranks keep the repository's order.
     */
    fun listPriorities(): List<PortfolioPriority> = coordinationRepo.list(PRIORITY, PortfolioPriority.serializer()).sortedBy { it.rank }

    fun recordCompanyRisk(risk: CompanyRisk): CompanyRisk {
        requireReady()
        // Only the owner is checked against the roster; risks have no parent key.
        requireRegistered(risk.owner)
        val stored = coordinationRepo.insertOnce(RISK, risk.riskId, null, risk.idempotencyKey, risk, CompanyRisk.serializer())
        publish("/Company/Risks/${stored.riskId}.md", "# ${stored.title}\n\n${stored.description}\n\nSeverity: ${stored.severity}; owner: ${stored.owner}\n")
        event("RISK_RECORDED", stored.riskId)
        return stored
    }

    fun listCompanyRisks(): List<CompanyRisk> = coordinationRepo.list(RISK, CompanyRisk.serializer())

    fun registerMetric(metric: CompanyMetric): CompanyMetric {
        requireReady()
        // Metrics, like risks, are checked only for a registered owner.
        requireRegistered(metric.owner)
        return coordinationRepo.insertOnce(METRIC, metric.metricId, null, metric.idempotencyKey, metric, CompanyMetric.serializer())
            .also { event("METRIC_REGISTERED", it.metricId) }
    }

    fun listMetrics(): List<CompanyMetric> = coordinationRepo.list(METRIC, CompanyMetric.serializer())

    /** Stores and publishes the company's state now: open work and each canonical executive's status. */
    fun snapshotState(): CompanyOperatingState {
        requireReady()
        // The executives are indexed by id, so each roster entry below can find its instance.
        val instances = executiveRepo.loadAllInstances().associateBy { it.id }
        val state = CompanyOperatingState(
            stateId = "state-${UUID.randomUUID()}",
            activeObjectives = coordinationRepo.list(OBJECTIVE, CompanyObjective.serializer())
                .count { it.lifecycleStage == CompanyObjectiveLifecycle.PROPOSED || it.lifecycleStage == CompanyObjectiveLifecycle.ACTIVE },
            openConflicts = coordinationRepo.list(CONFLICT, ExecutiveConflict.serializer()).count { it.status != ConflictStatus.RESOLVED },
            pendingEscalations = coordinationRepo.list(ESCALATION, ExecutiveEscalation.serializer()).count { it.status == EscalationStatus.PENDING },
            activeRisks = coordinationRepo.list(RISK, CompanyRisk.serializer()).count { it.status != CompanyRiskStatus.CLOSED },
            executiveStates = CanonicalRoster.CANONICAL.associate { it.id to (instances[it.id]?.status?.name ?: "UNREGISTERED") },
            capturedAt = Clock.System.now(),
        )
        // The id is a fresh random UUID that also serves as the idempotency key, so each call
        // stores a new snapshot.
        coordinationRepo.insertOnce(OPERATING_STATE, state.stateId, null, state.stateId, state, CompanyOperatingState.serializer())
        publish(
            "/Company/State/${state.stateId}.md",
            "# Company operating state\n\nCaptured: ${state.capturedAt}\n\nActive objectives: ${state.activeObjectives}; open conflicts: ${state.openConflicts}; " +
                "pending escalations: ${state.pendingEscalations}; active risks: ${state.activeRisks}\n\n" +
                state.executiveStates.entries.joinToString("\n") { "- ${it.key}: ${it.value}" } + "\n",
        )
        // The event is logged after both the store and the publish.
        event("STATE_SNAPSHOT", state.stateId)
        return state
    }

    /**
     * Takes the last snapshot in the order the repository lists them, or null when none is stored.
     */
    fun latestOperatingState(): CompanyOperatingState? = coordinationRepo.list(OPERATING_STATE, CompanyOperatingState.serializer()).lastOrNull()

    /** Publishes a company note; only paths under `/Company/` are coordination's to write. */
    fun publishToBrain(path: String, content: String): Boolean {
        requireReady()
        // Leading slashes are trimmed first, so "/Company/x", "Company/x" and "//Company/x" pass.
        // "/Companyx" fails because the prefix includes the slash.
        if (!path.trimStart('/').startsWith("Company/")) fail("Coordination publishes only under /Company/, not $path")
        // The event is logged whatever `publish` returns.
        return publish(path, content).also { event("BRAIN_PUBLISHED", path) }
    }

    fun eventCount(): Int = coordinationRepo.eventCount()

    /** Appends to the coordination event log for the services that run beside coordination (the cadence). */
    fun recordEvent(eventType: String, subjectId: String, detail: String) = coordinationRepo.appendEvent(eventType, subjectId, detail)

    private fun publish(path: String, content: String): Boolean {
        // The coordinator's `/Company` root is registered before each publish, so a publish never
        // depends on an earlier registration.
        obsidian.registerExecutiveRoot(CompanyRealityGate.COORDINATOR, "/Company")
        return obsidian.publish(CompanyRealityGate.COORDINATOR, path, content)
    }

    private fun requireReady() {
        val gates = lastGates
        if (gates == null || !gates.readyToCoordinate) {
            // Null gates give no suffix. Blockers `a` and `b` add ": a; b".
            fail("Coordination is closed until the startup gates pass" + (gates?.blockers?.joinToString(prefix = ": ", separator = "; ") ?: ""))
        }
    }

    private fun requireRegistered(executiveId: String) {
        // Checked first, so a non-canonical id never reaches the repository lookup.
        if (!CanonicalRoster.isCanonical(executiveId)) fail("$executiveId is not a canonical executive")
        if (executiveRepo.loadInstance(executiveId) == null) fail("$executiveId is not registered")
    }

    private fun requireTwo(first: String, second: String) {
        requireRegistered(first)
        requireRegistered(second)
        // Both ids are checked for registration before the equality test, so an unregistered id
        // fails as unregistered even when both are the same.
        if (first == second) fail("$first cannot coordinate with itself")
    }

    /**
     * `fail` returns `Nothing`, so the elvis yields a non-null objective.
     */
    private fun objective(objectiveId: String): CompanyObjective = loadObjective(objectiveId) ?: fail("Unknown company objective $objectiveId")

    /**
     * The detail is derived from the type: "RISK_RECORDED" becomes "risk recorded".
     */
    private fun event(type: String, subjectId: String) = coordinationRepo.appendEvent(type, subjectId, type.lowercase().replace('_', ' '))

    /**
     * The `Nothing` return type lets callers put `fail` on the right of `?:` and after `if`
     * checks.
     */
    private fun fail(message: String): Nothing = throw CoordinationFailClosedException(message)

    private companion object {
        // The id that `recordConflict` and `escalateToColter` route conflicts to and compare
        // parties against.
        const val COLTER = "colter"
    }
}
