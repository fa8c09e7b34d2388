package app.host

import app.host.QuickChatRoutesTest.Fixture
import app.host.conversation.ServiceResult
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.StartQuickChatResponseRequest

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlin.test.assertEquals
import kotlin.test.assertIs

/**
 * Unknown chats and runs queried from the wrong chat must return error statuses, not an empty
 * success body that a client could mistake for "no response yet".
 */
internal suspend fun unknownChatAndCrossChatRunQueriesAreNotSuccessShapedEmptyStates(
    fixture: Fixture,
    http: HttpClient,
) {
    val missing = http.get("/api/conversations/missing/model-response")
    assertEquals(HttpStatusCode.NotFound, missing.status)

    val a = fixture.chat(http, "a")
    val b = fixture.chat(http, "b")
    val request = fixture.service.postMessage(a, PostMessageRequest("msg-a", a, "Synthetic request"))
    assertIs<ServiceResult.Ok<String>>(request)
    val trigger = request.value

    val start = http.post("/api/conversations/$a/model-response/start") {
        contentType(ContentType.Application.Json)
        setBody(StartQuickChatResponseRequest("run-a", trigger))
    }
    assertEquals(HttpStatusCode.OK, start.status)
    val run = start.body<QuickChatRunDto>()
    // Completing the run first keeps it from being an in-progress state.
    fixture.completed(run.id)

    // The run exists and is completed, so only its chat ownership makes this lookup fail.
    val mismatch = http.get("/api/conversations/$b/model-response/${run.id}")
    assertEquals(HttpStatusCode.NotFound, mismatch.status)

    // Reusing chat a's trigger message under chat b is a malformed request (400), unlike the
    // missing-resource lookups above (404).
    val crossChat = http.post("/api/conversations/$b/model-response/start") {
        contentType(ContentType.Application.Json)
        setBody(StartQuickChatResponseRequest("crossed", trigger))
    }
    assertEquals(HttpStatusCode.BadRequest, crossChat.status)
}
