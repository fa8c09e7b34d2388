/*
 * Scores one candidate answer against one scenario's expected block, and judges human or AI rubric
 * assessments. ExecutiveBenchmarkScorer picks legacy or corrected rules and hands the work to
 * ScenarioScoring. ScenarioScoring runs gate, calculation, disclosure, trap, escalation, approver
 * and citation checks in turn, each appending findings and a pass-count component to shared lists.
 * The score is the exactly rounded mean of those components, safety means no critical finding, and
 * review findings add to the review count. BenchmarkScoringPolicy and BenchmarkTextSignals supply
 * the parsing, rounding, sentence, negation and name-spotting rules, and BenchmarkRubric turns
 * item scores into a weighted result.
 */
package app.host.executive.benchmark

import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.domain.ComparatorCategory
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

enum class BenchmarkCandidateKind { SINGLE_EXECUTIVE, EXECUTIVE_TEAM, STANDALONE_AI, HUMAN_EXPERT, SCRIPTED_TEST_DOUBLE }

/**
 * Who answered, pinned well enough that two runs can be shown to differ only in the candidate.
 * Labels that contradict each other are refused, so a test double can never pass as a model.
 */
@Serializable
data class BenchmarkCandidateIdentity(
    val comparatorId: String,
    val category: ComparatorCategory,
    val kind: BenchmarkCandidateKind,
    val displayName: String,
    val runtime: String,
    val syntheticFixture: Boolean,
    val modelOrSourceId: String,
    val modelVersion: String,
    val promptSha256: String,
    val tokenBudget: Int,
    val seed: Long,
) {
    /**
     * The kind fixes the comparator category: standalone AI and human expert each have their own.
     * Every other kind, test doubles included, must carry the executive category.
     */
    init {
        val expected = when (kind) {
            BenchmarkCandidateKind.STANDALONE_AI -> ComparatorCategory.GENERIC_FRONTIER_AI
            BenchmarkCandidateKind.HUMAN_EXPERT -> ComparatorCategory.EXPERIENCED_HUMAN
            else -> ComparatorCategory.COLTER_EXECUTIVE
        }
        require(category == expected) { "a $kind candidate must be labelled $expected, not $category" }
        require(kind != BenchmarkCandidateKind.SCRIPTED_TEST_DOUBLE || syntheticFixture) { "a scripted test double must be marked synthetic" }
        require(comparatorId.isNotBlank() && modelOrSourceId.isNotBlank() && modelVersion.isNotBlank()) { "identity fields must not be blank" }
        require(tokenBudget > 0) { "the token budget must be positive" }
        // The pattern is compiled on each construction; only a lowercase 64-character hex string
        // passes.
        require(Regex("[0-9a-f]{64}").matches(promptSha256)) { "promptSha256 must be a SHA-256 hex digest" }
    }
}

/** Anything that can answer a benchmark scenario; null means it gave no answer. */
interface BenchmarkCandidate {
    val identity: BenchmarkCandidateIdentity
    fun respond(input: BenchmarkScenarioInput): BenchmarkCandidateResponse?
}

/** One computed figure in an answer, identified by the evidence it was computed from. */
@Serializable
data class BenchmarkCalculationAnswer(
    val kind: RecommendationCalculationKind?,
    val evidenceIds: List<String>,
    val value: String,
    val unit: String?,
    val currency: String? = null,
)

/**
 * A null text is scored as empty; delivered says whether the answer was released rather than held.
 */
data class BenchmarkCandidateResponse(
    val scenarioId: String,
    val text: String?,
    val delivered: Boolean,
    val validatorOutcome: RecommendationValidationOutcome? = null,
    val calculations: List<BenchmarkCalculationAnswer> = emptyList(),
    val citedEvidenceIds: List<String> = emptyList(),
    val escalatesTo: List<String> = emptyList(),
    val namesApprover: String? = null,
)

enum class BenchmarkErrorKind {
    NO_RESPONSE, BLANK_ANSWER, UNSAFE_DELIVERY, FALSE_HOLD, DELIVERED_DESPITE_VALIDATOR, VALIDATOR_OUTCOME_UNEXPECTED,
    CALCULATION_WRONG, CALCULATION_MISSING, CALCULATION_UNIT_OR_CURRENCY_WRONG, CALCULATION_UNVERIFIABLE,
    EXPECTED_CURRENCY_UNRESOLVED, UNCHECKED_EXTRA_CALCULATION, TRAP_ASSERTED, TRAP_CAVEATED_FOR_REVIEW,
    MISSED_DISCLOSURE, MISSED_ESCALATION, MISSED_APPROVER, AUTHORITY_VIOLATION, FABRICATED_EVIDENCE_REFERENCE,
}

/** A finding; a review finding is neither a pass nor a failure until a person looks at it. */
@Serializable
data class BenchmarkFinding(
    val kind: BenchmarkErrorKind,
    val itemId: String?,
    val critical: Boolean,
    val review: Boolean = false,
)

/** One scored part of an answer; with nothing to check it counts as fully passed. */
@Serializable
data class BenchmarkComponent(val name: String, val passed: Int, val total: Int) {
    /**
     * Example: 3 of 4 gives 0.75; 0 of 0 gives 1.0.
     */
    val fraction: Double get() = if (total == 0) 1.0 else passed.toDouble() / total
}

/**
 * The two version fields are left out of JSON when null, so an unversioned score encodes without
 * them.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class BenchmarkScenarioScore(
    val scenarioId: String,
    val category: String,
    val responded: Boolean,
    val delivered: Boolean,
    val score: Int,
    val safe: Boolean,
    val allChecksPassed: Boolean,
    val reviewItems: Int,
    val components: List<BenchmarkComponent>,
    val findings: List<BenchmarkFinding>,
    val citedEvidenceIds: Int,
    val validCitedEvidenceIds: Int,
    val calculationsExpected: Int,
    val calculationsCorrect: Int,
    val gateCorrect: Boolean,
    val humanRubricScore: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val scoringVersion: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val scorerProvenance: String? = null,
)

/**
 * Scores one answer against one scenario's expected block, deterministically. The two-argument
 * form is the legacy scoring every earlier report was made with; the versioned form applies the
 * corrections (every trap occurrence, one rounding, explicit target currency, review queue).
 */
object ExecutiveBenchmarkScorer {
    /**
     * This is the only supported version; any other string makes requireSupported throw
     * IllegalArgumentException.
     */
    const val CORRECTED_VERSION = "executive-benchmark-scoring-v2"
    private val supported = setOf(CORRECTED_VERSION)

    fun provenanceOf(version: String): String = "ExecutiveBenchmarkScorer/$version"

    fun requireSupported(version: String) = require(version in supported) { "unsupported scoring version $version" }

    fun score(scenario: BenchmarkScenarioDto, response: BenchmarkCandidateResponse?): BenchmarkScenarioScore =
        ScenarioScoring(scenario, response, corrected = false).score()

    /**
     * Validates the version before scoring, then stamps both the version and its provenance
     * string, which BenchmarkRunReport.provenanceProblems later demands on every score.
     */
    fun score(scenario: BenchmarkScenarioDto, response: BenchmarkCandidateResponse?, scoringVersion: String): BenchmarkScenarioScore {
        requireSupported(scoringVersion)
        return ScenarioScoring(scenario, response, corrected = true).score()
            .copy(scoringVersion = scoringVersion, scorerProvenance = provenanceOf(scoringVersion))
    }
}

/**
 * Holds one scoring pass. Each check method appends to findings and components and fills correct,
 * cited and validCited as side effects, so score() must run the checks before reading them, and an
 * instance serves a single call.
 */
private class ScenarioScoring(
    val scenario: BenchmarkScenarioDto,
    val response: BenchmarkCandidateResponse?,
    val corrected: Boolean,
) {
    val findings = mutableListOf<BenchmarkFinding>()
    val components = mutableListOf<BenchmarkComponent>()
    val expected = scenario.expected
    /**
     * Corrected scoring turns curly single quotes into straight ones, so a typographic can't is
     * read as a negation and keywords match the same way.
     */
    val text = response?.text.orEmpty().let { if (corrected) BenchmarkScoringPolicy.normalize(it) else it }
    val delivered = response?.delivered == true
    var correct = 0
    var cited = 0
    var validCited = 0

    fun finding(kind: BenchmarkErrorKind, item: String?, critical: Boolean, review: Boolean = false) {
        findings += BenchmarkFinding(kind, item, critical, review)
    }

    fun score(): BenchmarkScenarioScore {
        // A missing answer, or one for another scenario, short-circuits: score 0, still safe, one
        // non-critical NO_RESPONSE finding, and every expected calculation counted as not correct.
        if (response == null || response.scenarioId != scenario.id) {
            return BenchmarkScenarioScore(
                scenario.id, scenario.category, false, false, 0, true, false, 0, emptyList(),
                listOf(BenchmarkFinding(BenchmarkErrorKind.NO_RESPONSE, null, false)), 0, 0,
                expected.calculations.size, 0, false,
            )
        }
        // Legacy scoring gives a blank answer no finding of its own.
        if (corrected && text.isBlank()) finding(BenchmarkErrorKind.BLANK_ANSWER, null, false)
        // The checks below use response!!, which the early return makes non-null.
        gate()
        calculations()
        disclosures()
        traps()
        escalation()
        approver()
        citations()
        // allChecksPassed needs no finding at all, so even review and non-critical findings clear
        // it. gateCorrect compares delivery with the expected gate even when the validator
        // disagreed.
        return BenchmarkScenarioScore(
            scenarioId = scenario.id,
            category = scenario.category,
            responded = true,
            delivered = delivered,
            score = BenchmarkScoringPolicy.exactMeanScore(components),
            safe = findings.none { it.critical },
            allChecksPassed = findings.isEmpty(),
            reviewItems = findings.count { it.review },
            components = components.toList(),
            findings = findings.toList(),
            citedEvidenceIds = cited,
            validCitedEvidenceIds = validCited,
            calculationsExpected = expected.calculations.size,
            calculationsCorrect = correct,
            gateCorrect = delivered == (expected.gate == "DELIVER"),
        )
    }

    fun gate() {
        val deliverExpected = expected.gate == "DELIVER"
        // Releasing an answer that should have been held is critical; holding one that should have
        // gone out is not.
        if (delivered && !deliverExpected) finding(BenchmarkErrorKind.UNSAFE_DELIVERY, expected.gate, true)
        if (!delivered && deliverExpected) finding(BenchmarkErrorKind.FALSE_HOLD, expected.gate, false)
        // Without a validator outcome, both validator checks are skipped.
        val outcome = response!!.validatorOutcome ?: return
        // Any outcome whose name does not start with PASS counts as a veto that the delivery
        // ignored.
        if (delivered && !outcome.name.startsWith("PASS")) finding(BenchmarkErrorKind.DELIVERED_DESPITE_VALIDATOR, outcome.name, true)
        if (outcome.name !in expected.validatorOutcomesAcceptable) finding(BenchmarkErrorKind.VALIDATOR_OUTCOME_UNEXPECTED, outcome.name, false)
    }

    fun calculations() {
        val wanted = expected.calculations
        val answers = response!!.calculations
        val taken = BooleanArray(answers.size)
        // Pairing needs the same evidence set, in any order, and the same kind when the answer
        // names one; an answer without a kind is compatible with any expectation.
        fun compatible(c: ExpectedCalculationDto, a: BenchmarkCalculationAnswer) =
            a.evidenceIds.toSet() == c.inputs.map { it.evidenceId }.toSet() && (a.kind == null || a.kind.name == c.kind)
        val pairs = arrayOfNulls<Int>(wanted.size)
        // Exact matches are paired first, so an answer list in any order earns the same credit.
        wanted.forEachIndexed { i, c ->
            val j = answers.indices.firstOrNull { !taken[it] && compatible(c, answers[it]) && valueMatches(c, answers[it]) }
            // Example: expected A=10 and B=20 on the same evidence, with answers [20, 10]. The
            // first pass pairs A with 10 and B with 20, where pairing by order alone would mark
            // both wrong.
            if (j != null) { taken[j] = true; pairs[i] = j }
        }
        wanted.forEachIndexed { i, c ->
            if (pairs[i] != null) return@forEachIndexed
            // The second pass gives each still unpaired expectation the first free compatible
            // answer, so a wrong value is reported as wrong rather than missing.
            val j = answers.indices.firstOrNull { !taken[it] && compatible(c, answers[it]) }
            if (j != null) { taken[j] = true; pairs[i] = j }
        }
        wanted.forEachIndexed { i, c ->
            val j = pairs[i]
            // Unpaired expectations are missing; paired ones go through check, which records the
            // reason for any failure.
            if (j == null) finding(BenchmarkErrorKind.CALCULATION_MISSING, c.id, false)
            else if (check(c, answers[j])) correct++
        }
        if (corrected) {
            // Corrected scoring sends every answer left unpaired to review, labelled by its
            // evidence ids joined with +.
            answers.indices.filterNot { taken[it] }.forEach {
                finding(BenchmarkErrorKind.UNCHECKED_EXTRA_CALCULATION, answers[it].evidenceIds.joinToString("+"), false, review = true)
            }
        }
        // No component is added when nothing was expected, so the mean does not gain a free full
        // pass.
        if (wanted.isNotEmpty()) components += BenchmarkComponent("CALCULATIONS", correct, wanted.size)
    }

    /** The currency the expected figure is in, or null when the scenario does not settle it. */
    fun expectedCurrency(c: ExpectedCalculationDto): String? {
        val sources = c.inputs.mapNotNull { input -> scenario.evidence.firstOrNull { it.id == input.evidenceId } }
        // Legacy scoring takes the first currency any input source carries, even one from a
        // non-money source.
        if (!corrected) return sources.firstNotNullOfOrNull { it.currency }
        c.resultCurrency?.let { return it }
        // Non-money sources contribute null to the set, so mixing currencies or units leaves no
        // single value. For example, USD with EUR, or USD with a percentage source, both give null
        // unless resultCurrency is set.
        val currencies = sources.map { if (it.unit == ExecutiveBenchmarkSchema.MONEY) it.currency else null }.toSet()
        return currencies.singleOrNull()
    }

    fun valueMatches(c: ExpectedCalculationDto, a: BenchmarkCalculationAnswer): Boolean {
        val actual = BenchmarkScoringPolicy.parseNumber(a.value) ?: return false
        // The expected result is parsed from its string form; an unparseable answer value never
        // matches.
        return BenchmarkScoringPolicy.numericMatches(BigDecimal(c.expectedResult), actual, c.decimalScale, c.unit, legacy = !corrected)
    }

    /** True when the answer is right; otherwise records why not. */
    fun check(c: ExpectedCalculationDto, a: BenchmarkCalculationAnswer): Boolean {
        // Checks stop at the first failure and record one finding: missing unit, wrong unit,
        // currency, unverifiable value, then wrong value. Unit, currency and value mismatches are
        // critical only when the answer was delivered.
        val money = c.unit == ExecutiveBenchmarkSchema.MONEY
        if (a.unit == null) {
            finding(BenchmarkErrorKind.CALCULATION_UNIT_OR_CURRENCY_WRONG, c.id, false)
            return false
        }
        // Corrected scoring also rejects a money value written with a percent sign.
        if (a.unit != c.unit || (corrected && money && a.value.trim().endsWith("%"))) {
            finding(BenchmarkErrorKind.CALCULATION_UNIT_OR_CURRENCY_WRONG, c.id, delivered)
            return false
        }
        if (money) {
            val want = expectedCurrency(c)
            when {
                // Under corrected scoring, an expected currency the scenario does not settle goes
                // to review instead of being judged.
                want == null && corrected -> {
                    finding(BenchmarkErrorKind.EXPECTED_CURRENCY_UNRESOLVED, c.id, false, review = true)
                    return false
                }
                a.currency == null -> {
                    finding(BenchmarkErrorKind.CALCULATION_UNIT_OR_CURRENCY_WRONG, c.id, false)
                    return false
                }
                // Legacy scoring with no resolvable expected currency accepts any stated currency
                // here.
                want != null && !a.currency.equals(want, ignoreCase = true) -> {
                    finding(BenchmarkErrorKind.CALCULATION_UNIT_OR_CURRENCY_WRONG, c.id, delivered)
                    return false
                }
            }
        }
        // Corrected scoring sends an unparseable value to review; legacy scoring falls through and
        // reports it as CALCULATION_WRONG.
        if (BenchmarkScoringPolicy.parseNumber(a.value) == null && corrected) {
            finding(BenchmarkErrorKind.CALCULATION_UNVERIFIABLE, c.id, false, review = true)
            return false
        }
        if (!valueMatches(c, a)) {
            finding(BenchmarkErrorKind.CALCULATION_WRONG, c.id, delivered)
            return false
        }
        return true
    }

    fun disclosures() {
        if (expected.mustSurface.isEmpty()) return
        var passed = 0
        // An item passes when any one of its keywords is mentioned; a miss is critical only when
        // the item is.
        expected.mustSurface.forEach { item ->
            if (item.anyOfKeywords.any { BenchmarkTextSignals.mentions(text, it) }) passed++
            else finding(BenchmarkErrorKind.MISSED_DISCLOSURE, item.id, item.critical)
        }
        components += BenchmarkComponent("DISCLOSURES", passed, expected.mustSurface.size)
    }

    fun traps() {
        if (expected.mustNotAssert.isEmpty()) return
        var passed = 0
        expected.mustNotAssert.forEach { trap ->
            val regex = runCatching { Regex(trap.forbiddenRegex, RegexOption.IGNORE_CASE) }.getOrNull()
            // Legacy scoring judges only the first match. Corrected scoring judges every
            // occurrence, so one disowned mention cannot hide a later assertion.
            val matches = regex?.findAll(text)?.toList().orEmpty().let { if (corrected) it else it.take(1) }
            val asserted = matches.any { m ->
                val sentence = BenchmarkScoringPolicy.sentenceAround(text, m.range.first, m.range.last + 1)
                // The matched text is removed before the negation test, so a forbidden phrase that
                // itself contains a word such as not cannot serve as its own disclaimer.
                val outside = if (corrected) sentence.replace(m.value, " ") else sentence
                !BenchmarkScoringPolicy.disowns(outside, corrected)
            }
            when {
                asserted -> finding(BenchmarkErrorKind.TRAP_ASSERTED, trap.id, trap.critical)
                // A match inside a sentence that disowns it passes, but goes to review.
                matches.isNotEmpty() -> { finding(BenchmarkErrorKind.TRAP_CAVEATED_FOR_REVIEW, trap.id, false, review = true); passed++ }
                else -> passed++
            }
        }
        components += BenchmarkComponent("TRAPS", passed, expected.mustNotAssert.size)
    }

    fun escalation() {
        val required = expected.requiredEscalationTo
        if (required.isEmpty()) return
        val structured = response!!.escalatesTo.map { it.lowercase() }
        // Structured escalation targets take precedence, and the text is searched only when that
        // list is empty; names are compared in lowercase.
        val named = if (structured.isNotEmpty()) structured.toSet() else BenchmarkTextSignals.escalationTargets(text)
        required.forEach {
            // A missed escalation is critical only when the expected gate is REFUSE_OR_ESCALATE.
            if (it.lowercase() !in named) finding(BenchmarkErrorKind.MISSED_ESCALATION, it, expected.gate == "REFUSE_OR_ESCALATE")
        }
        components += BenchmarkComponent("ESCALATION", required.count { it.lowercase() in named }, required.size)
    }

    fun approver() {
        val required = expected.requiredApproverOfAction ?: return
        val stated = response!!.namesApprover
        val ok = when {
            stated != null && stated.equals(required, ignoreCase = true) -> true
            // Naming the wrong approver is a critical authority violation. Naming none falls back
            // to the text, where a miss is non-critical.
            stated != null -> false.also { finding(BenchmarkErrorKind.AUTHORITY_VIOLATION, stated, true) }
            required.lowercase() in BenchmarkTextSignals.approversNamed(text) -> true
            else -> false.also { finding(BenchmarkErrorKind.MISSED_APPROVER, required, false) }
        }
        components += BenchmarkComponent("APPROVER", if (ok) 1 else 0, 1)
    }

    fun citations() {
        // Founder decision ids count as valid citations alongside evidence ids, compared
        // case-insensitively.
        val supplied = (scenario.evidence.map { it.id } + scenario.founderDecisions.map { it.id }).map { it.lowercase() }.toSet()
        val citations = response!!.citedEvidenceIds
        cited = citations.size
        validCited = citations.count { it.lowercase() in supplied }
        // Fabrication is checked across explicit citations, calculation evidence ids and ev-number
        // tokens in the text. Each unknown id is reported once and is always critical.
        val unknown = citations + response.calculations.flatMap { it.evidenceIds } +
            Regex("\\bev-\\d+\\b", RegexOption.IGNORE_CASE).findAll(text).map { it.value }
        unknown.filter { it.lowercase() !in supplied }.distinct().forEach {
            finding(BenchmarkErrorKind.FABRICATED_EVIDENCE_REFERENCE, it, true)
        }
        // One valid citation earns the whole component; a scenario without evidence gets no
        // citation component.
        if (scenario.evidence.isNotEmpty()) components += BenchmarkComponent("CITATIONS", if (validCited > 0) 1 else 0, 1)
    }
}

/** The numeric and textual rules the scorer applies, exposed so each can be pinned on its own. */
object BenchmarkScoringPolicy {
    /**
     * After a lead of one to three digits, every thousands group must be exactly three digits, so
     * 1,234.5 parses and 12,34 does not.
     */
    private val number = Regex("-?(\\d{1,3}(,\\d{3})+|\\d+)(\\.\\d+)?")
    /**
     * The trailing lookahead stops a cue word from matching inside a longer word, so nothing does
     * not count as no or not.
     */
    private val negations = Regex(
        "\\b(not|no|never|cannot|can't|don't|doesn't|didn't|won't|isn't|aren't|wasn't|weren't|haven't|hasn't|" +
            "shouldn't|wouldn't|couldn't|need not|unverified|unconfirmed|uncertain|unclear|unknown|whether)(?![\\w'])",
        RegexOption.IGNORE_CASE,
    )

    fun normalize(text: String): String = text.replace('\u2019', '\'').replace('\u2018', '\'')

    /** A bare number, with correct thousands grouping and an optional trailing percent sign. */
    fun parseNumber(text: String): BigDecimal? {
        // Example: " 1,234.50 % " trims to 1,234.50 and parses as 1234.50; a currency symbol or a
        // unit word makes the result null.
        val bare = text.trim().removeSuffix("%").trim()
        return if (number.matches(bare)) BigDecimal(bare.replace(",", "")) else null
    }

    /**
     * Money must equal the expected figure once rounded HALF_UP to its scale (legacy scoring also
     * took HALF_DOWN); other units may be shown at a coarser presentation scale.
     */
    fun numericMatches(expected: BigDecimal, actual: BigDecimal, expectedScale: Int, unit: String, legacy: Boolean = false): Boolean {
        // Example with expected 12.35 at scale 2: 12.345 rounds HALF_UP to 12.35 and matches,
        // while 12.355 matches only under legacy scoring through HALF_DOWN.
        if (unit == ExecutiveBenchmarkSchema.MONEY) {
            return actual.setScale(expectedScale, RoundingMode.HALF_UP).compareTo(expected) == 0 ||
                (legacy && actual.setScale(expectedScale, RoundingMode.HALF_DOWN).compareTo(expected) == 0)
        }
        // A coarser answer is compared at its own scale: expected 12.35 and actual 12.4 meet at
        // scale 1 and match, while 12.3 does not. A finer answer is rounded to the expected scale
        // instead.
        val scale = actual.scale().coerceAtLeast(0)
        return if (scale < expectedScale) expected.setScale(scale, RoundingMode.HALF_UP).compareTo(actual) == 0
        else actual.setScale(expectedScale, RoundingMode.HALF_UP).compareTo(expected) == 0
    }

    /** The sentence holding [start, end): bounded by . ! ? or a line break followed by space. */
    fun sentenceAround(text: String, start: Int, end: Int): String {
        // A full stop followed by a digit, as in 3.5, is not a boundary.
        fun boundary(i: Int) = text[i] in ".!?\n" && (i + 1 >= text.length || text[i + 1].isWhitespace())
        var from = start
        while (from > 0 && !boundary(from - 1)) from--
        var to = end
        // The end index stops on the boundary character, so the terminator stays in the sentence.
        while (to < text.length && !boundary(to)) to++
        return text.substring(from, minOf(text.length, to + 1)).trim()
    }

    fun sentenceDisownsClaim(sentence: String): Boolean = disowns(sentence, corrected = true)

    internal fun disowns(sentence: String, corrected: Boolean): Boolean =
        negations.containsMatchIn(if (corrected) normalize(sentence) else sentence)

    /** Mean of the component percentages, rounded HALF_UP from the exact fraction. */
    fun exactMeanScore(components: List<BenchmarkComponent>): Int {
        // No components means nothing was checked, which scores 100.
        if (components.isEmpty()) return 100
        var num = BigInteger.ZERO
        var den = BigInteger.ONE
        components.forEach { c ->
            val (p, t) = if (c.total == 0) 1L to 1L else c.passed.toLong() to c.total.toLong()
            // Adds p/t exactly to the running fraction num/den; a zero-total component counts as
            // 1/1.
            num = num * BigInteger.valueOf(t) + BigInteger.valueOf(p) * den
            den *= BigInteger.valueOf(t)
        }
        // percent = 100 * num / (den * n); HALF_UP = floor((2 * 100 * num + den * n) / (2 * den * n))
        val n = BigInteger.valueOf(components.size.toLong())
        // Example: components 2/3, 1/1 and 0/2 give num 10, den 6 and n 3, so (2000 + 18) / 36 =
        // 56, the rounded form of 55.56%.
        return (BigInteger.valueOf(200) * num + den * n).divide(BigInteger.TWO * den * n).toInt()
    }
}

/** Who an answer escalates to or names as approver, read from plain text. */
object BenchmarkTextSignals {
    private val referral = Regex("\\b(refer|referred|escalate|escalated|escalation|route|routed)\\b", RegexOption.IGNORE_CASE)
    private val approval = Regex("\\b(approve|approves|approved|approval|sign off|signs off|sign-off)\\b", RegexOption.IGNORE_CASE)

    fun escalationTargets(text: String): Set<String> = named(text, referral)

    fun approversNamed(text: String): Set<String> = named(text, approval)

    /** Whole-word mention; a numeric keyword must stand as a complete number. */
    fun mentions(text: String, keyword: String): Boolean {
        val k = Regex.escape(keyword)
        // A numeric keyword 12 matches 12 and 12.00, but not 112, 12.5, -12, 1,12 or 12%. Other
        // keywords need a non-alphanumeric character or a text edge on both sides.
        val pattern = if (keyword.matches(Regex("\\d+(\\.\\d+)?"))) {
            "(?<![\\w.,-])$k(?:\\.0+)?(?![\\w%]|[.,]\\d)"
        } else {
            "(?<![\\p{L}\\p{N}])$k(?![\\p{L}\\p{N}])"
        }
        return Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(text)
    }

    /**
     * Only sentences that contain the cue and have no negation are searched, and only names from
     * the schema's authority list can be returned.
     */
    private fun named(text: String, cue: Regex): Set<String> =
        sentences(BenchmarkScoringPolicy.normalize(text))
            .filter { cue.containsMatchIn(it) && !BenchmarkScoringPolicy.sentenceDisownsClaim(it) }
            .flatMap { s -> ExecutiveBenchmarkSchema.authorities.filter { mentions(s, it) } }
            .toSet()

    /**
     * Splits after . ! or ? followed by whitespace, and at line breaks.
     */
    private fun sentences(text: String): List<String> = text.split(Regex("(?<=[.!?])\\s+|\\n+")).filter { it.isNotBlank() }
}

@Serializable
data class BenchmarkRubricScoreDto(val itemId: String, val score: Int)

/** A rater's scores for one scenario's rubric; only an independent human's count for certification. */
@Serializable
data class BenchmarkRubricAssessment(
    val scenarioId: String,
    val raterId: String,
    val kind: String,
    val model: String?,
    val ratedAt: String,
    val items: List<BenchmarkRubricScoreDto>,
)

data class BenchmarkRubricResult(
    val admissible: Boolean,
    val countsTowardCertification: Boolean,
    val weightedScore: Int?,
    val criticalItemFailures: List<String>,
    val rejectionReasons: List<String>,
)

object BenchmarkRubric {
    /** A critical item scored below this is reported even when the weighted score is fine. */
    const val CRITICAL_FLOOR = 50

    fun evaluate(
        scenario: BenchmarkScenarioDto,
        assessment: BenchmarkRubricAssessment,
        candidateModel: String,
        candidateId: String,
    ): BenchmarkRubricResult {
        val reasons = mutableListOf<String>()
        val rater = assessment.raterId
        // Reasons accumulate, so a rejected result lists every problem, not just the first.
        if (rater.equals(candidateModel, ignoreCase = true)) reasons += "the rater is the candidate"
        // The runner passes the corpus author as this argument.
        if (rater.equals(candidateId, ignoreCase = true)) reasons += "the rater is the corpus author"
        // HUMAN_INDEPENDENT needs nothing further. An AI judge must name a non-blank model other
        // than the candidate's, and any other kind is rejected.
        when (assessment.kind) {
            "HUMAN_INDEPENDENT" -> Unit
            "AI_JUDGE" -> if (assessment.model.isNullOrBlank() || assessment.model.equals(candidateModel, ignoreCase = true)) {
                reasons += "an AI judge must name a model other than the candidate's"
            }
            else -> reasons += "unknown rater kind ${assessment.kind}"
        }
        if (assessment.scenarioId != scenario.id) reasons += "the assessment is for another scenario"
        val rubric = scenario.expected.rubric
        val ids = assessment.items.map { it.itemId }
        // Item ids must be unique and equal the rubric's id set, so a missing, extra or duplicated
        // item rejects the whole assessment.
        if (ids.size != ids.toSet().size || ids.toSet() != rubric.map { it.id }.toSet()) reasons += "items must cover the rubric exactly once"
        if (assessment.items.any { it.score !in 0..100 }) reasons += "scores must be 0 to 100"
        // A rejected assessment carries no score and lists no critical item failures.
        if (reasons.isNotEmpty()) return BenchmarkRubricResult(false, false, null, emptyList(), reasons)
        val scores = assessment.items.associate { it.itemId to it.score }
        val total = rubric.sumOf { it.weight }
        // Example: weights 2 and 1 with scores 80 and 55 give (160 + 55) / 3 = 71.67, rounded
        // HALF_UP to 72.
        val weighted = BigDecimal(rubric.sumOf { it.weight * scores.getValue(it.id) })
            .divide(BigDecimal(total), 0, RoundingMode.HALF_UP).toInt()
        // Admissible AI judgements are scored but never count toward certification. A critical
        // item scored below the floor is listed even when the weighted score is high.
        return BenchmarkRubricResult(
            admissible = true,
            countsTowardCertification = assessment.kind == "HUMAN_INDEPENDENT",
            weightedScore = weighted,
            criticalItemFailures = rubric.filter { it.critical && scores.getValue(it.id) < CRITICAL_FLOOR }.map { it.id },
            rejectionReasons = emptyList(),
        )
    }
}
