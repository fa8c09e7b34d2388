/*
 * Checks that the development seeder gives two agent messages in the "Release planning"
 * conversation different avatar colours, and that seeding again still leaves three messages there.
 * The test uses its own temporary database, which is closed and deleted in the finally block even
 * when an assertion fails.
 */
package app.host.seed

import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class DevSeederTest {

    @Test
    fun seeded_agent_messages_retain_their_agent_identity_colours() {
        val tempDir = Files.createTempDirectory("colter-dev-seed-test").toFile()
        val database = Database.open("${tempDir.absolutePath}/app.db")
        try {
            val repository = ConversationRepository(database)

            DevSeeder.seed(database, repository, "user-local")
            // single fails if seeding produced no "Release planning" conversation for this user,
            // or more than one.
            val conversation = repository.listConversations("user-local", isAdmin = true).single {
                it.title == "Release planning"
            }
            // Messages are keyed by id so that specific seeded messages can be looked up.
            val messages = repository.listMessages(conversation.id).associateBy { it.id }

            assertEquals("#2563eb", messages.getValue("dev-seed-m2").authorAvatarColor)
            assertEquals("#9333ea", messages.getValue("dev-seed-m3").authorAvatarColor)
            assertNotEquals(
                messages.getValue("dev-seed-m2").authorAvatarColor,
                messages.getValue("dev-seed-m3").authorAvatarColor,
            )

            // Reseeding must not append copies, so the message count stays at three.
            DevSeeder.seed(database, repository, "user-local")
            assertEquals(3, repository.listMessages(conversation.id).size)
        } finally {
            database.close()
            tempDir.deleteRecursively()
        }
    }
}
