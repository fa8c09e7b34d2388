package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * How strong a piece of evidence is, weakest first: the ordinal is the strength, so a claim class
 * names the weakest tier it accepts. Model output (E0) is never evidence of anything outside the
 * model.
 */
@Serializable
enum class EvidenceTier {
    /**
     * Declaration order is the strength order, so inserting or reordering a tier silently changes
     * every ordinal comparison against a minimum tier.
     */
    E0_MODEL_OUTPUT,
    E1_INTERNAL_VERIFICATION,
    E2_EXTERNAL_AUTHORITATIVE_OBSERVATION,
    E3_EXTERNAL_BEHAVIOURAL_SIGNAL,
    E4_EXTERNAL_COMMITMENT,
    /**
     * A verified payment ranks above a commitment but below any independent outcome.
     */
    E5_VERIFIED_PAYMENT,
    E6_INDEPENDENT_OUTCOME,
    E7_REPEATED_INDEPENDENT_OUTCOME,
}

/**
 * What kind of statement a merge wants canonical main to hold, with the weakest evidence tier that
 * may carry it. Facts about the world need outside evidence; only facts about our own system can
 * rest on internal verification. A generalisation rests on repeated outcomes over time, so it is
 * the one class whose evidence may be older than current.
 */
@Serializable
enum class ClaimClass(val minimumTier: EvidenceTier, val requiresCurrentEvidence: Boolean = true) {
    /**
     * Internal facts need E1 or stronger; an E0 model output never meets this minimum, nor any
     * other.
     */
    INTERNAL_SYSTEM_FACT(EvidenceTier.E1_INTERNAL_VERIFICATION),
    PUBLIC_COMPANY_FACT(EvidenceTier.E2_EXTERNAL_AUTHORITATIVE_OBSERVATION),
    /**
     * A positioning belief needs E3 or stronger, so authoritative observation (E2) alone does not
     * carry it.
     */
    POSITIONING_BELIEF(EvidenceTier.E3_EXTERNAL_BEHAVIOURAL_SIGNAL),
    OFFER_VIABILITY(EvidenceTier.E4_EXTERNAL_COMMITMENT),
    WILLINGNESS_TO_PAY(EvidenceTier.E5_VERIFIED_PAYMENT),
    /**
     * This is the only class that accepts evidence older than current; every other class keeps the
     * default of true.
     */
    GENERALISATION(EvidenceTier.E7_REPEATED_INDEPENDENT_OUTCOME, requiresCurrentEvidence = false),
}

/**
 * There is no pending value; an undecided request keeps a null decision instead.
 */
@Serializable
enum class MergeDecision { ACCEPTED, REJECTED }

/**
 * A branch's request to write one fact ([diff] is the canonical key, [value] its new value) into
 * canonical main, with the evidence behind it. [decision] and [decisionReason] stay null until the
 * merge service decides; the stored request keeps them, so a replay of the same id answers the
 * same decision.
 */
@Serializable
data class RealityMergeRequest(
    val mergeRequestId: String,
    val branchId: String,
    val diff: String,
    val claim: ClaimClass,
    val value: String,
    val tier: EvidenceTier,
    val evidence: List<String>,
    val source: String,
    val freshness: FactFreshness,
    val contradictions: List<String>,
    val policy: String,
    val requester: String,
    val verifier: String,
    val createdAt: Instant,
    val note: String,
    val decision: MergeDecision? = null,
    val decisionReason: String? = null,
    val decidedAt: Instant? = null,
)

/**
 * The most a mission cell may consume over its life: cash and model spend in USD, messages sent
 * outside the company, human minutes, and the wall time of one probe; plus the jurisdictions, data
 * scopes and actions it may touch. A mutated child may narrow but never widen it.
 */
@Serializable
data class AuthorityEnvelope(
    val maxSpendUsd: Double,
    val maxModelSpendUsd: Double,
    val maxExternalMessages: Int,
    val maxHumanMinutes: Long,
    val maxProbeMillis: Long,
    val jurisdictions: List<String>,
    val dataScopes: List<String>,
    val allowedActions: List<String>,
)

/** What a probe consumes, or (summed) what a cell has consumed so far. */
@Serializable
data class ResourceConsumption(
    val cashUsd: Double = 0.0,
    val modelSpendUsd: Double = 0.0,
    val externalMessages: Int = 0,
    val humanMinutes: Long = 0,
) {
    /**
     * Adds field by field: (cash 1.5, messages 2) plus (cash 0.25, messages 1) gives (cash 1.75,
     * messages 3); the Int and Long counts wrap silently on overflow.
     */
    operator fun plus(other: ResourceConsumption) = ResourceConsumption(
        cashUsd + other.cashUsd, modelSpendUsd + other.modelSpendUsd,
        externalMessages + other.externalMessages, humanMinutes + other.humanMinutes,
    )
}

/** ACTIVE when compiled or mutated, OBSERVED once a probe reported back, KILLED for good (kept for history). */
@Serializable
enum class MissionCellStatus { ACTIVE, OBSERVED, KILLED }

/**
 * One branch of the institution working on an objective: its lead lens and the executive lenses
 * it draws on, the hypothesis it tests, how it probes and how it decides, inside its authority
 * envelope. [result] holds the latest probe, rebase or kill record; probe output is kept there as
 * data only and never reaches canonical main except through a merge.
 */
@Serializable
data class MissionCell(
    val missionCellId: String,
    val branchId: String,
    val compilationId: String,
    val objectiveId: String,
    val objective: String,
    val genomeVersion: Int,
    val leadLens: String,
    val executiveLenses: List<String>,
    val hypothesis: String,
    val probePlan: String,
    val decisionProtocol: String,
    val rationale: String,
    val authorityEnvelope: AuthorityEnvelope,
    val consumed: ResourceConsumption = ResourceConsumption(),
    val status: MissionCellStatus = MissionCellStatus.ACTIVE,
    val result: String? = null,
    val evidence: List<String> = emptyList(),
    val parentCellId: String? = null,
    val generation: Int = 0,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/** One mutation: the parent, the child it produced and the evidence that triggered it. */
@Serializable
data class MissionCellGenealogyEdge(
    val parentCellId: String,
    val childCellId: String,
    val triggerEvidence: String,
    val createdAt: Instant,
)

/** One compile run: which objective and genome version produced which cells. */
@Serializable
data class InstitutionCompilation(
    val compilationId: String,
    val objectiveId: String,
    val objective: String,
    val genomeId: String,
    val genomeVersion: Int,
    val missionCellIds: List<String>,
    val createdAt: Instant,
)

/**
 * The company's versioned genome: its mission and current objective, principles, values and
 * prohibitions, the constitutional kernel it runs under, its capital and communication policies,
 * executives, capabilities, model and tool policies, proven capabilities, forbidden actions,
 * jurisdictions, milestone states, stage and the human dependencies still open.
 */
@Serializable
data class CompanyGenome(
    val genomeId: String,
    val version: Int,
    val companyId: String,
    val mission: String,
    val currentObjective: String,
    val strategicPrinciples: List<String>,
    val values: List<String>,
    val prohibitions: List<String>,
    val constitutionalKernel: String,
    val capitalPolicy: List<String>,
    val communicationPolicy: List<String>,
    val executives: List<String>,
    val capabilities: List<String>,
    val modelPolicy: List<String>,
    val toolPermissions: List<String>,
    val provenCapabilities: List<String>,
    val forbiddenActions: List<String>,
    val jurisdictions: List<String>,
    val milestoneStatus: List<String>,
    val stage: String,
    val openDependencies: List<String>,
    val createdAt: Instant,
    val note: String,
)

/** VERIFIED when registered or re-verified, AGING after two weeks, STALE after thirty days. */
@Serializable
enum class BeliefFreshness { VERIFIED, AGING, STALE }

/** A working belief with the evidence behind it; a STALE belief is kept but no longer current truth. */
@Serializable
data class InstitutionBelief(
    val beliefId: String,
    val statement: String,
    val evidence: String,
    val domain: String,
    val confidence: Int,
    val freshness: BeliefFreshness,
    val verifiedAt: Instant,
)

/** The objective's live picture: cells still working on it and cells killed. */
@Serializable
data class InstitutionDashboard(
    val objective: String,
    val activeMissionCells: Int,
    val killedMissionCells: Int,
)

/** Totals over all stored state: compile runs, cells created and the cash the cells consumed. */
@Serializable
data class InstitutionMetrics(
    val compilations: Int,
    val missionCellsCreated: Int,
    val cashCostUsd: Double,
)
