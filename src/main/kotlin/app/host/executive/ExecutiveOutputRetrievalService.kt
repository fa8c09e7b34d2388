package app.host.executive

import app.host.persistence.ExecutiveOutputRecord
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.HumanReviewGateState
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.domain.FreshnessState
import app.shared.domain.Id
import app.shared.domain.KnowledgeConfidence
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
 * downgrades the advice without running it again. A Markdown V2 answer is read back by its
 * sections. `founderCurrent` holds only for fresh recommendation advice that passed validation and
 * needs no pending founder review (a Markdown answer records no approval, so never); an output
 * whose stored body or metadata no longer matches its seal is shown as nothing but that.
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
    /** The confidence, reporting period and Observe cycle the run was given; null when none was. */
    val confidence: KnowledgeConfidence? = null,
    val reportingPeriod: ExecutiveOutputReportingPeriod? = null,
    val sourceObserveCycleId: String? = null,
    /** What the output claims as fact and infers, unverified (verified facts are [verifiedFindings]). */
    val factualClaims: List<String> = emptyList(),
    val inferences: List<String> = emptyList(),
    val approvalState: ExecutiveOutputApprovalState = ExecutiveOutputApprovalState.UNKNOWN,
    val decisionsRequired: List<String> = emptyList(),
)

/** The period a run reported on, as it was given to the run. */
@Serializable
data class ExecutiveOutputReportingPeriod(val start: Instant, val end: Instant)

/** Whether a human approved an output; UNKNOWN when no review of it is recorded (a Markdown answer, or a recommendation with no review gate). */
@Serializable
enum class ExecutiveOutputApprovalState { UNKNOWN, NOT_REQUIRED, PENDING, APPROVED, REJECTED }

/**
 * Reads completed executive outputs back for one tenant: by work item, the latest or the whole
 * history of one Executive, or the latest of each Executive of the canonical team, optionally only
 * outputs of one Observe cycle. Another tenant's output (or another cycle's) is answered as
 * missing, never as forbidden, so its existence does not show.
 */
class ExecutiveOutputRetrievalService(private val repository: ExecutiveRepository) {
    private val runtime = ExecutiveRecommendationRuntime(repository)

    /**
     * With no record, the executive id is unknown. "UNKNOWN" matches no registry id, so name and
     * role stay null.
     */
    fun forWorkItem(tenantId: String, workItemId: Id, now: Instant, freshnessTtl: Duration): ExecutiveOutputSnapshot =
        repository.loadExecutiveOutputForWorkItemForTenant(workItemId, tenantId)?.let { snapshot(it, now, freshnessTtl) }
            ?: missing("UNKNOWN", tenantId)

    /**
     * This is the head of `history`. It is the newest only as far as the repository returns
     * records newest first, since nothing here sorts them. A cycle filter that matches nothing
     * gives a missing snapshot.
     */
    fun latest(
        tenantId: String,
        executiveId: String,
        now: Instant,
        freshnessTtl: Duration,
        sourceObserveCycleId: String? = null,
    ): ExecutiveOutputSnapshot =
        history(tenantId, executiveId, now, freshnessTtl, sourceObserveCycleId).firstOrNull() ?: missing(executiveId, tenantId)

    /** Newest completion first. */
    fun history(
        tenantId: String,
        executiveId: String,
        now: Instant,
        freshnessTtl: Duration,
        sourceObserveCycleId: String? = null,
    ): List<ExecutiveOutputSnapshot> =
        repository.loadExecutiveOutputsForTenant(tenantId, executiveId)
            .filter { sourceObserveCycleId == null || it.sourceObserveCycleId == sourceObserveCycleId }
            .map { snapshot(it, now, freshnessTtl) }

    /** One entry per canonical Executive in team order; one without output is missing, never filled in. */
    fun latestForCanonicalTeam(
        tenantId: String,
        now: Instant,
        freshnessTtl: Duration,
        sourceObserveCycleId: String? = null,
    ): List<ExecutiveOutputSnapshot> =
        ExecutiveOutputExecutiveRegistry.definitions.map { latest(tenantId, it.id, now, freshnessTtl, sourceObserveCycleId) }

    private fun snapshot(record: ExecutiveOutputRecord, now: Instant, ttl: Duration): ExecutiveOutputSnapshot {
        val definition = ExecutiveOutputExecutiveRegistry.definition(record.executiveId)
        // The comparison is strict. With a 1-day ttl, an output completed exactly 24h ago is
        // CURRENT; at 24h plus 1s it is STALE.
        val aged = if (now - record.completedAt > ttl) FreshnessState.STALE else FreshnessState.CURRENT
        // Only evidence tagged as this work item's executive output is listed, not all of the
        // item's evidence.
        val outputEvidence = repository.loadEvidenceForWorkItem(record.workItemId)
            .filter { it.contentRef == "work-item:${record.workItemId.value}#executive-output" }
        // The base starts as MALFORMED with nothing shown and `founderCurrent` false. Any return
        // that does not override those fields shows no advice.
        val base = ExecutiveOutputSnapshot(
            executiveId = record.executiveId,
            executiveName = definition?.name,
            role = definition?.role,
            tenantId = record.tenantId,
            objectiveId = record.objectiveId,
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
            evidenceReferences = listOf("work-item:${record.workItemId.value}", "work-item:${record.workItemId.value}#executive-output") +
                outputEvidence.map { "executive-evidence:${it.id}" } + record.evidenceReferences,
            outputSha256 = record.outputSha256,
            outputEnvelopeSha256 = record.outputEnvelopeSha256,
            founderCurrent = false,
            limitations = emptyList(),
            confidence = record.confidence,
            reportingPeriod = record.reportingPeriodStart?.let { start -> record.reportingPeriodEnd?.let { ExecutiveOutputReportingPeriod(start, it) } },
            sourceObserveCycleId = record.sourceObserveCycleId,
        )
        // The seal is checked before the version is read, so a body that fails its seal is never
        // parsed.
        if (!record.sealIntact) {
            return base.copy(
                freshness = FreshnessState.INVALIDATED,
                limitations = listOf("The stored output or its metadata does not match its seal; nothing of it is shown."),
            )
        }
        return when (record.version) {
            RECOMMENDATION_VERSION -> recommendation(record, base, now, ttl, aged)
            ExecutiveV2MarkdownOutput.VERSION -> markdown(record, base, ttl, aged)
            else -> base.copy(
                availability = ExecutiveOutputAvailability.UNSUPPORTED_VERSION,
                limitations = listOf("Output version ${record.version} is kept privately but cannot be read here."),
            )
        }
    }

    /**
     * A Markdown V2 answer: complete when every section and field is there and the run was given a
     * reporting period and a confidence. Its advice is shown only when complete; no approval is
     * ever recorded for it, so it is never Founder-current.
     */
    private fun markdown(record: ExecutiveOutputRecord, base: ExecutiveOutputSnapshot, ttl: Duration, aged: FreshnessState): ExecutiveOutputSnapshot {
        // A Markdown record with a null body throws IllegalStateException here rather than
        // returning a snapshot.
        val output = ExecutiveV2MarkdownOutput(checkNotNull(record.body), record.executiveId)
        if (output.malformed) {
            return base.copy(limitations = listOf("The stored output has none of the Executive V2 sections."))
        }
        // Besides the answer's own gaps, a missing reporting period or confidence also makes the
        // output incomplete.
        val gaps = output.gaps +
            listOfNotNull(
                "No reporting period was given with this output.".takeIf { base.reportingPeriod == null },
                "No confidence was given with this output.".takeIf { record.confidence == null },
            )
        // An incomplete answer still shows its claims, inferences and unknowns. Only
        // recommendations and decisions required are withheld.
        val complete = gaps.isEmpty()
        return base.copy(
            availability = if (complete) ExecutiveOutputAvailability.AVAILABLE else ExecutiveOutputAvailability.PARTIAL,
            recommendations = if (complete) output.recommendations else emptyList(),
            decisionsRequired = if (complete) output.decisionsRequired else emptyList(),
            factualClaims = output.factualClaims,
            inferences = output.inferences,
            unknowns = output.unknowns,
            limitations = buildList {
                addAll(gaps)
                if (!complete) add("Advice of an incomplete output is withheld.")
                if (aged == FreshnessState.STALE) add("Completed ${record.completedAt}; older than $ttl.")
                // This is added on every Markdown answer, complete or not.
                add("No approval of this output is recorded, so it is not Founder-current.")
            },
        )
    }

    private fun recommendation(
        record: ExecutiveOutputRecord,
        base: ExecutiveOutputSnapshot,
        now: Instant,
        ttl: Duration,
        aged: FreshnessState,
    ): ExecutiveOutputSnapshot {
        val item = repository.loadWorkItem(record.workItemId)
        val stored = record.body?.let(runtime::decodeStored)
        // An unreadable body or a vanished work item invalidates the output instead of showing it
        // as malformed.
        if (stored == null || item == null) {
            return base.copy(freshness = FreshnessState.INVALIDATED, limitations = listOf("The stored output cannot be read."))
        }
        // Validation runs again against `now`, so a fact that went stale since the run can
        // withhold advice that was delivered then.
        val validation = ExecutiveRecommendationRuntime.publicReceipt(runtime.revalidate(item, record.tenantId, stored, now))
        // A failed envelope check shows the validation receipt and nothing else.
        if (validation.issues.any { it.code == "ENVELOPE_INTEGRITY_FAILED" }) {
            return base.copy(
                freshness = FreshnessState.INVALIDATED,
                recommendationValidation = validation,
                limitations = listOf("The stored output does not match its seal; nothing of it is shown."),
            )
        }
        val delivered = validation.permitsDelivery
        // No gate gives UNKNOWN. Any gate state other than the three named ones counts as PENDING.
        val approval = when (stored.decisionAssurance?.humanReviewGate?.state) {
            null -> ExecutiveOutputApprovalState.UNKNOWN
            HumanReviewGateState.NOT_REQUIRED -> ExecutiveOutputApprovalState.NOT_REQUIRED
            HumanReviewGateState.SATISFIED -> ExecutiveOutputApprovalState.APPROVED
            HumanReviewGateState.REJECTED -> ExecutiveOutputApprovalState.REJECTED
            else -> ExecutiveOutputApprovalState.PENDING
        }
        // A rejected output counts as awaiting review, so it is never Founder-current.
        val reviewPending = approval == ExecutiveOutputApprovalState.PENDING || approval == ExecutiveOutputApprovalState.REJECTED
        // Each issue code is listed once, however many issues share it.
        val withheld = validation.issues.map { it.code }.distinct()
        return base.copy(
            availability = if (delivered) ExecutiveOutputAvailability.AVAILABLE else ExecutiveOutputAvailability.PARTIAL,
            // Only a pinned model identity names the model that ran; a bare definition alias does not.
            modelId = stored.model.modelId.takeIf { stored.model.digest.isNotBlank() },
            recommendationValidation = validation,
            verifiedFindings = if (delivered) validation.claims.filter { it.classification == RecommendationClaimClassification.VERIFIED_FACT }.map { it.text } else emptyList(),
            factualClaims = if (delivered) validation.claims.filter { it.classification in STATED_FACTS }.map { it.text } else emptyList(),
            inferences = if (delivered) validation.claims.filter { it.classification in INFERRED }.map { it.text } else emptyList(),
            recommendations = if (delivered) listOfNotNull(validation.recommendation) else emptyList(),
            unknowns = if (delivered) {
                validation.claims.filter { it.classification == RecommendationClaimClassification.UNKNOWN }.map { it.text }
            } else {
                // When advice is withheld, `unknowns` carries the reason codes in place of the
                // claims.
                listOf("Advice withheld by validation: ${withheld.joinToString(", ")}")
            },
            approvalState = approval,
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

    /**
     * A missing snapshot names no work item and no evidence, and is never Founder-current.
     */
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

        /**
         * VERIFIED_FACT is in both sets, so a verified finding also appears among `factualClaims`.
         */
        private val STATED_FACTS = setOf(
            RecommendationClaimClassification.VERIFIED_FACT,
            RecommendationClaimClassification.USER_SUPPLIED_FACT,
            RecommendationClaimClassification.CALCULATED_RESULT,
        )
        private val INFERRED = setOf(
            RecommendationClaimClassification.ESTIMATE,
            RecommendationClaimClassification.ASSUMPTION,
            RecommendationClaimClassification.HYPOTHESIS,
        )
    }
}
