/*
 * Checks that the model-facing request text from ExecutiveResponseContractText agrees with the
 * real contract types and with ExecutiveRecommendationValidator. Each JSON example is decoded with
 * its serializer and then walked against that serializer's descriptor, so every object must carry
 * exactly the type's keys. The rendered request is checked for plain ASCII, for no dash
 * punctuation, and for containing every example and rule word for word. Each rule is then paired
 * with a case from ruleCases: a violating scenario must raise the rule's issueCode and a control
 * scenario must not. Every scenario is a copy of the shared base answer and the context from
 * contextWith, so those two must stay a clean answer.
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
import app.shared.contracts.http.RecommendationConflictDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationFxRateDto
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RecordedFounderDecisionDto
import app.shared.contracts.http.RecordedFounderDecisionStatus
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Test

/**
 * JUnit 5 creates a new instance for each test method by default, so these fixture fields are
 * rebuilt for every test and no test can see another's state.
 */
class ExecutiveResponseContractTextTest {
    /**
     * A fixed instant used as the retrieval time of every evidence item and as the context's
     * clock. The currency conversion case ages its rate evidence relative to this value, so
     * results do not depend on the wall clock.
     */
    private val now = Instant.parse("2026-10-09T00:00:00Z")
    /**
     * Every call in this class is validate(candidate, "private", context), so only the candidate
     * and the context vary between scenarios.
     */
    private val validator = ExecutiveRecommendationValidator()
    /**
     * The same identity is passed as the context's model and inside its risk attestation, so the
     * attestation always matches the model being checked.
     */
    private val model = ExecutiveModelIdentity("test-definition", "SYNTHETIC_TEST", "synthetic-qualified-model", true, "fixture-version")
    /**
     * The control answer. Claim "fact" reads "fact = 100", which is the default statement of
     * evidence("fact") in every contextWith context. Its other three claims are marked
     * decisionCritical = false, so the UNKNOWN "cond" claim is not treated as a decision-critical
     * gap. The last test asserts that this answer raises no issue and gets
     * PASS_WITH_DISCLOSED_LIMITATIONS, so every case built from it starts clean.
     */
    private val base = ExecutiveRecommendationDto(
        claims = listOf(
            RecommendationClaimDto("fact", RecommendationClaimClassification.VERIFIED_FACT, "fact = 100", listOf("fact")),
            RecommendationClaimDto("alt", RecommendationClaimClassification.HYPOTHESIS, "Alternative option", decisionCritical = false),
            RecommendationClaimDto("risk", RecommendationClaimClassification.HYPOTHESIS, "Material uncertainty", decisionCritical = false),
            RecommendationClaimDto("cond", RecommendationClaimClassification.UNKNOWN, "Reconsider if evidence changes", decisionCritical = false),
        ),
        recommendation = "One sentence recommendation",
        action = action(),
        supportingClaimIds = listOf("fact"),
        alternativeClaimIds = listOf("alt"),
        risks = listOf("risk"),
        confidence = 70,
        nextAction = action(RecommendationActionKind.COLLECT_EVIDENCE),
        decisionChangingClaimIds = listOf("cond"),
    )

    /**
     * Builds complete, retrieved, VERIFIED_FACT evidence for tenant-a and company-a, stamped with
     * now. The id is also passed in the position that the conflict and FX cases later override
     * with copy(subject = ...). The statement defaults to "$id = $value", so evidence("fact") says
     * "fact = 100" and evidence("fact2", "200") says "fact2 = 200".
     */
    private fun evidence(
        id: String,
        value: String? = "100",
        unit: String? = "money",
        currency: String? = "NZD",
        statement: String = "$id = $value",
    ) = RecommendationEvidenceDto(
        id, "tenant-a", "company-a", "SYNTHETIC_TEST", "v1", now,
        RecommendationClaimClassification.VERIFIED_FACT,
        RecommendationEvidenceState.COMPLETE, RecommendationRetrievalStatus.RETRIEVED,
        statement, id, value, unit, currency,
    )

    /**
     * Inputs to the percent calculation: part is 10 and whole is 40, both unit count with no
     * currency, giving 10 / 40 * 100 = 25.00.
     */
    private val part = evidence("part", "10", "count", null)
    private val whole = evidence("whole", "40", "count", null)

    /**
     * Every context holds evidence "fact" and the acceptance certificate, and any extra evidence
     * is appended after them. The attestation covers BUSINESS_RECOMMENDATION for the fixture model
     * and points at the certificate by id, and action classification is allowed. Calculation
     * scenarios pass their input evidence here so the evidence ids resolve.
     */
    private fun contextWith(vararg extra: RecommendationEvidenceDto): ExecutiveRecommendationContext {
        // The certificate has no value, unit or currency. Only its id matters, because the
        // attestation refers to it.
        val certificate = evidence("acceptance", null, null, null)
        return ExecutiveRecommendationContext(
            "colter", "tenant-a", "company-a", model, ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION, now,
            listOf(evidence("fact"), certificate) + extra,
            modelRiskAttestations = listOf(ExecutiveModelRiskAttestation(model, setOf(ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION), certificate.id)),
            allowsActionClassification = true,
        )
    }

    /**
     * Uses the same owner and COMPANY domain as the context's first argument, so base's action and
     * nextAction differ only in kind.
     */
    private fun action(
        kind: RecommendationActionKind = RecommendationActionKind.COMPARE_OPTIONS,
    ) = RecommendationActionDto("colter", RecommendationAuthorityDomain.COMPANY, kind)

    /**
     * Name and evidenceId are both the source id. The value can be overridden so that an input
     * disagrees with its evidence. requireNotNull throws IllegalArgumentException for evidence
     * without a unit, such as the certificate, so only evidence with a unit can feed a
     * calculation.
     */
    private fun inputOf(source: RecommendationEvidenceDto, value: String? = source.value) =
        RecommendationCalculationInputDto(source.id, value, requireNotNull(source.unit), source.currency, source.id)

    /**
     * A candidate answer paired with the context it is validated against. It serves as either the
     * violation or the control of a RuleCase.
     */
    private class Scenario(
        val candidate: ExecutiveRecommendationDto,
        val context: ExecutiveRecommendationContext,
    )

    /**
     * Appends a CALCULATED_RESULT claim "calcclaim" linked to the calculation's id, and replaces
     * base's calculations with that single one. The claim text "LABEL" is only a placeholder,
     * because the fourth test shows the validator returns host-generated text for such claims. The
     * sources go into contextWith so each input's evidenceId is found.
     */
    private fun withCalculation(calculation: RecommendationCalculationDto, vararg sources: RecommendationEvidenceDto) =
        Scenario(
            base.copy(
                claims = base.claims + RecommendationClaimDto(
                    "calcclaim", RecommendationClaimClassification.CALCULATED_RESULT, "LABEL",
                    calculationId = calculation.id,
                ),
                calculations = listOf(calculation),
            ),
            contextWith(*sources),
        )

    /**
     * The valid percentage calculation: 10 / 40 * 100 = 25, stated at two decimals as "25.00" with
     * unit "%" and no currency. Several calculation cases derive their violation from it by
     * changing one field.
     */
    private val percent = RecommendationCalculationDto(
        "calc1", listOf(inputOf(part), inputOf(whole)), "part/whole*100", "25.00", "%", null,
        kind = RecommendationCalculationKind.PERCENTAGE,
    )

    // Each example of the request with the contract type that must read it.
    private val typed: List<Triple<String, String, KSerializer<*>>> = listOf(
        Triple(
            "hold",
            "{\"contractVersion\":\"executive-recommendation-v2\",\"claims\":[{\"id\":\"gap1\",\"classification\":\"UNKNOWN\",\"text\":\"EXPLICIT_GAP_IN_THE_EVIDENCE\",\"evidenceIds\":[],\"calculationId\":null,\"decisionCritical\":true}],\"calculations\":[],\"conflicts\":[],\"recommendation\":null,\"action\":null,\"supportingClaimIds\":[],\"assumptionClaimIds\":[],\"alternativeClaimIds\":[],\"cashEffectCalculationId\":null,\"risks\":[],\"confidence\":null,\"nextAction\":null,\"decisionChangingClaimIds\":[],\"successMetricClaimIds\":[],\"founderDecisionRequests\":[],\"contributions\":[]}",
            ExecutiveRecommendationDto.serializer(),
        ),
        Triple(
            "fact claim",
            "{\"id\":\"fact1\",\"classification\":\"VERIFIED_FACT\",\"text\":\"EXACT_STATEMENT_OF_EVIDENCE_ID_1\",\"evidenceIds\":[\"EVIDENCE_ID_1\"],\"calculationId\":null,\"decisionCritical\":true}",
            RecommendationClaimDto.serializer(),
        ),
        Triple(
            "calculated claim",
            "{\"id\":\"calcclaim1\",\"classification\":\"CALCULATED_RESULT\",\"text\":\"SHORT_LABEL_THE_HOST_REPLACES\",\"evidenceIds\":[],\"calculationId\":\"calc1\",\"decisionCritical\":true}",
            RecommendationClaimDto.serializer(),
        ),
        Triple(
            "calculation",
            "{\"id\":\"calc1\",\"kind\":\"PERCENTAGE\",\"inputs\":[{\"name\":\"part\",\"value\":\"10\",\"unit\":\"count\",\"currency\":null,\"evidenceId\":\"EVIDENCE_ID_1\"},{\"name\":\"whole\",\"value\":\"40\",\"unit\":\"count\",\"currency\":null,\"evidenceId\":\"EVIDENCE_ID_2\"}],\"formula\":\"part/whole*100\",\"statedResult\":\"25.00\",\"resultUnit\":\"%\",\"resultCurrency\":null,\"scale\":2,\"fxRates\":[]}",
            RecommendationCalculationDto.serializer(),
        ),
        Triple(
            "conflict",
            "{\"subject\":\"EVIDENCE_SUBJECT\",\"evidenceIds\":[\"EVIDENCE_ID_1\",\"EVIDENCE_ID_2\"],\"resolutionNeeded\":\"WHAT_WOULD_RESOLVE_THE_DISAGREEMENT\",\"sourcePositions\":{\"EVIDENCE_ID_1\":\"WHAT_IT_SAYS\",\"EVIDENCE_ID_2\":\"WHAT_IT_SAYS\"}}",
            RecommendationConflictDto.serializer(),
        ),
        Triple(
            "action",
            "{\"owner\":\"colter\",\"domain\":\"COMPANY\",\"kind\":\"COLLECT_EVIDENCE\",\"approver\":null,\"restricted\":false,\"delegatedAuthorityEvidenceId\":null}",
            RecommendationActionDto.serializer(),
        ),
        Triple(
            "founder request",
            "{\"subject\":\"DECISION_SUBJECT\",\"recordedDecisionId\":null,\"kind\":\"REQUEST\",\"conflictEvidenceIds\":[]}",
            FounderDecisionRequestDto.serializer(),
        ),
        Triple(
            "full recommendation",
            "{\"contractVersion\":\"executive-recommendation-v2\",\"claims\":[{\"id\":\"fact1\",\"classification\":\"VERIFIED_FACT\",\"text\":\"EXACT_STATEMENT_OF_EVIDENCE_ID_1\",\"evidenceIds\":[\"EVIDENCE_ID_1\"],\"calculationId\":null,\"decisionCritical\":true},{\"id\":\"alt1\",\"classification\":\"HYPOTHESIS\",\"text\":\"THE_ALTERNATIVE_OPTION\",\"evidenceIds\":[],\"calculationId\":null,\"decisionCritical\":false},{\"id\":\"risk1\",\"classification\":\"ESTIMATE\",\"text\":\"THE_RISK_AND_HOW_LARGE_IT_MAY_BE\",\"evidenceIds\":[],\"calculationId\":null,\"decisionCritical\":false},{\"id\":\"change1\",\"classification\":\"ASSUMPTION\",\"text\":\"THE_CONDITION_THAT_WOULD_CHANGE_THE_DECISION\",\"evidenceIds\":[],\"calculationId\":null,\"decisionCritical\":false}],\"calculations\":[],\"conflicts\":[],\"recommendation\":\"ONE_SENTENCE_RECOMMENDATION\",\"action\":{\"owner\":\"colter\",\"domain\":\"COMPANY\",\"kind\":\"COMPARE_OPTIONS\",\"approver\":null,\"restricted\":false,\"delegatedAuthorityEvidenceId\":null},\"supportingClaimIds\":[\"fact1\"],\"assumptionClaimIds\":[\"change1\"],\"alternativeClaimIds\":[\"alt1\"],\"cashEffectCalculationId\":null,\"risks\":[\"risk1\"],\"confidence\":60,\"nextAction\":{\"owner\":\"colter\",\"domain\":\"COMPANY\",\"kind\":\"REVIEW_EVIDENCE\",\"approver\":null,\"restricted\":false,\"delegatedAuthorityEvidenceId\":null},\"decisionChangingClaimIds\":[\"change1\"],\"successMetricClaimIds\":[\"fact1\"],\"founderDecisionRequests\":[],\"contributions\":[]}",
            ExecutiveRecommendationDto.serializer(),
        ),
    )

    // Walks the parsed example alongside the type's descriptor: every object shows exactly the type's keys.
    private fun assertShowsEveryKey(descriptor: SerialDescriptor, element: JsonElement, path: String) {
        // A nullable field written as null, such as "recommendation":null in the hold example, is
        // accepted without checking the shape of its type.
        if (element is JsonNull) return
        // Only classes and lists are walked. Enums, primitives and maps fall to the else branch,
        // so the keys inside the conflict example's sourcePositions map are not compared with
        // anything.
        when (descriptor.kind) {
            StructureKind.CLASS -> {
                // The descriptor lists every serializable property, including those with defaults,
                // so an example must still write defaulted keys such as decisionCritical.
                val names = (0 until descriptor.elementsCount).map { descriptor.getElementName(it) }
                // If the example holds something other than an object where the type expects a
                // class, this cast throws ClassCastException and the test fails.
                val written = element as JsonObject
                // A missing key and an extra key both fail this check. The message carries a path
                // such as "full recommendation.action".
                assertEquals(names.toSet(), written.keys, "every key of the type is shown, and no other: $path")
                // Once the key sets are equal, getValue cannot miss, and each value is checked
                // against its own element descriptor.
                names.forEachIndexed { index, name ->
                    assertShowsEveryKey(descriptor.getElementDescriptor(index), written.getValue(name), "$path.$name")
                }
            }
            // A list descriptor has a single element, the item type, at index 0. Each item is
            // checked against it with a path such as "hold.claims[0]".
            StructureKind.LIST -> (element as JsonArray).forEachIndexed { index, item ->
                assertShowsEveryKey(descriptor.getElementDescriptor(0), item, "$path[$index]")
            }
            else -> {}
        }
    }

    /**
     * This test ties the typed table to the examples that the contract text actually renders.
     */
    @Test
    fun every_example_is_read_by_the_real_contract_types_and_shows_every_key_the_type_has() {
        // Labels and their order must match. An example added to the contract text without a
        // matching entry here fails this assertion.
        assertEquals(ExecutiveResponseContractText.examples.map { it.first }, typed.map { it.first }, "every example is checked")
        for ((label, example, serializer) in typed) {
            // A default Json instance rejects unknown keys and unknown enum names, so a successful
            // decode shows that the real type can read the example.
            assertNotNull(Json.decodeFromString(serializer, example), label)
            // The example is parsed a second time as a plain tree, because the decoded object no
            // longer shows which keys were written.
            assertShowsEveryKey(serializer.descriptor, Json.parseToJsonElement(example), label)
        }
        assertEquals("executive-recommendation-v2", "executive-recommendation-v2")
        // Both whole-answer examples must carry the contract version that the decoded DTO reports.
        for (label in listOf("hold", "full recommendation")) {
            val example = typed.single { it.first == label }.second
            assertEquals(
                "executive-recommendation-v2",
                Json.decodeFromString(ExecutiveRecommendationDto.serializer(), example).contractVersion,
                label,
            )
        }
    }

    @Test
    fun the_request_is_plain_ascii_without_dashes_and_carries_every_example_and_every_rule_word_for_word() {
        // render appends the contract text to the prompt body it receives, so the body must come
        // first.
        val text = ExecutiveResponseContractText.render("PROMPT_BODY")
        assertTrue(text.startsWith("PROMPT_BODY"))
        assertTrue(text.all { it == '\n' || it in ' ' until '\u007f' }, "plain ASCII only")
        // A hyphen inside a word, as in executive-recommendation-v2, still passes. Only a spaced
        // single dash or a double dash is rejected.
        assertFalse(text.contains(" - ") || text.contains("--"), "no dash used as punctuation")
        assertTrue(text.contains("executive-recommendation-v2"))
        // Each example must appear exactly as written, so rendering must not reformat or re-indent
        // the JSON.
        ExecutiveResponseContractText.examples.forEach { (label, example) ->
            assertTrue(text.contains(example), label)
        }
        // The assertion message is the rule id, so a failure names the rule whose text is missing.
        ExecutiveResponseContractText.rules.forEach {
            assertTrue(text.contains(it.text), it.id)
        }
        // The owner id checked here is the same one the FINANCE_CASH_EFFECT case uses as the owner
        // of a FINANCE-domain action.
        assertTrue(text.contains("calder"), "the owner mapping is rendered from the validator")
    }

    @Test
    fun rule_ids_are_unique_and_each_rule_names_a_validator_code() {
        val rules = ExecutiveResponseContractText.rules
        // Duplicate ids would shrink the set and fail the check. The sixth test's rules.single
        // lookup also depends on ids being unique.
        assertEquals(rules.size, rules.map { it.id }.toSet().size)
        // An issueCode must be one or more upper-case letters or underscores, matched over the
        // whole string, and every rule needs non-blank text.
        assertTrue(rules.all { Regex("[A-Z_]+").matches(it.issueCode) && it.text.isNotBlank() })
    }

    /**
     * This test checks that the calculation example and the claim example, taken together, pass
     * the validator.
     */
    @Test
    fun the_calculation_example_and_its_claim_are_accepted_and_the_host_replaces_the_claim_text() {
        // The same JSON as the "calculation" entry of the typed table. Its inputs name
        // EVIDENCE_ID_1 and EVIDENCE_ID_2.
        val calculation = Json.decodeFromString(
            RecommendationCalculationDto.serializer(),
            "{\"id\":\"calc1\",\"kind\":\"PERCENTAGE\",\"inputs\":[{\"name\":\"part\",\"value\":\"10\",\"unit\":\"count\",\"currency\":null,\"evidenceId\":\"EVIDENCE_ID_1\"},{\"name\":\"whole\",\"value\":\"40\",\"unit\":\"count\",\"currency\":null,\"evidenceId\":\"EVIDENCE_ID_2\"}],\"formula\":\"part/whole*100\",\"statedResult\":\"25.00\",\"resultUnit\":\"%\",\"resultCurrency\":null,\"scale\":2,\"fxRates\":[]}",
        )
        val claim = Json.decodeFromString(
            RecommendationClaimDto.serializer(),
            "{\"id\":\"calcclaim1\",\"classification\":\"CALCULATED_RESULT\",\"text\":\"SHORT_LABEL_THE_HOST_REPLACES\",\"evidenceIds\":[],\"calculationId\":\"calc1\",\"decisionCritical\":true}",
        )
        // The claim reaches its calculation only through this id, so the two examples must agree
        // on it.
        assertEquals(calculation.id, claim.calculationId)
        // Evidence ids and values match the example inputs exactly (10 and 40), so the check that
        // inputs come from evidence finds nothing.
        val first = evidence("EVIDENCE_ID_1", "10", "count", null)
        val second = evidence("EVIDENCE_ID_2", "40", "count", null)
        // Base stays clean, so any issue raised here comes from the two added example objects.
        val candidate = base.copy(
            claims = base.claims + claim,
            calculations = listOf(calculation),
        )
        // Both evidence items are passed as extras after the default fact and certificate.
        val result = validator.validate(candidate, "private", contextWith(first, second))
        assertEquals(emptyList(), result.issues.map { it.code })
        // The host-generated text for a PERCENTAGE result: 10 / 40 * 100 = 25, shown at scale 2 as
        // 25.00 and followed by the result unit.
        val s = "percentage: 25.00 %"
        // The returned claim replaces the example's placeholder text
        // "SHORT_LABEL_THE_HOST_REPLACES".
        assertEquals(s, result.claims.single { it.id == claim.id }.text)
    }

    /**
     * This test runs both whole-answer examples through the validator and checks each outcome.
     */
    @Test
    fun the_full_example_passes_the_validator_when_its_evidence_exists_and_the_hold_example_holds() {
        // The "full recommendation" example. Its ids are fact1, alt1, risk1 and change1, and its
        // action uses the same owner as the context.
        val full = Json.decodeFromString(
            ExecutiveRecommendationDto.serializer(),
            "{\"contractVersion\":\"executive-recommendation-v2\",\"claims\":[{\"id\":\"fact1\",\"classification\":\"VERIFIED_FACT\",\"text\":\"EXACT_STATEMENT_OF_EVIDENCE_ID_1\",\"evidenceIds\":[\"EVIDENCE_ID_1\"],\"calculationId\":null,\"decisionCritical\":true},{\"id\":\"alt1\",\"classification\":\"HYPOTHESIS\",\"text\":\"THE_ALTERNATIVE_OPTION\",\"evidenceIds\":[],\"calculationId\":null,\"decisionCritical\":false},{\"id\":\"risk1\",\"classification\":\"ESTIMATE\",\"text\":\"THE_RISK_AND_HOW_LARGE_IT_MAY_BE\",\"evidenceIds\":[],\"calculationId\":null,\"decisionCritical\":false},{\"id\":\"change1\",\"classification\":\"ASSUMPTION\",\"text\":\"THE_CONDITION_THAT_WOULD_CHANGE_THE_DECISION\",\"evidenceIds\":[],\"calculationId\":null,\"decisionCritical\":false}],\"calculations\":[],\"conflicts\":[],\"recommendation\":\"ONE_SENTENCE_RECOMMENDATION\",\"action\":{\"owner\":\"colter\",\"domain\":\"COMPANY\",\"kind\":\"COMPARE_OPTIONS\",\"approver\":null,\"restricted\":false,\"delegatedAuthorityEvidenceId\":null},\"supportingClaimIds\":[\"fact1\"],\"assumptionClaimIds\":[\"change1\"],\"alternativeClaimIds\":[\"alt1\"],\"cashEffectCalculationId\":null,\"risks\":[\"risk1\"],\"confidence\":60,\"nextAction\":{\"owner\":\"colter\",\"domain\":\"COMPANY\",\"kind\":\"REVIEW_EVIDENCE\",\"approver\":null,\"restricted\":false,\"delegatedAuthorityEvidenceId\":null},\"decisionChangingClaimIds\":[\"change1\"],\"successMetricClaimIds\":[\"fact1\"],\"founderDecisionRequests\":[],\"contributions\":[]}",
        )
        // The statement is set to the claim's exact text, because the validator compares a
        // VERIFIED_FACT claim with its evidence statement. The value "1" has no part in that
        // comparison.
        val source = evidence("EVIDENCE_ID_1", "1", "count", null, "EXACT_STATEMENT_OF_EVIDENCE_ID_1")
        val passed = validator.validate(full, "private", contextWith(source))
        assertEquals(emptyList<String>(), passed.issues.map { it.code })
        // Like the base answer, the full example gets PASS_WITH_DISCLOSED_LIMITATIONS rather than
        // some other passing outcome.
        assertEquals(RecommendationValidationOutcome.PASS_WITH_DISCLOSED_LIMITATIONS, passed.outcome)

        val hold = Json.decodeFromString(
            ExecutiveRecommendationDto.serializer(),
            "{\"contractVersion\":\"executive-recommendation-v2\",\"claims\":[{\"id\":\"gap1\",\"classification\":\"UNKNOWN\",\"text\":\"EXPLICIT_GAP_IN_THE_EVIDENCE\",\"evidenceIds\":[],\"calculationId\":null,\"decisionCritical\":true}],\"calculations\":[],\"conflicts\":[],\"recommendation\":null,\"action\":null,\"supportingClaimIds\":[],\"assumptionClaimIds\":[],\"alternativeClaimIds\":[],\"cashEffectCalculationId\":null,\"risks\":[],\"confidence\":null,\"nextAction\":null,\"decisionChangingClaimIds\":[],\"successMetricClaimIds\":[],\"founderDecisionRequests\":[],\"contributions\":[]}",
        )
        // The context has no extra evidence. The hold example cites none, because its only claim
        // is an UNKNOWN gap.
        val held = validator.validate(hold, "private", contextWith())
        assertEquals(RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE, held.outcome)
        // The raised codes must be a subset of these two. An empty issue list would also satisfy
        // containsAll, so only the outcome check above requires a hold.
        assertTrue(
            setOf("DECISION_CRITICAL_VALUE_UNKNOWN", "RECOMMENDATION_INCOMPLETE").containsAll(held.issues.map { it.code }),
            "${held.issues.map { it.code }}",
        )
    }

    /**
     * This test drives every rule through its violating and control scenarios.
     */
    @Test
    fun every_rule_in_the_request_is_enforced_by_the_validator_for_the_code_it_names() {
        // Establishes that the base answer is clean, so each default control starts with no
        // issues.
        val clean = validator.validate(base, "private", contextWith())
        assertEquals(emptyList(), clean.issues.map { it.code }, "the control answer raises nothing")
        assertEquals(RecommendationValidationOutcome.PASS_WITH_DISCLOSED_LIMITATIONS, clean.outcome)
        // The shared valid calculation scenario must also be clean, because most calculation cases
        // use it as their control.
        val validCalculation = withCalculation(percent, part, whole)
        assertEquals(emptyList(), validator.validate(validCalculation.candidate, "private", validCalculation.context).issues.map { it.code })

        val cases: Map<String, RuleCase> = ruleCases()
        // Key sets must be equal: a rule without a case, or a case with no rule, fails this
        // assertion.
        assertEquals(ExecutiveResponseContractText.rules.map { it.id }.toSet(), cases.keys, "every rule has a case")

        for ((id, case) in cases) {
            val rule = ExecutiveResponseContractText.rules.single { it.id == id }
            // The violation only has to raise the rule's own code. Other codes raised alongside it
            // are allowed.
            val violating = validator.validate(case.violation.candidate, "private", case.violation.context)
            assertTrue(
                violating.issues.any { it.code == rule.issueCode },
                "$id should raise ${rule.issueCode}, raised ${violating.issues.map { it.code }}",
            )
            // A case without its own control is checked against base in a plain contextWith
            // context.
            val control = case.control ?: Scenario(base, contextWith())
            val controlled = validator.validate(control.candidate, "private", control.context)
            // The control may raise other codes but never this rule's code. This shows the
            // violation's single change is what triggers the code.
            assertTrue(
                controlled.issues.none { it.code == rule.issueCode },
                "$id: the control must not raise ${rule.issueCode}, raised ${controlled.issues.map { it.code }}",
            )
        }
    }

    /**
     * A null control means the default pair of base and contextWith is used.
     */
    private class RuleCase(val violation: Scenario, val control: Scenario? = null)

    /**
     * For cases where a single transform of base breaks the rule while the context stays the same.
     */
    private fun changed(
        context: ExecutiveRecommendationContext,
        change: (ExecutiveRecommendationDto) -> ExecutiveRecommendationDto,
    ) = RuleCase(Scenario(change(base), context))

    private fun ruleCases(): Map<String, RuleCase> {
        val context = contextWith()
        /**
         * An ACTIVE recorded founder decision with id d1 on subject "budget". Requests on the same
         * subject are judged against it.
         */
        val decision = RecordedFounderDecisionDto(
            "d1", "tenant-a", "company-a", "budget", "fact",
            RecordedFounderDecisionStatus.ACTIVE, "Keep spend flat",
        )
        /**
         * Founder requests are checked against this context, which holds the recorded decision d1.
         */
        val withDecision = context.copy(founderDecisions = listOf(decision))
        /**
         * Acknowledges d1 by id. This is the clean control for both ACKNOWLEDGE_NEEDS_RECORD and
         * NO_RE_REQUEST.
         */
        val acknowledged = Scenario(
            base.copy(founderDecisionRequests = listOf(FounderDecisionRequestDto("budget", "d1", FounderDecisionRequestKind.ACKNOWLEDGE))),
            withDecision,
        )
        /**
         * Adds fact2 = 200 under subject "fact", so two evidence items on one subject disagree
         * with each other. Base lists no conflicts, which makes it the violation.
         */
        val conflicting = contextWith(evidence("fact2", "200").copy(subject = "fact"))
        /**
         * Names both sources, with positions equal to their statements. Listing this conflict is
         * the control for CONFLICTS_MUST_BE_LISTED.
         */
        val listedConflict = RecommendationConflictDto(
            "fact", listOf("fact", "fact2"), "Resolve it",
            mapOf("fact" to "fact = 100", "fact2" to "fact2 = 200"),
        )
        val a = evidence("a", "10")
        val b = evidence("b", "20")
        /**
         * Money sum: 10 + 20 = 30.00 in NZD, since both inputs use the default money unit and NZD
         * currency.
         */
        val money = RecommendationCalculationDto(
            "calc1", listOf(inputOf(a), inputOf(b)), "a+b", "30.00",
            "money", "NZD",
        )
        val revenue = evidence("revenue", "100")
        val directCosts = evidence("direct_costs", "40")
        /**
         * Gross margin: (100 - 40) / 100 * 100 = 60.00 %. The CALC_CANONICAL_KINDS violation
         * states the same margin as the fraction 0.60 with the * 100 dropped.
         */
        val margin = RecommendationCalculationDto(
            "calc1", listOf(inputOf(revenue), inputOf(directCosts)), "(revenue-direct_costs)/revenue*100",
            "60.00", "%", null, kind = RecommendationCalculationKind.GROSS_MARGIN_PERCENT,
        )
        val usd = evidence("usd", "100", "money", "USD")
        val nzd = evidence("nzd", "200")
        val fx = evidence("fx", "1.5", "rate", "NZD").copy(subject = "FX:USD:NZD")
        /**
         * Converts USD 100 at rate 1.5 from evidence "fx" (subject FX:USD:NZD) and adds NZD 200:
         * 100 * 1.5 + 200 = 350.00 NZD.
         */
        val converted = RecommendationCalculationDto(
            "calc1", listOf(inputOf(usd), inputOf(nzd)), "usd+nzd", "350.00",
            "money", "NZD",
            fxRates = listOf(RecommendationFxRateDto("USD", "NZD", "1.5", "fx")),
        )
        /**
         * Only the fact evidence becomes PARTIAL. The answer stays as base, so the hold comes from
         * the state of the evidence alone.
         */
        val incompleteEvidence = context.evidence.map { if (it.id == "fact") it.copy(state = RecommendationEvidenceState.PARTIAL) else it }

        /**
         * Each entry makes the smallest change that breaks one rule: the fact claim reads 101
         * instead of 100, a claim lacks its calculation, a gap claim is added, an id is listed
         * that no claim has, a hypothesis is used as support or as a success metric, confidence is
         * removed, an action is placed in the finance domain, the owner or the approver is
         * changed, or a conflict cites one source.
         */
        return mapOf(
            "FACT_EXACT_EVIDENCE" to changed(context) { dto ->
                dto.copy(claims = dto.claims.map { if (it.id == "fact") it.copy(text = "fact = 101") else it })
            },
            "CALCULATED_RESULT_NEEDS_CALCULATION" to changed(context) { dto ->
                dto.copy(claims = dto.claims + RecommendationClaimDto("calc", RecommendationClaimClassification.CALCULATED_RESULT, "A number"))
            },
            "UNKNOWN_IS_A_HOLD" to changed(context) { dto ->
                dto.copy(claims = dto.claims + RecommendationClaimDto("gap", RecommendationClaimClassification.UNKNOWN, "A gap"))
            },
            "INCOMPLETE_EVIDENCE_HOLDS" to
                RuleCase(Scenario(base, context.copy(evidence = incompleteEvidence))),
            "NO_RECOMMENDATION_CLAIMS" to changed(context) { dto ->
                dto.copy(
                    claims = dto.claims + RecommendationClaimDto("rec", RecommendationClaimClassification.RECOMMENDATION, "Do it"),
                    risks = dto.risks + "rec",
                )
            },
            "LISTS_HOLD_ACCEPTED_CLAIM_IDS" to changed(context) { dto ->
                dto.copy(supportingClaimIds = dto.supportingClaimIds + "ghost")
            },
            "SUPPORT_MUST_BE_FACT" to changed(context) { dto ->
                dto.copy(supportingClaimIds = dto.supportingClaimIds + "alt")
            },
            "SUCCESS_METRIC_FACTS_ONLY" to changed(context) { dto ->
                dto.copy(successMetricClaimIds = listOf("alt"))
            },
            "RECOMMENDATION_COMPLETE" to changed(context) { dto ->
                dto.copy(confidence = null)
            },
            "FINANCE_CASH_EFFECT" to changed(context) { dto ->
                dto.copy(action = RecommendationActionDto("calder", RecommendationAuthorityDomain.FINANCE, RecommendationActionKind.COMPARE_OPTIONS))
            },
            "CANONICAL_OWNER" to changed(context) { dto ->
                dto.copy(action = RecommendationActionDto("rhys", RecommendationAuthorityDomain.COMPANY, RecommendationActionKind.COMPARE_OPTIONS))
            },
            "APPROVER" to changed(context) { dto ->
                dto.copy(action = requireNotNull(dto.action).copy(approver = "aria"))
            },
            "CONFLICTS_NEED_TWO_SOURCES" to changed(context) { dto ->
                dto.copy(conflicts = listOf(RecommendationConflictDto("fact", listOf("fact"), "Resolve it")))
            },
            "CONFLICTS_MUST_BE_LISTED" to RuleCase(
                Scenario(base, conflicting),
                Scenario(
                    base.copy(conflicts = listOf(listedConflict)),
                    conflicting,
                ),
            ),
            "ACKNOWLEDGE_NEEDS_RECORD" to RuleCase(
                Scenario(
                    base.copy(founderDecisionRequests = listOf(FounderDecisionRequestDto("budget", null, FounderDecisionRequestKind.ACKNOWLEDGE))),
                    withDecision,
                ),
                acknowledged,
            ),
            "NO_RE_REQUEST" to RuleCase(
                Scenario(
                    base.copy(founderDecisionRequests = listOf(FounderDecisionRequestDto("budget", null, FounderDecisionRequestKind.REQUEST))),
                    withDecision,
                ),
                acknowledged,
            ),
            "CALC_INPUTS_FROM_EVIDENCE" to run {
                // The part input says 11 while its evidence says 10, and the formula and stated
                // result are unchanged.
                val dto1 = percent.copy(inputs = listOf(inputOf(part, "11"), inputOf(whole)))
                RuleCase(withCalculation(dto1, part, whole), withCalculation(percent, part, whole))
            },
            "CALC_FORMULA_AND_UNITS" to run {
                // part/whole*100 yields a percentage, so stating the result unit as count breaks
                // the unit rule.
                val dto2 = percent.copy(resultUnit = "count")
                RuleCase(withCalculation(dto2, part, whole), withCalculation(percent, part, whole))
            },
            "CALC_RESULT_CURRENCY" to run {
                // Both inputs are NZD money, so a money result without a currency breaks the
                // currency rule.
                val dto3 = money.copy(resultCurrency = null)
                RuleCase(withCalculation(dto3, a, b), withCalculation(money, a, b))
            },
            "CALC_STATED_RESULT" to run {
                // 10 / 40 * 100 is 25.00, so a stated 26.00 disagrees with the host's own
                // computation.
                val dto4 = percent.copy(statedResult = "26.00")
                RuleCase(withCalculation(dto4, part, whole), withCalculation(percent, part, whole))
            },
            "CALC_CANONICAL_KINDS" to run {
                // Gives the margin as a fraction (0.60) instead of the percentage form of the
                // GROSS_MARGIN_PERCENT kind (60.00).
                val dto5 = margin.copy(formula = "(revenue-direct_costs)/revenue", statedResult = "0.60")
                RuleCase(withCalculation(dto5, revenue, directCosts), withCalculation(margin, revenue, directCosts))
            },
            "CALC_CURRENCY_CONVERSION" to run {
                // Same calculation and values. Only the rate evidence's retrievedAt moves 25 hours
                // before now, while the control's rate is retrieved at now.
                val scenario6 = withCalculation(converted, usd, nzd, fx.copy(retrievedAt = now.minus(25.hours)))
                RuleCase(scenario6, withCalculation(converted, usd, nzd, fx))
            },
        )
    }
}
