package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The tools a manifest or a work item may use. */
@Serializable
data class ToolPermissions(val allowedTools: List<String>)

/**
 * One bounded unit of an executive's objective: what done means ([acceptanceCriteria]), how many
 * tokens and how long it may use, how much it has used so far, which model runs it and which
 * tenant it belongs to. A work item with no [tenantId] is a legacy, host-wide item and may not
 * borrow any company's authority. [blockedReason] says why a gate stopped it.
 */
@Serializable
data class WorkItem(
    val id: Id,
    val executiveId: String,
    val objectiveId: String,
    val title: String,
    val objectiveDescription: String,
    val status: WorkItemStatus,
    val priority: Int = 0,
    val kind: WorkItemKind,
    val acceptanceCriteria: List<String> = emptyList(),
    val budget: TokenBudget,
    val timeoutMs: Long = 60_000,
    val tokensUsed: Long = 0,
    val attempts: Int = 0,
    val createdAt: Instant,
    /** Which outside connector, if any, the work may reach. */
    val connectorBoundary: String? = null,
    val toolPermissions: ToolPermissions = ToolPermissions(emptyList()),
    val tenantId: String? = null,
    val modelId: String? = null,
    val requiresApproval: Boolean = false,
    val blockedReason: String? = null,
    /** The work items this one was split into. */
    val childWorkItemIds: List<Id> = emptyList(),
    /** The planner's estimate of what running the item costs. */
    val estimatedCost: Long = 0,
    /** The worker runs this item was given (a delivery worker's proposal run), in order. */
    val workerRunIds: List<Id> = emptyList(),
    /** The model tier the creator asked the item to run on, where it named one (not stored). */
    val executionTier: Int? = null,
    /** The executive that asked for the work, where another one did (not stored). */
    val requestedByExecutiveId: String? = null,
    /** The work items this one waits for, as its creator named them (not stored). */
    val dependsOn: List<Id> = emptyList(),
) {
    /** What the work is about: the objective's description it was cut from ([objectiveDescription]). */
    val description: String get() = objectiveDescription
}
