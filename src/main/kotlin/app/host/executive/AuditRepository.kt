package app.host.executive

import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import app.host.persistence.query
import java.sql.Connection
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Audit entries of a tenant's registered sources (a CALDER ledger row, for instance), kept in the
 * commercial audit log: the entry is the event, hashed as every commercial audit event is, under
 * its action as the entity kind and its source reference as the entity id
 * ([CommercialRepository.appendCommercialAudit]).
 */
class AuditRepository(private val database: Database) {
    /** The repository on one open [connection] (a caller's own transaction, for instance). */
    constructor(connection: Connection) : this(Database(connection))

    /**
     * This writes into the same database as the caller, so audit entries join the commercial log
     * and its hashing instead of a separate table.
     */
    private val commercial = CommercialRepository(database)

    /** One audit entry; [details] are what the entry records of its subject, [before] what it replaced. */
    @Serializable
    data class Entry(
        val tenantId: String,
        val occurredAt: Instant,
        val action: String,
        val actor: String,
        val result: String,
        val summary: String,
        val executiveId: String? = null,
        val workItemId: String? = null,
        val sourceRef: String? = null,
        val correlationId: String? = null,
        val before: Map<String, String?> = emptyMap(),
        val details: Map<String, String?> = emptyMap(),
    )

    fun append(
        tenantId: String,
        occurredAt: Instant,
        action: String,
        actor: String,
        result: String,
        summary: String,
        executiveId: String?,
        workItemId: String?,
        sourceRef: String?,
        correlationId: String?,
        before: Map<String, String?>,
        details: Map<String, String?>,
    ): Entry {
        val entry = Entry(tenantId, occurredAt, action, actor, result, summary, executiveId, workItemId, sourceRef, correlationId, before, details)
        val event = json.encodeToString(Entry.serializer(), entry)
        // The entity kind is the prefix plus the action, for example "audit:approve". A null
        // sourceRef is stored as an empty entity id, so every entry without a source shares that
        // id.
        commercial.appendCommercialAudit(tenantId, "$ENTITY_PREFIX$action", sourceRef.orEmpty(), event, occurredAt.toString(), action)
        return entry
    }

    /** The tenant's entries in the order they were appended. */
    fun entries(tenantId: String): List<Entry> = database.withConnection { c ->
        c.query(
            "SELECT event FROM commercial_audit_event WHERE tenant_id = ? AND entity_kind LIKE ? ORDER BY seq",
            tenantId, "$ENTITY_PREFIX%",
        ) { json.decodeFromString(Entry.serializer(), it.getString("event")) }
    }

    /**
     * The prefix is what entries() matches with LIKE. Changing it hides every entry written under
     * the old one.
     */
    private companion object {
        /** Marks the entries of this repository among the commercial audit events. */
        const val ENTITY_PREFIX = "audit:"
        /**
         * encodeDefaults writes null and empty fields too, so the stored event always names every
         * field of the entry.
         */
        val json = Json { encodeDefaults = true }
    }
}
