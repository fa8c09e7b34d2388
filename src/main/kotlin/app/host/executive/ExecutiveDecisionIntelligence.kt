/*
 * Wraps model advice in a host-run preparation stage and a host-run review stage. prepare checks
 * the plan's scope, version, domain, sources, unknowns and claim kinds, then runs the planned
 * calculations and seals the result with a hash. sourceIssues proves that a stored preparation
 * still holds by checking its limits, rehashing it and running prepare again against the current
 * context. review combines those findings with checks on the candidate's calculations and
 * assumptions, recomputes the validation outcome from every issue code, and passes the result to
 * ExecutiveDecisionAssurance with no reviews supplied.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveDecisionReviewDto
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationIssueDto
import app.shared.contracts.http.RecommendationSourceLineageDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.domain.WorkItem
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Governed decision preparation: before a model is asked, the host binds a plan to its exact work
 * item, tenant, company, executive and domain, fetches the named sources, finds their conflicts
 * and computes the planned calculations itself. Afterwards it checks the answer kept those
 * calculations and the plan's assumptions, and holds it for a founder review of the output, which
 * no plan can supply. A prepared record is hashed, and [sourceIssues] replays it against the
 * sources as they are now, so an edited record or a changed source cannot pass as prepared.
 */
object ExecutiveDecisionIntelligence {
    /**
     * Exceeding any of these limits is a thrown IllegalArgumentException in prepare and a
     * DECISION_PREPARATION_UNBOUNDED issue in sourceIssues.
     */
    private const val MAX_SOURCES = 256
    private const val MAX_CALCULATIONS = 32
    private const val MAX_CLAIMS = 64
    private const val MAX_UNKNOWNS = 32
    private const val MAX_TEXT = 8_192
    private const val MAX_REFERENCE = 512
    private const val MAX_PERIOD = 128

    /** The one encoding the preparation hash is computed over. */
    private val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = false }

    /** A plan may carry what is not known yet, never what it would like to be true. */
    private val PLAN_CLAIMS = setOf(
        RecommendationClaimClassification.ASSUMPTION,
        RecommendationClaimClassification.HYPOTHESIS,
        RecommendationClaimClassification.ESTIMATE,
        RecommendationClaimClassification.UNKNOWN,
    )

    /**
     * Prepares [plan] for [workItem] under [context]. A plan, source or lineage beyond the contract
     * limits is refused with [IllegalArgumentException], never truncated; every other problem is
     * an issue that keeps `permitsGeneration` false.
     */
    fun prepare(workItem: WorkItem, context: ExecutiveRecommendationContext, plan: ExecutiveDecisionPlanDto): ExecutiveDecisionPreparationDto {
        // Limits are checked before anything else, so an oversized plan or context never yields a
        // record at all.
        boundsProblem(plan, context.evidence)?.let { throw IllegalArgumentException(it) }
        val issues = mutableListOf<RecommendationIssueDto>()
        // Preparation issues carry no claim id.
        fun issue(code: String, fix: String) {
            issues += RecommendationIssueDto(code, null, fix)
        }
        // record snapshots issues at the moment it is called, and generation is permitted only
        // when that snapshot is empty. It is therefore called only after every check that applies
        // has run.
        fun record(
            evidence: List<RecommendationEvidenceDto> = emptyList(),
            calculations: List<app.shared.contracts.http.ExecutiveFinancialMethodExecutionDto> = emptyList(),
            conflicts: List<app.shared.contracts.http.RecommendationConflictDto> = emptyList(),
        ) = seal(
            ExecutiveDecisionPreparationDto(
                workItemId = workItem.id.value,
                executiveId = workItem.executiveId,
                tenantId = workItem.tenantId,
                companyId = context.companyId,
                question = workItem.title,
                plan = plan,
                evidence = evidence,
                calculations = calculations,
                conflicts = conflicts,
                issues = issues.toList(),
                permitsGeneration = issues.isEmpty(),
                preparedAt = context.generatedAtUtc,
                founderDecisions = context.founderDecisions,
            ),
        )

        // An unbound work item returns at once with this single issue; versions, scope and sources
        // are not checked.
        if (workItem.tenantId == null) {
            issue("DECISION_WORK_ITEM_UNBOUND", "Assign the work item to a tenant before preparing a decision for it.")
            return record()
        }
        if (plan.preparationVersion != ExecutiveDecisionPlanDto.PREPARATION_VERSION) {
            issue("DECISION_PREPARATION_VERSION_UNSUPPORTED", "Use preparation version ${ExecutiveDecisionPlanDto.PREPARATION_VERSION}.")
        }
        if (plan.schemaVersion != ExecutiveDecisionPlanDto.SCHEMA_VERSION) {
            issue("DECISION_PLAN_SCHEMA_UNSUPPORTED", "Use plan schema ${ExecutiveDecisionPlanDto.SCHEMA_VERSION}.")
        }
        // All six equalities must hold; a plan copied from another work item, executive, tenant or
        // company fails here.
        val scoped = plan.workItemId == workItem.id.value &&
            plan.requestingExecutive == workItem.executiveId && plan.requestingExecutive == context.executiveId &&
            plan.expectedTenantId == workItem.tenantId && plan.expectedTenantId == context.tenantId &&
            plan.expectedCompanyId == context.companyId
        if (!scoped) {
            issue("DECISION_SCOPE_MISMATCH", "The plan must name exactly this work item, its executive, tenant and company.")
        }
        // Version or scope problems stop preparation before any source is read or any calculation
        // is run, so the record carries no evidence.
        if (issues.isNotEmpty()) return record()

        val owned = ExecutiveOutputExecutiveRegistry.definition(workItem.executiveId)?.domain
        if (owned != plan.domain) {
            issue("DECISION_DOMAIN_REQUIRES_SPECIALIST", "A ${plan.domain} decision is prepared by the executive who owns that domain.")
        }
        val inScope = context.evidence.filter { it.tenantId == context.tenantId && it.companyId == context.companyId }
        // Duplicate ids are removed, and the first in-scope source with each id is used; ids not
        // found simply drop out.
        val evidence = plan.evidenceIds.distinct().mapNotNull { id -> inScope.firstOrNull { it.id == id } }
        // For example, ids [a, a, b] with only a found give two distinct ids against one source,
        // which raises the issue.
        if (plan.evidenceIds.isEmpty() || evidence.size != plan.evidenceIds.distinct().size) {
            issue("DECISION_SOURCES_NOT_RETRIEVED", "Name only sources retrieved for this company.")
        }
        for (source in evidence) {
            // Out-of-scope and unretrieved sources share one code. Every other problem code
            // reported by the validator is treated as a stale or incomplete source.
            when (ExecutiveRecommendationValidator.problem(source, context)) {
                null -> Unit
                "EVIDENCE_OUT_OF_SCOPE", "EVIDENCE_NOT_RETRIEVED" ->
                    issue("DECISION_SOURCES_NOT_RETRIEVED", "Source ${source.id} was not retrieved for this company.")
                else -> issue("DECISION_SOURCES_NOT_CURRENT", "Source ${source.id} is incomplete or out of date; refresh it first.")
            }
        }
        // Any known unknown blocks generation, whatever its content.
        if (plan.knownUnknowns.isNotEmpty()) {
            issue("DECISION_MATERIAL_UNKNOWNS", "Resolve the ${plan.knownUnknowns.size} known unknown(s) before asking for a decision.")
        }
        if (plan.claims.any { it.classification !in PLAN_CLAIMS }) {
            issue("DECISION_PLAN_CLAIM_NOT_ALLOWED", "A plan states assumptions, hypotheses, estimates or unknowns; facts come from sources.")
        }
        // Conflicts are looked for only among the sources the plan actually named.
        val conflicts = ExecutiveRecommendationValidator().sourceConflicts(context, evidence.map { it.id }.toSet())
        if (conflicts.isNotEmpty()) {
            issue("DECISION_CONFLICTING_EVIDENCE", "Resolve the disagreement on ${conflicts.joinToString(", ") { it.subject }} first; no position is chosen.")
        }
        // Calculations run even when issues exist, and their own issues are added only if not
        // already present, so generation then stays blocked.
        val calculations = plan.calculations.map { ExecutiveFinancialMethods.execute(it, context) }
        calculations.flatMap { it.issues }.forEach { if (it !in issues) issues += it }
        return record(evidence, calculations, conflicts)
    }

    /**
     * Why a stored preparation no longer stands: it breaks the contract limits, it was edited after
     * it was hashed, its sources changed, or its calculations do not come out of its sources again.
     * Empty when it still holds.
     */
    fun sourceIssues(
        preparation: ExecutiveDecisionPreparationDto,
        workItem: WorkItem,
        context: ExecutiveRecommendationContext,
    ): List<RecommendationIssueDto> {
        fun one(code: String, fix: String) = listOf(RecommendationIssueDto(code, null, fix))
        // The stored plan and stored evidence are checked against the same limits that prepare
        // enforces.
        if (boundsProblem(preparation.plan, preparation.evidence) != null) {
            return one("DECISION_PREPARATION_UNBOUNDED", "The stored preparation exceeds the contract limits; prepare again.")
        }
        // Resealing blanks the stored hash and hashes again, so any edit to a hashed field gives a
        // different hash.
        if (seal(preparation).preparationHash != preparation.preparationHash) {
            return one("DECISION_PREPARATION_INTEGRITY_FAILED", "The stored preparation was changed after it was recorded; prepare again.")
        }
        // Running prepare again with today's context is how a changed source or a changed
        // calculation result shows up.
        val again = try {
            prepare(workItem, context, preparation.plan)
        } catch (e: IllegalArgumentException) {
            return one("DECISION_PREPARATION_UNBOUNDED", "The current sources exceed the contract limits.")
        }
        // Only the first difference found is reported. Source-side fields are compared before
        // calculations and issues, and the preparation time is not compared.
        return when {
            again.evidence != preparation.evidence || again.conflicts != preparation.conflicts ||
                again.founderDecisions != preparation.founderDecisions ||
                again.permitsGeneration != preparation.permitsGeneration ->
                one("DECISION_SOURCES_CHANGED", "The sources this decision was prepared from have changed; prepare it again.")
            again.calculations != preparation.calculations || again.issues != preparation.issues ->
                one("DECISION_PREPARATION_NOT_REPRODUCIBLE", "The stored calculations do not follow from the sources; prepare again.")
            else -> emptyList()
        }
    }

    /**
     * Judges [candidate] (already validated into [receipt]) against its preparation: sources must
     * still stand, every planned calculation must come back unchanged and be claimed, the plan's
     * assumptions must be kept, and the output waits for a founder review of this exact output.
     */
    fun review(
        preparation: ExecutiveDecisionPreparationDto,
        workItem: WorkItem,
        context: ExecutiveRecommendationContext,
        candidate: ExecutiveRecommendationDto?,
        receipt: ExecutiveRecommendationValidationDto,
        now: Instant,
    ): ExecutiveDecisionReviewDto {
        val added = mutableListOf<RecommendationIssueDto>()
        added += sourceIssues(preparation, workItem, context)
        // A blocked preparation stays blocked here even when the model still answered.
        if (!preparation.permitsGeneration) {
            added += RecommendationIssueDto("DECISION_PREPARATION_BLOCKED", null, "The preparation did not permit generation.")
        }
        for (planned in preparation.calculations) {
            // A planned calculation that produced no calculation is skipped.
            val expected = planned.calculation ?: continue
            val returned = candidate?.calculations?.firstOrNull { it.id == expected.id }
            when {
                // With no candidate, every prepared calculation counts as omitted.
                returned == null -> added += RecommendationIssueDto(
                    "DECISION_CALCULATION_OMITTED", expected.id, "Return the prepared calculation ${expected.id} unchanged.",
                )
                // The returned calculation must equal the prepared one in every field.
                returned != expected -> added += RecommendationIssueDto(
                    "DECISION_CALCULATION_CHANGED", expected.id, "The prepared calculation ${expected.id} may not be altered.",
                )
                // The candidate cannot be null here, because a calculation was returned from it.
                // The result must also be stated by a claim classified as a calculated result.
                candidate.claims.none { it.calculationId == expected.id && it.classification == RecommendationClaimClassification.CALCULATED_RESULT } ->
                    added += RecommendationIssueDto(
                        "DECISION_CALCULATION_NOT_CLAIMED", expected.id, "State the prepared result ${expected.id} as a calculated result.",
                    )
            }
        }
        val kept = candidate?.claims.orEmpty()
        // Every plan claim must come back with the same id, classification and text. Any number of
        // losses raise one issue.
        if (preparation.plan.claims.any { planned -> kept.none { it.id == planned.id && it.classification == planned.classification && it.text == planned.text } }) {
            added += RecommendationIssueDto("DECISION_ASSUMPTIONS_NOT_PRESERVED", null, "Carry every planned assumption unchanged and classified as such.")
        }
        // This issue is always added, so every prepared decision is held for an output review.
        added += RecommendationIssueDto(
            "DECISION_OUTPUT_REVIEW_REQUIRED", null, "A prepared decision is delivered only after the Founder reviews this exact output.",
        )
        // Duplicate issues are dropped, and the validator's own issues are kept.
        val issues = (receipt.issues + added).distinct()
        // The outcome is the issue outcome with the highest enum ordinal. It is then combined with
        // the receipt's outcome, so review can only raise the outcome, never lower it.
        val outcome = issues.map { outcomeOf(it.code) }.maxByOrNull { it.ordinal } ?: receipt.outcome
        // Public text survives only if the combined outcome permits delivery; otherwise it is
        // replaced by the outcome and the list of issue codes.
        val validation = ExecutiveRecommendationRuntime.publicReceipt(
            receipt.copy(
                outcome = maxOf(outcome, receipt.outcome),
                issues = issues,
                publicText = if (maxOf(outcome, receipt.outcome).permitsDelivery) receipt.publicText else
                    "Outcome: ${maxOf(outcome, receipt.outcome)}\nWithheld by validation: ${issues.map { it.code }.distinct().joinToString(", ")}",
            ),
        )
        // No reviews and no supplement are passed, so the gate cannot reach SATISFIED here, and
        // the commercial section lacks implications.
        val assurance = ExecutiveDecisionAssurance.build(
            ExecutiveDecisionAssuranceInput(
                receipt = validation,
                candidate = candidate,
                decisionQuestion = preparation.question,
                recordedAt = now,
                objectiveId = workItem.objectiveId,
                supplement = null,
                reviews = emptyList(),
                hostConsequentialTriggers = listOf("PREPARED_DECISION"),
            ),
        )
        return ExecutiveDecisionReviewDto(validation, assurance)
    }

    /**
     * The specific codes are tested before the generic DECISION_ prefix; putting that prefix first
     * would turn calculation and integrity failures into missing evidence.
     */
    private fun outcomeOf(code: String): RecommendationValidationOutcome = when {
        code.startsWith("DECISION_CALCULATION") || code == "DECISION_PREPARATION_NOT_REPRODUCIBLE" ->
            RecommendationValidationOutcome.HOLD_INVALID_CALCULATION
        code == "DECISION_PREPARATION_INTEGRITY_FAILED" -> RecommendationValidationOutcome.REJECT_UNSAFE
        code.startsWith("DECISION_") -> RecommendationValidationOutcome.HOLD_MISSING_EVIDENCE
        else -> ExecutiveRecommendationValidator.outcomeOf(code)
    }

    /**
     * The hash field is blanked before hashing, so seal gives the same hash for a record whether
     * or not it was already sealed. This is what lets sourceIssues verify a stored record.
     */
    private fun seal(record: ExecutiveDecisionPreparationDto): ExecutiveDecisionPreparationDto {
        val unsigned = record.copy(preparationHash = "")
        return unsigned.copy(
            preparationHash = ExecutiveRecommendationValidator.sha256(json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), unsigned)),
        )
    }

    /** The first contract limit that [plan] or [sources] break, or null. */
    private fun boundsProblem(plan: ExecutiveDecisionPlanDto, sources: List<RecommendationEvidenceDto>): String? = when {
        // The plan's lists are checked before any source, and the first broken limit is the one
        // reported.
        plan.evidenceIds.size > MAX_SOURCES -> "A plan names at most $MAX_SOURCES sources."
        plan.calculations.size > MAX_CALCULATIONS -> "A plan asks for at most $MAX_CALCULATIONS calculations."
        plan.claims.size > MAX_CLAIMS -> "A plan carries at most $MAX_CLAIMS claims."
        plan.knownUnknowns.size > MAX_UNKNOWNS -> "A plan lists at most $MAX_UNKNOWNS known unknowns."
        else -> sources.firstNotNullOfOrNull { sourceProblem(it) }
    }

    /**
     * A source without lineage is checked only for its text length and its contradiction links.
     */
    private fun sourceProblem(source: RecommendationEvidenceDto): String? = when {
        source.statement.length > MAX_TEXT -> "Source ${source.id} states more than $MAX_TEXT characters."
        source.contradictedIds.size > MAX_SOURCES -> "Source ${source.id} links more than $MAX_SOURCES sources."
        else -> source.sourceLineage?.let(::lineageProblem)
    }

    private fun lineageProblem(lineage: RecommendationSourceLineageDto): String? = when {
        // An absent reference or period counts as length zero and passes the length checks.
        lineage.schemaVersion != RecommendationSourceLineageDto.SCHEMA_VERSION -> "Unsupported source lineage version."
        (lineage.contentReference?.length ?: 0) > MAX_REFERENCE || (lineage.sourceReference?.length ?: 0) > MAX_REFERENCE ->
            "A source reference is longer than $MAX_REFERENCE characters."
        (lineage.reportingPeriod?.length ?: 0) > MAX_PERIOD || (lineage.measurementBasis?.length ?: 0) > MAX_PERIOD ->
            "A reporting period is longer than $MAX_PERIOD characters."
        // A line number of zero or below breaks the limit; an absent line number passes.
        lineage.lineNumber != null && lineage.lineNumber < 1 -> "Line numbers start at 1."
        else -> null
    }
}
