package app.host.skill

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.persistence.EvaluationRepository
import app.host.persistence.ImprovementRepository
import app.host.persistence.SkillAssignmentRepository
import app.host.persistence.SkillRepository
import app.host.persistence.SkillUsageEvidenceRepository
import app.host.provider.ModelRegistry
import app.host.session.ApprovalService

/**
 * Agent skills of one workspace ([workspaceIdProvider]): the skills, which agent may use which,
 * the evidence of their use, and the evaluations and approved improvements that change them.
 * Instruction execution holds it so that skill use stays inside the same workspace; no skill
 * operation is offered here yet.
 */
@Suppress("unused")
class SkillService(
    private val database: Database,
    private val skills: SkillRepository,
    private val assignments: SkillAssignmentRepository,
    private val evaluations: EvaluationRepository,
    private val improvements: ImprovementRepository,
    private val usageEvidence: SkillUsageEvidenceRepository,
    private val models: ModelRegistry,
    private val broadcaster: RealtimeBroadcaster,
    private val approvals: ApprovalService,
    private val workspaceIdProvider: () -> String,
)
