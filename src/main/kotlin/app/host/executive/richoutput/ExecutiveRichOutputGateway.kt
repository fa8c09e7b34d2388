/*
 * Mediates between a model's rich-data message and what a reader is shown, and returns every
 * answer with a receipt. Snapshots enter through publish, which registers them with the engine.
 * execute first sends the message to engineCall, then reads the snapshot from engine under the
 * same grant, so a replacement engineCall is still checked against engine's registered data.
 * Denials and unreferenced messages skip the checks; otherwise the display policy runs, then
 * audit, and any finding turns the whole result into a withheld INVALID answer. executeModelJson
 * and withheld add the decode and validation entry points, and publishScenario derives and
 * registers a new version of a registered baseline.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RichDataAccessContext
import app.shared.contracts.http.RichDataCellReferenceDto
import app.shared.contracts.http.RichDataCellState
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataReferenceDto
import app.shared.contracts.http.RichDataResultDto
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataViewKind
import app.shared.contracts.richdata.RichDataCodec
import app.shared.contracts.richdata.RichDataEngine
import java.math.BigDecimal
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What a reader is told about a shown result: where it came from and how much of it is fact. */
@Serializable
data class ExecutiveRichOutputReceipt(
    val dataset: RichDataReferenceDto? = null,
    val asOf: Instant? = null,
    val validationOutcome: RecommendationValidationOutcome? = null,
    val sourceOutputSha256: String? = null,
    val limitations: List<String> = emptyList(),
    val cellsByMode: Map<RichDataMode, Int> = emptyMap(),
    val factual: Boolean = false,
    val simulated: Boolean = false,
    val mixedModeViews: List<Int> = emptyList(),
    val unavailableCells: Int = 0,
    val findings: List<RichOutputFinding> = emptyList(),
)

/**
 * Pairs what the engine or gateway answered with the receipt; every public path here returns one.
 */
data class ExecutiveRichOutput(val result: RichDataResultDto, val receipt: ExecutiveRichOutputReceipt)

/** A what-if published as a new version beside its baseline, with the grant that reads it. */
data class RichOutputScenarioPublication(
    val snapshot: RichDataSnapshotDto,
    val reference: RichDataReferenceDto,
    val access: RichDataAccessContext,
)

/** The limitations a validation receipt disclosed in its public text. */
val ExecutiveRecommendationValidationDto.limitations: List<String>
    get() = publicText.lines().filter { it.startsWith("Limitations:") }.map { it.removePrefix("Limitations:").trim() }

/**
 * The governed way from a model's message to what a reader sees. The display policy refuses views
 * the columns cannot honestly back before anything is shown; the engine answers under the reader's
 * grant; an independent audit re-checks every shown cell for lineage, unit, date and mode, and
 * withholds the whole result on any finding. Every output carries a receipt.
 */
class ExecutiveRichOutputGateway(
    private val engine: RichDataEngine = RichDataEngine(),
    private val engineCall: (RichDataMessageDto, RichDataAccessContext, Instant) -> RichDataResultDto = engine::execute,
) {
    /**
     * Only IllegalArgumentException from registration becomes SNAPSHOT_REJECTED; any other
     * exception reaches the caller as is.
     */
    fun publish(snapshot: RichDataSnapshotDto): RichDataReferenceDto = try {
        engine.register(snapshot)
    } catch (e: IllegalArgumentException) {
        throw RichOutputBuildException("SNAPSHOT_REJECTED", e.message ?: "SNAPSHOT_REJECTED")
    }

    /**
     * Steps run in this order: pre-engine policy, engine call, snapshot read, denial check,
     * policy, audit, receipt.
     */
    fun execute(message: RichDataMessageDto, access: RichDataAccessContext, at: Instant): ExecutiveRichOutput {
        // Views without a dataset are withheld before the engine is called, with whatever the
        // policy reports against an empty column list.
        if (message.reference == null && message.views.isNotEmpty()) {
            return withhold(message, null, "DISPLAY_POLICY_FAILED", ExecutiveRichOutputPolicy.check(message, emptyList()))
        }
        val result = engineCall(message, access, at)
        // The snapshot comes from the access grant, not from the message's reference, and is only
        // read when the message names a dataset.
        val snapshot = message.reference?.let { engine.snapshot(access) }
        // Denied or unreferenced answers pass through unaudited, with a receipt built from
        // whatever snapshot there is.
        if (result.status in DENIALS || snapshot == null) return ExecutiveRichOutput(result, receipt(message, result, snapshot?.validation))
        // Policy findings stop the output before the audit runs, so a result carries findings of
        // one kind only.
        val policy = ExecutiveRichOutputPolicy.check(message, snapshot.columns)
        if (policy.isNotEmpty()) return withhold(message, snapshot, "DISPLAY_POLICY_FAILED", policy)
        val audit = audit(message, result, snapshot)
        if (audit.isNotEmpty()) return withhold(message, snapshot, "DISPLAY_AUDIT_FAILED", audit)
        return ExecutiveRichOutput(result, receipt(message, result, snapshot.validation))
    }

    /** Model output is decoded strictly; anything that is not exactly a message shows nothing. */
    fun executeModelJson(json: String, access: RichDataAccessContext, at: Instant): ExecutiveRichOutput {
        // A decode failure never reaches the engine; its finding keeps at most 200 characters of
        // the exception message.
        val message = runCatching { RichDataCodec.decode(json) }.getOrElse { e ->
            val finding = RichOutputFinding("MODEL_MESSAGE_REJECTED", e.message.orEmpty().take(200))
            return ExecutiveRichOutput(
                RichDataResultDto(RichDataResultStatus.INVALID, finding.code, accessibleText = "The message was not shown: ${finding.code}."),
                ExecutiveRichOutputReceipt(findings = listOf(finding)),
            )
        }
        return execute(message, access, at)
    }

    /** A validation that does not permit delivery becomes its public text and a receipt, never data. */
    fun withheld(validation: ExecutiveRecommendationValidationDto): ExecutiveRichOutput {
        // Throws IllegalArgumentException when the validation would permit delivery.
        require(!validation.permitsDelivery) { "Only a validation that does not permit delivery is withheld." }
        // With no message or result, the receipt counts no cells and is neither factual nor
        // simulated; each issue becomes a finding whose detail is its corrective action.
        return ExecutiveRichOutput(
            RichDataResultDto(RichDataResultStatus.HELD, validation.outcome.name, accessibleText = validation.publicText),
            receipt(null, null, validation, validation.issues.map { RichOutputFinding(it.code, it.correctiveAction) }),
        )
    }

    /**
     * Publishes a computed what-if as a new version of the baseline dataset: the baseline columns
     * stay as they are and the assumptions, result and change are added as labelled what-if columns.
     * Only a grant for that exact baseline may do it, and only while the baseline is fresh.
     */
    fun publishScenario(
        baseline: RichDataSnapshotDto,
        access: RichDataAccessContext,
        outcome: ScenarioOutcome.Computed,
    ): RichOutputScenarioPublication {
        val request = outcome.request
        // The engine's snapshot for this grant must compare equal to the baseline, so a grant for
        // another version of the dataset is refused.
        if (access.tenantId != baseline.tenantId || access.companyId != baseline.companyId || engine.snapshot(access) != baseline) {
            throw RichOutputBuildException("BASELINE_ACCESS_MISMATCH")
        }
        // The scenario's own as-of time must fall before the baseline expires; equal times are
        // refused.
        if (request.asOf >= baseline.validUntil) throw RichOutputBuildException("BASELINE_EXPIRED")
        val calculationId = request.calculation.id
        // Takes the first column, in baseline order, whose cells reference the calculation either
        // directly or through the what-if evidence id the builder makes.
        val anchor = baseline.columns.firstOrNull { c ->
            baseline.rows.any { row ->
                row.cells[c.id]?.let { it.calculationId == calculationId || it.evidenceId == ExecutiveRichDataSnapshotBuilder.WHAT_IF_PREFIX + calculationId } == true
            }
        } ?: throw RichOutputBuildException("BASELINE_MISMATCH", "No baseline column shows $calculationId.")
        val sid = request.scenarioId
        // zip stops at the shorter list; with anchor "runway", scenario "s1" and input "burn" the
        // ids are "as.burn.s1", "runway.wi.s1" and "runway.delta.s1".
        val added = outcome.assumptionEvidence.zip(request.assumptions).map { (e, a) -> "as.${a.inputName}.$sid" to e } +
            listOf("${anchor.id}.wi.$sid" to outcome.resultEvidence, "${anchor.id}.delta.$sid" to outcome.deltaEvidence)
        // Refused when any new column id, or any new evidence id, already exists in the baseline.
        if (added.any { (id, e) -> baseline.columns.any { it.id == id } || baseline.evidence.any { it.id == e.id } }) {
            throw RichOutputBuildException("SCENARIO_COLUMN_CONFLICT")
        }
        // Only rows that carry the anchor cell gain the new cells; other rows stay as they are.
        val rows = baseline.rows.map { row ->
            if (anchor.id !in row.cells) {
                row
            } else {
                row.copy(cells = row.cells + added.map { (id, e) -> id to RichDataCellReferenceDto(evidenceId = e.id) })
            }
        }
        // Version "v3" becomes "v3.s.s1"; validUntil, scope and validation come unchanged from the
        // baseline, and each added column is a NUMBER in WHAT_IF mode labelled by its subject.
        val snapshot = baseline.copy(
            version = "${baseline.version}.s.$sid",
            asOf = request.asOf,
            columns = baseline.columns + added.map { (id, e) ->
                RichDataColumnDto(id, e.subject, RichDataColumnType.NUMBER, e.subject, e.unit, e.currency, null, RichDataMode.WHAT_IF)
            },
            rows = rows,
            evidence = baseline.evidence + added.map { it.second },
        )
        // Registration may throw SNAPSHOT_REJECTED, in which case nothing is returned.
        val reference = publish(snapshot)
        // The returned grant points at the new version and extends the evidence ids it may read
        // with the added records.
        return RichOutputScenarioPublication(
            snapshot,
            reference,
            access.copy(dataset = reference, evidenceIds = access.evidenceIds + added.map { it.second.id }),
        )
    }

    /**
     * Builds the INVALID answer with the snapshot's as-of time, and lists findings as "code -
     * detail" joined by "; ".
     */
    private fun withhold(
        message: RichDataMessageDto,
        snapshot: RichDataSnapshotDto?,
        code: String,
        findings: List<RichOutputFinding>,
    ): ExecutiveRichOutput {
        val result = RichDataResultDto(
            RichDataResultStatus.INVALID,
            code,
            asOf = snapshot?.asOf,
            accessibleText = "This view is withheld ($code): ${findings.joinToString("; ") { "${it.code} - ${it.detail}" }}",
        )
        return ExecutiveRichOutput(result, receipt(message, result, snapshot?.validation, findings))
    }

    private fun receipt(
        message: RichDataMessageDto?,
        result: RichDataResultDto?,
        validation: ExecutiveRecommendationValidationDto?,
        findings: List<RichOutputFinding> = emptyList(),
    ): ExecutiveRichOutputReceipt {
        // The receipt speaks for what the views draw, not for every column the rows carry.
        val drawn = message?.views.orEmpty().flatMap { it.columnIds }.toSet()
        // Cells of columns no view draws are left out of every count below.
        val cells = result?.rows.orEmpty().flatMap { row -> row.cells.filterKeys { it in drawn }.values }
        // Only KNOWN cells are counted; factual and simulated can both be true when drawn cells
        // mix ACTUAL with other modes.
        val byMode = cells.filter { it.state == RichDataCellState.KNOWN }.groupingBy { it.mode }.eachCount()
        // Modes come from all result columns; a view's index is listed as mixed when its columns
        // map to more than one mode.
        val modes = result?.columns.orEmpty().associate { it.id to it.mode }
        return ExecutiveRichOutputReceipt(
            dataset = message?.reference,
            asOf = result?.asOf,
            validationOutcome = validation?.outcome,
            sourceOutputSha256 = validation?.sourceOutputSha256,
            limitations = validation?.limitations.orEmpty(),
            cellsByMode = byMode,
            factual = RichDataMode.ACTUAL in byMode,
            simulated = byMode.keys.any { it != RichDataMode.ACTUAL },
            mixedModeViews = message?.views.orEmpty().indices.filter { i ->
                message!!.views[i].columnIds.mapNotNull { modes[it] }.toSet().size > 1
            },
            unavailableCells = cells.count { it.state != RichDataCellState.KNOWN },
            findings = findings,
        )
    }

    /**
     * Re-checks the engine's answer without trusting it: every known cell keeps a mode that matches
     * its column and classification, an inspectable source with its metadata, and a representable
     * value; numbers keep units, totals keep their mode, and charts see no value they would distort.
     */
    private fun audit(message: RichDataMessageDto, result: RichDataResultDto, snapshot: RichDataSnapshotDto): List<RichOutputFinding> {
        // Keeps the first detail per code in insertion order, so each code yields one finding
        // however many cells trip it.
        val found = linkedMapOf<String, String>()
        fun flag(code: String, detail: String) {
            found.putIfAbsent(code, detail)
        }
        // Checks use the result's columns and inspectable lists, not the snapshot's, except for
        // derived modes.
        val columns = result.columns.associateBy { it.id }
        val evidence = result.evidence.map { it.id }.toSet()
        val calculations = result.calculations.map { it.calculationId }.toSet()
        if (result.rows.isNotEmpty() && result.asOf == null) flag("AS_OF_MISSING", "The result has no as-of time.")
        result.columns.filter { it.type == RichDataColumnType.NUMBER && it.unit.isNullOrBlank() }.forEach { flag("UNIT_MISSING", it.id) }
        // Every cell is checked, including those of columns no view draws.
        for (row in result.rows) for ((columnId, cell) in row.cells) {
            val where = "${row.id}/$columnId"
            // A cell for an unknown column is flagged and skipped.
            val column = columns[columnId] ?: run { flag("CELL_FOR_UNKNOWN_COLUMN", where); null } ?: continue
            if (cell.mode != column.mode) flag("MODE_MISMATCH", where)
            // Cells that are not KNOWN are only checked for mode and for carrying a value; the
            // rest applies to KNOWN cells.
            if (cell.value != null && cell.state != RichDataCellState.KNOWN) flag("VALUE_WITHOUT_KNOWN_STATE", where)
            if (cell.state != RichDataCellState.KNOWN) continue
            val lineage = cell.lineage ?: run { flag("LINEAGE_MISSING", where); null } ?: continue
            if (lineage.sourceTimestamp == null || lineage.sourceType.isNullOrBlank() || lineage.sourceVersion.isNullOrBlank()) {
                flag("SOURCE_METADATA_MISSING", where)
            }
            // The mode the engine assigns to the lineage's classification must be the mode the
            // cell reports.
            if (RichDataEngine.modeOf(lineage.classification) != cell.mode) flag("CLASSIFICATION_MODE_MISMATCH", where)
            // A referenced evidence or calculation id must appear in the result itself, so the
            // reader can inspect it.
            if (lineage.evidenceId != null && lineage.evidenceId !in evidence) flag("EVIDENCE_NOT_INSPECTABLE", where)
            if (lineage.calculationId != null && lineage.calculationId !in calculations) flag("CALCULATION_NOT_INSPECTABLE", where)
            val value = cell.value
            // Exhaustive over column types; a TEXT cell passes with any non-null value.
            val representable = when (column.type) {
                RichDataColumnType.NUMBER -> value != null && ExecutiveRichDataSnapshotBuilder.representable(value)
                RichDataColumnType.INSTANT -> value != null && runCatching { Instant.parse(value) }.isSuccess
                RichDataColumnType.TEXT -> value != null
            }
            if (!representable) flag("VALUE_NOT_REPRESENTABLE", where)
        }
        // A derived value needs a mode that equals its snapshot column's mode; a column missing
        // from the snapshot compares against null and is flagged as a mismatch.
        for (d in result.derived) {
            val mode = result.derivedModes[d.calculationId]
            when {
                mode == null -> flag("DERIVED_MODE_MISSING", d.calculationId)
                mode != snapshot.columns.firstOrNull { it.id == d.columnId }?.mode -> flag("DERIVED_MODE_MISMATCH", d.calculationId)
            }
        }
        // Values that do not parse as BigDecimal are skipped here rather than flagged.
        fun numbers(columnId: String) = result.rows.mapNotNull { it.cells[columnId]?.value?.toBigDecimalOrNull() }
        for (view in message.views) {
            when (view.kind) {
                // Flags a negative number in any column the pie draws.
                RichDataViewKind.PIE -> if (view.columnIds.any { id -> numbers(id).any { it.signum() < 0 } }) {
                    flag("PIE_NEGATIVE_VALUE", "A pie cannot show a negative slice.")
                }
                // The last column of a progress view is read as the target, and zero or a negative
                // value is refused.
                RichDataViewKind.PROGRESS -> if (numbers(view.columnIds.last()).any { it <= BigDecimal.ZERO }) {
                    flag("PROGRESS_TARGET_NOT_POSITIVE", "Progress needs a target above zero.")
                }
                else -> Unit
            }
        }
        // Findings come out in the order their codes were first raised.
        return found.map { (code, detail) -> RichOutputFinding(code, detail) }
    }

    /**
     * Answers in DENIALS skip policy and audit in execute.
     */
    private companion object {
        /** Answers that show no data and that the audit has nothing to re-check in. */
        val DENIALS = setOf(RichDataResultStatus.MISSING, RichDataResultStatus.DENIED, RichDataResultStatus.HELD)
    }
}
