package app.host

import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PostMessageResponse
import app.shared.contracts.http.QuickChatRunDto
import app.shared.domain.MemberKind
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

suspend fun QuickChatRoutesTest.Fixture.`message path is authoritative and actual execution receives persisted settings`(http: HttpClient) {
        val id = chat(http, "send")
        val r = http.post("/api/conversations/$id/messages") {
            contentType(ContentType.Application.Json)
            // The body names a different conversation; the path must win.
            setBody(PostMessageRequest("k".repeat(200), "not-the-path-conversation", "Synthetic request"))
        }
        assertEquals(HttpStatusCode.OK, r.status)
        val message = r.body<PostMessageResponse>()
        // The stored message belongs to the path's conversation, not the one named in the request
        // body.
        assertEquals(id, conversations.messageById(message.messageId)?.conversationId)
        val model = conversations.listMessages(id).single { it.authorKind == MemberKind.MODEL }
        val proof = model.modelResponseProvenance!!
        assertEquals(AgentRunStatusDto.COMPLETED, completed(proof.runId).status)
        // The prompt the execution actually received must contain the persisted settings text, not
        // just the request fields.
        assertTrue(prompt.contains("Independent adviser"))
        assertTrue(prompt.contains("Begin with ALPHA."))
        // The run recorded in the reply's provenance must be retrievable through the
        // conversation's model-response route.
        val history = http.get("/api/conversations/$id/model-response/${proof.runId}")
        assertEquals(HttpStatusCode.OK, history.status)
        assertEquals(proof.runId, history.body<QuickChatRunDto>().id)
        // The message path must not leave any agents registered.
        assertFalse(conversations.listAgents().isNotEmpty())
    }
