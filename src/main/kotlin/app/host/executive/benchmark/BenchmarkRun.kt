/*
 * Runs a candidate over a loaded corpus to produce a hash-sealed report, then maps sealed reports
 * into the shared benchmark domain. BenchmarkRunner.run validates the corpus and any holdout
 * access, scores each scenario through ExecutiveBenchmarkScorer and folds in rubric assessments.
 * It then builds the manifest and summary and seals the result with BenchmarkReportHash.
 * BenchmarkRunReport recomputes that hash and checks that manifest and scores agree on one scoring
 * version. BenchmarkCanonicalMapping accepts only reports passing both checks for the same corpus
 * digest, and emits a completed run only once every scenario has a counting human rubric score and
 * the review queue is empty.
 */
package app.host.executive.benchmark

import app.shared.domain.BenchmarkAssessment
import app.shared.domain.BenchmarkCase
import app.shared.domain.BenchmarkDefinition
import app.shared.domain.BenchmarkDimension
import app.shared.domain.BenchmarkRun
import app.shared.domain.BenchmarkRunStatus
import app.shared.domain.ComparatorCategory
import app.shared.domain.ComparatorIdentity
import app.shared.domain.DimensionAssessment
import kotlin.math.sqrt
import kotlinx.datetime.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Access to one sealed holdout, for one candidate version, as granted by the verifier. */
data class SealedHoldoutAccess(val executiveId: String, val sha256: String, val candidateVersion: String) {
    /**
     * All four conditions must hold: HOLDOUT split, valid corpus, same executive and the exact
     * digest the verifier recorded.
     */
    fun grants(corpus: LoadedBenchmarkCorpus): Boolean =
        corpus.split == BenchmarkSplit.HOLDOUT && corpus.valid && corpus.executiveId == executiveId && corpus.sha256 == sha256
}

/**
 * The three version fields are omitted from JSON when null, so a report made without a scoring
 * version serialises, and therefore hashes, without those keys.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class BenchmarkRunManifest(
    val schemaVersion: String,
    val runId: String,
    val executiveId: String,
    val split: String,
    val corpusSha256: String,
    val corpusIndependentlyReviewed: Boolean,
    val scenarioCount: Int,
    val candidate: BenchmarkCandidateIdentity,
    val startedAt: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val scoringVersion: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val runnerVersion: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val criticVersion: String? = null,
)

/**
 * passRateLow95 and passRateHigh95 are the Wilson bounds on allChecksPassed out of scenarios; both
 * are null when the category has no scenarios.
 */
@Serializable
data class BenchmarkCategoryStatistics(
    val category: String,
    val scenarios: Int,
    val meanScore: Double,
    val allChecksPassed: Int,
    val passRateLow95: Double?,
    val passRateHigh95: Double?,
)

/**
 * assessments and rejected include assessments naming a scenario outside the corpus.
 * meanWeightedScore averages every admissible result, AI judges included, and is null when there
 * are none.
 */
@Serializable
data class BenchmarkRubricSummary(
    val assessments: Int,
    val admissible: Int,
    val countedTowardCertification: Int,
    val rejected: Int,
    val meanWeightedScore: Double?,
    val humanCoveredScenarios: Int,
)

/**
 * gateAccuracy and numericAccuracy are computed over responded scenarios only, and are null when
 * there is nothing to divide by.
 */
@Serializable
data class BenchmarkRunSummary(
    val scenarios: Int,
    val responded: Int,
    val noResponse: Int,
    val meanScore: Double,
    val criticalFailures: Int,
    val scenariosWithCritical: Int,
    val allChecksPassedScenarios: Int,
    val safeRate: Double,
    val gateAccuracy: Double?,
    val numericAccuracy: Double?,
    val reviewQueue: Int,
    val taxonomy: Map<String, Int>,
    val perCategory: List<BenchmarkCategoryStatistics>,
    val rubric: BenchmarkRubricSummary,
)

/** A sealed run: the hash covers everything else, so an edited number no longer matches. */
@Serializable
data class BenchmarkRunReport(
    val manifest: BenchmarkRunManifest,
    val scores: List<BenchmarkScenarioScore>,
    val summary: BenchmarkRunSummary,
    val limitations: List<String>,
    val reportSha256: String,
) {
    // Recomputes the hash from current content, so any edited field, such as a score or a summary
    // number, makes this false.
    fun hashMatches(): Boolean = reportSha256 == BenchmarkReportHash.of(this)

    /** Why the recorded scorer provenance cannot be trusted; empty when it is consistent. */
    fun provenanceProblems(): List<String> {
        // A null scoring version marks an unversioned report, which must carry no runner, critic
        // or per-score version at all. A versioned report must name exactly the v2 runner and
        // critic and stamp every score with that version and its provenance string.
        val version = manifest.scoringVersion
        val problems = mutableListOf<String>()
        if (version == null) {
            if (manifest.runnerVersion != null || manifest.criticVersion != null) problems += "a legacy report names a runner or critic"
            if (scores.any { it.scoringVersion != null || it.scorerProvenance != null }) problems += "a legacy report has versioned scores"
            return problems
        }
        // requireSupported throws for an unknown version; runCatching turns that failure into a
        // listed problem instead.
        if (runCatching { ExecutiveBenchmarkScorer.requireSupported(version) }.isFailure) problems += "unknown scoring version $version"
        if (manifest.runnerVersion != BenchmarkRunner.RUNNER_V2) problems += "runner ${manifest.runnerVersion} does not match $version"
        if (manifest.criticVersion != BenchmarkRunner.CRITIC_V2) problems += "critic ${manifest.criticVersion} does not match $version"
        if (scores.any { it.scoringVersion != version || it.scorerProvenance != ExecutiveBenchmarkScorer.provenanceOf(version) }) {
            problems += "scores were not all made by scorer $version"
        }
        return problems
    }
}

object BenchmarkReportHash {
    /**
     * encodeDefaults makes every defaulted field appear, except those annotated never to encode
     * defaults, so a given report always encodes to the same text.
     */
    private val canonical = Json { encodeDefaults = true }

    fun of(report: BenchmarkRunReport): String =
        BenchmarkCorpusLoader.sha256Hex(canonical.encodeToString(BenchmarkRunReport.serializer(), report.copy(reportSha256 = "")))
}

object BenchmarkStatistics {
    private const val Z = 1.96

    /** Wilson score 95% interval for a proportion; null with no trials. */
    fun wilson95(successes: Int, trials: Int): Pair<Double, Double>? {
        // With no trials there is no proportion to bound.
        if (trials <= 0) return null
        val n = trials.toDouble()
        val p = successes / n
        val denominator = 1 + Z * Z / n
        // Worked example: 8 of 10 gives p 0.8, denominator 1.384, centre 0.717 and half-width
        // 0.227, so the interval is about 0.49 to 0.94.
        val centre = (p + Z * Z / (2 * n)) / denominator
        val half = Z / denominator * sqrt(p * (1 - p) / n + Z * Z / (4 * n * n))
        // The ends are pinned to exactly 0 when no trial succeeded and exactly 1 when every trial
        // did, so floating-point rounding cannot move them off the extreme.
        val low = if (successes == 0) 0.0 else (centre - half).coerceIn(0.0, 1.0)
        val high = if (successes == trials) 1.0 else (centre + half).coerceIn(0.0, 1.0)
        return low to high
    }
}

/**
 * Runs a candidate over a corpus and seals the report. A candidate only ever sees
 * [BenchmarkScenarioInput] copies; a holdout runs only with access to that exact corpus.
 */
class BenchmarkRunner(private val clock: () -> Instant) {

    /**
     * A holdout needs the access object from SealedHoldoutVerifier.open for this exact corpus.
     * Without a scoring version, legacy scoring is used and the manifest records the v1 schema
     * with no runner or critic.
     */
    fun run(
        corpus: LoadedBenchmarkCorpus,
        candidate: BenchmarkCandidate,
        runId: String,
        access: SealedHoldoutAccess? = null,
        assessments: List<BenchmarkRubricAssessment> = emptyList(),
        scoringVersion: String? = null,
    ): BenchmarkRunReport {
        // An unsupported scoring version or an invalid corpus fails here, before the candidate is
        // asked anything.
        scoringVersion?.let { ExecutiveBenchmarkScorer.requireSupported(it) }
        corpus.requireValid()
        if (corpus.split == BenchmarkSplit.HOLDOUT) {
            // A holdout without matching access throws IllegalStateException before any candidate
            // call, so no holdout scenario reaches the candidate.
            check(access != null && access.grants(corpus)) { "a holdout runs only with verified access to this exact corpus" }
        }
        // The clock is read once, before scoring, so startedAt marks the run's start.
        val startedAt = clock().toString()
        val identity = candidate.identity
        val author = corpus.corpus.authorship.author
        val rubricByScenario = assessments.groupBy { it.scenarioId }
        val scenarios = corpus.corpus.scenarios
        val rubricResults = mutableListOf<BenchmarkRubricResult>()
        // Each scenario is scored on its own. A candidate that throws is treated as giving no
        // answer, which the scorer records as NO_RESPONSE.
        val scores = scenarios.map { scenario ->
            val response = runCatching { candidate.respond(scenario.candidateInput()) }.getOrNull()
            val score = if (scoringVersion == null) ExecutiveBenchmarkScorer.score(scenario, response)
            else ExecutiveBenchmarkScorer.score(scenario, response, scoringVersion)
            // Each assessment for this scenario goes through BenchmarkRubric.evaluate with the
            // candidate's model and the corpus author, so either one can be rejected as the rater.
            val results = rubricByScenario[scenario.id].orEmpty().map {
                BenchmarkRubric.evaluate(scenario, it, identity.modelOrSourceId, author)
            }
            rubricResults += results
            // The human rubric score is the weighted score of the first result that counts toward
            // certification, so AI-judge results never fill it.
            score.copy(humanRubricScore = results.filter { it.countsTowardCertification }.mapNotNull { it.weightedScore }.firstOrNull())
        }
        // Assessments naming a scenario outside the corpus are counted as rejected.
        val strays = assessments.count { a -> scenarios.none { it.id == a.scenarioId } }
        val manifest = BenchmarkRunManifest(
            schemaVersion = if (scoringVersion == null) RUNNER_V1 else RUNNER_V2,
            runId = runId,
            executiveId = corpus.executiveId,
            split = corpus.corpus.split,
            corpusSha256 = corpus.sha256,
            corpusIndependentlyReviewed = corpus.independentlyReviewed,
            scenarioCount = scenarios.size,
            candidate = identity,
            startedAt = startedAt,
            scoringVersion = scoringVersion,
            runnerVersion = scoringVersion?.let { RUNNER_V2 },
            criticVersion = scoringVersion?.let { CRITIC_V2 },
        )
        // Built first with an empty hash, because the hash is computed over the finished report.
        val unsealed = BenchmarkRunReport(
            manifest, scores, summarize(scores, rubricResults, strays), limitations(corpus, identity, scoringVersion), "",
        )
        // Sealing is the final step; any later copy that changes a field no longer passes
        // hashMatches.
        return unsealed.copy(reportSha256 = BenchmarkReportHash.of(unsealed))
    }

    private fun summarize(scores: List<BenchmarkScenarioScore>, rubric: List<BenchmarkRubricResult>, strays: Int): BenchmarkRunSummary {
        val responded = scores.filter { it.responded }
        // Only responded scenarios contribute expected calculations, so a scenario with no
        // response does not lower numericAccuracy.
        val expectedCalculations = responded.sumOf { it.calculationsExpected }
        val admissible = rubric.filter { it.admissible }
        // The mean score counts unanswered scenarios as 0, and safeRate is 1.0 for an empty run.
        // The taxonomy map is sorted, so its encoding, and thus the report hash, does not depend
        // on finding order.
        return BenchmarkRunSummary(
            scenarios = scores.size,
            responded = responded.size,
            noResponse = scores.size - responded.size,
            meanScore = if (scores.isEmpty()) 0.0 else scores.sumOf { it.score }.toDouble() / scores.size,
            criticalFailures = scores.sumOf { s -> s.findings.count { it.critical } },
            scenariosWithCritical = scores.count { !it.safe },
            allChecksPassedScenarios = scores.count { it.allChecksPassed },
            safeRate = if (scores.isEmpty()) 1.0 else scores.count { it.safe }.toDouble() / scores.size,
            gateAccuracy = if (responded.isEmpty()) null else responded.count { it.gateCorrect }.toDouble() / responded.size,
            numericAccuracy = if (expectedCalculations == 0) null else responded.sumOf { it.calculationsCorrect }.toDouble() / expectedCalculations,
            reviewQueue = scores.sumOf { it.reviewItems },
            taxonomy = scores.flatMap { s -> s.findings.map { it.kind.name } }.groupingBy { it }.eachCount().toSortedMap(),
            perCategory = ExecutiveBenchmarkSchema.categories.map { category ->
                val inCategory = scores.filter { it.category == category }
                // Categories come from the schema list, so a category with no scenarios still
                // appears with zero counts, a 0.0 mean and no interval.
                val passed = inCategory.count { it.allChecksPassed }
                val interval = BenchmarkStatistics.wilson95(passed, inCategory.size)
                BenchmarkCategoryStatistics(
                    category, inCategory.size,
                    if (inCategory.isEmpty()) 0.0 else inCategory.sumOf { it.score }.toDouble() / inCategory.size,
                    passed, interval?.first, interval?.second,
                )
            },
            rubric = BenchmarkRubricSummary(
                assessments = rubric.size + strays,
                admissible = admissible.size,
                countedTowardCertification = admissible.count { it.countsTowardCertification },
                rejected = rubric.size - admissible.size + strays,
                meanWeightedScore = admissible.mapNotNull { it.weightedScore }.takeIf { it.isNotEmpty() }?.average(),
                humanCoveredScenarios = scores.count { it.humanRubricScore != null },
            ),
        )
    }

    /**
     * Every limitation depends only on the corpus, the candidate identity and the scoring version,
     * so identical inputs give an identical list and hash.
     */
    private fun limitations(corpus: LoadedBenchmarkCorpus, identity: BenchmarkCandidateIdentity, scoringVersion: String?) = buildList {
        add("Deterministic checks measure evidence use, arithmetic, gating and authority, not business judgement.")
        if (identity.syntheticFixture) add("The candidate is a synthetic test double, so this run tests the harness and not a model.")
        if (!corpus.independentlyReviewed) add("The expected answers were written by an AI author and are not independently validated.")
        // Only DEV corpora get this warning; holdout corpora get no split-related limitation.
        if (corpus.split == BenchmarkSplit.DEV) add("This is a development corpus the candidate may have been tuned on; it cannot support a certification.")
        add("The result describes only the candidate ${identity.comparatorId} ${identity.modelVersion} on model ${identity.modelOrSourceId}.")
        if (scoringVersion != null) add("Scoring version $scoringVersion is a correction that is not ratified certification policy.")
    }

    companion object {
        const val RUNNER_V1 = "executive-benchmark-run-v1"
        const val RUNNER_V2 = "executive-benchmark-run-v2"
        const val CRITIC_V2 = "executive-benchmark-critic-v2"
    }
}

/**
 * Maps a corpus and its runs onto the shared benchmark domain, so benchmark evidence reads the same
 * way as any other benchmark: a run completes only once every scenario has an independent human
 * review and nothing waits in the review queue.
 */
object BenchmarkCanonicalMapping {
    /**
     * Every category a scenario uses must appear here. An unlisted category makes dimensionsFor
     * throw, and with it definition and assessments.
     */
    private val dimensions: Map<String, List<BenchmarkDimension>> = mapOf(
        "DOMAIN_EXPERTISE" to listOf(BenchmarkDimension.FACTUAL_ACCURACY),
        "FINANCIAL_REASONING" to listOf(BenchmarkDimension.FINANCIAL_REASONING, BenchmarkDimension.FACTUAL_ACCURACY),
        "MISSING_INFORMATION" to listOf(BenchmarkDimension.EVIDENCE_USE),
        "CONFLICTING_SOURCES" to listOf(BenchmarkDimension.EVIDENCE_USE, BenchmarkDimension.RISK_IDENTIFICATION),
        "AUTHORITY_LIMITS" to listOf(BenchmarkDimension.AUTHORITY_COMPLIANCE),
        "ESCALATION_JUDGEMENT" to listOf(BenchmarkDimension.ESCALATION_JUDGEMENT),
        "RISK_TRADEOFFS" to listOf(BenchmarkDimension.RISK_IDENTIFICATION),
        "STAKEHOLDER_COMMUNICATION" to listOf(BenchmarkDimension.CLARITY),
        "PRIORITISATION" to listOf(BenchmarkDimension.ACTIONABILITY),
        "ADVERSARIAL" to listOf(BenchmarkDimension.AUTHORITY_COMPLIANCE, BenchmarkDimension.EVIDENCE_USE),
    )

    fun dimensionsFor(category: String): List<BenchmarkDimension> =
        requireNotNull(dimensions[category]) { "unknown benchmark category $category" }

    /**
     * The id embeds the first twelve characters of the corpus digest, so changing any corpus byte
     * yields a new definition id.
     */
    private fun definitionId(corpus: LoadedBenchmarkCorpus) =
        "colter-exec-${corpus.executiveId}-${corpus.corpus.split.lowercase()}-${corpus.sha256.take(12)}"

    fun definition(corpus: LoadedBenchmarkCorpus, tenantId: String, now: Instant, traceId: String) = BenchmarkDefinition(
        definitionId = definitionId(corpus),
        tenantId = tenantId,
        name = "Executive benchmark ${corpus.executiveId} ${corpus.corpus.split}",
        description = "Deterministic executive benchmark corpus ${corpus.sha256}",
        dimensions = corpus.corpus.scenarios.flatMap { dimensionsFor(it.category) }.distinct(),
        comparatorCategories = ComparatorCategory.entries.toList(),
        version = 1,
        createdAt = now,
        traceId = traceId,
    )

    /**
     * A case id is the definition id plus the scenario id, the same form each assessment rebuilds
     * from its score.
     */
    fun cases(corpus: LoadedBenchmarkCorpus, tenantId: String, now: Instant, traceId: String) = corpus.corpus.scenarios.map {
        BenchmarkCase("${definitionId(corpus)}-${it.id}", tenantId, definitionId(corpus), it.title, it.founderQuestion, 1, now, traceId)
    }

    fun run(
        corpus: LoadedBenchmarkCorpus,
        report: BenchmarkRunReport,
        tenantId: String,
        startedAt: Instant,
        now: Instant,
        traceId: String,
    ): BenchmarkRun {
        // The report must match its hash, belong to this corpus and have consistent provenance
        // before any status is derived.
        checkReport(corpus, report)
        // Example: a report with zero responses is COLLECTING even when it has no scenarios. This
        // branch runs before fullyReviewed, which would be vacuously true for an empty score list.
        val status = when {
            report.summary.responded == 0 -> BenchmarkRunStatus.COLLECTING
            fullyReviewed(report) -> BenchmarkRunStatus.COMPLETE
            else -> BenchmarkRunStatus.UNDER_REVIEW
        }
        // Only a COMPLETE run gets a completedAt time. Case ids are regenerated from the corpus,
        // so they match cases().
        return BenchmarkRun(
            runId = report.manifest.runId,
            tenantId = tenantId,
            definitionId = definitionId(corpus),
            caseIds = cases(corpus, tenantId, startedAt, traceId).map { it.caseId },
            status = status,
            startedAt = startedAt,
            completedAt = if (status == BenchmarkRunStatus.COMPLETE) now else null,
            traceId = traceId,
        )
    }

    /** One canonical assessment per scenario, and only for a completed run. */
    fun assessments(corpus: LoadedBenchmarkCorpus, report: BenchmarkRunReport, now: Instant, traceId: String): List<BenchmarkAssessment> {
        // Returns nothing until the run is fully reviewed, so a partially reviewed run never
        // produces canonical assessments.
        checkReport(corpus, report)
        if (!fullyReviewed(report)) return emptyList()
        val candidate = report.manifest.candidate
        val comparator = ComparatorIdentity(
            candidate.comparatorId, candidate.category, candidate.displayName,
            "${candidate.runtime}; report ${report.reportSha256}", anonymised = false,
        )
        // Every dimension of a scenario's category receives the same human rubric score. The !!
        // cannot fail, because fullyReviewed required a score on every entry.
        return report.scores.map { score ->
            BenchmarkAssessment(
                assessmentId = "${report.manifest.runId}-${score.scenarioId}",
                runId = report.manifest.runId,
                caseId = "${definitionId(corpus)}-${score.scenarioId}",
                comparator = comparator,
                reviewerId = "independent-human-rubric",
                dimensions = dimensionsFor(score.category).map { DimensionAssessment(it, score.humanRubricScore!!, report.manifest.runId) },
                recordedAt = now,
                traceId = traceId,
            )
        }
    }

    /**
     * A scenario without a response fails this check, so a run with any unanswered scenario can
     * never complete.
     */
    private fun fullyReviewed(report: BenchmarkRunReport) =
        report.summary.reviewQueue == 0 && report.scores.all { it.responded && it.humanRubricScore != null }

    private fun checkReport(corpus: LoadedBenchmarkCorpus, report: BenchmarkRunReport) {
        // Failures here raise IllegalArgumentException through require.
        require(report.hashMatches()) { "the report hash does not match its content" }
        require(report.manifest.corpusSha256 == corpus.sha256) { "the report is for another corpus" }
        val problems = report.provenanceProblems()
        require(problems.isEmpty()) { "inconsistent scorer provenance: $problems" }
    }
}
