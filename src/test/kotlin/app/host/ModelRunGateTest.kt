package app.host

import app.host.account.PersonalExecutionDeniedException
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.CreateConversationResponse
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.SendConversationMessageResponse
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * These tests run the real module against the shared HostRuntime, so the signed-in state that
 * signedInModule sets up carries over into the sign-out check below.
 */
class ModelRunGateTest {

    /** A quick chat on the development model (a cloud model: no loopback endpoint) needs Premium, and any run an account. */
    @Test
    fun a_free_account_cloud_run_is_refused_and_a_signed_out_run_too() = testApplication {
        // With premium false, the fake capability evaluator denies the run with the reason
        // PREMIUM_REQUIRED, which the failure prefix below must carry.
        signedInModule(premium = false)
        // One random key per run keeps repeated runs from matching an earlier conversation. The
        // send uses "$key-send" so that it never shares the create's key.
        val key = UUID.randomUUID().toString()
        suspend fun post(path: String, body: String) = client.post(path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText()
        val chat = HostJson.decodeFromString<CreateConversationResponse>(
            post("/api/conversations", """{"idempotencyKey":"$key","type":"ONE_TO_ONE","mode":"QUICK_CHAT"}"""),
        ).conversationId
        val run = HostJson.decodeFromString<SendConversationMessageResponse>(
            post("/api/conversations/$chat/messages", """{"idempotencyKey":"$key-send","content":"Hello"}"""),
        ).quickChatRun!!
        var free = run
        // This polls at most 100 times, 50 ms apart (about 5 seconds), while the run is STREAMING.
        // Once the run leaves that state, the remaining passes do nothing.
        repeat(100) {
            if (free.status == AgentRunStatusDto.STREAMING) {
                Thread.sleep(50)
                // The run is fetched again by the id from the send response, so the status seen
                // here belongs to the same run.
                free = HostJson.decodeFromString<QuickChatRunDto>(client.get("/api/conversations/$chat/runs/${run.id}").bodyAsText())
            }
        }
        // No model was called: the run failed with the refusal and its reply has no text.
        assertEquals(AgentRunStatusDto.FAILED, free.status)
        assertTrue(free.failure!!.startsWith("PREMIUM_REQUIRED"), free.failure)
        assertEquals("", free.finalResponse.orEmpty())

        // Signed out, the same run is refused before the plan is asked.
        HostRuntime.accountAuthCoordinator.signOut("model-run-gate")
        // The model id comes from the failed run, so sign-out is the only change from the premium
        // refusal above.
        val signedOut = assertFailsWith<PersonalExecutionDeniedException> { HostRuntime.modelRegistry.generate(free.modelDefinitionId, "Hello") }
        assertEquals("ACCOUNT_REQUIRED", signedOut.code)
    }
}
