package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The scope every commercial call runs in, derived from a stored ACTIVE tenant (never taken from
 * the caller as is), so a forged or offboarded tenant id gets no scope at all.
 */
@Serializable
data class TenantContext(
    val tenantId: String,
    val customerId: String,
    val environment: String,
)

@Serializable
enum class CustomerStatus { ACTIVE, DESIGN_PARTNER }

@Serializable
enum class TenantStatus { ACTIVE, OFFBOARDED }

/** A paying (or prospective) organisation; one customer may own several tenants. */
@Serializable
data class CommercialCustomer(
    val customerId: String,
    val legalName: String,
    val status: CustomerStatus,
    val createdAt: Instant,
)

/** One isolated deployment of a customer, in one environment (RUNTIME_PROOF, production, ...). */
@Serializable
data class CommercialTenant(
    val tenantId: String,
    val customerId: String,
    val environment: String,
    val status: TenantStatus,
    val createdAt: Instant,
)

/** Where payment evidence came from; SYNTHETIC evidence keeps its kind, so later gates can tell it from a real payment. */
@Serializable
enum class PaymentEvidenceKind { SYNTHETIC, EXTERNAL_VERIFIED }

/** Evidence that a payment happened, with its provider reference and who recorded it. */
@Serializable
data class PaymentEvidence(
    val reference: String,
    val provider: String,
    val kind: PaymentEvidenceKind,
    val issuedAt: Instant,
    val recordedByEvidenceId: String,
)
