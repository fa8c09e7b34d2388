package app.host.persistence

import app.host.executive.CompanyExecutiveSource
import app.host.hq.HqAccessContext
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyOperatingEvent
import kotlin.jvm.internal.Ref
import kotlinx.datetime.Instant

/**
 * A test executive source: events come from a mutable reference the test can swap, and every other
 * query returns empty or fixed data stamped with the given instant.
 */
private class HostedSchemaCompatibilityExecutiveSource(
    private val now: Instant,
    private val sourceEvents: Ref.ObjectRef<List<CompanyOperatingEvent>>,
) : CompanyExecutiveSource {
    override fun consult(
        context: HqAccessContext,
        mode: CompanyDataMode,
        executiveId: String,
        question: String,
    ): CompanyExecutiveInput = CompanyExecutiveInput(
        executiveId = executiveId,
        tenantId = context.tenantId,
        mode = mode,
        evidence = listOf("UNKNOWN: hosted test evidence only"),
        handoffs = emptyList(),
        decisions = emptyList(),
        reviewDebt = emptyList(),
        blockers = emptyList(),
        generatedAt = now,
    )

    override fun handoffs(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent> =
        emptyList()

    override fun events(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent> =
        sourceEvents.element

    override fun usage(
        context: HqAccessContext,
        mode: CompanyDataMode,
        from: Instant,
        to: Instant,
    ): List<CompanyExecutiveUsage> = emptyList()
}
