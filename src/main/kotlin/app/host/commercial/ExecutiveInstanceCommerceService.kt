package app.host.commercial

import app.host.persistence.CommercialRepository
import app.shared.domain.CertificateStatus
import app.shared.domain.CommercialSubscription
import app.shared.domain.CustomerExecutiveInstance
import app.shared.domain.EntitlementStatus
import app.shared.domain.ExecutiveCertificate
import app.shared.domain.ExecutiveEntitlement
import app.shared.domain.InstanceLifecycleState
import app.shared.domain.PaymentEvidence
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.SubscriptionStatus
import app.shared.domain.TenantContext
import app.shared.domain.isNonExternalEvidenceRef
import java.security.MessageDigest
import java.util.UUID
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock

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

    /** Issues an entitlement, carrying the payment state of the Executive's latest subscription. */
    fun issueEntitlement(ctx: TenantContext, executiveId: String, plan: String): ExecutiveEntitlement {
        require(executiveId.isNotBlank() && plan.isNotBlank()) { "An entitlement needs an Executive and a plan" }
        val now = Clock.System.now()
        val subscription = repository.loadLatestSubscriptionForExecutive(ctx.tenantId, executiveId)
        return ExecutiveEntitlement("ent-${UUID.randomUUID()}", ctx.tenantId, executiveId, plan, EntitlementStatus.ACTIVE, subscription?.status, now, now)
            .also {
                repository.insertEntitlement(it)
                audit(ctx, "entitlement", it.entitlementId, "ENTITLEMENT_ISSUED:$executiveId:$plan:${subscription?.status}")
            }
    }

    fun requireActiveEntitlement(ctx: TenantContext, entitlementId: String): ExecutiveEntitlement {
        val entitlement = repository.loadEntitlement(ctx.tenantId, entitlementId)
            ?: throw EntitlementException("No entitlement $entitlementId for this tenant")
        if (entitlement.status != EntitlementStatus.ACTIVE) throw EntitlementException("Entitlement $entitlementId is ${entitlement.status}")
        return entitlement
    }

    /** Provisions the single live instance of an Executive; a second live one collides in the store. */
    fun provisionInstance(ctx: TenantContext, executiveId: String, tenantEmployeeCount: Int, entitlementId: String): CustomerExecutiveInstance {
        val entitlement = repository.loadEntitlement(ctx.tenantId, entitlementId)
            ?: throw EntitlementException("No entitlement $entitlementId for this tenant")
        require(entitlement.executiveId == executiveId) { "Entitlement $entitlementId is for ${entitlement.executiveId}, not $executiveId" }
        requireActiveEntitlement(ctx, entitlementId)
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
        val now = Clock.System.now()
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
        return certificate.copy(status = CertificateStatus.REVOKED).also {
            repository.updateCertificate(it)
            audit(ctx, "certificate", certificateId, "CERTIFICATE_REVOKED:$reason")
        }
    }

    /** Hex SHA-256 of [text], the form every manifest, authority and mandate hash takes. */
    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun audit(ctx: TenantContext, kind: String, id: String, event: String) =
        repository.appendCommercialAudit(ctx.tenantId, kind, id, event)

    private companion object {
        /** The only environment where controlled (synthetic) payment evidence may verify a payment. */
        const val CONTROLLED_ENVIRONMENT = "RUNTIME_PROOF"
        const val ISSUER = "colter"
        val CERTIFICATE_VALIDITY = 90.days
    }
}
