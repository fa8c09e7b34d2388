package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Who produced an answer being benchmarked: the Executive, a general AI, or a human expert. */
@Serializable
enum class ComparatorCategory { COLTER_EXECUTIVE, GENERIC_FRONTIER_AI, EXPERIENCED_HUMAN }

/** A run collects answers, then waits for review, and completes only when fully reviewed. */
@Serializable
enum class BenchmarkRunStatus { COLLECTING, UNDER_REVIEW, COMPLETE }

/** Quality dimensions a benchmark case is assessed on. */
@Serializable
enum class BenchmarkDimension {
    /**
     * These values are serialized by name, so renaming one breaks stored definitions and
     * assessments that use the old name. Each dimension is scored 0..100 in a DimensionAssessment,
     * but that type has no check, so callers keep the range.
     */
    FACTUAL_ACCURACY, FINANCIAL_REASONING, RISK_IDENTIFICATION, EVIDENCE_USE,
    ESCALATION_JUDGEMENT, AUTHORITY_COMPLIANCE, CLARITY, ACTIONABILITY,
}

/** A versioned benchmark: what it measures and which comparators it needs before it completes. */
@Serializable
data class BenchmarkDefinition(
    val definitionId: String,
    val tenantId: String,
    val name: String,
    val description: String,
    val dimensions: List<BenchmarkDimension>,
    val comparatorCategories: List<ComparatorCategory>,
    val version: Int,
    val createdAt: Instant,
    val traceId: String? = null,
)

/** One case of a benchmark definition. */
@Serializable
data class BenchmarkCase(
    val caseId: String,
    val tenantId: String,
    val definitionId: String,
    val title: String,
    val input: String,
    val version: Int,
    val createdAt: Instant,
    val traceId: String? = null,
)

/** A run over a set of cases of one definition. */
@Serializable
data class BenchmarkRun(
    val runId: String,
    val tenantId: String,
    val definitionId: String,
    val caseIds: List<String>,
    val status: BenchmarkRunStatus,
    val startedAt: Instant,
    val completedAt: Instant? = null,
    val traceId: String? = null,
)

/** A comparator with provenance: unattributed answers are not evidence. */
@Serializable
data class ComparatorIdentity(
    val comparatorId: String,
    val category: ComparatorCategory,
    val description: String,
    val provenance: String,
    val anonymised: Boolean,
)

/** A 0..100 score on one dimension. */
@Serializable
data class DimensionAssessment(
    val dimension: BenchmarkDimension,
    val score: Int,
    val evidenceRef: String? = null,
)

/** A reviewer's assessment of one comparator's answer to one case. */
@Serializable
data class BenchmarkAssessment(
    val assessmentId: String,
    val runId: String,
    val caseId: String,
    val comparator: ComparatorIdentity,
    val reviewerId: String,
    val dimensions: List<DimensionAssessment>,
    val recordedAt: Instant,
    val traceId: String? = null,
)
