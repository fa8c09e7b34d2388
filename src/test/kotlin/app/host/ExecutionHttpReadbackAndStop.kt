/*
 * Exercises the HTTP execution routes for one instruction against real repositories on the test
 * database, plus the orchestration metadata path that sits beside them. The test admits a run
 * straight through the repository, then checks what the routes report before and after: readback,
 * a conflicting re-execute, rejected owner identities and workspace scope, and finally a stop
 * request. Authorization comes from the mutable `currentOwner` and `personalScope` variables,
 * which the service's lambdas read on each call, so changing them between requests changes the
 * outcome. The runtime is shut down in a `finally` block.
 */
package app.host

import app.host.agent.AgentResponseRuntime
import app.host.orchestration.InstructionExecutionService
import app.host.orchestration.OrchestrationService
import app.host.orchestration.instructionExecutionRoutes
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.EvaluationRepository
import app.host.persistence.ImprovementRepository
import app.host.persistence.InstructionRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.OrchestrationRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.RepositoryRegistryRepository
import app.host.persistence.SkillAssignmentRepository
import app.host.persistence.SkillRepository
import app.host.persistence.SkillUsageEvidenceRepository
import app.host.persistence.ToolExecutionRepository
import app.host.persistence.WorktreeRepository
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.security.PersonalWorkspaceReadAuthority
import app.host.security.SecureCredentialStore
import app.host.security.ToolSecurityRegistry
import app.host.session.ApprovalService
import app.host.session.GitService
import app.host.session.ShellExecutionBoundary
import app.host.session.ToolRuntime
import app.host.skill.SkillService
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.AnswerTypeDto
import app.shared.contracts.http.DelegationRequestDto
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.InstructionExecutionResponse
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

/**
 * Extension on `ApplicationTestBuilder`, so `application` and `client` below refer to this
 * in-process test host. `test` supplies the database, repositories, broadcaster and seeding
 * helpers.
 */
internal suspend fun ApplicationTestBuilder.executionHttpReadbackAndStop(test: AgentResponseRuntimeTest) {
    val (conversationId, human) = test.seedConversationWithHumanMessage(listOf("agent-atlas"))
    val context = test.instructionContext(conversationId, human)
    // The owner authority mirrors the snapshot's account, tenant and workspace, with an expiry
    // 3_600_000 ms (one hour) after the current time. A matching owner is the baseline that the
    // tampered copies below are measured against.
    val owner = PersonalWorkspaceReadAuthority(
        context.snapshot.accountId,
        context.snapshot.tenantId,
        context.snapshot.workspaceId,
        Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds() + 3_600_000),
        1,
    )
    // These are `var`s because the lambdas passed to the service capture them by reference.
    // Reassigning them later affects only the requests that follow, with no need to rebuild the
    // service or the routes.
    var currentOwner = owner
    var personalScope = true
    // This runtime is shared with the orchestration service below and is released in `finally`.
    val regularRuntime = AgentResponseRuntime(test.repo, test.runRepo, test.broadcaster, FastAdapter())
    val credentials: SecureCredentialStore = testCredentialStore()
    val modelRegistry = ModelRegistry(
        ProviderRepository(test.db),
        ModelAssignmentRepository(test.db),
        ModelProviderFactory(credentials),
        test.broadcaster,
        { null },
    )
    val skillService = SkillService(
        test.db,
        SkillRepository(test.db),
        SkillAssignmentRepository(test.db),
        EvaluationRepository(test.db),
        ImprovementRepository(test.db),
        SkillUsageEvidenceRepository(test.db),
        modelRegistry,
        test.broadcaster,
        ApprovalService(ApprovalRequestRepository(test.db), test.broadcaster),
        workspaceIdProvider = { context.snapshot.workspaceId },
    )
    // `approvalAuthorizer` always returns true, so approval is never the reason a request is
    // refused here. Refusals come only from `currentOwner` and `personalScope`.
    val service = InstructionExecutionService(
        context.repository,
        InstructionRepository(test.db),
        test.repo,
        AgentDefinitionRepository(test.db),
        test.runRepo,
        WorktreeRepository(test.db),
        RepositoryRegistryRepository(test.db),
        regularRuntime,
        modelRegistry,
        skillService,
        ToolRuntime(ToolExecutionRepository(test.db), test.broadcaster),
        ToolSecurityRegistry(),
        GitService(ShellExecutionBoundary(test.broadcaster), test.broadcaster),
        test.broadcaster,
        authorizationResolver = { currentOwner },
        approvalAuthorizer = { true },
        workspaceScopeAuthorizer = { _, _ -> personalScope },
        userIdentifierProvider = { test.userId },
    )
    application {
        install(ContentNegotiation) {
            // `encodeDefaults = true` makes responses carry fields left at their default values.
            // The test decodes those responses with the plain `Json` instance.
            json(Json { encodeDefaults = true })
        }
        routing {
            instructionExecutionRoutes(service)
        }
    }
    val executionPath = "/api/instructions/${context.snapshot.instructionId}/execution"
    try {
        // No run has been admitted yet, so readback of the execution must be 404.
        assertEquals(HttpStatusCode.NotFound, client.get(executionPath).status)
        val run = test.instructionRun(context, "persisted-readback-run")
        // The run is admitted directly under the request's idempotency key, skipping the POST
        // route. `Inserted` shows that no run for this key existed before.
        val admission = context.repository.admit(run, context.snapshot.request.idempotencyKey, context.snapshot)
        assertIs<AgentRunRepository.ResponseAdmission.Inserted>(admission)

        val readbackResponse = client.get(executionPath)
        assertEquals(HttpStatusCode.OK, readbackResponse.status)
        val readback = Json.decodeFromString(InstructionExecutionResponse.serializer(), readbackResponse.bodyAsText())
        assertEquals(run.id, readback.run.id)
        assertEquals(context.snapshot.instructionId, readback.run.instructionId)
        assertEquals(context.snapshot.worktree.id, readback.worktree.id)

        // Re-posting the same request with only `agentId` changed must be refused with 409 now
        // that a run is already admitted. Only the status code is asserted.
        assertEquals(
            HttpStatusCode.Conflict,
            client.post(executionPath) {
                contentType(ContentType.Application.Json)
                setBody(
                    Json.encodeToString(
                        ExecuteInstructionRequest.serializer(),
                        context.snapshot.request.copy(agentId = "another-agent"),
                    ),
                )
            }.status,
        )

        val orchestrationRepository = OrchestrationRepository(test.db)
        // `workspaceScopeAuthorizer` passes only when the instruction id resolves through the
        // execution context's repository, so scope is not what makes the following calls fail.
        val metadataOrchestration = OrchestrationService(
            InstructionRepository(test.db),
            orchestrationRepository,
            test.runRepo,
            AgentDefinitionRepository(test.db),
            test.repo,
            test.broadcaster,
            regularRuntime,
            { test.userId },
            workspaceScopeAuthorizer = { context.repository.find(it) != null },
        )
        // Asking a question on behalf of the admitted run must throw `IllegalStateException`
        // rather than return a result.
        assertFailsWith<IllegalStateException> {
            metadataOrchestration.askQuestion(
                context.snapshot.instructionId,
                run.id,
                "agent-atlas",
                "Metadata-only question",
            )
        }
        // The question is written straight into the repository, which gives `answerQuestion`
        // something to act on without going through `askQuestion`.
        orchestrationRepository.insertQuestion(
            id = "legacy-question",
            instructionId = context.snapshot.instructionId,
            runId = run.id,
            requestingAgentId = "agent-atlas",
            questionText = "Old question",
            answerType = AnswerTypeDto.FREE_TEXT,
            suggestions = emptyList(),
            recommendedOptionId = null,
            options = emptyList(),
        )
        // Answering this question reports a `Failure` with code `STATE_CONFLICT` instead of
        // throwing, unlike `askQuestion` above.
        val legacyAnswer = metadataOrchestration.answerQuestion(
            AnswerQuestionRequestV2(
                id = "answer-legacy-question",
                questionId = "legacy-question",
                answerText = "Cannot resume an actual worker through metadata",
            ),
        )
        assertIs<OrchestrationService.InstructionResult.Failure>(legacyAnswer)
        assertEquals("STATE_CONFLICT", legacyAnswer.code)

        // A second instruction in the same conversation with the same agent. It exists only to be
        // named in a delegation that pairs it with the first instruction's run.
        val otherInstruction = InstructionRepository(test.db).insert(
            "other-metadata-instruction",
            conversationId,
            human,
            test.userId,
            "Other instruction",
            "An independent metadata instruction",
            listOf("agent-atlas"),
            permissionProfileId = null,
        )
        // The delegation names the other instruction but the admitted run's id. That mismatch must
        // come back as a `STATE_CONFLICT` failure.
        val crossInstructionDelegation = metadataOrchestration.delegate(
            DelegationRequestDto(
                "delegate-actual-worker",
                otherInstruction.instructionId,
                run.id,
                "agent-atlas",
                "Cannot delegate an actual worker through another instruction",
            ),
        )
        assertIs<OrchestrationService.InstructionResult.Failure>(crossInstructionDelegation)
        assertEquals("STATE_CONFLICT", crossInstructionDelegation.code)

        // Each copy changes exactly one of account, tenant or workspace. Every single-field
        // mismatch must make both readback and stop return 403.
        listOf(
            owner.copy(accountId = "another-account"),
            owner.copy(tenantId = "another-tenant"),
            owner.copy(workspaceId = "another-workspace"),
        ).forEach { tampered ->
            currentOwner = tampered
            assertEquals(HttpStatusCode.Forbidden, client.get(executionPath).status)
            assertEquals(HttpStatusCode.Forbidden, client.post("$executionPath/stop").status)
        }

        // The owner is restored and scope alone is withdrawn, which shows that the scope check by
        // itself is enough to refuse readback.
        currentOwner = owner
        personalScope = false
        assertEquals(HttpStatusCode.Forbidden, client.get(executionPath).status)
        personalScope = true

        // With owner and scope both valid again, stop returns 202. The run is reported as
        // `STOPPING`, not a finished state, immediately after the request.
        val stopResponse = client.post("$executionPath/stop")
        assertEquals(HttpStatusCode.Accepted, stopResponse.status)
        val stopped = Json.decodeFromString(InstructionExecutionResponse.serializer(), stopResponse.bodyAsText())
        assertEquals(AgentRunStatusDto.STOPPING, stopped.run.status)
    } finally {
        // Runs even when an assertion fails, so the runtime is always shut down and joined before
        // the test returns.
        regularRuntime.shutdownAndJoin()
    }
}
