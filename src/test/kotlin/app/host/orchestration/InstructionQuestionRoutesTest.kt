/*
 * Tests the routes by which agents ask questions under an instruction and users answer them. The
 * first test checks that a question is answered once and read back. The second runs a real agent
 * turn against a loopback HTTP server that imitates a chat-completions model. Control goes from
 * the conversation instruction route to the model, then to a stored question shown in the chat,
 * and back to the model when the answer is posted. Each test uses a random marker so its ids do
 * not clash with other data held by the HostRuntime object.
 */
package app.host.orchestration

import app.host.HostJson
import app.host.HostRuntime
import app.host.signedInModule
import app.host.provider.OwnedModelSeed
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.QuestionDto
import app.shared.contracts.http.QuestionStatusDto
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import com.sun.net.httpserver.HttpServer
import io.ktor.server.testing.testApplication
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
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
        // The decoded question supplies the id the answer route needs.
        val question = HostJson.decodeFromString<QuestionDto>(asked.bodyAsText())
        // The answer carries its own id and the question id; the same body is posted twice.
        val answer = """{"id":"answer-$marker","questionId":"${question.id}","answerText":"main"}"""
        assertEquals(HttpStatusCode.OK, client.post("/api/questions/${question.id}/answer") { json(answer) }.status)
        // A question takes one answer only; the repeat gets 409.
        assertEquals(HttpStatusCode.Conflict, client.post("/api/questions/${question.id}/answer") { json(answer) }.status)

        val read = HostJson.decodeFromString<List<QuestionDto>>(client.get("/api/instructions/${instruction.instructionId}/questions").bodyAsText())
        // Reading back through the instruction yields one question, now ANSWERED, with the answer
        // text.
        assertEquals(QuestionStatusDto.ANSWERED to "main", read.single().status to read.single().answerText)
    }

    /** An agent that asks once: its question waits in the chat, and the answer completes the instruction with the final reply. */
    @Test
    fun an_instruction_whose_agent_asks_once_completes_with_the_answer() = testApplication {
        signedInModule()
        val marker = UUID.randomUUID().toString()
        // A loopback OpenAI-compatible model: it asks for the region until it is told one.
        val model = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        model.createContext("/v1/chat/completions") { exchange ->
            val told = Regex("User Answer: ([\\w-]+)").find(exchange.requestBody.readAllBytes().decodeToString())?.groupValues?.get(1)
            // With no answer in the request, the fake asks "CLARIFY: Which region?". Once an
            // answer is present, it replies "FINAL: Deploying to <answer>.".
            val reply = """{"choices":[{"message":{"content":"${told?.let { "FINAL: Deploying to $it." } ?: "CLARIFY: Which region?"}"}}]}""".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        model.start()
        // Registers an owned model whose spec points at the loopback port, so the agent created
        // next can name OwnedModelSeed.MODEL_ID as its primary model.
        OwnedModelSeed.ensure("openai-compatible http://127.0.0.1:${model.address.port} asker", HostRuntime.providerRepository)
        val agent = HostRuntime.agentService.create(CreateAgentRequest("agent-$marker", "Asker", models = AgentModelAssignmentsDto(primaryModelId = OwnedModelSeed.MODEL_ID)))
        val chat = HostRuntime.conversationRepository.createConversation("chat-$marker", ConversationType.ONE_TO_ONE, "Deploy", listOf(agent.id), "user-local")
        val instruction = """{"agentId":"${agent.id}","instruction":"Deploy the release"}"""
        // An instruction to an unknown conversation id is refused with 404.
        assertEquals(HttpStatusCode.NotFound, client.post("/api/conversations/none-$marker/instructions") { json(instruction) }.status)

        val asked = client.post("/api/conversations/$chat/instructions") { json(instruction) }.bodyAsText()
        // The first turn stops at the CLARIFY reply and returns NeedsClarification with the new
        // question's id.
        val question = assertIs<ClarificationTurnOutcome.NeedsClarification>(HostJson.decodeFromString<ClarificationTurnOutcome>(asked))
        val chatMessages = client.get("/api/conversations/$chat/messages").bodyAsText()
        // The question shows in the chat as an agent-question preview carrying the model's text.
        assertTrue("AGENT_QUESTION_PREVIEW" in chatMessages && "Which region?" in chatMessages)
        val answer = """{"id":"answer-$marker","questionId":"${question.questionId}","answerText":"eu-west"}"""
        val done = HostJson.decodeFromString<ClarificationTurnOutcome>(client.post("/api/questions/${question.questionId}/answer") { json(answer) }.bodyAsText())
        val completed = assertIs<ClarificationTurnOutcome.Completed>(done)
        // Answering runs the turn again. The fake now finds eu-west and replies "FINAL: Deploying
        // to eu-west.", so the instruction completes with the text after the FINAL: prefix.
        assertEquals(InstructionStateDto.COMPLETED to "Deploying to eu-west.", completed.instructionState to completed.finalResponse)
        // The completing answer used up the question, so a second answer is refused.
        assertEquals(HttpStatusCode.Conflict, client.post("/api/questions/${question.questionId}/answer") { json(answer) }.status)
        // A delay of zero closes the server without waiting for open exchanges.
        model.stop(0)
    }
}

/**
 * Sends the string unchanged with a JSON content type; private to this file.
 */
private fun io.ktor.client.request.HttpRequestBuilder.json(body: String) {
    contentType(ContentType.Application.Json)
    setBody(body)
}
