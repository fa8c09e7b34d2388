package app.host.persistence

import app.shared.domain.CompanyObjective
import app.shared.domain.ExecutiveAssignment
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The company coordination records, one table per kind (objectives, assignments, dependencies,
 * handoffs, approvals, conflicts, escalations, decisions, cycles and their contributions,
 * priorities, risks, metrics, operating states, collaboration plans) plus the coordination event log. Each row keeps
 * its record as JSON beside the columns it is looked up by; an idempotency key is unique per table,
 * so a retried request finds the record it already stored.
 */
class CompanyCoordinationRepository(private val database: Database) {
    /**
     * Unknown keys are skipped on read, so a stored body with a field the current class lacks
     * still loads. Defaults are written out, so every body holds every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Stores [record] under [id] (below [parentId], if any) unless a row with the same [idempotencyKey]
     * or the same [id] exists; answers the stored record either way. [table] is one of this class's fixed table names, never caller text.
     */
    fun <T> insertOnce(table: String, id: String, parentId: String?, idempotencyKey: String, record: T, serializer: KSerializer<T>): T =
        database.transaction { connection ->
            require(table in TABLES) { "Unknown coordination table $table" }
            // The table name is interpolated into the SQL, which is why the require above limits
            // it to TABLES. Matching on either the key or the id makes a retried request, or a
            // second insert of the same id, answer the first stored record; the [record] passed
            // this time is then discarded.
            connection.query("SELECT body FROM $table WHERE idempotency_key = ? OR id = ?", idempotencyKey, id) {
                json.decodeFromString(serializer, it.getString(1))
            }.firstOrNull() ?: record.also {
                // Runs in the same transaction as the lookup above, so the check and the insert
                // commit together.
                connection.update(
                    "INSERT INTO $table(id, parent_id, idempotency_key, body, created_at) VALUES (?,?,?,?,?)",
                    id, parentId, idempotencyKey, json.encodeToString(serializer, it), Clock.System.now().toString(),
                )
            }
        }

    /** Rewrites the stored body of [id] (a status change of a record already stored). */
    fun <T> replace(table: String, id: String, record: T, serializer: KSerializer<T>) = database.withConnection { connection ->
        require(table in TABLES) { "Unknown coordination table $table" }
        // The count of changed rows is not looked at: an unknown id changes nothing and still
        // returns normally.
        connection.update("UPDATE $table SET body = ? WHERE id = ?", json.encodeToString(serializer, record), id)
        Unit
    }

    fun <T> load(table: String, id: String, serializer: KSerializer<T>): T? = database.withConnection { connection ->
        require(table in TABLES) { "Unknown coordination table $table" }
        connection.query("SELECT body FROM $table WHERE id = ?", id) { json.decodeFromString(serializer, it.getString(1)) }.firstOrNull()
    }

    /**
     * Every record of [table], oldest first; with [parentId], only those under it (the objective
     * of an assignment, the cycle of a contribution).
     */
    fun <T> list(table: String, serializer: KSerializer<T>, parentId: String? = null): List<T> = database.withConnection { connection ->
        require(table in TABLES) { "Unknown coordination table $table" }
        if (parentId == null) {
            // seq is the autoincrement key, so ordering by it gives insertion order.
            connection.query("SELECT body FROM $table ORDER BY seq") { json.decodeFromString(serializer, it.getString(1)) }
        } else {
            connection.query("SELECT body FROM $table WHERE parent_id = ? ORDER BY seq", parentId) { json.decodeFromString(serializer, it.getString(1)) }
        }
    }

    fun count(table: String): Int = database.withConnection { connection ->
        require(table in TABLES) { "Unknown coordination table $table" }
        // COUNT(*) always yields exactly one row, so first() cannot fail here.
        connection.query("SELECT COUNT(*) FROM $table") { it.getInt(1) }.first()
    }

    /** Appends one line to the coordination event log. */
    fun appendEvent(eventType: String, subjectId: String, detail: String) = database.withConnection { connection ->
        connection.update(
            "INSERT INTO coordination_event(event_type, subject_id, detail, created_at) VALUES (?,?,?,?)",
            eventType, subjectId, detail, Clock.System.now().toString(),
        )
        Unit
    }

    fun eventCount(): Int = database.withConnection { connection ->
        connection.query("SELECT COUNT(*) FROM coordination_event") { it.getInt(1) }.first()
    }

    // --- executive (COLTER operating service) ---
    /** The company objective [objectiveId], as COLTER's intake and its proofs read it back. */
    fun loadObjective(objectiveId: String): CompanyObjective? = load(OBJECTIVE, objectiveId, CompanyObjective.serializer())

    fun listObjectives(): List<CompanyObjective> = list(OBJECTIVE, CompanyObjective.serializer())

    fun objectiveCount(): Int = count(OBJECTIVE)

    fun listAssignmentsForObjective(objectiveId: String): List<ExecutiveAssignment> =
        list(ASSIGNMENT, ExecutiveAssignment.serializer(), objectiveId)

    companion object {
        const val OBJECTIVE = "company_objective"
        const val ASSIGNMENT = "executive_assignment"
        const val DEPENDENCY = "executive_dependency"
        const val HANDOFF = "executive_handoff"
        const val APPROVAL = "executive_approval"
        const val CONFLICT = "executive_conflict"
        const val ESCALATION = "executive_escalation"
        const val DECISION = "executive_decision"
        const val CYCLE = "executive_cycle"
        const val CONTRIBUTION = "executive_cycle_contribution"
        const val PRIORITY = "portfolio_priority"
        const val RISK = "company_risk"
        const val METRIC = "company_metric"
        const val OPERATING_STATE = "company_operating_state"
        const val COLLABORATION_PLAN = "collaboration_plan"
        /** The company operating system's conversations and their chat turns. */
        const val CONVERSATION = "company_conversation"
        const val CHAT_TURN = "company_chat_turn"
        // Each name here gets its own table of the same shape from companyCoordinationSchema, and
        // only these names pass the require checks above. A new record kind has to be added to
        // this list.
        val TABLES = listOf(
            OBJECTIVE, ASSIGNMENT, DEPENDENCY, HANDOFF, APPROVAL, CONFLICT, ESCALATION, DECISION, CYCLE, CONTRIBUTION,
            PRIORITY, RISK, METRIC, OPERATING_STATE, COLLABORATION_PLAN,
            CONVERSATION, CHAT_TURN,
        )
    }
}

/**
 * One CREATE per coordination table, all with the same columns, plus the event log. UNIQUE on id
 * and on idempotency_key backs the duplicate lookup in insertOnce.
 */
val companyCoordinationSchema = SchemaGroup(
    "company_coordination",
    CompanyCoordinationRepository.TABLES.map { table ->
        """CREATE TABLE IF NOT EXISTS $table (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            id VARCHAR(200) NOT NULL UNIQUE,
            parent_id VARCHAR(200),
            idempotency_key VARCHAR(200) NOT NULL UNIQUE,
            body TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )"""
    } + """CREATE TABLE IF NOT EXISTS coordination_event (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            event_type VARCHAR(64) NOT NULL,
            subject_id VARCHAR(200) NOT NULL,
            detail TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
)
