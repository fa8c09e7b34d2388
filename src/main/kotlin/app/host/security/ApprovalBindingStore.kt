package app.host.security

import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/** Durable approval bindings; consumption is atomic so one approval authorises one execution. */
interface ApprovalBindingStore {
    fun store(binding: ApprovalBinding)

    fun find(approvalId: String): ApprovalBinding?

    /**
     * The binding only when it belongs to one of [callerTenantKeys]; another tenant's id reads as
     * unknown. An empty key list is the local single-tenant host and looks up globally.
     */
    fun findForTenant(approvalId: String, callerTenantKeys: List<String>): ApprovalBinding?

    /**
     * Marks [binding] CONSUMED by [runId] if it is still GRANTED and unexpired at [now];
     * returns the consumed binding, or null when another caller won or it went stale.
     */
    fun consumeIfFresh(binding: ApprovalBinding, now: Instant, runId: String): ApprovalBinding?
}

/**
 * SQLite store on a borrowed connection ([connection] is asked each call, so it can follow a
 * database whose connection is renewed). The table is created on first use because the
 * connection may be a bare in-memory database.
 */
class SqliteApprovalBindingStore(private val connection: () -> Connection) : ApprovalBindingStore {
    /**
     * One lock serialises every call, including the one-time table creation.
     */
    private val lock = Any()
    @Volatile private var ready = false

    private fun <T> use(block: (Connection) -> T): T = synchronized(lock) {
        // The connection is asked for on every call, never kept.
        val c = connection()
        if (!ready) {
            c.createStatement().use {
                it.execute(
                    """CREATE TABLE IF NOT EXISTS approval_binding(
                       approval_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, state TEXT NOT NULL,
                       expires_at_ms INTEGER NOT NULL, consumed_by_run_id TEXT, body TEXT NOT NULL)""",
                )
            }
            // Set only after CREATE succeeded; a failed create is tried again on the next call.
            ready = true
        }
        block(c)
    }

    /**
     * Storing an existing id replaces every column and the body, state included.
     */
    override fun store(binding: ApprovalBinding) = use { c ->
        c.prepareStatement(
            """INSERT INTO approval_binding(approval_id, tenant_id, state, expires_at_ms, consumed_by_run_id, body)
               VALUES (?,?,?,?,?,?) ON CONFLICT(approval_id) DO UPDATE SET tenant_id = excluded.tenant_id,
               state = excluded.state, expires_at_ms = excluded.expires_at_ms,
               consumed_by_run_id = excluded.consumed_by_run_id, body = excluded.body""",
        ).use { ps ->
            ps.setString(1, binding.approvalId)
            ps.setString(2, binding.tenantId)
            ps.setString(3, binding.state.name)
            ps.setLong(4, binding.expiresAt.toEpochMilliseconds())
            ps.setString(5, binding.consumedByRunId)
            // The body keeps the full binding. State, expiry, tenant and run id are also columns
            // so SQL can filter on them.
            ps.setString(6, Json.encodeToString(ApprovalBinding.serializer(), binding))
            ps.executeUpdate()
        }
        // Unit makes the expression body match store's return type.
        Unit
    }

    override fun find(approvalId: String): ApprovalBinding? = use { c -> read(c, approvalId) }

    /** The binding when it is granted, unexpired at [now], approved by [userId] and in [tenantId]. */
    fun findActive(approvalId: String, userId: String, tenantId: String, now: Instant = Clock.System.now()): ApprovalBinding? =
        find(approvalId)?.takeIf {
            // All four must hold. Expiry is strict, so a binding expiring exactly at now is
            // refused.
            it.state == ApprovalBindingState.GRANTED && it.expiresAt > now && it.actorId == userId && it.tenantId == tenantId
        }

    override fun findForTenant(approvalId: String, callerTenantKeys: List<String>): ApprovalBinding? =
        find(approvalId)?.takeIf { callerTenantKeys.isEmpty() || it.tenantId in callerTenantKeys }

    /**
     * The conditional UPDATE is the check-and-set. Only a caller whose update changes one row
     * wins; a second caller finds state CONSUMED and gets null. Expiry is compared in
     * milliseconds, strictly.
     */
    override fun consumeIfFresh(binding: ApprovalBinding, now: Instant, runId: String): ApprovalBinding? = use { c ->
        val consumed = c.prepareStatement(
            """UPDATE approval_binding SET state = 'CONSUMED', consumed_by_run_id = ?
               WHERE approval_id = ? AND state = 'GRANTED' AND expires_at_ms > ?""",
        ).use { ps ->
            ps.setString(1, runId)
            ps.setString(2, binding.approvalId)
            ps.setLong(3, now.toEpochMilliseconds())
            ps.executeUpdate()
        }
        if (consumed != 1) return@use null
        // Under the same lock as the winning update, so the row is still there.
        val current = checkNotNull(read(c, binding.approvalId))
            .copy(state = ApprovalBindingState.CONSUMED, consumedByRunId = runId)
        // The body is rewritten so it agrees with the columns; decode takes state from the columns
        // in any case.
        c.prepareStatement("UPDATE approval_binding SET body = ? WHERE approval_id = ?").use { ps ->
            ps.setString(1, Json.encodeToString(ApprovalBinding.serializer(), current))
            ps.setString(2, binding.approvalId)
            ps.executeUpdate()
        }
        current
    }

    private fun read(c: Connection, approvalId: String): ApprovalBinding? =
        c.prepareStatement("SELECT state, consumed_by_run_id, body FROM approval_binding WHERE approval_id = ?").use { ps ->
            ps.setString(1, approvalId)
            ps.executeQuery().use { rows -> if (rows.next()) decode(rows) else null }
        }

    companion object {
        /** A store on a private in-memory database, gone with the process. */
        fun inMemory(): SqliteApprovalBindingStore =
            DriverManager.getConnection("jdbc:sqlite::memory:").let { c -> SqliteApprovalBindingStore { c } }
    }

    /** The columns are authoritative for state; the body keeps the rest of the binding. */
    private fun decode(rows: ResultSet): ApprovalBinding =
        Json.decodeFromString(ApprovalBinding.serializer(), rows.getString("body")).copy(
            state = ApprovalBindingState.valueOf(rows.getString("state")),
            consumedByRunId = rows.getString("consumed_by_run_id"),
        )
}
