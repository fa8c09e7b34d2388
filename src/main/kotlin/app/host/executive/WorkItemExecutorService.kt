package app.host.executive

import app.host.model.ModelAdapter
import app.host.model.ModelRequest
import app.host.model.ModelResponse
import app.host.model.estimateTokens
import app.host.persistence.ExecutiveOutputWrite
import app.host.persistence.ExecutiveRepository
import app.host.security.ApprovalBindingStore
import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationContributionDto
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.ActionClass
import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.ExecutiveModeAuthority
import app.shared.domain.ExecutiveModeDecision
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import app.shared.domain.Id
import app.shared.domain.StepUpAuthStatus
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemStatus
import app.shared.domain.actionClass
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock

/**
 * Runs one stored work item through its gates and then, only if every gate passed, through its
 * model. The order is fixed: tenant check, entitlement, operating mode, mandate, approval, model
 * adapter. A gate that says no leaves the item BLOCKED with the reason and the model untouched;
 * usage is metered only after the model's output has been stored (a storage failure leaves the
 * item BLOCKED for a retry, unmetered).
 *
 * [modelAdapterFactory] is given the item's model id. [mandateVerifier] answers a denial reason or
 * null. [modeAuthority] decides the executive's operating mode (the host gives the tenant's policy,
 * or the ADVISE default); without one no operating-mode gate applies.
 */
class WorkItemExecutorService(
    private val executionStateService: ExecutionStateService,
    private val repository: ExecutiveRepository,
    private val approvalBindingStore: ApprovalBindingStore? = null,
    private val modelAdapterFactory: (String?) -> ModelAdapter?,
    private val entitlementGate: RuntimeEntitlementGate? = null,
    private val mandateVerifier: (WorkItem, String) -> String? = { _, _ -> null },
    private val modeAuthority: ((WorkItem, String) -> ExecutiveModeDecision)? = null,
    /** Revises the model's first answer (given the item) before it is validated; null keeps the first answer. */
    private val iterationEngine: ((WorkItem, String) -> String)? = null,
    /** The model asked when [modelAdapterFactory] has none for the item's model. */
    private val agentLlm: ModelAdapter? = null,
) {
    // The outcome of one execute call. Only Completed means the model ran and its output was
    // stored.
    sealed interface ExecutionResult {
        /**
         * The run finished. [output] is the public text the validation allows to be shown, never
         * the model's raw answer; [validation] is the public receipt of that validation.
         */
        data class Completed(val output: String, val validation: ExecutiveRecommendationValidationDto? = null) : ExecutionResult
        /**
         * The item is left BLOCKED, which stays runnable, so the same call can be retried.
         */
        data class Blocked(val reason: String) : ExecutionResult
        /**
         * Passing this id back as approvalBindingId, once it is granted, lets the item run.
         */
        data class AwaitingApproval(val approvalId: String) : ExecutionResult
        /**
         * The item is failed, which is not in RUNNABLE, so execute refuses it afterwards.
         */
        data class Failed(val reason: String) : ExecutionResult
    }

    private val recommendations = ExecutiveRecommendationRuntime(repository)

    /**
     * Executes [workItemId] for [tenantId] on behalf of [accountId]. A consequential item first
     * answers [ExecutionResult.AwaitingApproval]; once a human granted that binding, running again
     * with its [approvalBindingId] consumes it (once) and runs the model. A lead of a team objective
     * is given its specialists' validated positions as [collaborationContext] (untrusted text in its
     * prompt) and the host's roster of them as [contributions], which replaces any roster it writes.
     */
    fun execute(
        workItemId: Id,
        tenantId: String,
        accountId: String,
        approvalBindingId: String? = null,
        collaborationContext: String? = null,
        contributions: List<RecommendationContributionDto> = emptyList(),
        decisionPlan: ExecutiveDecisionPlanDto? = null,
    ): ExecutionResult {
        // Another tenant's item reads as missing, so its existence is not revealed.
        val item = repository.loadWorkItem(workItemId)?.takeIf { it.tenantId == null || it.tenantId == tenantId }
            ?: return ExecutionResult.Blocked("work item not found")
        // AWAITING_APPROVAL and BLOCKED are runnable so that approved or retried items can run
        // again. IN_PROGRESS and COMPLETED items are refused.
        if (item.status !in RUNNABLE) return ExecutionResult.Blocked("work item is ${item.status}")
        // Each attempt gets a fresh id. It is the approval's consuming run, the model call's
        // correlation and the stored output's run id.
        val correlationId = "work-item:${item.id.value}:${UUID.randomUUID()}"

        val prompt = prompt(item, collaborationContext)
        // The reservation is made before the other gates. Only a Completed result ever reaches
        // afterCompletedDelivery.
        val reservation = entitlementGate?.let { gate ->
            when (val answer = gate.beforeModelCall(item, tenantId, accountId, estimateTokens(prompt).toLong(), item.budget.maxOutputTokens.toLong())) {
                is ExecutionUsageReservation.Allowed -> answer
                is ExecutionUsageReservation.Denied -> return block(item, "entitlement denied: ${answer.reason}")
            }
        }
        // Without a mode authority, no operating-mode gate applies.
        modeAuthority?.invoke(item, tenantId)?.takeIf { !it.allowed }?.let { return block(item, "operating mode denied: ${it.reasonCode}") }
        mandateVerifier(item, tenantId)?.let { return block(item, "mandate denied: $it") }
        // An approval is needed when the item asks for one or its kind is anything but INTERNAL.
        if (item.requiresApproval || actionClass(item.kind) != ActionClass.INTERNAL) {
            approve(item, tenantId, accountId, approvalBindingId, correlationId)?.let { return it }
        }
        // agentLlm is asked only when the factory has no adapter for the item's model.
        val adapter = modelAdapterFactory(item.modelId) ?: agentLlm
            ?: return block(item, "no model adapter for ${item.modelId ?: "the default model"}")
        // With a decision plan the host prepares the sources and calculations first; a plan that
        // does not hold stops here, before any model is asked.
        val preparation = decisionPlan?.let { plan ->
            val identity = adapter.executionIdentity
                ?: ExecutiveModelIdentity(item.modelId ?: adapter.modelId, adapter.provider.name, adapter.modelId, adapter.isLocal)
            // A plan breaking its bounds fails the item outright instead of blocking it. Other
            // exceptions from preparation propagate out of execute.
            val prepared = try {
                recommendations.prepareDecisionInputs(item, tenantId, identity, Clock.System.now(), contributions, plan)
            } catch (e: IllegalArgumentException) {
                val reason = "decision plan exceeds the bounded contract: ${e.message}"
                executionStateService.fail(item.id, reason)
                return ExecutionResult.Failed(reason)
            }
            // The block reason lists each issue code once.
            if (!prepared.permitsGeneration) {
                return block(item, "decision preparation blocked: ${prepared.issues.map { it.code }.distinct().joinToString(", ")}")
            }
            prepared
        }

        // IN_PROGRESS is set only after every gate has passed. A stop from here on leaves the item
        // IN_PROGRESS, which execute refuses.
        executionStateService.transition(item.id, WorkItemStatus.IN_PROGRESS)
        val response = try {
            adapter.generateForTenant(tenantId, ModelRequest(prompt + (preparation?.let(ExecutiveRecommendationRuntime::preparationSection) ?: ""), correlationId))
        } catch (e: Exception) {
            val reason = "model call failed: ${e.message ?: e::class.simpleName}"
            executionStateService.fail(item.id, reason)
            return ExecutionResult.Failed(reason)
        }
        // Every answer is validated against the tenant's recorded facts before anything of it is
        // shown; a legacy item with no tenant is validated without company authority.
        val now = Clock.System.now()
        // Revision, identity and validation share one guard, so a failure in any of them fails the
        // item.
        val stored = try {
            val answer = iterationEngine?.invoke(item, response.text) ?: response.text
            val identity = modelIdentity(item, adapter, response)
            var stored = recommendations.prepare(item, tenantId, identity, answer, now, contributions, decisionPreparation = preparation)
            // With a plan, the validated candidate is reviewed again, and the envelope is resealed
            // with the review's validation and assurance.
            if (preparation != null) {
                val review = ExecutiveDecisionIntelligence.review(
                    preparation, item, recommendations.context(item, tenantId, identity, now, contributions), stored.candidate, stored.validation, now,
                )
                stored = recommendations.reseal(stored.copy(validation = review.validation, decisionAssurance = review.assurance))
            }
            stored
        } catch (e: Exception) {
            val reason = "recommendation preparation failed: ${e.message ?: e::class.simpleName}"
            executionStateService.fail(item.id, reason)
            return ExecutionResult.Failed(reason)
        }
        // Only the receipt's public text leaves this method; the raw answer never does.
        val receipt = ExecutiveRecommendationRuntime.publicReceipt(stored.validation)
        // A tenant-bound item completes with its sealed envelope as the output (read back through
        // ExecutiveOutputRetrievalService) and its evidence row, in one step; a legacy item with no
        // tenant has nowhere safe to publish either and just completes.
        if (item.tenantId == tenantId) {
            // A persistence failure blocks rather than fails the item, so it stays runnable for a
            // retry and is not metered.
            try {
                executionStateService.completeWithExecutiveOutput(
                    item.id,
                    ExecutiveOutputWrite(
                        tenantId = tenantId,
                        runId = Id(correlationId),
                        rawOutput = recommendations.encode(stored),
                        outputVersion = ExecutiveOutputRetrievalService.RECOMMENDATION_VERSION,
                        completedAt = now,
                        executiveVersion = 1,
                    ),
                )
            } catch (e: Exception) {
                return block(item, "output persistence unavailable: ${e.message ?: e::class.simpleName}")
            }
        } else {
            // The load check above lets a mismatch through only when the item has no tenant.
            executionStateService.transition(item.id, WorkItemStatus.COMPLETED)
        }
        // Usage is charged only now, once the output is durable.
        val completed = ExecutionResult.Completed(receipt.publicText, receipt)
        // Metering happens only here, after the output is durable and on Completed alone.
        reservation?.let { entitlementGate?.afterCompletedDelivery(it, item, tenantId, completed) }
        return completed
    }

    /**
     * Completes a delivery worker's work item from its already persisted, validated proposal
     * receipt, after a stopped program left the item IN_PROGRESS: no model is resolved or called.
     * False when the item is unknown or belongs to another tenant (nothing is revealed); a worker,
     * model or objective other than the ones the item was run with is refused. Completing an item
     * already completed by the same worker answers true again and changes nothing.
     */
    fun recoverDeliveryProposalCompletion(workItemId: Id, tenantId: String, objectiveId: String, workerRunId: Id, modelId: String): Boolean {
        // Unlike execute, an item with no tenant is not accepted here.
        val item = repository.loadWorkItem(workItemId)?.takeIf { it.tenantId == tenantId } ?: return false
        require(item.objectiveId == objectiveId) { "Work item ${item.id.value} belongs to another delivery mission" }
        // The item must have been run by exactly this one worker.
        require(item.workerRunIds == listOf(workerRunId)) { "Work item ${item.id.value} was not run by worker ${workerRunId.value}" }
        require(item.modelId == modelId) { "Work item ${item.id.value} was not run with model $modelId" }
        // Repeating the call on a COMPLETED item answers true and changes nothing. Any other
        // status answers false.
        return when (item.status) {
            WorkItemStatus.COMPLETED -> true
            WorkItemStatus.IN_PROGRESS -> {
                executionStateService.transition(item.id, WorkItemStatus.COMPLETED)
                true
            }
            else -> false
        }
    }

    /** The adapter's pinned identity, or the names the answer came with (no digest: not pinned). */
    private fun modelIdentity(item: WorkItem, adapter: ModelAdapter, response: ModelResponse): ExecutiveModelIdentity =
        adapter.executionIdentity
            ?: ExecutiveModelIdentity(item.modelId ?: response.model, response.provider, response.model, adapter.isLocal, digest = "")

    /**
     * Null when the approval named by [approvalBindingId] is granted for exactly this item and was
     * consumed now; otherwise a new request that the item waits for.
     */
    private fun approve(item: WorkItem, tenantId: String, accountId: String, approvalBindingId: String?, runId: String): ExecutionResult? {
        // Without a store, an item that needs approval can never run.
        val store = approvalBindingStore ?: return block(item, "approval required but no approval store is configured")
        val now = Clock.System.now()
        // A granted, fresh approval of this very item runs it once; any other approval is ignored and
        // the item waits for its own.
        val granted = approvalBindingId?.let { store.findForTenant(it, listOf(tenantId)) }
            ?.takeIf { it.workItemId == item.id.value && it.contentHash == payloadHash(item) && it.state == ApprovalBindingState.GRANTED }
        if (granted != null && store.consumeIfFresh(granted, now, runId) != null) return null
        // A new request is REQUESTED, expiring 24 hours from now.
        val binding = ApprovalBinding(
            approvalId = UUID.randomUUID().toString(),
            tenantId = tenantId,
            actorId = accountId,
            agentId = item.executiveId,
            actionClass = actionClass(item.kind).name,
            workItemId = item.id.value,
            contentHash = payloadHash(item),
            targetScope = item.objectiveId,
            policyVersion = POLICY_VERSION,
            grantedAt = now,
            expiresAt = now + 24.hours,
            nonce = UUID.randomUUID().toString(),
            riskClass = ActionRiskClass.MATERIAL_INTERNAL,
            stepUpAuthStatus = StepUpAuthStatus.NONE_REQUIRED,
            state = ApprovalBindingState.REQUESTED,
        )
        store.store(binding)
        // AWAITING_APPROVAL is runnable, so the same item can be executed again with the granted
        // id.
        executionStateService.transition(item.id, WorkItemStatus.AWAITING_APPROVAL)
        return ExecutionResult.AwaitingApproval(binding.approvalId)
    }

    private fun block(item: WorkItem, reason: String): ExecutionResult.Blocked {
        executionStateService.block(item.id, reason)
        return ExecutionResult.Blocked(reason)
    }

    private fun prompt(item: WorkItem, collaborationContext: String?): String = ExecutiveV2OutputPromptCompatibility.ensure(taskPrompt(item, collaborationContext), item.executiveId)

    private fun taskPrompt(item: WorkItem, collaborationContext: String?): String = buildString {
        appendLine("You are ${item.executiveId.uppercase(Locale.ROOT)} working on objective ${item.objectiveId}.")
        appendLine("Task: ${item.title}")
        if (item.objectiveDescription.isNotBlank()) appendLine("Context: ${item.objectiveDescription}")
        if (item.acceptanceCriteria.isNotEmpty()) appendLine("Done when: ${item.acceptanceCriteria.joinToString("; ")}")
        // The collaboration context is inserted verbatim into the prompt.
        collaborationContext?.let { appendLine(it) }
        append("Answer within ${item.budget.maxOutputTokens} output tokens.")
    }

    private companion object {
        const val POLICY_VERSION = "work-item-executor-v1"
        val RUNNABLE = setOf(WorkItemStatus.QUEUED, WorkItemStatus.AWAITING_APPROVAL, WorkItemStatus.BLOCKED)

        /** Covers everything an approval is granted for, so a changed item needs a new approval. */
        fun payloadHash(item: WorkItem): String = MessageDigest.getInstance("SHA-256")
            .digest(listOf(item.id.value, item.executiveId, item.objectiveId, item.title, item.objectiveDescription, item.kind.name,
                item.acceptanceCriteria.joinToString("\u0001"), item.modelId.orEmpty(), item.budget.maxOutputTokens.toString())
                .joinToString("\u0000").toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
