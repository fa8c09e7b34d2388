/*
 * Corrupts a joined executive chat's stored membership directly in the database, then expects
 * listing conversations to throw IllegalStateException.
 */
package app.host

import kotlin.test.assertFailsWith

internal suspend fun historyRejectsExecutiveMembershipThatDoesNotMatchItsAdmission(): Unit =
    ExecutiveChatTest.Fixture().use { f ->
        val chat = f.chat()
        // Joining first creates the EXECUTIVE membership row that the update below rewrites.
        f.join(chat)
        // Point the executive membership at an executive other than the admitted one.
        f.database.withConnection { connection ->
            connection.prepareStatement(
                "UPDATE conversation_member SET ref_id='other-executive' " +
                    "WHERE conversation_id=? AND kind='EXECUTIVE'",
            ).use { statement ->
                statement.setString(1, chat)
                statement.executeUpdate()
            }
        }

        // The mismatched row must make listing fail outright rather than return the chat.
        assertFailsWith<IllegalStateException> {
            f.conversations.listConversations("user-local")
        }
    }
