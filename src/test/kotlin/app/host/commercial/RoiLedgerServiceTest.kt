/*
 * Exercises the ROI ledger service and its repository through a shared test fixture, creating a
 * fresh tenant in each test. Tests record costs and values, move value entries up the
 * classification ladder with promoteValue, and read back entries, per-currency totals and
 * retention window reports. The assertions pin down the expected rules: which evidence refs each
 * classification needs, refusal of refs carrying non-external markers, refused calls leaving
 * stored entries unchanged while promotion attempts are still logged as transitions, totals kept
 * apart by currency, chronological loading, and repository checks on duplicates, tenants and
 * classification writes. Several tests seed rows through fixture.ledgerRepo rather than the
 * service so they can set timestamps and classifications directly.
 */
package app.host.commercial

import app.shared.domain.AutonomousActionRecord
import app.shared.domain.HumanInterventionKind
import app.shared.domain.HumanInterventionRecord
import app.shared.domain.RoiCostCategory
import app.shared.domain.RoiCostEntry
import app.shared.domain.RoiValueCategory
import app.shared.domain.RoiValueEntry
import app.shared.domain.ValueClassification
import app.shared.domain.ValueClassificationTransition

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class RoiLedgerServiceTest {
    /**
     * JUnit 5 creates a new test class instance for each test method by default, so each test
     * builds its own fixture and cleanup closes it afterwards.
     */
    private val fixture = CommercialTestFixture("colter-p42-roi")

    @AfterEach
    fun cleanup() {
        fixture.close()
    }

    /**
     * Records one cost and one value per enum entry, so the counts read back must equal the number
     * of categories; CLAIMED_VALUE is used because it needs no evidence refs.
     */
    @Test
    fun `costs and values record in every required category`() {
        val ctx = fixture.newTenant()
        RoiCostCategory.entries.forEach { category ->
            fixture.roi.recordCost(ctx, category, 10.0, "USD", "cost $category")
        }
        RoiValueCategory.entries.forEach { category ->
            fixture.roi.recordValue(ctx, category, 20.0, "USD", "value $category", ValueClassification.CLAIMED_VALUE)
        }
        // Comparing against entries.size means adding a category to either enum widens the check
        // without editing this test.
        assertEquals(RoiCostCategory.entries.size, fixture.roi.costs(ctx).size)
        assertEquals(RoiValueCategory.entries.size, fixture.roi.values(ctx).size)
    }

    /**
     * OBSERVED_VALUE at creation is expected to need an observationEvidenceRef; with none passed
     * the call must throw IllegalArgumentException.
     */
    @Test
    fun `observed value requires observation evidence at creation`() {
        val ctx = fixture.newTenant()
        assertFailsWith<IllegalArgumentException> {
            fixture.roi.recordValue(
                ctx, RoiValueCategory.TIME_SAVED, 5.0, "USD",
                "claimed observed", ValueClassification.OBSERVED_VALUE,
            )
        }
    }

    /**
     * The attributable counterpart of the previous test: no attributionEvidenceRef, so creation
     * must be refused.
     */
    @Test
    fun `attributable value requires attribution evidence at creation`() {
        val ctx = fixture.newTenant()
        assertFailsWith<IllegalArgumentException> {
            fixture.roi.recordValue(
                ctx, RoiValueCategory.REVENUE_GENERATED, 5.0, "USD",
                "claimed attributable", ValueClassification.ATTRIBUTABLE_VALUE,
            )
        }
    }

    /**
     * ESTIMATED_VALUE may not jump straight to ATTRIBUTABLE_VALUE even with an attribution ref
     * supplied; the refusal surfaces as ValuePromotionException, not IllegalArgumentException.
     */
    @Test
    fun `estimated value cannot silently become attributable`() {
        val ctx = fixture.newTenant()
        val entry = fixture.roi.recordValue(
            ctx, RoiValueCategory.TIME_SAVED, 100.0, "USD",
            "estimate", ValueClassification.ESTIMATED_VALUE,
        )
        assertFailsWith<ValuePromotionException> {
            fixture.roi.promoteValue(
                ctx, entry.entryId, ValueClassification.ATTRIBUTABLE_VALUE,
                "operator", attributionEvidenceRef = "ev:attr",
            )
        }
        // Reads the stored row back from the repository to prove the refused promotion left its
        // classification at ESTIMATED_VALUE.
        assertEquals(ValueClassification.ESTIMATED_VALUE, fixture.ledgerRepo.loadValueEntry(ctx.tenantId, entry.entryId)!!.classification)
        // The refused attempt is still logged: exactly one transition, marked not accepted.
        val transitions = fixture.ledgerRepo.loadClassificationTransitions(ctx.tenantId, entry.entryId)
        assertEquals(1, transitions.size)
        assertFalse(transitions.first().accepted)
    }

    /**
     * Walks one entry from ESTIMATED through OBSERVED to ATTRIBUTABLE, with a refused attempt
     * before each accepted step.
     */
    @Test
    fun `observed promotion requires evidence and attributable requires attribution`() {
        val ctx = fixture.newTenant()
        val entry = fixture.roi.recordValue(
            ctx, RoiValueCategory.COST_AVOIDED, 250.0, "USD",
            "estimate", ValueClassification.ESTIMATED_VALUE,
        )
        // No observationEvidenceRef is passed, so this first attempt at OBSERVED_VALUE must fail.
        assertFailsWith<ValuePromotionException> {
            fixture.roi.promoteValue(ctx, entry.entryId, ValueClassification.OBSERVED_VALUE, "operator")
        }
        val observed = fixture.roi.promoteValue(
            ctx, entry.entryId, ValueClassification.OBSERVED_VALUE,
            "operator", observationEvidenceRef = "ev:timesheet-comparison",
        )
        assertEquals(ValueClassification.OBSERVED_VALUE, observed.classification)
        // The observation ref alone is not enough for ATTRIBUTABLE_VALUE; an attribution ref is
        // also needed.
        assertFailsWith<ValuePromotionException> {
            fixture.roi.promoteValue(
                ctx, entry.entryId, ValueClassification.ATTRIBUTABLE_VALUE,
                "operator", observationEvidenceRef = "ev:timesheet-comparison",
            )
        }
        // Passes both refs, so this step is expected to succeed.
        val attributable = fixture.roi.promoteValue(
            ctx, entry.entryId, ValueClassification.ATTRIBUTABLE_VALUE,
            "operator",
            observationEvidenceRef = "ev:timesheet-comparison",
            attributionEvidenceRef = "ev:before-after-study",
        )
        assertEquals(ValueClassification.ATTRIBUTABLE_VALUE, attributable.classification)
        val transitions = fixture.ledgerRepo.loadClassificationTransitions(ctx.tenantId, entry.entryId)
        // Four transitions in order: refused observed (no evidence), accepted observed, refused
        // attributable (no attribution), accepted attributable; refused attempts count alongside
        // accepted ones.
        assertEquals(4, transitions.size)
    }

    /**
     * Totals are keyed by currency code, and each key maps to a pair of cost total and value
     * total.
     */
    @Test
    fun `totals never mix currencies`() {
        val ctx = fixture.newTenant()
        fixture.roi.recordCost(ctx, RoiCostCategory.MODEL_INFERENCE, 10.0, "USD", "usd cost")
        fixture.roi.recordCost(ctx, RoiCostCategory.MODEL_INFERENCE, 5.0, "NZD", "nzd cost")
        fixture.roi.recordValue(ctx, RoiValueCategory.TIME_SAVED, 100.0, "USD", "usd value", ValueClassification.CLAIMED_VALUE)
        val totals = fixture.roi.totals(ctx)
        // USD has a cost of 10 and a value of 100; the NZD cost of 5 must not be added into it.
        assertEquals(10.0 to 100.0, totals["USD"])
        // NZD has a cost but no value, so its value side is expected as 0.0 rather than the key
        // being absent.
        assertEquals(5.0 to 0.0, totals["NZD"])
    }

    /**
     * Covers the full accepted ladder and checks that a second tenant sees none of the first
     * tenant's rows.
     */
    @Test
    fun `valid promotion ladder and tenant isolation preserve existing behaviour`() {
        val ctx = fixture.newTenant()
        val other = fixture.newTenant()
        // The sixth positional argument is the cost's evidence ref.
        fixture.roi.recordCost(ctx, RoiCostCategory.MODEL_INFERENCE, 20.0, "USD", "verified inference cost", "ev:cost-invoice-1")
        val claimed = fixture.roi.recordValue(ctx, RoiValueCategory.TIME_SAVED, 100.0, "USD", "claimed time savings", ValueClassification.CLAIMED_VALUE)

        // CLAIMED to ESTIMATED needs no evidence ref.
        val estimated = fixture.roi.promoteValue(
            ctx, claimed.entryId, ValueClassification.ESTIMATED_VALUE, "operator",
        )
        assertEquals(ValueClassification.ESTIMATED_VALUE, estimated.classification)

        // The later promotions pass claimed.entryId, so all steps act on the same stored entry;
        // the returned copies carry the new classification.
        val observed = fixture.roi.promoteValue(
            ctx, claimed.entryId, ValueClassification.OBSERVED_VALUE, "operator",
            observationEvidenceRef = "ev:obs-valid",
        )
        assertEquals(ValueClassification.OBSERVED_VALUE, observed.classification)

        val attributable = fixture.roi.promoteValue(
            ctx, claimed.entryId, ValueClassification.ATTRIBUTABLE_VALUE, "operator",
            observationEvidenceRef = "ev:obs-valid",
            attributionEvidenceRef = "ev:attr-valid",
        )
        assertEquals(ValueClassification.ATTRIBUTABLE_VALUE, attributable.classification)

        // Promotion leaves the amounts untouched: USD still totals 20 cost and 100 value after the
        // value reached ATTRIBUTABLE_VALUE.
        assertEquals(20.0 to 100.0, fixture.roi.totals(ctx)["USD"])
        // The other tenant is empty on both the cost and the value side, so reads are expected to
        // filter by the context's tenant.
        assertTrue(fixture.roi.costs(other).isEmpty())
        assertTrue(fixture.roi.values(other).isEmpty())
    }

    /**
     * Each block below hits a single validation rule and must throw IllegalArgumentException.
     */
    @Test
    fun `recordCost and recordValue must reject blank descriptions non finite amounts and sample or fabricated claims`() {
        val ctx = fixture.newTenant()
        // A description of only spaces counts as blank.
        assertFailsWith<IllegalArgumentException> {
            fixture.roi.recordCost(ctx, RoiCostCategory.MODEL_INFERENCE, 10.0, "USD", "   ")
        }
        assertFailsWith<IllegalArgumentException> {
            // NaN is not a finite amount.
            fixture.roi.recordCost(ctx, RoiCostCategory.MODEL_INFERENCE, Double.NaN, "USD", "nan cost")
        }
        assertFailsWith<IllegalArgumentException> {
            // A negative amount on a value entry must be rejected.
            fixture.roi.recordValue(ctx, RoiValueCategory.TIME_SAVED, -5.0, "USD", "negative value", ValueClassification.CLAIMED_VALUE)
        }
        assertFailsWith<IllegalArgumentException> {
            // An evidence ref with the sample: prefix must not back a cost.
            fixture.roi.recordCost(
                ctx, RoiCostCategory.INFRASTRUCTURE, 15.0, "USD",
                "sample billing run", evidenceRef = "sample:invoice-001",
            )
        }
        // The description itself is checked: this guaranteed-return wording must be refused even
        // for CLAIMED_VALUE.
        assertFailsWith<IllegalArgumentException> {
            fixture.roi.recordValue(
                ctx, RoiValueCategory.REVENUE_GENERATED, 500.0, "USD",
                "Guaranteed 300% ROI and market superiority claim", ValueClassification.CLAIMED_VALUE,
            )
        }
    }

    /**
     * ATTRIBUTABLE_VALUE at creation needs an observation ref as well as an attribution ref, and
     * refs with synthetic prefixes count as missing.
     */
    @Test
    fun `recordValue must require both observation and attribution evidence and reject synthetic prefixes`() {
        val ctx = fixture.newTenant()

        // Has an attribution ref but no observation ref, so creation must fail.
        assertFailsWith<IllegalArgumentException> {
            fixture.roi.recordValue(
                ctx, RoiValueCategory.REVENUE_GENERATED, 50.0, "USD",
                "attributable missing observation evidence", ValueClassification.ATTRIBUTABLE_VALUE,
                attributionEvidenceRef = "ev:attr-1",
            )
        }
        // A synthetic: prefix on the observation ref must be refused.
        assertFailsWith<IllegalArgumentException> {
            fixture.roi.recordValue(
                ctx, RoiValueCategory.TIME_SAVED, 50.0, "USD",
                "synthetic observed value", ValueClassification.OBSERVED_VALUE,
                observationEvidenceRef = "synthetic:obs-1",
            )
        }
        // The observation ref is acceptable here, so the refusal must come from the
        // controlled-runtime: attribution ref alone.
        assertFailsWith<IllegalArgumentException> {
            fixture.roi.recordValue(
                ctx, RoiValueCategory.TIME_SAVED, 50.0, "USD",
                "controlled runtime attributable value", ValueClassification.ATTRIBUTABLE_VALUE,
                observationEvidenceRef = "ev:obs-1",
                attributionEvidenceRef = "controlled-runtime:attr-1",
            )
        }
    }

    @Test
    fun `refs marked unverified stale internal or otherwise not external never count as observed or attributable`() {
        val ctx = fixture.newTenant()

        // A ref carrying any of these markers is not external evidence
        // and must never back counted value.
        val markers = listOf(
            "shadow:",
            "customer-zero:",
            "self-compile:",
            "self-review:",
            "internal:",
            "unverified:",
            "unknown:",
            "contradicted:",
            "blocked:",
            "rights-blocked:",
            "stale:",
            "superseded:",
        )
        // Each marker is tried twice: once as the observation ref of an OBSERVED_VALUE, and once
        // as the attribution ref of an ATTRIBUTABLE_VALUE whose observation ref is acceptable.
        // Each refusal can then be traced to the marked ref.
        markers.forEach { marker ->
            assertFailsWith<IllegalArgumentException>("OBSERVED_VALUE must refuse a ref marked $marker") {
                fixture.roi.recordValue(
                    ctx, RoiValueCategory.REVENUE_GENERATED, 1234.0, "USD",
                    "observed value with a $marker ref", ValueClassification.OBSERVED_VALUE,
                    observationEvidenceRef = "${marker}ref-1",
                )
            }
            // The assertion message names the marker, so a failing case reports which one slipped
            // through.
            assertFailsWith<IllegalArgumentException>("ATTRIBUTABLE_VALUE must refuse an attribution ref marked $marker") {
                fixture.roi.recordValue(
                    ctx, RoiValueCategory.REVENUE_GENERATED, 1234.0, "USD",
                    "attributable value with a $marker attribution ref", ValueClassification.ATTRIBUTABLE_VALUE,
                    observationEvidenceRef = "ev:obs-1",
                    attributionEvidenceRef = "${marker}attr-1",
                )
            }
        }
        // The scan ignores case and surrounding whitespace.
        assertFailsWith<IllegalArgumentException>("the marker check ignores letter case and padding") {
            fixture.roi.recordValue(
                ctx, RoiValueCategory.REVENUE_GENERATED, 1234.0, "USD",
                "padded upper-case marker", ValueClassification.OBSERVED_VALUE,
                observationEvidenceRef = "  UNVERIFIED:Ref-2 ",
            )
        }
        // Nothing was stored: a refused call must not half-write the entry.
        assertTrue(fixture.roi.values(ctx).isEmpty(), "a refused value must not be stored")
    }

    /**
     * A refused promotion must leave the entry at ESTIMATED_VALUE, whichever marked ref was
     * offered.
     */
    @Test
    fun `promotion to observed refuses refs marked unverified stale or internal and the entry stays estimated`() {
        val ctx = fixture.newTenant()
        val claimed = fixture.roi.recordValue(
            ctx, RoiValueCategory.REVENUE_GENERATED, 1234.0, "USD",
            "claimed revenue", ValueClassification.CLAIMED_VALUE,
        )
        // Steps from CLAIMED to ESTIMATED first so that the refused attempts start from the rung
        // just below OBSERVED.
        val estimated = fixture.roi.promoteValue(
            ctx, claimed.entryId, ValueClassification.ESTIMATED_VALUE, "operator",
        )

        listOf("unverified:ref-1", "stale:ref-2", "internal:ref-3").forEach { ref ->
            assertFailsWith<ValuePromotionException>("promotion must refuse $ref") {
                fixture.roi.promoteValue(
                    ctx, estimated.entryId, ValueClassification.OBSERVED_VALUE,
                    "operator", observationEvidenceRef = ref,
                )
            }
        }
        // single() also confirms that the refused attempts created no extra value entries.
        assertEquals(ValueClassification.ESTIMATED_VALUE, fixture.roi.values(ctx).single().classification)
    }

    /**
     * Rows already stored as OBSERVED or ATTRIBUTABLE but backed by marked refs must be excluded
     * when evidenced value is summed.
     */
    @Test
    fun `rows stored with a now refused marker stay out of evidenced totals and the retention window`() {
        val ctx = fixture.newTenant()
        // Both seeded rows fall at a point inside the from to window, so only their refs can keep
        // them out of the sums.
        val from = Instant.parse("2026-05-01T00:00:00Z")
        val at = Instant.parse("2026-05-05T09:00:00Z")
        val to = Instant.parse("2026-05-31T00:00:00Z")

        // Rows inserted directly into the repository, as if written before
        // the marker was refused. They keep their OBSERVED/ATTRIBUTABLE
        // classification but must not count toward evidenced totals.
        fixture.ledgerRepo.insertValueEntry(
            RoiValueEntry(
                entryId = "val-legacy-unverified", tenantId = ctx.tenantId,
                category = RoiValueCategory.REVENUE_GENERATED, amount = 1234.0, currency = "USD",
                description = "row written before the marker was refused",
                classification = ValueClassification.OBSERVED_VALUE,
                observationEvidenceRef = "unverified:legacy-1", attributionEvidenceRef = null,
                occurredAt = at, traceId = "tr-val-legacy-unverified",
            ),
        )
        // This row's observation ref is acceptable; only its stale: attribution ref should keep it
        // out.
        fixture.ledgerRepo.insertValueEntry(
            RoiValueEntry(
                entryId = "val-legacy-stale", tenantId = ctx.tenantId,
                category = RoiValueCategory.REVENUE_GENERATED, amount = 99.0, currency = "USD",
                description = "stale attribution on a legacy row",
                classification = ValueClassification.ATTRIBUTABLE_VALUE,
                observationEvidenceRef = "ev:obs-legacy-2", attributionEvidenceRef = "stale:legacy-2",
                occurredAt = at, traceId = "tr-val-legacy-stale",
            ),
        )

        // The tenant has no costs, so USD may be missing from the map altogether; the elvis falls
        // back to 0.0 so both a missing key and a zero value pass.
        val pair = fixture.roi.evidencedTotals(ctx, from, to)["USD"]
        assertEquals(0.0, pair?.second ?: 0.0)

        // The window report must apply the same exclusion to its observed and attributable
        // per-currency sums.
        val report = fixture.roi.evaluateRetentionWindow(ctx, from, to, listOf("bench:exec-quality-1"))
        assertEquals(0.0, report.observedValueByCurrency["USD"] ?: 0.0)
        assertEquals(0.0, report.attributableValueByCurrency["USD"] ?: 0.0)
    }

    /**
     * Refused promotions must still be written as transitions with accepted set to false.
     */
    @Test
    fun `promoteValue must reject synthetic or fabricated evidence and log denied transition`() {
        val ctx = fixture.newTenant()
        val entry = fixture.roi.recordValue(
            ctx, RoiValueCategory.COST_AVOIDED, 120.0, "USD",
            "initial estimate", ValueClassification.ESTIMATED_VALUE,
        )

        // A synthetic: observation ref is refused; the entry stays ESTIMATED for the next step.
        assertFailsWith<ValuePromotionException> {
            fixture.roi.promoteValue(
                ctx, entry.entryId, ValueClassification.OBSERVED_VALUE, "operator",
                observationEvidenceRef = "synthetic:timesheet-1",
            )
        }

        val observed = fixture.roi.promoteValue(
            ctx, entry.entryId, ValueClassification.OBSERVED_VALUE, "operator",
            observationEvidenceRef = "ev:timesheet-real-1",
        )
        assertEquals(ValueClassification.OBSERVED_VALUE, observed.classification)

        // An observation ref of only spaces counts as missing, even though the entry is already
        // OBSERVED.
        assertFailsWith<ValuePromotionException> {
            fixture.roi.promoteValue(
                ctx, entry.entryId, ValueClassification.ATTRIBUTABLE_VALUE, "operator",
                observationEvidenceRef = "   ",
                attributionEvidenceRef = "ev:attr-real-1",
            )
        }

        // A test: prefix on the attribution ref is refused as well.
        assertFailsWith<ValuePromotionException> {
            fixture.roi.promoteValue(
                ctx, entry.entryId, ValueClassification.ATTRIBUTABLE_VALUE, "operator",
                observationEvidenceRef = "ev:timesheet-real-1",
                attributionEvidenceRef = "test:ab-study-1",
            )
        }

        val transitions = fixture.ledgerRepo.loadClassificationTransitions(ctx.tenantId, entry.entryId)
        assertEquals(4, transitions.size)
        // The logged order matches the call order: refused synthetic, accepted observed, refused
        // blank, refused test prefix.
        assertEquals(listOf(false, true, false, false), transitions.map { it.accepted })
    }

    /**
     * Calls the repository directly to check that updates are guarded there, not only in the
     * service.
     */
    @Test
    fun `repository updates must fail closed on missing or cross tenant rows and unguarded classification writes`() {
        val ctx = fixture.newTenant()
        val entry = fixture.roi.recordValue(
            ctx, RoiValueCategory.TIME_SAVED, 80.0, "USD",
            "claimed value", ValueClassification.CLAIMED_VALUE,
        )

        assertFailsWith<IllegalArgumentException> {
            // Same entry id but a different tenant id; the update must not reach this tenant's row
            // and must throw.
            fixture.ledgerRepo.updateValueEntryClassification(entry.copy(tenantId = "other-tenant"))
        }
        assertFailsWith<IllegalArgumentException> {
            // The entry was recorded as CLAIMED without evidence refs, so writing ATTRIBUTABLE
            // onto it directly must be refused.
            fixture.ledgerRepo.updateValueEntryClassification(entry.copy(classification = ValueClassification.ATTRIBUTABLE_VALUE))
        }
    }

    /**
     * recordCost and recordValue have already stored these entries, so inserting the same objects
     * again repeats their ids.
     */
    @Test
    fun `repository inserts must reject duplicate ids and invalid transition metadata`() {
        val ctx = fixture.newTenant()
        val cost = fixture.roi.recordCost(ctx, RoiCostCategory.MODEL_INFERENCE, 12.0, "USD", "model call")
        val value = fixture.roi.recordValue(ctx, RoiValueCategory.TIME_SAVED, 40.0, "USD", "saved time", ValueClassification.CLAIMED_VALUE)

        assertFailsWith<IllegalArgumentException> {
            fixture.ledgerRepo.insertCostEntry(cost)
        }
        assertFailsWith<IllegalArgumentException> {
            fixture.ledgerRepo.insertValueEntry(value)
        }
        // The actor and reason are both made only of spaces, so the transition must be refused as
        // invalid metadata.
        assertFailsWith<IllegalArgumentException> {
            fixture.ledgerRepo.insertClassificationTransition(
                ValueClassificationTransition(
                    transitionId = "tr-blank-actor",
                    tenantId = ctx.tenantId,
                    entryId = value.entryId,
                    fromClassification = ValueClassification.CLAIMED_VALUE,
                    toClassification = ValueClassification.ESTIMATED_VALUE,
                    accepted = false,
                    actor = "   ",
                    evidenceRef = null,
                    reason = "   ",
                    occurredAt = Clock.System.now(),
                    traceId = "trace-blank",
                ),
            )
        }
    }

    /**
     * Entries are inserted later-first, so the loaders must sort them by time rather than keep
     * insertion order.
     */
    @Test
    fun `ledger loaders must order mixed fractional iso timestamps chronologically`() {
        val ctx = fixture.newTenant()
        val t0 = Instant.parse("2026-05-01T10:00:00Z")
        // t1 is half a second after t0. If timestamps were compared as ISO text, the later
        // "10:00:00.500Z" would sort before "10:00:00Z", because '.' comes before 'Z', so a text
        // sort would fail this test.
        val t1 = Instant.parse("2026-05-01T10:00:00.500Z")

        fixture.ledgerRepo.insertCostEntry(
            RoiCostEntry(
                entryId = "cost-later-ms", tenantId = ctx.tenantId,
                category = RoiCostCategory.MODEL_INFERENCE, amount = 5.0, currency = "USD",
                description = "later cost with fractional millis", evidenceRef = "ev:cost-ms",
                occurredAt = t1, traceId = "trace-cost-1",
            ),
        )
        fixture.ledgerRepo.insertCostEntry(
            RoiCostEntry(
                entryId = "cost-earlier-sec", tenantId = ctx.tenantId,
                category = RoiCostCategory.MODEL_INFERENCE, amount = 3.0, currency = "USD",
                description = "earlier cost at whole second", evidenceRef = "ev:cost-sec",
                occurredAt = t0, traceId = "trace-cost-0",
            ),
        )
        fixture.ledgerRepo.insertValueEntry(
            RoiValueEntry(
                entryId = "val-later-ms", tenantId = ctx.tenantId,
                category = RoiValueCategory.TIME_SAVED, amount = 25.0, currency = "USD",
                description = "later value with fractional millis",
                classification = ValueClassification.OBSERVED_VALUE,
                observationEvidenceRef = "ev:val-ms", attributionEvidenceRef = null,
                occurredAt = t1, traceId = "trace-val-1",
            ),
        )
        fixture.ledgerRepo.insertValueEntry(
            RoiValueEntry(
                entryId = "val-earlier-sec", tenantId = ctx.tenantId,
                category = RoiValueCategory.TIME_SAVED, amount = 15.0, currency = "USD",
                description = "earlier value at whole second",
                classification = ValueClassification.OBSERVED_VALUE,
                observationEvidenceRef = "ev:val-sec", attributionEvidenceRef = null,
                occurredAt = t0, traceId = "trace-val-0",
            ),
        )

        // Costs and values are checked separately, since each loader must order its own rows.
        assertEquals(listOf("cost-earlier-sec", "cost-later-ms"), fixture.roi.costs(ctx).map { it.entryId })
        assertEquals(listOf("val-earlier-sec", "val-later-ms"), fixture.roi.values(ctx).map { it.entryId })
    }

    /**
     * Seeds rows inside and outside the window, then checks evidenced totals and every field of
     * the retention report against hand-computed numbers.
     */
    @Test
    fun `retention window evaluation must separate claimed from evidenced value and compute autonomy denominator`() {
        val ctx = fixture.newTenant()
        val windowStart = Instant.parse("2026-05-01T00:00:00Z")
        val day1 = Instant.parse("2026-05-05T09:00:00Z")
        val day2 = Instant.parse("2026-05-12T14:30:00Z")
        val windowEnd = Instant.parse("2026-05-31T00:00:00Z")
        // This timestamp falls before windowStart, so the 999.0 cost recorded at it must not
        // count.
        val outsideBefore = Instant.parse("2026-04-20T12:00:00Z")

        // The window is treated as start inclusive and end exclusive, as the assertion messages
        // below state; only cost-in-window (25.0) lies inside it.
        fixture.ledgerRepo.insertCostEntry(
            RoiCostEntry(
                entryId = "cost-outside", tenantId = ctx.tenantId,
                category = RoiCostCategory.MODEL_INFERENCE, amount = 999.0, currency = "USD",
                description = "prior month cost", evidenceRef = "ev:cost-prior",
                occurredAt = outsideBefore, traceId = "tr-out-cost",
            ),
        )
        fixture.ledgerRepo.insertCostEntry(
            RoiCostEntry(
                entryId = "cost-in-window", tenantId = ctx.tenantId,
                category = RoiCostCategory.MODEL_INFERENCE, amount = 25.0, currency = "USD",
                description = "in-window inference cost", evidenceRef = "ev:cost-win",
                occurredAt = day1, traceId = "tr-in-cost",
            ),
        )

        // The four value rows add up to 500 claimed + 300 estimated on the unevidenced side and
        // 150 observed + 90 attributable on the evidenced side, all in USD.
        fixture.ledgerRepo.insertValueEntry(
            RoiValueEntry(
                entryId = "val-claimed", tenantId = ctx.tenantId,
                category = RoiValueCategory.TIME_SAVED, amount = 500.0, currency = "USD",
                description = "unverified claimed savings", classification = ValueClassification.CLAIMED_VALUE,
                observationEvidenceRef = null, attributionEvidenceRef = null,
                occurredAt = day1, traceId = "tr-val-claimed",
            ),
        )
        fixture.ledgerRepo.insertValueEntry(
            RoiValueEntry(
                entryId = "val-estimated", tenantId = ctx.tenantId,
                category = RoiValueCategory.COST_AVOIDED, amount = 300.0, currency = "USD",
                description = "unverified estimated savings", classification = ValueClassification.ESTIMATED_VALUE,
                observationEvidenceRef = null, attributionEvidenceRef = null,
                occurredAt = day1, traceId = "tr-val-estimated",
            ),
        )
        fixture.ledgerRepo.insertValueEntry(
            RoiValueEntry(
                entryId = "val-observed", tenantId = ctx.tenantId,
                category = RoiValueCategory.TIME_SAVED, amount = 150.0, currency = "USD",
                description = "observed workflow time savings", classification = ValueClassification.OBSERVED_VALUE,
                observationEvidenceRef = "ev:obs-retention-1", attributionEvidenceRef = null,
                occurredAt = day1, traceId = "tr-val-observed",
            ),
        )
        fixture.ledgerRepo.insertValueEntry(
            RoiValueEntry(
                entryId = "val-attributable", tenantId = ctx.tenantId,
                category = RoiValueCategory.REVENUE_GENERATED, amount = 90.0, currency = "USD",
                description = "attributable expansion revenue", classification = ValueClassification.ATTRIBUTABLE_VALUE,
                observationEvidenceRef = "ev:obs-retention-2", attributionEvidenceRef = "ev:attr-retention-2",
                occurredAt = day2, traceId = "tr-val-attributable",
            ),
        )

        // day1 appears twice, so three succeeded actions fall on two distinct days.
        listOf(day1, day1, day2).forEachIndexed { idx, ts ->
            fixture.ledgerRepo.insertAutonomousAction(
                AutonomousActionRecord(
                    actionId = "auto-ok-$idx", tenantId = ctx.tenantId, executiveId = "exec-vera",
                    succeeded = true, description = "completed governed review $idx",
                    occurredAt = ts, traceId = "tr-auto-ok-$idx",
                ),
            )
        }
        // A failed action on day2; it counts toward the denominator but not toward the succeeded
        // count.
        fixture.ledgerRepo.insertAutonomousAction(
            AutonomousActionRecord(
                actionId = "auto-fail-1", tenantId = ctx.tenantId, executiveId = "exec-vera",
                succeeded = false, description = "failed action counted in denominator",
                occurredAt = day2, traceId = "tr-auto-fail-1",
            ),
        )
        // One approval and one rescue, each linked to an action through actionRef.
        fixture.ledgerRepo.insertHumanIntervention(
            HumanInterventionRecord(
                interventionId = "hi-approval-1", tenantId = ctx.tenantId, executiveId = "exec-vera",
                kind = HumanInterventionKind.APPROVAL, summary = "operator approval gate",
                minutesSpent = 4L, isRescue = false, actionRef = "auto-ok-0",
                occurredAt = day1, traceId = "tr-hi-1",
            ),
        )
        fixture.ledgerRepo.insertHumanIntervention(
            HumanInterventionRecord(
                interventionId = "hi-rescue-1", tenantId = ctx.tenantId, executiveId = "exec-vera",
                kind = HumanInterventionKind.RESCUE, summary = "manual operator rescue",
                minutesSpent = 15L, isRescue = true, actionRef = "auto-fail-1",
                occurredAt = day2, traceId = "tr-hi-2",
            ),
        )

        // Finds the method at run time by name and parameter count, and assertNotNull reports a
        // clear message if no method matches.
        val evidencedTotalsMethod = fixture.roi.javaClass.methods.firstOrNull {
            it.name == "evidencedTotals" && it.parameterCount == 3
        }
        assertNotNull(evidencedTotalsMethod, "RoiLedgerService must expose evidencedTotals(ctx, fromInclusive, toExclusive)")
        @Suppress("UNCHECKED_CAST")
        val evidencedTotals = evidencedTotalsMethod.invoke(fixture.roi, ctx, windowStart, windowEnd) as Map<String, Pair<Double, Double>>
        // Cost 25 comes only from cost-in-window; value 240 = 150 observed + 90 attributable, with
        // the claimed and estimated rows left out.
        assertEquals(25.0 to 240.0, evidencedTotals["USD"])

        val evalMethod = fixture.roi.javaClass.methods.firstOrNull {
            it.name == "evaluateRetentionWindow" && it.parameterCount == 4
        }
        assertNotNull(evalMethod, "RoiLedgerService must expose evaluateRetentionWindow(ctx, fromInclusive, toExclusive, benchmarkEvidenceRefs)")
        // The last argument lists benchmark evidence refs; the report fields are then read through
        // their Java getter names.
        val report = evalMethod.invoke(
            fixture.roi, ctx, windowStart, windowEnd,
            listOf("bench:exec-quality-1"),
        )
        val reportClass = report.javaClass

        // The expected 2 is an Int while the counts below are Longs; boxed Integer and Long never
        // compare equal, so each literal's type must match the property's type.
        assertEquals(2, reportClass.getMethod("getObservedActiveDays").invoke(report))
        // Three succeeded actions: auto-ok-0, auto-ok-1 and auto-ok-2.
        assertEquals(3L, reportClass.getMethod("getAutonomousSucceededCount").invoke(report))
        assertEquals(1L, reportClass.getMethod("getFailedActionCount").invoke(report))
        assertEquals(1L, reportClass.getMethod("getHumanApprovalCount").invoke(report))
        assertEquals(1L, reportClass.getMethod("getHumanRescueCount").invoke(report))
        // The denominator is 6 = 3 succeeded + 1 failed + 1 approval + 1 rescue.
        assertEquals(6L, reportClass.getMethod("getAutonomyDenominator").invoke(report))
        assertEquals(true, reportClass.getMethod("getRetainedUsageObserved").invoke(report))

        @Suppress("UNCHECKED_CAST")
        val claimedOrEstimated = reportClass.getMethod("getClaimedOrEstimatedValueByCurrency").invoke(report) as Map<String, Double>
        @Suppress("UNCHECKED_CAST")
        val observedMap = reportClass.getMethod("getObservedValueByCurrency").invoke(report) as Map<String, Double>
        @Suppress("UNCHECKED_CAST")
        val attributableMap = reportClass.getMethod("getAttributableValueByCurrency").invoke(report) as Map<String, Double>

        // Claimed and estimated are pooled: 500 + 300 = 800.
        assertEquals(800.0, claimedOrEstimated["USD"])
        // Observed (150) and attributable (90) are reported apart, while evidencedTotals above
        // sums them into 240.
        assertEquals(150.0, observedMap["USD"])
        assertEquals(90.0, attributableMap["USD"])
    }
}
