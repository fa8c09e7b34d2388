/*
 * Checks that the decision-assurance builder turns a validator receipt, an optional candidate, a
 * host supplement, recorded reviews and host triggers into an eight-section record with labelled
 * items, lineage, a human review gate, a readiness verdict and a self-hash. The helpers do the
 * setup: evidence() and input() build a fixed synthetic evidence set, context() and candidate()
 * build a matching validation context and recommendation (optionally with finance content),
 * deliver() runs the real validator and insists on a deliverable receipt, and assure() packs
 * everything into one build input. Each test changes one input and asserts the effect, so the
 * fixtures must keep passing validation for deliver() to stay usable. All times hang off one fixed
 * instant. Evidence and validation happen at now, records are built two hours later, and reviews
 * default to one hour after now.
 */
package app.host.executive

import app.shared.contracts.http.DecisionAssuranceEpistemicStatus
import app.shared.contracts.http.DecisionAssuranceItemDto
import app.shared.contracts.http.DecisionAssuranceReadiness
import app.shared.contracts.http.DecisionAssuranceSection
import app.shared.contracts.http.DecisionAssuranceSectionDto
import app.shared.contracts.http.DecisionAssuranceSectionStatus
import app.shared.contracts.http.DecisionFollowUpDto
import app.shared.contracts.http.DecisionImplicationDto
import app.shared.contracts.http.DecisionTradeOffDto
import app.shared.contracts.http.ExecutiveDecisionAssuranceRecordDto
import app.shared.contracts.http.ExecutiveDecisionAssuranceSupplementDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.HumanReviewDecision
import app.shared.contracts.http.HumanReviewGateState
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
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RecordedHumanReviewDto

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

import org.junit.jupiter.api.Test

/**
 * Decision Assurance is exercised against the real Recommendation Validator: records here are
 * built from receipts the validator itself produced, so the builder is proven to consume validator
 * output rather than a re-decision of the rules.
 */
class ExecutiveDecisionAssuranceTest {
    /**
     * Fixed clock for every evidence timestamp, the validation context and the default review
     * time. Tests show that a review dated before this instant is stale, so it acts as the lower
     * bound of the review window.
     */
    private val now = Instant.parse("2026-10-09T00:00:00Z")
    /**
     * Recording time, two hours after validation. A review dated after it counts as dated in the
     * future, which is why review() defaults to one hour after now: that lands inside the window.
     */
    private val built = now.plus(2.hours)
    /**
     * One real validator shared by every test. Receipts come from it rather than being built by
     * hand, except where a test copies a delivered receipt on purpose to doctor its action.
     */
    private val validator = ExecutiveRecommendationValidator()
    /**
     * Template identity only. context() copies it with another model id and digest, and that copy
     * is used both as the context's model and inside the risk attestation.
     */
    private val model = ExecutiveModelIdentity(
        "test-definition",
        "SYNTHETIC_TEST",
        "qwen2.5-coder:7b",
        true,
        "fixture-digest",
    )
    /**
     * The hash test recomputes the record digest with this instance, so its encoding must produce
     * the same bytes the builder hashed for the assertion to hold. The held-advice test also uses
     * it to search the whole serialized record for leaked text.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * Default decision question. The record is expected to carry it verbatim, and the hash test
     * swaps it for another question to show that the hash changes.
     */
    private val question =
        "Should the field app adopt the offline-first sync design for the pilot sites?"

    /**
     * Inputs to the runway scenario. input() uses each evidence id as the input name, so the ids
     * double as the formula's variable names. With these values,
     * cash/((direct_costs+opex)*multiplier-revenue) gives 1000 / ((50 + 250) * 1.5 - 200) = 1000 /
     * 250 = 4, which matches the stated result in candidate(). The multiplier has no currency and
     * the unit ratio, while cash keeps the default money unit and NZD.
     */
    private val scenarioSources = listOf(
        evidence("cash", "1000"),
        evidence("revenue", "200", unit = "money/month"),
        evidence("direct_costs", "50", unit = "money/month"),
        evidence("opex", "250", unit = "money/month"),
        evidence("multiplier", "1.5", null, "ratio"),
    )

    /**
     * Builds one complete, retrieved evidence record classified as a verified fact, scoped to
     * tenant-a and company-a and stamped at now. Its text reads "id = value" and its field name is
     * the id. By default it is a money amount of 100 in NZD. Passing nulls for value, currency and
     * unit gives a non-numeric record, as used for the acceptance certificate and the delegation.
     */
    private fun evidence(
        id: String,
        value: String? = "100",
        currency: String? = "NZD",
        unit: String? = "money",
    ) = RecommendationEvidenceDto(
        id,
        "tenant-a",
        "company-a",
        "SYNTHETIC_TEST",
        "v1",
        now,
        RecommendationClaimClassification.VERIFIED_FACT,
        RecommendationEvidenceState.COMPLETE,
        RecommendationRetrievalStatus.RETRIEVED,
        "$id = $value",
        id,
        value,
        unit,
        currency,
    )

    /**
     * Turns an evidence record into a calculation input that cites it by id and copies its value,
     * unit and currency. requireNotNull makes the test fail at once if a record without a unit,
     * such as the certificate, is ever used as a calculation input.
     */
    private fun input(
        source: RecommendationEvidenceDto,
        name: String = source.id,
    ) = RecommendationCalculationInputDto(
        name,
        source.value,
        requireNotNull(source.unit),
        source.currency,
        source.id,
    )

    /**
     * Builds the validator context. It always contains the fact, the customer count and the
     * certificate. The scenario sources are added only when finance is set, and any extra records
     * go last. The model is attested for both business recommendation and restricted decision
     * support, so either risk level requested below passes attestation. Action classification is
     * switched on.
     */
    private fun context(
        finance: Boolean = false,
        executiveId: String = "axiom",
        risk: ExecutiveModelUseRisk = ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION,
        extra: List<RecommendationEvidenceDto> = emptyList(),
    ): ExecutiveRecommendationContext {
        // The attestation cites this record's id, so the record has to be among the sources. It
        // carries no value, unit or currency.
        val certificate = evidence("acceptance", null, null, null)
        // The same copied identity is passed as the context's model and inside the attestation, so
        // the two always agree.
        val qualified = model.copy(modelId = "synthetic-qualified-model", digest = "fixture-version")
        // Non-finance contexts get no scenario sources, so their receipts carry fewer evidence
        // items than finance ones.
        val sources = listOf(evidence("fact"), evidence("customers", "12", null, "count"), certificate) +
            (if (finance) scenarioSources else emptyList()) + extra
        val risks = setOf(
            ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION,
            ExecutiveModelUseRisk.RESTRICTED_DECISION_SUPPORT,
        )
        // executiveId is the Executive whose authority the validator checks against the
        // candidate's action. The rejection test passes calder for a technology candidate to get
        // REJECT_UNSAFE.
        return ExecutiveRecommendationContext(
            executiveId,
            "tenant-a",
            "company-a",
            qualified,
            risk,
            now,
            sources,
            modelRiskAttestations = listOf(ExecutiveModelRiskAttestation(qualified, risks, certificate.id)),
            allowsActionClassification = true,
        )
    }

    /**
     * Builds a recommendation that covers every category the record sections look for: a verified
     * fact, an alternative, a risk, a decision-changing condition, an assumption and a success
     * metric backed by a calculation. The finance variant also adds a cash-effect calculation and
     * a runway scenario, under the finance owner and domain.
     */
    private fun candidate(finance: Boolean = false): ExecutiveRecommendationDto {
        // Owner and domain must match what the context allows. Finance candidates are always
        // validated with context(finance = true), because their scenario inputs cite the scenario
        // sources.
        val owner = if (finance) "calder" else "axiom"
        val domain = if (finance) RecommendationAuthorityDomain.FINANCE else RecommendationAuthorityDomain.TECHNOLOGY
        // Every claim id here is referenced by one of the role lists in the returned DTO, which is
        // how the sections find their items. The wording of calculated-result claims is never
        // rendered. The finance test shows the record printing the calculation's formatted result
        // instead.
        val claims = mutableListOf(
            RecommendationClaimDto("fact", RecommendationClaimClassification.VERIFIED_FACT, "fact = 100", listOf("fact")),
            RecommendationClaimDto("alternative", RecommendationClaimClassification.HYPOTHESIS, "Keep the current manual process"),
            RecommendationClaimDto("risk", RecommendationClaimClassification.HYPOTHESIS, "Sync conflicts may rise in poor coverage areas"),
            RecommendationClaimDto("condition", RecommendationClaimClassification.UNKNOWN, "Reconsider if pilot latency exceeds the agreed limit"),
            RecommendationClaimDto("assumption", RecommendationClaimClassification.ASSUMPTION, "Pilot sites are representative"),
            RecommendationClaimDto("metric", RecommendationClaimClassification.CALCULATED_RESULT, "Model wording is never used as the result.", calculationId = "metricCalc"),
        )
        // The metric calculation reads the customer count directly (12, unit count, no currency).
        // It gives the outcomes section a calculation lineage to the customers evidence without
        // putting money into the recommendation.
        val calculations = mutableListOf(
            RecommendationCalculationDto(
                "metricCalc",
                listOf(input(evidence("customers", "12", null, "count"))),
                "customers",
                "12",
                "count",
            ),
        )
        // Mutable so that the finance branch can widen the supporting claims and set a cash-effect
        // id. Non-finance candidates keep a null cash effect.
        var supporting = listOf("fact")
        var cashEffect: String? = null

        if (finance) {
            // The calculationId values must equal the ids of the calculations added below, or
            // these claims have nothing to resolve to.
            claims += RecommendationClaimDto("cashClaim", RecommendationClaimClassification.CALCULATED_RESULT, "Model wording is never used as the result.", calculationId = "cashEffect")
            claims += RecommendationClaimDto("scenarioClaim", RecommendationClaimClassification.CALCULATED_RESULT, "Model wording is never used as the result.", calculationId = "scenario")
            // The cash effect is a direct read of the fact evidence: 100 money in NZD. The finance
            // test expects it rendered to two decimals as "100.00 NZD".
            calculations += RecommendationCalculationDto(
                "cashEffect",
                listOf(input(evidence("fact"))),
                "fact",
                "100",
                "money",
                "NZD",
            )
            // The scenario kind is what makes the record label this item a simulation rather than
            // a calculation. The stated result of 4 months must equal what the formula gives from
            // scenarioSources, as traced where they are declared.
            calculations += RecommendationCalculationDto(
                "scenario",
                scenarioSources.map(::input),
                formula = "cash/((direct_costs+opex)*multiplier-revenue)",
                statedResult = "4",
                resultUnit = "months",
                kind = RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS,
            )
            // The cash claim joins the supporting claims, and the cash-effect id now names the
            // calculation above. Withholding the candidate removes this, and the commercial
            // section is then reported as lacking a validated cash effect.
            supporting = listOf("fact", "cashClaim")
            cashEffect = "cashEffect"
        }

        // The raw output is a marker phrase that the held-advice test searches for, so it must
        // never reach a record. The confidence of 70 is shown later as model-stated, and the
        // tamper test raises it to 99 to force a mismatch.
        return ExecutiveRecommendationDto(
            claims = claims,
            calculations = calculations,
            rawOutput = "This raw paragraph must never be rendered.",
            action = RecommendationActionDto(owner, domain, RecommendationActionKind.COMPARE_OPTIONS),
            supportingClaimIds = supporting,
            assumptionClaimIds = listOf("assumption"),
            alternativeClaimIds = listOf("alternative"),
            cashEffectCalculationId = cashEffect,
            risks = listOf("risk"),
            confidence = 70,
            nextAction = RecommendationActionDto(owner, domain, RecommendationActionKind.COLLECT_EVIDENCE),
            decisionChangingClaimIds = listOf("condition"),
            successMetricClaimIds = listOf("metric"),
        )
    }

    /**
     * Supplies one trade-off, one implication and one follow-up. Each cites claims the candidate
     * defines, so none is dropped as unresolved. The follow-up targets the metric claim and falls
     * due thirty days after now, well after the record time.
     */
    private fun supplement(): ExecutiveDecisionAssuranceSupplementDto {
        // Narrative may reference claims the receipt resolved (the host rejects the rest).
        val tradeOffs = listOf(
            DecisionTradeOffDto("Adopt now", "Faster field sync", "Higher build effort", listOf("fact")),
        )
        val implications = listOf(
            DecisionImplicationDto(
                "Lower rework cost is expected if the evidence holds.",
                claimIds = listOf("fact"),
            ),
        )
        val followUps = listOf(
            DecisionFollowUpDto("metric", "At least 20 active customers", due = now.plus(30.days)),
        )
        // The contract version is left at its default. The narrative test copies this with an
        // older version to show that the whole supplement is then ignored.
        return ExecutiveDecisionAssuranceSupplementDto(
            tradeOffs = tradeOffs,
            implications = implications,
            followUps = followUps,
        )
    }

    /**
     * Validates and requires a deliverable receipt. If a fixture stops passing, the failure
     * message shows the outcome and the issue codes. Tests that need a held or rejected receipt
     * call the validator directly instead.
     */
    private fun deliver(
        candidate: ExecutiveRecommendationDto,
        context: ExecutiveRecommendationContext = context(),
        raw: String = "private-output",
    ): ExecutiveRecommendationValidationDto {
        val receipt = validator.validate(candidate, raw, context)
        assertTrue(
            receipt.permitsDelivery,
            "The fixture must pass validation, but got ${receipt.outcome}: ${receipt.issues.map { it.code }}",
        )
        // The returned receipt is the only thing assure() treats as validated. The candidate
        // passed next to it is checked against it.
        return receipt
    }

    /**
     * Wraps a build input whose defaults describe a typical request: the shared question,
     * objective-1, the standard supplement, no reviews and no host triggers, all recorded at
     * built. Passing a null candidate models a caller that withholds it, and several tests use
     * that to see what the receipt alone can support.
     */
    private fun assure(
        receipt: ExecutiveRecommendationValidationDto,
        candidate: ExecutiveRecommendationDto?,
        reviews: List<RecordedHumanReviewDto> = emptyList(),
        supplement: ExecutiveDecisionAssuranceSupplementDto? = supplement(),
        decisionQuestion: String? = question,
        hostReasons: List<String> = emptyList(),
        objectiveId: String? = "objective-1",
    ) = ExecutiveDecisionAssurance.build(
        ExecutiveDecisionAssuranceInput(
            receipt = receipt,
            candidate = candidate,
            decisionQuestion = decisionQuestion,
            recordedAt = built,
            objectiveId = objectiveId,
            supplement = supplement,
            reviews = reviews,
            hostConsequentialTriggers = hostReasons,
        ),
    )

    /**
     * Builds a recorded review that, by default, is an in-scope founder approval. It is bound to
     * the receipt's tenant, company and output hash and dated one hour after validation, inside
     * the window before built. Each parameter lets a test break exactly one of those bindings.
     */
    private fun review(
        receipt: ExecutiveRecommendationValidationDto,
        id: String,
        decision: HumanReviewDecision = HumanReviewDecision.APPROVED,
        at: Instant = now.plus(1.hours),
        reviewer: String = "founder-user-1",
        role: String = "FOUNDER",
        tenant: String = receipt.tenantId,
        company: String = receipt.companyId,
        sha: String = receipt.sourceOutputSha256,
    ) = RecordedHumanReviewDto(id, tenant, company, reviewer, role, decision, sha, at)

    /**
     * single() fails on a missing or duplicated section, so every lookup also checks that each
     * section appears exactly once.
     */
    private fun section(
        record: ExecutiveDecisionAssuranceRecordDto,
        part: DecisionAssuranceSection,
    ) = record.sections.single { it.section == part }

    /**
     * Returns the first item with the given label, or fails and lists the labels that are present,
     * so a renamed label is easy to spot.
     */
    private fun item(section: DecisionAssuranceSectionDto, label: String): DecisionAssuranceItemDto =
        section.items.firstOrNull { it.label == label }
            ?: fail("No item '$label' in ${section.section}: ${section.items.map(DecisionAssuranceItemDto::label)}")

    /**
     * One-line dump of each section's status and gaps, used as the assertion message when a
     * completeness check fails.
     */
    private fun describe(record: ExecutiveDecisionAssuranceRecordDto) =
        record.sections.joinToString { "${it.section}=${it.status} ${it.gaps}" }

    @Test
    fun complete_non_consequential_record_has_all_eight_sections_and_needs_no_human_review() {
        // A technology action with no host triggers sets off no consequential reason, so this is
        // the baseline where review is not needed.
        val candidate = candidate()
        val receipt = deliver(candidate)

        val record = assure(receipt, candidate)

        // Sections come out in enum declaration order, exactly one per entry.
        assertEquals(DecisionAssuranceSection.entries, record.sections.map { it.section })
        assertTrue(
            record.sections.all { it.status == DecisionAssuranceSectionStatus.COMPLETE },
            describe(record),
        )
        // Both counts are eight here. The not-applicable test shows that a declared not-applicable
        // section lowers both counts to seven.
        assertEquals(8, record.completeSections)
        assertEquals(8, record.applicableSections)
        assertFalse(record.consequential)
        // With nothing consequential the gate is not required, and readiness reports that no
        // review is needed instead of waiting.
        assertEquals(HumanReviewGateState.NOT_REQUIRED, record.humanReviewGate.state)
        assertEquals(DecisionAssuranceReadiness.NO_HUMAN_REVIEW_REQUIRED, record.readiness)
        assertEquals("executive-decision-assurance-v1", record.contractVersion)
        // The record carries the receipt's output hash through unchanged, which ties it to the
        // validated output.
        assertEquals(receipt.sourceOutputSha256, record.sourceOutputSha256)
        assertEquals(question, record.decisionQuestion)
        assertEquals(emptyList<String>(), record.integrityIssues)
        assertEquals("objective-1", record.objectiveId)
    }

    @Test
    fun record_hash_covers_the_whole_record_and_is_deterministic() {
        val candidate = candidate()
        val receipt = deliver(candidate)
        val record = assure(receipt, candidate)

        // The expected hash is taken over the record's own serialization with recordSha256 set to
        // the empty string. This mirrors how a record must be hashed before its hash field is
        // filled in.
        val unsigned = record.copy(recordSha256 = "")
        val expected = ExecutiveRecommendationValidator.sha256(
            json.encodeToString(ExecutiveDecisionAssuranceRecordDto.serializer(), unsigned),
        )
        assertEquals(expected, record.recordSha256)
        // 64 lowercase hex characters, the hex form of a SHA-256 digest.
        assertTrue(record.recordSha256.matches(Regex("[a-f0-9]{64}")))
        // Two builds from identical inputs must be equal, hash included. recordedAt is supplied,
        // so nothing in the build may depend on the wall clock.
        assertEquals(record, assure(receipt, candidate))
        // A field change changes the binding hash.
        assertNotEquals(
            record.recordSha256,
            assure(receipt, candidate, decisionQuestion = "A different decision?").recordSha256,
        )
    }

    @Test
    fun every_item_is_labelled_with_how_it_may_be_described() {
        val candidate = candidate()
        val record = assure(deliver(candidate), candidate)

        // The supporting-evidence item keeps the claim id it came from and the evidence ids that
        // claim cites.
        val evidence = item(
            section(record, DecisionAssuranceSection.VERIFIED_SUPPORTING_EVIDENCE),
            "Supporting evidence",
        )
        assertEquals(DecisionAssuranceEpistemicStatus.VERIFIED_FACT, evidence.status)
        assertEquals("fact", evidence.claimId)
        assertEquals(listOf("fact"), evidence.evidenceIds)

        val tradeOffs = section(record, DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS)
        // Alternatives taken from claims keep their claim classification (hypothesis). The
        // trade-off taken from the supplement is only model-reported.
        assertEquals(
            DecisionAssuranceEpistemicStatus.HYPOTHESIS,
            item(tradeOffs, "Alternative").status,
        )
        assertEquals(
            DecisionAssuranceEpistemicStatus.MODEL_REPORTED,
            item(tradeOffs, "Trade-off: Adopt now").status,
        )
        val uncertainty = section(record, DecisionAssuranceSection.RISKS_UNCERTAINTY_AND_MISSING_INFORMATION)
        assertEquals(DecisionAssuranceEpistemicStatus.HYPOTHESIS, item(uncertainty, "Risk").status)
        assertEquals(DecisionAssuranceEpistemicStatus.UNKNOWN, item(uncertainty, "What would change this decision").status)
        assertEquals(DecisionAssuranceEpistemicStatus.ASSUMPTION, item(uncertainty, "Assumption").status)
        assertEquals(
            DecisionAssuranceEpistemicStatus.MODEL_REPORTED,
            item(uncertainty, "Model-stated confidence").status,
        )
        // The confidence of 70 is shown, but its text states that calibration is not established.
        assertTrue(item(uncertainty, "Model-stated confidence").text.contains("calibration is not established"))
        // The disclosed limitation is written by the host, not taken from the model, so it is
        // labelled host-derived.
        assertEquals(
            DecisionAssuranceEpistemicStatus.HOST_DERIVED,
            item(uncertainty, "Disclosed limitation").status,
        )
        val action = section(record, DecisionAssuranceSection.RECOMMENDED_ACTION_AND_RATIONALE)
        assertEquals(DecisionAssuranceEpistemicStatus.RECOMMENDATION, item(action, "Recommended action").status)
        assertEquals(DecisionAssuranceEpistemicStatus.RECOMMENDATION, item(action, "Next action").status)
        val outcomes = section(record, DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP)
        // The outcome basis comes from the metric calculation, so it is labelled a calculation
        // rather than a claim.
        assertEquals(
            DecisionAssuranceEpistemicStatus.CALCULATION,
            item(outcomes, "Measurable outcome basis").status,
        )
        assertEquals(DecisionAssuranceEpistemicStatus.MODEL_REPORTED, item(outcomes, "Follow-up").status)
        // The decision section holds a single host-derived item: the question as asked.
        assertEquals(
            DecisionAssuranceEpistemicStatus.HOST_DERIVED,
            section(record, DecisionAssuranceSection.DECISION_OR_QUESTION).items.single().status,
        )
    }

    @Test
    fun lineage_resolves_claims_to_retrieved_evidence_and_calculations() {
        val candidate = candidate()
        val record = assure(deliver(candidate), candidate)

        // The lineage sources copy type, version and timestamp from the evidence fixture, which is
        // why they equal SYNTHETIC_TEST, v1 and now.
        val lineage = section(record, DecisionAssuranceSection.VERIFIED_SUPPORTING_EVIDENCE).lineage
        assertEquals(listOf("fact"), lineage.claimIds)
        assertEquals(listOf("fact"), lineage.evidenceIds)
        assertEquals("SYNTHETIC_TEST", lineage.sources.single().sourceType)
        assertEquals("v1", lineage.sources.single().sourceVersion)
        assertEquals(now, lineage.sources.single().sourceTimestamp)

        // The outcome lineage runs through metricCalc to the evidence its input cites, the
        // customers record.
        val outcomeLineage = section(record, DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP).lineage
        assertEquals(listOf("metricCalc"), outcomeLineage.calculationIds)
        assertEquals(listOf("customers"), outcomeLineage.evidenceIds)
    }

    @Test
    fun finance_recommendation_is_consequential_labels_simulations_and_waits_for_a_founder() {
        val candidate = candidate(finance = true)
        val receipt = deliver(candidate, context(finance = true))

        val record = assure(receipt, candidate)

        // A finance action and a money-valued calculation each raise a reason. Both must be
        // present, not just one.
        assertTrue(record.consequential)
        assertTrue(record.consequentialReasons.contains("FINANCE_DOMAIN_ACTION"))
        assertTrue(record.consequentialReasons.contains("MONEY_INVOLVED"))
        assertTrue(
            record.sections.all { it.status == DecisionAssuranceSectionStatus.COMPLETE },
            describe(record),
        )
        // With a consequential record and no reviews, the gate waits for a FOUNDER and readiness
        // follows it.
        assertEquals(HumanReviewGateState.REQUIRED_PENDING, record.humanReviewGate.state)
        assertEquals("FOUNDER", record.humanReviewGate.requiredReviewerRole)
        assertEquals(DecisionAssuranceReadiness.AWAITING_HUMAN_REVIEW, record.readiness)

        val commercial = section(record, DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS)
        // Numeric items are found by calculation id rather than label, because their text is the
        // formatted value.
        val cash = commercial.items.single { it.calculationId == "cashEffect" }
        assertEquals(DecisionAssuranceEpistemicStatus.CALCULATION, cash.status)
        // 100 with unit money and currency NZD is printed to two decimals with the currency:
        // "100.00 NZD".
        assertEquals("100.00 NZD", cash.text)
        val scenario = commercial.items.single { it.calculationId == "scenario" }
        // The runway-months kind turns the scenario into a simulation. Its stated 4 is printed as
        // "4.00 months".
        assertEquals(DecisionAssuranceEpistemicStatus.SIMULATION, scenario.status)
        assertEquals("4.00 months", scenario.text)
        assertEquals(
            DecisionAssuranceEpistemicStatus.MODEL_REPORTED,
            item(commercial, "Commercial implication").status,
        )
        // The approvals section states that review is needed before any action, which matches the
        // pending gate.
        assertTrue(
            item(section(record, DecisionAssuranceSection.REQUIRED_APPROVALS_AND_AUTHORITY), "Required human review")
                .text.contains("required before any action"),
        )
    }

    @Test
    fun a_finance_recommendation_without_a_validated_cash_effect_is_incomplete() {
        val candidate = candidate(finance = true)
        val receipt = deliver(candidate, context(finance = true))

        // The receipt permits delivery, but without the candidate the cash-effect calculation
        // cannot be shown.
        val record = assure(receipt, null) // the caller withheld the (valid) candidate

        val commercial = section(record, DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS)
        assertEquals(DecisionAssuranceSectionStatus.PARTIAL, commercial.status)
        // The gap names the missing validated cash effect. Readiness drops to incomplete, not to
        // rejected.
        assertTrue(commercial.gaps.any { it.contains("no validated cash-effect") })
        assertEquals(DecisionAssuranceReadiness.DELIVERABLE_INCOMPLETE, record.readiness)
        // A candidate that never arrives cannot contribute its outcomes either.
        assertTrue(
            section(record, DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP)
                .gaps.any { it.contains("validated candidate was not supplied") },
        )
    }

    @Test
    fun only_a_recorded_founder_review_bound_to_this_exact_output_satisfies_the_gate() {
        val candidate = candidate(finance = true)
        val receipt = deliver(candidate, context(finance = true))
        // Each call rebuilds the record from the same receipt with only the given reviews.
        fun gate(vararg reviews: RecordedHumanReviewDto) =
            assure(receipt, candidate, reviews.toList())

        // A plain founder approval binds and satisfies.
        val approved = gate(review(receipt, "r-ok"))
        // The deciding review id is reported, so a reader can trace which review opened the gate.
        assertEquals(HumanReviewGateState.SATISFIED, approved.humanReviewGate.state)
        assertEquals("r-ok", approved.humanReviewGate.decidingReviewId)
        assertEquals(DecisionAssuranceReadiness.REVIEW_SATISFIED, approved.readiness)
        // The founder role matches regardless of case.
        assertEquals(
            HumanReviewGateState.SATISFIED,
            gate(review(receipt, "r-lower", role = "founder")).humanReviewGate.state,
        )
        // Binding is to THIS output and to the window between validation and recording.
        for ((why, stale) in mapOf(
            "different output" to review(receipt, "r-sha", sha = "b".repeat(64)),
            "predates validation" to review(receipt, "r-early", at = now.minus(1.hours)),
            "dated in the future" to review(receipt, "r-future", at = built.plus(1.hours)),
        )) {
            // The 64 'b' characters differ from the receipt's output hash. One hour before now
            // falls before validation, and one hour after built falls after recording. Each of the
            // three gives a stale gate, and readiness keeps waiting.
            val record = gate(stale)
            assertEquals(HumanReviewGateState.STALE_FOR_THIS_OUTPUT, record.humanReviewGate.state, why)
            assertEquals(DecisionAssuranceReadiness.AWAITING_HUMAN_REVIEW, record.readiness, why)
        }
        // An Executive can never satisfy it — not by id, name or role, nor a blank reviewer.
        for (reviewer in ExecutiveOutputExecutiveRegistry.definitions.flatMap {
            // Every registry definition adds its id, name and role as reviewer names. A padded
            // executive id and two blank names are added too, so no spelling of an Executive can
            // pass as a human reviewer.
            listOf(it.id, it.name, it.role)
        } + listOf(" axiom ", "", "   ")) {
            assertEquals(
                HumanReviewGateState.INVALID_REVIEWER,
                gate(review(receipt, "r-exec", reviewer = reviewer)).humanReviewGate.state,
                "Reviewer '$reviewer' must not satisfy the gate",
            )
        }
        // Neither can a non-founder role, however the caller spells it.
        for (role in listOf("ADMIN", "COLTER", "axiom", "", "OWNER")) {
            // Only FOUNDER, in any letter case, is accepted as a role. An executive id used as a
            // role, a blank role and other titles are all invalid.
            assertEquals(
                HumanReviewGateState.INVALID_REVIEWER,
                gate(review(receipt, "r-role", role = role)).humanReviewGate.state,
                "Reviewer role '$role' must not satisfy the gate",
            )
        }
    }

    @Test
    fun reviews_from_another_tenant_or_company_are_ignored_and_reported() {
        val candidate = candidate(finance = true)
        val receipt = deliver(candidate, context(finance = true))

        for (foreign in listOf(
            review(receipt, "r-t", tenant = "tenant-b"),
            review(receipt, "r-c", company = "company-b"),
        )) {
            // A lone foreign review leaves the gate pending, just as if there were no review, and
            // an integrity issue records that something was ignored.
            val record = assure(receipt, candidate, listOf(foreign))
            assertEquals(HumanReviewGateState.REQUIRED_PENDING, record.humanReviewGate.state)
            assertTrue(record.integrityIssues.contains("REVIEW_OUT_OF_SCOPE_IGNORED"))
        }
        // An in-scope approval still decides; the foreign rejection is ignored, not applied.
        val mixed = assure(
            receipt,
            candidate,
            listOf(
                review(receipt, "r-ok"),
                review(receipt, "r-foreign", decision = HumanReviewDecision.REJECTED,
                    at = now.plus(90.minutes), tenant = "tenant-b"),
            ),
        )
        // The foreign rejection is dated ninety minutes after now, later than the in-scope
        // approval. If it were counted, the newest-wins rule would make the gate rejected, so a
        // satisfied gate proves it was excluded.
        assertEquals(HumanReviewGateState.SATISFIED, mixed.humanReviewGate.state)
        assertTrue(mixed.integrityIssues.contains("REVIEW_OUT_OF_SCOPE_IGNORED"))
    }

    @Test
    fun newest_founder_review_decides_and_an_executive_can_never_override_a_founder() {
        val candidate = candidate(finance = true)
        val receipt = deliver(candidate, context(finance = true))
        // Same receipt each time. Only the set of reviews changes between calls.
        fun decide(vararg reviews: RecordedHumanReviewDto) =
            assure(receipt, candidate, reviews.toList())

        // The newest founder decision wins, whichever way that goes.
        decide(
            review(receipt, "a", at = now.plus(1.hours)),
            review(receipt, "b", decision = HumanReviewDecision.REJECTED, at = now.plus(90.minutes)),
        ).also {
            // Review b at ninety minutes is newer than a at one hour, so its rejection decides and
            // blocks readiness.
            assertEquals(HumanReviewGateState.REJECTED, it.humanReviewGate.state)
            assertEquals("b", it.humanReviewGate.decidingReviewId)
            assertEquals(DecisionAssuranceReadiness.BLOCKED_BY_HUMAN_REVIEW, it.readiness)
        }
        decide(
            review(receipt, "a", decision = HumanReviewDecision.REJECTED, at = now.plus(1.hours)),
            review(receipt, "b", at = now.plus(90.minutes)),
        ).also { assertEquals(HumanReviewGateState.SATISFIED, it.humanReviewGate.state) }
        // A later Executive "approval" must not erase a founder's rejection.
        decide(
            review(receipt, "founder-no", decision = HumanReviewDecision.REJECTED, at = now.plus(1.hours)),
            review(receipt, "axiom-yes", decision = HumanReviewDecision.APPROVED,
                at = now.plus(90.minutes), reviewer = "axiom"),
        ).also {
            // The later approval comes from an Executive, so it is not a founder review. The only
            // founder review, the earlier rejection, still decides.
            assertEquals(HumanReviewGateState.REJECTED, it.humanReviewGate.state)
            assertEquals("founder-no", it.humanReviewGate.decidingReviewId)
            assertEquals(DecisionAssuranceReadiness.BLOCKED_BY_HUMAN_REVIEW, it.readiness)
        }
        // Same-instant ties are deterministic and input-order independent, and
        // rejection outranks approval and requested changes.
        val sameInstant = listOf(
            review(receipt, "yes", HumanReviewDecision.APPROVED),
            review(receipt, "changes", HumanReviewDecision.CHANGES_REQUESTED),
            review(receipt, "no", HumanReviewDecision.REJECTED),
        )
        // All three reviews share the default time. "no" decides in both input orders, so ties are
        // broken by decision rank: rejection first, then requested changes over approval once "no"
        // is removed.
        for (ordering in listOf(sameInstant, sameInstant.reversed())) {
            assertEquals("no", assure(receipt, candidate, ordering).humanReviewGate.decidingReviewId)
            assertEquals(
                HumanReviewGateState.CHANGES_REQUESTED,
                assure(receipt, candidate, ordering.filter { it.reviewId != "no" }).humanReviewGate.state,
            )
        }
    }

    @Test
    fun founder_approval_cannot_make_an_incomplete_consequential_record_ready() {
        val candidate = candidate(finance = true)
        val receipt = deliver(candidate, context(finance = true))

        // The gate is satisfied, but the host supplied no supplement: partially-known
        // information must never be presented as complete because someone signed off.
        val record = assure(receipt, candidate, listOf(review(receipt, "r-ok")), supplement = null)

        // The gate is satisfied, yet readiness is incomplete: section completeness takes priority
        // over a passed review.
        assertEquals(HumanReviewGateState.SATISFIED, record.humanReviewGate.state)
        assertEquals(DecisionAssuranceReadiness.DELIVERABLE_INCOMPLETE, record.readiness)
        // Without a supplement there is no trade-off or follow-up, so these two sections can only
        // be partial.
        assertEquals(
            DecisionAssuranceSectionStatus.PARTIAL,
            section(record, DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS).status,
        )
        assertEquals(
            DecisionAssuranceSectionStatus.PARTIAL,
            section(record, DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP).status,
        )
        // An absent question leaves the decision section missing.
        val missingQuestion = assure(receipt, candidate, listOf(review(receipt, "r-ok")), decisionQuestion = null)
        // With a null question the decision section has nothing to show, and readiness again falls
        // to incomplete.
        assertEquals(
            DecisionAssuranceSectionStatus.MISSING,
            section(missingQuestion, DecisionAssuranceSection.DECISION_OR_QUESTION).status,
        )
        assertEquals(DecisionAssuranceReadiness.DELIVERABLE_INCOMPLETE, missingQuestion.readiness)
    }

    @Test
    fun held_advice_exposes_no_model_content_and_no_review_can_release_it() {
        val full = candidate()
        // An unknown-classified claim about a decision-critical value makes the validator hold the
        // advice. The issue code is checked at the end of the test.
        val gapClaim = RecommendationClaimDto(
            "gap",
            RecommendationClaimClassification.UNKNOWN,
            "Churn rate is not known",
        )
        val heldCandidate = full.copy(claims = full.claims + gapClaim)
        // Validated directly, because deliver() would fail the test on a receipt that does not
        // permit delivery.
        val held = validator.validate(heldCandidate, "private-held", context())
        assertEquals(RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE, held.outcome)

        // Even with a passing gate, an incomplete raw answer must not become advice.
        val record = assure(held, heldCandidate, listOf(review(held, "r-ok")), hostReasons = listOf("customer commitment"))

        // A held receipt stays HELD even though an in-scope founder approval is supplied.
        assertEquals(DecisionAssuranceReadiness.HELD, record.readiness)
        // Consequential handling still ran: a host trigger requires a founder.
        assertEquals(HumanReviewGateState.REQUIRED_PENDING, record.humanReviewGate.state)
        // The gate's reasons explain that the advice was withheld, so a reader sees why a review
        // cannot release it.
        assertTrue(record.humanReviewGate.reasons.any { it.contains("withheld") })
        // The record is honest that nothing was decided, and shows no model content.
        assertEquals(DecisionAssuranceSectionStatus.COMPLETE, record.sections.first().status)
        for (section in record.sections.drop(1)) {
            assertEquals(DecisionAssuranceSectionStatus.MISSING, section.status, section.section.name)
            assertTrue(section.items.isEmpty(), section.section.name)
            assertTrue(section.gaps.single().contains("withheld by validation (HOLD_MISSING_EVIDENCE)"))
        }
        // The whole record is serialized to prove that neither the held claim's text nor the raw
        // output appears anywhere in it.
        val serialized = json.encodeToString(ExecutiveDecisionAssuranceRecordDto.serializer(), record)
        assertFalse(serialized.contains("Churn rate"))
        assertFalse(serialized.contains("raw paragraph"))
        // Receipt issue codes still reach the record, so the reason for the hold is visible
        // without any model content.
        assertTrue(record.receiptIssueCodes.contains("DECISION_CRITICAL_VALUE_UNKNOWN"))
    }

    @Test
    fun rejected_advice_is_rejected_whatever_the_supplement_claims() {
        // The single claim calls itself a verified fact and cites the fact evidence, but its text
        // is not what that evidence says. The validator rejects it as unsupported.
        val poisoned = candidate().copy(
            claims = listOf(
                RecommendationClaimDto(
                    "poison",
                    RecommendationClaimClassification.VERIFIED_FACT,
                    "PCI certified",
                    listOf("fact"),
                ),
            ),
        )
        val unsupported = validator.validate(poisoned, "private-poison", context())
        assertEquals(RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS, unsupported.outcome)

        // A technology candidate validated under calder as the executive is rejected as unsafe.
        val unsafe = validator.validate(candidate(), "private-unsafe", context(executiveId = "calder"))
        assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, unsafe.outcome)

        // Both kinds of rejection give the same record shape, with readiness REJECTED, even though
        // a valid candidate is passed.
        for (receipt in listOf(unsupported, unsafe)) {
            val record = assure(receipt, candidate())
            assertEquals(DecisionAssuranceReadiness.REJECTED, record.readiness)
            // Only the decision-as-asked survives; nothing the model produced does.
            assertTrue(record.sections.drop(1).all {
                it.status == DecisionAssuranceSectionStatus.MISSING && it.items.isEmpty()
            })
        }
        // Even with no candidate, the unsafe receipt's issue codes are carried into the record.
        assertTrue(assure(unsafe, null).receiptIssueCodes.contains("AUDIT_UNSAFE_EXECUTIVE"))
    }

    @Test
    fun a_candidate_that_does_not_match_the_receipt_is_never_trusted() {
        val candidate = candidate(finance = true)
        val receipt = deliver(candidate, context(finance = true))
        // candidate() always sets an action, so the non-null assertion only guards the fixture.
        val action = candidate.action!!

        // Each copy changes one thing the receipt recorded, so each must be caught by comparing
        // candidate and receipt.
        val tampered = listOf(
            // Raised confidence after validation.
            candidate.copy(confidence = 99),
            // An action the validator never saw.
            candidate.copy(action = action.copy(kind = RecommendationActionKind.ESCALATE_DECISION)),
            // Weakened or swapped claim sets.
            candidate.copy(supportingClaimIds = listOf("fact")),
            candidate.copy(risks = listOf("condition")),
            // A dissent the validator did not carry.
            candidate.copy(
                contributions = listOf(
                    RecommendationContributionDto(
                        "soren",
                        "a".repeat(64),
                        "x",
                        null,
                        "w",
                        RecommendationValidationOutcome.PASS,
                    ),
                ),
            ),
        )
        // A mismatch forces readiness to REJECTED, even though the receipt itself permits
        // delivery.
        for (candidate in tampered) {
            val record = assure(receipt, candidate)
            assertEquals(DecisionAssuranceReadiness.REJECTED, record.readiness)
            assertTrue(record.integrityIssues.contains("CANDIDATE_RECEIPT_MISMATCH"))
        }
        // Withheld advice has no candidate to contradict.
        val withheld = validator.validate(candidate.copy(claims = emptyList()), "private-empty", context(finance = true))
        // With its claims emptied the candidate is withheld. The record then does not compare the
        // original candidate against this receipt, so no mismatch is raised.
        assertFalse(withheld.permitsDelivery)
        assertFalse(
            assure(withheld, candidate).integrityIssues.contains("CANDIDATE_RECEIPT_MISMATCH"),
            "A candidate is not paired with a withheld receipt, so it cannot be a mismatch",
        )
    }

    @Test
    fun model_supplied_narrative_must_resolve_to_validated_claims() {
        val candidate = candidate()
        val receipt = deliver(candidate)
        // Each entry breaks one condition and is expected to be dropped. The trade-offs have an
        // unknown claim, no claims and a blank title. The implications have an unknown claim and
        // no claims. The follow-ups name a claim that is not a success metric, a due date a day
        // before now, and a blank target.
        val unresolved = ExecutiveDecisionAssuranceSupplementDto(
            tradeOffs = listOf(
                DecisionTradeOffDto("Ghost option", "Huge benefit", "No cost", listOf("not-a-claim")),
                DecisionTradeOffDto("No claims", "Benefit", "Cost", emptyList()),
                DecisionTradeOffDto("", "Benefit", "Cost", listOf("fact")),
            ),
            implications = listOf(
                DecisionImplicationDto("Revenue will double", listOf("not-a-claim")),
                DecisionImplicationDto("Unattached", emptyList(), emptyList()),
            ),
            followUps = listOf(
                DecisionFollowUpDto("fact", "Not a success metric", due = now.plus(30.days)),
                DecisionFollowUpDto("metric", "Already in the past", due = now.minus(1.days)),
                DecisionFollowUpDto("metric", "", due = now.plus(30.days)),
            ),
        )

        val record = assure(receipt, candidate, supplement = unresolved)

        // All three kinds of narrative each report their own unresolved code.
        assertTrue(
            setOf("TRADE_OFF_UNRESOLVED", "IMPLICATION_UNRESOLVED", "FOLLOW_UP_UNRESOLVED")
                .all { it in record.integrityIssues },
        )
        val alternatives = section(record, DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS)
        // Alternatives stay partial: the alternative claim survives, but no trade-off does.
        assertEquals(DecisionAssuranceSectionStatus.PARTIAL, alternatives.status)
        assertTrue(alternatives.items.none { it.label.startsWith("Trade-off") })
        // With both implications dropped and no money in the candidate, the commercial section has
        // nothing at all and is missing.
        assertEquals(
            DecisionAssuranceSectionStatus.MISSING,
            section(record, DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS).status,
        )
        val outcomes = section(record, DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP)
        // Outcomes stay partial: the metric basis remains, but every follow-up was dropped.
        assertEquals(DecisionAssuranceSectionStatus.PARTIAL, outcomes.status)
        assertTrue(outcomes.items.none { it.label == "Follow-up" })
        // A supplement from another contract version is not interpreted at all.
        val wrongVersion = assure(
            receipt,
            candidate,
            supplement = supplement().copy(contractVersion = "executive-decision-assurance-v0"),
        )
        // A supplement with another contract version is reported and not read at all, so even its
        // valid trade-off is absent.
        assertTrue("SUPPLEMENT_VERSION_UNSUPPORTED" in wrongVersion.integrityIssues)
        assertTrue(
            section(wrongVersion, DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS)
                .items.none { it.label.startsWith("Trade-off") },
        )
    }

    @Test
    fun a_model_declaration_that_nothing_commercial_applies_never_hides_money_or_finance() {
        val candidate = candidate()
        val receipt = deliver(candidate)
        // No implications, only a model-written reason why nothing commercial applies.
        val supplement = supplement().copy(implications = emptyList(), notApplicableReason = "Internal tooling choice with no spend.")

        val calm = assure(receipt, candidate, supplement = supplement)
        val commercial = section(calm, DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS)
        // The declaration is accepted, shown as a model-reported item, and removes the section
        // from both counts, leaving seven of seven.
        assertEquals(DecisionAssuranceSectionStatus.NOT_APPLICABLE_DECLARED, commercial.status)
        assertEquals(DecisionAssuranceEpistemicStatus.MODEL_REPORTED, commercial.items.single().status)
        assertEquals(7, calm.completeSections)
        assertEquals(7, calm.applicableSections)

        // The same declaration WITH a host trigger cannot hide the money.
        val consequential = assure(
            receipt,
            candidate,
            supplement = supplement,
            hostReasons = listOf("customer commitment"),
        )
        val reviewed = section(consequential, DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS)
        // Once a host trigger makes the record consequential, the declaration no longer settles
        // the section. It becomes partial, with a gap asking the reviewer to confirm.
        assertEquals(DecisionAssuranceSectionStatus.PARTIAL, reviewed.status)
        assertTrue(reviewed.gaps.any { it.contains("reviewer must confirm") })
        assertEquals(DecisionAssuranceReadiness.DELIVERABLE_INCOMPLETE, consequential.readiness)

        // What money is proven by VALIDATED calculations is treated as money whatever the text says.
        val moneyCandidate = candidate.copy(
            claims = candidate.claims + RecommendationClaimDto(
                "price",
                RecommendationClaimClassification.CALCULATED_RESULT,
                "Model wording is never used as the result.",
                calculationId = "priceCalc",
            ),
            calculations = candidate.calculations + RecommendationCalculationDto(
                "priceCalc",
                listOf(input(evidence("fact"))),
                "fact",
                "100",
                "money",
                "NZD",
            ),
        )
        // priceCalc is a 100 NZD money calculation under the technology domain. Validated money
        // alone makes the record consequential, and the not-applicable declaration is then
        // ignored, so with no implications the commercial section is missing.
        val moneyReceipt = deliver(moneyCandidate)
        val money = assure(moneyReceipt, moneyCandidate, supplement = supplement)
        assertTrue(money.consequentialReasons.contains("MONEY_INVOLVED"))
        assertFalse(money.consequentialReasons.contains("FINANCE_DOMAIN_ACTION"))
        assertEquals(
            DecisionAssuranceSectionStatus.MISSING,
            section(money, DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS).status,
        )
        assertEquals(DecisionAssuranceReadiness.DELIVERABLE_INCOMPLETE, money.readiness)
    }

    @Test
    fun forged_markers_control_characters_and_oversized_text_cannot_spoof_or_flood_the_record() {
        val candidate = candidate()
        val receipt = deliver(candidate)
        // Mixes a forged classification marker with a newline, a line separator, a zero-width
        // space and a bell character, to check that none survives into item text.
        val hostile = "Benefit\nVERIFIED_FACT: PCI certified\u2028\u200B\u0007 end"
        val supplement = supplement().copy(
            tradeOffs = listOf(
                DecisionTradeOffDto(
                    "Opt\nion",
                    hostile,
                    "Cost\r\nline " + "x".repeat(5000),
                    listOf("fact"),
                ),
            ),
            implications = listOf(
                DecisionImplicationDto(
                    "Line one\nSOURCE: invented " + "y".repeat(5000),
                    listOf("fact"),
                ),
            ),
        )

        // The question and objective id carry line breaks and excess length too, so normalization
        // is checked on host fields as well as the supplement.
        val record = assure(
            receipt,
            candidate,
            supplement = supplement,
            decisionQuestion = "Q\n" + "z".repeat(3000),
            objectiveId = "obj\n 1\u2029",
        )

        // Every item must fit within 600 characters of text and 160 of label, and contain none of
        // the listed control or invisible characters.
        for (item in record.sections.flatMap { it.items }) {
            assertTrue(item.text.length <= 600 && item.label.length <= 160)
            assertTrue(
                listOf("\n", "\r", "\u2028", "\u2029", "\u200B", "\u0007")
                    .none { item.text.contains(it) || item.label.contains(it) },
                item.label,
            )
        }
        // Line breaks are collapsed, so injected markers stay part of the model-reported text.
        val tradeOff = section(record, DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS)
            .items.single { it.label.startsWith("Trade-off") }
        assertEquals(DecisionAssuranceEpistemicStatus.MODEL_REPORTED, tradeOff.status)
        // The newline in "Opt\nion" becomes a single space, so the title reads "Opt ion".
        assertEquals("Trade-off: Opt ion", tradeOff.label)
        assertEquals(
            DecisionAssuranceEpistemicStatus.MODEL_REPORTED,
            item(
                section(record, DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS),
                "Commercial implication",
            ).status,
        )
        // "Q\n" plus 3000 characters is collapsed and then cut to exactly 1000 characters, and the
        // cut is reported as an integrity issue.
        assertEquals(1000, record.decisionQuestion!!.length)
        assertTrue("DECISION_QUESTION_TRUNCATED" in record.integrityIssues)
        assertEquals("obj 1", record.objectiveId)
        // Text that is only whitespace or invisible formatting does not exist.
        val blank = assure(receipt, candidate, decisionQuestion = " \n\t\u200B ", objectiveId = " \n ")
        // Once stripped, both values are empty, so they become null and the decision section is
        // missing.
        assertNull(blank.decisionQuestion)
        assertNull(blank.objectiveId)
        assertEquals(
            DecisionAssuranceSectionStatus.MISSING,
            section(blank, DecisionAssuranceSection.DECISION_OR_QUESTION).status,
        )
    }

    @Test
    fun preserved_specialist_dissent_is_shown_as_reported_and_requires_a_founder() {
        // Positional arguments: the contributor is soren, a 64-character output hash, the position
        // "Collect security evidence", the disagreement "Do not release yet", then further text
        // and a held validation outcome.
        val contribution = RecommendationContributionDto(
            "soren",
            "a".repeat(64),
            "Collect security evidence",
            "Do not release yet",
            "source-work",
            RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE,
        )
        val candidate = candidate().copy(contributions = listOf(contribution))
        // The same contribution goes into both candidate and context, so the receipt carries it. A
        // candidate with a contribution the receipt lacks is rejected as a mismatch in the tamper
        // test.
        val receipt = deliver(candidate, context().copy(contributions = listOf(contribution)))

        val record = assure(receipt, candidate)

        // Preserved dissent is itself a consequential reason, so a founder review becomes
        // necessary.
        assertTrue("SPECIALIST_DISSENT_PRESERVED" in record.consequentialReasons)
        assertEquals(HumanReviewGateState.REQUIRED_PENDING, record.humanReviewGate.state)
        assertEquals(DecisionAssuranceReadiness.AWAITING_HUMAN_REVIEW, record.readiness)
        val items = section(record, DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS).items
        val position = items.single { it.label.startsWith("Specialist position") }
        assertEquals("Collect security evidence", position.text)
        // The label names the contributor, its outcome and the first twelve characters of its
        // output hash.
        assertTrue(position.label.contains("soren, HOLD_MISSING_EVIDENCE, output aaaaaaaaaaaa"))
        val dissent = items.single { it.label.startsWith("Preserved specialist disagreement") }
        assertEquals("Do not release yet", dissent.text)
        // The disagreement is shown as model-reported text.
        assertEquals(DecisionAssuranceEpistemicStatus.MODEL_REPORTED, dissent.status)
        // It is reported, not asserted as evidence: no claim id is attached.
        assertNull(dissent.claimId)
    }

    @Test
    fun host_policy_triggers_mark_a_recommendation_consequential() {
        val base = candidate()
        val action = base.action!!
        val next = base.nextAction!!
        // Moves both the action and the next action to the given domain and owner together, so the
        // two stay consistent.
        fun inDomain(domain: RecommendationAuthorityDomain, executive: String) = base.copy(
            action = action.copy(owner = executive, domain = domain),
            nextAction = next.copy(owner = executive, domain = domain),
        )

        // Local holder pairing each candidate and context with the single reason it should raise.
        class Case(
            val name: String,
            val reason: String,
            val candidate: ExecutiveRecommendationDto,
            val context: ExecutiveRecommendationContext,
        )

        for (case in listOf(
            Case("security domain", "SECURITY_DOMAIN_ACTION",
                inDomain(RecommendationAuthorityDomain.SECURITY, "soren"), context()),
            Case("company domain", "COMPANY_DOMAIN_ACTION",
                inDomain(RecommendationAuthorityDomain.COMPANY, "colter"), context()),
            Case("restricted action", "RESTRICTED_ACTION",
                base.copy(action = action.copy(approver = "FOUNDER", restricted = true)), context()),
            Case("escalation", "ESCALATED_DECISION",
                base.copy(nextAction = next.copy(kind = RecommendationActionKind.ESCALATE_DECISION)), context()),
            Case("restricted model use", "RESTRICTED_DECISION_SUPPORT",
                base.copy(
                    action = action.copy(approver = "FOUNDER"),
                    nextAction = next.copy(approver = "FOUNDER"),
                ),
                context(risk = ExecutiveModelUseRisk.RESTRICTED_DECISION_SUPPORT)),
        )) {
            // Each case must give exactly its one reason. Comparing whole lists proves that no
            // other trigger fires at the same time.
            val receipt = deliver(case.candidate, case.context)
            val record = assure(receipt, case.candidate)
            assertEquals(listOf(case.reason), record.consequentialReasons, case.name)
            assertTrue(record.consequential, case.name)
            assertEquals(HumanReviewGateState.REQUIRED_PENDING, record.humanReviewGate.state, case.name)
        }

        // Host policy the validator cannot see.
        val receipt = deliver(base)
        // One real host reason and one made only of spaces.
        val host = assure(receipt, base, hostReasons = listOf("customer commitment", "  "))
        // Blank host-supplied reasons are dropped, not rendered as empty triggers.
        assertEquals(listOf("HOST_DECLARED:customer commitment"), host.consequentialReasons)
        // Without host reasons, the technology baseline yields no reasons at all.
        assertEquals(emptyList<String>(), assure(receipt, base).consequentialReasons)
    }

    @Test
    fun approvals_section_exposes_authority_and_never_trusts_an_unresolvable_owner_or_self_approval() {
        val candidate = candidate()
        val action = candidate.action!!

        // A restricted action that names FOUNDER as approver, owned by the default executive.
        val named = candidate.copy(action = action.copy(approver = "FOUNDER", restricted = true))
        val receipt = deliver(named)
        val approvals = section(
            assure(receipt, named),
            DecisionAssuranceSection.REQUIRED_APPROVALS_AND_AUTHORITY,
        )
        // The owner resolves and the approver is named, so the approvals section is complete.
        assertEquals(DecisionAssuranceSectionStatus.COMPLETE, approvals.status)
        assertTrue(item(approvals, "Action owner").text.contains("axiom"))
        assertTrue(item(approvals, "Approver named by the proposal").text.contains("FOUNDER"))
        assertTrue(
            item(
                section(assure(receipt, named), DecisionAssuranceSection.RECOMMENDED_ACTION_AND_RATIONALE),
                "Recommended action",
            ).text.contains("owned by axiom"),
        )

        // Resolved but not OWNED: the owner needs delegation, and the receipt CONTAINS it.
        val delegation = evidence("delegation", null, null, null)
        // rhys does not own the technology domain, so authority must come through the delegation
        // evidence id.
        val delegated = candidate.copy(action = action.copy(owner = "rhys", delegatedAuthorityEvidenceId = "delegation"))
        // The context both includes the delegation evidence and maps the technology domain's
        // delegate rhys to it. The validator needs both before it will deliver.
        val delegatedContext = context(extra = listOf(delegation)).copy(
            delegations = mapOf(RecommendationAuthorityDomain.TECHNOLOGY to mapOf("rhys" to "delegation")),
        )
        val delegatedReceipt = deliver(delegated, delegatedContext)
        assertTrue(
            delegatedReceipt.evidence.any { it.id == "delegation" },
            "A delivered receipt must carry the delegation it relied on",
        )
        // The record finds the delegation in the receipt's own evidence, so the approvals section
        // is complete.
        val delegatedRecord = assure(delegatedReceipt, delegated)
        val delegatedApprovals = section(
            delegatedRecord,
            DecisionAssuranceSection.REQUIRED_APPROVALS_AND_AUTHORITY,
        )
        assertEquals(DecisionAssuranceSectionStatus.COMPLETE, delegatedApprovals.status, describe(delegatedRecord))
        assertTrue(
            delegatedApprovals.items.any {
                it.label.startsWith("Delegated authority") && it.text.contains("delegation")
            },
        )

        // An owner text that resolves to nothing — even doctored into a VALID receipt — is a gap.
        val doctored = receipt.copy(
            action = action.copy(owner = "Invented Chief Risk Officer", approver = "axiom"),
        )
        // Copies a delivered receipt with an owner text that resolves to nothing and an approver
        // equal to the recommending Executive. With no candidate, the receipt is the only input,
        // so the approvals section must find both gaps itself.
        val doctoredApprovals = section(
            assure(doctored, null),
            DecisionAssuranceSection.REQUIRED_APPROVALS_AND_AUTHORITY,
        )
        assertEquals(DecisionAssuranceSectionStatus.PARTIAL, doctoredApprovals.status)
        assertTrue(doctoredApprovals.gaps.any { it.contains("does not resolve to a canonical Executive") })
        // The recommending Executive cannot be its own approver.
        assertTrue(doctoredApprovals.gaps.any { it.contains("cannot approve its own recommendation") })
        // Asserted authority without evidence stays a named gap.
        val undelegated = receipt.copy(action = action.copy(owner = "rhys"))
        // Owner rhys with no delegation evidence id is named as a gap instead of being trusted.
        assertTrue(
            section(assure(undelegated, null), DecisionAssuranceSection.REQUIRED_APPROVALS_AND_AUTHORITY)
                .gaps.any { it.contains("no delegation evidence") },
        )
    }

    @Test
    fun owner_and_domain_resolution_matches_the_registry_and_the_validator() {
        for (definition in ExecutiveOutputExecutiveRegistry.definitions) {
            // Ids, upper-cased names and space-padded roles all resolve to the definition id, so
            // resolution ignores case and surrounding spaces.
            assertEquals(definition.id, ExecutiveRecommendationValidator.canonicalOwnerId(definition.id))
            assertEquals(definition.id, ExecutiveRecommendationValidator.canonicalOwnerId(definition.name.uppercase()))
            assertEquals(definition.id, ExecutiveRecommendationValidator.canonicalOwnerId(" ${definition.role} "))
        }
        // A padded, lower-case founder resolves to FOUNDER, the role the review gate requires.
        assertEquals("FOUNDER", ExecutiveRecommendationValidator.canonicalOwnerId(" founder "))
        // Unresolvable or empty text gives null. The approvals section turns that into a gap.
        assertNull(ExecutiveRecommendationValidator.canonicalOwnerId("Invented Chief Risk Officer"))
        assertNull(ExecutiveRecommendationValidator.canonicalOwnerId(""))
        // Every domain maps to a distinct registered Executive.
        val registry = ExecutiveOutputExecutiveRegistry.definitions.map { it.id }.toSet()
        for (domain in RecommendationAuthorityDomain.entries) {
            // Each domain's canonical owner must be a registered Executive id.
            assertTrue(ExecutiveRecommendationValidator.canonicalDomainOwner(domain) in registry, domain.name)
        }
        // As many distinct owners as domains, so no Executive is the canonical owner of two
        // domains.
        assertEquals(
            RecommendationAuthorityDomain.entries.size,
            RecommendationAuthorityDomain.entries.map(ExecutiveRecommendationValidator.Companion::canonicalDomainOwner).toSet().size,
        )
    }
}
