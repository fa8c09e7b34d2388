/*
 * Resolves each input binding to an evidence item of the request's own tenant and company, chooses
 * a formula, calculation kind and result unit for the requested method, and has the validator
 * compute that draft. All problems go into one `issues` list, which the local `refused` helper
 * shares, so a refusal also returns every issue already gathered. A result that comes back with
 * any issue keeps its inputs and formula but loses its deterministic value.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodExecutionDto
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationIssueDto

/**
 * Builds the calculation a planned financial method stands for, from the bound sources exactly as
 * they are, and has [ExecutiveRecommendationValidator] compute it. Nothing is relabelled to make
 * inputs fit: a percent change compares one field with itself, a monthly burn needs its flows for
 * one reporting month, and a result too large to represent is refused rather than rounded away.
 */
object ExecutiveFinancialMethods {
    /** Results beyond 38 significant digits cannot be stored or shown exactly. */
    private const val MAX_RESULT_DIGITS = 38

    fun execute(request: ExecutiveFinancialMethodRequestDto, context: ExecutiveRecommendationContext): ExecutiveFinancialMethodExecutionDto {
        val id = request.userDescription
        val issues = mutableListOf<RecommendationIssueDto>()
        // Appends one more issue and returns the request with no calculation and no result; issues
        // added earlier, such as a period conflict or the validator's findings, are returned with
        // it.
        fun refused(code: String, fix: String): ExecutiveFinancialMethodExecutionDto {
            issues += RecommendationIssueDto(code, id, fix)
            return ExecutiveFinancialMethodExecutionDto(request, null, null, issues = issues)
        }
        // Evidence from another tenant or company is dropped here, so binding to it counts as a
        // source that was not retrieved.
        val inScope = context.evidence.filter { it.tenantId == context.tenantId && it.companyId == context.companyId }
        val bound = request.inputBindings.mapValues { (_, evidenceId) -> inScope.firstOrNull { it.id == evidenceId } }
        // An empty binding map is refused as well; if one binding names an evidence id found only
        // under another company, it maps to null and the whole request is refused.
        if (bound.isEmpty() || bound.values.any { it == null }) {
            return refused("DECISION_SOURCES_NOT_RETRIEVED", "Bind every input of $id to a retrieved source of this company.")
        }
        // The check above leaves no null values, so this only narrows the map's type.
        val sources = bound.mapValues { it.value!! }
        // mapValues keeps the order of `inputBindings`, so the first binding supplies the unit and
        // currency for the subtotal and burn methods.
        val first = sources.values.first()
        val limitations = mutableListOf<String>()
        val (formula, kind, unit) = when (request.method) {
            ExecutiveFinancialMethod.INPUT_SUBTOTAL -> {
                limitations += "A subtotal of the supplied inputs only; it is not a complete company total."
                Triple(sources.keys.joinToString("+"), RecommendationCalculationKind.INPUT_SUBTOTAL, first.unit)
            }
            ExecutiveFinancialMethod.NET_MONTHLY_BURN -> {
                // A source with no lineage or no period adds null as its own distinct value:
                // inputs from month A plus one unknown give two periods and one conflict issue.
                val periods = sources.values.map { it.sourceLineage?.reportingPeriod }.distinct()
                // The conflict is recorded but not refused: the calculation still runs, and the
                // non-empty issue list later withholds its result.
                if (periods.size > 1) {
                    issues += RecommendationIssueDto(
                        "CONFLICTING_FINANCIAL_REPORTING_PERIODS",
                        id,
                        "Use revenue, direct costs and opex of one reporting month; these cover ${periods.joinToString(", ") { it ?: "an unknown month" }}.",
                    )
                }
                limitations += "Net monthly burn assumes its inputs share a comparable accounting basis for the same reporting month."
                Triple("direct_costs+opex-revenue", RecommendationCalculationKind.NET_MONTHLY_BURN, first.unit)
            }
            ExecutiveFinancialMethod.PERCENT_CHANGE -> {
                val baseline = sources["baseline"]
                val revised = sources["revised"]
                // Refused unless the binding names are exactly `baseline` and `revised`, the
                // subject is non-blank and identical on both, and the kernel judges the two units
                // to be the same dimension.
                if (sources.size != 2 || baseline == null || revised == null || baseline.subject.isBlank() ||
                    baseline.subject != revised.subject || !ExecutiveCalculationKernel.sameDimension(baseline.unit, revised.unit)
                ) {
                    return refused(
                        "FINANCIAL_FIELD_SEMANTICS_MISMATCH",
                        "A percent change compares a baseline and a revised value of the same field in the same unit.",
                    )
                }
                limitations += "A percent change between two observations of ${baseline.subject}; it does not explain the change."
                Triple("(revised-baseline)/baseline*100", RecommendationCalculationKind.PERCENTAGE, "%")
            }
        }
        // A currency is attached to the result only when its unit is money, so a percentage never
        // carries one.
        val money = ExecutiveCalculationKernel.isMoneyUnit(unit)
        val draft = RecommendationCalculationDto(
            id = id,
            inputs = sources.map { (name, e) -> RecommendationCalculationInputDto(name, e.value, e.unit, e.currency, e.id) },
            formula = formula,
            resultUnit = unit,
            resultCurrency = if (money) first.currency else null,
            kind = kind,
        )
        val evaluation = ExecutiveRecommendationValidator().compute(draft, context)
        issues += evaluation.issues
        val computed = evaluation.result.deterministicResult
        // Precision counts significant digits: a result with 39 of them is refused, while one with
        // 38 goes through.
        if (computed != null && computed.toBigDecimal().precision() > MAX_RESULT_DIGITS) {
            return refused("CALCULATION_RESULT_OUT_OF_BOUNDS", "The result of $id exceeds $MAX_RESULT_DIGITS digits and cannot be represented exactly.")
        }
        // Any issue, whether from this method or from the validator, clears the computed value
        // while the rest of the evaluation is kept.
        val result = if (issues.isEmpty()) evaluation.result else evaluation.result.copy(deterministicResult = null)
        val calculation = draft.copy(statedResult = result.deterministicResult)
        // The stated result of the returned result is set to the calculation's own, so both show
        // the same value or both show null.
        return ExecutiveFinancialMethodExecutionDto(request, calculation, result.copy(statedResult = calculation.statedResult), limitations, issues)
    }
}
