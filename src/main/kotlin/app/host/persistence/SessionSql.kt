package app.host.persistence

import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Instant

/**
 * The small JDBC steps the session repositories share: every value goes in as a parameter, and
 * times are stored as ISO-8601 text (`Instant.toString`).
 */
internal object SessionSql {
    fun update(connection: Connection, sql: String, vararg args: Any?): Int =
        connection.prepareStatement(sql).use { statement ->
            args.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
            statement.executeUpdate()
        }

    fun <T> query(connection: Connection, sql: String, vararg args: Any?, read: (ResultSet) -> T): List<T> =
        connection.prepareStatement(sql).use { statement ->
            args.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(read(rows)) } }
        }

    fun instant(rows: ResultSet, column: String): Instant? = rows.getString(column)?.let(Instant::parse)
}
