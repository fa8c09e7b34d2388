package app.host.commercial

import app.host.persistence.CommercialRepository
import app.shared.domain.CommercialCustomer
import app.shared.domain.CommercialTenant
import app.shared.domain.CustomerStatus
import app.shared.domain.TenantContext
import app.shared.domain.TenantStatus
import java.util.UUID
import kotlinx.datetime.Clock

/** A tenant id that binds no ACTIVE tenant: commercial work fails closed instead of guessing a scope. */
class TenantScopeException(message: String) : RuntimeException(message)

/**
 * Customers, their tenants, and the tenant context every other commercial service runs in. The
 * context is always read back from the store, so an offboarded or unknown tenant gets no scope.
 */
class CommercialCustomerService(private val repository: CommercialRepository) {
    fun createCustomer(legalName: String): CommercialCustomer {
        require(legalName.isNotBlank()) { "legalName must not be blank" }
        return CommercialCustomer("cust-${UUID.randomUUID()}", legalName, CustomerStatus.ACTIVE, Clock.System.now())
            .also(repository::insertCustomer)
    }

    fun createTenant(customerId: String, environment: String): CommercialTenant {
        require(environment.isNotBlank()) { "environment must not be blank" }
        requireNotNull(repository.loadCustomer(customerId)) { "Unknown customer $customerId" }
        return CommercialTenant("tenant-${UUID.randomUUID()}", customerId, environment, TenantStatus.ACTIVE, Clock.System.now())
            .also(repository::insertTenant)
    }

    fun tenantContext(tenantId: String): TenantContext {
        val tenant = repository.loadTenant(tenantId) ?: throw TenantScopeException("No tenant $tenantId")
        if (tenant.status != TenantStatus.ACTIVE) throw TenantScopeException("Tenant $tenantId is ${tenant.status}")
        return TenantContext(tenant.tenantId, tenant.customerId, tenant.environment)
    }
}
