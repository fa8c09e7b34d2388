/*
 * Stores per-tenant knowledge notes, decisions and executive access scopes. Each note and decision
 * is kept as its whole JSON body beside the key columns used for lookup. Every query filters by
 * tenant id together with the record id, so the same id under another tenant is a different row.
 * Notes are replaced by delete-then-insert, decisions are written by a plain INSERT and later
 * UPDATE, and access scopes by one upsert statement chosen by database.hostDialect.
 */
package app.host.persistence

import app.shared.domain.DecisionRecord
import app.shared.domain.ExecutiveAccessScope
import app.shared.domain.KnowledgeNote
import kotlinx.serialization.json.Json

/** The company brain's notes, per tenant. */
class KnowledgeBrainRepository(private val database: Database) {

    /**
     * Delete-then-insert in one transaction replaces any stored note with this id for the tenant;
     * a new note just finds nothing to delete.
     */
    fun saveNote(note: KnowledgeNote) = database.transaction { connection ->
        connection.update("DELETE FROM knowledge_brain_note WHERE note_id = ? AND tenant_id = ?", note.noteId, note.tenantId)
        // created_at is copied to its own column beside the JSON body; reads decode only the body.
        connection.update(
            "INSERT INTO knowledge_brain_note(note_id, tenant_id, created_at, body) VALUES (?,?,?,?)",
            note.noteId, note.tenantId, note.createdAt.toString(), Json.encodeToString(KnowledgeNote.serializer(), note),
        )
        // Makes the block return Unit rather than the insert's row count.
        Unit
    }

    /** Records [decision] for [tenantId] in [currentState]; a decision id already on record is refused. */
    fun insertDecision(tenantId: String, decision: DecisionRecord, currentState: String) = database.transaction { connection ->
        connection.update(
            "INSERT INTO knowledge_brain_decision(decision_id, tenant_id, state, body) VALUES (?,?,?,?)",
            decision.decisionId, tenantId, currentState, Json.encodeToString(DecisionRecord.serializer(), decision),
        )
        // The caller gets Unit, not a row count.
        Unit
    }

    /** Replaces the recorded decision with the same id; false when the tenant has none. */
    fun updateDecision(tenantId: String, decision: DecisionRecord, currentState: String): Boolean = database.withConnection { connection ->
        connection.update(
            "UPDATE knowledge_brain_decision SET state = ?, body = ? WHERE decision_id = ? AND tenant_id = ?",
            currentState, Json.encodeToString(DecisionRecord.serializer(), decision), decision.decisionId, tenantId,
        ) == 1
    }

    /**
     * firstOrNull returns null when the tenant has no such decision.
     */
    fun loadDecision(tenantId: String, decisionId: String): DecisionRecord? = database.withConnection { connection ->
        connection.query("SELECT body FROM knowledge_brain_decision WHERE decision_id = ? AND tenant_id = ?", decisionId, tenantId) {
            // Only the body column is decoded, so the state column is not reflected in the result.
            Json.decodeFromString(DecisionRecord.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /** The tenant's recorded decisions, by id. */
    fun loadDecisions(tenantId: String): List<DecisionRecord> = database.withConnection { connection ->
        connection.query("SELECT body FROM knowledge_brain_decision WHERE tenant_id = ? ORDER BY decision_id", tenantId) {
            // Ordering by decision_id keeps the list stable between calls.
            Json.decodeFromString(DecisionRecord.serializer(), it.getString("body"))
        }
    }

    /**
     * Unlike loadDecision, this takes the record id first and the tenant second.
     */
    fun loadNote(noteId: String, tenantId: String): KnowledgeNote? = database.withConnection { connection ->
        connection.query("SELECT body FROM knowledge_brain_note WHERE note_id = ? AND tenant_id = ?", noteId, tenantId) {
            // The stored JSON body is the whole note; the key columns serve only the lookup.
            Json.decodeFromString(KnowledgeNote.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /**
     * Stores who may read which note scopes, replacing an earlier grant for the same person and
     * tenant. One statement in both dialects, so two concurrent grants cannot both insert: SQLite
     * upserts on the key, T-SQL merges under HOLDLOCK.
     */
    fun upsertAccessScope(scope: ExecutiveAccessScope) = database.withConnection { connection ->
        val scopes = scope.allowedScopes.map { it.name }.sorted().joinToString(",")
        // Both branches bind the same four values in the same order; the scope names are sorted
        // and comma-joined above, so {B, A} is stored as "A,B" and an empty set as "".
        if (database.hostDialect == Dialect.HOSTED_TSQL) {
            // T-SQL requires a MERGE statement to end with a semicolon, hence the trailing ";".
            connection.update(
                "MERGE company_executive_access_scope WITH (HOLDLOCK) AS target " +
                    "USING (SELECT ? AS tenant_id, ? AS user_id, ? AS mandate, ? AS allowed_scopes) AS source " +
                    "ON target.tenant_id = source.tenant_id AND target.user_id = source.user_id " +
                    "WHEN MATCHED THEN UPDATE SET mandate = source.mandate, allowed_scopes = source.allowed_scopes " +
                    "WHEN NOT MATCHED THEN INSERT (tenant_id, user_id, mandate, allowed_scopes) " +
                    "VALUES (source.tenant_id, source.user_id, source.mandate, source.allowed_scopes);",
                scope.tenantId, scope.userId, scope.mandate.name, scopes,
            )
        } else {
            // ON CONFLICT(tenant_id, user_id) requires SQLite to have a unique constraint on that
            // pair; excluded names the row this INSERT proposed.
            connection.update(
                "INSERT INTO company_executive_access_scope(tenant_id, user_id, mandate, allowed_scopes) VALUES (?,?,?,?) " +
                    "ON CONFLICT(tenant_id, user_id) DO UPDATE SET mandate = excluded.mandate, allowed_scopes = excluded.allowed_scopes",
                scope.tenantId, scope.userId, scope.mandate.name, scopes,
            )
        }
        // Returns Unit instead of the update count from either branch.
        Unit
    }
}
