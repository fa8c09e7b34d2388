/*
 * Keeps a tenant's ROI ledger of cost and value entries through the injected ledger repository,
 * tagging every row with a UUID-based id and a trace id derived from it. Writes are validated
 * before anything is stored, and a value promotion logs its transition whether it succeeds or not.
 * Every read goes back to the repository rather than to a cache. Totals are summed separately for
 * each currency string. The evidenced totals and the retention report re-run the evidence test on
 * each read, so what a value counts as is decided when it is read, not when it was stored.
 */
package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.HumanInterventionKind
import app.shared.domain.RetentionWindowReport
import app.shared.domain.RoiCostCategory
import app.shared.domain.RoiCostEntry
import app.shared.domain.RoiValueCategory
import app.shared.domain.RoiValueEntry
import app.shared.domain.TenantContext
import app.shared.domain.ValueClassification
import app.shared.domain.ValueClassificationTransition
import app.shared.domain.isNonExternalEvidenceRef
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** A refused value promotion; the refusal is logged and the entry keeps its classification. */
class ValuePromotionException(message: String) : RuntimeException(message)

/**
 * The ROI ledger: costs and values per currency (never converted), each value carrying how far
 * it is proven. A value climbs the classification ladder one rung at a time, and only real outside
 * evidence lets it reach observed or attributable; every attempt is logged. Evidenced totals
 * re-check the evidence when read, so a row stored before a rule tightened cannot count.
 */
class RoiLedgerService(
    private val ledger: CommercialLedgerRepository,
    @Suppress("unused") private val commercial: CommercialRepository,
) {
    fun recordCost(
        ctx: TenantContext,
        category: RoiCostCategory,
        amount: Double,
        currency: String,
        description: String,
        evidenceRef: String? = null,
    ): RoiCostEntry {
        // Runs the shared checks before the cost's own evidence check, so a blank description or a
        // bad amount is reported first.
        validateEntry(amount, currency, description)
        // Evidence is optional for a cost, but a ref that isNonExternalEvidenceRef flags is
        // refused instead of being stored.
        require(evidenceRef == null || !isNonExternalEvidenceRef(evidenceRef)) { "Cost evidence '$evidenceRef' is not real evidence" }
        // The trace id reuses the entry id, so "cost-<uuid>" is traced as "trace-cost-<uuid>".
        val id = "cost-${UUID.randomUUID()}"
        return RoiCostEntry(id, ctx.tenantId, category, amount, currency, description, evidenceRef, Clock.System.now(), "trace-$id")
            .also(ledger::insertCostEntry)
    }

    fun recordValue(
        ctx: TenantContext,
        category: RoiValueCategory,
        amount: Double,
        currency: String,
        description: String,
        classification: ValueClassification,
        observationEvidenceRef: String? = null,
        attributionEvidenceRef: String? = null,
    ): RoiValueEntry {
        // The UUID is only drawn once the shared checks pass, so an invalid entry never gets an
        // id.
        validateEntry(amount, currency, description)
        val id = "value-${UUID.randomUUID()}"
        // The entry is built before the check so that the same evidenceSupportsClassification
        // property decides both storage here and counting at read time.
        val entry = RoiValueEntry(
            id, ctx.tenantId, category, amount, currency, description, classification, observationEvidenceRef,
            attributionEvidenceRef, Clock.System.now(), "trace-$id",
        )
        // A classification that its evidence refs do not support throws IllegalArgumentException,
        // and nothing is inserted.
        require(entry.evidenceSupportsClassification) { "$classification needs real observation/attribution evidence" }
        return entry.also(ledger::insertValueEntry)
    }

    /** Moves a value one rung up the ladder; a refusal throws [ValuePromotionException] after it is logged. */
    fun promoteValue(
        ctx: TenantContext,
        entryId: String,
        to: ValueClassification,
        actor: String,
        observationEvidenceRef: String? = null,
        attributionEvidenceRef: String? = null,
    ): RoiValueEntry {
        // A blank actor is refused before the entry is loaded, so no transition is written for it.
        require(actor.isNotBlank()) { "A promotion needs an actor" }
        // The lookup is scoped to the tenant, so another tenant's id reads as missing; this throws
        // before any transition is logged.
        val entry = ledger.loadValueEntry(ctx.tenantId, entryId) ?: throw IllegalStateException("No value entry $entryId for this tenant")
        // A null argument keeps the stored ref, so a promotion only has to supply the evidence the
        // new rung needs.
        val candidate = entry.copy(
            classification = to,
            observationEvidenceRef = observationEvidenceRef ?: entry.observationEvidenceRef,
            attributionEvidenceRef = attributionEvidenceRef ?: entry.attributionEvidenceRef,
        )
        // The rung check comes first: if the entry sits at ordinal 1, only ordinal 2 is accepted,
        // and a skip, a repeat or a step down is refused whatever evidence comes with it.
        val refusal = when {
            to.ordinal != entry.classification.ordinal + 1 -> "${entry.classification} cannot move to $to; the ladder moves one rung at a time"
            !candidate.evidenceSupportsClassification -> "$to needs real outside evidence"
            else -> null
        }
        val now = Clock.System.now()
        val transitionId = "vct-${UUID.randomUUID()}"
        // The transition records the refs passed in (attribution for ATTRIBUTABLE_VALUE,
        // observation otherwise), not the merged refs on the candidate, so a ref inherited from
        // the entry is not logged as this attempt's evidence.
        ledger.insertClassificationTransition(
            ValueClassificationTransition(
                transitionId, ctx.tenantId, entryId, entry.classification, to, refusal == null, actor,
                if (to == ValueClassification.ATTRIBUTABLE_VALUE) attributionEvidenceRef else observationEvidenceRef,
                refusal ?: "promoted with evidence", now, "trace-$transitionId",
            ),
        )
        // The refusal throws only after its transition row has been written, so refused attempts
        // stay in the log.
        if (refusal != null) throw ValuePromotionException(refusal)
        // The entry itself changes only after the logged success.
        ledger.updateValueEntryClassification(candidate)
        return candidate
    }

    fun costs(ctx: TenantContext): List<RoiCostEntry> = ledger.loadCostEntries(ctx.tenantId)

    fun values(ctx: TenantContext): List<RoiValueEntry> = ledger.loadValueEntries(ctx.tenantId)

    /** Cost and value of every entry, per currency. */
    fun totals(ctx: TenantContext): Map<String, Pair<Double, Double>> = byCurrency(costs(ctx), values(ctx))

    /** Cost and evidenced (observed or attributable, evidence re-checked) value in [fromInclusive, toExclusive), per currency. */
    fun evidencedTotals(ctx: TenantContext, fromInclusive: Instant, toExclusive: Instant): Map<String, Pair<Double, Double>> {
        // The window is half-open, so an entry stamped exactly at toExclusive falls into the next
        // window and is not counted twice.
        val inWindow = { at: Instant -> at >= fromInclusive && at < toExclusive }
        return byCurrency(
            costs(ctx).filter { inWindow(it.occurredAt) && (it.evidenceRef == null || !isNonExternalEvidenceRef(it.evidenceRef)) },
            values(ctx).filter { inWindow(it.occurredAt) && it.isEvidenced() },
        )
    }

    /**
     * Reports one retention window. Usage counts as retained when the Executive was active on at
     * least two distinct days of the window.
     */
    fun evaluateRetentionWindow(
        ctx: TenantContext,
        fromInclusive: Instant,
        toExclusive: Instant,
        benchmarkEvidenceRefs: List<String>,
    ): RetentionWindowReport {
        // A zero-length or reversed window is refused.
        require(toExclusive > fromInclusive) { "The window must end after it starts" }
        require(benchmarkEvidenceRefs.none(::isNonExternalEvidenceRef)) { "Benchmark evidence must be real evidence" }
        val inWindow = { at: Instant -> at >= fromInclusive && at < toExclusive }
        val actions = ledger.loadAutonomousActions(ctx.tenantId).filter { inWindow(it.occurredAt) }
        val interventions = ledger.loadHumanInterventions(ctx.tenantId).filter { inWindow(it.occurredAt) }
        val values = values(ctx).filter { inWindow(it.occurredAt) }
        // Distinct UTC calendar dates over actions and interventions together: actions at 23:30
        // and 00:30 UTC count as two days, but two actions on one UTC date count as one.
        val activeDays = (actions.map { it.occurredAt } + interventions.map { it.occurredAt })
            .map { it.toLocalDateTime(TimeZone.UTC).date }.toSet().size
        // Converted to Long so that actions.size - succeeded and the other counts share the
        // report's Long fields.
        val succeeded = actions.count { it.succeeded }.toLong()
        // Groups the given values by exact currency string and sums each group, so a currency with
        // no entries is absent rather than zero.
        fun sum(entries: List<RoiValueEntry>) = entries.groupBy { it.currency }.mapValues { (_, e) -> e.sumOf { it.amount } }
        return RetentionWindowReport(
            tenantId = ctx.tenantId, fromInclusive = fromInclusive, toExclusive = toExclusive,
            observedActiveDays = activeDays,
            autonomousSucceededCount = succeeded,
            failedActionCount = actions.size - succeeded,
            humanApprovalCount = interventions.count { it.kind == HumanInterventionKind.APPROVAL }.toLong(),
            humanRescueCount = interventions.count { it.kind == HumanInterventionKind.RESCUE }.toLong(),
            autonomyDenominator = (actions.size + interventions.size).toLong(),
            retainedUsageObserved = activeDays >= 2,
            claimedOrEstimatedValueByCurrency = sum(values.filter {
                // Claimed and estimated values are summed without an evidence check, whereas the
                // observed and attributable sums below also need isEvidenced.
                it.classification == ValueClassification.CLAIMED_VALUE || it.classification == ValueClassification.ESTIMATED_VALUE
            }),
            observedValueByCurrency = sum(values.filter { it.classification == ValueClassification.OBSERVED_VALUE && it.isEvidenced() }),
            attributableValueByCurrency = sum(values.filter { it.classification == ValueClassification.ATTRIBUTABLE_VALUE && it.isEvidenced() }),
            benchmarkEvidenceRefs = benchmarkEvidenceRefs,
        )
    }

    /**
     * Both the rung and its evidence are re-tested on each call, so a row that is stored as
     * observed but whose ref is now flagged drops out.
     */
    private fun RoiValueEntry.isEvidenced() =
        (classification == ValueClassification.OBSERVED_VALUE || classification == ValueClassification.ATTRIBUTABLE_VALUE) &&
            evidenceSupportsClassification

    /**
     * The union of currencies taken from both lists, each mapped to (cost sum, value sum): USD
     * costs of 10 and EUR values of 5 give USD=(10.0, 0.0) and EUR=(0.0, 5.0); "usd" and "USD"
     * stay separate.
     */
    private fun byCurrency(costs: List<RoiCostEntry>, values: List<RoiValueEntry>): Map<String, Pair<Double, Double>> =
        (costs.map { it.currency } + values.map { it.currency }).distinct().associateWith { currency ->
            costs.filter { it.currency == currency }.sumOf { it.amount } to values.filter { it.currency == currency }.sumOf { it.amount }
        }

    private fun validateEntry(amount: Double, currency: String, description: String) {
        require(description.isNotBlank()) { "An entry needs a description" }
        // NaN and the infinities fail isFinite, negatives are refused, and zero passes.
        require(amount.isFinite() && amount >= 0.0) { "The amount must be a finite, non-negative number" }
        require(currency.isNotBlank()) { "An entry needs a currency" }
        // The match is whole-word and case-insensitive: "Guaranteed" and "superiority" are
        // refused, while "guaranteeing" passes because no word boundary follows "guarantee".
        require(!UNSUPPORTABLE_CLAIM.containsMatchIn(description)) { "The ledger records measurements, not guarantees or superiority claims" }
    }

    private companion object {
        /** Marketing claims no ledger entry can support. */
        val UNSUPPORTABLE_CLAIM = Regex("""(?i)\bguarantee[ds]?\b|\bsuperiority\b""")
    }
}
