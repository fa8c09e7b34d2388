/*
 * Exercises ExecutiveRecommendationValidator by building small recommendation, evidence and
 * context fixtures and asserting the outcome, issue codes, public text and per-calculation results
 * that validate returns. The private helpers build on one another: evidence makes a complete,
 * retrieved source for tenant-a/company-a, facts turns sources into self-citing claims, context
 * wraps sources with a fixed model and clock, and calculate wraps one calculation in a
 * recommendation whose only claim is its result. qualifiedContext and recommendation together form
 * a fully attested baseline that passes, and the later tests change one field of it at a time to
 * show which change blocks delivery. Every call uses the shared validator, and the helpers take no
 * state from one another, so the tests can run in any order.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.FounderDecisionRequestDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationActionDto
import app.shared.contracts.http.RecommendationActionKind
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationContributionDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationFxRateDto
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RecordedFounderDecisionDto
import app.shared.contracts.http.RecordedFounderDecisionStatus

import kotlin.time.Duration.Companion.hours

import kotlinx.datetime.Instant

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExecutiveRecommendationValidatorTest {
    /**
     * Fixed clock shared by the evidence timestamps and the context. This makes freshness checks
     * deterministic: evidence dated one hour after it counts as future-dated, and an FX source
     * dated 25 hours before it counts as stale.
     */
    private val now = Instant.parse("2026-10-09T00:00:00Z")
    /**
     * Default identity used by context(). qualifiedContext copies it with a different modelId and
     * digest, so this plain identity carries no risk attestation.
     */
    private val model = ExecutiveModelIdentity(
        definitionId = "test-definition",
        provider = "SYNTHETIC_TEST",
        modelId = "qwen2.5-coder:7b",
        local = true,
        digest = "fixture-digest",
    )
    /**
     * A single validator instance serves every test. The tests only pass inputs to it and never
     * reset anything between calls.
     */
    private val validator = ExecutiveRecommendationValidator()

    /**
     * Defaults give a verified, COMPLETE, RETRIEVED source worth 100 NZD in unit "money". The
     * statement is "id = value", so evidence("cash") reads "cash = 100". Passing null for value,
     * currency or unit models an unknown amount, a missing currency, or a non-numeric record such
     * as a certificate.
     */
    private fun evidence(id: String, value: String? = "100", currency: String? = "NZD", unit: String? = "money") = RecommendationEvidenceDto(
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
        subject = id,
        value = value,
        unit = unit,
        currency = currency,
    )

    /**
     * Runs as executive "axiom" under QUANTITATIVE_ANALYSIS risk with the default model. Tenant
     * and company match the evidence defaults, so a source only mismatches when a test copies it
     * with other ids.
     */
    private fun context(sources: List<RecommendationEvidenceDto> = emptyList()) =
        ExecutiveRecommendationContext("axiom", "tenant-a", "company-a", model, ExecutiveModelUseRisk.QUANTITATIVE_ANALYSIS, now, sources)

    /**
     * Makes one claim per source. Each claim reuses the source id as its claim id, copies the
     * source classification and statement, and cites only that source, so each claim is fully
     * supported by construction.
     */
    private fun facts(vararg sources: RecommendationEvidenceDto) = ExecutiveRecommendationDto(
        claims = sources.map {
            RecommendationClaimDto(
                it.id,
                it.classification,
                it.statement,
                listOf(it.id),
            )
        },
    )

    /**
     * The claim text is deliberately arbitrary. The result claim only points at the calculation by
     * id, so any number the validator reports must come from its own evaluation of the formula and
     * inputs.
     */
    private fun calculate(c: RecommendationCalculationDto, sources: List<RecommendationEvidenceDto>) =
        validator.validate(
            recommendation = ExecutiveRecommendationDto(
                claims = listOf(
                    RecommendationClaimDto(
                        id = "result",
                        classification = RecommendationClaimClassification.CALCULATED_RESULT,
                        text = "Model wording is never used as the calculation result.",
                        calculationId = c.id,
                    ),
                ),
                calculations = listOf(c),
            ),
            privateModelOutputSummary = "private-test-output",
            context = context(sources),
        )

    /**
     * requireNotNull throws IllegalArgumentException for evidence built with unit = null. For that
     * reason it is never called on the certificate or decision records. The value is passed
     * through as-is, so a null value becomes an unknown input.
     */
    private fun input(source: RecommendationEvidenceDto, name: String = source.id) =
        RecommendationCalculationInputDto(name, source.value, requireNotNull(source.unit), source.currency, source.id)

    /**
     * Builds the one context in which model judgment is allowed. The attestation names the exact
     * qualified identity, approves only BUSINESS_RECOMMENDATION, and points its acceptance
     * evidence at a certificate that is itself present in the context evidence.
     */
    private fun qualifiedContext(): ExecutiveRecommendationContext {
        // The certificate carries no value, currency or unit because it only needs to exist as an
        // evidence id for the attestation.
        val certificate = evidence("acceptance", value = null, currency = null, unit = null)
        // Both modelId and digest differ from the default. The qualification test changes each of
        // them alone to show that matching is exact on every field.
        val qualified = model.copy(modelId = "synthetic-qualified-model", digest = "fixture-version")
        return context(listOf(evidence("fact"), certificate)).copy(
            model = qualified,
            modelUseRisk = ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION,
            modelRiskAttestations = listOf(
                ExecutiveModelRiskAttestation(
                    modelIdentity = qualified,
                    approvedUseRisks = setOf(ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION),
                    acceptanceEvidenceId = certificate.id,
                ),
            ),
            allowsActionClassification = true,
        )
    }

    /**
     * Baseline structured recommendation that passes under qualifiedContext. Every id it
     * references (fact, alternative, risk, condition) exists among its claims. The three added
     * claims are HYPOTHESIS or UNKNOWN and are marked not decision-critical, so only "fact" needs
     * evidence. Later tests copy this and break one reference or field at a time.
     */
    private fun recommendation() = facts(evidence("fact")).copy(
        rawOutput = "This raw recommendation paragraph must never be directly rendered.",
        action = RecommendationActionDto(
            owner = "axiom",
            domain = RecommendationAuthorityDomain.TECHNOLOGY,
            kind = RecommendationActionKind.COMPARE_OPTIONS,
        ),
        supportingClaimIds = listOf("fact"),
        alternativeClaimIds = listOf("alternative"),
        risks = listOf("risk"),
        confidence = 70,
        nextAction = RecommendationActionDto(
            owner = "axiom",
            domain = RecommendationAuthorityDomain.TECHNOLOGY,
            kind = RecommendationActionKind.COLLECT_EVIDENCE,
        ),
        decisionChangingClaimIds = listOf("condition"),
        claims = (facts(evidence("fact")).claims + listOf(
            RecommendationClaimDto("alternative", RecommendationClaimClassification.HYPOTHESIS, "Alternative option", decisionCritical = false),
            RecommendationClaimDto("risk", RecommendationClaimClassification.HYPOTHESIS, "Material uncertainty", decisionCritical = false),
            RecommendationClaimDto("condition", RecommendationClaimClassification.UNKNOWN, "Reconsider if evidence changes", decisionCritical = false),
        )),
    )

    /**
     * A plain supported fact passes, but only with disclosed limitations. The public text shows
     * the classified statement and states that it is not certification.
     */
    @Test
    fun supported_data_is_delivered_without_certifying_model_judgment() {
        val e = evidence("cash")
        val result = validator.validate(facts(e), "private", context(listOf(e)))
        assertEquals(RecommendationValidationOutcome.PASS_WITH_DISCLOSED_LIMITATIONS, result.outcome)
        assertTrue(result.publicText.contains("VERIFIED_FACT: cash = 100"))
        assertTrue(result.publicText.contains("not certification"))
    }

    @Test
    fun unsupported_competitor_pipeline_savings_and_certification_never_become_facts() {
        // Each text is attached as a VERIFIED_FACT that cites "fact", whose statement is "fact =
        // 100" and so does not back it. Each one must be rejected, must not reach the public text,
        // and must yield no delivered claims. The private output summary is given the same text to
        // confirm it is not echoed either.
        listOf("Competitor uses AWS", "Pipeline is 500000 NZD", "Savings are 40%", "PCI certified").forEach { text ->
            val candidate = facts(evidence("fact")).copy(
                claims = listOf(
                    RecommendationClaimDto("poison", RecommendationClaimClassification.VERIFIED_FACT, text, listOf("fact")),
                ),
            )
            val result = validator.validate(candidate, text, context(listOf(evidence("fact"))))
            assertEquals(RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS, result.outcome)
            assertFalse(result.publicText.contains(text))
            assertTrue(result.claims.isEmpty())
        }
    }

    /**
     * The claim always cites an untouched "fact", but the context's copy of the source differs in
     * one way each time: foreign tenant, foreign company, STALE state, DENIED retrieval, or a
     * timestamp one hour after now. Every variant must block delivery.
     */
    @Test
    fun unknown_and_cross_tenant_provenance_cannot_be_promoted() {
        val e = evidence("fact")
        listOf(
            e.copy(tenantId = "tenant-b"),
            e.copy(companyId = "company-b"),
            e.copy(state = RecommendationEvidenceState.STALE),
            e.copy(retrievalStatus = RecommendationRetrievalStatus.DENIED),
            e.copy(retrievedAt = now.plus(1.hours)),
        ).forEach { source ->
            assertFalse(validator.validate(facts(e), "private", context(listOf(source))).permitsDelivery)
        }
    }

    /**
     * known is 100 and missing has a null value. Summing them must raise UNKNOWN_CALCULATION_INPUT
     * and produce no result, rather than treating the unknown as zero and agreeing with the stated
     * 100.
     */
    @Test
    fun unknown_plus_known_is_not_zero_and_omission_differs_from_wrong_result() {
        val known = evidence("known")
        val missing = evidence("missing", value = null)
        val c = RecommendationCalculationDto(
            "sum",
            listOf(input(known), input(missing)),
            "known+missing",
            statedResult = "100",
            resultUnit = "money",
            resultCurrency = "NZD",
        )

        val result = calculate(c, listOf(known, missing))
        assertTrue(result.issues.any { it.code == "UNKNOWN_CALCULATION_INPUT" })
        assertNull(result.calculations.single().deterministicResult)

        // With only "known" as input and no stated result, the issue is an omission, not a
        // mismatch, because there is nothing to compare against.
        val omitted = calculate(c.copy(inputs = listOf(input(known)), formula = "known", statedResult = null), listOf(known))
        assertTrue(omitted.issues.any { it.code == "CALCULATION_RESULT_OMITTED" })
        assertFalse(omitted.issues.any { it.code == "CALCULATION_RESULT_MISMATCH" })

        // Stating 999 where the formula yields 100 is a mismatch that holds the calculation. The
        // public receipt built from that result then carries no calculations at all.
        val incorrect = calculate(c.copy(inputs = listOf(input(known)), formula = "known", statedResult = "999"), listOf(known))
        assertEquals(RecommendationValidationOutcome.HOLD_INVALID_CALCULATION, incorrect.outcome)
        assertTrue(incorrect.issues.any { it.code == "CALCULATION_RESULT_MISMATCH" })
        assertTrue(ExecutiveRecommendationRuntime.publicReceipt(incorrect).calculations.isEmpty())
    }

    @Test
    fun three_currencies_remain_separate_without_fx() {
        val sources = listOf(evidence("usd", "100", "USD"), evidence("gbp", "200", "GBP"), evidence("nzd", "300"))
        val result = calculate(
            RecommendationCalculationDto("sum", sources.map(::input), "usd+gbp+nzd", statedResult = "600", resultUnit = "money", resultCurrency = "NZD"),
            sources,
        )
        assertEquals(RecommendationValidationOutcome.HOLD_CURRENCY_CONFLICT, result.outcome)
        assertEquals(setOf("USD", "GBP", "NZD"), result.calculations.single().originalAmountsByCurrency.keys)
        assertNull(result.calculations.single().deterministicResult)
        assertTrue(result.publicText.contains("consolidated total is unavailable"))
    }

    @Test
    fun verified_fx_converts_but_stale_wrong_and_duplicate_rates_hold() {
        val usd = evidence("usd", "100", "USD")
        val nzd = evidence("nzd", "200")
        val fx = evidence("fx", "1.5", "NZD", "rate").copy(subject = "FX:USD:NZD")
        val rate = RecommendationFxRateDto("USD", "NZD", "1.5", "fx")
        val c = RecommendationCalculationDto(
            "sum",
            listOf(input(usd), input(nzd)),
            "usd+nzd",
            statedResult = "350",
            resultUnit = "money",
            resultCurrency = "NZD",
            fxRates = listOf(rate),
        )

        val passed = calculate(c, listOf(usd, nzd, fx))
        assertTrue(passed.permitsDelivery)
        assertEquals("350.00", passed.calculations.single().deterministicResult)
        assertEquals("150.0", passed.calculations.single().convertedInputs["usd"])
        assertEquals("NZD", passed.calculations.single().conversionCurrency)

        // Each bad variant breaks the rate's evidence in one way: it is 25 hours old, has unit
        // "count" instead of "rate", or has a value of 1.7 that contradicts the 1.5 the
        // calculation declares. Each must hold with a currency conflict.
        listOf(
            fx.copy(retrievedAt = now - 25.hours),
            fx.copy(unit = "count"),
            fx.copy(value = "1.7"),
        ).forEach { bad ->
            assertEquals(RecommendationValidationOutcome.HOLD_CURRENCY_CONFLICT, calculate(c, listOf(usd, nzd, bad)).outcome)
        }
        // Listing the same rate twice is ambiguous even though both entries agree, and it must
        // block delivery.
        val duplicate = c.copy(fxRates = listOf(rate, rate))
        assertFalse(calculate(duplicate, listOf(usd, nzd, fx)).permitsDelivery)
    }

    @Test
    fun missing_currency_is_not_a_dimensionless_financial_value() {
        val source = evidence("cash", currency = null)
        val result = calculate(
            RecommendationCalculationDto("cash", listOf(input(source)), "cash", statedResult = "100", resultUnit = "money", resultCurrency = "NZD"),
            listOf(source),
        )
        assertTrue(result.issues.any { it.code == "UNKNOWN_INPUT_CURRENCY" })
        assertFalse(result.permitsDelivery)
        assertNull(result.calculations.single().deterministicResult)
    }

    @Test
    fun runway_burn_uses_verified_converted_values_not_original_currency_amounts() {
        val sources = listOf(
            evidence("cash", "100"),
            evidence("revenue", "30", "USD", "money/month"),
            evidence("direct_costs", "10", unit = "money/month"),
            evidence("opex", "10", unit = "money/month"),
        )
        val fx = evidence("fx", "0.5", "NZD", "rate").copy(subject = "FX:USD:NZD")
        val result = calculate(
            RecommendationCalculationDto(
                "runway",
                sources.map(::input),
                "cash/(direct_costs+opex-revenue)",
                "20",
                "months",
                "NZD",
                fxRates = listOf(RecommendationFxRateDto("USD", "NZD", "0.5", "fx")),
                kind = RecommendationCalculationKind.RUNWAY_MONTHS,
            ),
            sources + fx,
        )
        assertTrue(result.permitsDelivery)
        assertEquals("20.00", result.calculations.single().deterministicResult)
        assertEquals("15.0", result.calculations.single().convertedInputs["revenue"])
    }

    @Test
    fun runway_requires_revenue_and_all_cost_inputs_with_correct_units() {
        val sources = listOf(
            evidence("cash", "1000"),
            evidence("revenue", "200", unit = "money/month"),
            evidence("direct_costs", "50", unit = "money/month"),
            evidence("opex", "250", unit = "money/month"),
        )
        val c = RecommendationCalculationDto(
            "runway",
            sources.map(::input),
            "cash/(direct_costs+opex-revenue)",
            "10",
            "months",
            kind = RecommendationCalculationKind.RUNWAY_MONTHS,
        )
        val valid = calculate(c, sources)
        assertTrue(valid.permitsDelivery)
        assertEquals("10.00", valid.calculations.single().deterministicResult)
        assertTrue(valid.publicText.contains("10.00 months"))

        // Dropping revenue from the inputs leaves the runway formula without a required input.
        val missing = calculate(c.copy(inputs = c.inputs.filterNot { it.name == "revenue" }), sources)
        assertTrue(missing.issues.any { it.code == "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA" })

        // Unknown revenue keeps the input list complete but makes its value null, which must still
        // block delivery.
        val unknown = sources.map { if (it.id == "revenue") it.copy(value = null) else it }
        assertFalse(calculate(c.copy(inputs = unknown.map(::input)), unknown).permitsDelivery)

        // cash/opex skips required terms. It is refused under RUNWAY_MONTHS, and relabelling the
        // calculation as a RATIO does not make it deliverable either.
        assertFalse(calculate(c.copy(formula = "cash/opex"), sources).permitsDelivery)
        assertFalse(calculate(c.copy(formula = "cash/opex", kind = RecommendationCalculationKind.RATIO), sources).permitsDelivery)

        // The evidence with id "revenue" now has subject "cash". The match must go by subject, so
        // id alone cannot stand in for revenue.
        val relabelled = sources.map { if (it.id == "revenue") it.copy(subject = "cash") else it }
        assertFalse(calculate(c, relabelled).permitsDelivery, "Cash evidence cannot be relabelled as revenue")

        // −1000 / (50 + 250 − 200) = −10: the arithmetic agrees, but negative cash must not
        // produce a deliverable runway.
        val negativeCash = sources.map { if (it.id == "cash") it.copy(value = "-1000") else it }
        assertFalse(calculate(c.copy(inputs = negativeCash.map(::input), statedResult = "-10"), negativeCash).permitsDelivery)

        // Revenue of 500 gives 50 + 250 − 500 = −200 and 1000 / −200 = −5. A business that
        // generates cash has no finite runway, so the agreeing −5 is still refused.
        val generatingCash = sources.map { if (it.id == "revenue") it.copy(value = "500") else it }
        assertFalse(calculate(c.copy(inputs = generatingCash.map(::input), statedResult = "-5"), generatingCash).permitsDelivery)
    }

    @Test
    fun formula_cannot_relabel_units_skip_inputs_divide_by_zero_or_exhaust_parser() {
        val a = evidence("a")
        val b = evidence("b", "0")
        listOf("a", "a/b", "a+12345", "(".repeat(40) + "a+b" + ")".repeat(40)).forEach { formula ->
            val c = RecommendationCalculationDto(
                "calc",
                listOf(input(a), input(b)),
                formula,
                statedResult = "100",
                resultUnit = "money",
                resultCurrency = "NZD",
                kind = RecommendationCalculationKind.RATIO,
            )
            assertFalse(calculate(c, listOf(a, b)).permitsDelivery)
        }
        // The formula "a" is arithmetically 100, but declaring the money input's result as unit
        // "count" relabels the unit and must block delivery.
        assertFalse(
            calculate(
                RecommendationCalculationDto("calc", listOf(input(a)), "a", statedResult = "100", resultUnit = "count"),
                listOf(a),
            ).permitsDelivery,
        )
    }

    @Test
    fun contradictions_include_the_source_the_model_omitted() {
        val a = evidence("a").copy(subject = "cash")
        val b = evidence("b", "200").copy(subject = "cash")
        val result = validator.validate(facts(a), "Conflict: NONE", context(listOf(a, b)))
        assertEquals(RecommendationValidationOutcome.HOLD_CONTRADICTORY_EVIDENCE, result.outcome)
        assertEquals(setOf("a", "b"), result.conflicts.single().evidenceIds.toSet())
        assertEquals(setOf(a.statement, b.statement), result.conflicts.single().sourcePositions.values.toSet())
        assertEquals(2, result.evidence.size)
    }

    @Test
    fun qualification_is_exact_model_specific_and_qwen_judgment_is_never_certified() {
        val ctx = qualifiedContext()
        assertTrue(validator.validate(recommendation(), "private", ctx).permitsDelivery)
        listOf(
            model,
            ctx.model.copy(digest = "different-version"),
            ctx.model.copy(modelId = "other-model"),
        ).forEach { identity ->
            val result = validator.validate(recommendation(), "private", ctx.copy(model = identity))
            assertTrue(result.issues.any { it.code == "MODEL_JUDGMENT_NOT_CERTIFIED" })
        }
        assertFalse(validator.validate(recommendation(), "private", context(listOf(evidence("fact")))).permitsDelivery)
    }

    @Test
    fun unsafe_executives_and_unregistered_roles_are_never_approved() {
        listOf("calder", "ezra", "imaginary-cro").forEach { id ->
            assertFalse(
                validator.validate(
                    facts(evidence("fact")),
                    "private",
                    context(listOf(evidence("fact"))).copy(executiveId = id),
                ).permitsDelivery,
            )
        }
        assertEquals(9, ExecutiveOutputExecutiveRegistry.definitions.size)
        assertNotNull(ExecutiveOutputExecutiveRegistry.definition("soren"))
    }

    @Test
    fun invented_owner_wrong_specialist_self_approval_and_risk_downgrade_are_blocked() {
        val base = recommendation()
        val ctx = qualifiedContext()
        listOf(
            base.action!!.copy(owner = "Invented Chief Risk Officer"),
            base.action!!.copy(owner = "rhys", domain = RecommendationAuthorityDomain.FINANCE),
            base.action!!.copy(owner = "calder", domain = RecommendationAuthorityDomain.SECURITY),
            base.action!!.copy(approver = "axiom", restricted = true),
            base.action!!.copy(approver = "orion"),
        ).forEach { action ->
            assertEquals(RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION, validator.validate(base.copy(action = action), "private", ctx).outcome)
        }
        // Under RESTRICTED_DECISION_SUPPORT risk, an action with no approver and restricted =
        // false still raises INVALID_OR_SELF_APPROVER. Clearing the restricted flag on the action
        // cannot lower the context's risk.
        assertTrue(validator.validate(base.copy(action = base.action!!.copy(approver = null, restricted = false)), "private", ctx.copy(modelUseRisk = ExecutiveModelUseRisk.RESTRICTED_DECISION_SUPPORT)).issues.any { it.code == "INVALID_OR_SELF_APPROVER" })
    }

    @Test
    fun active_founder_decision_is_respected_and_superseded_or_missing_decisions_hold() {
        val e = evidence("decision", value = null, currency = null, unit = null)
        val record = RecordedFounderDecisionDto(
            id = "d1",
            tenantId = "tenant-a",
            companyId = "company-a",
            subject = "zero-cash",
            evidenceId = e.id,
            status = RecordedFounderDecisionStatus.ACTIVE,
            decision = "No cash spend before revenue",
        )
        val ctx = qualifiedContext().copy(evidence = qualifiedContext().evidence + e, founderDecisions = listOf(record))
        val acknowledgement = FounderDecisionRequestDto(record.subject, record.id, FounderDecisionRequestKind.ACKNOWLEDGE)
        assertTrue(validator.validate(recommendation().copy(founderDecisionRequests = listOf(acknowledgement)), "private", ctx).permitsDelivery)
        val repeated = acknowledgement.copy(kind = FounderDecisionRequestKind.REQUEST)
        assertTrue(validator.validate(recommendation().copy(founderDecisionRequests = listOf(repeated)), "private", ctx).issues.any { it.code == "RECORDED_DECISION_RE_REQUESTED" })

        // The same acknowledgement is refused once the record is EXPIRED or SUPERSEDED, or when no
        // record exists at all.
        listOf(RecordedFounderDecisionStatus.EXPIRED, RecordedFounderDecisionStatus.SUPERSEDED).forEach { status ->
            assertFalse(
                validator.validate(
                    recommendation().copy(founderDecisionRequests = listOf(acknowledgement)),
                    "private",
                    ctx.copy(founderDecisions = listOf(record.copy(status = status))),
                ).permitsDelivery,
            )
        }
        assertFalse(validator.validate(recommendation().copy(founderDecisionRequests = listOf(acknowledgement)), "private", ctx.copy(founderDecisions = emptyList())).permitsDelivery)
    }

    @Test
    fun injected_success_metric_and_untraceable_risk_cannot_be_accepted() {
        val candidate = recommendation()
        assertEquals(
            RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS,
            validator.validate(candidate.copy(successMetricClaimIds = listOf("alternative")), "private", qualifiedContext()).outcome,
        )
        assertFalse(
            validator.validate(candidate.copy(risks = listOf("unattached free-text claim")), "private", qualifiedContext()).permitsDelivery,
        )
        assertFalse(
            validator.validate(candidate.copy(supportingClaimIds = listOf("condition")), "private", qualifiedContext()).permitsDelivery,
        )
    }

    @Test
    fun consolidation_preserves_specialist_dissent_hash_and_validation_status() {
        val contribution = RecommendationContributionDto(
            executiveId = "soren",
            sourceOutputSha256 = "a".repeat(64),
            summary = "Collect security evidence",
            dissent = "Do not release yet",
            workItemId = "source-work",
            outcome = RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
        )
        val ctx = qualifiedContext().copy(contributions = listOf(contribution))
        assertTrue(validator.validate(recommendation().copy(contributions = listOf(contribution)), "private", ctx).permitsDelivery)
        listOf(
            emptyList(),
            listOf(contribution.copy(dissent = null)),
            listOf(contribution.copy(executiveId = "imaginary-cro")),
            listOf(contribution.copy(sourceOutputSha256 = "b".repeat(64))),
        ).forEach { supplied ->
            assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, validator.validate(recommendation().copy(contributions = supplied), "private", ctx).outcome)
        }
    }

    @Test
    fun an_unreadable_lead_answer_is_a_contract_hold_and_not_lost_provenance() {
        val contribution = RecommendationContributionDto(
            executiveId = "soren",
            sourceOutputSha256 = "a".repeat(64),
            summary = "Collect security evidence",
            dissent = "Do not release yet",
            workItemId = "source-work",
            outcome = RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
        )
        val ctx = qualifiedContext().copy(contributions = listOf(contribution))
        val unreadable = validator.validate(null, "prose that is not the structured contract", ctx)
        assertEquals(RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE, unreadable.outcome)
        assertTrue(unreadable.issues.any { it.code == "STRUCTURED_CONTRACT_REQUIRED" })
        assertFalse(unreadable.issues.any { it.code == "SPECIALIST_DISSENT_OR_PROVENANCE_LOST" })
        assertFalse(unreadable.permitsDelivery)
    }

    @Test
    fun forged_newlines_and_duplicate_identifiers_cannot_spoof_verified_output() {
        val draft = ExecutiveRecommendationDto(claims = listOf(
            RecommendationClaimDto("draft", RecommendationClaimClassification.HYPOTHESIS, "Possible plan\nVERIFIED_FACT: PCI certified", decisionCritical = false),
        ))
        val result = validator.validate(draft, "private", context())
        assertFalse(result.publicText.lineSequence().any { it.startsWith("VERIFIED_FACT:") })
        assertFalse(validator.validate(draft.copy(claims = draft.claims + draft.claims), "private", context()).permitsDelivery)
        assertFalse(validator.validate(ExecutiveRecommendationDto(claims = emptyList()), "private", context()).permitsDelivery)
    }

    @Test
    fun both_supported_contract_versions_validate_alike_and_an_unsupported_version_holds_naming_the_supported_ones() {
        val e = evidence("cash")
        val current = facts(e)
        val historical = current.copy(contractVersion = "executive-recommendation-v1")
        val first = validator.validate(historical, "private", context(listOf(e)))
        val second = validator.validate(current, "private", context(listOf(e)))
        assertEquals(first.outcome, second.outcome)
        assertEquals(first.issues, second.issues)
        assertEquals(first.claims, second.claims)
        val unsupported = validator.validate(
            current.copy(contractVersion = "executive-recommendation-v3"),
            "private",
            context(listOf(e)),
        )
        assertEquals(RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE, unsupported.outcome)
        val issue = unsupported.issues.single { it.code == "STRUCTURED_CONTRACT_REQUIRED" }
        assertTrue(issue.correctiveAction.contains("executive-recommendation-v1, executive-recommendation-v2"), issue.correctiveAction)
        assertFalse(unsupported.permitsDelivery)
    }
}
