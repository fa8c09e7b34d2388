/*
 * Keeps published dataset snapshots in memory and answers rich-data messages against them under a
 * reader's grant. `register` checks that a snapshot is self-consistent and stores it, keyed by
 * tenant, company, id and version, with a SHA-256 reference over its serialized form. A snapshot
 * must be registered before `execute` can find it. `execute` first checks the message against the
 * grant, the conversation, the permission version, validation and expiry, and only then calls
 * `query`. `query` builds every cell through `cell`, filters rows with `matches`, then sorts,
 * pages, totals the summarized columns with `total` and writes the readable text with `text`.
 */
package app.shared.contracts.richdata

import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RichDataAccessContext
import app.shared.contracts.http.RichDataCellDto
import app.shared.contracts.http.RichDataCellReferenceDto
import app.shared.contracts.http.RichDataCellState
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataDerivedDto
import app.shared.contracts.http.RichDataFilterDto
import app.shared.contracts.http.RichDataFilterOperator
import app.shared.contracts.http.RichDataLineageDto
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataReferenceDto
import app.shared.contracts.http.RichDataResultDto
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataRowDto
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataSortDirection
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Holds immutable published dataset versions and answers messages about them. Values only ever come
 * from the snapshot's own evidence or validated calculations; the reader's grant decides which
 * datasets, rows and evidence are visible, and anything not known is shown as a state, never as a
 * value. Access failures for another tenant or company answer MISSING so a probe learns nothing.
 */
class RichDataEngine {
    /**
     * Pairs a snapshot with the reference computed when it was registered; `execute` and
     * `snapshot` compare a caller's reference against this stored one.
     */
    private class Entry(val snapshot: RichDataSnapshotDto, val reference: RichDataReferenceDto)

    /**
     * Keys are lists, which compare by content, so the same dataset id and version can be
     * published separately by different tenants or companies without colliding.
     */
    private val published = ConcurrentHashMap<List<String>, Entry>()

    /** Publishes a snapshot; identical content is idempotent, other content under a version is refused. */
    @Synchronized
    fun register(snapshot: RichDataSnapshotDto): RichDataReferenceDto {
        /**
         * Kept as a list rather than a set so the duplicate check below can compare its size with
         * the size of its distinct ids.
         */
        val evidence = snapshot.evidence.map { it.id }
        val calculations = snapshot.validation?.calculations.orEmpty().map { it.calculationId }.toSet()
        fun reject(code: String, detail: String): Nothing = throw IllegalArgumentException("$code: $detail")
        if (evidence.toSet().size != evidence.size) reject("DUPLICATE_EVIDENCE", "evidence ids repeat")
        if (snapshot.columns.map { it.id }.toSet().size != snapshot.columns.size) reject("DUPLICATE_COLUMN", "column ids repeat")
        if (snapshot.rows.map { it.id }.toSet().size != snapshot.rows.size) reject("DUPLICATE_ROW", "row ids repeat")
        val columns = snapshot.columns.map { it.id }.toSet()
        for (row in snapshot.rows) for ((columnId, ref) in row.cells) {
            if (columnId !in columns) reject("UNKNOWN_COLUMN", "row ${row.id} names $columnId")
            // A cell source must name exactly one of evidence or calculation, and the one it names
            // must exist in this snapshot. A reference with both set, or with neither set, is
            // rejected. This check is what lets `cell` look sources up with `first` without
            // failing.
            val resolves = (ref.evidenceId != null) != (ref.calculationId != null) &&
                (ref.evidenceId == null || ref.evidenceId in evidence) &&
                (ref.calculationId == null || ref.calculationId in calculations)
            if (!resolves) reject("UNRESOLVED_CELL_SOURCE", "row ${row.id} column $columnId")
        }
        /**
         * The hash covers the whole serialized snapshot, defaults included. Any change to any
         * field therefore gives a different reference, even when the id and version stay the same.
         */
        val reference = RichDataReferenceDto(snapshot.id, snapshot.version, sha256(json.encodeToString(RichDataSnapshotDto.serializer(), snapshot)))
        val key = listOf(snapshot.tenantId, snapshot.companyId, snapshot.id, snapshot.version)
        val existing = published[key]
        /**
         * Because the method is synchronized, no other `register` call can run between this read
         * and the store below. Re-registering identical content gets past this check, and
         * `putIfAbsent` then keeps the first entry and returns an equal reference.
         */
        if (existing != null && existing.reference != reference) reject("IMMUTABLE_VERSION_CONFLICT", "${snapshot.id} ${snapshot.version} is already published")
        published.putIfAbsent(key, Entry(snapshot, reference))
        return reference
    }

    /** The snapshot a reader's grant names, or null when it does not name a published version. */
    fun snapshot(access: RichDataAccessContext): RichDataSnapshotDto? =
        published[listOf(access.tenantId, access.companyId, access.dataset.id, access.dataset.version)]
            ?.takeIf { it.reference == access.dataset }?.snapshot

    /**
     * Checks run in a fixed order: scope, conversation, permission version, validation hold,
     * expiry, and only then the query. A held snapshot therefore reports HELD even when it has
     * also expired.
     */
    fun execute(message: RichDataMessageDto, access: RichDataAccessContext, at: Instant): RichDataResultDto {
        // A message without a dataset reference is plain prose and is returned as it came, with no
        // dataset lookup.
        val ref = message.reference ?: return RichDataResultDto(RichDataResultStatus.AVAILABLE, accessibleText = message.text)
        // The lookup uses the grant's tenant and company, not the message's. A reference into
        // another tenant or company therefore finds nothing and answers MISSING.
        val entry = published[listOf(access.tenantId, access.companyId, ref.id, ref.version)]
            ?: return refused(RichDataResultStatus.MISSING, "DATASET_UNAVAILABLE")
        val snapshot = entry.snapshot
        val validation = snapshot.validation
        return when {
            // The first test catches a matching id and version whose content hash differs. The
            // second catches a grant that names a different dataset than the message does.
            entry.reference != ref || access.dataset != ref -> refused(RichDataResultStatus.DENIED, "DATASET_SCOPE_DENIED")
            message.conversationId !in access.conversationIds || message.conversationId !in snapshot.conversationIds ->
                refused(RichDataResultStatus.DENIED, "CONVERSATION_DENIED")
            access.permissionVersion != snapshot.permissionVersion -> refused(RichDataResultStatus.DENIED, "PERMISSION_CHANGED")
            validation != null && !validation.permitsDelivery ->
                RichDataResultDto(RichDataResultStatus.HELD, validation.outcome.name, accessibleText = validation.publicText)
            // Expiry is inclusive: at exactly `validUntil` the snapshot is already stale.
            at >= snapshot.validUntil -> refused(RichDataResultStatus.STALE, "SNAPSHOT_EXPIRED")
            else -> query(snapshot, message, access, at)
        }
    }

    /**
     * Answers a message that has passed every check in `execute`, using only the granted rows.
     */
    private fun query(snapshot: RichDataSnapshotDto, message: RichDataMessageDto, access: RichDataAccessContext, at: Instant): RichDataResultDto {
        val columns = snapshot.columns.associateBy { it.id }
        val q = message.query
        // Views choose what is drawn; rows carry every column so companions of a shown value stay inspectable.
        val requested = snapshot.columns.map { it.id }
        val named = message.views.flatMap { it.columnIds } + q.filters.map { it.columnId } + q.sort.map { it.columnId } + q.summarize
        // Any unknown column named by a view, filter, sort or summary makes the whole message
        // INVALID before any row is read.
        named.firstOrNull { it !in columns }?.let { return refused(RichDataResultStatus.INVALID, "UNKNOWN_COLUMN") }
        // `page` is used below as a row offset, not as a page index, so zero is valid but a
        // negative offset is not.
        if (q.page < 0 || q.pageSize < 1) return refused(RichDataResultStatus.INVALID, "PAGE_INVALID")
        val shown = requested.map { columns.getValue(it) }

        // Rows are first limited to the grant. Requested row ids outside the grant are then simply
        // absent from the answer rather than reported.
        var rows = snapshot.rows.filter { it.id in access.rowIds }
        if (q.rowIds.isNotEmpty()) rows = rows.filter { it.id in q.rowIds }
        // Each cell is resolved once here, and filtering, sorting, output and totals all reuse
        // these results.
        val cells = rows.associate { row ->
            row.id to snapshot.columns.associate { c -> c.id to cell(row.cells[c.id], c, snapshot, access, at) }
        }
        // If any filter cannot decide for a row, the whole query stops with PARTIAL and no rows.
        // The early `return` leaves `query` itself, since `filter` and `all` are inline.
        val filtered = rows.filter { row ->
            q.filters.all { f ->
                val member = matches(f, columns.getValue(f.columnId), cells.getValue(row.id).getValue(f.columnId))
                    ?: return RichDataResultDto(RichDataResultStatus.PARTIAL, "FILTER_MEMBERSHIP_UNKNOWN", shown, asOf = snapshot.asOf,
                        accessibleText = "A filter cannot decide on a value that is not known, so no rows are shown.")
                member
            }
        }
        // EMPTY covers both cases: the grant leaves no rows, or the filters match none.
        if (filtered.isEmpty()) {
            return RichDataResultDto(RichDataResultStatus.EMPTY, "NO_ROWS", shown, asOf = snapshot.asOf, accessibleText = "No rows match.")
        }
        // Sort keys apply in order, and a tie passes to the next key. Rows tied on every key keep
        // snapshot order, because `sortedWith` is stable.
        val sorted = filtered.sortedWith { a, b ->
            q.sort.asSequence().map { s ->
                val x = cells.getValue(a.id).getValue(s.columnId)
                val y = cells.getValue(b.id).getValue(s.columnId)
                // Cells without a value sort last in both directions; DESC only reverses
                // comparisons between two values.
                when {
                    x.value == null && y.value == null -> 0
                    x.value == null -> 1
                    y.value == null -> -1
                    else -> compare(columns.getValue(s.columnId).type, x.value, y.value) *
                        if (s.direction == RichDataSortDirection.DESC) -1 else 1
                }
            }.firstOrNull { it != 0 } ?: 0
        }
        // Example: page 20 with pageSize 10 skips 20 rows and returns rows 21 to 30 of the sorted
        // result.
        val page = sorted.drop(q.page).take(q.pageSize)
        val out = page.map { row -> RichDataRowDto(row.id, requested.associateWith { cells.getValue(row.id).getValue(it) }) }
        // The result carries only the evidence and calculations behind the cells on this page that
        // are not redacted, never the snapshot's whole evidence list.
        val visible = out.flatMap { it.cells.values }.filter { it.state != RichDataCellState.REDACTED }.mapNotNull { it.lineage }
        val evidenceIds = visible.mapNotNull { it.evidenceId }.toSet()
        val calculationIds = visible.mapNotNull { it.calculationId }.toSet()
        // Totals cover the displayed page only, not all filtered rows. A column summarized twice
        // yields one total.
        val derived = q.summarize.distinct().map { id -> total(columns.getValue(id), page.map { it.id to cells.getValue(it.id).getValue(id) }) }
        val all = out.flatMap { it.cells.values }
        // STALE outranks PARTIAL. Any redacted, unknown or incompatible cell on the page makes the
        // result PARTIAL.
        val status = when {
            all.any { it.state == RichDataCellState.STALE } -> RichDataResultStatus.STALE
            all.any { it.state != RichDataCellState.KNOWN } -> RichDataResultStatus.PARTIAL
            else -> RichDataResultStatus.AVAILABLE
        }
        // `filteredRowCount` and `displayedRowCount` differ when paging cut the result, so a
        // reader can tell that more rows exist.
        return RichDataResultDto(
            status = status,
            code = if (status == RichDataResultStatus.STALE) "SOURCE_EXPIRED" else null,
            columns = shown,
            rows = out,
            evidence = snapshot.evidence.filter { it.id in evidenceIds },
            calculations = snapshot.validation?.calculations.orEmpty().filter { it.calculationId in calculationIds },
            derived = derived,
            derivedModes = derived.associate { it.calculationId to columns.getValue(it.columnId).mode },
            filteredRowCount = filtered.size,
            displayedRowCount = out.size,
            asOf = snapshot.asOf,
            accessibleText = text(message.text, snapshot, shown, out, derived),
        )
    }

    /** A cell shows a value only when its source is granted, current, known and of its column's mode. */
    private fun cell(ref: RichDataCellReferenceDto?, column: RichDataColumnDto, snapshot: RichDataSnapshotDto, access: RichDataAccessContext, at: Instant): RichDataCellDto {
        // This lookup never fails for a registered snapshot, because `register` checked that every
        // evidence id resolves.
        val evidence = ref?.evidenceId?.let { id -> snapshot.evidence.first { it.id == id } }
        if (evidence != null) {
            val mode = modeOf(evidence.classification)
            val lineage = RichDataLineageDto(evidence.id, null, evidence.source, evidence.sourceVersion, evidence.retrievedAt, evidence.classification)
            val until = evidence.validUntil
            return when {
                // The grant is checked first, so a redacted cell carries neither a value nor
                // lineage. It shows the column's mode rather than the evidence's.
                evidence.id !in access.evidenceIds -> RichDataCellDto(RichDataCellState.REDACTED, column.mode)
                mode != column.mode -> RichDataCellDto(RichDataCellState.INCOMPATIBLE, column.mode, lineage = lineage)
                // A stale cell keeps its lineage but drops its value; evidence expiry is also
                // inclusive of `at`.
                until != null && until <= at -> RichDataCellDto(RichDataCellState.STALE, mode, lineage = lineage)
                evidence.value == null -> RichDataCellDto(RichDataCellState.UNKNOWN, mode, lineage = lineage)
                else -> RichDataCellDto(RichDataCellState.KNOWN, mode, canonical(column.type, evidence.value), lineage)
            }
        }
        val validation = snapshot.validation
        // A column missing from the row's cells takes this fallback, giving UNKNOWN without
        // lineage.
        val calculation = ref?.calculationId?.let { id -> validation?.calculations?.first { it.calculationId == id } }
            ?: return RichDataCellDto(RichDataCellState.UNKNOWN, column.mode)
        // The calculation was found in `validation`, so `validation` is not null here.
        val lineage = RichDataLineageDto(
            null, calculation.calculationId, CALCULATION_SOURCE, validation!!.sourceOutputSha256, validation.validatedAt,
            RecommendationClaimClassification.CALCULATED_RESULT,
        )
        val result = calculation.deterministicResult
        return when {
            // Calculated values are always actuals, matching `modeOf(CALCULATED_RESULT)`, so they
            // show only in ACTUAL columns.
            column.mode != RichDataMode.ACTUAL -> RichDataCellDto(RichDataCellState.INCOMPATIBLE, column.mode, lineage = lineage)
            result == null -> RichDataCellDto(RichDataCellState.UNKNOWN, RichDataMode.ACTUAL, lineage = lineage)
            else -> RichDataCellDto(RichDataCellState.KNOWN, RichDataMode.ACTUAL, canonical(column.type, result), lineage)
        }
    }

    /** True or false when the filter can decide; null when an unknown value leaves membership open. */
    private fun matches(filter: RichDataFilterDto, column: RichDataColumnDto, cell: RichDataCellDto): Boolean? {
        // IS_KNOWN and IS_UNKNOWN always decide. Every other operator needs a known cell value and
        // a filter value, or it returns null.
        val known = cell.state == RichDataCellState.KNOWN
        val value = cell.value
        val wanted = filter.value
        return when (filter.operator) {
            RichDataFilterOperator.IS_KNOWN -> known
            RichDataFilterOperator.IS_UNKNOWN -> !known
            else -> if (!known || value == null || wanted == null) {
                null
            } else {
                when (filter.operator) {
                    // CONTAINS is a substring test on the canonical text for every column type;
                    // numbers in particular are matched as text.
                    RichDataFilterOperator.CONTAINS -> value.contains(wanted)
                    // Number comparison ignores scale, so a cell holding "1200.5" equals a filter
                    // value of "1200.50".
                    RichDataFilterOperator.EQ -> compare(column.type, value, wanted) == 0
                    RichDataFilterOperator.GTE -> compare(column.type, value, wanted) >= 0
                    else -> compare(column.type, value, wanted) <= 0
                }
            }
        }
    }

    /** A total keeps the column's unit, currency and mode; one unknown input makes it unknown. */
    private fun total(column: RichDataColumnDto, cells: List<Pair<String, RichDataCellDto>>): RichDataDerivedDto {
        // Each input records its row, value, the column's unit and currency, and its source id.
        // The source id is the evidence id, else the calculation id, else empty.
        val inputs = cells.map { (rowId, cell) ->
            RecommendationCalculationInputDto(rowId, cell.value, column.unit, column.currency, cell.lineage?.evidenceId ?: cell.lineage?.calculationId.orEmpty())
        }
        val known = cells.all { it.second.state == RichDataCellState.KNOWN && it.second.value != null }
        // The sum is computed only for number columns whose displayed cells are all known.
        // Example: "1200.5" and "99.50" sum to 1300.00, returned as "1300".
        val sum = if (known && column.type == RichDataColumnType.NUMBER) {
            cells.fold(BigDecimal.ZERO) { s, c -> s + BigDecimal(c.second.value) }.stripTrailingZeros().toPlainString()
        } else {
            null
        }
        // The `displayed-sum:` id is what `query` uses as the key in `derivedModes`.
        return RichDataDerivedDto("displayed-sum:${column.id}", column.id, inputs, sum, column.unit, column.currency)
    }

    /**
     * Builds the readable answer: the message's own text if not blank, a dataset line, one line
     * per displayed row, then one line per total.
     */
    private fun text(
        summary: String,
        snapshot: RichDataSnapshotDto,
        columns: List<RichDataColumnDto>,
        rows: List<RichDataRowDto>,
        derived: List<RichDataDerivedDto>,
    ): String = buildList {
        if (summary.isNotBlank()) add(summary)
        add("Dataset ${snapshot.id} ${snapshot.version} as of ${snapshot.asOf} (${snapshot.displayTimeZone}).")
        for (row in rows) {
            add(row.id + ": " + columns.joinToString("; ") { c ->
                val cell = row.cells.getValue(c.id)
                // A value is followed by the column's currency and unit, except a unit of "money".
                // A cell without a value shows its state instead. Example: "Revenue = 1200.5 EUR
                // (actual)" or "Revenue = redacted (actual)".
                val shown = cell.value?.let { listOfNotNull(it, c.currency, c.unit?.takeIf { u -> u != "money" }).joinToString(" ") } ?: cell.state.name.lowercase()
                "${c.label} = $shown (${cell.mode.name.lowercase()})"
            })
        }
        derived.forEach { add("Total of ${it.columnId}: ${it.deterministicResult ?: "unknown"}") }
    }.joinToString("\n")

    /**
     * Refusals carry a status and a code but no columns, rows or evidence.
     */
    private fun refused(status: RichDataResultStatus, code: String) =
        RichDataResultDto(status, code, accessibleText = "No data is shown: $code.")

    companion object {
        /** The lineage source type of a value the validator recomputed. */
        const val CALCULATION_SOURCE = "EXECUTIVE_VALIDATED_CALCULATION"

        // With `encodeDefaults` on, fields left at their default values still count toward the
        // registration hash.
        private val json = Json { encodeDefaults = true }

        /** Facts and calculated results are actuals; estimates forecast, recommendations target, the rest is a what-if. */
        fun modeOf(classification: RecommendationClaimClassification): RichDataMode = when (classification) {
            RecommendationClaimClassification.VERIFIED_FACT,
            RecommendationClaimClassification.USER_SUPPLIED_FACT,
            RecommendationClaimClassification.CALCULATED_RESULT,
            -> RichDataMode.ACTUAL
            RecommendationClaimClassification.ESTIMATE, RecommendationClaimClassification.UNKNOWN -> RichDataMode.FORECAST
            RecommendationClaimClassification.RECOMMENDATION -> RichDataMode.TARGET
            RecommendationClaimClassification.ASSUMPTION, RecommendationClaimClassification.HYPOTHESIS -> RichDataMode.WHAT_IF
        }

        /** Numbers are shown canonically ("1200.50" as "1200.5"); renderers format by unit. */
        fun canonical(type: RichDataColumnType, value: String): String =
            if (type == RichDataColumnType.NUMBER) BigDecimal(value).stripTrailingZeros().toPlainString() else value

        // `Instant.parse` and `BigDecimal` throw on text that does not parse. TEXT compares by
        // UTF-16 code units, so case matters.
        private fun compare(type: RichDataColumnType, a: String, b: String): Int = when (type) {
            RichDataColumnType.NUMBER -> BigDecimal(a).compareTo(BigDecimal(b))
            RichDataColumnType.INSTANT -> Instant.parse(a).compareTo(Instant.parse(b))
            RichDataColumnType.TEXT -> a.compareTo(b)
        }

        // Returns 64 lower-case hex characters, two for each digest byte.
        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
