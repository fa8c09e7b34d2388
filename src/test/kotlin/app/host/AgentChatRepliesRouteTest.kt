package app.host

import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.MessagePageDto
import app.shared.contracts.http.SendConversationMessageResponse
import app.shared.domain.MemberKind
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.util.UUID
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class AgentChatRepliesRouteTest {

    /** A message posted in the seeded agent chat is answered by its agent, once per request key. */
    @Test
    fun an_agent_chat_message_is_answered_once_per_key() = testApplication {
        application { module() }
        signInTestAccount()
        val chats = HostJson.decodeFromString<List<ConversationDto>>(client.get("/api/conversations").bodyAsText())
        val chat = chats.first { it.title == "Release planning" }.id
        val marker = UUID.randomUUID().toString()
        suspend fun post() = HostJson.decodeFromString<SendConversationMessageResponse>(
            client.post("/api/conversations/$chat/messages") {
                contentType(ContentType.Application.Json)
                setBody("""{"idempotencyKey":"key-$marker","content":"Plan $marker"}""")
            }.bodyAsText(),
        )
        suspend fun replies() = HostJson.decodeFromString<MessagePageDto>(
            client.get("/api/conversations/$chat/messages?limit=200").bodyAsText(),
        ).items.filter { it.authorKind == MemberKind.AGENT && marker in it.body }

        val first = post()
        var answered = replies()
        repeat(100) { if (answered.isEmpty()) { Thread.sleep(50); answered = replies() } }
        assertEquals("dev-seed-planner", answered.single().authorId)

        assertEquals(first.messageId, post().messageId)
        Thread.sleep(500)
        assertEquals(1, replies().size)
    }
}
