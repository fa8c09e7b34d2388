package app.host.persistence

import app.host.executive.CanonicalExecutiveRuntimeBootstrapper
import app.host.executive.ExecutiveService
import app.host.executive.LocalObsidianGateway
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.UUID

import kotlin.io.deleteRecursively
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Applies the hosted T-SQL schema migrations to an in-memory H2 database (PostgreSQL mode) and runs
 * the repositories against it.
 */
class HostedSchemaCompatibilityTest {
    /**
     * A fresh connection per test; each test applies the migrations to its own empty database.
     */
    private lateinit var h2: Connection

    private val legacyHostedColumns: Set<Pair<String, String>> =
        setOf(
            "conversation" to "mode",
            "conversation" to "quick_chat_configuration",
            "conversation" to "quick_chat_revision",
            "conversation" to "title_origin",
            "message" to "model_response_provenance",
            "message" to "executive_provenance",
            "provider_config" to "revision",
            "model_definition" to "revision",
            "agent_definition" to "revision",
            "skill_version" to "revision",
            "evaluation_run" to "content_hash",
            "approval_request" to "decision_idempotency_key",
            "approval_request" to "decision_request_fingerprint",
            "approval_request" to "execution_consumed_by",
            "approval_request" to "execution_consumed_at",
            "assessment_portal_artifact" to "assessment_id",
            "assessment_portal_artifact" to "service_order_id",
            "assessment_portal_artifact" to "report_id",
            "assessment_portal_artifact" to "report_attempt_id",
            "remote_device_trust" to "device_public_key_b64",
            "remote_device_trust" to "device_fingerprint",
            "assessment_portal_artifact" to "artifact_kind",
            "remote_device_trust" to "device_credential_version",
            "remote_device_trust" to "revision",
            "work_item" to "resolved_model_id",
            "work_item" to "tool_permissions_allowed",
            "work_item" to "tool_permissions_denied",
            "work_item" to "high_risk",
            "work_item" to "tenant_id",
            "work_item" to "executive_output_tenant_id",
            "work_item" to "executive_output_worker_run_id",
            "work_item" to "executive_output_body",
            "work_item" to "executive_output_sha256",
            "work_item" to "executive_output_envelope_sha256",
            "work_item" to "executive_output_version",
            "work_item" to "executive_output_generated_at",
            "work_item" to "executive_output_generated_epoch_seconds",
            "work_item" to "executive_output_generated_nanoseconds",
            "work_item" to "executive_output_executive_version",
            "work_item" to "executive_output_reporting_period_start",
            "work_item" to "executive_output_reporting_period_end",
            "work_item" to "executive_output_observe_cycle_id",
            "work_item" to "executive_output_evidence_refs",
            "work_item" to "executive_output_confidence",
            "executive_objective" to "tenant_id",
            "company_objective" to "tenant_id",
        )

    @BeforeEach
    fun openH2() {
        // The random UUID gives every test a separate in-memory database, so schemas and rows
        // never leak between tests.
        h2 =
            DriverManager.getConnection(
                "jdbc:h2:mem:hosted-schema-${UUID.randomUUID()};MODE=PostgreSQL;CASE_INSENSITIVE_IDENTIFIERS=TRUE",
            )
    }

    @AfterEach
    fun closeH2() {
        // With no other connection open, closing this one discards the in-memory database and all
        // its data.
        h2.close()
    }

    @Test
    fun hosted_schema_restart_recovery_preserves_two_owned_tenants_and_unrelated_data() {
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        // Migrations are captured through the recorder as hosted T-SQL, then normalised one
        // statement at a time, in order, for H2. Later statements can depend on tables created by
        // earlier ones.
        captured.map(::normaliseTsqlToH2).forEach { ddl -> h2.createStatement().use { it.execute(ddl) } }
        // The same connection serves both as the direct handle and as the supplier, so
        // repositories and the fixture snapshot all see one database.
        val database = Database(h2, Dialect.HOSTED_TSQL, { h2 })
        val fixture = OwnedStartupRecoveryFixture(database)
        fixture.seed()
        val before = fixture.snapshot()

        assertEquals(fixture.expectedRecoveryCount, SessionRepository(database).recoverOnRestart())
        fixture.assertRecovered(before)
        val recovered = fixture.snapshot()

        // A second recovery must find nothing left to recover and must leave the snapshot
        // unchanged, so recovery is idempotent.
        assertEquals(0, SessionRepository(database).recoverOnRestart())
        assertEquals(recovered, fixture.snapshot())
    }

    @Test
    fun hosted_schema_restart_recovery_surfaces_constraint_failure_without_partial_mutations() {
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        captured.map(::normaliseTsqlToH2).forEach { ddl -> h2.createStatement().use { it.execute(ddl) } }
        val database = Database(h2, Dialect.HOSTED_TSQL, { h2 })
        val fixture = OwnedStartupRecoveryFixture(database)
        fixture.seed()
        val before = fixture.snapshot()
        // Make recovery of one session fail; none of the other recovery mutations may persist.
        h2.createStatement().use {
            // The check rejects exactly one row moving to INTERRUPTED. Recovery must fail partway
            // through, and the unchanged snapshot then shows the earlier mutations were rolled
            // back.
            it.execute(
                "ALTER TABLE session ADD CONSTRAINT owned_fixture_recovery_failure " +
                    "CHECK (id <> 'owned-startup-b-ACTIVE' OR status <> 'INTERRUPTED')",
            )
        }

        assertFailsWith<SQLException> { SessionRepository(database).recoverOnRestart() }

        assertEquals(before, fixture.snapshot())
    }

    @Test
    fun canonical_executives_bootstrap_on_hosted_schema_without_resetting_lifecycle_or_original_registration() {
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        for (ddl in captured) {
            h2.createStatement().use { it.execute(normaliseTsqlToH2(ddl)) }
        }
        val executedSql = mutableListOf<String>()
        // H2 rejects the WITH (HOLDLOCK) table hint: record each hosted executive_instance merge and
        // strip the hint before handing the statement to H2.
        val hostedEquivalentDatabase =
            Proxy.newProxyInstance(
                Connection::class.java.classLoader,
                arrayOf(Connection::class.java),
            ) { _, method, args ->
                val translatedArgs = args?.copyOf() ?: emptyArray()
                if (method.name == "prepareStatement" && translatedArgs.firstOrNull() is String) {
                    val sql = translatedArgs[0] as String
                    // Only the hosted executive_instance merge is rewritten; every other statement
                    // reaches H2 unchanged. The text is recorded before the hint is stripped, so
                    // the count below checks what the hosted dialect emitted.
                    if (sql.startsWith("MERGE INTO executive_instance WITH (HOLDLOCK)")) {
                        executedSql += sql
                        translatedArgs[0] =
                            sql.replace(" WITH (HOLDLOCK)", "")
                    }
                }
                // Reflection wraps anything the real connection throws, so the cause is rethrown
                // to let callers see the original SQLException rather than
                // InvocationTargetException.
                try {
                    method.invoke(h2, *translatedArgs)
                } catch (failure: InvocationTargetException) {
                    throw failure.targetException
                }
            } as Connection
        val database = Database(hostedEquivalentDatabase, Dialect.HOSTED_TSQL, { hostedEquivalentDatabase })
        val repository = ExecutiveRepository(database)
        // The vault lives under build/tmp and is deleted in the finally block, even when an
        // assertion fails.
        val root = File("build/tmp/hosted-executive-bootstrap").also { it.mkdirs() }
        val vault = Files.createTempDirectory(root.toPath(), "vault-").toFile()
        try {
            val gateway = LocalObsidianGateway(vault)
            val service = ExecutiveService(gateway, repository)
            val bootstrapper =
                CanonicalExecutiveRuntimeBootstrapper(
                    gateway = gateway,
                    service = service,
                    repository = repository,
                )

            val first = bootstrapper.bootstrap()
            // Nine registrations and eighteen contracts on the first run. Running bootstrap again
            // must register nothing new and report all nine as unchanged.
            assertEquals(9, first.newlyRegistered)
            assertEquals(18, first.contractsCreated)
            val steady = bootstrapper.bootstrap()
            assertEquals(9, steady.unchangedRegistrations)

            val rhysCreated = assertNotNull(repository.loadInstance("rhys"))
            // Status, revision, createdAt and pausedAt are changed directly in the repository. The
            // upsert returns the timestamp that loadInstance reports as updatedAt.
            val rhysUpdated =
                repository.upsertInstance(
                    rhysCreated.copy(
                        status = ExecutiveStatus.PAUSED,
                        revision = 1,
                        createdAt = rhysCreated.createdAt - 1.hours,
                        pausedAt = rhysCreated.createdAt + 1.hours,
                    ),
                )
            assertEquals(rhysUpdated, repository.loadInstance("rhys")?.updatedAt)
            // Only rhys differs from the canonical registration. Reconciling restores the original
            // createdAt but keeps the PAUSED lifecycle and its pausedAt.
            val corrected = bootstrapper.bootstrap()
            assertEquals(1, corrected.reconciledRegistrations)
            val correctedRhys = assertNotNull(repository.loadInstance("rhys"))
            assertEquals(ExecutiveStatus.PAUSED, correctedRhys.status)
            assertEquals(rhysCreated.createdAt, correctedRhys.createdAt)
            assertEquals(rhysCreated.createdAt + 1.hours, correctedRhys.pausedAt)

            val sorenCreated = assertNotNull(repository.loadInstance("soren"))
            repository.upsertInstance(
                sorenCreated.copy(status = ExecutiveStatus.STOPPED, stoppedAt = sorenCreated.createdAt + 1.hours),
            )
            // A STOPPED lifecycle does not count as drift: all nine stay unchanged, and the status
            // and stoppedAt survive the bootstrap.
            val preserveStopped = bootstrapper.bootstrap()
            assertEquals(9, preserveStopped.unchangedRegistrations)
            assertEquals(ExecutiveStatus.STOPPED, repository.loadInstance("soren")?.status)
            assertEquals(sorenCreated.createdAt + 1.hours, repository.loadInstance("soren")?.stoppedAt)
            assertEquals(9, repository.loadAllInstances().size)
            // Five bootstrap runs plus the direct upserts go through the merge. At least twelve
            // recorded merges show the hosted HOLDLOCK path was used rather than some other
            // statement form.
            assertTrue(executedSql.size >= 12)
        } finally {
            vault.deleteRecursively()
        }
    }

}
