/*
 * Stores observe cycles and snapshots per tenant as JSON bodies, with the status, start and
 * observed_at columns kept beside them for matching and ordering. reserveCycle inserts a cycle
 * only when its id is free, and claimCycle then moves it by compare-and-set. latestCycle and
 * snapshotHistory pick the newest rows through queryTop, so the limit clause fits the host dialect
 * read by the hosted property. Snapshots are replaced by delete-then-insert.
 */
package app.host.persistence

import app.shared.domain.LiveObserveCycle
import app.shared.domain.LiveObserveSnapshot
import kotlinx.serialization.json.Json

/**
 * Observe cycles and snapshots. A cycle row is changed only by a compare-and-set on its status and
 * lease start ([claimCycle]), so a writer holding a superseded lease can never overwrite the
 * active one.
 */
class LiveObserveRepository(private val database: Database) {

    /** Inserts [cycle] unless a cycle with that id exists for the tenant; true when inserted. */
    fun reserveCycle(cycle: LiveObserveCycle): Boolean = database.transaction { connection ->
        val exists = connection.query(
            "SELECT cycle_id FROM live_observe_cycle WHERE cycle_id = ? AND tenant_id = ?", cycle.cycleId, cycle.tenantId,
        ) { it.getString(1) }.isNotEmpty()
        // An existing cycle is left as it is and reported as false, so a repeated reserve never
        // overwrites it.
        if (exists) return@transaction false
        // The status and started_at columns are written from the same cycle as the body, so a
        // later claimCycle can match on them.
        connection.update(
            "INSERT INTO live_observe_cycle(cycle_id, tenant_id, status, started_at, body) VALUES (?,?,?,?,?)",
            cycle.cycleId, cycle.tenantId, cycle.status.name, cycle.startedAt.toString(), encode(cycle),
        ) == 1
    }

    /** Replaces the stored cycle with [next] only while it still is [expected] (status and lease). */
    fun claimCycle(expected: LiveObserveCycle, next: LiveObserveCycle): Boolean = database.transaction { connection ->
        require(expected.cycleId == next.cycleId && expected.tenantId == next.tenantId) { "a claim cannot move a cycle" }
        // Status and started_at must both still equal expected's. For example, if another writer
        // already moved the lease start from T1 to T2, a claim expecting T1 matches no row and
        // returns false. A mismatch of the two ids throws IllegalArgumentException before any
        // write.
        connection.update(
            """UPDATE live_observe_cycle SET status = ?, started_at = ?, body = ?
               WHERE cycle_id = ? AND tenant_id = ? AND status = ? AND started_at = ?""",
            next.status.name, next.startedAt.toString(), encode(next),
            expected.cycleId, expected.tenantId, expected.status.name, expected.startedAt.toString(),
        ) == 1
    }

    /**
     * Only the body is decoded, so the result is the cycle as last inserted or claimed.
     */
    fun loadCycle(cycleId: String, tenantId: String): LiveObserveCycle? = database.withConnection { connection ->
        connection.query("SELECT body FROM live_observe_cycle WHERE cycle_id = ? AND tenant_id = ?", cycleId, tenantId) {
            Json.decodeFromString(LiveObserveCycle.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /**
     * Re-read on every use, so each query follows the current host dialect.
     */
    private val hosted get() = database.hostDialect == Dialect.HOSTED_TSQL

    /**
     * Limit 1 over started_at then cycle_id, both descending. Of two cycles starting at the same
     * time, the one with the larger id wins.
     */
    fun latestCycle(tenantId: String): LiveObserveCycle? = database.withConnection { connection ->
        connection.queryTop(hosted, 1, "body", "FROM live_observe_cycle WHERE tenant_id = ? ORDER BY started_at DESC, cycle_id DESC", tenantId) {
            Json.decodeFromString(LiveObserveCycle.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /**
     * Delete-then-insert in one transaction replaces a stored snapshot with the same id for the
     * tenant.
     */
    fun saveSnapshot(snapshot: LiveObserveSnapshot) = database.transaction { connection ->
        connection.update("DELETE FROM live_observe_snapshot WHERE snapshot_id = ? AND tenant_id = ?", snapshot.snapshotId, snapshot.tenantId)
        connection.update(
            "INSERT INTO live_observe_snapshot(snapshot_id, tenant_id, observed_at, body) VALUES (?,?,?,?)",
            snapshot.snapshotId, snapshot.tenantId, snapshot.observedAt.toString(),
            Json.encodeToString(LiveObserveSnapshot.serializer(), snapshot),
        )
        Unit
    }

    /**
     * Returns null when the tenant has no such snapshot.
     */
    fun loadSnapshot(snapshotId: String, tenantId: String): LiveObserveSnapshot? = database.withConnection { connection ->
        connection.query("SELECT body FROM live_observe_snapshot WHERE snapshot_id = ? AND tenant_id = ?", snapshotId, tenantId) {
            Json.decodeFromString(LiveObserveSnapshot.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /** The tenant's snapshots, newest first, at most [limit]. */
    fun snapshotHistory(tenantId: String, limit: Int): List<LiveObserveSnapshot> = database.withConnection { connection ->
        connection.queryTop(hosted, limit, "body", "FROM live_observe_snapshot WHERE tenant_id = ? ORDER BY observed_at DESC, snapshot_id DESC", tenantId) {
            // The limit goes into the SQL through queryTop, so at most limit rows are fetched.
            Json.decodeFromString(LiveObserveSnapshot.serializer(), it.getString("body"))
        }
    }

    /**
     * reserveCycle and claimCycle both write bodies through this one serializer.
     */
    private fun encode(cycle: LiveObserveCycle) = Json.encodeToString(LiveObserveCycle.serializer(), cycle)
}
