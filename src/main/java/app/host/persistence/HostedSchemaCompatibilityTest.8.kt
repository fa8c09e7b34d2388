package app.host.persistence

import java.lang.reflect.Method
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.Statement
import kotlin.text.MatchResult

class HostedSchemaCompatibilityTest {

    /**
     * Must be opened before applyCaptured or any replacement that checks table existence runs.
     */
    private lateinit var h2: Connection

    // Replays the captured DDL against H2 after translating it from T-SQL.
    private fun applyCaptured(captured: List<String>) {
        // Statements are replayed one by one in captured order, so a later ALTER or index can
        // depend on a table created earlier in the list.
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
     * Groups are table, column and type; both IF EXISTS guards let the replayed DDL run again, or
     * run against a missing table, without failing.
     */
    private fun addColumnReplacement(match: MatchResult): CharSequence =
        "ALTER TABLE IF EXISTS " + match.groupValues[1] + " ADD COLUMN IF NOT EXISTS " +
            match.groupValues[2] + " " + match.groupValues[3]

    // Keeps the guarded statement only if its table exists; otherwise a no-op.
    private fun createIfTableExistsReplacement(match: MatchResult): CharSequence =
        if (h2TableExists(match.groupValues[1])) match.groupValues[3] else "SELECT 1"

    /**
     * Groups are index name, table and column list; IF NOT EXISTS makes a repeated replay a no-op
     * instead of an error.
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
        // Each createStatement call returns a fresh recording statement, and every one appends to
        // the same captured list in call order.
        proxy(Statement::class.java) { sm, sa ->
            when (sm.name) {
                "execute", "executeUpdate", "executeLargeUpdate", "addBatch" -> {
                    // Only the first argument, the SQL text, is recorded; overloads that also take
                    // generated-key flags or column lists still land here, with the extra
                    // arguments ignored.
                    captured.add(sa[0] as String)
                    // The return value comes from defaultResult for the method, so the caller sees
                    // a placeholder result, not the outcome of running the SQL.
                    defaultResult(sm)
                }
                "close" -> Unit
                else -> defaultResult(sm)
            }
        }
    } else if (method.name == "close") Unit
    else defaultResult(method)
}
