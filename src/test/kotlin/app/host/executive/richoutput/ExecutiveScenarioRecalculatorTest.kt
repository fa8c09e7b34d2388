/*
 * Exercises the what-if path end to end: a ScenarioRequest from the fixtures goes through
 * ExecutiveScenarioRecalculator.recalculate, which either yields a computed outcome (baseline,
 * scenario and delta results plus assumption, result and delta evidence) or a
 * ScenarioOutcome.Rejected with a code and the validator's issues. The first tests call
 * ExecutiveRecommendationValidator directly to pin how evaluateScenario differs from compute.
 * Later tests pass a computed outcome, the baseline dataset and its access grant to
 * ExecutiveRichOutputGateway.publishScenario, then read the new version through
 * RichOutputFixtures.Published.show to check columns, modes, redaction and lineage. Each
 * publishing test builds its own gateway, so no published version carries from one test to the
 * next.
 */
package app.host.executive.richoutput

import app.host.executive.ExecutiveRecommendationContext
import app.host.executive.ExecutiveRecommendationValidator
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RichDataCellState
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataViewKind

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

import org.junit.jupiter.api.Test

/**
 * Drives [ExecutiveScenarioRecalculator] with the real
 * [ExecutiveRecommendationValidator] and asserts its outcomes.
 *
 * - A what-if recomputes through the validator's own arithmetic. No result is
 *   stated by a model.
 * - Founder assumptions are visible, structured inputs classified as
 *   assumptions. A scenario that cannot be computed deterministically is
 *   refused with the validator's reasons.
 * - The baseline's deliverability is re-established, not trusted from the
 *   receipt alone, and a what-if cannot outlive the sources it rests on.
 * - A scenario is published as a new version of the same dataset, beside the
 *   baseline, never over it, and only under a grant for that baseline.
 */
class ExecutiveScenarioRecalculatorTest {
    /**
     * JUnit's default per-method lifecycle gives every test a fresh instance of this class, and so
     * a fresh recalculator.
     */
    private val recalculator = ExecutiveScenarioRecalculator()
    /**
     * Shorthand for the classification given to hand-built evidence in the last two tests, so that
     * their sources are admissible for a delivered calculation.
     */
    private val supplied = RecommendationClaimClassification.USER_SUPPLIED_FACT

    /**
     * The default rationale is single-line, non-blank and short, so it passes the rationale
     * checks; tests that probe those checks pass their own third argument.
     */
    private fun assume(
        name: String,
        value: String,
        why: String = "Stated by the founder for this what-if",
    ) = ScenarioAssumption(name, value, why)

    /**
     * Wraps the fixture's scenario request, changing only its assumption list, so each case
     * differs from the good request in exactly one respect. Calls with several ScenarioAssumption
     * arguments resolve to this member rather than to the standard library's scope function.
     */
    private fun with(vararg assumptions: ScenarioAssumption) =
        RichOutputFixtures.scenarioRequest(assumptions = assumptions.toList())

    /**
     * The unchecked cast throws ClassCastException when the request is computed instead of
     * refused, so every use of this helper also asserts that a refusal happened.
     */
    private fun rejection(request: ScenarioRequest): ScenarioOutcome.Rejected =
        recalculator.recalculate(request) as ScenarioOutcome.Rejected

    /**
     * Builds a validator context at the scenario clock over the given sources. Tests that compare
     * compute with evaluateScenario use one context for both calls, so only the method differs.
     */
    private fun scenarioContext(sources: List<RecommendationEvidenceDto>) =
        ExecutiveRecommendationContext(
            "axiom",
            "tenant-a",
            "company-a",
            RichOutputFixtures.model,
            ExecutiveModelUseRisk.QUANTITATIVE_ANALYSIS,
            RichOutputFixtures.scenarioAt,
            sources,
        )

    /**
     * evaluateScenario compares a stated result when one is present and accepts its absence;
     * compute is shown to ignore the stated result entirely. Baseline runway: 1000 / (50 + 250 -
     * 200) = 10.00.
     */
    @Test
    fun the_scenario_hook_preserves_optional_stated_result_comparison() {
        val validator = ExecutiveRecommendationValidator()
        val calculation = RichOutputFixtures.runway()
        val context = scenarioContext(RichOutputFixtures.financeSources())

        // With statedResult removed there is nothing to compare, so the computed 10.00 comes back
        // with no issues.
        val omitted = validator.evaluateScenario(
            calculation.copy(statedResult = null),
            context,
        )
        assertEquals("10.00", omitted.result.deterministicResult)
        assertTrue(omitted.issues.isEmpty())

        // The fixture's own stated result agrees with 10.00, so comparing it raises no issue.
        val correct = validator.evaluateScenario(calculation, context)
        assertEquals("10.00", correct.result.deterministicResult)
        assertTrue(correct.issues.isEmpty())

        // A stated 9 disagrees with the computed 10.00; evaluateScenario then withholds the result
        // entirely rather than returning the computed value beside a mismatch issue.
        val incorrect = validator.evaluateScenario(
            calculation.copy(statedResult = "9"),
            context,
        )
        assertNull(incorrect.result.deterministicResult)
        assertTrue(incorrect.issues.any { it.code == "CALCULATION_RESULT_MISMATCH" })

        assertEquals(
            "10.00",
            validator.compute(
                calculation.copy(statedResult = "9"),
                context,
            ).result.deterministicResult,
            "Normal compute still calculates without comparing a stated answer",
        )
    }

    /**
     * Evidence classified as ASSUMPTION is refused as a compute input but admitted by
     * evaluateScenario, so the relaxation belongs to the scenario path alone.
     */
    @Test
    fun allowing_scenario_assumptions_does_not_relax_normal_compute_inputs() {
        val validator = ExecutiveRecommendationValidator()
        val sources = RichOutputFixtures.financeSources().map {
            it.copy(classification = RecommendationClaimClassification.ASSUMPTION)
        }
        // runway(sources) builds its inputs from the reclassified sources, so every input of the
        // calculation points at assumption evidence.
        val calculation = RichOutputFixtures.runway(sources).copy(
            statedResult = null,
        )
        val context = scenarioContext(sources)

        val normal = validator.compute(calculation, context)
        assertNull(normal.result.deterministicResult)
        assertTrue(normal.issues.any { it.code == "UNSUPPORTED_CALCULATION_INPUT" })

        val scenario = validator.evaluateScenario(calculation, context)
        assertEquals("10.00", scenario.result.deterministicResult)
        assertTrue(scenario.issues.isEmpty())
    }

    /**
     * The relaxation does not reach source integrity: a context holding the same evidence twice is
     * refused by both paths with the same code.
     */
    @Test
    fun duplicate_authority_still_invalidates_both_calculation_paths() {
        val validator = ExecutiveRecommendationValidator()
        val sources = RichOutputFixtures.financeSources()
        // Appending the first source again puts two entries with one id into the context.
        val context = scenarioContext(sources + sources.first())
        val calculation = RichOutputFixtures.runway().copy(statedResult = null)

        val normal = validator.compute(calculation, context)
        assertNull(normal.result.deterministicResult)
        assertTrue(normal.issues.any { it.code == "DUPLICATE_AUTHORITY_SOURCE" })

        val scenario = validator.evaluateScenario(calculation, context)
        assertNull(scenario.result.deterministicResult)
        assertTrue(scenario.issues.any { it.code == "DUPLICATE_AUTHORITY_SOURCE" })
    }

    /**
     * Baseline burn is 50 + 250 - 200 = 100, so 1000 lasts 10 months. Revenue at 100 gives a burn
     * of 200 and 5.00 months; delta = 5.00 - 10.00 = -5.00.
     */
    @Test
    fun a_revenue_assumption_is_recalculated_with_the_validators_own_arithmetic() {
        val outcome = RichOutputFixtures.computed()

        assertEquals("10.00", outcome.baselineResult)
        assertEquals(
            "5.00",
            outcome.scenarioResult,
            "Burn rises to 200 a month, so 1000 of cash lasts 5 months",
        )
        assertEquals("-5.00", outcome.deltaResult)

        val calculation = outcome.scenarioCalculation
        // The scenario calculation id is the scenario id, a colon and the baseline calculation id,
        // so a what-if never reuses the baseline's id.
        assertEquals("rev-100:runway", calculation.calculationId)
        assertEquals("5.00", calculation.deterministicResult)
        assertNull(
            calculation.statedResult,
            "A scenario result is computed, never stated by a model",
        )
        // The overridden input points at new assumption evidence whose id joins "assumption", the
        // scenario id and the input name with colons.
        val revenue = calculation.inputs.single { it.name == "revenue" }
        assertEquals("100", revenue.value)
        assertEquals("assumption:rev-100:revenue", revenue.evidenceId)
        // Every baseline input the assumption did not touch is carried over unchanged.
        assertEquals(
            setOf("cash", "direct_costs", "opex"),
            calculation.inputs.filterNot { it.name == "revenue" }.map { it.evidenceId }.toSet(),
        )
    }

    /**
     * Checks the three pieces of evidence a computed outcome carries and how each is classified,
     * stamped and worded.
     */
    @Test
    fun the_what_if_evidence_is_an_assumption_or_a_hypothesis_and_never_a_fact() {
        val outcome = RichOutputFixtures.computed()

        // One assumption yields exactly one piece of assumption evidence; unit and currency come
        // from the revenue input it replaces.
        val assumption = outcome.assumptionEvidence.single()
        assertEquals(RecommendationClaimClassification.ASSUMPTION, assumption.classification)
        assertEquals("assumption:rev-100:revenue", assumption.id)
        assertEquals("revenue", assumption.subject)
        assertEquals("100", assumption.value)
        assertEquals("money/month", assumption.unit)
        assertEquals("NZD", assumption.currency)
        // The assumption is stamped with the scenario clock, not with the age of
        // the data beneath it.
        assertEquals(RichOutputFixtures.scenarioAt, assumption.sourceTimestamp)
        assertTrue(assumption.statement.startsWith("Scenario assumption, not a fact"))
        // The statement records the baseline value being replaced (200) as well as the founder's
        // rationale.
        assertTrue(assumption.statement.contains("instead of 200"))
        assertTrue(assumption.statement.contains("A large customer pauses for a quarter"))

        val result = outcome.resultEvidence
        assertEquals(RecommendationClaimClassification.HYPOTHESIS, result.classification)
        // Result evidence ids use the "what-if:" prefix, the scenario id and the calculation id;
        // the publishing tests rely on that prefix to check redaction.
        assertEquals("what-if:rev-100:runway", result.id)
        assertEquals("claim-runway", result.subject)
        assertEquals("5.00", result.value)
        assertEquals("months", result.unit)
        // A runway result carries no currency: it is a time quantity.
        assertNull(result.currency)
        assertTrue(result.statement.startsWith("What-if result, not a fact"))
        assertEquals(
            RichOutputFixtures.until,
            result.validUntil,
            "A what-if is only as fresh as the sources it rests on",
        )

        // The delta's id and subject are the result's id and subject with a delta suffix, so the
        // two stay distinguishable in lineage.
        val delta = outcome.deltaEvidence
        assertEquals(RecommendationClaimClassification.HYPOTHESIS, delta.classification)
        assertEquals("what-if:rev-100:runway:delta", delta.id)
        assertEquals("claim-runway.delta", delta.subject)
        assertEquals("-5.00", delta.value)
    }

    /**
     * Each case overrides one or two baseline inputs (cash 1000, direct_costs 50, opex 250,
     * revenue 200) and checks the two-digit result and the delta from 10.00. For example, cash
     * 1234.56 with revenue 150 gives 1234.56 / (300 - 150) = 8.2304, shown as 8.23, with delta
     * -1.77; opex 300 gives 1000 / 150 = 6.67.
     */
    @Test
    fun results_match_hand_calculated_values() {
        // runway = cash / (direct_costs + opex - revenue)
        val cases = listOf(
            listOf(assume("cash", "500")) to ("5.00" to "-5.00"),
            listOf(assume("cash", "0")) to ("0.00" to "-10.00"),
            listOf(assume("direct_costs", "0")) to ("20.00" to "10.00"),
            listOf(assume("opex", "300")) to ("6.67" to "-3.33"),
            listOf(assume("revenue", "100"), assume("opex", "200")) to ("6.67" to "-3.33"),
            listOf(assume("cash", "1234.56"), assume("revenue", "150")) to ("8.23" to "-1.77"),
            listOf(assume("revenue", "200")) to ("10.00" to "0.00"),
        )
        // Each case builds a new request, so assumptions from one case cannot leak into the next.
        for ((assumptions, expected) in cases) {
            val outcome = RichOutputFixtures.computed(
                RichOutputFixtures.scenarioRequest(assumptions = assumptions),
            )
            // The label, such as "cash=500", names the failing case in the assertion message.
            val label = assumptions.joinToString { "${it.inputName}=${it.value}" }
            assertEquals(expected.first, outcome.scenarioResult, label)
            assertEquals(expected.second, outcome.deltaResult, label)
        }
    }

    /**
     * Revenue 300 makes the burn 300 - 300 = 0 and revenue 400 makes it -100; neither gives a
     * finite runway, so the recalculator refuses and passes on the validator's own issue code.
     */
    @Test
    fun a_scenario_with_no_finite_runway_is_refused_with_the_validators_reason() {
        // The revenue string doubles as the assertion message, naming the failing value.
        for (revenue in listOf("300", "400")) {
            val rejected = rejection(with(assume("revenue", revenue)))
            assertEquals("SCENARIO_NOT_COMPUTABLE", rejected.code, revenue)
            assertTrue(
                rejected.issues.any { it.code == "NON_POSITIVE_RUNWAY_BURN" },
                revenue,
            )
        }
        // A negative cash balance violates the registered formula's domain.
        val negativeCash = rejection(with(assume("cash", "-5")))
        assertEquals("SCENARIO_NOT_COMPUTABLE", negativeCash.code)
        assertTrue(negativeCash.issues.any { it.code == "INVALID_FINANCIAL_INPUT_DOMAIN" })
    }

    /**
     * Every case breaks one rule of request shape and must be refused with that rule's code. The
     * bounds come from the cases: a 33-character scenario id, a 121-character label, nine
     * assumptions and a 241-character rationale are each refused, and so are blank or multi-line
     * text.
     */
    @Test
    fun malformed_requests_are_refused_before_any_arithmetic() {
        val good = assume("revenue", "100")
        val cases: List<Pair<String, ScenarioRequest>> = buildList {
            // The scenario id becomes part of evidence ids, so its shape is restricted.
            add("SCENARIO_ID_INVALID" to RichOutputFixtures.scenarioRequest(scenarioId = "bad id"))
            add("SCENARIO_ID_INVALID" to RichOutputFixtures.scenarioRequest(scenarioId = ""))
            add(
                "SCENARIO_ID_INVALID" to
                    RichOutputFixtures.scenarioRequest(scenarioId = "x".repeat(33)),
            )
            add(
                "SCENARIO_LABEL_INVALID" to
                    RichOutputFixtures.scenarioRequest(label = " "),
            )
            add(
                "SCENARIO_LABEL_INVALID" to
                    RichOutputFixtures.scenarioRequest(label = "x".repeat(121)),
            )
            add(
                "SCENARIO_LABEL_INVALID" to
                    RichOutputFixtures.scenarioRequest(label = "line\nbreak"),
            )
            add(
                "SCENARIO_ASSUMPTION_COUNT_INVALID" to
                    RichOutputFixtures.scenarioRequest(assumptions = emptyList()),
            )
            add(
                "SCENARIO_ASSUMPTION_COUNT_INVALID" to
                    RichOutputFixtures.scenarioRequest(assumptions = List(9) { good }),
            )
            // Two assumptions on the same input would leave it unclear which value the scenario
            // uses, so a duplicate name is refused.
            add("SCENARIO_ASSUMPTION_DUPLICATE" to with(good, assume("revenue", "90")))
            // An assumption may only replace an input the baseline calculation already has;
            // marketing is not one of its inputs.
            add("SCENARIO_ASSUMPTION_UNKNOWN_INPUT" to with(assume("marketing", "5")))
            add("SCENARIO_RATIONALE_INVALID" to with(assume("revenue", "100", " ")))
            add(
                "SCENARIO_RATIONALE_INVALID" to
                    with(assume("revenue", "100", "x".repeat(241))),
            )
            add(
                "SCENARIO_RATIONALE_INVALID" to
                    with(assume("revenue", "100", "line\nbreak")),
            )
            // Plain decimal strings only: no exponents, whitespace, explicit signs,
            // leading zeroes, bare points or excess fraction digits.
            for (bad in listOf("abc", "", "1e3", "1.1234567", "+5", " 5", "05", ".5", "5.", "NaN")) {
                add("SCENARIO_ASSUMPTION_VALUE_INVALID" to with(assume("revenue", bad)))
            }
        }
        // The message joins the scenario id with the assumption values, so a failing case can be
        // told apart from its neighbours.
        for ((code, request) in cases) {
            assertEquals(
                code,
                rejection(request).code,
                "${request.scenarioId} ${request.assumptions.map { it.value }}",
            )
        }
    }

    /**
     * The baseline receipt is checked again instead of being taken on trust. The cases cover
     * delivery permission, clock order, calculation identity and content, the presence of a claim,
     * and whether the validator reproduces the receipt's result.
     */
    @Test
    fun a_baseline_that_cannot_be_trusted_is_refused() {
        // A receipt that does not permit delivery cannot be a baseline.
        val unsafe = RichOutputFixtures.validated(
            RichOutputFixtures.financeSources(),
            listOf(RichOutputFixtures.runway()),
            "calder",
        )
        // Guards the premise: this fixture variant yields a receipt that does not permit delivery,
        // so the refusal below is due to that flag alone.
        assertFalse(unsafe.permitsDelivery)
        assertEquals(
            "BASELINE_NOT_DELIVERABLE",
            rejection(RichOutputFixtures.scenarioRequest(baseline = unsafe)).code,
        )

        // A scenario clock one minute before the baseline was validated would make the what-if
        // older than its own baseline.
        val validatedAt = RichOutputFixtures.validatedAt
        assertEquals(
            "CLOCK_BEFORE_BASELINE",
            rejection(
                RichOutputFixtures.scenarioRequest(
                    asOf = validatedAt - 1.minutes,
                ),
            ).code,
        )

        // The calculation must be part of the baseline it is "of": another one,
        // or the same one carrying different content, is refused.
        assertEquals(
            "BASELINE_MISMATCH",
            rejection(
                RichOutputFixtures.scenarioRequest(
                    calculation = RichOutputFixtures.runway(id = "other"),
                ),
            ).code,
            "A calculation the receipt does not hold",
        )
        // Same calculation id, but cash changed from 1000 to 2000, so an id match alone does not
        // make the calculation part of the baseline.
        val tampered = RichOutputFixtures.runway().let { dto ->
            dto.copy(
                inputs = dto.inputs.map { if (it.name == "cash") it.copy(value = "2000") else it },
            )
        }
        assertEquals(
            "BASELINE_MISMATCH",
            rejection(RichOutputFixtures.scenarioRequest(calculation = tampered)).code,
            "A calculation whose inputs differ from the receipt",
        )

        // The receipt must hold a claim resting on the calculation.
        val baseline = RichOutputFixtures.financeReceipt()
        // Removing every claim whose calculationId is runway leaves the calculation without any
        // claim resting on it.
        val noClaim = baseline.copy(
            claims = baseline.claims.filterNot { it.calculationId == "runway" },
        )
        assertEquals(
            "BASELINE_CLAIM_MISSING",
            rejection(RichOutputFixtures.scenarioRequest(baseline = noClaim)).code,
        )

        // The receipt's result must be what the validator computes: a receipt
        // edited to claim a different answer is not a baseline the scenario can
        // stand beside.
        val forged = baseline.copy(
            calculations = baseline.calculations.map { it.copy(deterministicResult = "11.00") },
        )
        assertEquals(
            "BASELINE_NOT_REPRODUCED",
            rejection(RichOutputFixtures.scenarioRequest(baseline = forged)).code,
            "A receipt result the validator cannot reproduce is not a baseline",
        )
    }

    /**
     * An hour after RichOutputFixtures.until the baseline sources are no longer fresh, so the
     * baseline cannot be reproduced and no what-if can rest on it.
     */
    @Test
    fun a_baseline_whose_sources_have_expired_cannot_be_recalculated() {
        // At this later instant the baseline sources are stale, so the validator
        // no longer reproduces the receipt's own result.
        val outcome = rejection(
            RichOutputFixtures.scenarioRequest(asOf = RichOutputFixtures.until + 1.hours),
        )
        assertEquals("BASELINE_NOT_REPRODUCED", outcome.code)
        assertTrue(
            outcome.issues.isNotEmpty(),
            "The refusal carries the validator's reasons",
        )
    }

    /**
     * The derived ids join the scenario id, input names and calculation id, so they can clash with
     * existing evidence or grow past limits that the validator's own checks allow.
     */
    @Test
    fun scenario_identifiers_cannot_collide_with_baseline_evidence_or_exceed_the_shared_limits() {
        val baseline = RichOutputFixtures.financeReceipt()

        // An assumption id that already names baseline evidence is refused.
        val colliding = baseline.copy(
            evidence = baseline.evidence +
                RichOutputFixtures.evidence("assumption:rev-100:revenue", "1", "money"),
        )
        assertEquals(
            "SCENARIO_ID_COLLISION",
            rejection(RichOutputFixtures.scenarioRequest(baseline = colliding)).code,
        )

        // The validator accepts a long calculation id, but the scenario
        // identifiers derived from it exceed the shared limits.
        val longId = "c".repeat(110)
        val dto = RichOutputFixtures.runway(id = longId)
        val receipt = RichOutputFixtures.validated(RichOutputFixtures.financeSources(), listOf(dto))
        assertTrue(
            receipt.permitsDelivery,
            "The validator itself accepts the long calculation id",
        )
        assertEquals(
            "SCENARIO_IDENTIFIER_INVALID",
            rejection(RichOutputFixtures.scenarioRequest(baseline = receipt, calculation = dto)).code,
        )
    }

    /**
     * The refusal is checked instead of a rounded value, so a what-if never shows a number other
     * than the one the validator computed.
     */
    @Test
    fun a_result_the_shared_contract_cannot_represent_is_refused() {
        // The validator honours the requested scale; the shared what-if contract
        // caps fraction digits. A scenario it cannot carry is refused rather than
        // carried in a different value.
        val precise = RichOutputFixtures.runway().copy(scale = 7)
        val receipt = RichOutputFixtures.validated(RichOutputFixtures.financeSources(), listOf(precise))
        assertTrue(receipt.permitsDelivery)
        assertEquals("10.0000000", receipt.calculations.single().deterministicResult)
        assertEquals(
            "SCENARIO_RESULT_NOT_REPRESENTABLE",
            rejection(RichOutputFixtures.scenarioRequest(baseline = receipt, calculation = precise)).code,
        )
    }

    /**
     * Evaluating the baseline calculation unchanged against the receipt's own evidence must give
     * the receipt's own result; this is what the BASELINE_NOT_REPRODUCED check relies on.
     */
    @Test
    fun an_unchanged_scenario_evaluation_reproduces_the_validators_deterministic_result() {
        val receipt = RichOutputFixtures.financeReceipt()
        // The context takes receipt.evidence rather than the raw fixture sources, so the
        // comparison runs against exactly what the receipt holds.
        val context = ExecutiveRecommendationContext(
            "axiom",
            "tenant-a",
            "company-a",
            RichOutputFixtures.model,
            ExecutiveModelUseRisk.QUANTITATIVE_ANALYSIS,
            RichOutputFixtures.scenarioAt,
            receipt.evidence,
        )
        val evaluation = ExecutiveRecommendationValidator().evaluateScenario(
            RichOutputFixtures.runway().copy(statedResult = null),
            context,
        )
        assertEquals(receipt.calculations.single().deterministicResult, evaluation.result.deterministicResult)
        assertTrue(evaluation.issues.isEmpty())
    }

    /**
     * The normal validation path must still refuse any assumption input, even a single one, so a
     * scenario's relaxed input rule never reaches a delivered receipt.
     */
    @Test
    fun an_assumption_can_never_be_an_input_of_a_delivered_calculation() {
        // A founder assumption is admissible only for a scenario. Offering one as
        // source evidence for a user-facing calculation must still be refused, so
        // a what-if value can never be laundered into delivered advice.
        val sources = RichOutputFixtures.financeSources().map {
            // Only the revenue source is reclassified; the other inputs remain admissible, so the
            // refusal comes from that one input.
            if (it.id == "revenue") it.copy(classification = RecommendationClaimClassification.ASSUMPTION) else it
        }
        val receipt = RichOutputFixtures.validated(
            sources,
            listOf(RichOutputFixtures.runway(sources)),
        )
        assertFalse(
            receipt.permitsDelivery,
            "The relaxed scenario rules must not leak into delivered advice",
        )
        assertNull(receipt.calculations.single().deterministicResult)
    }

    /**
     * The baseline view is captured before publishScenario and compared afterwards to show the
     * baseline version is not changed. Scenario columns are named after the layout column id:
     * "as.<input>.<scenario>", "<column>.wi.<scenario>" and "<column>.delta.<scenario>".
     */
    @Test
    fun a_scenario_is_published_as_a_new_immutable_version_beside_the_unchanged_baseline() {
        val gateway = ExecutiveRichOutputGateway()
        val baseline = RichOutputFixtures.finance()
        val published = RichOutputFixtures.publish(baseline, gateway)
        val baselineBefore = published.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.KPI, "runway")),
        )

        val recalculated = RichOutputFixtures.computed()
        val scenario = gateway.publishScenario(baseline, published.access, recalculated)

        // A new version of the SAME dataset: same logical id, different material
        // identity.
        assertEquals("v1.s.rev-100", scenario.snapshot.version)
        // The logical dataset id is shared while the full reference differs, so a grant or cache
        // keyed on the whole reference reaches only one version.
        assertEquals(published.reference.id, scenario.reference.id)
        assertNotEquals(published.reference, scenario.reference)

        assertEquals(
            baselineBefore,
            published.show(listOf(RichOutputFixtures.view(RichDataViewKind.KPI, "runway"))),
            "The baseline version is untouched",
        )

        // Baseline columns are carried over unchanged, in their original order.
        assertEquals(
            baseline.columns.map { it.id } + listOf(
                "as.revenue.rev-100",
                "runway.wi.rev-100",
                "runway.delta.rev-100",
            ),
            scenario.snapshot.columns.map { it.id },
        )
        // What-if columns are marked simulated, not actual.
        assertTrue(
            scenario.snapshot.columns
                .drop(baseline.columns.size)
                .all { it.mode == RichDataMode.WHAT_IF },
        )
        assertEquals(
            baseline.validation,
            scenario.snapshot.validation,
            "The validation receipt is carried over unchanged",
        )
        // The new version is dated at the scenario clock, not at the baseline's asOf.
        assertEquals(RichOutputFixtures.scenarioAt, scenario.snapshot.asOf)

        val shown = RichOutputFixtures.Published(
            gateway,
            scenario.snapshot,
            scenario.reference,
            scenario.access,
        ).show(
            listOf(
                RichOutputFixtures.view(
                    RichDataViewKind.TABLE,
                    "runway",
                    "runway.wi.rev-100",
                    "runway.delta.rev-100",
                    "as.revenue.rev-100",
                ),
            ),
        )
        assertEquals(RichDataResultStatus.AVAILABLE, shown.result.status)
        assertTrue(shown.receipt.findings.isEmpty())
        val cells = shown.result.rows.single().cells
        // Cell values are shown without trailing zeros: the 10.00 result displays as "10" and the
        // 5.00 what-if as "5".
        assertEquals("10", cells.getValue("runway").value)
        assertEquals(RichDataMode.ACTUAL, cells.getValue("runway").mode)
        assertEquals("5", cells.getValue("runway.wi.rev-100").value)
        assertEquals("-5", cells.getValue("runway.delta.rev-100").value)
        assertEquals("100", cells.getValue("as.revenue.rev-100").value)

        // Every simulated cell is labelled and traceable to its own evidence.
        for (id in listOf("runway.wi.rev-100", "runway.delta.rev-100", "as.revenue.rev-100")) {
            assertEquals(RichDataMode.WHAT_IF, cells.getValue(id).mode, id)
            assertEquals(RichDataCellState.KNOWN, cells.getValue(id).state, id)
        }
        // assertNotNull returns its argument, so the lineage checks below run on a non-null value.
        val resultLineage = assertNotNull(cells.getValue("runway.wi.rev-100").lineage)
        assertEquals(RecommendationClaimClassification.HYPOTHESIS, resultLineage.classification)
        assertEquals("EXECUTIVE_SCENARIO_RECALCULATION", resultLineage.sourceType)
        assertEquals(RichOutputFixtures.scenarioAt, resultLineage.sourceTimestamp)
        assertEquals(
            RecommendationClaimClassification.ASSUMPTION,
            cells.getValue("as.revenue.rev-100").lineage?.classification,
        )
        // simulated and factual are both true because this view holds a what-if cell beside the
        // actual runway.
        assertTrue(shown.receipt.simulated)
        assertTrue(shown.receipt.factual)
        // mixedModeViews lists the positions of the requested views that mix modes; here the
        // single view, at index 0.
        assertEquals(
            listOf(0),
            shown.receipt.mixedModeViews,
            "The view mixes an actual with what-if values and says so",
        )
        assertTrue(
            shown.result.evidence.any {
                it.id == "assumption:rev-100:revenue" &&
                    it.statement.contains("A large customer pauses for a quarter")
            },
            "The assumption and its rationale are inspectable",
        )

        // A comparison view pairs the actual baseline column with its what-if column and is still
        // AVAILABLE.
        val comparison = RichOutputFixtures.Published(
            gateway,
            scenario.snapshot,
            scenario.reference,
            scenario.access,
        ).show(
            listOf(
                RichOutputFixtures.view(
                    RichDataViewKind.COMPARISON,
                    "runway",
                    "runway.wi.rev-100",
                ),
            ),
        )
        assertEquals(
            RichDataResultStatus.AVAILABLE,
            comparison.result.status,
            "Baseline against what-if is a valid comparison",
        )
        assertEquals(listOf(0), comparison.receipt.mixedModeViews)
    }

    /**
     * A grant is checked per column. The baseline grant, pointed at the new version, has no entry
     * for the added columns, so the what-if value is redacted while the rest of the row stays
     * readable.
     */
    @Test
    fun the_what_if_values_stay_hidden_from_a_grant_that_does_not_cover_them() {
        val gateway = ExecutiveRichOutputGateway()
        val baseline = RichOutputFixtures.finance()
        val published = RichOutputFixtures.publish(baseline, gateway)
        val scenario = gateway.publishScenario(baseline, published.access, RichOutputFixtures.computed())

        // The baseline grant, pointed at the scenario version, does not cover the
        // new what-if columns.
        val narrower = published.access.copy(dataset = scenario.reference)
        val shown = RichOutputFixtures.Published(
            gateway,
            scenario.snapshot,
            scenario.reference,
            narrower,
        ).show(
            listOf(
                RichOutputFixtures.view(
                    RichDataViewKind.TABLE,
                    "runway",
                    "runway.wi.rev-100",
                ),
            ),
        )
        // PARTIAL marks a result with some cells withheld, not a failed read.
        assertEquals(RichDataResultStatus.PARTIAL, shown.result.status)
        val hidden = shown.result.rows.single().cells.getValue("runway.wi.rev-100")
        assertEquals(RichDataCellState.REDACTED, hidden.state)
        assertNull(hidden.value)
        // The baseline column stays readable.
        assertEquals("10", shown.result.rows.single().cells.getValue("runway").value)
        // Redaction covers lineage as well: no evidence with the "what-if:" prefix reaches a
        // caller who cannot see the value.
        assertTrue(
            shown.result.evidence.none { it.id.startsWith("what-if:") },
            "A redacted what-if source is not inspectable",
        )
    }

    /**
     * publishScenario signals refusal by throwing RichOutputBuildException, unlike recalculate,
     * which returns a Rejected outcome. The grant has to match the baseline's tenant, company and
     * dataset.
     */
    @Test
    fun a_scenario_cannot_be_published_with_a_grant_for_another_dataset_tenant_or_company() {
        val gateway = ExecutiveRichOutputGateway()
        val baseline = RichOutputFixtures.finance()
        val published = RichOutputFixtures.publish(baseline, gateway)
        // A second publication, so a grant can name a real dataset other than the baseline.
        val other = gateway.publish(RichOutputFixtures.finance(version = "v2"))

        for ((label, forged) in listOf(
            "tenant" to published.access.copy(tenantId = "tenant-b"),
            "company" to published.access.copy(companyId = "company-b"),
            "dataset" to published.access.copy(dataset = other),
        )) {
            val failure = assertFailsWith<RichOutputBuildException>(label) {
                gateway.publishScenario(baseline, forged, RichOutputFixtures.computed())
            }
            assertEquals("BASELINE_ACCESS_MISMATCH", failure.code, label)
        }
    }

    /**
     * The baseline's validity window closes five minutes after asOf; the gateway refuses to
     * publish a scenario over a dataset whose window it treats as closed.
     */
    @Test
    fun a_scenario_is_refused_when_the_baseline_dataset_would_already_be_stale() {
        val gateway = ExecutiveRichOutputGateway()
        val shortLived = RichOutputFixtures.builder.build(
            RichOutputFixtures.financeReceipt(),
            RichOutputFixtures.scope(
                "finance",
                validUntil = RichOutputFixtures.asOf + 5.minutes,
            ),
            RichOutputFixtures.financeLayout(),
        )
        val published = RichOutputFixtures.publish(shortLived, gateway)

        val failure = assertFailsWith<RichOutputBuildException> {
            gateway.publishScenario(shortLived, published.access, RichOutputFixtures.computed())
        }
        assertEquals("BASELINE_EXPIRED", failure.code)
    }

    /**
     * Publishing the same outcome twice returns the same reference, so retries add no versions.
     * Stacking the same scenario on its own output would duplicate its column ids and is refused;
     * a different scenario id can stack.
     */
    @Test
    fun republishing_a_scenario_is_idempotent_and_a_second_scenario_stacks_without_overwriting_the_first() {
        val gateway = ExecutiveRichOutputGateway()
        val baseline = RichOutputFixtures.finance()
        val published = RichOutputFixtures.publish(baseline, gateway)

        val first = gateway.publishScenario(baseline, published.access, RichOutputFixtures.computed())
        val again = gateway.publishScenario(baseline, published.access, RichOutputFixtures.computed())
        assertEquals(first.reference, again.reference)

        val collision = assertFailsWith<RichOutputBuildException> {
            // first.snapshot already holds the rev-100 columns, so publishing rev-100 on top of it
            // again clashes.
            gateway.publishScenario(first.snapshot, first.access, RichOutputFixtures.computed())
        }
        assertEquals(
            "SCENARIO_COLUMN_CONFLICT",
            collision.code,
            "The same scenario cannot be stacked on itself",
        )

        // A different scenario composes on top of the first version.
        val second = gateway.publishScenario(
            first.snapshot,
            first.access,
            RichOutputFixtures.computed(
                RichOutputFixtures.scenarioRequest(
                    scenarioId = "rev-150",
                    label = "Revenue falls to 150",
                    assumptions = listOf(assume("revenue", "150")),
                ),
            ),
        )
        // Stacking appends ".s.rev-150" to the first scenario's version, so the version string
        // records the whole chain.
        assertEquals("v1.s.rev-100.s.rev-150", second.snapshot.version)
        val shown = RichOutputFixtures.Published(
            gateway,
            second.snapshot,
            second.reference,
            second.access,
        ).show(
            listOf(
                RichOutputFixtures.view(
                    RichDataViewKind.TABLE,
                    "runway",
                    "runway.wi.rev-100",
                    "runway.wi.rev-150",
                ),
            ),
        )
        val cells = shown.result.rows.single().cells
        assertEquals("5", cells.getValue("runway.wi.rev-100").value)
        // Both what-ifs are computed from the baseline inputs, not from each other: revenue 150
        // gives 1000 / (300 - 150) = 6.67 whatever the rev-100 scenario did.
        assertEquals("6.67", cells.getValue("runway.wi.rev-150").value, "1000 / (300 - 150) = 6.67")
    }

    /**
     * A SCENARIO_RUNWAY_MONTHS calculation already counts as a what-if, yet its receipt can serve
     * as a baseline. The multiplier starts at 1, so the baseline is 1000 / (300 * 1 - 200) = 10;
     * the delta below is 6.25 - 10 = -3.75.
     */
    @Test
    fun a_validated_scenario_runway_can_itself_be_recalculated_under_a_new_multiplier() {
        val multiplier = RichOutputFixtures.evidence(
            id = "multiplier",
            value = "1",
            unit = "ratio",
            classification = supplied,
        )
        val sources = RichOutputFixtures.financeSources() + multiplier
        // The expected result is given as "10"; the validator computes 10 from the inputs, which
        // the receipt needs in order to be reproducible later.
        val base = RecommendationCalculationDto(
            "scenario-runway",
            sources.map { RichOutputFixtures.input(it) },
            "cash/((direct_costs+opex)*multiplier-revenue)",
            "10",
            "months",
            kind = RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS,
        )
        val receipt = RichOutputFixtures.validated(sources, listOf(base))
        // The layout names the column "scenario" while the calculation id is "scenario-runway";
        // the what-if column ids below follow the column name.
        val layout = ExecutiveRichDataLayout(
            listOf(
                RichOutputColumnSpec("multiplier", "Cost multiplier"),
                RichOutputColumnSpec("scenario", "Runway under the multiplier"),
            ),
            listOf(
                RichOutputRowSpec(
                    "company",
                    mapOf(
                        "multiplier" to RichOutputCellSource.Evidence("multiplier"),
                        "scenario" to RichOutputCellSource.Calculation("scenario-runway"),
                    ),
                ),
            ),
        )
        val baseline = RichOutputFixtures.builder.build(
            receipt,
            RichOutputFixtures.scope("scenario"),
            layout,
        )
        val request = RichOutputFixtures.scenarioRequest(
            baseline = receipt,
            calculation = base,
            scenarioId = "mult-120",
            label = "Costs rise 20 percent",
            assumptions = listOf(
                assume("multiplier", "1.2"),
            ),
        )

        val outcome = RichOutputFixtures.computed(request)
        assertEquals(
            "6.25",
            outcome.scenarioResult,
            "(50 + 250) * 1.2 - 200 = 160, and 1000 / 160 = 6.25",
        )
        assertEquals("-3.75", outcome.deltaResult)

        val gateway = ExecutiveRichOutputGateway()
        val published = RichOutputFixtures.publish(baseline, gateway)
        val scenario = gateway.publishScenario(baseline, published.access, outcome)
        val shown = RichOutputFixtures.Published(
            gateway,
            scenario.snapshot,
            scenario.reference,
            scenario.access,
        ).show(
            listOf(
                RichOutputFixtures.view(
                    RichDataViewKind.TABLE,
                    "scenario",
                    "scenario.wi.mult-120",
                    "scenario.delta.mult-120",
                    "as.multiplier.mult-120",
                ),
            ),
        )
        val cells = shown.result.rows.single().cells
        // The baseline cell's WHAT_IF mode comes from the calculation kind, not from this
        // scenario.
        assertEquals("10", cells.getValue("scenario").value)
        assertEquals(
            RichDataMode.WHAT_IF,
            cells.getValue("scenario").mode,
            "A scenario runway is already a what-if, never an actual",
        )
        assertEquals("6.25", cells.getValue("scenario.wi.mult-120").value)
        assertEquals("-3.75", cells.getValue("scenario.delta.mult-120").value)
        assertEquals("1.2", cells.getValue("as.multiplier.mult-120").value)
    }

    /**
     * The recalculator is not tied to runway: a PRODUCT calculation works the same way. The
     * baseline is 12000 * 0.25 = 3000.00 and the assumed win rate gives 12000 * 0.3 = 3600.00, a
     * delta of 600.00.
     */
    @Test
    fun any_validated_calculation_kind_can_be_recalculated_not_only_runway() {
        val sources = listOf(
            RichOutputFixtures.evidence(
                id = "pipeline",
                value = "12000",
                unit = "money",
                currency = "NZD",
                classification = supplied,
            ),
            RichOutputFixtures.evidence(
                id = "win_rate",
                value = "0.25",
                unit = "ratio",
                classification = supplied,
            ),
        )
        val calculation = RecommendationCalculationDto(
            "bookings",
            sources.map { RichOutputFixtures.input(it) },
            "pipeline*win_rate",
            "3000",
            "money",
            "NZD",
            kind = RecommendationCalculationKind.PRODUCT,
        )
        // The third argument changes the fixture's validation setup; permitsDelivery is asserted
        // true straight after, so this receipt is a valid baseline.
        val receipt = RichOutputFixtures.validated(
            sources,
            listOf(calculation),
            "rhys",
        )
        assertTrue(receipt.permitsDelivery)
        // The receipt holds the result at two fraction digits, "3000.00", though the calculation
        // stated "3000".
        assertEquals("3000.00", receipt.calculations.single().deterministicResult)

        val outcome = RichOutputFixtures.computed(
            RichOutputFixtures.scenarioRequest(
                baseline = receipt,
                calculation = calculation,
                scenarioId = "wr-30",
                label = "Win rate improves to 30 percent",
                assumptions = listOf(
                    assume(
                        "win_rate",
                        "0.3",
                        "A new qualification step is expected to lift conversion",
                    ),
                ),
            ),
        )
        assertEquals("3600.00", outcome.scenarioResult)
        assertEquals("600.00", outcome.deltaResult)
        assertEquals("money", outcome.resultEvidence.unit)
        // The result keeps the calculation's unit and currency, and the statement
        // names the currency.
        assertEquals("NZD", outcome.resultEvidence.currency)
        assertTrue(outcome.resultEvidence.statement.contains("NZD"))

        // A different dataset: nothing here is runway-specific.
        val gateway = ExecutiveRichOutputGateway()
        // A layout unrelated to finance checks that publishScenario uses only the layout's own
        // column ids and row keys.
        val layout = ExecutiveRichDataLayout(
            listOf(
                RichOutputColumnSpec("pipeline", "Pipeline"),
                RichOutputColumnSpec("win_rate", "Win rate"),
                RichOutputColumnSpec("bookings", "Expected bookings"),
            ),
            listOf(
                RichOutputRowSpec(
                    "company",
                    mapOf(
                        "pipeline" to RichOutputCellSource.Evidence("pipeline"),
                        "win_rate" to RichOutputCellSource.Evidence("win_rate"),
                        "bookings" to RichOutputCellSource.Calculation("bookings"),
                    ),
                ),
            ),
        )
        val baseline = RichOutputFixtures.builder.build(
            receipt,
            RichOutputFixtures.scope("bookings"),
            layout,
        )
        val published = RichOutputFixtures.publish(baseline, gateway)
        val scenario = gateway.publishScenario(baseline, published.access, outcome)

        val shown = RichOutputFixtures.Published(
            gateway,
            scenario.snapshot,
            scenario.reference,
            scenario.access,
        ).show(
            listOf(
                RichOutputFixtures.view(
                    RichDataViewKind.COMPARISON,
                    "bookings",
                    "bookings.wi.wr-30",
                ),
            ),
        )
        assertEquals(RichDataResultStatus.AVAILABLE, shown.result.status)
        val cells = shown.result.rows.single().cells
        // As in the runway tests, displayed cells drop trailing zeros, so "3000.00" becomes
        // "3000".
        assertEquals("3000", cells.getValue("bookings").value)
        assertEquals("3600", cells.getValue("bookings.wi.wr-30").value)
        // The what-if column takes its currency from the calculation it shadows.
        assertEquals(
            "NZD",
            shown.result.columns.single { it.id == "bookings.wi.wr-30" }.currency,
        )
        // A forecast built on a stated assumption stays visibly simulated.
        assertTrue(shown.receipt.simulated)
        assertTrue(shown.receipt.factual)
    }

}
