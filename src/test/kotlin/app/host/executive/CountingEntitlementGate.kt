/*
 * Test entitlement gate that allows every request and counts recordUsage calls in a shared integer
 * reference, so a test can assert how often usage was metered.
 */
package app.host.executive

import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.RuntimeEntitlementGate
import kotlin.jvm.internal.Ref

class CountingEntitlementGate(private val usageCount: Ref.IntRef) :
    RuntimeEntitlementGate {
    override fun evaluate(
        tenantId: String,
        accountId: String,
        subjectKey: String,
        correlationId: String,
    ): EntitlementGateDecision = EntitlementGateDecision.allowed(tenantId, correlationId, subjectKey)

    override fun recordUsage(
        tenantId: String,
        accountId: String,
        meter: String,
        quantity: Double,
        objectiveId: String?,
        correlationId: String,
    ) {
        // Counts calls, not quantity; meter and quantity are ignored.
        usageCount.element += 1
    }
}
