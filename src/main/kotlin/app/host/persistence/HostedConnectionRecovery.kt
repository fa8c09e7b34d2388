package app.host.persistence

import java.sql.Connection
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Thrown to a caller while a hosted connection is being (re)established in the background. Every
 * caller rejected during one recovery sees the same [recoveryId].
 */
class HostedConnectionRecoveryInProgressException(val recoveryId: String) :
    RuntimeException("Hosted database connection recovery $recoveryId is in progress; retry shortly")

/**
 * Runs a hosted connection attempt at most once at a time, off the caller's thread. A slow
 * attempt must not hold request threads, so callers wait only [waitMillis] and are then told that
 * recovery is in progress; retries share the one attempt instead of starting their own.
 */
class HostedConnectionRecovery(private val waitMillis: Long = 200L) : AutoCloseable {
    /**
     * Guarded by this. Non-null from the start of an attempt until a caller consumes its result or
     * close() drops it.
     */
    private var pending: CompletableFuture<Connection>? = null
    private var pendingId: String = ""
    private var closed = false

    /** Returns a connection from [factory], or from the attempt already running or finished. */
    fun connection(factory: () -> Connection): Connection {
        // Zero makes get() return only a result that is already finished, and otherwise time out
        // at once.
        var wait = 0L
        val (future, id) = synchronized(this) {
            check(!closed) { "Hosted connection recovery is closed" }
            val current = pending ?: start(factory).also { wait = waitMillis }
            current to pendingId
        }
        // Only the caller that starts an attempt waits briefly for it; retries never block.
        return await(future, id, wait)
    }

    /** Takes the result of the attempt already started; fails if none is finished yet. */
    fun pendingConnection(): Connection {
        val (future, id) = synchronized(this) {
            val current = pending ?: throw IllegalStateException("No hosted connection recovery was started")
            current to pendingId
        }
        return await(future, id, 0L)
    }

    private fun start(factory: () -> Connection): CompletableFuture<Connection> {
        val future = CompletableFuture<Connection>()
        pendingId = UUID.randomUUID().toString()
        pending = future
        Thread({
            try {
                val connection = factory()
                // The closed check and the completion share the lock with close(). Either close()
                // finds the connection completed and closes it, or this thread sees closed and
                // closes it itself.
                val orphaned = synchronized(this) { closed.also { if (!it) future.complete(connection) } }
                if (orphaned) runCatching { connection.close() }
            } catch (failure: Throwable) {
                future.completeExceptionally(failure)
            }
        }, "hosted-connection-recovery").apply { isDaemon = true }.start()
        return future
    }

    private fun await(future: CompletableFuture<Connection>, id: String, millis: Long): Connection {
        val connection = try {
            future.get(millis, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            throw HostedConnectionRecoveryInProgressException(id)
        } catch (failure: ExecutionException) {
            // Clears a failed attempt so the next call starts a new one.
            consume(future)
            throw failure.cause ?: failure
        }
        // Another caller already took this connection, or close() dropped it, so each connection
        // goes to at most one caller.
        if (!consume(future)) throw HostedConnectionRecoveryInProgressException(id)
        return connection
    }

    /** A finished attempt is handed out once; the next recovery starts afresh. */
    private fun consume(future: CompletableFuture<Connection>) = synchronized(this) {
        (pending === future).also { if (it) pending = null }
    }

    override fun close() {
        val finished = synchronized(this) {
            closed = true
            pending.also { pending = null }
        }
        // A running or failed attempt leaves nothing here to close.
        if (finished != null && finished.isDone && !finished.isCompletedExceptionally) {
            runCatching { finished.get().close() }
        }
    }
}
