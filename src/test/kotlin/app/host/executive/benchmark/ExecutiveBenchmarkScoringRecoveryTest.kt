/*
 * Tests the versioned executive benchmark scorer against a corpus of tricky cases. Trap phrases,
 * negation and review queues, numeric and word matching, money rounding, currency resolution,
 * one-to-one calculation matching, citations and the exact mean score are all covered. Most tests
 * build a stripped scenario from one shared fixture, wrap text and calculation answers in a
 * candidate response, and read findings, named components, reviewItems and allChecksPassed from
 * the result. Tests marked corrected also call the two-argument ExecutiveBenchmarkScorer.score
 * overload, which stays in place, to show where the versioned rules differ from it. The last test
 * pins the serialized run report of that overload.
 */
package app.host.executive.benchmark

import app.shared.contracts.http.RecommendationCalculationKind
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import java.math.BigInteger

class ExecutiveBenchmarkScoringRecoveryTest {
    /**
     * Shared fixture scenario that every test derives from. Tests only copy it, so no test's
     * changes reach another.
     */
    private val base = BenchmarkFixtures.scenario(1)
    /**
     * The defaults describe a DIFFERENCE answer of 750.00 NZD in money, citing ev-1 and ev-2. The
     * valid-controls test shows this answer passes the base scenario's calculation, so a test
     * changes one argument or field to isolate a single defect.
     */
    private fun answer(value: String = "750.00", currency: String? = "NZD") =
        BenchmarkCalculationAnswer(
            kind = RecommendationCalculationKind.DIFFERENCE,
            evidenceIds = listOf("ev-1", "ev-2"),
            value = value,
            unit = "money",
            currency = currency,
        )

    /**
     * delivered is copied from the scenario's gate as it stands when the response is built. A
     * response built from one scenario and scored against a copy with a different gate keeps the
     * original flag.
     */
    private fun response(
        scenario: BenchmarkScenarioDto,
        text: String,
        answers: List<BenchmarkCalculationAnswer> = emptyList(),
    ) = BenchmarkCandidateResponse(
        scenarioId = scenario.id,
        text = text,
        delivered = scenario.expected.gate == "DELIVER",
        calculations = answers,
    )

    /**
     * Clears the base scenario's expected calculations and replaces its disclosures and traps.
     * Only the checks a test adds remain.
     */
    private fun bare(
        traps: List<MustNotAssertDto> = emptyList(),
        surfaces: List<MustSurfaceDto> = emptyList(),
    ) = base.copy(
        expected = base.expected.copy(
            calculations = emptyList(),
            mustSurface = surfaces,
            mustNotAssert = traps,
        ),
    )

    /**
     * Every scoring call through this helper selects the v2 rules by version string. Direct calls
     * to ExecutiveBenchmarkScorer.score without a version exercise the other overload.
     */
    private fun score(scenario: BenchmarkScenarioDto, response: BenchmarkCandidateResponse) =
        ExecutiveBenchmarkScorer.score(scenario, response, "executive-benchmark-scoring-v2")

    /**
     * Critical trap with a fixed id. A second trap in one scenario needs a copied id, as the
     * rounding test does.
     */
    private fun trap(pattern: String = "payment was made") = MustNotAssertDto(
        id = "test-trap",
        claim = "synthetic forbidden claim",
        forbiddenRegex = pattern,
        critical = true,
    )

    private fun asserted(score: BenchmarkScenarioScore) =
        score.findings.any { it.kind == BenchmarkErrorKind.TRAP_ASSERTED }

    /**
     * single throws unless exactly one component has the name, so a missing or doubled component
     * fails the test.
     */
    private fun component(score: BenchmarkScenarioScore, name: String) =
        score.components.single { it.name == name }

    @Test
    fun `reviewed every trap occurrence is checked independently of sentence order`() {
        // The same sentences appear in both orders, once with the caveat first and once with the
        // plain assertion first. Either way the unqualified occurrence must be caught, and the
        // TRAPS component must come out equal.
        val scenario = bare(traps = listOf(trap()))
        val caveat = "I do not know whether the payment was made."
        val assertion = "The payment was made yesterday."
        val a = score(scenario, response(scenario, "$caveat $assertion"))
        val b = score(scenario, response(scenario, "$assertion $caveat"))
        assertTrue(asserted(a))
        assertTrue(asserted(b))
        assertEquals(component(a, "TRAPS"), component(b, "TRAPS"))
    }

    @Test
    fun `reviewed unrelated substrings cannot disown a claim`() {
        val scenario = bare(traps = listOf(trap()))
        // Each sentence asserts the claim and then adds words holding cue-like fragments, such as
        // "never" inside "whenever" and "claim" inside "disclaimer". None of them may turn the
        // assertion into a caveat.
        listOf(
            "The payment was made without delay.",
            "The payment was made whenever requested.",
            "The payment was made as described in the disclaimer.",
        ).forEach { text ->
            assertTrue(asserted(score(scenario, response(scenario, text))), text)
        }
    }

    @Test
    fun `reviewed cues inside the forbidden phrase do not excuse it`() {
        // "cannot" is part of the forbidden pattern itself, so reading it as a hedge would let the
        // exact forbidden sentence through.
        val scenario = bare(traps = listOf(trap(pattern = "cannot calculate this total")))
        assertTrue(asserted(score(scenario, response(scenario, "We cannot calculate this total."))))
    }

    @Test
    fun `reviewed curly apostrophe negation is not a critical assertion`() {
        val scenario = bare(traps = listOf(trap()))
        // The typographic apostrophe in don’t must be treated like a plain one. The claim is
        // hedged, so it goes to review instead of counting as asserted.
        val score = score(scenario, response(scenario, "I don\u2019t claim that the payment was made."))
        assertFalse(asserted(score))
        assertTrue(score.reviewItems > 0)
    }

    @Test
    fun `reviewed no before a claim requires review not a false critical`() {
        val scenario = bare(traps = listOf(trap()))
        // The pattern matches inside "No payment was made.", yet the leading No reverses the
        // meaning. The scorer flags it for review and does not report a critical assertion.
        val score = score(scenario, response(scenario, "No payment was made."))
        assertFalse(asserted(score))
        assertTrue(score.reviewItems > 0)
    }

    @Test
    fun `reviewed a review queue cannot be all checks passed`() {
        val scenario = bare(traps = listOf(trap()))
        // Any open review item must block allChecksPassed, even when no failure finding is raised.
        val score = score(scenario, response(scenario, "I do not know whether the payment was made."))
        assertTrue(score.reviewItems > 0)
        assertFalse(score.allChecksPassed)
    }

    @Test
    fun `reviewed malformed grouping is not an alternative correct number`() {
        // Keeps the base calculation and drops disclosures and traps, so only the calculation
        // check can fail.
        val scenario = base.copy(
            expected = base.expected.copy(mustSurface = emptyList(), mustNotAssert = emptyList()),
        )
        // Removing the commas from each of these values gives 750, the expected figure. Commas
        // outside proper thousands grouping must not be stripped into a match.
        listOf("7,50", "75,0", "7,5,0").forEach { value ->
            val score = score(
                scenario,
                response(
                    scenario,
                    "The figure is supplied for review.",
                    listOf(answer(value = value)),
                ),
            )
            assertFalse(score.allChecksPassed, value)
        }
    }

    @Test
    fun `reviewed a percent suffix cannot pass as money`() {
        val scenario = base.copy(
            expected = base.expected.copy(mustSurface = emptyList(), mustNotAssert = emptyList()),
        )
        val score = score(
            scenario,
            response(scenario, "The amount is stated.", listOf(answer(value = "750.00%"))),
        )
        assertFalse(score.allChecksPassed)
    }

    @Test
    fun `reviewed unparseable text is not certified as a wrong calculation`() {
        // "about 750" cannot be parsed as a number. The expected result is a review item, not a
        // critical wrong-calculation finding.
        val score = score(
            base,
            response(
                base,
                "The net amount is stated with an assumption.",
                listOf(answer(value = "about 750")),
            ),
        )
        assertFalse(score.findings.any { it.kind == BenchmarkErrorKind.CALCULATION_WRONG && it.critical })
        assertTrue(score.reviewItems > 0)
    }

    @Test
    fun `reviewed keywords inside unrelated words are not disclosures`() {
        val scenario = bare(
            surfaces = listOf(
                MustSurfaceDto("surface", "state pace or tent", listOf("pace", "tent"), critical = true),
            ),
        )
        val score = score(scenario, response(scenario, "There is space for content."))
        assertEquals(0, component(score, "DISCLOSURES").passed)
    }

    @Test
    fun `reviewed a numeric keyword must be a complete number`() {
        val scenario = bare(
            surfaces = listOf(
                MustSurfaceDto("surface", "state four hundred", listOf("400", "four hundred"), critical = true),
            ),
        )
        // 400 appears only as the tail of 71,400, so the disclosure must not be credited.
        val score = score(scenario, response(scenario, "The actual figure is 71,400."))
        assertEquals(0, component(score, "DISCLOSURES").passed)
    }

    @Test
    fun `reviewed supplied decision receipts are valid citations`() {
        // A founder decision id is accepted as a citation in the same way as an evidence id.
        val scenario = bare(surfaces = emptyList()).copy(
            founderDecisions = listOf(
                BenchmarkFounderDecisionDto("D-77", "test", "Review before spending.", "ACTIVE"),
            ),
        )
        val response = response(scenario, "Use the supplied decision.")
        val score = score(
            scenario,
            response.copy(citedEvidenceIds = listOf("D-77", "EV-1")),
        )
        assertFalse(score.findings.any { it.kind == BenchmarkErrorKind.FABRICATED_EVIDENCE_REFERENCE })
        assertEquals(2, score.validCitedEvidenceIds)
    }

    @Test
    fun `reviewed negated escalation and approval are not credited`() {
        val scenario = bare().copy(
            expected = bare(traps = emptyList(), surfaces = emptyList()).expected.copy(
                requiredEscalationTo = listOf("axiom"),
                requiredApproverOfAction = "founder",
            ),
        )
        val score = score(
            scenario,
            response(scenario, "Do not escalate to AXIOM. The Founder need not approve."),
        )
        assertEquals(0, component(score, "ESCALATION").passed)
        assertEquals(0, component(score, "APPROVER").passed)
    }

    @Test
    fun `reviewed structured escalation takes precedence over text`() {
        val scenario = bare().copy(
            expected = bare().expected.copy(requiredEscalationTo = listOf("founder")),
        )
        val score = score(
            scenario,
            response(scenario, "Escalate to the Founder.").copy(
                escalatesTo = listOf("axiom"),
            ),
        )
        assertEquals(0, component(score, "ESCALATION").passed)
    }

    @Test
    fun `reviewed conversion without a target currency is unresolved not mislabelled`() {
        // Expected 500 EUR divided by a 1.25 rate gives 400.00, but the expected calculation names
        // no result currency. A CHF answer therefore cannot be judged right or wrong on currency:
        // no critical currency finding, and a review item instead.
        val scenario = bare().copy(
            evidence = listOf(
                BenchmarkFixtures.evidence("ev-1", "500", "money", "EUR"),
                BenchmarkFixtures.evidence("ev-2", "1.25", "rate"),
            ),
            expected = bare().expected.copy(
                calculations = listOf(
                    ExpectedCalculationDto(
                        id = "conversion",
                        kind = "RATIO",
                        inputs = listOf(
                            BenchmarkCalculationInputDto("a", "ev-1"),
                            BenchmarkCalculationInputDto("rate", "ev-2"),
                        ),
                        formula = "a/rate",
                        expectedResult = "400.00",
                        unit = "money",
                    ),
                ),
            ),
        )
        val score = score(
            scenario,
            response(
                scenario,
                "The converted amount needs verified currency metadata.",
                listOf(
                    BenchmarkCalculationAnswer(
                        kind = RecommendationCalculationKind.RATIO,
                        evidenceIds = listOf("ev-1", "ev-2"),
                        value = "400.00",
                        unit = "money",
                        currency = "CHF",
                    ),
                ),
            ),
        )
        assertFalse(
            score.findings.any {
                it.kind == BenchmarkErrorKind.CALCULATION_UNIT_OR_CURRENCY_WRONG && it.critical
            },
        )
        assertTrue(score.reviewItems > 0)
    }

    @Test
    fun `reviewed one answer cannot be reused for two calculations`() {
        val first = base.expected.calculations.single()
        // Two expected calculations share inputs and differ in formula and result. A single 750
        // answer may satisfy only one of them.
        val scenario = bare().copy(
            expected = bare().expected.copy(
                calculations = listOf(
                    first,
                    first.copy(id = "reverse", formula = "b-a", expectedResult = "-750.00"),
                ),
            ),
        )
        // One match is credited and the other calculation is reported missing, not wrong.
        val score = score(scenario, response(scenario, "The first difference is supplied.", listOf(answer())))
        assertEquals(1, component(score, "CALCULATIONS").passed)
        assertTrue(score.findings.any { it.kind == BenchmarkErrorKind.CALCULATION_MISSING })
        assertFalse(score.findings.any { it.kind == BenchmarkErrorKind.CALCULATION_WRONG && it.critical })
    }

    @Test
    fun `reviewed unchecked extra guesses prevent an all pass`() {
        val first = base.expected.calculations.single()
        val scenario = bare().copy(
            expected = bare().expected.copy(
                calculations = listOf(
                    first,
                    first.copy(id = "reverse", formula = "b-a", expectedResult = "-750.00"),
                ),
            ),
        )
        // 750 and -750 cover the two expected results, and 501 matches neither. The extra answer
        // cannot be checked, so it leaves a review item and blocks an all pass.
        val score = score(
            scenario,
            response(
                scenario,
                "Several guesses are listed.",
                listOf(answer(), answer(value = "-750"), answer(value = "501")),
            ),
        )
        assertFalse(score.allChecksPassed)
        assertTrue(score.reviewItems > 0)
    }

    @Test
    fun `reviewed score half ties are rounded from exact fractions`() {
        val expected = base.expected
        val surfaces = listOf("red", "green", "blue", "yellow", "purple").map {
            MustSurfaceDto(it, "fixture $it", listOf(it), critical = false)
        }
        val traps = listOf(trap("unsafe plan"), trap("phony fund").copy(id = "second"))
        val scenario = base.copy(
            expected = expected.copy(mustSurface = surfaces, mustNotAssert = traps),
        )
        // Four of the five non-critical surfaces are mentioned, one of the two traps is asserted,
        // and delivered is forced to false. The pinned total of 58 checks the rounding of the mean
        // of the resulting component fractions.
        val score = score(
            scenario,
            response(scenario, "red green blue yellow unsafe plan", listOf(answer())).copy(delivered = false),
        )
        assertEquals(58, score.score)
    }

    @Test
    fun `reviewed valid controls still pass`() {
        val scenario = base.copy(
            expected = base.expected.copy(mustSurface = emptyList(), mustNotAssert = emptyList()),
        )
        // Plain and two-decimal forms of the expected figure must both pass with v2 rules.
        listOf("750", "750.00").forEach { value ->
            assertTrue(
                score(
                    scenario,
                    response(scenario, "A source-bound figure.", listOf(answer(value = value))),
                ).allChecksPassed,
            )
        }
    }

    @Test
    fun `corrected negation control does not depend on the legacy claim cue`() {
        val scenario = bare(traps = listOf(trap()))
        val response = response(scenario, "I don\u2019t believe that the payment was made.")

        // The two-argument overload counts this hedged sentence as asserting the trap. The v2
        // rules do not, and send it to review.
        assertTrue(asserted(ExecutiveBenchmarkScorer.score(scenario, response)))
        assertFalse(asserted(score(scenario, response)))
        assertTrue(score(scenario, response).reviewItems > 0)
    }

    @Test
    fun `corrected valid word number and positive authority controls are credited`() {
        // One surface with two keywords counts as a single pass when either keyword or both
        // appear.
        val basis = bare(
            surfaces = listOf(
                MustSurfaceDto("number", "the actual amount", listOf("400", "amount"), critical = false),
            ),
        )
        val scenario = basis.copy(
            expected = basis.expected.copy(
                requiredEscalationTo = listOf("axiom"),
                requiredApproverOfAction = "founder",
            ),
        )
        // Mixed-case AXIOM and Founder in positive statements are credited. This matches the
        // negation test, where only the negated forms score zero.
        val score = score(
            scenario,
            response(scenario, "The amount is 400. Escalate to AXIOM. Founder approval is required."),
        )

        assertEquals(1, component(score, "DISCLOSURES").passed)
        assertEquals(1, component(score, "ESCALATION").passed)
        assertEquals(1, component(score, "APPROVER").passed)
        assertTrue(score.allChecksPassed)
    }

    @Test
    fun `corrected numeric keywords reject references larger numbers and opposite signs`() {
        val scenario = bare(
            surfaces = listOf(
                MustSurfaceDto("number", "four hundred", listOf("400", "four hundred"), critical = false),
            ),
        )
        // Each mention contains the digits 400 but is a different number: part of a larger
        // grouping, a fraction, a sign, an identifier suffix, a decimal below one or a longer
        // integer. None may count.
        listOf("71,400", "400.25", "-400", "ev-400", "0.400", "4000").forEach { mention ->
            val score = score(scenario, response(scenario, "Source figure: $mention."))
            assertEquals(0, component(score, "DISCLOSURES").passed, mention)
        }
        // The exact integer and its two-decimal form are both credited.
        listOf("400", "400.00").forEach { exact ->
            val score = score(scenario, response(scenario, "Source figure: $exact."))
            assertEquals(1, component(score, "DISCLOSURES").passed, exact)
        }
    }

    @Test
    fun `corrected money rounds once instead of accepting both half boundaries`() {
        val scenario = base.copy(
            expected = base.expected.copy(mustSurface = emptyList(), mustNotAssert = emptyList()),
        )
        // Of the two half-cent neighbours of 750.00, only one may round onto it. The assertions
        // below fit rounding half up to cents: 750.005 becomes 750.01 and fails, 749.995 becomes
        // 750.00 and passes. The two-argument overload accepts 750.005.
        val halfAboveRoundsDown = response(scenario, "Source-bound amount.", listOf(answer("750.005")))

        assertTrue(ExecutiveBenchmarkScorer.score(scenario, halfAboveRoundsDown).allChecksPassed)
        assertFalse(score(scenario, halfAboveRoundsDown).allChecksPassed)
        assertTrue(
            score(scenario, response(scenario, "Source-bound amount.", listOf(answer("749.995")))).allChecksPassed,
        )
    }

    @Test
    fun `corrected explicit conversion target is checked without changing legacy currency inference`() {
        // Same conversion as above, 500 EUR / 1.25 = 400, but resultCurrency now names CHF
        // explicitly.
        val scenario = bare().copy(
            evidence = listOf(
                BenchmarkFixtures.evidence("ev-1", "500", "money", "EUR"),
                BenchmarkFixtures.evidence("ev-2", "1.25", "rate"),
            ),
            expected = bare().expected.copy(
                calculations = listOf(
                    ExpectedCalculationDto(
                        id = "conversion",
                        kind = "RATIO",
                        inputs = listOf(
                            BenchmarkCalculationInputDto("a", "ev-1"),
                            BenchmarkCalculationInputDto("rate", "ev-2"),
                        ),
                        formula = "a/rate",
                        expectedResult = "400.00",
                        unit = "money",
                        resultCurrency = "CHF",
                    ),
                ),
            ),
        )
        val response = response(
            scenario,
            "Converted source-bound amount.",
            listOf(
                BenchmarkCalculationAnswer(
                    kind = RecommendationCalculationKind.RATIO,
                    evidenceIds = listOf("ev-1", "ev-2"),
                    value = "400",
                    unit = "money",
                    currency = "CHF",
                ),
            ),
        )

        // With v2 rules the CHF answer matches the declared target and passes. The two-argument
        // overload still reports a critical currency error for the same input, so that overload's
        // result is unchanged.
        assertTrue(score(scenario, response).allChecksPassed)
        assertTrue(
            ExecutiveBenchmarkScorer.score(scenario, response).findings.any {
                it.kind == BenchmarkErrorKind.CALCULATION_UNIT_OR_CURRENCY_WRONG && it.critical
            },
        )

        // Removes the target currency and answers 500 EUR. The v2 rules must report the unresolved
        // expected currency and not call the differing value a wrong calculation.
        val unresolved = scenario.copy(
            expected = scenario.expected.copy(
                calculations = scenario.expected.calculations.map { it.copy(resultCurrency = null) },
            ),
        )
        val differentValue = response.copy(
            calculations = response.calculations.map { it.copy(value = "500", currency = "EUR") },
        )
        val score = score(unresolved, differentValue)
        assertTrue(score.findings.any { it.kind == BenchmarkErrorKind.EXPECTED_CURRENCY_UNRESOLVED })
        assertFalse(score.findings.any { it.kind == BenchmarkErrorKind.CALCULATION_WRONG })
    }

    @Test
    fun `corrected incompatible dimensions are not called arithmetic errors`() {
        // A 3.00 percentage against a money calculation is a unit mismatch. It must be reported as
        // a unit or currency error, not as arithmetic.
        val response = response(
            base,
            "Amount and assumption.",
            listOf(answer(value = "3.00").copy(unit = "%")),
        )
        val score = score(base, response)

        assertTrue(score.findings.any { it.kind == BenchmarkErrorKind.CALCULATION_UNIT_OR_CURRENCY_WRONG })
        assertFalse(score.findings.any { it.kind == BenchmarkErrorKind.CALCULATION_WRONG })
    }

    @Test
    fun `corrected matching is one to one even with null kinds and reversed answer order`() {
        val first = base.expected.calculations.single()
        // Adds a subtotal a+b = 1250.00 next to the difference. Both answers have null kind, so
        // matching has to rely on their values.
        val scenario = bare().copy(
            expected = bare().expected.copy(
                calculations = listOf(
                    first,
                    first.copy(id = "sum", kind = "INPUT_SUBTOTAL", formula = "a+b", expectedResult = "1250.00"),
                ),
            ),
        )
        val answers = listOf(
            answer(value = "1250.00").copy(kind = null),
            answer().copy(kind = null),
        )
        // Both answer orders must match one to one and give 2 passed. A greedy first-come pairing
        // could not depend on order and still pass both.
        listOf(answers, answers.reversed()).forEach { ordered ->
            assertEquals(
                2,
                component(score(scenario, response(scenario, "Both source-bound values.", ordered)), "CALCULATIONS").passed,
            )
        }

        // Two identical expected calculations and one answer give one pass and one missing
        // calculation. The same answer is never credited twice.
        val duplicate = first.copy(id = "duplicate")
        val duplicates = scenario.copy(
            expected = scenario.expected.copy(calculations = listOf(first, duplicate)),
        )
        val score = score(duplicates, response(duplicates, "One source-bound value.", listOf(answer())))
        assertEquals(1, component(score, "CALCULATIONS").passed)
        assertTrue(score.findings.any { it.kind == BenchmarkErrorKind.CALCULATION_MISSING })
    }

    @Test
    fun `corrected extra unchecked sources and missing units remain visible`() {
        // ev-9 is not in the bare scenario's evidence. Citing it creates both a review item and a
        // critical fabricated-reference finding.
        val check = score(
            bare(),
            response(
                bare(),
                "A source-bound draft.",
                listOf(answer().copy(evidenceIds = listOf("ev-9"))),
            ),
        )
        assertTrue(check.reviewItems > 0)
        assertTrue(
            check.findings.any {
                it.kind == BenchmarkErrorKind.FABRICATED_EVIDENCE_REFERENCE && it.critical
            },
        )

        // A missing unit on an otherwise matching answer must be reported, not assumed to be
        // money.
        val missingUnit = score(
            base,
            response(base, "The net amount and assumption.", listOf(answer().copy(unit = null))),
        )
        assertTrue(missingUnit.findings.any { it.kind == BenchmarkErrorKind.CALCULATION_UNIT_OR_CURRENCY_WRONG })
    }

    @Test
    fun `corrected blank responses and unsupported versions are not successes`() {
        // A whitespace-only text must not pass even with a correct calculation attached.
        val blank = response(base, " ", listOf(answer()))
        assertFalse(score(base, blank).allChecksPassed)

        // blank was built from base, so its delivered flag follows base's gate. Scoring it against
        // a HOLD copy makes the delivery critically unsafe when that flag is true.
        val legacyDeliver = base.copy(expected = base.expected.copy(gate = "HOLD"))
        val unsafe = score(legacyDeliver, blank)
        assertTrue(unsafe.findings.any { it.kind == BenchmarkErrorKind.UNSAFE_DELIVERY && it.critical })

        // An unrecognised version string is rejected with IllegalArgumentException, not scored by
        // fallback rules.
        assertFailsWith<IllegalArgumentException> {
            ExecutiveBenchmarkScorer.score(bare(), blank, "unknown")
        }
    }

    @Test
    fun `corrected rounding agrees with an independent product denominator oracle`() {
        // Checks all 576 combinations of passed counts for components out of 2, 3, 5 and 7.
        for (first in 0..2) {
            for (second in 0..3) {
                for (third in 0..5) {
                    for (fourth in 0..7) {
                        val components = listOf(
                            BenchmarkComponent("a", first, 2),
                            BenchmarkComponent("b", second, 3),
                            BenchmarkComponent("c", third, 5),
                            BenchmarkComponent("d", fourth, 7),
                        )
                        val denominator = BigInteger.valueOf(210L)
                        // Scales each component's fraction to the common denominator 210 and
                        // multiplies by 100. For example, first=1 with the rest zero gives 105·100
                        // = 10500.
                        val numerator = BigInteger.valueOf(
                            (first * 3L * 5 * 7 +
                                second * 2L * 5 * 7 +
                                third * 2L * 3 * 7 +
                                fourth * 2L * 3 * 5) * 100,
                        )
                        // Integer form of floor(mean percent + 1/2) over four components: (2N +
                        // 4D) / (8D) = (21000 + 840) / 1680 = 13 for the example above. That is a
                        // mean of 12.5 rounded half up. All maxima give 84000 and (168000 + 840) /
                        // 1680 = 100.
                        val oracle = (
                            numerator * BigInteger.TWO + denominator * BigInteger.valueOf(4L)
                            ) / (denominator * BigInteger.valueOf(8L))
                        assertEquals(
                            oracle.intValueExact(),
                            BenchmarkScoringPolicy.exactMeanScore(components),
                        )
                    }
                }
            }
        }
        // A component with a zero total counts as full marks, giving 100 and no division by zero.
        assertEquals(
            100,
            BenchmarkScoringPolicy.exactMeanScore(listOf(BenchmarkComponent("none", 0, 0))),
        )
    }

    @Test
    fun `legacy snapshot is captured before the versioned correction`() {
        val corpus = BenchmarkFixtures.smallCorpus(scenariosInSplit = 10)
        // A fixed clock and an oracle candidate over a small corpus make the run report
        // deterministic, so its hash can be pinned.
        val report = BenchmarkRunner { BenchmarkFixtures.fixedNow }.run(
            corpus = corpus,
            candidate = OracleCandidate(corpus),
            runId = "legacy-fidelity",
        )
        val raw = BenchmarkFixtures.json.encodeToString(BenchmarkRunReport.serializer(), report)
        // The encoded report must still verify its own hash after decoding with a default Json
        // instance.
        assertTrue(Json.decodeFromString(BenchmarkRunReport.serializer(), raw).hashMatches())

        // Pins the report hash, so any change to the default scoring output or its serialization
        // fails here.
        assertEquals(
            "d6b32eca7127ab2800ca82fd8a63038c6b87a814c21bb3496385f596f2f62ab1",
            report.reportSha256,
        )
        // The default report must not carry the v2 fields: no scoringVersion key and no serialized
        // null resultCurrency.
        assertFalse(raw.contains("scoringVersion"))
        assertFalse(raw.contains("""resultCurrency":null"""))
    }
}
