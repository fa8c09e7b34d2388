package app.shared.contracts.http

import app.shared.domain.ShadowEvaluationResult
import kotlinx.serialization.Serializable

/** Starts an Observe or Shadow run; a repeated key returns the stored run. */
@Serializable
data class ObserveRunRequestDto(val idempotencyKey: String? = null)

/** The operator's readiness checks for switching Shadow on; who attests is the signed-in caller. */
@Serializable
data class ShadowEnableRequestDto(
    val executiveEngineVerified: Boolean,
    val observeVerified: Boolean,
    val tenantIsolationVerified: Boolean,
    val authoritySeparationVerified: Boolean,
    val failClosedVerified: Boolean,
    val observeProof: String,
    val tenantProvenanceProof: String,
    val identityProof: String,
    val companyBrainProof: String,
    val founderHqProof: String,
)

/**
 * The body names no actor, only the reason. Who switches Shadow off is not taken from the request.
 */
@Serializable
data class ShadowDisableRequestDto(val reason: String)

/** What was later observed for one Shadow proposal; who evaluates is the signed-in caller. */
@Serializable
data class ShadowEvaluationRequestDto(
    val proposalId: String,
    val result: ShadowEvaluationResult,
    val actualObservedOutcome: String,
    val variance: List<String> = emptyList(),
    val learningUpdate: String,
    val promotionDemotionRecommendation: String,
    val evidenceReferences: List<String> = emptyList(),
)
