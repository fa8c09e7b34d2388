package app.host.commercial

import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlinx.serialization.Serializable

/** One figure of the baseline: a two-decimal value, or UNKNOWN with the reason it cannot be known. */
@Serializable
data class BaselineFigure(val value: String?, val unknownReason: String? = null) {
    val unknown: Boolean get() = value == null

    /**
     * Only a known figure has a decimal; reading an UNKNOWN one throws IllegalStateException
     * carrying its reason.
     */
    fun decimal(): BigDecimal = BigDecimal(checkNotNull(value) { "UNKNOWN: $unknownReason" })

    companion object {
        // Rounds half up to two places and never uses exponent notation: 2.345 becomes "2.35".
        fun of(amount: BigDecimal) = BaselineFigure(amount.setScale(2, RoundingMode.HALF_UP).toPlainString())
        fun unknown(reason: String) = BaselineFigure(null, reason)
    }
}

/** Actual revenue or spend of a budgeted category in one period against its budget; variance is actual minus budget. */
@Serializable
data class BudgetVariance(val category: String, val period: String, val budget: String, val actual: String, val variance: String?)

@Serializable
data class CalderBaselineAnalysis(
    val tenantId: String,
    val cash: BaselineFigure,
    val monthlyRevenue: BaselineFigure,
    val monthlyDirectCosts: BaselineFigure,
    val monthlyOpex: BaselineFigure,
    val grossMarginPercent: BaselineFigure,
    val netMonthlyBurn: BaselineFigure,
    val runwayMonths: BaselineFigure,
    val scenarioRunwayMonths: BaselineFigure,
    val budgetVariances: List<BudgetVariance>,
    val unknowns: List<String>,
    val traceId: String,
)

/**
 * CALDER's baseline from the tenant's imported rows, computed exactly in decimals: cash is the sum
 * of each cash account's latest balance; revenue, direct costs and operating expenses are monthly
 * averages over the periods with transactions; burn is costs less revenue; runway is cash over
 * burn; the stress scenario raises every cost by [COST_STRESS_PERCENT]. A figure whose inputs are
 * missing is UNKNOWN, never zero, and (when [analyze] may persist) is recorded as an unknown fact.
 */
class CalderBaselineAnalysisService(
    private val imports: FinanceImportService,
    private val facts: CompanyRealityFinanceService,
) {
    /**
     * With an [fxRate] (units of the main currency per unit of the other), rows of a second currency
     * are converted into the currency most rows are in; without one, mixed currencies stay UNKNOWN.
     */
    fun analyze(ctx: TenantContext, persistFacts: Boolean = true, fxRate: BigDecimal? = null): CalderBaselineAnalysis =
        analyzeRows(ctx, converted(imports.rows(ctx), fxRate), persistFacts)

    private fun converted(rows: List<FinanceImportService.StoredRow>, fxRate: BigDecimal?): List<FinanceImportService.StoredRow> {
        val counts = rows.groupingBy { it.currency }.eachCount()
        // With no rate, or with one or three or more currencies, rows pass unchanged and the
        // mixed-currency checks below make the figures UNKNOWN.
        if (fxRate == null || counts.size != 2) return rows
        // The main currency is the one with more rows. A rate of 0.6 turns 100.00 of the other
        // currency into 60.000.
        val main = counts.maxBy { it.value }.key
        return rows.map { if (it.currency == main) it else it.copy(amount = BigDecimal(it.amount).multiply(fxRate).toPlainString(), currency = main) }
    }

    fun analyzeRows(ctx: TenantContext, rows: List<FinanceImportService.StoredRow>, persistFacts: Boolean): CalderBaselineAnalysis {
        val unknowns = mutableListOf<Pair<FinanceDomain, String>>()
        fun unknown(domain: FinanceDomain, reason: String): BaselineFigure {
            unknowns += domain to reason
            return BaselineFigure.unknown(reason)
        }
        val transactions = rows.filter { it.recordType == "TRANSACTION" }
        val balances = rows.filter { it.recordType == "BALANCE" && it.category.lowercase().startsWith("cash") }
        val currencies = rows.map { it.currency }.toSet()

        // Each account contributes only its balance row with the greatest date, and those are
        // summed. A currency mix is reported ahead of missing balances.
        val cash = when {
            currencies.size > 1 -> unknown(FinanceDomain.CASH, "rows in several currencies ${currencies.sorted()}")
            balances.isEmpty() -> unknown(FinanceDomain.CASH, "no cash balance imported")
            else -> BaselineFigure.of(balances.groupBy { it.account }.values.sumOf { acc -> BigDecimal(acc.maxBy { it.date }.amount) })
        }
        val periods = transactions.map { it.period }.toSet()
        // A quarter imported beside months of that quarter counts those months twice, so no
        // monthly figure (and no burn or runway) can be told from the rows.
        val overlap = periods.filter { QUARTER.matches(it) }.filter { quarter -> periods.any { quarterOf(it) == quarter } }
            .takeIf { it.isNotEmpty() }?.let { "rows for ${it.sorted()} overlap monthly rows of the same months" }
        fun monthly(domain: FinanceDomain, name: String, sign: Int): BaselineFigure {
            if (overlap != null) return unknown(domain, overlap)
            if (currencies.size > 1) return unknown(domain, "rows in several currencies ${currencies.sorted()}")
            val matching = transactions.filter { FinanceImportService.domainOf(it.recordType, it.category) == domain }
            if (matching.isEmpty()) return unknown(domain, "no $name transactions imported")
            val total = matching.sumOf { BigDecimal(it.amount) }.multiply(BigDecimal(sign))
            // The divisor counts every transaction period, a quarter as three months, whatever the
            // domain. Revenue 400 over 2024-Q1 and 2024-04 gives 400 / 4 = 100.00. Division keeps
            // ten places before the two-place rounding, so 100 / 3 shows 33.33.
            return BaselineFigure.of(total.divide(BigDecimal(periods.sumOf { if (QUARTER.matches(it)) 3 else 1 }), 10, RoundingMode.HALF_UP))
        }
        val revenue = monthly(FinanceDomain.REVENUE, "revenue", 1)
        val directCosts = monthly(FinanceDomain.DIRECT_COSTS, "direct cost", -1)
        val opex = monthly(FinanceDomain.OPERATING_EXPENSES, "operating expense", -1)

        val known = !revenue.unknown && !directCosts.unknown && !opex.unknown
        val grossMargin = when {
            revenue.unknown || directCosts.unknown -> unknown(FinanceDomain.REVENUE, "gross margin needs revenue and direct costs")
            // Zero revenue would make the division below throw, so the margin goes UNKNOWN
            // instead.
            revenue.decimal().signum() == 0 -> unknown(FinanceDomain.REVENUE, "no revenue to take a margin of")
            else -> BaselineFigure.of(
                (revenue.decimal() - directCosts.decimal()).multiply(BigDecimal(100)).divide(revenue.decimal(), 10, RoundingMode.HALF_UP),
            )
        }
        val burn = if (overlap != null) unknown(FinanceDomain.RUNWAY, overlap)
        else if (known) BaselineFigure.of(directCosts.decimal() + opex.decimal() - revenue.decimal())
        else unknown(FinanceDomain.RUNWAY, "burn needs revenue, direct costs and operating expenses")
        fun runway(monthlyBurn: BigDecimal?): BaselineFigure = when {
            overlap != null -> unknown(FinanceDomain.RUNWAY, overlap)
            cash.unknown || monthlyBurn == null -> unknown(FinanceDomain.RUNWAY, "runway needs cash and burn")
            // A burn of zero or less leaves runway UNKNOWN rather than infinite. Cash 1200 at a
            // burn of 200 gives 6.00; at 440 it gives 2.73.
            monthlyBurn.signum() <= 0 -> unknown(FinanceDomain.RUNWAY, "not burning cash: runway is not limited by burn")
            else -> BaselineFigure.of(cash.decimal().divide(monthlyBurn, 10, RoundingMode.HALF_UP))
        }
        val runway = runway(if (burn.unknown) null else burn.decimal())
        // Dividing by 100 always terminates, so no scale is needed. Costs 400 + 800 at 120% less
        // revenue 1000 give a stressed burn of 440.
        val stressedBurn = if (known) {
            (directCosts.decimal() + opex.decimal()).multiply(BigDecimal(100 + COST_STRESS_PERCENT)).divide(BigDecimal(100)) - revenue.decimal()
        } else null
        val scenarioRunway = runway(stressedBurn)

        // A budget row matches transactions of exactly its category and period. A cost budget of
        // 500 against rows summing -620 gives actual 620 and variance 120.00. With mixed
        // currencies the actual is still shown but the variance is null.
        val variances = rows.filter { it.recordType == "BUDGET" }.map { budget ->
            // Revenue is stored positive and costs negative, so a cost's actual spend is the negated sum.
            val sum = transactions.filter { it.category == budget.category && it.period == budget.period }.sumOf { BigDecimal(it.amount) }
            val actual = if (FinanceImportService.domainOf("TRANSACTION", budget.category) == FinanceDomain.REVENUE) sum else sum.negate()
            BudgetVariance(
                budget.category, budget.period, budget.amount, actual.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                if (currencies.size > 1) null else actual.subtract(BigDecimal(budget.amount)).setScale(2, RoundingMode.HALF_UP).toPlainString(),
            )
        }
        val traceId = "calder-baseline-${UUID.randomUUID()}"
        // Burn, runway and scenario runway can report the same overlap reason under RUNWAY;
        // dropping equal pairs records it once.
        val distinctUnknowns = unknowns.distinct()
        // With persistFacts false nothing is written, so a caller can read the analysis without
        // adding facts.
        if (persistFacts) {
            distinctUnknowns.forEach { (domain, reason) -> facts.registerUnknown(ctx, domain, reason, source = SOURCE, traceId = traceId) }
            // A known runway is kept as the analysis's inference, so an executive can cite it.
            runway.value?.let { facts.registerDerived(ctx, FinanceDomain.RUNWAY, "Runway of $it months at the imported burn", SOURCE, traceId) }
        }
        return CalderBaselineAnalysis(
            ctx.tenantId, cash, revenue, directCosts, opex, grossMargin, burn, runway, scenarioRunway, variances,
            distinctUnknowns.map { it.second }, traceId,
        )
    }

    private companion object {
        /** The stress scenario: every cost 20% higher at the same revenue. */
        const val COST_STRESS_PERCENT = 20

        /** The source the analysis records its facts under; each fact's evidence is the analysis trace. */
        const val SOURCE = "calder-baseline-analysis"
        val QUARTER = Regex("\\d{4}-Q[1-4]")

        /**
         * "2024-05" gives "2024-Q2". Any period not of the form yyyy-MM gives null and so never
         * counts as overlapping.
         */
        fun quarterOf(period: String): String? = Regex("(\\d{4})-(\\d{2})").matchEntire(period)
            ?.let { "${it.groupValues[1]}-Q${(it.groupValues[2].toInt() - 1) / 3 + 1}" }
    }
}
