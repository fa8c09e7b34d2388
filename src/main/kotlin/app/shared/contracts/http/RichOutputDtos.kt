package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What a value is: a recorded actual, a forecast, a target, or a what-if; never mixed silently. */
@Serializable
enum class RichDataMode { ACTUAL, FORECAST, TARGET, WHAT_IF }

/**
 * Cell values travel as strings whatever the column type, so a reader must parse NUMBER and
 * INSTANT cells itself.
 */
@Serializable
enum class RichDataColumnType { TEXT, NUMBER, INSTANT }

/** Only KNOWN cells carry a value; every other state shows no value at all, never a zero. */
@Serializable
enum class RichDataCellState { KNOWN, UNKNOWN, REDACTED, STALE, INCOMPATIBLE }

/**
 * Per RichDataResultDto, EMPTY, MISSING, DENIED, HELD and INVALID results come without rows. Only
 * code, which may be null, can say why.
 */
@Serializable
enum class RichDataResultStatus { AVAILABLE, PARTIAL, EMPTY, STALE, MISSING, DENIED, HELD, INVALID }

@Serializable
enum class RichDataViewKind { TABLE, KPI, BAR, LINE, PIE, SCATTER, COMPARISON, TIMELINE, MILESTONES, PROGRESS, STATUS }

/**
 * IS_KNOWN and IS_UNKNOWN test a cell's state and need no value. The other operators compare
 * against RichDataFilterDto.value.
 */
@Serializable
enum class RichDataFilterOperator { EQ, GTE, LTE, CONTAINS, IS_KNOWN, IS_UNKNOWN }

@Serializable
enum class RichDataSortDirection { ASC, DESC }

/** One published column; every cell in it shares its subject, unit, currency and mode. */
@Serializable
data class RichDataColumnDto(
    val id: String,
    val label: String,
    val type: RichDataColumnType,
    val subject: String,
    val unit: String? = null,
    val currency: String? = null,
    val denominatorUnit: String? = null,
    val mode: RichDataMode = RichDataMode.ACTUAL,
)

/** Where a published cell's value comes from: one evidence item or one validated calculation. */
@Serializable
data class RichDataCellReferenceDto(val evidenceId: String? = null, val calculationId: String? = null)

/**
 * Maps column id to where that cell's value comes from. A source row carries references, never
 * values.
 */
@Serializable
data class RichDataSourceRowDto(val id: String, val cells: Map<String, RichDataCellReferenceDto>)

/** An immutable dataset version: layout, the evidence behind it and the receipt that allowed it. */
@Serializable
data class RichDataSnapshotDto(
    val id: String,
    val version: String,
    val tenantId: String,
    val companyId: String,
    val permissionVersion: String,
    val conversationIds: List<String>,
    val asOf: Instant,
    val validUntil: Instant,
    val displayTimeZone: String,
    val columns: List<RichDataColumnDto>,
    val rows: List<RichDataSourceRowDto>,
    val evidence: List<RecommendationEvidenceDto>,
    val validation: ExecutiveRecommendationValidationDto? = null,
)

/** Names one published version by content, so a forged hash never reads the granted dataset. */
@Serializable
data class RichDataReferenceDto(val id: String, val version: String, val contentSha256: String)

@Serializable
data class RichDataSortDto(val columnId: String, val direction: RichDataSortDirection)

/**
 * value stays null for IS_KNOWN and IS_UNKNOWN.
 */
@Serializable
data class RichDataFilterDto(val columnId: String, val operator: RichDataFilterOperator, val value: String? = null)

/**
 * Selection, filters and sort, then `pageSize` rows from the sorted row at index `page`;
 * `summarize` asks for totals over the displayed rows.
 */
@Serializable
data class RichDataQueryDto(
    val rowIds: List<String> = emptyList(),
    val filters: List<RichDataFilterDto> = emptyList(),
    val sort: List<RichDataSortDto> = emptyList(),
    val page: Int = 0,
    val pageSize: Int = 100,
    val summarize: List<String> = emptyList(),
)

/**
 * A view names columns by id and carries no values, in keeping with the rule that a model passes a
 * reference and views, never data.
 */
@Serializable
data class RichDataViewDto(val kind: RichDataViewKind, val columnIds: List<String>)

/** What a model may say about data: a reference and views, never values. */
@Serializable
data class RichDataMessageDto(
    val id: String,
    val conversationId: String,
    val text: String = "",
    val reference: RichDataReferenceDto? = null,
    val views: List<RichDataViewDto> = emptyList(),
    val query: RichDataQueryDto = RichDataQueryDto(),
)

/** The reader's grant: scope, permission version and the exact dataset, rows and evidence allowed. */
@Serializable
data class RichDataAccessContext(
    val tenantId: String,
    val companyId: String,
    val subjectId: String,
    val permissionVersion: String,
    val conversationIds: Set<String>,
    val evidenceIds: Set<String>,
    val rowIds: Set<String>,
    val dataset: RichDataReferenceDto,
)

/** Where a shown value came from, so a reader can inspect it. */
@Serializable
data class RichDataLineageDto(
    val evidenceId: String? = null,
    val calculationId: String? = null,
    val sourceType: String? = null,
    val sourceVersion: String? = null,
    val sourceTimestamp: Instant? = null,
    val classification: RecommendationClaimClassification,
)

/**
 * value is set only in a KNOWN cell. mode is carried per cell so an actual and a forecast in one
 * row are not mixed silently.
 */
@Serializable
data class RichDataCellDto(
    val state: RichDataCellState,
    val mode: RichDataMode,
    val value: String? = null,
    val lineage: RichDataLineageDto? = null,
)

/**
 * cells is keyed by column id, matching RichDataSourceRowDto.
 */
@Serializable
data class RichDataRowDto(val id: String, val cells: Map<String, RichDataCellDto>)

/** A total over displayed rows; null when any input is not known. */
@Serializable
data class RichDataDerivedDto(
    val calculationId: String,
    val columnId: String,
    val inputs: List<RecommendationCalculationInputDto>,
    val deterministicResult: String?,
    val unit: String?,
    val currency: String?,
)

/** The engine's answer to one message; only AVAILABLE, PARTIAL and STALE results carry rows. */
@Serializable
data class RichDataResultDto(
    val status: RichDataResultStatus,
    val code: String? = null,
    val columns: List<RichDataColumnDto> = emptyList(),
    val rows: List<RichDataRowDto> = emptyList(),
    val evidence: List<RecommendationEvidenceDto> = emptyList(),
    val calculations: List<RecommendationCalculationResultDto> = emptyList(),
    val derived: List<RichDataDerivedDto> = emptyList(),
    val derivedModes: Map<String, RichDataMode> = emptyMap(),
    val filteredRowCount: Int = 0,
    val displayedRowCount: Int = 0,
    val asOf: Instant? = null,
    val accessibleText: String = "",
)
