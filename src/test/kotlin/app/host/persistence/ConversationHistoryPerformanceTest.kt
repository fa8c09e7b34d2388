/*
 * Checks that ConversationRepository's history reads return the expected data with a bounded
 * number of queries. The tests run against a file-backed Database and against in-memory H2
 * databases in MSSQLServer mode, which are wrapped with Dialect.HOSTED_TSQL. countQueries wraps a
 * Connection in a proxy that records the SQL of every prepareStatement call, so tests can assert
 * how many queries ran and which dialect syntax they used (TOP rather than LIMIT). seed must run
 * before any test that creates conversations with the two agents. Under JUnit's default per-method
 * lifecycle, each test gets a new temp directory and database, and close removes both afterwards.
 */
package app.host.persistence

import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelStateDto
import app.shared.contracts.http.PresenceDto
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.domain.MemberKind

import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID

import kotlin.system.measureNanoTime
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ConversationHistoryPerformanceTest {
    /**
     * close deletes only the entries directly inside this directory, then the directory itself, so
     * it expects the database to leave plain files here and no nested folders.
     */
    private val directory: File = Files.createTempDirectory("colter-history-performance").toFile()
    /**
     * The database is opened when the instance is built, so every test method starts from an empty
     * file database.
     */
    private val db = Database.open("${directory.absolutePath}/app.db")
    private val repository = ConversationRepository(db)
    private val userId = "history-user"
    /**
     * Fixed instant used for message createdAt, agent timestamps and joined_at offsets, so
     * assertions can compare against it exactly.
     */
    private val now = Instant.parse("2026-10-06T00:00:00Z")

    @AfterEach
    fun close() {
        // The database is closed before its files are removed. Every delete must return true, so a
        // file that cannot be removed, or a non-empty subdirectory, fails the test.
        db.close()
        directory.listFiles().orEmpty().forEach { file ->
            assertTrue(file.delete(), "could not remove test file ${file.name}")
        }
        assertTrue(directory.delete())
    }

    @Test
    fun history_pages_use_hosted_top_and_stable_conversation_bound_cursors() {
        // The UUID gives each test its own named in-memory database. MSSQLServer mode makes H2
        // accept T-SQL forms such as TOP (?).
        DriverManager.getConnection("jdbc:h2:mem:history-pages-${UUID.randomUUID()};MODE=MSSQLServer").use { connection ->
            connection.createStatement().use { statement ->
                statement.execute(
                    "CREATE TABLE message(id VARCHAR PRIMARY KEY, conversation_id VARCHAR, seq BIGINT, " +
                        "assignment_agent_id VARCHAR, assignment_instruction_id VARCHAR, author_id VARCHAR, " +
                        "author_kind VARCHAR, author_name VARCHAR, author_avatar_color VARCHAR, kind VARCHAR, " +
                        "body VARCHAR, mentions VARCHAR, attachments_enabled INT, model_id VARCHAR, model_name VARCHAR, " +
                        "is_local INT, waiting_for_user INT, blocked INT, agent_run_id VARCHAR, created_at VARCHAR, " +
                        "model_response_provenance VARCHAR, executive_provenance VARCHAR)",
                )
            }
            // Seeds 230 messages in one conversation with seq 1 to 230. Only id and seq vary
            // between rows.
            connection.prepareStatement(
                "INSERT INTO message(id,conversation_id,seq,author_id,author_kind,author_name,kind,body,mentions," +
                    "attachments_enabled,is_local,waiting_for_user,blocked,created_at) VALUES(?,'hosted-chat',?,'hosted-user'," +
                    "'USER','You','HUMAN','Synthetic saved message','',0,0,0,0,'2026-10-06T00:00:00Z')",
            ).use { statement ->
                (1..230).forEach { sequence ->
                    statement.setString(1, "hosted-message-$sequence")
                    statement.setLong(2, sequence.toLong())
                    statement.addBatch()
                }
                // All 230 inserts are sent as one batch.
                statement.executeBatch()
            }
            val statements = mutableListOf<String>()
            // The repository receives the counting proxy both as its connection and from its
            // connection lambda, so every prepared statement it issues is recorded in statements.
            val counted = countQueries(connection, statements)
            val hosted = ConversationRepository(
                Database(counted, Dialect.HOSTED_TSQL) { counted },
            )
            // A null cursor asks for the newest page. With 230 rows and a limit of 50 this is seq
            // 181..230 (230 - 50 + 1 = 181), returned in ascending order. nextCursor is the id of
            // the oldest item on the page.
            val initial = hosted.listMessagePage("hosted-chat", 50, null)
            requireNotNull(initial)
            assertEquals((181..230).map { "hosted-message-$it" }, initial.items.map { it.id })
            assertEquals("hosted-message-181", initial.nextCursor)

            // Passing cursor hosted-message-181 returns the 50 rows below seq 181, which are
            // 131..180, and the next cursor moves to 131.
            val older = hosted.listMessagePage("hosted-chat", 50, initial.nextCursor)
            requireNotNull(older)
            assertEquals((131..180).map { "hosted-message-$it" }, older.items.map { it.id })
            assertEquals("hosted-message-131", older.nextCursor)

            // A cursor taken from hosted-chat yields null when used with a different conversation
            // id, rather than a page, so cursors are bound to their conversation.
            assertEquals(null, hosted.listMessagePage("another-chat", 50, initial.nextCursor))
            // Only prepareStatement calls are recorded, so these checks cover the repository's
            // prepared queries, not the setup done through createStatement.
            assertTrue(statements.any { it.contains("TOP (?)") })
            assertFalse(statements.any { it.contains("LIMIT") })
        }
    }

    @Test
    fun message_page_before_a_sequence_uses_hosted_top() {
        DriverManager.getConnection("jdbc:h2:mem:history-before-${UUID.randomUUID()};MODE=MSSQLServer").use { connection ->
            connection.createStatement().use { statement ->
                statement.execute(
                    "CREATE TABLE message(id VARCHAR PRIMARY KEY, conversation_id VARCHAR, seq BIGINT, author_id VARCHAR, " +
                        "author_kind VARCHAR, author_name VARCHAR, author_avatar_color VARCHAR, kind VARCHAR, body VARCHAR, " +
                        "model_id VARCHAR, waiting_for_user INT, created_at VARCHAR, model_response_state VARCHAR, " +
                        "model_response_provenance VARCHAR, executive_provenance VARCHAR)",
                )
                // The attachment table stays empty; it exists so the page query finds it.
                statement.execute("CREATE TABLE message_attachment(message_id VARCHAR, attachment_id VARCHAR)")
                (1..3).forEach { sequence ->
                    statement.execute(
                        "INSERT INTO message(id,conversation_id,seq,author_id,author_kind,author_name,kind,body,waiting_for_user,created_at) " +
                            "VALUES('hosted-message-$sequence','hosted-chat',$sequence,'hosted-user','USER','You','HUMAN','Saved',0,'2026-10-06T00:00:00Z')",
                    )
                }
            }
            // This repository uses the raw connection, so no queries are counted here.
            val hosted = ConversationRepository(Database(connection, Dialect.HOSTED_TSQL) { connection })

            // The arguments are conversation, cursor, then limit, which is a different order from
            // listMessagePage. With three rows and a limit of 2, the newest two (seq 2 and 3) come
            // back ascending, and hasOlder is true because seq 1 remains.
            val page = hosted.messagePageBeforeCursor("hosted-chat", null, 2)
            assertEquals(listOf("hosted-message-2", "hosted-message-3"), page.items.map { it.id })
            assertTrue(page.hasOlder)
        }
    }

    @Test
    fun _600_conversations_load_with_bounded_queries_and_retain_their_complete_projection() {
        // The agents must exist before group conversations list them as members.
        seed()
        // Every tenth index (0, 10, ... 590) becomes a one-to-one quick chat with no agents,
        // giving 60 such chats and 540 agent groups with both seeded agents.
        val conversationIds = (0 until 600).associate { index ->
            val general = index % 10 == 0
            val type = if (general) ConversationType.ONE_TO_ONE else ConversationType.GROUP
            val id = repository.createConversation(
                "history-$index",
                type,
                "History $index",
                if (general) emptyList() else listOf("local-agent", "cloud-agent"),
                userId,
                if (general) ConversationMode.QUICK_CHAT else ConversationMode.AGENT,
                if (general) QuickChatConfigurationDto() else null,
            )
            // Three messages per conversation with seq 1..3. Each body contains a newline, which
            // the preview assertion below expects to come back as a single space.
            repeat(3) { sequence ->
                repository.appendMessage(
                    MessageDto(
                        id = "$id-message-$sequence",
                        conversationId = id,
                        authorId = userId,
                        authorKind = MemberKind.USER,
                        authorName = "You",
                        kind = MessageKind.HUMAN,
                        body = "Message $sequence\nin History $index",
                        createdAt = now,
                    ),
                    sequence + 1L,
                )
            }
            // The map records whether each conversation id is a general quick chat, for the
            // per-summary checks.
            id to general
        }

        val statements = mutableListOf<String>()
        // The counting repository is built on a connection obtained from db and uses Database's
        // default dialect.
        val instrumented = db.withConnection { connection ->
            ConversationRepository(Database(countQueries(connection, statements)))
        }
        lateinit var summaries: List<ConversationDto>
        // Eleven timed runs: the first is treated as cold, the other ten as warm. statements is
        // cleared before each run, so afterwards it holds only the last run's queries.
        val elapsed = (0 until 11).map {
            statements.clear()
            measureNanoTime { summaries = instrumented.listConversations(userId) }.toDouble() / 1_000_000.0
        }
        // The ten warm samples are sorted, so the median is the mean of indices 4 and 5 and the
        // maximum is the last element.
        val warmSorted = elapsed.drop(1).sorted()
        println(
            "HISTORY_BENCHMARK conversations=600 messages=1800 agents=2 queries=${statements.size} " +
                "coldMs=${elapsed.first()} warmMedianMs=${(warmSorted[4] + warmSorted[5]) / 2} warmMaxMs=${warmSorted.last()}",
        )

        // Every created conversation appears exactly once by id.
        assertEquals(conversationIds.keys, summaries.map { it.id }.toSet())
        summaries.forEach { summary ->
            val general = conversationIds.getValue(summary.id)
            // The expected 3 means all seeded messages count as unread for the user.
            assertEquals(3, summary.unreadCount)
            // The preview comes from the seq 3 body ("Message 2"), with its newline replaced by a
            // space.
            assertEquals("Message 2 in ${summary.title}", summary.lastMessagePreview)
            assertEquals(now, summary.lastMessageAt)
            // A general chat lists only the user. A group lists the user plus two agents.
            assertEquals(if (general) 1 else 3, summary.memberSummary.size)
            // Only local-agent is seeded ONLINE, so a group has one active agent. MIXED reflects
            // one local and one non-local agent, and UNKNOWN reflects no agents.
            assertEquals(if (general) 0 else 1, summary.activeAgentCount)
            assertEquals(if (general) ModelStateDto.UNKNOWN else ModelStateDto.MIXED, summary.modelState)
            assertEquals(if (general) ConversationMode.QUICK_CHAT else ConversationMode.AGENT, summary.mode)
            assertEquals("You", summary.memberSummary.first().name)
            if (!general) {
                // Members follow the user in seed order: index 1 is local-agent (online), index 2
                // is cloud-agent (offline, not local).
                assertEquals(PresenceDto.ONLINE, summary.memberSummary[1].presence)
                assertEquals(PresenceDto.OFFLINE, summary.memberSummary[2].presence)
                assertEquals("#4f46e5", summary.memberSummary[1].avatarColor)
                assertFalse(summary.memberSummary[2].isLocal)
            }
        }
        // The whole listing of 600 conversations must take at most four prepared statements, so it
        // cannot be querying once per conversation or per member.
        assertTrue(statements.size <= 4, "history must not issue per-conversation/member queries: ${statements.size}")
        // The slowest warm run must stay under 1000 ms.
        assertTrue(warmSorted.last() < 1_000.0, "600-conversation history exceeded the hardware-tolerant 1s budget")
    }

    @Test
    fun the_same_history_projection_uses_hosted_T_SQL_without_a_SQLite_fallback() {
        // Hand-built schema with two conversations in the same remote scope. hosted-chat has the
        // newer activity, is pinned and muted, and its last_read_seq is 1 against messages with
        // seq 1 and 2. hosted-older has no user-state row and no messages.
        DriverManager.getConnection("jdbc:h2:mem:history-${UUID.randomUUID()};MODE=MSSQLServer").use { connection ->
            connection.createStatement().use { statement ->
                listOf(
                    "CREATE TABLE conversation(id VARCHAR PRIMARY KEY, workspace_id VARCHAR, title VARCHAR, type VARCHAR, " +
                        "is_group INT, last_activity_at VARCHAR, mode VARCHAR)",
                    "CREATE TABLE conversation_user_state(conversation_id VARCHAR, user_id VARCHAR, pinned INT, " +
                        "muted INT, archived INT, last_read_seq BIGINT)",
                    "CREATE TABLE message(id VARCHAR PRIMARY KEY, conversation_id VARCHAR, body VARCHAR, seq BIGINT, created_at VARCHAR)",
                    "CREATE TABLE conversation_member(conversation_id VARCHAR, kind VARCHAR, ref_id VARCHAR, joined_at VARCHAR)",
                    "CREATE TABLE agent_definition(id VARCHAR PRIMARY KEY, name VARCHAR, avatar_color VARCHAR, role VARCHAR, is_local INT, presence VARCHAR)",
                    "CREATE TABLE executive_chat_join(conversation_id VARCHAR PRIMARY KEY, payload VARCHAR)",
                    "CREATE TABLE remote_conversation_scope(conversation_id VARCHAR PRIMARY KEY, account_id VARCHAR, tenant_id VARCHAR, host_id VARCHAR, workspace_id VARCHAR)",
                    "INSERT INTO conversation VALUES('hosted-chat','hosted-workspace','Hosted history','ONE_TO_ONE',0,'2026-10-06T00:00:00Z','AGENT')",
                    "INSERT INTO conversation_user_state VALUES('hosted-chat','hosted-user',1,1,0,1)",
                    "INSERT INTO message VALUES('hosted-message-1','hosted-chat','Earlier message',1,'2026-10-06T00:00:00Z')",
                    "INSERT INTO message VALUES('hosted-message-2','hosted-chat','Latest message',2,'2026-10-06T00:01:00Z')",
                    "INSERT INTO agent_definition VALUES('hosted-agent','Hosted Agent','#4f46e5','Research',0,'ONLINE')",
                    "INSERT INTO conversation_member VALUES('hosted-chat','USER','hosted-user','2026-10-06T00:00:00Z')",
                    "INSERT INTO conversation_member VALUES('hosted-chat','AGENT','hosted-agent','2026-10-06T00:00:01Z')",
                    "INSERT INTO conversation VALUES('hosted-older','hosted-workspace','Earlier history','ONE_TO_ONE',0,'2026-10-05T00:00:00Z','AGENT')",
                    "INSERT INTO remote_conversation_scope VALUES('hosted-chat','account','company','host','hosted-workspace')",
                    "INSERT INTO remote_conversation_scope VALUES('hosted-older','account','company','host','hosted-workspace')",
                ).forEach(statement::execute)
            }
            val statements = mutableListOf<String>()
            val counted = countQueries(connection, statements)
            val hosted = ConversationRepository(
                Database(counted, Dialect.HOSTED_TSQL) { counted },
            )

            // pinnedOnly excludes hosted-older, and "history" matches the title "Hosted history",
            // so exactly one summary is returned.
            val visible = hosted.listConversations("hosted-user", pinnedOnly = true, query = "history").single()
            assertEquals("hosted-chat", visible.id)
            assertEquals("Latest message", visible.lastMessagePreview)
            // Unread is 1 because only seq 2 is above last_read_seq 1.
            assertEquals(1, visible.unreadCount)
            // The only agent has is_local 0, which gives CLOUD, and its ONLINE presence gives one
            // active agent.
            assertEquals(ModelStateDto.CLOUD, visible.modelState)
            assertEquals(1, visible.activeAgentCount)
            // Members are ordered by joined_at: the user joined one second before the agent.
            assertEquals(listOf("hosted-user", "hosted-agent"), visible.memberSummary.map { it.id })
            assertEquals("Hosted Agent", visible.memberSummary.last().name)
            // The hosted listing takes exactly two prepared statements, and the first one uses TOP
            // (1).
            assertEquals(2, statements.size)
            assertTrue(statements.first().contains("SELECT TOP (1)"))
            assertFalse(statements.any { it.contains("LIMIT") })

            // This scope matches both remote_conversation_scope rows.
            val scope = RemoteConversationScope("account", "company", "host", "hosted-workspace")
            // With a page size of 1, the newest activity comes first. The cursor is non-null
            // because hosted-older is still to come.
            val firstPage = requireNotNull(hosted.listCustomerInboxPage("hosted-user", scope, 1, null))
            assertEquals(listOf("hosted-chat"), firstPage.page.items.map { it.id })
            val cursor = requireNotNull(firstPage.page.nextCursor)

            // The second page holds the last conversation, so nextCursor is null.
            val secondPage = requireNotNull(hosted.listCustomerInboxPage("hosted-user", scope, 1, cursor))
            assertEquals(listOf("hosted-older"), secondPage.page.items.map { it.id })
            assertEquals(null, secondPage.page.nextCursor)
            // The same cursor with a different tenant yields null, so the cursor is bound to its
            // scope.
            assertEquals(null, hosted.listCustomerInboxPage("hosted-user", scope.copy(tenantId = "other"), 1, cursor))

            // Moving hosted-older's activity after hosted-chat's changes the order the cursor was
            // taken against, and the next page request must then throw InboxChanged.
            connection.createStatement().use {
                it.executeUpdate(
                    "UPDATE conversation SET last_activity_at = '2026-10-07T00:00:00Z' WHERE id = 'hosted-older'",
                )
            }
            val changed = assertFailsWith<ConversationRepository.InboxChanged> {
                hosted.listCustomerInboxPage("hosted-user", scope, 1, cursor)
            }
        }
    }

    @Test
    fun history_preserves_pin_ordering_search_archive_filters_and_missing_agent_fallback() {
        seed()
        // A one-to-one conversation with one existing agent. It is neither pinned nor archived.
        val regular = repository.createConversation("regular", ConversationType.ONE_TO_ONE, "Regular", listOf("local-agent"), userId)
        val pinned = repository.createConversation(
            "pinned",
            ConversationType.GROUP,
            "Pinned history",
            listOf("local-agent", "cloud-agent"),
            userId,
        )
        val archived = repository.createConversation("archived", ConversationType.ONE_TO_ONE, "Archived history", emptyList(), userId)
        // removed-agent has no agent_definition row, which exercises the fallback member summary.
        val missing = repository.createConversation("missing", ConversationType.ONE_TO_ONE, "Missing history", listOf("removed-agent"), userId)
        repository.updateConversation(pinned, userId, UpdateConversationRequest(pinned = true, muted = true))
        repository.updateConversation(archived, userId, UpdateConversationRequest(archived = true))
        // Gives the pinned group's members joined_at values 0, 1 and 2 seconds after now, so
        // member order is deterministic. Each update must touch exactly one row, so each member
        // was stored once.
        db.withConnection { connection ->
            connection.prepareStatement(
                "UPDATE conversation_member SET joined_at = ? WHERE conversation_id = ? AND ref_id = ?",
            ).use { statement ->
                listOf(userId, "local-agent", "cloud-agent").forEachIndexed { index, refId ->
                    statement.setString(1, now.plus(index.toDuration(DurationUnit.SECONDS)).toString())
                    statement.setString(2, pinned)
                    statement.setString(3, refId)
                    assertEquals(1, statement.executeUpdate())
                }
            }
        }

        // The default listing leaves out archived conversations and puts the pinned one first.
        val visible = repository.listConversations(userId)
        assertEquals(pinned, visible.first().id)
        assertTrue(visible.first().pinned)
        assertTrue(visible.first().muted)
        assertEquals(setOf(regular, pinned, missing), visible.map { it.id }.toSet())
        assertEquals(listOf(pinned), repository.listConversations(userId, pinnedOnly = true).map { it.id })
        // With archived = true and the query "history", the result holds the archived conversation
        // plus the unarchived pinned and missing ones, whose titles contain "history". "Regular"
        // does not match.
        assertEquals(
            setOf(pinned, archived, missing),
            repository.listConversations(userId, archived = true, query = "history").map { it.id }.toSet(),
        )
        assertEquals(emptyList(), repository.listConversations(userId, query = "no match"))

        // The missing agent's fallback summary uses the ref id as its name, is local, and is
        // OFFLINE.
        val degraded = visible.first { it.id == missing }
        val fallback = degraded.memberSummary.last()
        assertEquals("removed-agent", fallback.name)
        assertTrue(fallback.isLocal)
        assertEquals(PresenceDto.OFFLINE, fallback.presence)
        // Member order follows the joined_at values set above, with no duplicate ids.
        assertEquals(listOf(userId, "local-agent", "cloud-agent"), visible.first().memberSummary.map { it.id })
        assertEquals(3, visible.first().memberSummary.distinctBy { it.id }.size)
    }

    /**
     * Creates the workspace, the user and two agents. local-agent is local and ONLINE; cloud-agent
     * is not local and is OFFLINE. Both use the same avatar color.
     */
    private fun seed() {
        repository.ensureWorkspace("ws-history", "History test", "/controlled-history")
        repository.ensureUser(userId, "History user")
        db.withConnection { connection ->
            connection.prepareStatement(
                "INSERT INTO agent_definition(id,workspace_id,name,avatar_color,role,persona,is_local,presence,created_at,updated_at) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?)",
            ).use { statement ->
                listOf("local-agent", "cloud-agent").forEachIndexed { index, id ->
                    statement.setString(1, id)
                    statement.setString(2, "ws-history")
                    statement.setString(3, "$id name")
                    statement.setString(4, "#4f46e5")
                    statement.setString(5, "History role")
                    statement.setString(6, "History persona")
                    statement.setInt(7, if (index == 0) 1 else 0)
                    statement.setString(8, if (index == 0) "ONLINE" else "OFFLINE")
                    statement.setString(9, now.toString())
                    statement.setString(10, now.toString())
                    statement.executeUpdate()
                }
            }
        }
    }

    /**
     * Returns a dynamic proxy implementing Connection. The proxy records the SQL string (the first
     * argument) of every prepareStatement overload, then forwards every call to the real
     * connection.
     */
    private fun countQueries(connection: Connection, statements: MutableList<String>): Connection {
        val handler = InvocationHandler { proxy, method, args ->
            if (method.name == "prepareStatement") statements += args[0] as String
            try {
                method.invoke(connection, *(args ?: emptyArray()))
            } catch (failure: InvocationTargetException) {
                // The real exception is rethrown instead of InvocationTargetException, so callers
                // see the driver's own SQLException rather than a proxy wrapper.
                throw failure.targetException
            }
        }
        return Proxy.newProxyInstance(
            Connection::class.java.classLoader,
            arrayOf(Connection::class.java),
            handler,
        ) as Connection
    }

}
