package app.host.conversation

import app.shared.contracts.events.EventEnvelope
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Fans realtime events out to in-process listeners (websocket sessions, observers). A listener
 * that throws is isolated from the others, so one broken client cannot stop delivery.
 */
class RealtimeBroadcaster {
    /** A single observer, e.g. for tests and audit; set once, replaced by [setObserver]. */
    @Volatile
    @set:JvmName("assignObserver")
    var observer: ((EventEnvelope) -> Unit)? = null

    private val listeners = CopyOnWriteArrayList<(EventEnvelope) -> Unit>()
    private val sequence = AtomicLong(0)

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

    fun broadcast(event: EventEnvelope) {
        observer?.let { runCatching { it(event) } }
        for (listener in listeners) runCatching { listener(event) }
    }
}
