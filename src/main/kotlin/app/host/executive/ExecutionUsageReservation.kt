package app.host.executive

import java.nio.file.Path

/**
 * A usage gate's answer before a work item's model call ([app.shared.contracts.http.RuntimeEntitlementGate.beforeModelCall]).
 * The use is charged only later, once the output is stored, against the reservation given here.
 */
sealed interface ExecutionUsageReservation {
    /**
     * The call may go ahead. [ledger] is where the gate keeps the reservation (a file-backed gate's
     * usage count; null for a gate that decides per call); [accountId] and [correlationId] tie the
     * later usage record to this admission.
     */
    data class Allowed(val ledger: Path?, val accountId: String = "", val correlationId: String = "") : ExecutionUsageReservation

    /**
     * The call must not go ahead; no reservation is made, so no later usage is charged against
     * this answer.
     */
    data class Denied(val reason: String) : ExecutionUsageReservation
}
