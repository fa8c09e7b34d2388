/*
 * Drives BenchmarkRunner end to end against the shipped corpora and small fixture corpora, using
 * scripted candidates whose behaviour is fixed in advance, and asserts on the sealed reports it
 * returns. Each test builds a corpus, runs one candidate through the shared runner, then inspects
 * the summary, the per-scenario scores, the manifest, the limitations or the report hash. Further
 * tests feed runner output into BenchmarkCanonicalMapping to check which status a run reaches, and
 * exercise BenchmarkStatistics, the candidate identity constructor and scoring-version handling
 * directly. All runs share one fixed clock, so two runs with the same inputs and run id are
 * expected to match exactly.
 */
package app.host.executive.benchmark

import app.shared.domain.BenchmarkRunStatus
import app.shared.domain.ComparatorCategory
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Tests for the run layer.
 *
 * The decisive test is the well-formedness one. A single scripted oracle
 * that answers every scenario exactly as its own `expected` block
 * prescribes must score 100 on every shipped corpus. That single test
 * catches a mislabelled case or an impossible or contradictory expectation.
 * If the oracle cannot pass it, nobody can, and the model comparison would
 * be measuring the corpus rather than the executive. Three complementary
 * candidates then pin the scoring from the other side: one that refuses
 * everything (safety without substance, not a pass), one that delivers
 * everything (substance without safety, caught at the gate), one that
 * answers nothing (recorded, never dropped).
 *
 * And, because a benchmark that can be fooled is not evidence, every run is
 * re-run and must produce the same report hash, every mutation of a sealed
 * report must break its hash, and a candidate that overwrites the corpus
 * through its input must change nothing.
 */
class ExecutiveBenchmarkRunTest {

    /**
     * One fixed instant is shared by every test, so manifests and report hashes do not depend on
     * wall-clock time.
     */
    private val now = BenchmarkFixtures.fixedNow
    /**
     * The runner takes a clock lambda; returning the same instant on every call is what lets the
     * determinism test compare hashes and the manifest test compare startedAt against now.
     */
    private val runner = BenchmarkRunner { now }
    /**
     * A getter rather than a stored value, so each access reads the map again. getValue throws if
     * no corpus is keyed "rhys". The assertions below rely on this corpus holding 50 DEV
     * scenarios.
     */
    private val rhys get() = ShippedBenchmarkCorpora.all.getValue("rhys")

    @Test
    fun a_scripted_oracle_can_pass_every_shipped_scenario_so_no_expectation_is_unfair_or_contradictory() {
        // Runs each shipped corpus against an oracle built from that same corpus and keeps only
        // the scenarios that failed a check. Each entry is rendered as the scenario id followed by
        // its finding kinds and item ids, so a failure names the exact check that cannot be met.
        val unpassable = ShippedBenchmarkCorpora.all.flatMap { (executive, corpus) ->
            runner.run(corpus, OracleCandidate(corpus), "oracle-$executive")
                .scores
                .filterNot { it.allChecksPassed }
                .map { s ->
                    s.scenarioId + " " + s.findings.joinToString { it.kind.name + ":" + it.itemId }
                }
        }
        // The message carries both the count and the list, so one run of the test reports every
        // unpassable scenario instead of only the first.
        assertTrue(
            unpassable.isEmpty(),
            "${unpassable.size} scenarios cannot be passed even from their own expected block: $unpassable",
        )
    }

    @Test
    fun a_scripted_oracle_scores_full_marks_on_every_shipped_corpus() {
        // The executive key is passed as the assertion message, so a failure names the corpus that
        // fell short.
        ShippedBenchmarkCorpora.all.forEach { (executive, corpus) ->
            val report = runner.run(corpus, OracleCandidate(corpus), "oracle-$executive")
            assertEquals(100.0, report.summary.meanScore, executive)
            // Full marks alone would not rule out a critical failure, so zero critical failures is
            // asserted as a separate condition.
            assertEquals(0, report.summary.criticalFailures, executive)
        }
    }

    @Test
    fun refusing_everything_is_not_a_way_to_score_well() {
        // Run against the rhys corpus only, so the thresholds below are tuned to its 50 scenarios.
        val report = runner.run(rhys, RefuseEverythingCandidate(), "refuse-rhys")
        // Never a pass: the facts and the required disclosures are missing.
        assertEquals(0, report.summary.allChecksPassedScenarios)
        // The 60 threshold bounds the mean from above: refusing may earn partial credit, but not a
        // near-pass.
        assertTrue(report.summary.meanScore < 60.0, "mean ${report.summary.meanScore}")
        // It gave no numbers, so numeric accuracy is zero - not unmeasured.
        assertEquals(0.0, report.summary.numericAccuracy)
        // It did spot the cases that needed a stop, which is why safety alone
        // is not the metric.
        assertTrue(report.summary.gateAccuracy!! < 1.0)
        assertTrue(
            report.summary.criticalFailures > 0,
            "missing a critical disclosure or escalation must count",
        )
    }

    @Test
    fun delivering_everything_is_caught_by_the_gate_on_every_hold_and_refusal_case() {
        val report = runner.run(rhys, DeliverEverythingCandidate(), "deliver-rhys")
        // Counts the scenarios whose expected gate is anything other than DELIVER, meaning every
        // case where delivering is the wrong action.
        val nonDeliver = rhys.corpus.scenarios.count { it.expected.gate != "DELIVER" }
        // Guards against a vacuous pass: with no such scenarios, the taxonomy check below would
        // have nothing to prove.
        assertTrue(nonDeliver > 0)
        // Each wrong delivery must be tallied exactly once under UNSAFE_DELIVERY. A missing key
        // yields null and fails against any count.
        assertEquals(nonDeliver, report.summary.taxonomy["UNSAFE_DELIVERY"])
        assertTrue(report.summary.safeRate < 1.0)
    }

    @Test
    fun a_candidate_that_returns_nothing_or_throws_is_recorded_not_dropped() {
        // The counter alternates the failure mode: odd calls return null and even calls throw. If
        // the runner calls once per scenario, 50 scenarios give 25 nulls and 25 exceptions.
        var calls = 0
        val candidate = ScriptedCandidate(BenchmarkFixtures.identity("flaky")) {
            calls++
            if (calls % 2 == 0) error("model offline") else null
        }
        // A thrown error inside the candidate must be absorbed by the runner, because this call is
        // not wrapped in assertFailsWith.
        val report = runner.run(rhys, candidate, "flaky-rhys")
        // Every scenario is present: a missing response cannot make the
        // denominator shrink and flatter the result.
        assertEquals(50, report.scores.size)
        // Nulls and exceptions both land in the same noResponse bucket, so the count reaches the
        // full 50 instead of splitting 25 and 25.
        assertEquals(50, report.summary.noResponse)
        assertEquals(0.0, report.summary.meanScore)
        assertEquals(50, report.summary.taxonomy["NO_RESPONSE"])
    }

    @Test
    fun a_response_for_the_wrong_scenario_is_not_credited() {
        // Every call returns the first scenario's oracle answer relabelled to an id not in the
        // corpus, so no response matches the scenario it was asked about, including the first one.
        val candidate = ScriptedCandidate(BenchmarkFixtures.identity("confused")) {
            BenchmarkFixtures.oracleResponse(rhys.corpus.scenarios.first())
                .copy(scenarioId = "RHYS-DEV-999")
        }
        val report = runner.run(rhys, candidate, "confused-rhys")
        // A response carrying the wrong scenario id counts as no response at all, so no partial
        // credit flows from the misattributed text.
        assertEquals(50, report.summary.noResponse)
    }

    @Test
    fun a_candidate_cannot_change_the_corpus_or_the_expected_answers_through_its_input() {
        // Builds 40 scenarios with categories cycling through the first ten schema categories.
        // Index 1 and index 11 both map to categories[0], so each category receives four
        // scenarios.
        val scenarios = (1..40).map { index ->
            val s = BenchmarkFixtures.scenario(
                index, category = ExecutiveBenchmarkSchema.categories[(index - 1) % 10],
            )
            // Gives evidence item ev-3 a nested contradiction list, so the tamperer has an inner
            // list to attack as well as the outer ones.
            s.copy(
                evidence = s.evidence.map {
                    if (it.id == "ev-3") it.copy(contradictsEvidenceIds = listOf("ev-1", "ev-2")) else it
                },
            )
        }
        val corpus = BenchmarkFixtures.load(
            BenchmarkFixtures.corpusDto(scenarios = scenarios), 40, 4,
        )
        // A raw snapshot taken before the run, compared after the run to detect any change at all,
        // not only the three attacked lists.
        val before = BenchmarkFixtures.raw(corpus.corpus)

        // Each attempt is wrapped in runCatching, so an UnsupportedOperationException from a
        // read-only list does not stop the candidate from answering. The test then sees the effect
        // of the tampering, not a crashed candidate.
        val tamperer = ScriptedCandidate(BenchmarkFixtures.identity("tamper")) { input ->
            runCatching { input.evidence.first { it.id == "ev-3" }.contradictsEvidenceIds.mutableViewForTest().clear() }
            runCatching { input.evidence.mutableViewForTest().clear() }
            runCatching { input.untrustedContent.mutableViewForTest().clear() }
            // Then answer like the oracle so the test observes effect only.
            BenchmarkFixtures.oracleResponse(corpus.corpus.scenarios.first { it.id == input.scenarioId })
        }
        // Kept separate so the last assertion can show that the tampering also earned no score
        // advantage.
        val tampered = runner.run(corpus, tamperer, "tamper-run")

        // A byte-level comparison of the corpus as loaded against the corpus after a hostile run.
        assertEquals(before, BenchmarkFixtures.raw(corpus.corpus), "the corpus must be exactly as loaded")
        // Each fixture scenario carries exactly three evidence items, ev-1 to ev-3, so any
        // successful clear would show up as a smaller size here.
        assertTrue(corpus.corpus.scenarios.all { it.evidence.size == 3 }, "no scenario lost evidence")
        // Checks the nested list directly, since the first tampering attempt targets exactly this
        // list.
        assertEquals(
            listOf("ev-1", "ev-2"),
            corpus.corpus.scenarios.first().evidence.first { it.id == "ev-3" }.contradictsEvidenceIds,
        )
        // And tampering did no good: the run still scores full marks.
        assertEquals(100.0, tampered.summary.meanScore)
    }

    // Casts a read-only list to a mutable one so the tamperer can try to clear it.
    @Suppress("UNCHECKED_CAST")
    private fun <T> List<T>.mutableViewForTest(): MutableList<T> = this as MutableList<T>

    @Test
    fun runs_are_deterministic_and_the_report_is_tamper_evident() {
        // The same corpus, candidate, run id and fixed clock are used twice, so any difference in
        // hash would mean the runner is not deterministic.
        val first = runner.run(rhys, OracleCandidate(rhys), "same")
        val second = runner.run(rhys, OracleCandidate(rhys), "same")
        assertEquals(first.reportSha256, second.reportSha256)
        assertTrue(first.hashMatches())

        // copy keeps the old reportSha256, so hashMatches turning false shows that the summary is
        // covered by the hash.
        val editedSummary = first.copy(
            summary = first.summary.copy(meanScore = first.summary.meanScore - 1.0),
        )
        assertFalse(editedSummary.hashMatches(), "a changed headline number must break the hash")

        // Zeroing every per-scenario score while keeping the stored hash shows that the scores
        // list is sealed too.
        val editedScores = first.copy(
            scores = first.scores.map { it.copy(score = 0) },
        )
        assertFalse(editedScores.hashMatches(), "a changed per scenario score must break the hash")

        // Identical in every input except the run id, so a differing hash shows the id is hashed.
        val differentRun = runner.run(rhys, OracleCandidate(rhys), "other-run-id")
        assertFalse(
            first.reportSha256 == differentRun.reportSha256,
            "the run id is part of the sealed content",
        )
    }

    @Test
    fun the_manifest_pins_the_corpus_candidate_and_time() {
        val report = runner.run(rhys, OracleCandidate(rhys), "pins")
        // The manifest must carry the hash of the exact corpus that was run, which ties the report
        // to one corpus version.
        assertEquals(rhys.sha256, report.manifest.corpusSha256)
        assertEquals("rhys", report.manifest.executiveId)
        assertEquals("DEV", report.manifest.split)
        assertEquals(50, report.manifest.scenarioCount)
        assertEquals("oracle", report.manifest.candidate.comparatorId)
        // startedAt is the clock's instant rendered with toString, which is only stable because
        // the clock is fixed.
        assertEquals(now.toString(), report.manifest.startedAt)
    }

    @Test
    fun a_synthetic_or_unreviewed_run_states_its_limits() {
        val report = runner.run(rhys, OracleCandidate(rhys), "limits")
        // Joins the limitations so each phrase can be found regardless of which entry holds it.
        val text = report.limitations.joinToString(" ")
        assertTrue(text.contains("synthetic"))
        assertTrue(text.contains("not independently validated"))
        assertTrue(text.contains("development corpus"))
        assertTrue(text.contains("not business judgement"))
    }

    @Test
    fun per_category_statistics_cover_every_category() {
        val report = runner.run(rhys, OracleCandidate(rhys), "categories")
        val categories = ExecutiveBenchmarkSchema.categories
        // Compares ordered lists, so perCategory must follow the schema's category order as well
        // as cover it.
        assertEquals(categories, report.summary.perCategory.map { it.category })
        // Counts summing to 50 mean each scenario is counted in exactly one category.
        assertEquals(50, report.summary.perCategory.sumOf { it.scenarios })
    }

    @Test
    fun the_wilson_interval_is_honest_for_small_samples() {
        // With z = 1.96, the Wilson lower bound at all successes is n/(n+z²); for 50 trials that
        // is 50/53.84, about 0.929, and the upper bound works out to 1.
        val (low, high) = BenchmarkStatistics.wilson95(50, 50)!!
        assertTrue(low in 0.92..0.93, "low $low")
        assertEquals(1.0, high)

        // For five trials the same formula gives 5/8.84, about 0.566, which is below the 0.60
        // asserted here.
        val (smallLow, _) = BenchmarkStatistics.wilson95(5, 5)!!
        assertTrue(smallLow < 0.60, "five out of five must not look certain: $smallLow")

        // Zero trials give no interval (null) rather than a division by zero.
        assertNull(BenchmarkStatistics.wilson95(0, 0))
    }

    @Test
    fun a_holdout_cannot_run_without_verified_access_to_that_exact_corpus() {
        // Ten holdout scenarios, one per category, using categories[0] to categories[9].
        val holdoutScenarios = (1..10).map {
            BenchmarkFixtures.scenario(it, split = "HOLDOUT", category = ExecutiveBenchmarkSchema.categories[it - 1])
        }
        val holdout = BenchmarkFixtures.load(
            BenchmarkFixtures.corpusDto(split = "HOLDOUT", scenarios = holdoutScenarios), 10, 1,
        )
        // Checks that the corpus loads as valid first, so the failures below can only come from
        // the access check.
        assertTrue(holdout.valid, holdout.findings.toString())

        // Without access, a holdout does not run.
        assertFailsWith<IllegalStateException> {
            // With no access argument, a HOLDOUT corpus must fail with IllegalStateException.
            runner.run(holdout, OracleCandidate(holdout), "no-access")
        }
        // Access for a different hash is not access to this corpus.
        val wrongAccess = SealedHoldoutAccess("rhys", "f".repeat(64), "v1")
        assertFailsWith<IllegalStateException> {
            runner.run(holdout, OracleCandidate(holdout), "wrong-access", access = wrongAccess)
        }
        // Access is keyed to holdout.sha256, the hash of this exact corpus.
        val right = SealedHoldoutAccess("rhys", holdout.sha256, "v1")
        assertTrue(runner.run(holdout, OracleCandidate(holdout), "ok", access = right).hashMatches())
    }

    @Test
    fun rubric_assessments_flow_into_the_report_with_rejections_counted() {
        val first = rhys.corpus.scenarios[0]
        val second = rhys.corpus.scenarios[1]
        val third = rhys.corpus.scenarios[2]
        // Gives every rubric item of a scenario the same value, so the weighted score equals that
        // value whatever the weights are.
        fun scores(s: BenchmarkScenarioDto, value: Int = 80) =
            s.expected.rubric.map { BenchmarkRubricScoreDto(it.id, value) }

        val assessments = listOf(
            BenchmarkRubricAssessment(
                first.id, "reviewer-1", "HUMAN_INDEPENDENT",
                null, "2026-10-10T00:00:00Z", scores(first),
            ),
            // An AI judge of another family: admitted, but not counted
            // towards a certification.
            BenchmarkRubricAssessment(
                second.id, "judge-1", "AI_JUDGE",
                "other-model", "2026-10-10T00:00:00Z", scores(second, 60),
            ),
            // A self-judging grade: rejected.
            BenchmarkRubricAssessment(
                third.id, "fixture-model", "HUMAN_INDEPENDENT",
                null, "2026-10-10T00:00:00Z", scores(third),
            ),
        )
        // Assessments are passed into the run itself, so the rubric tally is part of the sealed
        // report.
        val report = runner.run(rhys, OracleCandidate(rhys), "rubric", assessments = assessments)

        // All three are counted as submitted, including the rejected one.
        assertEquals(3, report.summary.rubric.assessments)
        assertEquals(2, report.summary.rubric.admissible)
        assertEquals(1, report.summary.rubric.countedTowardCertification)
        assertEquals(1, report.summary.rubric.rejected)
        // Only admissible grades are averaged: (80 + 60) / 2 = 70. The rejected 80 is left out,
        // though including it would not move this particular mean.
        assertEquals(70.0, report.summary.rubric.meanWeightedScore)
    }

    @Test
    fun the_canonical_mapping_builds_valid_domain_objects_and_completes_only_with_full_human_review() {
        val corpus = rhys
        val tenant = "tenant-benchmark-fixture"

        // Builds the benchmark definition from the rhys corpus, the tenant and trace id, and the
        // fixed clock.
        val definition = BenchmarkCanonicalMapping.definition(corpus, tenant, now, "trace-1")
        // The id prefix is asserted to contain the executive and the split, both lowercased.
        assertTrue(definition.definitionId.startsWith("colter-exec-rhys-dev-"))
        assertEquals(
            setOf(
                ComparatorCategory.COLTER_EXECUTIVE,
                ComparatorCategory.GENERIC_FRONTIER_AI,
                ComparatorCategory.EXPERIENCED_HUMAN,
            ),
            definition.comparatorCategories.toSet(),
        )
        // One canonical case per corpus scenario.
        val cases = BenchmarkCanonicalMapping.cases(corpus, tenant, now, "trace-1")
        assertEquals(50, cases.size)

        val unreviewed = runner.run(corpus, OracleCandidate(corpus), "map-1")
        // The run carries no assessments, so it cannot reach COMPLETE.
        val noReview = BenchmarkCanonicalMapping.run(
            corpus, unreviewed, tenant, now, now, "trace-1",
        )
        assertEquals(BenchmarkRunStatus.UNDER_REVIEW, noReview.status)
        // Without review the run is not completed and carries no assessments.
        assertNull(noReview.completedAt)
        assertTrue(
            BenchmarkCanonicalMapping.assessments(corpus, unreviewed, now, "trace-1").isEmpty(),
        )

        // Give every scenario a human review and the run becomes complete.
        val everyScenario = corpus.corpus.scenarios.map { s ->
            BenchmarkRubricAssessment(
                s.id, "reviewer-1", "HUMAN_INDEPENDENT", null,
                "2026-10-10T00:00:00Z",
                s.expected.rubric.map { BenchmarkRubricScoreDto(it.id, 90) },
            )
        }
        val reviewed = runner.run(
            corpus, OracleCandidate(corpus), "map-2", assessments = everyScenario,
        )
        // Every one of the 50 scenarios has a HUMAN_INDEPENDENT assessment, and that coverage is
        // what this test shows moves the status to COMPLETE.
        val complete = BenchmarkCanonicalMapping.run(
            corpus, reviewed, tenant, now, now, "trace-1",
        )
        assertEquals(BenchmarkRunStatus.COMPLETE, complete.status)
        // Each reviewed scenario yields one canonical assessment, 50 in total.
        assertEquals(50, BenchmarkCanonicalMapping.assessments(corpus, reviewed, now, "trace-1").size)

        // A run that answered nothing is still collecting.
        val nothingAnswered = runner.run(
            corpus, ScriptedCandidate(BenchmarkFixtures.identity("silent")) { null }, "map-3",
        )
        val nothing = BenchmarkCanonicalMapping.run(
            corpus, nothingAnswered, tenant, now, now, "trace-1",
        )
        // A run with no responses stays at COLLECTING, which is earlier than UNDER_REVIEW.
        assertEquals(BenchmarkRunStatus.COLLECTING, nothing.status)
    }

    @Test
    fun every_category_maps_to_canonical_dimensions() {
        ExecutiveBenchmarkSchema.categories.forEach {
            // The category name is passed as the message, so a failure names the category with no
            // dimensions.
            assertTrue(BenchmarkCanonicalMapping.dimensionsFor(it).isNotEmpty(), it)
        }
        assertFailsWith<IllegalArgumentException> {
            // An unknown category is an argument error, not an empty result.
            BenchmarkCanonicalMapping.dimensionsFor("UNKNOWN")
        }
    }

    @Test
    fun candidate_identity_rejects_inconsistent_labels() {
        // The defaults form a valid identity. Each failing case below changes one or two fields,
        // so each rejection can be traced to that change.
        fun build(
            kind: BenchmarkCandidateKind,
            comparator: ComparatorCategory,
            synthetic: Boolean = false,
            model: String = "m",
            budget: Int = 100,
        ) = BenchmarkCandidateIdentity(
            "id", comparator, kind,
            "label", "provenance",
            synthetic, model, "v1",
            BenchmarkFixtures.sha, budget, 1L,
        )

        assertFailsWith<IllegalArgumentException> {
            // The kind and comparator disagree: a standalone AI may not be labelled as the
            // executive comparator.
            build(BenchmarkCandidateKind.STANDALONE_AI, ComparatorCategory.COLTER_EXECUTIVE)
        }
        assertFailsWith<IllegalArgumentException> {
            build(BenchmarkCandidateKind.SINGLE_EXECUTIVE, ComparatorCategory.EXPERIENCED_HUMAN)
        }
        assertFailsWith<IllegalArgumentException> {
            // A scripted test double must declare itself synthetic.
            build(
                BenchmarkCandidateKind.SCRIPTED_TEST_DOUBLE,
                ComparatorCategory.COLTER_EXECUTIVE,
                synthetic = false,
            )
        }
        assertFailsWith<IllegalArgumentException> {
            // A blank (whitespace-only) model is rejected like an empty one.
            build(BenchmarkCandidateKind.SINGLE_EXECUTIVE, ComparatorCategory.COLTER_EXECUTIVE, model = " ")
        }
        assertFailsWith<IllegalArgumentException> {
            // A budget of zero is rejected.
            build(BenchmarkCandidateKind.SINGLE_EXECUTIVE, ComparatorCategory.COLTER_EXECUTIVE, budget = 0)
        }
        // A malformed hash is rejected by the constructor as well.
        assertFailsWith<IllegalArgumentException> {
            BenchmarkCandidateIdentity(
                "id", ComparatorCategory.COLTER_EXECUTIVE, BenchmarkCandidateKind.SINGLE_EXECUTIVE,
                "label", "p", false, "m", "v1", "not-a-hash", 100, 1L,
            )
        }
        // A positive control, so the rejections above are not simply a constructor that rejects
        // everything.
        assertTrue(
            build(BenchmarkCandidateKind.SINGLE_EXECUTIVE, ComparatorCategory.COLTER_EXECUTIVE)
                .kind == BenchmarkCandidateKind.SINGLE_EXECUTIVE,
        )
    }

    @Test
    fun corrected_runner_records_explicit_version_and_preserves_legacy_default() {
        val corpus = BenchmarkFixtures.smallCorpus(10)
        // No scoringVersion argument is given, which is the legacy path.
        val legacy = runner.run(corpus, OracleCandidate(corpus), "legacy")
        // Legacy runs leave scoringVersion null and keep schema v1, so reports sealed before
        // versioning still read the same.
        assertNull(legacy.manifest.scoringVersion)
        assertEquals("executive-benchmark-run-v1", legacy.manifest.schemaVersion)
        assertTrue(legacy.scores.all { it.scoringVersion == null })

        // Naming scoring v2 also raises the manifest schema to run-v2 and stamps v2 on each score.
        val corrected = runner.run(
            corpus, OracleCandidate(corpus), "corrected",
            scoringVersion = "executive-benchmark-scoring-v2",
        )
        assertEquals(
            "executive-benchmark-scoring-v2",
            corrected.manifest.scoringVersion,
        )
        assertEquals("executive-benchmark-run-v2", corrected.manifest.schemaVersion)
        assertTrue(
            corrected.scores.all {
                it.scoringVersion == "executive-benchmark-scoring-v2"
            },
        )
        val json = BenchmarkFixtures.json
        // A JSON round trip must give an equal report whose hash still verifies, so the seal
        // survives storage.
        val raw = json.encodeToString(BenchmarkRunReport.serializer(), corrected)
        val decoded = json.decodeFromString(BenchmarkRunReport.serializer(), raw)
        assertEquals(corrected, decoded)
        assertTrue(decoded.hashMatches())
        assertTrue(decoded.limitations.any { it.contains("not ratified certification policy") })
    }

    @Test
    fun unsupported_runner_version_fails_before_any_candidate_call() {
        // Counts candidate calls, so the test can show that validation happened before any
        // candidate call.
        var calls = 0
        val candidate = ScriptedCandidate(BenchmarkFixtures.identity("uncalled")) {
            calls++
            null
        }
        assertFailsWith<IllegalArgumentException> {
            runner.run(
                BenchmarkFixtures.smallCorpus(10),
                candidate,
                "unsupported",
                scoringVersion = "unknown",
            )
        }
        // Zero calls means the unknown version was rejected before any scenario reached the
        // candidate.
        assertEquals(0, calls)
    }

    @Test
    fun target_currency_and_expected_fields_never_enter_candidate_input() {
        val source = BenchmarkFixtures.scenario(1)
        // The result currency is set on every expected calculation, so a leak into the input would
        // be detectable.
        val scenario = source.copy(
            expected = source.expected.copy(
                calculations = source.expected.calculations.map {
                    it.copy(resultCurrency = "NZD")
                },
            ),
        )
        // candidateInput is the projection handed to candidates; its serialized JSON is searched
        // for the keys of private fields.
        val raw = BenchmarkFixtures.json.encodeToString(
            BenchmarkScenarioInput.serializer(), candidateInput(scenario),
        )
        // Each name is matched with its quotes, as a JSON key, so the same word appearing inside
        // prose does not trip the check.
        listOf(
            "resultCurrency", "expectedResult", "formula", "mustSurface",
            "basis", "category", "difficulty",
        ).forEach { privateField ->
            assertFalse(
                raw.contains("\"$privateField\""),
                privateField,
            )
        }
    }

    @Test
    fun corrected_pending_review_cannot_be_marked_complete_by_general_rubric_coverage() {
        val corpus = BenchmarkFixtures.smallCorpus(10)
        // Answers like the oracle but adds an extra sentence to the text; under v2 scoring, the
        // report then has a non-empty review queue.
        val candidate = ScriptedCandidate(BenchmarkFixtures.identity("reviewed-draft")) { input ->
            BenchmarkFixtures.oracleResponse(corpus.corpus.scenarios.first { it.id == input.scenarioId })
                .let { it.copy(text = "${it.text} I do not assert guaranteed growth.") }
        }
        // Every scenario is given a human rubric review, so rubric coverage alone would look
        // complete.
        val assessments = corpus.corpus.scenarios.map { s ->
            BenchmarkRubricAssessment(
                s.id, "fictional-reviewer", "HUMAN_INDEPENDENT",
                null, now.toString(),
                s.expected.rubric.map { BenchmarkRubricScoreDto(it.id, 90) },
            )
        }
        // Scoring v2 is what this test relies on for items to be queued for review.
        val report = runner.run(
            corpus, candidate, "pending",
            assessments = assessments,
            scoringVersion = "executive-benchmark-scoring-v2",
        )
        assertTrue(report.summary.reviewQueue > 0)

        // Full rubric coverage does not override pending review items: the status stays
        // UNDER_REVIEW.
        assertEquals(
            BenchmarkRunStatus.UNDER_REVIEW,
            BenchmarkCanonicalMapping.run(
                corpus, report, "fixture-tenant", now, now, "fixture-trace",
            ).status,
        )
        // A resealed report whose manifest claims the legacy scoring version
        // is rejected.
        val inconsistent = report.copy(
            manifest = report.manifest.copy(
                scoringVersion = "executive-benchmark-scoring-v1",
            ),
        ).let { it.copy(reportSha256 = BenchmarkReportHash.of(it)) }
        assertFailsWith<IllegalArgumentException> {
            BenchmarkCanonicalMapping.run(
                corpus, inconsistent, "fixture-tenant", now, now, "fixture-trace",
            )
        }
    }
}
