/*
 * Checks that quick-chat requests answer 503 Service Unavailable and store nothing. An HTTP create
 * is rejected and must leave the user's conversation list empty. A conversation is then created
 * through the service, and an HTTP message post to it is rejected and must leave its message list
 * empty.
 */
package app.host

import app.host.conversation.ServiceResult
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.PostMessageRequest

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal suspend fun missingRuntimeRejectsQuickChatCreationAndSendBeforePersisting(
    f: QuickChatRoutesTest.Fixture,
    http: HttpClient,
) {
    val create = http.post("/api/conversations") {
        contentType(ContentType.Application.Json)
        setBody(
            CreateConversationRequest(
                conversationId = "not-configured",
                type = ConversationType.ONE_TO_ONE,
                mode = ConversationMode.QUICK_CHAT,
            ),
        )
    }
    assertEquals(HttpStatusCode.ServiceUnavailable, create.status)
    // An empty list for "user-local" shows the rejected create persisted no conversation.
    assertTrue(
        f.conversations.listConversations(
            userId = "user-local",
        ).isEmpty(),
    )

    // The service is called directly, with the fixture's chat configuration, so the send step has
    // a real conversation to target.
    val result = f.service.createConversation(
        CreateConversationRequest(
            conversationId = "fixture-chat",
            type = ConversationType.ONE_TO_ONE,
            mode = ConversationMode.QUICK_CHAT,
            chatConfig = f.configuration,
        ),
    )
    // Besides checking success, assertIs smart-casts result, which makes result.value usable
    // below.
    assertIs<ServiceResult.Ok<String>>(result)

    val send = http.post("/api/conversations/${result.value}/messages") {
        contentType(ContentType.Application.Json)
        setBody(
            PostMessageRequest(
                messageId = "no-runtime-send",
                conversationId = result.value,
                text = "Synthetic request",
            ),
        )
    }
    assertEquals(HttpStatusCode.ServiceUnavailable, send.status)
    // No stored messages shows the rejected send persisted nothing.
    assertTrue(f.conversations.listMessages(result.value).isEmpty())
}
