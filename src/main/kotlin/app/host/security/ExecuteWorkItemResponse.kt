package app.host.security

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import kotlinx.serialization.Serializable

/**
 * What a work item's run came to. [output] is only the public text the validation allows (never
 * the model's raw answer) and [recommendationValidation] only the public receipt; [reason] says why
 * a run stopped, [approvalId] names the approval a consequential item waits for.
 */
@Serializable
data class ExecuteWorkItemResponse(
    val workItemId: String,
    val status: String,
    val output: String? = null,
    val recommendationValidation: ExecutiveRecommendationValidationDto? = null,
    val reason: String? = null,
    val approvalId: String? = null,
)
