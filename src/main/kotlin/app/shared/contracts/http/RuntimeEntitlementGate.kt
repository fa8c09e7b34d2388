package app.shared.contracts.http

import app.host.executive.ExecutionUsageReservation
import app.host.executive.WorkItemExecutorService.ExecutionResult
import app.shared.domain.WorkItem
import java.util.UUID

/**
 * Asks whether a tenant is entitled to run something before any model is reached, and meters what
 * actually ran, only after the work it meters has happened and been stored.
 *
 * A gate is written in one of two forms and the other serves through it: per call
 * ([evaluate], then [recordUsage]) or per work item ([beforeModelCall] reserves the use, then
 * [afterCompletedDelivery] charges it once the output is durable). The work-item executor asks
 * the work-item form, whose defaults go to the per-call form. A gate that writes no [evaluate]
 * refuses per-call questions, so a gate that writes neither form admits nothing.
 */
interface RuntimeEntitlementGate {
    /**
     * The denial carries the correlation id, so a refused per-call question can be traced to the
     * call that asked it.
     */
    fun evaluate(tenantId: String, accountId: String, subjectKey: String, correlationId: String): EntitlementGateDecision =
        EntitlementGateDecision.denied(tenantId, "this gate admits work items only", correlationId)

    /**
     * The default records nothing, so a gate that does not override this meters nothing.
     */
    fun recordUsage(
        tenantId: String,
        accountId: String,
        meter: String,
        quantity: Double,
        objectiveId: String?,
        correlationId: String,
    ) {
    }

    /** Reserves the use of one model call for [item], asked for by [requestedBy], before the model is reached. */
    fun beforeModelCall(
        item: WorkItem,
        tenantId: String,
        requestedBy: String,
        estimatedInputTokens: Long,
        maxOutputTokens: Long,
    ): ExecutionUsageReservation {
        // A fresh UUID per call means two reservations for the same item never share a correlation
        // id, for example "work-item:42:<uuid>".
        val correlationId = "work-item:${item.id.value}:${UUID.randomUUID()}"
        // The executive of the item is the subject asked about, and requestedBy is the account.
        val decision = evaluate(tenantId, requestedBy, item.executiveId, correlationId)
        return if (decision.allowed) {
            // The reservation keeps requestedBy and the correlation id, which
            // afterCompletedDelivery reuses when charging.
            ExecutionUsageReservation.Allowed(null, requestedBy, correlationId)
        } else {
            // A null reason becomes fixed text, so a denial always states one.
            ExecutionUsageReservation.Denied(decision.denialReason ?: "no reason given")
        }
    }

    /** Charges [reservation] once [result] of [item] is stored; never called for a run that did not complete. */
    fun afterCompletedDelivery(
        reservation: ExecutionUsageReservation.Allowed,
        item: WorkItem,
        tenantId: String,
        result: ExecutionResult.Completed,
    ) {
        // Charges exactly one MODEL_CALL per completed delivery. The token estimates given to
        // beforeModelCall do not change the quantity.
        recordUsage(tenantId, reservation.accountId, "MODEL_CALL", 1.0, item.objectiveId, reservation.correlationId)
    }
}
