/*
 * Checks the hosted T-SQL schema, and the repositories that use it, without a SQL Server.
 * SchemaMigrations.apply runs against a recording proxy Connection from newRecorder.
 * normaliseTsqlToH2 rewrites the captured statements into H2 syntax, and they are replayed on a
 * fresh in-memory H2 database per test, with repositories then working on it through Database.
 * Some tests only inspect the captured text: table guards, exact index DDL, quoting of plan,
 * COL_LENGTH coverage and statement order. Others check behaviour: all-or-nothing, repeatable
 * restart recovery, executive bootstrap keeping lifecycle state, legacy-table evolution and
 * backfills, the colour repair and consultation-message ordering. proxy() and defaultResult()
 * build the stub JDBC objects these tests use.
 */
package app.host.persistence

import app.host.executive.CanonicalExecutiveRuntimeBootstrapper
import app.host.executive.CompanyExecutiveSource
import app.host.executive.ExecutiveService
import app.host.executive.LocalObsidianGateway
import app.host.hq.HqAccessContext
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.ExecutiveAccessScope
import app.shared.domain.ExecutiveMandate
import app.shared.domain.ExecutiveStatus
import app.shared.domain.NoteDataScope
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Statement
import java.util.Locale
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.text.MatchResult
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
/**
 * Applies the hosted T-SQL schema migrations to an in-memory H2 database (PostgreSQL mode) and runs
 * the repositories against it.
 *
 * Also replays the hosted T-SQL migrations, normalised to H2, over a database shaped like the
 * legacy full-schema image and checks that the legacy tables are evolved correctly.
 */
class HostedSchemaCompatibilityTest {
    /**
     * Reopened before each test under a random database name, so no schema or rows carry over
     * between tests. Identifiers are matched without regard to case, so lower-case names in the
     * rewritten DDL resolve.
     */
    private lateinit var h2: Connection

    /**
     * Every (table, column) pair that the hosted migrations add behind a COL_LENGTH guard.
     * hosted_legacy_evolution_covers_every_column_added_since_deployed_full_schema_image requires
     * the guarded pairs to equal this set exactly, so adding or removing a guarded column in the
     * migrations means editing this set. The legacy-schema test also builds its bare tables from
     * the table names here.
     */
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
        h2 =
            DriverManager.getConnection(
                "jdbc:h2:mem:hosted-schema-${UUID.randomUUID()};MODE=PostgreSQL;CASE_INSENSITIVE_IDENTIFIERS=TRUE",
            )
    }

    @AfterEach
    fun closeH2() {
        h2.close()
    }

    @Test
    fun hosted_schema_restart_recovery_preserves_two_owned_tenants_and_unrelated_data() {
        // The recorder returns the proxy Connection together with the live list it fills; the list
        // is read only after apply returns.
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        // map runs eagerly over the whole list, so every statement is rewritten before any
        // executes. The table-existence checks in normaliseTsqlToH2 therefore see the empty
        // database, not tables created by this replay.
        captured.map(::normaliseTsqlToH2).forEach { ddl -> h2.createStatement().use { it.execute(ddl) } }
        // The third argument is the renew lambda, and it returns the same H2 connection.
        val database = Database(h2, Dialect.HOSTED_TSQL, { h2 })
        val fixture = OwnedStartupRecoveryFixture(database)
        fixture.seed()
        val before = fixture.snapshot()

        // The first recovery must report exactly the count the fixture expects, and the data must
        // match the fixture's recovered state.
        assertEquals(fixture.expectedRecoveryCount, SessionRepository(database).recoverOnRestart())
        fixture.assertRecovered(before)
        val recovered = fixture.snapshot()

        // A second run finds nothing to recover and leaves the data as the first run left it, so
        // recovery is repeatable.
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
            // The CHECK forbids only the session owned-startup-b-ACTIVE from becoming INTERRUPTED,
            // so recovering that one session violates a constraint.
            it.execute(
                "ALTER TABLE session ADD CONSTRAINT owned_fixture_recovery_failure " +
                    "CHECK (id <> 'owned-startup-b-ACTIVE' OR status <> 'INTERRUPTED')",
            )
        }

        // Recovery must surface the violation as an SQLException rather than skipping the session.
        assertFailsWith<SQLException> { SessionRepository(database).recoverOnRestart() }

        // The snapshot equals the pre-recovery one, so no recovery change survived the failure.
        assertEquals(before, fixture.snapshot())
    }

    @Test
    fun canonical_executives_bootstrap_on_hosted_schema_without_resetting_lifecycle_or_original_registration() {
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        // Unlike the other tests, each statement is rewritten just before it runs. Table-existence
        // checks therefore see tables created by earlier statements of the same replay.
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
                // Only the SQL text of a prepareStatement call is inspected. Every other call
                // passes to H2 with a copy of its arguments, and a null argument array for methods
                // without arguments becomes an empty one.
                if (method.name == "prepareStatement" && translatedArgs.firstOrNull() is String) {
                    val sql = translatedArgs[0] as String
                    // Only merges into executive_instance that carry the hint are recorded and
                    // rewritten; a merge without the hint would reach H2 unchanged and not be
                    // counted.
                    if (sql.startsWith("MERGE INTO executive_instance WITH (HOLDLOCK)")) {
                        executedSql += sql
                        translatedArgs[0] =
                            sql.replace(" WITH (HOLDLOCK)", "")
                    }
                }
                try {
                    // method.invoke wraps whatever H2 throws. Rethrowing the target exception lets
                    // callers see H2's own SQLException, as a direct connection would throw.
                    method.invoke(h2, *translatedArgs)
                } catch (failure: InvocationTargetException) {
                    throw failure.targetException
                }
            } as Connection
        // Both the connection and the renew lambda are the proxy, so every prepared statement goes
        // through the hint rewrite.
        val database = Database(hostedEquivalentDatabase, Dialect.HOSTED_TSQL, { hostedEquivalentDatabase })
        val repository = ExecutiveRepository(database)
        // The vault is a fresh temp directory under build/tmp. The finally block deletes it
        // whether or not the assertions pass.
        val root = File("build/tmp/hosted-executive-bootstrap").also { it.mkdirs() }
        val vault = Files.createTempDirectory(root.toPath(), "vault-").toFile()
        try {
            val gateway = LocalObsidianGateway(vault)
            val service = ExecutiveService(gateway, repository)
            val bootstrapper =
                CanonicalExecutiveRuntimeBootstrapper(
                    obsidian = gateway,
                    executiveService = service,
                    repository = repository,
                )

            // On the freshly migrated schema, the first bootstrap registers nine executives and
            // creates eighteen contracts. The second run must find all nine unchanged.
            val first = bootstrapper.bootstrap()
            assertEquals(9, first.newlyRegistered)
            assertEquals(18, first.contractsCreated)
            val steady = bootstrapper.bootstrap()
            assertEquals(9, steady.unchangedRegistrations)

            // Moves createdAt an hour earlier, marks the instance PAUSED with a pausedAt and sets
            // revision 1, all in the stored row.
            val rhysCreated = assertNotNull(repository.loadInstance("rhys"))
            val rhysUpdated =
                repository.upsertInstance(
                    rhysCreated.copy(
                        status = ExecutiveStatus.PAUSED,
                        revision = 1,
                        createdAt = rhysCreated.createdAt - 1.hours,
                        pausedAt = rhysCreated.createdAt + 1.hours,
                    ),
                )
            // The value upsertInstance returns must equal the updatedAt now stored.
            assertEquals(rhysUpdated, repository.loadInstance("rhys")?.updatedAt)
            val corrected = bootstrapper.bootstrap()
            // The bootstrap counts this one instance as reconciled. It restores the original
            // createdAt but keeps the PAUSED status and its pausedAt.
            assertEquals(1, corrected.reconciledRegistrations)
            val correctedRhys = assertNotNull(repository.loadInstance("rhys"))
            assertEquals(ExecutiveStatus.PAUSED, correctedRhys.status)
            assertEquals(rhysCreated.createdAt, correctedRhys.createdAt)
            assertEquals(rhysCreated.createdAt + 1.hours, correctedRhys.pausedAt)

            val sorenCreated = assertNotNull(repository.loadInstance("soren"))
            // Stopping another instance changes only its lifecycle fields, which the next
            // bootstrap must leave alone.
            repository.upsertInstance(
                sorenCreated.copy(status = ExecutiveStatus.STOPPED, stoppedAt = sorenCreated.createdAt + 1.hours),
            )
            val preserveStopped = bootstrapper.bootstrap()
            // All nine count as unchanged, and the STOPPED status and stoppedAt stay as set.
            assertEquals(9, preserveStopped.unchangedRegistrations)
            assertEquals(ExecutiveStatus.STOPPED, repository.loadInstance("soren")?.status)
            assertEquals(sorenCreated.createdAt + 1.hours, repository.loadInstance("soren")?.stoppedAt)
            // Across the runs, no instance was added or duplicated.
            assertEquals(9, repository.loadAllInstances().size)
            // The four bootstrap runs together sent at least twelve hinted merges through the
            // proxy, so the hosted MERGE form was actually used.
            assertTrue(executedSql.size >= 12)
        } finally {
            vault.deleteRecursively()
        }
    }

    @Test
    fun `hosted Company Brain schema supports canonical reality queries`() {
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        captured.map(::normaliseTsqlToH2).forEach { ddl ->
            h2.createStatement().use { it.execute(ddl) }
        }
        // Inserts one row into each Company Brain table, all under the same tenant. The JSON
        // columns hold empty objects, since only the column set and query shapes are checked.
        h2.createStatement().use { stmt ->
            stmt.executeUpdate(
                """INSERT INTO company_note(
                    note_id, tenant_id, knowledge_type, status, authoritative,
                    freshness, version, updated_at, note_json
                ) VALUES(
                    'observe-snapshot-1', 'acme-hq', 'REPORT', 'ACTIVE', 'PROPOSED',
                    'CURRENT', 1, '2026-09-09T19:50:20Z', '{}'
                )""",
            )
            stmt.executeUpdate(
                """INSERT INTO company_contradiction(
                    contradiction_id, tenant_id, resolution_status, severity,
                    created_at, contradiction_json
                ) VALUES(
                    'contradiction-1', 'acme-hq', 'OPEN', 'LOW',
                    '2026-09-09T19:50:20Z', '{}'
                )""",
            )
            stmt.executeUpdate(
                """INSERT INTO company_knowledge_correction(
                    correction_id, tenant_id, note_id, correction_type, source_authority,
                    corrected_by, corrected_at, correction_json
                ) VALUES(
                    'correction-1', 'acme-hq', 'observe-snapshot-1', 'CLARIFICATION',
                    'OPERATOR', 'owner-1', '2026-09-09T19:50:20Z', '{}'
                )""",
            )
            stmt.executeUpdate(
                """INSERT INTO company_decision(
                    decision_id, tenant_id, state, owner, created_at, decision_json
                ) VALUES(
                    'decision-1', 'acme-hq', 'ACTIVE', 'acme',
                    '2026-09-09T19:50:20Z', '{}'
                )""",
            )
        }
        // Each lookup filters on tenant and, where present, status or note id, and must find its
        // row.
        h2.prepareStatement("SELECT note_json FROM company_note WHERE tenant_id = ?").use { it.setString(1, "acme-hq"); it.executeQuery().use { r -> assertTrue(r.next()) } }
        h2.prepareStatement("SELECT contradiction_json FROM company_contradiction WHERE tenant_id = ? AND resolution_status = ?").use { it.setString(1, "acme-hq"); it.setString(2, "OPEN"); it.executeQuery().use { r -> assertTrue(r.next()) } }
        h2.prepareStatement("SELECT correction_json FROM company_knowledge_correction WHERE tenant_id = ? AND note_id = ?").use { it.setString(1, "acme-hq"); it.setString(2, "observe-snapshot-1"); it.executeQuery().use { r -> assertTrue(r.next()) } }
        h2.prepareStatement("SELECT decision_json FROM company_decision WHERE tenant_id = ?").use { it.setString(1, "acme-hq"); it.executeQuery().use { r -> assertTrue(r.next()) } }
    }

    @Test
    fun hosted_Company_Brain_access_scope_uses_an_atomic_T_SQL_upsert() {
        val preparedSql = mutableListOf<String>()
        // Stubs a PreparedStatement whose executeUpdate reports one row and whose close does
        // nothing; no SQL reaches a database.
        val prepared = proxy(PreparedStatement::class.java) { method, _ ->
            when (method.name) {
                "executeUpdate" -> 1
                "close" -> null
                else -> Sql.methodDefault(method)
            }
        }
        // Records the SQL text of every prepared statement the repository creates.
        val connection = proxy(Connection::class.java) { method, args ->
            when (method.name) {
                "prepareStatement" -> {
                    // Records the SQL text and always hands back the same stub statement.
                    preparedSql += args!![0] as String
                    prepared
                }
                else -> Sql.methodDefault(method)
            }
        }
        val repository = KnowledgeBrainRepository(
            Database(
                connection = connection,
                hostDialect = Dialect.HOSTED_TSQL,
                renew = { connection },
            ),
        )

        // Runs the upsert through the stub; afterwards only the SQL text it prepared is examined.
        repository.upsertAccessScope(
            ExecutiveAccessScope(
                tenantId = "fabrikam-hq",
                userId = "fabrikam",
                mandate = ExecutiveMandate.FOUNDER,
                allowedScopes = setOf(NoteDataScope.INTELLIGENCE),
            ),
        )

        // single() fails on zero or several prepared statements, so the upsert must be exactly one
        // statement.
        val sql = preparedSql.single()
        // The statement must be a MERGE with the HOLDLOCK hint and both match branches, and must
        // not use the ON CONFLICT form.
        assertTrue(sql.startsWith("MERGE company_executive_access_scope WITH (HOLDLOCK)"))
        assertTrue(sql.contains("WHEN MATCHED THEN UPDATE"))
        assertTrue(sql.contains("WHEN NOT MATCHED THEN INSERT"))
        assertFalse(sql.contains("ON CONFLICT"))
    }

    @Test
    fun hosted_DDL_captures_idempotency_guards_for_every_table() {
        val (connection, ddl) = newRecorder()

        SchemaMigrations.apply(connection, Dialect.HOSTED_TSQL)

        // Only statements containing CREATE TABLE are checked. The isNotEmpty check stops the loop
        // from passing vacuously on an empty capture.
        val tableDdl = ddl.filter { "CREATE TABLE" in it }
        assertTrue(tableDdl.isNotEmpty(), "No CREATE TABLE DDL captured")
        for (statement in tableDdl) {
            // Each CREATE TABLE must sit behind an IF OBJECT_ID guard, so a rerun of the
            // migrations skips tables that already exist.
            assertTrue("IF OBJECT_ID" in statement, "Unguarded CREATE TABLE: $statement")
        }
    }

    @Test
    fun hosted_DDL_uses_plain_unique_indexes_for_unconditional_uniqueness() {
        val (connection, ddl) = newRecorder()

        SchemaMigrations.apply(connection, Dialect.HOSTED_TSQL)

        // The expected text comes from SchemaMigrations.tsqlIndexSql itself, so the check is exact
        // string equality.
        val expectedIndexes = listOf(
            SchemaMigrations.tsqlIndexSql(
                name = "uq_conversation_member_conversation_ref",
                table = "conversation_member",
                columns = "conversation_id, ref_id",
                unique = true,
            ),
            SchemaMigrations.tsqlIndexSql(
                name = "uq_conversation_user_state_conversation_user",
                table = "conversation_user_state",
                columns = "conversation_id, user_id",
                unique = true,
            ),
        )
        for (expected in expectedIndexes) {
            // A count of exactly one fails on a missing index, on an altered text such as an added
            // filter, and on a second copy.
            assertEquals(1, ddl.count { it == expected }, "Missing exact unconditional unique index DDL: $expected")
        }
        // No statement may contain the constant filter WHERE 1 = 1.
        assertTrue(
            ddl.none { "WHERE 1 = 1" in it },
            "Constant filtered-index predicates are invalid in SQL Server",
        )
    }

    @Test
    fun hosted_subscription_DDL_delimits_SQL_Server_reserved_plan_identifier() {
        val (connection, ddl) = newRecorder()

        SchemaMigrations.apply(connection, Dialect.HOSTED_TSQL)

        // Exactly one statement must create commercial_subscription, matched ignoring case.
        val subscriptionDdl = ddl.single { it.contains("CREATE TABLE dbo.commercial_subscription", ignoreCase = true) }
        assertTrue(
            "\"plan\" NVARCHAR(64) NOT NULL" in subscriptionDdl,
            "Hosted subscription DDL must delimit the SQL Server reserved PLAN identifier",
        )
        // The multiline regex looks for plan as an unquoted column name at the start of any line
        // of that statement.
        assertFalse(
            Regex("""(?im)^\s*plan\s+NVARCHAR""").containsMatchIn(subscriptionDdl),
            "Hosted subscription DDL must not emit PLAN as an unquoted identifier",
        )
    }

    @Test
    @Suppress("LongMethod")
    fun hosted_DDL_evolves_legacy_full_schema_tables_before_dependent_indexes() {
        // Before any migration runs, builds tables on H2 shaped like the older full schema, so the
        // migrations must evolve existing tables rather than create them.
        h2.createStatement().use { statement ->
            statement.execute(
                """CREATE TABLE approval_request(
                    id VARCHAR(450) PRIMARY KEY, kind VARCHAR(64) NOT NULL, target_id VARCHAR(450) NOT NULL,
                    agent_run_id VARCHAR(450), requested_by VARCHAR(450) NOT NULL, summary CLOB NOT NULL,
                    state VARCHAR(64) NOT NULL, decided_by VARCHAR(450), decision_reason CLOB,
                    created_at VARCHAR(64) NOT NULL, decided_at VARCHAR(64), expires_at VARCHAR(64)
                )""",
            )
            statement.execute(
                """CREATE TABLE executive_objective(
                    id VARCHAR(450) PRIMARY KEY, executive_id VARCHAR(200) NOT NULL,
                    title VARCHAR(450) NOT NULL, description CLOB NOT NULL, status VARCHAR(64) NOT NULL,
                    parent_objective_id VARCHAR(450), child_objective_ids CLOB NOT NULL DEFAULT '',
                    acceptance_criteria CLOB NOT NULL DEFAULT '', created_at VARCHAR(64) NOT NULL,
                    updated_at VARCHAR(64) NOT NULL, completed_at VARCHAR(64)
                )""",
            )
            // Legacy base: only the key and the skill version column.
            statement.execute(
                "CREATE TABLE evaluation_run(legacy_id VARCHAR(450) PRIMARY KEY," +
                    " skill_version_id VARCHAR(450) NOT NULL)",
            )
            // Has its base columns but none of the five columns (assessment_id, service_order_id,
            // report_id, report_attempt_id, artifact_kind) that the migrations add.
            statement.execute(
                """CREATE TABLE assessment_portal_artifact(
                        artifact_id VARCHAR(255) PRIMARY KEY,
                        tenant_id VARCHAR(255) NOT NULL,
                        idempotency_key VARCHAR(200) NOT NULL,
                        request_fingerprint VARCHAR(64) NOT NULL,
                        file_name VARCHAR(255) NOT NULL,
                        mime_type VARCHAR(255) NOT NULL,
                        size_bytes BIGINT NOT NULL,
                        sha256 VARCHAR(64) NOT NULL,
                        confidentiality VARCHAR(64) NOT NULL,
                        storage_reference VARCHAR(2048) NOT NULL,
                        registration_status VARCHAR(64) NOT NULL,
                        authority_version BIGINT,
                        created_at_millis BIGINT NOT NULL,
                        registered_at_millis BIGINT
                    )""",
            )
            // Every other legacy table with evolved columns starts as a bare key-only table.
            val evolvedTableRoots = setOf(
                "approval_request",
                "assessment_portal_artifact",
                "evaluation_run",
                "executive_objective",
                "conversation",
                "message",
            )
            // The set difference leaves seven tables: provider_config, model_definition,
            // agent_definition, skill_version, remote_device_trust, work_item and
            // company_objective. Conversation and message get no table here at all.
            for (tableRoot in legacyHostedColumns.map { it.first }.toSet() - evolvedTableRoots) {
                statement.execute(
                    "CREATE TABLE $tableRoot(legacy_id VARCHAR(450) PRIMARY KEY)",
                )
            }
            // Seed one legacy row in each versioned table.
            for (legacyInsert in listOf("provider_config", "model_definition", "agent_definition", "skill_version")) {
                // Each row id is the table name plus -1, for example provider_config-1, which the
                // revision checks below look up.
                statement.execute(
                    "INSERT INTO $legacyInsert(legacy_id) VALUES('${legacyInsert}-1')",
                )
            }
            // Legacy rows whose added columns must be backfilled by the migrations.
            statement.execute(
                "INSERT INTO remote_device_trust(legacy_id) VALUES('device-1')",
            )
            // Only the key is set, so every added column's value must come from the migrations.
            statement.execute(
                "INSERT INTO work_item(legacy_id) VALUES('work-1')",
            )
        }

        // The recorder captures text only; H2 is touched when the rewritten statements run below.
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        // All statements are rewritten before any runs. The keep-or-drop choice for guarded index
        // statements is therefore made against the pre-built legacy tables, such as
        // evaluation_run.
        val h2Ddl = captured.map { normaliseTsqlToH2(it) }
        for (statement in h2Ddl) {
            h2.createStatement().use { it.execute(statement) }
        }
        // H2 reports names in upper case, so they are lower-cased with Locale.ROOT before being
        // compared with the lower-case pairs.
        val evolvedColumns = h2.createStatement().use { statement ->
            statement.executeQuery(
                """SELECT table_name, column_name FROM information_schema.columns
                   WHERE table_schema = 'PUBLIC'""",
            ).use { rows ->
                buildSet {
                    while (rows.next()) {
                        add(
                            rows.getString(1).lowercase(Locale.ROOT) to
                                rows.getString(2).lowercase(Locale.ROOT),
                        )
                    }
                }
            }
        }
        // Every legacy column the migrations evolve must now exist.
        assertTrue(evolvedColumns.containsAll(legacyHostedColumns))
        h2.createStatement().use { statement ->
            // Existing rows of versioned tables start at revision 1.
            for (legacyInsert in listOf("provider_config", "model_definition", "agent_definition", "skill_version")) {
                statement.executeQuery(
                    "SELECT revision FROM $legacyInsert WHERE legacy_id = '$legacyInsert-1'",
                ).use { rows ->
                    assertTrue(rows.next())
                    // Rows that predate the revision column read back as revision 1.
                    assertEquals(1L, rows.getLong(1))
                }
            }
            statement.executeQuery(
                "SELECT device_credential_version, revision " +
                    "FROM remote_device_trust WHERE legacy_id = 'device-1'",
            ).use { rows ->
                assertTrue(rows.next())
                // The trusted-device row reads 1 for both its credential version and its revision.
                assertEquals(1L, rows.getLong(1))
                assertEquals(1L, rows.getLong(2))
            }
            statement.executeQuery(
                "SELECT resolved_model_id, tool_permissions_allowed, tool_permissions_denied," +
                    " high_risk FROM work_item WHERE legacy_id = 'work-1'",
            ).use { rows ->
                assertTrue(rows.next())
                // Backfilled text columns are empty strings, not NULL, and high_risk reads as 0
                // through getLong.
                assertEquals("", rows.getString(1))
                assertEquals("", rows.getString(2))
                assertEquals("", rows.getString(3))
                assertEquals(0L, rows.getLong(4))
            }
            // Table and index names are given in upper case because that is how H2 stores unquoted
            // identifiers. Exactly one index of that name must exist.
            statement.executeQuery(
                "SELECT COUNT(*) FROM information_schema.indexes " +
                    "WHERE table_name = 'EVALUATION_RUN' AND " +
                    "index_name = 'IDX_EVALUATION_RUN_CONTENT'",
            ).use { rows ->
                assertTrue(rows.next())
                assertEquals(1, rows.getInt(1))
            }
        }
        // indexOfFirst gives -1 when the statement is absent. The first assertion below catches a
        // missing column addition, and the second also fails on a missing index, since -1 is never
        // greater.
        val evolutionIndex = captured.indexOfFirst {
            it == SchemaMigrations.tsqlAddColumnIfMissingSql(
                "executive_objective",
                "tenant_id",
                "NVARCHAR(200)",
            )
        }
        val tenantIndex = captured.indexOfFirst {
            it == SchemaMigrations.tsqlIndexSql(
                "idx_exec_objective_tenant",
                "executive_objective",
                "tenant_id, executive_id",
                false,
            )
        }
        assertTrue(evolutionIndex >= 0)
        assertTrue(
            tenantIndex > evolutionIndex,
            "Legacy tenant column must be added before its dependent index",
        )
    }

    @Test
    @Suppress("MaxLineLength")
    fun hosted_legacy_evolution_covers_every_column_added_since_deployed_full_schema_image() {
        // Only captured text is examined here; nothing runs on H2.
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)

        // Collect every (table, column) pair probed by a COL_LENGTH guard.
        val matcher = Regex("""COL_LENGTH\('dbo\.([a-z0-9_]+)', '([a-z0-9_]+)'\)""")
        // find returns the first match, so each statement contributes only its first COL_LENGTH
        // probe.
        val emitted = captured.mapNotNull { statement ->
            matcher.find(statement)?.destructured?.let { (table, column) -> table to column }
        }.toSet()
        // With exact equality, the test fails on a guarded column missing from legacyHostedColumns
        // and on a listed column that is not guarded.
        assertEquals(legacyHostedColumns, emitted)
        // The legacy evaluation_run index must be emitted through tsqlIndexIfTableExistsSql with
        // exactly these arguments.
        assertTrue(
            captured.contains(
                SchemaMigrations.tsqlIndexIfTableExistsSql(
                    "idx_evaluation_run_content",
                    "evaluation_run",
                    "skill_version_id, content_hash",
                    false,
                ),
            ),
        )
    }

    @Test
    fun hosted_migration_repairs_only_blank_legacy_agent_message_colours_when_agent_definitions_exist() {
        val (recorded, ddl) = newRecorder()
        SchemaMigrations.apply(recorded, Dialect.HOSTED_TSQL)

        // Run the hosted DDL that exercises the repair.
        ddl.map(::normaliseTsqlToH2).forEach { stmt ->
            h2.createStatement().use { it.execute(stmt) }
        }

        // The replay above was rewritten while the database was empty, so it turned the repair
        // into SELECT 1. agent_definition is created here with just the columns the repair reads.
        h2.createStatement().use { st ->
            st.execute("CREATE TABLE agent_definition(id VARCHAR(450) PRIMARY KEY, avatar_color VARCHAR(64) NOT NULL)")
            // One agent with a colour, to be copied into its blank messages.
            st.execute("INSERT INTO agent_definition(id, avatar_color) VALUES('agent-atlas', '#2563eb')")
            // Four messages: one with a NULL colour, one with a whitespace colour, one with an
            // existing colour, and a user message with none.
            st.execute(
                """
                INSERT INTO message(
                    id, conversation_id, author_id, author_kind, author_name, author_avatar_color,
                    kind, body, mentions, attachments_enabled, is_local, waiting_for_user, blocked,
                    created_at, seq
                ) VALUES
                    ('m-null', 'c-1', 'agent-atlas', 'AGENT', 'Atlas', NULL,
                     'AGENT', 'legacy null', '', FALSE, FALSE, FALSE, FALSE, '2026-01-01T00:00:00Z', 1),
                    ('m-blank', 'c-1', 'agent-atlas', 'AGENT', 'Atlas', '   ',
                     'AGENT', 'legacy blank', '', FALSE, FALSE, FALSE, FALSE, '2026-01-01T00:00:01Z', 2),
                    ('m-existing', 'c-1', 'agent-atlas', 'AGENT', 'Atlas', '#123456',
                     'AGENT', 'historical snapshot', '', FALSE, FALSE, FALSE, FALSE, '2026-01-01T00:00:02Z', 3),
                    ('m-user', 'c-1', 'user-local', 'USER', 'Sam', NULL,
                     'HUMAN', 'human', '', FALSE, FALSE, FALSE, FALSE, '2026-01-01T00:00:03Z', 4)
                """.trimIndent(),
            )
        }

        // The hosted DDL must contain exactly one statement matching all three fragments.
        val repair = ddl.single {
            "UPDATE m" in it &&
                "SET author_avatar_color = a.avatar_color" in it &&
                "INNER JOIN dbo.agent_definition" in it
        }
        // The T-SQL guards on both tables existing, and repairs only agent messages whose colour
        // is NULL or blank after trimming.
        assertTrue("OBJECT_ID('dbo.message') IS NOT NULL" in repair)
        assertTrue("OBJECT_ID('dbo.agent_definition') IS NOT NULL" in repair)
        assertTrue("m.author_kind = 'AGENT'" in repair)
        assertTrue("m.author_avatar_color IS NULL" in repair)
        assertTrue("LTRIM(RTRIM(m.author_avatar_color)) = ''" in repair)

        // Replay the repair twice; rows that already carry a colour must keep it.
        repeat(2) {
            // Rewritten now that both tables exist, so it becomes the UPDATE rather than SELECT 1.
            // The second run must change nothing.
            h2.createStatement().use { it.executeUpdate(normaliseTsqlToH2(repair)) }
        }

        val colours = h2.createStatement().use { st ->
            st.executeQuery("SELECT id, author_avatar_color FROM message ORDER BY seq").use { rs ->
                buildMap {
                    while (rs.next()) put(rs.getString("id"), rs.getString("author_avatar_color"))
                }
            }
        }
        // m-null (NULL) and m-blank ("   ", which trims to "") take #2563eb from agent-atlas.
        // m-existing keeps #123456, and m-user is a USER message, so it stays NULL.
        assertEquals("#2563eb", colours["m-null"])
        assertEquals("#2563eb", colours["m-blank"])
        assertEquals("#123456", colours["m-existing"])
        assertNull(colours["m-user"])
    }

    @Test
    fun hosted_executive_consultation_schema_supports_idempotent_thread_persistence() {
        val (recorded, ddl) = newRecorder()
        SchemaMigrations.apply(recorded, Dialect.HOSTED_TSQL)
        ddl.map(::normaliseTsqlToH2).forEach { stmt ->
            h2.createStatement().use { it.execute(stmt) }
        }

        // Inserts a user turn and the assistant reply under one tenant, account and executive,
        // with distinct invocation keys.
        h2.prepareStatement(
            """
            INSERT INTO executive_portal_consultation_messages(
                message_id, tenant_id, account_id, executive_id, invocation_key,
                role, content, created_at_millis, metadata_json
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, "exec-msg-user-1")
            ps.setString(2, "tnt-biz-1")
            ps.setString(3, "acc-1")
            ps.setString(4, "calder")
            ps.setString(5, "inv-key-1:user")
            ps.setString(6, "USER")
            ps.setString(7, "Summarise monthly cash burn.")
            // The two created_at_millis values differ by one, which puts the user turn first.
            ps.setLong(8, 1_700_000_000_000L)
            ps.setString(9, """{"schemaVersion":2}""")
            assertEquals(1, ps.executeUpdate())

            ps.setString(1, "exec-msg-assistant-1")
            ps.setString(2, "tnt-biz-1")
            ps.setString(3, "acc-1")
            ps.setString(4, "calder")
            ps.setString(5, "inv-key-1:assistant")
            ps.setString(6, "ASSISTANT")
            ps.setString(7, "Monthly cash burn is within approved runway targets.")
            ps.setLong(8, 1_700_000_000_001L)
            ps.setString(9, """{"schemaVersion":2,"modelId":"qwen2.5-7b-instruct"}""")
            assertEquals(1, ps.executeUpdate())
        }

        // Sorting by created_at_millis and then message_id gives a fixed order even when times
        // tie.
        h2.prepareStatement(
            """
            SELECT message_id, role, content
            FROM executive_portal_consultation_messages
            WHERE tenant_id = ? AND account_id = ? AND executive_id = ?
            ORDER BY created_at_millis ASC, message_id ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, "tnt-biz-1")
            ps.setString(2, "acc-1")
            ps.setString(3, "calder")
            ps.executeQuery().use { rs ->
                assertTrue(rs.next())
                // USER comes back before ASSISTANT because of its earlier timestamp.
                assertEquals("USER", rs.getString("role"))
                assertTrue(rs.next())
                assertEquals("ASSISTANT", rs.getString("role"))
            }
        }
    }

    private fun normaliseTsqlToH2(stmt: String): String {
        // The rewrites run in order. The three guarded rewrites match on the T-SQL guards and the
        // dbo. prefix, so they must run before the generic guard drops and the dbo. strip remove
        // what they look for. Type and index rewrites then work on plain text. A statement that
        // matches no guard pattern only loses dbo. and brackets and has its types and CREATE forms
        // changed.
        var s = stmt
        // Turn the guarded agent-colour backfill into its plain UPDATE once
        // both tables exist in H2; otherwise emit a no-op.
        s = s.replace(
            Regex(
                """IF OBJECT_ID\('dbo\.message'\) IS NOT NULL\s+AND OBJECT_ID\('dbo\.agent_definition'\) IS NOT NULL\s+(UPDATE .+)""",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
            ),
        ) {
            // The matched text is not reused. The result is a fixed H2 UPDATE with the same
            // conditions, or SELECT 1 when either table is missing at the moment of the rewrite.
            avatarColorBackfillReplacement(it)
        }
        // Rewrite guarded column additions into H2's idempotent ADD COLUMN form.
        s = s.replace(
            Regex(
                """IF OBJECT_ID\('dbo\.([a-z0-9_]+)'\) IS NOT NULL AND COL_LENGTH\('dbo\.\1', '([a-z0-9_]+)'\) IS NULL ALTER TABLE dbo\.\1 ADD \[\2] (.+)""",
                RegexOption.IGNORE_CASE,
            ),
        ) { match ->
            addColumnReplacement(match)
        }
        // Keep guarded index creation only when the table already exists in H2.
        s = s.replace(
            Regex(
                """IF OBJECT_ID\('dbo\.([a-z0-9_]+)'\) IS NOT NULL AND NOT EXISTS \(SELECT 1 FROM sys\.indexes WHERE name = '([a-z0-9_]+)' AND object_id = OBJECT_ID\('dbo\.\1'\)\) (CREATE .+)""",
                RegexOption.IGNORE_CASE,
            ),
        ) { match ->
            createIfTableExistsReplacement(match)
        }
        // Drop `IF OBJECT_ID('dbo.<table>') IS NULL` guards in front of CREATE TABLE.
        s = s.replace(
            Regex("""IF OBJECT_ID\('dbo\.(\w+)'\) IS NULL\s*"""),
            "",
        )
        // Drop the index-existence guards similarly.
        s = s.replace(
            Regex("""IF NOT EXISTS \(SELECT 1 FROM sys\.indexes WHERE name = '[^']+' AND object_id = OBJECT_ID\('dbo\.(\w+)'\)\)\s*"""),
            "",
        )
        // Strip the `dbo.` qualifier from any remaining references.
        s = s.replace("dbo.", "")
        // Unbracket identifiers (`[name]` → `name`).
        s = Regex("""\[([A-Za-z_][A-Za-z0-9_]*)]""").replace(s, "$1")
        // Replace NVARCHAR(MAX) with CLOB.
        s = s.replace(Regex("NVARCHAR\\(MAX\\)"), "CLOB")
        // Replace NVARCHAR(n) with VARCHAR(n).
        s = s.replace(Regex("NVARCHAR\\((\\d+)\\)"), "VARCHAR($1)")
        // Replace bare BIT with BOOLEAN.
        s = s.replace(Regex("\\bBIT\\b"), "BOOLEAN")
        // Replace BIGINT IDENTITY(1,1) with H2's GENERATED BY DEFAULT form.
        s = s.replace(
            Regex("BIGINT IDENTITY\\(1,1\\)"),
            "BIGINT GENERATED BY DEFAULT AS IDENTITY",
        )
        // Drop the WHERE filter from filtered unique indexes.
        s = s.replace(
            Regex("""CREATE UNIQUE INDEX (\w+) ON (\w+) \(([^)]+)\) WHERE (.+)$"""),
        ) { m -> uniqueIndexReplacement(m) }
        // Make all CREATE INDEX statements idempotent.
        s = s.replace(
            Regex("""CREATE (UNIQUE )?INDEX (\w+) ON (\w+) \(([^)]+)\)(?! WHERE)"""),
            "CREATE $1INDEX IF NOT EXISTS $2 ON $3 ($4)",
        )
        // Make CREATE TABLE idempotent.
        s = s.replace(
            Regex("CREATE TABLE "),
            "CREATE TABLE IF NOT EXISTS ",
        )
        // Example of the last steps: "CREATE UNIQUE INDEX uq_x ON t (a) WHERE b IS NOT NULL"
        // becomes "CREATE UNIQUE INDEX IF NOT EXISTS uq_x ON t (a)", so on H2 uniqueness covers
        // every row. The general index rewrite then reads IF as the index name, followed by NOT
        // rather than ON, so it does not apply twice. The filtered-index pattern ends at $, so it
        // matches only when the filter runs to the end of the statement.
        return s.trim()
    }

    /**
     * True only when H2's metadata lists a base table of that name in the PUBLIC schema; views do
     * not count. The answer reflects the database at the moment of the call.
     */
    private fun h2TableExists(viewName: String): Boolean {
        // H2 stores unquoted identifiers in upper case.
        return h2.metaData.getTables(null, "PUBLIC", viewName.uppercase(), arrayOf("TABLE")).use { it.next() }
    }

    /**
     * Connection backed by a JDK dynamic proxy that records every SQL string
     * handed to its statements instead of running it.
     */
    private fun newRecorder(): Pair<Connection, List<String>> {
        val executed = mutableListOf<String>()
        // Only Statement objects from createStatement record SQL. Every other Connection call,
        // prepareStatement included, returns defaultResult's value, which is null for object
        // types.
        val conn = proxy(Connection::class.java) { method, args ->
            when (method.name) {
                "createStatement" -> proxy(Statement::class.java) { statementMethod, statementArgs ->
                    val sql = statementArgs.firstOrNull()
                    // Records every execute-prefixed Statement call whose first argument is a
                    // String, and returns false, 0 or null as defaultResult gives.
                    if (statementMethod.name.startsWith("execute") && sql is String) executed.add(sql)
                    defaultResult(statementMethod)
                }
                else -> defaultResult(method)
            }
        }
        // This is the same live list the proxy appends to, so callers read it after
        // SchemaMigrations.apply returns.
        return conn to executed
    }

    /**
     * The JDK passes null for a method without arguments, so the handler always receives an array.
     * Every method, including equals, hashCode and toString, goes to the handler.
     */
    private fun <T> proxy(iface: Class<T>, handler: (Method, Array<Any?>) -> Any?): T {
        @Suppress("UNCHECKED_CAST")
        return Proxy.newProxyInstance(
            iface.classLoader,
            arrayOf(iface),
        ) { _, m, a -> handler(m, a ?: emptyArray()) } as T
    }

    /**
     * Primitive return types need a non-null value, because a proxy returning null for one throws
     * NullPointerException; reference types get null.
     */
    private fun defaultResult(method: Method): Any? = when (method.returnType) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        else -> null
    }


    // Replays the captured DDL against H2 after translating it from T-SQL.
    private fun applyCaptured(captured: List<String>) {
        captured.forEach { ddl ->
            h2.createStatement().use { it.execute(normaliseTsqlToH2(ddl)) }
        }
    }

    // ----- Tiny stub JDBC ----------------------------------------------------

    private fun stubStatementHandler(method: Method, args: Array<Any?>): Any? =
        when (method.name) {
            "executeUpdate" -> 1
            "close" -> Unit
            else -> defaultResult(method)
        }

    // Connection stub: records every prepared SQL text and hands back the given statement.
    private fun preparedStatementHandler(
        preparedSql: MutableList<String>,
        ps: PreparedStatement,
        method: Method,
        args: Array<Any?>
    ): Any? = when (method.name) {
        "prepareStatement" -> { preparedSql.add(args[0] as String); ps }
        "isClosed" -> false
        "close" -> Unit
        "isValid" -> true
        "getAutoCommit" -> true
        else -> defaultResult(method)
    }

    // ----- T-SQL to H2 rewrite replacements ----------------------------------

    // Backfills agent avatar colours only when both tables are present in H2.
    private fun avatarColorBackfillReplacement(match: MatchResult): CharSequence =
        if (h2TableExists("message") && h2TableExists("agent_definition"))
            "UPDATE dbo.message\nSET author_avatar_color = (\n    SELECT a.avatar_color\n    FROM dbo.agent_definition AS a\n    WHERE a.id = dbo.message.author_id\n)\nWHERE author_kind = 'AGENT'\n  AND COALESCE(TRIM(author_avatar_color), '') = ''\n  AND EXISTS (\n      SELECT 1\n      FROM dbo.agent_definition AS a\n      WHERE a.id = dbo.message.author_id\n        AND COALESCE(TRIM(a.avatar_color), '') <> ''\n  )"
        else "SELECT 1"

    /**
     * Example: "IF OBJECT_ID('dbo.work_item') IS NOT NULL AND COL_LENGTH('dbo.work_item',
     * 'high_risk') IS NULL ALTER TABLE dbo.work_item ADD [high_risk] <definition>" becomes "ALTER
     * TABLE IF EXISTS work_item ADD COLUMN IF NOT EXISTS high_risk <definition>". Both IF forms
     * make it a no-op on H2 when the table is absent or the column already exists.
     */
    private fun addColumnReplacement(match: MatchResult): CharSequence =
        "ALTER TABLE IF EXISTS " + match.groupValues[1] + " ADD COLUMN IF NOT EXISTS " +
            match.groupValues[2] + " " + match.groupValues[3]

    // Keeps the guarded statement only if its table exists; otherwise a no-op.
    private fun createIfTableExistsReplacement(match: MatchResult): CharSequence =
        if (h2TableExists(match.groupValues[1])) match.groupValues[3] else "SELECT 1"

    /**
     * Rebuilt from only the index name, table and columns, so the WHERE filter is dropped and IF
     * NOT EXISTS is added.
     */
    private fun uniqueIndexReplacement(match: MatchResult): CharSequence =
        "CREATE UNIQUE INDEX IF NOT EXISTS " + match.groupValues[1] + " ON " +
            match.groupValues[2] + " (" + match.groupValues[3] + ")"

    // ----- SQL-capturing connection -----------------------------------------

    private fun newRecorder(
        captured: MutableList<String>,
        method: Method,
        args: Array<Any?>
    ): Any? = if (method.name == "createStatement") {
        proxy(Statement::class.java) { sm, sa ->
            when (sm.name) {
                "execute", "executeUpdate", "executeLargeUpdate", "addBatch" -> {
                    captured.add(sa[0] as String)
                    defaultResult(sm)
                }
                "close" -> Unit
                else -> defaultResult(sm)
            }
        }
    } else if (method.name == "close") Unit
    else defaultResult(method)
}

/**
 * Returns fixed answers. consult gives an input with one UNKNOWN evidence reference and empty
 * lists, stamped with now, and handoffs and usage are empty. events returns whatever list
 * sourceEvents holds at the time of the call, so a holder of the same Ref can change it between
 * calls.
 */
private class HostedSchemaCompatibilityExecutiveSource(
    private val now: Instant,
    private val sourceEvents: Ref.ObjectRef<List<CompanyOperatingEvent>>,
) : CompanyExecutiveSource {
    override fun consult(
        context: HqAccessContext,
        mode: CompanyDataMode,
        executiveId: String,
        question: String,
    ): CompanyExecutiveInput = CompanyExecutiveInput(
        executiveId = executiveId,
        tenantId = context.tenantId,
        dataMode = mode,
        evidenceRefs = listOf("UNKNOWN: hosted test evidence only"),
        handoffs = emptyList(),
        decisions = emptyList(),
        reviewDebt = emptyList(),
        blockers = emptyList(),
        generatedAt = now,
    )

    override fun handoffs(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent> =
        emptyList()

    override fun events(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent> =
        sourceEvents.element

    override fun usage(
        context: HqAccessContext,
        mode: CompanyDataMode,
        from: Instant,
        to: Instant,
    ): List<CompanyExecutiveUsage> = emptyList()
}
