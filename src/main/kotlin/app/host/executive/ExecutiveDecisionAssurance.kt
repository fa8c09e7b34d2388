/*
 * Turns a validation receipt, and the candidate it judged, into a hashed decision record made of
 * sections and a readiness verdict. build first settles the question text, the candidate match,
 * the supplement version, the consequential reasons and the human review gate. It then either
 * fills every later section with a withheld notice or lets the nested Sections class draw them
 * from the receipt, candidate and supplement. gate and Sections append codes to one integrity list
 * owned by build, and that list is read only after every section exists, so the record includes
 * problems found while sections were built. Readiness is chosen last, from the gate state and the
 * section statuses.
 */
package app.host.executive

import app.shared.contracts.http.DecisionAssuranceEpistemicStatus as Status
import app.shared.contracts.http.DecisionAssuranceItemDto
import app.shared.contracts.http.DecisionAssuranceLineageDto
import app.shared.contracts.http.DecisionAssuranceReadiness
import app.shared.contracts.http.DecisionAssuranceSection
import app.shared.contracts.http.DecisionAssuranceSectionDto
import app.shared.contracts.http.DecisionAssuranceSectionStatus
import app.shared.contracts.http.DecisionAssuranceSourceDto
import app.shared.contracts.http.ExecutiveDecisionAssuranceRecordDto
import app.shared.contracts.http.ExecutiveDecisionAssuranceSupplementDto
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.HumanReviewDecision
import app.shared.contracts.http.HumanReviewGateDto
import app.shared.contracts.http.HumanReviewGateState
import app.shared.contracts.http.RecommendationActionDto
import app.shared.contracts.http.RecommendationActionKind
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecordedHumanReviewDto
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/** What the host hands the record builder: a validator receipt, the candidate it judged, and host facts. */
data class ExecutiveDecisionAssuranceInput(
    val receipt: ExecutiveRecommendationValidationDto,
    val candidate: ExecutiveRecommendationDto?,
    val decisionQuestion: String?,
    val recordedAt: Instant,
    val objectiveId: String?,
    val supplement: ExecutiveDecisionAssuranceSupplementDto?,
    val reviews: List<RecordedHumanReviewDto>,
    val hostConsequentialTriggers: List<String>,
)

/**
 * Builds the decision record from what the validator already decided; it never re-judges the
 * rules. Withheld advice shows only the question, a candidate that differs from its receipt is
 * rejected, every item says how it may be described, and a consequential decision waits for a
 * founder review bound to this exact output.
 */
object ExecutiveDecisionAssurance {
    /**
     * A supplement is used only when it carries exactly this version. Any other version is dropped
     * whole and recorded as SUPPLEMENT_VERSION_UNSUPPORTED.
     */
    const val CONTRACT_VERSION = "executive-decision-assurance-v1"
    /**
     * encodeDefaults makes fields left at their default values part of the hashed text too, so no
     * field of the record escapes the hash.
     */
    private val json = Json { encodeDefaults = true }

    /**
     * Order matters: the gate and the sections add to integrity before the record reads it, and
     * readiness needs both the gate and the finished sections.
     */
    fun build(input: ExecutiveDecisionAssuranceInput): ExecutiveDecisionAssuranceRecordDto {
        val receipt = input.receipt
        val integrity = mutableListOf<String>()
        // The question is sanitized first, and a question that sanitizes to nothing counts as no
        // question at all.
        var question = input.decisionQuestion?.let(ExecutiveRecommendationValidator::sanitize)?.ifEmpty { null }
        // The cap applies after sanitizing. A 1,200-character question keeps its first 1,000
        // characters and flags DECISION_QUESTION_TRUNCATED.
        if (question != null && question.length > 1000) {
            question = question.take(1000)
            integrity += "DECISION_QUESTION_TRUNCATED"
        }
        // Everything shown from the model depends on this flag; when it is false, only the host's
        // own question is shown.
        val delivered = receipt.permitsDelivery
        // A mismatch is checked only for delivered advice with a candidate supplied. Withheld
        // advice, or a missing candidate, never counts as a mismatch.
        val mismatch = delivered && input.candidate != null && !matches(input.candidate, receipt)
        if (mismatch) integrity += "CANDIDATE_RECEIPT_MISMATCH"
        // The version test runs inside takeIf so that the rejection is recorded in the same step
        // that drops the supplement.
        val supplement = input.supplement?.takeIf {
            (it.contractVersion == CONTRACT_VERSION).also { ok -> if (!ok) integrity += "SUPPLEMENT_VERSION_UNSUPPORTED" }
        }
        // Any reason at all makes the decision consequential and puts a founder review in front of
        // it.
        val reasons = consequentialReasons(receipt, input.hostConsequentialTriggers)
        // integrity is passed in because the gate records reviews it discarded as out of scope.
        val gate = gate(receipt, input, reasons, integrity)

        // The question is always shown, even for withheld advice, because it comes from the host
        // and not from the model. With no question, this section is MISSING.
        val decision = question?.let {
            section(DecisionAssuranceSection.DECISION_OR_QUESTION, listOf(item("Decision or question", it, Status.HOST_DERIVED)))
        } ?: section(DecisionAssuranceSection.DECISION_OR_QUESTION, emptyList(), listOf("No decision question was supplied."))
        // For withheld or mismatched advice, drop(1) leaves out the first declared section entry,
        // whose place the decision section takes. Every other section is then MISSING, with the
        // reason as its only gap.
        val sections = if (!delivered || mismatch) {
            val why = if (mismatch) "the candidate does not match its validation receipt" else "withheld by validation (${receipt.outcome})"
            listOf(decision) + DecisionAssuranceSection.entries.drop(1).map {
                section(it, emptyList(), listOf("Advice $why; nothing the model produced is shown."))
            }
        } else {
            // Only reached when the receipt permits delivery and the candidate matches it (or was
            // not supplied).
            Sections(receipt, input.candidate, supplement, reasons, input.recordedAt, integrity).build(decision, gate)
        }
        // The branches are checked in order, so the first one that holds wins. For example,
        // delivered advice with a SATISFIED gate but one PARTIAL section is
        // DELIVERABLE_INCOMPLETE, not REVIEW_SATISFIED.
        val readiness = when {
            // Any validation outcome whose name begins with REJECT counts as rejected, ahead of
            // the held and review branches.
            mismatch || receipt.outcome.name.startsWith("REJECT") -> DecisionAssuranceReadiness.REJECTED
            !delivered -> DecisionAssuranceReadiness.HELD
            gate.state == HumanReviewGateState.REJECTED || gate.state == HumanReviewGateState.CHANGES_REQUESTED ->
                DecisionAssuranceReadiness.BLOCKED_BY_HUMAN_REVIEW
            sections.any { it.status == DecisionAssuranceSectionStatus.PARTIAL || it.status == DecisionAssuranceSectionStatus.MISSING } ->
                DecisionAssuranceReadiness.DELIVERABLE_INCOMPLETE
            gate.state == HumanReviewGateState.NOT_REQUIRED -> DecisionAssuranceReadiness.NO_HUMAN_REVIEW_REQUIRED
            gate.state == HumanReviewGateState.SATISFIED -> DecisionAssuranceReadiness.REVIEW_SATISFIED
            else -> DecisionAssuranceReadiness.AWAITING_HUMAN_REVIEW
        }
        // The hash field is left blank here so that the digest covers every other field. To check
        // a record, blank that field again and rehash it with the same Json settings.
        val unsigned = ExecutiveDecisionAssuranceRecordDto(
            contractVersion = CONTRACT_VERSION,
            objectiveId = input.objectiveId?.let(ExecutiveRecommendationValidator::sanitize)?.ifEmpty { null },
            decisionQuestion = question,
            executiveId = receipt.executiveId,
            tenantId = receipt.tenantId,
            companyId = receipt.companyId,
            sourceOutputSha256 = receipt.sourceOutputSha256,
            validationOutcome = receipt.outcome,
            receiptIssueCodes = receipt.issues.map { it.code }.distinct(),
            consequential = reasons.isNotEmpty(),
            consequentialReasons = reasons,
            humanReviewGate = gate,
            readiness = readiness,
            sections = sections,
            completeSections = sections.count { it.status == DecisionAssuranceSectionStatus.COMPLETE },
            applicableSections = sections.count { it.status != DecisionAssuranceSectionStatus.NOT_APPLICABLE_DECLARED },
            integrityIssues = integrity.distinct(),
            recordedAt = input.recordedAt,
            recordSha256 = "",
        )
        // The record is signed last, after readiness and integrity are final, so any later change
        // to a field no longer matches recordSha256.
        return unsigned.copy(
            recordSha256 = ExecutiveRecommendationValidator.sha256(json.encodeToString(ExecutiveDecisionAssuranceRecordDto.serializer(), unsigned)),
        )
    }

    /** Every field the validator judged must be exactly what the candidate still says. */
    private fun matches(c: ExecutiveRecommendationDto, r: ExecutiveRecommendationValidationDto) =
        c.confidence == r.confidence && c.action == r.action && c.nextAction == r.nextAction &&
            c.supportingClaimIds == r.supportingClaimIds && c.risks == r.risks && c.alternativeClaimIds == r.alternativeClaimIds &&
            c.assumptionClaimIds == r.assumptionClaimIds && c.decisionChangingClaimIds == r.decisionChangingClaimIds &&
            c.contributions == r.contributions

    /**
     * Returns reason codes in a fixed order. Each built-in code appears at most once, while host
     * triggers are added one per entry, so a duplicated trigger yields a duplicated reason.
     */
    private fun consequentialReasons(r: ExecutiveRecommendationValidationDto, host: List<String>): List<String> {
        // Both the main action and the next action count; a null one is skipped.
        val actions = listOfNotNull(r.action, r.nextAction)
        fun domain(d: RecommendationAuthorityDomain) = actions.any { it.domain == d }
        return buildList {
            if (domain(RecommendationAuthorityDomain.FINANCE)) add("FINANCE_DOMAIN_ACTION")
            if (domain(RecommendationAuthorityDomain.SECURITY)) add("SECURITY_DOMAIN_ACTION")
            if (domain(RecommendationAuthorityDomain.COMPANY)) add("COMPANY_DOMAIN_ACTION")
            // Money counts only when a calculation actually produced a result in a money unit. A
            // planned calculation without a result does not count.
            if (r.calculations.any { it.deterministicResult != null && ExecutiveCalculationKernel.isMoneyUnit(it.resultUnit) }) add("MONEY_INVOLVED")
            if (actions.any { it.restricted }) add("RESTRICTED_ACTION")
            if (actions.any { it.kind == RecommendationActionKind.ESCALATE_DECISION }) add("ESCALATED_DECISION")
            if (r.modelUseRisk == ExecutiveModelUseRisk.RESTRICTED_DECISION_SUPPORT) add("RESTRICTED_DECISION_SUPPORT")
            if (r.contributions.any { it.dissent != null }) add("SPECIALIST_DISSENT_PRESERVED")
            // Host triggers are sanitized, and those that come out empty are dropped. For example,
            // "board" becomes HOST_DECLARED:board if sanitize leaves it unchanged.
            host.map(ExecutiveRecommendationValidator::sanitize).filter { it.isNotEmpty() }.forEach { add("HOST_DECLARED:$it") }
        }
    }

    /**
     * Only an in-scope review by a human founder, bound to this output hash and made between
     * validation and recording, can decide; the newest decides, and at one instant a rejection
     * outranks requested changes, which outrank approval.
     */
    private fun gate(
        r: ExecutiveRecommendationValidationDto,
        input: ExecutiveDecisionAssuranceInput,
        reasons: List<String>,
        integrity: MutableList<String>,
    ): HumanReviewGateDto {
        // Out-of-scope reviews are flagged before the early returns below, so the flag is recorded
        // even when no review is needed.
        val inScope = input.reviews.filter { it.tenantId == r.tenantId && it.companyId == r.companyId }
        if (inScope.size != input.reviews.size) integrity += "REVIEW_OUT_OF_SCOPE_IGNORED"
        // No consequential reason means no reviewer is named and no review is looked at.
        if (reasons.isEmpty()) return HumanReviewGateDto(HumanReviewGateState.NOT_REQUIRED, null, null, emptyList())
        // A withheld receipt keeps the gate pending whatever reviews exist, with the extra reason
        // text saying that no review can release the advice.
        if (!r.permitsDelivery) {
            return HumanReviewGateDto(
                HumanReviewGateState.REQUIRED_PENDING, ExecutiveRecommendationValidator.FOUNDER, null,
                reasons + "Advice withheld by validation; no review can release it.",
            )
        }
        // A review counts as human only if its role, trimmed and compared without regard to case,
        // is the founder role, and its reviewer is not blank. The reviewer must also not resolve
        // to some other canonical Executive; a reviewer that resolves to no Executive is accepted.
        val human = inScope.filter {
            it.role.trim().equals(ExecutiveRecommendationValidator.FOUNDER, ignoreCase = true) && it.reviewer.isNotBlank() &&
                ExecutiveRecommendationValidator.canonicalOwnerId(it.reviewer).let { id -> id == null || id == ExecutiveRecommendationValidator.FOUNDER }
        }
        // The bounds are inclusive: a review made exactly at validation or at recording time still
        // binds. A review of an earlier output hash never binds.
        val bound = human.filter { it.sourceOutputSha256 == r.sourceOutputSha256 && it.reviewedAt >= r.validatedAt && it.reviewedAt <= input.recordedAt }
        // Reviews are sorted by time, then by decision ordinal, then by review id, and the last
        // one decides.
        val deciding = bound.sortedWith(compareBy<RecordedHumanReviewDto>({ it.reviewedAt }, { it.decision.ordinal }, { it.reviewId })).lastOrNull()
        val state = when {
            deciding != null -> when (deciding.decision) {
                HumanReviewDecision.APPROVED -> HumanReviewGateState.SATISFIED
                HumanReviewDecision.REJECTED -> HumanReviewGateState.REJECTED
                HumanReviewDecision.CHANGES_REQUESTED -> HumanReviewGateState.CHANGES_REQUESTED
            }
            // With nothing bound, a non-founder review reports INVALID_REVIEWER ahead of the stale
            // case.
            human.size != inScope.size -> HumanReviewGateState.INVALID_REVIEWER
            // Founder reviews exist, but none matches this hash and time window. For example, an
            // approval of an earlier output gives STALE_FOR_THIS_OUTPUT.
            human.isNotEmpty() -> HumanReviewGateState.STALE_FOR_THIS_OUTPUT
            else -> HumanReviewGateState.REQUIRED_PENDING
        }
        // The deciding review id is recorded only when a bound review exists.
        return HumanReviewGateDto(state, ExecutiveRecommendationValidator.FOUNDER, deciding?.reviewId, reasons)
    }

    /**
     * Label and text are sanitized and then cut to 160 and 600 characters, so every item of the
     * record is bounded.
     */
    internal fun item(
        label: String,
        text: String,
        status: Status,
        claimId: String? = null,
        evidenceIds: List<String> = emptyList(),
        calculationId: String? = null,
    ) = DecisionAssuranceItemDto(
        ExecutiveRecommendationValidator.sanitize(label).take(160),
        ExecutiveRecommendationValidator.sanitize(text).take(600),
        status, claimId, evidenceIds, calculationId,
    )

    /**
     * A section's status follows from its items and gaps alone, never from the section kind.
     */
    private fun section(
        part: DecisionAssuranceSection,
        items: List<DecisionAssuranceItemDto>,
        gaps: List<String> = emptyList(),
        complete: Boolean = gaps.isEmpty(),
        lineage: DecisionAssuranceLineageDto = DecisionAssuranceLineageDto(),
    ) = DecisionAssuranceSectionDto(
        part,
        when {
            // No items means MISSING even when gaps explain why. An empty section is never counted
            // as complete.
            items.isEmpty() -> DecisionAssuranceSectionStatus.MISSING
            // COMPLETE needs both the complete flag and no gaps; otherwise a section with items is
            // PARTIAL.
            complete && gaps.isEmpty() -> DecisionAssuranceSectionStatus.COMPLETE
            else -> DecisionAssuranceSectionStatus.PARTIAL
        },
        items,
        gaps,
        lineage,
    )

    /** The seven content sections of delivered advice, drawn from the receipt and the matching candidate. */
    private class Sections(
        val r: ExecutiveRecommendationValidationDto,
        val c: ExecutiveRecommendationDto?,
        val supplement: ExecutiveDecisionAssuranceSupplementDto?,
        val reasons: List<String>,
        val recordedAt: Instant,
        val integrity: MutableList<String>,
    ) {
        // Claims are looked up by id. If two claims share an id, associateBy keeps the last one.
        val claims = r.claims.associateBy { it.id }
        // Only calculations with a result are kept, so a reference to a calculation without a
        // result resolves to nothing in lineage or in the commercial section.
        val calculations = r.calculations.filter { it.deterministicResult != null }.associateBy { it.calculationId }

        // The decision section always comes first, followed by the content sections in this fixed
        // order.
        fun build(decision: DecisionAssuranceSectionDto, gate: HumanReviewGateDto) = listOf(
            decision, evidence(), alternatives(), risks(), action(), commercial(), approvals(gate), outcomes(),
        )

        // A user-supplied fact is shown as a verified fact, and an estimate as model-reported.
        // Every classification maps to exactly one status.
        fun status(claim: RecommendationClaimDto) = when (claim.classification) {
            RecommendationClaimClassification.VERIFIED_FACT, RecommendationClaimClassification.USER_SUPPLIED_FACT -> Status.VERIFIED_FACT
            RecommendationClaimClassification.CALCULATED_RESULT -> Status.CALCULATION
            RecommendationClaimClassification.HYPOTHESIS -> Status.HYPOTHESIS
            RecommendationClaimClassification.ASSUMPTION -> Status.ASSUMPTION
            RecommendationClaimClassification.UNKNOWN -> Status.UNKNOWN
            RecommendationClaimClassification.RECOMMENDATION -> Status.RECOMMENDATION
            RecommendationClaimClassification.ESTIMATE -> Status.MODEL_REPORTED
        }

        // Returns null for an id that is not among the receipt's claims. Callers use mapNotNull,
        // so such ids drop out silently and their gaps are tested separately.
        fun claimItem(label: String, id: String) = claims[id]?.let {
            item(label, it.text, status(it), it.id, it.evidenceIds, it.calculationId)
        }

        /** Claims and calculations resolved to the retrieved sources they rest on. */
        fun lineage(items: List<DecisionAssuranceItemDto>): DecisionAssuranceLineageDto {
            // Only ids of calculations with a result survive, which is why getValue on the next
            // line cannot fail.
            val calcIds = items.mapNotNull { it.calculationId }.filter { it in calculations }.distinct()
            // Evidence comes from the items themselves and from the inputs of their calculations,
            // with duplicates removed.
            val evidenceIds = (items.flatMap { it.evidenceIds } + calcIds.flatMap { id -> calculations.getValue(id).inputs.map { it.evidenceId } }).distinct()
            // An evidence id that is missing from the receipt's evidence stays in the id list but
            // produces no source entry.
            val sources = r.evidence.filter { it.id in evidenceIds }.map { DecisionAssuranceSourceDto(it.id, it.source, it.sourceVersion, it.retrievedAt) }
            return DecisionAssuranceLineageDto(items.mapNotNull { it.claimId }.distinct(), evidenceIds, calcIds, sources)
        }

        // Supporting ids that resolve to no claim are dropped. The section is COMPLETE as soon as
        // one of them resolves.
        fun evidence(): DecisionAssuranceSectionDto {
            val items = r.supportingClaimIds.mapNotNull { id ->
                claimItem(if (claims[id]?.classification == RecommendationClaimClassification.CALCULATED_RESULT) "Supporting calculation" else "Supporting evidence", id)
            }
            // The gap is added only when nothing resolves, and then the section is MISSING anyway.
            val gaps = if (items.isEmpty()) listOf("No validated supporting fact or calculation.") else emptyList()
            return section(DecisionAssuranceSection.VERIFIED_SUPPORTING_EVIDENCE, items, gaps, lineage = lineage(items))
        }

        // Specialist contributions are always listed, so this section can be PARTIAL instead of
        // MISSING even with no alternative and no trade-off.
        fun alternatives(): DecisionAssuranceSectionDto {
            val items = r.alternativeClaimIds.mapNotNull { claimItem("Alternative", it) }.toMutableList()
            // A trade-off counts only with a non-blank option and at least one claim id, all of
            // them known. Each rejected trade-off adds TRADE_OFF_UNRESOLVED, which appears once
            // after distinct().
            val tradeOffs = supplement?.tradeOffs.orEmpty().filter { t ->
                (t.option.isNotBlank() && t.claimIds.isNotEmpty() && t.claimIds.all { it in claims }).also { if (!it) integrity += "TRADE_OFF_UNRESOLVED" }
            }
            tradeOffs.forEach { items += item("Trade-off: ${it.option}", "Benefit: ${it.benefit}. Cost: ${it.cost}.", Status.MODEL_REPORTED, evidenceIds = emptyList()) }
            // Each contribution shows the first 12 characters of its output hash. Dissent gets an
            // item of its own, so disagreement is never merged into the summary.
            r.contributions.forEach {
                items += item("Specialist position (${it.executiveId}, ${it.outcome}, output ${it.sourceOutputSha256.take(12)})", it.summary, Status.MODEL_REPORTED)
                it.dissent?.let { dissent -> items += item("Preserved specialist disagreement (${it.executiveId})", dissent, Status.MODEL_REPORTED) }
            }
            // Alternatives and trade-offs are tested apart, so one resolved alternative with no
            // trade-off still leaves a gap and a PARTIAL section.
            val gaps = buildList {
                if (r.alternativeClaimIds.none { it in claims }) add("No validated alternative.")
                if (tradeOffs.isEmpty()) add("No trade-off resolved to validated claims.")
            }
            return section(DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS, items, gaps)
        }

        // Risks come first, then what would change the decision, then assumptions. Unresolved ids
        // drop out.
        fun risks(): DecisionAssuranceSectionDto {
            val items = (r.risks.mapNotNull { claimItem("Risk", it) } +
                r.decisionChangingClaimIds.mapNotNull { claimItem("What would change this decision", it) } +
                r.assumptionClaimIds.mapNotNull { claimItem("Assumption", it) }).toMutableList()
            r.confidence?.let { items += item("Model-stated confidence", "$it% as stated by the model; calibration is not established.", Status.MODEL_REPORTED) }
            // This limitation item is always added, so the risk section is never MISSING, only
            // COMPLETE or PARTIAL.
            items += item("Disclosed limitation", "Validated as ${r.outcome}: model judgment is reported, not certified.", Status.HOST_DERIVED)
            // Missing assumptions are not a gap; risks, decision-changing claims and a stated
            // confidence are.
            val gaps = buildList {
                if (r.risks.none { it in claims }) add("No validated risk.")
                if (r.decisionChangingClaimIds.none { it in claims }) add("Nothing states what would change this decision.")
                if (r.confidence == null) add("No model-stated confidence.")
            }
            return section(DecisionAssuranceSection.RISKS_UNCERTAINTY_AND_MISSING_INFORMATION, items, gaps)
        }

        fun describe(a: RecommendationActionDto) = "${a.kind} owned by ${a.owner} in ${a.domain}"

        // The recommendation text is appended to the main action only.
        fun action(): DecisionAssuranceSectionDto {
            val items = listOfNotNull(
                r.action?.let { item("Recommended action", describe(it) + (r.recommendation?.let { s -> ": $s" } ?: ""), Status.RECOMMENDATION) },
                r.nextAction?.let { item("Next action", describe(it), Status.RECOMMENDATION) },
            )
            // Both actions are needed for COMPLETE. One action gives PARTIAL, and none gives
            // MISSING.
            val gaps = if (items.size < 2) listOf("The action or next action is missing.") else emptyList()
            return section(DecisionAssuranceSection.RECOMMENDED_ACTION_AND_RATIONALE, items, gaps)
        }

        /**
         * Money proven by validated calculations and finance actions are always shown; a model's
         * declaration that nothing commercial applies only stands when nothing is consequential.
         */
        fun commercial(): DecisionAssuranceSectionDto {
            val items = mutableListOf<DecisionAssuranceItemDto>()
            val gaps = mutableListOf<String>()
            // The cash effect is named by the candidate but shown only if the receipt holds a
            // resulting calculation under that id. With no candidate, no cash effect is shown.
            val cash = c?.cashEffectCalculationId?.let { calculations[it] }
            cash?.let { items += item("Cash effect", ExecutiveRecommendationValidator.display(it), Status.CALCULATION, calculationId = it.calculationId) }
            // Every runway-scenario calculation with a result is shown as a simulation, whether or
            // not anything references it.
            calculations.values.filter { it.kind == RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS }.forEach {
                items += item("Scenario", ExecutiveRecommendationValidator.display(it), Status.SIMULATION, calculationId = it.calculationId)
            }
            if ("FINANCE_DOMAIN_ACTION" in reasons && cash == null) gaps += "The finance action has no validated cash-effect calculation."
            // An implication must have text and at least one reference, and every claim and
            // calculation it names must resolve. Each rejected implication adds
            // IMPLICATION_UNRESOLVED.
            val implications = supplement?.implications.orEmpty().filter { i ->
                val resolved = i.text.isNotBlank() && (i.claimIds.isNotEmpty() || i.calculationIds.isNotEmpty()) &&
                    i.claimIds.all { it in claims } && i.calculationIds.all { it in calculations }
                resolved.also { if (!it) integrity += "IMPLICATION_UNRESOLVED" }
            }
            implications.forEach { items += item("Commercial implication", it.text, Status.MODEL_REPORTED, evidenceIds = emptyList()) }
            // The model's declaration is read only when no implication survived.
            val declared = supplement?.notApplicableReason?.takeIf { it.isNotBlank() && implications.isEmpty() }
            val money = "FINANCE_DOMAIN_ACTION" in reasons || "MONEY_INVOLVED" in reasons
            // A declaration is ignored when money is involved or anything was already shown. In
            // that case it falls through to the ordinary section below.
            if (declared != null && !money && items.isEmpty()) {
                val declaration = listOf(item("Declared not applicable", declared, Status.MODEL_REPORTED))
                // Only a decision with no consequential reason at all can be declared not
                // applicable, which removes it from applicableSections.
                if (reasons.isEmpty()) {
                    return DecisionAssuranceSectionDto(
                        DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS,
                        DecisionAssuranceSectionStatus.NOT_APPLICABLE_DECLARED, declaration, emptyList(),
                    )
                }
                // For example, with reasons ["HOST_DECLARED:board"] and a declaration, the section
                // is PARTIAL and asks a reviewer to confirm.
                return section(
                    DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS, declaration,
                    listOf("The decision is consequential; a reviewer must confirm that nothing commercial applies."),
                )
            }
            // This gap stands even when a cash effect is shown, so a section without implications
            // is at best PARTIAL.
            if (implications.isEmpty()) gaps += "No commercial implication resolved to validated claims."
            return section(DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS, items, gaps, lineage = lineage(items))
        }

        /** Authority is shown as resolved; an owner or delegation that does not resolve is a named gap. */
        fun approvals(gate: HumanReviewGateDto): DecisionAssuranceSectionDto {
            val items = mutableListOf<DecisionAssuranceItemDto>()
            val gaps = mutableListOf<String>()
            // canonicalOwnerId gives null for a name that is not a canonical Executive; that null
            // is what the gap below tests.
            val recommender = ExecutiveRecommendationValidator.canonicalOwnerId(r.executiveId)
            listOfNotNull(r.action?.let { "Action owner" to it }, r.nextAction?.let { "Next action owner" to it }).forEach { (label, a) ->
                val domainOwner = ExecutiveRecommendationValidator.canonicalDomainOwner(a.domain)
                val owner = ExecutiveRecommendationValidator.canonicalOwnerId(a.owner)
                items += item(label, "${a.owner} for ${a.domain} (domain owner $domainOwner)", Status.HOST_DERIVED)
                when {
                    owner == null -> gaps += "Owner '${a.owner.take(80)}' does not resolve to a canonical Executive."
                    owner != domainOwner -> {
                        // A delegation counts only if its evidence id is among the receipt's
                        // evidence; an id pointing elsewhere is treated as absent.
                        val delegation = a.delegatedAuthorityEvidenceId?.takeIf { id -> r.evidence.any { it.id == id } }
                        if (delegation == null) {
                            gaps += "$owner is not the ${a.domain} owner and there is no delegation evidence."
                        } else {
                            items += item("Delegated authority", "$owner acts for $domainOwner under evidence $delegation", Status.VERIFIED_FACT, evidenceIds = listOf(delegation))
                        }
                    }
                }
                a.approver?.let { approver ->
                    items += item("Approver named by the proposal", approver, Status.MODEL_REPORTED)
                    val id = ExecutiveRecommendationValidator.canonicalOwnerId(approver)
                    // Self-approval is a gap when the approver resolves to the recommending
                    // Executive or to this action's owner. An approver that resolves to nobody is
                    // shown but not tested.
                    if (id != null && (id == recommender || id == owner)) gaps += "The recommending Executive cannot approve its own recommendation."
                }
            }
            // The gate is NOT_REQUIRED exactly when reasons are empty. Since one of these two
            // items is always added, this section is never MISSING.
            items += if (gate.state == HumanReviewGateState.NOT_REQUIRED) {
                item("Required human review", "No human review is required by host policy.", Status.HOST_DERIVED)
            } else {
                item("Required human review", "A founder review is required before any action: ${reasons.joinToString(", ")}.", Status.HOST_DERIVED)
            }
            // The same gap raised by both the action and the next action is listed once.
            return section(DecisionAssuranceSection.REQUIRED_APPROVALS_AND_AUTHORITY, items, gaps.distinct())
        }

        fun outcomes(): DecisionAssuranceSectionDto {
            // Without the candidate, success metrics cannot be read, so the section is MISSING.
            if (c == null) {
                return section(DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP, emptyList(), listOf("The validated candidate was not supplied."))
            }
            // Metric ids that are not among the receipt's claims are dropped before anything else.
            val metrics = c.successMetricClaimIds.filter { it in claims }
            val items = metrics.mapNotNull { claimItem("Measurable outcome basis", it) }.toMutableList()
            // A follow-up must point at a resolved metric, have a non-blank target, and fall due
            // strictly after recording. A due date equal to recordedAt is rejected with
            // FOLLOW_UP_UNRESOLVED.
            val followUps = supplement?.followUps.orEmpty().filter { f ->
                (f.claimId in metrics && f.target.isNotBlank() && f.due > recordedAt).also { if (!it) integrity += "FOLLOW_UP_UNRESOLVED" }
            }
            followUps.forEach { items += item("Follow-up", "${it.target} by ${it.due}", Status.MODEL_REPORTED, claimId = it.claimId) }
            val gaps = buildList {
                if (metrics.isEmpty()) add("No measurable outcome resolved to a validated claim.")
                if (followUps.isEmpty()) add("No follow-up resolved to a success metric.")
            }
            return section(DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP, items, gaps, lineage = lineage(items))
        }
    }
}
