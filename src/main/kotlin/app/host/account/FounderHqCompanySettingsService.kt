package app.host.account

import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.host.persistence.query
import app.host.persistence.update
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType

/** The Founder HQ company as its staff see and edit it; [version] guards concurrent edits. */
data class FounderHqCompanySettings(
    val tenantId: String,
    val legalName: String?,
    val displayName: String,
    val version: Long,
)

/** Why a Founder HQ settings call was refused, with the HTTP [status] and [code] routes answer. */
sealed class FounderHqCompanySettingsException(val status: Int, val code: String, message: String) : RuntimeException(message) {
    class NotFound : FounderHqCompanySettingsException(404, "NOT_FOUND", "The Founder HQ tenant is not provisioned")
    class VersionConflict : FounderHqCompanySettingsException(409, "CONFLICT", "The settings changed since they were read")
    class Invalid(message: String) : FounderHqCompanySettingsException(400, "INVALID_REQUEST", message)
}

/**
 * The Founder HQ tenant's company settings. The display name lives on the tenant itself, the
 * legal name and the version beside it; a change, its version step and its audit record are one
 * transaction, so a change that cannot be audited does not happen. The security audit log is
 * opened when the service is built and must still be in place for every change.
 */
class FounderHqCompanySettingsService(
    private val memberships: TenantMembershipRepository,
    private val audit: SecurityAuditService,
) {
    /**
     * The service uses the memberships' own database, so the tenant rename and the settings row
     * are written through one database.
     */
    private val database: Database = requireNotNull(memberships.database) { "Founder HQ settings need the host database" }

    init {
        // Opens the audit log now, so a change later extends this log and never starts a new one.
        audit.listForTenant(FOUNDER_TENANT_ID, 1)
    }

    fun load(): FounderHqCompanySettings = database.transaction { current() }

    /** Renames the company when [expectedVersion] is still current; [userId] is audited as the actor. */
    fun updateDisplayName(expectedVersion: Long, displayName: String, userId: String): FounderHqCompanySettings {
        // The name is trimmed before its length is checked, so "  Acme  " is kept as the 4
        // characters "Acme".
        val name = displayName.trim()
        if (name.isEmpty() || name.length > MAX_NAME_LENGTH) {
            throw FounderHqCompanySettingsException.Invalid("The display name must have 1 to $MAX_NAME_LENGTH characters")
        }
        return database.transaction { c ->
            // The audit log opened at start must still be there: a change is never recorded in a
            // log that was silently started afresh.
            c.query("SELECT COUNT(*) FROM security_audit_event") { it.getLong(1) }
            val current = current()
            // Optimistic concurrency: an edit based on an older read is refused with 409.
            if (current.version != expectedVersion) throw FounderHqCompanySettingsException.VersionConflict()
            val tenant = requireNotNull(memberships.findTenant(FOUNDER_TENANT_ID))
            memberships.upsertTenant(tenant.copy(name = name))
            val next = current.version + 1
            // The update matches only the version just read. Zero rows means no settings row
            // exists yet (read as version 1), so the row is inserted with version 2 and a null
            // legal name.
            if (c.update("UPDATE founder_hq_company_settings SET version = ? WHERE tenant_id = ? AND version = ?", next, FOUNDER_TENANT_ID, current.version) == 0) {
                c.update("INSERT INTO founder_hq_company_settings(tenant_id, legal_name, version) VALUES (?,?,?)", FOUNDER_TENANT_ID, current.legalName, next)
            }
            audit.record(
                SecurityAuditType.ACTION_EXECUTION, FOUNDER_TENANT_ID, userId = userId,
                actionType = "FOUNDER_HQ_COMPANY_SETTINGS_DISPLAY_NAME_UPDATED", target = FOUNDER_TENANT_ID,
                result = AuditResult.SUCCESS, detail = "version $next",
            )
            // The result is built from the values written, without reading them back.
            current.copy(displayName = name, version = next)
        }
    }

    private fun current(): FounderHqCompanySettings {
        val tenant = memberships.findTenant(FOUNDER_TENANT_ID) ?: throw FounderHqCompanySettingsException.NotFound()
        val stored = database.withConnection { c ->
            c.query("SELECT legal_name, version FROM founder_hq_company_settings WHERE tenant_id = ?", FOUNDER_TENANT_ID) { row ->
                row.getString("legal_name") to row.getLong("version")
            }.firstOrNull()
        }
        // With no settings row, there is no legal name and the version reads as 1.
        return FounderHqCompanySettings(FOUNDER_TENANT_ID, stored?.first, tenant.name, stored?.second ?: 1L)
    }

    companion object {
        /** The host's own tenant: the company that runs Founder HQ. */
        const val FOUNDER_TENANT_ID = "colter-hq"
        /**
         * The limit applies after trimming.
         */
        private const val MAX_NAME_LENGTH = 200
    }
}
