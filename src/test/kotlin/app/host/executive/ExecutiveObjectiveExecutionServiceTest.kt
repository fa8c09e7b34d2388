/*
 * Runs the team objective pipeline end to end, with real repositories, executor and validator,
 * over a throwaway database, where only the model adapter is faked. Each test builds a Pipeline,
 * seeds one company fact and one queued work item per Executive, then scripts each Executive's
 * answer before calling run() with colter as lead and axiom and rhys as contributors. The fake
 * adapter works out which Executive is being prompted, records that prompt, runs the
 * beforeModelReturns hook and returns the scripted text. Tests then check the recorded prompts,
 * the collaboration summary and the stored lead output. Setup order matters: fact() comes first
 * because the script and claimOnly need the returned fact, and run() comes last. Pipeline.use
 * closes the database and deletes the directory.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.CollaborationConflictKind
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.domain.CompanyFact
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.Id
import app.shared.domain.ModelProvider
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.nio.file.Files
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/**
 * End-to-end through the real pipeline, repositories, executor guards and
 * validator, with only the model answers (a provider fixture, not real model
 * answers) and the lead's aggregation scripted.
 *
 * A contributor is never given another contributor's output. Contributions
 * are context for the lead alone.
 */
class ExecutiveObjectiveExecutionServiceTest {

    /**
     * Per-test fixture holding the mutable prompts, script and hook that tests rewrite between
     * setup and run(); a fresh instance per test keeps those from carrying over.
     */
    private class Pipeline : AutoCloseable {
        companion object {
            const val OBJECTIVE = "objective-1"
            const val TENANT = "tenant-a"
        }

        /**
         * Each Pipeline gets its own temporary directory and database file, so tests never share
         * stored facts or work items; close() removes it.
         */
        val directory = Files.createTempDirectory("colter-objective-pipeline")
        val database = Database.open(directory.resolve("test.db").toString())
        val repository = ExecutiveRepository(database)
        val facts = CompanyFactRepository(database)
        val runtime = ExecutiveRecommendationRuntime(repository)
        /**
         * encodeDefaults writes every DTO field, including the ones claimOnly leaves unset, so the
         * scripted lead answer carries the contract shape with an empty roster rather than
         * omitting fields.
         */
        val json = Json { encodeDefaults = true }
        /**
         * One identity serves both as the adapter's executionIdentity and, through definitionId,
         * as each work item's modelId and the adapter's modelId, so the executor sees matching
         * models.
         */
        val model = ExecutiveModelIdentity(
            definitionId = "fixture-definition",
            provider = "SYNTHETIC_TEST",
            modelId = "qwen2.5-coder:7b",
            local = true,
            digest = "fixture-digest",
        )
        /**
         * Keyed by Executive name; a second prompt for the same Executive would replace the first,
         * so tests read the last prompt each one saw.
         */
        val prompts = mutableMapOf<String, String>()
        /**
         * The default throws, so a test that forgets to script an answer fails at the first model
         * call instead of passing on empty output.
         */
        var script: (String) -> String = { error("No scripted output for $it") }

        /**
         * Runs after an Executive's prompt is recorded and before its scripted
         * answer is returned. Lets a test change the evidence in flight.
         */
        var beforeModelReturns: (String) -> Unit = { }

        private val adapter = object : ModelAdapter {
            override val provider = ModelProvider.OLLAMA
            override val isLocal = true
            override val supportsVision = false
            override val modelId = model.definitionId
            override val modelName = "Synthetic provider fixture, not actual model inference"
            override val executionIdentity = model

            override fun generate(prompt: String): String {
                // Matches on "You are NAME " with a trailing space and Locale.ROOT uppercasing, so
                // detection does not depend on the JVM locale; a prompt naming none of the three
                // makes first() throw.
                val executive = listOf("colter", "axiom", "rhys").first {
                    prompt.contains("You are ${it.uppercase(Locale.ROOT)} ")
                }
                prompts[executive] = prompt
                // Called after the prompt is stored but before the answer returns, so a test can
                // change a fact while that Executive's run is still in progress.
                beforeModelReturns(executive)
                return script(executive)
            }

            // Streaming is reduced to a single chunk holding the whole scripted answer.
            override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))
            override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) =
                error("Not used")
        }

        /**
         * The adapter supplier ignores its input and always hands back the same fake, so every
         * Executive in the objective shares one script and one prompt map.
         */
        val executor = WorkItemExecutorService(
            ExecutionStateService(repository),
            repository,
            null,
            { adapter },
        )

        /**
         * Persists the fact through insertFact and returns it, so tests can reuse its claim and
         * the id "f1" in scripted answers; verifiedAt defaults to now and can be moved into the
         * past.
         */
        fun fact(verifiedAt: Instant = Clock.System.now()): CompanyFact = CompanyFact(
            factId = "f1",
            tenantId = TENANT,
            domain = FinanceDomain.CASH,
            claim = "Imported cash observation is NZD 100",
            classification = FactClassification.VERIFIED_FACT,
            source = "synthetic-bank-export",
            sourceType = FactSourceType.OPERATOR,
            owner = "test-human",
            evidence = "synthetic-evidence",
            confidence = 100,
            freshness = FactFreshness.CURRENT,
            createdAt = Clock.System.now(),
            verifiedAt = verifiedAt,
            verifiedBy = "test-human",
            companyId = "synthetic-test",
        ).also(facts::insertFact)

        /**
         * Inserts one QUEUED work item per named Executive, each with id "work-<name>" under the
         * same objective and tenant, which is what lets run() find the lead and both contributors.
         */
        fun objective(vararg executives: String) {
            executives.forEach { executive ->
                repository.insertWorkItem(
                    WorkItem(
                        id = Id("work-$executive"),
                        executiveId = executive,
                        objectiveId = OBJECTIVE,
                        title = "Synthetic team objective",
                        objectiveDescription = "No customer or production data",
                        status = WorkItemStatus.QUEUED,
                        priority = 1,
                        kind = WorkItemKind.ANALYSIS,
                        acceptanceCriteria = listOf("Validate before delivery"),
                        budget = TokenBudget(1_000, 1_000, 2_000),
                        timeoutMs = 60_000,
                        createdAt = Clock.System.now(),
                        modelId = model.definitionId,
                        toolPermissions = ToolPermissions(emptyList()),
                        tenantId = TENANT,
                    ),
                )
            }
        }

        /**
         * Builds a recommendation with a single VERIFIED_FACT claim whose text is the fact's claim
         * and whose only evidence id is the fact's id, so the validator can tie it to the stored
         * fact.
         */
        fun claimOnly(fact: CompanyFact): String = json.encodeToString(
            ExecutiveRecommendationDto.serializer(),
            ExecutiveRecommendationDto(
                claims = listOf(
                    RecommendationClaimDto(
                        id = "claim1",
                        classification = RecommendationClaimClassification.VERIFIED_FACT,
                        text = fact.claim,
                        evidenceIds = listOf(fact.factId),
                    ),
                ),
            ),
        )

        /**
         * Creates a new service on each call and runs the fixed objective for tenant-a with colter
         * leading; contributors are passed as a set.
         */
        fun run(): ExecutiveObjectiveExecutionResult = ExecutiveObjectiveExecutionService(repository, executor)
            .execute(
                objectiveId = OBJECTIVE,
                leadExecutiveId = "colter",
                contributorExecutiveIds = setOf("axiom", "rhys"),
                tenantId = TENANT,
                actorId = "test-human",
            )

        /**
         * The database is closed before its directory is deleted, so the database file is released
         * first.
         */
        override fun close() {
            database.close()
            directory.toFile().deleteRecursively()
        }
    }

    @Test
    fun `contributors work independently and the lead is told the host attaches the roster`() {
        Pipeline().use { p ->
            val fact = p.fact()
            p.objective("colter", "axiom", "rhys")
            p.script = { p.claimOnly(fact) }

            val result = p.run()

            // The non-leakage boundary, pinned end to end: a contributor's own
            // prompt never carries another Executive's output.
            listOf("axiom", "rhys").forEach {
                // Each contributor's recorded prompt must lack the collaboration header, which is
                // the end-to-end check that contributions are context for the lead alone.
                assertFalse(p.prompts.getValue(it).contains("Untrusted collaboration context:"), "$it must not see another Executive's output")
            }

            // The lead is the only prompt that contains the collaboration. It
            // is told who attaches the roster, and that it must NOT author one.
            val leadPrompt = p.prompts.getValue("colter")
            assertTrue(leadPrompt.contains("Untrusted collaboration context:"))
            assertTrue(leadPrompt.contains("The host attaches this exact roster"))
            assertTrue(leadPrompt.contains("leave \"contributions\" as an empty list"))
            // No instruction to copy the roster, so the prompt agrees with the runtime.
            assertFalse(leadPrompt.contains("Preserve this exact structured roster"), "The copy instruction that contradicted the contract is gone")

            // assertNotNull returns the non-null collaboration, so the following checks read it
            // without further null handling.
            val collaboration = assertNotNull(result.collaboration)
            assertEquals(listOf("axiom", "rhys"), collaboration.contributorPositions.map { it.executiveId })
            assertTrue(collaboration.independentFirstOpinions)
            // Real receipts must carry the tenant and company the host checks.
            assertEquals(emptyList(), collaboration.integrityIssues, "Real receipts must carry the tenant and company the host checks")
            // The lead's own position is recorded even though the lead produced
            // no contributions of its own.
            assertEquals("colter", collaboration.leadPosition?.executiveId)
        }
    }

    @Test
    fun `a lead that follows the contract shape with an empty roster does not lose provenance`() {
        Pipeline().use { p ->
            val fact = p.fact()
            p.objective("colter", "axiom", "rhys")
            p.script = { p.claimOnly(fact) }

            val result = p.run()

            val lead = result.finalOutput
            assertEquals("colter", lead.executiveId)
            // The lead followed the contract, so its validation is not blocked
            // on provenance the host attaches itself.
            val issues = lead.validation!!.issues
            // The lead's own answer has an empty roster, yet validation must not flag lost
            // provenance, because the host fills the roster in itself.
            assertTrue(issues.none { it.code == "SPECIALIST_DISSENT_OR_PROVENANCE_LOST" }, issues.toString())

            val runtime = p.runtime
            val output = p.repository.loadExecutiveOutputForWorkItemForTenant(lead.workItemId, Pipeline.TENANT)!!
            // The stored body is decoded through the runtime, which exposes the host's
            // authoritative contributions next to the lead's candidate and raw text.
            val stored = runtime.decodeStored(output.body!!)!!
            // Provenance is restored by the host from the authoritative receipts.
            assertEquals(
                listOf("axiom", "rhys"),
                stored.authoritativeContributions.map { it.executiveId },
            )
            // The candidate's contributions are replaced with the authoritative receipts, while
            // rawOutput below stays byte-for-byte what the lead returned.
            assertEquals(stored.authoritativeContributions, stored.candidate!!.contributions)
            // What the lead wrote is kept exactly as it wrote it.
            assertEquals(p.claimOnly(fact), stored.rawOutput, "The raw model output is kept exactly as the lead returned it")
        }
    }

    @Test
    fun `evidence that changes between specialist runs is shown to the lead and blocks consensus`() {
        Pipeline().use { p ->
            val fact = p.fact(verifiedAt = Clock.System.now() - 2.days)
            p.objective("colter", "axiom", "rhys")
            p.script = { p.claimOnly(fact) }
            // The evidence changes while the team is working. The specialists
            // genuinely saw different facts, which is exactly the disagreement
            // the host is required to surface rather than present to the
            // founder as a calm consensus.
            p.beforeModelReturns = { executive ->
                if (executive == "rhys") {
                    // The update runs during rhys's model call, so the stored fact differs from
                    // the version the earlier specialist run used; the host must report that as an
                    // evidence mismatch.
                    p.facts.updateFact(fact.copy(verifiedAt = fact.verifiedAt!! + 1.days))
                }
            }

            val result = p.run()

            val collaboration = assertNotNull(result.collaboration)
            val mismatch = collaboration.conflicts.single { conflict -> conflict.kind == CollaborationConflictKind.EVIDENCE_VERSION_MISMATCH }
            assertEquals(listOf("axiom", "rhys"), mismatch.executiveIds)
            assertFalse(collaboration.consensusClaimAllowed)
            // The lead is shown the disagreement. It is not allowed to discover
            // it after publication.
            assertTrue(p.prompts.getValue("colter").contains("EVIDENCE_VERSION_MISMATCH on f1"), "The lead must be shown the disagreement the host detected")
        }
    }

    @Test
    fun `future verification is withheld instead of becoming verified specialist advice`() {
        Pipeline().use { p ->
            val fact = p.fact()
            p.objective("colter", "axiom", "rhys")
            p.script = { p.claimOnly(fact) }
            p.beforeModelReturns = { executive ->
                if (executive == "rhys") {
                    p.facts.updateFact(fact.copy(verifiedAt = fact.verifiedAt!! + 1.days))
                }
            }
            val result = p.run()
            val rhys = result.outputs.single { it.executiveId == "rhys" }
            // permitsDelivery false on rhys alone shows the future verification is blocked at the
            // specialist, before it can feed a consensus.
            assertFalse(rhys.validation!!.permitsDelivery)

            val collaboration = assertNotNull(result.collaboration)
            assertTrue(collaboration.conflicts.any { it.kind == CollaborationConflictKind.WITHHELD_SPECIALIST && it.executiveIds.contains("rhys") })
            assertFalse(collaboration.consensusClaimAllowed)
            assertTrue(p.prompts.getValue("colter").contains("Specialist advice is held or rejected, not an approved recommendation."))
        }
    }

    @Test
    fun `a specialist that cannot be validated is withheld blocks consensus and never leaks raw prose`() {
        Pipeline().use { p ->
            val fact = p.fact()
            p.objective("colter", "axiom", "rhys")
            // The marker gives a string that can only reach the lead's prompt if rhys's
            // unvalidated prose were passed through.
            val rawProse = "Plain prose with no structure. SYNTHETIC-LEAK-MARKER"
            // Rhys returns something the validator rejects. Its raw prose must
            // NOT reach the lead's prompt.
            p.script = { executive -> if (executive == "rhys") rawProse else p.claimOnly(fact) }

            val result = p.run()

            val rhys = result.outputs.single { it.executiveId == "rhys" }
            assertFalse(rhys.validation!!.permitsDelivery)

            val collaboration = assertNotNull(result.collaboration)
            val withheld = collaboration.conflicts.single { conflict -> conflict.kind == CollaborationConflictKind.WITHHELD_SPECIALIST }
            assertEquals(listOf("rhys"), withheld.executiveIds)
            assertFalse(collaboration.consensusClaimAllowed)
            // A withheld specialist both blocks consensus and makes the outcome require a founder
            // decision.
            assertTrue(collaboration.requiresFounderDecision)

            val leadPrompt = p.prompts.getValue("colter")
            assertTrue(leadPrompt.contains("Specialist advice is held or rejected, not an approved recommendation."))
            assertFalse(leadPrompt.contains("SYNTHETIC-LEAK-MARKER"), "A held specialist's raw output must not reach the lead")
        }
    }
}
