/*
 * Wraps three TenantRecords stores, one per record type, each with its own name and serializer,
 * and files every domain object under its tenant and its own id. Outcome follow-ups are the only
 * records here that have an update call; decisions and gap signals are only inserted and read
 * back.
 */
package app.host.persistence

import app.shared.domain.CapabilityGapSignal
import app.shared.domain.CommercialDecision
import app.shared.domain.OutcomeFollowUp

/** Decisions, their outcome follow-ups and the capability gap signals, per tenant. */
class CommercialDecisionRepository(database: Database) {
    private val decisions = TenantRecords(database, "decision", CommercialDecision.serializer())
    private val outcomes = TenantRecords(database, "decision-outcome", OutcomeFollowUp.serializer())
    private val gaps = TenantRecords(database, "capability-gap", CapabilityGapSignal.serializer())

    fun insertDecision(decision: CommercialDecision) = decisions.insert(decision.tenantId, decision.decisionId, decision)
    fun loadDecision(tenantId: String, decisionId: String): CommercialDecision? = decisions.find(tenantId, decisionId)
    fun loadDecisions(tenantId: String): List<CommercialDecision> = decisions.list(tenantId)

    fun insertOutcome(outcome: OutcomeFollowUp) = outcomes.insert(outcome.tenantId, outcome.outcomeId, outcome)
    fun updateOutcome(outcome: OutcomeFollowUp) = outcomes.update(outcome.tenantId, outcome.outcomeId, outcome)
    fun loadOutcome(tenantId: String, outcomeId: String): OutcomeFollowUp? = outcomes.find(tenantId, outcomeId)
    fun loadOutcomes(tenantId: String): List<OutcomeFollowUp> = outcomes.list(tenantId)

    fun insertGapSignal(gap: CapabilityGapSignal) = gaps.insert(gap.tenantId, gap.gapId, gap)
    /**
     * Gap signals come back only as a full per-tenant list; there is no lookup by gap id.
     */
    fun loadGapSignals(tenantId: String): List<CapabilityGapSignal> = gaps.list(tenantId)
}
