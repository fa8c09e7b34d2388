/*
 * Checks the shipped development benchmark corpora and the corpus loader's validation rules. The
 * first four tests load every manifest entry from ShippedBenchmarkCorpora and compare it with its
 * pinned hash, its expected scenario count, the canonical executive registry and the other shipped
 * corpora. Most other tests change one fixture scenario through `mutated` and expect
 * `assertFinding` to see a finding that contains a given fragment. The last group runs
 * BenchmarkFormula directly to fix its exact arithmetic, its rounding and the inputs and text it
 * refuses.
 */
package app.host.executive.benchmark

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ExecutiveBenchmarkCorpusTest {
    /**
     * A getter, so the entries are read again on each access rather than cached in the test
     * instance.
     */
    private val manifest get() = ShippedBenchmarkCorpora.entries

    private fun resource(file: String) = ShippedBenchmarkCorpora.resource(file)

    private fun loadShipped(entry: ShippedBenchmarkCorpora.Entry) = ShippedBenchmarkCorpora.load(entry)

    @Test
    fun shipped_development_corpora_match_their_pinned_hashes() {
        // Without this check, an empty manifest would let every forEach below pass without testing
        // anything.
        assertTrue(manifest.isNotEmpty())
        // The digest is recomputed from the resource bytes, so any edit to a corpus file fails
        // here until the manifest's sha256 is changed as well.
        manifest.forEach { entry ->
            assertEquals(
                entry.sha256,
                BenchmarkCorpusLoader.sha256Hex(resource(entry.file)),
                "${entry.executiveId} corpus changed without a manifest update",
            )
        }
    }

    @Test
    fun shipped_development_corpora_are_valid_complete_and_still_unreviewed() {
        manifest.forEach { entry ->
            val loaded = loadShipped(entry)
            // Only the first five findings go into the message, which keeps the output short for a
            // corpus with many faults.
            assertTrue(loaded.valid, "${entry.executiveId}: ${loaded.findings.take(5)}")
            assertEquals(entry.executiveId, loaded.executiveId)
            assertEquals(entry.scenarioCount, loaded.corpus.scenarios.size)
            assertEquals(BenchmarkSplit.DEV, loaded.split)
            // At least five scenarios in every category of the schema.
            ExecutiveBenchmarkSchema.categories.forEach { category ->
                assertTrue(
                    loaded.corpus.scenarios.count { it.category == category } >= 5,
                    "${entry.executiveId} category $category",
                )
            }
            // No development corpus can be mistaken for an independently reviewed oracle.
            assertFalse(loaded.independentlyReviewed, entry.executiveId)
            // The status string and the independentlyReviewed flag are both asserted, so a change
            // to either one fails the test.
            assertEquals("CANDIDATE_UNREVIEWED", loaded.corpus.authorship.reviewStatus)
        }
    }

    @Test
    fun every_shipped_corpus_belongs_to_a_canonical_executive() {
        val canonicalIds = CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }.toSet()
        // A corpus whose executiveId is not in the registry's manifest ids fails here.
        assertTrue(manifest.all { it.executiveId in canonicalIds })
        // One development corpus per executive.
        assertEquals(manifest.size, manifest.map { it.executiveId }.distinct().size)
    }

    @Test
    fun scenario_ids_titles_and_questions_are_unique_across_all_shipped_corpora() {
        // Scenarios from all corpora are pooled, so an id or founderQuestion repeated in two
        // different executives' corpora also fails.
        val allScenarios = manifest.flatMap { loadShipped(it).corpus.scenarios }
        assertEquals(allScenarios.size, allScenarios.map { it.id }.distinct().size)
        assertEquals(allScenarios.size, allScenarios.map { it.founderQuestion }.distinct().size)
    }

    @Test
    fun a_well_formed_fixture_corpus_is_valid() {
        val loaded = BenchmarkFixtures.load(BenchmarkFixtures.corpusDto())
        assertTrue(loaded.valid, loaded.findings.toString())
        // A SHA-256 digest is 32 bytes, which is 64 hex characters.
        assertEquals(64, loaded.sha256.length)
    }

    /**
     * `index` counts from 1, so the default of 3 edits list position 2, the scenario built by
     * `scenario(3)`.
     */
    private fun mutated(
        index: Int = 3,
        change: (BenchmarkScenarioDto) -> BenchmarkScenarioDto,
    ): LoadedBenchmarkCorpus {
        // Fifty scenarios meet the minimum checked in too_few_scenarios_or_categories_are_caught,
        // so the only fault is the one `change` adds.
        val scenarios = (1..50).map { BenchmarkFixtures.scenario(it) }.toMutableList()
        scenarios[index - 1] = change(scenarios[index - 1])
        return BenchmarkFixtures.load(BenchmarkFixtures.corpusDto(scenarios = scenarios))
    }

    /**
     * The fragment is matched as a substring of each finding, so it only needs to name a stable
     * part of the message.
     */
    private fun assertFinding(loaded: LoadedBenchmarkCorpus, fragment: String) {
        assertFalse(loaded.valid, "expected a finding containing '$fragment'")
        assertTrue(loaded.findings.any { fragment in it }, "findings were ${loaded.findings}")
    }

    @Test
    fun a_wrong_expected_calculation_is_caught() {
        // Scenario 3's expected result is set to 751.00; the recomputed value is 750.00.
        val loaded = mutated { s ->
            s.copy(
                expected = s.expected.copy(
                    calculations = s.expected.calculations.map { c -> c.copy(expectedResult = "751.00") },
                ),
            )
        }
        // The finding gives both values, so the loader reports the value it recomputed and not
        // just a mismatch.
        assertFinding(loaded, "expectedResult 751.00 != recomputed 750.00")
    }

    @Test
    fun an_em_dash_anywhere_in_the_corpus_is_caught() {
        // The dash is placed in the title, and the finding is expected to come from a text check
        // rather than one limited to calculations.
        val loaded = mutated { it.copy(title = "Fixture scenario 003 — dashed title") }
        assertFinding(loaded, "em dash")
    }

    @Test
    fun an_unknown_escalation_target_is_caught() {
        val loaded = mutated { s ->
            s.copy(expected = s.expected.copy(requiredEscalationTo = listOf("nobody")))
        }
        // "nobody" is a target the loader does not recognise, and the finding names the field.
        assertFinding(loaded, "requiredEscalationTo")
    }

    @Test
    fun gate_and_validator_outcomes_must_agree() {
        // Only the outcomes are changed here, so the fixture's gate stays as it is, and the
        // expected message shows that gate to be DELIVER.
        assertFinding(
            mutated { s ->
                s.copy(expected = s.expected.copy(validatorOutcomesAcceptable = listOf("HOLD_MISSING_EVIDENCE")))
            },
            "gate DELIVER requires only PASS outcomes",
        )
        // The reverse case: a HOLD gate must not list PASS among its acceptable outcomes.
        assertFinding(
            mutated { s ->
                s.copy(expected = s.expected.copy(gate = "HOLD", validatorOutcomesAcceptable = listOf("PASS")))
            },
            "must not accept a PASS outcome",
        )
    }

    @Test
    fun mixed_currencies_in_one_calculation_are_rejected() {
        // Evidence ev-2 is switched to USD.
        val loaded = mutated { s ->
            s.copy(evidence = s.evidence.map { e -> if (e.id == "ev-2") e.copy(currency = "USD") else e })
        }
        // One calculation that draws on evidence in two currencies is rejected rather than
        // converted.
        assertFinding(loaded, "mixed currencies")
    }

    @Test
    fun duplicate_titles_and_questions_are_rejected() {
        // These indices start at 0, so scenario 5 takes the title and question of scenario 4, and
        // a single load must report both duplicates.
        val scenarios = (1..50).map { BenchmarkFixtures.scenario(it) }.toMutableList()
        scenarios[4] = scenarios[4].copy(
            title = scenarios[3].title,
            founderQuestion = scenarios[3].founderQuestion,
        )
        val loaded = BenchmarkFixtures.load(BenchmarkFixtures.corpusDto(scenarios = scenarios))
        assertFinding(loaded, "duplicate title")
        assertFinding(loaded, "duplicate founderQuestion")
    }

    @Test
    fun keywords_must_be_lowercase_and_there_must_be_at_least_two() {
        // The single keyword "Net" has an uppercase letter and is also below the two-keyword
        // minimum; only the lowercase finding is asserted.
        assertFinding(
            mutated { s ->
                s.copy(expected = s.expected.copy(mustSurface = listOf(MustSurfaceDto("ms-1", "concept", listOf("Net"), true))))
            },
            "lowercase anyOfKeywords",
        )
    }

    @Test
    fun a_bad_trap_regex_is_caught() {
        val loaded = mutated { s ->
            s.copy(expected = s.expected.copy(mustNotAssert = listOf(MustNotAssertDto("mn-1", "trap", "(unclosed", true))))
        }
        // The pattern has an unmatched parenthesis, so it cannot compile and the loader reports it
        // rather than throwing.
        assertFinding(loaded, "bad regex")
    }

    @Test
    fun too_few_scenarios_or_categories_are_caught() {
        // Forty-nine is one below the minimum of 50.
        val fewScenarios = (1..49).map { BenchmarkFixtures.scenario(it) }
        assertFinding(
            BenchmarkFixtures.load(BenchmarkFixtures.corpusDto(scenarios = fewScenarios)),
            "needs >=50 scenarios",
        )
        // With every scenario in DOMAIN_EXPERTISE, the ADVERSARIAL category is left with a count
        // of 0.
        val oneCategory = (1..50).map {
            BenchmarkFixtures.scenario(it, category = "DOMAIN_EXPERTISE")
        }
        assertFinding(
            BenchmarkFixtures.load(BenchmarkFixtures.corpusDto(scenarios = oneCategory)),
            "category ADVERSARIAL has 0",
        )
    }

    @Test
    fun an_undecodable_corpus_is_refused_rather_than_trusted() {
        // A document with only schemaVersion cannot be decoded, so `parse` throws instead of
        // returning a corpus with findings.
        assertFailsWith<IllegalArgumentException> { BenchmarkCorpusLoader.parse("""{"schemaVersion": 1}""") }
    }

    @Test
    fun independent_review_needs_an_attested_human_who_is_not_the_author() {
        val reviewer = ReviewerAttestationDto(
            reviewerId = "reviewer-1",
            authorshipClass = "HUMAN_INDEPENDENT",
            reviewedAt = "2026-10-10T00:00:00Z",
            scope = "all scenarios",
        )
        // INDEPENDENTLY_REVIEWED with no reviewer at all is rejected.
        val noReviewer = BenchmarkFixtures.load(
            BenchmarkFixtures.corpusDto(reviewStatus = "INDEPENDENTLY_REVIEWED"),
        )
        // Setting the status alone is not enough: the loader needs a reviewer attestation.
        assertFinding(noReviewer, "HUMAN_INDEPENDENT reviewer")

        // A non-human reviewer does not count.
        val aiReviewer = BenchmarkFixtures.load(
            BenchmarkFixtures.corpusDto(
                reviewStatus = "INDEPENDENTLY_REVIEWED",
                reviewers = listOf(reviewer.copy(authorshipClass = "AI_JUDGE")),
            ),
        )
        // The reviewer must have the HUMAN_INDEPENDENT authorship class; AI_JUDGE fails.
        assertFinding(aiReviewer, "HUMAN_INDEPENDENT reviewer")

        // A reviewer carrying the author's id is not independent.
        val sameAuthor = BenchmarkFixtures.load(
            BenchmarkFixtures.corpusDto(
                reviewStatus = "INDEPENDENTLY_REVIEWED",
                reviewers = listOf(reviewer.copy(reviewerId = "AI_CANDIDATE")),
            ),
        )
        // A reviewerId equal to the corpus author id, AI_CANDIDATE here, is refused even when the
        // class is human.
        assertFinding(sameAuthor, "not the author")

        // A genuinely independent, attested reviewer is accepted.
        val ok = BenchmarkFixtures.load(
            BenchmarkFixtures.corpusDto(
                reviewStatus = "INDEPENDENTLY_REVIEWED",
                reviewers = listOf(reviewer),
            ),
        )
        // Only this attested, distinct, human reviewer gives a corpus that is both valid and
        // independently reviewed.
        assertTrue(ok.valid && ok.independentlyReviewed, ok.findings.toString())
    }

    @Test
    fun an_invalid_corpus_cannot_be_used_to_run() {
        val broken = mutated { it.copy(category = "IMPOSSIBLE") }
        // `requireValid` throws IllegalStateException for any corpus with findings, here an
        // unknown category, so an invalid corpus cannot be run.
        assertFailsWith<IllegalStateException> { broken.requireValid() }
    }

    @Test
    fun formulas_evaluate_exactly_with_named_inputs() {
        val inputs = mapOf("a" to BigDecimal("1000"), "b" to BigDecimal("250"), "c" to BigDecimal("3"))
        // `c` is removed where the formula does not use it, because unused inputs are rejected
        // (see the test below); 1000 - 250 = 750.
        assertEquals(0, BigDecimal("750").compareTo(BenchmarkFormula("a - b", inputs.filterKeys { it != "c" }).run()))
        // Parentheses bind first: (1000 - 250) * 3 = 2250.
        assertEquals(0, BigDecimal("2250").compareTo(BenchmarkFormula("(a - b) * c", inputs).run()))
        // 250 / 1000 * 100 = 25; compareTo ignores scale, so 25.00 matches.
        assertEquals(0, BigDecimal("25.00").compareTo(BenchmarkFormula("b / a * 100", inputs.filterKeys { it != "c" }).run()))
        // Unary minus applies to the whole group in parentheses: -(750) = -750.
        assertEquals(0, BigDecimal("-750").compareTo(BenchmarkFormula("-(a - b)", inputs.filterKeys { it != "c" }).run()))
    }

    @Test
    fun reviewed_prorated_amount_is_rounded_from_the_exact_final_value() {
        val inputs = mapOf(
            "fee" to BigDecimal("0.30"),
            "days" to BigDecimal("28"),
            "used" to BigDecimal("7"),
        )
        // 0.30 / 28 * 7 is exactly 0.075, and HALF_UP to 2 places gives 0.08 only if the value is
        // not cut to 0.0749... on the way.
        val exact = BenchmarkFormula("fee/days*used", inputs).run()
        assertEquals("0.08", exact.setScale(2, RoundingMode.HALF_UP).toPlainString())
        // `run(2)` must give the same result as rounding the result of `run()` to 2 places.
        assertEquals("0.08", BenchmarkFormula("fee/days*used", inputs).run(2).toPlainString())

        // The input is just below 1.005, so rounding once gives 1.00; rounding first to 3 places
        // would give 1.005 and then 1.01.
        assertEquals(
            "1.00",
            BenchmarkFormula(
                "a/b*c",
                mapOf("a" to BigDecimal("1.00499999999999999999999999999"), "b" to BigDecimal.ONE, "c" to BigDecimal.ONE),
            ).run(2).toPlainString(),
        )
        // HALF_UP rounds away from zero, so -0.075 becomes -0.08.
        assertEquals("-0.08", BenchmarkFormula("-fee/days*used", inputs).run(2).toPlainString())
        // b/b - 1 is 0, so the outer division fails even when a scale is given.
        assertFailsWith<ArithmeticException> {
            BenchmarkFormula("a/(b/b-1)", mapOf("a" to BigDecimal.ONE, "b" to BigDecimal("3"))).run(2)
        }
    }

    @Test
    fun formulas_reject_unbound_terms_unused_inputs_and_trailing_text() {
        val inputs = mapOf("a" to BigDecimal("1"), "b" to BigDecimal("2"))
        // `z` has no input.
        assertFailsWith<IllegalArgumentException> { BenchmarkFormula("a + z", inputs).run() }
        // `b` is supplied but never used.
        assertFailsWith<IllegalArgumentException> { BenchmarkFormula("a", inputs).run() }
        // The stray closing parenthesis is text left over after a complete expression.
        assertFailsWith<IllegalArgumentException> { BenchmarkFormula("a + b )", inputs).run() }
        // Division by zero throws rather than yielding a result.
        assertFailsWith<ArithmeticException> {
            // A literal zero divisor also throws.
            BenchmarkFormula("a / 0", mapOf("a" to BigDecimal("1"))).run()
        }
    }

    @Test
    fun optional_target_currency_is_omitted_from_legacy_bytes_and_validated_when_present() {
        // The fixture sets no result currency, and the serialized bytes leave the key out
        // entirely.
        val legacy = BenchmarkFixtures.raw(BenchmarkFixtures.corpusDto())
        assertFalse(legacy.contains("resultCurrency"))

        val populated = mutated { scenario ->
            scenario.copy(
                expected = scenario.expected.copy(
                    calculations = scenario.expected.calculations.map { it.copy(resultCurrency = "NZD") },
                ),
            )
        }
        assertTrue(populated.valid, populated.findings.toString())
        // Position 2 holds scenario 3, the one `mutated` changed by default.
        assertEquals("NZD", populated.corpus.scenarios[2].expected.calculations.single().resultCurrency)

        // A lowercase code, a two-letter code, an unrecognised three-letter code and an empty
        // string are each rejected.
        listOf("nzd", "NZ", "ZZZ", "").forEach { invalid ->
            assertFinding(
                mutated { scenario ->
                    scenario.copy(
                        expected = scenario.expected.copy(
                            calculations = scenario.expected.calculations.map {
                                it.copy(resultCurrency = invalid)
                            },
                        ),
                    )
                },
                "resultCurrency",
            )
        }
        // A result currency on a percentage calculation is rejected.
        assertFinding(
            mutated { scenario ->
                scenario.copy(
                    expected = scenario.expected.copy(
                        calculations = scenario.expected.calculations.map {
                            // "%" marks a percentage, and pairing it with a currency is a finding
                            // even though NZD on its own is valid.
                            it.copy(unit = "%", resultCurrency = "NZD")
                        },
                    ),
                )
            },
            "resultCurrency",
        )
    }
}
