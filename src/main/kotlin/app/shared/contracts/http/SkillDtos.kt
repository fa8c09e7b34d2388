package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** What a skill helps with. */
@Serializable
enum class SkillCategoryDto { CODING }

/** Who may use a skill: everyone in its workspace. */
@Serializable
enum class SkillScopeDto { WORKSPACE }
