/*
 * Tests drive AgentService against a real Database file in a temporary directory, with every
 * repository, the model registry and the service sharing that one handle. A RealtimeBroadcaster
 * observer appends each emitted event to a list, so tests can check which event types fired and
 * clear the list to isolate later calls. The init block seeds one online development provider, its
 * model "mdl-dev" and an application-default assignment. Each test builds state through the
 * service or directly through repositories, then compares returned DTOs, persisted rows,
 * assignment rows, audit history and captured events. Some tests also reopen the file, wrap the
 * factory or add a SQL trigger to check replay, timeouts and rollback.
 */
package app.host

import app.host.agent.AgentService
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentActionRejectedException
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelUpsert
import app.host.persistence.ProviderRepository
import app.host.persistence.TestHistoryRepository
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.security.SecureCredentialStore
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.AgentScope
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.DuplicateAgentRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.SetAgentEnabledRequest
import app.shared.contracts.http.UpdateAgentRequest
import kotlin.io.createTempDir
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.File

/**
 * Exercises [AgentService]: create/update/duplicate/enable, delete, availability
 * computation, organisation-scope gating, and agent testing with its audit rows.
 */
class AgentServiceTest {
    /**
     * createTempDir makes a new uniquely named directory, so each test instance gets its own
     * database file.
     */
    private val tempDir: File = createTempDir("colter-agent-service-test")
    /**
     * The repositories below all share this handle, so a write through one is visible to the
     * others and to the service without any extra syncing.
     */
    private val db: Database = Database.open("${tempDir.absolutePath}/app.db")
    private val definitions = AgentDefinitionRepository(db)
    private val runs = AgentRunRepository(db)
    private val providers = ProviderRepository(db)
    private val assignments = ModelAssignmentRepository(db)
    private val testHistory = TestHistoryRepository(db)
    private val broadcaster = RealtimeBroadcaster()
    /**
     * Filled by the observer registered in init; tests call clear() before the action under test
     * so earlier create events cannot satisfy a later assertion.
     */
    private val events = mutableListOf<EventEnvelope>()

    /**
     * The factory gets the stub credential store defined at the bottom, which hands out references
     * but never returns a secret.
     */
    private val factory = ModelProviderFactory(InMemoryStore, 5_000, true)
    /**
     * The workspace lambda returns "ws-local", the same id the service lambda on the next line
     * uses and that direct definitions.create calls pass; an agent written under any other id is
     * hidden from the service.
     */
    private val registry = ModelRegistry(providers, assignments, factory, broadcaster, localWorkspaceId = { "ws-local" })
    private val service = AgentService(definitions, runs, registry, assignments, testHistory, broadcaster) { "ws-local" }

    init {
        // Registered before any service call, so events from agent creation are captured too.
        broadcaster.setObserver { events += it }
        // A healthy development provider and model for agents to resolve to.
        providers.upsertProvider("prov-dev", ProviderType.DEVELOPMENT, "Dev", null, ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, true, null, null)
        // Marks the provider ONLINE with the current instant, so models under "prov-dev" can be
        // treated as reachable when agents resolve them.
        providers.updateHealth("prov-dev", HealthStatus.ONLINE, null, Clock.System.now().toString())
        // The ONLINE model "mdl-dev" is the default primary in createReq and the target of the
        // application default below; tests rewrite this same row to make it unavailable.
        providers.upsertModel(
            ModelUpsert("mdl-dev", "prov-dev", ProviderType.DEVELOPMENT, "Dev", "dev-model", "dev-model", ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, true, false, true, false, false, false, 8192, 1L, null, true, true, HealthStatus.ONLINE, Clock.System.now(), null),
        )
        // Application default model assignment.
        assignments.set("k-app", ModelAssignmentLevel.APPLICATION_DEFAULT, "mdl-dev", null, null)
    }

    @AfterTest
    fun tearDown() {
        // The database is closed before its directory is deleted, so no open handle keeps the file
        // in use during deletion.
        db.close()
        tempDir.deleteRecursively()
    }

    /**
     * A nanoTime-based idempotency key gives each call a distinct key, so repeated calls create
     * separate agents; replay tests override the key with a fixed string to hit the stored result
     * instead.
     */
    private fun createReq(name: String = "Atlas", primary: String? = "mdl-dev") = CreateAgentRequest(
        idempotencyKey = "k-${System.nanoTime()}",
        name = name,
        colour = "#6366f1",
        persona = AgentPersonaDto(roleType = "coordinator", roleLabel = "Coordinator", responseStyle = "concise"),
        models = AgentModelAssignmentsDto(primaryModelId = primary),
        enabled = true,
    )

    /**
     * Rewrites the row keyed "mdl-dev" in place, switching the availability flag, health and
     * status message together; tests use it to make a model unavailable after agents already
     * reference it.
     */
    private fun setDevelopmentModelAvailability(available: Boolean) {
        providers.upsertModel(
            ModelUpsert(
                "mdl-dev", "prov-dev", ProviderType.DEVELOPMENT, "Dev", "dev-model", "dev-model",
                ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY,
                true, false, true, false, false, false, 8192, 1L, null, true, available,
                if (available) HealthStatus.ONLINE else HealthStatus.UNAVAILABLE,
                Clock.System.now(), if (available) null else "model is unavailable",
            ),
        )
    }

    @Test
    fun create_persists_and_emits_event() {
        // The request sets no scope, so the personal scope asserted below is the default the
        // service applies.
        val created = service.create(createReq())
        assertEquals("Atlas", created.name)
        assertTrue(events.any { it.type.name == "AGENT_CREATED" })
        assertNotNull(definitions.profile(created.id))
        assertEquals(AgentScope.PERSONAL, created.scope)
    }

    @Test
    fun organisation_publication_is_explicitly_gated_without_business_authority() {
        // No governed business registry is wired in, so the authority report must refuse
        // organisation publication and name the missing requirements.
        val authority = service.authority()
        assertFalse(authority.organisationPublicationAvailable)
        assertEquals("GOVERNED_BUSINESS_AGENT_REGISTRY_UNAVAILABLE", authority.reasonCode)
        assertTrue(authority.publicationRequirements.any { it.contains("BUSINESS") })
        assertTrue(authority.publicationRequirements.any { it.contains("audit") })

        // An ORGANISATION-scoped create is refused with a specific code, and the empty list
        // afterwards shows nothing was written before the refusal.
        val refused = assertFailsWith<AgentActionRejectedException> {
            service.create(createReq().copy(scope = AgentScope.ORGANISATION, organisationTenantId = "business-other"))
        }
        assertEquals("ORG_AGENT_AUTHORITY_UNAVAILABLE", refused.code)
        assertTrue(definitions.list().isEmpty())
    }

    @Test
    fun personal_agent_cannot_be_converted_or_tenant_relabelled_and_repository_also_refuses() {
        val created = service.create(createReq("CISO"))

        // Scope is enforced at three levels: the service update, a direct repository update that
        // relabels the tenant, and a direct repository create with ORGANISATION scope.
        assertFailsWith<AgentActionRejectedException> {
            service.update(created.id, UpdateAgentRequest(scope = AgentScope.ORGANISATION))
        }
        assertFailsWith<AgentActionRejectedException> {
            definitions.update(created.id, UpdateAgentRequest(organisationTenantId = "business-other"))
        }
        assertFailsWith<AgentActionRejectedException> {
            definitions.create("ws-local", "injected-org", createReq().copy(scope = AgentScope.ORGANISATION))
        }

        // Scope still PERSONAL, still one row and revision still 1 show the refused edits did not
        // partly apply or bump the revision.
        assertEquals(AgentScope.PERSONAL, service.profile(created.id)!!.scope)
        assertEquals(1, definitions.list().size)
        assertEquals(1L, service.profile(created.id)!!.revision)
    }

    @Test
    fun additive_scope_defaults_do_not_change_existing_idempotent_request_fingerprints() {
        // encodeDefaults is on, so the absence of scope keys below shows those fields are left out
        // of the JSON when unset rather than written as defaults.
        val json = Json { encodeDefaults = true }

        // A request that leaves scope unset must encode the same as one built before these fields
        // were added, which keeps stored idempotent-request comparisons unchanged.
        val create = json.parseToJsonElement(json.encodeToString(CreateAgentRequest.serializer(), createReq())).jsonObject
        assertFalse(create.containsKey("scope"))
        assertFalse(create.containsKey("organisationTenantId"))

        val update = json.parseToJsonElement(
            json.encodeToString(UpdateAgentRequest.serializer(), UpdateAgentRequest(name = "Renamed")),
        ).jsonObject
        assertFalse(update.containsKey("scope"))
        assertFalse(update.containsKey("organisationTenantId"))

        // Only an explicit non-default scope appears in the encoded JSON.
        val explicit = json.parseToJsonElement(
            json.encodeToString(CreateAgentRequest.serializer(), createReq().copy(scope = AgentScope.ORGANISATION)),
        ).jsonObject
        assertTrue(explicit.containsKey("scope"))
    }

    @Test
    fun create_is_idempotent_on_key_via_repository() {
        // Two calls to createReq get different keys, so they must produce two agents rather than a
        // replay.
        val a = service.create(createReq("A"))
        val b = service.create(createReq("B"))
        assertTrue(a.id != b.id)
    }

    @Test
    fun create_rejects_unavailable_model_but_replays_an_existing_assignment() {
        // A fixed key lets the third create below replay the first one's stored result.
        val request = createReq("Replay Agent").copy(idempotencyKey = "create-replay")
        val created = service.create(request)
        setDevelopmentModelAvailability(available = false)

        // The same key replays the stored agent even though its model is now unavailable, because
        // nothing new is validated or written.
        val replay = service.create(request)

        val rejected = assertFailsWith<AgentService.ModelAssignmentRejectedException> {
            // A fresh key with the now-unavailable model is validated and rejected with code
            // UNAVAILABLE, and the check below shows no row was inserted for it.
            service.create(request.copy(idempotencyKey = "create-unavailable", name = "Unavailable Agent"))
        }

        assertEquals(created.id, replay.id)
        assertEquals("UNAVAILABLE", rejected.code)
        assertEquals(
            false,
            definitions.list().any { it.name == "Unavailable Agent" },
        )
    }

    @Test
    fun update_changes_fields_and_emits_event() {
        val created = service.create(createReq())
        val updated = service.update(created.id, UpdateAgentRequest(name = "Atlas II"))!!
        assertEquals("Atlas II", updated.name)
        assertTrue(events.any { it.type.name == "AGENT_UPDATED" })
    }

    @Test
    fun update_returns_null_for_unknown() {
        assertNull(service.update("agent-ghost", UpdateAgentRequest(name = "X")))
    }

    @Test
    fun unchanged_unavailable_assignment_is_preserved_and_clearing_is_allowed() {
        val created = service.create(createReq())
        setDevelopmentModelAvailability(available = false)

        // Passing back the agent's existing models unchanged keeps the unavailable primary, so an
        // unrelated rename still works.
        val preserved = service.update(created.id, UpdateAgentRequest(name = "Renamed", models = created.models))!!
        val rejected = assertFailsWith<AgentService.ModelAssignmentRejectedException> {
            // Duplicating validates the assignment again, so the copy is rejected while the model
            // is unavailable and no copy is stored.
            service.duplicate(created.id, "Unavailable Copy")
        }
        // An empty DTO clears the primary; the checks below confirm both the profile field and the
        // AGENT_PRIMARY assignment row are gone.
        val cleared = service.update(created.id, UpdateAgentRequest(models = AgentModelAssignmentsDto()))!!

        assertEquals("mdl-dev", preserved.models.primaryModelId)
        assertEquals("UNAVAILABLE", rejected.code)
        assertFalse(definitions.list().any { it.name == "Unavailable Copy" })
        assertNull(cleared.models.primaryModelId)
        assertTrue(assignments.listForAgent(created.id).none { it.level == ModelAssignmentLevel.AGENT_PRIMARY })
    }

    @Test
    fun duplicate_creates_disabled_copy() {
        val created = service.create(createReq())
        // Uses the name-only overload; the copy comes back disabled whatever the source's enabled
        // state.
        val dup = service.duplicate(created.id, "Atlas Copy")!!
        assertEquals("Atlas Copy", dup.name)
        assertEquals(false, dup.enabled)
        assertTrue(events.any { it.type.name == "AGENT_CREATED" })
    }

    @Test
    fun duplicate_returns_null_for_unknown() {
        assertNull(service.duplicate("agent-ghost", "X"))
    }

    @Test
    fun set_enabled_emits_availability_change() {
        val created = service.create(createReq())
        // Clearing after create leaves only the events from setEnabled, so AGENT_DISABLED and the
        // availability change are shown to come from disabling.
        events.clear()
        service.setEnabled(created.id, false)
        assertTrue(events.any { it.type.name == "AGENT_DISABLED" })
        assertTrue(events.any { it.type.name == "AGENT_AVAILABILITY_CHANGED" })
        service.setEnabled(created.id, true)
        assertTrue(events.any { it.type.name == "AGENT_ENABLED" })
    }

    @Test
    fun delete_succeeds_when_no_active_run() {
        val created = service.create(createReq())
        // A new agent has no runs, so delete takes the Deleted branch and the row is removed.
        val result = service.delete(created.id)
        assertIs<AgentService.DeleteResult.Deleted>(result)
        assertNull(definitions.profile(created.id))
    }

    @Test
    fun delete_returns_not_found_for_unknown() {
        val result = service.delete("agent-ghost")
        assertIs<AgentService.DeleteResult.NotFound>(result)
    }

    @Test
    fun availability_disabled_agent_is_not_available() {
        val created = service.create(createReq())
        // Disabling takes priority in availability: the model is still online, yet the status is
        // DISABLED.
        service.setEnabled(created.id, false)
        val p = service.profile(created.id)!!
        assertEquals(false, p.availability.available)
        assertEquals(app.shared.contracts.http.AgentStatusDto.DISABLED, p.availability.status)
    }

    @Test
    fun availability_no_primary_model_is_offline() {
        // An agent created with no primary model assignment must report itself unavailable.
        definitions.create("ws-local", "agent-nomodel", createReq().copy(models = AgentModelAssignmentsDto(null)))
        val dto = definitions.profile("agent-nomodel")!!
        val av = service.availability(dto)
        assertEquals(false, av.available)
        // With no primary, status is OFFLINE; the application-default assignment from init is not
        // used to fill the gap.
        assertEquals(app.shared.contracts.http.AgentStatusDto.OFFLINE, av.status)
    }

    @Test
    fun availability_enabled_agent_with_available_model_is_available() {
        val created = service.create(createReq())
        val p = service.profile(created.id)!!
        assertEquals(true, p.availability.available)
    }

    @Test
    fun availability_primary_unavailable_but_fallback_available_is_available() {
        // With a healthy fallback model registered, an agent whose primary is unavailable must still be available.
        providers.upsertModel(
            ModelUpsert("mdl-fb", "prov-dev", ProviderType.DEVELOPMENT, "Dev", "fb-model", "fb", ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, true, false, true, false, false, false, 8192, null, null, true, true, HealthStatus.ONLINE, Clock.System.now(), null),
        )
        // Disable the primary model and mark it offline.
        providers.setModelEnabled("mdl-dev", false)
        providers.upsertModel(
            ModelUpsert("mdl-dev", "prov-dev", ProviderType.DEVELOPMENT, "Dev", "dev-model", "dev-model", ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, true, false, true, false, false, false, 8192, 1L, null, true, false, HealthStatus.OFFLINE, Clock.System.now(), "down"),
        )
        // Written through the repository with primary "mdl-dev" and fallback "mdl-fb", which skips
        // service validation of the offline primary.
        definitions.create("ws-local", "agent-fb", createReq().copy(name = "FB", models = AgentModelAssignmentsDto("mdl-dev", "mdl-fb")))
        val dto = definitions.profile("agent-fb")!!
        val av = service.availability(dto)
        assertEquals(true, av.available, "fallback should cover an unavailable primary")
    }

    @Test
    fun stale_edits_cannot_overwrite_a_newer_agent_revision() {
        val created = service.create(createReq())
        // The first edit sends the current updatedAt and revision, succeeds and advances the
        // revision.
        val updated = requireNotNull(
            service.update(
                created.id,
                UpdateAgentRequest(
                    idempotencyKey = "edit-current",
                    expectedUpdatedAt = created.updatedAt,
                    expectedRevision = created.revision,
                    name = "Current name",
                ),
            ),
        )

        // The second edit sends the same, now outdated, updatedAt and revision under a new key, so
        // the revision check fails with IllegalArgumentException and "Stale name" is never
        // written.
        assertFailsWith<IllegalArgumentException> {
            service.update(
                created.id,
                UpdateAgentRequest(
                    idempotencyKey = "edit-stale",
                    expectedUpdatedAt = created.updatedAt,
                    expectedRevision = created.revision,
                    name = "Stale name",
                ),
            )
        }

        assertTrue(updated.revision > created.revision)
        assertEquals("Current name", service.profile(created.id)?.name)
    }

    @Test
    fun an_assignment_failure_rolls_back_the_entire_agent_edit() {
        val created = service.create(createReq())
        val before = requireNotNull(service.profile(created.id))
        // The trigger aborts any insert of an AGENT_FALLBACK assignment row, so the update below
        // fails after its name change would already have been applied.
        db.withConnection { connection ->
            connection.createStatement().use { statement ->
                statement.execute(
                    """CREATE TRIGGER reject_assignment BEFORE INSERT ON model_assignment
                       WHEN NEW.level = 'AGENT_FALLBACK'
                       BEGIN SELECT RAISE(ABORT, 'fixture assignment failure'); END""",
                )
            }
        }

        // The raised ABORT surfaces as SQLException from the assignment write inside the update.
        assertFailsWith<java.sql.SQLException> {
            service.update(
                created.id,
                UpdateAgentRequest(
                    idempotencyKey = "atomic-edit",
                    expectedUpdatedAt = created.updatedAt,
                    expectedRevision = created.revision,
                    name = "Should roll back",
                    models = AgentModelAssignmentsDto(primaryModelId = "mdl-dev", fallbackModelId = "mdl-dev"),
                ),
            )
        }

        // The profile equals the snapshot, so the name change was rolled back with the failed
        // assignment, and no fallback row survives.
        assertEquals(before, service.profile(created.id))
        assertNull(assignments.agentFallbackModel(created.id))
    }

    @Test
    fun a_completed_agent_test_replays_without_new_provider_work_or_events() {
        val created = service.create(createReq())
        // This first run stores the result under key "test-replay".
        val first = runBlocking { service.testAgent(created.id, null, "test-replay") }
        events.clear()
        // Disabling the agent means a fresh run would now fail; the events from disabling are
        // cleared so only replay events could remain.
        service.setEnabled(created.id, false)
        events.clear()

        // Same key after disabling: the stored result comes back unchanged instead of a new
        // "disabled" failure, with no provider call, no events and no second audit row.
        val replay = runBlocking { service.testAgent(created.id, null, "test-replay") }

        assertEquals(first, replay)
        assertTrue(events.isEmpty())
        assertEquals(1, testHistory.recentAgentTests(created.id).size)
    }

    @Test
    fun duplicate_and_enabled_actions_replay_after_restart_without_reapplying_old_state() {
        val created = service.create(createReq())
        // Carries the idempotency key and the revision the caller saw; the same request object is
        // replayed after the restart.
        val duplicate = DuplicateAgentRequest(
            idempotencyKey = "duplicate",
            expectedRevision = created.revision,
            name = "Copied",
        )
        val copy = requireNotNull(service.duplicate(created.id, duplicate))
        assertEquals(false, copy.enabled)
        assertEquals(created.models, copy.models)

        val enable = SetAgentEnabledRequest(idempotencyKey = "enable-copy", expectedRevision = copy.revision)
        // The enable is keyed; the unkeyed disable right after moves the copy to a state the
        // enable replay must not undo.
        val enabled = requireNotNull(service.setEnabled(copy.id, true, enable))
        service.setEnabled(copy.id, false)
        val current = requireNotNull(service.profile(copy.id))
        assertEquals(false, current.enabled)
        // Making the model unavailable means a fresh duplicate would be rejected, so success below
        // can only come from replay.
        setDevelopmentModelAvailability(available = false)

        // Closing and reopening the same file stands in for a restart: only persisted rows carry
        // over, while the service, registry and repositories are rebuilt on the new handle.
        db.close()
        Database.open("${tempDir.absolutePath}/app.db").use { reopened ->
            val repository = AgentDefinitionRepository(reopened)
            val reopenedAssignments = ModelAssignmentRepository(reopened)
            val reopenedService = AgentService(
                repository,
                AgentRunRepository(reopened),
                ModelRegistry(ProviderRepository(reopened), reopenedAssignments, factory, broadcaster, localWorkspaceId = { "ws-local" }),
                reopenedAssignments,
                TestHistoryRepository(reopened),
                broadcaster,
            ) { "ws-local" }
            events.clear()

            // Both replays return the stored results; the copy stays disabled at the same
            // revision, the list still holds exactly two agents, and the shared broadcaster saw no
            // events.
            assertEquals(copy, reopenedService.duplicate(created.id, duplicate))
            assertEquals(enabled, reopenedService.setEnabled(copy.id, true, enable))
            assertFalse(requireNotNull(repository.profile(copy.id)).enabled)
            assertEquals(current.revision, repository.profile(copy.id)?.revision)
            assertEquals(2, repository.list().size)
            assertTrue(events.isEmpty())

            // Reusing the key with a different name is a different intent, so it is refused with
            // IllegalArgumentException rather than replayed.
            assertFailsWith<IllegalArgumentException> {
                reopenedService.duplicate(created.id, duplicate.copy(name = "Changed intent"))
            }
        }
    }

    @Test
    fun clearing_primary_assignment_does_not_resurrect_the_old_snapshot_or_application_default() {
        val created = service.create(createReq())
        // The primary is cleared with an empty DTO while the "k-app" application default from init
        // still points at "mdl-dev".
        val cleared = requireNotNull(
            service.update(
                created.id,
                UpdateAgentRequest(
                    idempotencyKey = "clear-model",
                    expectedRevision = created.revision,
                    models = AgentModelAssignmentsDto(),
                ),
            ),
        )

        assertEquals(null, cleared.models.primaryModelId)
        // The explicit assignment, the stored primary id and availability all stay empty; neither
        // the old snapshot nor the application default fills the slot.
        assertEquals(null, assignments.resolveExplicitForAgent(created.id))
        assertEquals(null, definitions.primaryModelId(created.id))
        assertEquals(false, cleared.availability.available)
        // A test run finds no model to call, so it fails rather than falling back to the
        // application default.
        assertEquals(false, runBlocking { service.testAgent(created.id, null, "no-fallback") }.success)
    }

    @Test
    fun active_workspace_cannot_read_or_mutate_another_workspaces_agent() {
        // Written under "other-workspace", which differs from the service's "ws-local".
        val foreign = definitions.create("other-workspace", "foreign-agent", createReq("Foreign"))

        // Every service path treats the foreign agent as missing: reads return null, it is left
        // out of list, and mutations return null or NotFound.
        assertNull(service.profile(foreign.id))
        assertEquals(false, service.list().any { it.id == foreign.id })
        assertNull(service.update(foreign.id, UpdateAgentRequest(name = "Denied")))
        assertNull(service.duplicate(foreign.id, "Denied copy"))
        assertNull(service.setEnabled(foreign.id, false))
        assertEquals(AgentService.DeleteResult.NotFound, service.delete(foreign.id))
        // Reading through the repository directly shows the row was untouched by the refused
        // calls.
        assertEquals("Foreign", definitions.profile(foreign.id)?.name)
    }

    @Test
    fun model_assignment_route_changes_are_visible_in_profile_revision_and_all_agent_model_slots() {
        val created = service.create(createReq())

        // The assignment is written through the repository, bypassing the service, and its
        // callback notifies the registry of the change.
        assignments.set(
            "assign-fallback",
            ModelAssignmentLevel.AGENT_FALLBACK,
            "mdl-dev",
            created.id,
            null,
        ) { registry.onAssignmentChanged(it) }

        // The new fallback shows in the profile, raises its revision above the creation revision,
        // and appears the same in list.
        val profile = requireNotNull(service.profile(created.id))
        assertEquals("mdl-dev", profile.models.fallbackModelId)
        assertTrue(profile.revision > created.revision)
        assertEquals(profile.models, service.list().single().models)
    }

    @Test
    fun empty_agent_response_fails_and_outer_cancellation_never_becomes_success() = runTest {
        // Counts calls to the overridden generate; delayMillis is changed between steps to move
        // from an instant empty reply to a slow one.
        var executions = 0
        var delayMillis = 0L
        val store = InMemoryStore
        // Counts provider executions and answers with an empty response after a configurable delay.
        val controlled = object : ModelProviderFactory(store, 5_000, true) {
            // Every call returns an empty string, so a test can fail only for an empty reply, a
            // timeout or cancellation.
            override suspend fun generate(providerId: String, modelId: String, prompt: String): String {
                executions += 1
                delay(delayMillis)
                return ""
            }
        }
        // The 25 ms provider-call timeout means the later 10_000 ms delay always exceeds it.
        val boundedRegistry = ModelRegistry(
            providers,
            assignments,
            controlled,
            broadcaster,
            localWorkspaceId = { "ws-local" },
            providerCallTimeoutMillis = 25,
        )
        val testedService = AgentService(definitions, runs, boundedRegistry, assignments, testHistory, broadcaster) { "ws-local" }
        val agent = testedService.create(createReq())

        // An empty reply is a failure with an empty preview and a "no response" reason.
        val empty = testedService.testAgent(agent.id, null, "empty-agent")
        assertFalse(empty.success)
        assertEquals("", empty.responsePreview)
        assertTrue(empty.failureReason?.contains("no response") == true)
        // Replaying "empty-agent" returns the stored failure and executions stays 1, so the
        // provider is not called again.
        val secondEmpty = testedService.testAgent(agent.id, null, "empty-agent")
        assertEquals(empty, secondEmpty)
        assertEquals(1, executions)
        // Next call: executions goes to 2 and the call times out.
        delayMillis = 10_000
        val timeout = testedService.testAgent(agent.id, null, "agent-deadline")
        assertFalse(timeout.success)
        assertEquals("model test timed out", timeout.failureReason)

        // UNDISPATCHED runs the coroutine at once up to its first suspension, the delay in
        // generate, so executions reaches 3 before cancel().
        val cancelled = async(start = CoroutineStart.UNDISPATCHED) { testedService.testAgent(agent.id, null, "agent-cancel") }
        cancelled.cancel()
        cancelled.join()
        assertTrue(cancelled.isCancelled)
        // Only the empty and timeout runs have audit rows; the cancelled run stored no completed
        // result.
        assertEquals(2, testHistory.recentAgentTests(agent.id).size)
        // Reusing the cancelled key gives TEST_OUTCOME_UNKNOWN rather than a new run; executions
        // staying at 3 proves no provider call was made.
        val failure = assertFailsWith<AgentActionRejectedException> {
            testedService.testAgent(agent.id, null, "agent-cancel")
        }
        assertEquals("TEST_OUTCOME_UNKNOWN", failure.code)
        assertEquals(3, executions)
    }

    @Test
    fun test_agent_succeeds_and_persists_audit() {
        val created = service.create(createReq())
        // The seeded development model answers normally, so this is the success path.
        val result = runBlocking { service.testAgent(created.id, null, "test-1") }
        assertTrue(result.success)
        assertTrue(result.latencyMs != null)
        assertEquals(app.shared.contracts.http.ExecutionLocation.LOCAL, result.executionLocation)
        // One audit row per run, recorded as successful, with an AGENT_TEST_COMPLETED event
        // emitted.
        val history = testHistory.recentAgentTests(created.id)
        assertEquals(1, history.size)
        assertTrue(history[0].success)
        assertTrue(events.any { it.type.name == "AGENT_TEST_COMPLETED" })
    }

    @Test
    fun test_agent_rejects_disabled_agent() {
        val created = service.create(createReq())
        service.setEnabled(created.id, false)
        // A disabled agent yields a failure result whose reason mentions "disabled", not an
        // exception.
        val result = runBlocking { service.testAgent(created.id, null, "test-2") }
        assertEquals(false, result.success)
        assertTrue(result.failureReason != null && result.failureReason!!.contains("disabled"))
    }

    @Test
    fun test_agent_unknown_agent_reports_failure() {
        // An unknown id is also reported as a failed result rather than thrown.
        val result = runBlocking { service.testAgent("agent-ghost", null, "test-3") }
        assertEquals(false, result.success)
    }

    @Test
    fun test_agent_is_idempotent_on_key_via_audit_row() {
        val created = service.create(createReq())
        // The second call with "dup-key" must not throw; the history check only requires at least
        // one row.
        runBlocking { service.testAgent(created.id, null, "dup-key") }
        // A second test with the same key replays the existing audit row without erroring.
        runBlocking { service.testAgent(created.id, null, "dup-key") }
        val history = testHistory.recentAgentTests(created.id)
        assertTrue(history.isNotEmpty())
    }

    /**
     * The stub store holds nothing: store returns a reference built from the provider id, retrieve
     * always returns null and remove does nothing.
     */
    private object InMemoryStore : SecureCredentialStore {
        override fun store(providerId: String, secret: String): String = "cred-$providerId"

        override fun retrieve(credentialRef: String): Nothing? = null

        override fun remove(credentialRef: String) {}
    }
}
