/*
 * Checks how executive decision preparation binds, classifies and re-checks its sources. A Fixture
 * opens a fresh database seeded with one verified CASH fact and offers helpers for work items,
 * model replies, decision plans, founder facts and company-brain decisions. Its ExecutorAdapter
 * counts model calls, captures the prompt and runs a hook mid-generation. Many tests call
 * prepareDecisionInputs, change a stored source, then expect attachAuthoritativeInputs to throw.
 * Others validate a reply through prepare, revalidate or the validator directly and read its
 * classifications, statuses and issue codes. Most also assert that stored records are left exactly
 * as they were and that the model was never called.
 */
package app.host.executive

import app.host.commercial.CalderBaselineAnalysisService
import app.shared.contracts.http.RecommendationSourceLineageDto
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.ExecutiveFinancialMethod
import app.host.commercial.CalderPreviewRowDto
import app.host.commercial.CompanyRealityFinanceService
import app.host.commercial.FinanceImportService
import app.host.model.ModelAdapter
import app.host.model.ModelRequest
import app.host.model.ModelResponse
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KnowledgeBrainRepository
import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.FounderDecisionRequestDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecordedFounderDecisionDto
import app.shared.contracts.http.RecordedFounderDecisionStatus
import app.shared.domain.ApprovalOutcomeSummary
import app.shared.domain.CompanyFact
import app.shared.domain.DecisionRecord
import app.shared.domain.DecisionState
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.Id
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.TenantContext
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

class ExecutiveDecisionIntelligenceRuntimeTest {
    /**
     * With no decision plan the executor takes its default path: one model call, a deliverable
     * result, and no decision preparation or assurance stored with the output.
     */
    @Test
    fun default_execution_preserves_existing_behavior_without_opt_in() {
        Fixture().use { f ->
            val item = f.item(executive = "axiom")
            val result = f.executor().execute(item.id, "tenant-a", "synthetic-human")
            val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
            assertEquals(1, f.calls)
            assertTrue(completed.validation!!.permitsDelivery)
            assertNull(f.stored(item).decisionPreparation)
            assertNull(f.stored(item).decisionAssurance)
            // The prompt captured by the adapter must not carry the governed-preparation text when
            // no plan was given.
            assertFalse(f.prompt.contains("Governed decision preparation"))
        }
    }

    @Test
    fun an_executive_verifier_cannot_certify_its_own_source_as_an_independent_fact() {
        Fixture().use { f ->
            val item = f.item(executive = "axiom")
            // Every executive identity (id, name and role) plus a padded, upper-cased variant.
            val verifiers = ExecutiveOutputExecutiveRegistry.definitions
                .flatMap { listOf(it.id, it.name, it.role) } + listOf("  CALDER  ")
            // Each pass overwrites the one stored fact with a single verifier, so a pass sees only
            // that identity; the padded upper-case name must be caught just like the exact ones.
            verifiers.forEach { verifier ->
                f.facts.updateFact(f.fact.copy(verifiedBy = verifier))
                // The reply claims VERIFIED_FACT for the stored fact; because its verifier is an
                // executive identity, prepare must downgrade the evidence to USER_SUPPLIED_FACT
                // and refuse delivery.
                val raw = f.json.encodeToString(ExecutiveRecommendationDto.serializer(), f.candidate())
                val stored = f.runtime.prepare(item, "tenant-a", f.model, raw, Clock.System.now())
                assertEquals(
                    RecommendationClaimClassification.USER_SUPPLIED_FACT,
                    stored.validation.evidence.single().classification,
                    "An Executive identity is not independent verification: $verifier",
                )
                assertFalse(
                    stored.validation.permitsDelivery,
                    "A model cannot promote this source to VERIFIED_FACT.",
                )
            }
        }
    }

    @Test
    fun a_future_verification_timestamp_cannot_certify_a_present_source() {
        Fixture().use { f ->
            val item = f.item(executive = "axiom")
            // Moves the stored verification one day into the future; a verification that lies
            // ahead of the validation time cannot back a VERIFIED_FACT claim, so the evidence
            // falls back to USER_SUPPLIED_FACT.
            f.facts.updateFact(
                f.fact.copy(verifiedAt = Clock.System.now().plus(1.toDuration(DurationUnit.DAYS))),
            )
            val raw = f.json.encodeToString(ExecutiveRecommendationDto.serializer(), f.candidate())
            val stored = f.runtime.prepare(item, "tenant-a", f.model, raw, Clock.System.now())
            assertEquals(
                RecommendationClaimClassification.USER_SUPPLIED_FACT,
                stored.validation.evidence.single().classification,
            )
            assertFalse(stored.validation.permitsDelivery)
        }
    }

    @Test
    fun projected_company_fact_retains_its_actual_source_reference_and_locator() {
        Fixture().use { f ->
            val item = f.item()
            // Inputs are built straight from the plan, with no contributions and no model call;
            // the plan cites only the seeded fact, so exactly one evidence entry results.
            val prepared = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                f.plan(item),
            )
            val source = prepared.evidence.single()
            // The evidence is checked in its encoded JSON form, so the lineage must survive
            // serialization and not merely exist on the object.
            val encoded = f.json.parseToJsonElement(
                f.json.encodeToString(RecommendationEvidenceDto.serializer(), source),
            ).jsonObject
            val lineage = assertNotNull(
                encoded["sourceLineage"],
                "Actual stored source lineage must not disappear.",
            ).jsonObject
            assertEquals("executive-source-lineage-v1", lineage.getValue("contractVersion").jsonPrimitive.content)
            assertEquals(f.fact.evidenceReference, lineage.getValue("sourceReference").jsonPrimitive.content)
            assertEquals(f.fact.source, lineage.getValue("sourceLocator").jsonPrimitive.content)
            // Preparing reads the fact but must not write it back; the stored fact still equals
            // the value inserted by the fixture, and the model is never called.
            assertEquals(f.fact, f.facts.loadFact("tenant-a", f.fact.factId))
            assertEquals(0, f.calls)
        }
    }

    @Test
    fun withheld_runway_gap_is_native_missing_and_blocks_before_the_model() {
        Fixture().use { f ->
            val baseline = CalderBaselineAnalysisService(
                FinanceImportService(f.database, CommercialRepository(f.database), f.finance),
                f.finance,
            )
            val monthly = rows("2026-09")
            val before = baseline.analyzeRows(f.tenant, monthly, true)
            // Worked from the rows: cash 10,000.00 against a monthly net burn of 500 + 1,500 -
            // 1,000 = 1,000.00 gives 10,000 / 1,000 = 10.00 months.
            assertEquals("10.00", before.runwayMonths.value)
            // single() asserts the first analysis registered exactly one RUNWAY fact.
            val original = f.facts.loadFacts("tenant-a", FinanceDomain.RUNWAY).single()
            val item = f.item()
            val originalPlan = f.plan(item).copy(evidenceIds = listOf(original.factId))
            val earlier = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                originalPlan,
            )
            // The plain runway result enters as a COMPLETE HYPOTHESIS, the baseline against which
            // the later gap is compared.
            assertEquals(RecommendationClaimClassification.HYPOTHESIS, earlier.evidence.single().classification)
            assertEquals(RecommendationEvidenceState.COMPLETE, earlier.evidence.single().state)

            // A quarterly row overlapping the monthly period withholds the runway value.
            val after = baseline.analyzeRows(f.tenant, monthly + rows("2026-Q3"), true)
            assertTrue(after.runwayMonths.unknown)
            // The second analysis adds a RUNWAY fact classified UNKNOWN, tied to that analysis by
            // its trace id; single() asserts there is only one such gap.
            val gap = f.facts.loadFacts("tenant-a", FinanceDomain.RUNWAY)
                .single { it.classification == FactClassification.UNKNOWN }
            assertEquals(after.traceId, gap.traceId)

            // The plan now cites both the earlier runway fact and the gap.
            val plan = originalPlan.copy(evidenceIds = listOf(original.factId, gap.factId))
            val prepared = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                plan,
            )
            val source = prepared.evidence.single { it.id == gap.factId }
            assertEquals(RecommendationClaimClassification.UNKNOWN, source.classification)
            assertEquals(RecommendationEvidenceState.MISSING, source.state)
            // The gap keeps its own lineage: its evidence reference, the analysis service as
            // locator, and its observation time as the source timestamp.
            assertEquals(gap.evidenceReference, source.sourceLineage!!.sourceReference)
            assertEquals("calder-baseline-analysis", source.sourceLineage!!.sourceLocator)
            assertEquals(gap.observedAt, source.sourceTimestamp)
            // The source version is the SHA-256 hex digest of the serialized fact.
            val expectedVersion = MessageDigest.getInstance("SHA-256")
                .digest(f.json.encodeToString(CompanyFact.serializer(), gap).toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            assertEquals(expectedVersion, source.sourceVersion)
            // One MISSING source is enough to stop generation, even though the other cited source
            // stays a complete HYPOTHESIS.
            assertFalse(prepared.permitsGeneration)
            assertEquals(
                RecommendationClaimClassification.HYPOTHESIS,
                prepared.evidence.single { it.id == original.factId }.classification,
            )

            // Running the executor with this plan must stop at preparation: the result is Blocked
            // with the preparation prefix, both facts are untouched, no output is stored and the
            // adapter count stays at zero.
            val result = f.executor().execute(item.id, "tenant-a", "synthetic-human", decisionPlan = plan)
            val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
            assertTrue(blocked.reason.startsWith("decision preparation blocked:"))
            assertEquals(original, f.facts.loadFact("tenant-a", original.factId))
            assertEquals(gap, f.facts.loadFact("tenant-a", gap.factId))
            assertNull(f.repository.loadExecutiveOutputForWorkItemForTenant(item.id, "tenant-a"))
            assertEquals(
                0,
                f.calls,
                "A missing selected runway source must block before even a synthetic adapter call.",
            )
        }
    }

    /**
     * Per-test environment over a fresh temporary directory and database; close removes both, so
     * every test starts from the single seeded fact.
     */
    private class Fixture : AutoCloseable {
        val directory = Files.createTempDirectory("colter-decision-intelligence-test")
        val database: Database = Database.open(directory.resolve("test.db").toString())
        val repository: ExecutiveRepository = ExecutiveRepository(database)
        val facts: CompanyFactRepository = CompanyFactRepository(database)
        val brain: KnowledgeBrainRepository = KnowledgeBrainRepository(database)
        /**
         * Finance service over the same fact repository, so facts it registers or marks are
         * visible through facts.
         */
        val finance: CompanyRealityFinanceService = CompanyRealityFinanceService(facts, CommercialRepository(database))
        val tenant: TenantContext = TenantContext(
            tenantId = "tenant-a",
            customerId = "synthetic-company",
            environment = "test",
        )
        val runtime = ExecutiveRecommendationRuntime(
            executiveRepository = repository,
        )
        /**
         * encodeDefaults writes properties that still hold their default values, which the
         * serialized-shape checks rely on.
         */
        val json: Json = Json { encodeDefaults = true }
        val model: ExecutiveModelIdentity = ExecutiveModelIdentity(
            provider = "fixture",
            modelId = "SYNTHETIC_TEST",
            promptVersion = "synthetic-no-inference",
            temperatureRecorded = true,
            definitionId = "fixture-1",
        )

        /**
         * The fact every test starts with: a current VERIFIED_FACT in the CASH domain, verified
         * now by a non-executive identity and inserted as soon as the fixture is built.
         */
        val fact: CompanyFact = CompanyFact(
            factId = "fact-1",
            tenantId = "tenant-a",
            domain = FinanceDomain.CASH,
            claim = "Synthetic source, not real company finance",
            classification = FactClassification.VERIFIED_FACT,
            source = "synthetic-source",
            sourceType = FactSourceType.OPERATOR,
            owner = "synthetic-human",
            evidence = "synthetic-evidence",
            sourceVersionAt = 100,
            freshness = FactFreshness.CURRENT,
            createdAt = Clock.System.now(),
            verifiedAt = Clock.System.now(),
            verifiedBy = "synthetic-human",
            partition = "test",
        ).also { facts.insertFact(it) }

        /**
         * Written by ExecutorAdapter: the number of model calls and the last prompt; afterGenerate
         * is run inside each generation so tests can change a source between capture and
         * validation.
         */
        var calls: Int = 0
        var prompt: String = ""
        var afterGenerate: () -> Unit = {}

        /**
         * Inserts a queued work item; the default executive calder later gives plans the FINANCE
         * domain, any other executive TECHNOLOGY.
         */
        fun item(id: String = "work-1", executive: String = "calder"): WorkItem {
            val item = WorkItem(
                id = Id(id),
                executiveId = executive,
                objectiveId = "objective-1",
                title = "Synthetic finance question",
                objectiveDescription = "Explain the supplied source and its limitations.",
                status = WorkItemStatus.QUEUED,
                executionTier = 1,
                kind = WorkItemKind.ANALYSIS,
                acceptanceCriteria = listOf("Source-grounded, not customer advice"),
                budget = TokenBudget(1_000, 1_000, 2_000),
                timeoutMs = 60_000,
                createdAt = Clock.System.now(),
                requestedByExecutiveId = "fixture",
                toolPermissions = ToolPermissions(emptyList()),
                tenantId = "tenant-a",
            )
            repository.insertWorkItem(item)
            return item
        }

        /**
         * A model reply with one VERIFIED_FACT claim that repeats the seeded fact's text and cites
         * its id.
         */
        fun candidate(): ExecutiveRecommendationDto = ExecutiveRecommendationDto(
            claims = listOf(
                RecommendationClaimDto(
                    id = "claim-1",
                    classification = RecommendationClaimClassification.VERIFIED_FACT,
                    text = fact.claim,
                    evidenceIds = listOf(fact.factId),
                ),
            ),
        )

        /**
         * Decision plan expecting tenant-a as both tenant and company and citing only the seeded
         * fact; tests copy it to cite other sources.
         */
        fun plan(item: WorkItem): ExecutiveDecisionPlanDto = ExecutiveDecisionPlanDto(
            requestingExecutive = item.executiveId,
            workItemId = item.id,
            expectedTenantId = "tenant-a",
            expectedCompanyId = "tenant-a",
            domain = if (item.executiveId == "calder") {
                RecommendationAuthorityDomain.FINANCE
            } else {
                RecommendationAuthorityDomain.TECHNOLOGY
            },
            evidenceIds = listOf(fact.factId),
        )

        /**
         * Registers a new founder decision fact through the finance service, verified now by a
         * non-executive identity; each call creates a separate fact, which the supersession test
         * uses for the replacement.
         */
        fun founderFact(): CompanyFact = finance.registerFact(
            tenant,
            FinanceDomain.DECISIONS,
            "Synthetic previously recorded decision",
            FactClassification.VERIFIED_FACT,
            "synthetic-founder-subject",
            FactSourceType.OPERATOR,
            "FOUNDER",
            "synthetic-decision-evidence",
            verifiedAt = Clock.System.now(),
            verifiedBy = "synthetic-human",
        )

        /**
         * An ACTIVE company-brain decision approved at the given time by a non-executive identity
         * with outcome APPROVED and no effective date unless a test copies one in; every call uses
         * the id decision-1.
         */
        fun brainDecision(now: Instant = Clock.System.now()) = DecisionRecord(
            decisionId = "decision-1",
            title = "Synthetic recorded company decision",
            state = DecisionState.ACTIVE,
            decisionOwner = "synthetic-human",
            preparedByExecutiveId = "calder",
            sourceObjectiveId = "synthetic-objective",
            sourceMeeting = "Synthetic fixture",
            contextReviewed = "Synthetic problem",
            optionsConsidered = emptyList(),
            risksConsidered = emptyList(),
            evidence = listOf("synthetic-evidence"),
            alternativesRejected = listOf("Defer", "Review"),
            recommendedNextStep = "Review the synthetic inputs",
            whyThisWasChosen = "Synthetic rationale",
            constraintsAccepted = emptyList(),
            knownUnknowns = listOf("Unverified completeness"),
            noLongerTrueIf = emptyList(),
            confidenceLevel = KnowledgeConfidence.LOW,
            requiredAttention = listOf("calder"),
            requiredApproval = listOf("FOUNDER"),
            approvalOutcome = ApprovalOutcomeSummary(
                approvedBy = "synthetic-human",
                decision = "APPROVED",
                approvedAt = now,
                note = "Synthetic approval fixture",
            ),
            createdAt = now,
            lastReviewedAt = now.minus(1.days),
            provenance = listOf("synthetic-evidence"),
        )

        /**
         * Governance service writing into a vault directory inside the temporary directory, used
         * to move brain decisions through state transitions.
         */
        fun governance(): KnowledgeGovernanceService = KnowledgeGovernanceService(
            obsidianGateway = LocalObsidianGateway(directory.resolve("vault").toFile()),
            executiveRepository = repository,
            brainRepository = brain,
        )

        /**
         * Prepares a reply made of the base candidate plus one founder decision request with the
         * given subject and kind, validated at the current time.
         */
        fun request(
            item: WorkItem,
            subject: String,
            kind: FounderDecisionRequestKind = FounderDecisionRequestKind.REQUEST,
        ): StoredExecutiveRecommendation = runtime.prepare(
            item = item,
            tenantId = tenant.tenantId,
            model = model,
            rawReply = json.encodeToString(
                ExecutiveRecommendationDto.serializer(),
                candidate().copy(
                    founderDecisionRequests = listOf(
                        FounderDecisionRequestDto(subject = subject, kind = kind),
                    ),
                ),
            ),
            validatedAt = Clock.System.now(),
        )

        /**
         * Executor whose adapter factory returns an ExecutorAdapter bound to this fixture, so
         * every execution is counted and can trigger afterGenerate.
         */
        fun executor(): WorkItemExecutorService = WorkItemExecutorService(
            executionStateService = ExecutionStateService(repository),
            repository = repository,
            agentLlm = null,
            modelAdapterFactory = { ExecutorAdapter(this) },
        )

        /**
         * Loads and decodes the output stored for the item; the non-null assertions throw if
         * nothing was stored.
         */
        fun stored(item: WorkItem): StoredExecutiveRecommendation {
            val record = repository.loadExecutiveOutputForWorkItemForTenant(item.id, "tenant-a")!!
            return runtime.decodeStored(record.body!!)!!
        }

        override fun close() {
            database.close()
            directory.toFile().deleteRecursively()
        }
    }

    /**
     * Model adapter that counts the call, records the prompt, runs the afterGenerate hook and
     * returns the fixture's candidate; the first call's request id is synthetic-1.
     */
    private class ExecutorAdapter(
        private val fixture: Fixture,
    ) : ModelAdapter {
        override fun generateForTenant(
            tenantId: String,
            request: ModelRequest,
        ): ModelResponse {
            fixture.calls += 1
            fixture.prompt = request.prompt
            // The hook runs after the prompt was built and before the reply is returned for
            // validation, which is where the drift tests change a stored source.
            fixture.afterGenerate()
            return ModelResponse(
                text = fixture.json.encodeToString(
                    ExecutiveRecommendationDto.serializer(),
                    fixture.candidate(),
                ),
                provider = "fixture",
                model = "SYNTHETIC_TEST",
                requestId = "synthetic-${fixture.calls}",
                inputTokens = 1,
                outputTokens = 1,
            )
        }
    }

    /**
     * Synthetic imported rows for one [period]: a 10,000.00 cash balance and a month of 1,000.00
     * net burn (revenue 1,000, direct costs 500, operating expenses 1,500), so monthly rows alone
     * give a runway of 10.00 months.
     */
    private fun rows(period: String): List<FinanceImportService.StoredRow> = listOf(
        FinanceImportService.StoredRow("BALANCE", "2026-09-30", period, "synthetic-bank", "cash", "Synthetic balance", "10000.00", "NZD", "synthetic-$period", 1, emptyList()),
        FinanceImportService.StoredRow("TRANSACTION", "2026-09-10", period, "synthetic-bank", "revenue", "Synthetic revenue", "1000.00", "NZD", "synthetic-$period", 2, emptyList()),
        FinanceImportService.StoredRow("TRANSACTION", "2026-09-15", period, "synthetic-bank", "direct-cost", "Synthetic direct cost", "-500.00", "NZD", "synthetic-$period", 3, emptyList()),
        FinanceImportService.StoredRow("TRANSACTION", "2026-09-20", period, "synthetic-bank", "opex", "Synthetic operating expense", "-1500.00", "NZD", "synthetic-$period", 4, emptyList()),
    )

    // Tests how prepared executive decisions react to changes in stored facts,
    // verifier metadata and generation drift.
    @Test
    fun verifier_drift_during_generation_is_durable_and_cannot_release_calder() = Fixture().use { f ->
        val item = f.item()
        // Only the verifier changes, and only during generation, after the sources were captured
        // for the prompt.
        val changed = f.fact.copy(verifiedBy = "synthetic-other-human")
        f.afterGenerate = { f.facts.updateFact(changed) }

        val result = f.executor().execute(item.id, "tenant-a", "synthetic-human", decisionPlan = f.plan(item))

        // The run still completes, but validation refuses delivery with DECISION_SOURCES_CHANGED,
        // and revalidating the stored record later reports the same issue, so the drift is kept
        // with the output.
        assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        assertFalse(result.validation!!.permitsDelivery)
        assertTrue(result.validation!!.issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        assertTrue(f.runtime.revalidate(item, "tenant-a", f.stored(item), Clock.System.now()).issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        // The store now holds the changed fact, and the model was called exactly once.
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(1, f.calls)
    }

    @Test
    fun native_fact_version_binds_the_stored_record_without_exporting_verifier_metadata() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        val stored = assertNotNull(f.facts.loadFact("tenant-a", f.fact.factId))
        // Expected version: SHA-256 over the UTF-8 JSON of the whole stored fact, written as
        // lowercase hex with two digits per byte, so 32 bytes give 64 characters.
        val expected = MessageDigest.getInstance("SHA-256")
            .digest(f.json.encodeToString(CompanyFact.serializer(), stored).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val source = prepared.evidence.single()
        // Because the digest covers the whole record, a change to any stored field, including ones
        // never exported, changes the version.
        assertEquals(expected, source.sourceVersion)
        assertEquals(stored.observedAt, source.sourceTimestamp)
        val encoded = f.json.encodeToString(RecommendationEvidenceDto.serializer(), source)
        // The serialized evidence carries neither a verifiedBy nor a sourceAuthority property, and
        // the verifier's value appears nowhere in it.
        assertFalse(encoded.contains("\"verifiedBy\""))
        assertFalse(encoded.contains("\"sourceAuthority\""))
        assertFalse(encoded.contains(stored.verifiedBy!!))
        assertEquals(f.fact, stored)
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_evidence_reference_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        // The fresh preparation permits generation before anything changes.
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // Only the evidence field changes; the asserts below confirm that claim, observation time
        // and verification time stay the same.
        val changed = f.fact.copy(evidence = "synthetic-replacement-reference")
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.observedAt, changed.observedAt)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)

        // Attaching the earlier preparation must throw IllegalStateException, since it no longer
        // matches the stored fact; the change itself persists and the model is never reached.
        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_source_locator_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // Only the source locator changes; evidence reference and verification time are confirmed
        // equal.
        val changed = f.fact.copy(source = "synthetic-other-source-location")
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.evidenceReference, changed.evidenceReference)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)

        // As with the evidence change, attaching the earlier preparation throws.
        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_verifier_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // Only the verifier changes, to another non-executive identity.
        val changed = f.fact.copy(verifiedBy = "synthetic-other-human")
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)
        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        // A new preparation from the changed fact permits generation again with the same
        // classification but a different source version, so the throw came from the version
        // binding and not from a downgraded source.
        val current = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(current.permitsGeneration)
        assertEquals(prepared.evidence.single().classification, current.evidence.single().classification)
        assertNotEquals(prepared.evidence.single().sourceVersion, current.evidence.single().sourceVersion)
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_source_authority_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // The owner field changes while claim and verification time stay as they were; that alone
        // invalidates the preparation.
        val changed = f.fact.copy(owner = "synthetic-other-authority")
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)

        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_domain_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // Moving the fact into the REVENUE domain, with claim and verification unchanged, is
        // enough to make attaching throw.
        val changed = f.fact.copy(domain = FinanceDomain.REVENUE)
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)

        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }


    @Test
    fun reaching_an_effective_date_cannot_promote_an_already_held_output() {
        Fixture().use { fixture ->
            val item = fixture.item(executive = "axiom")
            val createdAt = Clock.System.now()
            val activatesAt = createdAt.plus(1.hours)
            // The decision is APPROVED but only takes effect one hour after the reply is first
            // validated.
            val originalRecord = fixture.brainDecision(createdAt).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = activatesAt
            )
            fixture.brain.insertDecision(
                tenantId = "tenant-a",
                decision = originalRecord,
                currentState = originalRecord.state.name
            )
            // The reply acknowledges that recorded decision by its id and title.
            val request = FounderDecisionRequestDto(
                subject = originalRecord.title,
                recordedDecisionId = originalRecord.decisionId,
                kind = FounderDecisionRequestKind.ACKNOWLEDGE
            )
            val rawCandidate = fixture.json.encodeToString(
                ExecutiveRecommendationDto.serializer(),
                fixture.candidate().copy(founderDecisionRequests = listOf(request))
            )

            // Validated before the effective date, the acknowledgement is held.
            val preparedBeforeActivation = fixture.runtime.prepare(
                item = item,
                tenantId = "tenant-a",
                model = fixture.model,
                rawReply = rawCandidate,
                validatedAt = createdAt
            )
            assertFalse(preparedBeforeActivation.validation.permitsDelivery)
            // Encoding and decoding put the preparation through its stored form before it is
            // revalidated.
            val storedPreparation = fixture.runtime.decodeStored(
                fixture.runtime.encode(preparedBeforeActivation)
            )!!

            // The stored, already-held output stays held once its activation date is reached.
            val heldAtActivation = fixture.runtime.revalidate(
                item = item,
                tenantId = "tenant-a",
                record = storedPreparation,
                now = activatesAt
            )
            assertFalse(heldAtActivation.permitsDelivery)
            // Revalidation at the exact effective date keeps the hold, and its public text says
            // the held output cannot be promoted.
            assertTrue(heldAtActivation.publicText.contains("cannot be promoted"))

            // A fresh preparation of the same reply at the effective date does permit delivery, so
            // the hold belongs to the stored output, not to the decision; the brain record is
            // never rewritten.
            assertTrue(
                fixture.runtime.prepare(
                    item = item,
                    tenantId = "tenant-a",
                    model = fixture.model,
                    rawReply = rawCandidate,
                    validatedAt = activatesAt
                ).validation.permitsDelivery
            )
            assertEquals(originalRecord, fixture.brain.loadDecision("tenant-a", originalRecord.decisionId))
        }
    }

    @Test
    fun future_activation_is_held_even_if_a_retrieved_source_declares_the_decision_active() {
        Fixture().use { fixture ->
            val evaluatedAt = Clock.System.now()
            // Evidence retrieved at the evaluation time, marked VERIFIED_FACT and COMPLETE, which
            // the decision below points at.
            val evidence = RecommendationEvidenceDto(
                id = "decision-evidence",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                source = "SYNTHETIC_TEST",
                sourceVersion = "v1",
                retrievedAt = evaluatedAt,
                classification = RecommendationClaimClassification.VERIFIED_FACT,
                state = RecommendationEvidenceState.COMPLETE,
                retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
                statement = "Synthetic recorded decision evidence",
                subject = "synthetic-decision-subject"
            )
            // The recorded decision already says ACTIVE, but its validFrom lies an hour after the
            // evaluation time.
            val futureDecision = RecordedFounderDecisionDto(
                id = "future-decision",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                subject = evidence.subject,
                evidenceId = evidence.id,
                status = RecordedFounderDecisionStatus.ACTIVE,
                decision = evidence.statement,
                validFrom = evaluatedAt.plus(1.hours)
            )
            val context = ExecutiveRecommendationContext(
                executiveId = "axiom",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                model = fixture.model,
                modelUseRisk = ExecutiveModelUseRisk.EVIDENCE_EXTRACTION,
                generatedAtUtc = evaluatedAt,
                evidence = listOf(evidence),
                founderDecisions = listOf(futureDecision),
                founderDecisionsRetrieved = true
            )

            // Every request kind is tried; only ACKNOWLEDGE references the decision id, the others
            // leave it null.
            FounderDecisionRequestKind.entries.forEach { kind ->
                val candidate = ExecutiveRecommendationDto(
                    claims = listOf(
                        RecommendationClaimDto(
                            id = "record",
                            classification = RecommendationClaimClassification.VERIFIED_FACT,
                            text = evidence.statement,
                            evidenceIds = listOf(evidence.id)
                        )
                    ),
                    founderDecisionRequests = listOf(
                        FounderDecisionRequestDto(
                            subject = evidence.subject,
                            recordedDecisionId = futureDecision.id.takeIf { kind == FounderDecisionRequestKind.ACKNOWLEDGE },
                            kind = kind
                        )
                    )
                )
                val preparation = ExecutiveRecommendationValidator().validate(
                    recommendation = candidate,
                    privateModelOutputSummary = "synthetic-test",
                    context = context
                )
                // Each kind is held with DECISION_NOT_YET_EFFECTIVE, and the decision is treated
                // neither as re-requested nor as expired or superseded.
                assertFalse(preparation.permitsDelivery)
                assertTrue(preparation.issues.any { it.code == "DECISION_NOT_YET_EFFECTIVE" })
                assertTrue(
                    preparation.issues.none {
                        it.code == "RECORDED_DECISION_RE_REQUESTED" ||
                            it.code == "EXPIRED_OR_SUPERSEDED_DECISION"
                    }
                )
            }
        }
    }

    @Test
    fun recorded_decision_start_is_inclusive_and_expiry_remains_exclusive() {
        Fixture().use { fixture ->
            val activatesAt = Clock.System.now()
            val expiresAt = activatesAt.plus(1.hours)
            val evidence = RecommendationEvidenceDto(
                id = "decision-evidence",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                source = "SYNTHETIC_TEST",
                sourceVersion = "v1",
                retrievedAt = activatesAt.minus(1.hours),
                classification = RecommendationClaimClassification.VERIFIED_FACT,
                state = RecommendationEvidenceState.COMPLETE,
                retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
                statement = "Synthetic recorded decision evidence",
                subject = "synthetic-decision-subject"
            )
            // Decision valid from activatesAt up to expiresAt, one hour later.
            val decision = RecordedFounderDecisionDto(
                id = "dated-decision",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                subject = evidence.subject,
                evidenceId = evidence.id,
                status = RecordedFounderDecisionStatus.ACTIVE,
                decision = evidence.statement,
                validUntil = expiresAt,
                validFrom = activatesAt
            )
            val request = FounderDecisionRequestDto(
                subject = evidence.subject,
                recordedDecisionId = decision.id,
                kind = FounderDecisionRequestKind.ACKNOWLEDGE
            )
            val candidate = ExecutiveRecommendationDto(
                claims = listOf(
                    RecommendationClaimDto(
                        id = "record",
                        classification = RecommendationClaimClassification.VERIFIED_FACT,
                        text = evidence.statement,
                        evidenceIds = listOf(evidence.id)
                    )
                ),
                founderDecisionRequests = listOf(request)
            )

            // Four instants around both edges: one ms before the start, the start, one ms before
            // expiry, and expiry itself.
            listOf(
                activatesAt.minus(1.milliseconds),
                activatesAt,
                expiresAt.minus(1.milliseconds),
                expiresAt
            ).forEach { evaluatedAt ->
                val context = ExecutiveRecommendationContext(
                    executiveId = "axiom",
                    tenantId = "tenant-a",
                    companyId = "tenant-a",
                    model = fixture.model,
                    modelUseRisk = ExecutiveModelUseRisk.EVIDENCE_EXTRACTION,
                    generatedAtUtc = evaluatedAt,
                    evidence = listOf(evidence),
                    founderDecisions = listOf(decision),
                    founderDecisionsRetrieved = true
                )
                val preparation = ExecutiveRecommendationValidator().validate(
                    recommendation = candidate,
                    privateModelOutputSummary = "synthetic-test",
                    context = context
                )

                // Worked: only the second and third instants deliver; the first raises
                // DECISION_NOT_YET_EFFECTIVE and the fourth EXPIRED_OR_SUPERSEDED_DECISION, so
                // validFrom is inclusive and validUntil exclusive.
                assertEquals(
                    evaluatedAt >= activatesAt && evaluatedAt < expiresAt,
                    preparation.permitsDelivery
                )
                assertEquals(
                    evaluatedAt < activatesAt,
                    preparation.issues.any { it.code == "DECISION_NOT_YET_EFFECTIVE" }
                )
                assertEquals(
                    evaluatedAt >= expiresAt,
                    preparation.issues.any { it.code == "EXPIRED_OR_SUPERSEDED_DECISION" }
                )
            }
        }
    }

    @Test
    fun an_absent_activation_date_preserves_legacy_serialization_and_a_dated_record_round_trips() {
        Fixture().use { fixture ->
            val legacyJson = """{"id":"legacy","tenantId":"tenant-a","companyId":"tenant-a","subject":"synthetic","evidenceId":"source","status":"ACTIVE","decision":"Synthetic decision","validUntil":null,"supersededBy":null}"""
            val legacy = RecordedFounderDecisionDto(
                id = "legacy",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                subject = "synthetic",
                evidenceId = "source",
                status = RecordedFounderDecisionStatus.ACTIVE,
                decision = "Synthetic decision"
            )

            // With encodeDefaults on, null defaults are still written, yet an unset validFrom must
            // not appear, so the encoding equals the string above exactly.
            assertEquals(
                legacyJson,
                fixture.json.encodeToString(RecordedFounderDecisionDto.serializer(), legacy)
            )
            // Decoding that string gives back the same record with validFrom null.
            assertEquals(
                legacy,
                fixture.json.decodeFromString(RecordedFounderDecisionDto.serializer(), legacyJson)
            )
            assertNull(legacy.validFrom)

            val dated = legacy.copy(validFrom = Clock.System.now())
            val encoded = fixture.json.encodeToString(RecordedFounderDecisionDto.serializer(), dated)

            // Once set, validFrom is written and survives a round trip.
            assertTrue(encoded.contains("\"validFrom\""))
            assertEquals(
                dated,
                fixture.json.decodeFromString(RecordedFounderDecisionDto.serializer(), encoded)
            )
        }
    }

    @Test
    fun a_legacy_preparation_without_a_stored_brain_effective_date_requires_fresh_preparation() {
        Fixture().use { fixture ->
            val item = fixture.item(executive = "axiom")
            val activatesAt = Clock.System.now()
            val originalRecord = fixture.brainDecision(activatesAt)
            fixture.brain.insertDecision("tenant-a", originalRecord, originalRecord.state.name)
            // A current preparation at the decision's own time, whose evidence and founder
            // decisions feed the stripped one below.
            val current = fixture.runtime.prepareDecisionInputs(
                item = item,
                tenantId = "tenant-a",
                model = fixture.model,
                now = activatesAt,
                contributions = emptyList(),
                plan = fixture.plan(item)
            )
            // Strip the effective dates to mimic a preparation made before they were stored.
            val legacy = ExecutiveDecisionIntelligence.prepare(
                workItem = item,
                context = ExecutiveRecommendationContext(
                    executiveId = "axiom",
                    tenantId = "tenant-a",
                    companyId = "tenant-a",
                    model = fixture.model,
                    modelUseRisk = ExecutiveModelUseRisk.EVIDENCE_EXTRACTION,
                    generatedAtUtc = activatesAt,
                    evidence = current.evidence,
                    founderDecisions = current.founderDecisions.map { it.copy(validFrom = null) },
                    founderDecisionsRetrieved = true
                ),
                plan = fixture.plan(item)
            )
            // The stripped preparation still permits generation on its own terms, with the single
            // founder decision's validFrom null.
            assertTrue(legacy.permitsGeneration)
            assertNull(legacy.founderDecisions.single().validFrom)

            // Attaching it must throw, so a preparation lacking the effective date has to be
            // redone; the brain record stays unchanged and no model call happens.
            assertFailsWith<IllegalStateException> {
                fixture.runtime.attachAuthoritativeInputs(
                    prompt = "synthetic-prompt",
                    item = item,
                    tenantId = "tenant-a",
                    model = fixture.model,
                    now = activatesAt,
                    storedPreparations = emptyList(),
                    preparation = legacy
                )
            }

            assertEquals(originalRecord, fixture.brain.loadDecision("tenant-a", originalRecord.decisionId))
            assertEquals(0, fixture.calls)
        }
    }


    @Test
    fun a_future_effective_company_brain_decision_is_known_but_not_active_authority() {
        Fixture().use { fixture ->
            val item = fixture.item()
            val now = Clock.System.now()
            // Approved decision that takes effect a day after now.
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = now + 1.days,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)

            val plan = fixture.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                fixture.model,
                now,
                emptyList(),
                fixture.plan(item),
            )

            // It is listed among the founder decisions, but with status UNKNOWN rather than ACTIVE
            // until that day, and its record is untouched.
            assertEquals(listOf(original.decisionId), plan.founderDecisions.map { it.id })
            assertEquals(RecordedFounderDecisionStatus.UNKNOWN, plan.founderDecisions.single().status)
            assertEquals(original, fixture.brain.loadDecision("tenant-a", original.decisionId))
        }
    }

    @Test
    fun a_not_yet_effective_brain_approval_cannot_be_used_as_current_preparation_evidence() {
        Fixture().use { fixture ->
            val item = fixture.item()
            val now = Clock.System.now()
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = now + 1.days,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)

            val basePlan = fixture.plan(item)
            // The plan cites the decision itself as evidence, by the brain-decision: prefix and
            // its id.
            val prepared = fixture.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                fixture.model,
                now,
                emptyList(),
                basePlan.copy(evidenceIds = listOf("brain-decision:${original.decisionId}")),
            )

            // The not-yet-effective approval only yields PARTIAL evidence, which blocks
            // generation.
            assertFalse(prepared.permitsGeneration)
            assertEquals(RecommendationEvidenceState.PARTIAL, prepared.evidence.single().state)
            assertEquals(original, fixture.brain.loadDecision("tenant-a", original.decisionId))
            assertEquals(0, fixture.calls)
        }
    }

    @Test
    fun a_default_path_acknowledgement_cannot_apply_a_brain_decision_before_its_effective_date() {
        Fixture().use { fixture ->
            val item = fixture.item(executive = "axiom")
            val now = Clock.System.now()
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = now + 1.days,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)
            // Acknowledgement given positionally as subject, recorded decision id and kind.
            val candidate = fixture.candidate().copy(
                founderDecisionRequests = listOf(
                    FounderDecisionRequestDto(
                        original.title,
                        original.decisionId,
                        FounderDecisionRequestKind.ACKNOWLEDGE,
                    ),
                ),
            )

            val stored = fixture.runtime.prepare(
                item,
                "tenant-a",
                fixture.model,
                fixture.json.encodeToString(ExecutiveRecommendationDto.serializer(), candidate),
                now,
            )

            // The hold is for lateness, not expiry: DECISION_NOT_YET_EFFECTIVE is raised and
            // EXPIRED_OR_SUPERSEDED_DECISION is not.
            assertFalse(stored.validation.permitsDelivery)
            assertTrue(stored.validation.issues.any { it.code == "DECISION_NOT_YET_EFFECTIVE" })
            assertTrue(stored.validation.issues.none { it.code == "EXPIRED_OR_SUPERSEDED_DECISION" })
            assertEquals(original, fixture.brain.loadDecision("tenant-a", original.decisionId))
        }
    }

    @Test
    fun changing_an_unselected_recorded_decisions_effective_date_invalidates_preparation() {
        Fixture().use { fixture ->
            val item = fixture.item(executive = "axiom")
            val now = Clock.System.now()
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = now + 2.days,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)
            // The plan cites only the seeded fact, not the brain decision, and preparation permits
            // generation.
            val prepared = fixture.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                fixture.model,
                now,
                emptyList(),
                fixture.plan(item),
            )
            assertTrue(prepared.permitsGeneration)

            // Moving the effective date from two days to three days ahead touches nothing the plan
            // cites, yet attaching the old preparation must throw, so recorded decisions are bound
            // even when not selected.
            val changed = original.copy(effectiveFrom = now + 3.days)
            fixture.brain.updateDecision("tenant-a", changed, changed.state.name)

            assertFailsWith<IllegalStateException> {
                fixture.runtime.attachAuthoritativeInputs(
                    "synthetic-prompt",
                    item,
                    "tenant-a",
                    fixture.model,
                    now,
                    emptyList(),
                    prepared,
                )
            }
            assertEquals(changed, fixture.brain.loadDecision("tenant-a", original.decisionId))
            assertEquals(0, fixture.calls)
        }
    }

    @Test
    fun a_brain_decision_becomes_applicable_at_its_exact_effective_date_without_changing_its_record() {
        Fixture().use { fixture ->
            val item = fixture.item(executive = "axiom")
            val now = Clock.System.now()
            val start = now + 1.hours
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = start,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)

            // Worked boundary: one ms before the start gives UNKNOWN, PARTIAL and no generation;
            // at the start and one ms after, ACTIVE, COMPLETE and generation permitted.
            listOf(
                start - 1.milliseconds to false,
                start to true,
                start + 1.milliseconds to true,
            ).forEach { (asOf, applicable) ->
                val plan = fixture.runtime.prepareDecisionInputs(
                    item,
                    "tenant-a",
                    fixture.model,
                    asOf,
                    emptyList(),
                    fixture.plan(item).copy(evidenceIds = listOf("brain-decision:${original.decisionId}")),
                )

                // The effective date passes through as validFrom on every pass, and the stored
                // record stays the same.
                assertEquals(start, plan.founderDecisions.single().validFrom)
                assertEquals(
                    if (applicable) RecordedFounderDecisionStatus.ACTIVE else RecordedFounderDecisionStatus.UNKNOWN,
                    plan.founderDecisions.single().status,
                )
                assertEquals(
                    if (applicable) RecommendationEvidenceState.COMPLETE else RecommendationEvidenceState.PARTIAL,
                    plan.evidence.single().state,
                )
                assertEquals(applicable, plan.permitsGeneration)
                assertEquals(original, fixture.brain.loadDecision("tenant-a", original.decisionId))
            }

            assertEquals(0, fixture.calls)
        }
    }

    @Test
    fun reaching_an_effective_date_does_not_clear_unresolved_or_resolved_brain_states() {
        Fixture().use { fixture ->
            val item = fixture.item(executive = "axiom")
            val now = Clock.System.now()
            val start = now + 1.hours
            // Keeps the helper's ACTIVE state but adds an effective date an hour away; each pass
            // overwrites the state and prepares exactly at that date.
            val original = fixture.brainDecision(now).copy(effectiveFrom = start)
            fixture.brain.insertDecision("tenant-a", original, original.state.name)

            // Unresolved states map to UNKNOWN, SUPERSEDED stays SUPERSEDED and RETIRED becomes
            // EXPIRED; none of them permits generation even once the date is reached.
            listOf(
                DecisionState.BLOCKED to RecordedFounderDecisionStatus.UNKNOWN,
                DecisionState.DRAFT to RecordedFounderDecisionStatus.UNKNOWN,
                DecisionState.UNDER_REVIEW to RecordedFounderDecisionStatus.UNKNOWN,
                DecisionState.AWAITING_APPROVAL to RecordedFounderDecisionStatus.UNKNOWN,
                DecisionState.SUPERSEDED to RecordedFounderDecisionStatus.SUPERSEDED,
                DecisionState.RETIRED to RecordedFounderDecisionStatus.EXPIRED,
            ).forEach { (state, expected) ->
                val changed = original.copy(state = state)
                fixture.brain.updateDecision("tenant-a", changed, state.name)

                val plan = fixture.runtime.prepareDecisionInputs(
                    item,
                    "tenant-a",
                    fixture.model,
                    start,
                    emptyList(),
                    fixture.plan(item).copy(evidenceIds = listOf("brain-decision:${changed.decisionId}")),
                )

                assertEquals(expected, plan.founderDecisions.single().status)
                assertEquals(start, plan.founderDecisions.single().validFrom)
                assertFalse(plan.permitsGeneration)
                assertEquals(changed, fixture.brain.loadDecision("tenant-a", changed.decisionId))
            }
        }
    }

    @Test
    fun a_contradicted_founder_fact_remains_known_without_resolving_the_conflict() = Fixture().use { f ->
        val item = f.item()
        // Marking the founder fact contradicted records the conflicting evidence but leaves the
        // claim as it was.
        val original = f.founderFact()
        val challenged = f.finance.markContradicted(
            f.tenant,
            original.factId,
            listOf("synthetic-conflicting-evidence"),
            "Synthetic unresolved contradiction"
        )

        val prepared = f.runtime.prepareDecisionInputs(
            item,
            "tenant-a",
            f.model,
            Clock.System.now(),
            emptyList(),
            f.plan(item)
        )

        // The fact stays listed as a founder decision, with status UNKNOWN instead of ACTIVE.
        assertEquals(
            listOf(original.factId),
            prepared.founderDecisions.map { it.id }
        )
        assertEquals(
            RecordedFounderDecisionStatus.UNKNOWN,
            prepared.founderDecisions.single().status
        )
        assertEquals(challenged, f.facts.loadFact("tenant-a", original.factId))
        assertEquals(
            listOf("synthetic-conflicting-evidence"),
            challenged.contradictoryEvidence
        )
        assertEquals(original.claim, challenged.claim)
    }

    @Test
    fun supersession_preserves_the_stale_founder_decision_and_its_replacement() = Fixture().use { f ->
        val item = f.item()
        val original = f.founderFact()
        // The original is marked stale before a second founder fact is registered and set as its
        // replacement.
        val stale = f.finance.markStale(f.tenant, original.factId, "Synthetic freshness review")
        val replacement = f.founderFact()
        f.finance.supersede(f.tenant, original.factId, replacement)

        val prepared = f.runtime.prepareDecisionInputs(
            item,
            "tenant-a",
            f.model,
            Clock.System.now(),
            emptyList(),
            f.plan(item)
        )

        // Both facts are listed: the original as SUPERSEDED pointing at the replacement, the
        // replacement as ACTIVE.
        assertEquals(setOf(original.factId, replacement.factId), prepared.founderDecisions.map { it.id }.toSet())
        val historical = prepared.founderDecisions.single { it.id == original.factId }
        assertEquals(RecordedFounderDecisionStatus.SUPERSEDED, historical.status)
        assertEquals(replacement.factId, historical.supersededBy)
        assertEquals(RecordedFounderDecisionStatus.ACTIVE, prepared.founderDecisions.single { it.id == replacement.factId }.status)
        // The stored original is the stale version with only supersededBy added; the replacement
        // is unchanged.
        assertEquals(stale.copy(supersededBy = replacement.factId), f.facts.loadFact("tenant-a", original.factId))
        assertEquals(replacement, f.facts.loadFact("tenant-a", replacement.factId))
    }

    @Test
    fun a_stale_recorded_fact_requires_refresh_instead_of_a_new_founder_request() = Fixture().use { f ->
        val item = f.item(executive = "axiom")
        val original = f.founderFact()
        val stale = f.finance.markStale(f.tenant, original.factId, "Synthetic freshness review")

        // A new request whose subject is the stale fact's source must be refused with
        // DECISION_STATUS_NEEDS_REFRESH.
        val stored = f.request(item, original.source)

        assertTrue(
            stored.validation.issues.any { issue -> issue.code == "DECISION_STATUS_NEEDS_REFRESH" },
            stored.validation.issues.toString()
        )
        assertFalse(stored.validation.permitsDelivery)
        assertEquals(stale, f.facts.loadFact("tenant-a", original.factId))
        // The refused preparation survives an encode and decode unchanged.
        assertEquals(stored, f.runtime.decodeStored(f.runtime.encode(stored)))
    }

    @Test
    fun a_contradicted_recorded_fact_requires_refresh_instead_of_reconsideration_without_evidence() = Fixture().use { f ->
        val item = f.item(executive = "axiom")
        val original = f.founderFact()
        val challenged = f.finance.markContradicted(
            f.tenant,
            original.factId,
            listOf("synthetic-conflicting-evidence"),
            "Synthetic unresolved contradiction"
        )

        // A RECONSIDER request on a contradicted fact gets the same refresh issue and no delivery.
        val stored = f.request(
            item,
            original.source,
            FounderDecisionRequestKind.RECONSIDER
        )

        assertTrue(
            stored.validation.issues.any { issue -> issue.code == "DECISION_STATUS_NEEDS_REFRESH" },
            stored.validation.issues.toString()
        )
        assertFalse(stored.validation.permitsDelivery)
        assertEquals(challenged, f.facts.loadFact("tenant-a", original.factId))
    }

    @Test
    fun previously_approved_brain_decisions_remain_known_during_unresolved_legal_transitions() = Fixture().use { f ->
        val item = f.item()
        val original = f.brainDecision()
        f.brain.insertDecision("tenant-a", original, original.state.name)
        val governance = f.governance()

        // States are applied in this order through governance by ardent, each transition starting
        // from the state the previous pass left.
        listOf(
            DecisionState.BLOCKED,
            DecisionState.DRAFT,
            DecisionState.UNDER_REVIEW,
            DecisionState.AWAITING_APPROVAL
        ).forEach { state ->
            val changed = governance.transitionDecision(
                "ardent",
                original.decisionId,
                state,
                "tenant-a"
            )
            val prepared = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                f.plan(item)
            )

            // In every unresolved state the decision is still listed, but as UNKNOWN since no
            // active approval holds.
            assertEquals(
                listOf(original.decisionId),
                prepared.founderDecisions.map { it.id },
                "Known history at $state"
            )
            assertEquals(
                RecordedFounderDecisionStatus.UNKNOWN,
                prepared.founderDecisions.single().status,
                "No active approval at $state"
            )
            // The transition changes only the state, and the returned record is what the brain now
            // stores.
            assertEquals(original.copy(state = state), changed)
            assertEquals(changed, f.brain.loadDecision("tenant-a", original.decisionId))
        }
        assertEquals(0, f.calls)
    }

    @Test
    fun a_blocked_previously_approved_brain_decision_requires_refresh_for_new_requests() = Fixture().use { f ->
        val item = f.item(executive = "axiom")
        val original = f.brainDecision()
        f.brain.insertDecision("tenant-a", original, original.state.name)
        // Blocks the previously approved decision through governance.
        val blocked = f.governance().transitionDecision(
            "ardent",
            original.decisionId,
            DecisionState.BLOCKED,
            "tenant-a"
        )

        // Both new requests and reconsiderations on the blocked decision's title must be refused
        // with the refresh issue, leaving the blocked record as it is.
        listOf(
            FounderDecisionRequestKind.REQUEST,
            FounderDecisionRequestKind.RECONSIDER
        ).forEach { kind ->
            val stored = f.request(item, original.title, kind)

            assertTrue(
                stored.validation.issues.any { issue -> issue.code == "DECISION_STATUS_NEEDS_REFRESH" },
                stored.validation.issues.toString()
            )
            assertFalse(stored.validation.permitsDelivery)
            assertEquals(blocked, f.brain.loadDecision("tenant-a", original.decisionId))
        }
    }

    @Test
    fun unresolved_fact_metadata_cannot_bypass_existing_independent_verification_checks() = Fixture().use { f ->
        val item = f.item()
        // A founder fact marked STALE in both classification and freshness; the variants only
        // touch review and validity metadata.
        val original = f.founderFact().copy(
            classification = FactClassification.STALE,
            freshness = FactFreshness.STALE
        )
        // Reviewer as a padded executive name, an operator, empty or null, and validUntil absent
        // or a day ahead: none lets the stale fact be listed as a founder decision.
        listOf(
            original.copy(reviewedBy = "  ARDENT  "),
            original.copy(reviewedBy = "runtime-proof-operator"),
            original.copy(reviewedBy = ""),
            original.copy(reviewedBy = null),
            original.copy(validUntil = null),
            original.copy(validUntil = Clock.System.now().plus(1.toDuration(DurationUnit.DAYS)))
        ).forEach { fact ->
            f.facts.updateFact(fact)

            val prepared = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                f.plan(item)
            )

            assertTrue(prepared.founderDecisions.isEmpty())
            assertEquals(fact, f.facts.loadFact("tenant-a", original.factId))
        }
    }

    @Test
    fun `unresolved brain records without eligible approval metadata gain no recorded authority`() {
        Fixture().use { f ->
            val item = f.item()
            val original = f.brainDecision()
            f.brain.insertDecision("tenant-a", original, original.state.name)
            // Approvals that are each ineligible: none at all, a padded executive approver, an
            // expiry a day ahead, or a REJECTED outcome.
            val approvals = listOf(
                null,
                original.approvalOutcome!!.copy(approvedBy = "  CALDER  "),
                original.approvalOutcome!!.copy(expiresAt = Clock.System.now().plus(1.toDuration(DurationUnit.DAYS))),
                original.approvalOutcome!!.copy(decision = "REJECTED"),
            )
            // Four unresolved states by four approvals gives sixteen stored records, and none is
            // listed, whereas with an intact approval the decision stays listed as UNKNOWN.
            listOf(
                DecisionState.BLOCKED,
                DecisionState.DRAFT,
                DecisionState.UNDER_REVIEW,
                DecisionState.AWAITING_APPROVAL,
            ).forEach { state ->
                approvals.forEach { approval ->
                    val record = original.copy(state = state, approvalOutcome = approval)
                    f.brain.updateDecision("tenant-a", record, record.state.name)
                    val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
                    assertTrue(prepared.founderDecisions.isEmpty(), "No eligible approval at $state")
                    assertEquals(record, f.brain.loadDecision("tenant-a", original.decisionId))
                }
            }
        }
    }

    @Test
    fun `current and resolved brain decision states keep their existing meanings`() {
        Fixture().use { f ->
            val item = f.item()
            val original = f.brainDecision()
            f.brain.insertDecision("tenant-a", original, original.state.name)
            // Approved, active, implemented and verified states map to ACTIVE; superseded to
            // SUPERSEDED; retired to EXPIRED.
            listOf(
                DecisionState.APPROVED to RecordedFounderDecisionStatus.ACTIVE,
                DecisionState.ACTIVE to RecordedFounderDecisionStatus.ACTIVE,
                DecisionState.IMPLEMENTED to RecordedFounderDecisionStatus.ACTIVE,
                DecisionState.VERIFIED to RecordedFounderDecisionStatus.ACTIVE,
                DecisionState.SUPERSEDED to RecordedFounderDecisionStatus.SUPERSEDED,
                DecisionState.RETIRED to RecordedFounderDecisionStatus.EXPIRED,
            ).forEach { (state, expected) ->
                val record = original.copy(state = state)
                f.brain.updateDecision("tenant-a", record, record.state.name)
                val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
                assertEquals(expected, prepared.founderDecisions.single().status)
                assertEquals(record, f.brain.loadDecision("tenant-a", original.decisionId))
            }
            // A REJECTED decision is dropped from the founder decisions altogether, with its
            // record kept.
            val rejected = original.copy(state = DecisionState.REJECTED)
            f.brain.updateDecision("tenant-a", rejected, rejected.state.name)
            assertTrue(
                f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item)).founderDecisions.isEmpty(),
            )
            assertEquals(rejected, f.brain.loadDecision("tenant-a", original.decisionId))
        }
    }

    @Test
    fun `current fact review reminders do not override actual source freshness or conflicts`() {
        Fixture().use { f ->
            val item = f.item()
            val fact = f.founderFact()
            // The fact counts as verified a day ago; each variant changes one thing about its
            // freshness or conflicts.
            val original = fact.copy(verifiedAt = Clock.System.now().minus(1.toDuration(DurationUnit.DAYS)))
            // Only the untouched fact is ACTIVE; AGING or STALE freshness, or any contradictory
            // evidence, gives UNKNOWN.
            listOf(
                original to RecordedFounderDecisionStatus.ACTIVE,
                original.copy(freshness = FactFreshness.AGING) to RecordedFounderDecisionStatus.UNKNOWN,
                original.copy(freshness = FactFreshness.STALE) to RecordedFounderDecisionStatus.UNKNOWN,
                original.copy(contradictoryEvidence = listOf("synthetic-conflicting-evidence")) to RecordedFounderDecisionStatus.UNKNOWN,
            ).forEach { (candidate, expected) ->
                f.facts.updateFact(candidate)
                val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
                assertEquals(expected, prepared.founderDecisions.single().status)
                assertEquals(candidate, f.facts.loadFact("tenant-a", original.factId))
            }
        }
    }

    @Test
    fun `a blocked historical brain approval cannot be reused as current verified evidence`() {
            Fixture().use { f ->
                val item = f.item(id = "axiom")
                val original = f.brainDecision()
                f.brain.insertDecision("tenant-a", original, original.state.name)
                // calder blocks the previously approved decision through governance.
                val blocked = f.governance().transitionDecision("calder", original.decisionId, DecisionState.BLOCKED, "tenant-a")
                val evidenceId = "brain-decision:${original.decisionId}"
                val prepared = f.runtime.prepareDecisionInputs(
                    item,
                    "tenant-a",
                    f.model,
                    Clock.System.now(),
                    emptyList(),
                    f.plan(item).copy(evidenceIds = listOf(evidenceId)),
                )
                // Citing the blocked decision as evidence gives PARTIAL state and blocks
                // generation.
                assertEquals(RecommendationEvidenceState.PARTIAL, prepared.evidence.single().state)
                assertFalse(prepared.permitsGeneration)
                // A reply that still presents the old approval as a verified fact.
                val candidate = ExecutiveRecommendationDto(
                    claims = listOf(
                        RecommendationClaimDto(
                            id = "old-approval",
                            classification = RecommendationClaimClassification.VERIFIED_FACT,
                            text = "Recorded human-approved decision: ${original.recommendation}",
                            evidenceIds = listOf(evidenceId),
                        ),
                    ),
                )
                val stored = f.runtime.prepare(
                    item,
                    "tenant-a",
                    f.model,
                    f.json.encodeToString(ExecutiveRecommendationDto.serializer(), candidate),
                    Clock.System.now(),
                )
                // It is refused on two counts: the fact claim is unsupported and the
                // decision-critical provenance is incomplete.
                assertTrue(stored.validation.issues.any { it.code == "UNSUPPORTED_FACT" })
                assertTrue(stored.validation.issues.any { it.code == "DECISION_CRITICAL_PROVENANCE_INCOMPLETE" })
                assertFalse(stored.validation.permitsDelivery)
                assertEquals(blocked, f.brain.loadDecision("tenant-a", original.decisionId))
                assertEquals(0, f.calls)
            }
    }

    @Test
    fun `a referenced unknown decision requires refresh even with current evidence and a different subject`() {
        Fixture().use { f ->
            val now = Clock.System.now()
            // Positional evidence that is retrieved, COMPLETE and VERIFIED_FACT.
            val source = RecommendationEvidenceDto(
                "decision-evidence",
                "tenant-a",
                "tenant-a",
                "SYNTHETIC_TEST",
                "v1",
                now,
                RecommendationClaimClassification.VERIFIED_FACT,
                RecommendationEvidenceState.COMPLETE,
                RecommendationRetrievalStatus.RETRIEVED,
                "Synthetic recorded decision evidence",
                subject = "synthetic-decision-subject",
            )
            // Recorded decision whose status is already UNKNOWN.
            val recorded = RecordedFounderDecisionDto(
                id = "known-decision",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                subject = source.subject,
                evidenceId = source.id,
                status = RecordedFounderDecisionStatus.UNKNOWN,
                decision = source.statement,
            )
            // The acknowledgement names the recorded id but a different subject.
            val candidate = ExecutiveRecommendationDto(
                claims = listOf(
                    RecommendationClaimDto(
                        id = "record",
                        classification = RecommendationClaimClassification.VERIFIED_FACT,
                        text = source.statement,
                        evidenceIds = listOf(source.id),
                    ),
                ),
                founderDecisionRequests = listOf(
                    FounderDecisionRequestDto("another-subject", recorded.id, FounderDecisionRequestKind.ACKNOWLEDGE),
                ),
            )
            // requiredEvidenceComplete is set, so incomplete evidence cannot explain the result.
            val verdict = ExecutiveRecommendationValidator().validate(
                candidate,
                "synthetic-test",
                ExecutiveRecommendationContext(
                    executiveId = "axiom",
                    tenantId = "tenant-a",
                    companyId = "tenant-a",
                    model = f.model,
                    modelUseRisk = ExecutiveModelUseRisk.EVIDENCE_EXTRACTION,
                    generatedAtUtc = now,
                    evidence = listOf(source),
                    founderDecisions = listOf(recorded),
                    requiredEvidenceComplete = true,
                ),
            )
            // The id reference alone is enough: the unknown decision needs refresh, and it is not
            // reported as expired or superseded.
            assertTrue(verdict.issues.any { it.code == "DECISION_STATUS_NEEDS_REFRESH" })
            assertTrue(verdict.issues.none { it.code == "EXPIRED_OR_SUPERSEDED_DECISION" })
            assertFalse(verdict.permitsDelivery)
        }
    }

    // Scenario tests against a shared fixture. They check how decision preparation, revalidation,
    // founder-fact verification and company-brain approvals behave when sources change.
    @Test fun mixed_stored_and_calder_preview_finance_import_rows_prepare_recommendations_without_throwing() = Fixture().use { f ->
        val item = f.item(); val now = Clock.System.now()
        val storedRow = FinanceImportService.StoredRow("BALANCE", "2026-09-30", "2026-09", "synthetic-bank", "cash",
            "Synthetic stored row", "1500.00", "NZD", "synthetic-stored-row", 13, emptyList())
        // Preview revenue row 7, whose amount text 2400.50 matches its numeric value.
        val previewRow = CalderPreviewRowDto(7, "2026-09", "2026-09-30", "200", "Operating Revenue",
            "Calder preview row", "REVENUE_RECURRING", "NZD", "2400.50", 2400.50,
            rowHash = "abcdef1234567890")
        val previewSourceRef = "fin-imp-test:r7:abcdef123456"
        // Preview expense row 8, whose amount text is a debit and credit pair while its numeric
        // value is 1500.00.
        val xeroPreviewRow = CalderPreviewRowDto(8, "2026-09", "2026-09-30", "400", "Xero Trial Balance Expense",
            "Xero trial balance row", "OPEX_GENERAL", "NZD", "DR 1500.00 / CR 0.00", 1500.00,
            rowHash = "fedcba0987654321")
        val xeroPreviewSourceRef = "fin-imp-test:r8:fedcba098765"
        // Records the stored row through the import service and appends one audit entry per
        // preview row, carrying the row number, amount, currency, period end and classification
        // that preparation reads back.
        f.database.withConnection { connection ->
            FinanceImportService(connection).record(f.tenant, storedRow, "synthetic-stored-source.csv", 0.96, now)
            AuditRepository(connection).append("tenant-a", now, "x-sp44-registered", "synthetic-preview", "SUCCESS",
                "Synthetic registered source", null, null, previewSourceRef, null,
                emptyMap(), mapOf("rowNumber" to "7", "amount" to previewRow.amount, "currency" to previewRow.currency,
                    "periodEnd" to previewRow.periodEnd, "period" to previewRow.period,
                    "classification" to previewRow.classification, "recurrenceHint" to previewRow.recurrenceHint,
                    "evidenceRef" to previewRow.evidenceRef, "lineDebit" to "2400.50", "lineCredit" to "0.00"))
            AuditRepository(connection).append("tenant-a", now, "x-sp43-xero-trial-balance-parsed", "synthetic-xero-preview",
                "SUCCESS", "Synthetic registered Xero source", null, null,
                xeroPreviewSourceRef, null,
                emptyMap(), mapOf("rowNumber" to "8", "amount" to xeroPreviewRow.amount, "currency" to xeroPreviewRow.currency,
                    "periodEnd" to xeroPreviewRow.periodEnd, "classification" to xeroPreviewRow.classification,
                    "evidenceRef" to xeroPreviewRow.evidenceRef, "lineDebit" to "1500.00", "lineCredit" to "0.00",
                    "mappingConfirmed" to "true"))
        }
        // Evidence ids are finance-row: plus the SHA-256 of source reference, a colon and the line
        // or row number; for the first preview row the hashed text is
        // fin-imp-test:r7:abcdef123456:7.
        val storedId = "finance-row:${ExecutiveRecommendationValidator.sha256("${storedRow.sourceRef}:${storedRow.lineNumber}")}"
        val previewId = "finance-row:${ExecutiveRecommendationValidator.sha256("$previewSourceRef:${previewRow.rowNumber}")}"
        val xeroPreviewId = "finance-row:${ExecutiveRecommendationValidator.sha256("$xeroPreviewSourceRef:${xeroPreviewRow.rowNumber}")}"
        // The plan cites all three rows and asks for an INPUT_SUBTOTAL over the second preview
        // row.
        val plan = f.plan(item).copy(evidenceIds = listOf(storedId, previewId, xeroPreviewId),
            calculations = listOf(ExecutiveFinancialMethodRequestDto("xero_subtotal",
                ExecutiveFinancialMethod.INPUT_SUBTOTAL, mapOf("xero_trial_balance" to xeroPreviewId))))
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, now, emptyList(), plan)
        assertTrue(prepared.permitsGeneration)
        // All three rows resolve to evidence without throwing, and generation is permitted.
        assertEquals(3, prepared.evidence.size)
        val previewEvidence = prepared.evidence.single { it.id == previewId }
        // The first preview row keeps its textual amount 2400.50 and its currency, with lineage
        // naming the audit source reference, period and row number 7.
        assertEquals("2400.50", previewEvidence.value)
        assertEquals("NZD", previewEvidence.currency)
        assertEquals(RecommendationSourceLineageDto(previewSourceRef, reportingPeriod = "2026-09", lineNumber = 7), previewEvidence.sourceLineage)
        val xeroEvidence = prepared.evidence.single { it.id == xeroPreviewId }
        // The second preview row's value comes from its numeric amount, 1500.00 as a Double
        // printing as 1500.0, not from the debit and credit text; the regex confirms a plain
        // decimal.
        assertEquals("1500.0", xeroEvidence.value)
        assertTrue(Regex("-?[0-9]+(?:\\.[0-9]+)?").matches(xeroEvidence.value!!))
        // The subtotal reports that amount at two decimals, 1500.00.
        assertEquals("1500.00", prepared.calculations.single().result!!.deterministicResult)
        assertEquals(0, f.calls)
    }

    @Test fun source_reference_drift_during_generation_is_durable_and_cannot_release_calder() = Fixture().use { f ->
        val item = f.item()
        // During generation only the seeded fact's evidence field changes.
        f.afterGenerate = {
            f.facts.updateFact(f.fact.copy(evidence = "synthetic-changed-after-capture"))
        }
        val result = f.executor().execute(item.id, "tenant-a", "synthetic-human",
            decisionPlan = f.plan(item))
        val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        assertFalse(completed.validation!!.permitsDelivery)
        assertTrue(completed.validation!!.issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        // The stored preparation keeps the reference captured before generation, while validation
        // and later revalidation both report DECISION_SOURCES_CHANGED.
        assertEquals(f.fact.evidenceReference, f.stored(item).decisionPreparation!!
            .evidence.single().sourceLineage!!.sourceReference)
        assertTrue(f.runtime.revalidate(item, "tenant-a", f.stored(item), Clock.System.now())
            .issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        assertEquals(1, f.calls)
    }

    @Test fun founder_fact_decisions_require_current_non_executive_verification_without_rewriting_history() = Fixture().use { f ->
        val item = f.item()
        // Seeded fact recast as a founder decision recorded a day ago.
        val declared = f.fact.copy(domain = FinanceDomain.DECISIONS, sourceType = "FOUNDER",
            recordedAt = Clock.System.now().minus(1.days))
        // Only the first variant is listed; a padded executive verifier or a verification a day in
        // the future leaves zero founder decisions.
        for ((index, fact) in listOf(
            declared,
            declared.copy(verifiedBy = "  CALDER  "),
            declared.copy(verifiedAt = Clock.System.now().plus(1.days))
        ).withIndex()) {
            f.facts.updateFact(fact)
            val inputs = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model,
                Clock.System.now(), emptyList(), f.plan(item))
            assertEquals(if (index == 0) 1 else 0, inputs.founderDecisions.size)
            assertEquals(fact, f.facts.loadFact("tenant-a", fact.factId),
                "Truth history is not silently rewritten.")
        }
    }

    @Test fun company_brain_approvals_require_current_non_executive_identity_and_preserve_original_records() = Fixture().use { f ->
        val item = f.item()
        val now = Clock.System.now()
        val original = f.brainDecision(now)
        f.brain.insertDecision("tenant-a", original, original.state.name)
        // Both names hold the same approval outcome, and each variant copies it.
        val approvalOutcome = original.approvalOutcome!!
        val approvalOutcome1 = original.approvalOutcome!!
        // As inserted the decision is listed; an approval by a padded executive name or one dated
        // a day ahead leaves none, and each record is stored exactly as written.
        for ((index, record) in listOf(
            original,
            original.copy(approvalOutcome = approvalOutcome.copy(
                approvedBy = "  CALDER  ")),
            original.copy(approvalOutcome = approvalOutcome1.copy(
                approvedAt = now.plus(1.days)))
        ).withIndex()) {
            f.brain.updateDecision("tenant-a", record, record.state.name)
            val inputs = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model,
                Clock.System.now(), emptyList(), f.plan(item))
            assertEquals(if (index == 0) 1 else 0, inputs.founderDecisions.size)
            assertEquals(record, f.brain.loadDecision("tenant-a", record.decisionId))
        }
    }

    @Test fun a_recorded_founder_fact_marked_stale_remains_known_but_not_active() = Fixture().use { f ->
        val item = f.item()
        val original = f.founderFact()
        // markStale keeps the fact listed as a founder decision but with status UNKNOWN.
        val stale = f.finance.markStale(f.tenant, original.factId, "Synthetic freshness review")
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model,
            Clock.System.now(), emptyList(), f.plan(item))
        assertEquals(listOf(original.factId), prepared.founderDecisions.map { it.id })
        assertEquals(
            RecordedFounderDecisionStatus.UNKNOWN,
            prepared.founderDecisions.single().status
        )
        assertEquals(stale, f.facts.loadFact("tenant-a", original.factId))
        // The stale record keeps the original claim and verification time, and the model is never
        // called.
        assertEquals(original.claim, stale.claim)
        assertEquals(original.verifiedAt, stale.verifiedAt)
        assertEquals(0, f.calls)
    }
}
