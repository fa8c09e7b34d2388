/*
 * Builds a synthetic recommendation around a single calculation taken from a KernelCase, runs it
 * through ExecutiveRecommendationValidator, and condenses the outcome into a KernelVerdict. ask
 * turns the case inputs and FX pairs into evidence records, then links each calculation input and
 * FX rate back to those records by id. It wraps the calculation in a candidate with one
 * non-critical claim and validates it under a fixed tenant, company, model and timestamp. The
 * clock, model identity and validator instance are shared by every call.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationFxRateDto
import app.shared.contracts.http.RecommendationRetrievalStatus

import kotlinx.datetime.Instant

/**
 * Feeds a KernelCase through the recommendation validator and reports the
 * calculation-layer verdict.
 */
object KernelProbe {
    /**
     * Used for both evidence retrievedAt and context generatedAtUtc, so retrieval time always
     * equals generation time.
     */
    private val now = Instant.parse("2026-10-09T00:00:00Z")
    private val model = ExecutiveModelIdentity(
        "test-definition", "SYNTHETIC_TEST", "qwen2.5-coder:7b", true, "fixture-digest",
    )
    private val validator = ExecutiveRecommendationValidator()

    /**
     * Each record is a complete, retrieved, verified fact for the same tenant and company as the
     * context. The subject defaults to the id.
     */
    private fun evidence(
        id: String, value: String, unit: String, currency: String?, subject: String = id,
    ) = RecommendationEvidenceDto(
        id = id,
        tenantId = "tenant-a",
        companyId = "company-a",
        source = "SYNTHETIC_TEST",
        sourceVersion = "v1",
        retrievedAt = now,
        classification = RecommendationClaimClassification.VERIFIED_FACT,
        state = RecommendationEvidenceState.COMPLETE,
        retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
        statement = "$id = $value",
        subject = subject,
        value = value,
        unit = unit,
        currency = currency,
    )

    fun ask(kc: KernelCase): KernelVerdict {
        // Derives the FX evidence id from the pair, e.g. from USD to EUR gives "fx-USD-EUR". The
        // same lambda is used for the evidence records and the rate references, so the ids match.
        val fxId: (KernelFx) -> String = { "fx-${it.from}-${it.to}" }
        val itemEvidence = kc.inputs.map { evidence(it.evidenceId, it.value, it.unit, it.currency, it.name) }
        // distinctBy keeps the first record for each evidence id, so inputs sharing an id yield
        // one source. FX records are appended without deduplication.
        val sources = itemEvidence.distinctBy { it.id } +
            kc.fx.map { evidence(fxId(it), it.rate, "rate", it.to, "FX:${it.from}:${it.to}") }
        val calculation = RecommendationCalculationDto(
            id = "calc",
            inputs = kc.inputs.map {
                RecommendationCalculationInputDto(it.name, it.value, it.unit, it.currency, it.evidenceId)
            },
            formula = kc.formula,
            statedResult = kc.stated,
            resultUnit = kc.resultUnit,
            resultCurrency = kc.resultCurrency,
            scale = kc.scale,
            fxRates = kc.fx.map {
                RecommendationFxRateDto(it.from, it.to, it.rate, fxId(it))
            },
            kind = RecommendationCalculationKind.valueOf(kc.kind),
        )
        val candidate = ExecutiveRecommendationDto(
            claims = listOf(
                RecommendationClaimDto(
                    "probe", RecommendationClaimClassification.UNKNOWN, "Calculation probe",
                    decisionCritical = false,
                ),
            ),
            calculations = listOf(calculation),
        )
        val context = ExecutiveRecommendationContext(
            executiveId = "axiom",
            tenantId = "tenant-a",
            companyId = "company-a",
            model = model,
            modelUseRisk = ExecutiveModelUseRisk.QUANTITATIVE_ANALYSIS,
            generatedAtUtc = now,
            evidence = sources,
        )
        val verdict = validator.validate(candidate, "", context)
        // Only issues tied to id "calc" count, with repeated codes collapsed. The case is accepted
        // exactly when this list is empty.
        val calculationCodes = verdict.issues
            .filter { it.claimId == "calc" }
            .map { it.code }
            .distinct()
        val accepted = verdict.calculations.firstOrNull { it.calculationId == "calc" }
        // The result is null when the validator returns no calculation with id "calc".
        return KernelVerdict(calculationCodes.isEmpty(), accepted?.deterministicResult, calculationCodes)
    }
}
