/*
 * Builds deterministic synthetic test data for the rich output tests, driving the real validator,
 * snapshot builder, scenario recalculator and gateway rather than mocking them. Evidence DTOs from
 * `evidence` feed `validated`, which wraps them in claims and returns a validation receipt. A
 * receipt, a scope and a layout then go to the shared `builder` to produce a snapshot. `publish`
 * registers a snapshot with a gateway and derives a matching access context, and the `show`
 * extension executes a message against that same gateway and access at the fixed `now`. All
 * tenant, company, conversation and permission values come from the constants, so the pieces agree
 * by construction.
 */
package app.host.executive.richoutput

import app.host.executive.ExecutiveRecommendationContext
import app.host.executive.ExecutiveRecommendationValidator
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RichDataAccessContext
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataQueryDto
import app.shared.contracts.http.RichDataReferenceDto
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataViewDto
import app.shared.contracts.http.RichDataViewKind
import kotlinx.datetime.Instant

/**
 * Deterministic domain fixtures. Every source is explicitly synthetic.
 */
internal object RichOutputFixtures {

    /**
     * These identifiers are reused by evidence, the validation context, the scope, messages and
     * the access context, so every fixture belongs to one tenant, company, conversation and
     * permission version.
     */
    const val TENANT: String = "tenant-a"
    const val COMPANY: String = "company-a"
    const val CONVERSATION: String = "conversation-1"
    const val PERMISSION: String = "permission-v1"

    /**
     * The instants are in strict order: sourcedAt < validatedAt < asOf < scenarioAt < now < until.
     * Evidence is retrieved at sourcedAt, receipts default to validatedAt, scopes to asOf,
     * scenarios to scenarioAt, `show` runs at now, and evidence and scopes expire at until.
     */
    val sourcedAt: Instant = Instant.parse("2026-10-09T10:00:00Z")
    val validatedAt: Instant = Instant.parse("2026-10-09T11:00:00Z")
    val asOf: Instant = Instant.parse("2026-10-09T11:30:00Z")
    val scenarioAt: Instant = Instant.parse("2026-10-09T11:45:00Z")
    val now: Instant = Instant.parse("2026-10-09T12:00:00Z")
    val until: Instant = Instant.parse("2026-10-10T00:00:00Z")

    /**
     * The one model identity placed in every validation context that `validated` builds.
     */
    val model = ExecutiveModelIdentity(
        definitionId = "test-definition",
        provider = "SYNTHETIC_TEST",
        modelId = "qwen2.5-coder:7b",
        local = true,
        digest = "fixture-digest",
    )

    /**
     * Default classification for `Col` and for `evidence`.
     */
    private val FACT = RecommendationClaimClassification.VERIFIED_FACT
    /**
     * A single validator instance shared by every `validated` call.
     */
    private val validator = ExecutiveRecommendationValidator()
    /**
     * A single builder shared by `pipeline` and `finance`, and exposed for tests that build
     * snapshots directly.
     */
    val builder = ExecutiveRichDataSnapshotBuilder()

    /**
     * Describes one table column for `table`. `unit`, `currency`, `classification` and `subject`
     * are copied onto each cell's evidence, while `type` and `denominator` go to the column spec.
     * `subject` defaults to the column id.
     */
    data class Col(
        val id: String,
        val label: String,
        val subject: String = id,
        val unit: String? = null,
        val currency: String? = null,
        val classification: RecommendationClaimClassification = FACT,
        val type: RichDataColumnType? = null,
        val denominator: String? = null,
    )

    /**
     * Six columns mixing classifications: value is an NZD money estimate, target is user-supplied
     * NZD money, count is a count, rate is an estimated ratio, and updated is typed INSTANT with
     * no unit.
     */
    val pipelineColumns = listOf(
        Col("stage", "Stage"),
        Col(
            "value",
            "Pipeline value",
            "pipeline_value",
            "money",
            "NZD",
            RecommendationClaimClassification.ESTIMATE,
        ),
        Col(
            "target",
            "Target value",
            "pipeline_target",
            "money",
            "NZD",
            RecommendationClaimClassification.USER_SUPPLIED_FACT,
        ),
        Col("count", "Deals", "deal_count", "count"),
        Col("rate", "Win rate", "win_rate", "ratio", classification = RecommendationClaimClassification.ESTIMATE),
        Col("updated", "Last updated", "last_update", type = RichDataColumnType.INSTANT),
    )

    /**
     * Four rows with six values each, matching the six pipeline columns. The r4 win rate is null,
     * so evidence "r4.rate" has a null value and the statement "r4.rate = null".
     */
    val pipelineRows = listOf(
        "r1" to listOf("Qualified", "1200.50", "1000", "12", "0.25", "2026-10-01T00:00:00Z"),
        "r2" to listOf("Proposal", "800", "1000", "7", "0.40", "2026-10-02T00:00:00Z"),
        "r3" to listOf("Negotiation", "450.25", "500", "3", "0.60", "2026-10-03T00:00:00Z"),
        "r4" to listOf("Won", "300", "250", "2", null, "2026-10-04T00:00:00Z"),
    )

    /**
     * Creates one retrieved evidence item for the fixed tenant and company. The statement is built
     * from id and value, so evidence("cash", "1000") reads "cash = 1000". A null value is rendered
     * as the text "null".
     */
    fun evidence(
        id: String,
        value: String?,
        unit: String? = null,
        currency: String? = null,
        classification: RecommendationClaimClassification = FACT,
        subject: String = id,
        state: RecommendationEvidenceState = RecommendationEvidenceState.COMPLETE,
        validUntil: Instant? = until,
    ) = RecommendationEvidenceDto(
        id = id,
        tenantId = TENANT,
        companyId = COMPANY,
        source = "SYNTHETIC_TEST",
        sourceVersion = "fixture-v1",
        retrievedAt = sourcedAt,
        classification = classification,
        state = state,
        retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
        statement = "$id = $value",
        subject = subject,
        value = value,
        unit = unit,
        currency = currency,
        validUntil = validUntil,
    )

    /**
     * `requireNotNull` throws IllegalArgumentException when the evidence has no unit, so only
     * unit-bearing evidence can feed a calculation. The name defaults to the evidence id, which is
     * how the runway formula's variable names line up with the finance evidence ids.
     */
    fun input(source: RecommendationEvidenceDto, name: String = source.id) = RecommendationCalculationInputDto(
        name = name,
        value = source.value,
        unit = requireNotNull(source.unit),
        currency = source.currency,
        evidenceId = source.id,
    )

    /**
     * Assembles a recommendation from the given sources and calculations and returns whatever the
     * real validator produces for it. This means a fixture can yield a failing receipt if its
     * inputs break the validator's rules.
     */
    fun validated(
        sources: List<RecommendationEvidenceDto>,
        calculations: List<RecommendationCalculationDto> = emptyList(),
        executiveId: String = "axiom",
        at: Instant = validatedAt,
    ): ExecutiveRecommendationValidationDto {
        // One claim per source, reusing the evidence id and statement and citing only that
        // evidence. `usesWebResearchData` is true for every classification except UNKNOWN.
        val sourceClaims = sources.map {
            RecommendationClaimDto(
                id = it.id,
                classification = it.classification,
                text = it.statement,
                evidenceIds = listOf(it.id),
                usesWebResearchData = it.classification != RecommendationClaimClassification.UNKNOWN,
            )
        }
        // Calculation claims cite no evidence and point to their calculation through
        // calculationId. Their ids are prefixed, so the calculation "runway" gets the claim id
        // "claim-runway".
        val calculationClaims = calculations.map {
            RecommendationClaimDto(
                id = "claim-${it.id}",
                classification = RecommendationClaimClassification.CALCULATED_RESULT,
                text = "Model wording is replaced by the deterministic result.",
                calculationId = it.id,
            )
        }
        // The private output summary embeds the executive id, so receipts for different executives
        // carry different summaries.
        return validator.validate(
            recommendation = ExecutiveRecommendationDto(
                claims = sourceClaims + calculationClaims,
                calculations = calculations,
            ),
            privateModelOutputSummary = "synthetic-private-output-$executiveId",
            context = ExecutiveRecommendationContext(
                executiveId = executiveId,
                tenantId = TENANT,
                companyId = COMPANY,
                model = model,
                modelUseRisk = ExecutiveModelUseRisk.QUANTITATIVE_ANALYSIS,
                generatedAtUtc = at,
                evidence = sources,
            ),
        )
    }

    /**
     * A minimal receipt holding one "basis" evidence item and no calculations. `pipeline` uses it
     * as the basis, while its cell evidence is passed to the builder separately.
     */
    fun basisReceipt(executiveId: String = "axiom"): ExecutiveRecommendationValidationDto =
        validated(listOf(evidence("basis", "Controlled synthetic fixture")), executiveId = executiveId)

    /**
     * The `asOf` parameter shadows the object property, so its default has to name
     * RichOutputFixtures.asOf explicitly. Varying datasetId or version produces scopes for
     * distinct dataset versions.
     */
    fun scope(
        datasetId: String = "dataset-1",
        version: String = "v1",
        asOf: Instant = RichOutputFixtures.asOf,
        validUntil: Instant = until,
    ) = ExecutiveRichOutputScope(
        datasetId = datasetId,
        datasetVersion = version,
        conversationIds = listOf(CONVERSATION),
        permissionVersion = PERMISSION,
        asOfUtc = asOf,
        validUntilUtc = validUntil,
        displayTimeZone = "Pacific/Auckland",
    )

    /**
     * Pairs a layout with the evidence its cells reference, since `builder.build` needs both.
     */
    class Table(val layout: ExecutiveRichDataLayout, val evidence: List<RecommendationEvidenceDto>)

    /**
     * Turns columns and rows into a layout whose every cell is backed by its own evidence item,
     * with ids of the form "<rowId>.<columnId>". For example, "r1.value" gets value "1200.50",
     * unit money, currency NZD, classification ESTIMATE and subject pipeline_value.
     */
    fun table(columns: List<Col>, rows: List<Pair<String, List<String?>>>): Table {
        val evidence = mutableListOf<RecommendationEvidenceDto>()
        val layoutRows = rows.map { (rowId, values) ->
            require(values.size == columns.size) { "Row $rowId needs ${columns.size} values." }
            // `associate` keys each cell by column id. If column ids repeat, the map keeps the
            // last cell while every evidence item is still appended.
            val cells = columns.zip(values).associate { (column, value) ->
                val item = evidence(
                    id = "$rowId.${column.id}",
                    value = value,
                    unit = column.unit,
                    currency = column.currency,
                    classification = column.classification,
                    subject = column.subject,
                )
                // Evidence accumulates in row-major order as a side effect of the mapping, so the
                // pipeline table yields 4 × 6 = 24 items.
                evidence += item
                column.id to RichOutputCellSource.Evidence(item.id)
            }
            RichOutputRowSpec(rowId, cells)
        }
        // Column specs are positional (id, label, type, denominator), so Col's unit, currency and
        // classification live only on the evidence.
        val specs = columns.map { RichOutputColumnSpec(it.id, it.label, it.type, it.denominator) }
        return Table(ExecutiveRichDataLayout(specs, layoutRows), evidence)
    }

    /**
     * Different version or datasetId arguments give separate snapshots of identical pipeline data,
     * for example to compare versions of one dataset.
     */
    fun pipeline(version: String = "v1", datasetId: String = "dataset-1"): RichDataSnapshotDto {
        val source = table(pipelineColumns, pipelineRows)
        return builder.build(basisReceipt(), scope(datasetId = datasetId, version = version), source.layout, source.evidence)
    }

    /**
     * Cash is a stock in money. Revenue, direct costs and opex are monthly flows in money/month,
     * and all four are in NZD.
     */
    fun financeSources(): List<RecommendationEvidenceDto> = listOf(
        evidence("cash", "1000", "money", "NZD"),
        evidence("revenue", "200", "money/month", "NZD"),
        evidence("direct_costs", "50", "money/month", "NZD"),
        evidence("opex", "250", "money/month", "NZD"),
    )

    /**
     * The stated result matches the formula on the default sources: 1000 / (50 + 250 − 200) = 1000
     * / 100 = 10 months.
     */
    fun runway(
        sources: List<RecommendationEvidenceDto> = financeSources(),
        id: String = "runway",
    ) = RecommendationCalculationDto(
        id = id,
        inputs = sources.map { input(it) },
        formula = "cash/(direct_costs+opex-revenue)",
        statedResult = "10",
        resultUnit = "months",
        kind = RecommendationCalculationKind.RUNWAY_MONTHS,
    )

    /**
     * A receipt containing the four finance claims plus the runway calculation claim
     * "claim-runway".
     */
    fun financeReceipt(executiveId: String = "axiom"): ExecutiveRecommendationValidationDto =
        validated(financeSources(), listOf(runway()), executiveId)

    /**
     * A single "company" row with four evidence cells and one calculation cell. The two parameters
     * let a test point the calculation cell at a calculation id or column id that differs from the
     * receipt's.
     */
    fun financeLayout(
        calculationId: String = "runway",
        columnId: String = "runway",
    ): ExecutiveRichDataLayout = ExecutiveRichDataLayout(
        columns = listOf(
            RichOutputColumnSpec("cash", "Cash"),
            RichOutputColumnSpec("revenue", "Revenue", denominatorUnit = "month"),
            RichOutputColumnSpec("direct_costs", "Direct costs", denominatorUnit = "month"),
            RichOutputColumnSpec("opex", "Operating costs", denominatorUnit = "month"),
            RichOutputColumnSpec(columnId, "Runway"),
        ),
        rows = listOf(
            RichOutputRowSpec(
                id = "company",
                cells = mapOf(
                    "cash" to RichOutputCellSource.Evidence("cash"),
                    "revenue" to RichOutputCellSource.Evidence("revenue"),
                    "direct_costs" to RichOutputCellSource.Evidence("direct_costs"),
                    "opex" to RichOutputCellSource.Evidence("opex"),
                    columnId to RichOutputCellSource.Calculation(calculationId),
                ),
            ),
        ),
    )

    /**
     * Unlike `pipeline`, no separate evidence list is passed. The layout's evidence ids are the
     * same ids as the finance sources inside financeReceipt.
     */
    fun finance(version: String = "v1", datasetId: String = "finance"): RichDataSnapshotDto =
        builder.build(financeReceipt(), scope(datasetId = datasetId, version = version), financeLayout())

    /**
     * The default scenario replaces revenue 200 with 100. Under the runway formula that gives 1000
     * / (50 + 250 − 100) = 1000 / 200 = 5 months, against the baseline of 10.
     */
    fun scenarioRequest(
        baseline: ExecutiveRecommendationValidationDto = financeReceipt(),
        calculation: RecommendationCalculationDto = runway(),
        scenarioId: String = "rev-100",
        label: String = "Revenue falls to 100",
        assumptions: List<ScenarioAssumption> = listOf(
            ScenarioAssumption("revenue", "100", "A large customer pauses for a quarter"),
        ),
        asOf: Instant = scenarioAt,
    ) = ScenarioRequest(scenarioId, label, baseline, calculation, assumptions, asOf)

    /**
     * The unchecked cast throws ClassCastException when the recalculator returns any outcome other
     * than Computed.
     */
    fun computed(request: ScenarioRequest = scenarioRequest()): ScenarioOutcome.Computed =
        ExecutiveScenarioRecalculator().recalculate(request) as ScenarioOutcome.Computed

    /**
     * Grants exactly the snapshot's evidence ids and row ids, the single fixture conversation, and
     * the fixed permission version to the fixed subject "user-1", scoped to the given dataset
     * reference.
     */
    fun access(snapshot: RichDataSnapshotDto, reference: RichDataReferenceDto) = RichDataAccessContext(
        tenantId = TENANT,
        companyId = COMPANY,
        subjectId = "user-1",
        permissionVersion = PERMISSION,
        conversationIds = setOf(CONVERSATION),
        evidenceIds = snapshot.evidence.map { it.id }.toSet(),
        rowIds = snapshot.rows.map { it.id }.toSet(),
        dataset = reference,
    )

    /**
     * Keeps the gateway together with what was published to it, so `show` executes against the
     * same gateway instance.
     */
    class Published(
        val gateway: ExecutiveRichOutputGateway,
        val snapshot: RichDataSnapshotDto,
        val reference: RichDataReferenceDto,
        val access: RichDataAccessContext,
    )

    /**
     * Each call creates a new gateway by default. Pass an existing one to publish several
     * snapshots into the same gateway.
     */
    fun publish(
        snapshot: RichDataSnapshotDto,
        gateway: ExecutiveRichOutputGateway = ExecutiveRichOutputGateway(),
    ): Published {
        // The reference returned by the gateway becomes the access context's dataset, so the
        // access context matches this publication.
        val reference = gateway.publish(snapshot)
        return Published(gateway, snapshot, reference, access(snapshot, reference))
    }

    /**
     * Every message belongs to the fixture conversation. The reference is nullable, and views and
     * query default to empty.
     */
    fun message(
        reference: RichDataReferenceDto?,
        views: List<RichDataViewDto> = emptyList(),
        query: RichDataQueryDto = RichDataQueryDto(),
        id: String = "message-1",
    ) = RichDataMessageDto(
        id = id,
        conversationId = CONVERSATION,
        reference = reference,
        views = views,
        query = query,
    )

    fun view(kind: RichDataViewKind, vararg columnIds: String) =
        RichDataViewDto(kind = kind, columnIds = columnIds.toList())
}

/**
 * Executes a message carrying the published reference, using the stored access context and the
 * fixed `now` unless another instant is given.
 */
internal fun RichOutputFixtures.Published.show(
    views: List<RichDataViewDto> = emptyList(),
    query: RichDataQueryDto = RichDataQueryDto(),
    at: Instant = RichOutputFixtures.now,
): ExecutiveRichOutput = gateway.execute(RichOutputFixtures.message(reference, views, query), access, at)
