package app.host.persistence

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

/** Binds [args] as parameters 1..n; Booleans are stored as 0/1 so both dialects read them alike. */
internal fun PreparedStatement.bindAll(args: Array<out Any?>) {
    // JDBC parameters are 1-based, so args[0] binds to parameter 1.
    args.forEachIndexed { index, value ->
        setObject(index + 1, if (value is Boolean) (if (value) 1 else 0) else value)
    }
}

/** Runs an INSERT/UPDATE/DELETE with parameters; returns the affected row count. */
internal fun Connection.update(sql: String, vararg args: Any?): Int =
    prepareStatement(sql).use { it.bindAll(args); it.executeUpdate() }

/** Runs a query with parameters and maps every row. */
internal fun <T> Connection.query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { statement ->
        statement.bindAll(args)
        // All rows are mapped before the result set closes, so map must not keep the ResultSet.
        statement.executeQuery().use { rows -> buildList { while (rows.next()) add(map(rows)) } }
    }

/**
 * Up to [limit] rows of `SELECT [columns] [rest]` in the host's dialect: T-SQL binds the limit
 * first (`TOP (?)`), SQLite last (`LIMIT ?`).
 */
internal fun <T> Connection.queryTop(hosted: Boolean, limit: Int, columns: String, rest: String, vararg args: Any?, map: (ResultSet) -> T): List<T> =
    if (hosted) query("SELECT TOP (?) $columns $rest", limit, *args, map = map)
    else query("SELECT $columns $rest LIMIT ?", *args, limit, map = map)

/**
 * SQL NULL reads as 0, so a null column gives false.
 */
internal fun ResultSet.bool(column: String): Boolean = getInt(column) != 0

/**
 * getLong returns 0 for NULL; wasNull tells a stored 0 from a missing value.
 */
internal fun ResultSet.longOrNull(column: String): Long? = getLong(column).takeUnless { wasNull() }
