/*
 * Checks a client websocket session against the host: the first frame must be a text
 * session-activation event with one subscriber connected, then sign-out must drop subscribers to
 * zero and close the socket.
 */
package app.host.account

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventType
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

private suspend fun DefaultClientWebSocketSession.checkRealtimeSession(
    broadcaster: RealtimeBroadcaster,
    coordinator: app.host.account.AccountAuthCoordinator,
) {
    // The first event after connecting is the session activation.
    val frame = withTimeout(5_000) { incoming.receive() }
    assertIs<Frame.Text>(frame)
    // Event envelopes use "kind" as their polymorphic type field.
    val envelope = Json { classDiscriminator = "kind" }.decodeFromString<EventEnvelope>((frame as Frame.Text).readText())
    assertEquals(EventType.SESSION_ACTIVATED, envelope.type)
    assertEquals(1, broadcaster.connectedCount())

    // Signing out disconnects live subscribers and closes the socket.
    coordinator.signOut("logout-realtime")
    assertEquals(0, broadcaster.connectedCount())
    // receiveCatching yields a closed result rather than throwing; the timeout fails the check if
    // no close arrives within five seconds.
    val closed = withTimeout(5_000) { incoming.receiveCatching() }
    assertTrue(closed.isClosed)
}
