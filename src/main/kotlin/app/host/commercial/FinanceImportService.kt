package app.host.commercial

import app.host.commercial.integration.CsvFinanceImportAdapter
import app.host.commercial.integration.ParsedFinanceRow
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext
import java.io.File
import java.sql.Connection
import java.math.RoundingMode
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Imports a tenant's finance CSV exports. One import is one transaction: the accepted rows, a
 * company fact for each, the import receipt (counts of imported, rejected and threat-flagged rows)
 * and its audit event are all written, or none is; a rolled-back row leaves no source_ref behind,
 * so a retry imports it cleanly, and a replay of rows already imported counts them as duplicates
 * and writes no row twice. Every read and write names the tenant.
 */
class FinanceImportService(
    private val database: Database,
    private val commercial: CommercialRepository,
    private val facts: CompanyRealityFinanceService,
    private val adapter: CsvFinanceImportAdapter = CsvFinanceImportAdapter(),
) {
    /** The service on [database], with its commercial records and company facts there too. */
    constructor(database: Database) : this(
        database, CommercialRepository(database), CompanyRealityFinanceService(CompanyFactRepository(database), CommercialRepository(database)),
    )

    /** The service on one open [connection] (a caller's own transaction, for instance). */
    constructor(connection: Connection) : this(Database(connection))

    /** One stored import row, amounts kept as the exact decimal text that was imported. */
    data class StoredRow(
        val recordType: String,
        val date: String,
        val period: String,
        val account: String,
        val category: String,
        val description: String,
        val amount: String,
        val currency: String,
        val sourceRef: String,
        val lineNumber: Int,
        val threats: List<String>,
        val createdAt: String? = null,
    )

    /** What an import did; [rejected] includes the [duplicates]. */
    @kotlinx.serialization.Serializable
    data class ImportOutcome(val importId: String, val imported: Int, val rejected: Int, val duplicates: Int, val threatRows: Int)

    fun importCsv(ctx: TenantContext, file: File): ImportOutcome {
        // The source_refs the tenant already holds, so the parser can set replayed rows aside as
        // duplicates.
        val existing = rows(ctx).map { it.sourceRef }.toSet()
        val parsed = adapter.parse(ctx, file, existing)
        val importId = "fin-imp-${UUID.randomUUID()}"
        // One timestamp is shared by every row of this import and by its receipt.
        val now = Clock.System.now().toString()
        // A row counts once here, however many threats it carries.
        val threatRows = parsed.rows.count { it.threats.isNotEmpty() }
        // Rows, facts, receipt and audit event commit together or not at all.
        commercial.transaction {
            database.withConnection { c ->
                parsed.rows.forEach { row ->
                    c.insertRow(
                        ctx.tenantId, importId, now,
                        StoredRow(
                            row.recordType, row.date, row.period, row.account, row.category, row.description, row.amount.toPlainString(),
                            row.currency, row.sourceRef, row.line, row.threats.map { it.name },
                        ),
                    )
                }
            }
            // The fact amount is the decimal rounded half up to whole units: 12.50 becomes 13 and
            // -12.50 becomes -13. The stored row keeps the exact text.
            parsed.rows.forEach { row ->
                facts.registerSupplied(
                    ctx, domainOf(row), "${row.recordType} ${row.category} ${row.period}: ${row.amount.toPlainString()} ${row.currency}",
                    source = "finance-import:$importId", evidence = row.sourceRef,
                    amount = row.amount.setScale(0, RoundingMode.HALF_UP).toLong(), currency = row.currency,
                )
            }
            // The receipt hashes the whole file content, not the accepted rows.
            database.withConnection { c ->
                c.insertImport(
                    ctx.tenantId, importId, file.name, sha256(file.readBytes()), parsed.rows.size, parsed.rejected.size, threatRows,
                    buildJsonObject {
                        // This count includes the duplicates.
                        put("rejected", parsed.rejected.size)
                        put("duplicates", parsed.duplicateSourceRefs.size)
                    }.toString(),
                    now,
                )
            }
            commercial.appendCommercialAudit(
                ctx.tenantId, "finance-import", importId,
                "FINANCE_IMPORT:${file.name}:imported=${parsed.rows.size}:rejected=${parsed.rejected.size}:threats=$threatRows",
            )
        }
        // rejected already contains the duplicates, so the two counts are not added together.
        return ImportOutcome(importId, parsed.rows.size, parsed.rejected.size, parsed.duplicateSourceRefs.size, threatRows)
    }

    /**
     * Records one already-read [row] of [fileName] at [at] as an import of its own: the row and its
     * receipt (with the [confidence] it was read with). A row whose source_ref the tenant already
     * holds is a duplicate and is not written again; false then.
     */
    fun record(ctx: TenantContext, row: StoredRow, fileName: String, confidence: Double, at: Instant): Boolean = database.transaction { c ->
        val held = c.query("SELECT 1 FROM finance_import_row WHERE tenant_id = ? AND source_ref = ?", ctx.tenantId, row.sourceRef) { true }
        // A source_ref the tenant already holds stops the call before anything is written.
        if (held.isNotEmpty()) return@transaction false
        val importId = "fin-imp-${UUID.randomUUID()}"
        // A single row, so the threat count is 0 or 1.
        val threatRows = if (row.threats.isEmpty()) 0 else 1
        c.insertRow(ctx.tenantId, importId, at.toString(), row)
        // With no file to hash, the receipt hashes the row's source_ref, line, amount and currency
        // instead.
        c.insertImport(
            ctx.tenantId, importId, fileName, sha256("${row.sourceRef}:${row.lineNumber}:${row.amount}:${row.currency}".toByteArray()), 1, 0, threatRows,
            buildJsonObject { put("confidence", confidence) }.toString(), at.toString(),
        )
        true
    }

    /** The tenant's imported rows in the order they were stored. */
    fun rows(ctx: TenantContext): List<StoredRow> = rowsForTenant(database, ctx.tenantId)

    companion object {
        private val json = Json
        // Threats are stored as a JSON array of threat names.
        private val threatList = ListSerializer(String.serializer())

        // The seq order is insertion order, so rows of one import keep their file order.
        fun rowsForTenant(database: Database, tenantId: String): List<StoredRow> = database.withConnection { c ->
            c.query("SELECT * FROM finance_import_row WHERE tenant_id = ? ORDER BY seq", tenantId) { r ->
                StoredRow(
                    r.getString("record_type"), r.getString("row_date"), r.getString("period"), r.getString("account"),
                    r.getString("category"), r.getString("description"), r.getString("amount"), r.getString("currency"),
                    r.getString("source_ref"), r.getInt("line_number"), json.decodeFromString(threatList, r.getString("threats")),
                    r.getString("created_at"),
                )
            }
        }

        /** The fact domain of a row: balances of cash accounts, revenue, direct costs, other expenses, budgets. */
        fun domainOf(recordType: String, category: String): FinanceDomain {
            // The category is matched case-insensitively and by prefix: "Cash-Operating" maps to
            // CASH. The record type is matched exactly.
            val c = category.lowercase()
            return when {
                // A BUDGET row is a budget whatever its category says.
                recordType == "BUDGET" -> FinanceDomain.BUDGET
                c.startsWith("cash") -> FinanceDomain.CASH
                c.startsWith("revenue") -> FinanceDomain.REVENUE
                c.startsWith("direct-cost") -> FinanceDomain.DIRECT_COSTS
                else -> FinanceDomain.OPERATING_EXPENSES
            }
        }

        private fun domainOf(row: ParsedFinanceRow) = domainOf(row.recordType, row.category)

        /** Stores [row] of import [importId] at [at], its threats sorted. */
        private fun Connection.insertRow(tenantId: String, importId: String, at: String, row: StoredRow) = update(
            "INSERT INTO finance_import_row(tenant_id, source_ref, import_id, line_number, record_type, row_date, period, account, " +
                "category, description, amount, currency, threats, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            tenantId, row.sourceRef, importId, row.lineNumber, row.recordType, row.date, row.period, row.account,
            row.category, row.description, row.amount, row.currency, json.encodeToString(threatList, row.threats.sorted()), at,
        )

        /** Stores the receipt of import [importId]. */
        private fun Connection.insertImport(
            tenantId: String, importId: String, fileName: String, contentSha256: String,
            imported: Int, rejected: Int, threatRows: Int, importJson: String, at: String,
        ) = update(
            "INSERT INTO finance_import(tenant_id, import_id, file_name, content_sha256, imported_rows, rejected_rows, threat_rows, import_json, created_at) " +
                "VALUES (?,?,?,?,?,?,?,?,?)",
            tenantId, importId, fileName, contentSha256, imported, rejected, threatRows, importJson, at,
        )

        // Lowercase hex, two characters per byte, so 64 characters in all.
        internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
