/*
 * Turns a validation receipt that permits delivery, a scope and a host-drawn layout into one
 * dataset snapshot, or throws RichOutputBuildException at the first check that fails. build first
 * checks the receipt, the scope and the layout's shape. It then resolves each cell source into a
 * Resolved record and checks every column for one subject, unit, currency and mode and for values
 * its type can hold. Last, it assembles the snapshot with all receipt evidence, the retrieved
 * evidence that cells use, and any what-if evidence made on the way. The gateway reuses
 * WHAT_IF_PREFIX and representable, so changing either changes how published data is audited and
 * anchored.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationCalculationResultDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RichDataCellReferenceDto
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataSourceRowDto
import app.shared.contracts.richdata.RichDataEngine
import kotlinx.datetime.Instant

/** A dataset could not be built or published; `code` names the check that refused it. */
class RichOutputBuildException(val code: String, message: String = code) : Exception(message)

/** Which dataset version a build produces, for whom, and for how long it speaks for the present. */
data class ExecutiveRichOutputScope(
    val datasetId: String,
    val datasetVersion: String,
    val conversationIds: List<String>,
    val permissionVersion: String,
    val asOfUtc: Instant,
    val validUntilUtc: Instant,
    val displayTimeZone: String,
)

/** A column the host lays out; its type defaults to NUMBER when its cells carry a unit, else TEXT. */
data class RichOutputColumnSpec(
    val id: String,
    val label: String,
    val type: RichDataColumnType? = null,
    val denominatorUnit: String? = null,
)

/**
 * Cells are keyed by column id; build refuses a key that is not a layout column and a row id used
 * twice.
 */
data class RichOutputRowSpec(val id: String, val cells: Map<String, RichOutputCellSource>)

/** A cell names its source by id only; the value is read from validated or retrieved records. */
sealed interface RichOutputCellSource {
    /**
     * Looked up among the receipt's evidence and the retrieved evidence, which build keeps free of
     * shared ids.
     */
    data class Evidence(val id: String) : RichOutputCellSource
    /**
     * Must name a receipt calculation that has a deterministic result and a claim that rests on
     * it.
     */
    data class Calculation(val id: String) : RichOutputCellSource
}

/**
 * Column order is kept in the snapshot, and each column must be filled by at least one row.
 */
data class ExecutiveRichDataLayout(val columns: List<RichOutputColumnSpec>, val rows: List<RichOutputRowSpec>)

/**
 * Turns a validation receipt that permits delivery into a dataset snapshot. Every cell traces to
 * receipt evidence, retrieved evidence of the same scope, or a validated calculation a claim rests
 * on; each column holds one subject, unit, currency and mode; values the shared contract cannot
 * represent are refused. A scenario calculation is published as labelled what-if evidence, because
 * the engine alone would show a calculation reference as an actual.
 */
class ExecutiveRichDataSnapshotBuilder {
    /**
     * One resolved cell: ref is what the row publishes, the next four fields must agree across a
     * column, and value is checked against the column type.
     */
    private class Resolved(val ref: RichDataCellReferenceDto, val subject: String, val unit: String?, val currency: String?, val mode: RichDataMode, val value: String?)

    fun build(
        receipt: ExecutiveRecommendationValidationDto,
        scope: ExecutiveRichOutputScope,
        layout: ExecutiveRichDataLayout,
        retrieved: List<RecommendationEvidenceDto> = emptyList(),
    ): RichDataSnapshotDto {
        /**
         * Returns Nothing, so it can end an elvis expression and the compiler treats the value as
         * non-null afterwards.
         */
        fun fail(code: String, detail: String = code): Nothing = throw RichOutputBuildException(code, detail)
        if (!receipt.permitsDelivery) fail("VALIDATION_NOT_DELIVERABLE", "Outcome ${receipt.outcome} does not permit delivery.")
        /**
         * Strict: a scope whose validUntilUtc equals asOfUtc is refused as well.
         */
        if (scope.validUntilUtc <= scope.asOfUtc) fail("SCOPE_NOT_FRESH")
        /**
         * A snapshot may not claim to be as of a moment before its validation happened.
         */
        if (scope.asOfUtc < receipt.validatedAt) fail("SNAPSHOT_PREDATES_VALIDATION")
        /**
         * With no columns but a row that has cells, this passes and the row then fails as
         * UNKNOWN_COLUMN_IN_ROW below.
         */
        if (layout.rows.isEmpty() || (layout.columns.isEmpty() && layout.rows.all { it.cells.isEmpty() })) fail("LAYOUT_EMPTY")
        val columnIds = layout.columns.map { it.id }
        if (columnIds.toSet().size != columnIds.size) fail("DUPLICATE_COLUMN")
        if (layout.rows.map { it.id }.toSet().size != layout.rows.size) fail("DUPLICATE_ROW")
        /**
         * Only the first unknown key of the first offending row is reported.
         */
        layout.rows.forEach { row -> row.cells.keys.firstOrNull { it !in columnIds }?.let { fail("UNKNOWN_COLUMN_IN_ROW", "Row ${row.id} names $it.") } }
        /**
         * Every column needs a cell in some row; this is what lets inColumn.first() below never
         * run on an empty list.
         */
        layout.columns.firstOrNull { c -> layout.rows.none { c.id in it.cells } }?.let { fail("COLUMN_WITHOUT_SOURCE", "Column ${it.id} has no cell.") }
        if (retrieved.any { it.tenantId != receipt.tenantId || it.companyId != receipt.companyId }) fail("RETRIEVED_EVIDENCE_SCOPE_MISMATCH")
        val receiptIds = receipt.evidence.map { it.id }.toSet()
        /**
         * Ids must be unique across receipt and retrieved evidence, so the associateBy below drops
         * no record.
         */
        if (retrieved.any { it.id in receiptIds } || retrieved.map { it.id }.toSet().size != retrieved.size) fail("RETRIEVED_EVIDENCE_ID_COLLISION")

        val known = (receipt.evidence + retrieved).associateBy { it.id }
        /**
         * Keyed by the prefixed id, so a scenario calculation shown in several cells yields one
         * evidence record; insertion order is the order of first use, and that is the published
         * order.
         */
        val derived = linkedMapOf<String, RecommendationEvidenceDto>()
        fun resolve(source: RichOutputCellSource): Resolved = when (source) {
            is RichOutputCellSource.Evidence -> {
                val e = known[source.id] ?: fail("UNKNOWN_EVIDENCE", "No validated or retrieved evidence ${source.id}.")
                Resolved(RichDataCellReferenceDto(evidenceId = e.id), e.subject, e.unit, e.currency, RichDataEngine.modeOf(e.classification), e.value)
            }
            is RichOutputCellSource.Calculation -> {
                val c = receipt.calculations.firstOrNull { it.calculationId == source.id } ?: fail("UNKNOWN_CALCULATION", "No validated calculation ${source.id}.")
                val result = c.deterministicResult ?: fail("CALCULATION_UNAVAILABLE", "Calculation ${c.calculationId} has no result.")
                // The claim id becomes the cell's subject, so calculations backed by different
                // claims cannot share a column.
                val claim = receipt.claims.firstOrNull { it.calculationId == c.calculationId } ?: fail("CALCULATION_CLAIM_MISSING")
                // A scenario cell points at derived evidence with mode WHAT_IF; if it pointed at
                // the calculation, the engine would show it as an actual.
                if (c.kind == RecommendationCalculationKind.SCENARIO_RUNWAY_MONTHS) {
                    val e = derived.getOrPut(WHAT_IF_PREFIX + c.calculationId) {
                        // Runs only when the record is first made, because getOrPut skips the
                        // block on later uses.
                        if (WHAT_IF_PREFIX + c.calculationId in known) fail("DERIVED_EVIDENCE_ID_COLLISION")
                        whatIf(receipt, c, claim.id, result)
                    }
                    Resolved(RichDataCellReferenceDto(evidenceId = e.id), claim.id, c.resultUnit, c.resultCurrency, RichDataMode.WHAT_IF, result)
                } else {
                    // Other calculations are referenced directly and shown as ACTUAL.
                    Resolved(RichDataCellReferenceDto(calculationId = c.calculationId), claim.id, c.resultUnit, c.resultCurrency, RichDataMode.ACTUAL, result)
                }
            }
        }
        /**
         * Resolves rows and cells in layout order; any failing source aborts the whole build.
         */
        val cells = layout.rows.associate { row -> row.id to row.cells.mapValues { resolve(it.value) } }

        val columns = layout.columns.map { spec ->
            val inColumn = layout.rows.mapNotNull { cells.getValue(it.id)[spec.id] }
            val first = inColumn.first()
            // Every cell is compared to the first, e.g. one cell in USD and another in months
            // fails the column.
            if (inColumn.any { it.subject != first.subject || it.unit != first.unit || it.currency != first.currency || it.mode != first.mode }) {
                fail("COLUMN_INCONSISTENT", "Column ${spec.id} mixes subjects, units, currencies or modes.")
            }
            // An explicit type wins; with none, a unit makes the column NUMBER, so an explicit
            // TEXT keeps a unit-bearing column as text.
            val type = spec.type ?: if (first.unit != null) RichDataColumnType.NUMBER else RichDataColumnType.TEXT
            // Only reachable with an explicit NUMBER on a unitless column.
            if (type == RichDataColumnType.NUMBER && first.unit == null) fail("NUMERIC_UNIT_REQUIRED", "Column ${spec.id} needs a unit.")
            // Null values are not checked, and TEXT values are only held to the column's
            // consistency.
            for (value in inColumn.mapNotNull { it.value }) {
                if (type == RichDataColumnType.NUMBER && !representable(value)) fail("NUMERIC_VALUE_NOT_REPRESENTABLE", "Column ${spec.id}: $value")
                if (type == RichDataColumnType.INSTANT && runCatching { Instant.parse(value) }.isFailure) fail("INSTANT_VALUE_INVALID", "Column ${spec.id}: $value")
            }
            RichDataColumnDto(spec.id, spec.label, type, first.subject, first.unit, first.currency, spec.denominatorUnit, first.mode)
        }
        /**
         * Collects evidence ids from every cell, including derived ones, but only the retrieved
         * list is filtered by it.
         */
        val used = cells.values.flatMap { row -> row.values.mapNotNull { it.ref.evidenceId } }.toSet()
        /**
         * Evidence order is receipt, then the retrieved records that are used, then derived
         * what-if records.
         */
        return RichDataSnapshotDto(
            id = scope.datasetId,
            version = scope.datasetVersion,
            tenantId = receipt.tenantId,
            companyId = receipt.companyId,
            permissionVersion = scope.permissionVersion,
            conversationIds = scope.conversationIds,
            asOf = scope.asOfUtc,
            validUntil = scope.validUntilUtc,
            displayTimeZone = scope.displayTimeZone,
            columns = columns,
            rows = layout.rows.map { row -> RichDataSourceRowDto(row.id, cells.getValue(row.id).mapValues { it.value.ref }) },
            evidence = receipt.evidence + retrieved.filter { it.id in used } + derived.values,
            validation = receipt,
        )
    }

    /** A validated scenario result as evidence that says what it is: a what-if, never a fact. */
    private fun whatIf(
        receipt: ExecutiveRecommendationValidationDto,
        c: RecommendationCalculationResultDto,
        subject: String,
        result: String,
    ) = RecommendationEvidenceDto(
        id = WHAT_IF_PREFIX + c.calculationId,
        tenantId = receipt.tenantId,
        companyId = receipt.companyId,
        source = "EXECUTIVE_VALIDATED_SCENARIO",
        sourceVersion = receipt.sourceOutputSha256,
        retrievedAt = receipt.validatedAt,
        classification = RecommendationClaimClassification.HYPOTHESIS,
        state = RecommendationEvidenceState.COMPLETE,
        retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
        statement = "What-if result, not a fact: ${c.calculationId} = $result ${c.resultUnit.orEmpty()}".trim(),
        subject = subject,
        value = result,
        unit = c.resultUnit,
        currency = c.resultCurrency,
        validUntil = receipt.evidence.filter { e -> c.inputs.any { it.evidenceId == e.id } }.mapNotNull { it.validUntil }.minOrNull(),
    )

    companion object {
        // The gateway rebuilds this prefix to find which baseline column shows a scenario
        // calculation.
        const val WHAT_IF_PREFIX = "what-if:"
        // Optional minus, then 0 or a digit run without a leading zero, then optionally 1 to 6
        // fraction digits: "-0.5" passes, "007", "1e3" and "1.1234567" fail;
        // "12345678901234567.123456" matches but has 23 digits and is refused.
        private val DECIMAL = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]{1,6})?")

        /** Plain decimals only: no exponent, grouping or leading zero, at most 6 fraction and 22 digits. */
        fun representable(value: String): Boolean = value.matches(DECIMAL) && value.count { it.isDigit() } <= 22
    }
}
