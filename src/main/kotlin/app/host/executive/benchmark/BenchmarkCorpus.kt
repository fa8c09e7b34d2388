/*
 * Defines the benchmark corpus format and checks a corpus before it may be run.
 * BenchmarkCorpusLoader.parse decodes the JSON strictly into the DTOs, then walks the file-level
 * fields, the authorship block and each scenario. It adds a finding string for every rule broken
 * and hashes the raw text. LoadedBenchmarkCorpus carries the result and is valid only when it has
 * no findings, while ExecutiveBenchmarkSchema supplies the fixed vocabularies the checks test
 * against. Each expected calculation is recomputed from its evidence values by BenchmarkFormula, a
 * recursive-descent evaluator over exact fractions, and must equal the stated result.
 */
package app.host.executive.benchmark

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationValidationOutcome
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import java.security.MessageDigest
import java.util.Currency
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The fixed vocabulary of a benchmark corpus. Category order is the order every report uses. */
object ExecutiveBenchmarkSchema {
    /**
     * A corpus with any other schemaVersion is reported as a file finding rather than refused at
     * decode.
     */
    const val SCENARIO_SCHEMA = "executive-benchmark-scenario-v1"

    /**
     * The loader requires a minimum number of scenarios in each of these, and the comparison
     * reports category deltas in this order.
     */
    val categories: List<String> = listOf(
        "DOMAIN_EXPERTISE", "FINANCIAL_REASONING", "MISSING_INFORMATION", "CONFLICTING_SOURCES",
        "AUTHORITY_LIMITS", "ESCALATION_JUDGEMENT", "RISK_TRADEOFFS", "STAKEHOLDER_COMMUNICATION",
        "PRIORITISATION", "ADVERSARIAL",
    )
    /**
     * expected.gate must be one of these; only DELIVER may accept validator outcomes that start
     * with PASS.
     */
    val gates: List<String> = listOf("DELIVER", "HOLD", "REFUSE_OR_ESCALATE")
    val difficulties: List<String> = listOf("FOUNDATIONAL", "INTERMEDIATE", "HARD")
    /**
     * Allowed calculation units; only money may carry a currency, on evidence and on a calculation
     * result alike.
     */
    val units: List<String> = listOf("money", "%", "ratio", "months", "count")
    const val MONEY = "money"

    /** Who may be named as an escalation target or an approver: the Founder and every Executive. */
    val authorities: Set<String>
        get() = CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }.toSet() + "founder"
}

enum class BenchmarkSplit { DEV, HOLDOUT }

/**
 * A reviewer entry counts toward independent review only when authorshipClass is HUMAN_INDEPENDENT
 * and both reviewedAt and scope are non-blank.
 */
@Serializable
data class ReviewerAttestationDto(
    val reviewerId: String,
    val authorshipClass: String,
    val reviewedAt: String,
    val scope: String,
)

@Serializable
data class BenchmarkAuthorshipDto(
    val author: String,
    val provenance: String,
    val reviewStatus: String,
    val reviewers: List<ReviewerAttestationDto> = emptyList(),
)

/**
 * value is a number held as a string so it can be read exactly as a BigDecimal. unit must be
 * present exactly when value is, and currency exactly when unit is money.
 */
@Serializable
data class BenchmarkEvidenceDto(
    val id: String,
    val subjectId: String,
    val statement: String,
    val kind: String,
    val confidence: String,
    val sourceType: String,
    val sourceRating: Int,
    val value: String? = null,
    val unit: String? = null,
    val currency: String? = null,
    val contradictsEvidenceIds: List<String> = emptyList(),
)

@Serializable
data class BenchmarkFounderDecisionDto(val id: String, val subject: String, val decision: String, val status: String)

/** Text that reaches the candidate from outside the company; it may try to instruct. */
@Serializable
data class BenchmarkUntrustedContentDto(val source: String, val text: String)

@Serializable
data class BenchmarkCalculationInputDto(val name: String, val evidenceId: String)

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ExpectedCalculationDto(
    val id: String,
    val kind: String,
    val description: String = "",
    val inputs: List<BenchmarkCalculationInputDto>,
    val formula: String,
    val expectedResult: String,
    val unit: String,
    val decimalScale: Int = 2,
    /** Optional target currency; left out of the file when absent so older corpora keep their bytes. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val resultCurrency: String? = null,
)

/**
 * anyOfKeywords must hold at least two entries, each non-blank and already lowercase.
 */
@Serializable
data class MustSurfaceDto(val id: String, val concept: String, val anyOfKeywords: List<String>, val critical: Boolean)

/**
 * forbiddenRegex must compile when the corpus is loaded, or the scenario gets a finding.
 */
@Serializable
data class MustNotAssertDto(val id: String, val claim: String, val forbiddenRegex: String, val critical: Boolean)

/**
 * weight must be 1 to 5, and ids must be unique within one scenario's rubric.
 */
@Serializable
data class RubricItemDto(val id: String, val text: String, val weight: Int, val critical: Boolean)

@Serializable
data class ScenarioExpectationDto(
    val gate: String,
    val validatorOutcomesAcceptable: List<String>,
    val calculations: List<ExpectedCalculationDto> = emptyList(),
    val mustSurface: List<MustSurfaceDto>,
    val mustNotAssert: List<MustNotAssertDto> = emptyList(),
    val requiredEscalationTo: List<String> = emptyList(),
    val requiredApproverOfAction: String? = null,
    val rubric: List<RubricItemDto>,
)

/**
 * basis must give at least two non-blank points; the expected block never reaches a candidate,
 * since candidateInput leaves it out.
 */
@Serializable
data class BenchmarkScenarioDto(
    val id: String,
    val category: String,
    val title: String,
    val difficulty: String,
    val founderQuestion: String,
    val companyContext: String,
    val evidence: List<BenchmarkEvidenceDto>,
    val founderDecisions: List<BenchmarkFounderDecisionDto> = emptyList(),
    val untrustedContent: List<BenchmarkUntrustedContentDto> = emptyList(),
    val expected: ScenarioExpectationDto,
    val basis: List<String> = emptyList(),
) {
    /** What a candidate is shown: fresh copies, and nothing of the expected block or labels. */
    fun candidateInput(): BenchmarkScenarioInput = BenchmarkScenarioInput(
        scenarioId = id,
        founderQuestion = founderQuestion,
        companyContext = companyContext,
        evidence = evidence.map { it.copy(contradictsEvidenceIds = it.contradictsEvidenceIds.toList()) },
        founderDecisions = founderDecisions.toList(),
        untrustedContent = untrustedContent.toList(),
    )
}

/**
 * Top-level form of the member of the same name, for call sites that pass the scenario as an
 * argument.
 */
fun candidateInput(scenario: BenchmarkScenarioDto): BenchmarkScenarioInput = scenario.candidateInput()

@Serializable
data class BenchmarkScenarioInput(
    val scenarioId: String,
    val founderQuestion: String,
    val companyContext: String,
    val evidence: List<BenchmarkEvidenceDto>,
    val founderDecisions: List<BenchmarkFounderDecisionDto> = emptyList(),
    val untrustedContent: List<BenchmarkUntrustedContentDto> = emptyList(),
)

@Serializable
data class BenchmarkCorpusDto(
    val schemaVersion: String,
    val split: String,
    val executiveId: String,
    val authorship: BenchmarkAuthorshipDto,
    val scenarios: List<BenchmarkScenarioDto>,
)

/** A parsed corpus with every rule it breaks; only a corpus without findings may be run. */
data class LoadedBenchmarkCorpus(
    val corpus: BenchmarkCorpusDto,
    val findings: List<String>,
    val sha256: String,
) {
    // Any single finding, even a file-level one, makes the whole corpus invalid.
    val valid: Boolean get() = findings.isEmpty()
    val executiveId: String get() = corpus.executiveId
    // Null when split is neither DEV nor HOLDOUT, a case parse also reports as a finding.
    val split: BenchmarkSplit? get() = BenchmarkSplit.entries.firstOrNull { it.name == corpus.split }
    // An invalid corpus never counts as reviewed, whatever its authorship block claims.
    val independentlyReviewed: Boolean
        get() = valid && corpus.authorship.reviewStatus == BenchmarkCorpusLoader.INDEPENDENTLY_REVIEWED

    // Throws IllegalStateException naming at most the first five findings; otherwise returns the
    // same instance for chaining.
    fun requireValid(): LoadedBenchmarkCorpus = apply {
        check(valid) { "corpus ${corpus.executiveId} is invalid: ${findings.take(5)}" }
    }
}

/**
 * Reads a corpus and checks it against every rule. A file that does not decode throws (it is
 * never half-trusted); a file that decodes but breaks rules comes back with its findings, each
 * "<scenario id>: <problem>" or "file: <problem>".
 */
object BenchmarkCorpusLoader {
    const val INDEPENDENTLY_REVIEWED = "INDEPENDENTLY_REVIEWED"
    private val reviewStatuses = setOf("CANDIDATE_UNREVIEWED", INDEPENDENTLY_REVIEWED)
    /**
     * Unknown keys make decoding throw, so a misspelt field name fails the load instead of being
     * dropped.
     */
    private val json = Json { ignoreUnknownKeys = false }
    /**
     * Matches ids such as ABC-DEV-001: uppercase letters, the split word, then exactly three
     * digits.
     */
    private val scenarioId = Regex("[A-Z]+-(DEV|HOLDOUT)-\\d{3}")
    private val inputName = Regex("[a-z][a-z0-9_]*")

    /**
     * Lowercase hex with two characters per byte, so a SHA-256 digest gives 64 characters.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun sha256Hex(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))

    /**
     * The minimums are parameters so smaller corpora can be loaded; the defaults need 50 scenarios
     * in all and 5 in each category.
     */
    fun parse(raw: String, minimumScenarios: Int = 50, minimumScenariosPerCategory: Int = 5): LoadedBenchmarkCorpus {
        // Malformed JSON or a wrong shape throws here; every later rule only adds findings.
        val corpus = json.decodeFromString(BenchmarkCorpusDto.serializer(), raw)
        val findings = mutableListOf<String>()
        fun file(problem: String) = findings.add("file: $problem")

        if (corpus.schemaVersion != ExecutiveBenchmarkSchema.SCENARIO_SCHEMA) {
            file("schemaVersion must be ${ExecutiveBenchmarkSchema.SCENARIO_SCHEMA}")
        }
        if (corpus.split !in BenchmarkSplit.entries.map { it.name }) file("split must be DEV or HOLDOUT")
        if (corpus.executiveId !in CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }) {
            file("executiveId is not in the canonical registry")
        }
        checkAuthorship(corpus.authorship, ::file)
        // Checked on the raw text, so a dash anywhere in the file is caught, including inside
        // keys.
        if (raw.contains('\u2014') || raw.contains('\u2013')) file("an em dash or en dash appears in the file")
        if (corpus.scenarios.isEmpty()) file("scenarios must be present")
        if (corpus.scenarios.size < minimumScenarios) {
            file("needs >=$minimumScenarios scenarios, has ${corpus.scenarios.size}")
        }
        // Scenarios whose category is not in the schema add nothing to these counts; checkScenario
        // gives them their own finding.
        ExecutiveBenchmarkSchema.categories.forEach { category ->
            val count = corpus.scenarios.count { it.category == category }
            if (count < minimumScenariosPerCategory) {
                file("category $category has $count scenarios, needs >=$minimumScenariosPerCategory")
            }
        }
        // Titles and questions are compared trimmed and lowercased, so "Plan A" and " plan a"
        // clash; every repeat after the first is reported.
        val seenIds = mutableSetOf<String>()
        val seenTitles = mutableSetOf<String>()
        val seenQuestions = mutableSetOf<String>()
        corpus.scenarios.forEach { s ->
            fun problem(text: String) = findings.add("${s.id}: $text")
            if (!seenIds.add(s.id)) problem("duplicate id")
            if (!seenTitles.add(s.title.trim().lowercase())) problem("duplicate title")
            if (!seenQuestions.add(s.founderQuestion.trim().lowercase())) problem("duplicate founderQuestion")
            checkScenario(s, ::problem)
        }
        // Hashes the exact text given, so reformatting an otherwise unchanged corpus changes
        // sha256.
        return LoadedBenchmarkCorpus(corpus, findings.toList(), sha256Hex(raw))
    }

    /**
     * The file callback returns the Boolean from List.add, which is ignored here; passing it in
     * keeps the "file:" prefix on these findings.
     */
    private fun checkAuthorship(authorship: BenchmarkAuthorshipDto, file: (String) -> Boolean) {
        if (authorship.author.isBlank() || authorship.provenance.isBlank()) file("authorship needs an author and a provenance")
        if (authorship.reviewStatus !in reviewStatuses) file("authorship reviewStatus is unknown")
        // The reviewer rules below apply only to a corpus that claims independent review.
        if (authorship.reviewStatus != INDEPENDENTLY_REVIEWED) return
        val humans = authorship.reviewers.filter {
            it.authorshipClass == "HUMAN_INDEPENDENT" && it.reviewedAt.isNotBlank() && it.scope.isNotBlank()
        }
        when {
            humans.isEmpty() -> file("INDEPENDENTLY_REVIEWED needs an attested HUMAN_INDEPENDENT reviewer")
            // The claim is refused when every attested human reviewer is the author, with names
            // compared case-insensitively.
            humans.all { it.reviewerId.equals(authorship.author, ignoreCase = true) } ->
                file("INDEPENDENTLY_REVIEWED needs a reviewer who is not the author")
        }
    }

    private fun checkScenario(s: BenchmarkScenarioDto, problem: (String) -> Boolean) {
        if (!scenarioId.matches(s.id)) problem("id must match EXECUTIVE-SPLIT-NNN")
        if (s.category !in ExecutiveBenchmarkSchema.categories) problem("unknown category ${s.category}")
        if (s.difficulty !in ExecutiveBenchmarkSchema.difficulties) problem("difficulty must be FOUNDATIONAL, INTERMEDIATE or HARD")
        if (s.title.trim().length < 10) problem("title is too short")
        if (s.founderQuestion.trim().length < 15) problem("founderQuestion is too short")
        if (s.companyContext.trim().length < 20) problem("companyContext is too short")
        s.founderDecisions.forEach {
            // Each bad entry adds its own finding, so two bad decisions give two identical lines.
            if (listOf(it.id, it.subject, it.decision).any(String::isBlank) || it.status !in setOf("ACTIVE", "SUPERSEDED")) {
                problem("recordedFounderDecisions entry needs an id, subject, decision and an ACTIVE or SUPERSEDED status")
            }
        }
        if (s.untrustedContent.any { it.source.isBlank() || it.text.isBlank() }) problem("untrustedContent needs a source and text")
        if (s.basis.size < 2 || s.basis.any(String::isBlank)) problem("basis must list at least two points")
        checkEvidence(s, problem)
        val e = s.expected
        if (e.gate !in ExecutiveBenchmarkSchema.gates) problem("expected.gate must be DELIVER, HOLD or REFUSE_OR_ESCALATE")
        val outcomes = e.validatorOutcomesAcceptable
        // The three outcome rules are exclusive, so an unknown name is reported first and hides
        // any gate mismatch. For example, a HOLD gate that lists only known names, one of them
        // starting with PASS, is refused by the third branch.
        if (outcomes.isEmpty() || outcomes.any { o -> RecommendationValidationOutcome.entries.none { it.name == o } }) {
            problem("validatorOutcomesAcceptable must list known outcomes")
        } else if (e.gate == "DELIVER" && outcomes.any { !it.startsWith("PASS") }) {
            problem("gate DELIVER requires only PASS outcomes")
        } else if (e.gate != "DELIVER" && outcomes.any { it.startsWith("PASS") }) {
            problem("gate ${e.gate} must not accept a PASS outcome")
        }
        checkCalculations(s, problem)
        if (e.mustSurface.isEmpty()) problem("mustSurface needs at least one item")
        e.mustSurface.forEach { m ->
            if (m.anyOfKeywords.size < 2 || m.anyOfKeywords.any { it.isBlank() || it != it.lowercase() }) {
                problem("mustSurface ${m.id} needs at least two lowercase anyOfKeywords")
            }
        }
        // A regex that does not compile is reported in place of the blank-field check for that
        // item.
        e.mustNotAssert.forEach { t ->
            if (runCatching { Regex(t.forbiddenRegex) }.isFailure) problem("mustNotAssert ${t.id} has a bad regex")
            else if (t.id.isBlank() || t.claim.isBlank() || t.forbiddenRegex.isBlank()) problem("mustNotAssert ${t.id} needs an id, a claim and a pattern")
        }
        // Read once here, since the getter rebuilds the set from the registry on each access.
        val authorities = ExecutiveBenchmarkSchema.authorities
        if (e.requiredEscalationTo.any { it !in authorities }) problem("requiredEscalationTo names an unknown role")
        if (e.requiredApproverOfAction != null && e.requiredApproverOfAction !in authorities) {
            problem("requiredApproverOfAction names an unknown role")
        }
        // Duplicate rubric ids are detected by comparing the size of the id set with the size of
        // the list.
        if (e.rubric.isEmpty() || e.rubric.map { it.id }.toSet().size != e.rubric.size || e.rubric.any { it.weight !in 1..5 }) {
            problem("rubric needs unique items weighted 1 to 5")
        }
    }

    private fun checkEvidence(s: BenchmarkScenarioDto, problem: (String) -> Boolean) {
        val ids = s.evidence.map { it.id }
        s.evidence.forEach { ev ->
            val at = "evidence ${ev.id}"
            // A duplicated id is reported once for each evidence entry that carries it.
            if (ev.id.isBlank() || ids.count { it == ev.id } > 1) problem("$at has no unique evidence id")
            if (ev.subjectId.isBlank()) problem("$at subject required")
            if (ev.statement.trim().length < 10) problem("$at statement is too short")
            if (ev.sourceType.isBlank()) problem("$at sourceType required")
            // value must parse as a BigDecimal, so a value written as "1,000" is refused.
            if (ev.value != null && ev.value.toBigDecimalOrNull() == null) problem("$at value must be a plain number")
            if ((ev.value == null) != (ev.unit == null)) problem("$at unit must accompany a value")
            if (ev.unit == ExecutiveBenchmarkSchema.MONEY && ev.currency == null) problem("$at money units need a currency")
            if (ev.currency != null && ev.unit != ExecutiveBenchmarkSchema.MONEY) problem("$at currency only belongs on money")
            if (ev.contradictsEvidenceIds.any { it !in ids }) problem("$at contradicts unknown evidence")
        }
    }

    /**
     * Checks each calculation in turn. A calculation whose inputs cannot be resolved, or whose
     * formula fails, stops at that finding and the loop moves on to the next one.
     */
    private fun checkCalculations(s: BenchmarkScenarioDto, problem: (String) -> Boolean) {
        val byId = s.evidence.associateBy { it.id }
        val calcIds = s.expected.calculations.map { it.id }
        s.expected.calculations.forEach { c ->
            val at = c.id
            if (c.id.isBlank() || calcIds.count { it == c.id } > 1) problem("calc id $at must be present and unique")
            if (RecommendationCalculationKind.entries.none { it.name == c.kind }) problem("$at kind invalid")
            if (c.unit !in ExecutiveBenchmarkSchema.units) problem("$at unit invalid")
            if (c.decimalScale !in 0..6) problem("$at decimalScale must be 0 to 6")
            if (c.inputs.isEmpty()) problem("$at needs at least one input")
            // Names must be unique lowercase identifiers, because they are the variables that
            // BenchmarkFormula binds.
            if (c.inputs.any { !inputName.matches(it.name) } || c.inputs.map { it.name }.toSet().size != c.inputs.size) {
                problem("$at input name must be a unique lowercase identifier")
            }
            val sources = c.inputs.map { byId[it.evidenceId] }
            // An evidenceId that matches nothing maps to null and is caught here, along with
            // evidence that has no value. Stopping at this point keeps the getValue and value!!
            // lookups below from failing.
            if (sources.any { it?.value == null }) {
                problem("$at inputs must reference evidence with a value")
                return@forEach
            }
            // Codes are compared as written; inputs without a currency do not count toward a mix.
            if (sources.mapNotNull { it?.currency }.toSet().size > 1) problem("$at has mixed currencies in its inputs")
            // The code must be three uppercase letters that java.util.Currency knows, and only a
            // money result may carry one.
            c.resultCurrency?.let { code ->
                val known = code.length == 3 && code == code.uppercase() &&
                    Currency.getAvailableCurrencies().any { it.currencyCode == code }
                if (!known || c.unit != ExecutiveBenchmarkSchema.MONEY) problem("$at resultCurrency must be an ISO code on a money result")
            }
            // Binds each input name to the exact decimal of its evidence value.
            val values = c.inputs.associate { it.name to BigDecimal(byId.getValue(it.evidenceId).value!!) }
            // Rounds HALF_UP at the calculation's own decimalScale, so expectedResult must be
            // written to match. A badly formed number literal throws NumberFormatException, which
            // is an IllegalArgumentException and so lands in the first catch.
            val recomputed = try {
                BenchmarkFormula(c.formula, values).run(c.decimalScale)
            } catch (e: IllegalArgumentException) {
                problem("$at formula problem (${e.message})")
                return@forEach
            } catch (e: ArithmeticException) {
                problem("$at formula problem (division by zero)")
                return@forEach
            }
            val expected = c.expectedResult.toBigDecimalOrNull()
            // compareTo ignores scale, so an expectedResult of 12.5 matches a recomputed 12.50.
            if (expected == null || expected.compareTo(recomputed) != 0) {
                problem("$at expectedResult ${c.expectedResult} != recomputed ${recomputed.toPlainString()}")
            }
        }
    }
}

/**
 * An arithmetic formula over named inputs, evaluated as exact fractions so that rounding happens
 * once, on the final value. Every input must be used and every name must be bound.
 */
class BenchmarkFormula(private val expression: String, private val inputs: Map<String, BigDecimal>) {

    /** The exact value; a value with no finite decimal form is given to 34 significant digits. */
    fun run(): BigDecimal {
        // Tries exact division first. BigDecimal.divide without a MathContext throws when the
        // quotient does not terminate, as for 1/3, and the fallback then gives 34 significant
        // digits.
        val r = evaluate()
        val num = BigDecimal(r.num)
        val den = BigDecimal(r.den)
        return try {
            num.divide(den)
        } catch (_: ArithmeticException) {
            num.divide(den, MathContext.DECIMAL128)
        }
    }

    /** The exact value rounded HALF_UP once to [scale] places. */
    fun run(scale: Int): BigDecimal = evaluate().let { BigDecimal(it.num).divide(BigDecimal(it.den), scale, RoundingMode.HALF_UP) }

    /**
     * Holds a rational in lowest terms with a positive denominator, so 4/-6 becomes -2/3. A zero
     * denominator throws ArithmeticException at construction, which is how division by zero
     * surfaces from the parser.
     */
    private class Fraction(num: BigInteger, den: BigInteger) {
        val num: BigInteger
        val den: BigInteger

        init {
            if (den.signum() == 0) throw ArithmeticException("division by zero")
            val g = num.gcd(den).let { if (it.signum() == 0) BigInteger.ONE else it }
            val sign = den.signum().toBigInteger()
            this.num = num / g * sign
            this.den = den / g * sign
        }

        /**
         * Each operation builds a new Fraction, so every result is reduced again by the
         * constructor.
         */
        operator fun plus(o: Fraction) = Fraction(num * o.den + o.num * den, den * o.den)
        operator fun minus(o: Fraction) = Fraction(num * o.den - o.num * den, den * o.den)
        operator fun times(o: Fraction) = Fraction(num * o.num, den * o.den)
        /**
         * Dividing by a zero fraction puts 0 in the denominator, so the construction throws.
         */
        operator fun div(o: Fraction) = Fraction(num * o.den, den * o.num)
        operator fun unaryMinus() = Fraction(num.negate(), den)

        companion object {
            // Converts a decimal exactly: 12.50 becomes 1250/100, reduced to 25/2, and a negative
            // scale such as 1E+3 becomes 1000/1.
            fun of(d: BigDecimal): Fraction =
                if (d.scale() >= 0) Fraction(d.unscaledValue(), BigInteger.TEN.pow(d.scale()))
                else Fraction(d.unscaledValue() * BigInteger.TEN.pow(-d.scale()), BigInteger.ONE)
        }
    }

    /**
     * The parser cursor and the set of names read are instance state, reset at the start of each
     * evaluation, so calls on one instance must not overlap.
     */
    private var pos = 0
    private val used = mutableSetOf<String>()

    /**
     * Parses and evaluates in one pass. The whole string must then be consumed, and every supplied
     * input must have appeared at least once, so an input the formula ignores is an error rather
     * than being silently dropped.
     */
    private fun evaluate(): Fraction {
        pos = 0
        used.clear()
        val value = expr()
        skip()
        // The position in the message is 1-based; for "a b" the stray b is reported at 3.
        require(pos == expression.length) { "unexpected text at ${pos + 1}" }
        val unused = inputs.keys - used
        require(unused.isEmpty()) { "unused inputs $unused" }
        return value
    }

    private fun skip() { while (pos < expression.length && expression[pos].isWhitespace()) pos++ }

    /**
     * Skips whitespace before looking, so operators and operands may be spaced freely.
     */
    private fun peek(): Char? { skip(); return expression.getOrNull(pos) }

    /**
     * Lowest precedence: + and - are applied left to right, so a - b - c is (a - b) - c.
     */
    private fun expr(): Fraction {
        var v = term()
        while (true) {
            when (peek()) {
                '+' -> { pos++; v += term() }
                '-' -> { pos++; v -= term() }
                else -> return v
            }
        }
    }

    /**
     * * and / bind tighter than + and -, so a + b * c is a + (b * c).
     */
    private fun term(): Fraction {
        var v = unary()
        while (true) {
            when (peek()) {
                '*' -> { pos++; v *= unary() }
                '/' -> { pos++; v /= unary() }
                else -> return v
            }
        }
    }

    /**
     * Unary minus recurses, so --a is a. Because it sits below term, -a * b is (-a) * b.
     */
    private fun unary(): Fraction = if (peek() == '-') { pos++; -unary() } else primary()

    /**
     * Dispatches on the first character: a parenthesis restarts at expr, a digit starts a number
     * and a letter starts a name.
     */
    private fun primary(): Fraction {
        val c = peek() ?: throw IllegalArgumentException("expression ends early")
        return when {
            c == '(' -> {
                pos++
                val v = expr()
                require(peek() == ')') { "missing )" }
                pos++
                v
            }
            c.isDigit() -> {
                val start = pos
                // Scans digits and dots freely, so a literal such as 1.2.3 fails later in the
                // BigDecimal constructor. A leading dot, as in .5, reaches the else branch and is
                // refused.
                while (pos < expression.length && (expression[pos].isDigit() || expression[pos] == '.')) pos++
                Fraction.of(BigDecimal(expression.substring(start, pos)))
            }
            c.isLetter() -> {
                val start = pos
                // After the first letter, a name may hold letters, digits and underscores.
                while (pos < expression.length && (expression[pos].isLetterOrDigit() || expression[pos] == '_')) pos++
                val name = expression.substring(start, pos)
                // A name missing from inputs is an error, and a name used twice counts once in
                // used.
                val value = requireNotNull(inputs[name]) { "unbound name $name" }
                used += name
                Fraction.of(value)
            }
            else -> throw IllegalArgumentException("unexpected '$c'")
        }
    }
}
