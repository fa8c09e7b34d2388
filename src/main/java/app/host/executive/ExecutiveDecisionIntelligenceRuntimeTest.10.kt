package app.host.executive

import app.host.commercial.CompanyRealityFinanceService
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
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.FounderDecisionRequestDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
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
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class ExecutiveDecisionIntelligenceRuntimeTest {
    private class Fixture : AutoCloseable {
        /**
         * Each fixture gets its own temporary directory and database, so tests do not share state.
         */
        val directory = Files.createTempDirectory("colter-decision-intelligence-test")
        val database: Database = Database.open(directory.resolve("test.db").toString())
        val repository: ExecutiveRepository = ExecutiveRepository(database)
        val facts: CompanyFactRepository = CompanyFactRepository(database)
        val brain: KnowledgeBrainRepository = KnowledgeBrainRepository(database)
        val finance: CompanyRealityFinanceService = CompanyRealityFinanceService(facts, CommercialRepository(database))
        val tenant: TenantContext = TenantContext(
            tenantId = "tenant-a",
            companyId = "synthetic-company",
            businessId = "test",
        )
        val runtime = ExecutiveRecommendationRuntime(
            executiveRepository = repository,
        )
        /**
         * Defaults are encoded so that empty lists and default fields appear in the reply text the
         * runtime parses.
         */
        val json: Json = Json { encodeDefaults = true }
        val model: ExecutiveModelIdentity = ExecutiveModelIdentity(
            provider = "fixture",
            model = "SYNTHETIC_TEST",
            promptVersion = "synthetic-no-inference",
            temperatureRecorded = true,
            settingsRef = "fixture-1",
        )

        /**
         * Inserted when the fixture is built, so every plan and candidate that cites fact-1
         * resolves against a stored, current, verified fact.
         */
        val fact: CompanyFact = CompanyFact(
            factId = "fact-1",
            tenantId = "tenant-a",
            domain = FinanceDomain.CASH,
            claim = "Synthetic source, not real company finance",
            classification = FactClassification.VERIFIED_FACT,
            sourceArtifactId = "synthetic-source",
            sourceType = FactSourceType.OPERATOR,
            sourceSystem = "synthetic-human",
            sourceEvidenceRef = "synthetic-evidence",
            sourceVersionAt = 100,
            freshness = FactFreshness.CURRENT,
            asOf = Clock.System.now(),
            verifiedAt = Clock.System.now(),
            verifiedBy = "synthetic-human",
            partition = "test",
        ).also { facts.insertFact(it) }

        var calls: Int = 0
        var prompt: String = ""
        var afterGenerate: () -> Unit = {}

        /**
         * Each call inserts a new work item, so a second item in one fixture needs a different id.
         */
        fun item(id: String = "work-1", executive: String = "calder"): WorkItem {
            val item = WorkItem(
                id = Id(id),
                executiveId = executive,
                objectiveId = "objective-1",
                title = "Synthetic finance question",
                objective = "Explain the supplied source and its limitations.",
                status = WorkItemStatus.QUEUED,
                executionTier = 1,
                kind = WorkItemKind.ANALYSIS,
                successCriteria = listOf("Source-grounded, not customer advice"),
                tokenBudget = TokenBudget(1_000, 1_000, 2_000),
                wallClockBudgetMillis = 60_000,
                createdAt = Clock.System.now(),
                requestedByExecutiveId = "fixture",
                toolPermissions = ToolPermissions(emptyList()),
                scopeTenant = "tenant-a",
            )
            repository.insertWorkItem(item)
            return item
        }

        fun candidate(): ExecutiveRecommendationDto = ExecutiveRecommendationDto(
            claims = listOf(
                RecommendationClaimDto(
                    claimId = "claim-1",
                    classification = RecommendationClaimClassification.VERIFIED_FACT,
                    text = fact.claim,
                    sourceFactIds = listOf(fact.factId),
                ),
            ),
        )

        fun plan(item: WorkItem): ExecutiveDecisionPlanDto = ExecutiveDecisionPlanDto(
            executiveId = item.executiveId,
            workItemId = item.id,
            tenantId = "tenant-a",
            companyId = "tenant-a",
            recommendationDomain = if (item.executiveId == "calder") {
                RecommendationAuthorityDomain.FINANCE
            } else {
                RecommendationAuthorityDomain.TECHNOLOGY
            },
            requestedFactIds = listOf(fact.factId),
        )

        /**
         * Registers the fact through the finance service under the founder source system, unlike
         * the field above, which goes straight into the repository.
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
         * The approval is dated at the given instant and the last review one day earlier, so
         * passing a fixed now makes both timestamps predictable.
         */
        fun brainDecision(now: Instant = Clock.System.now()) = DecisionRecord(
            decisionId = "decision-1",
            decision = "Synthetic recorded company decision",
            decisionState = DecisionState.ACTIVE,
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
            approvalState = ApprovalOutcomeSummary(
                reviewer = "synthetic-human",
                state = "APPROVED",
                decidedAt = now,
                note = "Synthetic approval fixture",
            ),
            createdAt = now,
            lastReviewedAt = now.minus(1.days),
            provenance = listOf("synthetic-evidence"),
        )

        fun governance(): KnowledgeGovernanceService = KnowledgeGovernanceService(
            gateway = LocalObsidianGateway(directory.resolve("vault").toFile()),
            approvalRepository = repository,
            brain = brain,
        )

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
            now = Clock.System.now(),
        )

        /**
         * No agent model is supplied; every tier gets an adapter that writes into this fixture, so
         * its call count and prompt describe what the executor did.
         */
        fun executor(): WorkItemExecutorService = WorkItemExecutorService(
            executionState = ExecutionStateService(repository),
            executiveRepository = repository,
            agentLlm = null,
            adapterForTier = { ExecutorAdapter(this) },
        )

        fun stored(item: WorkItem): StoredExecutiveRecommendation {
            // Loading is scoped to "tenant-a"; the non-null assertions make a test fail at this
            // point if no output was stored for the work item or if the stored body cannot be
            // decoded.
            val record = repository.loadExecutiveOutputForWorkItemForTenant(item.id, "tenant-a")!!
            return runtime.decodeStored(record.body!!)!!
        }

        /**
         * Closes the database before deleting the directory that holds its file.
         */
        override fun close() {
            database.close()
            directory.toFile().deleteRecursively()
        }
    }

    private class ExecutorAdapter(
        private val fixture: Fixture,
    ) : ModelAdapter {
        override fun generateForTenant(
            tenantId: String,
            request: ModelRequest,
        ): ModelResponse {
            // The count also feeds the request id below, so the first call yields "synthetic-1"
            // and each later call a new id, letting a test tell repeated generations apart.
            fixture.calls += 1
            fixture.prompt = request.prompt
            // Runs after the call count and prompt are recorded but before a reply exists, so a
            // test can change repository state mid-generation and see how the executor copes with
            // it.
            fixture.afterGenerate()
            // Every generation returns the same serialized candidate that cites fact-1, so any
            // difference in stored output comes from the runtime rather than from the model reply.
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

}
