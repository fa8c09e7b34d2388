/*
 * Exercises the ops notification, support and incident services against a real Database that each
 * test opens in a fresh temporary directory, so no state carries from one test to the next. Each
 * test builds its services directly over repositories that share that one Database. The incident
 * service is also given a KillSwitchRegistry and a NotificationService, so opening or containing
 * an incident is checked through the notification centre and the kill-switch state. Results are
 * read back through the services' own tenant-scoped queries, which is how deduplication,
 * escalation, priority floors, lifecycle rules and tenant isolation are verified.
 */
package app.host.ops

import app.host.governance.KillSwitchRegistry
import app.host.persistence.Database
import app.host.persistence.KillSwitchRepository
import app.shared.domain.KillSwitch
import java.io.File
import kotlin.io.createTempDir
import kotlin.io.deleteRecursively
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Functional tests for the operational planes.
 *
 * Covers:
 *  - deduplication (no alert storm) + severity escalation (never downgraded)
 *  - tenant isolation of the notification centre
 *  - security/data-loss support never prioritised below P1
 *  - support lifecycle transitions + tenant scoping
 *  - incident open raises a Critical notification; lesson captured
 *  - containment engages the kill switch under operator authority
 *  - resolution requires recovery evidence
 *  - AI cannot self-close a critical incident
 *  - tenant isolation of incidents
 *
 * All state mutations go through the services, which persist via the real repositories on
 * a Database in a temporary directory.
 */
class OpsServicesTest {

    /**
     * Created in setUp and deleted recursively in tearDown, so every test starts from an empty
     * database file.
     */
    private lateinit var tempDir: File
    /**
     * Every repository a test constructs, including the kill-switch repository, is built on this
     * one instance, so writes made through one service can be read back through another in the
     * same test.
     */
    private lateinit var db: Database

    @BeforeEach
    fun setUp() {
        tempDir = createTempDir("colter-ops-svc-test")
        // The database file lives inside the fresh directory; its path is built from the
        // directory's absolute path.
        db = Database.open("${tempDir.absolutePath}/app.db")
    }

    @AfterEach
    fun tearDown() {
        // Closing comes before deletion so the database file is released before its directory is
        // removed.
        db.close()
        tempDir.deleteRecursively()
    }

    // --- Notifications ---

    @Test
    fun identical_failures_dedup_into_one_notification_with_escalating_occurrence() {
        val svc = NotificationService(OpsNotificationRepository(db))
        val t = "tenant-a"
        // The three calls share one dedupKey, so the expected trace is: the first call creates the
        // row with occurrence 1 at WARNING, the second bumps it to 2 at WARNING, and the third
        // bumps it to 3 at CRITICAL.
        val id1 = svc.notify(NotifyRequest(t, OpsSeverity.WARNING, "MODEL", "m down", dedupKey = "model:x:down"))
        val id2 = svc.notify(NotifyRequest(t, OpsSeverity.WARNING, "MODEL", "m down", dedupKey = "model:x:down"))
        // Only the severity changes here; the key, category and subject match the first two calls,
        // so escalation is tested in isolation.
        val id3 = svc.notify(NotifyRequest(t, OpsSeverity.CRITICAL, "MODEL", "m down", dedupKey = "model:x:down"))
        assertEquals(id1, id2, "same dedup key re-uses the OPEN notification")
        assertEquals(id1, id3)
        val centre = svc.notifications(t)
        assertEquals(1, centre.notifications.size, "no alert storm - one aggregated notification")
        assertEquals(3, centre.notifications[0].occurrenceCount)
        assertEquals("CRITICAL", centre.notifications[0].severity, "severity escalated, never downgraded (\u00a724)")
    }

    @Test
    fun distinct_conditions_create_distinct_notifications() {
        val svc = NotificationService(OpsNotificationRepository(db))
        // Tenant, severity, category and subject shape match across both calls; only the dedupKey
        // differs (k1 versus k2), and that alone yields two rows.
        svc.notify(NotifyRequest("tenant-a", OpsSeverity.INFO, "GENERAL", "a", dedupKey = "k1"))
        svc.notify(NotifyRequest("tenant-a", OpsSeverity.INFO, "GENERAL", "b", dedupKey = "k2"))
        assertEquals(2, svc.notifications("tenant-a").notifications.size)
    }

    @Test
    fun notification_centre_is_tenant_isolated() {
        val svc = NotificationService(OpsNotificationRepository(db))
        svc.notify(NotifyRequest("tenant-a", OpsSeverity.CRITICAL, "SECURITY", "x", dedupKey = "k"))
        // One fresh, unacknowledged CRITICAL notification should make the tenant's critical
        // counter exactly 1.
        assertEquals(1, svc.notifications("tenant-a").unacknowledgedCritical)
        // tenant-b never notified anything, so its centre must be empty even though tenant-a has a
        // row.
        assertEquals(0, svc.notifications("tenant-b").notifications.size, "tenant-b sees nothing")
    }

    // --- Support priority floor ---

    @Test
    fun security_and_data_loss_support_are_never_prioritised_below_P1() {
        val svc = SupportService(OpsSupportRepository(db))
        // The isSecurity flag here and the isDataLoss flag on the next request each pin the result
        // to P1. The trivial request sets neither flag, comes from OPERATOR with GENERAL category,
        // and is expected to land at P3.
        val securityReq = CreateSupportRequest("tenant-a", SupportSource.SECURITY, "SECURITY", "x", isSecurity = true)
        val dataLossReq = CreateSupportRequest("tenant-a", SupportSource.RUNTIME_FAILURE, "DATA", "y", isDataLoss = true)
        assertEquals(SupportPriority.P1, svc.prioritise(securityReq))
        assertEquals(SupportPriority.P1, svc.prioritise(dataLossReq))
        // A trivial request is low priority.
        val trivial = CreateSupportRequest("tenant-a", SupportSource.OPERATOR, "GENERAL", "z")
        assertEquals(SupportPriority.P3, svc.prioritise(trivial))
    }

    @Test
    fun support_lifecycle_transitions_and_is_tenant_scoped() {
        val svc = SupportService(OpsSupportRepository(db))
        val id = svc.create(CreateSupportRequest("tenant-a", SupportSource.OPERATOR, "GENERAL", "issue"))
        // transition reports success as a Boolean; the path here is TRIAGED and then RESOLVED with
        // a resolution text.
        assertTrue(svc.transition("tenant-a", id, SupportState.TRIAGED))
        assertTrue(svc.transition("tenant-a", id, SupportState.RESOLVED, resolution = "fixed"))
        // Cross-tenant transition refused (state unchanged).
        assertFalse(svc.transition("tenant-b", id, SupportState.CLOSED), "tenant-b cannot touch tenant-a item")
        val dto = svc.support("tenant-a")
        // A RESOLVED item no longer counts toward open, so the counter falls to 0 even though the
        // item still appears in the list.
        assertEquals(0, dto.open) // resolved, no longer open
        assertEquals("RESOLVED", dto.items[0].state)
    }

    // --- Incident notification ---

    @Test
    fun opening_a_critical_incident_raises_a_deduplicated_critical_notification() {
        val notif = NotificationService(OpsNotificationRepository(db))
        val incidentRepo = OpsIncidentRepository(db)
        val svc = IncidentService(incidentRepo, killSwitchRegistry(), notif)
        // The CRITICAL severity is what should trigger the notification; the affected list names
        // DATABASE.
        svc.open(CreateIncidentRequest("tenant-a", IncidentSeverity.CRITICAL, "db down", listOf("DATABASE")))
        // Opening a Critical incident yields exactly one unacknowledged Critical.
        assertEquals(1, notif.notifications("tenant-a").unacknowledgedCritical)
        val centre = notif.notifications("tenant-a")
        assertTrue(centre.notifications[0].subject.contains("Critical incident"))
    }

    @Test
    fun non_critical_incident_does_not_raise_critical_notification() {
        val notif = NotificationService(OpsNotificationRepository(db))
        val svc = IncidentService(OpsIncidentRepository(db), killSwitchRegistry(), notif)
        // LOW severity with no affected areas must leave the critical counter at zero.
        svc.open(CreateIncidentRequest("tenant-a", IncidentSeverity.LOW, "minor", emptyList()))
        assertEquals(0, notif.notifications("tenant-a").unacknowledgedCritical)
    }

    // --- AI cannot self-close ---

    @Test
    fun AI_cannot_self_close_a_critical_incident___65_() {
        val repository = OpsIncidentRepository(db)
        val registry = killSwitchRegistry()
        val svc = IncidentService(repository, registry, NotificationService(OpsNotificationRepository(db)))
        val id = svc.open(CreateIncidentRequest("tenant-a", IncidentSeverity.CRITICAL, "breach", listOf("SECURITY")))
        // AI actor without human authority: critical incident must NOT close (stays open).
        val resolved = svc.resolve("tenant-a", id, "ai-agent", true, "rc", "verified healthy")
        assertFalse(resolved, "AI must not self-close a critical incident without human authority")
    }

    // --- Resolution requires recovery evidence ---

    @Test
    fun human_resolves_incident_only_with_recovery_evidence___29_() {
        val repository = OpsIncidentRepository(db)
        val registry = killSwitchRegistry()
        val svc = IncidentService(repository, registry, NotificationService(OpsNotificationRepository(db)))
        val id = svc.open(CreateIncidentRequest("tenant-a", IncidentSeverity.HIGH, "provider down", listOf("MODEL_PROVIDERS")))
        // No recovery evidence -> refused (blank evidence).
        var threw = false
        // Blank recovery evidence must throw IllegalArgumentException. Only that type is caught,
        // so any other exception would propagate and fail the test.
        try { svc.resolve("tenant-a", id, "op", false, "rc", "") } catch (e: IllegalArgumentException) { threw = true }
        assertTrue(threw, "resolution without recovery evidence is refused")
        // With evidence, a human resolves the non-critical incident and records the lesson.
        assertTrue(svc.resolve("tenant-a", id, "op", false, "rc", "health probe green", "watch provider"))
        // Indexing the first incident is sound only because this tenant has exactly one incident
        // in the fresh database.
        assertEquals("RESOLVED", svc.incidents("tenant-a").incidents[0].state)
        assertEquals("watch provider", svc.incidents("tenant-a").incidents[0].lesson)
    }

    // --- Containment engages the kill switch ---

    @Test
    fun containment_engages_kill_switch_under_operator_authority___28_() {
        val ks = killSwitchRegistry()
        val repository = OpsIncidentRepository(db)
        val svc = IncidentService(repository, ks, NotificationService(OpsNotificationRepository(db)))
        val id = svc.open(CreateIncidentRequest("tenant-a", IncidentSeverity.CRITICAL, "runaway model", listOf("MODEL_PROVIDERS")))
        // contain takes tenant, id, the switch to engage, a reason and the acting operator, and
        // returns whether containment was applied.
        val ok = svc.contain("tenant-a", id, KillSwitch.MODEL_PROVIDER_DISABLE, "stop runaway", "op")
        assertTrue(ok)
        // The registry itself is queried, so the switch must really be engaged and not merely
        // recorded on the incident.
        assertTrue(ks.isEngaged(KillSwitch.MODEL_PROVIDER_DISABLE), "kill switch engaged")
        val dto = svc.incidents("tenant-a").incidents[0]
        assertEquals("CONTAINED", dto.state)
        assertTrue(dto.containment.contains("MODEL_PROVIDER_DISABLE"))
        // Containment must show up both as the incident state and as a CONTAINED event on the
        // incident's timeline.
        assertTrue(dto.timeline.any { it.eventType == "CONTAINED" }, "containment on timeline")
    }

    // --- Tenant isolation for incidents ---

    @Test
    fun incident_read_is_tenant_isolated___65_() {
        val repository = OpsIncidentRepository(db)
        val registry = killSwitchRegistry()
        val svc = IncidentService(repository, registry, NotificationService(OpsNotificationRepository(db)))
        svc.open(CreateIncidentRequest("tenant-a", IncidentSeverity.CRITICAL, "a-secret", emptyList()))
        // critical counts CRITICAL incidents, so one opened incident gives 1 for tenant-a.
        assertEquals(1, svc.incidents("tenant-a").critical)
        assertEquals(0, svc.incidents("tenant-b").incidents.size, "tenant-b cannot read tenant-a incident")
    }

    /**
     * Each call builds a new registry over a new KillSwitchRepository on the test's Database; the
     * tests keep the instance they pass to the service when they need to query switch state.
     */
    private fun killSwitchRegistry(): KillSwitchRegistry {
        // Real kill-switch repository on the same DB.
        return KillSwitchRegistry(KillSwitchRepository(db))
    }
}
