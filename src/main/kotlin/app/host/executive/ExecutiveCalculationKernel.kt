/*
 * Checks a model-proposed calculation against evidence: check parses the formula into a Node tree
 * and matches each input to its evidence record. It converts foreign-currency money through
 * checkRates and, for kinds with a Contract, compares the tree with the canonical formula. Only
 * then does it derive units with dimension and the exact value with evaluate over Q rationals.
 * Each problem is recorded as a code with a corrective action; the value is computed only while no
 * code has been raised, and published only if none is raised afterwards.
 */
package app.host.executive

import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationEvidenceDto
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Instant

/**
 * Recomputes a model-proposed calculation from evidence alone. Arithmetic is exact (rationals), so
 * a result is rounded once, half up, from the true value; units, currencies and the canonical
 * financial formulas are checked before any number is trusted. A refusal carries the codes the
 * validator reports against the calculation.
 */
internal object ExecutiveCalculationKernel {
    /** The checked calculation and the refusal codes with their corrective actions (empty when accepted). */
    class Verdict(val result: RecommendationCalculationResultDto, val codes: List<Pair<String, String>>)

    /** Parse failures end evaluation with INVALID_FORMULA. */
    private class FormulaError : Exception()

    /**
     * Parsed formula tree: Var is an input name, Num one of the allowed literals, Bin a binary
     * operator with its two operands.
     */
    private sealed interface Node
    private data class Var(val name: String) : Node
    private data class Num(val value: BigDecimal) : Node
    private data class Bin(val op: Char, val left: Node, val right: Node) : Node

    /** An exact rational; the denominator is always positive and the fraction reduced. */
    private data class Q(val n: BigInteger, val d: BigInteger) {
        /**
         * Each operation builds through of, so results stay reduced with a positive denominator;
         * div has no zero check of its own, and evaluate tests the divisor before calling it.
         */
        operator fun plus(o: Q) = of(n * o.d + o.n * d, d * o.d)
        operator fun minus(o: Q) = of(n * o.d - o.n * d, d * o.d)
        operator fun times(o: Q) = of(n * o.n, d * o.d)
        operator fun div(o: Q) = of(n * o.d, d * o.n)
        val signum get() = n.signum()
        fun round(scale: Int): BigDecimal = BigDecimal(n).divide(BigDecimal(d), scale, RoundingMode.HALF_UP)

        companion object {
            fun of(n: BigInteger, d: BigInteger): Q {
                // The gcd is zero only when both parts are zero, so one is used instead to avoid
                // dividing by zero; for example of(6, -4) gives g = 2, s = -1 and Q(-3, 2).
                val g = n.gcd(d).let { if (it.signum() == 0) BigInteger.ONE else it }
                val s = if (d.signum() < 0) -BigInteger.ONE else BigInteger.ONE
                return Q(n / g * s, d / g * s)
            }

            // A scale of zero or less is a whole number (1E+2 becomes 100/1); otherwise 12.50
            // becomes 1250/100, reduced to 25/2.
            fun of(v: BigDecimal): Q =
                if (v.scale() <= 0) Q(v.toBigIntegerExact(), BigInteger.ONE)
                else of(v.unscaledValue(), BigInteger.TEN.pow(v.scale()))
        }
    }

    /**
     * Exponents of money, months and counts, plus `pct`: how many times the value is expressed in
     * hundredths. A share becomes a percentage only through the `*100` step, so the literal 100
     * carries pct 1 and dividing by it removes one.
     */
    private data class Dim(val money: Int = 0, val month: Int = 0, val count: Int = 0, val pct: Int = 0) {
        /**
         * plus is used when values multiply and minus when they divide, so money/month divided by
         * months leaves Dim(money = 1, month = -2).
         */
        operator fun plus(o: Dim) = Dim(money + o.money, month + o.month, count + o.count, pct + o.pct)
        operator fun minus(o: Dim) = Dim(money - o.money, month - o.month, count - o.count, pct - o.pct)
    }

    private val BALANCE = Dim(money = 1)
    private val FLOW = Dim(money = 1, month = -1)
    /**
     * Synonyms map to equal Dim values, which is what sameDimension compares; the formula check at
     * the end looks units up here too.
     */
    private val UNITS = mapOf(
        "money" to BALANCE, "currency" to BALANCE,
        "money/month" to FLOW, "currency/month" to FLOW,
        "count" to Dim(count = 1), "ratio" to Dim(), "rate" to Dim(), "%" to Dim(pct = 1), "months" to Dim(month = 1),
    )
    /**
     * Optional minus, digits, optional fraction: no exponent, no leading plus sign and no bare
     * leading dot.
     */
    private val DECIMAL = Regex("-?[0-9]+(\\.[0-9]+)?")
    /**
     * Only 0, 1 and 100 are literals, optionally followed by a dot and zeros such as 100.00.
     */
    private val LITERAL = Regex("(0|1|100)(\\.0+)?")
    /**
     * Reads the whole run of digits, dots and letters, so 2 or 1x is rejected as a token instead
     * of partly parsed.
     */
    private val TOKEN = Regex("[0-9.A-Za-z]+")
    /**
     * Parenthesis nesting beyond this depth is a parse failure.
     */
    private const val MAX_DEPTH = 16

    /** Role -> allowed input units, the canonical formula and the result unit, per financial kind. */
    private class Contract(val formula: String, val roles: Map<String, Set<Dim>>, val result: Dim)

    /**
     * Gross margin accepts either balances or monthly flows, as long as the formula's units still
     * yield a percentage.
     */
    private val money = setOf(BALANCE, FLOW)
    /**
     * Kinds not listed here, such as INPUT_SUBTOTAL, get only the generic formula, evidence and
     * unit checks.
     */
    private val contracts = mapOf(
        RecommendationCalculationKind.GROSS_MARGIN_PERCENT to
            Contract("(revenue-direct_costs)/revenue*100", mapOf("revenue" to money, "direct_costs" to money), Dim(pct = 1)),
        RecommendationCalculationKind.NET_MONTHLY_BURN to
            Contract("direct_costs+opex-revenue", listOf("revenue", "direct_costs", "opex").associateWith { setOf(FLOW) }, FLOW),
        RecommendationCalculationKind.RUNWAY_MONTHS to Contract(
            "cash/(direct_costs+opex-revenue)",
            mapOf("cash" to setOf(BALANCE)) + listOf("revenue", "direct_costs", "opex").associateWith { setOf(FLOW) },
            Dim(month = 1),
        ),
        RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS to Contract(
            "cash/((direct_costs+opex)*multiplier-revenue)",
            mapOf("cash" to setOf(BALANCE), "multiplier" to setOf(Dim())) +
                listOf("revenue", "direct_costs", "opex").associateWith { setOf(FLOW) },
            Dim(month = 1),
        ),
    )

    fun isMoneyUnit(unit: String?) = UNITS[unit]?.money == 1

    fun isKnownUnit(unit: String?) = unit in UNITS

    /** Two known units that measure the same thing (money and currency, ratio and rate, ...). */
    fun sameDimension(a: String?, b: String?) = UNITS[a] != null && UNITS[a] == UNITS[b]

    fun isDecimal(text: String?) = text != null && text.matches(DECIMAL)

    /** ISO 4217 codes only; XXX (no currency) and XTS (testing) name no real money. */
    fun isKnownCurrency(code: String?) = code != null && code.matches(Regex("[A-Z]{3}")) && code != "XXX" && code != "XTS" &&
        runCatching { java.util.Currency.getInstance(code) }.isSuccess

    fun check(
        c: RecommendationCalculationDto,
        evidence: Map<String, RecommendationEvidenceDto>,
        usable: (RecommendationEvidenceDto) -> Boolean,
        now: Instant,
        compareStated: Boolean = true,
        requireStated: Boolean = true,
    ): Verdict {
        // putIfAbsent keeps the first fix given for each code, and the linked map keeps codes in
        // the order they were first raised.
        val codes = linkedMapOf<String, String>()
        fun refuse(code: String, fix: String) {
            codes.putIfAbsent(code, fix)
        }
        val values = mutableMapOf<String, Q>()
        val converted = linkedMapOf<String, String>()
        var conversionCurrency: String? = null
        val byCurrency = linkedMapOf<String, BigDecimal>()

        // A parse failure leaves tree null; the later formula steps are skipped, but the inputs
        // are still checked so every fault is reported together.
        val tree = try {
            parse(c.formula)
        } catch (e: FormulaError) {
            null
        }
        if (tree == null) refuse("INVALID_FORMULA", "Use only input names, + - * / and parentheses, and the numbers 0, 1 and 100.")
        val inputs = c.inputs.associateBy { it.name }
        // associateBy collapses repeated names, so a duplicate name shrinks the map; two inputs
        // citing one evidence id shrink the id set the same way.
        if (inputs.size != c.inputs.size || c.inputs.map { it.evidenceId }.toSet().size != c.inputs.size) {
            refuse("INVALID_CALCULATION_CONTRACT", "Give each input its own name and its own evidence record.")
        }
        if (tree != null) {
            val used = names(tree)
            // Both containment checks together require the formula's names and the declared names
            // to be exactly the same set.
            if (!inputs.keys.containsAll(used) || !used.containsAll(inputs.keys)) {
                refuse("INVALID_FORMULA", "Use every declared input exactly by name and no other name.")
            }
            if (c.kind == RecommendationCalculationKind.INPUT_SUBTOTAL && !isPlainSum(tree, c.inputs.size)) {
                refuse("INVALID_FORMULA", "A subtotal adds each input once and nothing else.")
            }
        }

        // The unit checks and the evidence checks are separate, so one input may collect codes
        // from both; only an input whose evidence matches gets a value.
        for (input in c.inputs) {
            val dim = UNITS[input.unit]
            val source = evidence[input.evidenceId]?.takeIf(usable)
            when {
                dim == null -> refuse("UNSUPPORTED_CALCULATION_INPUT", "Use a supported unit for input ${input.name}.")
                dim.money == 0 && input.currency != null ->
                    refuse("UNSUPPORTED_CALCULATION_INPUT", "Only money inputs carry a currency; ${input.name} does not.")
                dim.money == 1 && !isKnownCurrency(input.currency) ->
                    refuse("UNKNOWN_INPUT_CURRENCY", "State the ISO currency of money input ${input.name}.")
            }
            when {
                source == null -> refuse("CALCULATION_INPUT_NOT_EVIDENCED", "Cite retrieved, in-scope evidence for ${input.name}.")
                input.value == null || source.value == null ->
                    refuse("UNKNOWN_CALCULATION_INPUT", "The value of ${input.name} is unknown; an unknown is never zero.")
                !input.value.matches(DECIMAL) -> refuse("UNSUPPORTED_CALCULATION_INPUT", "Write ${input.name} as a plain decimal.")
                // An unparsable evidence value gives null, which is not 0, so it is refused;
                // numbers compare by value, so 12.50 matches 12.5.
                source.value.toBigDecimalOrNull()?.compareTo(input.value.toBigDecimal()) != 0 ||
                    source.unit != input.unit || source.currency != input.currency ->
                    refuse("CALCULATION_INPUT_NOT_EVIDENCED", "Copy ${input.name} exactly from evidence ${input.evidenceId}.")
                else -> values[input.name] = Q.of(input.value.toBigDecimal())
            }
        }

        val contract = contracts[c.kind]
        if (contract != null) {
            // Tree equality is structural, so the formula must have the canonical shape exactly; a
            // reordered but equivalent formula does not fit. Literals are stripped of trailing
            // zeros, so 100.0 still equals 100.
            val canonical = parse(contract.formula)
            val fits = tree == canonical && inputs.keys == contract.roles.keys &&
                contract.roles.all { (role, allowed) ->
                    val input = inputs.getValue(role)
                    UNITS[input.unit] in allowed && evidence[input.evidenceId]?.subject == role
                } && UNITS[c.resultUnit] == contract.result
            if (!fits) {
                refuse(
                    "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
                    "Use the canonical ${c.kind} formula ${contract.formula} with each role bound to its own evidence.",
                )
            }
        }

        // Money is compared in one currency: the result currency, else the single input currency.
        val moneyInputs = c.inputs.filter { isMoneyUnit(it.unit) && isKnownCurrency(it.currency) && it.name in values }
        // Raw amounts per currency are totalled only for reporting, and appear in the result only
        // when there are two or more currencies.
        moneyInputs.groupBy { it.currency!! }.forEach { (currency, list) ->
            byCurrency[currency] = list.fold(BigDecimal.ZERO) { sum, i -> sum + i.value!!.toBigDecimal() }
        }
        // With two input currencies and no result currency the target is null, so every money
        // input is refused with CURRENCY_CONFLICT.
        val target = c.resultCurrency ?: byCurrency.keys.singleOrNull()
        // Every listed rate is verified even when no conversion needs it, so a bad rate is refused
        // regardless.
        val rates = checkRates(c, evidence, usable, now, ::refuse)
        for (input in moneyInputs.filter { it.currency != target }) {
            val rate = rates[input.currency to target]
            if (target == null || rate == null) {
                refuse("CURRENCY_CONFLICT", "Amounts in different currencies need verified FX evidence; a consolidated total is unavailable.")
            } else {
                // The exact value is scaled by the rate, and converted keeps the decimal product,
                // for example 100 at 1.6 giving 160.0.
                values[input.name] = values.getValue(input.name) * Q.of(rate)
                converted[input.name] = input.value!!.toBigDecimal().multiply(rate).toPlainString()
                conversionCurrency = target
            }
        }
        if (isMoneyUnit(c.resultUnit) && !isKnownCurrency(c.resultCurrency)) {
            refuse("RESULT_CURRENCY_REQUIRED", "A money result states its ISO currency.")
        }

        var rounded: BigDecimal? = null
        // With no codes raised, every unit is known and every input has a value, so the getValue
        // lookups below cannot fail.
        if (codes.isEmpty() && tree != null) {
            val dim = dimension(tree, inputs.mapValues { UNITS.getValue(it.value.unit ?: "") })
            // For gross margin, money minus money is money, divided by money is Dim(), and times
            // 100 is Dim(pct = 1), which matches %.
            if (dim == null || dim != UNITS[c.resultUnit]) {
                refuse("INVALID_FORMULA", "The formula's units must give the declared result unit ${c.resultUnit}.")
            } else if (contract != null && !inDomain(c.kind, values)) {
                refuse("INVALID_FINANCIAL_INPUT_DOMAIN", "Financial inputs must be in their domain (revenue above zero, costs and cash not negative).")
            } else {
                val exact = evaluate(tree, values)
                val runway = c.kind == RecommendationCalculationKind.RUNWAY_MONTHS || c.kind == RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS
                // Runway only exists while the company burns cash; zero or negative burn has no runway.
                val burn = (tree as? Bin)?.takeIf { runway && it.op == '/' }?.let { evaluate(it.right, values) }
                if (runway && (burn == null || burn.signum <= 0)) {
                    refuse("NON_POSITIVE_RUNWAY_BURN", "Runway needs a positive monthly burn; at zero or negative burn it is undefined.")
                }
                // exact is null when any divisor is zero.
                if (exact == null || (runway && exact.signum < 0)) {
                    refuse("UNDEFINED_CALCULATION", "The calculation divides by zero or has no meaningful value for these inputs.")
                } else if (codes.isEmpty()) {
                    // A burn refusal just above blocks rounding even when exact exists.
                    rounded = exact.round(c.scale)
                }
            }
        }
        if (rounded != null) {
            // When compareStated is false no stated result is checked at all; requireStated
            // matters only when it is true.
            val stated = c.statedResult?.takeIf { compareStated }
            when {
                stated == null -> if (requireStated && compareStated) refuse("CALCULATION_RESULT_OMITTED", "State the result the host will check.")
                // compareTo ignores scale: at scale 2, 7/3 rounds to 2.33, and a stated 2.330 is
                // accepted.
                !stated.matches(DECIMAL) || stated.toBigDecimal().compareTo(rounded) != 0 ->
                    refuse("CALCULATION_RESULT_MISMATCH", "The stated result $stated does not equal the recomputed ${rounded.toPlainString()}.")
            }
        }
        // A mismatch raised after rounding still withholds deterministicResult, since it is
        // published only when no code exists.
        return Verdict(
            RecommendationCalculationResultDto(
                calculationId = c.id,
                inputs = c.inputs,
                formula = c.formula,
                statedResult = c.statedResult,
                deterministicResult = rounded?.takeIf { codes.isEmpty() }?.toPlainString(),
                resultUnit = c.resultUnit,
                resultCurrency = c.resultCurrency,
                kind = c.kind,
                originalAmountsByCurrency = if (byCurrency.size > 1) byCurrency.mapValues { it.value.toPlainString() } else emptyMap(),
                convertedInputs = converted,
                conversionCurrency = conversionCurrency,
            ),
            codes.toList(),
        )
    }

    /**
     * A rate is used only when rate evidence with its id is usable, names the pair as
     * `FX:FROM:TO`, holds the same rate and is at most a day old; a pair given twice is ambiguous.
     */
    private fun checkRates(
        c: RecommendationCalculationDto,
        evidence: Map<String, RecommendationEvidenceDto>,
        usable: (RecommendationEvidenceDto) -> Boolean,
        now: Instant,
        refuse: (String, String) -> Unit,
    ): Map<Pair<String?, String>, BigDecimal> {
        // The from side is nullable because lookups use input.currency; grouping by pair exposes a
        // pair listed more than once.
        val rates = mutableMapOf<Pair<String?, String>, BigDecimal>()
        c.fxRates.groupBy { it.from to it.to }.forEach { (pair, list) ->
            val fx = list.singleOrNull()
            if (fx == null) {
                refuse("FX_RATE_AMBIGUOUS", "Give one rate for ${pair.first} to ${pair.second}.")
                return@forEach
            }
            val source = evidence[fx.evidenceId]?.takeIf(usable)
            // A rate must be a plain decimal above zero.
            val rate = fx.rate.takeIf { it.matches(DECIMAL) }?.toBigDecimal()?.takeIf { it.signum() > 0 }
            val verified = source != null && rate != null && source.unit == "rate" &&
                source.subject == "FX:${fx.from}:${fx.to}" && source.value?.toBigDecimalOrNull()?.compareTo(rate) == 0 &&
                now - source.retrievedAt <= 24.hours
            if (verified) rates[pair] = rate!! else refuse("FX_RATE_NOT_VERIFIED", "Cite current FX evidence for ${fx.from} to ${fx.to}.")
        }
        return rates
    }

    private fun inDomain(kind: RecommendationCalculationKind, v: Map<String, Q>): Boolean {
        // A role without a value counts as zero, so it passes; revenue is present for gross margin
        // because the contract fit already required it.
        val nonNegative = listOf("cash", "direct_costs", "opex", "revenue").all { (v[it]?.signum ?: 0) >= 0 }
        return nonNegative && (kind != RecommendationCalculationKind.GROSS_MARGIN_PERCENT || v.getValue("revenue").signum > 0)
    }

    private fun names(node: Node): Set<String> = when (node) {
        is Var -> setOf(node.name)
        is Num -> emptySet()
        is Bin -> names(node.left) + names(node.right)
    }

    /**
     * Every inner node must be + and every leaf a distinct input, one per declared input; for
     * inputs a and b, a+b+a has three leaves and is refused.
     */
    private fun isPlainSum(node: Node, inputs: Int): Boolean {
        val leaves = mutableListOf<Node>()
        fun walk(n: Node): Boolean = when (n) {
            is Bin -> n.op == '+' && walk(n.left) && walk(n.right)
            else -> leaves.add(n)
        }
        return walk(node) && leaves.all { it is Var } && leaves.size == inputs && leaves.toSet().size == inputs
    }

    /**
     * Addition and subtraction need equal dimensions or give null; only the literal 100 carries
     * pct.
     */
    private fun dimension(node: Node, units: Map<String, Dim>): Dim? = when (node) {
        is Var -> units.getValue(node.name)
        is Num -> if (node.value.compareTo(BigDecimal(100)) == 0) Dim(pct = 1) else Dim()
        is Bin -> {
            val l = dimension(node.left, units)
            val r = dimension(node.right, units)
            when {
                l == null || r == null -> null
                node.op == '*' -> l + r
                node.op == '/' -> l - r
                else -> l.takeIf { it == r }
            }
        }
    }

    /** Null when a divisor is exactly zero. */
    private fun evaluate(node: Node, v: Map<String, Q>): Q? = when (node) {
        is Var -> v.getValue(node.name)
        is Num -> Q.of(node.value)
        is Bin -> {
            val l = evaluate(node.left, v)
            val r = evaluate(node.right, v)
            when {
                l == null || r == null -> null
                node.op == '+' -> l + r
                node.op == '-' -> l - r
                node.op == '*' -> l * r
                r.signum == 0 -> null
                else -> l / r
            }
        }
    }

    private fun parse(text: String): Node = Parser(text).run()

    /** Recursive descent over ASCII names, the literals 0/1/100 and + - * / ( ). */
    private class Parser(val text: String) {
        var pos = 0
        var depth = 0

        fun run(): Node {
            val tree = sum()
            // Text left over after a complete expression is a failure.
            if (pos != text.length) throw FormulaError()
            return tree
        }

        fun peek() = text.getOrNull(pos)

        fun sum(): Node {
            var left = product()
            while (peek() == '+' || peek() == '-') {
                val op = text[pos++]
                left = Bin(op, left, product())
            }
            return left
        }

        fun product(): Node {
            var left = primary()
            while (peek() == '*' || peek() == '/') {
                val op = text[pos++]
                left = Bin(op, left, primary())
            }
            return left
        }

        fun primary(): Node {
            // The end of input where an operand is expected is a failure.
            val ch = peek() ?: throw FormulaError()
            return when {
                ch == '(' -> {
                    pos++
                    if (++depth > MAX_DEPTH) throw FormulaError()
                    val inner = sum()
                    if (peek() != ')') throw FormulaError()
                    pos++
                    depth--
                    inner
                }
                // A name starts with a letter or underscore and may continue with digits.
                ch in 'a'..'z' || ch in 'A'..'Z' || ch == '_' -> {
                    val start = pos
                    while (peek()?.let { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' } == true) pos++
                    Var(text.substring(start, pos))
                }
                else -> {
                    val token = TOKEN.matchAt(text, pos)?.value ?: throw FormulaError()
                    if (!LITERAL.matches(token)) throw FormulaError()
                    pos += token.length
                    // Trailing zeros are stripped so that literals compare equal to the canonical
                    // formula's literals.
                    Num(token.toBigDecimal().stripTrailingZeros())
                }
            }
        }
    }
}
