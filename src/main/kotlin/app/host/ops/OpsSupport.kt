/*
 * Keeps each tenant's support queue in the ops_support_item table. SupportService gives a
 * CreateSupportRequest a priority and stores it as an OPEN row, then moves rows forward through
 * SupportState and summarises the queue as an HqSupportDto. OpsSupportRepository does all the SQL.
 * It stores enums by name and instants as epoch milliseconds, so rows come back as plain strings
 * that the service reads with SupportState.valueOf. Every read and update matches tenant_id as
 * well as the item id.
 */
package app.host.ops

import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import app.shared.contracts.http.HqSupportDto
import app.shared.contracts.http.HqSupportItemDto
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Instant

/**
 * SECURITY forces P1 and RUNTIME_FAILURE gives P2 in SupportService.prioritise; OPERATOR alone
 * gives P3.
 */
enum class SupportSource { OPERATOR, RUNTIME_FAILURE, SECURITY }

/**
 * Stored by name, so ORDER BY priority sorts the text and puts P1 before P2 before P3.
 */
enum class SupportPriority { P1, P2, P3 }

/** Lifecycle of a support item, in order: an item only ever moves forward. */
enum class SupportState { OPEN, TRIAGED, RESOLVED, CLOSED }

data class CreateSupportRequest(
    val tenantId: String,
    val source: SupportSource,
    val category: String,
    val title: String,
    val isSecurity: Boolean = false,
    val isDataLoss: Boolean = false,
)

/**
 * One stored row: source, priority and state hold enum names, and closedAt stays null until a
 * transition reaches RESOLVED or CLOSED.
 */
data class OpsSupportRow(
    val supportItemId: String,
    val tenantId: String,
    val source: String,
    val category: String,
    val priority: String,
    val title: String,
    val description: String,
    val state: String,
    val assignee: String,
    val internalNote: String,
    val remediation: String,
    val linkedIncidentId: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val closedAt: Instant?,
)

/** Support items, always read and written under their tenant. */
class OpsSupportRepository(private val db: Database) {
    /**
     * The column list and the argument order below must match one to one; the three instants are
     * written as epoch milliseconds.
     */
    fun insert(row: OpsSupportRow) = db.withConnection { c ->
        c.update(
            """INSERT INTO ops_support_item(support_item_id, tenant_id, source, category, priority, title, description,
               state, assignee, internal_note, remediation, linked_incident_id, created_at, updated_at, closed_at)
               VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            row.supportItemId, row.tenantId, row.source, row.category, row.priority, row.title, row.description,
            row.state, row.assignee, row.internalNote, row.remediation, row.linkedIncidentId, row.createdAt.millis(),
            row.updatedAt.millis(), row.closedAt.millis(),
        )
    }

    /**
     * Matching on both tenant and id gives null for an unknown id and for another tenant's id
     * alike.
     */
    fun get(tenantId: String, supportItemId: String): OpsSupportRow? = db.withConnection { c ->
        c.query(
            "SELECT * FROM ops_support_item WHERE tenant_id = ? AND support_item_id = ?",
            tenantId, supportItemId, map = ::read,
        ).firstOrNull()
    }

    /**
     * Text order puts P1 items first; within one priority the newest item comes first.
     */
    fun list(tenantId: String): List<OpsSupportRow> = db.withConnection { c ->
        c.query(
            "SELECT * FROM ops_support_item WHERE tenant_id = ? ORDER BY priority, created_at DESC",
            tenantId, map = ::read,
        )
    }

    /**
     * Only state, assignee, note, remediation and the two times change; true only when exactly one
     * row under this tenant and id was updated.
     */
    fun update(
        tenantId: String, supportItemId: String, state: String, assignee: String, internalNote: String,
        remediation: String, updatedAt: Instant, closedAt: Instant?,
    ): Boolean = db.withConnection { c ->
        c.update(
            """UPDATE ops_support_item SET state = ?, assignee = ?, internal_note = ?, remediation = ?, updated_at = ?,
               closed_at = ? WHERE tenant_id = ? AND support_item_id = ?""",
            state, assignee, internalNote, remediation, updatedAt.millis(), closedAt.millis(), tenantId, supportItemId,
        ) == 1
    }

    /** Items still waiting for work: open or triaged. */
    fun countOpen(tenantId: String): Int = db.withConnection { c ->
        c.query(
            "SELECT COUNT(*) FROM ops_support_item WHERE tenant_id = ? AND state IN ('OPEN', 'TRIAGED')",
            tenantId,
        ) { it.getInt(1) }.single()
    }

    /**
     * created_at and updated_at are asserted non-null, while closed_at may be null.
     */
    private fun read(r: ResultSet) = OpsSupportRow(
        r.getString("support_item_id"), r.getString("tenant_id"), r.getString("source"), r.getString("category"),
        r.getString("priority"), r.getString("title"), r.getString("description"), r.getString("state"),
        r.getString("assignee"), r.getString("internal_note"), r.getString("remediation"),
        r.getString("linked_incident_id"), r.instant("created_at")!!, r.instant("updated_at")!!, r.instant("closed_at"),
    )
}

/** The support queue: prioritises new items and moves them through their lifecycle. */
class SupportService(private val repository: OpsSupportRepository) {
    /** Security and data-loss items are never below P1; runtime failures are P2; the rest P3. */
    fun prioritise(request: CreateSupportRequest): SupportPriority = when {
        // Checked first, so a RUNTIME_FAILURE request with isDataLoss set still gets P1.
        request.isSecurity || request.isDataLoss || request.source == SupportSource.SECURITY -> SupportPriority.P1
        request.source == SupportSource.RUNTIME_FAILURE -> SupportPriority.P2
        else -> SupportPriority.P3
    }

    /**
     * Stores an OPEN item under a random UUID and returns that id; description, assignee, note,
     * remediation and linked incident start as empty strings.
     */
    fun create(request: CreateSupportRequest): String {
        // One instant serves as both created and updated time, so a new item shows them equal.
        val now = nowInstant()
        val id = UUID.randomUUID().toString()
        repository.insert(
            OpsSupportRow(
                id, request.tenantId, request.source.name, request.category, prioritise(request).name, request.title,
                "", SupportState.OPEN.name, "", "", "", "", now, now, null,
            ),
        )
        return id
    }

    /** Moves the tenant's item forward to [state]; false when it is not the tenant's or would move back. */
    fun transition(tenantId: String, supportItemId: String, state: SupportState, resolution: String = ""): Boolean {
        val item = repository.get(tenantId, supportItemId) ?: return false
        // Enum order is lifecycle order: from TRIAGED, asking for OPEN or TRIAGED returns false,
        // while RESOLVED or CLOSED proceeds, so steps may be skipped.
        if (state <= SupportState.valueOf(item.state)) return false
        val now = nowInstant()
        // Assignee and note are carried over and a blank resolution keeps the stored remediation.
        // closedAt is set for RESOLVED and CLOSED, so moving from RESOLVED to CLOSED overwrites
        // the earlier close time.
        return repository.update(
            tenantId, supportItemId, state.name, item.assignee, item.internalNote, resolution.ifBlank { item.remediation },
            now, if (state >= SupportState.RESOLVED) now else null,
        )
    }

    /**
     * The open count covers only OPEN and TRIAGED, while the list holds items in every state.
     */
    fun support(tenantId: String): HqSupportDto = HqSupportDto(
        open = repository.countOpen(tenantId),
        items = repository.list(tenantId).map {
            HqSupportItemDto(it.supportItemId, it.priority, it.category, it.title, it.state, it.remediation)
        },
    )
}
