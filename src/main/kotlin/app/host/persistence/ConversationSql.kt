package app.host.persistence

import kotlinx.serialization.json.Json
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

/** JSON for values the conversation tables keep as text (settings, provenance, usage). */
internal val storedJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

private fun PreparedStatement.bindValues(args: Array<out Any?>) =
    args.forEachIndexed { index, value -> setObject(index + 1, if (value is Boolean) (if (value) 1 else 0) else value) }

/** An INSERT/UPDATE/DELETE with parameters; returns the affected row count. */
internal fun Connection.sqlUpdate(sql: String, vararg args: Any?): Int =
    prepareStatement(sql).use { it.bindValues(args); it.executeUpdate() }

/** A query with parameters, every row mapped. */
internal fun <T> Connection.sqlQuery(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { statement ->
        statement.bindValues(args)
        statement.executeQuery().use { rows -> buildList { while (rows.next()) add(map(rows)) } }
    }
