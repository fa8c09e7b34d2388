/*
 * Builds the instruction text appended to a model prompt: a fixed contract version, an ordered
 * list of rules each paired with a validator issue code, a table of domain owners and labelled
 * JSON examples. [render] is the only method. It reads [rules] and [examples] in list order, so
 * reordering either list reorders the prompt. The domain owner table is built at render time from
 * the validator's canonicalDomainOwner for every RecommendationAuthorityDomain entry, so the
 * prompt shows whatever owner the validator returns.
 */
package app.host.executive

import app.shared.contracts.http.RecommendationAuthorityDomain

/**
 * The response contract the model is asked to follow, in plain ASCII. Every rule names the
 * validator code that enforces it, and every example is a real contract value, so the request
 * can never promise or ask for something the validator does not check.
 */
object ExecutiveResponseContractText {
    /**
     * render writes this into the instruction line. The hold and full recommendation examples
     * spell the same value literally in their contractVersion field, so any change here must be
     * made in both examples too.
     */
    const val CONTRACT_VERSION = "executive-recommendation-v2"

    /** One rule of the request and the validator issue code raised when it is broken. */
    data class Rule(val id: String, val issueCode: String, val text: String)

    /**
     * Each pair is printed in this order as "Example, label: json". The calculated claim's
     * calculationId "calc1" is the id of the calculation example. That calculation traces to its
     * stated result: part 10 over whole 40 times 100 is 25, written "25.00" at scale 2 as
     * CALC_STATED_RESULT asks. The hold example leaves recommendation, action, confidence and
     * nextAction null and carries one decision critical UNKNOWN claim that no id list names, which
     * is the shape UNKNOWN_IS_A_HOLD describes.
     */
    val examples: List<Pair<String, String>> = listOf(
        "hold" to
            """{"contractVersion":"executive-recommendation-v2","claims":[{"id":"gap1","classification":"UNKNOWN","text":"EXPLICIT_GAP_IN_THE_EVIDENCE","evidenceIds":[],"calculationId":null,"decisionCritical":true}],"calculations":[],"conflicts":[],"recommendation":null,"action":null,"supportingClaimIds":[],"assumptionClaimIds":[],"alternativeClaimIds":[],"cashEffectCalculationId":null,"risks":[],"confidence":null,"nextAction":null,"decisionChangingClaimIds":[],"successMetricClaimIds":[],"founderDecisionRequests":[],"contributions":[]}""",
        "fact claim" to
            """{"id":"fact1","classification":"VERIFIED_FACT","text":"EXACT_STATEMENT_OF_EVIDENCE_ID_1","evidenceIds":["EVIDENCE_ID_1"],"calculationId":null,"decisionCritical":true}""",
        "calculated claim" to
            """{"id":"calcclaim1","classification":"CALCULATED_RESULT","text":"SHORT_LABEL_THE_HOST_REPLACES","evidenceIds":[],"calculationId":"calc1","decisionCritical":true}""",
        "calculation" to
            """{"id":"calc1","kind":"PERCENTAGE","inputs":[{"name":"part","value":"10","unit":"count","currency":null,"evidenceId":"EVIDENCE_ID_1"},{"name":"whole","value":"40","unit":"count","currency":null,"evidenceId":"EVIDENCE_ID_2"}],"formula":"part/whole*100","statedResult":"25.00","resultUnit":"%","resultCurrency":null,"scale":2,"fxRates":[]}""",
        "conflict" to
            """{"subject":"EVIDENCE_SUBJECT","evidenceIds":["EVIDENCE_ID_1","EVIDENCE_ID_2"],"resolutionNeeded":"WHAT_WOULD_RESOLVE_THE_DISAGREEMENT","sourcePositions":{"EVIDENCE_ID_1":"WHAT_IT_SAYS","EVIDENCE_ID_2":"WHAT_IT_SAYS"}}""",
        "action" to
            """{"owner":"colter","domain":"COMPANY","kind":"COLLECT_EVIDENCE","approver":null,"restricted":false,"delegatedAuthorityEvidenceId":null}""",
        "founder request" to
            """{"subject":"DECISION_SUBJECT","recordedDecisionId":null,"kind":"REQUEST","conflictEvidenceIds":[]}""",
        "full recommendation" to
            """{"contractVersion":"executive-recommendation-v2","claims":[{"id":"fact1","classification":"VERIFIED_FACT","text":"EXACT_STATEMENT_OF_EVIDENCE_ID_1","evidenceIds":["EVIDENCE_ID_1"],"calculationId":null,"decisionCritical":true},{"id":"alt1","classification":"HYPOTHESIS","text":"THE_ALTERNATIVE_OPTION","evidenceIds":[],"calculationId":null,"decisionCritical":false},{"id":"risk1","classification":"ESTIMATE","text":"THE_RISK_AND_HOW_LARGE_IT_MAY_BE","evidenceIds":[],"calculationId":null,"decisionCritical":false},{"id":"change1","classification":"ASSUMPTION","text":"THE_CONDITION_THAT_WOULD_CHANGE_THE_DECISION","evidenceIds":[],"calculationId":null,"decisionCritical":false}],"calculations":[],"conflicts":[],"recommendation":"ONE_SENTENCE_RECOMMENDATION","action":{"owner":"colter","domain":"COMPANY","kind":"COMPARE_OPTIONS","approver":null,"restricted":false,"delegatedAuthorityEvidenceId":null},"supportingClaimIds":["fact1"],"assumptionClaimIds":["change1"],"alternativeClaimIds":["alt1"],"cashEffectCalculationId":null,"risks":["risk1"],"confidence":60,"nextAction":{"owner":"colter","domain":"COMPANY","kind":"REVIEW_EVIDENCE","approver":null,"restricted":false,"delegatedAuthorityEvidenceId":null},"decisionChangingClaimIds":["change1"],"successMetricClaimIds":["fact1"],"founderDecisionRequests":[],"contributions":[]}""",
    )

    /**
     * render prints each rule in this order as "Rule id: text"; issueCode is never printed. No
     * text contains a line break, so each rule stays on one line. The full recommendation example
     * meets RECOMMENDATION_COMPLETE with an action, a nextAction, confidence 60, supporting fact1,
     * alternative alt1, risk risk1 and decision changing change1. Its supporting and success
     * metric claim fact1 is a VERIFIED_FACT, as SUPPORT_MUST_BE_FACT and SUCCESS_METRIC_FACTS_ONLY
     * require.
     */
    val rules: List<Rule> = listOf(
        Rule(
            "FACT_EXACT_EVIDENCE",
            "UNSUPPORTED_FACT_CLAIM",
            "A VERIFIED_FACT claim repeats word for word the statement of an evidence id it lists in evidenceIds.",
        ),
        Rule(
            "CALCULATED_RESULT_NEEDS_CALCULATION",
            "CALCULATED_RESULT_WITHOUT_CALCULATION",
            "A CALCULATED_RESULT claim names its calculation in calculationId; the host replaces its text with the checked result.",
        ),
        Rule(
            "UNKNOWN_IS_A_HOLD",
            "DECISION_CRITICAL_VALUE_UNKNOWN",
            "A decision critical UNKNOWN claim that no role list names holds the answer; state the gap instead of guessing.",
        ),
        Rule(
            "INCOMPLETE_EVIDENCE_HOLDS",
            "EVIDENCE_INCOMPLETE",
            "Evidence that is partial, stale or missing cannot support a fact; the answer is held.",
        ),
        Rule(
            "NO_RECOMMENDATION_CLAIMS",
            "RECOMMENDATION_CLAIM_NOT_ALLOWED",
            "Never classify a claim as RECOMMENDATION; the recommendation and action fields carry the advice.",
        ),
        Rule(
            "LISTS_HOLD_ACCEPTED_CLAIM_IDS",
            "UNKNOWN_CLAIM_REFERENCE",
            "Every id in supportingClaimIds, assumptionClaimIds, alternativeClaimIds, risks, decisionChangingClaimIds and successMetricClaimIds is the id of a claim in claims.",
        ),
        Rule(
            "SUPPORT_MUST_BE_FACT",
            "SUPPORT_NOT_FACT",
            "supportingClaimIds lists only VERIFIED_FACT, USER_SUPPLIED_FACT or CALCULATED_RESULT claims.",
        ),
        Rule(
            "SUCCESS_METRIC_FACTS_ONLY",
            "SUCCESS_METRIC_NOT_MEASURABLE",
            "successMetricClaimIds lists only facts or calculated results, never a hypothesis.",
        ),
        Rule(
            "RECOMMENDATION_COMPLETE",
            "RECOMMENDATION_INCOMPLETE",
            "A recommendation has an action, a nextAction, a confidence from 0 to 100, supporting, alternative, risk and decision changing claim ids.",
        ),
        Rule(
            "FINANCE_CASH_EFFECT",
            "FINANCE_CASH_EFFECT_REQUIRED",
            "An action in the FINANCE domain names a checked money calculation in cashEffectCalculationId.",
        ),
        Rule(
            "CANONICAL_OWNER",
            "OWNER_NOT_CANONICAL",
            "The owner of an action is the owner of its domain below, or a delegate whose delegation evidence id is in delegatedAuthorityEvidenceId.",
        ),
        Rule(
            "APPROVER",
            "INVALID_OR_SELF_APPROVER",
            "The only approver is FOUNDER; an Executive never approves, least of all its own advice. Restricted decision support always names FOUNDER.",
        ),
        Rule(
            "CONFLICTS_NEED_TWO_SOURCES",
            "CONFLICT_NEEDS_TWO_SOURCES",
            "A conflict lists at least two evidence ids that disagree.",
        ),
        Rule(
            "CONFLICTS_MUST_BE_LISTED",
            "EVIDENCE_CONFLICT_NOT_LISTED",
            "When evidence about one subject disagrees, list the conflict with every evidence id and what each source says.",
        ),
        Rule(
            "ACKNOWLEDGE_NEEDS_RECORD",
            "FOUNDER_DECISION_NOT_RECORDED",
            "An ACKNOWLEDGE founder request names the recordedDecisionId of an active recorded decision.",
        ),
        Rule(
            "NO_RE_REQUEST",
            "RECORDED_DECISION_RE_REQUESTED",
            "Never REQUEST a decision the Founder already recorded; acknowledge it.",
        ),
        Rule(
            "CALC_INPUTS_FROM_EVIDENCE",
            "CALCULATION_INPUT_NOT_EVIDENCED",
            "Each calculation input copies value, unit and currency exactly from the evidence id it names, one evidence id per input.",
        ),
        Rule(
            "CALC_FORMULA_AND_UNITS",
            "INVALID_FORMULA",
            "A formula uses every input name once or more, + * / ( ) and minus, the numbers 0, 1 and 100 only, and its units give resultUnit; a share becomes a percentage only by times 100.",
        ),
        Rule(
            "CALC_RESULT_CURRENCY",
            "RESULT_CURRENCY_REQUIRED",
            "A money result states its ISO currency in resultCurrency.",
        ),
        Rule(
            "CALC_STATED_RESULT",
            "CALCULATION_RESULT_MISMATCH",
            "statedResult equals the exact result rounded half up to scale decimals.",
        ),
        Rule(
            "CALC_CANONICAL_KINDS",
            "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
            "GROSS_MARGIN_PERCENT is (revenue-direct_costs)/revenue*100 in %, NET_MONTHLY_BURN is direct_costs+opex-revenue per month, RUNWAY_MONTHS is cash/(direct_costs+opex-revenue) in months, SCENARIO_RUNWAY_MONTHS is cash/((direct_costs+opex)*multiplier-revenue) in months.",
        ),
        Rule(
            "CALC_CURRENCY_CONVERSION",
            "FX_RATE_NOT_VERIFIED",
            "Amounts in another currency are converted only with an fxRates entry whose evidence is rate evidence for FX:FROM:TO, at most one day old.",
        ),
    )

    /** The prompt followed by the contract: version, rules, domain owners and examples. */
    fun render(prompt: String): String = buildString {
        // The caller's prompt comes first, unchanged; everything after it is the contract, which
        // opens with a blank line.
        append(prompt)
        // Asks for exactly one JSON object and names the version the examples carry in
        // contractVersion.
        append("\n\nAnswer only with one JSON object of contract $CONTRACT_VERSION.\n")
        rules.forEach { append("Rule ${it.id}: ${it.text}\n") }
        append("Domain owners: ")
        // Writes one "NAME owner" entry per enum entry, in the enum's declaration order, joined by
        // commas. The CANONICAL_OWNER rule points to this table as "below", so it has to stay
        // after the rules.
        append(RecommendationAuthorityDomain.entries.joinToString(", ") { "${it.name} ${ExecutiveRecommendationValidator.canonicalDomainOwner(it)}" })
        append(".\n")
        // Each example goes on its own line after the owner table, in list order.
        examples.forEach { (label, example) -> append("Example, $label: $example\n") }
    }
}
