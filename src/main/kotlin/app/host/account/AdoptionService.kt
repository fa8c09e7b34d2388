package app.host.account

import app.host.backup.BackupService
import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import java.sql.Connection

/**
 * A guest host's local tenant bound to the customer account that adopted it: the account and its
 * cloud tenant, from [mappedAt] (ISO-8601) on.
 */
data class LocalTenantMap(
    val localTenantId: String,
    val accountId: String,
    val cloudTenantId: String,
    val mappedAt: String,
)

/** What an adoption did. */
sealed interface AdoptionResult {
    /** The local tenant is now the account's; [backupId] is the snapshot taken just before. */
    data class Adopted(val mapping: LocalTenantMap, val backupId: String) : AdoptionResult

    /** The same account already adopted it with the same cloud tenant; nothing changed. */
    data class AlreadyAdopted(val mapping: LocalTenantMap) : AdoptionResult

    /** Another account (or cloud tenant) holds it; the stored mapping stays as it is. */
    data class Conflict(val existing: LocalTenantMap) : AdoptionResult
}

/**
 * Binds a guest host's local tenant to the account that signs in on it, once: a backup is taken
 * first, the mapping is written in one transaction, and the guest's own conversations, agents and
 * memory are left exactly where they are (nothing is reassigned). Signing out keeps the mapping,
 * so the local tenant cannot later be claimed by another account.
 */
class AdoptionService(
    private val database: Database,
    private val backupService: BackupService,
    private val now: () -> String,
    private val afterInsertForTesting: ((Connection) -> Unit)? = null,
) {
    /**
     * The lookup runs before the backup so that a local tenant that is already mapped returns at
     * once, without taking a backup.
     */
    fun adopt(localTenantId: String, accountId: String, cloudTenantId: String): AdoptionResult {
        mappingFor(localTenantId)?.let { return settled(it, accountId, cloudTenantId) }
        // The backup is taken outside the transaction. If the re-check below then finds a mapping,
        // this backup is made but its id is not returned.
        val backupId = backupService.createBackup().backupId
        return database.transaction { c ->
            mappingFor(localTenantId)?.let { return@transaction settled(it, accountId, cloudTenantId) }
            val mapping = LocalTenantMap(localTenantId, accountId, cloudTenantId, now())
            c.update(
                "INSERT INTO local_tenant_map(local_tenant_id, account_id, cloud_tenant_id, mapped_at) VALUES (?,?,?,?)",
                mapping.localTenantId, mapping.accountId, mapping.cloudTenantId, mapping.mappedAt,
            )
            // The hook runs on the same connection inside the transaction, after the insert and
            // before the result is built.
            afterInsertForTesting?.invoke(c)
            AdoptionResult.Adopted(mapping, backupId)
        }
    }

    fun mappingFor(localTenantId: String): LocalTenantMap? = database.withConnection { c ->
        c.query("SELECT * FROM local_tenant_map WHERE local_tenant_id = ?", localTenantId) { row ->
            LocalTenantMap(row.getString("local_tenant_id"), row.getString("account_id"), row.getString("cloud_tenant_id"), row.getString("mapped_at"))
        }.firstOrNull()
    }

    /**
     * Called on sign-out. The adoption stays recorded (the local tenant remains that account's and
     * no other account may claim it), and the local content stays where it is.
     */
    fun unadoptOnSignOut() = Unit

    /**
     * Both the account and the cloud tenant must match. The same account arriving with a different
     * cloud tenant is a Conflict, and the stored row is kept.
     */
    private fun settled(existing: LocalTenantMap, accountId: String, cloudTenantId: String): AdoptionResult =
        if (existing.accountId == accountId && existing.cloudTenantId == cloudTenantId) {
            AdoptionResult.AlreadyAdopted(existing)
        } else {
            AdoptionResult.Conflict(existing)
        }
}
