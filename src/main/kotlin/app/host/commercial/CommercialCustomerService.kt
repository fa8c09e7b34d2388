package app.host.commercial

import app.host.persistence.CommercialRepository
import app.shared.domain.CommercialCustomer
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.CommercialProvisioningState.*
import app.shared.domain.CommercialTenant
import app.shared.domain.CustomerStatus
import app.shared.domain.DesignPartnerProfile
import app.shared.domain.ProvisioningTransitionRecord
import app.shared.domain.TenantContext
import app.shared.domain.TenantStatus
import java.util.UUID
import kotlinx.datetime.Clock

/** A tenant id that binds no ACTIVE tenant: commercial work fails closed instead of guessing a scope. */
class TenantScopeException(message: String) : RuntimeException(message)

/** A transition the provisioning state machine does not allow. */
class IllegalProvisioningTransition(message: String) : RuntimeException(message)

/** A legal transition that a guard refused; the refusal is audited. */
class ProvisioningGuardException(message: String) : RuntimeException(message)

/** Checks one provisioning transition: returns why it is refused, or null to allow it. */
fun interface ProvisioningGuard {
    /**
     * Returning null allows the transition; a non-null string is the refusal reason, and it ends
     * up in the audit entry.
     */
    fun deny(ctx: TenantContext, from: CommercialProvisioningState?, to: CommercialProvisioningState): String?
}

/**
 * Customers, their tenants, and the tenant context every other commercial service runs in. The
 * context is always read back from the store, so an offboarded or unknown tenant gets no scope.
 * Each Executive ("reality") of a tenant moves through the provisioning state machine one legal
 * step at a time; the last accepted transition is its current state.
 */
class CommercialCustomerService(private val repository: CommercialRepository) {
    fun createCustomer(legalName: String): CommercialCustomer {
        require(legalName.isNotBlank()) { "legalName must not be blank" }
        return CommercialCustomer("cust-${UUID.randomUUID()}", legalName, CustomerStatus.ACTIVE, Clock.System.now())
            .also(repository::insertCustomer)
    }

    /**
     * The customer must already exist. A tenant always starts ACTIVE, so it can take a context
     * right away.
     */
    fun createTenant(customerId: String, environment: String): CommercialTenant {
        require(environment.isNotBlank()) { "environment must not be blank" }
        requireNotNull(repository.loadCustomer(customerId)) { "Unknown customer $customerId" }
        return CommercialTenant("tenant-${UUID.randomUUID()}", customerId, environment, TenantStatus.ACTIVE, Clock.System.now())
            .also(repository::insertTenant)
    }

    /**
     * Fails with TenantScopeException for an unknown tenant and for any status other than ACTIVE,
     * so callers never get a context for it.
     */
    fun tenantContext(tenantId: String): TenantContext {
        val tenant = repository.loadTenant(tenantId) ?: throw TenantScopeException("No tenant $tenantId")
        if (tenant.status != TenantStatus.ACTIVE) throw TenantScopeException("Tenant $tenantId is ${tenant.status}")
        return TenantContext(tenant.tenantId, tenant.customerId, tenant.environment)
    }

    fun advanceProvisioning(
        ctx: TenantContext,
        reality: String,
        to: CommercialProvisioningState,
        reason: String,
        occurredBy: String,
        guard: ProvisioningGuard? = null,
    ): ProvisioningTransitionRecord {
        // A refusal is audited after the transaction, whose rollback would undo a record written inside it.
        var denied: String? = null
        // The current state is read inside the same transaction that inserts the new record, so
        // the legality check and the write see the same history.
        try {
            return repository.transaction {
                val from = currentProvisioningState(ctx.tenantId, reality)
                // A reality with no history can only start at CUSTOMER_CREATED. OFFBOARDED has no
                // entry in TRANSITIONS, so orEmpty makes it terminal.
                val allowed = if (from == null) setOf(CUSTOMER_CREATED) else TRANSITIONS[from].orEmpty()
                if (to !in allowed) throw IllegalProvisioningTransition("$reality: $from -> $to is not allowed")
                // The guard is asked only about legal moves, so an illegal move is never audited
                // as a denial.
                guard?.deny(ctx, from, to)?.let { denial ->
                    denied = "PROVISIONING_DENIED:$from->$to:$denial"
                    throw ProvisioningGuardException("$reality: $from -> $to denied: $denial")
                }
                val id = "transition-${UUID.randomUUID()}"
                ProvisioningTransitionRecord(id, ctx.tenantId, reality, from, to, reason, occurredBy, Clock.System.now(), "trace-$id").also {
                    repository.insertProvisioningTransition(it)
                    repository.appendCommercialAudit(ctx.tenantId, "provisioning", reality, "PROVISIONING_ADVANCED:$from->$to")
                }
            }
        } finally {
            // Only a guard refusal sets denied. An illegal transition or any other failure writes
            // no audit entry here.
            denied?.let { repository.appendCommercialAudit(ctx.tenantId, "provisioning", reality, it) }
        }
    }

    /**
     * The latest accepted record is the current state. Null when the reality has no history yet.
     */
    fun currentProvisioningState(tenantId: String, reality: String): CommercialProvisioningState? =
        repository.loadProvisioningHistory(tenantId, reality).lastOrNull()?.toState

    /** Turns the customer into a design partner; a baseline and at least one explicit objective are required. */
    fun activateDesignPartner(
        ctx: TenantContext,
        technicalProcess: String,
        currentCost: String,
        manualWorkload: String,
        approvedDataSources: List<String>,
        objectives: List<String>,
    ): DesignPartnerProfile {
        require(technicalProcess.isNotBlank() && currentCost.isNotBlank() && manualWorkload.isNotBlank()) {
            "A design partner needs a baseline: process, current cost and manual workload"
        }
        // A list that holds only blank strings is refused just like an empty one.
        require(objectives.any { it.isNotBlank() }) { "A design partner needs an explicit objective" }
        val id = "dp-${UUID.randomUUID()}"
        val profile = DesignPartnerProfile(
            profileId = id, tenantId = ctx.tenantId, technicalProcess = technicalProcess, currentCost = currentCost,
            manualWorkload = manualWorkload, approvedDataSources = approvedDataSources, objectives = objectives,
            createdAt = Clock.System.now(), traceId = "trace-$id",
        )
        // The profile, the customer status and the audit entry commit together or not at all.
        repository.transaction {
            repository.insertDesignPartnerProfile(profile)
            repository.updateCustomerStatus(ctx.customerId, CustomerStatus.DESIGN_PARTNER)
            repository.appendCommercialAudit(ctx.tenantId, "design-partner", id, "DESIGN_PARTNER_ACTIVATED:${ctx.customerId}")
        }
        return profile
    }

    /**
     * False for a customer that no longer loads.
     */
    fun isDesignPartner(ctx: TenantContext): Boolean = repository.loadCustomer(ctx.customerId)?.status == CustomerStatus.DESIGN_PARTNER

    private companion object {
        /** The onboarding path, in order; each state may move to the next one. */
        val ONBOARDING = listOf(
            CUSTOMER_CREATED, TENANT_CREATED, COMPANY_REALITY_CREATED, EXECUTIVE_SELECTED, COMMERCIAL_TERMS_ACCEPTED,
            PAYMENT_PENDING, PAYMENT_VERIFIED, ENTITLEMENT_ISSUED, EXECUTIVE_INSTANCE_PROVISIONED, MANDATE_DEFINED,
            AUTONOMY_DEFINED, REQUIRED_INTEGRATIONS_READY, ACTIVATED, OPERATING,
        )

        /**
         * Legal moves: forward along onboarding, cancellation before activation, the operating
         * review and renewal loop, and offboarding as the only way out of CANCELLED. OFFBOARDED is
         * terminal.
         */
        val TRANSITIONS: Map<CommercialProvisioningState, Set<CommercialProvisioningState>> = buildMap {
            // beforeActivation runs from CUSTOMER_CREATED to REQUIRED_INTEGRATIONS_READY. The step
            // ACTIVATED -> OPERATING therefore has no cancel option.
            val beforeActivation = ONBOARDING.takeWhile { it != ACTIVATED }
            // Each adjacent pair becomes an entry. For example, PAYMENT_PENDING maps to
            // {PAYMENT_VERIFIED, CANCELLED} and ACTIVATED maps to {OPERATING}. OPERATING is last
            // in the list, so it gets no entry from this pass.
            ONBOARDING.zipWithNext().forEach { (from, to) -> put(from, if (from in beforeActivation) setOf(to, CANCELLED) else setOf(to)) }
            put(OPERATING, setOf(REVIEW, OFFBOARDING))
            put(REVIEW, setOf(OPERATING, RENEWAL_PENDING, OFFBOARDING))
            // Cancelling at renewal leads through CANCELLED into offboarding.
            put(RENEWAL_PENDING, setOf(RENEWED, CANCELLED))
            put(RENEWED, setOf(OPERATING, REVIEW))
            put(CANCELLED, setOf(OFFBOARDING))
            put(OFFBOARDING, setOf(OFFBOARDED))
        }
    }
}
