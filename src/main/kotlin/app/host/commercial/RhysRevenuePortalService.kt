package app.host.commercial

import app.host.persistence.Database
import app.host.persistence.ExecutivePortalRecords
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
enum class RhysStage { QUALIFIED, PURCHASE_ORDER_RECEIVED, INVOICED }

/** An opportunity in RHYS's pipeline; its money is Calder's invoice, referenced by number. */
@Serializable
data class RhysOpportunity(
    val opportunityId: String,
    val tenantId: String,
    val organisationId: String,
    val organisationName: String,
    val contactName: String,
    val source: String,
    val stage: RhysStage,
    val purchaseOrderRef: String? = null,
    val invoiceNumber: String? = null,
    val createdAt: Instant,
)

/**
 * RHYS's portal: commercial qualification, proposals and the pipeline. Rhys never writes money:
 * a purchase order is invoiced by Calder, and a won deal is handed to Aria as growth material.
 */
class RhysRevenuePortalService(
    database: Database,
    private val calderService: CalderPortalService,
    private val ezraAriaService: EzraAriaGrowthPortalService,
) {
    /**
     * Opportunities are stored under the "rhys"/"opportunity" records, keyed by tenant and
     * opportunity id.
     */
    private val opportunities = ExecutivePortalRecords(database, "rhys", "opportunity", RhysOpportunity.serializer())

    fun qualify(tenantId: String, opportunityId: String, organisationId: String, organisationName: String, contactName: String, source: String): RhysOpportunity {
        require(organisationName.isNotBlank() && contactName.isNotBlank()) { "An opportunity needs an organisation and a contact" }
        // Qualifying is idempotent: an existing opportunity is returned unchanged, and the new
        // organisation, contact and source are ignored.
        return opportunities.find(tenantId, opportunityId)
            ?: RhysOpportunity(opportunityId, tenantId, organisationId, organisationName, contactName, source, RhysStage.QUALIFIED, createdAt = Clock.System.now())
                .also { opportunities.put(tenantId, opportunityId, it) }
    }

    /** Records the customer's purchase order and has Calder invoice it; the opportunity keeps only the references. */
    fun recordPurchaseOrder(tenantId: String, opportunityId: String, purchaseOrderRef: String, grossCents: Long, invoiceNumber: String): RhysOpportunity {
        val opportunity = opportunities.find(tenantId, opportunityId) ?: throw IllegalStateException("No opportunity $opportunityId for this tenant")
        // The received stage is stored before Calder is asked, so if issueInvoice throws, the
        // opportunity stays at PURCHASE_ORDER_RECEIVED with its purchase order reference.
        val received = opportunity.copy(stage = RhysStage.PURCHASE_ORDER_RECEIVED, purchaseOrderRef = purchaseOrderRef)
        opportunities.put(tenantId, opportunityId, received)
        val invoice = calderService.issueInvoice(tenantId, invoiceNumber, opportunity.organisationId, purchaseOrderRef, grossCents)
        // The stored invoice number is the one Calder's invoice carries, not the argument.
        return received.copy(stage = RhysStage.INVOICED, invoiceNumber = invoice.invoiceNumber).also { opportunities.put(tenantId, opportunityId, it) }
    }

    /** Hands an invoiced win to Aria as an internal growth experiment (a case study to test). */
    fun shareWinForGrowth(tenantId: String, opportunityId: String): GrowthPlan {
        val opportunity = opportunities.find(tenantId, opportunityId) ?: throw IllegalStateException("No opportunity $opportunityId for this tenant")
        // A win that is not yet INVOICED throws IllegalStateException, and Aria is never called.
        check(opportunity.stage == RhysStage.INVOICED) { "Only an invoiced win is shared for growth" }
        // The plan id is derived from the opportunity, e.g. "plan-opp-7" for "opp-7".
        return ezraAriaService.planGrowth(
            tenantId, "plan-$opportunityId", "Turn the ${opportunity.organisationName} win into repeatable demand",
            listOf("internal case study draft", "buyer objection review"),
        )
    }

    fun opportunities(tenantId: String): List<RhysOpportunity> = opportunities.list(tenantId)
}
