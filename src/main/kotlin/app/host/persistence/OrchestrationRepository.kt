/*
 * Stores and reads an instruction's coordination records: questions put to the user and their
 * answers, dependency edges between runs, and messages passed between runs. Each method makes its
 * own database.withConnection call and runs one statement, or an insert followed by a read-back.
 * Timestamps are written as Instant.toString text and parsed back with Instant.parse, and lists
 * are ordered by that stored text with id breaking ties. Every question row goes through the
 * single mapper read, and the answer and resolve updates only change a row that is still open, so
 * a repeated call changes nothing and returns false.
 */
package app.host.persistence

import app.shared.contracts.http.AnswerTypeDto
import app.shared.contracts.http.CoordinationMessageDto
import app.shared.contracts.http.DependencyTypeDto
import app.shared.contracts.http.QuestionDto
import app.shared.contracts.http.QuestionStatusDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** The coordination records of instructions: questions to the user (and their answers). */
class OrchestrationRepository(private val database: Database) {

    /**
     * Inserts the question as OPEN, stamped with the current time, and returns it as read maps the
     * stored row. Suggestions share one column joined by newlines, so ["yes","no"] is stored as
     * "yes\nno". An empty list is stored as "" and reads back as an empty list, because read drops
     * empty pieces.
     */
    fun insertQuestion(
        id: String,
        instructionId: String,
        runId: String?,
        requestingAgentId: String,
        questionText: String,
        answerType: AnswerTypeDto,
        suggestions: List<String>,
    ): QuestionDto = database.withConnection { c ->
        c.update(
            """INSERT INTO orchestration_question(id, instruction_id, run_id, requesting_agent_id, question_text, answer_type,
               suggestions, status, created_at) VALUES (?,?,?,?,?,?,?,?,?)""",
            id, instructionId, runId, requestingAgentId, questionText, answerType.name, suggestions.joinToString("\n"),
            QuestionStatusDto.OPEN.name, Clock.System.now().toString(),
        )
        // question makes a further database.withConnection call while this one is still open. If
        // the row cannot be read back, checkNotNull throws IllegalStateException instead of
        // returning null.
        checkNotNull(question(id))
    }

    /**
     * The same question with its choices: [options] (labels offered) and the one recommended.
     * Choices are stored as suggestions, so a free-text question simply has none.
     */
    fun insertQuestion(
        id: String,
        instructionId: String,
        runId: String?,
        requestingAgentId: String,
        questionText: String,
        answerType: AnswerTypeDto,
        suggestions: List<String>,
        recommendedOptionId: String?,
        options: List<String>,
    ): QuestionDto = insertQuestion(
        id, instructionId, runId, requestingAgentId, questionText, answerType,
        (listOfNotNull(recommendedOptionId) + suggestions + options).distinct(),
    )

    /** Records that [toRunId] may only proceed once [fromRunId] has; until resolved it blocks new work. */
    fun insertDependencyEdge(id: String, instructionId: String, fromRunId: String, toRunId: String, type: DependencyTypeDto) {
        // resolved_at is left unset here, which is what the "resolved_at IS NULL" guard in
        // resolveDependencyEdge treats as an open edge.
        database.withConnection { c ->
            c.update(
                """INSERT INTO instruction_dependency_edge(id, instruction_id, from_run_id, to_run_id, dependency_type, created_at)
                   VALUES (?,?,?,?,?,?)""",
                id, instructionId, fromRunId, toRunId, type.name, Clock.System.now().toString(),
            )
        }
    }

    /** Marks the edge satisfied; true when it was still open. */
    fun resolveDependencyEdge(id: String): Boolean = database.withConnection { c ->
        c.update(
            "UPDATE instruction_dependency_edge SET resolved_at = ? WHERE id = ? AND resolved_at IS NULL",
            Clock.System.now().toString(), id,
        ) == 1
    }

    /** True when [runId] is the admitted worker of an instruction execution (not mere metadata). */
    fun isExecutionRun(runId: String): Boolean = database.withConnection { c ->
        c.query("SELECT 1 FROM instruction_execution WHERE run_id = ?", runId) { 1 }.isNotEmpty()
    }

    /**
     * Stores the message's own createdAt rather than the insert time, so a conversation's order
     * follows the timestamps callers supply.
     */
    fun insertCoordinationMessage(message: CoordinationMessageDto) {
        database.withConnection { c ->
            c.update(
                """INSERT INTO coordination_message(id, conversation_id, instruction_id, from_run_id, to_run_id, body, created_at)
                   VALUES (?,?,?,?,?,?,?)""",
                message.id, message.conversationId, message.instructionId, message.fromRunId, message.toRunId, message.body,
                message.createdAt.toString(),
            )
        }
    }

    /**
     * Orders by the stored created_at text and then by id, so messages with the same timestamp
     * still come back in a fixed order.
     */
    fun coordinationForConversation(conversationId: String): List<CoordinationMessageDto> = database.withConnection { c ->
        c.query("SELECT * FROM coordination_message WHERE conversation_id = ? ORDER BY created_at, id", conversationId) {
            // Instant.parse expects the Instant.toString form that insertCoordinationMessage
            // writes; a created_at in any other format makes this call throw.
            CoordinationMessageDto(
                it.getString("id"), it.getString("conversation_id"), it.getString("instruction_id"), it.getString("from_run_id"),
                it.getString("to_run_id"), it.getString("body"), Instant.parse(it.getString("created_at")),
            )
        }
    }

    /**
     * Returns null when no row has this id; singleOrNull would also return null if several rows
     * matched.
     */
    fun question(id: String): QuestionDto? = database.withConnection { c ->
        c.query("SELECT * FROM orchestration_question WHERE id = ?", id, map = ::read).singleOrNull()
    }

    /** Records [answer] on an OPEN question; false when it was already answered or closed. */
    fun answerQuestion(id: String, answer: String): Boolean = database.withConnection { c ->
        c.update(
            "UPDATE orchestration_question SET status = ?, answer_text = ?, answered_at = ? WHERE id = ? AND status = ?",
            QuestionStatusDto.ANSWERED.name, answer, Clock.System.now().toString(), id, QuestionStatusDto.OPEN.name,
        ) == 1
    }

    /**
     * Returns every question of the instruction whatever its status, oldest first.
     */
    fun questionsForInstruction(instructionId: String): List<QuestionDto> = database.withConnection { c ->
        c.query("SELECT * FROM orchestration_question WHERE instruction_id = ? ORDER BY created_at, id", instructionId, map = ::read)
    }

    /** Questions still waiting for the user in [conversationId]. */
    fun openQuestionsForConversation(conversationId: String): List<QuestionDto> = database.withConnection { c ->
        c.query(
            """SELECT q.* FROM orchestration_question q JOIN instructions i ON i.id = q.instruction_id
               WHERE i.conversation_id = ? AND q.status = ? ORDER BY q.created_at, q.id""",
            conversationId, QuestionStatusDto.OPEN.name, map = ::read,
        )
    }

    /**
     * AnswerTypeDto.valueOf and QuestionStatusDto.valueOf throw IllegalArgumentException for any
     * name that is not an enum constant; the inserts store .name so their values round-trip.
     * answer_text stays null until answerQuestion sets it.
     */
    private fun read(r: ResultSet) = QuestionDto(
        id = r.getString("id"),
        instructionId = r.getString("instruction_id"),
        runId = r.getString("run_id"),
        requestingAgentId = r.getString("requesting_agent_id"),
        questionText = r.getString("question_text"),
        answerType = AnswerTypeDto.valueOf(r.getString("answer_type")),
        suggestions = r.getString("suggestions").split("\n").filter { it.isNotEmpty() },
        status = QuestionStatusDto.valueOf(r.getString("status")),
        answerText = r.getString("answer_text"),
        createdAt = Instant.parse(r.getString("created_at")),
    )
}
