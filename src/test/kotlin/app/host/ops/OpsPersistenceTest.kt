/*
 * Exercises the ops repositories against a real SQLite file in a fresh temporary directory per
 * test. The tests cover schema creation on reopen, notification deduplication and occurrence
 * counting, tenant guards on acknowledge and resolve, support item and incident lifecycles,
 * release history with rollback, and component-check upserts. Each test writes rows, calls one
 * repository method, and reads back through another method of the same repository, so every
 * assertion checks how two calls work together. Most lookups take a tenant id, and many tests
 * repeat the read with `tenant-b` to show it sees none of tenant-a's data.
 */
package app.host.ops

import app.host.persistence.Database
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class OpsPersistenceTest {

    private lateinit var tempDir: File
    private lateinit var db: Database

    @BeforeEach
    fun setUp() {
        tempDir = createTempDir("colter-ops-test")
        db = Database.open("${tempDir.absolutePath}/app.db")
    }

    @AfterEach
    fun tearDown() {
        db.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun schema_applies_idempotently_and_ops_tables_exist() {
        // Reopening the same file runs schema setup a second time on existing tables; the test
        // passes only if that second run does not fail.
        db.close()
        db = Database.open("${tempDir.absolutePath}/app.db")
        // In SQLite `LIKE`, `_` is itself a one-character wildcard, so the query may return more
        // than the `ops_` tables; the assertions use `in` and so tolerate extras.
        val tables = db.withConnection { c ->
            c.createStatement().use { s ->
                s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'ops_%' ORDER BY name").use { rs ->
                    buildList { while (rs.next()) add(rs.getString(1)) }
                }
            }
        }
        assertTrue("ops_component_check" in tables, "ops_component_check present")
        assertTrue("ops_notification" in tables, "ops_notification present")
        assertTrue("ops_support_item" in tables, "ops_support_item present")
        assertTrue("ops_incident" in tables, "ops_incident present")
        assertTrue("ops_incident_event" in tables, "ops_incident_event present")
        assertTrue("ops_release" in tables, "ops_release present")
    }

    @Test
    fun notification_dedup_re_uses_open_row_and_bumps_occurrence() {
        val repo = OpsNotificationRepository(db)
        val t = "tenant-a"
        val now = nowInstant()
        val row = OpsNotificationRow(
            notificationId = "n1", tenantId = t, dedupKey = "model:x:down", severity = "CRITICAL",
            category = "MODEL", title = "Model unavailable", body = "", sourceType = "MODEL",
            sourceId = "x", state = "OPEN", occurrenceCount = 1, firstOccurredAt = now,
            lastOccurredAt = now, acknowledgedAt = null, acknowledgedBy = null, resolvedAt = null
        )
        repo.insert(row)
        // The lookup is by tenant plus dedup key and returns only an OPEN row, which is what lets
        // a repeat event reuse it.
        val found = repo.findOpenByDedup(t, "model:x:down")
        assertNotNull(found)
        assertEquals(1, found.occurrenceCount)
        // The bump is keyed by notification id alone, and the occurrence count goes from 1 to 2.
        repo.bumpOccurrence(found.notificationId, "CRITICAL", now)
        val bumped = repo.findOpenByDedup(t, "model:x:down")
        assertEquals(2, bumped!!.occurrenceCount)
    }

    @Test
    fun notification_acknowledge_and_resolve_are_tenant_guarded() {
        val repo = OpsNotificationRepository(db)
        val now = nowInstant()
        repo.insert(
            OpsNotificationRow(
                notificationId = "n2", tenantId = "tenant-a", dedupKey = "k", severity = "INFO",
                category = "GENERAL", title = "s", body = "", sourceType = "SYS", sourceId = "",
                state = "OPEN", occurrenceCount = 1, firstOccurredAt = now, lastOccurredAt = now,
                acknowledgedAt = null, acknowledgedBy = null, resolvedAt = null
            )
        )
        // Acknowledging from `tenant-b` returns false because no row matches that tenant; the same
        // call for `tenant-a` then succeeds.
        assertEquals(false, repo.acknowledge("tenant-b", "n2", now))
        assertEquals(true, repo.acknowledge("tenant-a", "n2", now))
        assertEquals(true, repo.resolve("tenant-a", "n2", now))
        // After resolve the row is no longer OPEN, so the dedup lookup returns null and a new
        // event would create a fresh row.
        assertNull(repo.findOpenByDedup("tenant-a", "k"), "resolved row no longer OPEN")
    }

    @Test
    fun support_item_lifecycle_is_tenant_scoped() {
        val repo = OpsSupportRepository(db)
        val now = nowInstant()
        // The arguments are positional, so each value's meaning follows the `OpsSupportRow`
        // constructor order.
        repo.insert(
            OpsSupportRow(
                "s1", "tenant-a", "OPERATOR", "GENERAL", "P3", "t", "d", "OPEN", "", "", "", "",
                now, now, null
            )
        )
        assertNotNull(repo.get("tenant-a", "s1"))
        assertNull(repo.get("tenant-b", "s1"), "tenant-b cannot read tenant-a support item")
        assertEquals(true, repo.update("tenant-a", "s1", state = "RESOLVED", assignee = "op", internalNote = "fixed", remediation = "", updatedAt = now, closedAt = now))
        // A RESOLVED item no longer counts as open, which drops the count from 1 to 0.
        assertEquals(0, repo.countOpen("tenant-a"))
    }

    @Test
    fun incident___timeline_persist_and_critical_count_is_tenant_scoped() {
        val repo = OpsIncidentRepository(db)
        val now = nowInstant()
        repo.insertIncident(
            OpsIncidentRow(
                incidentId = "i1", tenantId = "tenant-a", severity = "CRITICAL", title = "outage",
                impactedComponentsJson = "[\"HOST_RUNTIME\"]", state = "OPEN", incidentCommander = "",
                stakeholdersJson = "", customerCommunicationsJson = "", rootCause = "",
                openedAt = now, resolvedAt = null, updatedAt = now
            )
        )
        repo.insertEvent(
            OpsIncidentEventRow(
                incidentEventId = "e1", incidentId = "i1", tenantId = "tenant-a",
                kind = "DETECTED", author = "system", body = "detected", occurredAt = now
            )
        )
        // The critical-open count and the event list are both filtered by tenant, so `tenant-b`
        // gets 0 even with the right incident id.
        assertEquals(1, repo.countCriticalOpen("tenant-a"))
        assertEquals(0, repo.countCriticalOpen("tenant-b"))
        assertEquals(1, repo.listEvents("tenant-a", "i1").size)
        assertEquals(0, repo.listEvents("tenant-b", "i1").size)
        // Moving the incident to RESOLVED takes it out of the critical-open count, so the next
        // line expects 0.
        assertEquals(true, repo.updateIncident("tenant-a", "i1", "RESOLVED", "op", "killswitch", "rc", "lesson",
            now, now))
        assertEquals(0, repo.countCriticalOpen("tenant-a"))
    }

    @Test
    fun release_history_current_per_component_and_rollback() {
        val repo = OpsReleaseRepository(db)
        val now = nowInstant()
        // With t1 = now − 10,000 ms and t2 = now, r2 is the later deployment of `host`, and its
        // last field names r1.
        val t1 = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() - 10_000)
        val t2 = Instant.fromEpochMilliseconds(now.toEpochMilliseconds())
        repo.insert(OpsReleaseRow("r1", "host", "0.1.0", "sha1", "", "", "ci", "DEPLOYED", "HEALTHY", t1, null, ""))
        repo.insert(OpsReleaseRow("r2", "host", "0.1.1", "sha2", "", "", "ci", "DEPLOYED", "HEALTHY", t2, null, "r1"))
        // One component gives one row, and it is the later release, r2, not r1.
        val current = repo.currentPerComponent()
        assertEquals(1, current.size)
        assertEquals("r2", current[0].releaseId)
        assertEquals(true, repo.markRolledBack("r2", now, "r1"))
        // Rolling back marks r2 but leaves both rows in the history.
        assertEquals(2, repo.history("host").size)
    }

    @Test
    fun component_check_upsert_keeps_latest_probe() {
        val repo = OpsComponentCheckRepository(db)
        val now = nowInstant()
        // Both probes share the component key `DATABASE` with an empty second field, so the second
        // upsert replaces the first row instead of adding one.
        repo.upsert(OpsComponentCheckRow("DATABASE", "", "HEALTHY", true, 1L, "ok", now, null, now))
        repo.upsert(OpsComponentCheckRow("DATABASE", "", "DEGRADED", true, 50L, "slow", now, null, now))
        val all = repo.all()
        assertEquals(1, all.size)
        // The surviving row carries the second probe's values: DEGRADED with 50 ms latency.
        assertEquals("DEGRADED", all[0].state)
        assertEquals(50L, all[0].latencyMs)
    }
}
