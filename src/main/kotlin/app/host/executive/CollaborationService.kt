/*
 * Plans how canonical executives work together on one objective and settles a panel's positions.
 * plan checks the roles, records an assignment per role and the strategy's dependencies through
 * the coordination service, then stores a CollaborationPlan under an id built from createdAt.
 * synthesisePanel later loads that plan by id and returns a PanelSynthesis: Consensus carries the
 * recorded decision, Divergence the recorded conflict. Every record id and idempotency key comes
 * from the plan id or createdAt, so repeating a call with the same createdAt repeats the same
 * keys. plan must have stored a PANEL plan before synthesisePanel can use its id.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyCoordinationRepository.Companion.COLLABORATION_PLAN
import app.host.persistence.ExecutiveRepository
import app.shared.domain.CollaborationPlan
import app.shared.domain.CollaborationRole
import app.shared.domain.CollaborationStrategy
import app.shared.domain.CompanyDecisionOutcome
import app.shared.domain.CompanyDecisionType
import app.shared.domain.CoordinationDependencyType
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveConflict
import app.shared.domain.ExecutiveDecision
import app.shared.domain.ExecutiveDependency
import app.shared.domain.ExecutiveEscalation
import app.shared.domain.CompanyPriority

/** The outcome of a panel: every position agreed (a decision) or they diverged (a conflict). */
sealed interface PanelSynthesis {
    data class Consensus(val decision: ExecutiveDecision) : PanelSynthesis
    data class Divergence(val conflict: ExecutiveConflict) : PanelSynthesis
}

/**
 * Turns a collaboration strategy into coordination records: one assignment per role and the
 * dependencies the strategy implies (SEQUENTIAL: each role waits on the one before; REVIEW: the
 * reviewer's approval gates the primary; PARALLEL and PANEL: none). A panel's positions become a
 * company decision when all agree, or a recorded conflict when they do not; divergence is never
 * presented as consensus. Everything goes through [coordination], so its gates and rules apply.
 */
class CollaborationService(
    private val coordination: CompanyCoordinationService,
    private val repository: CompanyCoordinationRepository,
    private val executiveRepository: ExecutiveRepository,
) {
    /** Plans [roles] on [objectiveId]; [createdAt] is the caller's key for this request. */
    fun plan(
        objectiveId: String,
        strategy: CollaborationStrategy,
        roles: List<CollaborationRole>,
        createdAt: String,
        conflictOnDivergence: Boolean = false,
    ): CollaborationPlan {
        require(roles.isNotEmpty()) { "A collaboration needs at least one role" }
        // Comparing the distinct count with the full count rejects any executive listed twice,
        // e.g. roles for a, b, a give 2 against 3.
        require(roles.map { it.executiveId }.distinct().size == roles.size) { "An executive may hold only one role in a collaboration" }
        // A role must be both on the built-in roster and registered as an instance; either lack
        // fails closed before anything is written.
        roles.forEach { role ->
            if (!CanonicalRoster.isCanonical(role.executiveId) || executiveRepository.loadInstance(role.executiveId) == null) {
                throw CoordinationFailClosedException("${role.executiveId} is not a registered canonical executive")
            }
        }
        // Checked before the first assignment, so a REVIEW without exactly two roles leaves no
        // records behind.
        if (strategy == CollaborationStrategy.REVIEW) require(roles.size == 2) { "A REVIEW has one producer and one reviewer" }
        // Every id and key below derives from createdAt, so a repeated request with the same
        // createdAt reproduces the same assignment, dependency and plan keys.
        val planId = "plan-$createdAt"
        roles.forEachIndexed { index, role ->
            coordination.assignToExecutive(
                ExecutiveAssignment("$planId-assign-$index", objectiveId, role.executiveId, role.scope, role.roleInObjective, idempotencyKey = "$createdAt:assign:$index"),
            )
        }
        val links: List<Pair<CollaborationRole, CollaborationRole>> = when (strategy) {
            // zipWithNext yields (earlier, later) and the pair is flipped, so the later role
            // waits: roles a, b, c give b waits on a (dep-0) and c waits on b (dep-1).
            CollaborationStrategy.SEQUENTIAL -> roles.zipWithNext { before, after -> after to before }
            CollaborationStrategy.REVIEW -> listOf(roles[0] to roles[1])
            CollaborationStrategy.PARALLEL, CollaborationStrategy.PANEL -> emptyList()
        }
        val type = if (strategy == CollaborationStrategy.REVIEW) CoordinationDependencyType.APPROVAL_REQUIRED else CoordinationDependencyType.BLOCKING
        // The plan keeps the id that declareDependency returns, not the one passed in.
        val dependencyIds = links.mapIndexed { index, (waiting, on) ->
            coordination.declareDependency(
                ExecutiveDependency(
                    "$planId-dep-$index", objectiveId, waiting.executiveId, on.executiveId,
                    "${waiting.executiveId} (${waiting.scope}) waits on ${on.executiveId} (${on.scope})", type,
                    idempotencyKey = "$createdAt:dep:$index",
                ),
            ).dependencyId
        }
        // The reviewer synthesises a REVIEW and COLTER a PANEL; the plan's lead is always the
        // first role.
        val synthesist = when (strategy) {
            CollaborationStrategy.REVIEW -> roles[1].executiveId
            CollaborationStrategy.PANEL -> COLTER
            else -> null
        }
        val plan = CollaborationPlan(planId, objectiveId, strategy, roles, roles.first().executiveId, synthesist, dependencyIds, conflictOnDivergence, createdAt)
        // The plan handed back is whatever insertOnce returns for this plan id.
        return repository.insertOnce(COLLABORATION_PLAN, planId, objectiveId, createdAt, plan, CollaborationPlan.serializer())
    }

    fun loadPlan(planId: String): CollaborationPlan? = repository.load(COLLABORATION_PLAN, planId, CollaborationPlan.serializer())

    fun listPlans(): List<CollaborationPlan> = repository.list(COLLABORATION_PLAN, CollaborationPlan.serializer())

    /**
     * Weighs a PANEL's [positions]. Identical positions become an approved company decision with
     * every member as contributor. Different ones become a conflict; when the plan asks for it and
     * COLTER is not on the panel, the conflict is escalated to COLTER.
     */
    fun synthesisePanel(
        planId: String,
        positions: Map<String, String>,
        evidenceByExecutive: Map<String, List<String>>,
        createdAt: String,
    ): PanelSynthesis {
        val plan = loadPlan(planId) ?: throw CoordinationFailClosedException("Unknown collaboration plan $planId")
        require(plan.strategy == CollaborationStrategy.PANEL) { "Only a PANEL plan is synthesised; $planId is ${plan.strategy}" }
        val members = plan.roles.map { it.executiveId }
        // Not every member has to give a position, but every key must be a member and at least one
        // position is required.
        require(positions.isNotEmpty() && positions.keys.all { it in members }) { "Positions must come from the panel's members" }
        // Evidence from executives who gave no position is dropped.
        val evidence = evidenceByExecutive.filterKeys { it in positions }
        // Positions are compared as exact strings: {a: "X", b: "X"} is consensus, while {a: "X",
        // b: "x"} gives two positions and a conflict.
        val distinct = positions.values.distinct()
        if (distinct.size == 1) {
            // For a PANEL plan the synthesist is COLTER, so the fallback gives the same decider.
            val decision = coordination.recordCompanyDecision(
                ExecutiveDecision(
                    decisionId = "$planId-decision-$createdAt",
                    objectiveId = plan.objectiveId,
                    decisionType = CompanyDecisionType.OPERATIONAL,
                    question = "Panel $planId on objective ${plan.objectiveId}",
                    options = distinct,
                    recommendation = distinct.single(),
                    rationale = "All ${positions.size} panel members gave the same position",
                    contributingExecutives = positions.keys.toList(),
                    evidenceRefs = evidence.values.flatten(),
                    confidence = 100,
                    requiredApprovals = emptyList(),
                    decidedBy = plan.synthesistId ?: COLTER,
                    outcome = CompanyDecisionOutcome.APPROVED,
                    idempotencyKey = "$createdAt:decision",
                ),
            )
            return PanelSynthesis.Consensus(decision)
        }
        val conflict = coordination.recordConflict(
            ExecutiveConflict(
                "$planId-conflict-$createdAt", plan.objectiveId, "Panel $planId diverged", positions.keys.toList(),
                positions = positions, evidence = evidence, idempotencyKey = "$createdAt:conflict",
            ),
        )
        // Escalation happens only when the plan asked for it and COLTER itself gave no position; a
        // COLTER who merely sits on the panel without a position does not stop it.
        if (!plan.conflictOnDivergence || COLTER in positions) return PanelSynthesis.Divergence(conflict)
        // The origin is the first key in the positions map's iteration order.
        coordination.escalateToColter(
            ExecutiveEscalation(
                "$planId-escalation-$createdAt", originExecutiveId = positions.keys.first(),
                reason = "Panel $planId diverged: ${distinct.size} different positions", priority = CompanyPriority.HIGH,
                requestedDecision = "COLTER decides between: ${distinct.joinToString(" | ")}", objectiveId = plan.objectiveId,
                conflictId = conflict.conflictId, idempotencyKey = "$createdAt:escalation",
            ),
        )
        // The conflict is read back after escalating so the result reflects what escalation
        // recorded on it; single throws unless exactly one conflict has this id.
        return PanelSynthesis.Divergence(coordination.listConflicts().single { it.conflictId == conflict.conflictId })
    }

    private companion object {
        /**
         * Lower-case, matching the executive ids used in roles and positions.
         */
        const val COLTER = "colter"
    }
}
