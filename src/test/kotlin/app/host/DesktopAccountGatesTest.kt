/*
 * Checks that the host's local HTTP API and its realtime socket serve only a signed-in account.
 * Each test starts the app through signedInModule and confirms that access works. It then calls
 * signOut on the coordinator held in HostRuntime and checks the refusal that follows. The gate
 * covers the conversation routes, including a percent-encoded spelling, and leaves UI preferences
 * and the portal auth settings open.
 */
package app.host

import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class DesktopAccountGatesTest {

    @Test
    fun the_local_api_answers_the_signed_in_account_only() = testApplication {
        signedInModule()
        assertEquals(HttpStatusCode.OK, client.get("/api/conversations").status)
        // The sign-out comes after the first request, so the same client sees the gate change
        // while the app keeps running.
        HostRuntime.accountAuthCoordinator.signOut()
        // An encoded spelling reaches the same route, so it meets the same gate.
        listOf("/api/conversations", "/api/%63onversations").forEach { path ->
            val response = client.get(path)
            assertEquals(HttpStatusCode.Unauthorized, response.status, path)
            // The refusal carries a JSON ErrorResponse body, and its code field names the reason.
            assertEquals("ACCOUNT_REQUIRED", HostJson.decodeFromString(ErrorResponse.serializer(), response.bodyAsText()).code)
        }
        // The UI preferences route still answers OK when signed out, so it sits outside the
        // account gate.
        assertEquals(HttpStatusCode.OK, client.get("/api/ui-preferences").status)
        // A customer without an account learns from the public settings whether registration is offered.
        assertEquals(HttpStatusCode.OK, client.get("/api/portal/auth/config").status)
    }

    @Test
    fun the_realtime_socket_carries_events_until_the_account_signs_out() = testApplication {
        signedInModule()
        val sockets = createClient { install(WebSockets) }
        sockets.webSocket("/api/realtime") {
            // This polls every 10 ms, for up to 2 s, until the broadcaster counts this socket. A
            // broadcast sent before then could reach no one.
            withTimeout(2_000) { while (HostRuntime.broadcaster.connectedCount() == 0) delay(10) }
            HostRuntime.broadcaster.broadcast(EventEnvelope(EventType.AGENT_UPDATED, Clock.System.now(), EventPayload.Agent("agent-realtime")))
            assertTrue((incoming.receive() as Frame.Text).readText().contains("agent-realtime"))
            HostRuntime.accountAuthCoordinator.signOut()
            // Signing out closes the open socket, and the close reason's message says why.
            assertTrue(withTimeout(2_000) { closeReason.await() }?.message.orEmpty().contains("account is not signed in"))
        }
        // Signed out, a new connection is closed at once, for the same reason.
        sockets.webSocket("/api/realtime") {
            assertTrue(withTimeout(2_000) { closeReason.await() }?.message.orEmpty().contains("account is not signed in"))
        }
    }
}
