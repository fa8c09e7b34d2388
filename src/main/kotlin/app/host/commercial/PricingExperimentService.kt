/*
 * Keeps pricing experiments in the commercial ledger and fills them in over three steps.
 * openExperiment inserts an experiment holding the list price. recordQuoteOutcome sets its quote
 * fields. recordDeliveryEconomics adds costs and realised value, but only once the stored
 * experiment shows an accepted quote. Both updates go through load, copy the record and write the
 * whole record back with updatePricingExperiment.
 */
package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.PricingExperiment
import app.shared.domain.TenantContext
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Pricing kept as data: each experiment records the hypothesis price, the quote outcome and,
 * after an accepted quote, what delivery really cost and what value it realised. A discount must
 * say why, and a rejection must say what the objection was, or the experiment teaches nothing.
 */
class PricingExperimentService(
    private val ledger: CommercialLedgerRepository,
    @Suppress("unused") private val commercial: CommercialRepository,
) {
    fun openExperiment(
        ctx: TenantContext,
        reality: String,
        executiveId: String,
        listPrice: Double,
        currency: String,
        segment: String? = null,
    ): PricingExperiment {
        // A zero or negative list price is refused. For example, 0.0 throws
        // IllegalArgumentException.
        require(listPrice > 0.0) { "listPrice must be positive" }
        require(currency.isNotBlank()) { "currency must not be blank" }
        val id = "price-${UUID.randomUUID()}"
        return PricingExperiment(
            experimentId = id, tenantId = ctx.tenantId, reality = reality, executiveId = executiveId,
            listPrice = listPrice, currency = currency, segment = segment, createdAt = Clock.System.now(), traceId = "trace-$id",
        ).also(ledger::insertPricingExperiment)
    }

    fun recordQuoteOutcome(
        ctx: TenantContext,
        experimentId: String,
        quotedPrice: Double,
        discount: Double = 0.0,
        accepted: Boolean,
        objection: String? = null,
        hoursToAnswer: Int? = null,
        discountReason: String? = null,
    ): PricingExperiment {
        // These three checks run before the experiment is loaded, so bad input fails even for an
        // unknown id. For example, discount 10.0 with a blank reason is rejected, and so is
        // accepted = false with a null objection.
        require(discount >= 0.0) { "discount must not be negative" }
        require(discount == 0.0 || !discountReason.isNullOrBlank()) { "A discount requires a reason" }
        require(accepted || !objection.isNullOrBlank()) { "A rejected quote requires the objection" }
        val experiment = load(ctx, experimentId)
        // No earlier state is checked, so calling this again overwrites the previous quote
        // outcome. Fields passed as null, such as objection or hoursToAnswer, replace any stored
        // values.
        return experiment.copy(
            quotedPrice = quotedPrice, discount = discount, discountReason = discountReason,
            accepted = accepted, objection = objection, hoursToAnswer = hoursToAnswer,
        ).also(ledger::updatePricingExperiment)
    }

    fun recordDeliveryEconomics(
        ctx: TenantContext,
        experimentId: String,
        onboardingCost: Double,
        monthlyRuntimeCost: Double,
        monthlyInferenceCost: Double,
        realisedValue: Double,
    ): PricingExperiment {
        val experiment = load(ctx, experimentId)
        // Both false and null fail here, where null means no outcome has been recorded yet. A
        // missing experiment fails earlier, in load, with IllegalStateException.
        require(experiment.accepted == true) { "Delivery economics follow an accepted quote only" }
        return experiment.copy(
            onboardingCost = onboardingCost, monthlyRuntimeCost = monthlyRuntimeCost,
            monthlyInferenceCost = monthlyInferenceCost, realisedValue = realisedValue,
        ).also(ledger::updatePricingExperiment)
    }

    fun experiments(ctx: TenantContext): List<PricingExperiment> = ledger.loadPricingExperiments(ctx.tenantId)

    /**
     * Shared lookup for both update methods. A missing experiment for this tenant throws
     * IllegalStateException, which is distinct from the IllegalArgumentException thrown by the
     * argument checks.
     */
    private fun load(ctx: TenantContext, experimentId: String): PricingExperiment =
        ledger.loadPricingExperiment(ctx.tenantId, experimentId)
            ?: throw IllegalStateException("No pricing experiment $experimentId for this tenant")
}
