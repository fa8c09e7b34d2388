package app.host.persistence

import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Durable human approval requests. A decision is written only while the request is still
 * REQUESTED and unexpired, in one conditional update, so two racing deciders can never both win
 * and a later decision never overwrites an earlier one.
 */
class ApprovalRequestRepository(private val database: Database) {

    /**
     * Every request starts REQUESTED; a null expiresAt means it never expires.
     */
    fun insert(
        id: String,
        kind: String,
        targetId: String,
        agentRunId: String?,
        requestedBy: String,
        summary: String,
        expiresAt: Instant? = null,
    ) = database.withConnection { c ->
        c.update("""INSERT INTO approval_request(id, kind, target_id, agent_run_id, requested_by, summary, state,
               created_at, expires_at) VALUES (?,?,?,?,?,?,?,?,?)""",
            id, kind, targetId, agentRunId, requestedBy, summary, ApprovalStateDto.REQUESTED.name,
            Clock.System.now().toString(), expiresAt?.toString(),
        )
        // Drops the update count so the function returns Unit.
        Unit
    }

    fun find(id: String): ApprovalRequestDto? = database.withConnection { c ->
        c.query("SELECT * FROM approval_request WHERE id = ?", id, map = ::read).firstOrNull()
    }

    /** Requests still waiting for a human, oldest first. */
    fun listOpen(): List<ApprovalRequestDto> = database.withConnection { c ->
        c.query("SELECT * FROM approval_request WHERE state = ? ORDER BY created_at, id",
            ApprovalStateDto.REQUESTED.name, map = ::read,
        )
    }

    /** The open request for one kind of action on one target, if any. */
    fun findOpen(kind: String, targetId: String): ApprovalRequestDto? = database.withConnection { c ->
        c.query("SELECT * FROM approval_request WHERE kind = ? AND target_id = ? AND state = ? ORDER BY created_at",
            kind, targetId, ApprovalStateDto.REQUESTED.name, map = ::read,
        ).firstOrNull()
    }

    /** The decision key and fingerprint a committed decision was made under, for exact replays. */
    fun decisionIdentity(id: String): Pair<String?, String?>? = database.withConnection { c ->
        c.query("SELECT decision_key, decision_fingerprint FROM approval_request WHERE id = ?", id) {
            it.getString("decision_key") to it.getString("decision_fingerprint")
        }.firstOrNull()
    }

    /**
     * Commits [state] if the request is still REQUESTED and not past its expiry; true when this
     * call made the decision.
     */
    fun decide(
        id: String,
        state: ApprovalStateDto,
        decidedBy: String,
        reason: String?,
        decisionKey: String? = null,
        fingerprint: String? = null,
    ): Boolean = database.transaction { c ->
        val now = Clock.System.now()
        // These early checks return false without writing anything.
        val current = find(id) ?: return@transaction false
        if (current.state != ApprovalStateDto.REQUESTED) return@transaction false
        // Expiry is inclusive: a request is dead at its expiresAt instant. consume() uses "> now",
        // which matches.
        if (current.expiresAt != null && current.expiresAt <= now) return@transaction false
        // The WHERE on state repeats the check, so a racing decider that passed the reads above
        // still loses and gets false.
        c.update("""UPDATE approval_request SET state = ?, decided_by = ?, reason = ?, decision_key = ?,
               decision_fingerprint = ?, decided_at = ? WHERE id = ? AND state = ?""",
            state.name, decidedBy, reason, decisionKey, fingerprint, now.toString(), id,
            ApprovalStateDto.REQUESTED.name,
        ) == 1
    }

    /** The run that used this approval, if one did. */
    fun consumedBy(id: String): String? = database.withConnection { c ->
        c.query("SELECT consumed_by FROM approval_request WHERE id = ?", id) { it.getString("consumed_by") }.firstOrNull()
    }

    /**
     * Records that [consumer] used the APPROVED, unexpired request [id]; true only for the one call
     * that made the change, so an approval can never be used twice.
     */
    fun consume(id: String, consumer: String): Boolean = database.withConnection { c ->
        c.update("""UPDATE approval_request SET consumed_by = ? WHERE id = ? AND state = ? AND consumed_by IS NULL
               AND (expires_at IS NULL OR expires_at > ?)""",
            consumer, id, ApprovalStateDto.APPROVED.name, Clock.System.now().toString(),
        ) == 1
    }

    /** Marks a still-REQUESTED request EXPIRED; true when it changed. */
    fun expire(id: String): Boolean = database.withConnection { c ->
        c.update("UPDATE approval_request SET state = ?, decided_at = ? WHERE id = ? AND state = ?",
            ApprovalStateDto.EXPIRED.name, Clock.System.now().toString(), id, ApprovalStateDto.REQUESTED.name,
        ) == 1
    }

    /**
     * agent_run_id and consumed_by are not mapped; use consumedBy() to read the latter.
     */
    private fun read(rows: ResultSet) = ApprovalRequestDto(
        id = rows.getString("id"),
        kind = rows.getString("kind"),
        targetId = rows.getString("target_id"),
        requestedBy = rows.getString("requested_by"),
        summary = rows.getString("summary"),
        state = ApprovalStateDto.valueOf(rows.getString("state")),
        decidedBy = rows.getString("decided_by"),
        reason = rows.getString("reason"),
        createdAt = Instant.parse(rows.getString("created_at")),
        decidedAt = rows.getString("decided_at")?.let(Instant::parse),
        expiresAt = rows.getString("expires_at")?.let(Instant::parse),
    )
}
