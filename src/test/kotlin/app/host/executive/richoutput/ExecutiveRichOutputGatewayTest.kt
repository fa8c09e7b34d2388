/*
 * Exercises the executive rich-output gateway end to end. A fixture snapshot is published, and
 * each test sends a display message with views and a query under an access grant, then checks the
 * returned result and its receipt. Most tests go through the published helper and its show call.
 * Tests that vary the grant call gateway.execute directly with a copied access. Policy tests call
 * ExecutiveRichOutputPolicy.check on its own against a fixed column list, and audit tests build
 * gateways whose engineCall alters the engine's result before the gateway's own audit sees it.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RichDataCellDto
import app.shared.contracts.http.RichDataCellState
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataFilterDto
import app.shared.contracts.http.RichDataFilterOperator
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataQueryDto
import app.shared.contracts.http.RichDataReferenceDto
import app.shared.contracts.http.RichDataResultDto
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataSnapshotDto
import app.shared.contracts.http.RichDataSortDirection
import app.shared.contracts.http.RichDataSortDto
import app.shared.contracts.http.RichDataViewDto
import app.shared.contracts.http.RichDataViewKind
import app.shared.contracts.richdata.RichDataCodec
import app.shared.contracts.richdata.RichDataEngine
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/**
 * Tests for [ExecutiveRichOutputGateway]: filtering, sorting and paging of a
 * published dataset, access grants and leakage, the display policy, the
 * independent post-query audit, the receipt, the strict model-facing decoder
 * and publication.
 */
class ExecutiveRichOutputGatewayTest {
    /**
     * One table view over stage, value and count, shared by the filter tests and by auditedShow.
     * Because count is in it, the audit sees the column whose unit the UNIT_MISSING tampering
     * removes.
     */
    private val tableView: List<RichDataViewDto> = listOf(
        RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value", "count"),
    )

    /**
     * Keeps rows whose count is at least 3. In the pipeline fixture that is r1, r2 and r3, with r4
     * left out, which is why filtered results have three rows and two all-actual columns give 6
     * cells.
     */
    private val atLeastThree = RichDataFilterDto("count", RichDataFilterOperator.GTE, "3")

    /** The pipeline columns plus extra columns the policy matrix judges against. */
    private val columns: List<RichDataColumnDto> = RichOutputFixtures.pipeline().columns +
        listOf(
            RichDataColumnDto("pct", "Share", RichDataColumnType.NUMBER, "pct", "%"),
            RichDataColumnDto("burn", "Burn", RichDataColumnType.NUMBER, "burn", "money/month", "NZD"),
        ) + (1..9).map {
            // Nine money columns in the same currency let the bar rules probe the column limit: c1
            // to c8 are accepted and all nine are refused.
            RichDataColumnDto("c$it", "C$it", RichDataColumnType.NUMBER, "c$it", "money", "NZD")
        }

    /**
     * Used only by codes(), where the policy receives a message and a column list and nothing
     * published, so this reference never has to resolve.
     */
    private val reference = RichDataReferenceDto("dataset-1", "v1", "a".repeat(64))

    // Each entry alters an engine result in a way the audit must catch, keyed by
    // the finding it must raise.
    private val tampering: Map<String, (RichDataResultDto) -> RichDataResultDto> = mapOf(
        "LINEAGE_MISSING" to { r: RichDataResultDto ->
            r.mapCell("r1", "stage") { cell -> cell.copy(lineage = null) }
        },
        "MODE_MISMATCH" to { r: RichDataResultDto ->
            r.mapCell("r1", "stage") { cell -> cell.copy(mode = RichDataMode.WHAT_IF) }
        },
        "VALUE_WITHOUT_KNOWN_STATE" to { r: RichDataResultDto ->
            r.mapCell("r1", "stage") { cell ->
                cell.copy(state = RichDataCellState.REDACTED)
            }
        },
        "AS_OF_MISSING" to { r: RichDataResultDto -> r.copy(asOf = null) },
        "EVIDENCE_NOT_INSPECTABLE" to { r: RichDataResultDto -> r.copy(evidence = emptyList()) },
        "DERIVED_MODE_MISSING" to { r: RichDataResultDto -> r.copy(derivedModes = emptyMap()) },
        "DERIVED_MODE_MISMATCH" to { r: RichDataResultDto ->
            r.copy(derivedModes = r.derivedModes.mapValues { RichDataMode.WHAT_IF })
        },
        "UNIT_MISSING" to { r: RichDataResultDto ->
            r.copy(columns = r.columns.map { column ->
                if (column.id == "count") column.copy(unit = null) else column
            })
        },
        "SOURCE_METADATA_MISSING" to { r: RichDataResultDto ->
            r.mapCell("r1", "stage") { cell ->
                cell.copy(lineage = cell.lineage?.copy(sourceTimestamp = null))
            }
        },
        "CLASSIFICATION_MODE_MISMATCH" to { r: RichDataResultDto ->
            r.mapCell("r1", "value") { cell ->
                cell.copy(
                    lineage = cell.lineage?.copy(
                        classification = RecommendationClaimClassification.VERIFIED_FACT,
                    ),
                )
            }
        },
        "CELL_FOR_UNKNOWN_COLUMN" to { r: RichDataResultDto ->
            r.copy(rows = r.rows.map { row ->
                row.copy(cells = row.cells + ("ghost" to row.cells.getValue("stage")))
            })
        },
        "VALUE_NOT_REPRESENTABLE" to { r: RichDataResultDto ->
            r.mapCell("r1", "value") { cell -> cell.copy(value = "1e5") }
        },
    )

    /**
     * Publishes a snapshot through the fixture helper. Tests that need a held validation or
     * short-lived evidence pass their own snapshot down the same path, and the returned Published
     * carries the gateway, access and reference the other calls reuse.
     */
    private fun published(
        snapshot: RichDataSnapshotDto = RichOutputFixtures.pipeline(),
    ): RichOutputFixtures.Published = RichOutputFixtures.publish(snapshot)

    /**
     * Ids in result order, so assertions check ordering as well as membership.
     */
    private fun RichDataResultDto.rowIds(): List<String> = rows.map { it.id }

    /**
     * single fails if the row is absent or repeated, and getValue fails if the column has no cell.
     * A redacted, stale or unknown cell is therefore expected as a present cell with a state and a
     * null value, not as a missing entry.
     */
    private fun RichDataResultDto.cell(rowId: String, columnId: String): RichDataCellDto =
        rows.single { it.id == rowId }.cells.getValue(columnId)

    /**
     * The value column sorts numerically. The values are r1 1200.5, r2 800, r3 450.25 and r4 300
     * (the 2750.75 total of the sum test minus the other three). Descending order is therefore r1,
     * r2, r3, r4, and the atLeastThree filter drops r4.
     */
    @Test
    fun filtering_sorting_and_paging_return_only_the_requested_rows() {
        val p = published()

        val filtered = p.show(
            tableView,
            RichDataQueryDto(
                filters = listOf(atLeastThree),
                sort = listOf(
                    RichDataSortDto("value", RichDataSortDirection.DESC),
                ),
            ),
        )
        // Every requested cell is known here, so the status is AVAILABLE rather than PARTIAL; the
        // rate column, where r4 is unknown, is not in this view.
        assertEquals(RichDataResultStatus.AVAILABLE, filtered.result.status)
        assertEquals(listOf("r1", "r2", "r3"), filtered.result.rowIds())
        assertEquals(3, filtered.result.filteredRowCount)
        assertEquals("1200.5", filtered.result.cell("r1", "value").value)
        assertEquals("450.25", filtered.result.cell("r3", "value").value)

        val ascending = p.show(
            tableView,
            RichDataQueryDto(sort = listOf(RichDataSortDto("value", RichDataSortDirection.ASC))),
        )
        // Compared as text, "1200.5" would come before "300", so the order r4, r3, r2, r1 only
        // holds under numeric comparison.
        assertEquals(
            listOf("r4", "r3", "r2", "r1"),
            ascending.result.rowIds(),
            "Numbers sort as numbers, not as text",
        )

        // Paging slices after sorting and keeps the totals.
        val page = p.show(
            tableView,
            RichDataQueryDto(
                sort = listOf(RichDataSortDto("value", RichDataSortDirection.DESC)),
                page = 1,
                pageSize = 2,
            ),
        )
        // The query has no filter, so filteredRowCount is the full 4 even though the page returns
        // two rows; displayedRowCount counts only the returned slice.
        assertEquals(listOf("r2", "r3"), page.result.rowIds())
        assertEquals(4, page.result.filteredRowCount)
        assertEquals(2, page.result.displayedRowCount)
    }

    /**
     * Selecting a row by id must return that row's cell together with the lineage fields the
     * fixture gave it, and trim the inspectable evidence to that row.
     */
    @Test
    fun a_drilldown_shows_only_the_selected_row_with_its_source_lineage() {
        val published = published()

        val shown = published.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value")),
            RichDataQueryDto(rowIds = listOf("r2")),
        )
        assertEquals(listOf("r2"), shown.result.rowIds())

        val cell = shown.result.cell("r2", "value")
        assertEquals("800", cell.value)
        assertEquals(RichDataMode.FORECAST, cell.mode)
        val lineage = assertNotNull(cell.lineage)
        // Evidence ids in this fixture take the form row.column, which is what lets the asserts
        // below scan evidence by id prefix.
        assertEquals("r2.value", lineage.evidenceId)
        assertEquals("SYNTHETIC_TEST", lineage.sourceType)
        assertEquals("fixture-v1", lineage.sourceVersion)
        assertEquals(RichOutputFixtures.sourcedAt, lineage.sourceTimestamp)
        assertEquals(RecommendationClaimClassification.ESTIMATE, lineage.classification)

        assertTrue(
            shown.result.evidence.any { it.id == "r2.value" },
            "The source behind the value is inspectable",
        )
        // No evidence id starting with r1. may appear, so evidence follows the rows actually
        // returned, not the whole snapshot.
        assertTrue(
            shown.result.evidence.none { it.id.startsWith("r1.") },
            "Other rows' sources are not exposed",
        )
    }

    @Test
    fun a_sum_keeps_its_mode_and_one_unknown_input_makes_the_whole_total_unknown() {
        val published = published()

        // Each summarized column yields one derived calculation with the id displayed-sum:
        // followed by the column id.
        val shown = published.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value")),
            RichDataQueryDto(summarize = listOf("value", "rate")),
        )

        val sum = shown.result.derived.single { it.calculationId == "displayed-sum:value" }
        // No filter applies, so all four rows are summed: 1200.5 + 800 + 450.25 + 300 = 2750.75.
        // The total keeps the column's NZD currency, and its mode entry is FORECAST like its
        // inputs.
        assertEquals("2750.75", sum.deterministicResult)
        assertEquals("NZD", sum.currency)
        assertEquals(RichDataMode.FORECAST, shown.result.derivedModes["displayed-sum:value"])

        // r4's rate is unknown, so the rate total has a null deterministic result rather than the
        // sum of the three known rates.
        assertNull(
            shown.result.derived.single { it.calculationId == "displayed-sum:rate" }.deterministicResult,
            "A total over an unknown input is unknown, never a partial total",
        )
        // The only totals are over forecast columns, which is enough to mark the receipt
        // simulated.
        assertTrue(shown.receipt.simulated, "A total of forecast values is simulated")
    }

    @Test
    fun unknown_values_sort_last_and_are_never_shown_as_zero() {
        val p = published()
        val table = listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "rate"))

        // Sorting by rate in both directions checks where the unknown r4 lands.
        val ascending = p.show(
            table,
            RichDataQueryDto(sort = listOf(RichDataSortDto("rate", RichDataSortDirection.ASC))),
        )
        val descending = p.show(
            table,
            RichDataQueryDto(sort = listOf(RichDataSortDto("rate", RichDataSortDirection.DESC))),
        )
        // r4 is last in both directions, so unknowns are placed after every known value instead of
        // being ranked as a low or high number.
        assertEquals("r4", ascending.result.rowIds().last())
        assertEquals("r4", descending.result.rowIds().last())

        val unknown = ascending.result.cell("r4", "rate")
        assertEquals(RichDataCellState.UNKNOWN, unknown.state)
        assertNull(unknown.value)

        // A single unknown cell makes the whole result PARTIAL and adds exactly one to
        // unavailableCells.
        assertEquals(RichDataResultStatus.PARTIAL, ascending.result.status)
        assertEquals(1, ascending.receipt.unavailableCells)
    }

    @Test
    fun the_known_and_unknown_filters_split_rows_without_guessing() {
        val p = published()
        val table = listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "rate"))

        val known = p.show(
            table,
            RichDataQueryDto(
                filters = listOf(RichDataFilterDto("rate", RichDataFilterOperator.IS_KNOWN)),
            ),
        )
        // IS_KNOWN and IS_UNKNOWN decide membership from the cell state alone, so r1 to r3 and r4
        // split without any value comparison. Only the unknown side is PARTIAL, because only it
        // returns the unknown cell.
        assertEquals(listOf("r1", "r2", "r3"), known.result.rowIds())
        assertEquals(RichDataResultStatus.AVAILABLE, known.result.status)

        val unknown = p.show(
            table,
            RichDataQueryDto(
                filters = listOf(RichDataFilterDto("rate", RichDataFilterOperator.IS_UNKNOWN)),
            ),
        )
        assertEquals(listOf("r4"), unknown.result.rowIds())
        assertEquals(RichDataResultStatus.PARTIAL, unknown.result.status)
    }

    @Test
    fun a_value_filter_that_cannot_decide_on_an_unknown_is_reported_as_partial_not_as_a_display_failure() {
        val published = published()

        // A GTE comparison cannot be decided on r4's unknown rate.
        val shown = published.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "rate")),
            RichDataQueryDto(
                filters = listOf(
                    RichDataFilterDto("rate", RichDataFilterOperator.GTE, "0.3"),
                ),
            ),
        )

        // The row with the unknown rate may or may not match, so no row is returned.
        assertEquals(RichDataResultStatus.PARTIAL, shown.result.status)
        // Both the PARTIAL status and this code come from the engine. The empty findings list
        // shows that the gateway's audit did not turn the answer into INVALID.
        assertEquals("FILTER_MEMBERSHIP_UNKNOWN", shown.result.code)
        assertTrue(shown.result.rows.isEmpty())
        assertTrue(
            shown.receipt.findings.isEmpty(),
            "The engine's honest answer is passed through, not relabelled",
        )
    }

    @Test
    fun a_text_only_message_without_a_dataset_is_available_and_carries_no_values() {
        val p = published()

        // Unlike the views-without-dataset message further down, this message passes the policy
        // and produces an empty but available result.
        val shown = p.gateway.execute(
            RichOutputFixtures.message(null),
            p.access,
            RichOutputFixtures.now,
        )
        assertEquals(RichDataResultStatus.AVAILABLE, shown.result.status)
        assertTrue(shown.result.rows.isEmpty() && shown.result.columns.isEmpty())
        // With no cells at all, cellsByMode is empty and both the factual and simulated flags stay
        // false.
        assertFalse(shown.receipt.factual || shown.receipt.simulated)
        assertTrue(shown.receipt.cellsByMode.isEmpty())
    }

    @Test
    fun a_held_validation_shows_its_public_text_and_never_a_table() {
        // The receipt built from this argument does not permit delivery, which the next assert
        // confirms before the receipt is attached to the snapshot.
        val held = RichOutputFixtures.basisReceipt("calder")
        assertFalse(held.permitsDelivery)
        // The held receipt rides on the snapshot's validation. The gateway must refuse the table
        // even though the views and query are valid.
        val published = published(RichOutputFixtures.pipeline("v2").copy(validation = held))

        val shown = published.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value")),
        )

        // A HELD result takes its code from the validation outcome and its accessibleText from the
        // receipt's publicText, with no rows or columns.
        assertEquals(RichDataResultStatus.HELD, shown.result.status)
        assertEquals("REJECT_UNSAFE", shown.result.code)
        assertTrue(shown.result.rows.isEmpty() && shown.result.columns.isEmpty())
        assertEquals(held.publicText, shown.result.accessibleText)

        assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, shown.receipt.validationOutcome)
        assertFalse(shown.receipt.factual)
    }

    @Test
    fun withheld_turns_a_rejected_validation_into_text_and_a_receipt_without_data() {
        val held = RichOutputFixtures.basisReceipt("ezra")
        val gateway = ExecutiveRichOutputGateway()

        // withheld builds output straight from a validation receipt, without a dataset, engine
        // call or access grant.
        val output = gateway.withheld(held)

        assertEquals(RichDataResultStatus.HELD, output.result.status)
        assertEquals(held.outcome.name, output.result.code)
        assertTrue(output.result.rows.isEmpty() && output.result.columns.isEmpty())
        // The receipt records AUDIT_UNSAFE_EXECUTIVE and keeps the validated output's hash, so a
        // withheld answer still points at what was validated.
        assertTrue(
            output.receipt.findings.any {
                it.code == "AUDIT_UNSAFE_EXECUTIVE"
            },
        )
        assertEquals(held.sourceOutputSha256, output.receipt.sourceOutputSha256)

        // The default fixture receipt, which the builder-based tests publish and show normally, is
        // refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            gateway.withheld(RichOutputFixtures.basisReceipt())
        }
    }

    @Test
    fun an_expired_dataset_is_stale_and_shows_no_values_even_when_views_are_requested() {
        val published = published()

        // The time is one hour past the fixture's validity end, so the whole snapshot is expired
        // and no cell is returned. The next test contrasts this with per-cell staleness.
        val shown = published.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value")),
            at = RichOutputFixtures.until + 1.hours,
        )

        assertEquals(RichDataResultStatus.STALE, shown.result.status)
        assertEquals("SNAPSHOT_EXPIRED", shown.result.code)
        assertTrue(shown.result.rows.isEmpty())
        assertTrue(
            shown.receipt.findings.isEmpty(),
            "The engine's staleness answer is passed through, not relabelled",
        )
    }

    @Test
    fun a_source_that_expires_before_the_dataset_marks_only_its_own_cell_stale() {
        val source = RichOutputFixtures.table(
            RichOutputFixtures.pipelineColumns,
            RichOutputFixtures.pipelineRows,
        )
        // Only evidence r3.value gets a validity ending ten minutes after asOf; every other
        // evidence item is kept unchanged.
        val shortLived = source.evidence.map {
            if (it.id == "r3.value") {
                it.copy(validUntil = RichOutputFixtures.asOf + 10.minutes)
            } else {
                it
            }
        }
        // The snapshot is rebuilt through the builder with the default receipt and scope, so the
        // edited evidence list is what the snapshot carries.
        val snapshot = RichOutputFixtures.builder.build(
            RichOutputFixtures.basisReceipt(),
            RichOutputFixtures.scope(),
            source.layout,
            shortLived,
        )
        val published = published(snapshot)

        val shown = published.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value")),
        )

        // The status is STALE, but r2's value is still returned, so staleness is judged per
        // evidence item and only the affected cell loses its value. The assertions require the
        // default show time to fall after r3's ten-minute expiry.
        assertEquals(RichDataResultStatus.STALE, shown.result.status)
        val stale = shown.result.cell("r3", "value")
        assertEquals(RichDataCellState.STALE, stale.state)
        assertNull(stale.value, "A stale value is not shown as current")
        assertEquals("800", shown.result.cell("r2", "value").value)
    }

    @Test
    fun a_changed_permission_version_denies_the_dataset() {
        val p = published()

        // Only permissionVersion differs from the granted access, and that alone is enough for a
        // PERMISSION_CHANGED denial.
        val shown = p.gateway.execute(
            RichOutputFixtures.message(
                p.reference,
                listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage")),
            ),
            p.access.copy(permissionVersion = "permission-v2"),
            RichOutputFixtures.now,
        )

        assertEquals(RichDataResultStatus.DENIED, shown.result.status)
        assertEquals("PERMISSION_CHANGED", shown.result.code)
        assertTrue(shown.result.rows.isEmpty())
    }

    // -- leakage ---------------------------------------------------------------

    @Test
    fun another_tenant_company_dataset_or_conversation_cannot_read_the_dataset() {
        val p = published()
        // A second published snapshot (version v2) gives a valid but different dataset reference
        // to place in the grant.
        val other = p.gateway.publish(RichOutputFixtures.pipeline("v2"))
        val message = RichOutputFixtures.message(
            p.reference,
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage")),
        )

        // Tenant and company mismatches answer MISSING with DATASET_UNAVAILABLE. A grant for
        // another dataset or conversation answers DENIED with its own code.
        val attempts = listOf(
            Triple(
                "another tenant",
                p.access.copy(tenantId = "tenant-b"),
                RichDataResultStatus.MISSING to "DATASET_UNAVAILABLE",
            ),
            Triple(
                "another company",
                p.access.copy(companyId = "company-b"),
                RichDataResultStatus.MISSING to "DATASET_UNAVAILABLE",
            ),
            Triple(
                "another dataset grant",
                p.access.copy(dataset = other),
                RichDataResultStatus.DENIED to "DATASET_SCOPE_DENIED",
            ),
            Triple(
                "another conversation",
                p.access.copy(conversationIds = setOf("conversation-2")),
                RichDataResultStatus.DENIED to "CONVERSATION_DENIED",
            ),
        )
        // Each attempt sends the same message, so only the access grant explains the outcome, and
        // no attempt may return rows.
        for ((label, access, expected) in attempts) {
            val shown = p.gateway.execute(message, access, RichOutputFixtures.now)
            assertEquals(expected.first, shown.result.status, label)
            assertEquals(expected.second, shown.result.code, label)
            assertTrue(shown.result.rows.isEmpty(), label)
        }

        // The reference keeps its id and version but carries a different content hash. Because the
        // grant is matched on the hash too, the request is denied as out of scope.
        val forged = p.gateway.execute(
            RichOutputFixtures.message(
                p.reference.copy(contentSha256 = "0".repeat(64)),
                listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage")),
            ),
            p.access,
            RichOutputFixtures.now,
        )
        assertEquals(
            "DATASET_SCOPE_DENIED",
            forged.result.code,
            "A forged content hash is not the granted dataset",
        )
        assertTrue(forged.result.rows.isEmpty())
    }

    @Test
    fun cells_outside_the_evidence_grant_are_redacted_and_rows_outside_the_row_grant_are_absent() {
        val p = published()
        val table = listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value"))

        // Evidence outside the grant is redacted.
        val redacted = p.gateway.execute(
            RichOutputFixtures.message(p.reference, table),
            p.access.copy(evidenceIds = p.access.evidenceIds - "r2.value"),
            RichOutputFixtures.now,
        )
        // Removing r2.value from evidenceIds keeps row r2 but redacts that one cell. The result
        // becomes PARTIAL, the cell has no value, and one cell is counted unavailable.
        assertEquals(RichDataResultStatus.PARTIAL, redacted.result.status)
        val cell = redacted.result.cell("r2", "value")
        assertEquals(RichDataCellState.REDACTED, cell.state)
        assertNull(cell.value)
        assertTrue(
            redacted.result.evidence.none { it.id == "r2.value" },
            "A redacted source is not inspectable",
        )
        assertEquals(1, redacted.receipt.unavailableCells)

        // Rows outside the row grant are absent.
        val limited = p.gateway.execute(
            RichOutputFixtures.message(p.reference, table),
            p.access.copy(rowIds = setOf("r1", "r3")),
            RichOutputFixtures.now,
        )
        // With rowIds limited to r1 and r3, filteredRowCount is 2, so the count does not reveal
        // rows beyond the grant.
        assertEquals(listOf("r1", "r3"), limited.result.rowIds())
        assertEquals(2, limited.result.filteredRowCount)

        val sum = p.gateway.execute(
            RichOutputFixtures.message(p.reference, table, RichDataQueryDto(summarize = listOf("value"))),
            p.access.copy(rowIds = setOf("r1", "r3", "r4")),
            RichOutputFixtures.now,
        )
        val total = sum.result.derived.single()
        // Granted rows r1, r3 and r4 give 1200.5 + 450.25 + 300 = 1950.75, exactly 800 less than
        // the full 2750.75, and 800 is the ungranted r2 value.
        assertEquals(
            "1950.75",
            total.deterministicResult,
            "A total covers only the rows the user may see",
        )
        // The total's inputs are expected to be named by row id, so r2 must not be among them.
        assertTrue(total.inputs.none { it.name == "r2" })

        val selected = p.gateway.execute(
            RichOutputFixtures.message(
                p.reference,
                table,
                RichDataQueryDto(rowIds = listOf("r2")),
            ),
            p.access.copy(rowIds = setOf("r1")),
            RichOutputFixtures.now,
        )
        // Asking for r2 by id when only r1 is granted gives EMPTY, as a selection that matches
        // nothing would, without a denial that confirms r2 exists.
        assertEquals(
            RichDataResultStatus.EMPTY,
            selected.result.status,
            "Selecting an ungranted row reveals nothing",
        )
        assertTrue(selected.result.rows.isEmpty())
    }

    // -- the model-facing boundary ----------------------------------------------

    @Test
    fun model_json_is_decoded_strictly_and_cannot_carry_data_or_unknown_fields() {
        val p = published()
        val message = RichOutputFixtures.message(
            p.reference,
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value")),
        )
        // The host-built message is encoded once. Most bad bodies below are this JSON altered as
        // text, so each differs from a valid body in a single way.
        val json = RichDataCodec.encode(message)

        // Equality of the whole output, receipt included, means decoding valid model JSON leads to
        // exactly the host-built path.
        assertEquals(
            p.gateway.execute(message, p.access, RichOutputFixtures.now),
            p.gateway.executeModelJson(json, p.access, RichOutputFixtures.now),
            "Valid model JSON behaves exactly like the host-built message",
        )

        // Each body must be refused: extra top-level rows or snapshot fields, a view kind outside
        // the enum, a 5000-character text, prose that is not JSON, an empty object and an array.
        val tampered = listOf(
            "an injected data field" to json.replaceFirst("{", "{\"rows\":[],"),
            "an injected snapshot" to json.replaceFirst(
                "{",
                "{\"snapshot\":{\"id\":\"x\"},",
            ),
            "an unknown view kind" to json.replace("\"TABLE\"", "\"SCRIPT\""),
            "an oversized text" to json.replaceFirst(
                "\"text\":\"\"",
                "\"text\":\"${"x".repeat(5000)}\"",
            ),
            "prose instead of json" to "I think the table should say the runway is five months",
            "an empty object" to "{}",
            "a list" to "[]",
        )
        // Whatever the cause, rejection is INVALID with no rows and exactly one finding,
        // MODEL_MESSAGE_REJECTED.
        for ((label, body) in tampered) {
            val output = p.gateway.executeModelJson(body, p.access, RichOutputFixtures.now)
            assertEquals(RichDataResultStatus.INVALID, output.result.status, label)
            assertTrue(output.result.rows.isEmpty(), label)
            assertEquals(
                "MODEL_MESSAGE_REJECTED",
                output.receipt.findings.single().code,
                label,
            )
        }
    }

    // -- policy: what cannot honestly be composed -------------------------------

    private fun codes(vararg views: RichDataViewDto): List<String> =
        ExecutiveRichOutputPolicy
            .check(RichOutputFixtures.message(reference, views.toList()), columns)
            .map { it.code }

    @Test
    fun every_view_kind_refuses_columns_it_cannot_honestly_show() {
        // Each triple pairs a view kind and column ids with the one code the policy must return.
        // KPI needs exactly one number column. BAR refuses value with count, value with stage, and
        // all nine c columns. PIE refuses rate, pct and burn. The last three cases check
        // duplicate, unknown and empty column lists on a TABLE view.
        val refused = listOf(
            Triple(RichDataViewKind.KPI, listOf("value", "target"), "KPI_NEEDS_ONE_NUMBER_COLUMN"),
            Triple(RichDataViewKind.KPI, listOf("stage"), "KPI_NEEDS_ONE_NUMBER_COLUMN"),
            Triple(
                RichDataViewKind.BAR,
                listOf("value", "count"),
                "BAR_NEEDS_COMPARABLE_NUMBER_COLUMNS",
            ),
            Triple(
                RichDataViewKind.BAR,
                listOf("value", "stage"),
                "BAR_NEEDS_COMPARABLE_NUMBER_COLUMNS",
            ),
            Triple(
                RichDataViewKind.BAR,
                (1..9).map { "c$it" },
                "BAR_NEEDS_COMPARABLE_NUMBER_COLUMNS",
            ),
            Triple(
                RichDataViewKind.LINE,
                listOf("value", "rate"),
                "LINE_NEEDS_COMPARABLE_NUMBER_COLUMNS",
            ),
            Triple(RichDataViewKind.PIE, listOf("rate"), "PIE_NEEDS_ONE_ADDITIVE_NUMBER_COLUMN"),
            Triple(RichDataViewKind.PIE, listOf("pct"), "PIE_NEEDS_ONE_ADDITIVE_NUMBER_COLUMN"),
            Triple(RichDataViewKind.PIE, listOf("burn"), "PIE_NEEDS_ONE_ADDITIVE_NUMBER_COLUMN"),
            Triple(
                RichDataViewKind.PIE,
                listOf("value", "target"),
                "PIE_NEEDS_ONE_ADDITIVE_NUMBER_COLUMN",
            ),
            Triple(RichDataViewKind.PIE, listOf("stage"), "PIE_NEEDS_ONE_ADDITIVE_NUMBER_COLUMN"),
            Triple(
                RichDataViewKind.SCATTER,
                listOf("value"),
                "SCATTER_NEEDS_TWO_NUMBER_COLUMNS",
            ),
            Triple(
                RichDataViewKind.SCATTER,
                listOf("value", "stage"),
                "SCATTER_NEEDS_TWO_NUMBER_COLUMNS",
            ),
            Triple(
                RichDataViewKind.COMPARISON,
                listOf("value", "count"),
                "COMPARISON_UNIT_MISMATCH",
            ),
            Triple(RichDataViewKind.COMPARISON, listOf("value"), "COMPARISON_UNIT_MISMATCH"),
            Triple(
                RichDataViewKind.TIMELINE,
                listOf("stage", "value"),
                "TIMELINE_NEEDS_INSTANT_COLUMN",
            ),
            Triple(
                RichDataViewKind.MILESTONES,
                listOf("stage"),
                "MILESTONES_NEEDS_INSTANT_COLUMN",
            ),
            Triple(
                RichDataViewKind.PROGRESS,
                listOf("value"),
                "PROGRESS_NEEDS_CURRENT_AND_TARGET",
            ),
            Triple(
                RichDataViewKind.PROGRESS,
                listOf("value", "count"),
                "PROGRESS_NEEDS_CURRENT_AND_TARGET",
            ),
            Triple(
                RichDataViewKind.PROGRESS,
                listOf("value", "target", "count"),
                "PROGRESS_NEEDS_CURRENT_AND_TARGET",
            ),
            Triple(
                RichDataViewKind.STATUS,
                listOf("value"),
                "STATUS_NEEDS_TEXT_COLUMN",
            ),
            Triple(
                RichDataViewKind.TABLE,
                listOf("value", "value"),
                "VIEW_DUPLICATE_COLUMN",
            ),
            Triple(
                RichDataViewKind.TABLE,
                listOf("ghost"),
                "VIEW_UNKNOWN_COLUMN",
            ),
            Triple(
                RichDataViewKind.TABLE,
                emptyList(),
                "VIEW_WITHOUT_COLUMNS",
            ),
        )
        for ((kind, columnIds, code) in refused) {
            // codes() returns every finding, so matching a one-element list also proves that no
            // other rule fired for that view.
            assertEquals(listOf(code), codes(RichDataViewDto(kind, columnIds)), "$kind $columnIds")
        }
    }

    @Test
    fun every_view_kind_accepts_the_columns_it_can_honestly_show() {
        // Each pair must produce no findings. Read against the refused list, this brackets the
        // rules: eight c columns pass where nine fail, PIE takes value or count but not rate, pct
        // or burn, and PROGRESS takes value with target but not with count added.
        val accepted = listOf(
            RichDataViewKind.KPI to listOf("value"),
            RichDataViewKind.KPI to listOf("count"),
            RichDataViewKind.BAR to listOf("value", "target"),
            RichDataViewKind.BAR to (1..8).map { "c$it" },
            RichDataViewKind.LINE to listOf("value", "target"),
            RichDataViewKind.PIE to listOf("value"),
            RichDataViewKind.PIE to listOf("count"),
            RichDataViewKind.SCATTER to listOf("value", "count"),
            RichDataViewKind.COMPARISON to listOf("value", "target"),
            RichDataViewKind.TIMELINE to listOf("stage", "updated"),
            RichDataViewKind.MILESTONES to listOf("updated"),
            RichDataViewKind.PROGRESS to listOf("value", "target"),
            RichDataViewKind.STATUS to listOf("stage"),
            RichDataViewKind.TABLE to listOf("stage", "value", "rate", "updated"),
        )
        for ((kind, columnIds) in accepted) {
            assertEquals(
                emptyList<String>(),
                codes(RichDataViewDto(kind, columnIds)),
                "$kind $columnIds",
            )
        }
    }

    @Test
    fun too_many_views_and_views_without_a_dataset_are_refused_by_the_policy() {
        // Seven otherwise valid table views exceed the view limit and produce only TOO_MANY_VIEWS,
        // with no per-view finding.
        val many = List(7) {
            RichOutputFixtures.view(RichDataViewKind.TABLE, "stage")
        }
        assertEquals(
            listOf("TOO_MANY_VIEWS"),
            codes(*many.toTypedArray()),
        )

        // A message with views but a null dataset reference fails with VIEW_WITHOUT_DATASET alone.
        val noDataset = ExecutiveRichOutputPolicy.check(
            RichOutputFixtures.message(
                null,
                listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage")),
            ),
            columns,
        )
        assertEquals(listOf("VIEW_WITHOUT_DATASET"), noDataset.map { it.code })
    }

    @Test
    fun a_view_the_data_cannot_back_is_withheld_with_the_reason_and_no_rows() {
        val published = published()

        // PIE over rate is a well-formed message but fails the policy against the published
        // columns. The gateway answers INVALID with DISPLAY_POLICY_FAILED and puts the policy code
        // in both accessibleText and the receipt's findings.
        val shown = published.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.PIE, "rate")),
        )

        assertEquals(RichDataResultStatus.INVALID, shown.result.status)
        assertEquals("DISPLAY_POLICY_FAILED", shown.result.code)
        assertTrue(shown.result.rows.isEmpty())
        assertTrue(shown.result.accessibleText.contains("PIE_NEEDS_ONE_ADDITIVE_NUMBER_COLUMN"))
        assertEquals(
            listOf("PIE_NEEDS_ONE_ADDITIVE_NUMBER_COLUMN"),
            shown.receipt.findings.map { it.code },
        )
        assertNotNull(
            shown.receipt.sourceOutputSha256,
            "A withheld view still names the validated output it came from",
        )
    }

    @Test
    fun views_without_a_dataset_fail_closed_before_the_engine_is_called() {
        // calls counts engine invocations through the engineCall seam, which otherwise forwards to
        // the same engine unchanged.
        var calls = 0
        val engine = RichDataEngine()
        val gateway = ExecutiveRichOutputGateway(
            engine,
            engineCall = { message, access, at ->
                calls++
                engine.execute(message, access, at)
            },
        )
        val p = RichOutputFixtures.publish(RichOutputFixtures.pipeline(), gateway)

        val shown = gateway.execute(
            RichOutputFixtures.message(
                null,
                listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage")),
            ),
            p.access,
            RichOutputFixtures.now,
        )

        // Zero calls shows that the policy ran and failed before any engine query, so a message
        // without a dataset never reaches data.
        assertEquals(0, calls)
        assertEquals("DISPLAY_POLICY_FAILED", shown.result.code)
        assertEquals(listOf("VIEW_WITHOUT_DATASET"), shown.receipt.findings.map { it.code })
    }

    // -- the independent post-query audit ---------------------------------------

    private fun RichDataResultDto.mapCell(
        rowId: String,
        columnId: String,
        change: (RichDataCellDto) -> RichDataCellDto,
    ): RichDataResultDto = copy(
        rows = rows.map { row ->
            if (row.id == rowId) {
                // Replaces one cell of the matching row with the changed copy and keeps all other
                // rows and cells. getValue throws if the column has no cell, so every tampering
                // must name an existing column.
                row.copy(cells = row.cells + (columnId to change(row.cells.getValue(columnId))))
            } else {
                row
            }
        },
    )

    /** Runs one query through a gateway whose engine output is post-processed. */
    private fun auditedShow(change: (RichDataResultDto) -> RichDataResultDto): ExecutiveRichOutput {
        // engineCall passes the engine's real result through change before the gateway audits it.
        // Publishing through this same gateway keeps the access and reference valid. The query
        // filters to r1 to r3 and sums value, so derivedModes is populated for the tampering to
        // alter.
        val engine = RichDataEngine()
        val gateway = ExecutiveRichOutputGateway(
            engine,
            engineCall = { message, access, at -> change(engine.execute(message, access, at)) },
        )
        return RichOutputFixtures.publish(RichOutputFixtures.pipeline(), gateway).show(
            tableView,
            RichDataQueryDto(
                filters = listOf(atLeastThree),
                summarize = listOf("value"),
            ),
        )
    }

    @Test
    fun the_independent_audit_passes_an_untouched_result() {
        // The identity change is the control. It proves the filtered, summed query passes the
        // audit untouched, so findings in the next test come from the tampering alone.
        val control = auditedShow { it }

        assertEquals(RichDataResultStatus.AVAILABLE, control.result.status)
        assertTrue(control.receipt.findings.isEmpty())
        assertEquals(3, control.result.rows.size)
    }

    @Test
    fun the_independent_audit_withholds_a_result_whose_cells_lose_their_source_unit_date_or_mode() {
        // Every tampering must give INVALID with DISPLAY_AUDIT_FAILED, drop all rows, and name its
        // own code in both the findings and accessibleText. Other codes may appear too, since only
        // any is checked.
        for ((code, change) in tampering) {
            val shown = auditedShow(change)
            assertEquals(RichDataResultStatus.INVALID, shown.result.status, code)
            assertEquals("DISPLAY_AUDIT_FAILED", shown.result.code, code)
            assertTrue(shown.result.rows.isEmpty(), code)
            assertTrue(
                shown.receipt.findings.any { it.code == code },
                "$code not in ${shown.receipt.findings.map { it.code }}",
            )
            assertTrue(
                shown.result.accessibleText.contains(code),
                code,
            )
        }
    }

    @Test
    fun a_calculation_cell_must_keep_an_inspectable_calculation() {
        val engine = RichDataEngine()
        // The calculations list is emptied after the engine runs, so a calculated cell shown in
        // the KPI view has no calculation left to inspect.
        val gateway = ExecutiveRichOutputGateway(
            engine,
            engineCall = { message, access, at ->
                engine.execute(message, access, at).copy(calculations = emptyList())
            },
        )
        val published = RichOutputFixtures.publish(RichOutputFixtures.finance(), gateway)

        val shown = published.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.KPI, "runway")),
        )

        assertEquals("DISPLAY_AUDIT_FAILED", shown.result.code)
        assertTrue(shown.receipt.findings.any { it.code == "CALCULATION_NOT_INSPECTABLE" })
    }

    private fun amounts(
        goalClass: RecommendationClaimClassification = RecommendationClaimClassification.USER_SUPPLIED_FACT,
    ): RichOutputFixtures.Published {
        // Three rows: amount 10, -5 and 7, and goal 0, 0 and 20. Row b is the only negative
        // amount, and c is the only positive goal. goalClass sets how the goal column is
        // classified.
        val source = RichOutputFixtures.table(
            listOf(
                RichOutputFixtures.Col("name", "Name", "name"),
                RichOutputFixtures.Col("amount", "Amount", "amount", "money", "NZD"),
                RichOutputFixtures.Col("goal", "Goal", "goal", "money", "NZD", goalClass),
            ),
            listOf(
                "a" to listOf("Alpha", "10", "0"),
                "b" to listOf("Beta", "-5", "0"),
                "c" to listOf("Gamma", "7", "20"),
            ),
        )
        return published(
            RichOutputFixtures.builder.build(
                RichOutputFixtures.basisReceipt(),
                RichOutputFixtures.scope(),
                source.layout,
                source.evidence,
            ),
        )
    }

    @Test
    fun a_pie_over_a_negative_value_is_withheld() {
        val p = amounts()

        // Row b's -5 makes the pie fail the audit rather than the policy, since the policy only
        // judges columns. Selecting a and c (10 and 7) removes the negative value and the view is
        // shown.
        val shown = p.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.PIE, "amount")),
        )
        assertEquals("DISPLAY_AUDIT_FAILED", shown.result.code)
        assertEquals(listOf("PIE_NEGATIVE_VALUE"), shown.receipt.findings.map { it.code })

        // Without the negative row the same view is shown.
        val positive = p.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.PIE, "amount")),
            RichDataQueryDto(rowIds = listOf("a", "c")),
        )
        assertEquals(RichDataResultStatus.AVAILABLE, positive.result.status)
    }

    @Test
    fun a_progress_view_with_a_zero_target_is_withheld() {
        val p = amounts()

        // Row a has goal 0, so the progress view is withheld even though c is fine. With only c (7
        // toward 20) it is shown.
        val shown = p.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.PROGRESS, "amount", "goal")),
            RichDataQueryDto(rowIds = listOf("a", "c")),
        )
        assertEquals("DISPLAY_AUDIT_FAILED", shown.result.code)
        assertEquals(
            listOf("PROGRESS_TARGET_NOT_POSITIVE"),
            shown.receipt.findings.map { it.code },
        )

        val positive = p.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.PROGRESS, "amount", "goal")),
            RichDataQueryDto(rowIds = listOf("c")),
        )
        assertEquals(RichDataResultStatus.AVAILABLE, positive.result.status)
    }

    @Test
    fun a_target_is_labelled_as_a_target_and_never_as_a_fact() {
        // The goal column is classified RECOMMENDATION, and its cells come out in TARGET mode.
        val p = amounts(RecommendationClaimClassification.RECOMMENDATION)

        val shown = p.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.BAR, "goal")),
            RichDataQueryDto(rowIds = listOf("c")),
        )
        assertEquals(RichDataMode.TARGET, shown.result.cell("c", "goal").mode)
        // A target counts as a simulated cell, not a factual one.
        assertTrue(shown.receipt.simulated)
        assertFalse(shown.receipt.factual)
    }

    // -- the receipt -------------------------------------------------------------

    @Test
    fun the_receipt_separates_factual_from_simulated_cells_and_counts_what_is_unavailable() {
        val p = published()

        // All actual, one row hidden by the filter.
        val factual = p.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "count")),
            RichDataQueryDto(filters = listOf(atLeastThree)),
        )
        // Three filtered rows across stage and count, both actual, give 6 actual cells, and
        // nothing is unavailable.
        assertEquals(mapOf(RichDataMode.ACTUAL to 6), factual.receipt.cellsByMode)
        assertTrue(factual.receipt.factual)
        assertFalse(factual.receipt.simulated)
        assertTrue(factual.receipt.mixedModeViews.isEmpty())
        assertEquals(0, factual.receipt.unavailableCells)

        val mixed = p.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value", "rate")),
        )
        // Four rows across three columns give 12 cells. Stage gives 4 actual cells. Value and the
        // three known rates give 7 forecast cells. r4's unknown rate is counted as unavailable and
        // is not in cellsByMode.
        assertEquals(
            mapOf(RichDataMode.ACTUAL to 4, RichDataMode.FORECAST to 7),
            mixed.receipt.cellsByMode,
        )
        // mixedModeViews holds indexes into the view list; view 0 mixes actual and forecast
        // columns.
        assertEquals(listOf(0), mixed.receipt.mixedModeViews)
        assertEquals(1, mixed.receipt.unavailableCells)
        assertTrue(mixed.receipt.factual && mixed.receipt.simulated)

        // Forecast alone is simulated and not factual.
        val forecastOnly = p.show(listOf(RichOutputFixtures.view(RichDataViewKind.BAR, "value")))
        assertTrue(forecastOnly.receipt.simulated)
        assertFalse(forecastOnly.receipt.factual)
    }

    @Test
    fun the_receipt_carries_the_validation_provenance_and_survives_a_json_round_trip() {
        val snapshot = RichOutputFixtures.pipeline()
        val p = published(snapshot)
        val shown = p.show(
            listOf(RichOutputFixtures.view(RichDataViewKind.TABLE, "stage", "value", "rate")),
        )
        val validation = assertNotNull(snapshot.validation)

        // The receipt copies outcome, output hash and limitations from the snapshot's validation,
        // and takes dataset and asOf from the published reference and snapshot.
        assertEquals(validation.outcome, shown.receipt.validationOutcome)
        assertEquals(validation.sourceOutputSha256, shown.receipt.sourceOutputSha256)
        assertEquals(validation.limitations, shown.receipt.limitations)
        assertEquals(p.reference, shown.receipt.dataset)
        assertEquals(RichOutputFixtures.asOf, shown.receipt.asOf)

        // encodeDefaults writes default-valued fields into the JSON, so the round trip compares
        // every field, not only those set away from their defaults.
        val json = Json { encodeDefaults = true }
        val encoded = json.encodeToString(ExecutiveRichOutputReceipt.serializer(), shown.receipt)
        assertEquals(
            shown.receipt,
            json.decodeFromString(ExecutiveRichOutputReceipt.serializer(), encoded),
        )
    }

    // -- publication -------------------------------------------------------------

    @Test
    fun a_snapshot_the_engine_rejects_is_never_published_and_published_versions_are_immutable() {
        val gateway = ExecutiveRichOutputGateway()
        val snapshot = RichOutputFixtures.pipeline()

        // Empty evidence makes the snapshot unpublishable. publish throws RichOutputBuildException
        // with SNAPSHOT_REJECTED instead of returning a reference.
        val rejected = assertFailsWith<RichOutputBuildException> {
            gateway.publish(snapshot.copy(evidence = emptyList()))
        }
        assertEquals("SNAPSHOT_REJECTED", rejected.code)

        // Publishing the same content a second time returns an equal reference rather than
        // failing.
        val reference = gateway.publish(snapshot)
        assertEquals(
            reference,
            gateway.publish(snapshot),
            "Publishing identical content again is idempotent",
        )

        // Different content under an already published version is refused.
        val changed = assertFailsWith<RichOutputBuildException> {
            // Moving asOf by one minute changes the content under the same version. The refusal
            // keeps the SNAPSHOT_REJECTED code and names IMMUTABLE_VERSION_CONFLICT in its
            // message.
            gateway.publish(snapshot.copy(asOf = RichOutputFixtures.asOf + 1.minutes))
        }
        assertEquals("SNAPSHOT_REJECTED", changed.code)
        assertTrue(changed.message.orEmpty().contains("IMMUTABLE_VERSION_CONFLICT"))
    }
}
