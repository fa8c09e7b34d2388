package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.AccountAuthStatus
import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.util.UUID
import kotlinx.coroutines.launch

/** Why a realtime socket is closed when no account is signed in. */
private const val REALTIME_NOT_SIGNED_IN = "The account is not signed in"

/**
 * The WebSocket `/api/realtime`: the desktop's signed-in account receives the [broadcaster]'s
 * events, one JSON text frame each. The socket is the account's: a connection while signed out is
 * closed at once, and an open one is closed when the account signs out (the host drops the
 * broadcaster's clients then; the broadcaster also asks [coordinator] before every event), both
 * with the reason [REALTIME_NOT_SIGNED_IN]. The client sends nothing the host reads.
 */
fun Route.realtimeRoutes(broadcaster: RealtimeBroadcaster, coordinator: AccountAuthCoordinator) {
    webSocket("/api/realtime") {
        // Read again at every call, so each check sees the account status at that moment.
        val signedIn = { coordinator.status() is AccountAuthStatus.SignedIn }
        val notSignedIn = CloseReason(CloseReason.Codes.VIOLATED_POLICY, REALTIME_NOT_SIGNED_IN)
        // Closed before registering, so the broadcaster never holds a signed-out client.
        if (!signedIn()) return@webSocket close(notSignedIn)
        // trySend never suspends; it reports false when the outgoing channel is full or closed,
        // and the broadcaster is told so.
        broadcaster.register(
            UUID.randomUUID().toString(),
            send = { event -> outgoing.trySend(Frame.Text(HostJson.encodeToString(EventEnvelope.serializer(), event))).isSuccess },
            // A client that falls behind is dropped as well; only a signed-out one hears it is not signed in.
            disconnect = { launch { close(if (signedIn()) CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Too far behind") else notSignedIn) } },
            allowed = signedIn,
        )
        // Reads and discards frames until the client closes, which keeps the session open for the
        // broadcaster's sends.
        for (frame in incoming) Unit
    }
}
