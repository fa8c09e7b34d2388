/*
 * Checks that posting a message while the fixture's available flag is false yields a 503 whose
 * error text says the message was saved, that the conversation then holds one stored message, and
 * that prompt is still empty.
 */
package app.host

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.PostMessageRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal suspend fun QuickChatRoutesTest.Fixture.unavailableExecution(http: HttpClient) {
    val id = chat(http, "unavailable")
    // The flag is cleared only after the chat is created, so only the message post sees the
    // unavailable state.
    available = false
    val response: HttpResponse = http.preparePost("/api/conversations/$id/messages") {
        contentType(ContentType.Application.Json)
        setBody(PostMessageRequest("unavailable-msg", id, "Synthetic request"))
    }.execute()
    assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
    val error = response.body<ErrorResponse>()
    assertTrue(error.message.contains("Message was saved"))
    // A count of 1 shows the message was stored even though the request got a 503.
    assertEquals(1, conversations.listMessages(id).size)
    assertEquals("", prompt)
}
