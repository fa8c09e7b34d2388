package app.host.commercial

import app.host.backup.sha256
import app.host.persistence.Database
import java.io.File
import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A commercial snapshot: the file, its SHA-256, the tenants it holds and the row count of each commercial table. */
@Serializable
data class CommercialBackupManifest(
    val backupId: String,
    val backupFile: String,
    val sha256: String,
    val createdAt: Instant,
    val tenantIds: List<String>,
    val tableCounts: Map<String, Int>,
)

/** The result of restoring a snapshot into a replica: every check by name, and the tenants found there. */
@Serializable
data class CommercialReplicaVerification(
    val replicaFile: String,
    val passed: Boolean,
    val checks: Map<String, Boolean>,
    val tenantsRestored: List<String>,
)

/**
 * Backup drills for the commercial state (customers, tenants, records, mandates, the audit trail
 * and the proof registry). A snapshot is a consistent `VACUUM INTO` copy taken through the live
 * connection; a restore goes only into a separate replica, never over the live database, and
 * refuses a snapshot whose bytes no longer match the manifest's hash. The replica passes when it
 * is intact, holds the same tenants and row counts as the manifest, and every audit event still
 * matches its recorded content hash.
 */
class CommercialBackupService(private val db: Database) {
    fun backup(dir: File): CommercialBackupManifest {
        dir.mkdirs()
        val createdAt = Clock.System.now()
        // The first 14 digits of the ISO timestamp run from year through seconds. The 8 random
        // UUID characters keep two backups taken in the same second apart.
        val backupId = "commercial-backup-" + createdAt.toString().filter(Char::isDigit).take(14) + "-" + UUID.randomUUID().toString().take(8)
        val file = File(dir, "$backupId.sqlite")
        // VACUUM INTO writes a consistent copy while the live database stays in use; the target
        // path is bound as a parameter.
        db.withConnection { c -> c.prepareStatement("VACUUM INTO ?").use { it.setString(1, file.path); it.execute() } }
        // Tenants and counts are read from the snapshot file, not the live database, so the
        // manifest describes exactly what was copied even while writes continue.
        val (tenants, counts) = sqlite(file) { c -> tenantIds(c) to tableCounts(c) }
        return CommercialBackupManifest(backupId, file.path, sha256(file), createdAt, tenants, counts)
    }

    fun restoreToReplica(manifest: CommercialBackupManifest, dir: File): CommercialReplicaVerification {
        val source = File(manifest.backupFile)
        require(source.isFile) { "Backup file ${manifest.backupFile} is missing" }
        // The hash is checked before anything is copied, so a snapshot altered since its manifest
        // never reaches a replica.
        require(sha256(source) == manifest.sha256) { "Backup ${manifest.backupId} does not match its manifest hash" }
        dir.mkdirs()
        val replica = File(dir, "${manifest.backupId}-replica.sqlite")
        // overwrite lets the drill be rerun for the same manifest; the source snapshot is only
        // read.
        source.copyTo(replica, overwrite = true)
        return sqlite(replica) { c ->
            val tenants = tenantIds(c)
            // Every check runs even when an earlier one fails, and the map keeps this order in the
            // report.
            val checks = linkedMapOf(
                "integrity" to c.createStatement().use { s -> s.executeQuery("PRAGMA integrity_check").use { it.next() && it.getString(1) == "ok" } },
                "tenants" to (tenants == manifest.tenantIds),
                "table-counts" to (tableCounts(c) == manifest.tableCounts),
                "audit-hashes" to auditHashesHold(c),
            )
            CommercialReplicaVerification(replica.path, checks.values.all { it }, checks, tenants)
        }
    }

    private fun tenantIds(c: Connection): List<String> =
        c.createStatement().use { s ->
            s.executeQuery("SELECT tenant_id FROM commercial_tenant ORDER BY created_at, tenant_id").use { rows ->
                buildList { while (rows.next()) add(rows.getString(1)) }
            }
        }

    /** Row counts of the commercial tables present (a table an older schema lacks is left out). */
    private fun tableCounts(c: Connection): Map<String, Int> {
        val present = c.createStatement().use { s ->
            s.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'").use { rows -> buildSet { while (rows.next()) add(rows.getString(1)) } }
        }
        // Table names come only from the fixed list below. A table missing here is absent from the
        // map, so counts match only if the manifest lacks it too.
        return COMMERCIAL_TABLES.filter { it in present }.associateWith { table ->
            c.createStatement().use { s -> s.executeQuery("SELECT COUNT(*) FROM $table").use { it.next(); it.getInt(1) } }
        }
    }

    /** Recomputes each audit event's hash the way the repository wrote it; one altered event fails the check. */
    private fun auditHashesHold(c: Connection): Boolean =
        c.createStatement().use { s ->
            s.executeQuery("SELECT tenant_id, entity_kind, entity_id, event, occurred_at, content_hash FROM commercial_audit_event").use { rows ->
                var ok = true
                while (rows.next()) {
                    // The fields are joined with "|" in this exact order; a null column reads as
                    // the text "null".
                    val content = "${rows.getString(1)}|${rows.getString(2)}|${rows.getString(3)}|${rows.getString(4)}|${rows.getString(5)}"
                    // Scanning continues past a mismatch; an empty audit table passes.
                    if (hex(MessageDigest.getInstance("SHA-256").digest(content.toByteArray())) != rows.getString(6)) ok = false
                }
                ok
            }
        }

    /**
     * The connection is closed when block returns or throws.
     */
    private fun <T> sqlite(file: File, block: (Connection) -> T): T = DriverManager.getConnection("jdbc:sqlite:${file.path}").use(block)

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private companion object {
        val COMMERCIAL_TABLES = listOf(
            "commercial_customer", "commercial_tenant", "commercial_record", "customer_mandate",
            "commercial_audit_event", "commercial_proof_gate", "commercial_proof_event",
        )
    }
}
