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

@Serializable
enum class SubscriptionStatus { PAYMENT_PENDING, PAYMENT_VERIFIED }

/** A tenant's subscription to one Executive on a plan; it stays PAYMENT_PENDING until payment evidence is recorded. */
@Serializable
data class CommercialSubscription(
    val subscriptionId: String,
    val tenantId: String,
    val executiveId: String,
    val plan: String,
    val status: SubscriptionStatus,
    val paymentEvidence: PaymentEvidence? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)

@Serializable
enum class EntitlementStatus { ACTIVE, SUSPENDED, REVOKED }

/**
 * The right to run one Executive for a tenant. It carries the payment state of the subscription it
 * was issued against (null when none), so a gate can see whether money backs it.
 */
@Serializable
data class ExecutiveEntitlement(
    val entitlementId: String,
    val tenantId: String,
    val executiveId: String,
    val plan: String,
    val status: EntitlementStatus,
    val subscriptionStatus: SubscriptionStatus? = null,
    val issuedAt: Instant,
    val updatedAt: Instant,
    val statusReason: String? = null,
)

@Serializable
enum class InstanceLifecycleState { ACTIVE, SUSPENDED, CLOSED }

/**
 * A customer's running Executive seat. It holds references only: the Executive's own core
 * (charter, prompts, policies) never lives in a customer record.
 */
@Serializable
data class CustomerExecutiveInstance(
    val instanceId: String,
    val tenantId: String,
    val executiveId: String,
    val tenantEmployeeCount: Int,
    val entitlementId: String? = null,
    val certificateId: String? = null,
    val mandateId: String? = null,
    val lifecycleState: InstanceLifecycleState,
    val createdAt: Instant,
)

@Serializable
enum class CertificateStatus { ACTIVE, REVOKED }

@Serializable
enum class CertificateRejection { BAD_SIGNATURE, REVOKED, WRONG_TENANT, WRONG_ENVIRONMENT, EXPIRED, AUTHORITY_MISMATCH, MANDATE_MISMATCH }

/**
 * A signed statement of what an Executive instance is and may do: its tenant and environment, the
 * manifests it runs and the authority and mandate it was issued under. The signature covers every
 * field but itself and the status (revocation is read from the store); no key material is kept here.
 */
@Serializable
data class ExecutiveCertificate(
    val certificateId: String,
    val seatId: String,
    val role: String,
    val assignedSeat: Int,
    val instanceId: String,
    val tenantId: String,
    val environment: String,
    val executiveManifestSha256: String,
    val skillManifestSha256: String,
    val authorityHash: String,
    val mandateHash: String,
    val entitlementId: String,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val issuer: String,
    val signature: String,
    val status: CertificateStatus,
)

/** The commercial onboarding and lifecycle of one Executive ("reality") in a tenant. */
@Serializable
enum class CommercialProvisioningState {
    CUSTOMER_CREATED, TENANT_CREATED, COMPANY_REALITY_CREATED, EXECUTIVE_SELECTED, COMMERCIAL_TERMS_ACCEPTED,
    PAYMENT_PENDING, PAYMENT_VERIFIED, ENTITLEMENT_ISSUED, EXECUTIVE_INSTANCE_PROVISIONED, MANDATE_DEFINED,
    AUTONOMY_DEFINED, REQUIRED_INTEGRATIONS_READY, ACTIVATED, OPERATING, REVIEW, RENEWAL_PENDING, RENEWED,
    CANCELLED, OFFBOARDING, OFFBOARDED,
}

@Serializable
data class ProvisioningTransitionRecord(
    val id: String,
    val tenantId: String,
    val reality: String,
    val fromState: CommercialProvisioningState?,
    val toState: CommercialProvisioningState,
    val reason: String,
    val occurredBy: String,
    val occurredAt: Instant,
    val traceId: String,
)

/**
 * A design partner's baseline and objectives. Every measurement capture is on, the 30/60/90-day
 * reviews are fixed, and hidden consulting labour can never be switched on: the partner must see
 * what the product does, not what people quietly do for it.
 */
@Serializable
data class DesignPartnerProfile(
    val profileId: String,
    val tenantId: String,
    val technicalProcess: String,
    val currentCost: String,
    val manualWorkload: String,
    val approvedDataSources: List<String> = emptyList(),
    val objectives: List<String>,
    val evidenceCapture: Boolean = true,
    val roiMeasurement: Boolean = true,
    val humanDependencyMeasurement: Boolean = true,
    val modelEconomicsCapture: Boolean = true,
    val reviewSchedule: List<String> = listOf("30-day", "60-day", "90-day"),
    val hiddenConsultingLabour: Boolean = false,
    val createdAt: Instant,
    val traceId: String,
) {
    init {
        require(!hiddenConsultingLabour) { "Hidden consulting labour cannot be enabled" }
    }
}
