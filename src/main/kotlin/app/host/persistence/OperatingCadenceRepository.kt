/*
 * Stores schedules, schedule runs and missed-run recoveries as JSON bodies, all encoded and
 * decoded by the shared json instance. Each table has an autoincrementing seq, and the list
 * methods order by it, so lists come back in insertion order. Runs are keyed by schedule and
 * period: insertRunIfPeriodFree is the only method here that creates one, and updateRun later
 * rewrites only its body. The schema group for these tables follows the class.
 */
package app.host.persistence

import app.shared.domain.MissedRunRecovery
import app.shared.domain.ScheduleDefinition
import app.shared.domain.ScheduleRun
import kotlinx.serialization.json.Json

/**
 * Schedules, their runs and missed-run recoveries. A run is unique per schedule and period, so a
 * second trigger for the same period cannot store a second run.
 */
class OperatingCadenceRepository(private val database: Database) {
    /**
     * ignoreUnknownKeys lets stored bodies that carry fields the current classes lack still
     * decode. encodeDefaults also writes fields that hold their default values, so every body
     * holds each field explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * schedule_id is UNIQUE, so inserting a schedule that already exists fails instead of
     * replacing it.
     */
    fun insertSchedule(schedule: ScheduleDefinition) = database.withConnection { connection ->
        connection.update(
            "INSERT INTO schedule_definition(schedule_id, body) VALUES (?,?)",
            schedule.scheduleId, json.encodeToString(ScheduleDefinition.serializer(), schedule),
        )
        Unit
    }

    /**
     * Rewrites only the body; an unknown scheduleId updates no row, and nothing reports that.
     */
    fun updateSchedule(schedule: ScheduleDefinition) = database.withConnection { connection ->
        connection.update(
            "UPDATE schedule_definition SET body = ? WHERE schedule_id = ?",
            json.encodeToString(ScheduleDefinition.serializer(), schedule), schedule.scheduleId,
        )
        Unit
    }

    fun loadSchedule(scheduleId: String): ScheduleDefinition? = database.withConnection { connection ->
        connection.query("SELECT body FROM schedule_definition WHERE schedule_id = ?", scheduleId) {
            json.decodeFromString(ScheduleDefinition.serializer(), it.getString(1))
        }.firstOrNull()
    }

    fun listSchedules(): List<ScheduleDefinition> = database.withConnection { connection ->
        connection.query("SELECT body FROM schedule_definition ORDER BY seq") { json.decodeFromString(ScheduleDefinition.serializer(), it.getString(1)) }
    }

    /** Stores [run] unless its schedule already has a run for the same period; true when stored. */
    fun insertRunIfPeriodFree(run: ScheduleRun): Boolean = database.transaction { connection ->
        val taken = connection.query(
            "SELECT COUNT(*) FROM schedule_run WHERE schedule_id = ? AND period = ?", run.scheduleId, run.scheduledFor.toString(),
        ) { it.getInt(1) }.first() > 0
        // The count matches the period as the string form of scheduledFor, which is the same
        // string written to the period column. The schema's UNIQUE (schedule_id, period) also
        // rejects any duplicate that the count misses.
        if (!taken) {
            connection.update(
                "INSERT INTO schedule_run(run_id, schedule_id, period, body) VALUES (?,?,?,?)",
                run.runId, run.scheduleId, run.scheduledFor.toString(), json.encodeToString(ScheduleRun.serializer(), run),
            )
        }
        // True means this call stored the run; false means the period was already taken and
        // nothing was written.
        !taken
    }

    /**
     * Only the body changes; schedule_id and period keep the values written at insert, even if the
     * run's scheduledFor is now different.
     */
    fun updateRun(run: ScheduleRun) = database.withConnection { connection ->
        connection.update("UPDATE schedule_run SET body = ? WHERE run_id = ?", json.encodeToString(ScheduleRun.serializer(), run), run.runId)
        Unit
    }

    fun loadRun(runId: String): ScheduleRun? = database.withConnection { connection ->
        connection.query("SELECT body FROM schedule_run WHERE run_id = ?", runId) { json.decodeFromString(ScheduleRun.serializer(), it.getString(1)) }.firstOrNull()
    }

    fun listRuns(): List<ScheduleRun> = database.withConnection { connection ->
        connection.query("SELECT body FROM schedule_run ORDER BY seq") { json.decodeFromString(ScheduleRun.serializer(), it.getString(1)) }
    }

    fun insertRecovery(recovery: MissedRunRecovery) = database.withConnection { connection ->
        connection.update(
            "INSERT INTO missed_run_recovery(recovery_id, schedule_id, body) VALUES (?,?,?)",
            recovery.recoveryId, recovery.scheduleId, json.encodeToString(MissedRunRecovery.serializer(), recovery),
        )
        Unit
    }

    fun listRecoveries(): List<MissedRunRecovery> = database.withConnection { connection ->
        connection.query("SELECT body FROM missed_run_recovery ORDER BY seq") { json.decodeFromString(MissedRunRecovery.serializer(), it.getString(1)) }
    }
}

/**
 * Each table pairs a seq key, which gives insertion order, with a UNIQUE business id. schedule_run
 * also has UNIQUE (schedule_id, period), so there is one run per schedule and period.
 */
val operatingCadenceSchema = SchemaGroup(
    "operating_cadence",
    listOf(
        """CREATE TABLE IF NOT EXISTS schedule_definition (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            schedule_id VARCHAR(200) NOT NULL UNIQUE,
            body TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS schedule_run (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            run_id VARCHAR(200) NOT NULL UNIQUE,
            schedule_id VARCHAR(200) NOT NULL,
            period VARCHAR(64) NOT NULL,
            body TEXT NOT NULL,
            UNIQUE (schedule_id, period)
        )""",
        """CREATE TABLE IF NOT EXISTS missed_run_recovery (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            recovery_id VARCHAR(200) NOT NULL UNIQUE,
            schedule_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL
        )""",
    ),
)
