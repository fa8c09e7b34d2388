/*
 * Asserts that the server closed a client WebSocket session for a policy violation and that the
 * broadcaster holds no connections afterwards.
 */
package app.host.account

import app.host.conversation.RealtimeBroadcaster
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import kotlin.test.assertEquals
import kotlinx.coroutines.withTimeout

internal suspend fun DefaultClientWebSocketSession.assertViolatedPolicyClose(
    broadcaster: RealtimeBroadcaster,
) {
    // Waits at most five seconds for the close; withTimeout throws if the session stays open.
    val closed = withTimeout(5000) { closeReason.await() }
    assertEquals(CloseReason.Codes.VIOLATED_POLICY.code, closed?.code)
    assertEquals(0, broadcaster.connectedCount())
}
