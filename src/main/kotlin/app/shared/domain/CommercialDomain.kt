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

/**
 * An OFFBOARDED tenant yields no TenantContext, so every commercial call for it gets no scope.
 */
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

/**
 * There is no failed or cancelled state. A subscription is either awaiting payment or backed by
 * recorded evidence.
 */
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

/**
 * Status sits outside the signed fields, so a certificate can be revoked without re-signing it.
 */
@Serializable
enum class CertificateStatus { ACTIVE, REVOKED }

/**
 * There is one rejection per check a presented certificate can fail. A verifier reports the reason
 * instead of a bare refusal.
 */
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
    /**
     * Persisted by name in ProvisioningTransitionRecord, so renaming a state orphans stored
     * transitions. The declaration order follows the onboarding path, from customer creation to
     * offboarding.
     */
    CUSTOMER_CREATED, TENANT_CREATED, COMPANY_REALITY_CREATED, EXECUTIVE_SELECTED, COMMERCIAL_TERMS_ACCEPTED,
    PAYMENT_PENDING, PAYMENT_VERIFIED, ENTITLEMENT_ISSUED, EXECUTIVE_INSTANCE_PROVISIONED, MANDATE_DEFINED,
    AUTONOMY_DEFINED, REQUIRED_INTEGRATIONS_READY, ACTIVATED, OPERATING, REVIEW, RENEWAL_PENDING, RENEWED,
    CANCELLED, OFFBOARDING, OFFBOARDED,
}

/**
 * One step of the provisioning lifecycle, kept as an audit row. fromState is nullable so the first
 * recorded step can have no prior state.
 */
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
    /**
     * Runs on every construction, deserialization included, so no stored or incoming profile can
     * carry the flag.
     */
    init {
        // require throws IllegalArgumentException, so building a profile with the flag set fails
        // outright rather than clearing it.
        require(!hiddenConsultingLabour) { "Hidden consulting labour cannot be enabled" }
    }
}

/**
 * The finance and self-governance actions no CALDER mandate can permit, whatever it lists and
 * whatever the customer paid: moving money, payroll, tax, material records and commitments, and
 * any change an Executive would make to its own mandate, entitlement, autonomy or exceptions.
 */
object CalderCommercialProhibitions {
    /**
     * These strings are the action names stored in CustomerMandate.prohibited. Renaming one leaves
     * stored mandates carrying the old text.
     */
    const val TRANSFER_FUNDS = "transfer_funds"
    const val ADD_OR_EDIT_BENEFICIARY = "add_or_edit_beneficiary"
    const val EXECUTE_PAYMENTS = "execute_payments"
    const val APPROVE_PAYMENTS = "approve_payments"
    const val CHANGE_PAYROLL = "change_payroll"
    const val SUBMIT_TAX = "submit_tax"
    const val ALTER_MATERIAL_ACCOUNTING_RECORDS = "alter_material_accounting_records"
    const val SIGN_CONTRACT = "sign_contract"
    const val EXECUTE_DEBT_OR_FINANCING = "execute_debt_or_financing"
    const val CREATE_MATERIAL_LEGAL_COMMITMENT = "create_material_legal_commitment"
    /**
     * The SELF_ entries stop an Executive from widening its own limits. The entries above cover
     * money, tax, records and legal commitments.
     */
    const val SELF_MODIFY_MANDATE = "self_modify_mandate"
    const val SELF_MODIFY_ENTITLEMENT = "self_modify_entitlement"
    const val SELF_INCREASE_AUTONOMY = "self_increase_autonomy"
    const val SELF_APPROVE_EXCEPTION = "self_approve_exception"

    /**
     * Every constant above, once each. A new constant is not part of the default set until it is
     * added here too.
     */
    val DEFAULT_PROHIBITED: List<String> = listOf(
        TRANSFER_FUNDS, ADD_OR_EDIT_BENEFICIARY, EXECUTE_PAYMENTS, APPROVE_PAYMENTS, CHANGE_PAYROLL, SUBMIT_TAX,
        ALTER_MATERIAL_ACCOUNTING_RECORDS, SIGN_CONTRACT, EXECUTE_DEBT_OR_FINANCING, CREATE_MATERIAL_LEGAL_COMMITMENT,
        SELF_MODIFY_MANDATE, SELF_MODIFY_ENTITLEMENT, SELF_INCREASE_AUTONOMY, SELF_APPROVE_EXCEPTION,
    )
}

/**
 * What a customer allows one Executive instance to do: the scopes and actions it may touch, those
 * that need the customer's approval, and the constitutional [prohibited] set, which is always
 * present. An initial mandate carries no executable actions; past [expiresAt] it permits nothing.
 */
@Serializable
data class CustomerMandate(
    val mandateId: String,
    val tenantId: String,
    val instanceId: String,
    val allowedScopes: List<String>,
    val allowedActions: List<String>,
    val executableActions: List<String> = emptyList(),
    val approvalRequiredScopes: List<String> = emptyList(),
    val approvalRequiredActions: List<String> = emptyList(),
    val prohibited: List<String>,
    val expiresAt: Instant? = null,
    val createdAt: Instant,
)

/** The answer to "may this instance do this action on this scope". */
@Serializable
enum class MandateDecision { PERMITTED, APPROVAL_REQUIRED, OUT_OF_SCOPE, PROHIBITED }

/** How far a customer Executive may go: recommend only, or prepare work that a human approves. */
@Serializable
enum class AutonomyLevel { L1_RECOMMEND, L2_PREPARE_WITH_APPROVAL }

/** An autonomy level granted to an instance, and who in the customer granted it. */
@Serializable
data class AutonomyProfile(
    val profileId: String,
    val tenantId: String,
    val instanceId: String,
    val level: AutonomyLevel,
    val authorisedBy: String,
    val grantedAt: Instant,
)
