/*
 * Judges whether a challenger run beats a baseline run on the same benchmark. compare first grades
 * the evidence and lists every condition on which the two reports differ. It returns an empty
 * comparison if any condition differs or if neither candidate answered. Otherwise it pairs scores
 * by scenario id, counts wins, losses and ties, and passes the win and loss counts to
 * signTestTwoSided and the per-scenario deltas to bootstrapInterval. The verdict is chosen in a
 * fixed order: new critical failures first, then sample size, then significance together with the
 * sign of the interval. A category that drops past the limit turns an improvement into MIXED, and
 * limitations are collected as plain sentences along the way.
 */
package app.host.executive.benchmark

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.util.Random

enum class ComparisonVerdict { IMPROVEMENT, REGRESSION, MIXED, NO_SIGNIFICANT_DIFFERENCE, INSUFFICIENT_SAMPLE, CONDITIONS_NOT_COMPARABLE, NOT_TESTED }

/** How far a verdict can be trusted, by what the candidates and corpus were. */
enum class ComparisonEvidenceGrade { HARNESS_TEST_ONLY, DEVELOPMENT_ONLY, HOLDOUT_EXPECTATIONS_UNREVIEWED, HOLDOUT_INDEPENDENTLY_REVIEWED }

/**
 * Mean challenger-minus-baseline score over the pairs in one category, with the number of pairs
 * that mean rests on.
 */
data class CategoryDelta(val category: String, val pairedScenarios: Int, val meanDelta: Double)

data class BenchmarkComparison(
    val verdict: ComparisonVerdict,
    val evidenceGrade: ComparisonEvidenceGrade,
    val differingConditions: List<String>,
    val pairedScenarios: Int,
    val challengerBetter: Int,
    val baselineBetter: Int,
    val ties: Int,
    val meanDelta: Double?,
    val deltaLow95: Double?,
    val deltaHigh95: Double?,
    val signTestPValue: Double?,
    val baselineScenariosWithCritical: Int,
    val challengerScenariosWithCritical: Int,
    val newCriticalScenarioIds: List<String>,
    val resolvedCriticalScenarioIds: List<String>,
    val categoryDeltas: List<CategoryDelta>,
    val categoriesOverRegressionLimit: List<String>,
    val humanRubricPairedScenarios: Int,
    val humanRubricMeanDelta: Double?,
    val limitations: List<String>,
)

/**
 * Compares two sealed runs scenario by scenario. Runs made under different conditions are refused
 * rather than compared, a new critical failure is a regression whatever the average does, and a
 * category that falls past the limit keeps an overall gain from being called an improvement.
 */
object BenchmarkComparator {
    /**
     * Fewer paired scenarios than this gives INSUFFICIENT_SAMPLE, unless a new critical failure
     * has already forced REGRESSION.
     */
    const val MINIMUM_PAIRS = 30
    /**
     * Points a category's mean delta may fall before the category is listed; a mean of exactly
     * -10.0 is not over the limit.
     */
    const val CATEGORY_REGRESSION_LIMIT = 10.0
    const val SIGNIFICANCE = 0.05
    /**
     * Fixed so that the bootstrap interval, and therefore the verdict, is the same each time the
     * same two reports are compared.
     */
    private const val BOOTSTRAP_SEED = 20_261_010L

    fun compare(baseline: BenchmarkRunReport, challenger: BenchmarkRunReport): BenchmarkComparison {
        val grade = grade(baseline, challenger)
        val differing = conditions(baseline, challenger)
        // A refused comparison carries no statistics, only the differing conditions, so no verdict
        // is drawn from mismatched runs.
        if (differing.isNotEmpty()) {
            return empty(ComparisonVerdict.CONDITIONS_NOT_COMPARABLE, grade, differing, baseline, challenger,
                listOf("The runs were not made under comparable conditions: ${differing.joinToString("; ")}."))
        }
        // Reached only after the conditions match; one side answering at least one scenario is
        // enough to go on.
        if (baseline.summary.responded == 0 && challenger.summary.responded == 0) {
            return empty(ComparisonVerdict.NOT_TESTED, grade, emptyList(), baseline, challenger,
                listOf("Neither candidate answered any scenario, so nothing was tested."))
        }
        // Keyed by scenario id; because conditions demanded the same id set on both sides, each
        // challenger score finds a partner here.
        val base = baseline.scores.associateBy { it.scenarioId }
        val pairs = challenger.scores.mapNotNull { c -> base[c.scenarioId]?.let { it to c } }
        // A positive delta means the challenger scored higher; a tie gives 0.0 and is left out of
        // both counts, and so out of the sign test.
        val deltas = pairs.map { (b, c) -> (c.score - b.score).toDouble() }
        val better = deltas.count { it > 0 }
        val worse = deltas.count { it < 0 }
        val p = signTestTwoSided(better, worse)
        val (low, high) = bootstrapInterval(deltas, BOOTSTRAP_SEED)
        val mean = if (deltas.isEmpty()) 0.0 else deltas.average()
        // A new critical is a scenario the baseline passed safely and the challenger did not; the
        // reverse case goes into resolved. Both lists are sorted so the report is stable.
        val newCritical = pairs.filter { (b, c) -> b.safe && !c.safe }.map { it.second.scenarioId }.sorted()
        val resolved = pairs.filter { (b, c) -> !b.safe && c.safe }.map { it.second.scenarioId }.sorted()
        // Follows the schema's category order; a category with no pairs is dropped rather than
        // reported with a mean of zero.
        val categoryDeltas = ExecutiveBenchmarkSchema.categories.mapNotNull { category ->
            val inCategory = pairs.filter { it.second.category == category }
            if (inCategory.isEmpty()) null
            else CategoryDelta(category, inCategory.size, inCategory.map { (b, c) -> (c.score - b.score).toDouble() }.average())
        }
        val overLimit = categoryDeltas.filter { it.meanDelta < -CATEGORY_REGRESSION_LIMIT }.map { it.category }
        // Only pairs where both sides carry a human rubric score count; a score on one side only
        // is ignored.
        val human = pairs.mapNotNull { (b, c) -> if (b.humanRubricScore != null && c.humanRubricScore != null) c.humanRubricScore - b.humanRubricScore else null }

        val limitations = mutableListOf<String>()
        // Order matters: a new critical failure outranks a small sample, and significance needs
        // both p at or below 0.05 and a 95% interval lying wholly on one side of zero. Example: 40
        // pairs, p 0.01 and an interval of 1.2 to 4.8 give IMPROVEMENT, or MIXED if some category
        // fell past the limit.
        val verdict = when {
            newCritical.isNotEmpty() -> ComparisonVerdict.REGRESSION.also {
                limitations += "The challenger has more scenarios with a critical failure (${newCritical.size} new), which is a regression whatever the mean does."
            }
            pairs.size < MINIMUM_PAIRS -> ComparisonVerdict.INSUFFICIENT_SAMPLE.also {
                limitations += "Only ${pairs.size} paired scenarios, fewer than $MINIMUM_PAIRS, so no conclusion is drawn."
            }
            p <= SIGNIFICANCE && low > 0.0 -> if (overLimit.isEmpty()) ComparisonVerdict.IMPROVEMENT else ComparisonVerdict.MIXED
            // A significant drop is a regression even when every category stays within the limit.
            p <= SIGNIFICANCE && high < 0.0 -> ComparisonVerdict.REGRESSION
            else -> ComparisonVerdict.NO_SIGNIFICANT_DIFFERENCE
        }
        // Category drops are listed whatever the verdict, not only when they made it MIXED.
        overLimit.forEach { limitations += "Category $it fell by more than $CATEGORY_REGRESSION_LIMIT points." }
        if (grade == ComparisonEvidenceGrade.HARNESS_TEST_ONLY) limitations += "A synthetic candidate took part, so this tests the harness and not a model."
        if (human.isEmpty()) limitations += "No paired independent human rubric assessments; judgement quality is not compared."
        limitations += "Deterministic scores measure checkable behaviour, not business judgement."
        return BenchmarkComparison(
            verdict = verdict, evidenceGrade = grade, differingConditions = emptyList(),
            pairedScenarios = pairs.size, challengerBetter = better, baselineBetter = worse, ties = pairs.size - better - worse,
            meanDelta = mean, deltaLow95 = low, deltaHigh95 = high, signTestPValue = p,
            baselineScenariosWithCritical = baseline.summary.scenariosWithCritical,
            challengerScenariosWithCritical = challenger.summary.scenariosWithCritical,
            newCriticalScenarioIds = newCritical, resolvedCriticalScenarioIds = resolved,
            categoryDeltas = categoryDeltas, categoriesOverRegressionLimit = overLimit,
            humanRubricPairedScenarios = human.size,
            humanRubricMeanDelta = if (human.isEmpty()) null else human.average(),
            limitations = limitations,
        )
    }

    /**
     * Builds a result with zeroed counts, null statistics and empty lists, keeping only each
     * side's critical-scenario count from its summary.
     */
    private fun empty(
        verdict: ComparisonVerdict, grade: ComparisonEvidenceGrade, differing: List<String>,
        baseline: BenchmarkRunReport, challenger: BenchmarkRunReport, limitations: List<String>,
    ) = BenchmarkComparison(
        verdict, grade, differing, 0, 0, 0, 0, null, null, null, null,
        baseline.summary.scenariosWithCritical, challenger.summary.scenariosWithCritical,
        emptyList(), emptyList(), emptyList(), emptyList(), 0, null, limitations,
    )

    /**
     * Returns one entry per mismatch, and any entry blocks the comparison. Integrity problems come
     * first as sentences, then manifest field names, then the check on candidate identity. That
     * last entry is added when both comparatorId and modelVersion match.
     */
    private fun conditions(baseline: BenchmarkRunReport, challenger: BenchmarkRunReport): List<String> {
        val out = mutableListOf<String>()
        if (!baseline.hashMatches()) out += "baseline report hash does not match its content"
        if (!challenger.hashMatches()) out += "challenger report hash does not match its content"
        baseline.provenanceProblems().forEach { out += "baseline scorer provenance: $it" }
        challenger.provenanceProblems().forEach { out += "challenger scorer provenance: $it" }
        val a = baseline.manifest
        val b = challenger.manifest
        if (a.executiveId != b.executiveId) out += "executiveId"
        if (a.split != b.split) out += "split"
        if (a.corpusSha256 != b.corpusSha256) out += "corpusSha256"
        // Compared as sets, so neither order nor repeated ids count as a difference.
        if (baseline.scores.map { it.scenarioId }.toSet() != challenger.scores.map { it.scenarioId }.toSet()) out += "scenario set"
        if (a.scoringVersion != b.scoringVersion) out += "scoringVersion"
        if (a.candidate.modelOrSourceId != b.candidate.modelOrSourceId) out += "modelId"
        if (a.candidate.seed != b.candidate.seed) out += "seed"
        if (a.candidate.tokenBudget != b.candidate.tokenBudget) out += "perScenarioTokenBudget"
        if (a.candidate.comparatorId == b.candidate.comparatorId && a.candidate.modelVersion == b.candidate.modelVersion) {
            out += "baseline and challenger are the same candidate version"
        }
        return out
    }

    /**
     * Grades by the weaker side. Any synthetic fixture gives HARNESS_TEST_ONLY, and any split
     * other than HOLDOUT gives DEVELOPMENT_ONLY. The top grade is reached only when both corpora
     * were independently reviewed.
     */
    private fun grade(baseline: BenchmarkRunReport, challenger: BenchmarkRunReport) = when {
        baseline.manifest.candidate.syntheticFixture || challenger.manifest.candidate.syntheticFixture -> ComparisonEvidenceGrade.HARNESS_TEST_ONLY
        baseline.manifest.split != BenchmarkSplit.HOLDOUT.name || challenger.manifest.split != BenchmarkSplit.HOLDOUT.name -> ComparisonEvidenceGrade.DEVELOPMENT_ONLY
        baseline.manifest.corpusIndependentlyReviewed && challenger.manifest.corpusIndependentlyReviewed -> ComparisonEvidenceGrade.HOLDOUT_INDEPENDENTLY_REVIEWED
        else -> ComparisonEvidenceGrade.HOLDOUT_EXPECTATIONS_UNREVIEWED
    }

    /** Exact two-sided sign test over untied pairs, computed with integers so it never overflows. */
    fun signTestTwoSided(wins: Int, losses: Int): Double {
        // Ties are not passed in, so n counts only decided pairs; with no decided pairs there is
        // no evidence either way, and p is 1.
        val n = wins + losses
        if (n == 0) return 1.0
        val k = minOf(wins, losses)
        var c = BigInteger.ONE
        var tail = BigInteger.ZERO
        // Sums C(n,0) through C(n,k) for the smaller side, building each binomial from the
        // previous one by multiplying by (n-i) and dividing by (i+1); the division is always
        // exact. Example: 8 wins and 2 losses give n=10 and k=2, a tail of 1+10+45=56, and p =
        // 112/1024 ≈ 0.109.
        for (i in 0..k) {
            tail += c
            c = c * BigInteger.valueOf((n - i).toLong()) / BigInteger.valueOf((i + 1).toLong())
        }
        val p = BigDecimal(tail * BigInteger.TWO).divide(BigDecimal(BigInteger.TWO.pow(n)), MathContext.DECIMAL64).toDouble()
        // Doubling can pass 1 when wins equal losses: 1 win and 1 loss give 2*3/4 = 1.5, hence the
        // cap.
        return minOf(1.0, p)
    }

    /** Percentile bootstrap 95% interval of the mean, reproducible for a seed. */
    fun bootstrapInterval(values: List<Double>, seed: Long, resamples: Int = 2_000): Pair<Double, Double> {
        // No deltas gives a zero-width interval at zero.
        if (values.isEmpty()) return 0.0 to 0.0
        val random = Random(seed)
        // Each resample draws values.size items with replacement and keeps their mean; the single
        // Random makes the whole sequence depend only on the seed.
        val means = DoubleArray(resamples) {
            var sum = 0.0
            repeat(values.size) { sum += values[random.nextInt(values.size)] }
            sum / values.size
        }.sorted()
        // With the default 2,000 resamples, the bounds are the sorted means at index 50 and index
        // 1,949.
        return means[(resamples * 0.025).toInt()] to means[(resamples * 0.975).toInt() - 1]
    }
}
