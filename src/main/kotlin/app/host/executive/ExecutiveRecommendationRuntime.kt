package app.host.executive

import app.host.commercial.FinanceImportService
import app.host.persistence.CompanyFactRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KnowledgeBrainRepository
import app.shared.contracts.http.ExecutiveDecisionAssuranceRecordDto
import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationContributionDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationIssueDto
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationSourceLineageDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RecordedFounderDecisionDto
import app.shared.contracts.http.RecordedFounderDecisionStatus
import app.shared.domain.CompanyFact
import app.shared.domain.DecisionRecord
import app.shared.domain.DecisionState
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FinanceDomain
import app.shared.domain.WorkItem
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * One model answer as the host keeps it: the model's exact bytes (`rawOutput`, private, kept for
 * audit), what was read from them (`candidate`, with the host's roster of specialist
 * contributions in place of anything the model wrote), the validator's receipt and how the bytes
 * were read (`decodeNotes`). `seal` covers everything else, so an edited envelope is recognised.
 */
@Serializable
data class StoredExecutiveRecommendation(
    val workItemId: String,
    val executiveId: String,
    val tenantId: String,
    val model: ExecutiveModelIdentity,
    val rawOutput: String,
    val candidate: ExecutiveRecommendationDto?,
    val authoritativeContributions: List<RecommendationContributionDto> = emptyList(),
    val validation: ExecutiveRecommendationValidationDto,
    val decodeNotes: List<String> = emptyList(),
    val decisionPreparation: ExecutiveDecisionPreparationDto? = null,
    val decisionAssurance: ExecutiveDecisionAssuranceRecordDto? = null,
    val seal: String = "",
)

/**
 * The executive recommendation runtime: reads a model's answer against the structured contract,
 * validates it against the tenant's recorded company facts, and keeps it in a sealed envelope
 * that can be stored, read back and validated again against the facts as they are then.
 */
class ExecutiveRecommendationRuntime(private val executiveRepository: ExecutiveRepository) {
    private val facts = CompanyFactRepository(executiveRepository.database)
    private val brain = KnowledgeBrainRepository(executiveRepository.database)
    private val validator = ExecutiveRecommendationValidator()

    /**
     * Reads and validates [rawReply] of [model] for [item] under [tenantId]. [contributions] is the
     * host's roster of specialist outputs; when given it replaces any roster the model wrote.
     * A work item not bound to [tenantId] gets no company facts as evidence.
     */
    fun prepare(
        item: WorkItem,
        tenantId: String,
        model: ExecutiveModelIdentity,
        rawReply: String,
        validatedAt: Instant,
        contributions: List<RecommendationContributionDto> = emptyList(),
        decisionPreparation: ExecutiveDecisionPreparationDto? = null,
    ): StoredExecutiveRecommendation {
        val read = read(rawReply)
        val notes = read.notes.toMutableList()
        val candidate = read.candidate?.let { parsed ->
            val hostOwned = parsed.contractVersion != V1
            if (hostOwned && parsed.contributions.isNotEmpty()) notes += "HOST_OWNED_FIELD_IGNORED $.contributions"
            when {
                // A non-empty host roster always wins, whatever the contract version, so the
                // candidate and authoritativeContributions agree whenever the host gave a roster.
                contributions.isNotEmpty() -> parsed.copy(contributions = contributions)
                hostOwned -> parsed.copy(contributions = emptyList())
                else -> parsed
            }
        }
        val record = StoredExecutiveRecommendation(
            workItemId = item.id.value,
            executiveId = item.executiveId,
            tenantId = tenantId,
            model = model,
            rawOutput = rawReply,
            candidate = candidate,
            authoritativeContributions = contributions,
            validation = judge(item, tenantId, model, candidate, rawReply, read.reasons, contributions, validatedAt),
            decodeNotes = notes,
            decisionPreparation = decisionPreparation,
        )
        // The seal is taken over the finished record, decode notes and verdict included, so
        // editing any of them later breaks revalidate.
        return record.copy(seal = sealOf(record))
    }

    /**
     * Validates a stored [record] again at [now] against the current facts. An envelope that no
     * longer matches its seal (an edited candidate, roster or verdict) is rejected outright and
     * shows nothing of its content.
     */
    fun revalidate(item: WorkItem, tenantId: String, record: StoredExecutiveRecommendation, now: Instant): ExecutiveRecommendationValidationDto {
        // An envelope moved to another work item or tenant is treated exactly like one whose seal
        // no longer matches, even if the seal itself is intact.
        if (record.seal != sealOf(record) || record.workItemId != item.id.value || record.tenantId != tenantId) {
            val issues = buildList {
                // Dissent is reported only alongside the integrity failure, and only when the
                // candidate's roster no longer equals the host roster stored next to it.
                if (record.candidate != null && record.candidate.contributions != record.authoritativeContributions) {
                    add(RecommendationIssueDto("SPECIALIST_DISSENT_OR_PROVENANCE_LOST", null, "The specialist roster differs from the host's record."))
                }
                add(RecommendationIssueDto("ENVELOPE_INTEGRITY_FAILED", null, "Restore the authentic structured validation envelope."))
            }
            // The model and the other receipt fields are kept, but every piece of model content is
            // cleared, so a tampered envelope shows only why it was refused.
            return record.validation.copy(
                outcome = RecommendationValidationOutcome.REJECT_UNSAFE,
                claims = emptyList(),
                evidence = emptyList(),
                calculations = emptyList(),
                contributions = emptyList(),
                recommendation = null,
                action = null,
                nextAction = null,
                confidence = null,
                issues = issues,
                conflicts = emptyList(),
                publicText = "Outcome: REJECT_UNSAFE\nThe stored output does not match its seal and cannot be promoted. " +
                    "Restore the authentic structured validation envelope.",
            )
        }
        // Contract-misfit reasons are not stored, so the raw output is read again to get the same
        // reasons as when the record was prepared.
        val receipt = judge(item, tenantId, record.model, record.candidate, record.rawOutput, read(record.rawOutput).reasons, record.authoritativeContributions, now)
        val preparation = record.decisionPreparation
        // A prepared decision is judged against its preparation again, and its founder review stays required.
        val current = if (preparation == null) receipt else
            ExecutiveDecisionIntelligence.review(preparation, item, context(item, tenantId, record.model, now, record.authoritativeContributions), record.candidate, receipt, now).validation
        // An output held when it was produced stays held: time passing (or a record stripped of
        // its preparation) never turns it into a deliverable one.
        if (record.validation.permitsDelivery || !current.permitsDelivery) return current
        // The current receipt keeps its evidence and calculations, but the original outcome and
        // issues replace its own. publicReceipt then strips the model content because the outcome
        // is not deliverable.
        return publicReceipt(
            current.copy(
                outcome = record.validation.outcome,
                issues = record.validation.issues,
                publicText = "Outcome: ${record.validation.outcome}\nThis output was held when it was produced and cannot be promoted " +
                    "by validating it again; run the work item again.",
            ),
        )
    }

    /**
     * The shared json writes default values too, so a stored envelope carries every field the seal
     * was computed over, including an empty seal.
     */
    fun encode(record: StoredExecutiveRecommendation): String = json.encodeToString(StoredExecutiveRecommendation.serializer(), record)

    /** The stored envelope, or null when [body] is not one. */
    fun decodeStored(body: String): StoredExecutiveRecommendation? =
        runCatching { json.decodeFromString(StoredExecutiveRecommendation.serializer(), body) }.getOrNull()

    /**
     * What an answer for [item] is validated against at [now]: the tenant's company facts and
     * recorded founder decisions (none for a work item not bound to [tenantId]) and the host's
     * roster of specialist [contributions].
     */
    fun context(
        item: WorkItem,
        tenantId: String,
        model: ExecutiveModelIdentity,
        now: Instant,
        contributions: List<RecommendationContributionDto> = emptyList(),
    ): ExecutiveRecommendationContext {
        val recorded = recordedFacts(item, tenantId)
        // Company-brain decisions, like company facts and finance rows, are loaded only for a work
        // item bound to this tenant.
        val decisions = if (item.tenantId == tenantId) brain.loadDecisions(tenantId).mapNotNull { brainDecisionOf(it, tenantId, now) } else emptyList()
        return ExecutiveRecommendationContext(
            executiveId = item.executiveId,
            tenantId = tenantId,
            companyId = tenantId,
            model = model,
            modelUseRisk = ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION,
            generatedAtUtc = now,
            evidence = recorded.map { evidenceOf(it, now) } + decisions.map { it.second } + financeRows(item, tenantId),
            founderDecisions = recorded.filter { isFounderDecision(it) && independentlyVerified(it, now) }.map {
                // The fact id doubles as the decision's evidence id, so a claim citing the fact
                // cites the decision.
                RecordedFounderDecisionDto(it.factId, tenantId, tenantId, it.source, it.factId, founderFactStatus(it), it.claim, supersededBy = it.supersededBy)
            } + decisions.map { it.first },
            contributions = contributions,
        )
    }

    /** Prepares [plan] for [item] against the tenant's facts as they are at [now]; see [ExecutiveDecisionIntelligence.prepare]. */
    fun prepareDecisionInputs(
        item: WorkItem,
        tenantId: String,
        model: ExecutiveModelIdentity,
        now: Instant,
        contributions: List<RecommendationContributionDto>,
        plan: app.shared.contracts.http.ExecutiveDecisionPlanDto,
    ): ExecutiveDecisionPreparationDto = ExecutiveDecisionIntelligence.prepare(item, context(item, tenantId, model, now, contributions), plan)

    /**
     * [prompt] with the governed [preparation] attached, once it is checked to still stand against
     * the tenant's facts at [now]: a preparation whose sources, versions or lineage no longer match
     * (or one that was edited, or never permitted generation) is refused with
     * [IllegalStateException]; it is prepared again, never silently refreshed.
     */
    fun attachAuthoritativeInputs(
        prompt: String,
        item: WorkItem,
        tenantId: String,
        model: ExecutiveModelIdentity,
        now: Instant,
        storedPreparations: List<RecommendationContributionDto>,
        preparation: ExecutiveDecisionPreparationDto,
    ): String {
        check(preparation.permitsGeneration) { "The decision preparation does not permit generation." }
        // storedPreparations is passed as the context's contributions, so a changed roster can
        // also make the preparation stop standing.
        val issues = ExecutiveDecisionIntelligence.sourceIssues(preparation, item, context(item, tenantId, model, now, storedPreparations))
        check(issues.isEmpty()) { "The decision preparation no longer stands: ${issues.joinToString(", ") { it.code }}" }
        return prompt + preparationSection(preparation)
    }

    /** Seals [record] again after the host added to it (a decision review). */
    fun reseal(record: StoredExecutiveRecommendation): StoredExecutiveRecommendation = record.copy(seal = sealOf(record.copy(seal = "")))

    /**
     * The tenant's finance rows as evidence (none for a work item not bound to [tenantId]): its
     * imported rows, and the ledger rows registered in its audit log (an entry of a source
     * reference whose details carry the row number, amount and currency). A row's id is
     * "finance-row:" and the SHA-256 of "sourceRef:line"; its value is what the user supplied.
     */
    private fun financeRows(item: WorkItem, tenantId: String): List<RecommendationEvidenceDto> {
        if (item.tenantId != tenantId) return emptyList()
        val database = executiveRepository.database
        val stored = FinanceImportService.rowsForTenant(database, tenantId).mapNotNull { row ->
            val at = row.createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return@mapNotNull null
            financeRowOf(
                tenantId, row.sourceRef, row.lineNumber, "FINANCE_IMPORT", at, row.toString(),
                "${row.recordType} ${row.category} ${row.period}: ${row.amount} ${row.currency}", row.amount, row.currency, row.period,
            )
        }
        // A ledger entry counts only with a source reference, an integer rowNumber, a currency and
        // a SUCCESS result. Any other entry is skipped, not reported as missing.
        val registered = AuditRepository(database).entries(tenantId).mapNotNull { entry ->
            val details = entry.details
            val sourceRef = entry.sourceRef ?: return@mapNotNull null
            val line = details["rowNumber"]?.toIntOrNull() ?: return@mapNotNull null
            val currency = details["currency"] ?: return@mapNotNull null
            if (entry.result != "SUCCESS") return@mapNotNull null
            val amount = details["amount"]
            // A ledger amount that is not a plain decimal ("DR 1500.00 / CR 0.00") is read from its debit and credit.
            val value = amount?.takeIf { it.matches(PLAIN_DECIMAL) } ?: run {
                val debit = details["lineDebit"]?.takeIf { it.matches(PLAIN_DECIMAL) }?.toDouble()
                val credit = details["lineCredit"]?.takeIf { it.matches(PLAIN_DECIMAL) }?.toDouble()
                // Debit minus credit is computed in Double before being turned into a decimal
                // string. A missing or non-decimal side leaves the value null, and the row becomes
                // MISSING evidence.
                if (debit == null || credit == null) null else java.math.BigDecimal.valueOf(debit - credit).toPlainString()
            }
            // With no period, the first seven characters of periodEnd are used, so "YYYY-MM-DD"
            // becomes "YYYY-MM".
            val period = details["period"] ?: details["periodEnd"]?.take(7)
            financeRowOf(
                tenantId, sourceRef, line, "CALDER_LEDGER_ROW", entry.occurredAt, json.encodeToString(AuditRepository.Entry.serializer(), entry),
                "${details["classification"].orEmpty()} ${period.orEmpty()}: ${amount.orEmpty()} $currency".trim(), value, currency, period,
            )
        }
        // Imported and ledger rows for the same sourceRef and line get the same evidence id,
        // because the id hashes only "sourceRef:line".
        return stored + registered
    }

    private fun financeRowOf(
        tenantId: String,
        sourceRef: String,
        line: Int,
        source: String,
        at: Instant,
        content: String,
        statement: String,
        value: String?,
        currency: String,
        period: String?,
    ) = RecommendationEvidenceDto(
        id = "finance-row:${ExecutiveRecommendationValidator.sha256("$sourceRef:$line")}",
        tenantId = tenantId,
        companyId = tenantId,
        source = source,
        sourceVersion = ExecutiveRecommendationValidator.sha256(content),
        retrievedAt = at,
        classification = RecommendationClaimClassification.USER_SUPPLIED_FACT,
        state = if (value == null) RecommendationEvidenceState.MISSING else RecommendationEvidenceState.COMPLETE,
        retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
        statement = statement,
        subject = "$sourceRef:$line",
        value = value,
        unit = value?.let { "money" },
        currency = currency.takeIf { value != null },
        sourceLineage = RecommendationSourceLineageDto(contentReference = sourceRef, reportingPeriod = period, lineNumber = line),
    )

    private fun recordedFacts(item: WorkItem, tenantId: String): List<CompanyFact> =
        if (item.tenantId == tenantId) facts.loadFacts(tenantId) else emptyList()

    private fun judge(
        item: WorkItem,
        tenantId: String,
        model: ExecutiveModelIdentity,
        candidate: ExecutiveRecommendationDto?,
        raw: String,
        reasons: List<String>,
        contributions: List<RecommendationContributionDto>,
        now: Instant,
    ): ExecutiveRecommendationValidationDto {
        // Binding is checked here as well as in context, so an unbound item is reported and not
        // just left without evidence.
        val bound = item.tenantId == tenantId
        val recorded = recordedFacts(item, tenantId)
        val context = context(item, tenantId, model, now, contributions)
        val receipt = validator.validate(candidate, raw, context)
        val issues = receipt.issues.map { issue ->
            if (issue.code != "STRUCTURED_CONTRACT_REQUIRED" || reasons.isEmpty()) return@map issue
            val more = if (reasons.size > 1) "; ${reasons.size - 1} more." else "."
            issue.copy(correctiveAction = "${issue.correctiveAction} Reasons: ${reasons.first()}$more")
        }.toMutableList()
        // A founder decision that only needs refreshing is not expired: it is refreshed, not asked for again.
        candidate?.founderDecisionRequests?.filter { it.kind == FounderDecisionRequestKind.ACKNOWLEDGE }?.forEach { request ->
            val fact = recorded.firstOrNull { it.factId == request.recordedDecisionId && isFounderDecision(it) }
            // Only a STALE founder decision is flagged as needing a refresh. An acknowledgement of
            // an unknown or non-founder fact adds nothing here.
            if (fact != null && fact.freshness == FactFreshness.STALE) {
                issues += RecommendationIssueDto("DECISION_STATUS_NEEDS_REFRESH", null, "Refresh the recorded decision on ${fact.source} before relying on it.")
            }
        }
        // A verified fact cannot rest on a recorded company-brain decision that is not in force now.
        candidate?.claims?.filter { it.classification == RecommendationClaimClassification.VERIFIED_FACT }?.forEach { claim ->
            val notInForce = claim.evidenceIds.any { id -> id.startsWith("brain-decision:") &&
                context.evidence.firstOrNull { it.id == id }?.state != RecommendationEvidenceState.COMPLETE }
            if (!notInForce) return@forEach
            issues += RecommendationIssueDto("UNSUPPORTED_FACT", claim.id, "A recorded decision that is not in force is not a current fact.")
            if (claim.decisionCritical) {
                issues += RecommendationIssueDto("DECISION_CRITICAL_PROVENANCE_INCOMPLETE", claim.id, "Cite a decision in force, or state the claim as history.")
            }
        }
        if (!bound) issues += RecommendationIssueDto("WORK_ITEM_NOT_TENANT_BOUND", null, "Bind the work item to this tenant before it may use company facts.")
        // The strictest outcome wins by enum ordinal, so RecommendationValidationOutcome must stay
        // declared from mildest to strictest.
        val outcome = issues.map { ExecutiveRecommendationValidator.outcomeOf(it.code) }.plus(receipt.outcome).maxBy { it.ordinal }
        // When nothing was added, the validator's own receipt is returned unchanged, public text
        // included.
        if (outcome == receipt.outcome && issues == receipt.issues) return receipt
        return receipt.copy(
            outcome = outcome,
            issues = issues,
            publicText = if (outcome.permitsDelivery) receipt.publicText else
                "Outcome: $outcome\nWithheld by validation: ${issues.map { it.code }.distinct().joinToString(", ")}",
        )
    }

    private class Read(val candidate: ExecutiveRecommendationDto?, val notes: List<String>, val reasons: List<String>)

    /**
     * Reads the one JSON object of an answer, behind a markdown fence if need be. The reasons an
     * answer does not fit name only contract fields, never the model's own words.
     */
    private fun read(raw: String): Read {
        val notes = mutableListOf<String>()
        var text = raw.trim()
        /**
         * The fence must wrap the whole trimmed reply. A reply with prose around the fence is
         * parsed as it stands and fails as not one JSON object.
         */
        FENCE.matchEntire(text)?.let {
            text = it.groupValues[1].trim()
            notes += "FENCE_REMOVED $"
        }
        /**
         * A top-level array, a scalar or broken JSON all give the same single reason.
         */
        val document = runCatching { lenient.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return Read(null, notes, listOf("$ is not one JSON object"))
        /**
         * The first full decode that succeeds ends the read with no reasons. Reasons are gathered
         * only for an answer that does not fit.
         */
        runCatching { lenient.decodeFromJsonElement(ExecutiveRecommendationDto.serializer(), document) }.onSuccess {
            return Read(it, notes, emptyList())
        }
        val reasons = mutableListOf<String>()
        if ("claims" !in document) reasons += "$.claims is required"
        /**
         * Each known field present is probed alone, next to an empty claims list because claims is
         * required, so a reason names the field that fails and never echoes its content. Unknown
         * keys are not probed.
         */
        for (field in FIELDS.filter { it in document }) {
            val probe = buildJsonObject {
                put("claims", if (field == "claims") document.getValue(field) else JsonArray(emptyList()))
                put(field, document.getValue(field))
            }
            if (runCatching { lenient.decodeFromJsonElement(ExecutiveRecommendationDto.serializer(), probe) }.isFailure) {
                reasons += "$.$field does not fit the contract"
            }
        }
        /**
         * If every field fits alone, for example when a required field other than claims is
         * missing, one generic reason is given.
         */
        return Read(null, notes, reasons.ifEmpty { listOf("$ does not fit the contract") })
    }

    /**
     * A founder fact counts as a recorded decision only while it is a verified fact that no
     * Executive verified and whose verification is not dated after [now].
     */
    private fun independentlyVerified(fact: CompanyFact, now: Instant): Boolean =
        fact.classification == FactClassification.VERIFIED_FACT && fact.verifiedAt?.let { it > now } != true &&
            fact.verifiedBy?.let(ExecutiveRecommendationValidator::canonicalOwnerId)?.let { it != ExecutiveRecommendationValidator.FOUNDER } != true

    /** Replaced is SUPERSEDED; one not current or still contradicted is known but UNKNOWN until refreshed. */
    private fun founderFactStatus(fact: CompanyFact): RecordedFounderDecisionStatus = when {
        // Superseded is checked first, so a replaced decision is SUPERSEDED even if it is also
        // stale or contradicted.
        fact.supersededBy != null -> RecordedFounderDecisionStatus.SUPERSEDED
        fact.freshness != FactFreshness.CURRENT || fact.contradictoryEvidence.isNotEmpty() -> RecordedFounderDecisionStatus.UNKNOWN
        else -> RecordedFounderDecisionStatus.ACTIVE
    }

    /**
     * Three things are needed: the decisions domain, a decision date and a founder owner. A fact
     * missing any one is ordinary evidence only.
     */
    private fun isFounderDecision(fact: CompanyFact) =
        fact.domain == FinanceDomain.DECISIONS && fact.decidedAt != null &&
            ExecutiveRecommendationValidator.canonicalOwnerId(fact.owner) == ExecutiveRecommendationValidator.FOUNDER

    /**
     * A fact as evidence at [now]. Only an independently verified fact is a verified fact: one an
     * Executive verified itself, or whose verification is dated after [now], is only what the user
     * supplied. A stale fact is stale evidence, an unknown one is missing; an amount with its
     * currency is money. Its version is the digest of the whole stored fact, and its lineage names
     * the fact's evidence reference and source (never its verifier).
     */
    private fun evidenceOf(fact: CompanyFact, now: Instant): RecommendationEvidenceDto {
        // A verifier whose id has no canonical owner is not counted as an Executive. Only an id
        // that canonicalises to something other than FOUNDER downgrades the fact.
        val executiveVerified = fact.verifiedBy?.let(ExecutiveRecommendationValidator::canonicalOwnerId)
            ?.let { it != ExecutiveRecommendationValidator.FOUNDER } == true
        val futureVerified = fact.verifiedAt?.let { it > now } == true
        val classification = when {
            executiveVerified || futureVerified -> RecommendationClaimClassification.USER_SUPPLIED_FACT
            // A fact classified STALE still counts as a verified fact, but its evidence state
            // below is STALE.
            fact.classification == FactClassification.VERIFIED_FACT || fact.classification == FactClassification.STALE ->
                RecommendationClaimClassification.VERIFIED_FACT
            fact.classification == FactClassification.INFERRED -> RecommendationClaimClassification.HYPOTHESIS
            fact.classification == FactClassification.ASSUMPTION -> RecommendationClaimClassification.ASSUMPTION
            else -> RecommendationClaimClassification.UNKNOWN
        }
        val stale = fact.freshness == FactFreshness.STALE || fact.classification == FactClassification.STALE
        return RecommendationEvidenceDto(
            id = fact.factId,
            tenantId = fact.tenantId,
            companyId = fact.tenantId,
            source = fact.sourceType.name,
            sourceVersion = ExecutiveRecommendationValidator.sha256(json.encodeToString(CompanyFact.serializer(), fact)),
            retrievedAt = fact.observedAt,
            classification = classification,
            state = when {
                // UNKNOWN is checked before staleness, so an unknown stale fact is MISSING, not
                // STALE.
                fact.classification == FactClassification.UNKNOWN -> RecommendationEvidenceState.MISSING
                stale -> RecommendationEvidenceState.STALE
                else -> RecommendationEvidenceState.COMPLETE
            },
            retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
            statement = fact.claim,
            subject = fact.source,
            value = fact.amount?.toString(),
            unit = if (fact.amount != null && fact.currency != null) "money" else null,
            currency = fact.currency.takeIf { fact.amount != null },
            sourceLineage = RecommendationSourceLineageDto(sourceReference = fact.evidence.ifBlank { null }, sourceLocator = fact.source),
        )
    }

    /**
     * A company-brain decision as a recorded founder decision and its evidence at [now], or null
     * when it carries no authority: only a decision approved by a human (never an Executive) at or
     * before [now] counts. It applies from its effective date (or its approval) and until the
     * approval expires; its evidence is complete only while it applies.
     */
    private fun brainDecisionOf(record: DecisionRecord, tenantId: String, now: Instant): Pair<RecordedFounderDecisionDto, RecommendationEvidenceDto>? {
        val approval = record.approvalOutcome?.takeIf {
            // The approver must have no canonical owner id or canonicalise to FOUNDER. An approval
            // dated after now carries no authority yet.
            it.decision == "APPROVED" && it.approvedBy.isNotBlank() && it.approvedAt <= now &&
                ExecutiveRecommendationValidator.canonicalOwnerId(it.approvedBy).let { owner -> owner == null || owner == ExecutiveRecommendationValidator.FOUNDER }
        } ?: return null
        val unresolved = record.state in setOf(DecisionState.BLOCKED, DecisionState.DRAFT, DecisionState.UNDER_REVIEW, DecisionState.AWAITING_APPROVAL)
        // A time-limited approval does not outlive the review its decision went back to.
        if (unresolved && approval.expiresAt != null) return null
        // A state not listed here, for example a rejected one, drops the decision entirely.
        var status = when (record.state) {
            DecisionState.APPROVED, DecisionState.ACTIVE, DecisionState.IMPLEMENTED, DecisionState.VERIFIED -> RecordedFounderDecisionStatus.ACTIVE
            DecisionState.SUPERSEDED -> RecordedFounderDecisionStatus.SUPERSEDED
            DecisionState.RETIRED -> RecordedFounderDecisionStatus.EXPIRED
            // A once-approved decision back under review is still known, but carries no authority until resolved.
            DecisionState.BLOCKED, DecisionState.DRAFT, DecisionState.UNDER_REVIEW, DecisionState.AWAITING_APPROVAL ->
                RecordedFounderDecisionStatus.UNKNOWN
            else -> return null
        }
        val validFrom = record.effectiveFrom ?: approval.approvedAt
        // Application starts at validFrom inclusive and ends at expiresAt exclusive. With no
        // expiry it has no end.
        val applies = status == RecordedFounderDecisionStatus.ACTIVE && validFrom <= now && approval.expiresAt?.let { now < it } != false
        // Before its effective date an approved decision is known, not yet in force.
        if (status == RecordedFounderDecisionStatus.ACTIVE && validFrom > now) status = RecordedFounderDecisionStatus.UNKNOWN
        val evidenceId = "brain-decision:${record.decisionId}"
        val decision = RecordedFounderDecisionDto(
            record.decisionId, tenantId, tenantId, record.title, evidenceId, status, record.title,
            validUntil = approval.expiresAt, validFrom = validFrom,
        )
        val evidence = RecommendationEvidenceDto(
            id = evidenceId,
            tenantId = tenantId,
            companyId = tenantId,
            source = "COMPANY_BRAIN",
            sourceVersion = ExecutiveRecommendationValidator.sha256(json.encodeToString(DecisionRecord.serializer(), record)),
            retrievedAt = approval.approvedAt,
            classification = RecommendationClaimClassification.VERIFIED_FACT,
            state = if (applies) RecommendationEvidenceState.COMPLETE else RecommendationEvidenceState.PARTIAL,
            retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
            statement = record.title,
            subject = record.title,
        )
        return decision to evidence
    }

    /**
     * The seal is blanked before hashing, so the stored seal never feeds its own digest.
     */
    private fun sealOf(record: StoredExecutiveRecommendation): String =
        ExecutiveRecommendationValidator.sha256(json.encodeToString(StoredExecutiveRecommendation.serializer(), record.copy(seal = "")))

    companion object {
        /** The prepared sources and host-computed results a model is to work from, as a prompt section. */
        fun preparationSection(preparation: ExecutiveDecisionPreparationDto): String = buildString {
            // Two blank lines keep the section apart from whatever the prompt ended with.
            appendLine()
            appendLine()
            appendLine("## Governed decision preparation")
            appendLine("Use only these prepared sources; cite them by id. Copy the host's calculation results exactly.")
            preparation.evidence.forEach { appendLine("- source ${it.id} (${it.classification}, ${it.state}): ${it.statement}") }
            preparation.calculations.forEach { calculation ->
                appendLine("- calculation ${calculation.request.userDescription}: ${calculation.result?.deterministicResult ?: "not computed"}")
            }
        }

        private const val V1 = "executive-recommendation-v1"
        private val PLAIN_DECIMAL = Regex("-?[0-9]+(?:\\.[0-9]+)?")
        private val FENCE = Regex("```(?:json)?\\s*\\n(.*)\\n```", RegexOption.DOT_MATCHES_ALL)
        // This is used for storage and digests. encodeDefaults keeps default-valued fields in the
        // sealed and hashed text.
        private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
        // Model replies are read without encoding defaults, and unknown keys in a reply are
        // ignored rather than rejected.
        private val lenient = Json { ignoreUnknownKeys = true }
        // These are the serial names of the recommendation contract's fields, in declaration
        // order. They are used to name failing fields in reasons.
        private val FIELDS = ExecutiveRecommendationDto.serializer().descriptor.let { d -> (0 until d.elementsCount).map(d::getElementName) }

        /**
         * A receipt as a reader may see it: a calculation that failed validation is removed rather
         * than shown with a wrong number, and withheld advice keeps no model content.
         */
        fun publicReceipt(receipt: ExecutiveRecommendationValidationDto): ExecutiveRecommendationValidationDto {
            // A calculation without a deterministic result is removed even from a deliverable
            // receipt.
            val calculations = receipt.calculations.filter { it.deterministicResult != null }
            if (receipt.permitsDelivery) return receipt.copy(calculations = calculations)
            return receipt.copy(
                claims = emptyList(),
                calculations = calculations,
                contributions = emptyList(),
                recommendation = null,
                action = null,
                nextAction = null,
                confidence = null,
            )
        }
    }
}
