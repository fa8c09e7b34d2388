package app.host.persistence

import app.shared.contracts.http.SkillCategoryDto
import app.shared.contracts.http.SkillScopeDto
import kotlinx.datetime.Clock

/** Skill definitions of the host's workspaces. */
class SkillRepository(private val database: Database) {
    /**
     * The caller supplies the id, and it is returned unchanged. `created_at` is the host clock at
     * insert.
     */
    fun createSkill(
        workspaceId: String,
        skillId: String,
        name: String,
        manifestMarkdown: String,
        category: SkillCategoryDto,
        createdBy: String,
        scope: SkillScopeDto,
    ): String = database.withConnection { c ->
        c.update(
            "INSERT INTO skill(id, workspace_id, name, manifest_markdown, category, scope, created_by, created_at) VALUES (?,?,?,?,?,?,?,?)",
            skillId, workspaceId, name, manifestMarkdown, category.name, scope.name, createdBy, Clock.System.now().toString(),
        )
        skillId
    }

    /**
     * COUNT(*) always yields exactly one row, so `single()` gives 0 on an empty table instead of
     * throwing.
     */
    fun count(): Int = database.withConnection { c -> c.query("SELECT COUNT(*) FROM skill") { it.getInt(1) }.single() }
}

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
