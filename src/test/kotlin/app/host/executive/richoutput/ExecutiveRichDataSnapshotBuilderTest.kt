/*
 * Exercises ExecutiveRichDataSnapshotBuilder by starting from fixture pipeline or finance data and
 * changing one input at a time: the layout, the retrieved evidence, the validation receipt or the
 * scope. Each test then checks either the code on the RichOutputBuildException that is thrown or
 * the columns, cells and evidence of the snapshot that comes back. Successful snapshots go through
 * RichOutputFixtures.publish and show, so the tests also see how the shared engine presents each
 * cell. The scenario tests feed one receipt both to the builder and to handBuilt, which bypasses
 * it, and compare what the engine does with each.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RichDataCellReferenceDto
import app.shared.contracts.http.RichDataCellState
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataSourceRowDto
import app.shared.contracts.http.RichDataViewKind
import app.shared.contracts.richdata.RichDataEngine
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Tests for the rich-data builder against the real [RichDataEngine]: a dataset is
 * built only from a receipt that permits delivery, a value outside its layout and
 * evidence is refused, and a calculation or scenario keeps its mode and lineage.
 */
class ExecutiveRichDataSnapshotBuilderTest {
    /**
     * Serves the build and assertFails helpers as well as the tests that call builder.build
     * directly, including the repeated calls made inside loops.
     */
    private val builder = ExecutiveRichDataSnapshotBuilder()
    /**
     * The pipeline table supplies both the default layout and the default retrieved evidence, and
     * the failing cases derive their broken variants from it with copy.
     */
    private val source = RichOutputFixtures.table(RichOutputFixtures.pipelineColumns, RichOutputFixtures.pipelineRows)

    /**
     * Every parameter defaults to the passing fixture input, so a caller overrides only the input
     * under test and any failure points at that input. The arguments are passed on in the
     * builder's own order, with the receipt first.
     */
    private fun build(
        layout: ExecutiveRichDataLayout = source.layout,
        retrieved: List<RecommendationEvidenceDto> = source.evidence,
        receipt: ExecutiveRecommendationValidationDto = RichOutputFixtures.basisReceipt(),
        scope: ExecutiveRichOutputScope = RichOutputFixtures.scope(),
    ): RichDataSnapshotDto = builder.build(receipt, scope, layout, retrieved)

    /**
     * Passes only if build throws RichOutputBuildException with exactly the given code. A
     * different exception type or a different code both fail, so each case pins the one check that
     * should refuse the input.
     */
    private fun assertFails(
        code: String,
        layout: ExecutiveRichDataLayout = source.layout,
        retrieved: List<RecommendationEvidenceDto> = source.evidence,
        receipt: ExecutiveRecommendationValidationDto = RichOutputFixtures.basisReceipt(),
        scope: ExecutiveRichOutputScope = RichOutputFixtures.scope(),
    ) {
        assertFailsWith<RichOutputBuildException> {
            build(layout, retrieved, receipt, scope)
        }.also { exception -> assertEquals(code, exception.code) }
    }

    /**
     * Replaces only the item whose id matches and keeps the others and their order. If no item has
     * that id, the list comes back unchanged.
     */
    private fun withEvidence(
        id: String,
        change: (RecommendationEvidenceDto) -> RecommendationEvidenceDto,
    ): List<RecommendationEvidenceDto> =
        source.evidence.map { item -> if (item.id == id) change(item) else item }

    @Test
    fun a_delivered_receipt_builds_a_dataset_the_shared_engine_accepts() {
        // Registering on a fresh engine is the acceptance check: any exception thrown by register
        // fails the test.
        val snapshot = RichOutputFixtures.pipeline()
        // The shared engine must accept the built snapshot.
        RichDataEngine().register(snapshot)

        // Indexing by id lets each assertion fetch its column directly, and getValue throws for a
        // missing id, which also fails the test.
        val columns = snapshot.columns.associateBy { it.id }
        assertEquals(RichDataMode.ACTUAL, columns.getValue("stage").mode)
        // Value and rate are forecasts while target and count are actuals, so mode is decided per
        // column, not once for the whole table.
        assertEquals(
            RichDataMode.FORECAST,
            columns.getValue("value").mode,
            "An estimate is a forecast, never an actual",
        )
        assertEquals(RichDataMode.ACTUAL, columns.getValue("target").mode)
        assertEquals(RichDataMode.ACTUAL, columns.getValue("count").mode)
        assertEquals(RichDataMode.FORECAST, columns.getValue("rate").mode)
        assertEquals(RichDataColumnType.INSTANT, columns.getValue("updated").type)
        assertEquals(RichDataColumnType.TEXT, columns.getValue("stage").type)
        assertEquals(RichDataColumnType.NUMBER, columns.getValue("value").type)
        assertEquals("money", columns.getValue("value").unit)
        assertEquals("NZD", columns.getValue("value").currency)
        assertEquals("pipeline_value", columns.getValue("value").subject)

        // The validator's receipt travels with the published dataset, and
        // every layout row is a published record.
        assertNotNull(snapshot.validation, "The validation receipt travels with the dataset")
        // Comparing as a set checks that the four fixture rows r1 to r4 all come through, without
        // depending on row order.
        assertEquals(setOf("r1", "r2", "r3", "r4"), snapshot.rows.map { it.id }.toSet())
    }

    @Test
    fun an_unreferenced_retrieved_item_is_not_published_but_receipt_evidence_always_is() {
        // The extra item has a value, but no layout cell points at it.
        val extra = RichOutputFixtures.evidence("unused", "1")
        val snapshot = build(retrieved = source.evidence + extra)
        assertTrue(snapshot.evidence.none { it.id == "unused" })
        assertTrue(snapshot.evidence.any { it.id == "basis" })
        // With "unused" absent, the expected count is the original retrieved list plus one, which
        // matches the receipt's basis item being published alongside them.
        assertEquals(source.evidence.size + 1, snapshot.evidence.size)
    }

    @Test
    fun a_receipt_that_does_not_permit_delivery_never_becomes_a_dataset() {
        // Confirms the fixture first: the "calder" receipt really carries an outcome that refuses
        // delivery, so the failure below follows from that outcome.
        assertEquals(
            RecommendationValidationOutcome.REJECT_UNSAFE,
            RichOutputFixtures.basisReceipt("calder").outcome,
        )
        assertFails("VALIDATION_NOT_DELIVERABLE", receipt = RichOutputFixtures.basisReceipt("calder"))
        assertFails("VALIDATION_NOT_DELIVERABLE", receipt = RichOutputFixtures.basisReceipt("ezra"))
        // No outcome that does not permit delivery can become a dataset.
        val delivered = RichOutputFixtures.basisReceipt()
        // Covers every outcome that refuses delivery, including any added to the enum later. Only
        // the outcome field differs from the deliverable receipt.
        for (outcome in RecommendationValidationOutcome.entries.filterNot { it.permitsDelivery }) {
            assertFails(
                "VALIDATION_NOT_DELIVERABLE",
                receipt = delivered.copy(outcome = outcome),
            )
        }
    }

    @Test
    fun the_dataset_must_stay_fresh_and_cannot_predate_its_validation() {
        // A validUntil equal to asOf is already refused, so a scope must stay valid strictly
        // beyond asOf.
        assertFails(
            "SCOPE_NOT_FRESH",
            scope = RichOutputFixtures.scope(validUntil = RichOutputFixtures.asOf),
        )
        assertFails(
            "SCOPE_NOT_FRESH",
            scope = RichOutputFixtures.scope(validUntil = RichOutputFixtures.asOf.minus(1.hours)),
        )
        // An asOf one minute before validatedAt is refused under its own code, separate from
        // freshness. The call that follows shows that asOf equal to validatedAt is accepted.
        assertFails(
            "SNAPSHOT_PREDATES_VALIDATION",
            scope = RichOutputFixtures.scope(asOf = RichOutputFixtures.validatedAt.minus(1.minutes)),
        )
        // As of the validation instant is the earliest admissible point.
        build(scope = RichOutputFixtures.scope(asOf = RichOutputFixtures.validatedAt))
    }

    @Test
    fun malformed_layouts_are_refused() {
        val layout = source.layout
        // Removing the rows while keeping the columns is one way to empty the layout. The next
        // case removes the columns and clears every row's cells, so no cell names a missing column
        // and emptiness is the only defect left.
        assertFails("LAYOUT_EMPTY", layout = layout.copy(rows = emptyList()))
        assertFails(
            "LAYOUT_EMPTY",
            layout = layout.copy(columns = emptyList(), rows = layout.rows.map { row -> row.copy(cells = emptyMap()) }),
        )
        // Appending the first column again repeats its id. The row case below does the same with
        // the first row.
        assertFails(
            "DUPLICATE_COLUMN",
            layout = layout.copy(columns = layout.columns + layout.columns.first()),
        )
        assertFails(
            "DUPLICATE_ROW",
            layout = layout.copy(rows = layout.rows + layout.rows.first()),
        )
        // Every row gains a "ghost" cell that points at real evidence (r1.stage), so the only
        // fault is a column id the layout does not declare.
        assertFails(
            "UNKNOWN_COLUMN_IN_ROW",
            layout =
                layout.copy(
                    rows =
                        layout.rows.map { row ->
                            row.copy(cells = row.cells + ("ghost" to RichOutputCellSource.Evidence("r1.stage")))
                        },
                ),
        )
        // The added column spec gets no cell in any row, so it has nothing to draw values from.
        assertFails(
            "COLUMN_WITHOUT_SOURCE",
            layout =
                layout.copy(
                    columns = layout.columns + RichOutputColumnSpec("orphan", "Orphan"),
                ),
        )
    }

    @Test
    fun a_cell_must_trace_to_validated_or_retrieved_evidence_or_a_validated_calculation() {
        val layout = source.layout
        // Each row's stage cell is overwritten with an id found neither in the receipt nor in the
        // retrieved list. The next case does the same with a calculation id.
        assertFails(
            "UNKNOWN_EVIDENCE",
            layout =
                layout.copy(
                    rows =
                        layout.rows.map { row ->
                            row.copy(cells = row.cells + ("stage" to RichOutputCellSource.Evidence("model-supplied-value")))
                        },
                ),
        )
        assertFails(
            "UNKNOWN_CALCULATION",
            layout =
                layout.copy(
                    rows =
                        layout.rows.map { row ->
                            row.copy(cells = row.cells + ("stage" to RichOutputCellSource.Calculation("model-supplied-calculation")))
                        },
                ),
        )

        // A calculation that exists but computed nothing cannot be published.
        val finance = RichOutputFixtures.financeReceipt()
        // The calculation ids still resolve, but every deterministicResult is null. The call
        // leaves out the retrieved list, so the builder's default applies.
        assertFailsWith<RichOutputBuildException> {
            builder.build(
                receipt = finance.copy(calculations = finance.calculations.map { it.copy(deterministicResult = null) }),
                scope = RichOutputFixtures.scope(),
                layout = RichOutputFixtures.financeLayout(),
            )
        }.also { assertEquals("CALCULATION_UNAVAILABLE", it.code) }

        // A calculation cell needs the claim that references the calculation.
        assertFailsWith<RichOutputBuildException> {
            // Keeping only claims without a calculationId leaves the calculation in place with no
            // claim pointing at it.
            builder.build(
                receipt = finance.copy(claims = finance.claims.filter { it.calculationId == null }),
                scope = RichOutputFixtures.scope(),
                layout = RichOutputFixtures.financeLayout(),
            )
        }.also { assertEquals("CALCULATION_CLAIM_MISSING", it.code) }
    }

    @Test
    fun a_column_holds_one_subject_one_unit_one_currency_and_one_mode() {
        // Each case alters one attribute of r2.value so it no longer matches the other cells of
        // the value column: subject, currency, unit or classification. The last case shows that
        // classification counts toward the column's single mode.
        assertFails(
            "COLUMN_INCONSISTENT",
            retrieved =
                withEvidence("r2.value") {
                    it.copy(subject = "another_metric")
                },
        )
        assertFails(
            "COLUMN_INCONSISTENT",
            retrieved = withEvidence("r2.value") { it.copy(currency = "USD") },
        )
        // Currency is cleared together with the unit change, so the conflict is the unit itself
        // and not a currency left on a count.
        assertFails(
            "COLUMN_INCONSISTENT",
            retrieved = withEvidence("r2.value") { it.copy(unit = "count", currency = null) },
        )
        assertFails(
            "COLUMN_INCONSISTENT",
            retrieved =
                withEvidence("r2.value") {
                    it.copy(classification = RecommendationClaimClassification.VERIFIED_FACT)
                },
        )
    }

    @Test
    fun an_unknown_value_may_sit_in_a_known_column_and_stays_unknown() {
        // A null value keeps every other attribute of the column intact, so the builder accepts
        // it.
        val unknown = withEvidence("r2.value") { it.copy(value = null) }
        val snapshot = build(retrieved = unknown)
        val published = RichOutputFixtures.publish(snapshot)
        val shown =
            published.show(listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value")))
        // single with the id r2 fails if that row is missing or appears twice.
        val gap = shown.result.rows.single { it.id == "r2" }.cells.getValue("value")
        assertEquals(RichDataCellState.UNKNOWN, gap.state)
        assertNull(gap.value, "An unknown is never shown as zero")
        // One unknown cell marks the whole result PARTIAL rather than failing the show call.
        assertEquals(RichDataResultStatus.PARTIAL, shown.result.status)
    }

    @Test
    fun values_the_shared_contract_cannot_represent_are_refused() {
        // The strings are, in turn: seven fractional digits, exponent notation, a thousands
        // separator, a leading zero, a 23-digit integer and NaN. Each is refused with the same
        // code.
        for (bad in listOf("1.1234567", "1e5", "1,000", "007", "12345678901234567890123", "NaN")) {
            assertFails(
                "NUMERIC_VALUE_NOT_REPRESENTABLE",
                retrieved =
                    withEvidence("r1.value") { item ->
                        item.copy(value = bad)
                    },
            )
        }
        // A numeric column without a unit is refused.
        val layout = source.layout
        // Only the type of the text column stage changes, so it becomes numeric without any unit.
        assertFails(
            "NUMERIC_UNIT_REQUIRED",
            layout =
                layout.copy(
                    columns =
                        source.layout.columns.map { column ->
                            if (column.id == "stage") column.copy(type = RichDataColumnType.NUMBER) else column
                        },
                ),
        )
        // "yesterday" is not an instant string, so the updated column refuses it.
        assertFails(
            "INSTANT_VALUE_INVALID",
            retrieved =
                withEvidence("r1.updated") { item ->
                    item.copy(value = "yesterday")
                },
        )
    }

    @Test
    fun retrieved_evidence_must_share_the_receipt_scope_and_never_reuse_receipt_ids() {
        // Every retrieved item moves to another tenant here. The next case changes the company on
        // a single item, showing that one mismatched item is enough.
        val mismatched = source.evidence.map { it.copy(tenantId = "tenant-b") }
        assertFails("RETRIEVED_EVIDENCE_SCOPE_MISMATCH", retrieved = mismatched)

        assertFails(
            "RETRIEVED_EVIDENCE_SCOPE_MISMATCH",
            retrieved = withEvidence("r1.stage") { it.copy(companyId = "company-b") },
        )

        // The validator verified the id; a colliding retrieved item reuses it
        // with content it never verified.
        assertFails(
            "RETRIEVED_EVIDENCE_ID_COLLISION",
            retrieved = source.evidence + RichOutputFixtures.evidence("basis", "shadowing the receipt"),
        )
        // Repeating the first retrieved item also fails under the collision code, so duplicates
        // within the retrieved list are caught, not only clashes with receipt ids.
        assertFails("RETRIEVED_EVIDENCE_ID_COLLISION", retrieved = source.evidence + source.evidence.first())
    }

    @Test
    fun a_validated_calculation_cell_keeps_its_calculation_lineage_and_is_an_actual() {
        val snapshot = builder.build(
            RichOutputFixtures.financeReceipt(),
            RichOutputFixtures.scope("finance"),
            RichOutputFixtures.financeLayout(),
        )
        // The column takes its subject from the claim that references the calculation,
        // "claim-runway". That is why a missing claim is refused earlier with
        // CALCULATION_CLAIM_MISSING.
        val column = snapshot.columns.single { it.id == "runway" }
        assertEquals(RichDataMode.ACTUAL, column.mode)
        assertEquals("claim-runway", column.subject)
        assertEquals("months", column.unit)
        // The cell carries a calculation reference and no evidence id.
        val cell = snapshot.rows.single().cells.getValue("runway")
        // A calculation cell keeps a direct calculationId and no evidenceId.
        assertEquals("runway", cell.calculationId)
        assertNull(cell.evidenceId)

        val published = RichOutputFixtures.publish(snapshot)
        val shown =
            published.show(listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "cash", "runway")))
        val result = shown.result.rows.single().cells.getValue("runway")
        // The engine returns "10" here, while the scenario's derived evidence below stores
        // "10.00".
        assertEquals("10", result.value, "The engine returns canonical decimals; the renderer formats by unit")
        assertEquals(RichDataMode.ACTUAL, result.mode)
        assertEquals(RecommendationClaimClassification.CALCULATED_RESULT, result.lineage?.classification)
    }

    /**
     * Adds a user-supplied multiplier of 1 (unit ratio) to the finance sources, wraps every source
     * as an input and declares a SCENARIO_RUNWAY_MONTHS result of 10 months. With the multiplier
     * at 1, the formula reduces to cash/((direct_costs+opex)-revenue), the same shape as the
     * finance runway shown as 10 above. The assertTrue makes a rejected receipt fail here rather
     * than later as a misleading build error. Callers ignore the returned calculation.
     */
    private fun scenarioReceipt(): Pair<ExecutiveRecommendationValidationDto, RecommendationCalculationDto> {
        val sources =
            RichOutputFixtures.financeSources() +
                RichOutputFixtures.evidence(
                    "multiplier",
                    "1",
                    "ratio",
                    classification = RecommendationClaimClassification.USER_SUPPLIED_FACT,
                )
        val inputs = sources.map { RichOutputFixtures.input(it) }
        val calculation =
            RecommendationCalculationDto(
                "scenario-runway",
                inputs,
                "cash/((direct_costs+opex)*multiplier-revenue)",
                "10",
                "months",
                kind = RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS,
            )
        val receipt = RichOutputFixtures.validated(sources, listOf(calculation))
        assertTrue(
            receipt.permitsDelivery,
            "The real validator accepts a scenario calculation over supplied inputs",
        )
        return receipt to calculation
    }

    /**
     * One column and one row, "company", whose only cell points at the scenario-runway calculation
     * and at no evidence.
     */
    private fun scenarioLayout(): ExecutiveRichDataLayout =
        ExecutiveRichDataLayout(
            columns = listOf(RichOutputColumnSpec("scenario", "Runway under the stated multiplier")),
            rows =
                listOf(
                    RichOutputRowSpec(
                        id = "company",
                        cells = mapOf("scenario" to RichOutputCellSource.Calculation("scenario-runway")),
                    ),
                ),
        )

    @Test
    fun a_validated_scenario_calculation_is_published_as_labelled_what_if_never_as_an_actual() {
        val (receipt, _) = scenarioReceipt()
        val snapshot = builder.build(receipt, RichOutputFixtures.scope("scenario"), scenarioLayout())

        assertEquals(RichDataMode.WHAT_IF, snapshot.columns.single().mode)
        val cell = snapshot.rows.single().cells.getValue("scenario")
        // The builder turns the calculation reference into an evidence reference: it prefixes the
        // calculation id with "what-if:" and drops calculationId.
        assertEquals("what-if:scenario-runway", cell.evidenceId)
        assertNull(cell.calculationId)

        // The derived item is a HYPOTHESIS. It carries the value "10.00", a scenario source type
        // and the receipt's validatedAt as its timestamp, and its statement opens by saying it is
        // not a fact.
        val derived = snapshot.evidence.single { it.id == "what-if:scenario-runway" }
        assertEquals(RecommendationClaimClassification.HYPOTHESIS, derived.classification)
        assertEquals("10.00", derived.value)
        assertEquals("EXECUTIVE_VALIDATED_SCENARIO", derived.sourceType)
        assertEquals(receipt.validatedAt, derived.sourceTimestamp)
        assertTrue(derived.statement.startsWith("What-if result, not a fact"))

        val published = RichOutputFixtures.publish(snapshot)
        val shown = published.show(listOf(RichOutputFixtures.view(RichDataViewKind.KPI, "scenario")))
        val cellView = shown.result.rows.single().cells.getValue("scenario")
        assertEquals(RichDataMode.WHAT_IF, cellView.mode)
        assertEquals(RichDataCellState.KNOWN, cellView.state)
        assertEquals(RecommendationClaimClassification.HYPOTHESIS, cellView.lineage?.classification)
        // The show receipt marks the view as simulated and not factual, because it contains a
        // what-if cell.
        assertTrue(shown.receipt.simulated)
        assertFalse(shown.receipt.factual)
    }

    @Test
    fun the_shared_engine_alone_can_only_present_a_calculation_cell_as_an_actual() {
        val (receipt, _) = scenarioReceipt()

        // handBuilt bypasses the builder. With the column declared ACTUAL, the engine presents the
        // scenario value "10" as an actual.
        val actual = RichOutputFixtures.publish(handBuilt(receipt, RichDataMode.ACTUAL))
        val shownAsActual =
            actual.show(listOf(RichOutputFixtures.view(RichDataViewKind.KPI, "scenario")))
        val mislabelled = shownAsActual.result.rows.single().cells.getValue("scenario")
        assertEquals("10", mislabelled.value)
        assertEquals(
            RichDataMode.ACTUAL,
            mislabelled.mode,
            "The engine would present a what-if result as an actual",
        )

        // Declaring the column WHAT_IF while the cell still references a calculation makes the
        // engine return INCOMPATIBLE with a null value. Without the builder's rewrite, the
        // scenario therefore shows either as an actual or not at all.
        val whatIf = RichOutputFixtures.publish(handBuilt(receipt, RichDataMode.WHAT_IF))
        val refused =
            whatIf.show(listOf(RichOutputFixtures.view(RichDataViewKind.KPI, "scenario")))
        assertEquals(RichDataCellState.INCOMPATIBLE, refused.result.rows.single().cells.getValue("scenario").state)
        assertNull(refused.result.rows.single().cells.getValue("scenario").value)
    }

    @Test
    fun the_derived_what_if_id_cannot_collide_with_existing_evidence() {
        // The receipt gains an evidence item whose id equals the derived id
        // "what-if:scenario-runway". The builder must refuse it rather than publish two items
        // under one id.
        val (receipt, _) = scenarioReceipt()
        val colliding =
            receipt.copy(
                evidence =
                    receipt.evidence +
                        RichOutputFixtures.evidence("what-if:scenario-runway", "1"),
            )
        assertFailsWith<RichOutputBuildException> {
            builder.build(colliding, RichOutputFixtures.scope(), scenarioLayout())
        }.also { assertEquals("DERIVED_EVIDENCE_ID_COLLISION", it.code) }
    }

    /**
     * Assembles a snapshot without the builder, using fixed identifiers, the fixture asOf and
     * until, and UTC. It has a single NUMBER column in months with the given mode, and one row
     * whose cell references scenario-runway by calculationId. The receipt's evidence and the
     * receipt itself are passed through unchanged.
     */
    private fun handBuilt(
        receipt: ExecutiveRecommendationValidationDto,
        mode: RichDataMode,
    ): RichDataSnapshotDto =
        RichDataSnapshotDto(
            "hand-built",
            "v1",
            "tenant-a",
            "company-a",
            "permission-v1",
            listOf("conversation-1"),
            RichOutputFixtures.asOf,
            RichOutputFixtures.until,
            "UTC",
            listOf(
                RichDataColumnDto(
                    "scenario",
                    "Scenario runway",
                    RichDataColumnType.NUMBER,
                    "claim-scenario-runway",
                    "months",
                    null,
                    null,
                    mode,
                ),
            ),
            listOf(
                RichDataSourceRowDto(
                    "company",
                    mapOf("scenario" to RichDataCellReferenceDto(calculationId = "scenario-runway")),
                ),
            ),
            receipt.evidence,
            receipt,
        )
}
