/*
 * Records executive decisions, follows up on their outcomes and turns failed outcomes into
 * capability gap signals, with every read and write keyed by the caller's tenant id. The calls run
 * in order: recordDecision stores a decision, openOutcomeFollowUp needs that decision to exist for
 * the tenant, dueFollowUps lists the follow-ups that are still pending and due, and observeOutcome
 * closes one pending follow-up. Each record gets a prefixed random UUID as its id, and each trace
 * id is built from that id.
 */
package app.host.commercial

import app.host.persistence.CommercialDecisionRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.CapabilityGapSignal
import app.shared.domain.CapabilityGapSource
import app.shared.domain.CapabilityGapStatus
import app.shared.domain.CommercialDecision
import app.shared.domain.OutcomeFollowUp
import app.shared.domain.OutcomeFollowUpStatus
import app.shared.domain.TenantContext
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Executive decisions with auditable reasoning, and their follow-through: each outcome is later
 * observed against what was expected, and a poor outcome raises a capability gap candidate so the
 * miss feeds improvement instead of being forgotten.
 */
class CommercialDecisionService(
    private val repository: CommercialDecisionRepository,
    @Suppress("unused") private val commercial: CommercialRepository,
) {
    /**
     * Checks the inputs, stores the new decision through insertDecision and returns it; its
     * followUpAfter later becomes the default due date in openOutcomeFollowUp.
     */
    fun recordDecision(
        ctx: TenantContext,
        instanceId: String,
        context: String,
        decision: String,
        action: String,
        expectedOutcome: String,
        reasoningSummary: String,
        confidence: Int,
        alternatives: List<String> = emptyList(),
        riskAssessment: List<String> = emptyList(),
        evidenceRefs: List<String> = emptyList(),
        followUpAfter: Instant? = null,
    ): CommercialDecision {
        require(expectedOutcome.isNotBlank()) { "A decision needs its expected outcome" }
        require(reasoningSummary.isNotBlank()) { "A decision needs its reasoning summary" }
        // The range is inclusive, so 100 passes and 101 throws IllegalArgumentException.
        require(confidence in 0..100) { "confidence must be 0..100" }
        // The trace id reuses this id, for example "trace-decision-<uuid>".
        val id = "decision-${UUID.randomUUID()}"
        return CommercialDecision(
            id, ctx.tenantId, instanceId, context, decision, action, expectedOutcome, reasoningSummary, confidence,
            alternatives, riskAssessment, evidenceRefs, followUpAfter, Clock.System.now(), "trace-$id",
        ).also(repository::insertDecision)
    }

    /** Opens the follow-up of a decision, due at [dueAt] (by default its own follow-up date, else now). */
    fun openOutcomeFollowUp(ctx: TenantContext, decisionId: String, expectedOutcome: String, dueAt: Instant? = null): OutcomeFollowUp {
        // A decision that belongs to another tenant reads as missing and throws
        // IllegalStateException.
        val decision = repository.loadDecision(ctx.tenantId, decisionId)
            ?: throw IllegalStateException("No decision $decisionId for this tenant")
        // The due date is taken in this order: dueAt, then the decision's followUpAfter, then now,
        // so a follow-up with neither is due at once. The expectedOutcome stored here is the
        // argument, not the decision's.
        return OutcomeFollowUp(
            "outcome-${UUID.randomUUID()}", ctx.tenantId, decisionId, expectedOutcome,
            dueAt ?: decision.followUpAfter ?: Clock.System.now(), OutcomeFollowUpStatus.PENDING,
        ).also(repository::insertOutcome)
    }

    /**
     * A follow-up due exactly at now is included; observed follow-ups never come back.
     */
    fun dueFollowUps(ctx: TenantContext, now: Instant = Clock.System.now()): List<OutcomeFollowUp> =
        repository.loadOutcomes(ctx.tenantId).filter { it.status == OutcomeFollowUpStatus.PENDING && it.dueAt <= now }

    fun observeOutcome(
        ctx: TenantContext,
        outcomeId: String,
        actualOutcome: String,
        success: Boolean,
        variance: String? = null,
        recommendation: String? = null,
        lesson: String? = null,
    ): OutcomeFollowUp {
        val outcome = repository.loadOutcome(ctx.tenantId, outcomeId)
            ?: throw IllegalStateException("No outcome follow-up $outcomeId for this tenant")
        // An outcome can be observed only once, so a second call for the same follow-up throws.
        require(outcome.status == OutcomeFollowUpStatus.PENDING) { "Outcome $outcomeId is already observed" }
        require(actualOutcome.isNotBlank()) { "The actual outcome must be stated" }
        val observed = outcome.copy(
            status = OutcomeFollowUpStatus.OBSERVED, actualOutcome = actualOutcome, success = success,
            variance = variance, recommendation = recommendation, lesson = lesson, observedAt = Clock.System.now(),
        )
        // The observation is saved before any gap signal, so if raising the signal fails, the
        // observation is already stored.
        repository.updateOutcome(observed)
        if (!success) {
            // The signal points at the follow-up id and quotes both texts, for example "Expected
            // 'x', got 'y'".
            raiseGapSignal(ctx, CapabilityGapSource.POOR_OUTCOME, outcomeId, "Expected '${outcome.expectedOutcome}', got '$actualOutcome'")
        }
        return observed
    }

    /**
     * Every call inserts a new CANDIDATE signal and nothing is merged, so two calls give two
     * signals.
     */
    fun raiseGapSignal(ctx: TenantContext, source: CapabilityGapSource, sourceRef: String, description: String): CapabilityGapSignal {
        val id = "gap-${UUID.randomUUID()}"
        return CapabilityGapSignal(id, ctx.tenantId, source, sourceRef, description, CapabilityGapStatus.CANDIDATE, Clock.System.now(), "trace-$id")
            .also(repository::insertGapSignal)
    }

    /**
     * Returns every signal of the tenant, whatever its status.
     */
    fun gapSignals(ctx: TenantContext): List<CapabilityGapSignal> = repository.loadGapSignals(ctx.tenantId)
}
