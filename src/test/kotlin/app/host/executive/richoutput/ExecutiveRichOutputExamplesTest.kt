/*
 * Runs seven executive roles' worked rich-data examples, plus one scenario example, through the
 * real builder and gateway, then checks the outputs against the display rules. Each Example turns
 * into a table layout with evidence and is built into an artefact. It is published once, and every
 * one of its interactions then executes a message against that same published reference at the
 * fixed time `now`. The results are held as Shown values in a lazily filled list shared by all
 * tests. The tests look them up by executive id and interaction name.
 */
package app.host.executive.richoutput

import app.host.executive.richoutput.RichOutputFixtures.Col
import app.host.executive.richoutput.RichOutputFixtures.basisReceipt
import app.host.executive.richoutput.RichOutputFixtures.builder
import app.host.executive.richoutput.RichOutputFixtures.computed
import app.host.executive.richoutput.RichOutputFixtures.evidence
import app.host.executive.richoutput.RichOutputFixtures.input
import app.host.executive.richoutput.RichOutputFixtures.now
import app.host.executive.richoutput.RichOutputFixtures.publish
import app.host.executive.richoutput.RichOutputFixtures.scenarioRequest
import app.host.executive.richoutput.RichOutputFixtures.scope
import app.host.executive.richoutput.RichOutputFixtures.table
import app.host.executive.richoutput.RichOutputFixtures.validated
import app.host.executive.richoutput.RichOutputFixtures.view
import app.shared.contracts.http.RecommendationCalculationDto
import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RichDataCellDto
import app.shared.contracts.http.RichDataCellState
import app.shared.contracts.http.RichDataColumnDto
import app.shared.contracts.http.RichDataColumnType
import app.shared.contracts.http.RichDataFilterDto
import app.shared.contracts.http.RichDataFilterOperator
import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataQueryDto
import app.shared.contracts.http.RichDataResultDto
import app.shared.contracts.http.RichDataResultStatus
import app.shared.contracts.http.RichDataSortDirection
import app.shared.contracts.http.RichDataSortDto
import app.shared.contracts.http.RichDataViewDto
import app.shared.contracts.http.RichDataViewKind
import app.shared.contracts.richdata.RichDataCodec

import java.io.File

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * Worked examples of the rich views across the executive roles.
 *
 * Each example is built with the real builder, served through the governed
 * gateway, and checked for (a) whether the result is showable, (b) that every
 * number carries its lineage, unit and currency, (c) that estimates, recorded
 * figures and unknowns are never presented as the same thing, and (d) that the
 * model JSON path gives the same output as the message itself.
 */
class ExecutiveRichOutputExamplesTest {

    /**
     * Shorthands for the column classifications and type used in the example tables. Columns
     * marked `estimate` are expected to come out as FORECAST mode and `supplied` ones as ACTUAL.
     */
    private val supplied = RecommendationClaimClassification.USER_SUPPLIED_FACT
    private val estimate = RecommendationClaimClassification.ESTIMATE
    private val instant = RichDataColumnType.INSTANT

    /** Builds, publishes and runs every interaction of one executive's example. */
    private fun play(example: Example): List<Shown> {
        // The fixture turns the positional row values into a layout plus the evidence behind each
        // cell. A null value in a row list becomes a cell with no evidence, which later shows as
        // UNKNOWN.
        val built = table(example.columns, example.rows)
        // The basis receipt and scope are both keyed on the executive id, so each example's
        // artefact is built and scoped separately from the others.
        val artefact = builder.build(
            basisReceipt(example.executiveId),
            scope("${example.executiveId}-example"),
            built.layout,
            built.evidence,
        )
        // One publish per example. Every interaction below reuses this reference and access, which
        // is why the juno test can assert that its two interactions share a reference.
        val published = publish(artefact)
        // Each interaction becomes a message with a unique id made from executive and interaction
        // name. The message carries that interaction's views and optional query, so sorting,
        // filtering and summing happen inside the gateway, not here.
        return example.interactions.map { interaction ->
            val message = RichDataMessageDto(
                id = "${example.executiveId}-${interaction.name}",
                conversationId = "conversation-1",
                text = example.text,
                reference = published.reference,
                views = interaction.views,
                query = interaction.query,
            )
            // The gateway output is stored whole, both result and receipt, so later tests and the
            // model JSON round trip can compare against exactly what was produced.
            Shown(
                executive = example.executiveId,
                name = interaction.name,
                title = example.title,
                published = published,
                message = message,
                output = published.gateway.execute(message, published.access, now),
            )
        }
    }

    /** Rhys's what-if: a higher win rate applied to the recorded bookings calculation. */
    private fun rhysWhatIf(): Shown {
        // Two user-supplied inputs. The recorded bookings figure is their product: 12000 × 0.25 =
        // 3000 NZD.
        val sources = listOf(
            evidence("pipeline", "12000", "money", "NZD", supplied),
            evidence("win_rate", "0.25", "ratio", null, supplied),
        )
        // The stated result "3000" must agree with the PRODUCT of the inputs for the baseline to
        // validate. The result unit and currency match the pipeline input's money and NZD.
        val calculation = RecommendationCalculationDto(
            id = "bookings", inputs = sources.map { input(it) },
            formula = "pipeline*win_rate", statedResult = "3000", resultUnit = "money", resultCurrency = "NZD",
            kind = RecommendationCalculationKind.PRODUCT,
        )
        // Validates the two sources and the calculation for "rhys". The resulting receipt is the
        // baseline that both the artefact and the scenario are derived from.
        val baseline = validated(sources, listOf(calculation), "rhys")
        // Overrides only win_rate. Under the scenario, bookings becomes 12000 × 0.3 = 3600, which
        // is 600 more than the recorded 3000.
        val assumption = ScenarioAssumption(
            inputName = "win_rate", value = "0.3",
            rationale = "A new qualification step is expected to lift conversion",
        )
        // "wr-30" is the scenario id. It reappears as the suffix of the scenario column ids
        // ("bookings.wi.wr-30", "bookings.delta.wr-30", "as.win_rate.wr-30") and of the dataset
        // version (".s.wr-30").
        val plan = scenarioRequest(baseline, calculation, "wr-30", "Win rate improves to 30 percent", listOf(assumption))
        val outcome = computed(plan)

        // A single "company" row. Two cells point at evidence and the bookings cell points at the
        // calculation, so that cell's lineage carries a calculation id instead of an evidence id.
        val layout = ExecutiveRichDataLayout(
            columns = listOf(
                RichOutputColumnSpec("pipeline", "Pipeline"),
                RichOutputColumnSpec("win_rate", "Win rate"),
                RichOutputColumnSpec("bookings", "Expected bookings"),
            ),
            rows = listOf(
                RichOutputRowSpec("company", mapOf(
                    "pipeline" to RichOutputCellSource.Evidence("pipeline"),
                    "win_rate" to RichOutputCellSource.Evidence("win_rate"),
                    "bookings" to RichOutputCellSource.Calculation("bookings"),
                )),
            ),
        )
        // This build passes no separate evidence list, unlike `play`, because the cells here name
        // evidence and a calculation already inside the validated baseline.
        val baselineArtefact = builder.build(baseline, scope("rhys-bookings"), layout)
        // One gateway instance is shared so that the scenario can be published against the
        // baseline that was published into the same gateway.
        val gateway = ExecutiveRichOutputGateway()
        val baseDelivery = publish(baselineArtefact, gateway)
        // Publishing the scenario needs the baseline artefact, the baseline's access and the
        // computed outcome. It yields its own snapshot, reference and access.
        val scenarioDelivery = gateway.publishScenario(baselineArtefact, baseDelivery.access, outcome)

        // The message reads the scenario's reference, not the baseline's, so the comparison view
        // can reach both the recorded column and the scenario column.
        val reference = scenarioDelivery.reference
        val message = RichDataMessageDto(
            id = "rhys-what-if",
            conversationId = "conversation-1",
            text = "If the win rate improved from 25 to 30 percent, expected bookings would rise. " +
                "This is a what-if, not a forecast of actual bookings.",
            reference = reference,
            views = listOf(view(RichDataViewKind.COMPARISON, "bookings", "bookings.wi.wr-30")),
        )
        // The scenario delivery is repackaged as a Published value. The round-trip test then calls
        // executeModelJson on the gateway that holds the scenario, using the scenario's access.
        return Shown(
            executive = "rhys",
            name = "what-if",
            title = "Expected bookings if the win rate improves",
            published = RichOutputFixtures.Published(
                gateway, scenarioDelivery.snapshot, scenarioDelivery.reference, scenarioDelivery.access,
            ),
            message = message,
            output = gateway.execute(message, scenarioDelivery.access, now),
        )
    }

    /** One executive's example, not yet built. */
    private class Example(
        val executiveId: String,
        val title: String,
        val text: String,
        val columns: List<Col>,
        val rows: List<Pair<String, List<String?>>>,
        val interactions: List<Interaction>,
    )

    /** One interaction: the views requested and any query sent along. */
    private class Interaction(
        val name: String,
        val views: List<RichDataViewDto>,
        val query: RichDataQueryDto = RichDataQueryDto(),
    )

    /**
     * Seven examples, one per delivering role. Each row is an id paired with values in the same
     * order as its columns. Columns given only three arguments fall back to the fixture's defaults
     * for unit, currency, classification and type.
     */
    private val examples = listOf(
        Example(
            executiveId = "colter",
            title = "Decision matrix: which option goes to the Founder for approval",
            text = "Three options scored on fit, effort and risk. The scores are Executive estimates, " +
                "not facts. The next gate column is a recorded authority step.",
            columns = listOf(
                Col("option", "Option", "option_name"),
                Col("fit", "Fit with strategy (1 to 5)", "option_fit", "points", null, estimate),
                Col("effort", "Effort (1 to 5)", "option_effort", "points", null, estimate),
                Col("risk", "Risk (1 to 5)", "option_risk", "points", null, estimate),
                Col("gate", "Next gate", "option_gate", null, null, supplied),
            ),
            rows = listOf(
                "opt-a" to listOf("Hold hiring for one quarter", "3", "1", "2", "Founder approval"),
                "opt-b" to listOf("Run a paid pilot with one customer", "5", "3", "4", "Founder approval"),
                "opt-c" to listOf("Explore a bridge facility", "2", "4", "5", "CALDER review, then Founder approval"),
            ),
            interactions = listOf(
                Interaction(
                    name = "matrix",
                    views = listOf(
                        view(RichDataViewKind.TABLE, "option", "fit", "effort", "risk", "gate"),
                        view(RichDataViewKind.COMPARISON, "fit", "effort", "risk"),
                        view(RichDataViewKind.STATUS, "option", "gate"),
                    ),
                ),
                Interaction(
                    name = "best-fit-first",
                    views = listOf(view(RichDataViewKind.TABLE, "option", "fit", "effort", "risk")),
                    query = RichDataQueryDto(sort = listOf(RichDataSortDto("fit", RichDataSortDirection.DESC))),
                ),
            ),
        ),
        Example(
            executiveId = "axiom",
            title = "Technical risk register with mitigation due dates",
            text = "Four technical risks with owners and due dates. One due date is not known yet, so it is " +
                "shown as unknown and not guessed.",
            columns = listOf(
                Col("risk", "Risk", "risk_name"),
                Col("severity", "Severity", "risk_severity", null, null, supplied),
                Col("owner", "Owner", "risk_owner", null, null, supplied),
                Col("due", "Mitigation due", "mitigation_due", null, null, supplied, instant),
                Col("delay", "Estimated delay if it occurs", "delay_if_it_occurs", "days", null, estimate),
            ),
            rows = listOf(
                "k1" to listOf("Single database node", "High", "AXIOM", "2026-10-20T00:00:00Z", "5"),
                "k2" to listOf("No restore test for backups", "High", "AXIOM", "2026-10-27T00:00:00Z", "3"),
                "k3" to listOf("Unpinned build dependencies", "Medium", "AXIOM", null, "2"),
                "k4" to listOf("Manual release checklist", "Low", "AXIOM", "2026-11-10T00:00:00Z", "1"),
            ),
            interactions = listOf(
                Interaction(
                    name = "register",
                    views = listOf(
                        view(RichDataViewKind.TABLE, "risk", "severity", "owner", "due"),
                        view(RichDataViewKind.TIMELINE, "risk", "due"),
                        view(RichDataViewKind.STATUS, "risk", "severity"),
                    ),
                ),
                Interaction(
                    name = "high-severity-only",
                    views = listOf(view(RichDataViewKind.TABLE, "risk", "severity", "due")),
                    query = RichDataQueryDto(
                        filters = listOf(RichDataFilterDto("severity", RichDataFilterOperator.EQ, "High")),
                    ),
                ),
            ),
        ),
        Example(
            executiveId = "orion",
            title = "Market signal tracker",
            text = "Four market signals with when each was first seen and how often it was mentioned. One mention " +
                "count is unknown and is not shown as zero.",
            columns = listOf(
                Col("signal", "Signal", "signal_name"),
                Col("seen", "First seen", "signal_first_seen", null, null, supplied, instant),
                Col("mentions", "Mentions in sources", "signal_mentions", "count", null, supplied),
                Col("basis", "Basis", "signal_basis", null, null, supplied),
            ),
            rows = listOf(
                "s1" to listOf("A competitor changed its trial length", "2026-09-02T00:00:00Z", "6", "Two independent sources"),
                "s2" to listOf("Buyers ask about data residency", "2026-09-15T00:00:00Z", "11", "Three independent sources"),
                "s3" to listOf("A new regulation draft was published", "2026-09-28T00:00:00Z", null, "One source, not yet confirmed"),
                "s4" to listOf("A partner announced an integration", "2026-10-03T00:00:00Z", "4", "Vendor announcement"),
            ),
            interactions = listOf(
                Interaction(
                    name = "signals",
                    views = listOf(
                        view(RichDataViewKind.TABLE, "signal", "seen", "mentions", "basis"),
                        view(RichDataViewKind.BAR, "mentions"),
                        view(RichDataViewKind.TIMELINE, "signal", "seen"),
                    ),
                ),
                Interaction(
                    name = "needs-a-count",
                    views = listOf(view(RichDataViewKind.TABLE, "signal", "mentions", "basis")),
                    query = RichDataQueryDto(
                        filters = listOf(RichDataFilterDto("mentions", RichDataFilterOperator.IS_UNKNOWN)),
                    ),
                ),
            ),
        ),
        Example(
            executiveId = "rhys",
            title = "Revenue pipeline by stage",
            text = "Open pipeline value by stage. The values are estimates, so they are shown as a forecast " +
                "and never as booked revenue.",
            columns = listOf(
                Col("stage", "Stage", "pipeline_stage"),
                Col("value", "Estimated value", "pipeline_value", "money", "NZD", estimate),
                Col("deals", "Open deals", "pipeline_deals", "count", null, supplied),
            ),
            rows = listOf(
                "p1" to listOf("Qualified", "4200.00", "9"),
                "p2" to listOf("Proposal", "9600.50", "5"),
                "p3" to listOf("Negotiation", "7300.25", "3"),
                "p4" to listOf("Verbal yes", "5100", "2"),
            ),
            interactions = listOf(
                Interaction(
                    name = "pipeline",
                    views = listOf(
                        view(RichDataViewKind.BAR, "value"),
                        view(RichDataViewKind.PIE, "value"),
                        view(RichDataViewKind.TABLE, "stage", "value", "deals"),
                    ),
                    query = RichDataQueryDto(summarize = listOf("value")),
                ),
                Interaction(
                    name = "late-stage",
                    views = listOf(view(RichDataViewKind.TABLE, "stage", "value", "deals")),
                    query = RichDataQueryDto(
                        filters = listOf(RichDataFilterDto("deals", RichDataFilterOperator.LTE, "3")),
                        sort = listOf(RichDataSortDto("value", RichDataSortDirection.DESC)),
                        summarize = listOf("value"),
                    ),
                ),
            ),
        ),
        Example(
            executiveId = "aria",
            title = "Growth experiments: spend, leads and start dates",
            text = "Four growth experiments. One lead count has not been reported yet, so it is shown as " +
                "unknown. Zero spend is a real zero.",
            columns = listOf(
                Col("experiment", "Experiment", "experiment_name"),
                Col("spend", "Spend", "experiment_spend", "money", "AUD", supplied),
                Col("leads", "Leads", "experiment_leads", "count", null, supplied),
                Col("start", "Started", "experiment_start", null, null, supplied, instant),
            ),
            rows = listOf(
                "x1" to listOf("Founder webinar", "1200", "34", "2026-09-05T00:00:00Z"),
                "x2" to listOf("Partner newsletter", "450.50", "21", "2026-09-19T00:00:00Z"),
                "x3" to listOf("Search ads trial", "2300", null, "2026-10-01T00:00:00Z"),
                "x4" to listOf("Referral offer", "0", "9", "2026-10-06T00:00:00Z"),
            ),
            interactions = listOf(
                Interaction(
                    name = "experiments",
                    views = listOf(
                        view(RichDataViewKind.SCATTER, "spend", "leads"),
                        view(RichDataViewKind.TIMELINE, "experiment", "start"),
                        view(RichDataViewKind.MILESTONES, "experiment", "start"),
                        view(RichDataViewKind.TABLE, "experiment", "spend", "leads"),
                    ),
                    query = RichDataQueryDto(sort = listOf(RichDataSortDto("leads", RichDataSortDirection.DESC))),
                ),
            ),
        ),
        Example(
            executiveId = "juno",
            title = "Weekly community support metrics",
            text = "Support volume and first reply time by week. The reply time is the median of recorded replies.",
            columns = listOf(
                Col("week", "Week", "metric_week"),
                Col("opened", "Threads opened", "threads_opened", "count", null, supplied),
                Col("resolved", "Threads resolved", "threads_resolved", "count", null, supplied),
                Col("median", "Median first reply", "median_first_reply", "hours", null, supplied),
            ),
            rows = listOf(
                "w1" to listOf("Week of 14 September", "42", "38", "6.5"),
                "w2" to listOf("Week of 21 September", "51", "44", "7.25"),
                "w3" to listOf("Week of 28 September", "47", "49", "5.5"),
                "w4" to listOf("Week of 5 October", "39", "41", "4.75"),
            ),
            interactions = listOf(
                Interaction(
                    name = "trend",
                    views = listOf(
                        view(RichDataViewKind.LINE, "opened", "resolved"),
                        view(RichDataViewKind.TABLE, "week", "opened", "resolved", "median"),
                    ),
                ),
                Interaction(
                    name = "latest-week",
                    views = listOf(view(RichDataViewKind.KPI, "median")),
                    query = RichDataQueryDto(rowIds = listOf("w4")),
                ),
            ),
        ),
        Example(
            executiveId = "soren",
            title = "Security control coverage by area",
            text = "Controls in place against the number the chosen framework requires. This is a count of " +
                "controls, not a security rating.",
            columns = listOf(
                Col("area", "Control area", "control_area"),
                Col("done", "Controls in place", "controls_in_place", "count", null, supplied),
                Col("required", "Controls required", "controls_required", "count", null, supplied),
                Col("review", "Review status", "control_review_status", null, null, supplied),
            ),
            rows = listOf(
                "c1" to listOf("Access control", "7", "10", "Evidence collected, not reviewed"),
                "c2" to listOf("Logging and monitoring", "3", "8", "Gaps identified"),
                "c3" to listOf("Backup and recovery", "5", "5", "Evidence collected, not reviewed"),
                "c4" to listOf("Vendor management", "2", "6", "Not started"),
            ),
            interactions = listOf(
                Interaction(
                    name = "coverage",
                    views = listOf(
                        view(RichDataViewKind.PROGRESS, "done", "required"),
                        view(RichDataViewKind.STATUS, "area", "review"),
                    ),
                ),
                Interaction(
                    name = "gaps",
                    views = listOf(view(RichDataViewKind.TABLE, "area", "done", "required", "review")),
                    query = RichDataQueryDto(
                        filters = listOf(RichDataFilterDto("review", RichDataFilterOperator.CONTAINS, "Gaps")),
                    ),
                ),
            ),
        ),
    )

    /** Every interaction of every example, plus Rhys's what-if, run once on first use. */
    private val all: List<Shown> by lazy { examples.flatMap { play(it) } + rhysWhatIf() }

    /**
     * Every test reads the same lazily built list. Building and executing therefore happen once
     * per test instance, not once per assertion.
     */
    private fun everything(): List<Shown> = all

    /**
     * `single` throws unless exactly one interaction matches. Each executive's interaction names
     * must therefore stay distinct, and the what-if must not reuse a name from the rhys example.
     */
    private fun show(role: String, name: String): Shown =
        all.single { it.executive == role && it.name == name }

    @Test
    fun every_example_meets_the_display_contract() {
        // Runs the display rules over every interaction, including the rhys what-if.
        for (shown in everything()) {
            // Prefix for assertion messages, so a failure names the executive and interaction it
            // came from.
            val who = "${shown.executive}/${shown.name}"
            val result = shown.result

            // PARTIAL is accepted alongside AVAILABLE because the axiom, orion and aria examples
            // contain unknown cells. A HELD or any other status fails the test, and the message
            // reports the result's code.
            assertTrue(result.status in setOf(RichDataResultStatus.AVAILABLE, RichDataResultStatus.PARTIAL), "$who: ${result.status} ${result.code}")
            // The receipt's audit findings must be empty. The withheld case in the role test is
            // where findings are expected instead.
            assertEquals(emptyList(), shown.receipt.findings, who)
            assertNotNull(result.asOf, who)
            // Each receipt must carry a hash of the source output, so a shown result can be tied
            // back to what was published.
            assertNotNull(shown.receipt.sourceOutputSha256, who)
            assertTrue(result.accessibleText.isNotBlank(), "$who needs accessible text")

            // Every number carries a unit, and money also a currency.
            for (column in result.columns.filter { it.type == RichDataColumnType.NUMBER }) {
                // Checked only for NUMBER columns. Text and instant columns may have no unit, and
                // only a "money" unit also needs a currency.
                assertFalse(column.unit.isNullOrBlank(), "$who/${column.id} needs a unit")
                if (column.unit == "money") assertFalse(column.currency.isNullOrBlank(), "$who/${column.id} needs a currency")
            }

            // Every known cell traces back to inspectable evidence or a calculation.
            val columns = result.columns.associateBy { it.id }
            // Lineage ids are checked against the evidence and calculations listed in the same
            // result. An id that points elsewhere fails as not inspectable.
            val evidenceIds = result.evidence.map { it.id }.toSet()
            val calculationIds = result.calculations.map { it.calculationId }.toSet()
            for (row in result.rows) {
                for ((columnId, cell) in row.cells) {
                    val where = "$who/${row.id}/$columnId"
                    // Any non-KNOWN state, such as the UNKNOWN k3 due date, must carry a null
                    // value and is skipped for the lineage checks.
                    if (cell.state != RichDataCellState.KNOWN) {
                        assertNull(cell.value, "$where is not known, so it carries no value")
                        continue
                    }
                    assertNotNull(cell.value, where)
                    // A known cell's mode must equal its column's mode. This keeps a FORECAST
                    // column from holding an ACTUAL-labelled value, or the other way round.
                    assertEquals(columns.getValue(columnId).mode, cell.mode, where)
                    val lineage = assertNotNull(cell.lineage, where)
                    assertNotNull(lineage.sourceTimestamp, where)
                    // A cell traces either to evidence, which needs a source type and version, or
                    // to a calculation. The rhys "bookings" cell takes the calculation branch.
                    if (lineage.evidenceId != null) {
                        assertFalse(lineage.sourceType.isNullOrBlank(), where)
                        assertFalse(lineage.sourceVersion.isNullOrBlank(), where)
                        assertTrue(lineage.evidenceId in evidenceIds, "$where evidence must be inspectable")
                    } else {
                        assertTrue(lineage.calculationId in calculationIds, "$where calculation must be inspectable")
                    }
                }
            }
        }
    }

    @Test
    fun every_message_round_trips_the_shared_codec_and_model_json_gives_the_same_output() {
        for (shown in everything()) {
            val who = "${shown.executive}/${shown.name}"
            // The message is encoded with the shared codec and must decode back to an equal
            // object.
            val wire = RichDataCodec.encode(shown.message)
            assertEquals(shown.message, RichDataCodec.decode(wire), who)

            // The same wire text is executed through the model JSON entry point. It must give an
            // output equal to executing the message object, receipt included, at the same `now`.
            assertEquals(shown.output, shown.published.gateway.executeModelJson(wire, shown.published.access, now), who)
        }
    }

    @Test
    fun the_examples_cover_every_view_kind_the_shared_contract_defines() {
        // Collects the view kinds used across all messages. Adding a new constant to
        // RichDataViewKind without an example that uses it makes this assertion fail.
        val used = everything().flatMap { it.message.views }.map { it.kind }.toSet()
        assertEquals(RichDataViewKind.entries.toSet(), used)
    }

    @Test
    fun every_canonical_role_that_may_deliver_has_an_example_and_the_unsafe_roles_are_withheld() {
        // Only these seven ids have examples. The assertion fails if an example is added or
        // dropped for any role.
        val delivering = setOf("colter", "axiom", "orion", "rhys", "aria", "juno", "soren")
        assertEquals(delivering, examples.map { it.executiveId }.toSet())

        // CALDER and EZRA never deliver this output, and the builder refuses it.
        val layout = ExecutiveRichDataLayout(
            listOf(RichOutputColumnSpec("cash", "Cash")),
            listOf(RichOutputRowSpec("company", mapOf("cash" to RichOutputCellSource.Evidence("cash")))),
        )

        for (executiveId in listOf("calder", "ezra")) {
            // Cash evidence validated under a withheld role is expected to come back REJECT_UNSAFE
            // rather than deliverable.
            val diverted = validated(listOf(evidence("cash", "1000", "money", "NZD")), executiveId = executiveId)
            assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, diverted.outcome, executiveId)
            // The builder refuses the rejected receipt with code VALIDATION_NOT_DELIVERABLE, so no
            // artefact exists for it.
            val error = assertFailsWith<RichOutputBuildException>(executiveId) { builder.build(diverted, scope(), layout) }
            assertEquals("VALIDATION_NOT_DELIVERABLE", error.code, executiveId)

            // Even handed the rejected receipt directly, the gateway shows no data.
            val withheld = ExecutiveRichOutputGateway().withheld(diverted)
            assertEquals(RichDataResultStatus.HELD, withheld.result.status, executiveId)
            assertTrue(withheld.result.columns.isEmpty() && withheld.result.rows.isEmpty(), "$executiveId shows no data while held")
            assertTrue(withheld.receipt.findings.any { it.code == "AUDIT_UNSAFE_EXECUTIVE" }, executiveId)
        }
    }

    @Test
    fun colter_decision_matrix_labels_scores_as_estimates_and_sorts_by_fit() {
        val matrix = show("colter", "matrix")
        assertEquals(RichDataResultStatus.AVAILABLE, matrix.result.status)

        // A weighted recommendation must not masquerade as an objective fact.
        for (it in listOf("fit", "effort", "risk")) {
            // Fit, effort and risk come from `estimate` columns, so they are FORECAST. Gate is
            // `supplied`, so it is ACTUAL.
            assertEquals(RichDataMode.FORECAST, matrix.column(it).mode, "$it is an estimate")
        }
        assertEquals(RichDataMode.ACTUAL, matrix.column("gate").mode)
        assertEquals("CALDER review, then Founder approval", matrix.cell("opt-c", "gate").value)

        // Both flags hold because the matrix mixes estimated scores with a recorded gate.
        assertTrue(matrix.receipt.simulated)
        assertTrue(matrix.receipt.factual)
        // Index 0 is the TABLE view, the only one holding both estimate columns and the supplied
        // gate. The comparison view holds only estimates.
        assertEquals(listOf(0), matrix.receipt.mixedModeViews, "Only the table mixes estimates with recorded facts")

        val sorted = show("colter", "best-fit-first")
        // Sorted by fit descending: opt-b (5), opt-a (3), opt-c (2).
        assertEquals(listOf("opt-b", "opt-a", "opt-c"), sorted.rowIds())
    }

    @Test
    fun axiom_unknown_due_date_stays_unknown_and_a_filter_can_leave_it_out() {
        val register = show("axiom", "register")
        // PARTIAL because k3 has no due date, which the test below also counts as one unavailable
        // cell.
        assertEquals(RichDataResultStatus.PARTIAL, register.result.status)

        val unknown = register.cell("k3", "due")
        assertEquals(RichDataCellState.UNKNOWN, unknown.state)
        assertNull(unknown.value, "An unknown date is never replaced by a guess")
        // Known instants come back in the same ISO text they were supplied in.
        assertEquals("2026-10-20T00:00:00Z", register.cell("k1", "due").value)
        assertEquals(1, register.receipt.unavailableCells)

        val high = show("axiom", "high-severity-only")
        // The EQ "High" filter keeps k1 and k2. The result is sorted first because no sort is
        // requested and row order is not asserted.
        assertEquals(listOf("k1", "k2"), high.rowIds().sorted())
        // filteredRowCount reports the rows left after the filter, here 2 of 4.
        assertEquals(2, high.result.filteredRowCount)
    }

    @Test
    fun orion_unknown_mention_count_is_not_a_zero_and_can_be_listed_for_follow_up() {
        val signals = show("orion", "signals")
        assertEquals(RichDataResultStatus.PARTIAL, signals.result.status)

        // s3 was given a null mention count, so it stays UNKNOWN with no value instead of becoming
        // "0".
        assertEquals(RichDataCellState.UNKNOWN, signals.cell("s3", "mentions").state)
        assertNull(signals.cell("s3", "mentions").value)
        assertEquals("11", signals.cell("s2", "mentions").value)

        val followUp = show("orion", "needs-a-count")
        // The IS_UNKNOWN filter keeps only rows whose mentions cell is unknown, which is s3 alone.
        assertEquals(listOf("s3"), followUp.rowIds())
    }

    @Test
    fun rhys_pipeline_total_is_a_forecast_sum_and_the_chart_is_not_presented_as_booked_revenue() {
        val pipeline = show("rhys", "pipeline")

        // `summarize = listOf("value")` produces a derived calculation with id
        // "displayed-sum:value".
        val total = pipeline.result.derived.single { it.calculationId == "displayed-sum:value" }
        // 4200.00 + 9600.50 + 7300.25 + 5100 = 26200.75. Trailing zeros are dropped in the
        // canonical form.
        assertEquals("26200.75", total.deterministicResult)
        assertEquals("NZD", total.currency)
        // The sum inherits FORECAST from the estimate column it totals, so it is never labelled as
        // booked revenue.
        assertEquals(RichDataMode.FORECAST, pipeline.result.derivedModes["displayed-sum:value"])

        assertEquals(RichDataMode.FORECAST, pipeline.column("value").mode)
        assertTrue(pipeline.receipt.simulated)

        val late = show("rhys", "late-stage")
        // The LTE 3 filter on deals keeps p3 (3) and p4 (2). Sorting by value descending then
        // orders p3 (7300.25) before p4 (5100).
        assertEquals(listOf("p3", "p4"), late.rowIds(), "Stages with at most three deals, largest value first")
        val lateTotal = late.result.derived.single { it.calculationId == "displayed-sum:value" }
        // Only the filtered rows are summed: 7300.25 + 5100 = 12400.25, not the full total of
        // 26200.75.
        assertEquals("12400.25", lateTotal.deterministicResult, "The total covers only the rows that are displayed")
    }

    @Test
    fun rhys_what_if_recalculates_bookings_and_labels_the_scenario_as_simulated() {
        val whatIf = show("rhys", "what-if")
        assertEquals(RichDataResultStatus.AVAILABLE, whatIf.result.status)

        // The recorded figure stays beside the what-if for comparison.
        assertEquals("3000", whatIf.cell("company", "bookings").value)
        assertEquals(RichDataMode.ACTUAL, whatIf.cell("company", "bookings").mode)

        // The scenario figures are labelled as a what-if.
        assertEquals("3600", whatIf.cell("company", "bookings.wi.wr-30").value)
        assertEquals(RichDataMode.WHAT_IF, whatIf.cell("company", "bookings.wi.wr-30").mode)
        // The delta column is the scenario figure minus the recorded one: 3600 − 3000 = 600.
        assertEquals("600", whatIf.cell("company", "bookings.delta.wr-30").value)
        // The assumed input value is also exposed as its own column, so the override is visible
        // next to the result.
        assertEquals("0.3", whatIf.cell("company", "as.win_rate.wr-30").value)

        assertTrue(whatIf.receipt.simulated && whatIf.receipt.factual)
        // The comparison view at index 0 holds both the ACTUAL "bookings" column and the WHAT_IF
        // "bookings.wi.wr-30" column.
        assertEquals(listOf(0), whatIf.receipt.mixedModeViews, "The comparison puts a recorded figure beside a what-if")

        // The scenario snapshot's version carries the ".s.wr-30" marker, so the scenario is
        // published as its own version rather than replacing the baseline.
        assertTrue(whatIf.published.snapshot.version.contains(".s.wr-30"), "The scenario is a new dataset version, the baseline is untouched")
    }

    @Test
    fun aria_sorts_unknown_leads_last_and_keeps_a_real_zero_spend_as_zero() {
        val experiments = show("aria", "experiments")
        // PARTIAL because x3's lead count is null and therefore unknown.
        assertEquals(RichDataResultStatus.PARTIAL, experiments.result.status)

        // Leads descending gives x1 (34), x2 (21) and x4 (9). The unknown x3 sorts after every
        // known value.
        assertEquals(listOf("x1", "x2", "x4", "x3"), experiments.rowIds())
        assertEquals(RichDataCellState.UNKNOWN, experiments.cell("x3", "leads").state)

        assertEquals(RichDataCellState.KNOWN, experiments.cell("x4", "spend").state)
        // A supplied "0" is a KNOWN zero, which is different from the unknown lead count.
        assertEquals("0", experiments.cell("x4", "spend").value)
        // The input "450.50" comes back as "450.5", the canonical number text without a trailing
        // zero.
        assertEquals("450.5", experiments.cell("x2", "spend").value, "The engine shows numbers canonically; renderers format by unit and currency")
        assertEquals("AUD", experiments.column("spend").currency)
    }

    @Test
    fun juno_trend_and_latest_week_drilldown_share_one_dataset() {
        val trend = show("juno", "trend")
        assertEquals(RichDataResultStatus.AVAILABLE, trend.result.status)
        // The trend interaction has no query, so all four weeks are displayed.
        assertEquals(4, trend.result.displayedRowCount)

        val latest = show("juno", "latest-week")
        // The rowIds query restricts the result to w4 alone, and the KPI view reads its median.
        assertEquals(listOf("w4"), latest.rowIds())
        assertEquals("4.75", latest.cell("w4", "median").value)
        assertEquals("hours", latest.column("median").unit)

        // Both interactions came from one `play` call and one publish, so their references must be
        // equal.
        assertEquals(trend.published.reference, latest.published.reference, "Both interactions read the same immutable dataset version")
    }

    @Test
    fun soren_progress_shows_counts_of_controls_and_a_filter_finds_the_gaps() {
        val coverage = show("soren", "coverage")
        assertEquals(RichDataResultStatus.AVAILABLE, coverage.result.status)
        // Progress is shown as two separate count columns, done and required. For c1 these are 7
        // and 10.
        assertEquals("7", coverage.cell("c1", "done").value)
        assertEquals("10", coverage.cell("c1", "required").value)
        assertEquals("count", coverage.column("done").unit)

        val gaps = show("soren", "gaps")
        // The CONTAINS "Gaps" filter matches only c2, whose review status is "Gaps identified".
        assertEquals(listOf("c2"), gaps.rowIds())
    }

    /** Writes every example and an index to the folder named by the environment, when one is given. */
    @Test
    fun the_examples_can_be_exported_for_the_app_teams() {
        // The destination folder comes only from this environment variable.
        val destination = System.getenv("COLTER_RICH_OUTPUT_EXAMPLES_DIR")
        // An absent or blank variable makes JUnit skip the test rather than fail it, so ordinary
        // runs write nothing.
        assumeTrue(!destination.isNullOrBlank(), "Examples are exported only when a target folder is given")

        val directory = File(requireNotNull(destination))
        // Creates the folder and any missing parents. Existing files with the same names are
        // overwritten below.
        directory.mkdirs()

        // encodeDefaults makes fields left at their default values appear in the export.
        // prettyPrint makes the files readable.
        val json = Json { encodeDefaults = true; prettyPrint = true }

        val index = buildJsonArray {
            for (shown in everything()) {
                // One file per interaction, named "<executive>-<interaction>.json". This relies on
                // the same uniqueness that `show` does.
                val file = "${shown.executive}-${shown.name}.json"
                File(directory, file).writeText(
                    json.encodeToString(
                        JsonElement.serializer(),
                        buildJsonObject {
                            put("executive", shown.executive)
                            put("interaction", shown.name)
                            put("title", shown.title)
                            // The message is stored as the codec's wire JSON, parsed back into an
                            // element, so the file shows exactly what the codec sends.
                            put("message", json.parseToJsonElement(RichDataCodec.encode(shown.message)))
                            // The result and receipt are encoded with their own serializers,
                            // through the same Json settings as the rest of the file.
                            put("result", json.encodeToJsonElement(RichDataResultDto.serializer(), shown.result))
                            put("receipt", json.encodeToJsonElement(ExecutiveRichOutputReceipt.serializer(), shown.receipt))
                        },
                    ) + "\n",
                )
                // Each index entry names the file and summarises the interaction's status and view
                // kinds.
                add(buildJsonObject {
                    put("file", file)
                    put("executive", shown.executive)
                    put("interaction", shown.name)
                    put("status", shown.result.status.name)
                    put("views", buildJsonArray { for (it in shown.message.views) add(JsonPrimitive(it.kind.name)) })
                })
            }
        }
        // The index is written after every example file, and the assertion only checks that it is
        // not empty.
        File(directory, "index.json").writeText(json.encodeToString(JsonElement.serializer(), index) + "\n")
        assertTrue(File(directory, "index.json").length() > 0)
    }

    /** A worked example after it has been executed through the real gateway. */
    private class Shown(
        val executive: String,
        val name: String,
        val title: String,
        val published: RichOutputFixtures.Published,
        val message: RichDataMessageDto,
        val output: ExecutiveRichOutput,
    ) {
        /**
         * Both getters read from the stored output on each access, so they can never disagree with
         * it.
         */
        val result get() = output.result
        val receipt get() = output.receipt

        fun rowIds(): List<String> = result.rows.map { it.id }

        /**
         * Throws if the row id is missing or appears twice. `getValue` throws if the row has no
         * cell for that column.
         */
        fun cell(rowId: String, columnId: String): RichDataCellDto =
            result.rows.single { it.id == rowId }.cells.getValue(columnId)

        /**
         * Throws unless exactly one column in the result has the id.
         */
        fun column(columnId: String): RichDataColumnDto =
            result.columns.single { it.id == columnId }
    }
}
