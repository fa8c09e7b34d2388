/*
 * Runs integration tests for quick-chat conversations against a real on-disk database, using
 * ConversationService for most calls and ConversationRepository directly to inspect what was
 * stored. Each test instance gets its own temporary directory, with a workspace and user seeded
 * before any call. Several tests close and reopen the database partway through to prove that
 * settings, titles and revisions survive a restart. After such a reopen, later calls must see the
 * new repository, so the service is rebuilt on every use rather than held in a field.
 */
package app.host

import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.ConversationIdempotencyConflict
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import app.shared.domain.MemberKind
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class QuickChatConfigurationTest {
    /**
     * JUnit's default per-method lifecycle builds a new instance for each test, so every test
     * starts with its own empty directory and database file.
     */
    private val directory = Files.createTempDirectory("colter-quick-chat-test")
    private val path = directory.resolve("app.db").toString()
    /**
     * Both are var because restart tests replace them with a reopened database and a new
     * repository over it.
     */
    private var database = Database.open(path)
    /**
     * Seeds the workspace and the "user-local" user that the service's user supplier returns, so
     * creation has an owner to attach.
     */
    private var repository = ConversationRepository(database).apply {
        ensureWorkspace("ws-local", "Local", directory.toString())
        ensureUser("user-local", "Local user")
    }
    private val broadcaster = RealtimeBroadcaster()

    /**
     * The third argument returns null for an accepted model and a message otherwise; it accepts
     * only "model-local" with no provider or with "provider-local". For example, ("model-local",
     * "wrong-provider") yields "model unavailable", and the tests expect such selections to fail
     * with code UNAVAILABLE.
     */
    private fun service() = ConversationService(
        repository,
        broadcaster,
        { model, provider ->
            if (model == "model-local" && (provider == null || provider == "provider-local")) null
            else "model unavailable"
        },
        { "user-local" },
    )

    /**
     * The WAL and SHM side files go first because Files.delete on the directory throws if any file
     * remains in it.
     */
    @AfterEach
    fun close() {
        database.close()
        Files.deleteIfExists(directory.resolve("app.db-wal"))
        Files.deleteIfExists(directory.resolve("app.db-shm"))
        Files.deleteIfExists(directory.resolve("app.db"))
        Files.delete(directory)
    }

    /**
     * The key serves as the idempotency key, so the same key with the same body replays and a
     * changed body conflicts.
     */
    private fun request(key: String, configuration: QuickChatConfigurationDto = QuickChatConfigurationDto()) =
        CreateConversationRequest(key, ConversationType.ONE_TO_ONE, mode = ConversationMode.QUICK_CHAT, quickChatConfiguration = configuration)

    /**
     * Fails the test unless creation returns Ok, then hands back the new conversation id.
     */
    private fun create(key: String, configuration: QuickChatConfigurationDto = QuickChatConfigurationDto()): String {
        val ok = assertIs<ServiceResult.Ok<String>>(service().createConversation(request(key, configuration)))
        return ok.value
    }

    @Test
    fun quick_chat_is_valid_with_zero_agent_members_and_creates_no_agent() {
        val id = create("agentless")

        // A bare quick chat gets the title "New chat", the user as its only member, no agents, and
        // settings revision 1.
        val detail = repository.getConversation(id, "user-local")!!
        assertEquals(ConversationMode.QUICK_CHAT, detail.mode)
        assertEquals(ConversationType.ONE_TO_ONE, detail.type)
        assertEquals("New chat", detail.title)
        assertEquals(1, detail.members.size)
        assertEquals(MemberKind.USER, detail.members.single().kind)
        assertTrue(repository.listAgents().isEmpty())
        assertEquals(1L, detail.quickChatSettings?.revision)
        assertEquals(ConversationMode.QUICK_CHAT, repository.listConversations("user-local").single().mode)
    }

    @Test
    fun legacy_agent_conversation_still_requires_a_real_agent() {
        // A request without quick-chat mode or agent members must fail validation and leave no
        // conversation behind.
        val result = service().createConversation(CreateConversationRequest("legacy", ConversationType.ONE_TO_ONE))
        val failure = assertIs<ServiceResult.Failure>(result)
        assertEquals("VALIDATION", failure.code)
        assertTrue(repository.listConversations("user-local").isEmpty())
    }

    @Test
    fun quick_chat_rejects_agent_members_without_creating_hidden_agents() {
        // The agent id was never created, and quick chat rejects any agent members, so neither a
        // conversation nor a placeholder agent may appear.
        val result = service().createConversation(
            request("members").copy(memberAgentIds = listOf("agent-phantom")),
        )

        val failure = assertIs<ServiceResult.Failure>(result)
        assertEquals("VALIDATION", failure.code)
        assertTrue(repository.listAgents().isEmpty())
        assertTrue(repository.listConversations("user-local").isEmpty())
    }

    @Test
    fun two_chats_persist_independent_settings_after_database_restart() {
        // Only a names the model and provider pair that the checker accepts; b leaves both unset,
        // so each optional shape is stored.
        val a = QuickChatConfigurationDto(persona = "Persona A", initialInstruction = "Begin with ALPHA.", preferredModelDefinitionId = "model-local", preferredProviderConfigId = "provider-local")
        val b = QuickChatConfigurationDto(persona = "Persona B", initialInstruction = "Begin with BRAVO.")
        val aId = create("a", a)
        val bId = create("b", b)
        assertNotEquals(aId, bId)

        // Reopening simulates a restart; comparing the whole DTO checks that every field
        // round-trips and that neither chat picked up the other's values.
        database.close()
        database = Database.open(path)
        repository = ConversationRepository(database)

        assertEquals(a, repository.getConversation(aId, "user-local")?.quickChatSettings?.configuration)
        assertEquals(b, repository.getConversation(bId, "user-local")?.quickChatSettings?.configuration)
        assertTrue(repository.listAgents().isEmpty())
    }

    @Test
    fun settings_update_is_revision_checked_and_does_not_rewrite_messages_or_another_chat() {
        val a = create("a", QuickChatConfigurationDto(persona = "A"))
        val b = create("b", QuickChatConfigurationDto(persona = "B"))
        val posted = service().postMessage(a, PostMessageRequest("historical", a, "Historical message before the settings changed."))
        assertIs<ServiceResult.Ok<String>>(posted)
        val before = repository.listMessages(a)
        assertEquals(1, before.size)

        val changed = QuickChatConfigurationDto(persona = "Act like a CISO", initialInstruction = "Use plain English.")
        // expectedRevision 1 matches the revision set at creation, so the update succeeds and the
        // revision becomes 2.
        val updated = assertIs<ServiceResult.Ok<QuickChatSettingsDto>>(
            service().updateQuickChatSettings(a, UpdateQuickChatSettingsRequest(expectedRevision = 1, configuration = changed)),
        )
        assertEquals(2L, updated.value.revision)
        // Message history must stay equal to the snapshot taken before the update, and chat b must
        // keep persona "B".
        assertEquals(before, repository.listMessages(a))
        assertEquals("B", repository.getConversation(b, "user-local")?.quickChatSettings?.configuration?.persona)
        assertTrue(repository.listAgents().isEmpty())

        // Revision 1 is now stale because the current revision is 2, so the call conflicts and the
        // stored configuration stays as changed.
        val stale = assertIs<ServiceResult.Failure>(
            service().updateQuickChatSettings(a, UpdateQuickChatSettingsRequest(1, QuickChatConfigurationDto(persona = "stale"))),
        )
        assertEquals("CONFLICT", stale.code)
        assertEquals(changed, repository.getConversation(a, "user-local")?.quickChatSettings?.configuration)
    }

    @Test
    fun settings_and_explicit_name_save_atomically_and_reject_stale_or_invalid_names() {
        val id = create("atomic-settings")
        val configuration = QuickChatConfigurationDto(persona = "Chat-owned persona")

        // Configuration and title travel in one request and are saved together under one revision
        // bump.
        val ok = assertIs<ServiceResult.Ok<QuickChatSettingsDto>>(
            service().updateQuickChatSettings(
                id,
                UpdateQuickChatSettingsRequest(expectedRevision = 1, configuration = configuration, title = "Explicit chat name"),
            ),
        )

        assertEquals(2L, ok.value.revision)
        assertEquals("Explicit chat name", repository.getConversation(id, "user-local")?.title)

        // A stale revision rejects the whole request, so the "Stale name" title must not be saved
        // either, as the post-restart check confirms.
        assertEquals(
            "CONFLICT",
            assertIs<ServiceResult.Failure>(
                service().updateQuickChatSettings(
                    id,
                    UpdateQuickChatSettingsRequest(1, QuickChatConfigurationDto(persona = "Stale"), "Stale name"),
                ),
            ).code,
        )
        // These use the current revision 2, so the failure can only come from the name: a blank
        // name and a 121-character name are both invalid.
        listOf(" ", "x".repeat(121)).forEach { name ->
            assertEquals(
                "VALIDATION",
                assertIs<ServiceResult.Failure>(
                    service().updateQuickChatSettings(
                        id,
                        UpdateQuickChatSettingsRequest(2, QuickChatConfigurationDto(persona = "Invalid"), name),
                    ),
                ).code,
            )
        }

        // After reopening, title, configuration and revision must all still hold the values from
        // the one successful save.
        database.close()
        database = Database.open(path)
        repository = ConversationRepository(database)
        val persisted = repository.getConversation(id, "user-local")!!
        assertEquals("Explicit chat name", persisted.title)
        assertEquals(configuration, persisted.quickChatSettings?.configuration)
        assertEquals(2L, persisted.quickChatSettings?.revision)
    }

    @Test
    fun unavailable_or_mismatched_model_cannot_be_selected() {
        // "model-cloud" is refused by the checker, so creation fails with UNAVAILABLE and nothing
        // is persisted.
        val failed = service().createConversation(
            request("bad", QuickChatConfigurationDto(preferredModelDefinitionId = "model-cloud", preferredProviderConfigId = "provider-cloud")),
        )
        assertEquals("UNAVAILABLE", assertIs<ServiceResult.Failure>(failed).code)
        assertTrue(repository.listConversations("user-local").isEmpty())

        val id = create("draft")
        // The model is accepted, but only with no provider or "provider-local", so the pairing is
        // refused and the draft's preferred model stays null.
        val rejected = service().updateQuickChatSettings(
            id,
            UpdateQuickChatSettingsRequest(1, QuickChatConfigurationDto(preferredModelDefinitionId = "model-local", preferredProviderConfigId = "wrong-provider")),
        )
        assertEquals("UNAVAILABLE", assertIs<ServiceResult.Failure>(rejected).code)
        assertNull(repository.getConversation(id, "user-local")?.quickChatSettings?.configuration?.preferredModelDefinitionId)
    }

    @Test
    fun quick_creation_replay_is_exact_and_different_configuration_conflicts() {
        // The identical request replays to the same id; the same key with a different
        // configuration conflicts, leaving one conversation.
        val req = request("same", QuickChatConfigurationDto("A"))
        val first = assertIs<ServiceResult.Ok<String>>(service().createConversation(req)).value
        val replay = assertIs<ServiceResult.Ok<String>>(service().createConversation(req)).value
        assertEquals(first, replay)

        val conflict = service().createConversation(req.copy(quickChatConfiguration = QuickChatConfigurationDto("B")))
        assertEquals("CONFLICT", assertIs<ServiceResult.Failure>(conflict).code)
        assertEquals(1, repository.listConversations("user-local").size)
    }

    @Test
    fun provider_without_model_and_oversized_instructions_are_rejected() {
        // The first case names a provider with no model and the second has a 16,001-character
        // instruction; both must fail validation. The index gives each case a distinct key, so
        // neither is treated as a replay.
        listOf(
            QuickChatConfigurationDto(preferredProviderConfigId = "provider-local"),
            QuickChatConfigurationDto(initialInstruction = "x".repeat(16_001)),
        ).forEachIndexed { index, configuration ->
            val result = service().createConversation(request("invalid-$index", configuration))
            assertEquals("VALIDATION", assertIs<ServiceResult.Failure>(result).code)
        }
        assertTrue(repository.listConversations("user-local").isEmpty())
    }

    @Test
    fun legacy_creation_cannot_replay_a_quick_chat_key_as_an_agent_conversation() {
        val quick = create("quick-mode-key")

        // Calling the repository directly in legacy form with an existing quick-chat key throws
        // instead of returning the quick chat. The original conversation must stay the only one,
        // still in quick-chat mode.
        assertFailsWith<ConversationIdempotencyConflict> {
            repository.createConversation("quick-mode-key", ConversationType.ONE_TO_ONE, null, emptyList(), "user-local")
        }
        assertEquals(quick, repository.listConversations("user-local").single().id)
        assertEquals(ConversationMode.QUICK_CHAT, repository.listConversations("user-local").single().mode)
    }

    @Test
    fun message_idempotency_cannot_replay_another_chats_message_with_the_same_body() {
        val a = create("a")
        val b = create("b")
        // Message keys are scoped per chat: reusing the key and body in chat b fails validation
        // rather than replaying a's message, and b stays empty.
        val first = service().postMessage(a, PostMessageRequest("shared-message-key", a, "Same text"))
        assertIs<ServiceResult.Ok<String>>(first)

        val crossed = service().postMessage(b, PostMessageRequest("shared-message-key", b, "Same text"))
        assertEquals("VALIDATION", assertIs<ServiceResult.Failure>(crossed).code)
        assertTrue(repository.listMessages(b).isEmpty())
    }
}
