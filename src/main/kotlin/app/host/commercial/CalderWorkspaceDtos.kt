package app.host.commercial

import kotlinx.serialization.Serializable

/** A ledger CSV to preview or commit in CALDER's finance workspace; [baseCurrency] and [periodMonth] narrow what is accepted. */
@Serializable
data class CalderImportPreviewRequest(
    val fileName: String,
    val csvContent: String,
    val baseCurrency: String? = null,
    val periodMonth: String? = null,
)

/** One ledger row as read from the CSV; [amountValue] is the signed amount, [rowHash] the SHA-256 of the raw line. */
@Serializable
data class CalderPreviewRowDto(
    val rowNumber: Int,
    val period: String,
    val periodEnd: String,
    val accountCode: String,
    val accountName: String,
    val description: String,
    val classification: String,
    val currency: String,
    val amount: String,
    val amountValue: Double,
    val recurrenceHint: String? = null,
    val evidenceRef: String? = null,
    val rowHash: String,
)

/** A row that could not be read, and why. */
@Serializable
data class CalderPreviewErrorDto(val rowNumber: Int, val reason: String)

/**
 * The result of reading one ledger CSV without committing it: the rows that parsed, the rows
 * refused with their reasons, and their counts.
 */
@Serializable
data class CalderImportPreviewDto(
    val fileName: String,
    val contentSha256: String,
    val rows: List<CalderPreviewRowDto>,
    val errors: List<CalderPreviewErrorDto>,
    val validRowCount: Int,
    val errorRowCount: Int,
)

/** A committed ledger import: the rows it holds and who committed it. */
@Serializable
data class CalderImportRecordDto(
    val importId: String,
    val fileName: String,
    val contentSha256: String,
    val periods: List<String>,
    val rows: List<CalderPreviewRowDto>,
    val committedBy: String,
    val committedAt: String,
)

/** One month of the model: revenue, cost of goods sold, margin, operating expenses, burn and closing cash. */
@Serializable
data class CalderMonthlyPeriodDto(
    val period: String,
    val actualTotalRevenue: Double,
    val costOfGoodsSold: Double,
    val grossProfit: Double,
    val grossMarginPct: Double,
    val totalOperatingExpenses: Double,
    val netBurn: Double,
    val closingCash: Double?,
)

/** The tenant's financial model and what it rests on: IMPORTED_LEDGER once a ledger is committed, SAVED_CONTEXT before. */
@Serializable
data class CalderFinancialModelDto(
    val primaryBasis: String,
    val baseCurrency: String,
    val monthlyPeriods: List<CalderMonthlyPeriodDto>,
)

/**
 * Both adjustments default to 0.0, so a body that leaves them out asks for a projection with no
 * change from the baseline.
 */
@Serializable
data class CalderScenarioAdjustmentsDto(val revenueGrowthPct: Double = 0.0, val extraHiringMonthly: Double = 0.0)

/**
 * Only the adjustments lack a default, so a body without them fails to decode; a missing
 * description is stored as an empty string.
 */
@Serializable
data class CalderScenarioSaveRequestDto(val name: String, val description: String = "", val adjustments: CalderScenarioAdjustmentsDto)

/** A saved scenario projected 12 months from the model's latest month, against the unadjusted baseline. */
@Serializable
data class CalderScenarioDto(
    val scenarioId: String,
    val name: String,
    val description: String,
    val adjustments: CalderScenarioAdjustmentsDto,
    val basePeriod: String,
    val monthlyNetBurnMonth1: Double,
    val endingCash12m: Double,
    val baselineEndingCash12m: Double,
    val deltaVsBaselineEndingCash12m: Double,
    val createdBy: String,
    val createdAt: String,
)

/**
 * periodMonth picks the month whose figures the pack reports; policyGuardrail may be left out and
 * is then an empty string.
 */
@Serializable
data class CalderBoardPackGenerateRequest(val title: String, val periodMonth: String, val policyGuardrail: String = "")

/**
 * One titled section of a board pack, identified by sectionId within it.
 */
@Serializable
data class CalderBoardPackSectionDto(val sectionId: String, val heading: String, val body: String)

/** A generated board pack: the figures of its period and its sections, kept as generated. */
@Serializable
data class CalderBoardPackDto(
    val packId: String,
    val title: String,
    val periodMonth: String,
    val companyName: String,
    val baseCurrency: String,
    val closingCash: Double,
    val totalMonthlyRevenue: Double,
    val grossMarginPct: Double,
    val sections: List<CalderBoardPackSectionDto>,
    val generatedBy: String,
    val generatedAt: String,
)

/** Everything of one tenant's finance workspace. */
@Serializable
data class CalderWorkspaceDto(
    val tenantId: String,
    val context: CalderPortalService.CalderFinancialContextDto?,
    val financialModel: CalderFinancialModelDto?,
    val importHistory: List<CalderImportRecordDto>,
    val scenarios: List<CalderScenarioDto>,
    val boardPacks: List<CalderBoardPackDto>,
)
