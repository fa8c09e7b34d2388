package app.host.persistence

import app.shared.domain.CommercialCustomer
import app.shared.domain.CommercialTenant
import app.shared.domain.CustomerStatus
import app.shared.domain.TenantStatus
import java.sql.ResultSet
import kotlinx.datetime.Instant

/** Customers, tenants and the tenant-scoped commercial records of each tenant. */
class CommercialRepository(private val database: Database) {
    fun <T> transaction(block: () -> T): T = database.transaction { block() }

    fun insertCustomer(customer: CommercialCustomer) {
        database.withConnection { c ->
            c.update(
                "INSERT INTO commercial_customer(customer_id, legal_name, status, created_at) VALUES (?,?,?,?)",
                customer.customerId, customer.legalName, customer.status.name, customer.createdAt.toString(),
            )
        }
    }

    fun loadCustomer(customerId: String): CommercialCustomer? = database.withConnection { c ->
        c.query("SELECT * FROM commercial_customer WHERE customer_id = ?", customerId) { r ->
            CommercialCustomer(
                r.getString("customer_id"), r.getString("legal_name"),
                CustomerStatus.valueOf(r.getString("status")), Instant.parse(r.getString("created_at")),
            )
        }.singleOrNull()
    }

    fun updateCustomerStatus(customerId: String, status: CustomerStatus) {
        database.withConnection { c ->
            c.update("UPDATE commercial_customer SET status = ? WHERE customer_id = ?", status.name, customerId)
        }
    }

    fun insertTenant(tenant: CommercialTenant) {
        database.withConnection { c ->
            c.update(
                "INSERT INTO commercial_tenant(tenant_id, customer_id, environment, status, created_at) VALUES (?,?,?,?,?)",
                tenant.tenantId, tenant.customerId, tenant.environment, tenant.status.name, tenant.createdAt.toString(),
            )
        }
    }

    fun loadTenant(tenantId: String): CommercialTenant? = database.withConnection { c ->
        c.query("SELECT * FROM commercial_tenant WHERE tenant_id = ?", tenantId, map = ::readTenant).singleOrNull()
    }

    fun updateTenantStatus(tenantId: String, status: TenantStatus) {
        database.withConnection { c ->
            c.update("UPDATE commercial_tenant SET status = ? WHERE tenant_id = ?", status.name, tenantId)
        }
    }

    private fun readTenant(r: ResultSet) = CommercialTenant(
        r.getString("tenant_id"), r.getString("customer_id"), r.getString("environment"),
        TenantStatus.valueOf(r.getString("status")), Instant.parse(r.getString("created_at")),
    )
}
