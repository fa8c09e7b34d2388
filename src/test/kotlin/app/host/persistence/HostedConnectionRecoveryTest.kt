/*
 * Tests HostedConnectionRecovery with proxy connections that support only isClosed and close. A
 * slow factory makes the call throw HostedConnectionRecoveryInProgressException while one attempt
 * keeps running, retries share its recoveryId, and pendingConnection later yields the result.
 * Latches decide when each factory returns, and finally blocks release them so no factory thread
 * stays blocked.
 */
package app.host.persistence

import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.SQLException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class HostedConnectionRecoveryTest {

    @Test
    fun healthy_validation_completes_without_a_starting_response() {
        val connection = connection()
        // assertSame requires the factory's own object back, and the proxy throws on any JDBC
        // method other than isClosed and close.
        HostedConnectionRecovery().use { recovery ->
            assertSame(connection, recovery.connection { connection })
        }
    }

    @Test
    fun cold_connection_is_bounded_and_repeated_requests_share_exactly_one_recovery() {
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        val completed = CountDownLatch(1)
        val attempts = AtomicInteger()
        val connection = connection()
        HostedConnectionRecovery().use { recovery ->
            try {
                val startedAt = System.nanoTime()
                // The factory blocks on release, so this call must throw while the attempt keeps
                // running, and its recoveryId identifies that attempt.
                val first = assertFailsWith<HostedConnectionRecoveryInProgressException> {
                    recovery.connection {
                        attempts.incrementAndGet()
                        started.countDown()
                        check(release.await(5, TimeUnit.SECONDS))
                        connection
                    }
                }
                assertTrue(started.await(1, TimeUnit.SECONDS))

                // Each retry must report the same recoveryId and never run its own factory, which
                // would throw.
                repeat(20) {
                    val waiting = assertFailsWith<HostedConnectionRecoveryInProgressException> {
                        recovery.connection { error("A retry must not launch a second connection") }
                    }
                    assertEquals(first.recoveryId, waiting.recoveryId)
                }
                // All 21 calls must finish within two seconds, so none of them waited on the
                // blocked factory.
                assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt) < 2_000L)
                assertEquals(1, attempts.get())

                release.countDown()
                // Poll until the background recovery publishes its connection.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
                while (System.nanoTime() < deadline) {
                    try {
                        assertSame(connection, recovery.pendingConnection())
                        completed.countDown()
                        break
                    } catch (ignored: HostedConnectionRecoveryInProgressException) {
                        Thread.sleep(5)
                    }
                }
                // completed is counted down only when pendingConnection returned this exact
                // connection, so a zero-second wait fails if the polling loop ran out.
                assertTrue(completed.await(0, TimeUnit.SECONDS))
                assertEquals(1, attempts.get())
            } finally {
                // Unblocks the factory even if an assertion failed, so its thread does not sit out
                // the five-second wait.
                release.countDown()
            }
        }
    }

    @Test
    fun connection_errors_propagate_unchanged_without_a_success_shaped_fallback() {
        // This exact instance must surface, neither wrapped nor turned into an in-progress
        // exception.
        val transient = SQLException("unavailable", "08001", 40613)

        HostedConnectionRecovery().use { recovery ->
            val thrown = assertFailsWith<SQLException> {
                recovery.connection { throw transient }
            }
            assertSame(transient, thrown)
        }
    }

    @Test
    fun closing_during_recovery_closes_its_eventual_unused_connection() {
        val startedRecovery = CountDownLatch(1)
        val release = CountDownLatch(1)
        val closed = CountDownLatch(1)
        val recovery = HostedConnectionRecovery()
        try {
            assertFailsWith<HostedConnectionRecoveryInProgressException> {
                recovery.connection {
                    startedRecovery.countDown()
                    check(release.await(5, TimeUnit.SECONDS))
                    connection(onClose = { closed.countDown() })
                }
            }
            assertTrue(startedRecovery.await(1, TimeUnit.SECONDS))
            // The factory is still blocked here, so the connection it returns after release has no
            // caller and must be closed, which counts down closed.
            recovery.close()
            release.countDown()
            assertTrue(closed.await(2, TimeUnit.SECONDS))
        } finally {
            release.countDown()
            recovery.close()
        }
    }

    /**
     * Builds a JDK dynamic proxy of Connection: isClosed reports the local flag, close sets it and
     * runs onClose, and any other method throws.
     */
    private fun connection(onClose: () -> Unit = {}): Connection {
        var closed = false
        return Connection::class.java.cast(
            Proxy.newProxyInstance(
                Connection::class.java.classLoader,
                arrayOf(Connection::class.java),
            ) { _, method, _ ->
                when (method.name) {
                    "isClosed" -> closed
                    "close" -> {
                        closed = true
                        onClose()
                        null
                    }
                    else -> error("Unexpected JDBC operation: ${method.name}")
                }
            },
        )
    }
}
