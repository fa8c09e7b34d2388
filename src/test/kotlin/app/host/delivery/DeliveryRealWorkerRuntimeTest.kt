/*
 * Proves that a real model's delivery worker receipt survives a hard JVM halt and is later turned
 * into canonical completion without a second model call. A system property selects one of two
 * stages. The crash stage first checks that an undersized budget is refused before any worker
 * record exists. It then lets the real worker propose for a read-only architect run and halts the
 * process inside the receipt callback. The recover stage runs in a later process against the same
 * attempt root, disables the provider and replays propose. The two stages share state only through
 * the attempt's DeliveryStore and host database, so crash must run before recover.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.session.GitService
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.domain.Id
import app.shared.domain.WorkItemStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty

/**
 * The class is skipped unless the stage property matches crash or recover exactly, so ordinary
 * test runs never reach a model.
 */
@EnabledIfSystemProperty(named = "colter.delivery.realWorkerStage", matches = "crash|recover")
class DeliveryRealWorkerRuntimeTest {
    /**
     * Shared configuration and the board snapshot are read from here, while each stage writes only
     * under its own attempt root.
     */
    private val canonicalRoot = Path.of(
        "/Volumes/Colter Drive/Colter/Delivery Orchestrator",
    )
    /**
     * This repository-relative file is the contract's only change surface. Its bytes are hashed
     * before and after the run to show that the worker wrote nothing.
     */
    private val source = "services/host/src/main/kotlin/app/host/orchestration/OrchestrationService.kt"

    @Test
    fun owned_real_model_receipt_survives_physical_process_crash_and_recovers_without_another_call() {
        val boundary = ColterPathBoundary()
        // The root must pass requireOwned and sit directly under Evidence/Runtime/RealWorker with
        // a two-digit name. For example, attempt-03 passes, while attempt-3 or a deeper folder
        // fails the require on the next line.
        val root = boundary.requireOwned(Path.of(System.getProperty("colter.delivery.realWorkerRoot")))
        require(root.parent == canonicalRoot.resolve("Evidence/Runtime/RealWorker") && root.fileName.toString().matches(Regex("attempt-[0-9]{2}")))
        val original = DeliveryStore(canonicalRoot).loadConfiguration()
        val store = DeliveryStore(root)
        // The host database copy must already exist under the attempt root, so canonical work
        // items and agent runs are read from and written to that copy.
        require(Files.isRegularFile(root.resolve("State/Host/app.db"))) { "An isolated backup of the owned delivery host database is required" }
        // HostRuntime is configured here, before either stage touches any HostRuntime repository
        // or registry.
        HostRuntime.configureStandaloneDelivery(root.toString(), original.repositoryPath)
        when (System.getProperty("colter.delivery.realWorkerStage")) {
            "crash" -> crashAfterReceipt(original, store, boundary)
            "recover" -> recoverReceipt(store, boundary)
            else -> error("An exact owned proof stage is required")
        }
    }

    private fun crashAfterReceipt(original: DeliveryConfiguration, store: DeliveryStore, boundary: ColterPathBoundary) {
        // If any run is already stored, the stage stops, so rerunning the crash stage on the same
        // attempt cannot invoke the model again.
        require(store.read().runs.isEmpty()) { "Real worker proof cannot silently reinvoke an existing attempt" }
        val card = deliveryJson.decodeFromString<List<TrelloDeliveryCard>>(
            DeliveryStore(canonicalRoot).readArtifact("Reconciliation/current-board.json"),
        ).single { it.id == "6abdc65d1bd052e70e12c913" }
        require(card.boardId == original.boardId && ProductTruthService.itemId(card) == "COL-CORE-REAL-QUESTIONS")
        // The text between the acceptance heading line and "\nNEXT_ACTION=" is kept. If the
        // heading is absent, substringAfter yields "" and the require below fails; text over 2,000
        // characters fails it too.
        val acceptance = card.description.substringAfter("REMAINING BOUNDED ACCEPTANCE\n", "").substringBefore("\nNEXT_ACTION=").trim()
        require(acceptance.isNotBlank() && acceptance.length <= 2_000) { "The current actual card acceptance must be preserved" }
        val model = HostRuntime.modelRegistry.listModels().single {
            it.providerId == "delivery-owned-ollama" && it.modelId == "qwen2.5-coder:7b"
        }
        // A null failure means the model is currently assignable. The recover stage later asserts
        // the opposite after disabling the provider.
        assertEquals(null, HostRuntime.modelRegistry.modelAssignmentFailure(model.id))
        // The budget's third figure is the sum of the first two (31,000 + 1,200 = 32,200). A retry
        // limit of 0 permits no second attempt.
        val contract = DeliveryItemContract(
            itemId = "COL-CORE-REAL-QUESTIONS",
            formatVersion = "governed-delivery",
            changeSurfaces = listOf(source),
            boundary = listOf("Source writes", "Tests", "Providers", "Git writes", "Card completion"),
            acceptance = listOf(AcceptanceCriterion(
                "actual-question-runtime",
                acceptance,
                ProofLevel.RUNTIME_PROVEN,
                "RUNTIME",
            )),
            dependencies = emptyList(),
            proposedModelId = model.id,
            maxBudget = DeliveryBudget(31_000L, 1_200L, 32_200L, retryLimit = 0),
            requiredRoles = listOf(WorkerRole.ARCHITECT),
            expectedCardHash = ProductTruthService.cardHash(card),
        )
        // Authority is narrowed to READ and PLAN, and the contract list is replaced by this single
        // contract before saving.
        val configured = original.copy(
            operationalRoot = store.root.toString(),
            authority = original.authority.copy(actions = setOf("READ", "PLAN")),
            contracts = listOf(contract),
        )
        store.saveConfiguration(configured)
        val repository = Path.of(configured.repositoryPath)
        val git = GitService(HostRuntime.shellBoundary, HostRuntime.broadcaster)
        val base = when (val head = git.currentHead(repository.toFile())) {
            is GitService.Result.Ok -> head.value
            is GitService.Result.Failure -> error("Owned source observation failed: ${head.code}")
        }
        // The mission id hashes the card id, card hash and base commit and keeps 24 characters, so
        // the same card state and head give the same id.
        val mission = DeliveryMission(
            id = "delivery-mission-read-only-" + deliveryHash(card.id + contract.expectedCardHash + base).take(24),
            itemId = contract.itemId,
            cardId = card.id,
            expectedCardHash = checkNotNull(contract.expectedCardHash),
            cardName = card.name,
            whyNow = "Read-only architecture and receipt recovery proof; not product acceptance",
            definitionOfDone = "Preserve real acceptance without writing source or declaring the card complete",
            intent = configured.intent,
            item = contract,
            dependencies = emptyList(),
            authority = configured.authority,
            baseSha = base,
            branchName = DeliveryMissionCompiler.branchFor(contract.itemId, checkNotNull(contract.expectedCardHash)),
            repositoryPath = configured.repositoryPath,
            compiledAt = deliveryNow(),
            plan = DeliveryPlan(listOf(DeliveryStep.ARCHITECT), "Read-only worker proof only"),
        )
        val run = DeliveryRun(
            "delivery-run-real-read-only",
            mission,
            currentStep = DeliveryStep.ARCHITECT,
            startedAt = deliveryNow(),
            updatedAt = deliveryNow(),
        )
        val target = boundary.sourcePath(repository, source)
        val before = deliveryHash(Files.readAllBytes(target))
        store.saveArtifact("Artifacts/source-before.json", deliveryJson.encodeToString(
            mapOf("path" to source, "hash" to before),
        ))
        // The denied copy keeps the mission but shrinks the budget to 1/256/257. propose must then
        // throw a DeliveryGate instead of calling the model.
        val deniedRun = run.copy(
            id = "delivery-run-real-precall-denial",
            mission = mission.copy(contract = contract.copy(
                budget = DeliveryBudget(1L, 256L, 257L, retryLimit = 0),
            )),
        )
        store.saveRun(deniedRun)
        val deniedWorker = DeliveryWorkerRuntime(configured, store, boundary)
        val denied = assertFailsWith<DeliveryGate> {
            deniedWorker.propose(deniedRun, WorkerRole.ARCHITECT)
        }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, denied.state)
        // single() works here because the denied run is the only run stored so far. An empty
        // reservation map shows that nothing was reserved.
        assertTrue(store.read().runs.single().workerReservations.isEmpty())
        // The canonical worker id is recomputed from the denied run id, so the next assertion
        // shows no agent run exists under it.
        val canonicalDeniedId = "delivery-worker-" + deliveryHash(
            deniedRun.id + ":ARCHITECT-0-ARCHITECT",
        ).take(30)
        assertEquals(null, HostRuntime.agentRunRepository.byId(canonicalDeniedId))
        // The denial is recorded on the denied run as its blocked state and message.
        store.saveRun(deniedRun.copy(
            state = denied.state,
            blocker = DeliveryBlocker(denied.state, checkNotNull(denied.message)),
        ))
        store.saveArtifact("Artifacts/pre-call-denial.json", deliveryJson.encodeToString(
            mapOf("disposition" to denied.state.name, "modelInvocations" to "0", "canonicalWorkerCreated" to "false"),
        ))
        // The real run is saved next to the denied one, so every later lookup filters by id
        // instead of calling single().
        store.saveRun(run)
        // The callback runs once a receipt exists. Its assertions capture the state just before
        // canonical completion: positive token counts, no proposed changes, an unchanged source
        // hash, an IN_PROGRESS work item, a RUNNING agent run and an INVOKED reservation.
        // Runtime.halt then ends the JVM without running shutdown hooks.
        val worker = DeliveryWorkerRuntime(configured, store, boundary) { receipt ->
            assertTrue(receipt.inputTokens > 0 && receipt.outputTokens > 0)
            assertEquals(WorkerRole.ARCHITECT, receipt.proposal.role)
            assertTrue(receipt.proposal.changes.isEmpty())
            assertEquals(before, deliveryHash(Files.readAllBytes(target)))
            assertEquals(WorkItemStatus.IN_PROGRESS, HostRuntime.executiveRepository.loadWorkItem(Id(receipt.workItemId))?.status)
            assertEquals(AgentRunStatusDto.RUNNING, HostRuntime.agentRunRepository.byId(receipt.agentRunId)?.status)
            assertEquals(
                DeliveryInvocationUsageState.INVOKED,
                store.read().runs.single { it.id == run.id }.workerReservations.getValue(receipt.agentRunId).state,
            )
            store.saveArtifact("Artifacts/after-real-model-before-canonical-completion.json", deliveryJson.encodeToString(
                mapOf(
                    "agentRunId" to receipt.agentRunId,
                    "workItemId" to receipt.workItemId,
                    "modelId" to model.id,
                    "providerModel" to model.modelId,
                    "actualInputTokens" to receipt.inputTokens.toString(),
                    "actualOutputTokens" to receipt.outputTokens.toString(),
                    "observedAt" to receipt.observedAt,
                    "sourceBaseSha" to base,
                    "sourceUnchanged" to "true",
                    "generatedCodeExecuted" to "false",
                    "productAcceptanceEvaluated" to "false",
                    "trelloUpdated" to "false",
                    "canonicalWorkItemState" to "IN_PROGRESS",
                    "canonicalAgentRunState" to "RUNNING",
                    "nextAction" to "Physical owned JVM halt before canonical completion and usage settlement",
                ),
            ))
            // Hard-stop the JVM right after the receipt is persisted, before canonical completion
            java.lang.Runtime.getRuntime().halt(75)
        }
        // propose returns only if the callback did not halt, and the error on the next line turns
        // that case into a failure.
        worker.propose(run, WorkerRole.ARCHITECT)
        error("The owned proof process must halt immediately after the real receipt is persisted")
    }

    private fun recoverReceipt(store: DeliveryStore, boundary: ColterPathBoundary) {
        // All inputs come from the attempt store written by the crash stage, not from the shared
        // root.
        val configured = store.loadConfiguration()
        val run = store.read().runs.single { it.id == "delivery-run-real-read-only" }
        // The receipt is read from the artifact path that workerArtifact gives for this run and
        // the ARCHITECT role.
        val receipt = deliveryJson.decodeFromString<DeliveryWorkerReceipt>(
            store.readArtifact(workerArtifact(run, WorkerRole.ARCHITECT)),
        )
        val providerId = assertNotNull(HostRuntime.providerRepository.model(receipt.modelId)).providerId
        // With the provider disabled, an assignment failure must be reported. This shows that any
        // path needing a fresh model call could not succeed.
        HostRuntime.providerRepository.setProviderEnabled(providerId, false)
        assertNotNull(HostRuntime.modelRegistry.modelAssignmentFailure(receipt.modelId))
        assertEquals(WorkItemStatus.IN_PROGRESS, HostRuntime.executiveRepository.loadWorkItem(Id(receipt.workItemId))?.status)
        // The callback errors if propose ever delivers a new result, so recovery must come purely
        // from the stored receipt.
        val worker = DeliveryWorkerRuntime(configured, store, boundary) {
            error("Recovery cannot persist another model result")
        }
        assertEquals(receipt, worker.propose(run, WorkerRole.ARCHITECT))
        // A second identical call must return the same receipt, which shows the replay is
        // repeatable after completion.
        assertEquals(receipt, worker.propose(run, WorkerRole.ARCHITECT))
        val recovered = store.read().runs.single { it.id == run.id }
        // After recovery the reservation moves from INVOKED to MEASURED, and the run's actual
        // token totals equal the receipt's counts.
        assertEquals(DeliveryInvocationUsageState.MEASURED, recovered.workerReservations.getValue(receipt.agentRunId).state)
        assertEquals(receipt.inputTokens, recovered.actualInputTokens)
        assertEquals(receipt.outputTokens, recovered.actualOutputTokens)
        // Exactly one reservation key and one worker run id show that recovery created no second
        // agent run.
        assertEquals(setOf(receipt.agentRunId), recovered.workerReservations.keys)
        assertEquals(WorkItemStatus.COMPLETED, HostRuntime.executiveRepository.loadWorkItem(Id(receipt.workItemId))?.status)
        assertEquals(listOf(Id(receipt.agentRunId)), HostRuntime.executiveRepository.loadWorkItem(Id(receipt.workItemId))?.workerRunIds)
        assertEquals(AgentRunStatusDto.COMPLETED, HostRuntime.agentRunRepository.byId(receipt.agentRunId)?.status)
        // The source file is re-hashed against the crash stage's saved hash to show it is still
        // unchanged after recovery.
        val before = deliveryJson.decodeFromString<Map<String, String>>(store.readArtifact("Artifacts/source-before.json"))
        assertEquals(
            before.getValue("hash"),
            deliveryHash(Files.readAllBytes(boundary.sourcePath(Path.of(configured.repositoryPath), source))),
        )
        // The recovery evidence records two propose calls, zero new model calls and the measured
        // token totals.
        store.saveArtifact("Artifacts/recovered-with-disabled-provider.json", deliveryJson.encodeToString(
            mapOf(
                "agentRunId" to receipt.agentRunId,
                "workItemId" to receipt.workItemId,
                "providerDisabled" to "true",
                "canonicalWorkItemState" to "COMPLETED",
                "canonicalAgentRunState" to "COMPLETED",
                "usageState" to "MEASURED",
                "actualInputTokens" to recovered.actualInputTokens.toString(),
                "actualOutputTokens" to recovered.actualOutputTokens.toString(),
                "recoveryCalls" to "2",
                "newModelCalls" to "0",
                "sourceUnchanged" to "true",
                "observedAt" to deliveryNow(),
                "generatedCodeExecuted" to "false",
                "productAcceptanceEvaluated" to "false",
            ),
        ))
    }
}
