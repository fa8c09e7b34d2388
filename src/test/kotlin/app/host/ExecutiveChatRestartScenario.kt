/*
 * Drives an executive chat through the fixture to a finished run, saves that run's response as a
 * chat document, and then reopens the database file to check that the stored state survived. The
 * saved document stays a user draft even though its single source carries the run's executive
 * provenance. The join, the executive's membership and the response message's provenance are all
 * read back through fresh repositories on the reopened connection.
 */
package app.host

import app.host.conversation.ServiceResult
import app.host.document.ChatDocumentService
import app.host.persistence.AgentRunRepository
import app.host.persistence.ChatDocumentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.http.ChatDocumentAuthority
import app.shared.contracts.http.ChatDocumentDto
import app.shared.contracts.http.SaveChatDocumentRequest
import app.shared.domain.MemberKind
import kotlin.test.assertEquals
import kotlin.test.assertIs

internal suspend fun restartAndSavedUserDraftPreserveJoinAndGovernedSourceWithoutUpgradingAuthority() {
    ExecutiveChatTest.Fixture().use { f ->
        val chatId = f.chat()
        val join = f.join(chatId)
        val started = f.start(chatId, "document")
        val run = f.terminal(started)
        // The service is built over the fixture's database, and its lambda supplies the user id
        // "user-local", the same id used later to read the conversation back.
        val documents = ChatDocumentService(
            ChatDocumentRepository(f.database),
            f.conversations,
            f.runs,
            AgentRunRepository(f.database),
        ) { "user-local" }
        val result = documents.save(
            chatId,
            SaveChatDocumentRequest("document-save", listOf(run.responseMessageId)),
        )
        // assertIs fails the test unless save returned Ok, and it narrows the result so value can
        // be read.
        val saved = assertIs<ServiceResult.Ok<ChatDocumentDto>>(result).value
        assertEquals(ChatDocumentAuthority.USER_DRAFT, saved.authority)
        // single() fails unless there is exactly one source, matching the one message id passed to
        // save.
        assertEquals(run.executiveProvenance, saved.provenance.sources.single().executiveProvenance)
        // Reopen the database file to check what survived a restart.
        Database.open(f.directory.resolve("app.db").toString()).use { reopened ->
            assertEquals(join, ConversationRepository(reopened).getConversation(chatId, "user-local")!!.executiveJoin)
            // last() expects the executive to be the most recently added member, as added by the
            // join above.
            assertEquals(
                MemberKind.EXECUTIVE,
                ConversationRepository(reopened).getConversation(chatId, "user-local")!!.members.last().kind,
            )
            assertEquals(
                run.executiveProvenance,
                ConversationRepository(reopened).messageById(run.responseMessageId)?.executiveProvenance,
            )
        }
    }
}
