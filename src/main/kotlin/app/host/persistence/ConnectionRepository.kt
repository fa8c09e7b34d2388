package app.host.persistence

/** A tenant's connection to an outside module (a CRM, a task board, ...); secrets stay in the stores. */
data class ConnectionRecord(val connectionId: String, val tenantId: String, val moduleKey: String, val status: String)

/** The tenants' module connections. */
class ConnectionRepository(private val database: Database) {
    /**
     * Ordered by connection_id, so every call returns the same order. A tenant without connections
     * gets an empty list.
     */
    fun listForTenant(tenantId: String): List<ConnectionRecord> = database.withConnection { connection ->
        connection.query("SELECT * FROM module_connection WHERE tenant_id = ? ORDER BY connection_id", tenantId) {
            ConnectionRecord(it.getString("connection_id"), it.getString("tenant_id"), it.getString("module_key"), it.getString("status"))
        }
    }
}
