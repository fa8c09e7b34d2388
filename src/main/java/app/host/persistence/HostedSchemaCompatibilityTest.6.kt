package app.host.persistence

import java.sql.Connection
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Replays the hosted T-SQL migrations, normalised to H2, over a database shaped like the
 * legacy full-schema image and checks that the legacy tables are evolved correctly.
 */
class HostedSchemaCompatibilityTest {

    private lateinit var h2: Connection

    private val legacyHostedColumns: Set<Pair<String, String>>

    @Test
    @Suppress("LongMethod")
    fun hosted_DDL_evolves_legacy_full_schema_tables_before_dependent_indexes() {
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
            for (tableRoot in legacyHostedColumns.map { it.first }.toSet() - evolvedTableRoots) {
                statement.execute(
                    "CREATE TABLE $tableRoot(legacy_id VARCHAR(450) PRIMARY KEY)",
                )
            }
            // Seed one legacy row in each versioned table.
            for (legacyInsert in listOf("provider_config", "model_definition", "agent_definition", "skill_version")) {
                // The table name doubles as the key prefix, giving keys such as provider_config-1
                // that the revision check later reads back.
                statement.execute(
                    "INSERT INTO $legacyInsert(legacy_id) VALUES('${legacyInsert}-1')",
                )
            }
            // Legacy rows whose added columns must be backfilled by the migrations.
            statement.execute(
                "INSERT INTO remote_device_trust(legacy_id) VALUES('device-1')",
            )
            statement.execute(
                "INSERT INTO work_item(legacy_id) VALUES('work-1')",
            )
        }

        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        // Every captured T-SQL statement is normalised and executed in capture order, so a
        // migration that indexes a column before adding it fails here with an H2 error.
        val h2Ddl = captured.map { normaliseTsqlToH2(it) }
        for (statement in h2Ddl) {
            h2.createStatement().use { it.execute(statement) }
        }
        // H2 reports unquoted identifiers in upper case, so both names are lowercased to compare
        // with the lowercase pairs in legacyHostedColumns.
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
                // Each legacy row was inserted with only legacy_id, so revision here comes
                // entirely from the migration's default or backfill.
                statement.executeQuery(
                    "SELECT revision FROM $legacyInsert WHERE legacy_id = '$legacyInsert-1'",
                ).use { rows ->
                    assertTrue(rows.next())
                    assertEquals(1L, rows.getLong(1))
                }
            }
            // Both values were absent on the legacy row, so a result of 1 shows the migration
            // filled existing rows rather than leaving them null.
            statement.executeQuery(
                "SELECT device_credential_version, revision " +
                    "FROM remote_device_trust WHERE legacy_id = 'device-1'",
            ).use { rows ->
                assertTrue(rows.next())
                assertEquals(1L, rows.getLong(1))
                assertEquals(1L, rows.getLong(2))
            }
            // Added text columns must be backfilled as empty strings and high_risk as 0, not null,
            // on rows that predate them.
            statement.executeQuery(
                "SELECT resolved_model_id, tool_permissions_allowed, tool_permissions_denied," +
                    " high_risk FROM work_item WHERE legacy_id = 'work-1'",
            ).use { rows ->
                assertTrue(rows.next())
                assertEquals("", rows.getString(1))
                assertEquals("", rows.getString(2))
                assertEquals("", rows.getString(3))
                assertEquals(0L, rows.getLong(4))
            }
            // The index name is upper case because H2 stores unquoted names that way; exactly one
            // match shows the table-existence guarded index was created once.
            statement.executeQuery(
                "SELECT COUNT(*) FROM information_schema.indexes " +
                    "WHERE table_name = 'EVALUATION_RUN' AND " +
                    "index_name = 'IDX_EVALUATION_RUN_CONTENT'",
            ).use { rows ->
                assertTrue(rows.next())
                assertEquals(1, rows.getInt(1))
            }
        }
        // The column add and its index are both looked up by exact text match against the captured
        // statements, so if either builder changes its output this yields -1 and the ordering
        // check fails rather than passing silently.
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
        // A negative value means the tenant column add was never emitted, which would make the
        // ordering check that follows meaningless.
        assertTrue(evolutionIndex >= 0)
        assertTrue(
            tenantIndex > evolutionIndex,
            "Legacy tenant column must be added before its dependent index",
        )
    }

    @Test
    @Suppress("MaxLineLength")
    fun hosted_legacy_evolution_covers_every_column_added_since_deployed_full_schema_image() {
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)

        // Collect every (table, column) pair probed by a COL_LENGTH guard.
        val matcher = Regex("""COL_LENGTH\('dbo\.([a-z0-9_]+)', '([a-z0-9_]+)'\)""")
        // Only the first COL_LENGTH guard in each statement is matched, and a statement without a
        // guard is dropped, so the set holds exactly the pairs the migrations check before adding.
        val emitted = captured.mapNotNull { statement ->
            matcher.find(statement)?.destructured?.let { (table, column) -> table to column }
        }.toSet()
        // Set equality fails both when a legacy column has no guard and when a guard exists that
        // the expected set does not list.
        assertEquals(legacyHostedColumns, emitted)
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
}
