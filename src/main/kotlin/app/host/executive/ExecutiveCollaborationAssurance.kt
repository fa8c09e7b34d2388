/*
 * Builds a hashed assurance record for one collaboration between a lead Executive and its
 * specialists, using only their validation receipts. `build` turns each participant into a
 * position and lists integrity problems. It then collects conflicts among delivered contributors
 * (`compareContributors`) and adds conflicts for withheld advice, lead posture, confidence spread
 * and unsupported consensus wording. From these it decides the dissent register, whether consensus
 * may be claimed and the reasons for escalation. Finally it hashes the serialized record.
 */
package app.host.executive

import app.shared.contracts.http.CollaborationConflictDto
import app.shared.contracts.http.CollaborationConflictKind as Kind
import app.shared.contracts.http.CollaborationPositionDto
import app.shared.contracts.http.CollaborationStance
import app.shared.contracts.http.DissentRegisterState
import app.shared.contracts.http.ExecutiveCollaborationAssuranceDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationActionKind
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/** One Executive's validated output in a collaboration; `supplementalContextSha` marks that it saw another output. */
data class CollaborationParticipant(
    val executiveId: String,
    val workItemId: String,
    val sourceOutputSha256: String,
    val receipt: ExecutiveRecommendationValidationDto?,
    val supplementalContextSha: String? = null,
)

/**
 * A null `leadParticipant` leaves the record without a lead position or lead receipt, so the
 * dissent register becomes NOT_APPLICABLE_LEAD_WITHHELD and consensus is never allowed.
 */
data class ExecutiveCollaborationInput(
    val objectiveId: String?,
    val leadExecutiveId: String,
    val tenantId: String,
    val companyId: String,
    val contributors: List<CollaborationParticipant>,
    val leadParticipant: CollaborationParticipant?,
    val builtAt: Instant,
)

/**
 * Records how a lead and its specialists reached a team answer, from validation receipts only:
 * each posture comes from structured actions, disagreements between Executives are surfaced and
 * never resolved, a lead that drops or alters specialist dissent is caught, and consensus may be
 * claimed only by independent, delivered, agreeing specialists.
 */
object ExecutiveCollaborationAssurance {
    const val CONTRACT_VERSION = "executive-collaboration-assurance-v1"
    /**
     * `encodeDefaults` puts default-valued fields into the serialized text, so the record hash
     * covers every field and not only the ones that differ from their defaults.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * Accepts exactly 64 lowercase hex characters, so an uppercase digest fails the
     * SOURCE_HASH_INVALID check.
     */
    private val SHA256 = Regex("[a-f0-9]{64}")
    /**
     * Spread is measured in confidence points. For example, contributors at 40 and 75 differ by
     * 35, which is at least 30 and so is flagged.
     */
    private const val CONFIDENCE_SPREAD_POINTS = 30
    /**
     * Matched against the lead's recommendation and claim text only when consensus is not allowed.
     * Word boundaries keep words that merely contain "consensus" inside a longer word from
     * matching.
     */
    private val CONSENSUS_WORDING =
        Regex("\\b(consensus|unanimous(ly)?|all (the )?(specialists|executives) agree|everyone agrees)\\b", RegexOption.IGNORE_CASE)
    /**
     * Only these calculation kinds are compared across Executives. Other kinds never produce a
     * CALCULATION_RESULT_CONFLICT.
     */
    private val COMPARABLE = setOf(
        RecommendationCalculationKind.GROSS_MARGIN_PERCENT,
        RecommendationCalculationKind.NET_MONTHLY_BURN,
        RecommendationCalculationKind.RUNWAY_MONTHS,
        RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS,
    )

    fun build(input: ExecutiveCollaborationInput): ExecutiveCollaborationAssuranceDto {
        val integrity = mutableListOf<String>()
        val contributors = input.contributors
        // Duplicate ids are detected by comparing the size of the id set with the size of the
        // list.
        if (contributors.map { it.executiveId }.toSet().size != contributors.size) integrity += "DUPLICATE_CONTRIBUTOR"
        if (contributors.any { it.executiveId == input.leadExecutiveId }) integrity += "LEAD_ALSO_CONTRIBUTOR"
        val lead = input.leadParticipant
        if (lead != null && lead.executiveId != input.leadExecutiveId) integrity += "LEAD_PARTICIPANT_MISMATCH"
        // `position` appends each contributor's problems, tagged with its id, to `integrity`, so
        // every problem found here blocks consensus.
        val positions = contributors.map { position(it, input, integrity) }
        // The lead is checked against a throwaway list, so its own problems do not enter
        // `integrityIssues`. They only make it undelivered, which removes its receipt from the
        // dissent and consensus checks.
        val leadPosition = lead?.let { position(it, input, mutableListOf()) }
        // Contributors that were not delivered are left out of the pairwise comparison and are
        // reported together as one withheld conflict instead.
        val delivered = contributors.zip(positions).filter { it.second.delivered }.map { it.first }

        val conflicts = compareContributors(input.tenantId, input.companyId, delivered).toMutableList()
        // The withheld conflict goes to index 0 so it leads the conflict list. It is added only
        // when at least one contributor is undelivered.
        positions.filter { !it.delivered }.map { it.executiveId }.sorted().takeIf { it.isNotEmpty() }?.let {
            conflicts.add(0, conflict(Kind.WITHHELD_SPECIALIST, "withheld advice", it, emptyList(), "Validation withheld this advice; it is missing, not agreement.", true, true))
        }
        // Relies on the declaration order of CollaborationStance: stances up to ESCALATE_DECISION
        // count as postures, and a higher ordinal is treated as the more cautious one.
        val postured = positions.filter { it.stance.ordinal <= CollaborationStance.ESCALATE_DECISION.ordinal }
        // Compared only when the lead delivered a posture of its own. A conflict is raised only if
        // the most cautious specialist posture has a strictly higher ordinal than the lead's.
        leadPosition?.takeIf { it.delivered && it.stance.ordinal <= CollaborationStance.ESCALATE_DECISION.ordinal }?.let { l ->
            postured.maxByOrNull { it.stance.ordinal }?.takeIf { it.stance.ordinal > l.stance.ordinal }?.let {
                conflicts += conflict(
                    Kind.LEAD_LESS_CAUTIOUS_THAN_SPECIALIST, "lead posture", listOf(l.executiveId, it.executiveId), emptyList(),
                    "The lead proposes ${l.stance} while ${it.executiveId} holds ${it.stance}.", true, true,
                )
            }
        }
        confidenceSpread(positions, leadPosition)?.let { conflicts += it }

        // A lead receipt counts only if the lead position was delivered, so a failed lead check
        // behaves like a missing lead.
        val leadReceipt = lead?.receipt?.takeIf { leadPosition?.delivered == true }
        val dissent = when {
            leadReceipt == null -> DissentRegisterState.NOT_APPLICABLE_LEAD_WITHHELD
            // Every contributor must appear in the lead's contributions with the same source hash
            // and the same outcome, so dropped or altered dissent yields LOST. With no
            // contributors, `all` is true and the state is PRESERVED, but consensus still needs
            // two positions.
            contributors.all { c ->
                leadReceipt.contributions.any {
                    it.executiveId == c.executiveId && it.sourceOutputSha256 == c.sourceOutputSha256 && it.outcome == c.receipt?.outcome
                }
            } -> DissentRegisterState.PRESERVED
            else -> DissentRegisterState.LOST.also { integrity += "DISSENT_NOT_PRESERVED" }
        }
        val independent = positions.all { it.independentFirstOpinion }
        // A local function is used because `conflicts` can still grow before the final evaluation.
        // The wording conflict is added only when consensus is already false, so both calls agree.
        fun consensus() = leadReceipt != null && positions.size >= 2 && positions.all { it.delivered } && independent &&
            integrity.isEmpty() && dissent == DissentRegisterState.PRESERVED && conflicts.none { it.blocksConsensus }
        if (leadReceipt != null && !consensus()) {
            val wording = listOfNotNull(leadReceipt.recommendation) + leadReceipt.claims.map { it.text }
            if (wording.any { CONSENSUS_WORDING.containsMatchIn(it) }) {
                conflicts += conflict(
                    Kind.UNSUPPORTED_CONSENSUS_CLAIM, "consensus wording", listOf(leadReceipt.executiveId), emptyList(),
                    "The lead's public text claims agreement the record does not support (a wording heuristic, not a semantic proof).", true, true,
                )
            }
        }
        val consensusAllowed = consensus()
        // Only conflicts that require a Founder decision contribute their kind names, and any
        // integrity problem adds one INTEGRITY_ISSUE reason. `distinct` collapses repeated kinds.
        val escalation = (conflicts.filter { it.requiresFounderDecision }.map { it.kind.name } +
            listOfNotNull("INTEGRITY_ISSUE".takeIf { integrity.isNotEmpty() })).distinct()
        val unsigned = ExecutiveCollaborationAssuranceDto(
            contractVersion = CONTRACT_VERSION,
            objectiveId = input.objectiveId?.let(ExecutiveRecommendationValidator::sanitize)?.ifEmpty { null },
            leadExecutiveId = input.leadExecutiveId,
            tenantId = input.tenantId,
            companyId = input.companyId,
            contributorPositions = positions,
            leadPosition = leadPosition,
            conflicts = conflicts,
            dissentRegister = dissent,
            independentFirstOpinions = independent,
            consensusClaimAllowed = consensusAllowed,
            requiresFounderDecision = escalation.isNotEmpty(),
            escalationReasons = escalation,
            integrityIssues = integrity.distinct(),
            builtAt = input.builtAt,
            recordSha256 = "",
        )
        // The hash is taken over the serialized record before the hash field is filled in. To
        // verify it, serialize the record with that field reset to its pre-hash value.
        return unsigned.copy(
            recordSha256 = ExecutiveRecommendationValidator.sha256(json.encodeToString(ExecutiveCollaborationAssuranceDto.serializer(), unsigned)),
        )
    }

    /** A participant's identity, scope and hash are checked before its posture counts. */
    private fun position(p: CollaborationParticipant, input: ExecutiveCollaborationInput, integrity: MutableList<String>): CollaborationPositionDto {
        val r = p.receipt
        val problems = listOfNotNull(
            "PARTICIPANT_VALIDATION_MISSING".takeIf { r == null },
            "UNKNOWN_EXECUTIVE".takeIf { ExecutiveOutputExecutiveRegistry.definition(p.executiveId) == null },
            "RECEIPT_EXECUTIVE_MISMATCH".takeIf { r != null && r.executiveId != p.executiveId },
            "PARTICIPANT_OUT_OF_SCOPE".takeIf { r != null && (r.tenantId != input.tenantId || r.companyId != input.companyId) },
            "SOURCE_HASH_INVALID".takeIf { !p.sourceOutputSha256.matches(SHA256) },
            "RECEIPT_HASH_MISMATCH".takeIf { r != null && r.sourceOutputSha256 != p.sourceOutputSha256 },
            "CONTRIBUTOR_SAW_OTHER_OUTPUT".takeIf { p.supplementalContextSha != null },
        )
        // Problems are tagged with the executive id, so the same problem on two participants stays
        // as two entries.
        integrity += problems.map { "$it:${p.executiveId}" }
        // Having seen another output does not stop delivery. It only makes
        // `independentFirstOpinion` false, which blocks consensus through `independent`.
        val delivered = r != null && r.permitsDelivery && problems.none { it != "CONTRIBUTOR_SAW_OTHER_OUTPUT" }
        // The stance is the larger of the action and nextAction stances by enum order. A delivered
        // receipt with neither becomes NO_ACTION_PROPOSED.
        val stance = when {
            !delivered -> CollaborationStance.WITHHELD
            else -> listOfNotNull(r!!.action, r.nextAction).maxOfOrNull { stanceOf(it.kind) } ?: CollaborationStance.NO_ACTION_PROPOSED
        }
        return CollaborationPositionDto(
            p.executiveId, p.workItemId, delivered, stance, r?.confidence?.takeIf { delivered }, r?.outcome, p.supplementalContextSha == null,
        )
    }

    /**
     * Every action kind other than the two listed maps to HOLD_FOR_EVIDENCE.
     */
    private fun stanceOf(kind: RecommendationActionKind) = when (kind) {
        RecommendationActionKind.COMPARE_OPTIONS -> CollaborationStance.COMPARE_OPTIONS
        RecommendationActionKind.ESCALATE_DECISION -> CollaborationStance.ESCALATE_DECISION
        else -> CollaborationStance.HOLD_FOR_EVIDENCE
    }

    /** Confidence is model-stated and uncalibrated: a wide spread is information, never a block. */
    private fun confidenceSpread(positions: List<CollaborationPositionDto>, lead: CollaborationPositionDto?): CollaborationConflictDto? {
        // Only delivered positions carry a confidence. Sorting by id makes ties in the min and max
        // pick the alphabetically first executive.
        val stated = positions.filter { it.confidence != null }.sortedBy { it.executiveId }
        val low = stated.minByOrNull { it.confidence!! }
        val high = stated.maxByOrNull { it.confidence!! }
        // The contributor spread takes precedence. The lead branch runs only when contributors are
        // within 29 points of each other.
        val ids = when {
            low != null && high != null && high.confidence!! - low.confidence!! >= CONFIDENCE_SPREAD_POINTS ->
                listOf(low.executiveId, high.executiveId).sorted()
            // Flags a lead that is more confident than the most confident contributor. For
            // example, a lead at 90 against a top contributor at 55 gives 35, which names only the
            // lead.
            high != null && lead?.confidence != null && lead.confidence - high.confidence!! >= CONFIDENCE_SPREAD_POINTS ->
                listOf(lead.executiveId)
            else -> return null
        }
        // Both flags are false, so a spread never blocks consensus and never requests a Founder
        // decision.
        return conflict(
            Kind.CONFIDENCE_SPREAD, "confidence", ids, emptyList(),
            "Stated confidence ranges widely; model confidence is not calibrated, so this is information only.", false, false,
        )
    }

    /** Conflicts between delivered, in-scope participants, independent of their order. */
    fun compareContributors(tenantId: String, companyId: String, participants: List<CollaborationParticipant>): List<CollaborationConflictDto> {
        // Delivery and scope are checked again here because the function is public and callers may
        // pass any participants. Sorting by id makes the output independent of input order.
        val receipts = participants.mapNotNull { p -> p.receipt?.takeIf { it.permitsDelivery && it.tenantId == tenantId && it.companyId == companyId } }
            .sortedBy { it.executiveId }
        // Only evidence that one of the receipt's own claims cites, that is in scope and that is
        // classified as a verified or user-supplied fact is compared.
        val relied = receipts.flatMap { r ->
            val cited = r.claims.flatMap { it.evidenceIds }.toSet()
            r.evidence.filter {
                it.id in cited && it.tenantId == tenantId && it.companyId == companyId &&
                    it.classification in setOf(RecommendationClaimClassification.VERIFIED_FACT, RecommendationClaimClassification.USER_SUPPLIED_FACT)
            }.map { r.executiveId to it }
        }.sortedWith(compareBy({ it.first }, { it.second.id }))
        return factConflicts(relied) + versionMismatches(relied) + calculationConflicts(receipts) + stanceConflicts(receipts)
    }

    /**
     * Numeric values are normalized, so "1.50" and "1.5" both become "1.5". Values that are not
     * numeric compare as raw text, and unit and currency must also match.
     */
    private fun key(e: RecommendationEvidenceDto) =
        Triple(e.value?.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: e.value, e.unit, e.currency)

    /**
     * Subjects are grouped after sanitizing and lowercasing. For example, A relying on e1 "Revenue
     * 100 USD" and B relying on e2 "revenue 120 USD" are both disputed.
     */
    private fun factConflicts(relied: List<Pair<String, RecommendationEvidenceDto>>) =
        relied.groupBy { ExecutiveRecommendationValidator.sanitize(it.second.subject).lowercase() }.mapNotNull { (subject, held) ->
            val disputed = held.filter { (exec, e) -> held.any { (other, o) -> other != exec && o.id != e.id && key(o) != key(e) } }
            if (disputed.isEmpty()) return@mapNotNull null
            conflict(
                Kind.FACT_VALUE_CONFLICT, subject, disputed.map { it.first }.distinct().sorted(), disputed.map { it.second.id }.distinct().sorted(),
                disputed.joinToString("; ") { (exec, e) -> "$exec relied on ${e.id}: ${e.value} ${e.currency ?: e.unit ?: ""} (source date ${e.retrievedAt})" } +
                    ". No tie-breaker is applied; the Founder decides.",
                true, true,
            )
        }

    /** One record seen at two versions is a snapshot problem: re-run on one snapshot, no founder choice. */
    private fun versionMismatches(relied: List<Pair<String, RecommendationEvidenceDto>>) =
        relied.groupBy { it.second.id }.mapNotNull { (id, held) ->
            if (held.map { it.second.sourceVersion }.toSet().size < 2 || held.map { it.first }.toSet().size < 2) return@mapNotNull null
            // A version mismatch needs at least two source versions held by at least two
            // Executives. It blocks consensus but requires no Founder choice.
            conflict(
                Kind.EVIDENCE_VERSION_MISMATCH, id, held.map { it.first }.distinct().sorted(), listOf(id),
                held.joinToString("; ") { (exec, e) -> "$exec saw version ${e.sourceVersion} (${e.retrievedAt})" } + ". Re-run both on one snapshot.",
                true, false,
            )
        }

    /**
     * Only results that parse as decimals are compared, which makes the `!!` conversions below
     * safe to reach.
     */
    private fun calculationConflicts(receipts: List<ExecutiveRecommendationValidationDto>) = receipts.flatMap { r ->
        r.calculations.filter { it.kind in COMPARABLE && it.deterministicResult?.toBigDecimalOrNull() != null }.map { r.executiveId to it }
    }.groupBy { (_, c) ->
        val scenario = c.inputs.firstOrNull { it.name == "multiplier" }?.value?.toBigDecimalOrNull()?.stripTrailingZeros()
        listOf(c.kind, c.resultUnit, c.resultCurrency, scenario)
    }.mapNotNull { (_, results) ->
        if (results.map { it.second.deterministicResult!!.toBigDecimal().stripTrailingZeros() }.toSet().size < 2) return@mapNotNull null
        conflict(
            Kind.CALCULATION_RESULT_CONFLICT, ExecutiveRecommendationValidator.label(results.first().second.kind.name),
            results.map { it.first }.distinct().sorted(), results.flatMap { it.second.inputs.map { i -> i.evidenceId } }.distinct().sorted(),
            results.joinToString("; ") { (exec, c) ->
                "$exec: ${c.deterministicResult!!.toBigDecimal().stripTrailingZeros().toPlainString()} ${c.resultCurrency ?: c.resultUnit ?: ""}".trim()
            } + ". Each result stands as validated; the Founder decides.",
            true, true,
        )
    }

    /** Postures come from structured actions only; an escalation always reaches the Founder. */
    private fun stanceConflicts(receipts: List<ExecutiveRecommendationValidationDto>): List<CollaborationConflictDto> {
        // Receipts with neither action nor nextAction take no part in posture comparison.
        val stances = receipts.mapNotNull { r ->
            listOfNotNull(r.action, r.nextAction).maxOfOrNull { stanceOf(it.kind) }?.let { r.executiveId to it }
        }
        val kinds = stances.map { it.second }.toSet()
        // Any divergence blocks consensus, but it requires a Founder decision only when
        // COMPARE_OPTIONS is among the postures. An escalation request never blocks consensus but
        // always goes to the Founder.
        return listOfNotNull(
            conflict(
                Kind.STANCE_DIVERGENCE, "posture", stances.map { it.first }, emptyList(),
                stances.joinToString("; ") { "${it.first}: ${it.second}" }, true, CollaborationStance.COMPARE_OPTIONS in kinds,
            ).takeIf { kinds.size > 1 },
            stances.filter { it.second == CollaborationStance.ESCALATE_DECISION }.map { it.first }.takeIf { it.isNotEmpty() }?.let {
                conflict(Kind.ESCALATION_REQUESTED, "escalation", it, emptyList(), "Escalation requested by ${it.joinToString(", ")}.", false, true)
            },
        )
    }

    /**
     * The subject is sanitized and cut to 120 characters and the detail to 500, so long evidence
     * lists are truncated.
     */
    private fun conflict(
        kind: Kind,
        subject: String,
        executiveIds: List<String>,
        evidenceIds: List<String>,
        detail: String,
        blocks: Boolean,
        founder: Boolean,
    ) = CollaborationConflictDto(
        kind,
        ExecutiveRecommendationValidator.sanitize(subject).take(120),
        executiveIds,
        evidenceIds,
        ExecutiveRecommendationValidator.sanitize(detail).take(500),
        blocks,
        founder,
    )

    /** Per Executive, the conflicts it is part of as one bounded line of plain text. */
    fun disagreementByExecutive(conflicts: List<CollaborationConflictDto>): Map<String, String> =
        conflicts.flatMap { c -> c.executiveIds.map { it to "${c.kind} on ${c.subject}: ${c.detail}" } }
            .groupBy({ it.first }, { it.second })
            .toSortedMap()
            .mapValues { ExecutiveRecommendationValidator.sanitize(it.value.joinToString(" | ")).take(900) }
}
