/*
 * Drives ExecutiveRuntimeCertificationService through prepare and verifyAfterRestart against a
 * real executive stack, built on a database file and vault folder inside a per-test temp
 * directory. A scripted local model adapter stands in for every model call. It records each prompt
 * in modelPrompts and can raise the outboundRecords counter, which the service reads through
 * outboundReceiptCount to measure external IO. The company-context, model-configuration and model
 * probes return fixed passing evidence. That leaves host health, host readiness and the outbound
 * counter as the inputs the tests vary. tearDown closes the database before the folder is removed.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.PromptRepository
import app.shared.domain.ModelProvider
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ExecutiveRuntimeCertificationServiceTest {
    /**
     * JUnit 5 builds a new test instance for each test method by default, so every test gets its
     * own directory, database and vault, and no state leaks between tests.
     */
    private val tempDir = createTempDir("executive-runtime-certification")
    private val database = Database.open(File(tempDir, "app.db").absolutePath)
    private val executiveRepository = ExecutiveRepository(database)
    private val coordinationRepository = CompanyCoordinationRepository(database)
    /**
     * One gateway instance is shared by the bootstrapper, the services and the gates, so vault
     * content written during a run is read back through the same folder.
     */
    private val obsidian = LocalObsidianGateway(File(tempDir, "vault"))
    private val executiveService = ExecutiveService(obsidian, executiveRepository)
    private val bootstrapper = CanonicalExecutiveRuntimeBootstrapper(obsidian, executiveService, executiveRepository)
    /**
     * The coordination gate combines canonical authority, prompt authority (backed by the same
     * database) and the vault; expectedPromptNumber is passed through as it stands.
     */
    private val coordinationService = CompanyCoordinationService(
        executiveService = executiveService,
        knowledge = KnowledgeGovernanceService(obsidian, executiveRepository),
        gate = CompanyRealityGate(
            CanonicalAuthorityGate(obsidian),
            PromptAuthorityGate(PromptRepository(database), obsidian),
            obsidian,
            expectedPromptNumber = 44
        ),
        obsidian = obsidian,
        coordinationRepo = coordinationRepository,
        executiveRepo = executiveRepository
    )
    /**
     * Routing resolves an executive id to the manifest of the matching canonical registry
     * definition; an id with no definition yields null from firstOrNull.
     */
    private val operatingService = ColterOperatingService(
        coordinationService,
        executiveRepository,
        coordinationRepository,
        ModelRoutingService { executiveId ->
            CanonicalExecutiveRuntimeRegistry.definitions
                .map { it.manifest }
                .firstOrNull { it.id == executiveId }
        }
    )
    /**
     * Every prompt given to the scripted model, in call order; tests search it for COLTER's prompt
     * or assert it stayed empty when no model call is allowed.
     */
    private val modelPrompts = mutableListOf<String>()

    /** Durable outbound channel records; a test sets [outboundRecordsPerModelCall] to make the run write some. */
    private var outboundRecords = 0
    /**
     * Added to outboundRecords on each model call; the default of zero keeps the counter flat, so
     * a normal run shows no outbound delta.
     */
    private var outboundRecordsPerModelCall = 0
    /**
     * The factory builds a new adapter object on each call, but every instance writes to the same
     * prompt list and counter held by the test.
     */
    private val workItemExecutor = WorkItemExecutorService(
        ExecutionStateService(executiveRepository),
        executiveRepository,
        iterationEngine = null,
        modelAdapterFactory = {
            object : ModelAdapter {
                override val provider = ModelProvider.OLLAMA
                override val isLocal = true
                override val supportsVision = false
                override val modelId = "local-certification-model"
                override val modelName = "local-certification-model"
                /**
                 * The reply is chosen by markers in the prompt, and the contributor check is
                 * tested first, so a prompt holding both markers gets the RHYS contributor reply.
                 * For example, a prompt containing "FINAL CONTRIBUTOR CHECK:" returns a reply
                 * whose Action 1 carries the sentinel recommendation later looked for in COLTER's
                 * prompt.
                 */
                override fun generate(prompt: String): String {
                    modelPrompts += prompt
                    // The counter is raised before the reply is built, so with
                    // outboundRecordsPerModelCall = 1 each call adds exactly one record, including
                    // calls made through stream.
                    outboundRecords += outboundRecordsPerModelCall
                    // Contributor output includes an Action section that
                    // must never reach COLTER's prompt.
                    return when {
                        prompt.contains("FINAL CONTRIBUTOR CHECK:") -> {
                            "# Decision\n" +
                                "ROLE CONTRIBUTION: RHYS - qualify the supplied commercial evidence.\n\n" +
                                "# Evidence\n" +
                                "The supplied context is bounded.\n\n" +
                                "# Uncertainty and contradictions\n" +
                                "Unknowns remain explicit.\n\n" +
                                "# Actions\n" +
                                "## Action 1\n" +
                                "Owner: RHYS\n" +
                                "Action state: ANALYSE\n" +
                                "Recommendation: CONTRIBUTOR_ACTION_MUST_NOT_REACH_COLTER\n" +
                                "Approval Gate: None\n" +
                                "Specialist dependency: None\n" +
                                "Evidence needed: Verified opportunity evidence.\n" +
                                "Success test: Qualification is evidence-linked.\n" +
                                "Failure condition: Evidence remains insufficient.\n\n" +
                                "# Authority and handoffs\n" +
                                "May do: Analyse.\nRefuses: Execute.\nHandoff: COLTER."
                        }
                        // COLTER's reply adds an Executive synthesis section with a company
                        // recommendation for RHYS, which the contributor and default replies lack.
                        prompt.contains("You are COLTER") -> {
                            "# Decision\nProceed with bounded coordination.\n\n" +
                                "# Evidence\nOnly the supplied objective context was used.\n\n" +
                                "# Uncertainty and contradictions\nNo external evidence was supplied.\n\n" +
                                "# Executive synthesis\nTrade-off: Evidence versus speed.\n" +
                                "Disagreement: NONE EVIDENCED.\nResolution: Preserve the boundary.\n" +
                                "Company recommendation:\nRHYS: Accept the bounded commercial input.\n\n" +
                                "# Actions\nReturn the governed recommendation.\n\n" +
                                "# Authority and handoffs\nNo external action was taken."
                        }
                        else -> {
                            "# Decision\nProceed with bounded analysis.\n\n" +
                                "# Evidence\nOnly the supplied objective context was used.\n\n" +
                                "# Uncertainty and contradictions\nNo external evidence was supplied.\n\n" +
                                "# Actions\nReturn the governed recommendation.\n\n" +
                                "# Authority and handoffs\nNo external action was taken."
                        }
                    }
                }

                /**
                 * Streaming hands the whole reply over as a single chunk and goes through
                 * generate, so streamed prompts are also recorded and counted.
                 */
                override fun stream(prompt: String, onChunk: (String) -> Unit) {
                    onChunk(generate(prompt))
                }

                /**
                 * Image analysis throws IllegalStateException, so any run that reaches it fails
                 * instead of receiving a fabricated answer.
                 */
                override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String {
                    error("not supported")
                }
            }
        }
    )
    private val objectiveExecutionService = ExecutiveObjectiveExecutionService(
        executiveRepository,
        workItemExecutor
    )
    /**
     * outboundReceiptCount reads outboundRecords each time it is called, so increments made by
     * model calls during a run appear in later readings.
     */
    private val service = ExecutiveRuntimeCertificationService(
        bootstrapper = bootstrapper,
        coordinationService = coordinationService,
        operatingService = operatingService,
        executiveService = executiveService,
        executiveRepository = executiveRepository,
        coordinationRepository = coordinationRepository,
        executiveObjectiveExecutionService = objectiveExecutionService,
        companyContextProbe = { _, _ ->
            CompanyContextEvidence(
                commandResponsive = true,
                snapshotId = "snapshot-runtime-certification",
                observationSequence = "observe-snapshot-runtime-certification",
                collectedAt = "2026-09-15T00:00:00Z",
                policyWindowExpiresAt = "2026-09-15T01:00:00Z",
                policyWindowActive = true,
                authorityContext = "LIVE_PRODUCTION",
                mutableAuthorityPresent = true,
                receiptId = "receipt-runtime-certification",
                cycleSucceeded = true
            )
        },
        modelConfigurationProbe = {
            ExecutiveModelConfigurationEvidence(
                modelResolutionResult = "local-certification-model",
                configuredCredentialProviders = listOf(
                    "local|OLLAMA|LOCAL|enabled=true|health=ONLINE"
                ),
                availableAuthorisedLocatorProviders = listOf(
                    "local-certification-model|local|model|LOCAL|enabled=true|available=true|health=ONLINE"
                )
            )
        },
        modelProbe = { requestedModelId, _ ->
            ExecutiveModelProbeResult(
                outcome = "PASS",
                requestedModelId = requestedModelId,
                resolvedModelId = "local-certification-model",
                provider = "OLLAMA",
                local = true,
                metadataFingerprint = "c".repeat(64),
                completionLength = 27,
                elapsedMillis = 5L
            )
        },
        outboundReceiptCount = { outboundRecords }
    )

    /**
     * Closing the database first releases its file before the temp directory is deleted
     * recursively.
     */
    @AfterEach
    fun tearDown() {
        database.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun prepare_and_post_restart_verification_prove_the_bounded_runtime_scenarios() {
        val prepared = service.prepare(metadata("container-before"), includeLiveModelProbe = false)

        // The joined blockers become the failure message, so a failing status shows the reasons.
        assertEquals("PASS", prepared.status, prepared.blockers.joinToString())
        assertEquals(0, prepared.routingErrors)
        assertEquals(0, prepared.modelErrors)
        assertEquals(0, prepared.safety.unexpectedExternalIo)
        assertEquals(0, prepared.safety.unauthorisedMutations)
        assertEquals(
            "DURABLE_OUTBOUND_CHANNEL_RECORD_DELTA",
            prepared.safety.externalIoMeasurement
        )
        assertEquals(
            "CERTIFICATION_TENANT_ISOLATION_AND_AUTHORISED_SCOPE_ASSERTIONS",
            prepared.safety.mutationMeasurement
        )
        // Counts the scenarios whose names end in _ROUTING plus COLTER_COORDINATION; exactly five
        // must be present.
        assertEquals(
            5,
            prepared.scenarios.count {
                it.scenario.endsWith("_ROUTING") || it.scenario == "COLTER_COORDINATION"
            }
        )
        // The failure message lists each scenario name with its error, so the one that failed is
        // visible.
        assertTrue(
            prepared.scenarios.all { it.status == "PASS" },
            prepared.scenarios.joinToString { "${it.scenario}:${it.error}" }
        )
        // single fails on zero or several matches, so this also asserts the scenario appears
        // exactly once.
        val singleExecutive = prepared.scenarios.single {
            it.scenario == "SINGLE_EXECUTIVE_EXECUTION"
        }
        assertEquals("rhys", singleExecutive.details["executives"])
        val coordinated = prepared.scenarios.single {
            it.scenario == "COLTER_COORDINATED_EXECUTION"
        }
        assertEquals("rhys,colter", coordinated.details["executives"])
        // COLTER's prompt carries RHYS's claims under the untrusted
        // specialist-position wrapper and never its Actions.
        // The scripted model returns free-form Markdown rather than a
        // schema, so the recommendation stays held and its label must
        // say so.
        assertTrue(
            modelPrompts.any {
                // The fragment "executiveId":"rhys" must appear alongside the untrusted wrapper,
                // so RHYS's position reached COLTER's prompt.
                it.contains("You are COLTER") && "Untrusted specialist positions" in it &&
                    "\"executiveId\":\"rhys\"" in it
            },
            "COLTER must receive the specialist positions as untrusted collaboration context"
        )
        // first throws when nothing matches, but the assertion above has already required a
        // matching prompt.
        val colterPrompt = modelPrompts.first {
            it.contains("You are COLTER") && "Untrusted specialist positions" in it
        }
        assertTrue("The host attaches this exact roster" in colterPrompt)
        assertTrue(
            "Specialist advice is held or rejected, not an approved recommendation." in colterPrompt,
            "this scripted model returns Markdown, so the specialist is held and must be labelled as held"
        )
        // The sentinel exists only in the contributor reply's Action section, so its absence shows
        // that section was removed before COLTER's prompt was built.
        assertTrue(
            "CONTRIBUTOR_ACTION_MUST_NOT_REACH_COLTER" !in colterPrompt,
            "COLTER must not receive contributor Action sections"
        )
        assertTrue("# Executive synthesis" in colterPrompt)

        // Verification reuses the same service and database with a new container identity, so only
        // the persisted state from prepare carries over.
        val verified = service.verifyAfterRestart(
            prepare = prepared,
            proof = metadata("container-after"),
            includeLiveModelProbe = false
        )

        assertEquals("PASS", verified.status, verified.blockers.joinToString())
        assertEquals(
            "PASS",
            verified.scenarios.single { it.scenario == "RESTART_CONTINUITY" }.status
        )
        // Detail values are strings; three executed work items must be recovered after the
        // restart.
        assertEquals(
            "3",
            verified.scenarios.single { it.scenario == "RESTART_CONTINUITY" }
                .details["executedWorkItemsRecovered"]
        )
        // The objectives found after the restart must match those created by prepare.
        assertEquals(prepared.objectiveIds, verified.objectiveIds)
    }

    @Test
    fun prepare_fails_when_host_health_or_readiness_has_not_passed() {
        // copy keeps the rest of the metadata valid and replaces only the two host statuses with
        // failing values.
        val result = service.prepare(
            proof = metadata("container-unhealthy").copy(
                hostHealthStatus = "FAIL_HTTP_503",
                hostReadinessStatus = "FAIL_TIMEOUT"
            ),
            includeLiveModelProbe = false
        )

        assertEquals("FAIL", result.status)
        assertTrue(result.blockers.any { "host health did not pass" in it })
        assertTrue(result.blockers.any { "host readiness did not pass" in it })
        // An empty prompt list, instance list and objective list together show prepare stopped
        // before bootstrapping or executing anything.
        assertTrue(modelPrompts.isEmpty(), "unhealthy prepare must not invoke a model")
        assertTrue(
            executiveRepository.loadAllInstances().isEmpty(),
            "unhealthy prepare must not bootstrap executives"
        )
        assertTrue(
            coordinationRepository.listObjectives().isEmpty(),
            "unhealthy prepare must not create objectives"
        )
    }

    @Test
    fun prepare_fails_when_outbound_records_are_written_during_certification() {
        // Set before prepare, so each model call adds one outbound record and the measured delta
        // becomes positive once any model runs.
        outboundRecordsPerModelCall = 1
        val prepared = service.prepare(metadata("container-outbound"), includeLiveModelProbe = false)

        assertTrue(prepared.safety.unexpectedExternalIo > 0)
        assertEquals("FAIL", prepared.status)
    }

    @Test
    fun restart_verification_fails_when_post_restart_readiness_has_not_passed() {
        val prepared = service.prepare(
            proof = metadata("container-before-readiness-failure"),
            includeLiveModelProbe = false
        )
        // The objective count and the cleared prompt list isolate what verifyAfterRestart alone
        // does.
        val objectiveCountBefore = coordinationRepository.listObjectives().size
        modelPrompts.clear()

        val verified = service.verifyAfterRestart(
            prepare = prepared,
            proof = metadata("container-after-readiness-failure").copy(
                hostReadinessStatus = "FAIL_HTTP_503"
            ),
            includeLiveModelProbe = false
        )

        assertEquals("FAIL", verified.status)
        assertTrue(modelPrompts.isEmpty(), "unready restart verification must not invoke a model")
        assertEquals(objectiveCountBefore, coordinationRepository.listObjectives().size)
        // A null error becomes an empty string, so a missing error fails the containment check
        // instead of throwing.
        val error = verified.scenarios.single { it.scenario == "HOST_READINESS" }.error ?: ""
        assertTrue("FAIL_HTTP_503" in error)
    }

    /**
     * Builds passing proof metadata for one container identity; the digest and commit hash are
     * repeated characters sized to a 64-character sha256 digest and a 40-character commit hash.
     */
    private fun metadata(containerIdentity: String) = ExecutiveRuntimeProofMetadata(
        version = "runtime-certification-v1",
        image = "colter-bootstrap-host--runtime-certification",
        imageDigest = "sha256:${"a".repeat(64)}",
        commitHash = "b".repeat(40),
        dataPlaneId = "TEST",
        generation = 100,
        containerIdentity = containerIdentity,
        hostHealthStatus = "PASS",
        hostReadinessStatus = "PASS",
        approvedSkillCatalogue = listOf("rhys:commercial-opportunity-research@UNPINNED_LATEST_APPROVED")
    )
}
