package app.host.executive

import app.host.persistence.ExecutiveOutputRecord
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.HumanReviewGateState
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.domain.FreshnessState
import app.shared.domain.Id
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/** How much of a stored executive output can be shown. */
@Serializable
enum class ExecutiveOutputAvailability { AVAILABLE, PARTIAL, MALFORMED, UNSUPPORTED_VERSION, MISSING }

/**
 * A stored executive output as a reader may see it. The raw output never leaves the host
 * (`rawOutput` is always null here); what is shown comes from validating the stored answer again
 * against the company facts as they are at retrieval, so a fact that went stale since the run
 * downgrades the advice without running it again. `founderCurrent` holds only for fresh advice that
 * passed validation and needs no pending founder review.
 */
@Serializable
data class ExecutiveOutputSnapshot(
    val executiveId: String,
    val executiveName: String?,
    val role: String?,
    val tenantId: String?,
    val objectiveId: String?,
    val workItemId: String?,
    val availability: ExecutiveOutputAvailability,
    val freshness: FreshnessState,
    val outputVersion: String?,
    val executiveVersion: Int?,
    val completedAt: Instant?,
    val modelId: String?,
    val recommendationValidation: ExecutiveRecommendationValidationDto?,
    val verifiedFindings: List<String>,
    val recommendations: List<String>,
    val unknowns: List<String>,
    val evidenceReferences: List<String>,
    val outputSha256: String?,
    val outputEnvelopeSha256: String?,
    val founderCurrent: Boolean,
    val limitations: List<String>,
    val rawOutput: String? = null,
)

/**
 * Reads completed executive outputs back for one tenant: by work item, the latest or the whole
 * history of one Executive, or the latest of each Executive of the canonical team. Another
 * tenant's output is answered as missing, never as forbidden, so its existence does not show.
 */
class ExecutiveOutputRetrievalService(private val repository: ExecutiveRepository) {
    private val runtime = ExecutiveRecommendationRuntime(repository)

    fun forWorkItem(tenantId: String, workItemId: Id, now: Instant, freshnessTtl: Duration): ExecutiveOutputSnapshot =
        repository.loadExecutiveOutputForWorkItemForTenant(workItemId, tenantId)?.let { snapshot(it, now, freshnessTtl) }
            ?: missing("UNKNOWN", tenantId)

    fun latest(tenantId: String, executiveId: String, now: Instant, freshnessTtl: Duration): ExecutiveOutputSnapshot =
        history(tenantId, executiveId, now, freshnessTtl).firstOrNull() ?: missing(executiveId, tenantId)

    /** Newest completion first. */
    fun history(tenantId: String, executiveId: String, now: Instant, freshnessTtl: Duration): List<ExecutiveOutputSnapshot> =
        repository.loadExecutiveOutputsForTenant(tenantId, executiveId).map { snapshot(it, now, freshnessTtl) }

    /** One entry per canonical Executive in team order; one without output is missing, never filled in. */
    fun latestForCanonicalTeam(tenantId: String, now: Instant, freshnessTtl: Duration): List<ExecutiveOutputSnapshot> =
        ExecutiveOutputExecutiveRegistry.definitions.map { latest(tenantId, it.id, now, freshnessTtl) }

    private fun snapshot(record: ExecutiveOutputRecord, now: Instant, ttl: Duration): ExecutiveOutputSnapshot {
        val definition = ExecutiveOutputExecutiveRegistry.definition(record.executiveId)
        val item = repository.loadWorkItem(record.workItemId)
        val aged = if (now - record.completedAt > ttl) FreshnessState.STALE else FreshnessState.CURRENT
        val base = ExecutiveOutputSnapshot(
            executiveId = record.executiveId,
            executiveName = definition?.name,
            role = definition?.role,
            tenantId = record.tenantId,
            objectiveId = item?.objectiveId,
            workItemId = record.workItemId.value,
            availability = ExecutiveOutputAvailability.MALFORMED,
            freshness = aged,
            outputVersion = record.version,
            executiveVersion = record.executiveVersion,
            completedAt = record.completedAt,
            modelId = null,
            recommendationValidation = null,
            verifiedFindings = emptyList(),
            recommendations = emptyList(),
            unknowns = emptyList(),
            evidenceReferences = listOf("work-item:${record.workItemId.value}", "work-item:${record.workItemId.value}#executive-output"),
            outputSha256 = record.outputSha256,
            outputEnvelopeSha256 = record.outputEnvelopeSha256,
            founderCurrent = false,
            limitations = emptyList(),
        )
        if (record.version != RECOMMENDATION_VERSION) {
            return base.copy(
                availability = ExecutiveOutputAvailability.UNSUPPORTED_VERSION,
                limitations = listOf("Output version ${record.version} is kept privately but cannot be read here."),
            )
        }
        val stored = record.body?.let(runtime::decodeStored)
        if (stored == null || item == null) {
            return base.copy(freshness = FreshnessState.INVALIDATED, limitations = listOf("The stored output cannot be read."))
        }
        val validation = ExecutiveRecommendationRuntime.publicReceipt(runtime.revalidate(item, record.tenantId, stored, now))
        if (validation.issues.any { it.code == "ENVELOPE_INTEGRITY_FAILED" }) {
            return base.copy(
                freshness = FreshnessState.INVALIDATED,
                recommendationValidation = validation,
                limitations = listOf("The stored output does not match its seal; nothing of it is shown."),
            )
        }
        val delivered = validation.permitsDelivery
        val reviewPending = stored.decisionAssurance?.humanReviewGate?.state.let {
            it != null && it != HumanReviewGateState.NOT_REQUIRED && it != HumanReviewGateState.SATISFIED
        }
        val withheld = validation.issues.map { it.code }.distinct()
        return base.copy(
            availability = if (delivered) ExecutiveOutputAvailability.AVAILABLE else ExecutiveOutputAvailability.PARTIAL,
            // Only a pinned model identity names the model that ran; a bare definition alias does not.
            modelId = stored.model.modelId.takeIf { stored.model.digest.isNotBlank() },
            recommendationValidation = validation,
            verifiedFindings = validation.claims.filter { it.classification == RecommendationClaimClassification.VERIFIED_FACT }.map { it.text },
            recommendations = listOfNotNull(validation.recommendation),
            unknowns = if (delivered) {
                validation.claims.filter { it.classification == RecommendationClaimClassification.UNKNOWN }.map { it.text }
            } else {
                listOf("Advice withheld by validation: ${withheld.joinToString(", ")}")
            },
            evidenceReferences = base.evidenceReferences + validation.evidence.map { "evidence:${it.id}" },
            founderCurrent = delivered && aged == FreshnessState.CURRENT && !reviewPending,
            limitations = buildList {
                if (!delivered) add("Withheld by validation (${validation.outcome}).")
                if (aged == FreshnessState.STALE) add("Completed ${record.completedAt}; older than $ttl.")
                if (reviewPending) add("Awaiting the Founder's review of this output.")
                add("Model judgment is disclosed as reported, not certified.")
            },
        )
    }

    private fun missing(executiveId: String, tenantId: String): ExecutiveOutputSnapshot {
        val definition = ExecutiveOutputExecutiveRegistry.definition(executiveId)
        return ExecutiveOutputSnapshot(
            executiveId = executiveId,
            executiveName = definition?.name,
            role = definition?.role,
            tenantId = tenantId,
            objectiveId = null,
            workItemId = null,
            availability = ExecutiveOutputAvailability.MISSING,
            freshness = FreshnessState.UNKNOWN,
            outputVersion = null,
            executiveVersion = null,
            completedAt = null,
            modelId = null,
            recommendationValidation = null,
            verifiedFindings = emptyList(),
            recommendations = emptyList(),
            unknowns = emptyList(),
            evidenceReferences = emptyList(),
            outputSha256 = null,
            outputEnvelopeSha256 = null,
            founderCurrent = false,
            limitations = listOf("No durable actual Executive V2 output is stored for this request."),
        )
    }

    companion object {
        /** The stored version of a structured recommendation envelope. */
        const val RECOMMENDATION_VERSION = "executive-recommendation-v2"
    }
}
