/*
 * Keeps two things per tenant in keyed record stores: CALDER's invoices and credit releases, from
 * which a ledger position is summed, and a finance workspace made of a saved context, committed
 * CSV ledger imports, scenarios and board packs. A ledger CSV is first read by previewImport;
 * commitImport runs that same preview again and stores the result only when no row failed, also
 * writing each row as a company fact and an audit entry. The financial model is never stored:
 * financialModel rebuilds it on each call from the imports, or from the saved context when there
 * are none. Scenarios and board packs read that model, so a context or a committed ledger must
 * exist before either can be made. Every workspace write runs inside commercial.transaction
 * together with one commercial audit entry, and board packs are turned into escaped XHTML and then
 * PDF only when read back.
 */
package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.ExecutivePortalRecords
import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.YearMonth
import java.util.Locale
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * position() sums invoices by these two states, so each invoice counts in exactly one of its two
 * totals.
 */
@Serializable
enum class CalderInvoiceStatus { OPEN, SETTLED }

/** An invoice Calder issued; until it is settled it is a receivable, never cash. */
@Serializable
data class CalderInvoice(
    val invoiceNumber: String,
    val tenantId: String,
    val organisationId: String,
    val purchaseOrderRef: String,
    val grossCents: Long,
    val currency: String,
    val status: CalderInvoiceStatus,
    val issuedAt: Instant,
)

/** A credit release: Calder clears an organisation's account to proceed against an invoice. */
@Serializable
data class CalderCreditRelease(
    val releaseRef: String,
    val tenantId: String,
    val organisationId: String,
    val invoiceNumber: String,
    val releasedAt: Instant,
)

/** Calder's financial truth for a tenant: settled cash and open receivables, kept apart. */
@Serializable
data class CalderLedgerPosition(val settledCashCents: Long, val openReceivablesCents: Long, val openInvoiceNumbers: List<String>)

/**
 * CALDER's portal: the canonical financial and settlement truth of a tenant. Other executives ask
 * Calder to invoice; only Calder's records say what is owed and what is cash.
 *
 * It also holds the tenant's finance workspace: a saved financial context, committed ledger imports
 * (each row also recorded as a company fact), the financial model built from them, scenarios and
 * board packs rendered to HTML and PDF. Every read names the tenant, so one tenant never sees
 * another's workspace.
 */
class CalderPortalService(
    database: Database,
    private val commercial: CommercialRepository = CommercialRepository(database),
    facts: CompanyFactRepository = CompanyFactRepository(database),
    private val reality: CompanyRealityFinanceService = CompanyRealityFinanceService(facts, commercial),
    imports: FinanceImportService = FinanceImportService(database, commercial, reality),
    private val baseline: CalderBaselineAnalysisService = CalderBaselineAnalysisService(imports, reality),
) {
    /**
     * Invoices are stored per tenant under their invoice number, which is the key issueInvoice
     * checks for repeats.
     */
    private val invoices = ExecutivePortalRecords(database, "calder", "invoice", CalderInvoice.serializer())
    /**
     * Credit releases are keyed by their release reference, not by invoice, so one invoice may
     * hold several releases.
     */
    private val creditReleases = ExecutivePortalRecords(database, "calder", "credit-release", CalderCreditRelease.serializer())
    /**
     * Takes one entry per committed ledger row in commitImport, apart from the single commercial
     * audit entry for the import.
     */
    private val rowAudit = app.host.executive.AuditRepository(database)

    /** Issues an open invoice; issuing the same invoice again returns it, a different one under its number is refused. */
    fun issueInvoice(tenantId: String, invoiceNumber: String, organisationId: String, purchaseOrderRef: String, grossCents: Long): CalderInvoice {
        // Blank values are refused with IllegalArgumentException before any lookup, so nothing is
        // read or stored for a bad request.
        require(invoiceNumber.isNotBlank() && purchaseOrderRef.isNotBlank()) { "An invoice needs a number and a purchase order" }
        require(grossCents > 0) { "An invoice must be for a positive amount" }
        // A repeat with the same organisation, purchase order and amount is accepted; any
        // difference throws IllegalStateException from check rather than overwriting the stored
        // invoice.
        invoices.find(tenantId, invoiceNumber)?.let { existing ->
            check(existing.organisationId == organisationId && existing.purchaseOrderRef == purchaseOrderRef && existing.grossCents == grossCents) {
                "Invoice $invoiceNumber already exists with other terms"
            }
            // The stored copy is returned as is, so a repeat keeps the first issue time and its
            // current status.
            return existing
        }
        // New invoices are always OPEN and always in NZD; the currency is not taken from the
        // caller.
        return CalderInvoice(invoiceNumber, tenantId, organisationId, purchaseOrderRef, grossCents, "NZD", CalderInvoiceStatus.OPEN, Clock.System.now())
            .also { invoices.put(tenantId, invoiceNumber, it) }
    }

    /**
     * The invoice must already exist for this tenant and belong to the named organisation; the
     * release itself is created once per release reference.
     */
    fun recordCreditRelease(tenantId: String, releaseRef: String, organisationId: String, invoiceNumber: String): CalderCreditRelease {
        // A missing invoice is an IllegalStateException, while an organisation mismatch below is
        // an IllegalArgumentException from require.
        val invoice = invoices.find(tenantId, invoiceNumber) ?: throw IllegalStateException("No invoice $invoiceNumber for this tenant")
        require(invoice.organisationId == organisationId) { "Invoice $invoiceNumber belongs to ${invoice.organisationId}" }
        // When the reference is already stored, that release is returned unchanged, even if this
        // call names a different invoice number after passing the checks above.
        return creditReleases.find(tenantId, releaseRef)
            ?: CalderCreditRelease(releaseRef, tenantId, organisationId, invoiceNumber, Clock.System.now()).also { creditReleases.put(tenantId, releaseRef, it) }
    }

    fun invoices(tenantId: String): List<CalderInvoice> = invoices.list(tenantId)

    fun creditReleases(tenantId: String): List<CalderCreditRelease> = creditReleases.list(tenantId)

    /**
     * Example: invoice A OPEN for 10000 and invoice B SETTLED for 5000 give settled cash 5000,
     * open receivables 10000 and open numbers [A].
     */
    fun position(tenantId: String): CalderLedgerPosition {
        val all = invoices(tenantId)
        val open = all.filter { it.status == CalderInvoiceStatus.OPEN }
        return CalderLedgerPosition(
            settledCashCents = all.filter { it.status == CalderInvoiceStatus.SETTLED }.sumOf { it.grossCents },
            openReceivablesCents = open.sumOf { it.grossCents },
            openInvoiceNumbers = open.map { it.invoiceNumber },
        )
    }

    // --- The finance workspace -------------------------------------------------------------

    /** The figures a founder states before any ledger is imported; the model rests on them until one is. */
    @Serializable
    data class CalderFinancialContextDto(
        val companyName: String,
        val baseCurrency: String,
        val currentMonthPeriod: String,
        val closingCash: Double,
        val recurringRevenue: Double,
        val services: Double,
        val payroll: Double,
        val cloudTooling: Double,
        val marketing: Double,
        val generalAdmin: Double,
        val directHostingCogs: Double,
        val minimumRunwayMonths: Int,
    )

    /**
     * Holds at most one context per tenant, always under CONTEXT_ID, so each save replaces the
     * previous one.
     */
    private val contexts = ExecutivePortalRecords(database, "calder", "financial-context", CalderFinancialContextDto.serializer())
    /**
     * Each commit adds a new record under a fresh id; records are never merged, and financialModel
     * decides which one counts for a month.
     */
    private val importRecords = ExecutivePortalRecords(database, "calder", "ledger-import", CalderImportRecordDto.serializer())
    private val scenarios = ExecutivePortalRecords(database, "calder", "scenario", CalderScenarioDto.serializer())
    private val boardPacks = ExecutivePortalRecords(database, "calder", "board-pack", CalderBoardPackDto.serializer())

    /**
     * Checks run before the transaction, so a bad context leaves the stored one and the audit log
     * untouched.
     */
    fun saveContext(tenantId: String, accountId: String, context: CalderFinancialContextDto): CalderWorkspaceDto {
        require(context.companyName.isNotBlank() && context.baseCurrency.isNotBlank()) { "A context needs a company name and a base currency" }
        /**
         * PERIOD accepts only months 01 to 12 with a four-digit year, so a month of 00 or 13, or a
         * single-digit month, is refused.
         */
        require(PERIOD.matches(context.currentMonthPeriod)) { "Period ${context.currentMonthPeriod} is not yyyy-MM" }
        commercial.transaction {
            contexts.put(tenantId, CONTEXT_ID, context)
            commercial.appendCommercialAudit(tenantId, AUDIT_KIND, CONTEXT_ID, "CALDER_CONTEXT_SAVED:$accountId")
        }
        /**
         * The returned workspace shows a model built from this context only while the tenant has
         * no committed imports.
         */
        return loadWorkspace(tenantId)
    }

    /**
     * Reads a ledger CSV without storing it. Columns are found by their header (Period, Account Code,
     * Account Name, Classification, Amount, Currency, Description); a row is an error, with its reason,
     * when its period is not yyyy-MM (or not the requested month), its amount is not a plain signed
     * decimal, its classification is not one CALDER knows, or its currency is not the base currency.
     */
    fun previewImport(tenantId: String, request: CalderImportPreviewRequest): CalderImportPreviewDto {
        // The tenant id is only checked here; a preview reads and writes no stored data.
        require(tenantId.isNotBlank()) { "A preview runs in a tenant" }
        // A leading byte order mark is removed, or the first header would not normalise to
        // "period".
        val lines = request.csvContent.removePrefix("\uFEFF").lines()
        // Headers are lowercased with everything but letters and digits removed, so "Account Code"
        // and "account_code" both become "accountcode".
        val header = splitCsv(lines.firstOrNull().orEmpty()).map { it.lowercase().filter(Char::isLetterOrDigit) }
        // An absent column yields null, and cell() then reads it as an empty string, so a missing
        // column surfaces as a row reason rather than a failure.
        fun column(name: String) = header.indexOf(name).takeIf { it >= 0 }
        val period = column("period"); val code = column("accountcode"); val name = column("accountname")
        val classification = column("classification"); val amount = column("amount"); val currency = column("currency")
        val description = column("description")
        val rows = mutableListOf<CalderPreviewRowDto>()
        val errors = mutableListOf<CalderPreviewErrorDto>()
        // Row numbers count the header as row 1, so the first data line is row 2; a skipped blank
        // line still uses up its number.
        lines.drop(1).forEachIndexed { index, raw ->
            val rowNumber = index + 2
            if (raw.isBlank()) return@forEachIndexed
            val cells = splitCsv(raw).map { it.trim() }
            fun cell(i: Int?) = i?.let { cells.getOrNull(it) }.orEmpty()
            // An empty currency cell takes the request's base currency; with neither present the
            // row fails as "missing currency".
            val rowCurrency = cell(currency).ifEmpty { request.baseCurrency.orEmpty() }
            val cls = cell(classification).uppercase()
            // Only the first failing check is reported, so a row with a bad period and a bad
            // amount is listed once, for its period.
            val reason = when {
                !PERIOD.matches(cell(period)) -> "period '${cell(period)}' is not yyyy-MM"
                request.periodMonth != null && cell(period) != request.periodMonth -> "period ${cell(period)} is outside ${request.periodMonth}"
                cell(name).isEmpty() -> "missing account name"
                // Name or description text beginning with '=', '+' or '@' is refused.
                listOf(cell(name), cell(description)).any { it.firstOrNull() in FORMULA_START } -> "text starting with a formula character"
                // AMOUNT allows an optional leading minus and an optional decimal part, so
                // "-12.50" passes while "1,200", "+5" and ".5" do not.
                !AMOUNT.matches(cell(amount)) -> "invalid amount '${cell(amount)}'"
                // This check comes after the per-cell checks, so without the column every row
                // fails with the same reason.
                classification == null -> "no Classification column"
                // Classification is compared uppercased, so "revenue_recurring" is accepted as
                // REVENUE_RECURRING.
                groupOf(cls) == null -> "unknown classification '$cls'"
                rowCurrency.isEmpty() -> "missing currency"
                request.baseCurrency != null && rowCurrency != request.baseCurrency -> "currency $rowCurrency is not the base currency ${request.baseCurrency}"
                else -> null
            }
            if (reason != null) {
                errors += CalderPreviewErrorDto(rowNumber, reason)
                return@forEachIndexed
            }
            // The hash covers the raw line before trimming, so two lines that differ only in
            // spacing hash differently.
            val hash = FinanceImportService.sha256(raw.toByteArray())
            // periodEnd is the month's last day from YearMonth, the description falls back to the
            // account name, and only REVENUE_RECURRING rows get the MONTHLY hint.
            rows += CalderPreviewRowDto(
                rowNumber, cell(period), YearMonth.parse(cell(period)).atEndOfMonth().toString(), cell(code), cell(name),
                cell(description).ifEmpty { cell(name) }, cls, rowCurrency, cell(amount), cell(amount).toDouble(),
                recurrenceHint = if (cls == "REVENUE_RECURRING") "MONTHLY" else null,
                evidenceRef = "${request.fileName}#row$rowNumber", rowHash = hash,
            )
        }
        // The file hash is taken over the content as received, byte order mark included.
        return CalderImportPreviewDto(request.fileName, FinanceImportService.sha256(request.csvContent.toByteArray()), rows, errors, rows.size, errors.size)
    }

    /** Commits a ledger whose preview has no errors: the rows become the model's basis and company facts of the tenant. */
    fun commitImport(tenantId: String, accountId: String, request: CalderImportPreviewRequest): CalderWorkspaceDto {
        // The preview is run again here, so a commit never depends on an earlier preview the
        // caller made.
        val preview = previewImport(tenantId, request)
        // A single bad row refuses the whole file, and the message lists every failing row with
        // its reason.
        require(preview.errorRowCount == 0) { "${preview.errorRowCount} row(s) cannot be imported: ${preview.errors.joinToString { "row ${it.rowNumber}: ${it.reason}" }}" }
        // A file holding only a header or blank lines passes the error check, so it is refused
        // here.
        require(preview.rows.isNotEmpty()) { "The file holds no ledger rows" }
        // A random id means committing the same file twice stores two records, each registering
        // its rows as facts again.
        val importId = "calder-imp-${UUID.randomUUID()}"
        val record = CalderImportRecordDto(
            importId, request.fileName, preview.contentSha256, preview.rows.map { it.period }.distinct().sorted(), preview.rows,
            accountId, Clock.System.now().toString(),
        )
        val ctx = TenantContext(tenantId, accountId, PORTAL_ENVIRONMENT)
        // The import record, the company facts and both kinds of audit entries are written
        // together in one transaction.
        commercial.transaction {
            importRecords.put(tenantId, importId, record)
            // checkNotNull holds because the preview kept only rows with a known classification;
            // amounts are rounded to whole units with roundToLong, so 12.5 becomes 13 and -12.5
            // becomes -12.
            preview.rows.forEach { row ->
                reality.registerSupplied(
                    ctx, checkNotNull(groupOf(row.classification)), "${row.classification} ${row.accountName} ${row.period}: ${row.amount} ${row.currency}",
                    source = "calder-import:$importId", evidence = row.evidenceRef ?: row.rowHash,
                    amount = row.amountValue.roundToLong(), currency = row.currency,
                )
            }
            // One commercial audit entry per import, giving the file name, the row count and the
            // committing account.
            commercial.appendCommercialAudit(tenantId, AUDIT_KIND, importId, "CALDER_IMPORT_COMMITTED:${request.fileName}:rows=${preview.rows.size}:$accountId")
            // Each committed row is registered in the audit log, where the Executive runtime reads it as finance-row evidence.
            val registeredAt = Clock.System.now()
            // All row entries share one timestamp, and each takes the reference importId:rN with
            // the first 12 hex characters of its row hash.
            preview.rows.forEach { row ->
                rowAudit.append(
                    tenantId, registeredAt, "calder-ledger-row-committed", accountId, "SUCCESS", "CALDER ledger row ${row.rowNumber} of ${request.fileName}",
                    null, null, "$importId:r${row.rowNumber}:${row.rowHash.take(12)}", null, emptyMap(),
                    buildMap {
                        // Optional keys are written only when the row holds a value, so the
                        // metadata map never carries null values.
                        put("rowNumber", row.rowNumber.toString()); put("amount", row.amount); put("currency", row.currency)
                        put("periodEnd", row.periodEnd); put("period", row.period); put("classification", row.classification)
                        row.recurrenceHint?.let { put("recurrenceHint", it) }; row.evidenceRef?.let { put("evidenceRef", it) }
                    },
                )
            }
        }
        return loadWorkspace(tenantId)
    }

    /** Projects 12 months from the model's latest month with the adjustments, against the same months unadjusted. */
    fun saveScenario(tenantId: String, accountId: String, request: CalderScenarioSaveRequestDto): CalderScenarioDto {
        require(request.name.isNotBlank()) { "A scenario needs a name" }
        // The last entry is the latest month, because imported months are sorted by period and a
        // saved context gives exactly one month.
        val month = checkNotNull(financialModel(tenantId)?.monthlyPeriods?.lastOrNull()) { "No financial model yet: save a context or commit a ledger" }
        // An imported month with no CASH_BALANCE rows has null cash, so no scenario can start from
        // it.
        val cash = checkNotNull(month.closingCash) { "The model's month ${month.period} has no closing cash" }
        val (burn1, ending) = project(month, cash, request.adjustments)
        // The baseline uses zero growth and zero extra hiring from the same starting month and
        // cash, so the stored delta shows only the effect of the adjustments.
        val (_, baselineEnding) = project(month, cash, CalderScenarioAdjustmentsDto())
        val scenario = CalderScenarioDto(
            "calder-scn-${UUID.randomUUID()}", request.name, request.description, request.adjustments, month.period,
            burn1, ending, baselineEnding, ending - baselineEnding, accountId, Clock.System.now().toString(),
        )
        commercial.transaction {
            scenarios.put(tenantId, scenario.scenarioId, scenario)
            commercial.appendCommercialAudit(tenantId, AUDIT_KIND, scenario.scenarioId, "CALDER_SCENARIO_SAVED:$accountId")
        }
        return scenario
    }

    /** Generates the board pack of one month of the model, its 15 sections computed from the workspace. */
    fun generateBoardPack(tenantId: String, accountId: String, request: CalderBoardPackGenerateRequest): CalderBoardPackDto {
        require(request.title.isNotBlank()) { "A board pack needs a title" }
        val workspace = loadWorkspace(tenantId)
        val model = checkNotNull(workspace.financialModel) { "No financial model yet: save a context or commit a ledger" }
        // The month must match a model period exactly; a model built from a saved context holds
        // only the context's month.
        val month = requireNotNull(model.monthlyPeriods.firstOrNull { it.period == request.periodMonth }) { "The model holds no figures for ${request.periodMonth}" }
        val cash = checkNotNull(month.closingCash) { "The model's month ${month.period} has no closing cash" }
        // The company name falls back to the tenant id when no context is saved.
        val pack = CalderBoardPackDto(
            "calder-pack-${UUID.randomUUID()}", request.title, request.periodMonth, workspace.context?.companyName ?: tenantId, model.baseCurrency,
            cash, month.actualTotalRevenue, month.grossMarginPct, boardPackSections(tenantId, accountId, workspace, model, month, cash, request),
            accountId, Clock.System.now().toString(),
        )
        commercial.transaction {
            boardPacks.put(tenantId, pack.packId, pack)
            commercial.appendCommercialAudit(tenantId, AUDIT_KIND, pack.packId, "CALDER_BOARD_PACK_GENERATED:${request.periodMonth}:$accountId")
        }
        return pack
    }

    /**
     * Returns null when this tenant holds no such pack; another tenant's pack with the same id is
     * never returned.
     */
    fun getBoardPack(tenantId: String, packId: String): CalderBoardPackDto? = boardPacks.find(tenantId, packId)

    /** The pack as XHTML, every text escaped; null when the tenant holds no such pack. */
    fun renderBoardPackHtml(tenantId: String, packId: String): String? = getBoardPack(tenantId, packId)?.let { pack ->
        buildString {
            append("<html><head><title>${esc(pack.title)}</title><style>")
            // The CSS family name is the same name the PDF builder registers its font under, so
            // the renderer uses the embedded font.
            append("body { font-family: '$FONT_FAMILY'; font-size: 11pt; } td, th { border: 1px solid #888; padding: 3px 8px; }")
            append("</style></head><body>")
            append("<h1>${esc(pack.title)}</h1><p>${esc(pack.companyName)} - ${esc(pack.periodMonth)} - ${esc(pack.baseCurrency)}</p>")
            append("<table><tr><th>Closing cash</th><th>Monthly revenue</th><th>Gross margin</th></tr>")
            // Money values come from money(), which escapes; percentages are left unescaped, as
            // they hold only digits, a point, a minus and '%'.
            append("<tr><td>${money(pack.closingCash)}</td><td>${money(pack.totalMonthlyRevenue)}</td><td>${pct(pack.grossMarginPct)}</td></tr></table>")
            pack.sections.forEach { append("<h2>${esc(it.heading)}</h2><p>${esc(it.body)}</p>") }
            append("</body></html>")
        }
    }

    /** The pack's HTML laid out as PDF with an embedded font; null when the tenant holds no such pack. */
    fun renderBoardPackPdf(tenantId: String, packId: String): ByteArray? = renderBoardPackHtml(tenantId, packId)?.let { html ->
        ByteArrayOutputStream().use { out ->
            PdfRendererBuilder()
                .useFastMode()
                .useFont({ fontStream() }, FONT_FAMILY)
                .withHtmlContent(html, File(System.getProperty("java.io.tmpdir")).toURI().toString())
                .toStream(out)
                .run()
            // The array is taken only after run() finishes, so it holds the complete PDF document.
            out.toByteArray()
        }
    }

    /**
     * The model is rebuilt on every load, so it always reflects the current context and imports.
     */
    fun loadWorkspace(tenantId: String): CalderWorkspaceDto = CalderWorkspaceDto(
        tenantId, contexts.find(tenantId, CONTEXT_ID), financialModel(tenantId), importRecords.list(tenantId), scenarios.list(tenantId),
        boardPacks.list(tenantId),
    )

    /** The model: from the committed ledgers (the latest import of a month replaces earlier ones), else from the saved context. */
    private fun financialModel(tenantId: String): CalderFinancialModelDto? {
        val context = contexts.find(tenantId, CONTEXT_ID)
        val history = importRecords.list(tenantId)
        if (history.isNotEmpty()) {
            // When several records name a period, toMap keeps the record that comes last in the
            // list order; for example, records A covering months m1 and m2 and B covering m2 give
            // m1 to A and m2 to B.
            val latestByPeriod = history.flatMap { record -> record.periods.map { it to record } }.toMap()
            // yyyy-MM strings sort in calendar order, so the sorted map yields months oldest
            // first.
            val months = latestByPeriod.toSortedMap().map { (period, record) ->
                val rows = record.rows.filter { it.period == period }
                fun sum(group: FinanceDomain) = rows.filter { groupOf(it.classification) == group }.sumOf { it.amountValue }
                // Costs are negated, so ledger cost rows are expected as negative amounts: revenue
                // 1000, direct costs -300 and opex -500 give COGS 300, opex 500 and net burn -200.
                month(period, sum(FinanceDomain.REVENUE), -sum(FinanceDomain.DIRECT_COSTS), -sum(FinanceDomain.OPERATING_EXPENSES),
                    rows.filter { groupOf(it.classification) == FinanceDomain.CASH }.takeIf { it.isNotEmpty() }?.sumOf { it.amountValue })
            }
            // The context's base currency wins; otherwise the currency of the first row of the
            // last record is used.
            return CalderFinancialModelDto("IMPORTED_LEDGER", context?.baseCurrency ?: history.last().rows.first().currency, months)
        }
        // With no imports and no context there is no model, and scenarios and board packs are
        // refused.
        context ?: return null
        return CalderFinancialModelDto(
            "SAVED_CONTEXT", context.baseCurrency,
            listOf(
                with(context) {
                    // Revenue is recurring plus services, and opex is payroll, cloud tooling,
                    // marketing and general admin; cash is the stated closing cash.
                    month(currentMonthPeriod, recurringRevenue + services, directHostingCogs, payroll + cloudTooling + marketing + generalAdmin, closingCash)
                },
            ),
        )
    }

    /**
     * With revenue 1000, COGS 300 and opex 500 this gives gross profit 700, a margin of 70.0 and
     * net burn -200; a month with no positive revenue gets a margin of 0.
     */
    private fun month(period: String, revenue: Double, cogs: Double, opex: Double, cash: Double?): CalderMonthlyPeriodDto {
        val grossProfit = revenue - cogs
        return CalderMonthlyPeriodDto(
            period, revenue, cogs, grossProfit, if (revenue > 0.0) grossProfit / revenue * 100.0 else 0.0, opex, cogs + opex - revenue, cash,
        )
    }

    /** Burn of the first month and cash after 12 months; revenue grows monthly from month 2 and COGS keeps its share of revenue. */
    private fun project(month: CalderMonthlyPeriodDto, cash: Double, adjustments: CalderScenarioAdjustmentsDto): Pair<Double, Double> {
        // Example: revenue 1000, COGS 300, opex 500, growth 10% and hiring 100 give month 1 burn
        // 300+500+100-1000 = -100, then month 2 revenue 1100, COGS 330 and burn -170, each burn
        // taken off the balance.
        var balance = cash
        var firstBurn = 0.0
        for (i in 0 until 12) {
            // The exponent starts at 0, so the first projected month keeps the model's revenue and
            // growth begins in the second.
            val revenue = month.actualTotalRevenue * (1.0 + adjustments.revenueGrowthPct / 100.0).pow(i)
            // COGS keeps its share of revenue; when the base revenue is zero, the COGS stays fixed
            // at the model's value.
            val cogs = if (month.actualTotalRevenue > 0.0) month.costOfGoodsSold * revenue / month.actualTotalRevenue else month.costOfGoodsSold
            val burn = cogs + month.totalOperatingExpenses + adjustments.extraHiringMonthly - revenue
            if (i == 0) firstBurn = burn
            balance -= burn
        }
        return firstBurn to balance
    }

    private fun boardPackSections(
        tenantId: String,
        accountId: String,
        workspace: CalderWorkspaceDto,
        model: CalderFinancialModelDto,
        month: CalderMonthlyPeriodDto,
        cash: Double,
        request: CalderBoardPackGenerateRequest,
    ): List<CalderBoardPackSectionDto> {
        val cur = model.baseCurrency
        // Runway is cash over burn, so cash 12000 at burn 2000 gives 6.0 months; zero or negative
        // burn gives no runway figure.
        val runway = if (month.netBurn > 0.0) cash / month.netBurn else null
        val runwayText = runway?.let { "%.1f months".format(Locale.ROOT, it) } ?: "not limited by burn (cash-generative month)"
        val minimum = workspace.context?.minimumRunwayMonths
        // The gate counts as met when no minimum is set or when burn does not limit runway.
        val gateMet = minimum == null || runway == null || runway >= minimum
        // The latest earlier month, found by string order, which is calendar order for yyyy-MM.
        val previous = model.monthlyPeriods.lastOrNull { it.period < month.period }
        val ctx = TenantContext(tenantId, accountId, PORTAL_ENVIRONMENT)
        // Analysis runs with persistFacts = false, so generating a pack registers no new facts.
        val ledger = baseline.analyze(ctx, persistFacts = false)
        // Unknowns recorded as company facts are joined by two workspace notes: no saved context,
        // or a model not built from a ledger.
        val unknowns = reality.unknowns(ctx).map { it.claim } + listOfNotNull(
            "No saved financial context".takeIf { workspace.context == null },
            "No ledger committed; figures rest on the saved context".takeIf { model.primaryBasis != "IMPORTED_LEDGER" },
        )
        val c = workspace.context
        fun s(id: String, heading: String, body: String) = CalderBoardPackSectionDto(id, heading, body)
        // The sections are returned in this fixed order, and the HTML lists them in the same
        // order; the trend covers every model month, including months after the pack's period.
        return listOf(
            s("executive-summary", "Executive summary",
                "${workspace.context?.companyName ?: tenantId} closed ${month.period} with ${money(cash)} $cur cash, ${money(month.actualTotalRevenue)} $cur revenue, " +
                    "${pct(month.grossMarginPct)} gross margin and ${money(month.netBurn)} $cur net burn; runway $runwayText."),
            s("cash", "Cash position", "Closing cash ${money(cash)} $cur at the end of ${month.period}."),
            s("revenue", "Revenue", "Revenue ${money(month.actualTotalRevenue)} $cur" +
                (previous?.let { ", against ${money(it.actualTotalRevenue)} $cur in ${it.period}" } ?: "; no earlier month to compare") + "."),
            s("gross-margin", "Cost of goods sold and gross margin",
                "COGS ${money(month.costOfGoodsSold)} $cur, gross profit ${money(month.grossProfit)} $cur, gross margin ${pct(month.grossMarginPct)}."),
            s("operating-expenses", "Operating expenses", "Operating expenses ${money(month.totalOperatingExpenses)} $cur" +
                (c?.let { " (stated: payroll ${money(it.payroll)}, cloud and tooling ${money(it.cloudTooling)}, marketing ${money(it.marketing)}, general and admin ${money(it.generalAdmin)})" } ?: "") + "."),
            s("net-burn", "Net burn", "Net burn ${money(month.netBurn)} $cur: COGS plus operating expenses less revenue."),
            s("runway", "Runway", "Runway at the current burn: $runwayText."),
            s("guardrail", "Policy guardrail", request.policyGuardrail.ifBlank { "No guardrail stated." } +
                (minimum?.let { " Minimum runway $it months: " + if (gateMet) "met." else "NOT met." } ?: " No minimum runway set.")),
            s("trend", "Monthly trend", model.monthlyPeriods.joinToString("; ") {
                "${it.period}: revenue ${money(it.actualTotalRevenue)}, margin ${pct(it.grossMarginPct)}, burn ${money(it.netBurn)}"
            }),
            s("context-vs-ledger", "Stated context against the ledger", if (c == null || model.primaryBasis != "IMPORTED_LEDGER") "No comparison: the pack rests on one basis only."
            else "Stated revenue ${money(c.recurringRevenue + c.services)} vs ledger ${money(month.actualTotalRevenue)}; stated cash ${money(c.closingCash)} vs ledger ${money(cash)}."),
            s("scenarios", "Scenarios", workspace.scenarios.joinToString("; ") {
                "${it.name}: month-1 burn ${money(it.monthlyNetBurnMonth1)}, 12-month ending cash ${money(it.endingCash12m)} (${money(it.deltaVsBaselineEndingCash12m)} vs baseline)"
            }.ifEmpty { "No scenarios saved." }),
            s("sources", "Sources", "Basis ${model.primaryBasis}. " + workspace.importHistory.joinToString("; ") {
                "${it.fileName}: ${it.rows.size} rows for ${it.periods.joinToString()}, committed by ${it.committedBy}"
            }.ifEmpty { "No ledger imports." }),
            s("canonical-ledger", "Canonical finance import check", if (ledger.cash.unknown) "Canonical finance rows: cash UNKNOWN (${ledger.cash.unknownReason})."
            else "Canonical finance rows: cash ${ledger.cash.value}, runway ${ledger.runwayMonths.value ?: "UNKNOWN"} months."),
            s("unknowns", "Unknowns", unknowns.joinToString("; ").ifEmpty { "No recorded unknowns." }),
            s("decisions", "Decisions requested", if (gateMet) "The runway gate holds at ${month.period}; plans may proceed within the guardrail."
            else "Runway $runwayText is under the $minimum-month minimum: the board is asked to cut burn or raise cash before new commitments."),
        )
    }

    /**
     * Locale.ROOT keeps a point as the decimal mark and commas for grouping, so 1234.5 becomes
     * "1,234.50".
     */
    private fun money(value: Double) = esc(String.format(Locale.ROOT, "%,.2f", value))

    /**
     * Two decimals with a percent sign, so 70.0 becomes "70.00%".
     */
    private fun pct(value: Double) = String.format(Locale.ROOT, "%.2f%%", value)

    /**
     * Replaces the five characters that carry meaning in HTML text and attributes, and leaves all
     * others as they are.
     */
    private fun esc(text: String): String = buildString {
        text.forEach { c ->
            when (c) {
                '<' -> append("&lt;"); '>' -> append("&gt;"); '&' -> append("&amp;"); '"' -> append("&quot;"); '\'' -> append("&#39;")
                else -> append(c)
            }
        }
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
                // A doubled quote inside a quoted field becomes one literal quote, and the extra
                // step skips its second character.
                quoted && c == '"' && i + 1 < line.length && line[i + 1] == '"' -> { current.append('"'); i++ }
                // A quote opens quoting only at the start of a field; elsewhere outside quotes it
                // is literal, so `a"b` stays as is.
                c == '"' && (quoted || current.isEmpty()) -> quoted = !quoted
                // A comma ends the field only outside quotes, so "x,y" in quotes stays one field.
                c == ',' && !quoted -> { fields += current.toString(); current.clear() }
                else -> current.append(c)
            }
            i++
        }
        // The last field is always added, so an empty line yields one empty field and "a," yields
        // "a" and an empty field.
        fields += current.toString()
        return fields
    }

    private companion object {
        /**
         * The single key each tenant's context is stored under.
         */
        const val CONTEXT_ID = "current"
        const val AUDIT_KIND = "CALDER_EXECUTIVE"
        const val PORTAL_ENVIRONMENT = "CALDER_PORTAL"
        const val FONT_FAMILY = "LiberationSans"
        /**
         * Month 01 to 12 after a four-digit year, used for both saved contexts and ledger rows.
         */
        val PERIOD = Regex("""\d{4}-(0[1-9]|1[0-2])""")
        val AMOUNT = Regex("""-?\d+(\.\d+)?""")
        val FORMULA_START = setOf('=', '+', '@')

        /** The fact domain of a ledger classification, or null when CALDER does not know it. */
        fun groupOf(classification: String): FinanceDomain? = when {
            // Only the exact CASH_BALANCE is cash; other classifications match by prefix, and any
            // other value, such as CASH_OTHER, gives null.
            classification == "CASH_BALANCE" -> FinanceDomain.CASH
            classification.startsWith("REVENUE_") -> FinanceDomain.REVENUE
            classification.startsWith("DIRECT_COST_") -> FinanceDomain.DIRECT_COSTS
            classification.startsWith("OPEX_") -> FinanceDomain.OPERATING_EXPENSES
            else -> null
        }

        /** The Liberation Sans font PDFBox ships, embedded (subset) in the PDF. */
        fun fontStream() = checkNotNull(org.apache.pdfbox.pdmodel.PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            "PDFBox's Liberation Sans font is missing"
        }
    }
}
