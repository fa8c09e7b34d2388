package app.host.agent

import app.host.HostJson
import app.host.signedInModule
import app.host.provider.DevelopmentModelSeed
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentStatusDto
import app.shared.contracts.http.AgentTestResultDto
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class AgentRoutesTest {

    /** An agent is created, renamed, copied, disabled, tested by the development model and deleted; a nameless one is refused. */
    @Test
    fun an_agent_goes_through_its_life_over_http() = testApplication {
        signedInModule()
        val key = UUID.randomUUID().toString()
        suspend fun send(path: String, body: String, patch: Boolean = false) = (if (patch) client.patch(path) { json(body) } else client.post(path) { json(body) })
        val created = send("/api/agents", """{"idempotencyKey":"$key","name":"Scout","models":{"primaryModelId":"${DevelopmentModelSeed.MODEL_ID}"}}""")
        assertEquals(HttpStatusCode.Created, created.status)
        val agent = HostJson.decodeFromString<AgentProfileDto>(created.bodyAsText())
        assertEquals(HttpStatusCode.BadRequest, send("/api/agents", """{"idempotencyKey":"$key-empty","name":" "}""").status)

        val renamed = HostJson.decodeFromString<AgentProfileDto>(send("/api/agents/${agent.id}", """{"name":"Scout 2"}""", patch = true).bodyAsText())
        assertEquals("Scout 2", renamed.name)
        val tested = client.post("/api/agents/${agent.id}/test") { header("Idempotency-Key", "$key-test") }
        assertTrue(HostJson.decodeFromString<AgentTestResultDto>(tested.bodyAsText()).success, tested.bodyAsText())

        val copy = HostJson.decodeFromString<AgentProfileDto>(send("/api/agents/${agent.id}/duplicate", """{"name":"Scout copy"}""").bodyAsText())
        // The test's key answers 409 for another agent and replays for its own.
        assertEquals(HttpStatusCode.Conflict, client.post("/api/agents/${copy.id}/test") { header("Idempotency-Key", "$key-test") }.status)
        assertEquals(tested.bodyAsText(), client.post("/api/agents/${agent.id}/test") { header("Idempotency-Key", "$key-test") }.bodyAsText())
        send("/api/agents/${agent.id}/disable", "")
        val disabled = HostJson.decodeFromString<AgentProfileDto>(client.get("/api/agents/${agent.id}").bodyAsText())
        assertEquals(AgentStatusDto.DISABLED, disabled.availability.status)

        assertEquals(HttpStatusCode.NoContent, client.delete("/api/agents/${copy.id}").status)
        assertEquals(HttpStatusCode.NotFound, client.get("/api/agents/${copy.id}").status)
    }
}

private fun io.ktor.client.request.HttpRequestBuilder.json(body: String) {
    contentType(ContentType.Application.Json)
    setBody(body)
}
