package app.host.reliability

import app.host.diagnosticsRoutes
import app.host.healthRoutes
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.host.persistence.SkillRepository
import app.host.remote.RemoteRuntime
import app.host.security.DefaultKeychainStore
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthResponse
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.SkillCategoryDto
import app.shared.contracts.http.SkillScopeDto

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication

import java.io.File

import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Observability tests for the diagnostics, health and readiness endpoints.
 *
 * `/api/diagnostics/export` must never carry a credential, a provider label
 * or endpoint, a conversation title, a message body, an agent persona or
 * skill content, while still reporting the workspace counts.
 */
class ObservabilityDiagnosticsTest {

    /**
     * JUnit Jupiter creates a new instance for each test by default, so every test gets its own
     * directory, database file, canaries and ids.
     */
    private val tempDir: File = createTempDir(prefix = "colter-observability-test")
    private lateinit var db: Database
    private lateinit var providers: ProviderRepository
    private lateinit var agents: AgentDefinitionRepository
    private lateinit var conversations: ConversationRepository
    private lateinit var skills: SkillRepository
    private lateinit var credentials: DefaultKeychainStore

    // Distinct canaries: each is checked for absence in the export body.
    private val secretCanary = "OBS-SECRET-" + System.nanoTime()
    /**
     * Each canary has a distinct prefix and a nanoTime suffix, so it can only match text this
     * setup wrote and a failing assertion names the exact field that leaked.
     */
    private val titleCanary = "OBS-TITLE-" + System.nanoTime()
    private val bodyCanary = "OBS-BODY-" + System.nanoTime()
    private val personaCanary = "OBS-PERSONA-" + System.nanoTime()
    private val skillCanary = "OBS-SKILL-MARKDOWN-" + System.nanoTime()

    private val providerId = "prov-obs-" + System.nanoTime()
    private val agentId = "agent-obs-" + System.nanoTime()

    @BeforeEach
    fun setUp() {
        db = Database.open("${tempDir.absolutePath}/app.db")
        providers = ProviderRepository(db)
        agents = AgentDefinitionRepository(db)
        conversations = ConversationRepository(db)
        skills = SkillRepository(db)
        credentials = DefaultKeychainStore()

        // The workspace and user rows must exist before the agent, skill and conversation rows
        // that point at "ws-local" and "user-local" are written.
        conversations.ensureWorkspace("ws-local", "local", tempDir.absolutePath)
        conversations.ensureUser("user-local", "Local User")

        // Stash a "secret" in the keychain so we can prove the export never
        // reads it back. The provider row only stores the credentialRef.
        val ref = credentials.store(providerId, secretCanary)
            ?: error("Keychain store returned null ref")
        providers.upsertProvider(
            id = providerId,
            type = ProviderType.OPENAI_COMPATIBLE,
            label = "OBS-LABEL-" + System.nanoTime(),
            endpoint = "https://obs-endpoint-canary.example.internal",
            executionLocation = ExecutionLocation.CLOUD,
            privacyClassification = PrivacyClassification.PRIVATE_CLOUD,
            isDefault = true,
            credentialRef = ref,
            secretNamespace = null,
        )

        // Plumb a row into agent_definition so counts.agents is non-zero.
        db.withConnection { c ->
            c.prepareStatement(
                """
                INSERT INTO agent_definition
                  (id, workspace_id, name, avatar_path, avatar_color, role, persona,
                   default_model_id, is_local, presence, created_at, updated_at)
                VALUES (?, ?, ?, NULL, '#000000', 'specialist', ?, NULL, 1, 'ONLINE', ?, ?)
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, agentId)
                // This must equal the workspace id passed to ensureWorkspace above.
                ps.setString(2, "ws-local")
                ps.setString(3, "Obs-Agent")
                // The persona column carries the canary, so the export must count this agent
                // without echoing its persona.
                ps.setString(4, personaCanary)
                // One instant is used for both created_at and updated_at, so the row starts
                // unmodified.
                val now = Clock.System.now().toString()
                ps.setString(5, now)
                ps.setString(6, now)
                ps.executeUpdate()
            }
        }

        // Insert a skill so counts.skills ≥ 1 and inject the skill canary into
        // the manifest. The export must report the count without surfacing
        // any of the manifest body.
        skills.createSkill(
            workspaceId = "ws-local",
            skillId = "skill-obs-" + System.nanoTime(),
            name = "Obs-Skill",
            manifestMarkdown = skillCanary,
            category = SkillCategoryDto.CODING,
            createdBy = "user-local",
            scope = SkillScopeDto.WORKSPACE,
        )

        // Conversation + message: title and body carry their own canaries.
        val broadcaster = RealtimeBroadcaster()
        // The conversation goes through the service rather than a raw insert, so the title and
        // message are stored the way the host stores them.
        val service = ConversationService(conversations, broadcaster)
        val conv = service.createConversation(
            CreateConversationRequest(
                clientGeneratedId = "obs-conv-" + System.nanoTime(),
                type = ConversationType.ONE_TO_ONE,
                title = titleCanary,
                participantIds = listOf(agentId),
            ),
        )
        // assertTrue's contract lets the compiler smart-cast conv to ServiceResult.Ok, which is
        // what makes conv.value usable below.
        assertTrue(conv is ServiceResult.Ok, "createConversation failed: $conv")
        val msg = service.postMessage(
            conv.value,
            PostMessageRequest(
                clientGeneratedId = "obs-msg-" + System.nanoTime(),
                conversationId = conv.value,
                body = bodyCanary,
            ),
        )
        // The message is posted only so its body canary is stored and can be searched for in the
        // export.
        assertTrue(msg is ServiceResult.Ok, "postMessage failed: $msg")
    }

    @AfterEach
    fun tearDown() {
        // A failed keychain removal is swallowed so that the database close and directory delete
        // below still run.
        try {
            credentials.remove(providerId)
        } catch (e: Exception) {
        }
        // The database is closed before the directory is deleted, so no open handle remains on
        // app.db.
        db.close()
        tempDir.delete()
    }

    private fun Application.observabilityModule() {
        install(ContentNegotiation) {
            json(
                Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                    // Polymorphic payloads are encoded with a "kind" field as their type tag.
                    classDiscriminator = "kind"
                },
            )
        }
        routing {
            // Each module gets a new RemoteRuntime on the shared db, built from the repositories
            // that setUp filled.
            diagnosticsRoutes(
                providers = providers,
                agents = agents,
                conversations = conversations,
                skills = skills,
                remote = RemoteRuntime(db),
                sessionId = "sess-obs-test",
                dataDir = tempDir.absolutePath,
            )
            // Health routes are mounted in the same module so one host serves /api/health,
            // /api/ready and the export together.
            healthRoutes()
        }
    }

    // ─── diagnostics/export ──────────────────────────────────────────────────

    @Test
    fun diagnostics_export_never_echoes_workspace_content_or_secrets() = testApplication {
        // Each testApplication starts a new host, so the session id seen here belongs to this test
        // only.
        application { observabilityModule() }
        val response = client.get("/api/diagnostics/export")
        assertEquals(200, response.status.value)
        val body = response.bodyAsText()

        // Each of these is a credential-or-content canary the endpoint must
        // NEVER carry.
        assertFalse(body.contains(secretCanary), "raw provider secret leaked")
        // The label ends in a nanoTime suffix, so only the fixed prefix is searched; that catches
        // the label wherever it appears in the body.
        assertFalse(body.contains("OBS-LABEL-"), "provider label leaked")
        assertFalse(body.contains("obs-endpoint-canary"), "provider endpoint leaked")
        // This checks for the field name itself, not its value, so the export may not even have a
        // credentialRef key, empty or not.
        assertFalse(body.contains("credentialRef"), "credentialRef key leaked")

        assertFalse(body.contains(titleCanary), "conversation title leaked")
        assertFalse(body.contains(bodyCanary), "message body leaked")
        assertFalse(body.contains(personaCanary), "agent persona leaked")
        assertFalse(body.contains(skillCanary), "skill manifest content leaked")

        // Sanity: counts are present and have the values we wrote — proves the
        // endpoint reports on workspace state, not just a generic "ok".
        assertTrue(body.contains("\"providers\":1"), "provider count missing")
        assertTrue(body.contains("\"agents\":1"), "agent count missing")
        assertTrue(body.contains("\"conversations\":1"), "conversation count missing")
        assertTrue(body.contains("\"skills\":1"), "skill count missing")

        // The export must also carry its redaction statement.
        assertTrue(body.contains("redaction"), "redaction statement missing")
    }

    // ─── health endpoint stability ───────────────────────────────────────────

    /**
     * `/api/health` must answer 200 with status "ok" and the same `sess-`
     * session id on every one of repeated calls to a single host instance.
     */
    @Test
    fun health_endpoint_is_stable_under_repeated_calls() = testApplication {
        application { observabilityModule() }
        val sessionIds = mutableSetOf<String>()
        repeat(50) { call ->
            val response = client.get("/api/health")
            assertEquals(200, response.status.value, "health call $call returned ${response.status.value}")
            // ignoreUnknownKeys lets HealthResponse decode even when the endpoint adds fields it
            // does not declare.
            val parsed = Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
            }.decodeFromString(
                HealthResponse.serializer(),
                response.bodyAsText(),
            )
            assertEquals("ok", parsed.status, "health call $call not ok")
            assertTrue(parsed.sessionId.startsWith("sess-"), "health call $call bad session id")
            sessionIds += parsed.sessionId
        }
        // A single host instance must answer with ONE session id.
        assertEquals(1, sessionIds.size, "health endpoint session id drifted: $sessionIds")
    }

    /**
     * `/api/ready` must be reachable, answer with a status in 200..503 and
     * return a body carrying a `ready` field.
     */
    @Test
    fun ready_endpoint_reports_state_and_does_not_throw() = testApplication {
        application { observabilityModule() }
        val response = client.get("/api/ready")
        val status = response.status.value
        // The range accepts any status from 200 through 503, so a host reporting not-ready still
        // passes. Only the presence of the ready field in the body is enforced.
        assertTrue(status in 200..503, "ready endpoint returned ${response.status.value}")
        val parsed = response.bodyAsText()
        assertTrue(parsed.contains("\"ready\""), "ready flag missing from /api/ready body")
    }

    // ─── Stable export shape between runs ────────────────────────────────────

    /**
     * Two consecutive exports must produce IDENTICAL counts while the
     * timestamp changes between them.
     */
    @Test
    fun diagnostics_export_is_deterministic_across_calls_within_a_session() = testApplication {
        application { observabilityModule() }
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        val first = json.parseToJsonElement(client.get("/api/diagnostics/export").bodyAsText())
        val second = json.parseToJsonElement(client.get("/api/diagnostics/export").bodyAsText())

        // Counts must match exactly — the workspace state hasn't changed
        // between the two calls.
        val firstCounts = first.jsonObject["counts"]!!.toString()
        val secondCounts = second.jsonObject["counts"]!!.toString()
        assertEquals(firstCounts, secondCounts, "diagnostics counts drifted across calls")

        // Timestamp must refresh — pinning that the endpoint is computed live
        // rather than served from a cache.
        assertNotEquals(
            first.jsonObject["timestamp"].toString(),
            second.jsonObject["timestamp"].toString(),
            "diagnostics export did not refresh timestamp",
        )
    }
}
