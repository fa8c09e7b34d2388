package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An Executive decision with the reasoning an auditor needs to judge it later. */
@Serializable
data class CommercialDecision(
    val decisionId: String,
    val tenantId: String,
    val instanceId: String,
    val context: String,
    val decision: String,
    val action: String,
    val expectedOutcome: String,
    val reasoningSummary: String,
    val confidence: Int,
    val alternatives: List<String>,
    val riskAssessment: List<String>,
    val evidenceRefs: List<String>,
    val followUpAfter: Instant? = null,
    val decidedAt: Instant,
    val traceId: String,
)

/**
 * A follow-up is PENDING until its outcome is observed. The outcome fields are nullable for the
 * PENDING case, and nothing in the type ties them to the status.
 */
@Serializable
enum class OutcomeFollowUpStatus { PENDING, OBSERVED }

/** The check, once due, of what a decision actually produced against what it expected. */
@Serializable
data class OutcomeFollowUp(
    val outcomeId: String,
    val tenantId: String,
    val decisionId: String,
    val expectedOutcome: String,
    val dueAt: Instant,
    val status: OutcomeFollowUpStatus,
    val actualOutcome: String? = null,
    val success: Boolean? = null,
    val variance: String? = null,
    val recommendation: String? = null,
    val lesson: String? = null,
    val observedAt: Instant? = null,
)

/**
 * What raised the gap: a poor decision outcome or a benchmark regression. sourceRef names that
 * record.
 */
@Serializable
enum class CapabilityGapSource { POOR_OUTCOME, BENCHMARK_REGRESSION }

/** A gap signal is only ever a candidate: nothing turns it into deployed behaviour by itself. */
@Serializable
enum class CapabilityGapStatus { CANDIDATE }

/**
 * status is always CANDIDATE, since that is the enum's only value.
 */
@Serializable
data class CapabilityGapSignal(
    val gapId: String,
    val tenantId: String,
    val source: CapabilityGapSource,
    val sourceRef: String,
    val description: String,
    val status: CapabilityGapStatus,
    val raisedAt: Instant,
    val traceId: String,
)
