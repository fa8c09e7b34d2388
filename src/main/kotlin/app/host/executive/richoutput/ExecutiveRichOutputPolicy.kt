package app.host.executive.richoutput

import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataViewKind
import kotlinx.serialization.Serializable

/** One reason a view, result or message was withheld. */
@Serializable
data class RichOutputFinding(val code: String, val detail: String)

/**
 * What each view kind can honestly show, judged from the columns alone before any value is read:
 * charts compare only numbers of one unit and currency, a pie needs one additive quantity, time
 * views need an instant, and no view may name a column twice or one that does not exist.
 */
object ExecutiveRichOutputPolicy {
    const val MAX_VIEWS = 6
    const val MAX_SERIES = 8

    /** Units whose parts add up to a whole; flows per period, ratios and percentages do not. */
    private val ADDITIVE_UNITS = setOf("money", "count")

    /**
     * One finding per failing view, in view order. A message without views passes even when it has
     * no dataset. The dataset and view-count checks return a single finding and skip the per-view
     * checks.
     */
    fun check(message: RichDataMessageDto, columns: List<RichDataColumnDto>): List<RichOutputFinding> {
        if (message.views.isEmpty()) return emptyList()
        if (message.reference == null) return listOf(RichOutputFinding("VIEW_WITHOUT_DATASET", "Views need a published dataset."))
        if (message.views.size > MAX_VIEWS) return listOf(RichOutputFinding("TOO_MANY_VIEWS", "At most $MAX_VIEWS views per message."))
        val byId = columns.associateBy { it.id }
        return message.views.mapIndexedNotNull { index, view ->
            val ids = view.columnIds
            // Ids that name no known column are dropped here, so a shorter `picked` is how an
            // unknown column is detected below.
            val picked = ids.mapNotNull { byId[it] }
            val numbers = picked.filter { it.type == RichDataColumnType.NUMBER }
            val allNumbers = numbers.size == picked.size
            // Comparable means every picked column is a number and all of them share one (unit,
            // currency, denominatorUnit) triple. For example, two money columns in different
            // currencies are not comparable.
            val comparable = allNumbers && numbers.map { Triple(it.unit, it.currency, it.denominatorUnit) }.toSet().size == 1
            // The structural checks come first, so each kind check can rely on `picked` matching
            // `ids` one to one. A duplicated known id keeps both sizes equal, so it is caught by
            // the duplicate check, not the unknown-column check.
            val code = when {
                ids.isEmpty() -> "VIEW_WITHOUT_COLUMNS"
                ids.toSet().size != ids.size -> "VIEW_DUPLICATE_COLUMN"
                picked.size != ids.size -> "VIEW_UNKNOWN_COLUMN"
                else -> when (view.kind) {
                    RichDataViewKind.KPI -> "KPI_NEEDS_ONE_NUMBER_COLUMN".takeUnless { ids.size == 1 && allNumbers }
                    RichDataViewKind.BAR -> "BAR_NEEDS_COMPARABLE_NUMBER_COLUMNS".takeUnless { comparable && ids.size <= MAX_SERIES }
                    RichDataViewKind.LINE -> "LINE_NEEDS_COMPARABLE_NUMBER_COLUMNS".takeUnless { comparable && ids.size <= MAX_SERIES }
                    RichDataViewKind.PIE -> "PIE_NEEDS_ONE_ADDITIVE_NUMBER_COLUMN".takeUnless {
                        // `single()` cannot fail here because `ids.size == 1` and `picked` has the
                        // same size.
                        ids.size == 1 && allNumbers && picked.single().unit in ADDITIVE_UNITS
                    }
                    RichDataViewKind.SCATTER -> "SCATTER_NEEDS_TWO_NUMBER_COLUMNS".takeUnless { ids.size == 2 && allNumbers }
                    RichDataViewKind.COMPARISON -> "COMPARISON_UNIT_MISMATCH".takeUnless { comparable && ids.size >= 2 }
                    RichDataViewKind.TIMELINE -> "TIMELINE_NEEDS_INSTANT_COLUMN".takeUnless { picked.any { it.type == RichDataColumnType.INSTANT } }
                    RichDataViewKind.MILESTONES -> "MILESTONES_NEEDS_INSTANT_COLUMN".takeUnless { picked.any { it.type == RichDataColumnType.INSTANT } }
                    RichDataViewKind.PROGRESS -> "PROGRESS_NEEDS_CURRENT_AND_TARGET".takeUnless { comparable && ids.size == 2 }
                    RichDataViewKind.STATUS -> "STATUS_NEEDS_TEXT_COLUMN".takeUnless { picked.any { it.type == RichDataColumnType.TEXT } }
                    RichDataViewKind.TABLE -> null
                }
            }
            // `index` is the zero-based position in `message.views`.
            code?.let { RichOutputFinding(it, "View $index (${view.kind}) cannot show ${ids.joinToString(", ")}.") }
        }
    }
}
