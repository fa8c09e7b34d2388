/*
 * Tests pricing experiments per tenant. openExperiment stores a list price and currency with no
 * outcome yet. recordQuoteOutcome records an accepted or rejected quote, and
 * recordDeliveryEconomics adds costs and realised value once the quote is accepted. Outcome
 * recording requires that a discount carries a reason and a rejection carries an objection.
 */
package app.host.commercial

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class PricingExperimentServiceTest {
    private val fixture = CommercialTestFixture("colter-p42-pricing")
    @AfterEach fun cleanup() = fixture.close()

    @Test
    fun experiment_records_hypothesis_price_points_as_data() {
        val ctx = fixture.newTenant()
        val exp = fixture.pricing.openExperiment(ctx, "calder", "cfo-executive", 4000.0, "USD", "saas-50-200")
        assertEquals(4000.0, exp.listPrice)
        assertEquals("USD", exp.currency)
        // accepted stays null until a quote outcome is recorded, so null means undecided rather
        // than rejected.
        assertNull(exp.accepted)
    }

    @Test
    fun discount_requires_a_reason_and_rejection_requires_an_objection() {
        val ctx = fixture.newTenant()
        val exp = fixture.pricing.openExperiment(ctx, "calder", "cfo-executive", 6000.0, "USD")
        assertFailsWith<IllegalArgumentException> {
            // Quoting 4800 against the 6000 list price, with 1200 off and no reason given, must
            // fail.
            fixture.pricing.recordQuoteOutcome(ctx, exp.experimentId, 4800.0, 1200.0, accepted = true)
        }
        assertFailsWith<IllegalArgumentException> {
            // A rejection at full list price needs no discount reason but still needs an
            // objection.
            fixture.pricing.recordQuoteOutcome(ctx, exp.experimentId, 6000.0, accepted = false)
        }
        val rejected = fixture.pricing.recordQuoteOutcome(ctx, exp.experimentId, 6000.0, accepted = false, objection = "no budget until FY27", hoursToAnswer = 21)
        assertEquals(false, rejected.accepted)
        assertEquals("no budget until FY27", rejected.objection)
    }

    @Test
    fun accepted_experiment_tracks_delivery_economics_and_realised_value() {
        val ctx = fixture.newTenant()
        val exp = fixture.pricing.openExperiment(ctx, "calder", "cfo-executive", 2500.0, "USD")
        // Accepting at list price with no discount needs no reason, and delivery economics are
        // then recorded against the same experiment.
        fixture.pricing.recordQuoteOutcome(ctx, exp.experimentId, 2500.0, accepted = true, hoursToAnswer = 9)
        val delivered = fixture.pricing.recordDeliveryEconomics(ctx, exp.experimentId, onboardingCost = 300.0, monthlyRuntimeCost = 210.0, monthlyInferenceCost = 160.0, realisedValue = 1800.0)
        assertEquals(300.0, delivered.onboardingCost)
        assertEquals(210.0, delivered.monthlyRuntimeCost)
        assertEquals(1800.0, delivered.realisedValue)
    }

    @Test
    fun experiments_are_tenant_scoped() {
        val ctx = fixture.newTenant()
        fixture.pricing.openExperiment(ctx, "calder", "cfo-executive", 8000.0, "USD")
        // An experiment opened under one tenant must not appear for another, while the owning
        // tenant sees exactly one.
        assertTrue(fixture.pricing.experiments(fixture.otherTenant()).isEmpty())
        assertEquals(1, fixture.pricing.experiments(ctx).size)
    }

}
