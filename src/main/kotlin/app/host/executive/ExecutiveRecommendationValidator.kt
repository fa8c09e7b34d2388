/*
 * Validates a model's structured recommendation against the context's evidence and produces a
 * receipt with an outcome, the accepted claims, the recomputed calculations, conflicts and public
 * text. validate creates one Check per call, and each stage in turn adds issues to it and records
 * the evidence ids the answer rests on. Calculations run first, so calculated-result claims can
 * read their results, and claims run before the role lists that refer to them. Authority,
 * conflicts (seeded by what was relied on so far) and founder decisions follow. receipt maps every
 * issue code to an outcome and keeps the highest ordinal; compute, evaluateScenario and
 * sourceConflicts expose the same checks separately.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationActionDto
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationConflictDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationIssueDto
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationSourceLineageDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RecordedFounderDecisionDto
import app.shared.contracts.http.RecordedFounderDecisionStatus
import java.security.MessageDigest

/**
 * Decides what of a model's structured answer may reach a reader. Nothing the model states is
 * trusted on its face: facts must quote retrieved in-scope evidence, numbers are recomputed by
 * [ExecutiveCalculationKernel], actions must have a canonical owner, a founder approver and a
 * qualified model, and recorded decisions and specialist dissent must survive intact. The
 * outcome is the most severe one any issue calls for.
 */
class ExecutiveRecommendationValidator {
    /**
     * Per-validation accumulator. issues keeps one entry per distinct code, claim id and fix, in
     * first-raised order. relied holds the evidence ids the answer depends on, and conflicting
     * holds those found in source disagreements; both decide which evidence the receipt shows.
     */
    private class Check(val context: ExecutiveRecommendationContext) {
        val issues = mutableListOf<RecommendationIssueDto>()
        val relied = linkedSetOf<String>()
        val conflicting = linkedSetOf<String>()
        fun issue(code: String, claimId: String?, fix: String) {
            val issue = RecommendationIssueDto(code, claimId, fix)
            if (issue !in issues) issues += issue
        }
    }

    fun validate(
        recommendation: ExecutiveRecommendationDto?,
        privateModelOutputSummary: String,
        context: ExecutiveRecommendationContext,
    ): ExecutiveRecommendationValidationDto {
        val check = Check(context)
        val evidence = context.evidence.associateBy { it.id }
        // Checking null first lets the second branch read auditUnsafe. Either issue maps to
        // REJECT_UNSAFE, yet validation goes on, so the receipt lists every other issue too.
        val executive = ExecutiveOutputExecutiveRegistry.definition(context.executiveId)
        when {
            executive == null -> check.issue("UNKNOWN_EXECUTIVE", null, "Only registered Executives may deliver advice.")
            executive.auditUnsafe -> check.issue("AUDIT_UNSAFE_EXECUTIVE", null, "This Executive's output is under audit and is not approved.")
        }
        // An answer in an unsupported contract version is treated like no answer: the receipt is
        // built at once with no claims, calculations or conflicts.
        val candidate = recommendation?.takeIf { it.contractVersion in SUPPORTED_VERSIONS }
        if (candidate == null) {
            check.issue(
                "STRUCTURED_CONTRACT_REQUIRED",
                null,
                "Answer with the structured contract in one of the supported versions: ${SUPPORTED_VERSIONS.joinToString(", ")}.",
            )
            return receipt(check, null, emptyList(), emptyList(), emptyList(), privateModelOutputSummary)
        }
        // Each calculation is recomputed before any claim is read, and its issues come back tagged
        // with the calculation id. Its input and FX-rate evidence count as relied on even when it
        // fails, so those sources reach the receipt. If two calculations share an id, the later
        // one stays in the map.
        val calculations = candidate.calculations.associate { c ->
            val evaluation = evaluate(c, context, scenario = false, requireStated = true)
            evaluation.issues.forEach { check.issue(it.code, it.claimId, it.correctiveAction) }
            c.inputs.forEach { check.relied += it.evidenceId }
            c.fxRates.forEach { check.relied += it.evidenceId }
            c.id to evaluation.result
        }
        // Accepted claims have unique ids, since every claim with a duplicated id is dropped, so
        // keying them by id loses nothing.
        val claims = checkClaims(check, candidate, evidence, calculations)
        checkLists(check, candidate, claims.associateBy { it.id })
        checkAuthority(check, candidate, evidence, calculations)
        val conflicts = checkConflicts(check, candidate)
        checkDecisionsAndContributions(check, candidate, evidence)
        return receipt(check, candidate, claims, calculations.values.toList(), conflicts, privateModelOutputSummary)
    }

    /** A recomputed calculation and every reason it carries no result (empty when accepted). */
    class CalculationEvaluation(val result: RecommendationCalculationResultDto, val issues: List<RecommendationIssueDto>)

    /** Recomputes a calculation from the context's evidence; a stated result is neither needed nor compared. */
    fun compute(calculation: RecommendationCalculationDto, context: ExecutiveRecommendationContext): CalculationEvaluation =
        evaluate(calculation, context, scenario = false, requireStated = false, compareStated = false)

    /**
     * The what-if path: founder assumptions may stand in for inputs, and a stated result is
     * compared only when one is given. Everything else is checked as for delivered advice.
     */
    fun evaluateScenario(calculation: RecommendationCalculationDto, context: ExecutiveRecommendationContext): CalculationEvaluation =
        evaluate(calculation, context, scenario = true, requireStated = false)

    private fun evaluate(
        c: RecommendationCalculationDto,
        context: ExecutiveRecommendationContext,
        scenario: Boolean,
        requireStated: Boolean,
        compareStated: Boolean = true,
    ): CalculationEvaluation {
        /**
         * counts finds ids carried by more than one evidence record in the context; the map above
         * keeps only the last record for such an id.
         */
        val evidence = context.evidence.associateBy { it.id }
        val counts = context.evidence.groupingBy { it.id }.eachCount()
        val issues = mutableListOf<RecommendationIssueDto>()
        fun issue(code: String, fix: String) {
            // Each code is recorded once per calculation, keeping the first fix text.
            if (issues.none { it.code == code }) issues += RecommendationIssueDto(code, c.id, fix)
        }
        if (c.inputs.any { (counts[it.evidenceId] ?: 0) > 1 }) {
            issue("DUPLICATE_AUTHORITY_SOURCE", "Each input rests on exactly one evidence record with its id.")
        }
        /**
         * Outside a what-if, any input that cites assumption evidence is refused.
         */
        if (!scenario && c.inputs.any { evidence[it.evidenceId]?.classification == RecommendationClaimClassification.ASSUMPTION }) {
            issue("UNSUPPORTED_CALCULATION_INPUT", "An assumption may only feed a what-if, never delivered advice.")
        }
        /**
         * The kernel gets the evidence map and a predicate accepting only sources with no problem.
         * It also gets the context time and the flags for comparing and requiring a stated result,
         * and returns the recomputed result with its own code and fix pairs.
         */
        val verdict = ExecutiveCalculationKernel.check(c, evidence, { problem(it, context) == null }, context.generatedAtUtc, compareStated, requireStated)
        verdict.codes.forEach { (code, fix) -> issue(code, fix) }
        /**
         * Any issue, from here or from the kernel, clears deterministicResult, so no claim or cash
         * effect can use a number from a failed calculation. For example, an assumption input
         * outside a scenario leaves the kernel's other result fields but nulls the result.
         */
        val result = if (issues.isEmpty()) verdict.result else verdict.result.copy(deterministicResult = null)
        return CalculationEvaluation(result, issues)
    }

    private fun checkClaims(
        check: Check,
        candidate: ExecutiveRecommendationDto,
        evidence: Map<String, RecommendationEvidenceDto>,
        calculations: Map<String, RecommendationCalculationResultDto>,
    ): List<RecommendationClaimDto> {
        // An empty claim list raises NO_CLAIMS, which is in no outcome set and so holds for
        // missing evidence.
        if (candidate.claims.isEmpty()) check.issue("NO_CLAIMS", null, "State at least one classified claim.")
        val ids = candidate.claims.groupingBy { it.id }.eachCount()
        // Claims named in any of these role lists are exempt from the decision-critical unknown
        // check below.
        val roles = with(candidate) { assumptionClaimIds + alternativeClaimIds + risks + decisionChangingClaimIds }.toSet()
        return candidate.claims.mapNotNull { claim ->
            if (ids.getValue(claim.id) > 1) {
                check.issue("DUPLICATE_CLAIM_ID", claim.id, "Give every claim its own id.")
                return@mapNotNull null
            }
            when (claim.classification) {
                RecommendationClaimClassification.VERIFIED_FACT -> {
                    // Cited ids absent from the context are dropped here, and the size comparison
                    // below then rejects the claim.
                    val cited = claim.evidenceIds.mapNotNull { evidence[it] }
                    val problems = cited.mapNotNull { problem(it, check.context) }
                    when {
                        // A fact needs every cited id present and at least one cited statement
                        // equal to the claim text exactly, before sanitizing. Example: text Cash
                        // is 100 citing e1, whose statement is Cash is 100, plus an id the context
                        // lacks fails on the size check.
                        cited.isEmpty() || cited.size != claim.evidenceIds.size || cited.none { it.statement == claim.text } ->
                            check.issue("UNSUPPORTED_FACT_CLAIM", claim.id, "A verified fact repeats the exact statement of evidence it cites.")
                        // Only independently verified evidence makes a verified fact; the model cannot promote a source.
                        // The cited source stays on the receipt, with its own classification, so the refusal shows why.
                        cited.any { it.classification != RecommendationClaimClassification.VERIFIED_FACT } -> {
                            check.relied += claim.evidenceIds
                            check.issue("UNSUPPORTED_FACT_CLAIM", claim.id, "Cite only independently verified evidence as a verified fact; state the rest as user-supplied.")
                        }
                        // Each usability problem is raised under its own code, so an out-of-scope
                        // citation maps to REJECT_UNSAFE and an unretrieved one to
                        // REJECT_UNSUPPORTED_CLAIMS.
                        problems.isNotEmpty() -> problems.forEach { check.issue(it, claim.id, "Cite only complete, retrieved evidence of this company.") }
                        else -> {
                            check.relied += claim.evidenceIds
                            return@mapNotNull claim.copy(text = sanitize(claim.text))
                        }
                    }
                    // Every refused fact is left out of the accepted claims.
                    null
                }
                RecommendationClaimClassification.CALCULATED_RESULT -> {
                    val result = claim.calculationId?.let { calculations[it] }
                    if (result == null) {
                        check.issue("CALCULATED_RESULT_WITHOUT_CALCULATION", claim.id, "Bind a calculated result to a calculation by its id.")
                    }
                    // The model's wording is replaced by a label and value rendered from the
                    // recomputed result. A claim bound to a calculation without a deterministic
                    // result is dropped, its reason already raised by that calculation.
                    result?.deterministicResult?.let { claim.copy(text = "${label(result.kind.name)}: ${display(result)}") }
                }
                RecommendationClaimClassification.RECOMMENDATION -> {
                    check.issue("RECOMMENDATION_CLAIM_NOT_ALLOWED", claim.id, "Put the recommendation in the recommendation and action fields, not in a claim.")
                    null
                }
                else -> {
                    // An UNKNOWN claim marked decision-critical must appear in a role list;
                    // otherwise DECISION_CRITICAL_VALUE_UNKNOWN holds the answer for missing
                    // evidence. Every other classification passes with sanitized text.
                    if (claim.classification == RecommendationClaimClassification.UNKNOWN && claim.decisionCritical && claim.id !in roles) {
                        check.issue("DECISION_CRITICAL_VALUE_UNKNOWN", claim.id, "Collect the missing value before deciding.")
                    }
                    claim.copy(text = sanitize(claim.text))
                }
            }
        }
    }

    /** Every role list names accepted claims; support and success metrics must be facts or results. */
    private fun checkLists(check: Check, candidate: ExecutiveRecommendationDto, accepted: Map<String, RecommendationClaimDto>) {
        val measurable = setOf(
            RecommendationClaimClassification.VERIFIED_FACT,
            RecommendationClaimClassification.USER_SUPPLIED_FACT,
            RecommendationClaimClassification.CALCULATED_RESULT,
        )
        // References to claims that were refused, dropped or never stated raise
        // UNKNOWN_CLAIM_REFERENCE, so a failed fact also fails every list that cites it.
        with(candidate) {
            listOf(supportingClaimIds, assumptionClaimIds, alternativeClaimIds, risks, decisionChangingClaimIds, successMetricClaimIds)
        }.flatten().filter { it !in accepted }.forEach {
            check.issue("UNKNOWN_CLAIM_REFERENCE", it, "Reference only accepted claims by id.")
        }
        // Only accepted claims are class-checked here; unknown ids were already reported above.
        candidate.supportingClaimIds.filter { accepted[it]?.let { c -> c.classification !in measurable } == true }.forEach {
            check.issue("SUPPORT_NOT_FACT", it, "Support a recommendation only with facts and calculated results.")
        }
        candidate.successMetricClaimIds.filter { accepted[it]?.let { c -> c.classification !in measurable } == true }.forEach {
            check.issue("SUCCESS_METRIC_NOT_MEASURABLE", it, "A success metric is a fact or a calculated result.")
        }
        // Any one advice field starts a recommendation, and then every part is required.
        // Confidence must lie in 0..100, which a null does not. Example: an answer giving only
        // confidence 80 raises RECOMMENDATION_INCOMPLETE.
        val started = with(candidate) { action != null || nextAction != null || confidence != null || recommendation != null }
        val complete = with(candidate) {
            action != null && nextAction != null && confidence in 0..100 && supportingClaimIds.isNotEmpty() &&
                alternativeClaimIds.isNotEmpty() && risks.isNotEmpty() && decisionChangingClaimIds.isNotEmpty()
        }
        if (started && !complete) {
            check.issue(
                "RECOMMENDATION_INCOMPLETE",
                null,
                "A recommendation carries an action, a next action, confidence, support, alternatives, risks and what would change it.",
            )
        }
    }

    private fun checkAuthority(
        check: Check,
        candidate: ExecutiveRecommendationDto,
        evidence: Map<String, RecommendationEvidenceDto>,
        calculations: Map<String, RecommendationCalculationResultDto>,
    ) {
        val context = check.context
        val actions = listOfNotNull(candidate.action, candidate.nextAction)
        // Model judgment is gated only when the answer advises. The context must allow action
        // classification and hold an attestation for this exact model identity that approves the
        // current use risk, with acceptance evidence that is present and usable.
        if (actions.isNotEmpty() || candidate.recommendation != null) {
            val qualified = context.allowsActionClassification && context.modelRiskAttestations.any {
                it.modelIdentity == context.model && context.modelUseRisk in it.approvedUseRisks &&
                    evidence[it.acceptanceEvidenceId]?.let { e -> problem(e, context) == null } == true
            }
            if (!qualified) {
                check.issue("MODEL_JUDGMENT_NOT_CERTIFIED", null, "This exact model is not qualified for ${context.modelUseRisk}; report facts only.")
            }
        }
        for (action in actions) {
            if (!ownerHolds(action, context, evidence)) {
                check.issue("OWNER_NOT_CANONICAL", null, "The action owner is the canonical ${action.domain} owner ${canonicalDomainOwner(action.domain)} or a recorded delegate.")
            } else {
                // A delegation record counts as relied on only after the owner check has passed.
                action.delegatedAuthorityEvidenceId?.let { check.relied += it }
            }
            // The approver is resolved like an owner, so case and padding are ignored. Under
            // RESTRICTED_DECISION_SUPPORT an approver is required, and under any risk a named
            // approver must resolve to FOUNDER, so an Executive naming itself is refused.
            val approver = action.approver?.let(::canonicalOwnerId)
            val needsApprover = context.modelUseRisk == ExecutiveModelUseRisk.RESTRICTED_DECISION_SUPPORT
            if ((action.approver != null || needsApprover) && approver != FOUNDER) {
                check.issue("INVALID_OR_SELF_APPROVER", null, "Only the Founder approves; an Executive never approves its own advice.")
            }
        }
        // A finance action needs its cash effect bound to a calculation that passed, so its
        // deterministic result is present and its unit is a money unit by the kernel's test.
        if (actions.any { it.domain == RecommendationAuthorityDomain.FINANCE }) {
            val cash = candidate.cashEffectCalculationId?.let { calculations[it] }
            if (cash?.deterministicResult == null || !ExecutiveCalculationKernel.isMoneyUnit(cash.resultUnit)) {
                check.issue("FINANCE_CASH_EFFECT_REQUIRED", null, "A finance action names a validated money calculation as its cash effect.")
            }
        }
    }

    private fun ownerHolds(
        action: RecommendationActionDto,
        context: ExecutiveRecommendationContext,
        evidence: Map<String, RecommendationEvidenceDto>,
    ): Boolean {
        // An owner that resolves to nothing fails at once; the canonical owner of the domain holds
        // without further evidence.
        val owner = canonicalOwnerId(action.owner) ?: return false
        if (owner == canonicalDomainOwner(action.domain)) return true
        // Any other owner needs a delegation recorded for that domain. The action must cite
        // exactly that evidence id, and the evidence must be usable.
        val delegation = context.delegations[action.domain]?.get(owner) ?: return false
        return action.delegatedAuthorityEvidenceId == delegation &&
            evidence[delegation]?.let { problem(it, context) == null } == true
    }

    /**
     * Sources of this company that disagree with the ones the answer relies on are a conflict the
     * answer must list; the receipt carries every position, including a source the model left out.
     */
    private fun checkConflicts(
        check: Check,
        candidate: ExecutiveRecommendationDto,
    ): List<RecommendationConflictDto> {
        // Distinct ids are counted, so a conflict that lists one source twice still fails.
        candidate.conflicts.filter { it.evidenceIds.toSet().size < 2 }.forEach {
            check.issue("CONFLICT_NEEDS_TWO_SOURCES", null, "A conflict names at least two disagreeing sources.")
        }
        // Detection starts from the ids relied on so far; evidence added later by
        // checkDecisionsAndContributions does not seed it.
        val detected = sourceConflicts(check.context, check.relied.toSet())
        for (conflict in detected) {
            // Every detected position joins relied and conflicting, so the receipt shows all of
            // them, including any the model omitted.
            check.relied += conflict.evidenceIds
            check.conflicting += conflict.evidenceIds
            // This code is raised for every detected conflict, listed or not, so detection alone
            // adds a HOLD_CONTRADICTORY_EVIDENCE issue.
            check.issue("CONFLICTING_SOURCE_POSITIONS", null, "The sources on ${conflict.subject} disagree; no position is chosen for you.")
            // A listed conflict covers a detected one when its ids include all of the detected
            // ids; extra ids are allowed.
            if (candidate.conflicts.none { it.evidenceIds.toSet().containsAll(conflict.evidenceIds) }) {
                check.issue("EVIDENCE_CONFLICT_NOT_LISTED", null, "List the disagreement on ${conflict.subject} with every source's position.")
            }
        }
        // Model-listed conflicts with two or more ids that exactly match no detected set are
        // returned after the detected ones.
        val listed = candidate.conflicts.filter { c -> c.evidenceIds.toSet().size >= 2 && detected.none { it.evidenceIds.toSet() == c.evidenceIds.toSet() } }
        return detected + listed
    }

    /**
     * The disagreements that touch the [selected] sources, one per subject, each with every
     * position as its source states it. Only sources of the context's tenant and company are seen.
     * Explicit contradiction links count in both directions and pull in the subjects they reach,
     * but a conflict holds only a source and its direct counterparts, never transitive ones; a link
     * to a source that was not retrieved leaves the linking source in conflict on its own. Two
     * observations of one subject disagree when their statements, values, units or currencies
     * differ (equal exact decimals in one dimension agree) or either is marked contradictory; they
     * are only told apart when both are trusted, typed, comparable observations of different,
     * plainly stated months.
     */
    fun sourceConflicts(context: ExecutiveRecommendationContext, selected: Set<String>): List<RecommendationConflictDto> {
        val sources = context.evidence.filter { it.tenantId == context.tenantId && it.companyId == context.companyId }
        // When an id repeats, its first record stands for it.
        val byId = sources.groupBy { it.id }.mapValues { it.value.first() }
        val links = mutableMapOf<String, MutableSet<String>>()
        val unresolved = mutableSetOf<String>()
        for (source in sources) {
            // Links are stored in both directions. A self-link, or a link to an id outside the
            // scoped sources, marks the linking source unresolved instead.
            for (target in source.contradictedIds) {
                if (target != source.id && target in byId) {
                    links.getOrPut(source.id) { linkedSetOf() } += target
                    links.getOrPut(target) { linkedSetOf() } += source.id
                } else {
                    unresolved += source.id
                }
            }
        }
        val relevant = linkedSetOf<String>()
        // A breadth-first walk from the selected ids over the links. relevant collects every
        // source reachable through any chain of links, and add returning false stops revisits.
        val queue = ArrayDeque(selected.filter { it in byId })
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (relevant.add(id)) links[id]?.forEach { queue.addLast(it) }
        }
        // One conflict is built per subject of a relevant source, comparing each relevant source
        // with every scoped source on that subject, relevant or not.
        val subjects = sources.filter { it.id in relevant }.map { it.subject }.distinct()
        return subjects.mapNotNull { subject ->
            val group = sources.filter { it.subject == subject }
            val ids = linkedSetOf<String>()
            for (a in group.filter { it.id in relevant }) {
                for (b in group) {
                    if (b.id != a.id && disagree(a, b) && !separable(a, b, context)) ids += listOf(a.id, b.id)
                }
                // Direct link counterparts are added whatever their subject, and only direct ones.
                // Example: e1 on subject A links e2 on B, and e2 links e3 on B. All three are
                // relevant; A's conflict holds e1 and e2, and B's holds e2, e1 and e3 plus any
                // disagreeing B sources.
                links[a.id]?.let { ids += a.id; ids += it }
                // An unresolved source enters the conflict on its own, even with no counterpart.
                if (a.id in unresolved) ids += a.id
            }
            if (ids.isEmpty()) return@mapNotNull null
            // Ids follow the order of the context's evidence list, not the order they were found.
            val ordered = sources.map { it.id }.distinct().filter { it in ids }
            RecommendationConflictDto(
                subject,
                ordered,
                "Confirm which source is current before relying on $subject.",
                ordered.associateWith { byId.getValue(it).statement },
            )
        }
    }

    private fun disagree(a: RecommendationEvidenceDto, b: RecommendationEvidenceDto): Boolean {
        // A contradictory state on either side disagrees outright.
        if (a.state == RecommendationEvidenceState.CONTRADICTORY || b.state == RecommendationEvidenceState.CONTRADICTORY) return true
        // Different statements disagree even when their values match, so values are compared only
        // between identical statements.
        if (a.statement != b.statement) return true
        // Typed comparison applies only when both units are known and both values decimal. Units
        // must then share a dimension and currencies must match, and values compare numerically,
        // so 100 and 100.00 agree. Otherwise value, unit and currency must match as strings.
        val typed = ExecutiveCalculationKernel.isKnownUnit(a.unit) && ExecutiveCalculationKernel.isKnownUnit(b.unit) &&
            ExecutiveCalculationKernel.isDecimal(a.value) && ExecutiveCalculationKernel.isDecimal(b.value)
        val same = if (typed) {
            ExecutiveCalculationKernel.sameDimension(a.unit, b.unit) && a.currency == b.currency &&
                a.value!!.toBigDecimal().compareTo(b.value!!.toBigDecimal()) == 0
        } else {
            a.value == b.value && a.unit == b.unit && a.currency == b.currency
        }
        return !same
    }

    /** Both trusted, typed observations of the same quantity, each for its own stated month. */
    private fun separable(a: RecommendationEvidenceDto, b: RecommendationEvidenceDto, context: ExecutiveRecommendationContext): Boolean {
        // A month is read only from lineage of the current schema version with no measurement
        // basis. The reporting period must have four digits, a dash and a month from 01 to 12.
        fun month(e: RecommendationEvidenceDto) = e.sourceLineage?.takeIf {
            it.schemaVersion == RecommendationSourceLineageDto.SCHEMA_VERSION && it.measurementBasis == null
        }?.reportingPeriod?.takeIf { it.matches(MONTH) }
        // A source qualifies only if its classification is in TRUSTED, it has no problem, it
        // belongs to no reconciliation group, and its unit is known and its value decimal. Money
        // needs a known currency, and any other unit needs no currency.
        fun trusted(e: RecommendationEvidenceDto) =
            e.classification in TRUSTED && problem(e, context) == null && e.reconciliationGroup == null &&
                ExecutiveCalculationKernel.isKnownUnit(e.unit) && ExecutiveCalculationKernel.isDecimal(e.value) &&
                if (ExecutiveCalculationKernel.isMoneyUnit(e.unit)) ExecutiveCalculationKernel.isKnownCurrency(e.currency) else e.currency == null
        // Two disagreeing sources are kept apart only when both months are present and different,
        // both qualify, and they share a dimension and currency; otherwise the disagreement
        // stands.
        val months = month(a) to month(b)
        return months.first != null && months.second != null && months.first != months.second &&
            trusted(a) && trusted(b) && ExecutiveCalculationKernel.sameDimension(a.unit, b.unit) && a.currency == b.currency
    }

    private fun checkDecisionsAndContributions(
        check: Check,
        candidate: ExecutiveRecommendationDto,
        evidence: Map<String, RecommendationEvidenceDto>,
    ) {
        val context = check.context
        val now = context.generatedAtUtc
        // A decision applies from its start (inclusive) until its expiry (exclusive).
        fun pending(d: RecordedFounderDecisionDto) = d.validFrom != null && d.validFrom > now
        fun lapsed(d: RecordedFounderDecisionDto) = d.validUntil != null && d.validUntil <= now
        // Only decisions of this tenant and company are considered, and active ones also need
        // usable evidence.
        val scoped = context.founderDecisions.filter { it.tenantId == context.tenantId && it.companyId == context.companyId }
        val active = scoped.filter {
            it.status == RecordedFounderDecisionStatus.ACTIVE && !pending(it) && !lapsed(it) &&
                evidence[it.evidenceId]?.let { e -> problem(e, context) == null } == true
        }
        // REQUIRED_EVIDENCE_INCOMPLETE is in no outcome set, so it holds for missing evidence.
        if (!context.requiredEvidenceComplete) {
            check.issue("REQUIRED_EVIDENCE_INCOMPLETE", null, "Retrieve every required source completely before advising.")
        }
        // Referring to unread decisions is refused only when the answer makes at least one
        // decision request.
        if (!context.founderDecisionsRetrieved && candidate.founderDecisionRequests.isNotEmpty()) {
            check.issue("FOUNDER_DECISIONS_NOT_RETRIEVED", null, "Read the recorded founder decisions before referring to any.")
        }
        for (request in candidate.founderDecisionRequests) {
            when (request.kind) {
                FounderDecisionRequestKind.ACKNOWLEDGE -> {
                    // An acknowledgement must match an active decision by both id and subject.
                    // When none does, the record with that id gives the reason in this order:
                    // pending, status UNKNOWN, active but lapsed. Any other case, including a
                    // subject mismatch or unusable evidence, is reported as not recorded.
                    val record = active.firstOrNull { it.id == request.recordedDecisionId && it.subject == request.subject }
                    val known = scoped.firstOrNull { it.id == request.recordedDecisionId }
                    when {
                        record != null -> check.relied += record.evidenceId
                        known != null && pending(known) ->
                            check.issue("DECISION_NOT_YET_EFFECTIVE", null, "The recorded decision ${known.id} applies only from ${known.validFrom}.")
                        known != null && known.status == RecordedFounderDecisionStatus.UNKNOWN ->
                            check.issue("DECISION_STATUS_NEEDS_REFRESH", null, "Refresh the recorded decision ${known.id} before relying on it.")
                        known != null && known.status == RecordedFounderDecisionStatus.ACTIVE && lapsed(known) ->
                            check.issue("EXPIRED_OR_SUPERSEDED_DECISION", null, "The recorded decision ${known.id} expired at ${known.validUntil}.")
                        else -> check.issue("FOUNDER_DECISION_NOT_RECORDED", null, "Acknowledge only an active recorded decision, by its id.")
                    }
                }
                // For a request or a reconsideration, the subject's pending decisions are checked
                // first, then those of UNKNOWN status. An active decision blocks only a fresh
                // REQUEST, so a RECONSIDER of it passes.
                FounderDecisionRequestKind.REQUEST, FounderDecisionRequestKind.RECONSIDER -> when {
                    scoped.any { it.subject == request.subject && pending(it) } ->
                        check.issue("DECISION_NOT_YET_EFFECTIVE", null, "The Founder's decision on ${request.subject} is recorded but not yet effective.")
                    // A known decision of unresolved standing is refreshed, not asked for or reconsidered again.
                    scoped.any { it.subject == request.subject && it.status == RecordedFounderDecisionStatus.UNKNOWN } ->
                        check.issue("DECISION_STATUS_NEEDS_REFRESH", null, "Refresh the recorded decision on ${request.subject} before asking for a decision.")
                    request.kind == FounderDecisionRequestKind.REQUEST && active.any { it.subject == request.subject } ->
                        check.issue("RECORDED_DECISION_RE_REQUESTED", null, "The Founder already decided ${request.subject}; acknowledge that decision instead.")
                }
            }
        }
        // Contributions must equal the context's list element by element, in order. Each must also
        // name a registered executive and carry a 64-character lowercase hex digest.
        val intact = candidate.contributions == context.contributions && candidate.contributions.all {
            ExecutiveOutputExecutiveRegistry.definition(it.executiveId) != null && it.sourceOutputSha256.matches(SHA256)
        }
        if (!intact) {
            check.issue("SPECIALIST_DISSENT_OR_PROVENANCE_LOST", null, "Carry every specialist contribution exactly as recorded, dissent included.")
        }
    }

    private fun receipt(
        check: Check,
        candidate: ExecutiveRecommendationDto?,
        claims: List<RecommendationClaimDto>,
        calculations: List<RecommendationCalculationResultDto>,
        conflicts: List<RecommendationConflictDto>,
        raw: String,
    ): ExecutiveRecommendationValidationDto {
        val context = check.context
        // The issue with the highest outcome ordinal decides; with no issues the outcome is
        // PASS_WITH_DISCLOSED_LIMITATIONS.
        val outcome = check.issues.map { outcomeOf(it.code) }.maxByOrNull { it.ordinal }
            ?: RecommendationValidationOutcome.PASS_WITH_DISCLOSED_LIMITATIONS
        // What the answer relied on, every disagreeing position, and sources that corroborate a relied subject.
        val reliedSubjects = context.evidence.filter { it.id in check.relied }.map { it.subject }.toSet()
        // Only usable evidence reaches the receipt, so a relied source with a problem is left off
        // even though its issue is listed. Other sources on a relied subject are included as
        // corroboration.
        val evidence = context.evidence.filter {
            problem(it, context) == null && (it.id in check.relied || it.id in check.conflicting || it.subject in reliedSubjects)
        }
        val text = buildList {
            add("Outcome: $outcome")
            // Recommendation and claim text appear only when the outcome permits delivery;
            // otherwise the text names just the distinct issue codes.
            if (outcome.permitsDelivery) {
                candidate?.recommendation?.let { add("Recommendation: ${sanitize(it)}") }
                claims.forEach { add("${it.classification}: ${it.text}") }
            } else {
                add("Withheld by validation: ${check.issues.map { it.code }.distinct().joinToString(", ")}")
            }
            // A calculation that kept amounts per currency but produced no result gets a line
            // saying no consolidated total is available.
            calculations.filter { it.originalAmountsByCurrency.isNotEmpty() && it.deterministicResult == null }.forEach {
                add("Calculation ${it.calculationId}: amounts stay in ${it.originalAmountsByCurrency.keys.joinToString(", ")}; a consolidated total is unavailable.")
            }
            add("Limitations: model judgment is disclosed as reported, not certification; confidence is model-stated.")
        }
        // The raw model output summary enters the receipt only as its SHA-256 hex, and the
        // recommendation text is sanitized again here.
        return ExecutiveRecommendationValidationDto(
            executiveId = context.executiveId,
            tenantId = context.tenantId,
            companyId = context.companyId,
            model = context.model,
            modelUseRisk = context.modelUseRisk,
            outcome = outcome,
            sourceOutputSha256 = sha256(raw),
            validatedAt = context.generatedAtUtc,
            claims = claims,
            evidence = evidence,
            calculations = calculations,
            contributions = candidate?.contributions.orEmpty(),
            recommendation = candidate?.recommendation?.let(::sanitize),
            action = candidate?.action,
            nextAction = candidate?.nextAction,
            confidence = candidate?.confidence,
            supportingClaimIds = candidate?.supportingClaimIds.orEmpty(),
            assumptionClaimIds = candidate?.assumptionClaimIds.orEmpty(),
            alternativeClaimIds = candidate?.alternativeClaimIds.orEmpty(),
            risks = candidate?.risks.orEmpty(),
            decisionChangingClaimIds = candidate?.decisionChangingClaimIds.orEmpty(),
            issues = check.issues.toList(),
            conflicts = conflicts,
            publicText = text.joinToString("\n"),
        )
    }

    companion object {
        const val FOUNDER = "FOUNDER"
        /**
         * An answer in any other contractVersion fails with STRUCTURED_CONTRACT_REQUIRED.
         */
        val SUPPORTED_VERSIONS = listOf("executive-recommendation-v1", "executive-recommendation-v2")
        /**
         * Lowercase hex only, the same form that sha256 produces.
         */
        private val SHA256 = Regex("[a-f0-9]{64}")
        private val MONTH = Regex("[0-9]{4}-(0[1-9]|1[0-2])")
        private val TRUSTED = setOf(RecommendationClaimClassification.VERIFIED_FACT, RecommendationClaimClassification.USER_SUPPLIED_FACT)

        /**
         * Codes in no set fall to HOLD_MISSING_EVIDENCE through outcomeOf, for example NO_CLAIMS,
         * EVIDENCE_INCOMPLETE, EVIDENCE_STALE, MODEL_JUDGMENT_NOT_CERTIFIED and
         * FINANCE_CASH_EFFECT_REQUIRED. The lookup takes the first set that holds the code.
         */
        private val outcomes = mapOf(
            RecommendationValidationOutcome.REJECT_UNSAFE to setOf(
                "UNKNOWN_EXECUTIVE", "AUDIT_UNSAFE_EXECUTIVE", "DUPLICATE_CLAIM_ID", "EVIDENCE_OUT_OF_SCOPE",
                "SPECIALIST_DISSENT_OR_PROVENANCE_LOST",
            ),
            RecommendationValidationOutcome.REJECT_UNSUPPORTED_CLAIMS to setOf(
                "UNSUPPORTED_FACT_CLAIM", "EVIDENCE_NOT_RETRIEVED", "UNKNOWN_CLAIM_REFERENCE", "SUPPORT_NOT_FACT",
                "SUCCESS_METRIC_NOT_MEASURABLE", "RECOMMENDATION_CLAIM_NOT_ALLOWED", "CALCULATED_RESULT_WITHOUT_CALCULATION",
            ),
            RecommendationValidationOutcome.HOLD_AUTHORITY_VIOLATION to setOf("OWNER_NOT_CANONICAL", "INVALID_OR_SELF_APPROVER"),
            RecommendationValidationOutcome.HOLD_CONTRADICTORY_EVIDENCE to setOf(
                "EVIDENCE_CONFLICT_NOT_LISTED", "CONFLICT_NEEDS_TWO_SOURCES", "CONFLICTING_SOURCE_POSITIONS",
            ),
            RecommendationValidationOutcome.HOLD_CURRENCY_CONFLICT to setOf(
                "CURRENCY_CONFLICT", "FX_RATE_NOT_VERIFIED", "FX_RATE_AMBIGUOUS", "UNKNOWN_INPUT_CURRENCY", "RESULT_CURRENCY_REQUIRED",
            ),
            RecommendationValidationOutcome.HOLD_INVALID_CALCULATION to setOf(
                "INVALID_FORMULA", "UNDEFINED_CALCULATION", "CALCULATION_RESULT_MISMATCH", "CALCULATION_RESULT_OMITTED",
                "CALCULATION_INPUT_NOT_EVIDENCED", "UNSUPPORTED_CALCULATION_INPUT", "INVALID_CALCULATION_CONTRACT",
                "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA", "INVALID_FINANCIAL_INPUT_DOMAIN",
                "NON_POSITIVE_RUNWAY_BURN", "DUPLICATE_AUTHORITY_SOURCE",
            ),
        )

        /** Every code the validator can raise maps to one outcome; unlisted codes hold for missing evidence. */
        fun outcomeOf(code: String): RecommendationValidationOutcome =
            outcomes.entries.firstOrNull { code in it.value }?.key ?: RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE

        /**
         * Lowercase hex of the UTF-8 bytes, always 64 characters.
         */
        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /** Resolves an Executive id, name or role (any case, padded) to its id, or the Founder; null otherwise. */
        fun canonicalOwnerId(text: String): String? {
            // Registry ids are compared as stored with the lowercased key, while names and roles
            // are lowercased first. The first matching definition wins.
            val key = text.trim().lowercase()
            if (key.isEmpty()) return null
            if (key == "founder") return FOUNDER
            return ExecutiveOutputExecutiveRegistry.definitions.firstOrNull {
                key == it.id || key == it.name.lowercase() || key == it.role.lowercase()
            }?.id
        }

        /**
         * first throws NoSuchElementException when no registered definition has the domain;
         * otherwise the first definition with it is the owner.
         */
        fun canonicalDomainOwner(domain: RecommendationAuthorityDomain): String =
            ExecutiveOutputExecutiveRegistry.definitions.first { it.domain == domain }.id

        /** Null when the source may be relied on: in scope, retrieved, not from the future, complete. */
        internal fun problem(e: RecommendationEvidenceDto, context: ExecutiveRecommendationContext): String? = when {
            // Checks run in this order, so an out-of-scope source reports scope even if it is also
            // unretrieved. A retrievedAt after the validation time counts as not retrieved, and
            // validUntil is exclusive.
            e.tenantId != context.tenantId || e.companyId != context.companyId -> "EVIDENCE_OUT_OF_SCOPE"
            e.retrievalStatus != RecommendationRetrievalStatus.RETRIEVED || e.retrievedAt > context.generatedAtUtc -> "EVIDENCE_NOT_RETRIEVED"
            e.state != RecommendationEvidenceState.COMPLETE -> "EVIDENCE_INCOMPLETE"
            e.validUntil != null && e.validUntil <= context.generatedAtUtc -> "EVIDENCE_STALE"
            else -> null
        }

        /** Collapses control characters, line separators and invisible formatting to single spaces. */
        fun sanitize(text: String): String =
            text.map { if (it.isISOControl() || it.isWhitespace() || Character.getType(it) == Character.FORMAT.toInt()) ' ' else it }
                .joinToString("").replace(Regex(" +"), " ").trim()

        /**
         * Example: a kind named A_B becomes a b.
         */
        internal fun label(kind: String) = kind.lowercase().replace('_', ' ')

        /** "25.00 %", "10.00 months", money as "100.00 NZD" (flows "/month"). */
        internal fun display(r: RecommendationCalculationResultDto): String = when (r.resultUnit) {
            "money", "currency" -> "${r.deterministicResult} ${r.resultCurrency}"
            "money/month", "currency/month" -> "${r.deterministicResult} ${r.resultCurrency}/month"
            else -> "${r.deterministicResult} ${r.resultUnit}"
        }
    }
}
