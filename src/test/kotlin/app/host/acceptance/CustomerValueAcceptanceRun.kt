/*
 * Runs one end-to-end acceptance scenario against a throwaway database. It wires the finance
 * import, reality, baseline and portal services over a single Database and imports a ledger for
 * one tenant. It checks the derived cash, margin, burn, runway and budget variance figures, then
 * drives the portal flow: context save, import commit, scenario, board pack, and HTML and PDF
 * rendering. Malformed CSV is shown to be rejected both by the import service and at the portal
 * boundary. Every step shares the one Database, so later steps read what earlier ones wrote, and
 * the steps must run in this order. It ends by proving a second tenant sees none of the first
 * tenant's data.
 */
package app.host.acceptance

import app.host.commercial.CalderBaselineAnalysisService
import app.host.commercial.CalderBoardPackGenerateRequest
import app.host.commercial.CalderImportPreviewRequest
import app.host.commercial.CalderPortalService
import app.host.commercial.CalderScenarioAdjustmentsDto
import app.host.commercial.CalderScenarioSaveRequestDto
import app.host.commercial.CompanyRealityFinanceService
import app.host.commercial.FinanceImportService
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.shared.domain.TenantContext
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.apache.pdfbox.pdmodel.PDDocument

/**
 * Customer value acceptance test: deterministic CALDER CFO replay through the
 * finance import, baseline analysis and portal services.
 */
class CustomerValueAcceptanceTest {

    /**
     * runTest gives the body a coroutine scope, so the service calls can run inside it; the whole
     * scenario is one test, so a failed assertion stops every later step.
     */
    @Test
    fun customerValueAcceptanceRun() = runTest {
        // The temporary directory holds both the database file and the generated CSV files, so the
        // finally block removes all of them together.
        val tempDir = Files.createTempDirectory("colter-calder-acceptance")
        val dbPath = tempDir.resolve("calder.db").toString()
        val db = Database.open(dbPath)

        // try/finally makes sure the database is closed and the directory deleted even when an
        // assertion fails partway.
        try {
            // Each service is built from the ones above it, so this construction order follows the
            // constructor dependencies; every repository and service wraps the same db.
            val commercialRepo = CommercialRepository(db)
            val factRepo = CompanyFactRepository(db)
            val realityService = CompanyRealityFinanceService(factRepo, commercialRepo)
            val financeImportService = FinanceImportService(db, commercialRepo, realityService)
            val baselineService = CalderBaselineAnalysisService(financeImportService, realityService)
            val calderService = CalderPortalService(db, commercialRepo, factRepo, realityService, financeImportService, baselineService)

            // Tenant Beta never has data written; it exists only for the isolation checks at the
            // end.
            val tenantAlphaId = "tnt-calder-accept-alpha"
            val tenantBetaId = "tnt-calder-accept-beta"
            val ctxAlpha = TenantContext(tenantAlphaId, "cust-calder-alpha", "RUNTIME_PROOF")

            // --- 1. Create Canonical Accounting Ledger CSV for CALDER (Tenant Alpha) ---
            val alphaCsv = tempDir.resolve("alpha-october-ledger.csv").toFile()
            // Seven data rows: one BALANCE, four TRANSACTION and two BUDGET. Cost rows carry
            // negative amounts, and every row is in period 2026-10.
            alphaCsv.writeText(
                """
                record_type,date,period,account,category,description,amount,currency,source_ref
                BALANCE,2026-10-31,2026-10,ANZ Operating,cash,Closing operating cash,540000.00,NZD,ref-cash-1
                TRANSACTION,2026-10-31,2026-10,SaaS Subscriptions,revenue,October recurring revenue,100000.00,NZD,ref-rev-1
                TRANSACTION,2026-10-31,2026-10,Cloud Hosting,direct-cost,October hosting COGS,-25000.00,NZD,ref-cogs-1
                TRANSACTION,2026-10-31,2026-10,Engineering Payroll,opex,October salaries,-85000.00,NZD,ref-opex-1
                TRANSACTION,2026-10-31,2026-10,Marketing,opex,October demand gen,-20000.00,NZD,ref-opex-2
                BUDGET,2026-10-01,2026-10,Budget Revenue,revenue,October revenue budget,90000.00,NZD,ref-bud-rev
                BUDGET,2026-10-01,2026-10,Budget Opex,opex,October opex budget,95000.00,NZD,ref-bud-opex
                """.trimIndent(),
                StandardCharsets.UTF_8
            )

            // All seven rows count as imported, BUDGET rows included, and none are rejected.
            val importResult = financeImportService.importCsv(ctxAlpha, alphaCsv)
            assertEquals(7, importResult.imported)
            assertEquals(0, importResult.rejected)

            // --- 2. Baseline Financial Math Assertion ---
            val baseline = baselineService.analyze(
                ctx = ctxAlpha,
                fxRate = BigDecimal("1.20")
            )

            // Cash Reality assertions
            assertEquals(0, BigDecimal("540000.00").compareTo(baseline.cash.decimal()))
            // compareTo is used instead of assertEquals on BigDecimal, so a result such as 100000
            // with a different scale still matches 100000.00. Costs come back as positive
            // magnitudes although the CSV amounts are negative, and opex sums both opex rows:
            // 85,000 + 20,000 = 105,000.
            assertEquals(0, BigDecimal("100000.00").compareTo(baseline.monthlyRevenue.decimal()))
            assertEquals(0, BigDecimal("25000.00").compareTo(baseline.monthlyDirectCosts.decimal()))
            assertEquals(0, BigDecimal("105000.00").compareTo(baseline.monthlyOpex.decimal()))

            // Burn and Runway assertions
            // Gross Margin = (100,000 - 25,000) / 100,000 = 75.0%
            assertEquals(0, BigDecimal("75.00").compareTo(baseline.grossMarginPercent.decimal()))
            // Net monthly burn = 25,000 + 105,000 - 100,000 = 30,000. Runway months = 540,000 / 30,000 = 18.0 months.
            assertEquals(0, BigDecimal("30000.00").compareTo(baseline.netMonthlyBurn.decimal()))
            // Runway is cash over net burn: 540,000 / 30,000 = 18.
            assertEquals(0, BigDecimal("18.00").compareTo(baseline.runwayMonths.decimal()))
            assertEquals(0, BigDecimal("9.64").compareTo(baseline.scenarioRunwayMonths.decimal()))

            // --- 3. Budget vs Actual Variance Assertion ---
            // Revenue October: budget 90,000, actual 100,000 -> fav variance 10,000
            val revVariance = baseline.budgetVariances.first { it.category == "revenue" && it.period == "2026-10" }
            // The variance is carried as a string and parsed here, so the check fails with a
            // NumberFormatException if it is not numeric.
            assertEquals(0, BigDecimal("10000.00").compareTo(BigDecimal(revVariance.variance)))
            // Opex October: budget 95,000, actual 105,000 -> variance 10,000
            val opexVariance = baseline.budgetVariances.first { it.category == "opex" && it.period == "2026-10" }
            // The expected magnitude is 105,000 − 95,000 = 10,000, the same value as the revenue
            // check.
            assertEquals(0, BigDecimal("10000.00").compareTo(BigDecimal(opexVariance.variance)))

            // --- 4. Malformed / Corrupt CSV Ingestion Rejection Test ---
            val badCsv = tempDir.resolve("corrupt-ledger.csv").toFile()
            // Each row is invalid in exactly one field: an unparseable date, or an amount
            // beginning with "=".
            badCsv.writeText(
                """
                record_type,date,period,account,category,description,amount,currency,source_ref
                TRANSACTION,not-a-date,2026-10,Sales,REVENUE,Bad date,1000.00,NZD,bad-1
                TRANSACTION,2026-10-15,2026-10,Sales,REVENUE,Formula injection,=SUM(A1:A5),NZD,bad-2
                """.trimIndent(),
                StandardCharsets.UTF_8
            )

            // This import runs after the good one for the same tenant; the baseline was already
            // analysed above, so a rejection here cannot change those figures.
            val badResult = financeImportService.importCsv(ctxAlpha, badCsv)
            assertEquals(0, badResult.imported)
            assertEquals(2, badResult.rejected)

            // --- 5. Financial CFO Workspace Scenario Path Assertions ---
            // Register context, commit import, scenario save, board pack, HTML/PDF render, tenant isolation
            val accountId = "acct-cfo-alpha"
            // The figures match the ledger committed below: revenue 85,000 + 15,000 = 100,000, and
            // opex 65,000 + 12,000 + 20,000 + 8,000 = 105,000.
            val financialContext = CalderPortalService.CalderFinancialContextDto(
                companyName = "Harbour Precision Ltd",
                baseCurrency = "NZD",
                currentMonthPeriod = "2026-10",
                closingCash = 540_000.0,
                recurringRevenue = 85_000.0,
                services = 15_000.0,
                payroll = 65_000.0,
                cloudTooling = 12_000.0,
                marketing = 20_000.0,
                generalAdmin = 8_000.0,
                directHostingCogs = 25_000.0,
                minimumRunwayMonths = 18
            )
            // The context is saved before any import for this account, so the account already has
            // a context when commitImport runs.
            calderService.saveContext(tenantId = tenantAlphaId, accountId = accountId, context = financialContext)

            // Commit Import
            val csvContent = """
                Period,Account Code,Account Name,Classification,Amount,Currency
                2026-10,200,Subscription Revenue,REVENUE_RECURRING,85000,NZD
                2026-10,210,Implementation Fees,REVENUE_SERVICES,15000,NZD
                2026-10,310,Hosting COGS,DIRECT_COST_COGS,-25000,NZD
                2026-10,410,Payroll,OPEX_PAYROLL,-65000,NZD
                2026-10,420,Cloud Software,OPEX_CLOUD_SOFTWARE,-12000,NZD
                2026-10,430,Marketing,OPEX_SALES_MARKETING,-20000,NZD
                2026-10,440,General Admin,OPEX_GENERAL_ADMIN,-8000,NZD
                2026-10,090,ANZ Operating Cash,CASH_BALANCE,540000,NZD
            """.trimIndent()

            // The request names the base currency and period, matching the CSV's currency and
            // period columns.
            val previewRequest = CalderImportPreviewRequest(
                fileName = "harbour-oct-2026.csv",
                csvContent = csvContent,
                baseCurrency = "NZD",
                periodMonth = "2026-10"
            )

            // commitImport returns the updated workspace. financialModel may be null, and
            // assertNotNull both checks it and gives a non-null value.
            val workspaceAfterImport = calderService.commitImport(tenantAlphaId, accountId, previewRequest)
            val alphaModel = assertNotNull(workspaceAfterImport.financialModel)
            // The model reports the imported ledger as its primary basis, rather than the context
            // figures saved above.
            assertEquals("IMPORTED_LEDGER", alphaModel.primaryBasis)

            // Check mathematical performance
            val octPeriod = alphaModel.monthlyPeriods.first { it.period == "2026-10" }
            // Values are doubles, so each check allows a tolerance of 0.01.
            assertEquals(100_000.0, octPeriod.actualTotalRevenue, 0.01)
            assertEquals(25_000.0, octPeriod.costOfGoodsSold, 0.01)
            // Gross Margin = (100,000 - 25,000) / 100,000 * 100 = 75.0%
            assertEquals(75.0, octPeriod.grossMarginPct, 0.01)
            // OPEX = 65,000 + 12,000 + 20,000 + 8,000 = 105,000
            assertEquals(105_000.0, octPeriod.totalOperatingExpenses, 0.01)

            // Corrupt CSV Import Preview / Commit Failure testing inside portal boundary
            val badCsvContent = """
                Period,Account Name,Amount,Currency
                2026-10,Revenue,NOT_A_NUMBER,NZD
            """.trimIndent() + "\n"

            // The same request object is passed to both preview and commit, so the two calls see
            // identical input.
            val badPreviewRequest = CalderImportPreviewRequest(
                fileName = "broken.csv",
                csvContent = badCsvContent
            )
            // Preview reports bad rows through errorRowCount rather than throwing.
            val badPreviewResp = calderService.previewImport(tenantAlphaId, badPreviewRequest)
            assertTrue(badPreviewResp.errorRowCount >= 1)

            // Commit must reject the unparseable amount
            assertFailsWith<IllegalArgumentException> {
                // Commit, unlike preview, throws on the unparseable amount.
                calderService.commitImport(tenantAlphaId, accountId, badPreviewRequest)
            }

            // Save Scenario (Two Senior Engineers + Zero Growth)
            val scenarioReq = CalderScenarioSaveRequestDto(
                name = "Two Senior Engineers + Zero Growth Stress Test",
                description = "Stress test adding 28k monthly payroll with flat revenue",
                adjustments = CalderScenarioAdjustmentsDto(
                    revenueGrowthPct = 0.0,
                    extraHiringMonthly = 28_000.0
                )
            )
            // With zero revenue growth, month-one burn is the baseline 30,000 plus the 28,000 of
            // extra hiring.
            val scenario = calderService.saveScenario(tenantAlphaId, accountId, scenarioReq)
            assertEquals(58_000.0, scenario.monthlyNetBurnMonth1, 0.01) // 30k baseline burn + 28k extra = 58k
            // The extra cost must leave 12-month ending cash below the baseline, so the delta is
            // negative.
            assertTrue(scenario.deltaVsBaselineEndingCash12m < 0.0)

            // Generate Board Pack
            val packReq = CalderBoardPackGenerateRequest(
                title = "Harbour Precision Q4 Board Pack",
                periodMonth = "2026-10",
                policyGuardrail = "Maintain 18-month minimum cash runway gate before Q1 hiring."
            )
            // The pack summary repeats the imported figures: closing cash, 100,000 revenue and a
            // 75% margin.
            val packSummary = calderService.generateBoardPack(tenantAlphaId, accountId, packReq)
            assertEquals(15, packSummary.sections.size, "CALDER CFO Board Pack must render all 15 canonical sections")
            assertEquals(540_000.0, packSummary.closingCash, 0.01)
            assertEquals(100_000.0, packSummary.totalMonthlyRevenue, 0.01)
            assertEquals(75.0, packSummary.grossMarginPct, 0.01)

            // Render Board Pack HTML / PDF & Assert Portal isolation
            val renderedHtml = assertNotNull(calderService.renderBoardPackHtml(tenantAlphaId, packSummary.packId))
            assertTrue(renderedHtml.contains("Harbour Precision Ltd"))
            // Either grouped or ungrouped number formatting is accepted.
            assertTrue(renderedHtml.contains("540,000") || renderedHtml.contains("540000"))

            // The PDF must be larger than 2,000 bytes and start with the five-byte "%PDF-"
            // signature, which is read as US-ASCII.
            val pdfBytes = assertNotNull(calderService.renderBoardPackPdf(tenantAlphaId, packSummary.packId))
            assertTrue(pdfBytes.size > 2000, "Generated CFO Board Pack PDF must be non-trivial")
            val pdfHeader = pdfBytes.copyOfRange(0, 5)
            assertEquals("%PDF-", String(pdfHeader, StandardCharsets.US_ASCII))

            // Parse PDF bytes with PDFBox and check the page count
            PDDocument.load(pdfBytes).use { doc ->
                assertTrue(doc.numberOfPages >= 1, "Board Pack PDF must have at least 1 rendered page")
            }

            // --- 6. Multi-Tenant Isolation Proof Over Workspace APIs ---
            val workspaceBeta = calderService.loadWorkspace(tenantBetaId)
            // Beta's workspace lists no imports and no packs, although Alpha has both.
            assertTrue(workspaceBeta.importHistory.isEmpty(), "Tenant Beta must see zero Tenant Alpha imports")
            assertTrue(workspaceBeta.boardPacks.isEmpty(), "Tenant Beta must see zero Tenant Alpha board packs")

            // Alpha's pack id, looked up under Beta, returns null from get, HTML render and PDF
            // render alike, rather than throwing.
            val betaPackLookup = calderService.getBoardPack(tenantBetaId, packSummary.packId)
            assertNull(betaPackLookup)
            assertNull(calderService.renderBoardPackHtml(tenantBetaId, packSummary.packId))
            assertNull(calderService.renderBoardPackPdf(tenantBetaId, packSummary.packId))

            // Verify completely disjoint canonical row isolation
            val ctxBeta = TenantContext(tenantBetaId, "cust-calder-beta", "RUNTIME_PROOF")
            // Canonical rows are read through a Beta TenantContext, so Alpha's imported rows must
            // not appear.
            assertTrue(financeImportService.rows(ctxBeta).isEmpty(), "Tenant Beta must see zero Tenant Alpha canonical finance rows")

        } finally {
            // The database is closed before the directory is deleted, so its file is no longer
            // held open when it is removed.
            db.close()
            tempDir.toFile().deleteRecursively()
        }
    }
}
