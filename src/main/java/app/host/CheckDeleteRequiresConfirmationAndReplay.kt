package app.host

import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.DeleteConversationRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Deleting a conversation needs explicit confirmation, repeated deletes with one key must return
 * the same result, and a creation key stays spent after deletion.
 */
private suspend fun checkDeleteRequiresConfirmationAndReplay(f: QuickChatRoutesTest.Fixture, http: HttpClient) {
    val id = f.chat(http, "delete-chat")

    // Sends the same idempotency key later used for the confirmed delete, so a rejected request
    // must not use up the key.
    val unconfirmed = http.delete("/api/conversations/$id") {
        contentType(ContentType.Application.Json)
        setBody(DeleteConversationRequest(idempotencyKey = "delete-key"))
    }
    assertEquals(HttpStatusCode.BadRequest, unconfirmed.status)
    // The conversation must still exist after the unconfirmed attempt.
    assertEquals(HttpStatusCode.OK, http.get("/api/conversations/$id").status)

    // The second identical delete replays the first and must also return NoContent rather than
    // NotFound.
    repeat(2) {
        val deleted = http.delete("/api/conversations/$id") {
            contentType(ContentType.Application.Json)
            setBody(DeleteConversationRequest(idempotencyKey = "delete-key", confirmed = true))
        }
        assertEquals(HttpStatusCode.NoContent, deleted.status)
    }
    assertEquals(HttpStatusCode.NotFound, http.get("/api/conversations/$id").status)
    assertTrue(f.conversations.listConversations("user-local").isEmpty())

    // Reusing the creation idempotency key after deletion is rejected.
    val replay = http.post("/api/conversations") {
        contentType(ContentType.Application.Json)
        setBody(
            CreateConversationRequest(
                idempotencyKey = "delete-chat",
                type = ConversationType.ONE_TO_ONE,
                mode = ConversationMode.QUICK_CHAT,
                configuration = f.configuration,
            )
        )
    }
    // Conflict, not a fresh conversation, proves the key is still recorded after deletion.
    assertEquals(HttpStatusCode.Conflict, replay.status)
}
