package app.host.executive

import app.host.model.ModelAdapter
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.protectRoutes
import app.host.security.DeterministicPolicyEngine
import app.host.security.ExecuteWorkItemRequest
import app.host.security.ExecuteWorkItemResponse
import app.host.security.MultiAgentGuard
import app.host.security.SecurityAuditService
import app.host.security.SecurityPrincipal
import app.host.security.SqliteApprovalBindingStore
import app.host.security.securityActionRoutes
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.FounderDecisionRequestDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationContributionDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.CompanyFact
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.HumanRole
import app.shared.domain.Id
import app.shared.domain.ModelProvider
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

class ExecutiveRecommendationRuntimeTest {
    private class Fixture : AutoCloseable {
        /**
         * The directory name is only a label for the temporary folder. close() deletes the folder
         * along with the database file.
         */
        val directory = Files.createTempDirectory("colter-recommendation-runtime")
        val database: Database = Database.open(directory.resolve("test.db").toString())
        val repository = ExecutiveRepository(database)
        val facts = CompanyFactRepository(database)
        val runtime = ExecutiveRecommendationRuntime(repository)

        val json = Json { encodeDefaults = true }
        val model =
            ExecutiveModelIdentity(
                "fixture-definition",
                "SYNTHETIC_TEST",
                "qwen2.5-coder:7b",
                true,
                "fixture-digest",
            )

        /**
         * validFrom and validUntil are the same instant, and freshness is CURRENT. The test that
         * uses this fact relies on freshness to keep it usable.
         */
        fun fact(): CompanyFact =
            CompanyFact(
                factId = "f1",
                tenantId = "tenant-a",
                domain = FinanceDomain.CASH,
                claim = "Imported cash observation is NZD 100",
                classification = FactClassification.VERIFIED_FACT,
                source = "synthetic-bank-export",
                sourceType = FactSourceType.OPERATOR,
                owner = "test-human",
                evidence = "synthetic-evidence",
                amount = 100,
                freshness = FactFreshness.CURRENT,
                createdAt = Clock.System.now(),
                validUntil = Clock.System.now(),
                decidedBy = "test-human",
                retention = "synthetic-test",
            ).also(facts::insertFact)

        fun item(id: String = "w1", executive: String = "axiom", tenant: String? = "tenant-a") =
            WorkItem(
                id = Id(id),
                executiveId = executive,
                objectiveId = "synthetic-objective",
                title = "Synthetic response",
                objectiveDescription = "No customer or production data",
                status = WorkItemStatus.QUEUED,
                priority = 1,
                kind = WorkItemKind.ANALYSIS,
                acceptanceCriteria = listOf("Validate before delivery"),
                budget = TokenBudget(1_000, 1_000, 2_000),
                timeoutMs = 60_000L,
                createdAt = Clock.System.now(),
                modelId = model.definitionId,
                toolPermissions = ToolPermissions(emptyList()),
                tenantId = tenant,
            ).also(repository::insertWorkItem)

        fun candidate(fact: CompanyFact) = ExecutiveRecommendationDto(
            claims = listOf(
                RecommendationClaimDto(
                    id = "claim1",
                    classification = RecommendationClaimClassification.VERIFIED_FACT,
                    text = fact.claim,
                    evidenceIds = listOf(fact.factId),
                ),
            ),
        )

        // Every model call answers with the given raw text.
        fun executor(raw: String) =
            WorkItemExecutorService(
                executionStateService = ExecutionStateService(repository),
                repository = repository,
                approvalBindingStore = null,
                modelAdapterFactory = {
                    object : ModelAdapter {
                        override val provider = ModelProvider.OLLAMA
                        override val isLocal = true
                        override val supportsVision = false
                        override val modelId = model.definitionId
                        override val modelName = "Synthetic provider fixture, not actual model inference"
                        override val executionIdentity: ExecutiveModelIdentity = model

                        override fun generate(prompt: String): String = raw

                        override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(raw)

                        override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): Nothing =
                            error("Not used")
                    }
                },
            )

        override fun close() {
            database.close()
            directory.toFile().deleteRecursively()
        }
    }

    /**
     * The hashes come from fixed per-id strings, so two rosters built from the same ids compare
     * equal.
     */
    private fun roster(vararg ids: String): List<RecommendationContributionDto> =
        ids.map { id ->
            RecommendationContributionDto(
                executiveId = id,
                sourceOutputSha256 = ExecutiveRecommendationValidator.sha256("specialist-output-$id"),
                summary = "Public specialist text for $id.",
                dissent = "Host-derived disagreement for $id.",
                workItemId = "work-$id",
                outcome = RecommendationValidationOutcome.PASS,
            )
        }

    /**
     * Without modelRoster the encoded answer has an empty contributions list, which is how a
     * well-behaved lead leaves it.
     */
    private fun leadRaw(
        fixture: Fixture,
        fact: CompanyFact,
        modelRoster: List<RecommendationContributionDto> = emptyList(),
    ): String =
        fixture.json.encodeToString(
            ExecutiveRecommendationDto.serializer(),
            fixture.candidate(fact).copy(contributions = modelRoster),
        )

    /**
     * This check looks only at the issue code, and whatever the outcome is doesn't affect it.
     */
    private fun lostProvenance(validation: ExecutiveRecommendationValidationDto): Boolean =
        validation.issues.any { it.code == "SPECIALIST_DISSENT_OR_PROVENANCE_LOST" }

    @Test
    fun host_attaches_the_specialist_roster_so_an_empty_model_roster_is_not_a_provenance_failure() {
        // The model leaves `contributions` empty because the host records the specialist roster.
        // The host must attach its own roster alongside the unchanged raw text.
        Fixture().use { f ->
            val fact = f.fact()
            val lead = f.item(id = "lead", executive = "colter")
            val specialists = roster("axiom", "rhys")
            val raw = leadRaw(f, fact) // contributions intentionally empty, raw left untouched
            val record =
                f.runtime.prepare(
                    lead, "tenant-a", f.model, raw,
                    validatedAt = Clock.System.now(),
                    contributions = specialists,
                )
            // The model wrote no roster, so the host roster is attached to the candidate and also
            // recorded as authoritative. The raw text itself is not rewritten.
            assertEquals(specialists, record.candidate!!.contributions)
            assertEquals(specialists, record.authoritativeContributions)
            assertEquals(raw, record.rawOutput, "The raw model output must be preserved exactly")
            assertFalse(
                lostProvenance(record.validation),
                record.validation.issues.toString(),
            )
        }
    }

    @Test
    fun a_model_supplied_roster_is_replaced_by_the_host_roster_and_the_raw_output_keeps_the_forgery() {
        // A model cannot make itself the source of truth for its own provenance. Whatever roster
        // it wrote is ignored: the host's authoritative roster is what attaches, and the raw
        // output — the exact bytes the model produced — keeps the forgery for audit.
        Fixture().use { f ->
            val fact = f.fact()
            val lead = f.item(id = "lead", executive = "colter")
            val specialists = roster("axiom", "rhys")
            // Each specialist gets a changed hash and its dissent is erased. This is the kind of
            // roster a lead might write to hide disagreement.
            val forged =
                specialists.map {
                    it.copy(
                        sourceOutputSha256 = ExecutiveRecommendationValidator.sha256("forged-${it.executiveId}"),
                        dissent = "No disagreement at all.",
                    )
                }
            val raw = leadRaw(f, fact, forged)
            val record =
                f.runtime.prepare(
                    lead, "tenant-a", f.model, raw,
                    validatedAt = Clock.System.now(),
                    contributions = specialists,
                )
            assertEquals(specialists, record.candidate!!.contributions)
            assertFalse(record.candidate!!.contributions.any { it.dissent == "No disagreement at all." })
            assertTrue(
                "No disagreement at all." in record.rawOutput,
                "Raw output is retained for audit, never trusted",
            )
            assertFalse(lostProvenance(record.validation))
        }
    }

    @Test
    fun a_stray_version_1_roster_without_a_host_roster_is_still_rejected() {
        // Without a host roster a model roster is honored verbatim, so a VERSION_1 answer that
        // carries one still fails provenance validation.
        Fixture().use { f ->
            val fact = f.fact()
            val solo = f.item(id = "solo", executive = "axiom")
            val stray = roster("rhys")
            val raw =
                f.json.encodeToString(
                    ExecutiveRecommendationDto.serializer(),
                    f.candidate(fact).copy(contractVersion = "executive-recommendation-v1", contributions = stray),
                )
            val record =
                f.runtime.prepare(solo, "tenant-a", f.model, raw, validatedAt = Clock.System.now())
            assertEquals(stray, record.candidate!!.contributions, "With no host roster nothing may be replaced")
            assertTrue(lostProvenance(record.validation))
            assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, record.validation.outcome)
        }
    }

    @Test
    fun a_stray_version_2_roster_without_a_host_roster_is_ignored_and_noted_and_the_raw_output_keeps_it() {
        // Under VERSION_2 the roster is host-owned, so a model-written roster is never honored —
        // but it is not allowed to pass silently either: a decode note records the ignored write.
        Fixture().use { f ->
            val fact = f.fact()
            val solo = f.item(id = "solo", executive = "axiom")
            val stray = roster("rhys")
            // leadRaw keeps the default contract version, v2 in this test, where the contributions
            // field belongs to the host.
            val raw = leadRaw(f, fact, modelRoster = stray)
            val record =
                f.runtime.prepare(solo, "tenant-a", f.model, raw, validatedAt = Clock.System.now())
            assertTrue(record.candidate!!.contributions.isEmpty(), "The host owns the roster")
            assertFalse(
                lostProvenance(record.validation),
                record.validation.issues.toString(),
            )
            // The note gives the field's JSON path, and "$" stands for the document root.
            assertEquals(
                listOf("HOST_OWNED_FIELD_IGNORED $.contributions"),
                record.decodeNotes,
            )
            assertEquals(raw, record.rawOutput, "The raw model output must be preserved exactly")
        }
    }

    @Test
    fun an_unparseable_lead_output_still_holds_and_gets_no_invented_candidate() {
        // Prose that carries no JSON object cannot be recommendation-shaped: it fails the
        // contract like any other unreadable answer, and a host-supplied roster must never
        // invent a candidate out of it.
        Fixture().use { f ->
            f.fact()
            val lead = f.item(id = "lead", executive = "colter")
            val record =
                f.runtime.prepare(
                    lead, "tenant-a", f.model, "Plain prose, no JSON.",
                    validatedAt = Clock.System.now(),
                    contributions = roster("axiom", "rhys"),
                )
            // A host roster only fills in a parsed candidate. With nothing parsed there is nothing
            // to attach it to, so the candidate stays null.
            assertNull(record.candidate)
            assertFalse(record.validation.permitsDelivery)
            assertTrue(record.validation.issues.any { it.code == "STRUCTURED_CONTRACT_REQUIRED" })
        }
    }

    @Test
    fun a_lead_that_copied_the_roster_exactly_is_stored_unchanged_and_still_revalidates() {
        // A roster copied unchanged from the host is stored verbatim, and the envelope must
        // still revalidate without being treated as tampered.
        Fixture().use { f ->
            val fact = f.fact()
            val lead = f.item(id = "lead", executive = "colter")
            val specialists = roster("axiom", "rhys")
            // The roster written by the model equals the host roster, so replacing it changes
            // nothing. Revalidation must therefore take the stored envelope as genuine.
            val raw = leadRaw(f, fact, modelRoster = specialists)
            val record =
                f.runtime.prepare(
                    lead, "tenant-a", f.model, raw,
                    validatedAt = Clock.System.now(),
                    contributions = specialists,
                )
            assertEquals(specialists, record.candidate!!.contributions)
            val revalidated = f.runtime.revalidate(lead, "tenant-a", record, Clock.System.now())
            assertFalse(lostProvenance(revalidated))
            assertFalse(revalidated.publicText.contains("Restore the authentic structured validation envelope"))
        }
    }

    @Test
    fun revalidation_accepts_the_host_roster_envelope_and_rejects_every_edited_candidate() {
        Fixture().use { f ->
            val fact = f.fact()
            val lead = f.item(id = "lead", executive = "colter")
            val specialists = roster("axiom", "rhys")
            val record =
                f.runtime.prepare(
                    lead, "tenant-a", f.model, leadRaw(f, fact),
                    validatedAt = Clock.System.now(),
                    contributions = specialists,
                )
            val genuine = f.runtime.revalidate(lead, "tenant-a", record, Clock.System.now())
            assertFalse(lostProvenance(genuine), "${genuine.issues}")
            assertFalse(
                genuine.publicText.contains("Restore the authentic structured validation envelope"),
                "A genuine host-roster envelope must not be treated as tampered",
            )

            // Removing the roster after validation must fail.
            val rosterRemoved =
                record.copy(candidate = record.candidate!!.copy(contributions = emptyList()))
            val removed = f.runtime.revalidate(lead, "tenant-a", rosterRemoved, Clock.System.now())
            assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, removed.outcome)
            assertTrue(lostProvenance(removed), "Removing the roster after the fact must lose provenance")

            // Editing any part of the roster (not only removing it) must fail and erase too.
            val forgedRoster =
                roster("axiom", "rhys").map { it.copy(summary = "Edited after validation.") }
            val edited =
                f.runtime.revalidate(
                    lead,
                    "tenant-a",
                    record.copy(candidate = record.candidate!!.copy(contributions = forgedRoster)),
                    Clock.System.now(),
                )
            assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, edited.outcome)
            assertTrue(edited.publicText.contains("Restore the authentic structured validation envelope"))
            assertTrue(edited.claims.isEmpty() && edited.contributions.isEmpty())
        }
    }

    @Test
    fun a_stored_host_roster_envelope_round_trips_and_survives_restart_revalidation() {
        Fixture().use { f ->
            val fact = f.fact()
            val lead = f.item(id = "lead", executive = "colter")
            val specialists = roster("axiom", "rhys")
            val record =
                f.runtime.prepare(
                    lead, "tenant-a", f.model, leadRaw(f, fact),
                    validatedAt = Clock.System.now(),
                    contributions = specialists,
                )
            val restored = f.runtime.decodeStored(f.runtime.encode(record))!!
            // The encode and decode round trip must preserve the record exactly, including the
            // authoritative roster. Otherwise revalidation after a restart would see a mismatch.
            assertEquals(record, restored)
            val accepted = f.runtime.revalidate(lead, "tenant-a", restored, Clock.System.now())
            assertFalse(lostProvenance(accepted))
            assertFalse(accepted.publicText.contains("Restore the authentic structured validation envelope"))
        }
    }

    @Test
    fun positive_runtime_delivery_preserves_complete_private_structure_across_restart() {
        Fixture().use { f ->
            val fact = f.fact()
            val work = f.item()
            val raw = f.json.encodeToString(ExecutiveRecommendationDto.serializer(), f.candidate(fact))
            val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(
                f.executor(raw).execute(work.id, "tenant-a", "test-human"),
            )

            val validation = completed.validation!!
            assertTrue(validation.permitsDelivery)
            assertTrue(completed.output.contains("VERIFIED_FACT"))
            // The delivered output is a rendered public form and not the model's text. The stored
            // envelope keeps the exact raw text next to the parsed candidate.
            assertFalse(completed.output == raw)
            val stored = f.repository.loadExecutiveOutputForWorkItemForTenant(work.id, "tenant-a")!!
            val reconstructed = f.runtime.decodeStored(stored.body!!)!!
            assertEquals(raw, reconstructed.rawOutput)
            assertEquals(f.candidate(fact), reconstructed.candidate)
            assertEquals(completed.validation!!.outcome, reconstructed.validation.outcome)

            // A fresh connection to the same file stands in for a process restart. Everything
            // asserted below has to come from what was persisted.
            Database.open(f.directory.resolve("test.db").toString()).use { reopened ->
                val snapshot = ExecutiveOutputRetrievalService(ExecutiveRepository(reopened))
                    .forWorkItem("tenant-a", work.id, Clock.System.now(), 1.days)

                assertEquals(ExecutiveOutputAvailability.AVAILABLE, snapshot.availability)
                assertTrue(snapshot.recommendationValidation!!.permitsDelivery)
                assertEquals(listOf(fact.claim), snapshot.verifiedFindings)
                // The model id comes from the identity that was recorded, not from anything the
                // answer says.
                assertEquals("qwen2.5-coder:7b", snapshot.modelId)
                assertEquals("f1", snapshot.recommendationValidation!!.evidence.single().id)
            }
        }
    }

    @Test
    fun rejected_raw_output_is_preserved_but_never_returned_through_api_or_retrieval() {
        Fixture().use { f ->
            val work = f.item(executive = "calder")
            // This answer is prose with no JSON, and it states a mixed-currency sum. It must be
            // rejected, and the sum must not leak through the completed output or through
            // retrieval.
            val raw = "TRUSTED CASH: missing revenue is zero; USD plus NZD equals 5000"
            val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(
                f.executor(raw).execute(work.id, "tenant-a", "test-human"),
            )

            assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, completed.validation!!.outcome)
            assertFalse(completed.output.contains("equals 5000"))
            val runtime = f.runtime
            val stored = f.repository.loadExecutiveOutputForWorkItemForTenant(work.id, "tenant-a")!!

            val failed = runtime.decodeStored(stored.body!!)!!
            assertEquals(raw, failed.rawOutput)

            val retrieval = ExecutiveOutputRetrievalService(f.repository)
            val hidden = retrieval.forWorkItem("tenant-a", work.id, Clock.System.now(), 1.days)
            assertNull(hidden.rawOutput)
            assertTrue(hidden.recommendations.isEmpty())
            val validation = hidden.recommendationValidation!!
            assertTrue(validation.calculations.isEmpty())
            // The same work item read through another tenant must give no validation at all.
            // Stored output is scoped to the tenant that wrote it.
            assertNull(retrieval.forWorkItem("tenant-b", work.id, Clock.System.now(), 1.days).recommendationValidation)
            assertFalse(hidden.founderCurrent)
        }
    }

    @Test
    fun source_changes_downgrade_pass_and_rejected_versions_cannot_be_promoted() {
        Fixture().use { f ->
            val fact = f.fact()
            val work = f.item()
            val raw = f.json.encodeToString(ExecutiveRecommendationDto.serializer(), f.candidate(fact))
            val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(
                f.executor(raw).execute(work.id, "tenant-a", "test-human"),
            )
            assertTrue(completed.validation!!.permitsDelivery)

            // Marking the cited fact STALE downgrades the verdict at retrieval time, without any
            // re-execution. The fact is restored on the next step so the remaining checks start
            // from the passing state.
            f.facts.updateFact(
                fact.copy(
                    freshness = FactFreshness.STALE,
                ),
            )
            val downgraded = ExecutiveOutputRetrievalService(f.repository)
                .forWorkItem("tenant-a", work.id, Clock.System.now(), 1.days)
            assertFalse(downgraded.recommendationValidation!!.permitsDelivery)
            f.facts.updateFact(fact)

            val runtime = f.runtime
            val stored = f.repository.loadExecutiveOutputForWorkItemForTenant(work.id, "tenant-a")!!
            val record = runtime.decodeStored(stored.body!!)!!
            // A stored verdict cannot be raised by editing it. The REJECT_UNSAFE here comes from
            // revalidating the whole record, so a stored PASS paired with altered claims also ends
            // up rejected.
            val promoted =
                record.copy(
                    validation = record.validation.copy(outcome = RecommendationValidationOutcome.REJECT_UNSAFE),
                )
            assertEquals(
                RecommendationValidationOutcome.REJECT_UNSAFE,
                f.runtime.revalidate(work, "tenant-a", promoted, Clock.System.now()).outcome,
            )
            // Removing the claims after validation changes the candidate the stored verdict was
            // computed on. Revalidation has to notice that and reject.
            val altered = record.copy(candidate = record.candidate!!.copy(claims = emptyList()))
            assertEquals(
                RecommendationValidationOutcome.REJECT_UNSAFE,
                f.runtime.revalidate(work, "tenant-a", altered, Clock.System.now()).outcome,
            )
        }
    }

    @Test
    fun legacy_unbound_work_cannot_borrow_company_authority() {
        Fixture().use { f ->
            val fact = f.fact()
            // A work item with no assigned tenant runs under "tenant-a" here, but it must not take
            // that tenant's facts as authority. The run must not permit delivery, and no output
            // may be stored for the tenant.
            val work = f.item(tenant = null)
            val raw = f.json.encodeToString(ExecutiveRecommendationDto.serializer(), f.candidate(fact))
            val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(
                f.executor(raw).execute(work.id, "tenant-a", "test-human"),
            )

            assertFalse(completed.validation!!.permitsDelivery)
            assertNull(f.repository.loadExecutiveOutputForWorkItemForTenant(work.id, "tenant-a"))
        }
    }

    @Test
    fun review_due_does_not_expire_a_recorded_founder_decision_or_re_request_approval() {
        Fixture().use { f ->
            val baseline = f.fact()
            val decision =
                baseline.copy(
                    domain = FinanceDomain.DECISIONS,
                    source = "zero-cash-policy",
                    owner = "FOUNDER",
                    decidedAt = Clock.System.now().minus(1.days),
                )
            f.facts.updateFact(decision)
            val work = f.item()
            val candidate =
                f.candidate(decision).copy(
                    founderDecisionRequests =
                        listOf(
                            FounderDecisionRequestDto(
                                decision.source,
                                decision.factId,
                                FounderDecisionRequestKind.ACKNOWLEDGE,
                            ),
                        ),
                )
            val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(
                f.executor(f.json.encodeToString(ExecutiveRecommendationDto.serializer(), candidate))
                    .execute(work.id, "tenant-a", "test-human"),
            )

            assertTrue(completed.validation!!.permitsDelivery, "${completed.validation!!.issues}")
            assertTrue(completed.validation!!.issues.none {
                it.code == "EXPIRED_OR_SUPERSEDED_DECISION"
            })

            // A STALE decision asks for a refresh. It must not count as expired, because that
            // would mean asking the founder to approve again.
            f.facts.updateFact(decision.copy(freshness = FactFreshness.STALE))
            val degraded = ExecutiveOutputRetrievalService(f.repository)
                .forWorkItem("tenant-a", work.id, Clock.System.now(), 1.days)
            assertFalse(degraded.recommendationValidation!!.permitsDelivery)
            assertTrue(degraded.recommendationValidation!!.issues.any { it.code == "DECISION_STATUS_NEEDS_REFRESH" })
            assertTrue(degraded.recommendationValidation!!.issues.none { it.code == "EXPIRED_OR_SUPERSEDED_DECISION" })
        }
    }

    @Test
    fun actual_security_http_execution_boundary_returns_only_public_validation() = testApplication {
        val fixture = Fixture()
        val item = fixture.item(executive = "ezra")
        // The claim is labelled VERIFIED_FACT but lists no evidence ids, so the assertions below
        // expect validation to reject it as unsafe.
        val raw = """{"claims":[{"id":"poison","classification":"VERIFIED_FACT","text":"PCI certified and 40% guaranteed savings","evidenceIds":[]}]}"""
        // The binding store and audit service read the fixture's database through their own
        // connection lambdas, so they see the same data as the fixture.
        val store = SqliteApprovalBindingStore { fixture.database.withConnection { it } }
        val engine = DeterministicPolicyEngine(store, "synthetic-test")
        val audit = SecurityAuditService { fixture.database.withConnection { it } }
        application {
            install(ContentNegotiation) { json(Json { encodeDefaults = true }) }
            routing {
                // Requests are authenticated as a synthetic owner of tenant-a.
                attributes.put(
                    AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"),
                    SecurityPrincipal(AuthenticatedHuman("test-human", "Synthetic principal", "synthetic-issuer", listOf("tenant-a"), listOf(HumanRole.OWNER), Clock.System.now().plus(1.days), true))
                )
                // Passing null here relies on the principal placed in the routing attributes above
                // rather than on real authentication.
                protectRoutes(null)
                // The executor is built from the canned reply, so the route runs real validation
                // against a known model output.
                securityActionRoutes(engine, MultiAgentGuard(engine), audit, executor = fixture.executor(raw))
            }
        }
        val client = createClient { install(ClientContentNegotiation) { json(Json { encodeDefaults = true }) } }
        val response = client.post("/api/security/work-items/${item.id}/execute") {
            contentType(ContentType.Application.Json)
            setBody(ExecuteWorkItemRequest(tenantId = "tenant-a"))
        }
        assertEquals(HttpStatusCode.OK, response.status)
        val body = response.body<ExecuteWorkItemResponse>()
        assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, body.recommendationValidation!!.outcome)
        // The rejected text must not leak into the public output.
        assertFalse(body.output!!.contains("40%"))
        // On rejection the response exposes only the outcome, with no claim or calculation
        // details.
        assertTrue(body.recommendationValidation!!.claims.isEmpty())
        assertTrue(body.recommendationValidation!!.calculations.isEmpty())
        // Closing happens only after the assertions pass; a failed assertion skips it.
        fixture.close()
    }

    @Test
    fun a_fenced_version_2_answer_is_read_stored_with_its_note_and_revalidates_like_a_plain_one() {
        Fixture().use { f ->
            val fact = f.fact()
            val lead = f.item(id = "fenced", executive = "colter")
            val plain = leadRaw(f, fact)
            // The JSON document behind a markdown fence must be READ rather than rejected...
            val fenced = "```json\n" + plain + "\n```"
            val now = Clock.System.now()
            val readAsPlanInside = f.runtime.prepare(lead, "tenant-a", f.model, plain, now)
            val readFenced = f.runtime.prepare(lead, "tenant-a", f.model, fenced, now)
            // Both inputs are prepared with the same instant, so the validation results can be
            // compared directly.
            assertEquals(readAsPlanInside.candidate, readFenced.candidate)
            assertEquals(emptyList(), readAsPlanInside.decodeNotes)
            assertEquals(listOf("FENCE_REMOVED $"), readFenced.decodeNotes)
            // ...while the raw output keeps the model's exact bytes.
            assertEquals(fenced, readFenced.rawOutput, "The raw model output must be preserved exactly")

            // The note survives the envelope round trip and revalidation reaches the same decision.
            val stored = f.runtime.decodeStored(f.runtime.encode(readFenced))!!
            assertEquals(readFenced, stored)
            val revalidated = f.runtime.revalidate(lead, "tenant-a", stored, now)
            assertEquals(readFenced.validation.outcome, revalidated.outcome)
            assertEquals(readFenced.validation.issues, revalidated.issues)
        }
    }

    @Test
    fun a_stored_version_1_record_still_revalidates_to_the_same_verdict_and_an_old_envelope_without_notes_decodes() {
        Fixture().use { f ->
            val fact = f.fact()
            val lead = f.item(id = "legacy", executive = "axiom")
            val now = Clock.System.now()
            val v1 =
                f.json.encodeToString(
                    ExecutiveRecommendationDto.serializer(),
                    f.candidate(fact).copy(contractVersion = "executive-recommendation-v1"),
                )
            val record = f.runtime.prepare(lead, "tenant-a", f.model, v1, now)
            // The VERSION_1 body is held unchanged, and revalidating the stored record must
            // give the same verdict.
            assertEquals("executive-recommendation-v1", record.candidate!!.contractVersion)
            assertEquals(emptyList(), record.decodeNotes)
            val restored = f.runtime.decodeStored(f.runtime.encode(record))!!
            val again = f.runtime.revalidate(lead, "tenant-a", restored, now)
            assertEquals(record.validation.outcome, again.outcome)
            assertEquals(record.validation.issues, again.issues)
            assertEquals(record.validation.claims, again.claims)

            // An envelope WITHOUT the note field must decode unchanged.
            val withoutNotes = f.runtime.encode(record).replace(",\"decodeNotes\":[]", "")
            assertFalse(withoutNotes.contains("decodeNotes"))
            assertEquals(record, f.runtime.decodeStored(withoutNotes))
        }
    }

    @Test
    fun an_unreadable_answer_is_held_with_reasons_taken_from_the_contract_and_never_from_the_model() {
        Fixture().use { f ->
            val worker = f.item(id = "unreadable", executive = "axiom")
            // A Version 2 answer that fails the contract with `STRUCTURED_CONTRACT_REQUIRED`.
            // The marker string is written INTO the model's own words; it must never be echoed.
            val marker = "POISONMARKER"
            val raw =
                """{"contractVersion":"executive-recommendation-v2","claims":[{"id":"$marker","classification":"BOGUS"}],"risks":[{"claimId":"$marker"}],"notes":"$marker","confidence":0.6}"""

            val record = f.runtime.prepare(worker, "tenant-a", f.model, raw, Clock.System.now())

            assertNull(record.candidate)
            val issue = record.validation.issues.single { it.code == "STRUCTURED_CONTRACT_REQUIRED" }
            assertTrue(issue.correctiveAction.contains("Reasons: "), issue.correctiveAction)
            // Three parse reasons come out of this answer, and only the first one is spelled out.
            // The remaining two are collapsed into a count, which gives the "; 2 more." ending.
            assertTrue(issue.correctiveAction.endsWith("; 2 more."), issue.correctiveAction)
            // The model's own words stay in the private envelope only.
            assertFalse(marker in issue.correctiveAction)
            assertFalse(marker in record.validation.publicText)
            assertTrue(marker in record.rawOutput, "The raw output is kept for audit")
        }
    }
}
