package app.host.persistence

import app.shared.domain.EvidenceItem
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveObjective
import app.shared.domain.ExecutiveStatus
import app.shared.domain.ObjectiveStatus
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.datetime.Instant

/**
 * Executive runtime rows, the evidence ledger and the audit trail. Evidence and audit are
 * append-only: this class deliberately offers no way to change or remove them.
 */
class ExecutiveRepository(private val database: Database) {

    fun upsertInstance(instance: ExecutiveInstance) = database.transaction { connection ->
        connection.update("DELETE FROM executive_instance WHERE id = ?", instance.id)
        connection.update(
            "INSERT INTO executive_instance(id, manifest_version, status, created_at, updated_at) VALUES (?,?,?,?,?)",
            instance.id, instance.manifestVersion, instance.status.name,
            instance.createdAt.toString(), instance.updatedAt.toString(),
        )
        Unit
    }

    fun loadInstance(id: String): ExecutiveInstance? = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_instance WHERE id = ?", id) { readInstance(it) }.firstOrNull()
    }

    fun loadAllInstances(): List<ExecutiveInstance> = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_instance ORDER BY created_at, id") { readInstance(it) }
    }

    fun appendEvidence(item: EvidenceItem) = database.withConnection { connection ->
        connection.update(
            """INSERT INTO executive_evidence(id, executive_id, ticket_id, mission_id, kind, summary, obsidian_path,
               revision, content_hash, created_by_runtime_session, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)""",
            item.id, item.executiveId, item.ticketId, item.missionId, item.kind.name, item.summary, item.obsidianPath,
            item.revision, item.contentHash, item.createdByRuntimeSession, item.createdAt.toString(),
        )
        Unit
    }

    fun loadEvidence(executiveId: String): List<EvidenceItem> = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_evidence WHERE executive_id = ? ORDER BY seq", executiveId) {
            EvidenceItem(
                id = it.getString("id"),
                executiveId = it.getString("executive_id"),
                ticketId = it.getString("ticket_id"),
                missionId = it.getString("mission_id"),
                kind = EvidenceKind.valueOf(it.getString("kind")),
                summary = it.getString("summary"),
                obsidianPath = it.getString("obsidian_path"),
                revision = it.getInt("revision"),
                contentHash = it.getString("content_hash"),
                createdByRuntimeSession = it.getString("created_by_runtime_session"),
                createdAt = Instant.parse(it.getString("created_at")),
            )
        }
    }

    fun appendAuditEvent(event: ExecutiveAuditEvent) = database.withConnection { connection ->
        connection.update(
            "INSERT INTO executive_audit_event(id, executive_id, event_type, detail, created_at) VALUES (?,?,?,?,?)",
            event.id, event.executiveId, event.eventType, event.detail, event.createdAt.toString(),
        )
        Unit
    }

    /** The executive's audit trail in the order it was written. */
    fun loadAuditEvents(executiveId: String): List<ExecutiveAuditEvent> = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_audit_event WHERE executive_id = ? ORDER BY seq", executiveId) {
            ExecutiveAuditEvent(
                id = it.getString("id"),
                executiveId = it.getString("executive_id"),
                eventType = it.getString("event_type"),
                detail = it.getString("detail"),
                createdAt = Instant.parse(it.getString("created_at")),
            )
        }
    }

    fun upsertObjective(objective: ExecutiveObjective) = database.transaction { connection ->
        connection.update("DELETE FROM executive_objective WHERE id = ?", objective.id)
        connection.update(
            """INSERT INTO executive_objective(id, executive_id, title, description, measurable_progress, status, created_at,
               updated_at) VALUES (?,?,?,?,?,?,?,?)""",
            objective.id, objective.executiveId, objective.title, objective.description,
            Json.encodeToString(STRINGS, objective.measurableProgress), objective.status.name,
            objective.createdAt.toString(), objective.updatedAt.toString(),
        )
        Unit
    }

    fun loadObjectives(executiveId: String): List<ExecutiveObjective> = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_objective WHERE executive_id = ? ORDER BY created_at, id", executiveId) {
            ExecutiveObjective(
                id = it.getString("id"),
                executiveId = it.getString("executive_id"),
                title = it.getString("title"),
                description = it.getString("description"),
                measurableProgress = Json.decodeFromString(STRINGS, it.getString("measurable_progress")),
                status = ObjectiveStatus.valueOf(it.getString("status")),
                createdAt = Instant.parse(it.getString("created_at")),
                updatedAt = Instant.parse(it.getString("updated_at")),
            )
        }
    }

    private fun readInstance(rows: java.sql.ResultSet) = ExecutiveInstance(
        id = rows.getString("id"),
        manifestVersion = rows.getInt("manifest_version"),
        status = ExecutiveStatus.valueOf(rows.getString("status")),
        createdAt = Instant.parse(rows.getString("created_at")),
        updatedAt = Instant.parse(rows.getString("updated_at")),
    )

    private companion object {
        val STRINGS = ListSerializer(String.serializer())
    }
}

val executiveSchema = SchemaGroup(
    "executive",
    listOf(
        """CREATE TABLE IF NOT EXISTS executive_instance (
            id VARCHAR(200) PRIMARY KEY,
            manifest_version INTEGER NOT NULL,
            status VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS executive_evidence (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            id VARCHAR(200) NOT NULL UNIQUE,
            executive_id VARCHAR(200) NOT NULL,
            ticket_id VARCHAR(200) NOT NULL,
            mission_id VARCHAR(200),
            kind VARCHAR(64) NOT NULL,
            summary TEXT NOT NULL,
            obsidian_path TEXT NOT NULL,
            revision INTEGER NOT NULL,
            content_hash VARCHAR(64) NOT NULL,
            created_by_runtime_session TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS executive_objective (
            id VARCHAR(200) PRIMARY KEY,
            executive_id VARCHAR(200) NOT NULL,
            title TEXT NOT NULL,
            description TEXT NOT NULL,
            measurable_progress TEXT NOT NULL,
            status VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS executive_audit_event (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            id VARCHAR(200) NOT NULL UNIQUE,
            executive_id VARCHAR(200) NOT NULL,
            event_type VARCHAR(64) NOT NULL,
            detail TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
    ),
)
