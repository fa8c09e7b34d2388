package app.host.persistence

import app.shared.domain.ExecutiveAccessScope
import app.shared.domain.ExecutiveMandate
import app.shared.domain.NoteDataScope
import java.sql.Connection
import java.sql.PreparedStatement
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class HostedSchemaCompatibilityTest {

    @Test
    fun hosted_Company_Brain_access_scope_uses_an_atomic_T_SQL_upsert() {
        val preparedSql = mutableListOf<String>()
        // Every statement reports one affected row and ignores closing, so the repository sees a
        // successful write without a real database.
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
                    preparedSql += args!![0] as String
                    prepared
                }
                else -> Sql.methodDefault(method)
            }
        }
        val repository = KnowledgeBrainRepository(
            Database(
                connection = connection,
                dialect = Dialect.HOSTED_TSQL,
                connectionFactory = { connection },
            ),
        )

        repository.upsertAccessScope(
            ExecutiveAccessScope(
                tenantId = "fabrikam-hq",
                userId = "fabrikam",
                mandate = ExecutiveMandate.FOUNDER,
                allowedScopes = setOf(NoteDataScope.INTELLIGENCE),
            ),
        )

        // single() fails if the upsert issues more than one statement, which would split the check
        // and the write into separate, non-atomic round trips.
        val sql = preparedSql.single()
        // HOLDLOCK keeps the matched row range locked from the match check through the write, so
        // two concurrent upserts cannot both take the insert branch.
        assertTrue(sql.startsWith("MERGE company_executive_access_scope WITH (HOLDLOCK)"))
        assertTrue(sql.contains("WHEN MATCHED THEN UPDATE"))
        assertTrue(sql.contains("WHEN NOT MATCHED THEN INSERT"))
        // ON CONFLICT is the non-T-SQL upsert form, so its presence would mean the wrong dialect's
        // statement reached SQL Server.
        assertFalse(sql.contains("ON CONFLICT"))
    }

    @Test
    fun hosted_DDL_captures_idempotency_guards_for_every_table() {
        val (connection, ddl) = newRecorder()

        SchemaMigrations.apply(connection, Dialect.HOSTED_TSQL)

        val tableDdl = ddl.filter { "CREATE TABLE" in it }
        assertTrue(tableDdl.isNotEmpty(), "No CREATE TABLE DDL captured")
        for (statement in tableDdl) {
            // Each CREATE TABLE must be wrapped in an OBJECT_ID existence check so that applying
            // the migrations again against an existing schema does not fail.
            assertTrue("IF OBJECT_ID" in statement, "Unguarded CREATE TABLE: $statement")
        }
    }

    @Test
    fun hosted_DDL_uses_plain_unique_indexes_for_unconditional_uniqueness() {
        val (connection, ddl) = newRecorder()

        SchemaMigrations.apply(connection, Dialect.HOSTED_TSQL)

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
            // The count must be exactly one, so the index is neither missing nor created twice,
            // and the text must match the shared builder's output exactly.
            assertEquals(1, ddl.count { it == expected }, "Missing exact unconditional unique index DDL: $expected")
        }
        assertTrue(
            ddl.none { "WHERE 1 = 1" in it },
            "Constant filtered-index predicates are invalid in SQL Server",
        )
    }

    @Test
    fun hosted_subscription_DDL_delimits_SQL_Server_reserved_plan_identifier() {
        val (connection, ddl) = newRecorder()

        SchemaMigrations.apply(connection, Dialect.HOSTED_TSQL)

        // The match ignores case, because the DDL may spell the dbo schema or the keywords in
        // either case.
        val subscriptionDdl = ddl.single { it.contains("CREATE TABLE dbo.commercial_subscription", ignoreCase = true) }
        assertTrue(
            "\"plan\" NVARCHAR(64) NOT NULL" in subscriptionDdl,
            "Hosted subscription DDL must delimit the SQL Server reserved PLAN identifier",
        )
        // Multiline mode anchors at every line start, catching a bare plan column on any line of
        // the table definition.
        assertFalse(
            Regex("""(?im)^\s*plan\s+NVARCHAR""").containsMatchIn(subscriptionDdl),
            "Hosted subscription DDL must not emit PLAN as an unquoted identifier",
        )
    }
}
