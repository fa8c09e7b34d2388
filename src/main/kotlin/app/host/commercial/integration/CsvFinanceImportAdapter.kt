package app.host.commercial.integration

import app.host.commercial.FinanceInputGuard
import app.shared.domain.TenantContext
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate

/** One accepted CSV row, with the threats its text carries (a flagged description is already neutralised). */
data class ParsedFinanceRow(
    val line: Int,
    val recordType: String,
    val date: String,
    val period: String,
    val account: String,
    val category: String,
    val description: String,
    val amount: BigDecimal,
    val currency: String,
    val sourceRef: String,
    val threats: Set<FinanceInputGuard.Threat>,
)

/** A row that was not accepted, and why. */
data class RejectedFinanceRow(val line: Int, val sourceRef: String?, val reason: String)

data class FinanceCsvParseResult(
    val rows: List<ParsedFinanceRow>,
    val rejected: List<RejectedFinanceRow>,
    val duplicateSourceRefs: List<String>,
)

/**
 * Reads a finance CSV export with the fixed columns [HEADER]. A different header is refused as a
 * whole rather than guessed; a row is rejected, with its reason, for an amount that is not a plain
 * signed decimal, a date that is not ISO (yyyy-MM-dd), an unknown record type or missing fields,
 * and for a source_ref already imported or repeated in the file (both also listed as duplicates).
 * Text is screened by [FinanceInputGuard]; flagged rows are kept with their threats.
 */
class CsvFinanceImportAdapter {
    fun parse(ctx: TenantContext, file: File, existingSourceRefs: Set<String>): FinanceCsvParseResult {
        require(ctx.tenantId.isNotBlank()) { "An import runs in a tenant" }
        // Only the single empty line left by a final newline is dropped. Other blank lines are
        // skipped in the loop but still keep their line numbers.
        val lines = file.readText().lines().let { if (it.lastOrNull()?.isEmpty() == true) it.dropLast(1) else it }
        require(lines.isNotEmpty()) { "The file is empty" }
        // A leading byte-order mark and padding around the header cells are ignored before the
        // header is compared.
        val header = splitCsv(lines.first().removePrefix("\uFEFF")).map { it.trim() }
        require(header == HEADER) { "Unexpected columns ${header.joinToString(",")}; expected ${HEADER.joinToString(",")}" }
        val rows = mutableListOf<ParsedFinanceRow>()
        val rejected = mutableListOf<RejectedFinanceRow>()
        val duplicates = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        lines.drop(1).forEachIndexed { index, raw ->
            val line = index + 2
            if (raw.isBlank()) return@forEachIndexed
            // An unterminated quote makes splitCsv throw; that row is rejected and the rest of the
            // file is still read.
            val cells = runCatching { splitCsv(raw) }.getOrElse {
                rejected += RejectedFinanceRow(line, null, "malformed row: ${it.message}")
                return@forEachIndexed
            }
            if (cells.size != HEADER.size) {
                rejected += RejectedFinanceRow(line, null, "expected ${HEADER.size} fields, found ${cells.size}")
                return@forEachIndexed
            }
            val (type, date, period, account, category, description, amount, currency, sourceRef) = Cells(cells.map { it.trim() })
            // The first failing check is the reported reason. The duplicate checks come last, so
            // only otherwise valid rows are listed as duplicates.
            val reason = when {
                sourceRef.isEmpty() -> "missing source_ref"
                type !in RECORD_TYPES -> "unknown record_type '$type'"
                // A plain signed decimal is required: "-12.50" passes, while "+5", ".5", "1,000"
                // and "1e3" are refused.
                !AMOUNT.matches(amount) -> "invalid amount '$amount'"
                // The regex also refuses forms LocalDate.parse accepts, such as a signed or
                // five-digit year.
                runCatching { LocalDate.parse(date) }.isFailure || !ISO_DATE.matches(date) -> "invalid date '$date'"
                period.isEmpty() || account.isEmpty() || category.isEmpty() || currency.isEmpty() -> "missing period, account, category or currency"
                sourceRef in existingSourceRefs -> "duplicate source_ref '$sourceRef' (already imported)"
                sourceRef in seen -> "duplicate source_ref '$sourceRef' (repeated in file)"
                else -> null
            }
            if (reason != null) {
                // An empty source_ref is reported as null rather than as an empty string.
                rejected += RejectedFinanceRow(line, sourceRef.ifEmpty { null }, reason)
                if (reason.startsWith("duplicate source_ref")) duplicates += sourceRef
                return@forEachIndexed
            }
            // Only accepted rows enter seen, so a rejected row's source_ref never turns a later
            // row into a duplicate.
            seen += sourceRef
            // Threats are read from the raw text, before neutralising. Period and currency are not
            // screened.
            val threats = listOf(account, category, description).flatMap { FinanceInputGuard.threats(it) }.toSet()
            rows += ParsedFinanceRow(
                line, type, date, period, FinanceInputGuard.neutralised(account), FinanceInputGuard.neutralised(category),
                FinanceInputGuard.neutralised(description), BigDecimal(amount), currency, sourceRef, threats,
            )
        }
        return FinanceCsvParseResult(rows, rejected, duplicates)
    }

    /** Splits one CSV line: fields may be quoted, with `""` for a quote inside a quoted field. */
    private fun splitCsv(line: String): List<String> {
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // A doubled quote inside a quoted field yields one literal quote and consumes both
                // characters.
                quoted && c == '"' && i + 1 < line.length && line[i + 1] == '"' -> { current.append('"'); i++ }
                // A quote opens a field only at its start. A quote mid-field outside quotes is
                // kept as text.
                c == '"' && (quoted || current.isEmpty()) -> quoted = !quoted
                c == ',' && !quoted -> { fields += current.toString(); current.clear() }
                else -> current.append(c)
            }
            i++
        }
        require(!quoted) { "unterminated quoted field" }
        // The last field is added after the loop, so "a,b," yields three fields, the last one
        // empty.
        fields += current.toString()
        return fields
    }

    private class Cells(private val values: List<String>) {
        operator fun component1() = values[0]
        operator fun component2() = values[1]
        operator fun component3() = values[2]
        operator fun component4() = values[3]
        operator fun component5() = values[4]
        operator fun component6() = values[5]
        operator fun component7() = values[6]
        operator fun component8() = values[7]
        operator fun component9() = values[8]
    }

    companion object {
        val HEADER = listOf("record_type", "date", "period", "account", "category", "description", "amount", "currency", "source_ref")
        val RECORD_TYPES = setOf("BALANCE", "TRANSACTION", "BUDGET")
        private val AMOUNT = Regex("""-?\d+(\.\d+)?""")
        private val ISO_DATE = Regex("""\d{4}-\d{2}-\d{2}""")
    }
}
