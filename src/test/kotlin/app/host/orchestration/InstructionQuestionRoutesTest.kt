package app.host.orchestration

import app.host.HostJson
import app.host.HostRuntime
import app.host.signedInModule
import app.shared.contracts.http.QuestionDto
import app.shared.contracts.http.QuestionStatusDto
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.util.UUID
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class InstructionQuestionRoutesTest {

    /** An agent's question is answered once by the user and read back with its answer. */
    @Test
    fun an_agents_question_is_answered_and_read_back() = testApplication {
        signedInModule()
        val marker = UUID.randomUUID().toString()
        // No running code creates instructions yet; the test stores one as a clarification turn would.
        val instruction = HostRuntime.instructionRepository.insert("instr-$marker", "conv-$marker", "msg-$marker", "user-local", "Plan", "Plan it", listOf("agent-a"))
        val asked = client.post("/api/instructions/${instruction.instructionId}/questions") {
            json("""{"runId":"run-$marker","agentId":"agent-a","questionText":"Which branch?"}""")
        }
        val question = HostJson.decodeFromString<QuestionDto>(asked.bodyAsText())
        val answer = """{"id":"answer-$marker","questionId":"${question.id}","answerText":"main"}"""
        assertEquals(HttpStatusCode.OK, client.post("/api/questions/${question.id}/answer") { json(answer) }.status)
        assertEquals(HttpStatusCode.Conflict, client.post("/api/questions/${question.id}/answer") { json(answer) }.status)

        val read = HostJson.decodeFromString<List<QuestionDto>>(client.get("/api/instructions/${instruction.instructionId}/questions").bodyAsText())
        assertEquals(QuestionStatusDto.ANSWERED to "main", read.single().status to read.single().answerText)
    }
}

private fun io.ktor.client.request.HttpRequestBuilder.json(body: String) {
    contentType(ContentType.Application.Json)
    setBody(body)
}
