package app.host

import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import app.shared.domain.MemberKind
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.assertEquals
import kotlin.test.assertTrue

private suspend fun QuickChatRoutesTest.Fixture.httpCreationAndSettingsUpdateRequireNoAgentAndPreserveCanonicalConfiguration(http: HttpClient) {
    val id = chat(http, "agentless-http")
    val detail = conversations.getConversation(id, "user-local")!!
    assertEquals(ConversationMode.QUICK_CHAT, detail.mode)
    // A quick chat is created with no agent member, and listAgents being empty shows creation
    // registered no agent at all.
    assertTrue(detail.members.none { it.kind == MemberKind.AGENT })
    assertTrue(conversations.listAgents().isEmpty())

    val changed = configuration.copy(
        personaName = "Persona BRAVO",
        startingSystemPrompt = "Begin with BRAVO."
    )
    val response = http.patch("/api/conversations/$id/quick-chat-settings") {
        contentType(ContentType.Application.Json)
        setBody(UpdateQuickChatSettingsRequest(expectedRevision = 1, configuration = changed))
    }
    assertEquals(HttpStatusCode.OK, response.status)
    // The PATCH names expectedRevision 1 and the reply carries revision 2, so a successful update
    // bumps the revision by exactly one and echoes the submitted configuration.
    assertEquals(QuickChatSettingsDto(2, changed), response.body<QuickChatSettingsDto>())
    // Rereading the stored conversation checks the changed configuration was persisted, not just
    // echoed in the response.
    assertEquals(changed, conversations.getConversation(id, "user-local")?.quickChatSettings?.configuration)
}
