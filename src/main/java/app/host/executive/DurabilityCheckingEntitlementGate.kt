package app.host.executive

import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemStatus
import kotlin.jvm.internal.Ref
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

/**
 * At the moment usage is recorded, this gate checks whether the result was already durable, which
 * shows that metering happens only after persistence.
 */
class DurabilityCheckingEntitlementGate(
    private val outer: ExecutiveOutputRetrievalServiceTest,
    private val durableWhenUsageRecorded: Ref.BooleanRef,
    private val item: WorkItem,
    private val output: String,
) : RuntimeEntitlementGate {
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
        // The lookup window ends one minute past now, so a snapshot written just before this call
        // is still included.
        val snapshot = outer.retrieval.latest(tenantId, "calder", Clock.System.now().plus(1.minutes), 1.days)
        // The result is true only if the item is COMPLETED, the private raw output matches
        // exactly, and the snapshot exposes no rawOutput.
        durableWhenUsageRecorded.element =
            outer.repository.loadWorkItem(item.id)?.status == WorkItemStatus.COMPLETED &&
                outer.privateRaw(snapshot) == output &&
                snapshot.rawOutput == null
    }
}
