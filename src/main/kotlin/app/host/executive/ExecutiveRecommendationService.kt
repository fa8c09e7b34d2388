/*
 * Records operator-entered company facts and turns a recommendation request into a stored,
 * validated output for one tenant. recommend resolves the executive and claims or reuses a work
 * item. It then either prepares decision inputs from the named facts or takes the caller's answer,
 * and drafts an answer from the preparation when none is given. The answer is validated through
 * the runtime, re-reviewed by ExecutiveDecisionIntelligence when a preparation exists, and stored
 * encoded. Refusals come back as an Outcome with a null result and a message, with conflict set
 * when a work item id or a stored output clashes.
 */
package app.host.executive

import app.host.persistence.CompanyFactRepository
import app.host.persistence.ExecutiveOutputWrite
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.CompanyFactRequestDto
import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationRequestDto
import app.shared.contracts.http.ExecutiveRecommendationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.domain.CompanyFact
import app.shared.domain.FactSourceType
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Runs one executive recommendation for a tenant end to end: binds a work item to the tenant,
 * prepares the decision from the tenant's company facts with [ExecutiveDecisionIntelligence],
 * validates the answer with [ExecutiveRecommendationRuntime], keeps the sealed envelope as the
 * work item's completed output and hands back only the public receipt.
 */
class ExecutiveRecommendationService(
    private val facts: CompanyFactRepository,
    private val executives: ExecutiveRepository,
    private val runtime: ExecutiveRecommendationRuntime,
    private val clock: Clock = Clock.System,
) {
    /** What a request came to; `refusal` is set when the host answered without storing an output. */
    class Outcome(val result: ExecutiveRecommendationResultDto?, val refusal: String? = null, val conflict: Boolean = false)

    /**
     * Builds the fact as operator-sourced and verified now by the recorder, keeping the stored
     * createdAt when a fact with that id already exists. With replace, the fact is returned only
     * if updateFact reports success. Without replace, an existing id returns null instead of
     * overwriting, and a new id is inserted and returned.
     */
    fun recordFact(tenantId: String, recordedBy: String, request: CompanyFactRequestDto, replace: Boolean): CompanyFact? {
        val now = clock.now()
        val fact = CompanyFact(
            factId = request.factId,
            tenantId = tenantId,
            domain = request.domain,
            claim = request.claim,
            classification = request.classification,
            source = request.source,
            sourceType = FactSourceType.OPERATOR,
            owner = recordedBy,
            evidence = request.evidence,
            amount = request.amount,
            freshness = request.freshness,
            createdAt = facts.loadFact(tenantId, request.factId)?.createdAt ?: now,
            verifiedAt = now,
            verifiedBy = recordedBy,
            decidedAt = request.decidedAt,
            currency = request.currency,
        )
        return when {
            replace -> fact.takeIf { facts.updateFact(it) }
            facts.loadFact(tenantId, request.factId) != null -> null
            else -> fact.also(facts::insertFact)
        }
    }

    fun recommend(tenantId: String, request: ExecutiveRecommendationRequestDto): Outcome {
        val definition = ExecutiveOutputExecutiveRegistry.definition(request.executiveId)
            ?: return Outcome(null, "Unknown executive ${request.executiveId}.")
        // With neither evidence ids nor an answer there is nothing to prepare or validate. This
        // guard also ensures a preparation exists whenever the answer is null further down.
        if (request.evidenceIds.isEmpty() && request.answer == null) {
            return Outcome(null, "Name the facts to prepare from (evidenceIds) or give the answer to validate.")
        }
        val now = clock.now()
        val existing = executives.loadWorkItem(Id(request.workItemId))
        // A work item id may be reused only by the same executive and tenant; any other reuse is
        // refused as a conflict without touching the existing item.
        if (existing != null && (existing.executiveId != request.executiveId || existing.tenantId != tenantId)) {
            return Outcome(null, "Work item ${request.workItemId} is already in use; choose another id.", conflict = true)
        }
        // A new item is queued with a 60-second timeout and an empty token budget. It is inserted
        // before preparation, so it is written even if a later step refuses the request.
        val item = (existing ?: WorkItem(
            id = Id(request.workItemId),
            executiveId = request.executiveId,
            objectiveId = "recommendation:${request.workItemId}",
            title = request.question,
            objectiveDescription = request.question,
            status = WorkItemStatus.QUEUED,
            priority = 1,
            kind = WorkItemKind.ANALYSIS,
            acceptanceCriteria = listOf("A validated recommendation grounded in the tenant's recorded facts."),
            budget = TokenBudget(0, 0, 0),
            timeoutMs = 60_000,
            createdAt = now,
            tenantId = tenantId,
        ).also(executives::insertWorkItem))

        // The model identity records who wrote the answer: the caller when an answer is supplied,
        // otherwise the host's own draft.
        val model = if (request.answer != null) CALLER_MODEL else HOST_DRAFT
        // Preparation runs only when evidence ids are named. The plan expects the tenant id as the
        // company id, and its domain falls back to the executive definition's domain.
        val preparation = request.evidenceIds.takeIf { it.isNotEmpty() }?.let {
            val plan = ExecutiveDecisionPlanDto(
                workItemId = item.id.value,
                requestingExecutive = item.executiveId,
                expectedTenantId = tenantId,
                expectedCompanyId = tenantId,
                domain = request.domain ?: definition.domain,
                evidenceIds = request.evidenceIds,
                calculations = request.calculations,
                knownUnknowns = request.knownUnknowns,
            )
            // Contract-limit violations surface from preparation as IllegalArgumentException and
            // become a refusal, using the exception message when it has one.
            try {
                runtime.prepareDecisionInputs(item, tenantId, model, now, emptyList(), plan)
            } catch (e: IllegalArgumentException) {
                return Outcome(null, e.message ?: "The request exceeds the contract limits.")
            }
        }
        // When the preparation forbids generation, the result carries the preparation alone; with
        // no validation its outcome is null and permitsDelivery is false.
        if (preparation != null && !preparation.permitsGeneration) {
            return Outcome(result(item, tenantId, null, preparation))
        }
        // The !! holds here: a null answer means the guard above passed only because evidence ids
        // were non-empty, so a preparation was built.
        val raw = request.answer ?: draft(preparation!!)
        var stored = runtime.prepare(item, tenantId, model, raw, now, decisionPreparation = preparation)
        if (preparation != null) {
            // Prepared decisions get a second review whose validation replaces the runtime's and
            // whose assurance is attached. Because the copy changes the envelope after prepare, it
            // goes through runtime.reseal before encoding.
            val review = ExecutiveDecisionIntelligence.review(preparation, item, runtime.context(item, tenantId, model, now), stored.candidate, stored.validation, now)
            stored = runtime.reseal(stored.copy(validation = review.validation, decisionAssurance = review.assurance))
        }
        // The run id is derived from the work item id, so a repeated request for the same item
        // writes under the same run id. A clash raised by storage becomes a conflict outcome.
        try {
            executives.storeExecutiveOutput(
                item,
                ExecutiveOutputWrite(
                    tenantId = tenantId,
                    runId = Id("recommendation-${item.id.value}"),
                    rawOutput = runtime.encode(stored),
                    outputVersion = ExecutiveOutputRetrievalService.RECOMMENDATION_VERSION,
                    completedAt = now,
                    executiveVersion = 1,
                ),
            )
        } catch (e: app.host.persistence.ExecutiveOutputConflictException) {
            return Outcome(null, e.message, conflict = true)
        }
        // Only the public receipt of the validation goes back to the caller; the encoded envelope
        // stays in storage.
        return Outcome(result(item, tenantId, ExecutiveRecommendationRuntime.publicReceipt(stored.validation), preparation))
    }

    /**
     * The host's own answer when no model answer is given: the prepared facts verbatim and the
     * prepared calculations with their results, and nothing the host would have to judge.
     */
    private fun draft(preparation: ExecutiveDecisionPreparationDto): String {
        // Only verified-fact evidence becomes a claim, with the evidence statement copied
        // verbatim. The validator accepts a verified fact only when its text equals a cited
        // statement exactly.
        val facts = preparation.evidence.filter { it.classification == RecommendationClaimClassification.VERIFIED_FACT }.map {
            RecommendationClaimDto("fact-${it.id}", RecommendationClaimClassification.VERIFIED_FACT, it.statement, evidenceIds = listOf(it.id))
        }
        // Calculations without a stated result are left out, so every result claim, prefixed
        // result-, points by calculationId at a calculation that states one.
        val calculations = preparation.calculations.mapNotNull { it.calculation?.takeIf { c -> c.statedResult != null } }
        val results = calculations.map {
            RecommendationClaimDto("result-${it.id}", RecommendationClaimClassification.CALCULATED_RESULT, "${it.id}: ${it.statedResult}", calculationId = it.id)
        }
        // encodeDefaults writes fields left at their defaults into the JSON as well.
        return json.encodeToString(ExecutiveRecommendationDto.serializer(), ExecutiveRecommendationDto(claims = facts + results, calculations = calculations))
    }

    /**
     * A missing validation maps to a null outcome and permitsDelivery false.
     */
    private fun result(
        item: WorkItem,
        tenantId: String,
        validation: app.shared.contracts.http.ExecutiveRecommendationValidationDto?,
        preparation: ExecutiveDecisionPreparationDto?,
    ) = ExecutiveRecommendationResultDto(
        workItemId = item.id.value,
        executiveId = item.executiveId,
        tenantId = tenantId,
        outcome = validation?.outcome,
        permitsDelivery = validation?.permitsDelivery == true,
        validation = validation,
        preparation = preparation,
    )

    private companion object {
        val json = Json { encodeDefaults = true }
        /** The host itself drafted the answer from prepared facts and results; no model ran. */
        val HOST_DRAFT = ExecutiveModelIdentity("host-draft", "HOST", "deterministic-draft", local = true, digest = "")
        /** The answer came with the request; the host cannot tell which model wrote it. */
        val CALLER_MODEL = ExecutiveModelIdentity("caller-supplied", "CALLER", "unknown", local = false, digest = "")
    }
}
