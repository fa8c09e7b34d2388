/*
 * Tests the coordinator's two-turn clarification flow against a real SQLite-backed set of
 * repositories in a fresh temporary database. Each test builds a harness that seeds the rows the
 * conversation needs, opens a one-to-one conversation and wires the coordinator to a model
 * adapter. The first turn submits an instruction and expects an open question, with the
 * instruction waiting for the user. The second turn answers that question and expects completion
 * in the same conversation. One adapter uses a local Ollama server when it answers and otherwise
 * returns scripted replies; the other returns a fixed sequence of replies by call count.
 */
package app.host.orchestration

import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.InstructionRepository
import app.host.persistence.OrchestrationRepository
import app.host.provider.DiscoveredModel
import app.host.provider.HealthResult
import app.host.provider.ModelProviderAdapter
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.QuestionStatusDto

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import org.junit.jupiter.api.Test

/**
 * Both tests call submitInstruction first and then submitClarificationAnswer with the question id
 * that the first outcome returns; that question must still be open in the repository.
 */
class RealQuestionClarificationCoordinatorTest {

    /**
     * Groups what one test needs from a single isolated database: the three repositories for
     * assertions, the coordinator under test and the id of the conversation created for it.
     */
    private data class TestHarness(
        val convRepo: ConversationRepository,
        val instRepo: InstructionRepository,
        val orchRepo: OrchestrationRepository,
        val coordinator: RealQuestionClarificationCoordinator,
        val conversationId: String,
        val isLiveOllama: Boolean,
    )

    /**
     * Adapter that asks a local Ollama instance (when reachable) to either ask a clarifying question
     * or produce a final answer, and falls back to a deterministic response otherwise.
     */
    private class LiveOrFallbackClarificationAdapter(
        private val baseUrl: String = "http://127.0.0.1:11436",
    ) : ModelProviderAdapter {
        /**
         * The identity fields are fixed values; nothing in this class reads them.
         */
        override val providerId: String = "ollama-local"
        override val type: ProviderType = ProviderType.OLLAMA
        override val executionLocation: ExecutionLocation = ExecutionLocation.LOCAL
        override val privacyClassification: PrivacyClassification = PrivacyClassification.LOCAL_ONLY

        /**
         * Connecting is capped at 4 seconds, and each request sets its own limit (3 seconds for
         * the probe, 8 for chat), so an absent server only delays the fallback instead of hanging
         * the test.
         */
        private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build()
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Always reports ONLINE, whether or not the probe below succeeds.
         */
        override suspend fun checkHealth(): HealthResult = HealthResult(HealthStatus.ONLINE, "ok", 5)

        override suspend fun listModels(): List<DiscoveredModel> = emptyList()
        override suspend fun supportsVision(modelId: String): Boolean = false
        override suspend fun capabilities(modelId: String) = ModelCapabilityDto()

        /**
         * Probes the server once per adapter instance on first access and caches the result. Only
         * a 2xx from the tags endpoint counts as live, and any exception (refused connection,
         * timeout) yields false.
         */
        private val ollamaLive: Boolean by lazy {
            try {
                val req = HttpRequest.newBuilder(URI.create("$baseUrl/api/tags"))
                    .timeout(Duration.ofSeconds(3))
                    .GET().build()
                val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
                resp.statusCode() in 200..299
            } catch (e: Exception) {
                false
            }
        }

        /**
         * The first call performs the network probe; createHarness calls it so that the harness
         * records the mode before any test step runs.
         */
        fun isOllamaLive(): Boolean = ollamaLive

        /**
         * Emits exactly one string per collection: the live reply if it is non-blank, otherwise a
         * scripted reply chosen by the prompt contents.
         */
        override fun streamChat(modelId: String, prompt: String): Flow<String> = flow {
            if (isOllamaLive()) {
                // Any failure while building, sending or parsing the request becomes an empty
                // string, which sends control to the fallback below instead of failing the flow.
                val liveContent = runCatching {
                    val payload = buildJsonObject {
                        put("model", modelId)
                        // With stream set to false the server returns one JSON object, so the
                        // reply text is read from message.content in a single parse below.
                        put("stream", false)
                        putJsonObject("options") {
                            // Temperature 0 makes the sampling as repeatable as possible, and
                            // num_predict caps the reply length so the 8-second request limit is
                            // more likely to hold.
                            put("temperature", 0.0)
                            put("num_predict", 120)
                        }
                        putJsonArray("messages") {
                            add(buildJsonObject {
                                put("role", "system")
                                // This system prompt asks for the same "CLARIFY:" and "FINAL:"
                                // prefixes that the fallback emits, so the coordinator sees one
                                // reply format in either mode.
                                put("content",
                                    """You are a Colter Executive. If the user instruction has NO Answered Clarifying Questions section and is missing a required parameter or is ambiguous, output ONLY `CLARIFY: <single clarifying question?>`. If the prompt includes `Answered Clarifying Questions`, DO NOT output CLARIFY; output `FINAL: <complete response mentioning both the original instruction topic and the user's exact answer>`."""
                                )
                            })
                            add(buildJsonObject {
                                put("role", "user")
                                put("content", prompt)
                            })
                        }
                    }
                    val req = HttpRequest.newBuilder(URI.create("$baseUrl/api/chat"))
                        .timeout(Duration.ofSeconds(8))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                        .build()
                    val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
                    // Any non-2xx status, or a body without message.content, gives an empty string
                    // and therefore the fallback.
                    if (resp.statusCode() in 200..299) {
                        json.parseToJsonElement(resp.body())
                            .jsonObject["message"]
                            ?.jsonObject
                            ?.get("content")
                            ?.jsonPrimitive
                            ?.content ?: ""
                    } else {
                        ""
                    }
                }.getOrDefault("")
                // A blank live reply is treated like no server at all; only non-blank text ends
                // the flow early.
                if (liveContent.isNotBlank()) {
                    emit(liveContent)
                    return@flow
                }
            }

            // Fallback when Ollama is unreachable or returned nothing usable
            if (prompt.contains("Answered Clarifying Questions")) {
                // Takes the text between the instruction header and the answered section. For
                // "Original User Instruction:\nShip it\n\nAnswered ..." this gives "Ship it"; if
                // the header is missing, substringAfter returns the whole prompt.
                val orig = prompt.substringAfter("Original User Instruction:\n").substringBefore("\n\nAnswered").trim()
                // Takes the rest of the first line after "User Answer: ", so for "User Answer:
                // EU\nmore" ans is "EU".
                val ans = prompt.substringAfter("User Answer: ").lines().firstOrNull()?.trim() ?: ""
                emit("FINAL: Completed task '$orig' using confirmed parameter '$ans'.")
            } else {
                // The scripted question ends with "?", which the first test's endsWith check
                // relies on when no server is live.
                emit("CLARIFY: Which specific target value, budget, or environment should be used to complete this instruction?")
            }
        }
    }

    /**
     * Each call creates its own temporary directory and database file, so tests share no rows. The
     * default adapter may probe the network during this call.
     */
    private fun createHarness(adapter: ModelProviderAdapter = LiveOrFallbackClarificationAdapter()): TestHarness {
        val tempDir = Files.createTempDirectory("colter-real-questions-test").toFile()
        val db = Database.open("${tempDir.absolutePath}/app.db")
        
        val convRepo = ConversationRepository(db)
        val instRepo = InstructionRepository(db)
        val orchRepo = OrchestrationRepository(db)
        
        val broadcaster = RealtimeBroadcaster()
        // The trailing lambda always yields "user-local", the same user seeded below and queried
        // by listConversations in the first test.
        val convService = ConversationService(convRepo, broadcaster) { "user-local" }
        
        // Pre-seed workspace and users to satisfy FK constraints
        convRepo.ensureWorkspace("ws-local", "Local Workspace", "/tmp")
        convRepo.ensureUser("user-local", "Avery")
        
        val now = Clock.System.now().toString()
        // INSERT OR IGNORE leaves an existing agent row in place instead of failing. The agent id
        // is the participant given to createConversation and the agentId the tests submit with.
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT OR IGNORE INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, default_model_id, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, "exec-calder")
                ps.setString(2, "ws-local")
                ps.setString(3, "Calder")
                ps.setString(4, "#6366f1")
                ps.setString(5, "CFO")
                ps.setString(6, "Seed agent")
                ps.setString(7, "model-local")
                ps.setInt(8, 1)
                ps.setString(9, "ONLINE")
                ps.setString(10, now)
                ps.setString(11, now)
                ps.executeUpdate()
            }
        }
        
        val createResult = convService.createConversation(
            CreateConversationRequest(
                "idem-conv-${System.nanoTime()}",
                ConversationType.ONE_TO_ONE,
                "Executive Clarification Session",
                listOf("exec-calder")
            )
        )
        // The unchecked cast throws if creation did not return Ok, so setup problems stop the test
        // here rather than surfacing as later assertion failures.
        val convId = (createResult as ServiceResult.Ok<String>).value
        
        val coordinator = RealQuestionClarificationCoordinator(
            conversationRepo = convRepo,
            instructionRepo = instRepo,
            orchestrationRepo = orchRepo,
            adapter = adapter,
            agentModelId = "mistral-small3.1:24b",
        )
        
        // Only the live-or-fallback adapter can report live mode; any other adapter, such as the
        // scripted one in the second test, is recorded as not live.
        val isLive = (adapter as? LiveOrFallbackClarificationAdapter)?.isOllamaLive() ?: false
        
        return TestHarness(convRepo, instRepo, orchRepo, coordinator, convId, isLive)
    }

    @Test
    fun ambiguous_task_requests_clarification_without_false_completion_and_continues_same_conversation_with_both_original_instruction_and_answer() = runTest {
        val h = createHarness()
        
        // Submit an ambiguous task instruction
        val originalInstruction = "Prepare the cloud migration cutover plan and schedule the deployment window."
        
        val submitOutcome = h.coordinator.submitInstruction(
            conversationId = h.conversationId,
            agentId = "exec-calder",
            instructionText = originalInstruction
        )
        
        // Verify it requests clarification instead of accidentally completing
        val turn1 = assertIs<ClarificationTurnOutcome.NeedsClarification>(submitOutcome)
        // The first turn must leave the instruction WAITING_FOR_USER, not COMPLETED, which is the
        // "no false completion" half of this test.
        assertEquals(InstructionStateDto.WAITING_FOR_USER, turn1.instructionState)
        assertTrue(turn1.clarifyingQuestion.endsWith("?"))
        assertEquals(originalInstruction, turn1.originalInstruction)
        
        // Assert question is queued visibly in DB
        val openQuestionsBeforeAnswer = h.orchRepo.openQuestionsForConversation(h.conversationId)
        // Exactly one open question is expected, and its id must match the one the outcome
        // returned so that the later answer targets the stored record.
        assertEquals(1, openQuestionsBeforeAnswer.size)
        assertEquals(turn1.questionId, openQuestionsBeforeAnswer.first().id)
        assertEquals(QuestionStatusDto.OPEN, openQuestionsBeforeAnswer.first().status)
        
        // The clarifying question must not appear as an AGENT message, only as a
        // waiting-for-user question preview.
        val messagesAfterTurn1 = h.convRepo.listMessages(h.conversationId)
        // The question must be stored only as a preview message flagged waitingForUser, never as
        // an ordinary agent reply.
        assertFalse(
            messagesAfterTurn1.any { it.kind == MessageKind.AGENT }
        )
        assertTrue(
            messagesAfterTurn1.any { it.kind == MessageKind.AGENT_QUESTION_PREVIEW && it.waitingForUser }
        )
        
        // Now submit the user's clarification answer
        val userAnswer = "Target the production-eu-west environment during the Saturday 02:00 UTC maintenance window."
        val answerOutcome = h.coordinator.submitClarificationAnswer(
            questionId = turn1.questionId,
            userAnswer = userAnswer
        )
        
        // Verify successful completion in the same conversation with full combined context
        val turn2 = assertIs<ClarificationTurnOutcome.Completed>(answerOutcome)
        assertEquals(h.conversationId, turn2.conversationId)
        // The answer must continue the same instruction, so the instruction id carries over from
        // turn 1 unchanged.
        assertEquals(turn1.instructionId, turn2.instructionId)
        assertEquals(InstructionStateDto.COMPLETED, turn2.instructionState)
        
        // Verify single thread persistence
        val allConvs = h.convRepo.listConversations("user-local", true)
        // Counts matches by id, which checks that answering did not open a second conversation for
        // the same thread.
        assertEquals(1, allConvs.count { it.id == h.conversationId })
        
        // Verify tracking of user answers and continuation prompt context
        assertEquals(originalInstruction, turn2.originalInstruction)
        // One answered question gives one history entry; the pair's second element must be the
        // user's exact answer text.
        assertEquals(1, turn2.clarificationHistory.size)
        assertEquals(userAnswer, turn2.clarificationHistory.first().second)
        
        // Assert final prompt used contains BOTH original instruction AND user answer
        assertTrue(turn2.continuationPromptUsed.contains(originalInstruction))
        assertTrue(turn2.continuationPromptUsed.contains(userAnswer))
        
        // Assert a final, coherent answer was produced that integrates both parts
        assertTrue(turn2.finalResponse.isNotBlank())
        // Matching any of several keywords, case-insensitively, lets the assertion accept
        // free-form wording from a live model as well as the fixed fallback sentence.
        val lowerFinal = turn2.finalResponse.lowercase()
        assertTrue(
            lowerFinal.contains("migration") || lowerFinal.contains("cutover") || lowerFinal.contains("deployment"),
            "Expected final response to reference original migration/cutover task, got: ${turn2.finalResponse}"
        )
        assertTrue(
            lowerFinal.contains("production-eu-west") || lowerFinal.contains("saturday") || lowerFinal.contains("02:00"),
            "Expected final response to incorporate user's answer, got: ${turn2.finalResponse}"
        )
        
        // Assert open questions cleared after turn 2 completion
        assertTrue(h.orchRepo.openQuestionsForConversation(h.conversationId).isEmpty())
    }

    @Test
    fun missing_required_value_scenario_prevents_re_asking_already_answered_question_and_preserves_context() = runTest {
        // A custom adapter that would duplicate-ask CLARIFY if given an instruction to approve allocation,
        // and then accept it once answered.
        var callCount = 0
        val reAskAttemptAdapter = object : ModelProviderAdapter {
            override val providerId = "reask-guard-test"
            override val type = ProviderType.OLLAMA
            override val executionLocation = ExecutionLocation.LOCAL
            override val privacyClassification = PrivacyClassification.LOCAL_ONLY
            override suspend fun checkHealth() = HealthResult(HealthStatus.ONLINE, "ok", 1)
            override suspend fun listModels(): List<DiscoveredModel> = emptyList()
            override suspend fun supportsVision(modelId: String): Boolean = false
            override suspend fun capabilities(modelId: String) = ModelCapabilityDto()
            override fun streamChat(modelId: String, prompt: String): Flow<String> = flow {
                // Calls 1 and 2 both ask the same question and only call 3 onward emits FINAL. The
                // test still expects Completed after a single answer, so the coordinator must get
                // past the repeated CLARIFY without storing another question.
                callCount++
                if (callCount == 1) {
                    emit("CLARIFY: What is the maximum Q4 vendor budget cap in NZD?")
                } else if (callCount == 2) {
                    // Try to ask again (simulating duplicate question loop bug)
                    emit("CLARIFY: What is the maximum Q4 vendor budget cap in NZD?")
                } else {
                    // Success on 3rd call with the user's answer in prompt
                    emit("FINAL: Q4 vendor procurement plan locked to the \$85,000 NZD budget cap.")
                }
            }
        }
        
        val h = createHarness(reAskAttemptAdapter)
        val instruction = "Approve the Q4 vendor procurement allocation."
        
        // 1. Initial turn asks first clarifying question
        val submitOutcome = h.coordinator.submitInstruction(
            conversationId = h.conversationId,
            agentId = "exec-calder",
            instructionText = instruction
        )
        
        val turn1 = assertIs<ClarificationTurnOutcome.NeedsClarification>(submitOutcome)
        // The expected text has no "CLARIFY: " prefix, so the coordinator is expected to strip it
        // before returning the question.
        assertEquals("What is the maximum Q4 vendor budget cap in NZD?", turn1.clarifyingQuestion)
        
        // 2. Submit answer. The coordinator runs turn 2 with the user's answer.
        // Even if the model tries to re-ask, turn 2 must not emit a second CLARIFY.
        val answerOutcome = h.coordinator.submitClarificationAnswer(
            questionId = turn1.questionId,
            userAnswer = "\$85,000 NZD"
        )
        
        val turn2 = assertIs<ClarificationTurnOutcome.Completed>(answerOutcome)
        assertEquals(InstructionStateDto.COMPLETED, turn2.instructionState)
        // The answer text is checked by substring, so this passes whether or not the coordinator
        // keeps the "FINAL:" prefix in finalResponse.
        assertTrue(turn2.finalResponse.contains("\$85,000 NZD"))
        
        // 3. Assert ONLY ONE question record was saved for this instruction!
        val questionsForInstruction = h.orchRepo.questionsForInstruction(turn1.instructionId)
        // Counts every question record for the instruction, whatever its status, so a second
        // question stored for the repeated CLARIFY would make this 2.
        assertEquals(1, questionsForInstruction.size, "Must not create a duplicate question for an already-answered question")
    }
}
