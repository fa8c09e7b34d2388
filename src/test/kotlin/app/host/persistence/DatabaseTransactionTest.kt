/*
 * Tests drive `Database.transaction` and `Database.withConnection` against fake JDBC objects and
 * check the exact sequence of driver calls and errors that each scenario produces. Each test
 * builds one or two `JdbcProbe` instances, whose proxied `Connection` writes every relevant call
 * into a shared `events` list, and can be set to throw at activation, commit, rollback or
 * autocommit restore. The `Database` under test gets a probe connection, a dialect, a lambda that
 * returns a replacement connection and, in some tests, a clock lambda reading a local `now`. The
 * tests then assert on return values, thrown exceptions, suppressed exceptions, renewal counts and
 * the recorded event order.
 */
package app.host.persistence

import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test makes its own probes and `Database`, so no state is shared between tests.
 */
class DatabaseTransactionTest {

    @Test
    fun hosted_transaction_is_active_before_the_caller_block() {
        val probe = JdbcProbe()
        // The renewal lambda hands back the same probe connection, so any renewal would not show
        // up as a different connection here.
        val database = Database(probe.connection, Dialect.HOSTED_TSQL) { probe.connection }

        val value =
            database.transaction { connection ->
                probe.events += "block"
                // Autocommit is already off inside the block, so the block's work is part of the
                // transaction that commits afterwards.
                assertFalse(connection.autoCommit)
                "complete"
            }

        assertEquals("complete", value)
        // Reads the probe's flag, which only changes after a `setAutoCommit` call that did not
        // throw, so autocommit was really turned back on.
        assertTrue(probe.autoCommit)
        // Activation runs its query and closes both the result set and the statement before the
        // block starts; commit then comes before autocommit is turned back on.
        assertEquals(
            listOf(
                "autoCommit=false",
                "createStatement",
                "executeQuery=$HOSTED_TRANSACTION_ACTIVATION_SQL",
                "resultSet.next",
                "resultSet.close",
                "statement.close",
                "block",
                "commit",
                "autoCommit=true",
            ),
            probe.events,
        )
    }

    @Test
    fun hosted_activation_failure_rolls_back_and_never_enters_the_caller_block() {
        // The SQL state and vendor code only give the exception some content; the test checks it
        // by identity.
        val activationFailure = SQLException("activation failed", "42000", 51_000)
        val probe = JdbcProbe(activationFailure = activationFailure)
        val database = Database(probe.connection, Dialect.HOSTED_TSQL) { probe.connection }
        var blockEntered = false

        val failure =
            assertFailsWith<SQLException> {
                database.transaction { blockEntered = true }
            }

        // The activation exception is rethrown as the same object, not wrapped.
        assertSame(activationFailure, failure)
        assertFalse(blockEntered)
        assertTrue(probe.autoCommit)
        // Here `executeQuery` throws before it returns a result set, so there are no result-set
        // events, but the statement is still closed before the rollback.
        assertEquals(
            listOf(
                "autoCommit=false",
                "createStatement",
                "executeQuery=$HOSTED_TRANSACTION_ACTIVATION_SQL",
                "statement.close",
                "rollback",
                "autoCommit=true",
            ),
            probe.events,
        )
    }

    @Test
    fun cleanup_failures_are_suppressed_onto_the_primary_transaction_failure() {
        val primaryFailure = IllegalStateException("business failure")
        val rollbackFailure = SQLException("rollback failed")
        val restoreFailure = SQLException("restore failed")
        // Both cleanup steps are set to fail, so the test can check that neither failure replaces
        // the block's exception.
        val probe =
            JdbcProbe(
                rollbackFailure = rollbackFailure,
                restoreFailure = restoreFailure,
            )
        val database = Database(probe.connection, Dialect.HOSTED_TSQL) { probe.connection }

        val failure =
            assertFailsWith<IllegalStateException> {
                database.transaction {
                    probe.events += "block"
                    throw primaryFailure
                }
            }

        assertSame(primaryFailure, failure)
        // The order of the suppressed exceptions shows that rollback runs before autocommit is
        // restored.
        assertEquals(listOf(rollbackFailure, restoreFailure), failure.suppressed.toList())
        assertEquals(0, probe.events.count { it == "commit" })
        assertEquals(1, probe.events.count { it == "rollback" })
        // The restore event is logged before the probe throws, so it counts even though the
        // restore failed.
        assertEquals(1, probe.events.count { it == "autoCommit=true" })
    }

    @Test
    fun sqlite_transaction_does_not_execute_the_hosted_activation_query() {
        val probe = JdbcProbe()
        // Built without a renewal lambda, so this dialect takes only the connection and the
        // dialect.
        val database = Database(probe.connection, Dialect.SQLITE)

        database.transaction { probe.events += "block" }

        // No `createStatement` or query event appears, which shows that the SQLite path goes
        // straight from disabling autocommit to the block.
        assertEquals(
            listOf("autoCommit=false", "block", "commit", "autoCommit=true"),
            probe.events,
        )
    }

    @Test
    fun idle_hosted_connection_is_renewed_before_running_a_block() {
        val stale = JdbcProbe()
        val fresh = JdbcProbe()
        // Clock value passed to `Database` through the last lambda; the tests move it forward by
        // hand instead of sleeping.
        var now = 0L
        var renewals = 0
        val database = Database(
            stale.connection,
            Dialect.HOSTED_TSQL,
            {
                renewals += 1
                fresh.connection
            },
            { now },
        )

        // The stale probe reports invalid from here on, but whether it is replaced depends on how
        // much clock time has passed.
        stale.valid = false
        // At a clock value of 29_000_000_000 the invalid connection is still handed out and no
        // renewal happens.
        now += 29_000_000_000L
        database.withConnection { assertSame(stale.connection, it) }
        assertEquals(0, renewals)

        // With a further 30_000_000_000 on the clock, the next call renews before running the
        // block.
        now += 30_000_000_000L
        database.withConnection { assertSame(fresh.connection, it) }
        assertEquals(1, renewals)
        // The replaced connection gets closed, while the new one stays open for later calls.
        assertTrue(stale.closed)
        assertFalse(fresh.closed)
    }

    @Test
    fun slow_hosted_renewal_releases_callers_without_executing_or_replaying_their_operations() {
        val stale = JdbcProbe()
        val fresh = JdbcProbe()
        // The latch holds the renewal lambda blocked, so the test can watch callers while a
        // renewal is still running.
        val release = CountDownLatch(1)
        val renewals = AtomicInteger()
        var now = 0L
        var operations = 0
        val database = Database(
            stale.connection,
            Dialect.HOSTED_TSQL,
            {
                renewals.incrementAndGet()
                // `check` throws if the latch is not released within 10 seconds, so a stuck
                // renewal cannot hang the test forever.
                check(release.await(10L, TimeUnit.SECONDS))
                fresh.connection
            },
            { now },
        )

        stale.valid = false
        // 31_000_000_000 is the step these tests use to pass the point where renewal is triggered;
        // the 21 calls after it each get an exception instead of running their block.
        now += 31_000_000_000L
        try {
            val started = System.nanoTime()
            val first =
                assertFailsWith<HostedConnectionRecoveryInProgressException> {
                    database.withConnection { operations += 1 }
                }
            repeat(20) {
                val waiting =
                    assertFailsWith<HostedConnectionRecoveryInProgressException> {
                        database.withConnection { operations += 1 }
                    }
                // Every caller rejected during the same renewal gets the same `recoveryId`, so one
                // renewal serves all of them.
                assertEquals(first.recoveryId, waiting.recoveryId)
            }
            // All 21 rejected calls finish within 2 seconds while the renewal is still blocked, so
            // callers are released instead of waiting for it.
            assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) < 2_000L)
            assertEquals(0, operations)
            assertEquals(1, renewals.get())

            release.countDown()
            // Keep retrying until the background renewal has installed the fresh connection.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2L)
            // Rejected attempts sleep 5 ms and try again until the 2-second deadline; the first
            // attempt that succeeds runs its block once and leaves the loop.
            while (System.nanoTime() < deadline) {
                try {
                    database.withConnection {
                        assertSame(fresh.connection, it)
                        operations++
                    }
                } catch (e: HostedConnectionRecoveryInProgressException) {
                    Thread.sleep(5L)
                    continue
                }
                break
            }

            // Only the single successful attempt ran its block; none of the earlier rejected
            // operations was replayed.
            assertEquals(1, operations)
            assertEquals(1, renewals.get())
            assertTrue(stale.closed)
        } finally {
            // Releasing the latch again and closing the database makes sure a failed assertion
            // does not leave the renewal thread blocked.
            release.countDown()
            database.close()
        }
    }

    @Test
    fun hosted_transaction_renews_before_activation_but_never_during_the_transaction() {
        val stale = JdbcProbe()
        val fresh = JdbcProbe()
        var now = 0L
        var renewals = 0
        val database = Database(
            stale.connection,
            Dialect.HOSTED_TSQL,
            {
                renewals += 1
                fresh.connection
            },
            { now },
        )

        // The renewal is set up before the transaction starts, so it happens before activation and
        // the transaction runs on the fresh connection.
        now += 31_000_000_000L
        stale.valid = false

        database.transaction { active ->
            assertSame(fresh.connection, active)
            // Marking the active connection invalid inside the transaction tests whether a nested
            // call would try to replace it.
            fresh.valid = false
            // The nested `withConnection` gets the transaction's own connection back, and
            // `renewals` stays at 1.
            database.withConnection { assertSame(active, it) }
        }

        assertEquals(1, renewals)
        // The commit goes to the fresh connection only; the stale one never sees a commit.
        assertEquals(1, fresh.events.count { it == "commit" })
        assertEquals(0, stale.events.count { it == "commit" })
    }

    @Test
    fun failed_hosted_write_is_not_replayed_and_next_request_can_renew() {
        val stale = JdbcProbe()
        val fresh = JdbcProbe()
        var renewals = 0
        var writeAttempts = 0
        val database = Database(stale.connection, Dialect.HOSTED_TSQL) {
            renewals += 1
            fresh.connection
        }

        // Stands in for a write whose outcome is unknown; the test checks that it comes back
        // unchanged and is not retried.
        val ambiguousFailure = SQLException("write outcome unknown")
        val failure =
            assertFailsWith<SQLException> {
                database.withConnection {
                    writeAttempts += 1
                    stale.valid = false
                    throw ambiguousFailure
                }
            }

        assertSame(ambiguousFailure, failure)
        // No renewal happens while the failing block runs, so the block is not run again on a new
        // connection.
        assertEquals(0, renewals)

        // The connection was marked invalid during the failed call, so the next request renews and
        // gets the fresh connection.
        database.withConnection { assertSame(fresh.connection, it) }

        assertEquals(1, writeAttempts)
        assertEquals(1, renewals)
    }

    @Test
    fun ambiguous_hosted_commit_is_never_replayed() {
        val commitFailure = SQLException("commit outcome unknown")
        // Commit throws on the stale connection, so the outcome of the transaction is unknown to
        // the caller.
        val stale = JdbcProbe(commitFailure = commitFailure)
        val fresh = JdbcProbe()
        var renewals = 0
        var writeAttempts = 0
        val database = Database(stale.connection, Dialect.HOSTED_TSQL) {
            renewals += 1
            fresh.connection
        }

        val failure =
            assertFailsWith<SQLException> {
                database.transaction {
                    writeAttempts += 1
                    stale.valid = false
                }
            }

        assertSame(commitFailure, failure)
        assertEquals(0, renewals)
        // Exactly one commit attempt: the transaction is not replayed on a renewed connection
        // after the commit fails.
        assertEquals(1, stale.events.count { it == "commit" })

        database.withConnection { assertSame(fresh.connection, it) }

        assertEquals(1, writeAttempts)
        assertEquals(1, renewals)
    }

    @Test
    fun hosted_connection_with_an_unclosed_transaction_is_replaced_before_reuse() {
        val restoreFailure = SQLException("restore failed")
        // Restoring autocommit throws, so the stale connection is left with a transaction still
        // open.
        val stale = JdbcProbe(restoreFailure = restoreFailure)
        val fresh = JdbcProbe()
        val database = Database(stale.connection, Dialect.HOSTED_TSQL) { fresh.connection }
        val originalFailure = IllegalStateException("work failed")

        val failure =
            assertFailsWith<IllegalStateException> {
                database.transaction { throw originalFailure }
            }

        assertSame(originalFailure, failure)
        assertTrue(originalFailure.suppressed.contains(restoreFailure))
        // The probe never reached the assignment after the failed restore, so autocommit is still
        // off.
        assertFalse(stale.autoCommit)

        // A connection left in that state is replaced and closed on the next call, even though no
        // clock is passed and it still reports valid.
        database.withConnection { assertSame(fresh.connection, it) }
        assertTrue(stale.closed)
    }

    @Test
    fun failed_hosted_renewal_denies_the_block_without_falling_back_to_SQLite() {
        val stale = JdbcProbe()
        var now = 0L
        val unavailable = SQLException("Azure SQL unavailable")
        // The renewal lambda always throws, which simulates a hosted server that cannot be
        // reached.
        val database = Database(stale.connection, Dialect.HOSTED_TSQL, { throw unavailable }, { now })

        now += 31_000_000_000L
        stale.valid = false
        var entered = false

        val failure = assertFailsWith<SQLException> { database.withConnection { entered = true } }

        assertSame(unavailable, failure)
        assertFalse(entered)
        // The stale connection stays open when renewal fails, so it is only closed after a
        // replacement exists.
        assertFalse(stale.closed)
        // The dialect stays hosted after the failure, which shows there is no fallback to SQLite.
        assertEquals(Dialect.HOSTED_TSQL, database.hostDialect)
    }

    /**
     * Fake JDBC connection built from dynamic proxies; each constructor argument, when not null,
     * makes one call throw that exception.
     */
    private class JdbcProbe(
        private val activationFailure: SQLException? = null,
        private val commitFailure: SQLException? = null,
        private val rollbackFailure: SQLException? = null,
        private val restoreFailure: SQLException? = null,
    ) {
        /**
         * Shared log of calls in the order they happen, filled in by the connection, statement and
         * result-set proxies.
         */
        val events = mutableListOf<String>()
        var autoCommit = true
        var valid = true
        var closed = false

        /**
         * `next` always returns true, so activation sees one row, and every call is logged so the
         * tests can check ordering.
         */
        private val resultSet =
            jdbcProxy<ResultSet> { proxy, method, args ->
                when (method.name) {
                    "next" -> {
                        events += "resultSet.next"
                        true
                    }
                    "close" -> {
                        events += "resultSet.close"
                        null
                    }
                    "toString" -> "JdbcProbeResultSet"
                    "equals" -> proxy === args?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> defaultValue(method.returnType)
                }
            }

        private val statement =
            jdbcProxy<Statement> { proxy, method, args ->
                when (method.name) {
                    "executeQuery" -> {
                        events += "executeQuery=${args?.firstOrNull()}"
                        // The query event is logged before the failure is thrown, so the failing
                        // query still shows up in `events`.
                        activationFailure?.let { throw it }
                        resultSet
                    }
                    "close" -> {
                        events += "statement.close"
                        null
                    }
                    "toString" -> "JdbcProbeStatement"
                    "equals" -> proxy === args?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> defaultValue(method.returnType)
                }
            }

        private val metadata =
            jdbcProxy<DatabaseMetaData> { proxy, method, args ->
                when (method.name) {
                    "getDatabaseProductName" -> "Microsoft SQL Server"
                    "toString" -> "JdbcProbeMetadata"
                    "equals" -> proxy === args?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> defaultValue(method.returnType)
                }
            }

        /**
         * `getMetaData` returns the metadata proxy with a fixed product name, and `isValid` and
         * `isClosed` read the mutable flags the tests flip.
         */
        val connection: Connection =
            jdbcProxy { proxy, method, args ->
                when (method.name) {
                    "createStatement" -> {
                        events += "createStatement"
                        statement
                    }
                    "getMetaData" -> metadata
                    "setAutoCommit" -> {
                        // `setAutoCommit` always takes exactly one boolean, so the cast cannot
                        // fail here.
                        val enabled = args?.firstOrNull() as Boolean
                        events += "autoCommit=$enabled"
                        // Only turning autocommit back on can fail; the throw comes before the
                        // assignment, so a failed restore leaves `autoCommit` false.
                        if (enabled) restoreFailure?.let { throw it }
                        autoCommit = enabled
                        null
                    }
                    "getAutoCommit" -> autoCommit
                    "commit" -> {
                        events += "commit"
                        commitFailure?.let { throw it }
                        null
                    }
                    "rollback" -> {
                        events += "rollback"
                        rollbackFailure?.let { throw it }
                        null
                    }
                    "close" -> {
                        closed = true
                        events += "close"
                        null
                    }
                    "isValid" -> valid
                    "isClosed" -> closed
                    "toString" -> "JdbcProbeConnection"
                    "equals" -> proxy === args?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> defaultValue(method.returnType)
                }
            }
    }

    private companion object {
        /**
         * The tests expect exactly this query text in the statement event during hosted
         * activation.
         */
        const val HOSTED_TRANSACTION_ACTIVATION_SQL = "SELECT TOP (1) object_id FROM sys.objects ORDER BY object_id"

        /**
         * Reified `T` supplies both the interface and the class loader for the proxy;
         * `crossinline` is needed because `handler` is called inside the `InvocationHandler`
         * lambda.
         */
        inline fun <reified T : Any> jdbcProxy(
            crossinline handler: (Any, Method, Array<out Any?>?) -> Any?,
        ): T =
            Proxy.newProxyInstance(
                T::class.java.classLoader,
                arrayOf(T::class.java),
            ) { proxy, method, args ->
                handler(proxy, method, args)
            } as T

        /**
         * A proxy handler that returns null for a primitive return type makes the proxy throw
         * `NullPointerException`, so calls the probes do not handle get a zero value of the
         * matching type instead; reference and void returns get null.
         */
        fun defaultValue(type: Class<*>): Any? = when (type) {
            Boolean::class.javaPrimitiveType -> false
            Byte::class.javaPrimitiveType -> 0.toByte()
            Short::class.javaPrimitiveType -> 0.toShort()
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0f
            Double::class.javaPrimitiveType -> 0.0
            Char::class.javaPrimitiveType -> '\u0000'
            else -> null
        }
    }
}
