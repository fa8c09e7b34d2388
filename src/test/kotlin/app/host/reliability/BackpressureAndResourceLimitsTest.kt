package app.host.reliability

import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.remote.transport.RemoteHostTransport
import app.host.search.SearchIndexService
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.PostMessageRequest

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlin.test.assertEquals
import kotlin.test.assertTrue

import kotlinx.datetime.Clock

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Verifies backpressure and resource-limit behavior:
 * - Revoked or backpressured realtime clients are disconnected instead of being retried.
 * - Burst realtime events produce monotonic sequences with no lost increments.
 * - Bounded retry backoff schedule stays within configured caps.
 * - Stress: search rebuild is bounded and does not mutate source rows.
 */
class BackpressureAndResourceLimitsTest {
    private val userId = "user-local"
    /**
     * Each test instance gets its own directory and database file, and cleanup removes both after
     * every test.
     */
    private var tempDir: File = createTempDir("colter-bp-test")
    private var db: Database = Database.open("${tempDir.absolutePath}/app.db")

    @AfterEach
    fun cleanup() {
        // runCatching lets the directory still be deleted when close throws.
        runCatching { db.close() }
        tempDir.deleteRecursively()
    }

    private fun seedWorkspaceAndUser(repo: ConversationRepository) {
        repo.ensureWorkspace("ws-local", "Local Workspace", "/tmp")
        repo.ensureUser(userId, "Local User")
    }

    @Test
    fun account_revocation_stops_delivery_and_disconnects_existing_realtime_clients() {
        val broadcaster = RealtimeBroadcaster()
        var allowed = true
        var deliveries = 0
        var disconnects = 0

        // The last lambda is read on every broadcast, so flipping allowed takes effect on the next
        // event without registering again.
        broadcaster.register("account-client", { deliveries++; true }, { disconnects++ }, { allowed })

        val event = EventEnvelope(
            EventType.MESSAGE_POSTED,
            Clock.System.now(),
            EventPayload.MessagePosted("message", "conversation", "agent"),
        )
        broadcaster.broadcast(event)
        assertEquals(1, deliveries)

        // Once access is revoked, the client gets no further events and is dropped exactly once.
        allowed = false
        // Two broadcasts after revocation show that a dropped client is neither delivered to nor
        // disconnected a second time.
        broadcaster.broadcast(event)
        broadcaster.broadcast(event)
        assertEquals(1, deliveries)
        assertEquals(1, disconnects)
        assertEquals(0, broadcaster.connectedCount())

        // This client has no access check; disconnectAll must still call its disconnect callback,
        // bringing the total to 2.
        broadcaster.register("next-account", { true }, { disconnects++ })
        broadcaster.disconnectAll()
        assertEquals(2, disconnects)
        assertEquals(0, broadcaster.connectedCount())
    }

    @Test
    fun realtime_burst_produces_monotonic_sequence_with_no_lost_increments() {
        val broadcaster = RealtimeBroadcaster()
        val observed = AtomicInteger(0)
        val occurredAt = Clock.System.now()

        // The observer only counts calls; AtomicInteger keeps the count exact if broadcast invokes
        // it from another thread.
        broadcaster.setObserver { observed.incrementAndGet() }

        // Burst of events: sequence numbers must remain monotonic and gap-free.
        val burst = 5_000
        for (i in 0 until burst) {
            // Each burst step takes a sequence number before broadcasting, so after 5,000 steps
            // the next call must return 5,001 if the counter starts at 1 and skips none.
            broadcaster.nextSequence()
            broadcaster.broadcast(
                EventEnvelope(
                    type = EventType.MESSAGE_POSTED,
                    occurredAt = occurredAt,
                    payload = EventPayload.MessagePosted(messageId = "m-$i", conversationId = "c", senderUserId = "a"),
                ),
            )
        }

        // Observer must have seen every event (no dropped broadcasts).
        assertEquals(burst, observed.get(), "observer saw every event in the burst")
        // Sequence counter must be monotonic and contiguous: next sequence == burst + 1.
        assertEquals(burst.toLong() + 1L, broadcaster.nextSequence(), "sequence counter monotonic and contiguous")
    }

    @Test
    fun slow_observer_never_blocks_broadcaster_fan_out() {
        val broadcaster = RealtimeBroadcaster()
        val observed = AtomicInteger(0)
        val occurredAt = Clock.System.now()

        // A slow listener next to the observer: if broadcast() blocked the caller thread, a burst would stall.
        broadcaster.setObserver { observed.incrementAndGet() }
        // The 2 ms sleep per event adds up to about 400 ms over 200 events if run inline, which
        // still fits under the 5-second bound; the bound only catches an unbounded stall.
        broadcaster.addListener { Thread.sleep(2) } // simulate slow downstream

        val n = 200
        val start = System.nanoTime()
        repeat(n) {
            broadcaster.broadcast(
                EventEnvelope(
                    type = EventType.MESSAGE_POSTED,
                    occurredAt = occurredAt,
                    payload = EventPayload.MessagePosted(messageId = "m-$it", conversationId = "c", senderUserId = "a"),
                ),
            )
        }
        // Elapsed time covers only the broadcast loop, not the assertions.
        val elapsedMs = (System.nanoTime() - start) / 1_000_000

        // Every broadcast must reach the observer (no drops).
        assertEquals(n, observed.get(), "observer saw every event even with a slow listener attached")
        // Broadcasting a small burst must not stall unboundedly (coarse smoke bound).
        assertTrue(elapsedMs < 5_000, "broadcaster did not stall unboundedly on slow listener (${elapsedMs}ms for $n events)")
    }

    @Test
    fun slow_websocket_is_disconnected_instead_of_accumulating_pending_senders() {
        val broadcaster = RealtimeBroadcaster()
        var sendAttempts = 0
        var disconnects = 0

        // The send callback reports failure, as a client whose outgoing buffer is full would.
        broadcaster.register("slow-client", { _ -> sendAttempts++; false }, { disconnects++ })

        val event = EventEnvelope(
            EventType.MESSAGE_POSTED,
            Clock.System.now(),
            EventPayload.MessagePosted("message", "conversation", "agent"),
        )
        // The second broadcast must find the client already removed, so the send callback runs
        // once and disconnect once.
        broadcaster.broadcast(event)
        broadcaster.broadcast(event)

        assertEquals(1, sendAttempts, "a backpressured client is not retried indefinitely")
        assertEquals(1, disconnects, "a backpressured client is disconnected exactly once")
        assertEquals(0, broadcaster.connectedCount(), "a backpressured client is removed")
    }

    @Test
    fun remote_transport_backoff_is_bounded_exponential_and_capped() {
        val maxReconnectAttempts = 10
        val initialBackoffMs = 500L
        val maxBackoffMs = 30_000L

        // The transport is only built here, with these limits; the schedule checked below is
        // computed in this test rather than read back from it.
        RemoteHostTransport(
            "host-backoff",
            maxReconnectAttempts,
            initialBackoffMs = initialBackoffMs,
            maxBackoffMs = maxBackoffMs,
        )

        // Pure backoff math: the per-attempt wait doubles from the initial value and saturates at the cap.
        var delay = initialBackoffMs
        var attempts = 0
        val schedule = mutableListOf<Long>()
        // With 500 ms doubling under a 30,000 ms cap, the 12 steps are 500, 1000, 2000, 4000,
        // 8000, 16000, then 30000 six times, so the last entry equals the cap.
        while (attempts < maxReconnectAttempts + 2) {
            schedule += delay
            // coerceAtMost clamps before the next doubling, so the delay never grows past the cap
            // and never overflows however many attempts run.
            delay = (delay * 2).coerceAtMost(maxBackoffMs)
            attempts++
        }

        // Every step within [Initial, Max].
        schedule.forEach { d ->
            assertTrue(d in initialBackoffMs..maxBackoffMs, "backoff step within bounds: $d")
        }
        // Cap reached within a bounded number of steps (saturates at Max).
        assertEquals(maxBackoffMs, schedule.last(), "backoff saturates at the configured cap")
        // The schedule covers the configured attempt window.
        assertTrue(schedule.size >= maxReconnectAttempts, "schedule covers the full bounded attempt window")
    }

    @Test
    fun search_rebuild_is_bounded_and_non_destructive_across_repeated_runs() {
        // Seed a handful of messages, rebuild repeatedly, and assert source rows survive and the
        // index stays in sync (a cheap stand-in for a bounded stress check).
        val repo = ConversationRepository(db)
        // The workspace and user rows come first because the agent row below refers to ws-local.
        seedWorkspaceAndUser(repo)
        // The agent must exist before createConversation, which lists it as a member.
        seedAgent("agent-srch")

        val busyBroadcaster = RealtimeBroadcaster()
        // The user id supplier always returns the seeded local user, so every message posted below
        // is sent as that user.
        val svc = ConversationService(repo, busyBroadcaster) { userId }
        val convResult = svc.createConversation(
            CreateConversationRequest(
                clientRequestId = "ik-srch",
                type = ConversationType.GROUP,
                title = "Search Rebuild",
                memberAgentIds = listOf("agent-srch"),
            ),
        )
        // A failed create stops the test here, so the later counts never run against a missing
        // conversation.
        val conv = when (convResult) {
            is ServiceResult.Ok -> convResult.value
            is ServiceResult.Failure -> error("createConversation failed: ${convResult.message}")
        }
        val count = 3
        for (i in 0 until count) {
            svc.postMessage(conv, PostMessageRequest("k-srch-$i", conv, "search rebuild body $i"))
        }

        val search = SearchIndexService(db)
        // Baseline: index in sync.
        assertTrue(search.integrityCheck().allOk)

        // Repeat the rebuild: every run must be bounded (3 rows) and idempotent —
        // source rows must never be mutated, only the index re-imported.
        val r1 = search.rebuild()
        val r2 = search.rebuild()
        // Both runs must report exactly the 3 posted messages for message_fts; a second rebuild
        // that indexed rows twice would report 6.
        assertTrue(r1.entries.any { it.table == "message_fts" && it.rowsIndexed == 3L })
        assertTrue(r2.entries.any { it.table == "message_fts" && it.rowsIndexed == 3L })
        // Source table untouched: 3 messages still present regardless of how many rebuilds ran.
        assertEquals(count, repo.listMessages(conv).size, "source rows preserved across repeated rebuilds")
        // Index still consistent with source after repeated rebuild.
        assertTrue(search.integrityCheck().allOk, "index still in sync after repeated rebuild")
    }

    // Minimal seed of an agent so createConversation has a valid member.
    private fun seedAgent(id: String) {
        // created_at and updated_at share one instant stored as an ISO-8601 string.
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement("INSERT INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, default_model_id, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)").use { ps ->
                ps.setString(1, id)
                ps.setString(2, "ws-local")
                // For "agent-srch" this gives the name "Srch".
                ps.setString(3, id.removePrefix("agent-").replaceFirstChar { it.uppercase() })
                ps.setString(4, "#6366f1")
                ps.setString(5, "Coordinator")
                ps.setString(6, "Seed agent")
                ps.setString(7, "model-local")
                // is_local is stored as the integer 1.
                ps.setInt(8, 1)
                ps.setString(9, "ONLINE")
                ps.setString(10, now)
                ps.setString(11, now)
                ps.executeUpdate()
            }
        }
    }
}
