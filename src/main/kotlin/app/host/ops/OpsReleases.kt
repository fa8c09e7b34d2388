/*
 * Stores release history and the latest health probe per component and tenant.
 * OpsReleaseRepository only inserts rows and marks them rolled back, so history keeps every
 * release; the current release of a component is worked out at read time as the newest one not
 * rolled back. OpsComponentCheckRepository keeps at most one row per component and tenant by
 * deleting and reinserting inside a transaction.
 */
package app.host.ops

import app.host.persistence.Database
import app.host.persistence.longOrNull
import app.host.persistence.query
import app.host.persistence.update
import java.sql.ResultSet
import kotlinx.datetime.Instant

/**
 * One ops_release row; markRolledBack sets rolledBackAt and rollbackTargetId, and state
 * ROLLED_BACK drops the release from currentPerComponent.
 */
data class OpsReleaseRow(
    val releaseId: String,
    val component: String,
    val version: String,
    val commitSha: String,
    val buildRef: String,
    val notes: String,
    val deployedBy: String,
    val state: String,
    val healthState: String,
    val deployedAt: Instant,
    val rolledBackAt: Instant?,
    val rollbackTargetId: String,
)

/** Release history: nothing is deleted, a rollback only marks the release it undoes. */
class OpsReleaseRepository(private val db: Database) {
    /**
     * Instants are stored as epoch milliseconds; a null rolledBackAt goes in as null.
     */
    fun insert(row: OpsReleaseRow) = db.withConnection { c ->
        c.update(
            """INSERT INTO ops_release(release_id, component, version, commit_sha, build_ref, notes, deployed_by, state,
               health_state, deployed_at, rolled_back_at, rollback_target_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)""",
            row.releaseId, row.component, row.version, row.commitSha, row.buildRef, row.notes, row.deployedBy, row.state,
            row.healthState, row.deployedAt.millis(), row.rolledBackAt.millis(), row.rollbackTargetId,
        )
    }

    /** The latest release of each component that was not rolled back. */
    fun currentPerComponent(): List<OpsReleaseRow> = db.withConnection { c ->
        c.query("SELECT * FROM ops_release WHERE state <> 'ROLLED_BACK' ORDER BY deployed_at DESC", map = ::read)
    }.distinctBy { it.component }.sortedBy { it.component }

    /**
     * Every release of the component, rolled back or not, newest first.
     */
    fun history(component: String): List<OpsReleaseRow> = db.withConnection { c ->
        c.query("SELECT * FROM ops_release WHERE component = ? ORDER BY deployed_at DESC", component, map = ::read)
    }

    /** Marks [releaseId] rolled back at [at] to the release [rollbackTargetId]. */
    fun markRolledBack(releaseId: String, at: Instant, rollbackTargetId: String): Boolean = db.withConnection { c ->
        c.update(
            """UPDATE ops_release SET state = 'ROLLED_BACK', rolled_back_at = ?, rollback_target_id = ?
               WHERE release_id = ? AND state <> 'ROLLED_BACK'""",
            at.millis(), rollbackTargetId, releaseId,
        ) == 1
    }

    /**
     * deployed_at must be non-null or the !! throws; rolled_back_at may be NULL and reads back as
     * null.
     */
    private fun read(r: ResultSet) = OpsReleaseRow(
        r.getString("release_id"), r.getString("component"), r.getString("version"), r.getString("commit_sha"),
        r.getString("build_ref"), r.getString("notes"), r.getString("deployed_by"), r.getString("state"),
        r.getString("health_state"), r.instant("deployed_at")!!, r.instant("rolled_back_at"),
        r.getString("rollback_target_id"),
    )
}

/**
 * One probe result; readiness is stored in the ready column and read back as an integer, nonzero
 * meaning ready; latencyMs may be absent.
 */
data class OpsComponentCheckRow(
    val component: String,
    val tenantId: String,
    val state: String,
    val readiness: Boolean,
    val latencyMs: Long?,
    val detail: String,
    val lastSuccessAt: Instant?,
    val lastFailureAt: Instant?,
    val checkedAt: Instant,
)

/** The latest probe of each component per tenant; a new probe replaces the one before. */
class OpsComponentCheckRepository(private val db: Database) {
    /**
     * Delete and insert run inside db.transaction, so the old row is removed only together with
     * the new one being written; with no earlier row the delete matches nothing.
     */
    fun upsert(row: OpsComponentCheckRow) = db.transaction { c ->
        c.update("DELETE FROM ops_component_check WHERE component = ? AND tenant_id = ?", row.component, row.tenantId)
        // Timestamps go in as epoch milliseconds; a null last success or last failure goes in as
        // null.
        c.update(
            """INSERT INTO ops_component_check(component, tenant_id, state, ready, latency_ms, detail, last_success_at,
               last_failure_at, checked_at) VALUES (?,?,?,?,?,?,?,?,?)""",
            row.component, row.tenantId, row.state, row.readiness, row.latencyMs, row.detail, row.lastSuccessAt.millis(),
            row.lastFailureAt.millis(), row.checkedAt.millis(),
        )
    }

    /**
     * Probes of every tenant, ordered by tenant and then component.
     */
    fun all(): List<OpsComponentCheckRow> = db.withConnection { c ->
        c.query("SELECT * FROM ops_component_check ORDER BY tenant_id, component") {
            // ready is compared with 0 to get the Boolean, and longOrNull keeps a NULL latency as
            // null.
            OpsComponentCheckRow(
                it.getString("component"), it.getString("tenant_id"), it.getString("state"), it.getInt("ready") != 0,
                it.longOrNull("latency_ms"), it.getString("detail"), it.instant("last_success_at"),
                it.instant("last_failure_at"), it.instant("checked_at")!!,
            )
        }
    }
}
