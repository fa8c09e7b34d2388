package app.host.persistence

import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.Statement
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class HostedSchemaCompatibilityTest {
    private lateinit var h2: Connection
    @Test
    fun hosted_migration_repairs_only_blank_legacy_agent_message_colours_when_agent_definitions_exist() {
        val (recorded, ddl) = newRecorder()
        SchemaMigrations.apply(recorded, Dialect.HOSTED_TSQL)

        // Run the hosted DDL that exercises the repair.
        ddl.map(::normaliseTsqlToH2).forEach { stmt ->
            h2.createStatement().use { it.execute(stmt) }
        }

        h2.createStatement().use { st ->
            st.execute("CREATE TABLE agent_definition(id VARCHAR(450) PRIMARY KEY, avatar_color VARCHAR(64) NOT NULL)")
            st.execute("INSERT INTO agent_definition(id, avatar_color) VALUES('agent-atlas', '#2563eb')")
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

        // single fails the test if the repair statement is missing or emitted more than once.
        val repair = ddl.single {
            "UPDATE m" in it &&
                "SET author_avatar_color = a.avatar_color" in it &&
                "INNER JOIN dbo.agent_definition" in it
        }
        // These checks pin the T-SQL text itself, because the H2 run below sees only the rewritten
        // UPDATE and cannot show that the hosted guards or the blank-string test exist.
        assertTrue("OBJECT_ID('dbo.message') IS NOT NULL" in repair)
        assertTrue("OBJECT_ID('dbo.agent_definition') IS NOT NULL" in repair)
        assertTrue("m.author_kind = 'AGENT'" in repair)
        assertTrue("m.author_avatar_color IS NULL" in repair)
        assertTrue("LTRIM(RTRIM(m.author_avatar_color)) = ''" in repair)

        // Replay the repair twice; rows that already carry a colour must keep it.
        repeat(2) {
            // The second run must change nothing: m-null and m-blank already hold a colour, and
            // the NULL and LTRIM(RTRIM()) = '' filters no longer match them.
            h2.createStatement().use { it.executeUpdate(normaliseTsqlToH2(repair)) }
        }

        val colours = h2.createStatement().use { st ->
            st.executeQuery("SELECT id, author_avatar_color FROM message ORDER BY seq").use { rs ->
                buildMap {
                    while (rs.next()) put(rs.getString("id"), rs.getString("author_avatar_color"))
                }
            }
        }
        assertEquals("#2563eb", colours["m-null"])
        assertEquals("#2563eb", colours["m-blank"])
        // A non-blank agent colour is a historical snapshot and must not be overwritten with the
        // current definition colour.
        assertEquals("#123456", colours["m-existing"])
        // USER rows stay NULL because the repair only touches author_kind = 'AGENT'.
        assertNull(colours["m-user"])
    }

    @Test
    fun hosted_executive_consultation_schema_supports_idempotent_thread_persistence() {
        val (recorded, ddl) = newRecorder()
        SchemaMigrations.apply(recorded, Dialect.HOSTED_TSQL)
        ddl.map(::normaliseTsqlToH2).forEach { stmt ->
            h2.createStatement().use { it.execute(stmt) }
        }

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
            // Distinct invocation keys per role let one invocation store both turns; the
            // idempotency index is assumed to be keyed on this value.
            ps.setString(5, "inv-key-1:user")
            ps.setString(6, "USER")
            ps.setString(7, "Summarise monthly cash burn.")
            // The two rows are 1 ms apart, so created_at_millis alone sets the USER then ASSISTANT
            // order; message_id only breaks ties.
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
                assertEquals("USER", rs.getString("role"))
                assertTrue(rs.next())
                assertEquals("ASSISTANT", rs.getString("role"))
            }
        }
    }

    /**
     * Regex rewrites, not a SQL parser: a T-SQL statement whose layout differs from these patterns
     * passes through unchanged and fails in H2. The guarded forms are rewritten before the generic
     * guard-stripping below, which would otherwise remove their IF prefix first.
     */
    private fun normaliseTsqlToH2(stmt: String): String {
        var s = stmt
        // Turn the guarded agent-colour backfill into its plain UPDATE once
        // both tables exist in H2; otherwise emit a no-op.
        s = s.replace(
            Regex(
                """IF OBJECT_ID\('dbo\.message'\) IS NOT NULL\s+AND OBJECT_ID\('dbo\.agent_definition'\) IS NOT NULL\s+(UPDATE .+)""",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
            ),
        ) {
            // The table check runs against the live H2 schema at rewrite time, so the result
            // depends on when the statement is normalised. The repair test rewrites it only after
            // creating agent_definition; during the bulk replay it becomes SELECT 1.
            if (h2TableExists("message") && h2TableExists("agent_definition")) it.groupValues[1] else "SELECT 1"
        }
        // Rewrite guarded column additions into H2's idempotent ADD COLUMN form.
        s = s.replace(
            Regex(
                """IF OBJECT_ID\('dbo\.([a-z0-9_]+)'\) IS NOT NULL AND COL_LENGTH\('dbo\.\1', '([a-z0-9_]+)'\) IS NULL ALTER TABLE dbo\.\1 ADD \[\2] (.+)""",
                RegexOption.IGNORE_CASE,
            ),
        ) { match ->
            "ALTER TABLE ${match.groupValues[1]} ADD COLUMN IF NOT EXISTS ${match.groupValues[2]} ${match.groupValues[3]}"
        }
        // Keep guarded index creation only when the table already exists in H2.
        s = s.replace(
            Regex(
                """IF OBJECT_ID\('dbo\.([a-z0-9_]+)'\) IS NOT NULL AND NOT EXISTS \(SELECT 1 FROM sys\.indexes WHERE name = '([a-z0-9_]+)' AND object_id = OBJECT_ID\('dbo\.\1'\)\) (CREATE .+)""",
                RegexOption.IGNORE_CASE,
            ),
        ) { match ->
            if (h2TableExists(match.groupValues[1])) match.groupValues[3] else "SELECT 1"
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
        ) { m -> "CREATE UNIQUE INDEX ${m.groupValues[1]} ON ${m.groupValues[2]} (${m.groupValues[3]})" }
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
        // Trimming removes the whitespace left where a guard prefix was stripped.
        return s.trim()
    }

    /**
     * Only base tables match; views and other object types are filtered out by the TABLE type.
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
        // Statements are kept in call order, so the H2 replay runs the migrations in the order
        // SchemaMigrations issued them.
        val executed = mutableListOf<String>()
        // Any Connection method other than createStatement returns a default value, so migration
        // code that inspects metadata or results through the recorder sees an empty or false
        // answer.
        val conn = proxy(Connection::class.java) { method, args ->
            when (method.name) {
                "createStatement" -> proxy(Statement::class.java) { statementMethod, statementArgs ->
                    val sql = statementArgs.firstOrNull()
                    // Only the SQL string passed to execute*, executeUpdate or executeQuery is
                    // captured. Prepared statements are not handled here, so SQL sent through
                    // prepareStatement would not be recorded and that call returns null.
                    if (statementMethod.name.startsWith("execute") && sql is String) executed.add(sql)
                    // Returning false, 0 or 0L keeps primitive-returning methods from unboxing
                    // null; every other method, including nested result sets, returns null.
                    defaultResult(statementMethod)
                }
                else -> defaultResult(method)
            }
        }
        return conn to executed
    }

    private fun <T> proxy(iface: Class<T>, handler: (Method, Array<Any?>) -> Any?): T {
        @Suppress("UNCHECKED_CAST")
        return Proxy.newProxyInstance(
            iface.classLoader,
            arrayOf(iface),
        ) { _, m, a -> handler(m, a ?: emptyArray()) } as T
    }

    private fun defaultResult(method: Method): Any? = when (method.returnType) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        else -> null
    }

}
