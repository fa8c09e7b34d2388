package app.host.commercial

import app.host.persistence.Database
import app.host.persistence.ExecutivePortalRecords
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
enum class CalderInvoiceStatus { OPEN, SETTLED }

/** An invoice Calder issued; until it is settled it is a receivable, never cash. */
@Serializable
data class CalderInvoice(
    val invoiceNumber: String,
    val tenantId: String,
    val organisationId: String,
    val purchaseOrderRef: String,
    val grossCents: Long,
    val currency: String,
    val status: CalderInvoiceStatus,
    val issuedAt: Instant,
)

/** A credit release: Calder clears an organisation's account to proceed against an invoice. */
@Serializable
data class CalderCreditRelease(
    val releaseRef: String,
    val tenantId: String,
    val organisationId: String,
    val invoiceNumber: String,
    val releasedAt: Instant,
)

/** Calder's financial truth for a tenant: settled cash and open receivables, kept apart. */
@Serializable
data class CalderLedgerPosition(val settledCashCents: Long, val openReceivablesCents: Long, val openInvoiceNumbers: List<String>)

/**
 * CALDER's portal: the canonical financial and settlement truth of a tenant. Other executives ask
 * Calder to invoice; only Calder's records say what is owed and what is cash.
 */
class CalderPortalService(database: Database) {
    private val invoices = ExecutivePortalRecords(database, "calder", "invoice", CalderInvoice.serializer())
    private val creditReleases = ExecutivePortalRecords(database, "calder", "credit-release", CalderCreditRelease.serializer())

    /** Issues an open invoice; issuing the same invoice again returns it, a different one under its number is refused. */
    fun issueInvoice(tenantId: String, invoiceNumber: String, organisationId: String, purchaseOrderRef: String, grossCents: Long): CalderInvoice {
        require(invoiceNumber.isNotBlank() && purchaseOrderRef.isNotBlank()) { "An invoice needs a number and a purchase order" }
        require(grossCents > 0) { "An invoice must be for a positive amount" }
        invoices.find(tenantId, invoiceNumber)?.let { existing ->
            check(existing.organisationId == organisationId && existing.purchaseOrderRef == purchaseOrderRef && existing.grossCents == grossCents) {
                "Invoice $invoiceNumber already exists with other terms"
            }
            return existing
        }
        return CalderInvoice(invoiceNumber, tenantId, organisationId, purchaseOrderRef, grossCents, "NZD", CalderInvoiceStatus.OPEN, Clock.System.now())
            .also { invoices.put(tenantId, invoiceNumber, it) }
    }

    fun recordCreditRelease(tenantId: String, releaseRef: String, organisationId: String, invoiceNumber: String): CalderCreditRelease {
        val invoice = invoices.find(tenantId, invoiceNumber) ?: throw IllegalStateException("No invoice $invoiceNumber for this tenant")
        require(invoice.organisationId == organisationId) { "Invoice $invoiceNumber belongs to ${invoice.organisationId}" }
        return creditReleases.find(tenantId, releaseRef)
            ?: CalderCreditRelease(releaseRef, tenantId, organisationId, invoiceNumber, Clock.System.now()).also { creditReleases.put(tenantId, releaseRef, it) }
    }

    fun invoices(tenantId: String): List<CalderInvoice> = invoices.list(tenantId)

    fun creditReleases(tenantId: String): List<CalderCreditRelease> = creditReleases.list(tenantId)

    fun position(tenantId: String): CalderLedgerPosition {
        val all = invoices(tenantId)
        val open = all.filter { it.status == CalderInvoiceStatus.OPEN }
        return CalderLedgerPosition(
            settledCashCents = all.filter { it.status == CalderInvoiceStatus.SETTLED }.sumOf { it.grossCents },
            openReceivablesCents = open.sumOf { it.grossCents },
            openInvoiceNumbers = open.map { it.invoiceNumber },
        )
    }
}
