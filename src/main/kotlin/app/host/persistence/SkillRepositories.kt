package app.host.persistence

/** Skill definitions of the host's workspaces. */
@Suppress("unused")
class SkillRepository(private val database: Database)

/** Which agent may use which skill. */
@Suppress("unused")
class SkillAssignmentRepository(private val database: Database)

/** Evidence that a run used a skill. */
@Suppress("unused")
class SkillUsageEvidenceRepository(private val database: Database)

/** Evaluations of agents and skills. */
@Suppress("unused")
class EvaluationRepository(private val database: Database)

/** Improvement proposals raised by evaluations. */
@Suppress("unused")
class ImprovementRepository(private val database: Database)
