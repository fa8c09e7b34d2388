/*
 * Tests that Executive work-item output is stored durably and bound to a tenant, and that
 * ExecutiveOutputRetrievalService reads it back as snapshots that state their limits. Each test
 * opens a fresh file-backed Database in a temporary directory and seeds work items through
 * ExecutiveRepository. Output is produced in one of two ways: WorkItemExecutorService runs a stub
 * ModelAdapter, or ExecutionStateService.transition is called and then
 * completeWithExecutiveOutput. The tests then query latest, forWorkItem, history or
 * latestForCanonicalTeam. Snapshots keep rawOutput null, so privateRaw reads the stored body
 * straight from the repository to compare it with what was written. openDatabase wires repository,
 * state and retrieval to the current Database and can be called again after close to simulate a
 * restart.
 */
package app.host.executive

import app.host.executive.WorkItemExecutorService.ExecutionResult
import app.host.model.ModelAdapter
import app.host.persistence.Database
import app.host.persistence.ExecutiveOutputConflictException
import app.host.persistence.ExecutiveOutputWrite
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.FreshnessState
import app.shared.domain.Id
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus

import java.nio.file.Files
import java.nio.file.Path

import kotlin.jvm.internal.Ref

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ExecutiveOutputRetrievalServiceTest {
    private lateinit var directory: Path
    private lateinit var databasePath: String
    /**
     * These four fields are rebuilt together by openDatabase, so repository, state and retrieval
     * always point at the same open Database; a test that reopens must read them again rather than
     * keep older references.
     */
    private lateinit var database: Database
    private lateinit var repository: ExecutiveRepository
    private lateinit var state: ExecutionStateService
    private lateinit var retrieval: ExecutiveOutputRetrievalService

    @BeforeEach fun setUp() {
        // A new temporary directory per test means every test starts from an empty database file,
        // with no rows left by other tests.
        directory = Files.createTempDirectory("colter-executive-output-")
        // Kept as a string so openDatabase can reopen the same file after close, which the restart
        // test relies on.
        databasePath = directory.resolve("app.db").toString()
        openDatabase()
    }

    @AfterEach fun tearDown() {
        // The database is closed before its directory is deleted so the file is no longer held
        // open when removal runs.
        database.close()
        directory.toFile().deleteRecursively()
    }

    @Test fun `governed execution persists tenant-bound actual output and evidence`() {
        val rawOutput = validOutput()
        val item = seedWorkItem(id = "wi-live", executiveId = "calder", tenantId = "tenant-a")
        // Filled in by the stub adapter so the test can check the prompt the executor built, not
        // just the result it returned.
        var generatedPrompt: String? = null
        val adapter = object : ModelAdapter {
            override val name: String = "prompt-capturing-adapter"
            // Borrows the capability set of LocalLlmAdapter so the stub is described like the
            // local adapter.
            override val capabilities: AdapterCapabilities = LocalLlmAdapter.CAPABILITIES

            override fun execute(request: AdapterExecutionRequest): AdapterExecutionResult {
                generatedPrompt = request.prompt
                // Whatever prompt arrives, the stub returns the fixed validOutput text with input
                // and output estimates of 100 tokens each.
                return AdapterExecutionResult(
                    requestId = request.request.id,
                    output = rawOutput,
                    executionTarget = request.executionTarget,
                    estimatedInputTokens = 100,
                    estimatedOutputTokens = 100,
                )
            }
        }
        // The factory hands back the same stub on each call, so every model call inside execute
        // goes through the capturing adapter above.
        val executor = WorkItemExecutorService(
            state,
            repository,
            null,
            modelAdapterFactory = { adapter },
        )

        // The tenant matches the one the item was seeded with, so the executor can find and run
        // it.
        val result = executor.execute(item.id, tenantId = "tenant-a", accountId = "founder")

        assertIs<ExecutionResult.Completed>(result)
        // The FACT line from validOutput must not appear in the consumer-facing output, since
        // validation on the next line classifies the advice as REJECT_UNSAFE.
        assertFalse("Current cash is NZD 120000" in result.output, "Unsafe raw advice must not reach the execution consumer")
        assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, result.validation!!.outcome)
        // The executor's prompt must carry the Executive V2 headings, at least Decision and
        // Authority and handoffs, for this executive.
        assertTrue(generatedPrompt.orEmpty().contains("# Decision"))
        assertTrue(generatedPrompt.orEmpty().contains("# Authority and handoffs"))

        // now is one minute after the run and the freshness window is one day, so the
        // just-completed output is inside the window.
        val snapshot = retrieval.latest("tenant-a", "calder", Clock.System.now().plus(1.minutes), 1.days)
        // Stored output still comes back only as PARTIAL here: the structured lists below are
        // empty and the unknowns say content was withheld.
        assertEquals(ExecutiveOutputAvailability.PARTIAL, snapshot.availability)
        assertEquals("CALDER", snapshot.executiveName)
        assertEquals("Chief Financial Officer", snapshot.role)
        assertEquals("tenant-a", snapshot.tenantId)
        assertEquals("OBJ-1", snapshot.objectiveId)
        assertEquals("wi-live", snapshot.workItemId)
        assertNull(snapshot.modelId, "A definition alias is not proof of the physical model")
        val outputValidation = snapshot.recommendationValidation!!
        // The only model identity exposed is the definition id "local-v2" carried on the
        // validation, which comes from seedWorkItem's modelId.
        assertEquals("local-v2", outputValidation.model.definitionId)
        // The executor stores a recommendation envelope version, unlike the markdown version used
        // by persist, and privateRaw decodes this version before comparing.
        assertEquals("executive-recommendation-v2", snapshot.outputVersion)
        assertEquals(1, snapshot.executiveVersion)
        assertNull(snapshot.rawOutput)
        // The public snapshot hides the text, but decoding the stored envelope gives back exactly
        // what the adapter returned.
        assertEquals(rawOutput, privateRaw(snapshot))
        assertNull(snapshot.confidence)
        assertNull(snapshot.reportingPeriod)
        assertNull(snapshot.sourceObserveCycleId)
        assertTrue(snapshot.verifiedFindings.isEmpty())
        assertTrue(snapshot.factualClaims.isEmpty())
        assertTrue(snapshot.inferences.isEmpty())
        assertTrue(snapshot.unknowns.any { it.contains("withheld", ignoreCase = true) })
        assertTrue(snapshot.recommendations.isEmpty())
        assertEquals(ExecutiveOutputApprovalState.UNKNOWN, snapshot.approvalState)
        assertTrue(snapshot.decisionsRequired.isEmpty())
        // Three kinds of reference are expected: the work item itself, a generated
        // executive-evidence id, and the output content reference of the work item.
        assertTrue("work-item:wi-live" in snapshot.evidenceReferences)
        assertTrue(snapshot.evidenceReferences.any { it.startsWith("executive-evidence:ev-output-") })
        assertTrue(snapshot.evidenceReferences.contains("work-item:wi-live#executive-output"))
        // Both hashes must be 64 lowercase hex characters, the length of a SHA-256 digest written
        // in hex.
        assertTrue(Regex("[0-9a-f]{64}").matches(snapshot.outputSha256.orEmpty()))
        assertTrue(Regex("[0-9a-f]{64}").matches(snapshot.outputEnvelopeSha256.orEmpty()))
        assertFalse(snapshot.founderCurrent) // Unsafe output cannot become Founder-current.
        assertFalse(outputValidation.permitsDelivery)
        assertTrue(snapshot.limitations.isNotEmpty())

        // Exactly one evidence row is written for this work item, and its contentHash is the
        // envelope hash, not the hash of the raw output.
        val evidence = repository.loadEvidenceForTenant("calder", "tenant-a")
        assertEquals(1, evidence.count { it.workItemId == item.id })
        assertEquals(snapshot.outputEnvelopeSha256, evidence.single { it.workItemId == item.id }.contentHash)
    }

    @Test fun `legacy execution prompt is upgraded to the Executive V2 contract exactly once`() {
        val legacy = "Produce the deliverable for this work item."

        // ensure takes a prompt and an executive id and returns the prompt with the V2 output
        // contract added.
        val upgraded = ExecutiveV2OutputPromptCompatibility.ensure(legacy, "calder")

        assertTrue(upgraded.contains("# Decision"))
        assertTrue(upgraded.contains("# Evidence"))
        assertTrue(upgraded.contains("# Uncertainty and contradictions"))
        assertTrue(upgraded.contains("# Actions"))
        assertTrue(upgraded.contains("# Authority and handoffs"))
        // For calder the contract has no Executive synthesis section; the colter call below shows
        // that section depends on the executive id.
        assertFalse(upgraded.contains("# Executive synthesis"))
        // A second call on an already upgraded prompt returns it unchanged, so ensure can be
        // applied repeatedly without stacking sections.
        assertEquals(upgraded, ExecutiveV2OutputPromptCompatibility.ensure(upgraded, "calder"))

        val colter = ExecutiveV2OutputPromptCompatibility.ensure(legacy, "colter")
        assertTrue(colter.contains("# Executive synthesis"))
    }

    @Test fun `usage is recorded only after durable output completion`() {
        val rawOutput = validOutput()
        val item = seedWorkItem(id = "wi-usage-order", executiveId = "calder", tenantId = "tenant-a")
        // Set inside the gate callback, so it records what the database held at the moment usage
        // was about to be recorded.
        var durableWhenUsageRecorded = false
        val gate = object : RuntimeEntitlementGate {
            override fun beforeModelCall(
                item: WorkItem,
                tenantId: String,
                requestedBy: String,
                estimatedInputTokens: Long,
                maxOutputTokens: Long,
            ): ExecutionUsageReservation.Allowed =
                ExecutionUsageReservation.Allowed(Path.of("usage-reservation.count"))

            override fun afterCompletedDelivery(
                reservation: ExecutionUsageReservation.Allowed,
                item: WorkItem,
                tenantId: String,
                result: ExecutionResult.Completed,
            ) {
                // A stored output row that already exists when this callback runs proves
                // persistence finished before usage was recorded.
                durableWhenUsageRecorded = repository.loadExecutiveOutputForWorkItemForTenant(item.id, tenantId) != null
            }
        }
        val executor = WorkItemExecutorService(
            state,
            repository,
            null,
            modelAdapterFactory = { modelAdapter(rawOutput) },
            entitlementGate = gate,
        )

        val result = executor.execute(item.id, tenantId = "tenant-a", accountId = "founder")

        assertIs<ExecutionResult.Completed>(result)
        assertTrue(durableWhenUsageRecorded)
    }

    @Test fun `ordinary output persistence failure blocks for retry and records no usage`() {
        val item = seedWorkItem(id = "wi-storage-retry", executiveId = "calder", tenantId = "tenant-a")
        // Counts afterCompletedDelivery calls; it must stay zero when the output cannot be stored.
        var usageCount = 0
        val gate = object : RuntimeEntitlementGate {
            override fun beforeModelCall(
                item: WorkItem,
                tenantId: String,
                requestedBy: String,
                estimatedInputTokens: Long,
                maxOutputTokens: Long,
            ): ExecutionUsageReservation.Allowed =
                ExecutionUsageReservation.Allowed(Path.of("usage-reservation.count"))

            override fun afterCompletedDelivery(
                reservation: ExecutionUsageReservation.Allowed,
                item: WorkItem,
                tenantId: String,
                result: ExecutionResult.Completed,
            ) {
                usageCount += 1
            }
        }
        // Dropping executive_evidence inside the model call lets execution start normally but
        // makes the later evidence write fail.
        val adapter = modelAdapter(validOutput()) {
            database.withConnection { connection ->
                connection.createStatement().use { it.execute("DROP TABLE executive_evidence") }
            }
        }
        val executor = WorkItemExecutorService(
            state,
            repository,
            null,
            modelAdapterFactory = { adapter },
            entitlementGate = gate,
        )

        val result = executor.execute(item.id, tenantId = "tenant-a", accountId = "founder")

        val blocked = assertIs<ExecutionResult.Blocked>(result)
        // The blocked reason must name persistence as unavailable, which sets it apart from tenant
        // or validation failures.
        assertTrue(blocked.reason.contains("persistence unavailable"))
        // The work item is left BLOCKED rather than COMPLETED, so it can be retried once storage
        // works.
        assertEquals(WorkItemStatus.BLOCKED, repository.loadWorkItem(item.id)?.status)
        // No delivery was completed, so the gate must never have been asked to record usage.
        assertEquals(0, usageCount)
        // Nothing half-written may surface through retrieval after the failed write.
        assertEquals(
            ExecutiveOutputAvailability.MISSING,
            retrieval.latest("tenant-a", "calder", Clock.System.now().plus(1.minutes), 1.days).availability,
        )
    }

    @Test fun `foreign tenant cannot execute or mutate a tenant-bound work item`() {
        val item = seedWorkItem(id = "wi-foreign-execution", executiveId = "calder", tenantId = "tenant-a")
        var modelCalls = 0
        val executor = WorkItemExecutorService(
            state,
            repository,
            null,
            modelAdapterFactory = {
                modelAdapter(validOutput()) { modelCalls += 1 }
            },
        )

        // The item belongs to tenant-a, so tenant-b's request must act as if the item does not
        // exist.
        val result = executor.execute(item.id, tenantId = "tenant-b", accountId = "foreign-user")

        val blocked = assertIs<ExecutionResult.Blocked>(result)
        assertEquals("work item not found", blocked.reason)
        // Resolving the item fails before the model is reached, so the counting adapter never
        // runs.
        assertEquals(0, modelCalls)
        // The item's status is untouched and it stays QUEUED for its own tenant.
        assertEquals(WorkItemStatus.QUEUED, repository.loadWorkItem(item.id)?.status)
        assertEquals(
            ExecutiveOutputAvailability.MISSING,
            retrieval.latest("tenant-b", "calder", Clock.System.now().plus(1.minutes), 1.days).availability,
        )
    }

    @Test fun `legacy unbound work item remains executable but cannot become tenant Snapshot output`() {
        val output = validOutput()
        // A null tenant makes this a work item with no tenant binding.
        val item = seedWorkItem(id = "wi-unbound", executiveId = "calder", tenantId = null)
        val adapter = object : ModelAdapter {
            override val name: String = "output-test-adapter"
            override val capabilities: AdapterCapabilities = LocalLlmAdapter.CAPABILITIES

            override fun execute(request: AdapterExecutionRequest): AdapterExecutionResult =
                AdapterExecutionResult(
                    requestId = request.request.id,
                    output = output,
                    executionTarget = request.executionTarget,
                    estimatedInputTokens = 100,
                    estimatedOutputTokens = 100,
                )
        }
        val executor = WorkItemExecutorService(
            state,
            repository,
            null,
            modelAdapterFactory = { adapter },
        )

        // It runs under tenant-a even though the item has no tenant, and completes, as the
        // assertions below show.
        val result = executor.execute(item.id, tenantId = "tenant-a", accountId = "founder")

        assertIs<ExecutionResult.Completed>(result)
        assertFalse("Current cash is NZD 120000" in result.output)
        val validation = result.validation!!
        assertFalse(validation.permitsDelivery)
        assertEquals(WorkItemStatus.COMPLETED, repository.loadWorkItem(item.id)?.status)
        // No snapshot comes back for tenant-a and no evidence rows are written, so unbound output
        // stays out of tenant retrieval.
        assertEquals(
            ExecutiveOutputAvailability.MISSING,
            retrieval.latest("tenant-a", "calder", Clock.System.now().plus(1.minutes), 1.days).availability,
        )
        assertTrue(repository.loadEvidenceForWorkItem(item.id).isEmpty())
    }

    @Test fun `supplied reporting lineage evidence and confidence survive retrieval without inference`() {
        val completedAt = Instant.parse("2026-09-18T10:00:00Z")
        val start = Instant.parse("2026-09-01T00:00:00Z")
        val end = Instant.parse("2026-09-18T00:00:00Z")
        val item = seedWorkItem(id = "wi-context", executiveId = "calder", tenantId = "tenant-a")
        // completeWithExecutiveOutput is called only after the item moves to IN_PROGRESS, the same
        // order the persist helper uses.
        state.transition(item.id, WorkItemStatus.IN_PROGRESS, completedAt)
        state.completeWithExecutiveOutput(
            item.id,
            ExecutiveOutputWrite(
                tenantId = "tenant-a",
                runId = Id("run-context"),
                rawOutput = validOutput(),
                outputVersion = "executive-v2-markdown-v1",
                completedAt = completedAt,
                executiveVersion = 1,
                reportingPeriodStart = start,
                reportingPeriodEnd = end,
                sourceObserveCycleId = "cycle-123",
                evidenceReferences = listOf("metric:cash-balance", "source:ledger"),
                confidence = KnowledgeConfidence.HIGH,
            ),
        )

        // The last argument filters on the Observe cycle, and "cycle-123" matches the stored
        // sourceObserveCycleId.
        val snapshot = retrieval.latest("tenant-a", "calder", completedAt.plus(1.minutes), 1.days, "cycle-123")

        assertEquals(ExecutiveOutputReportingPeriod(start, end), snapshot.reportingPeriod)
        assertEquals("cycle-123", snapshot.sourceObserveCycleId)
        assertEquals(KnowledgeConfidence.HIGH, snapshot.confidence)
        assertTrue(snapshot.evidenceReferences.containsAll(listOf("metric:cash-balance", "source:ledger")))
        // With reporting period, cycle and confidence all supplied, the snapshot is AVAILABLE; the
        // persist helper supplies none of them and gets PARTIAL, as seen at the correctCycle check
        // below. The limitations are joined into the failure message.
        assertEquals(ExecutiveOutputAvailability.AVAILABLE, snapshot.availability, snapshot.limitations.joinToString())
        // AVAILABLE still does not make the output Founder-current.
        assertFalse(snapshot.founderCurrent, "Reporting metadata is not approval of legacy advice")
        assertEquals(validOutput(), privateRaw(snapshot))
    }

    @Test fun `foreign tenant and mismatched Observe cycle never receive the latest output`() {
        val completedAt = Instant.parse("2026-09-18T10:00:00Z")
        // The output is stored for tenant-a and tagged with cycle-a, which gives the filter cases
        // below something to match against.
        persist(seedWorkItem("wi-isolation", "calder", "tenant-a"), completedAt, sourceObserveCycleId = "cycle-a")

        val foreign = retrieval.latest("tenant-b", "calder", completedAt.plus(1.minutes), 1.days)
        assertEquals(ExecutiveOutputAvailability.MISSING, foreign.availability)
        assertNull(foreign.rawOutput)

        // The right tenant with the wrong cycle still gets MISSING, so the cycle filter is applied
        // after the tenant check.
        val wrongCycle = retrieval.latest("tenant-a", "calder", completedAt.plus(1.minutes), 1.days, "cycle-b")
        assertEquals(ExecutiveOutputAvailability.MISSING, wrongCycle.availability)
        assertNull(wrongCycle.rawOutput)

        val correctCycle = retrieval.latest("tenant-a", "calder", completedAt.plus(1.minutes), 1.days, "cycle-a")
        assertEquals(ExecutiveOutputAvailability.PARTIAL, correctCycle.availability)

        // forWorkItem looks up by work item id instead of by executive, with the same tenant
        // scoping.
        val correctWorkItem = retrieval.forWorkItem("tenant-a", Id("wi-isolation"), completedAt.plus(1.minutes), 1.days)
        assertEquals("wi-isolation", correctWorkItem.workItemId)
        assertNull(correctWorkItem.rawOutput)
        assertEquals(validOutput(), privateRaw(correctWorkItem))

        val foreignWorkItem = retrieval.forWorkItem(
            tenantId = "tenant-b",
            workItemId = Id("wi-isolation"),
            now = completedAt.plus(1.minutes),
            freshnessTtl = 1.days,
        )
        assertEquals(ExecutiveOutputAvailability.MISSING, foreignWorkItem.availability)
        // A foreign lookup gets "UNKNOWN" as its executive id, so nothing about the stored item
        // comes back.
        assertEquals("UNKNOWN", foreignWorkItem.executiveId)
        assertNull(foreignWorkItem.rawOutput)
    }

    @Test fun `canonical team retrieval is Snapshot-compatible and never fills missing roles with fixtures`() {
        val completedAt = Instant.parse("2026-09-18T10:00:00Z")
        persist(seedWorkItem("wi-team", "calder", "tenant-a"), completedAt, sourceObserveCycleId = "cycle-team")

        // Passes the cycle tag used by persist above, so the calder entry matches.
        val team = retrieval.latestForCanonicalTeam("tenant-a", completedAt.plus(1.minutes), 1.days, "cycle-team")

        // One snapshot comes back per registry definition, in registry order, whether or not
        // output exists.
        assertEquals(ExecutiveOutputExecutiveRegistry.definitions.size, team.size)
        assertTrue(team.all { it.tenantId == "tenant-a" })
        assertEquals(ExecutiveOutputExecutiveRegistry.definitions.map { it.id }, team.map { it.executiveId })
        // Only calder has stored output; every other role is MISSING, with rawOutput null instead
        // of sample content.
        assertEquals(1, team.count { it.availability == ExecutiveOutputAvailability.PARTIAL })
        assertEquals(ExecutiveOutputExecutiveRegistry.definitions.size - 1, team.count { it.availability == ExecutiveOutputAvailability.MISSING })
        assertEquals("wi-team", team.single { it.executiveId == "calder" }.workItemId)
        assertTrue(team.filterNot { it.executiveId == "calder" }.all { it.rawOutput == null })
    }

    @Test fun `completed output survives restart and immutable history remains ordered`() {
        val first = Instant.parse("2026-09-16T10:00:00Z")
        val second = Instant.parse("2026-09-17T10:00:00Z")
        persist(seedWorkItem("wi-history-1", "calder", tenantId = "tenant-a"), first, validOutput("Retain the current cash-control gate."))
        persist(seedWorkItem("wi-history-2", "calder", tenantId = "tenant-a"), second, validOutput("Tighten the cash-control gate."))
        // Closing and reopening the same file simulates a process restart; openDatabase rebinds
        // repository, state and retrieval.
        database.close()
        openDatabase()

        // A 30-day window covers both completions, a day apart, so neither drops out of history.
        val history = retrieval.history("tenant-a", "calder", second.plus(1.minutes), 30.days)
        // History comes newest first: the second completion is listed before the first.
        assertEquals(listOf("wi-history-2", "wi-history-1"), history.map { it.workItemId })
        assertEquals(validOutput("Tighten the cash-control gate."), privateRaw(history.first()))
        assertEquals(validOutput("Retain the current cash-control gate."), privateRaw(history.last()))
        // Every history entry keeps rawOutput hidden and recommendations empty, just like latest.
        assertTrue(history.all { it.rawOutput == null && it.recommendations.isEmpty() })
        assertTrue(history.all { snapshot -> snapshot.evidenceReferences.any { it.startsWith("executive-evidence:") } })
    }

    @Test fun `latest output uses instant chronology rather than ISO text ordering`() {
        val earlier = Instant.parse("2026-09-18T10:00:00Z")
        // The two instants are 100 ms apart. As text, "10:00:00Z" sorts after "10:00:00.100Z"
        // because 'Z' (0x5A) is greater than '.' (0x2E), so sorting on strings would pick the
        // earlier output.
        val later = Instant.parse("2026-09-18T10:00:00.100Z")
        persist(seedWorkItem("wi-chronology-1", "calder", "tenant-a"), earlier, validOutput("Earlier output."))
        persist(seedWorkItem("wi-chronology-2", "calder", "tenant-a"), later, validOutput("Later output."))

        val latest = retrieval.latest("tenant-a", "calder", later.plus(1.minutes), 1.days)

        assertEquals("wi-chronology-2", latest.workItemId)
        assertEquals(validOutput("Later output."), privateRaw(latest))
        assertNull(latest.rawOutput)
    }

    @Test fun `stale and missing output remain explicit`() {
        val completedAt = Instant.parse("2026-09-10T10:00:00Z")
        persist(seedWorkItem("wi-stale", "calder", tenantId = "tenant-a"), completedAt)

        // now is two days after completion and the window is one day, so the snapshot is STALE and
        // cannot be Founder-current.
        val stale = retrieval.latest("tenant-a", "calder", completedAt.plus(2.days), 1.days)
        assertEquals(FreshnessState.STALE, stale.freshness)
        assertFalse(stale.founderCurrent)

        // aria has no stored output, so MISSING comes back with exactly one limitation that says
        // so.
        val missing = retrieval.latest("tenant-a", "aria", completedAt, 1.days)
        assertEquals(ExecutiveOutputAvailability.MISSING, missing.availability)
        assertTrue(missing.limitations.single().contains("No durable actual Executive V2 output"))
    }

    @Test fun `partial malformed unsupported and tampered outputs fail honestly`() {
        val completedAt = Instant.parse("2026-09-18T10:00:00Z")
        persist(
            seedWorkItem("wi-partial", "calder", tenantId = "tenant-a"),
            completedAt,
            validOutput().replace(
                "Failure condition: Ledger reconciliation fails.",
                "",
            ),
        )
        // Text with no V2 sections is stored under a supported version and becomes MALFORMED.
        persist(seedWorkItem("wi-malformed", "aria", tenantId = "tenant-a"), completedAt, "This output has no governed Executive V2 sections.")
        // An unrecognised version string yields UNSUPPORTED_VERSION and keeps the stored version
        // visible on the snapshot.
        persist(seedWorkItem("wi-version", "orion", tenantId = "tenant-a"), completedAt, version = "executive-v3-unknown")
        persist(seedWorkItem("wi-tampered", "juno", tenantId = "tenant-a"), completedAt)
        persist(seedWorkItem("wi-metadata-tampered", "nova", tenantId = "tenant-a"), completedAt)
        // Raw SQL edits the rows after they were stored: changing the body breaks its stored hash,
        // and changing confidence breaks the envelope hash.
        database.withConnection { connection ->
            connection.prepareStatement("UPDATE work_item SET executive_output_body = ? WHERE id = ?").use {
                it.setString(1, "tampered")
                it.setString(2, "wi-tampered")
                it.executeUpdate()
            }
            connection.prepareStatement("UPDATE work_item SET executive_output_confidence = ? WHERE id = ?").use {
                it.setString(1, "LOW")
                it.setString(2, "wi-metadata-tampered")
                it.executeUpdate()
            }
        }

        val partial = retrieval.latest("tenant-a", "calder", completedAt.plus(1.minutes), 1.days)
        assertEquals(ExecutiveOutputAvailability.PARTIAL, partial.availability)
        assertNull(partial.rawOutput)
        // The trimmed output is still stored and can be read privately, even though it is not
        // public.
        assertNotNull(privateRaw(partial))
        assertTrue(partial.limitations.any { "failure condition" in it })

        val malformed = retrieval.latest("tenant-a", "aria", completedAt.plus(1.minutes), 1.days)
        assertEquals(ExecutiveOutputAvailability.MALFORMED, malformed.availability)
        assertNull(malformed.rawOutput, "Malformed raw advice is private, not public")
        assertNotNull(privateRaw(malformed), "Validly hashed malformed output remains privately auditable")
        assertFalse(malformed.founderCurrent)

        val unsupported = retrieval.latest("tenant-a", "orion", completedAt.plus(1.minutes), 1.days)
        assertEquals(ExecutiveOutputAvailability.UNSUPPORTED_VERSION, unsupported.availability)
        assertEquals("executive-v3-unknown", unsupported.outputVersion)
        assertFalse(unsupported.founderCurrent)

        val tampered = retrieval.latest("tenant-a", "juno", completedAt.plus(1.minutes), 1.days)
        assertEquals(ExecutiveOutputAvailability.MALFORMED, tampered.availability)
        // A hash mismatch marks freshness INVALIDATED on top of MALFORMED, which sets tampering
        // apart from output that was malformed from the start.
        assertEquals(FreshnessState.INVALIDATED, tampered.freshness)
        assertNull(tampered.rawOutput, "hash-invalid output must never be renderable")

        val metadataTampered = retrieval.latest("tenant-a", "nova", completedAt.plus(1.minutes), 1.days)
        assertEquals(ExecutiveOutputAvailability.MALFORMED, metadataTampered.availability)
        assertEquals(FreshnessState.INVALIDATED, metadataTampered.freshness)
        assertNull(metadataTampered.rawOutput, "envelope-invalid output must never be renderable")
    }

    @Test fun `identical completion replay is idempotent and conflicting replay is rejected`() {
        val completedAt = Instant.parse("2026-09-18T10:00:00Z")
        val item = seedWorkItem("wi-replay", "calder", tenantId = "tenant-a")
        state.transition(item.id, WorkItemStatus.IN_PROGRESS, completedAt)
        // One write is reused below, so a replay is identical field by field, and copy changes
        // exactly one field for the conflict cases.
        val write = ExecutiveOutputWrite(
            tenantId = "tenant-a",
            runId = Id("run-replay"),
            rawOutput = validOutput(),
            outputVersion = "executive-v2-markdown-v1",
            completedAt = completedAt,
            executiveVersion = 1,
            evidenceReferences = listOf("source:ledger"),
        )

        state.completeWithExecutiveOutput(item.id, write)
        state.completeWithExecutiveOutput(item.id, write) // Exact replay must not duplicate.
        assertEquals(
            1,
            repository.loadEvidenceForWorkItem(item.id).count {
                // Evidence rows are counted by the output content reference, so only rows for this
                // output's record are counted.
                it.contentRef == "work-item:${item.id}#executive-output"
            },
        )
        assertFailsWith<ExecutiveOutputConflictException> {
            // A different body for an already completed item throws rather than replacing the
            // stored output.
            state.completeWithExecutiveOutput(item.id, write.copy(rawOutput = validOutput("A different immutable decision.")))
        }
        assertFailsWith<ExecutiveOutputConflictException> {
            // Changing only completedAt also counts as a conflict, so the completion time is part
            // of what must match.
            state.completeWithExecutiveOutput(item.id, write.copy(completedAt = completedAt.plus(1.minutes)))
        }

        // After the replay and two rejected writes, history still holds only the first completion.
        val history = retrieval.history("tenant-a", "calder", completedAt.plus(2.minutes), 1.days)
        assertEquals(1, history.size)
        assertEquals(validOutput(), privateRaw(history.single()))
        assertNull(history.single().rawOutput)
    }

    @Test fun `identical output on distinct work items remains separate immutable history`() {
        val first = Instant.parse("2026-09-17T10:00:00Z")
        val second = Instant.parse("2026-09-18T10:00:00Z")
        persist(seedWorkItem("wi-duplicate-1", "calder", "tenant-a"), first)
        persist(seedWorkItem("wi-duplicate-2", "calder", "tenant-a"), second)

        val history = retrieval.history("tenant-a", "calder", second.plus(1.minutes), 30.days)

        assertEquals(listOf("wi-duplicate-2", "wi-duplicate-1"), history.map { it.workItemId })
        // The same body on two items gives one output hash but two envelope hashes, so each item
        // keeps its own record and evidence row.
        assertEquals(1, history.map { it.outputSha256 }.distinct().size)
        assertEquals(2, history.map { it.outputEnvelopeSha256 }.distinct().size)
        assertEquals(2, history.count { snapshot -> snapshot.evidenceReferences.any { it.startsWith("executive-evidence:") } })
    }

    /**
     * Reads the stored body through the tenant-scoped repository lookup, using the snapshot's work
     * item and tenant. It returns null when there is no record or no body. A recommendation-v2
     * record is decoded to its raw output; any other version's body is the raw text. checkNotNull
     * throws IllegalStateException if the snapshot has no work item or tenant id.
     */
    private fun privateRaw(snapshot: ExecutiveOutputSnapshot): String? {
        val record = repository.loadExecutiveOutputForWorkItemForTenant(
            Id(checkNotNull(snapshot.workItemId)),
            checkNotNull(snapshot.tenantId),
        ) ?: return null
        val body = record.body ?: return null
        return if (record.version == "executive-recommendation-v2") {
            ExecutiveRecommendationRuntime(repository).decodeStored(body)?.rawOutput
        } else {
            body
        }
    }

    /**
     * Order matters: each service is built on the one created just before it, all on the newly
     * opened Database.
     */
    private fun openDatabase() {
        database = Database.open(databasePath)
        repository = ExecutiveRepository(database)
        state = ExecutionStateService(repository)
        retrieval = ExecutiveOutputRetrievalService(repository)
    }

    /**
     * Seeds a QUEUED item with a fixed creation time, model id "local-v2" and read-file
     * permission, inserts it through the repository, and returns it unchanged.
     */
    private fun seedWorkItem(id: String, executiveId: String, tenantId: String?): WorkItem =
        WorkItem(
            id = Id(id),
            executiveId = executiveId,
            objectiveId = "OBJ-1",
            title = "Assess current business evidence",
            objectiveDescription = "Use supplied evidence and do not infer missing facts.",
            status = WorkItemStatus.QUEUED,
            priority = 1,
            kind = WorkItemKind.ANALYSIS,
            acceptanceCriteria = listOf("Return governed Executive V2 Markdown."),
            budget = TokenBudget(1000, 1000, 2000),
            timeoutMs = 60_000,
            createdAt = Instant.parse("2026-09-18T09:00:00Z"),
            modelId = "local-v2",
            toolPermissions = ToolPermissions(listOf("read-file")),
            tenantId = tenantId,
        ).also(repository::insertWorkItem)

    /**
     * Stores output the way a completed run would: it moves the item to IN_PROGRESS at
     * completedAt, then completes it. requireNotNull throws IllegalArgumentException for an
     * unbound item, and the run id is "run-" plus the item id.
     */
    private fun persist(
        item: WorkItem,
        completedAt: Instant,
        rawOutput: String = validOutput(),
        version: String = "executive-v2-markdown-v1",
        sourceObserveCycleId: String? = null,
    ) {
        state.transition(item.id, WorkItemStatus.IN_PROGRESS, completedAt)
        state.completeWithExecutiveOutput(
            item.id,
            ExecutiveOutputWrite(
                tenantId = requireNotNull(item.tenantId),
                runId = Id("run-${item.id}"),
                rawOutput = rawOutput,
                outputVersion = version,
                completedAt = completedAt,
                executiveVersion = 1,
                sourceObserveCycleId = sourceObserveCycleId,
            ),
        )
    }

    /**
     * Builds a stub adapter that returns the given output. beforeReturn runs inside each execute
     * call before the result is returned, so tests can count calls or break storage mid-run.
     */
    private fun modelAdapter(output: String, beforeReturn: () -> Unit = {}) = object : ModelAdapter {
        override val name: String = "output-test-adapter"
        override val capabilities: AdapterCapabilities = LocalLlmAdapter.CAPABILITIES

        override fun execute(request: AdapterExecutionRequest): AdapterExecutionResult {
            beforeReturn()
            return AdapterExecutionResult(
                requestId = request.request.id,
                output = output,
                executionTarget = request.executionTarget,
                estimatedInputTokens = 100,
                estimatedOutputTokens = 100,
            )
        }
    }

    /**
     * A complete five-section V2 Markdown answer with one action whose fields are all filled in;
     * only the decision line changes between callers. trimIndent removes the shared indentation so
     * each heading starts at column zero.
     */
    private fun validOutput(decision: String = "Defer additional spend until committed costs are reconciled.") =
        """
        # Decision
        $decision

        # Evidence
        FACT: Current cash is NZD 120000 from ledger receipt L-17.
        INFERENCE: Runway may narrow if committed costs are higher than the recorded ledger.
        UNKNOWN: Committed supplier invoices are not supplied.

        # Uncertainty and contradictions
        Unknowns: Committed supplier invoices remain unknown.
        Conflict: NONE EVIDENCED
        Decision-changing evidence: A current committed-cost ledger.

        # Actions
        ## Action 1
        Owner: CALDER
        Action state: ANALYSE
        Recommendation: Compare committed costs before approving additional spend.
        Approval Gate: Founder/Operator
        Specialist dependency: None
        Evidence needed: Current committed-cost ledger.
        Success test: Cash and committed costs reconcile to retained source receipts.
        Failure condition: Ledger reconciliation fails.

        # Authority and handoffs
        May do: Analyse supplied financial evidence.
        Refuses: Spend, publish, or fabricate missing financial facts.
        Handoff: Founder/Operator decides whether to approve additional spend.
        """.trimIndent()

    /**
     * A gate that checks durability, built around one test instance so it can read that instance's
     * private retrieval, repository and privateRaw. The outcome goes back to the caller through
     * the BooleanRef it was given.
     */
    class DurabilityCheckingEntitlementGate(
        private val outer: ExecutiveOutputRetrievalServiceTest,
        private val durableWhenUsageRecorded: Ref.BooleanRef,
        private val item: WorkItem,
        private val output: String,
    ) : RuntimeEntitlementGate {
        // Allows every evaluation for the given tenant, correlation and subject.
        override fun evaluate(
            tenantId: String,
            accountId: String,
            subjectKey: String,
            correlationId: String,
        ): EntitlementGateDecision = EntitlementGateDecision.allowed(tenantId, correlationId, subjectKey)

        override fun recordUsage(
            tenantId: String,
            accountId: String,
            meter: String,
            quantity: Double,
            objectiveId: String?,
            correlationId: String,
        ) {
            // When usage is recorded, the flag is true only if the item is COMPLETED, the
            // privately stored text equals the expected output, and the public snapshot still
            // hides it.
            val snapshot = outer.retrieval.latest(tenantId, "calder", Clock.System.now().plus(1.minutes), 1.days)
            durableWhenUsageRecorded.element =
                outer.repository.loadWorkItem(item.id)?.status == WorkItemStatus.COMPLETED &&
                    outer.privateRaw(snapshot) == output &&
                    snapshot.rawOutput == null
        }
    }
}
