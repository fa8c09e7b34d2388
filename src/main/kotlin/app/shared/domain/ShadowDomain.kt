package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Whether Shadow runs are allowed for a tenant; closed unless explicitly enabled. */
@Serializable
enum class ShadowModeStatus { DISABLED, ENABLED }

/** What a later evaluation found about a proposal that was never executed. */
@Serializable
enum class ShadowEvaluationResult { SUPPORTED, CONTRADICTED, INSUFFICIENT_EVIDENCE }

/**
 * The operator's attestation that Shadow may be switched on: every check verified, each with the
 * path of its proof.
 */
@Serializable
data class ShadowReadinessAttestation(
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
    val attestedBy: String,
    val attestedAt: Instant,
) {
    /** True only when every check is verified and every proof is named. */
    val complete: Boolean
        get() = executiveEngineVerified && observeVerified && tenantIsolationVerified && authoritySeparationVerified &&
            failClosedVerified && attestedBy.isNotBlank() &&
            listOf(observeProof, tenantProvenanceProof, identityProof, companyBrainProof, founderHqProof).all { it.isNotBlank() }
}

/** A tenant's Shadow switch, with the Observe cycle and readiness it was enabled on. */
@Serializable
data class NettstayShadowState(
    val tenantId: String,
    val status: ShadowModeStatus,
    val observeCycleId: String?,
    val readinessId: String?,
    val changedBy: String,
    val changedAt: Instant,
    val reason: String,
)

/** A later look at one proposal: what was observed instead, and what to learn from it. */
@Serializable
data class ShadowProposalEvaluation(
    val evaluationId: String,
    val proposalId: String,
    val result: ShadowEvaluationResult,
    val actualObservedOutcome: String,
    val variance: List<String>,
    val learningUpdate: String,
    val promotionDemotionRecommendation: String,
    val evidenceReferences: List<String>,
    val evaluatedAt: Instant,
    val evaluatedBy: String,
)

/**
 * What one executive would have done on the snapshot: shadow only, never executed, always denied
 * by authority. The outcome fields are set only together with the [evaluation] that gives them.
 */
@Serializable
data class ShadowProposal(
    val proposalId: String,
    val runId: String,
    val snapshotId: String,
    val executiveId: String,
    val summary: String,
    val rationale: String,
    val expectedImpact: String?,
    val expectedDirection: String,
    val metricsToWatch: List<String>,
    val nextEvidenceStep: String,
    val reviewWindow: String,
    val approvalAuthority: String,
    val actionClass: ObserveActionClass,
    val routingKey: String,
    val modelId: String,
    val lineage: List<String>,
    val inferences: List<String>,
    val evidenceReferences: List<String>,
    val authorityDenial: ObserveActionDenial,
    val approvalRequired: Boolean = true,
    val simulationKind: String = "WOULD_HAVE_DONE",
    val shadowOnly: Boolean = true,
    val actualActionTaken: String = "NONE",
    val actualObservedOutcome: String? = null,
    val result: ShadowEvaluationResult? = null,
    val variance: List<String>? = null,
    val learningUpdate: String? = null,
    val evaluation: ShadowProposalEvaluation? = null,
) {
    // Runs on every construction, so copy() and kotlinx.serialization decoding are checked too. A
    // bad proposal fails with IllegalArgumentException.
    init {
        // The defaults are the only accepted values. Passing shadowOnly = false, any action other
        // than NONE, or an allowing denial throws.
        require(shadowOnly && actualActionTaken == "NONE" && !authorityDenial.allowed) { "a shadow proposal is never executed" }
        if (evaluation == null) {
            // While unevaluated, all four outcome fields must stay null, and setting only one of
            // them is refused.
            require(actualObservedOutcome == null && result == null && variance == null && learningUpdate == null) {
                "outcome fields need the evaluation that gives them"
            }
        } else {
            // An evaluation written for another proposal cannot be attached here.
            require(evaluation.proposalId == proposalId) { "the evaluation belongs to another proposal" }
            // The copies must equal the evaluation's values. Lists compare element by element, so
            // a reordered variance fails.
            require(
                actualObservedOutcome == evaluation.actualObservedOutcome && result == evaluation.result &&
                    variance == evaluation.variance && learningUpdate == evaluation.learningUpdate,
            ) { "outcome fields must match the evaluation" }
        }
    }

    // Sets the four outcome fields and the evaluation in one copy, because setting them in
    // separate steps would fail the init check. A later evaluation replaces the earlier one.
    fun evaluated(evaluation: ShadowProposalEvaluation): ShadowProposal = copy(
        actualObservedOutcome = evaluation.actualObservedOutcome,
        result = evaluation.result,
        variance = evaluation.variance,
        learningUpdate = evaluation.learningUpdate,
        evaluation = evaluation,
    )
}

/** The order in which the executives' proposals were coordinated. */
@Serializable
data class ShadowCoordination(val proposalSequence: List<String>, val summary: String)

/** One Shadow run over one Observe snapshot; it executes nothing and mutates nothing outside. */
@Serializable
data class ShadowRun(
    val runId: String,
    val tenantId: String,
    val idempotencyKey: String,
    val observeCycleId: String,
    val snapshotId: String,
    val objective: String?,
    val readinessId: String?,
    val proposals: List<ShadowProposal>,
    val coordination: ShadowCoordination?,
    val companyBrainNoteId: String?,
    val createdBy: String,
    val createdAt: Instant,
    val externalIoCount: Int = 0,
    val mutationCount: Int = 0,
    val shadowOnly: Boolean = true,
) {
    init {
        // Every proposal must carry this run's id and snapshot; an empty list passes.
        require(proposals.all { it.runId == runId && it.snapshotId == snapshotId }) { "every proposal must belong to this run and snapshot" }
        // When coordination is set, its sequence must be exactly the proposal ids in proposal
        // order, with none missing, extra or repeated. A null coordination skips the check.
        coordination?.let { require(it.proposalSequence == proposals.map { p -> p.proposalId }) { "coordination must list exactly this run's proposals" } }
    }
}
