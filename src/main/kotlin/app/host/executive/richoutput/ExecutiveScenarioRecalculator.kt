/*
 * Turns a what-if request into either a rejection code or a recomputed result with its change. The
 * request is checked by `malformed`, then the baseline is re-established. The request's values
 * replace the named inputs, the rewritten calculation goes back through the same validator, and
 * the difference from the baseline is taken. Every failure returns a `Rejected` code instead of
 * throwing, and the checks run in a fixed order so the first failing one names the outcome.
 */
package app.host.executive.richoutput

import app.host.executive.ExecutiveRecommendationContext
import app.host.executive.ExecutiveRecommendationValidator
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationIssueDto
import app.shared.contracts.http.RecommendationRetrievalStatus
import kotlinx.datetime.Instant

/** A founder's stated replacement for one input of a validated calculation, with the reason. */
data class ScenarioAssumption(val inputName: String, val value: String, val rationale: String)

/** Recalculate `calculation` of the `baseline` receipt with `assumptions`, as of `asOf`. */
data class ScenarioRequest(
    val scenarioId: String,
    val label: String,
    val baseline: ExecutiveRecommendationValidationDto,
    val calculation: RecommendationCalculationDto,
    val assumptions: List<ScenarioAssumption>,
    val asOf: Instant,
)

/**
 * Either a computed what-if or a rejection; `recalculate` returns exactly one of these for each
 * request.
 */
sealed interface ScenarioOutcome {
    /** A what-if the validator computed, with its inputs and results as labelled evidence. */
    data class Computed(
        val request: ScenarioRequest,
        val baselineResult: String,
        val scenarioResult: String,
        val deltaResult: String,
        val scenarioCalculation: RecommendationCalculationResultDto,
        val assumptionEvidence: List<RecommendationEvidenceDto>,
        val resultEvidence: RecommendationEvidenceDto,
        val deltaEvidence: RecommendationEvidenceDto,
    ) : ScenarioOutcome

    /**
     * `code` is a stable reason such as `BASELINE_MISMATCH`; `issues` carries the validator's
     * findings when the validator was the one that failed.
     */
    data class Rejected(val code: String, val issues: List<RecommendationIssueDto> = emptyList()) : ScenarioOutcome
}

/**
 * Recomputes a validated calculation under founder assumptions through the validator's own
 * arithmetic; no result is ever stated by a model. The baseline is re-established rather than
 * trusted: it must permit delivery, hold the calculation unchanged with a claim resting on it, and
 * reproduce its result now. Assumptions stay visible as ASSUMPTION evidence, results as HYPOTHESIS.
 */
class ExecutiveScenarioRecalculator(private val validator: ExecutiveRecommendationValidator = ExecutiveRecommendationValidator()) {
    /**
     * Runs the checks cheapest first: the request's shape, then the baseline's state and clock,
     * then the validator recomputations.
     */
    fun recalculate(request: ScenarioRequest): ScenarioOutcome {
        malformed(request)?.let { return ScenarioOutcome.Rejected(it) }
        val baseline = request.baseline
        val calculation = request.calculation
        if (!baseline.permitsDelivery) return ScenarioOutcome.Rejected("BASELINE_NOT_DELIVERABLE")
        // A scenario dated before the baseline was validated is refused.
        if (request.asOf < baseline.validatedAt) return ScenarioOutcome.Rejected("CLOCK_BEFORE_BASELINE")
        val recorded = baseline.calculations.firstOrNull { it.calculationId == calculation.id }
        // Everything that determines the result must equal the recorded calculation; the stated
        // result is not compared.
        if (recorded == null || recorded.inputs != calculation.inputs || recorded.formula != calculation.formula || recorded.kind != calculation.kind ||
            recorded.resultUnit != calculation.resultUnit || recorded.resultCurrency != calculation.resultCurrency
        ) {
            return ScenarioOutcome.Rejected("BASELINE_MISMATCH")
        }
        // The claim's id becomes the subject of the result evidence, and that id plus `.delta`
        // becomes the subject of the change evidence.
        val claim = baseline.claims.firstOrNull { it.calculationId == calculation.id } ?: return ScenarioOutcome.Rejected("BASELINE_CLAIM_MISSING")
        // The baseline is recomputed at `asOf` with only the baseline's evidence, so it reflects
        // the same clock the scenario will use.
        val reproduced = validator.compute(calculation, context(baseline, request.asOf, baseline.evidence))
        val baselineResult = recorded.deterministicResult
        // A recorded calculation with no deterministic result cannot serve as a baseline either.
        if (baselineResult == null || reproduced.result.deterministicResult != baselineResult) {
            return ScenarioOutcome.Rejected("BASELINE_NOT_REPRODUCED", reproduced.issues)
        }

        val sid = request.scenarioId
        val resultId = "what-if:$sid:${calculation.id}"
        // For example, scenario `q3`, calculation `runway` and assumption `burn` give
        // `assumption:q3:burn`, `what-if:q3:runway`, `what-if:q3:runway:delta` and `q3:runway`.
        // The last one is the scenario calculation's id.
        val ids = request.assumptions.map { "assumption:$sid:${it.inputName}" } + resultId + "$resultId:delta" + "$sid:${calculation.id}"
        if (ids.any { id -> baseline.evidence.any { it.id == id } }) return ScenarioOutcome.Rejected("SCENARIO_ID_COLLISION")
        // The scenario id holds at most 32 characters, but long input names or calculation ids can
        // still push a derived id past the limit.
        if (ids.any { it.length > MAX_IDENTIFIER }) return ScenarioOutcome.Rejected("SCENARIO_IDENTIFIER_INVALID")

        val byName = request.assumptions.associateBy { it.inputName }
        val sources = baseline.evidence.associateBy { it.id }
        // `malformed` has already checked that every assumption names an existing input, so
        // `getValue` finds a match here.
        val assumed = calculation.inputs.filter { it.name in byName }.map { input ->
            val a = byName.getValue(input.name)
            // When the input's evidence is not in the baseline, the subject falls back to the
            // input name and `validUntil` stays null.
            val replaced = sources[input.evidenceId]
            evidence(
                baseline, "assumption:$sid:${input.name}", RecommendationClaimClassification.ASSUMPTION, replaced?.subject ?: input.name,
                a.value, input.unit, input.currency, request.asOf, replaced?.validUntil, "EXECUTIVE_SCENARIO_ASSUMPTION",
                "Scenario assumption, not a fact: ${input.name} = ${a.value} instead of ${input.value} (${a.rationale})",
            )
        }
        // Input order is kept. Each replaced input points at its assumption evidence, which the
        // validator can find because `assumed` is added to the context below.
        val inputs = calculation.inputs.map { input ->
            byName[input.name]?.let { input.copy(value = it.value, evidenceId = "assumption:$sid:${input.name}") } ?: input
        }
        // Clearing `statedResult` leaves only the validator's arithmetic as the source of the
        // scenario result.
        val scenario = calculation.copy(id = "$sid:${calculation.id}", inputs = inputs, statedResult = null)
        val evaluation = validator.evaluateScenario(scenario, context(baseline, request.asOf, baseline.evidence + assumed))
        val result = evaluation.result.deterministicResult ?: return ScenarioOutcome.Rejected("SCENARIO_NOT_COMPUTABLE", evaluation.issues)
        // For example, a result of "120.5" against a baseline of "100" gives a delta of "20.5".
        // `toPlainString` keeps the delta out of exponent notation.
        val delta = result.toBigDecimal().subtract(baselineResult.toBigDecimal()).toPlainString()
        if (!ExecutiveRichDataSnapshotBuilder.representable(result) || !ExecutiveRichDataSnapshotBuilder.representable(delta)) {
            return ScenarioOutcome.Rejected("SCENARIO_RESULT_NOT_REPRESENTABLE")
        }
        // The earliest expiry among the original inputs' evidence, or null when none of it
        // expires.
        val until = calculation.inputs.mapNotNull { sources[it.evidenceId]?.validUntil }.minOrNull()
        // For example, unit `money` with currency `EUR` gives "money EUR", and no unit or currency
        // gives an empty string.
        val measure = listOfNotNull(calculation.resultUnit, calculation.resultCurrency).joinToString(" ")
        return ScenarioOutcome.Computed(
            request = request,
            baselineResult = baselineResult,
            scenarioResult = result,
            deltaResult = delta,
            scenarioCalculation = evaluation.result,
            assumptionEvidence = assumed,
            resultEvidence = evidence(
                baseline, resultId, RecommendationClaimClassification.HYPOTHESIS, claim.id, result, calculation.resultUnit,
                calculation.resultCurrency, request.asOf, until, SCENARIO_SOURCE,
                "What-if result, not a fact: ${request.label}: ${calculation.id} = $result $measure instead of $baselineResult",
            ),
            deltaEvidence = evidence(
                baseline, "$resultId:delta", RecommendationClaimClassification.HYPOTHESIS, "${claim.id}.delta", delta, calculation.resultUnit,
                calculation.resultCurrency, request.asOf, until, SCENARIO_SOURCE,
                "What-if change, not a fact: ${request.label}: ${calculation.id} changes by $delta $measure",
            ),
        )
    }

    /** The request's own shape, checked before any arithmetic; the first failing check names the code. */
    private fun malformed(request: ScenarioRequest): String? {
        val names = request.calculation.inputs.map { it.name }.toSet()
        // A usable text line is not blank, is no longer than `max` and has no control characters.
        fun line(text: String, max: Int) = text.isNotBlank() && text.length <= max && text.none { it.isISOControl() }
        return when {
            !request.scenarioId.matches(SCENARIO_ID) -> "SCENARIO_ID_INVALID"
            !line(request.label, 120) -> "SCENARIO_LABEL_INVALID"
            // A scenario must replace between one and eight inputs.
            request.assumptions.size !in 1..8 -> "SCENARIO_ASSUMPTION_COUNT_INVALID"
            request.assumptions.map { it.inputName }.toSet().size != request.assumptions.size -> "SCENARIO_ASSUMPTION_DUPLICATE"
            request.assumptions.any { it.inputName !in names } -> "SCENARIO_ASSUMPTION_UNKNOWN_INPUT"
            request.assumptions.any { !line(it.rationale, 240) } -> "SCENARIO_RATIONALE_INVALID"
            request.assumptions.any { !ExecutiveRichDataSnapshotBuilder.representable(it.value) } -> "SCENARIO_ASSUMPTION_VALUE_INVALID"
            else -> null
        }
    }

    /**
     * Keeps the baseline's executive, tenant, company and model fields, and swaps in the given
     * time and evidence.
     */
    private fun context(baseline: ExecutiveRecommendationValidationDto, at: Instant, evidence: List<RecommendationEvidenceDto>) =
        ExecutiveRecommendationContext(baseline.executiveId, baseline.tenantId, baseline.companyId, baseline.model, baseline.modelUseRisk, at, evidence)

    /**
     * Builds evidence as complete and retrieved at `at`, versioned by the baseline's
     * `sourceOutputSha256`.
     */
    private fun evidence(
        baseline: ExecutiveRecommendationValidationDto,
        id: String,
        classification: RecommendationClaimClassification,
        subject: String,
        value: String,
        unit: String?,
        currency: String?,
        at: Instant,
        until: Instant?,
        source: String,
        statement: String,
    ) = RecommendationEvidenceDto(
        id = id,
        tenantId = baseline.tenantId,
        companyId = baseline.companyId,
        source = source,
        sourceVersion = baseline.sourceOutputSha256,
        retrievedAt = at,
        classification = classification,
        state = RecommendationEvidenceState.COMPLETE,
        retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
        statement = statement,
        subject = subject,
        value = value,
        unit = unit,
        currency = currency,
        validUntil = until,
    )

    companion object {
        // The source used for the result and change evidence; assumption evidence uses its own
        // source string.
        const val SCENARIO_SOURCE = "EXECUTIVE_SCENARIO_RECALCULATION"

        /** Longest evidence or calculation id a scenario may derive; the shared contract's id limit. */
        const val MAX_IDENTIFIER = 128
        // Allows 1 to 32 characters, starting with a letter or digit and continuing with letters,
        // digits, `_` or `-`. No colon is allowed, so a scenario id cannot add separators to the
        // derived ids.
        private val SCENARIO_ID = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,31}")
    }
}
