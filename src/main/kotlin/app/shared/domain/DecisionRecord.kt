package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Where a company-brain decision stands: drafted, under review, approved and in force, or closed. */
@Serializable
enum class DecisionState {
    /**
     * Declaration order is not a strict progression. BLOCKED sits between AWAITING_APPROVAL and
     * APPROVED, and REJECTED comes last, after RETIRED. Ordinals and compareTo therefore do not
     * say how far a decision has got. States are stored by name, so renaming one breaks decoding
     * of decisions already recorded in it.
     */
    DRAFT, UNDER_REVIEW, AWAITING_APPROVAL, BLOCKED, APPROVED, ACTIVE, IMPLEMENTED, VERIFIED, SUPERSEDED, RETIRED, REJECTED,
}

/** Who approved (or refused) a decision, what they answered and when. */
@Serializable
data class ApprovalOutcomeSummary(
    val approvedBy: String,
    val decision: String,
    val approvedAt: Instant,
    val note: String? = null,
    val expiresAt: Instant? = null,
)

/**
 * A decision the company brain records: what was decided and by whom, what was weighed and
 * rejected, what is still unknown, what would make it untrue, and the human approval it carries.
 */
@Serializable
data class DecisionRecord(
    val decisionId: String,
    /** What was decided, in one line. */
    val title: String,
    val state: DecisionState,
    val decisionOwner: String,
    val preparedByExecutiveId: String,
    val sourceObjectiveId: String?,
    val sourceMeeting: String?,
    val contextReviewed: String,
    val optionsConsidered: List<String>,
    val risksConsidered: List<String>,
    val evidence: List<String>,
    val alternativesRejected: List<String>,
    val recommendedNextStep: String,
    val whyThisWasChosen: String,
    val constraintsAccepted: List<String>,
    val knownUnknowns: List<String>,
    val noLongerTrueIf: List<String>,
    val confidenceLevel: KnowledgeConfidence,
    val requiredAttention: List<String>,
    val requiredApproval: List<String>,
    val approvalOutcome: ApprovalOutcomeSummary?,
    val createdAt: Instant,
    val lastReviewedAt: Instant?,
    val provenance: List<String>,
    /** From when the decision applies (inclusive); null when it applies once approved. */
    val effectiveFrom: Instant? = null,
) {
    /** What the decision recommends: its recommended next step. */
    val recommendation: String get() = recommendedNextStep
}
