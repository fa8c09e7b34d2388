package app.host.persistence

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The host's one database handle: a single JDBC connection used by one caller at a time.
 *
 * Hosted (T-SQL) connections can go stale behind a network; when [renew] is given, a connection
 * idle for [IDLE_CHECK_NANOS] or used by a failed call is checked before the next call and
 * replaced through [HostedConnectionRecovery]. Work is never replayed: a failed block or commit is
 * rethrown as is, and renewal waits for the next call. Inside a transaction the connection is
 * never swapped, so nested calls share the transaction.
 */
class Database(
    connection: Connection,
    val hostDialect: Dialect,
    private val renew: (() -> Connection)?,
    private val nanoClock: () -> Long,
) : AutoCloseable {
    /** The usual form: real time; `renew` (last, so it can be a trailing lambda) reconnects a hosted store. */
    constructor(
        connection: Connection,
        hostDialect: Dialect = Dialect.SQLITE,
        renew: (() -> Connection)? = null,
    ) : this(connection, hostDialect, renew, System::nanoTime)

    private val lock = ReentrantLock()
    private val recovery = HostedConnectionRecovery()
    private var current: Connection = connection
    private var lastUsedNanos = nanoClock()
    /** A call failed on the connection: check its validity before the next call. */
    private var suspect = false
    /** The connection may hold an unclosed transaction: it must be replaced, never reused. */
    private var broken = false
    private var renewalNeeded = false
    private var transactionDepth = 0

    /** Runs [block] on the connection in autocommit mode (or inside the caller's transaction). */
    fun <T> withConnection(block: (Connection) -> T): T = lock.withLock {
        // A nested call reuses the transaction's connection without going through acquire, so it
        // is never swapped mid-transaction. The lock is reentrant, so the same thread gets back
        // in.
        if (transactionDepth > 0) return block(current)
        val connection = acquire()
        try {
            block(connection)
        } catch (failure: Throwable) {
            // The failure is not retried. The next acquire checks this connection before using it
            // again.
            suspect = true
            throw failure
        } finally {
            lastUsedNanos = nanoClock()
        }
    }

    /**
     * Runs [block] in one transaction: committed when it returns, rolled back when it throws.
     * Cleanup failures are attached to the primary failure as suppressed, never replace it.
     * A nested call joins the outer transaction.
     */
    fun <T> transaction(block: (Connection) -> T): T = lock.withLock {
        if (transactionDepth > 0) return block(current)
        val connection = acquire()
        var primary: Throwable? = null
        // This is set before the depth rises and the try opens. If it throws, depth stays 0 and
        // there is nothing to roll back or restore.
        connection.autoCommit = false
        transactionDepth++
        try {
            // Activation runs inside the try, so if it fails the transaction is rolled back like
            // any block failure.
            if (hostDialect == Dialect.HOSTED_TSQL) activate(connection)
            val result = block(connection)
            connection.commit()
            result
        } catch (failure: Throwable) {
            primary = failure
            suspect = true
            try {
                connection.rollback()
            } catch (rollbackFailure: Throwable) {
                failure.addSuppressed(rollbackFailure)
            }
            throw failure
        } finally {
            transactionDepth--
            lastUsedNanos = nanoClock()
            try {
                connection.autoCommit = true
            } catch (restoreFailure: SQLException) {
                // Autocommit could not be restored, so the connection may still hold an open
                // transaction. The next acquire replaces it without a validity check. This error
                // is thrown only when there was no earlier failure; otherwise it is attached to
                // that failure.
                broken = true
                if (primary == null) throw restoreFailure
                primary.addSuppressed(restoreFailure)
            }
        }
    }

    /**
     * Azure SQL starts a transaction lazily; one cheap read makes it active before the caller's
     * block, so the block always runs inside an open transaction.
     */
    private fun activate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.executeQuery(HOSTED_TRANSACTION_ACTIVATION_SQL).use { it.next() }
        }
    }

    private fun acquire(): Connection {
        // Without a renew factory (SQLite), the connection is never checked or replaced.
        val factory = renew ?: return current
        // The flag stays set if recovery.connection throws, so the next call tries to renew again
        // without repeating the check.
        if (!renewalNeeded) {
            val idle = nanoClock() - lastUsedNanos
            // A validity probe costs a round trip, so it runs only after a failed call or at least
            // 30 s idle. For example, 40 s idle leads to isValid(5). The suspect flag is cleared
            // whatever the result.
            renewalNeeded = broken || ((suspect || idle >= IDLE_CHECK_NANOS) && !usable(current))
            suspect = false
        }
        if (renewalNeeded) {
            val fresh = recovery.connection(factory)
            val stale = current
            // The fresh connection is installed before the stale one is closed. A failure to close
            // is ignored.
            current = fresh
            renewalNeeded = false
            broken = false
            lastUsedNanos = nanoClock()
            runCatching { stale.close() }
        }
        return current
    }

    /**
     * Any exception from the probe counts as unusable.
     */
    private fun usable(connection: Connection): Boolean =
        runCatching { !connection.isClosed && connection.isValid(VALIDITY_TIMEOUT_SECONDS) }.getOrDefault(false)

    /**
     * Swaps the SQLite file under this handle (restore): the connection is closed, [replace] runs
     * while none is open, then the file at [path] is opened in its place and its schema brought up
     * to date. Repositories holding this handle keep working, now on the replaced file.
     */
    fun reopenSqlite(path: String, replace: () -> Unit) = lock.withLock {
        check(hostDialect == Dialect.SQLITE && transactionDepth == 0) { "only an idle SQLite handle can be swapped" }
        runCatching { current.close() }
        try {
            replace()
        } finally {
            // This runs in finally, so the handle gets a connection even when replace throws. The
            // old one was already closed.
            current = sqliteConnection(path)
            suspect = false
            broken = false
            lastUsedNanos = nanoClock()
        }
    }

    override fun close() = lock.withLock {
        recovery.close()
        current.close()
    }

    companion object {
        const val HOSTED_TRANSACTION_ACTIVATION_SQL = "SELECT TOP (1) object_id FROM sys.objects ORDER BY object_id"
        private val IDLE_CHECK_NANOS = TimeUnit.SECONDS.toNanos(30)
        private const val VALIDITY_TIMEOUT_SECONDS = 5

        /**
         * Opens (creating if needed) the owned/local SQLite database at [path] and brings its
         * schema up to date. WAL keeps readers from blocking the writer; foreign keys are enforced.
         */
        fun open(path: String): Database = Database(sqliteConnection(path), Dialect.SQLITE)

        private fun sqliteConnection(path: String): Connection {
            File(path).absoluteFile.parentFile?.mkdirs()
            val connection = DriverManager.getConnection("jdbc:sqlite:$path")
            connection.createStatement().use { statement ->
                statement.execute("PRAGMA journal_mode = WAL")
                statement.execute("PRAGMA foreign_keys = ON")
                statement.execute("PRAGMA busy_timeout = 5000")
            }
            // Migrations run on every open, so a file restored through reopenSqlite is brought to
            // the current schema.
            SchemaMigrations.apply(connection, Dialect.SQLITE)
            return connection
        }

        /**
         * Opens the hosted Azure SQL database with the host's Managed Identity. Hosted material
         * state must never land in a local file, so every misconfiguration fails closed here
         * instead of falling back to SQLite.
         */
        fun openHosted(sqlFqdn: String, database: String): Database {
            require(sqlFqdn.isNotBlank()) { "sqlFqdn must not be blank for hosted persistence" }
            require(database.isNotBlank()) { "database must not be blank for hosted persistence" }
            val identityEndpoint = System.getenv("IDENTITY_ENDPOINT")
            check(!identityEndpoint.isNullOrBlank()) {
                "No Managed Identity is available (IDENTITY_ENDPOINT unset); hosted persistence fails closed"
            }
            val url = "jdbc:sqlserver://$sqlFqdn:1433;database=$database;encrypt=true;" +
                "authentication=ActiveDirectoryMSI;loginTimeout=30"
            // Renewal reuses this exact URL. Migrations run only for the first connection.
            val connect = { DriverManager.getConnection(url) }
            val connection = connect()
            SchemaMigrations.apply(connection, Dialect.HOSTED_TSQL)
            return Database(connection, Dialect.HOSTED_TSQL, connect)
        }
    }
}
