/*
 * Tests that operational health and operations queries report real, tenant-scoped observations,
 * and never a false "healthy", zero or truncated value when storage fails. Every test builds its
 * services on a fresh SQLite database in a temporary directory. Tests break the schema on purpose
 * with raw SQL through `sql`: renaming tables, adding aborting triggers, writing bad timestamps or
 * bulk-inserting audit rows. They then check what `OperationalHealthService` and
 * `OperationsQueryService` return or throw, restore the schema, and check that the same call
 * recovers. `tearDown` closes the database before deleting the directory.
 */
package app.host.ops

import app.host.backup.BackupService
import app.host.commercial.ModelEconomicsService
import app.host.conversation.RealtimeBroadcaster
import app.host.governance.KillSwitchRegistry
import app.host.governance.StorageGovernanceService
import app.host.module.ConnectionService
import app.host.module.auth.ConnectorAuthRegistry
import app.host.module.auth.ProviderAuthService
import app.host.module.connector.ConnectorRegistry
import app.host.module.controlplane.LocalDevCloudSecretStore
import app.host.module.controlplane.LocalDevControlPlaneClient
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.ConnectionRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KillSwitchRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.OAuthAttemptRepository
import app.host.persistence.ProviderRepository
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.security.AuditResult
import app.host.security.DenialOfWalletService
import app.host.security.InMemoryCredentialStore
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.session.ApprovalService
import app.shared.contracts.http.HqHealthState
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * JUnit 5 makes a new instance for each test method by default, so every field below is rebuilt
 * per test and no test sees another's database or services.
 */
class OpsHealthObservationTest {
    /**
     * Each instance gets its own temporary directory, which holds the database file and the
     * attachment folder.
     */
    private val tempDir = Files.createTempDirectory("colter-ops-observation").toFile()
    /**
     * All repositories and services below share this one database, so raw SQL run through `sql`
     * affects every service under test.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val credentials = InMemoryCredentialStore()
    private val broadcaster = RealtimeBroadcaster()
    private val providerRepository = ProviderRepository(db)
    private val notifications = OpsNotificationRepository(db)
    private val incidents = OpsIncidentRepository(db)
    private val checks = OpsComponentCheckRepository(db)
    private val audit = SecurityAuditService(db)
    /**
     * Built with an empty map and default config, and passed to both the health and query services
     * so they share one instance.
     */
    private val denialOfWallet = DenialOfWalletService(emptyMap(), DenialOfWalletService.DoWConfig())
    /**
     * `check` makes fixture construction fail at once if the attachment folder cannot be created,
     * rather than letting later storage code fail less clearly.
     */
    private val attachmentDir = File(tempDir, "attachments").also { check(it.mkdir()) }
    /**
     * The storage governance service is given the same data directory, database path and
     * attachment path as the backup service itself.
     */
    private val backupService = BackupService(
        db = db,
        storageGovernanceService = StorageGovernanceService(
            db,
            AttachmentRepository(db),
            providerRepository,
            tempDir.absolutePath,
            attachmentDir.absolutePath,
            "${tempDir.absolutePath}/app.db",
        ),
        dataDir = tempDir.absolutePath,
        dbPath = "${tempDir.absolutePath}/app.db",
        attachmentDir = attachmentDir.absolutePath,
    )
    /**
     * Wired with real repositories on the shared database. The notification, incident and
     * component-check repositories are also kept as fields so tests can seed or inspect the same
     * tables the service uses.
     */
    private val health = OperationalHealthService(
        db = db,
        modelRegistry = ModelRegistry(
            providerRepository,
            ModelAssignmentRepository(db),
            ModelProviderFactory(credentials),
            broadcaster,
        ),
        connectionService = ConnectionService(
            repository = ConnectionRepository(db),
            ambientCredentialStore = credentials,
            referenceSecretStore = LocalDevCloudSecretStore(credentials),
            controlPlaneClient = LocalDevControlPlaneClient(),
            connectorAuthRegistry = ConnectorAuthRegistry(),
            providerAuthService = ProviderAuthService(
                repository = OAuthAttemptRepository(db),
                credentialStore = credentials,
                registry = ConnectorAuthRegistry(),
            ),
        ),
        connectorRegistry = ConnectorRegistry(),
        approvalService = ApprovalService(ApprovalRequestRepository(db), broadcaster),
        killSwitchRegistry = KillSwitchRegistry(KillSwitchRepository(db)),
        denialOfWalletService = denialOfWallet,
        securityAuditService = audit,
        backupService = backupService,
        executiveRepository = ExecutiveRepository(db),
        notificationRepository = notifications,
        incidentRepository = incidents,
        componentCheckRepository = checks,
    )
    /**
     * Shares the backup, denial-of-wallet and audit services with `health`, so the security feed
     * and the 24-hour count read the same `security_audit_event` rows.
     */
    private val query = OperationsQueryService(
        releases = OpsReleaseRepository(db),
        backupService = backupService,
        modelEconomics = ModelEconomicsService(CommercialLedgerRepository(db)),
        denialOfWalletService = denialOfWallet,
        securityAuditService = audit,
    )

    @AfterEach
    fun tearDown() {
        // The database is closed before deletion so the database file is no longer held open while
        // the directory is removed.
        db.close()
        // A failed recursive delete throws, so a test whose files could not be cleaned up fails
        // instead of passing quietly.
        if (!tempDir.deleteRecursively()) {
            throw IllegalStateException("owned observation fixture cleanup failed")
        }
    }

    @Test
    fun healthy_notification_store_is_actually_queried_and_persisted_for_its_tenant() {
        // A working notification store must give a healthy, ready result with a success time. It
        // must also write exactly one component-check row for the tenant, whose `checkedAt`
        // matches the returned value.
        val checked = health.probeComponent(OpsComponent.NOTIFICATION_PATH, "tenant-a")

        assertEquals(HqHealthState.HEALTHY, checked.state)
        assertTrue(checked.ready)
        assertNotNull(checked.lastSuccessAt)
        val persisted = checks.all().single()
        assertEquals("tenant-a", persisted.tenantId)
        assertTrue(persisted.readiness)
        assertEquals(checked.checkedAt, persisted.checkedAt)
    }

    @Test
    fun failed_notification_read_is_unknown_rather_than_healthy_and_can_recover() {
        // Renaming the table makes reads of it fail while keeping its rows, so renaming it back
        // later restores the original state.
        sql("ALTER TABLE ops_notification RENAME TO owned_notification_recovery")
        val failed = health.probeComponent(OpsComponent.NOTIFICATION_PATH, "tenant-a")

        // A failed read must be reported as UNKNOWN and not ready, with a failure time. The
        // UNKNOWN state is still persisted as the single check row.
        assertEquals(HqHealthState.UNKNOWN, failed.state)
        assertFalse(failed.ready)
        assertNotNull(failed.lastFailureAt)
        assertEquals("UNKNOWN", checks.all().single().state)
        // The returned detail must not include the internal table name from the underlying
        // database error.
        assertFalse(failed.detail.contains("owned_notification_recovery"))

        sql("ALTER TABLE owned_notification_recovery RENAME TO ops_notification")
        // Once the table name is restored, the same probe must report HEALTHY again, so a failure
        // is not sticky.
        val recovered = health.probeComponent(OpsComponent.NOTIFICATION_PATH, "tenant-a")
        assertEquals(HqHealthState.HEALTHY, recovered.state)
        assertTrue(recovered.ready)
    }

    @Test
    fun failed_persistence_cannot_return_a_success_shaped_ready_probe() {
        // The trigger aborts every insert into `ops_component_check`, so the probe itself can run
        // but saving its result always fails.
        sql(
            """CREATE TRIGGER owned_probe_failure BEFORE INSERT ON ops_component_check
            BEGIN SELECT RAISE(ABORT, 'OWNED-OPS-ERROR-CANARY'); END""",
        )

        // HOST_RUNTIME is probed here so the test targets the save step, not the notification
        // table.
        val failed = health.probeComponent(OpsComponent.HOST_RUNTIME, "tenant-a")

        // When saving the result fails, the probe must not come back ready. It reports UNKNOWN
        // with a "persistence unavailable" detail that leaves out the trigger's error text.
        assertEquals(HqHealthState.UNKNOWN, failed.state)
        assertFalse(failed.ready)
        assertTrue(failed.detail.contains("persistence unavailable"))
        assertFalse(failed.detail.contains("OWNED-OPS-ERROR-CANARY"))
        // The aborted insert leaves no check row behind.
        assertTrue(checks.all().isEmpty())

        sql("DROP TRIGGER owned_probe_failure")
        // Dropping the trigger lets the next probe save and report ready.
        assertTrue(health.probeComponent(OpsComponent.HOST_RUNTIME, "tenant-a").ready)
    }

    @Test
    fun probe_snapshots_cannot_overwrite_another_tenant() {
        health.probeComponent(OpsComponent.NOTIFICATION_PATH, "tenant-a")
        health.probeComponent(OpsComponent.NOTIFICATION_PATH, "tenant-b")

        // Two probes of the same component for different tenants must leave rows for both tenants,
        // so one tenant's snapshot is not overwritten by another's.
        assertEquals(setOf("tenant-a", "tenant-b"), checks.all().map { it.tenantId }.toSet())
    }

    @Test
    fun blank_tenant_is_refused_before_reading_or_persisting_metrics() {
        // A whitespace-only tenant is refused like an empty one. Both calls throw before any check
        // row is written.
        assertFailsWith<IllegalArgumentException> { health.operationsHome(" ") }
        assertFailsWith<IllegalArgumentException> { health.probeComponent(OpsComponent.DATABASE, "") }
        assertTrue(checks.all().isEmpty())
    }

    @Test
    fun failed_critical_notification_count_is_explicit_instead_of_zero() {
        sql("ALTER TABLE ops_notification RENAME TO owned_notification_recovery")

        // When the notification table is unreadable, the home view throws a dedicated exception
        // instead of reporting zero unacknowledged critical notifications.
        val absence = assertFailsWith<OperationalObservationUnavailableException> {
            health.operationsHome("tenant-a")
        }
        assertEquals("Operational observation unavailable: critical notifications", absence.message)
        // No cause is attached, so the underlying database exception and its message are not
        // exposed through this exception.
        assertEquals(null, absence.cause)

        sql("ALTER TABLE owned_notification_recovery RENAME TO ops_notification")
        // After recovery, an empty table gives a real count of 0.
        assertEquals(0, health.operationsHome("tenant-a").unacknowledgedCritical)
    }

    @Test
    fun failed_incident_count_is_explicit_instead_of_zero() {
        // Same pattern as the notification case, but the home view's incident count is what must
        // fail explicitly.
        sql("ALTER TABLE ops_incident RENAME TO owned_incident_recovery")

        val absence = assertFailsWith<OperationalObservationUnavailableException> {
            health.operationsHome("tenant-a")
        }
        assertEquals("Operational observation unavailable: critical incidents", absence.message)

        sql("ALTER TABLE owned_incident_recovery RENAME TO ops_incident")
        assertEquals(0, health.operationsHome("tenant-a").criticalIncidents)
    }

    @Test
    fun unavailable_audit_reads_fail_both_home_counts_and_security_feed() {
        // With the audit table renamed, both readers of it must throw: the 24-hour count on the
        // health service and the security feed on the query service.
        sql("ALTER TABLE security_audit_event RENAME TO owned_audit_recovery")

        assertFailsWith<OperationalObservationUnavailableException> {
            health.countSecurityEvents24h("tenant-a", Clock.System.now())
        }
        assertFailsWith<OperationalObservationUnavailableException> {
            query.securityEvents("tenant-a")
        }

        sql("ALTER TABLE owned_audit_recovery RENAME TO security_audit_event")
        // Restoring the table name makes the feed readable again, with no events recorded yet.
        assertEquals(0, query.securityEvents("tenant-a").events.size)
    }

    @Test
    fun security_observations_exclude_other_tenants_old_events_and_future_events() {
        val now = Clock.System.now()
        // Converts the kotlinx instant to `java.time` at millisecond precision, so the recorded
        // times and the `now` passed to the count refer to the same instant.
        val javaNow = java.time.Instant.ofEpochMilli(now.toEpochMilliseconds())

        audit.record(
            SecurityAuditType.ACTION_FAILURE,
            "tenant-a",
            result = AuditResult.FAILURE,
            recordedAt = javaNow,
        )
        // Same time and type as the first event but for tenant-b, which must not be counted for
        // tenant-a.
        audit.record(
            SecurityAuditType.ACTION_FAILURE,
            "tenant-b",
            result = AuditResult.FAILURE,
            recordedAt = javaNow,
        )
        // 24 × 60 × 60 + 1 = 86,401 seconds before now, one second outside a 24-hour window.
        audit.record(
            SecurityAuditType.ACTION_FAILURE,
            "tenant-a",
            result = AuditResult.FAILURE,
            recordedAt = javaNow.minusSeconds(24L * 60L * 60L + 1L),
        )
        // Sixty seconds after `now`; a future-dated row must not count.
        audit.record(
            SecurityAuditType.ACTION_FAILURE,
            "tenant-a",
            result = AuditResult.FAILURE,
            recordedAt = javaNow.plusSeconds(60L),
        )

        // Of the four rows, only the first (tenant-a, recorded at `now`) is expected in both the
        // count and the feed.
        assertEquals(1, health.countSecurityEvents24h("tenant-a", now))
        assertEquals(1, query.securityEvents("tenant-a").events.size)
    }

    @Test
    fun malformed_security_timestamp_does_not_disappear_or_become_the_current_time() {
        audit.record(SecurityAuditType.ACTION_FAILURE, "tenant-a", result = AuditResult.FAILURE)
        // Overwrites every audit row's timestamp with a non-timestamp string.
        sql("UPDATE security_audit_event SET recorded_at = 'OWNED-OPS-ERROR-CANARY'")

        // Both readers must throw instead of skipping the row or treating its time as the current
        // time.
        val absence = assertFailsWith<OperationalObservationUnavailableException> {
            query.securityEvents("tenant-a")
        }
        assertEquals(
            "Operational observation unavailable: security event timestamp",
            absence.message,
        )
        assertFailsWith<OperationalObservationUnavailableException> {
            health.countSecurityEvents24h("tenant-a", Clock.System.now())
        }
    }

    @Test
    fun critical_incident_remains_visible_across_failed_probe_persistence() {
        val incidentService = IncidentService(
            incidentRepository = incidents,
            killSwitchRegistry = KillSwitchRegistry(KillSwitchRepository(db)),
            notificationService = NotificationService(notifications),
        )
        val incidentId = incidentService.open(
            CreateIncidentRequest(
                tenantId = "tenant-a",
                severity = IncidentSeverity.CRITICAL,
                reason = "owned telemetry failure",
            ),
        )
        // Added after the incident is opened, so only saving component checks fails, not creating
        // the incident.
        sql(
            """CREATE TRIGGER owned_probe_failure BEFORE INSERT ON ops_component_check
            BEGIN SELECT RAISE(ABORT, 'OWNED-OPS-ERROR-CANARY'); END""",
        )

        val snapshot = health.operationsHome("tenant-a")

        // With a critical incident open and every probe result failing to save, the overall state
        // is UNAVAILABLE. Both critical counts still show 1, and no component is ready.
        assertEquals(HqHealthState.UNAVAILABLE, snapshot.overall)
        assertEquals(1, snapshot.criticalIncidents)
        assertEquals(1, snapshot.unacknowledgedCritical)
        assertTrue(snapshot.components.none { it.ready })
        // Components whose checks could not be saved show up in the attention list with an
        // "UNKNOWN: " prefix.
        assertTrue(snapshot.attention.any { it.startsWith("UNKNOWN: ") })
        // The test expects `resolve` to return false for this AI actor while probe persistence is
        // still failing.
        assertFalse(
            incidentService.resolve(
                tenantId = "tenant-a",
                incidentId = incidentId,
                actorId = "owned-proof-ai",
                actorIsAi = true,
                remediation = "probe persistence",
                evidence = "owned fixture recovered",
            ),
        )
    }

    @Test
    fun security_window_overflow_cannot_advertise_a_truncated_exact_count() {
        val now = java.time.Instant.now()
        // Rows are inserted directly with SQL instead of `audit.record`, with empty `prev_hash`
        // and `row_hash` values, so thousands can be added in one batch.
        db.withConnection { connection ->
            connection.prepareStatement(
                """INSERT INTO security_audit_event
                    (event_type, tenant_id, result, prev_hash, row_hash, recorded_at)
                    VALUES ('ACTION_FAILURE', 'tenant-a', 'FAILURE', '', '', ?)""",
            ).use { statement ->
                repeat(2_001) {
                    // All 2,001 rows carry the same current timestamp, so every one of them falls
                    // inside the 24-hour window.
                    statement.setString(1, now.toString())
                    statement.addBatch()
                }
                statement.executeBatch()
            }
        }

        val absence = assertFailsWith<OperationalObservationUnavailableException> {
            health.countSecurityEvents24h("tenant-a", Instant.fromEpochMilliseconds(now.toEpochMilli()))
        }
        // The count must fail with a "query limit exceeded" message instead of returning a capped
        // number. The feed must also throw.
        assertTrue(absence.message!!.contains("query limit exceeded"))
        assertFailsWith<OperationalObservationUnavailableException> {
            query.securityEvents("tenant-a")
        }
    }

    @Test
    fun historical_audit_rows_and_routine_successful_tenant_reads_beyond_2000_do_not_overflow_security_window() {
        val now = java.time.Instant.now()
        // 172,800 seconds is 48 hours, so these rows fall outside the 24-hour window.
        val twoDaysAgo = now.minusSeconds(172800L).toString()
        val nowStr = now.toString()

        // The batch holds 2,050 old failures, 2,050 current successful TENANT_ACCESS rows and two
        // current denials, for 4,102 tenant-a rows in total. Neither large group may trigger the
        // query-limit failure seen in the previous test.
        db.withConnection { connection ->
            connection.prepareStatement(
                """INSERT INTO security_audit_event
                    (event_type, tenant_id, result, prev_hash, row_hash, recorded_at)
                    VALUES (?, 'tenant-a', ?, '', '', ?)""",
            ).use { statement ->
                // 2050 historical failures (> 2000)
                repeat(2050) {
                    statement.setString(1, "ACTION_FAILURE")
                    statement.setString(2, "FAILURE")
                    statement.setString(3, twoDaysAgo)
                    statement.addBatch()
                }
                // 2050 routine successful tenant accesses recorded now (> 2000)
                repeat(2050) {
                    statement.setString(1, "TENANT_ACCESS")
                    statement.setString(2, "SUCCESS")
                    statement.setString(3, nowStr)
                    statement.addBatch()
                }
                // 1 recent denied policy event
                statement.setString(1, "POLICY_DENIAL")
                statement.setString(2, "DENIED")
                statement.setString(3, nowStr)
                statement.addBatch()

                // 1 recent denied tenant-access event
                statement.setString(1, "TENANT_ACCESS")
                statement.setString(2, "DENIED")
                statement.setString(3, nowStr)
                statement.addBatch()

                statement.executeBatch()
            }
        }

        val kNow = Instant.fromEpochMilliseconds(now.toEpochMilli())

        // Of the recent rows, only one is expected to count toward the 24-hour security count.
        assertEquals(1, health.countSecurityEvents24h("tenant-a", kNow))

        // The feed returns both recent denied events.
        val eventsDto = query.securityEvents("tenant-a")
        // The feed returns the two denied events. The cross-tenant-denial and
        // prompt-injection-block counters each see one of them.
        assertEquals(2, eventsDto.events.size)
        assertEquals(1, eventsDto.crossTenantDenials24h)
        assertEquals(1, eventsDto.promptInjectionBlocks24h)
    }

    /**
     * Runs one raw SQL statement on the shared test database. Tests use it to rename tables, add
     * or drop triggers and rewrite rows.
     */
    private fun sql(statement: String) {
        db.withConnection { connection -> connection.createStatement().use { it.execute(statement) } }
    }
}
