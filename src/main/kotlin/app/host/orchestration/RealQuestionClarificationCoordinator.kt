/*
 * Runs an instruction through an agent's model, which either answers or asks one clarifying
 * question, and keeps the instruction, question and conversation messages in the repositories so
 * the exchange can resume in a later call. submitInstruction posts the user's text, creates the
 * instruction and asks the model. A `CLARIFY:` reply stores a question, posts a waiting preview
 * and parks the instruction in WAITING_FOR_USER; any other reply goes to complete.
 * submitClarificationAnswer claims the question, rebuilds the prompt from the instruction body and
 * every answered question of that instruction, and reminds a model that re-asks before failing.
 * ask sets FAILED on any model error except cancellation.
 */
package app.host.orchestration

import app.host.persistence.ConversationRepository
import app.host.persistence.InstructionRepository
import app.host.persistence.OrchestrationRepository
import app.host.provider.ModelProviderAdapter
import app.shared.contracts.http.AnswerTypeDto
import app.shared.contracts.http.InstructionDto
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.domain.MemberKind
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.datetime.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where an instruction stands after one turn with the agent. */
@Serializable
sealed interface ClarificationTurnOutcome {
    /** The agent needs an answer first; the question waits, visible, in the conversation. */
    @Serializable
    @SerialName("NeedsClarification")
    data class NeedsClarification(
        val conversationId: String,
        val instructionId: String,
        val questionId: String,
        val clarifyingQuestion: String,
        val originalInstruction: String,
        val instructionState: InstructionStateDto,
    ) : ClarificationTurnOutcome

    /** The agent answered, using the original instruction and every answer the user gave. */
    @Serializable
    @SerialName("Completed")
    data class Completed(
        val conversationId: String,
        val instructionId: String,
        val instructionState: InstructionStateDto,
        val originalInstruction: String,
        val clarificationHistory: List<Pair<String, String>>,
        val continuationPromptUsed: String,
        val finalResponse: String,
    ) : ClarificationTurnOutcome

    /**
     * A turn that could not go on, with a reason for display; the instruction is set to FAILED
     * only for model errors and repeated questions, not for missing rows, a conversation without a
     * user or an already answered question.
     */
    @Serializable
    @SerialName("Failed")
    data class Failed(val reason: String) : ClarificationTurnOutcome
}

/**
 * Lets an agent ask the user a real clarifying question instead of guessing: the agent replies
 * `CLARIFY: <question>` or `FINAL: <answer>`. A question is stored once and shown as a waiting
 * preview (never as a finished reply); the answer continues the same instruction in the same
 * conversation with the original instruction and all answers in the prompt. An agent that asks
 * again after being answered is told the answer is already given, never asked a second question.
 */
class RealQuestionClarificationCoordinator(
    private val conversationRepo: ConversationRepository,
    private val instructionRepo: InstructionRepository,
    private val orchestrationRepo: OrchestrationRepository,
    /** The reply of [agentId]'s model in [conversationId] to a prompt, as it streams. */
    private val agentModel: (agentId: String, conversationId: String, prompt: String) -> Flow<String>,
) {
    /** Every agent answers with [agentModelId] of [adapter]. */
    constructor(
        conversationRepo: ConversationRepository,
        instructionRepo: InstructionRepository,
        orchestrationRepo: OrchestrationRepository,
        adapter: ModelProviderAdapter,
        agentModelId: String,
    ) : this(conversationRepo, instructionRepo, orchestrationRepo, { _, _, prompt -> adapter.streamChat(agentModelId, prompt) })

    /**
     * Starts a new instruction and returns either the agent's final answer or the question it is
     * waiting on; nothing is written when the conversation has no user member.
     */
    suspend fun submitInstruction(conversationId: String, agentId: String, instructionText: String): ClarificationTurnOutcome {
        // The first USER member authors the instruction; a conversation with no members at all
        // also ends here, reported as not existing.
        val user = conversationRepo.listMembers(conversationId).firstOrNull { it.kind == MemberKind.USER }
            ?: return ClarificationTurnOutcome.Failed("Conversation $conversationId does not exist")
        // The trigger message is posted first because its returned id is passed to
        // instructionRepo.insert.
        val trigger = post(conversationId, user.id, MemberKind.USER, user.name, MessageKind.HUMAN, instructionText)
        // The title is the first 80 characters of the text, so a 200-character instruction gets an
        // 80-character title; the agent list holds only the asked agent.
        val instruction = instructionRepo.insert(
            "instr-" + UUID.randomUUID(), conversationId, trigger, user.id, instructionText.take(80), instructionText, listOf(agentId), null,
        )
        // Set before the model call, so a failing model leaves FAILED, written by ask, rather than
        // the initial state.
        instructionRepo.updateState(instruction.instructionId, InstructionStateDto.RUNNING)
        // A model failure returns Failed from this method through the non-local return; the
        // instruction is already FAILED by then.
        val reply = ask(instruction, agentId, "User Instruction:\n$instructionText").getOrElse { return it.failure() }
        // A reply such as " clarify:  Which region? " yields "Which region?"; any reply without
        // the prefix, including one starting `FINAL:`, completes at once with empty history and
        // the raw instruction text recorded as the prompt used.
        val question = reply.removePrefixOrNull(CLARIFY)
            ?: return complete(conversationId, instruction.instructionId, agentId, instructionText, emptyList(), instructionText, reply)
        // The question has no run id, is free text with no options, and a bare "CLARIFY:" stores
        // an empty question.
        val stored = orchestrationRepo.insertQuestion(
            "question-" + UUID.randomUUID(), instruction.instructionId, null, agentId, question, AnswerTypeDto.FREE_TEXT, emptyList(),
        )
        // The preview is flagged waitingForUser and authored under the agent's member name, or its
        // id when it is not a member.
        post(conversationId, agentId, MemberKind.AGENT, agentName(conversationId, agentId), MessageKind.AGENT_QUESTION_PREVIEW, question, waiting = true)
        // Stays here until submitClarificationAnswer sets RUNNING again.
        instructionRepo.updateState(instruction.instructionId, InstructionStateDto.WAITING_FOR_USER)
        return ClarificationTurnOutcome.NeedsClarification(
            conversationId, instruction.instructionId, stored.id, question, instructionText, InstructionStateDto.WAITING_FOR_USER,
        )
    }

    /**
     * Continues a waiting instruction with the user's answer; only the call that succeeds in
     * answering the question reaches the model.
     */
    suspend fun submitClarificationAnswer(questionId: String, userAnswer: String): ClarificationTurnOutcome {
        val question = orchestrationRepo.question(questionId) ?: return ClarificationTurnOutcome.Failed("No question $questionId")
        val instruction = instructionRepo.byId(question.instructionId)
            ?: return ClarificationTurnOutcome.Failed("The question's instruction no longer exists")
        // Checked before any message is posted, so a duplicate submission posts nothing and does
        // not call the model.
        if (!orchestrationRepo.answerQuestion(questionId, userAnswer)) {
            return ClarificationTurnOutcome.Failed("The question was already answered")
        }
        // requestedBy serves as both author id and author name, since no member lookup is made
        // here.
        val user = instruction.requestedBy
        post(instruction.conversationId, user, MemberKind.USER, user, MessageKind.HUMAN, userAnswer)
        instructionRepo.updateState(instruction.instructionId, InstructionStateDto.RUNNING)
        // Includes the question just answered, since answerQuestion ran above; unanswered
        // questions of the instruction are dropped.
        val history = orchestrationRepo.questionsForInstruction(instruction.instructionId)
            .mapNotNull { q -> q.answerText?.let { q.questionText to it } }
        // With one answered question the prompt reads "Original User
        // Instruction:\n<body>\n\nAnswered Clarifying Questions:\nQuestion: <q>\nUser Answer:
        // <a>\n\nEvery needed answer is above. Give the final response."
        val prompt = buildString {
            append("Original User Instruction:\n").append(instruction.body).append("\n\nAnswered Clarifying Questions:\n")
            history.forEach { (q, a) -> append("Question: ").append(q).append("\nUser Answer: ").append(a).append("\n") }
            append("\nEvery needed answer is above. Give the final response.")
        }
        // The agent that asked the question is the one asked again.
        var reply = ask(instruction, question.requestingAgentId, prompt).getOrElse { return it.failure() }
        // At most MAX_REMINDERS extra model calls, three in all; return@repeat only skips the
        // current iteration, so once a reply is not a question the remaining iterations do
        // nothing.
        repeat(MAX_REMINDERS) {
            if (reply.removePrefixOrNull(CLARIFY) == null) return@repeat
            // Each reminder is the first prompt plus the same sentence; reminders do not
            // accumulate.
            val reminder = "$prompt\nThe question was already answered above; do not ask it again."
            reply = ask(instruction, question.requestingAgentId, reminder).getOrElse { return it.failure() }
        }
        // A question still standing after the reminders fails the instruction instead of reaching
        // the user, so only one question is ever stored per instruction in this flow.
        if (reply.removePrefixOrNull(CLARIFY) != null) {
            instructionRepo.updateState(instruction.instructionId, InstructionStateDto.FAILED)
            return ClarificationTurnOutcome.Failed("The agent kept asking an already answered question")
        }
        // The first prompt is recorded as the one used, even when a reminder produced the reply.
        return complete(instruction.conversationId, instruction.instructionId, question.requestingAgentId, instruction.body, history, prompt, reply)
    }

    private fun complete(
        conversationId: String,
        instructionId: String,
        agentId: String,
        original: String,
        history: List<Pair<String, String>>,
        prompt: String,
        reply: String,
    ): ClarificationTurnOutcome {
        // "final: 42" becomes "42"; a reply without the prefix is posted whole, trimmed.
        val answer = reply.removePrefixOrNull(FINAL) ?: reply.trim()
        post(conversationId, agentId, MemberKind.AGENT, agentName(conversationId, agentId), MessageKind.AGENT, answer)
        instructionRepo.updateState(instructionId, InstructionStateDto.COMPLETED)
        return ClarificationTurnOutcome.Completed(
            conversationId, instructionId, InstructionStateDto.COMPLETED, original, history, prompt, answer,
        )
    }

    /** The agent's reply to [prompt]; a model that cannot answer (unreachable, refused) fails the instruction, never leaves it running. */
    private suspend fun ask(instruction: InstructionDto, agentId: String, prompt: String): Result<String> =
        runCatching { agentModel(agentId, instruction.conversationId, prompt).toList().joinToString("").trim() }.onFailure {
            // runCatching also catches cancellation; rethrowing it keeps the caller's coroutine
            // cancellable and leaves the state untouched.
            if (it is CancellationException) throw it
            // Any other error, including one raised while collecting the stream, marks the
            // instruction FAILED; streamed chunks are otherwise joined with no separator and
            // trimmed.
            instructionRepo.updateState(instruction.instructionId, InstructionStateDto.FAILED)
        }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private fun Throwable.failure() = ClarificationTurnOutcome.Failed("The agent's model could not answer: ${message ?: javaClass.simpleName}")

    private fun agentName(conversationId: String, agentId: String) =
        conversationRepo.listMembers(conversationId).firstOrNull { it.id == agentId }?.name ?: agentId

    private fun post(
        conversationId: String,
        authorId: String,
        authorKind: MemberKind,
        authorName: String,
        kind: MessageKind,
        body: String,
        waiting: Boolean = false,
    ): String {
        // Each message gets a fresh random id, returned so submitInstruction can link the
        // instruction to its trigger message.
        val id = "msg-" + UUID.randomUUID()
        // The sequence number comes from nextSeq just before the append.
        conversationRepo.appendMessage(
            MessageDto(
                id = id, conversationId = conversationId, authorId = authorId, authorKind = authorKind, authorName = authorName,
                kind = kind, body = body, createdAt = Clock.System.now(), waitingForUser = waiting,
            ),
            conversationRepo.nextSeq(conversationId),
        )
        return id
    }

    /**
     * Matching ignores case and trims both the reply and the remainder; null means the prefix is
     * absent, while an empty string means the prefix stood alone.
     */
    private fun String.removePrefixOrNull(prefix: String): String? =
        trim().takeIf { it.startsWith(prefix, ignoreCase = true) }?.substring(prefix.length)?.trim()

    private companion object {
        const val CLARIFY = "CLARIFY:"
        const val FINAL = "FINAL:"
        /** How often an agent that re-asks is reminded before the turn fails. */
        const val MAX_REMINDERS = 2
    }
}
