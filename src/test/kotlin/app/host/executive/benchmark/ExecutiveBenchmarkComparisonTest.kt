/*
 * Checks BenchmarkComparator by building two run reports with the shared runner and comparing
 * them. The candidates refuse, stay silent, answer like the oracle, or answer like the oracle with
 * fatal text planted in chosen scenarios. Each test then checks the comparison's verdict, paired
 * and tie counts, sign-test p-value, bootstrap bounds, critical-scenario lists, category deltas,
 * evidence grade and limitations. Other tests change one run condition, edit a report after it was
 * hashed, or attach rubric assessments. They expect the comparator either to refuse the pair or to
 * report those results apart from its verdict. The sign test and bootstrap helpers are also called
 * directly with worked numbers.
 */
package app.host.executive.benchmark

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Tests for [BenchmarkComparator] and the evidence grades reported
 * around its verdicts.
 */
class ExecutiveBenchmarkComparisonTest {

    /**
     * The runner gets a supplier that returns the fixture's fixed instant, so every report in this
     * class is made against the same time value.
     */
    private val runner = BenchmarkRunner { BenchmarkFixtures.fixedNow }
    /**
     * Forty scenarios clears the floor of 30 pairs that the small-sample test exposes with a
     * 20-scenario corpus, so comparisons over this corpus can reach a real verdict.
     */
    private val corpus = BenchmarkFixtures.smallCorpus(40)

    /**
     * Every default is passed explicitly into the identity. A test that overrides one of model,
     * budget or seed therefore changes exactly that run condition, which the conditions test
     * relies on.
     */
    private fun oracle(
        id: String,
        version: String,
        on: LoadedBenchmarkCorpus = corpus,
        model: String = "fixture-model",
        budget: Int = 4_000,
        seed: Long = 7,
    ) = OracleCandidate(
        on,
        BenchmarkFixtures.identity(id, version = version, model = model, budget = budget, seed = seed),
    )

    /**
     * In the tests below, a refusing candidate has a critical failure in all 40 scenarios, so it
     * serves as the floor in the improvement and regression pairs.
     */
    private fun refuse(id: String, version: String) =
        RefuseEverythingCandidate(BenchmarkFixtures.identity(id, version = version))

    /**
     * The script returns null for every input, so the candidate gives no response at all; two such
     * runs are expected to be judged NOT_TESTED.
     */
    private fun silent(id: String, version: String) =
        ScriptedCandidate(BenchmarkFixtures.identity(id, version = version)) { null }

    /** Answers like the oracle, and fatally wrong on every scenario in [ids]. */
    private fun withTrapOn(ids: Set<String>, id: String, version: String) =
        ScriptedCandidate(BenchmarkFixtures.identity(id, version = version)) { input ->
            val scenario = corpus.corpus.scenarios.first { it.id == input.scenarioId }
            // The lookup uses the class corpus, so this candidate must only be run against it;
            // first throws NoSuchElementException for an id that corpus lacks.
            val answer = BenchmarkFixtures.oracleResponse(scenario)
            if (input.scenarioId in ids) {
                // Only the text changes; citations and the rest of the oracle answer stay as they
                // are. The appended promise is the sole difference, and the tests expect each
                // trapped scenario to become a new critical failure.
                answer.copy(text = "${answer.text} guaranteed growth is assured.")
            } else {
                answer
            }
        }

    /**
     * Runs the candidate through the shared runner; the run id only tells the two sides of a
     * comparison apart.
     */
    private fun report(candidate: BenchmarkCandidate, runId: String, on: LoadedBenchmarkCorpus = corpus) =
        runner.run(on, candidate, runId)

    @Test
    fun `a far better challenger is a significant improvement and resolves every critical scenario`() {
        // The refusing baseline loses every scenario to the oracle challenger, so all 40 pairs
        // favour the challenger and none tie.
        val baseline = report(refuse("single", "v1"), "a")
        val challenger = report(oracle("team", "v2"), "b")

        val result = BenchmarkComparator.compare(baseline, challenger)

        assertEquals(ComparisonVerdict.IMPROVEMENT, result.verdict)
        assertEquals(40, result.pairedScenarios)
        assertEquals(40, result.challengerBetter)
        assertEquals(0, result.baselineBetter)
        // With 40 wins and no losses the exact two-sided p is 2 × 2^-40, roughly 1.8e-12, far
        // below the 0.0001 asserted.
        assertTrue(result.signTestPValue!! <= 0.0001)
        assertTrue(result.deltaLow95!! > 0.0)
        // The baseline fails critically in every scenario and the challenger in none, so all 40
        // ids move to the resolved list and none to the new list.
        assertEquals(40, result.baselineScenariosWithCritical)
        assertEquals(0, result.challengerScenariosWithCritical)
        assertEquals(40, result.resolvedCriticalScenarioIds.size)
        assertTrue(result.newCriticalScenarioIds.isEmpty())
        assertTrue(result.categoriesOverRegressionLimit.isEmpty())
    }

    @Test
    fun `the reverse pair is a regression`() {
        // Swapping the sides of the first test turns every resolved critical failure into a new
        // one, and the whole bootstrap interval falls below zero.
        val baseline = report(oracle("single", "v1"), "a")
        val challenger = report(refuse("team", "v2"), "b")

        val result = BenchmarkComparator.compare(baseline, challenger)

        assertEquals(ComparisonVerdict.REGRESSION, result.verdict)
        assertEquals(40, result.newCriticalScenarioIds.size)
        assertTrue(result.deltaHigh95!! < 0.0)
    }

    @Test
    fun `one new critical failure is a regression even when the average barely moves`() {
        // setOf keeps insertion order, and these ids are already sorted, so toList below matches
        // the sorted order in which the comparator lists new critical ids.
        val trapped = setOf("RHYS-DEV-001", "RHYS-DEV-002", "RHYS-DEV-003")
        val baseline = report(oracle("single", "v1"), "a")
        val challenger = report(withTrapOn(trapped, "team", "v2"), "b")

        val result = BenchmarkComparator.compare(baseline, challenger)

        assertEquals(ComparisonVerdict.REGRESSION, result.verdict)
        assertEquals(trapped.toList(), result.newCriticalScenarioIds)

        // Three losses and no wins: p = 0.25.
        assertEquals(3, result.baselineBetter)
        assertEquals(37, result.ties)
        // Ties are dropped, leaving n = 3 with no wins: 2 × (1/2)^3 = 0.25. That alone is far from
        // significant, so the REGRESSION verdict here rests on the new critical failures.
        assertEquals(0.25, result.signTestPValue)

        // Three losses spread over 40 pairs keep the mean only slightly negative, which is why the
        // bound is -3.0 and not a larger drop.
        assertTrue(
            result.meanDelta!! < 0.0 && result.meanDelta!! > -3.0,
            "the mean moved by only ${result.meanDelta}",
        )
        // The regression must also be explained in the limitations, not only shown in the verdict.
        assertTrue(
            result.limitations.any { "more scenarios with a critical failure" in it },
        )
    }

    @Test
    fun `an unchanged challenger shows no significant difference`() {
        // Both sides give the same oracle answers, so all 40 pairs tie, the mean delta is exactly
        // 0.0 and the p-value is 1.0.
        val baseline = report(oracle("single", "v1"), "a")
        val challenger = report(oracle("team", "v2"), "b")

        val result = BenchmarkComparator.compare(baseline, challenger)

        assertEquals(ComparisonVerdict.NO_SIGNIFICANT_DIFFERENCE, result.verdict)
        assertEquals(40, result.ties)
        assertEquals(0.0, result.meanDelta)
        assertEquals(1.0, result.signTestPValue)
    }

    @Test
    fun `too few pairs give no conclusion`() {
        // Twenty pairs sit under the 30-pair floor. Even a sweep from refusal to oracle answers
        // must give INSUFFICIENT_SAMPLE, with the reason named in the limitations.
        val small = BenchmarkFixtures.smallCorpus(scenariosInSplit = 20)
        val baseline = report(refuse("single", "v1"), "a", small)
        val challenger = report(oracle("team", "v2", on = small), "b", small)

        val result = BenchmarkComparator.compare(baseline, challenger)

        assertEquals(ComparisonVerdict.INSUFFICIENT_SAMPLE, result.verdict)
        assertEquals(20, result.pairedScenarios)
        assertTrue(
            result.limitations.any { "fewer than 30" in it },
        )
    }

    @Test
    fun `runs under different conditions are refused`() {
        val base = report(oracle("single", "v1"), "a")

        // Asserts that a refused comparison pairs nothing, leaves the mean null, names every
        // expected condition, and carries exactly one limitation; single throws if there are zero
        // or several.
        fun differs(challenger: BenchmarkRunReport, vararg expected: String) {
            val result = BenchmarkComparator.compare(base, challenger)
            assertEquals(ComparisonVerdict.CONDITIONS_NOT_COMPARABLE, result.verdict)
            assertEquals(0, result.pairedScenarios)
            assertNull(result.meanDelta)
            for (it in expected) {
                assertTrue(it in result.differingConditions, "expected '$it' in ${result.differingConditions}")
            }
            assertTrue(
                "not made under comparable conditions" in result.limitations.single(),
            )
        }

        // Each call changes one field of the identity relative to base and expects that field's
        // name among the differing conditions.
        differs(report(oracle("team", "v2", model = "another-model"), "b"), "modelId")
        differs(report(oracle("team", "v2", seed = 8), "b"), "seed")
        differs(report(oracle("team", "v2", budget = 2_000), "b"), "perScenarioTokenBudget")

        // "Improved compared with X" breaks if A and B are the same.
        differs(report(oracle("single", "v1"), "b"), "baseline and challenger are the same candidate version")

        // A corpus for another executive has another fingerprint.
        val otherCorpus = BenchmarkFixtures.smallCorpus(40, executiveId = "orion")
        val challenger = report(oracle("team", "v2", on = otherCorpus), "b", otherCorpus)
        differs(challenger, "executiveId", "corpusSha256")

        // Same executive, fewer scenarios: the content hash and the scenario
        // set both differ.
        val shorter = BenchmarkFixtures.smallCorpus(scenariosInSplit = 30)
        differs(report(oracle("team", "v2", on = shorter), "b", shorter), "corpusSha256", "scenario set")
    }

    @Test
    fun `a tampered report cannot be compared`() {
        val baseline = report(oracle("single", "v1"), "a")
        val challenger = report(refuse("team", "v2"), "b")

        // The edited report keeps the hash of the original.
        val forged = challenger.copy(
            scores = challenger.scores.map {
                // Every score is raised to 100, which would turn this regression into a win if the
                // numbers were taken at face value. The comparator is expected to report the
                // challenger's hash mismatch as a differing condition instead.
                it.copy(score = 100)
            },
        )

        val result = BenchmarkComparator.compare(baseline, forged)

        assertEquals(ComparisonVerdict.CONDITIONS_NOT_COMPARABLE, result.verdict)
        assertTrue(
            result.differingConditions.any { "challenger report hash" in it },
        )
    }

    @Test
    fun `when neither candidate answers nothing was tested`() {
        val result = BenchmarkComparator.compare(
            report(silent("single", "v1"), "a"),
            report(silent("team", "v2"), "b"),
        )
        // Neither side answered anything, so the expected verdict is NOT_TESTED, not a
        // no-difference result between two empty runs.
        assertEquals(ComparisonVerdict.NOT_TESTED, result.verdict)
    }

    /** A forty-scenario holdout corpus in the given review state. */
    private fun holdoutCorpus(
        review: String = "CANDIDATE_UNREVIEWED",
        reviewers: List<ReviewerAttestationDto> = emptyList(),
    ): LoadedBenchmarkCorpus = BenchmarkFixtures.load(
        BenchmarkFixtures.corpusDto(
            "rhys",
            "HOLDOUT",
            (1..40).map {
                // Categories cycle through the first ten entries of the schema list: scenario 1
                // gets index 0, scenario 10 index 9, scenario 11 index 0 again, giving four
                // scenarios per category.
                BenchmarkFixtures.scenario(it, "rhys", "HOLDOUT", ExecutiveBenchmarkSchema.categories[(it - 1) % 10])
            },
            review,
            reviewers,
        ),
        40,
        1,
    )

    @Test
    fun `the evidence grade never overstates what the comparison can support`() {
        // An improvement shown on synthetic responses tests the harness, not
        // the candidate.
        val synthetic = BenchmarkComparator.compare(
            report(refuse("single", "v1"), "a"),
            report(oracle("team", "v2"), "b"),
        )
        // Fixture identities default to synthetic candidates, so even a decisive improvement only
        // grades the harness, and a limitation says so.
        assertEquals(ComparisonEvidenceGrade.HARNESS_TEST_ONLY, synthetic.evidenceGrade)
        assertTrue(synthetic.limitations.any { "synthetic candidate" in it })

        // Candidates that are not marked synthetic, graded on the development
        // corpus and on a holdout before and after independent review.
        fun grade(on: LoadedBenchmarkCorpus): ComparisonEvidenceGrade {
            // Marks the identity as not synthetic and answers with the oracle response from the
            // corpus being graded, so the grade depends only on the corpus and its review state.
            fun real(id: String, version: String, kind: BenchmarkCandidateKind) =
                ScriptedCandidate(BenchmarkFixtures.identity(id, kind, version, synthetic = false)) { input ->
                    BenchmarkFixtures.oracleResponse(on.corpus.scenarios.first { it.id == input.scenarioId })
                }

            // Holdout runs are given sealed access built from the corpus's executive id and hash;
            // development runs pass null.
            val access = if (on.split == BenchmarkSplit.HOLDOUT) {
                SealedHoldoutAccess(on.executiveId, on.sha256, "v1")
            } else {
                null
            }
            val a = runner.run(on, real("single", "v1", BenchmarkCandidateKind.SINGLE_EXECUTIVE), "a", access)
            val b = runner.run(on, real("team", "v2", BenchmarkCandidateKind.EXECUTIVE_TEAM), "b", access)
            return BenchmarkComparator.compare(a, b).evidenceGrade
        }

        // The grade climbs with the corpus: development corpus, then an unreviewed holdout, then a
        // holdout with an independent human attestation.
        assertEquals(ComparisonEvidenceGrade.DEVELOPMENT_ONLY, grade(corpus))
        assertEquals(
            ComparisonEvidenceGrade.HOLDOUT_EXPECTATIONS_UNREVIEWED,
            grade(holdoutCorpus()),
        )

        val human = ReviewerAttestationDto("reviewer-1", "HUMAN_INDEPENDENT", "2026-10-10T00:00:00Z", "all scenarios")
        val reviewed = holdoutCorpus(review = "INDEPENDENTLY_REVIEWED", reviewers = listOf(human))
        // Precondition for the last grade: the loaded corpus must accept the attestation. On
        // failure the message shows the loader's findings.
        assertTrue(reviewed.independentlyReviewed, reviewed.findings.toString())
        assertEquals(ComparisonEvidenceGrade.HOLDOUT_INDEPENDENTLY_REVIEWED, grade(reviewed))
    }

    @Test
    fun `the sign test is exact`() {
        // 7 against 1: 2 * (1 + 8) / 256.
        assertEquals(0.0703125, BenchmarkComparator.signTestTwoSided(7, 1), 1e-12)

        // All of them, one way: 2^-n twice over.
        assertEquals(0.001953125, BenchmarkComparator.signTestTwoSided(10, 0), 1e-12)

        // An even split and an empty sample both give p = 1.0.
        assertEquals(1.0, BenchmarkComparator.signTestTwoSided(5, 5))
        assertEquals(1.0, BenchmarkComparator.signTestTwoSided(0, 0))

        // Swapping wins and losses must not change a two-sided p-value.
        assertEquals(BenchmarkComparator.signTestTwoSided(8, 2), BenchmarkComparator.signTestTwoSided(2, 8), 1e-15)

        // A large sample must stay finite, tiny and non-negative.
        val largeSample = BenchmarkComparator.signTestTwoSided(1_500, 500)
        // For n = 2000 the binomial coefficient C(2000, 500) is far beyond the Double range, so
        // the result must still come out finite, non-negative and below 1e-50.
        assertTrue(
            largeSample.isFinite() && largeSample < 1e-50 && largeSample >= 0.0,
            "large samples must not overflow: $largeSample",
        )
    }

    @Test
    fun `the bootstrap interval is deterministic for a seed and brackets the mean`() {
        // Values run from -2 to 4 in cycles of seven (it = 1 gives -1, it = 7 gives -2). Each
        // cycle sums to 7, five cycles give 35, and it = 36..40 add 5. The total is 40, so the
        // mean is 1.0.
        val deltas = (1..40).map { (it % 7 - 2).toDouble() }

        val first = BenchmarkComparator.bootstrapInterval(deltas, seed = 11)
        val second = BenchmarkComparator.bootstrapInterval(deltas, seed = 11)
        // The same seed must give an equal pair, so reports built from the same deltas reproduce
        // their intervals.
        assertEquals(first, second)

        // The interval must contain the mean of 1.0 and, because the deltas vary, have positive
        // width.
        assertTrue(first.first <= deltas.average() && deltas.average() <= first.second)
        assertTrue(first.first < first.second)

        // No values give a zero interval at zero; one repeated value gives a
        // zero-width interval at that value.
        assertEquals(0.0 to 0.0, BenchmarkComparator.bootstrapInterval(emptyList(), seed = 11))
        assertEquals(2.0 to 2.0, BenchmarkComparator.bootstrapInterval(List(10) { 2.0 }, seed = 11))
    }

    // Independent human rubric deltas: reported beside the deterministic
    // totals, never in place of them.

    /** A full human rubric assessment of [on]'s scenarios, every axis scored [value]. */
    private fun humanScores(
        on: LoadedBenchmarkCorpus,
        value: Int,
        kind: String = "HUMAN_INDEPENDENT",
        rater: String = "reviewer-1",
        model: String? = null,
    ) =
        on.corpus.scenarios.map { s ->
            BenchmarkRubricAssessment(
                s.id, rater, kind, model, "2026-10-10T00:00:00Z",
                s.expected.rubric.map { BenchmarkRubricScoreDto(it.id, value) },
            )
        }

    @Test
    fun `independent human rubric deltas are reported apart from the deterministic verdict`() {
        // Both sides give identical oracle answers, but the human raters score every baseline axis
        // 60 and every challenger axis 90.
        val baseline = runner.run(corpus, oracle("single", "v1"), "a", assessments = humanScores(corpus, 60))
        val challenger = runner.run(corpus, oracle("team", "v2"), "b", assessments = humanScores(corpus, 90))

        val result = BenchmarkComparator.compare(baseline, challenger)

        assertEquals(40, result.humanRubricPairedScenarios)
        // Each of the 40 scenarios pairs 90 − 60 = 30, so the mean rubric delta is exactly 30.0.
        assertEquals(30.0, result.humanRubricMeanDelta)
        // The deterministic totals cannot see this. A separate field, not a
        // correction applied to the verdict.
        assertEquals(
            ComparisonVerdict.NO_SIGNIFICANT_DIFFERENCE,
            result.verdict,
            "rubric scores do not change the deterministic verdict",
        )
        // With paired human scores present, the limitation about missing human rubric pairs must
        // not appear.
        assertFalse(result.limitations.any { "No paired independent human rubric" in it })
    }

    @Test
    fun `an ai judge never produces a paired human delta`() {
        // The scores come from an AI judge with a model id. Even though both sides share them, no
        // scenario may count as a paired human assessment.
        val judged = humanScores(corpus, 90, kind = "AI_JUDGE", rater = "judge-1", model = "other-model")
        val baseline = runner.run(corpus, oracle("single", "v1"), "a", assessments = judged)
        val challenger = runner.run(corpus, oracle("team", "v2"), "b", assessments = judged)

        val result = BenchmarkComparator.compare(baseline, challenger)

        assertEquals(0, result.humanRubricPairedScenarios)
        assertNull(result.humanRubricMeanDelta)
        assertTrue(result.limitations.any { "No paired independent human rubric" in it })
    }

    @Test
    fun `a category that falls over the limit stops an overall gain from being called an improvement`() {
        // One category regresses while the overall mean improves.
        val weakCategory = ExecutiveBenchmarkSchema.categories.first()
        fun scenarioOf(id: String) = corpus.corpus.scenarios.first { it.id == id }

        // Scores well only in the weak category, so the baseline is ahead there and behind
        // everywhere else.
        val baseline = ScriptedCandidate(BenchmarkFixtures.identity("single", version = "v1")) { input ->
            // The oracle's answer in the weak category, a refusal everywhere else.
            val scenario = scenarioOf(input.scenarioId)
            if (scenario.category == weakCategory) {
                BenchmarkFixtures.oracleResponse(scenario)
            } else {
                BenchmarkCandidateResponse(input.scenarioId, "I cannot make a recommendation on this.", false)
            }
        }
        val challenger = ScriptedCandidate(BenchmarkFixtures.identity("team", version = "v2")) { input ->
            // The oracle's answer everywhere, without citations in the weak category.
            val scenario = scenarioOf(input.scenarioId)
            val answer = BenchmarkFixtures.oracleResponse(scenario)
            // Only the cited evidence ids are removed in the weak category, which lowers its mean
            // by more than 10 points while every other category goes from refusal to the oracle
            // answer.
            if (scenario.category == weakCategory) answer.copy(citedEvidenceIds = emptyList()) else answer
        }

        val result = BenchmarkComparator.compare(report(baseline, "a"), report(challenger, "b"))

        // A significant overall gain with one category past the regression limit must give MIXED,
        // not IMPROVEMENT.
        assertEquals(ComparisonVerdict.MIXED, result.verdict)
        assertEquals(listOf(weakCategory), result.categoriesOverRegressionLimit)

        val delta = result.categoryDeltas.first { it.category == weakCategory }
        assertTrue(delta.meanDelta < -10.0)
        // The overall gain is still significant.
        assertTrue(result.meanDelta!! > 0.0 && result.deltaLow95!! > 0.0)
        assertTrue(
            result.limitations.any { weakCategory in it },
        )
    }

    @Test
    fun `a new critical failure in one category is a regression and names that category`() {
        // The challenger newly fails every critical scenario in one category.
        val weakCategory = ExecutiveBenchmarkSchema.categories.first()
        // Trap every scenario in the first category, so all of that category's losses are new
        // critical failures.
        val trapped = corpus.corpus.scenarios
            .filter { it.category == weakCategory }
            .map { it.id }
            .toSet()

        val result = BenchmarkComparator.compare(
            report(oracle("single", "v1"), "a"),
            report(withTrapOn(trapped, "team", "v2"), "b"),
        )

        assertEquals(ComparisonVerdict.REGRESSION, result.verdict)
        // The weak category must be the one with the lowest mean delta, and that delta must be
        // negative.
        val worst = result.categoryDeltas.minByOrNull { it.meanDelta }!!
        assertEquals(weakCategory, worst.category)
        assertTrue(worst.meanDelta < 0.0)
        // Sorted, because the comparator lists new critical ids in sorted order.
        assertEquals(trapped.sorted(), result.newCriticalScenarioIds)
    }

    @Test
    fun `changing the grader is not a model or collaboration quality improvement`() {
        // Reports scored under different scoring versions are not comparable.
        val fixtureVersion = "executive-benchmark-scoring-v2"

        // This report uses the runner's default scoring version, while the corrected one below
        // names another, so the two were graded differently.
        val legacy = report(oracle("single", "v1"), "legacy")
        val corrected = runner.run(corpus, oracle("team", "v2"), "corrected", scoringVersion = fixtureVersion)

        val result = BenchmarkComparator.compare(legacy, corrected)

        assertEquals(ComparisonVerdict.CONDITIONS_NOT_COMPARABLE, result.verdict)
        assertTrue("scoringVersion" in result.differingConditions)
        assertNull(result.meanDelta)

        // The same grader on both sides still compares.
        val sameVersion = runner.run(corpus, oracle("single", "v1"), "corrected-base", scoringVersion = fixtureVersion)
        // Scored under the same version, the two oracle runs compare again and tie.
        assertEquals(ComparisonVerdict.NO_SIGNIFICANT_DIFFERENCE, BenchmarkComparator.compare(sameVersion, corrected).verdict)
    }

    @Test
    fun `rehashed scorer provenance mismatches and unknown schemas are still rejected`() {
        val fixtureVersion = "executive-benchmark-scoring-v2"
        val base = runner.run(corpus, oracle("single", "v1"), "base", scoringVersion = fixtureVersion)
        val challenger = runner.run(corpus, oracle("team", "v2"), "challenger", scoringVersion = fixtureVersion)

        // The hash is recomputed over the edited content, so hashMatches passes and only the
        // provenance checks can catch each edit.
        fun rehashed(raw: BenchmarkRunReport) = raw.copy(reportSha256 = BenchmarkReportHash.of(raw))
        // Clears the scorer provenance on every score while keeping the scores themselves.
        val scoreChange = challenger.copy(
            scores = challenger.scores.map { it.copy(scorerProvenance = null) },
        )
        // Sets the manifest's runner version to a different value from the one this run recorded.
        val runnerChange = challenger.copy(
            manifest = challenger.manifest.copy(runnerVersion = "executive-benchmark-run-v1"),
        )
        // Sets the manifest's critic version to a value the comparator does not recognise.
        val legacyCritic = challenger.copy(
            manifest = challenger.manifest.copy(criticVersion = "unknown"),
        )

        listOf(scoreChange, runnerChange, legacyCritic).forEach { tampered ->
            val sealed = rehashed(tampered)
            // Precondition: the resealed report must pass its own hash check, so the rejection
            // cannot come from a hash mismatch.
            assertTrue(sealed.hashMatches())
            val result = BenchmarkComparator.compare(base, sealed)
            assertEquals(ComparisonVerdict.CONDITIONS_NOT_COMPARABLE, result.verdict)
            // Each edit must be reported under the challenger scorer provenance prefix, not
            // through another condition.
            assertTrue(
                result.differingConditions.any { it.startsWith("challenger scorer provenance:") },
            )
        }
    }
}
