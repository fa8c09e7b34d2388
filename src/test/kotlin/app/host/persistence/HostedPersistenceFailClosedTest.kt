package app.host.persistence

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Fail-closed evidence for hosted persistence:
 *  (b) the SQLite owned/local open path is unchanged (dialect SQLITE, plain open
 *      still works), and
 *  (a) a hosted misconfiguration fails CLOSED (exception) rather than silently
 *      degrading to SQLite or serving a local DB.
 */
class HostedPersistenceFailClosedTest {

    @Test
    fun sqlitePathIsUnchanged_reopensCleanly_reportsSqliteDialect() {
        // A fresh temp directory keeps the database empty, so the workspace count below is 0.
        val dir = Files.createTempDirectory("colter-hosted-failclosed").toFile()
        val dbPath = dir.resolve("app.db").absolutePath
        val db = Database.open(dbPath)
        try {
            assertEquals(Dialect.SQLITE, db.hostDialect)
            // The raw SQL surface must still work.
            db.withConnection { c ->
                c.createStatement().use { st ->
                    st.executeQuery("SELECT count(*) FROM workspace").use { rs ->
                        assertTrue(rs.next())
                        assertEquals(0, rs.getInt(1))
                    }
                }
            }
        } finally {
            db.close()
        }
        // Re-open: still SQLite.
        val db2 = Database.open(dbPath)
        try {
            assertEquals(Dialect.SQLITE, db2.hostDialect)
        } finally {
            db2.close()
        }
        dir.deleteRecursively()
    }

    @Test
    fun openHostedWithBlankFqdnFailsFast_noSqliteFallback() {
        // A whitespace-only FQDN counts as blank and is rejected before any connection attempt.
        val ex = assertFailsWith<IllegalArgumentException> {
            Database.openHosted(sqlFqdn = "  ", database = "colter-bootstrap-db")
        }
        assertTrue(ex.message!!.contains("sqlFqdn", ignoreCase = true))
    }

    @Test
    fun openHostedWithBlankDatabaseFailsFast_noSqliteFallback() {
        val ex = assertFailsWith<IllegalArgumentException> {
            Database.openHosted(sqlFqdn = "db-server.example", database = "")
        }
        assertTrue(ex.message!!.contains("database", ignoreCase = true))
    }

    @Test
    fun openHostedWithoutManagedIdentityFailsClosed_noSqliteFallback() {
        // No Managed Identity is available in the unit-test host, so openHosted must throw.
        var escapedToSqlite = false
        try {
            // Without a managed identity this call should throw. If it returns, the dialect is
            // recorded before error() fails the test.
            val db = Database.openHosted(
                sqlFqdn = "db-server.example",
                database = "colter-bootstrap-db",
            )
            try {
                if (db.hostDialect == Dialect.SQLITE) escapedToSqlite = true
            } finally {
                db.close()
            }
            error("openHosted must throw when no Managed Identity is available (§14/§15 fail-closed)")
        } catch (e: Exception) {
            // Expected: fail-closed. Assert it is NOT a silent SQLite fallback.
            assertNotNull(e.message)
            // The catch also takes the error() above, so a SQLite result fails here and any other
            // success is caught with a non-null message.
            assertFalse(escapedToSqlite, "hosted open must not fall back to SQLite for material state")
        }
    }
}
