/*
 * Drives one quick-chat run from start to stop over HTTP and checks that stopping keeps the output
 * already produced. The fixture's response flow completes a deferred, which the test awaits before
 * stopping, then compares the run and message against snapshots taken right after the stop.
 */
package app.host

import app.host.conversation.ServiceResult
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.StartQuickChatResponseRequest
import app.shared.contracts.http.StopQuickChatResponseRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

suspend fun QuickChatRoutesTest.Fixture.stopAfterMultipleChunks(http: HttpClient) {
    val streamed = CompletableDeferred<Unit>()
    setResponse { flow { streamedChunks(streamed) } }
    val id = chat(http, "stop")
    // The posted message's id, returned in ServiceResult.Ok, becomes the trigger for starting the
    // run.
    val result = service.postMessage(id, PostMessageRequest("stream-msg", id, "Synthetic request"))
    assertIs<ServiceResult.Ok<String>>(result)
    val trigger = result.value
    val started: QuickChatRunDto = http.post("/api/conversations/$id/model-response/start") {
        contentType(ContentType.Application.Json)
        setBody(StartQuickChatResponseRequest("stream-run", trigger))
    }.body()
    // The stop is sent only after streamedChunks completes the deferred; withTimeout fails the
    // test if that takes over 5000 ms.
    withTimeout(5_000) { streamed.await() }
    val stop = http.post("/api/conversations/$id/model-response/stop") {
        contentType(ContentType.Application.Json)
        setBody(StopQuickChatResponseRequest("stop-run", started.id))
    }
    assertEquals(HttpStatusCode.NoContent, stop.status)
    // These snapshots, taken right after the stop, are what the later checks compare against.
    val stopped = runs.byId(started.id)!!
    val partial = runs.partial(started.id)
    assertEquals(AgentRunStatusDto.CANCELLED, stopped.status)
    // At least five chunks must have been counted before cancellation.
    assertTrue(stopped.chunkSeq >= 5L)
    // Output arriving after the stop must not change the run or the stored message.
    delay(150); assertEquals(stopped, runs.byId(started.id))
    assertEquals(partial, conversations.messageById(started.responseMessageId)?.body)
}
