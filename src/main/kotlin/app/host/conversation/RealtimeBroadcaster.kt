package app.host.conversation

import app.shared.contracts.events.EventEnvelope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Fans realtime events out to in-process listeners (websocket sessions, observers). A listener
 * that throws is isolated from the others, so one broken client cannot stop delivery. Connected
 * clients ([register]) are dropped rather than retried when they fall behind or lose access, so a
 * slow or revoked client never piles up pending sends.
 */
class RealtimeBroadcaster {
    /** A single observer, e.g. for tests and audit; set once, replaced by [setObserver]. */
    @Volatile
    @set:JvmName("assignObserver")
    var observer: ((EventEnvelope) -> Unit)? = null

    /**
     * Iteration works on a snapshot, so adding or removing a listener during a broadcast does not
     * disturb that broadcast.
     */
    private val listeners = CopyOnWriteArrayList<(EventEnvelope) -> Unit>()
    /**
     * Starts at 0, so the first number handed out is 1.
     */
    private val sequence = AtomicLong(0)
    private val clients = ConcurrentHashMap<String, Client>()

    private class Client(val send: (EventEnvelope) -> Boolean, val disconnect: () -> Unit, val allowed: () -> Boolean)

    fun setObserver(observer: (EventEnvelope) -> Unit) {
        this.observer = observer
    }

    /** Adds a listener; closing the handle removes it again. */
    fun addListener(listener: (EventEnvelope) -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners.remove(listener) }
    }

    /** The next number in the contiguous event sequence. */
    fun nextSequence(): Long = sequence.incrementAndGet()

    /**
     * Connects client [id]: [send] delivers an event and answers false when the client cannot take
     * it now; [allowed] is asked before every event, so revoking access takes effect at once.
     */
    fun register(id: String, send: (EventEnvelope) -> Boolean, disconnect: () -> Unit, allowed: () -> Boolean = { true }) {
        // A client re-registered under the same id replaces the old one, and the old one is told
        // to disconnect. A throwing disconnect must not abort the registration.
        clients.put(id, Client(send, disconnect, allowed))?.let { runCatching { it.disconnect() } }
    }

    fun connectedCount(): Int = clients.size

    /** Drops every connected client, e.g. when the host stops or the account signs out. */
    fun disconnectAll() {
        // The concurrent map's key view allows removal while it is being iterated, so each client
        // is dropped in turn.
        clients.keys.forEach(::drop)
    }

    fun broadcast(event: EventEnvelope) {
        // The observer is read once, so replacing it mid-broadcast cannot swap it halfway through
        // a call.
        observer?.let { runCatching { it(event) } }
        for (listener in listeners) runCatching { listener(event) }
        for ((id, client) in clients) {
            // Access is checked before sending, so a revoked client is never sent the event. A
            // throw from either call counts as undelivered.
            val delivered = runCatching { client.allowed() && client.send(event) }.getOrDefault(false)
            if (!delivered) drop(id)
        }
    }

    /** Removes client [id] and tells it once; a client already gone is left alone. */
    private fun drop(id: String) {
        clients.remove(id)?.let { runCatching { it.disconnect() } }
    }
}
