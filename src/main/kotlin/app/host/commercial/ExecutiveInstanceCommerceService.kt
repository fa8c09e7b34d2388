package app.host.commercial

import app.host.persistence.CommercialRepository
import app.shared.domain.AutonomyLevel
import app.shared.domain.AutonomyProfile
import app.shared.domain.CalderCommercialProhibitions
import app.shared.domain.CertificateStatus
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.CommercialSubscription
import app.shared.domain.CustomerExecutiveInstance
import app.shared.domain.CustomerMandate
import app.shared.domain.EntitlementStatus
import app.shared.domain.ExecutiveCertificate
import app.shared.domain.ExecutiveEntitlement
import app.shared.domain.InstanceLifecycleState
import app.shared.domain.MandateDecision
import app.shared.domain.PaymentEvidence
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.SubscriptionStatus
import app.shared.domain.TenantContext
import app.shared.domain.isNonExternalEvidenceRef
import java.security.MessageDigest
import java.util.UUID
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** No ACTIVE entitlement of the caller's tenant backs the requested work. */
class EntitlementException(message: String) : RuntimeException(message)

/** Payment evidence that may not verify a payment in this tenant's environment. */
class PaymentEvidencePolicyException(message: String) : RuntimeException(message)

/**
 * The commercial chain of an Executive in a tenant: subscription, payment verification,
 * entitlement, instance and certificate. Every lookup is keyed by the caller's tenant, every
 * material step leaves an audit event, and an instance runs only on an ACTIVE entitlement.
 */
class ExecutiveInstanceCommerceService(
    private val repository: CommercialRepository,
    private val certificates: CertificateAuthority,
) {
    /**
     * A new subscription starts PAYMENT_PENDING without evidence; createdAt and updatedAt share
     * one instant.
     */
    fun createSubscription(ctx: TenantContext, executiveId: String, plan: String): CommercialSubscription {
        require(executiveId.isNotBlank() && plan.isNotBlank()) { "A subscription needs an Executive and a plan" }
        val now = Clock.System.now()
        return CommercialSubscription("sub-${UUID.randomUUID()}", ctx.tenantId, executiveId, plan, SubscriptionStatus.PAYMENT_PENDING, null, now, now)
            .also {
                repository.insertSubscription(it)
                audit(ctx, "subscription", it.subscriptionId, "SUBSCRIPTION_CREATED:$executiveId:$plan")
            }
    }

    /**
     * Records payment evidence. Outside the controlled RUNTIME_PROOF environment only real
     * external evidence verifies: synthetic evidence, or a reference naming a test, simulated,
     * shadow or otherwise unverified source, is refused whatever kind it claims.
     */
    fun recordPaymentVerification(ctx: TenantContext, subscriptionId: String, evidence: PaymentEvidence): CommercialSubscription {
        require(evidence.reference.isNotBlank() && evidence.provider.isNotBlank()) { "Payment evidence needs a provider and a reference" }
        require(evidence.recordedByEvidenceId.isNotBlank()) { "Payment evidence must name who recorded it" }
        // The evidence policy runs before the subscription is loaded, so refused evidence never
        // reaches the store and the refusal does not reveal whether the subscription exists. In
        // RUNTIME_PROOF any kind of evidence passes.
        if (ctx.environment != CONTROLLED_ENVIRONMENT &&
            (evidence.kind != PaymentEvidenceKind.EXTERNAL_VERIFIED || isNonExternalEvidenceRef(evidence.reference))
        ) {
            throw PaymentEvidencePolicyException("${evidence.kind} evidence '${evidence.reference}' cannot verify a payment in ${ctx.environment}")
        }
        val subscription = repository.loadSubscription(ctx.tenantId, subscriptionId)
            ?: throw IllegalStateException("No subscription $subscriptionId for this tenant")
        return subscription.copy(status = SubscriptionStatus.PAYMENT_VERIFIED, paymentEvidence = evidence, updatedAt = Clock.System.now())
            .also {
                repository.updateSubscription(it)
                audit(ctx, "subscription", subscriptionId, "PAYMENT_VERIFIED:${evidence.kind}:${evidence.reference}")
            }
    }

    /** Refuses a tenant's provisioning into PAYMENT_VERIFIED until one of its subscriptions has its payment verified. */
    val paymentGuard = ProvisioningGuard { ctx, _, to ->
        val paid = repository.loadSubscriptions(ctx.tenantId).any { it.status == SubscriptionStatus.PAYMENT_VERIFIED }
        "no subscription of ${ctx.tenantId} has a verified payment".takeIf { to == CommercialProvisioningState.PAYMENT_VERIFIED && !paid }
    }

    /** Issues an entitlement, carrying the payment state of the Executive's latest subscription. */
    fun issueEntitlement(ctx: TenantContext, executiveId: String, plan: String): ExecutiveEntitlement {
        require(executiveId.isNotBlank() && plan.isNotBlank()) { "An entitlement needs an Executive and a plan" }
        val now = Clock.System.now()
        // A missing subscription is allowed: the entitlement is still issued ACTIVE, and both it
        // and the audit event record a null payment state.
        val subscription = repository.loadLatestSubscriptionForExecutive(ctx.tenantId, executiveId)
        return ExecutiveEntitlement("ent-${UUID.randomUUID()}", ctx.tenantId, executiveId, plan, EntitlementStatus.ACTIVE, subscription?.status, now, now)
            .also {
                repository.insertEntitlement(it)
                audit(ctx, "entitlement", it.entitlementId, "ENTITLEMENT_ISSUED:$executiveId:$plan:${subscription?.status}")
            }
    }

    /**
     * The load is keyed by the caller's tenant, so another tenant's entitlement id reads as
     * missing. It throws rather than return a SUSPENDED or REVOKED entitlement.
     */
    fun requireActiveEntitlement(ctx: TenantContext, entitlementId: String): ExecutiveEntitlement {
        val entitlement = repository.loadEntitlement(ctx.tenantId, entitlementId)
            ?: throw EntitlementException("No entitlement $entitlementId for this tenant")
        if (entitlement.status != EntitlementStatus.ACTIVE) throw EntitlementException("Entitlement $entitlementId is ${entitlement.status}")
        return entitlement
    }

    /** Suspends an entitlement (a kill switch): work on it stops, nothing is deleted, the step is audited. */
    fun suspendEntitlement(ctx: TenantContext, entitlementId: String, reason: String): ExecutiveEntitlement =
        changeEntitlementStatus(ctx, entitlementId, EntitlementStatus.SUSPENDED, reason)

    /** Revokes an entitlement for good; the record and its audit trail stay. */
    fun revokeEntitlement(ctx: TenantContext, entitlementId: String, reason: String): ExecutiveEntitlement =
        changeEntitlementStatus(ctx, entitlementId, EntitlementStatus.REVOKED, reason)

    private fun changeEntitlementStatus(
        ctx: TenantContext,
        entitlementId: String,
        status: EntitlementStatus,
        reason: String,
    ): ExecutiveEntitlement {
        require(reason.isNotBlank()) { "An entitlement status change needs a reason" }
        val entitlement = repository.loadEntitlement(ctx.tenantId, entitlementId)
            ?: throw EntitlementException("No entitlement $entitlementId for this tenant")
        // REVOKED is terminal and may not be suspended or revoked again; a SUSPENDED entitlement
        // may be suspended again or revoked. Nothing here sets an entitlement back to ACTIVE.
        check(entitlement.status != EntitlementStatus.REVOKED) { "Entitlement $entitlementId is already REVOKED" }
        return entitlement.copy(status = status, statusReason = reason, updatedAt = Clock.System.now()).also {
            // The status change and its audit event commit together, so no change is stored
            // without its audit line.
            repository.transaction {
                repository.updateEntitlement(it)
                audit(ctx, "entitlement", entitlementId, "ENTITLEMENT_$status:$reason")
            }
        }
    }

    /** Provisions the single live instance of an Executive; a second live one collides in the store. */
    fun provisionInstance(ctx: TenantContext, executiveId: String, tenantEmployeeCount: Int, entitlementId: String): CustomerExecutiveInstance {
        val entitlement = repository.loadEntitlement(ctx.tenantId, entitlementId)
            ?: throw EntitlementException("No entitlement $entitlementId for this tenant")
        // The Executive match is checked before the status, so a mismatched entitlement is
        // reported as such even when it is also inactive.
        require(entitlement.executiveId == executiveId) { "Entitlement $entitlementId is for ${entitlement.executiveId}, not $executiveId" }
        // Loads the entitlement a second time; only the throw matters, the result is discarded.
        requireActiveEntitlement(ctx, entitlementId)
        // The count becomes the certificate's assignedSeat when a certificate is issued for this
        // instance.
        require(tenantEmployeeCount >= 1) { "tenantEmployeeCount must be at least 1" }
        return CustomerExecutiveInstance(
            "inst-${UUID.randomUUID()}", ctx.tenantId, executiveId, tenantEmployeeCount, entitlementId,
            lifecycleState = InstanceLifecycleState.ACTIVE, createdAt = Clock.System.now(),
        ).also {
            repository.insertInstance(it)
            audit(ctx, "instance", it.instanceId, "INSTANCE_PROVISIONED:$executiveId:$entitlementId")
        }
    }

    /** Issues a signed certificate for an ACTIVE instance on an ACTIVE entitlement. */
    fun issueCertificate(
        ctx: TenantContext,
        instanceId: String,
        role: String,
        executiveManifestSha256: String,
        skillManifestSha256: String,
        authorityHash: String,
        mandateHash: String,
    ): ExecutiveCertificate {
        val instance = repository.loadInstance(ctx.tenantId, instanceId) ?: throw IllegalStateException("No instance $instanceId for this tenant")
        check(instance.lifecycleState == InstanceLifecycleState.ACTIVE) { "Instance $instanceId is ${instance.lifecycleState}" }
        val entitlementId = instance.entitlementId ?: throw EntitlementException("Instance $instanceId has no entitlement")
        requireActiveEntitlement(ctx, entitlementId)
        // One instant serves as both issuedAt and the base of expiresAt, so every certificate is
        // valid for exactly CERTIFICATE_VALIDITY (90 days).
        val now = Clock.System.now()
        // The certificate is built with an empty signature and passed to certificates.sign; the
        // returned value is the one stored and returned.
        val certificate = certificates.sign(
            ExecutiveCertificate(
                certificateId = "cert-${UUID.randomUUID()}", seatId = instance.executiveId, role = role,
                assignedSeat = instance.tenantEmployeeCount, instanceId = instanceId, tenantId = ctx.tenantId,
                environment = ctx.environment, executiveManifestSha256 = executiveManifestSha256,
                skillManifestSha256 = skillManifestSha256, authorityHash = authorityHash, mandateHash = mandateHash,
                entitlementId = entitlementId, issuedAt = now, expiresAt = now.plus(CERTIFICATE_VALIDITY), issuer = ISSUER,
                signature = "", status = CertificateStatus.ACTIVE,
            ),
        )
        // The certificate, the instance's link to it and the audit event commit together.
        repository.transaction {
            repository.insertCertificate(certificate)
            repository.updateInstance(instance.copy(certificateId = certificate.certificateId))
            audit(ctx, "certificate", certificate.certificateId, "CERTIFICATE_ISSUED:$instanceId")
        }
        return certificate
    }

    fun revokeCertificate(ctx: TenantContext, certificateId: String, reason: String): ExecutiveCertificate {
        require(reason.isNotBlank()) { "A revocation needs a reason" }
        val certificate = repository.loadCertificate(ctx.tenantId, certificateId)
            ?: throw IllegalStateException("No certificate $certificateId for this tenant")
        // Any current status, including REVOKED, becomes REVOKED and is audited again; the load
        // keeps this to the caller's tenant.
        return certificate.copy(status = CertificateStatus.REVOKED).also {
            repository.updateCertificate(it)
            audit(ctx, "certificate", certificateId, "CERTIFICATE_REVOKED:$reason")
        }
    }

    /**
     * Defines the mandate of an instance of this tenant. The constitutional prohibited set is
     * always added, and an initial mandate may not carry executable actions: execution is never
     * part of what a customer grants at the start. Without [allowedActions] only reading is allowed.
     */
    fun defineMandate(
        ctx: TenantContext,
        instanceId: String,
        allowedScopes: List<String>,
        allowedActions: List<String> = listOf(READ),
        executableActions: List<String> = emptyList(),
        approvalRequiredScopes: List<String> = emptyList(),
        approvalRequiredActions: List<String> = emptyList(),
        expiresAt: Instant? = null,
    ): CustomerMandate {
        // One non-blank scope is enough; blank entries beside it are stored as given.
        require(allowedScopes.any { it.isNotBlank() }) { "A mandate needs at least one scope" }
        // No executable actions are ever accepted here, so checkMandate answers PROHIBITED to
        // "execute" under every mandate this creates.
        require(executableActions.isEmpty()) { "An initial customer mandate cannot carry executable actions" }
        // Only the instance's existence in this tenant is checked here; its lifecycle and
        // entitlement are checked on every checkMandate call.
        repository.loadInstance(ctx.tenantId, instanceId) ?: throw IllegalStateException("No instance $instanceId for this tenant")
        val mandate = CustomerMandate(
            mandateId = "mandate-${UUID.randomUUID()}", tenantId = ctx.tenantId, instanceId = instanceId,
            allowedScopes = allowedScopes, allowedActions = allowedActions,
            approvalRequiredScopes = approvalRequiredScopes, approvalRequiredActions = approvalRequiredActions,
            prohibited = CalderCommercialProhibitions.DEFAULT_PROHIBITED, expiresAt = expiresAt,
            createdAt = Clock.System.now(),
        )
        repository.transaction {
            repository.insertMandate(mandate)
            audit(ctx, "mandate", mandate.mandateId, "MANDATE_DEFINED:$instanceId")
        }
        return mandate
    }

    /**
     * Decides one action on one scope under a mandate. In order: an expired mandate, an instance
     * that is not ACTIVE or whose entitlement is not ACTIVE, a constitutionally prohibited action
     * (checked here, whatever the stored mandate lists) and execution all give PROHIBITED; then
     * the scope and the action must be granted (OUT_OF_SCOPE otherwise); what needs approval
     * gives APPROVAL_REQUIRED, never PERMITTED.
     */
    fun checkMandate(ctx: TenantContext, mandateId: String, action: String, scope: String): MandateDecision {
        val mandate = repository.loadMandate(ctx.tenantId, mandateId) ?: throw IllegalStateException("No mandate $mandateId for this tenant")
        // Only the action is trimmed and lowercased; the scope and the mandate's stored lists are
        // compared exactly as given.
        val act = action.trim().lowercase()
        val instance = repository.loadInstance(ctx.tenantId, mandate.instanceId)
        // A missing instance, or one without an entitlement, leaves these null, and the checks
        // below then answer PROHIBITED.
        val entitlement = instance?.entitlementId?.let { repository.loadEntitlement(ctx.tenantId, it) }
        // The default set is added again at check time, so a stored mandate cannot drop any of it.
        val prohibited = (CalderCommercialProhibitions.DEFAULT_PROHIBITED + mandate.prohibited).map(String::lowercase)
        val decision = when {
            // Expiry is inclusive: at exactly expiresAt the mandate is expired. A null expiresAt
            // never expires.
            mandate.expiresAt != null && Clock.System.now() >= mandate.expiresAt -> MandateDecision.PROHIBITED
            instance?.lifecycleState != InstanceLifecycleState.ACTIVE -> MandateDecision.PROHIBITED
            entitlement?.status != EntitlementStatus.ACTIVE -> MandateDecision.PROHIBITED
            act in prohibited -> MandateDecision.PROHIBITED
            act == EXECUTE && act !in mandate.executableActions -> MandateDecision.PROHIBITED
            // A scope listed only as needing approval still counts as in scope; it becomes
            // APPROVAL_REQUIRED below.
            !(WILDCARD in mandate.allowedScopes || scope in mandate.allowedScopes || scope in mandate.approvalRequiredScopes) ->
                MandateDecision.OUT_OF_SCOPE
            !(WILDCARD in mandate.allowedActions || act in mandate.allowedActions || act in mandate.approvalRequiredActions) ->
                MandateDecision.OUT_OF_SCOPE
            // Example: scopes ["ledger"], actions ["read"], approval actions ["export"]. "Read "
            // on "ledger" is PERMITTED, "export" on "ledger" APPROVAL_REQUIRED, "read" on
            // "payroll" OUT_OF_SCOPE.
            act in mandate.approvalRequiredActions || scope in mandate.approvalRequiredScopes -> MandateDecision.APPROVAL_REQUIRED
            else -> MandateDecision.PERMITTED
        }
        // Only PROHIBITED decisions leave an audit event.
        if (decision == MandateDecision.PROHIBITED) audit(ctx, "mandate", mandateId, "MANDATE_PROHIBITED:$act:$scope")
        return decision
    }

    /** Grants an autonomy level to an instance; the grant must name the customer's authority. */
    fun grantAutonomy(ctx: TenantContext, instanceId: String, level: AutonomyLevel, authorisedBy: String): AutonomyProfile {
        require(authorisedBy.isNotBlank()) { "An autonomy grant must name who authorised it" }
        repository.loadInstance(ctx.tenantId, instanceId) ?: throw IllegalStateException("No instance $instanceId for this tenant")
        // Each grant inserts a new profile; earlier profiles of the instance are left as they are.
        val profile = AutonomyProfile("autonomy-${UUID.randomUUID()}", ctx.tenantId, instanceId, level, authorisedBy, Clock.System.now())
        repository.transaction {
            repository.insertAutonomyProfile(profile)
            audit(ctx, "instance", instanceId, "AUTONOMY_GRANTED:$level:$authorisedBy")
        }
        return profile
    }

    /** Whether [level] lets an Executive prepare work for a human to approve (it never executes). */
    fun permitsPrepareWithApproval(level: AutonomyLevel): Boolean = level == AutonomyLevel.L2_PREPARE_WITH_APPROVAL

    /** Hex SHA-256 of [text], the form every manifest, authority and mandate hash takes. */
    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Every audit event is filed under the caller's tenant, whatever entity it names.
     */
    private fun audit(ctx: TenantContext, kind: String, id: String, event: String) =
        repository.appendCommercialAudit(ctx.tenantId, kind, id, event)

    private companion object {
        /** The only environment where controlled (synthetic) payment evidence may verify a payment. */
        const val CONTROLLED_ENVIRONMENT = "RUNTIME_PROOF"
        const val ISSUER = "colter"
        const val READ = "read"
        const val EXECUTE = "execute"
        const val WILDCARD = "*"
        val CERTIFICATE_VALIDITY = 90.days
    }
}
