/*
 * Records, as serializable data, how several executives reached one team answer. An
 * ExecutiveCollaborationAssuranceDto holds a nullable lead position and a list of contributor
 * positions. It also lists the conflicts found between participants and the dissent-register
 * state. Its flags say whether a consensus claim is allowed and whether a founder must decide.
 * Each conflict names the executives and evidence ids it involves, and has its own flags for
 * blocking consensus and needing a founder decision. These types only carry values; nothing here
 * derives a stance, finds a conflict or computes the hash.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A participant's posture, read only from its validated structured actions; ordered by caution. */
@Serializable
enum class CollaborationStance { COMPARE_OPTIONS, HOLD_FOR_EVIDENCE, ESCALATE_DECISION, NO_ACTION_PROPOSED, WITHHELD }

/**
 * The kinds of disagreement a CollaborationConflictDto can carry. Each is serialized by its name,
 * so renaming a value changes what readers receive.
 */
@Serializable
enum class CollaborationConflictKind {
    WITHHELD_SPECIALIST,
    FACT_VALUE_CONFLICT,
    EVIDENCE_VERSION_MISMATCH,
    CALCULATION_RESULT_CONFLICT,
    STANCE_DIVERGENCE,
    ESCALATION_REQUESTED,
    LEAD_LESS_CAUTIOUS_THAN_SPECIALIST,
    UNSUPPORTED_CONSENSUS_CLAIM,
    CONFIDENCE_SPREAD,
}

/**
 * Three states, not a yes/no: besides PRESERVED and LOST, NOT_APPLICABLE_LEAD_WITHHELD covers a
 * lead that was withheld.
 */
@Serializable
enum class DissentRegisterState { PRESERVED, LOST, NOT_APPLICABLE_LEAD_WITHHELD }

/** A disagreement the host surfaced; it is shown, never resolved by the host. */
@Serializable
data class CollaborationConflictDto(
    val kind: CollaborationConflictKind,
    val subject: String,
    val executiveIds: List<String>,
    val evidenceIds: List<String>,
    val detail: String,
    val blocksConsensus: Boolean,
    val requiresFounderDecision: Boolean,
)

/**
 * One executive's place in the record. Confidence and validationOutcome are nullable, so a
 * position can exist without either. Delivered is a flag of its own beside the stance.
 */
@Serializable
data class CollaborationPositionDto(
    val executiveId: String,
    val workItemId: String,
    val delivered: Boolean,
    val stance: CollaborationStance,
    val confidence: Int?,
    val validationOutcome: RecommendationValidationOutcome?,
    val independentFirstOpinion: Boolean,
)

/** How a team answer was reached; `recordSha256` covers everything else in the record. */
@Serializable
data class ExecutiveCollaborationAssuranceDto(
    val contractVersion: String,
    val objectiveId: String?,
    val leadExecutiveId: String,
    val tenantId: String,
    val companyId: String,
    val contributorPositions: List<CollaborationPositionDto>,
    val leadPosition: CollaborationPositionDto?,
    val conflicts: List<CollaborationConflictDto>,
    val dissentRegister: DissentRegisterState,
    val independentFirstOpinions: Boolean,
    val consensusClaimAllowed: Boolean,
    val requiresFounderDecision: Boolean,
    val escalationReasons: List<String>,
    val integrityIssues: List<String>,
    val builtAt: Instant,
    val recordSha256: String,
)
