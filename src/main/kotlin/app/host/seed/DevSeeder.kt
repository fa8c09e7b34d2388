package app.host.seed

import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.domain.MemberKind
import kotlinx.datetime.Clock

/**
 * Sample data for a development host: two agents and a "Release planning" group chat where each
 * agent has spoken once, so the chat views have something to show. Every row has a fixed id and
 * is written only when missing, so seeding on each start never duplicates anything.
 */
object DevSeeder {
    private data class SeedAgent(val id: String, val name: String, val colour: String, val role: String)

    private val planner = SeedAgent("dev-seed-planner", "Planner", "#2563eb", "Release planning")
    private val reviewer = SeedAgent("dev-seed-reviewer", "Reviewer", "#9333ea", "Code review")

    fun seed(database: Database, repository: ConversationRepository, userId: String) {
        repository.ensureUser(userId, "You")
        /**
         * One timestamp for every row written by this seeding run.
         */
        val now = Clock.System.now()
        database.withConnection { c ->
            for (agent in listOf(planner, reviewer)) {
                // An agent row is inserted only when its id is absent; an existing row, even an
                // edited one, is left as it is. The workspace id written here is the same
                // "ws-local" that LocalWorkspaceBootstrap creates.
                if (c.query("SELECT 1 FROM agent_definition WHERE id = ?", agent.id) { 1 }.isEmpty()) {
                    c.update(
                        "INSERT INTO agent_definition(id,workspace_id,name,avatar_color,role,created_at,updated_at) VALUES(?,?,?,?,?,?,?)",
                        agent.id, "ws-local", agent.name, agent.colour, agent.role, now.toString(), now.toString(),
                    )
                }
            }
        }
        // A fixed request key: a second seed replays the first creation instead of adding a chat.
        val conversationId = repository.createConversation(
            "dev-seed-release-planning", ConversationType.GROUP, "Release planning", listOf(planner.id, reviewer.id), userId,
        )
        /**
         * A null agent marks the user's own message; its author fields fall back to userId, "You",
         * USER and HUMAN.
         */
        val messages = listOf(
            Triple("dev-seed-m1", null, "What is left before we can cut the release?"),
            Triple("dev-seed-m2", planner, "Two open issues remain; both have owners and should land this week."),
            Triple("dev-seed-m3", reviewer, "I will review both changes as soon as they are up."),
        )
        /**
         * index + 1 is the message's position: 1 for the question, then 2 and 3 for the agents'
         * replies. A message whose fixed id already exists is skipped, so a second seeding writes
         * nothing.
         */
        messages.forEachIndexed { index, (id, agent, body) ->
            if (repository.messageById(id) != null) return@forEachIndexed
            repository.appendMessage(
                MessageDto(
                    id = id,
                    conversationId = conversationId,
                    authorId = agent?.id ?: userId,
                    authorKind = if (agent == null) MemberKind.USER else MemberKind.AGENT,
                    authorName = agent?.name ?: "You",
                    kind = if (agent == null) MessageKind.HUMAN else MessageKind.AGENT,
                    body = body,
                    createdAt = now,
                    authorAvatarColor = agent?.colour,
                ),
                index + 1L,
            )
        }
    }
}
