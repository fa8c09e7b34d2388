/*
 * Implements CompanyExecutiveSource for a fixed set of executive ids from what the host already
 * stores. Consultations go to the native services or the optional finance callback. Handoffs,
 * events, usage and history are projected from SQL rows of each executive's own tables. Reads go
 * through rows, axiomRuns, sorenRuns or departmentalRuns, which filter by tenant and mode, and the
 * run readers also check that decoded payloads name the same owner. Shared private builders turn
 * the results into events, usage rows or inputs. The services are passed as functions and called
 * at each use. The companion holds CALDER's finance briefing builder, which turns JSON and cost
 * inputs into formatted facts, risks and recommendations.
 */
package app.host.executive

import app.host.commercial.DepartmentalExecutiveRunDto
import app.host.commercial.DepartmentalExecutiveRuntime
import app.host.commercial.EzraAriaGrowthPortalService
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.RhysRevenueExecutiveService
import app.host.engineering.AxiomHandoffDto
import app.host.engineering.AxiomRunDto
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.hq.HqAccessContext
import app.host.ops.HqOperationsCostDto
import app.host.persistence.Database
import app.host.persistence.query
import app.host.security.SorenHandoffDto
import app.host.security.SorenRunDto
import app.host.security.SorenSecurityExecutiveService
import app.host.security.SorenSecurityPrincipal
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyWorkBand
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The company operating system's view of the executives' native services on this host. RHYS,
 * JUNO and ORION answer from their run logs in LIVE and SANDBOX (they have no synthetic source);
 * SOREN and AXIOM answer in every mode from their own tables. CALDER answers only with the
 * corporate finance snapshot [calderBriefingSource] gives (LIVE); ARIA and EZRA read the growth
 * integrations ([liveIntegrations]) in LIVE only. Everything else is UNAVAILABLE with an UNKNOWN
 * fact, never another mode's data.
 *
 * Activity, history and usage are read from the executives' own tables, never by running them.
 * Every read is scoped by the context's tenant and the mode. SOREN's records are also read from
 * the company's native tenant when the context is a Founder HQ tenant
 * ([SorenSecurityExecutiveService.nativeHqTenant]); they are projected under the context's tenant.
 */
class RuntimeCompanyExecutiveSource(
    private val db: Database,
    private val rhys: () -> RhysRevenueExecutiveService,
    private val juno: () -> JunoRelationshipExecutiveService,
    private val orion: () -> OrionIntelligenceExecutiveService,
    private val soren: () -> SorenSecurityExecutiveService,
    private val axiom: () -> AxiomTechnologyExecutiveService,
    private val liveIntegrations: () -> EzraAriaGrowthPortalService,
    private val calderBriefingSource: ((HqAccessContext, CompanyDataMode, String) -> CompanyExecutiveInput?)? = null,
) : CompanyExecutiveSource {

    /**
     * For example, "juno" in SYNTHETIC_TEST is UNAVAILABLE and in any other mode is a native
     * consultation; "calder" needs both LIVE and a configured callback; an unlisted id is always
     * UNAVAILABLE.
     */
    override fun conversationCapability(executiveId: String, mode: CompanyDataMode): CompanyContributionKind = when (executiveId) {
        "soren", "axiom" -> CompanyContributionKind.NATIVE_CONSULTATION
        in DEPARTMENTAL -> if (mode == CompanyDataMode.SYNTHETIC_TEST) CompanyContributionKind.UNAVAILABLE else CompanyContributionKind.NATIVE_CONSULTATION
        "calder" -> if (mode == CompanyDataMode.LIVE && calderBriefingSource != null) CompanyContributionKind.SOURCE_SNAPSHOT else CompanyContributionKind.UNAVAILABLE
        "aria", "ezra" -> if (mode == CompanyDataMode.LIVE) CompanyContributionKind.SOURCE_SNAPSHOT else CompanyContributionKind.UNAVAILABLE
        else -> CompanyContributionKind.UNAVAILABLE
    }

    override fun consult(context: HqAccessContext, mode: CompanyDataMode, executiveId: String, question: String): CompanyExecutiveInput {
        // Gating on conversationCapability keeps consult and the capability report in step;
        // unknown ids and disallowed modes stop here with an UNKNOWN fact.
        if (conversationCapability(executiveId, mode) == CompanyContributionKind.UNAVAILABLE) return unavailable(context, mode, executiveId)
        val userId = context.human.userId
        return when (executiveId) {
            "soren" -> {
                // The last of sorenTenants is the native HQ tenant when there is one, otherwise
                // the context's tenant; that one value serves as both the principal's tenant and
                // the request's tenant.
                val tenant = sorenTenants(context).last()
                val run = soren().consult(SorenSecurityPrincipal(userId, tenant), tenant, app.host.security.SorenConsultRequest(question, mode.name))
                input(context, mode, "soren", run.facts, listOf("soren://runs/${run.runId}"))
            }
            "axiom" -> axiom().consult(context.tenantId, mode.name, userId, question).let {
                input(context, mode, "axiom", it.facts, listOf("axiom://runs/${it.runId}"))
            }
            in DEPARTMENTAL -> departmental(executiveId).consult(context.tenantId, mode.name, userId, question).let {
                input(context, mode, executiveId, it.facts, listOf("$executiveId://runs/${it.runId}"))
            }
            "calder" -> calderBriefingSource?.invoke(context, mode, question) ?: unavailable(context, mode, executiveId)
            else -> {
                // Given the gate above, this branch is reached only for "aria" and "ezra" in LIVE;
                // both get the same growth snapshot under their own id.
                val growth = liveIntegrations()
                val plans = growth.plans(context.tenantId)
                val materials = growth.materials(context.tenantId)
                val attempts = growth.publicationAttempts(context.tenantId)
                val gate = growth.linkedInGateStatus(context.tenantId)
                // Only counts and the gate appear as facts; plans and materials become evidence
                // references, publication attempts do not.
                CompanyExecutiveInput(
                    executiveId, context.tenantId, mode,
                    listOf(
                        "Growth plans on record: ${plans.size}",
                        "Narrative materials on record: ${materials.size} (${materials.count { it.internalOnly }} internal only)",
                        "Publication attempts: ${attempts.size}, published ${attempts.count { it.published }}",
                        "LinkedIn publication gate: $gate",
                    ),
                    evidenceRefs = plans.map { "ezra-aria://growth-plans/${it.planId}" } + materials.map { "ezra-aria://materials/${it.materialId}" },
                    generatedAt = Clock.System.now(), gate = gate, contributionKind = CompanyContributionKind.SOURCE_SNAPSHOT,
                )
            }
        }
    }

    /** AXIOM's and SOREN's handoffs of the tenant and mode, with their stores' ids and statuses. */
    override fun handoffs(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent> {
        // A payload that fails to decode becomes null, and the row is still reported using
        // fallback source, target and detail taken from the row.
        val axiomRows = rows("axiom_executive_handoff", "id", "data_classification", listOf(context.tenantId), mode).map { row ->
            val dto = runCatching { json.decodeFromString(AxiomHandoffDto.serializer(), row.payload) }.getOrNull()
            val ref = "axiom:${row.id}"
            event(
                context, mode, ref, dto?.sourceExecutive ?: if (row.id.startsWith(SOREN_INTAKE)) "soren" else "axiom", row.updatedAt,
                CompanyOperatingPayload.Handoff(
                    ref, dto?.sourceExecutive ?: if (row.id.startsWith(SOREN_INTAKE)) "soren" else "axiom", dto?.targetExecutive ?: "axiom",
                    dto?.detail ?: "AXIOM handoff ${row.id} (${row.status})", band(row.status), dto?.evidenceRefs ?: listOf(ref),
                    status = row.status, sourceRef = ref, sourceStatus = row.status,
                ),
            )
        }
        // SOREN handoffs are read across both SOREN tenants and decoded without a guard, so one
        // malformed payload fails the whole call.
        val sorenRows = rows("soren_executive_handoff", "handoff_id", "data_mode", sorenTenants(context), mode).map { row ->
            val dto = json.decodeFromString(SorenHandoffDto.serializer(), row.payload)
            val ref = "soren:${row.id}"
            event(
                context, mode, ref, dto.createdBy, row.updatedAt,
                CompanyOperatingPayload.Handoff(
                    ref, "soren", dto.targetExecutiveId, dto.summary, band(row.status), dto.evidenceRefs,
                    status = row.status, sourceRef = ref, sourceStatus = row.status,
                ),
            )
        }
        // AXIOM handoffs come before SOREN ones, each in the query's created_at-then-id order; the
        // two lists are not merged by time.
        return axiomRows + sorenRows
    }

    /**
     * SOREN's findings and AXIOM's release states as native activity (their payloads are not
     * read), and the conflicts between them: AXIOM holding a SOREN intake as closed while the
     * finding it names is still unresolved in the same mode.
     */
    override fun events(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent> {
        // Findings are read once and reused below, so a conflict is only found against findings of
        // the same tenants and mode.
        val findings = rows("soren_security_finding", "finding_id", "data_mode", sorenTenants(context), mode)
        val releases = rows("axiom_release_state", "id", "data_classification", listOf(context.tenantId), mode)
        // Only each row's id, status and update time are used; its payload is ignored.
        val activity = findings.map { activity(context, mode, "soren", "soren://findings/${it.id}", it, "SOREN finding ${it.id} records ${it.status}.") } +
            releases.map { activity(context, mode, "axiom", "axiom://release-states/${it.id}", it, "AXIOM release ${it.id} records ${it.status}.") }
        // Handoff rows are read again here, independently of handoffs().
        val conflicts = rows("axiom_executive_handoff", "id", "data_classification", listOf(context.tenantId), mode)
            .filter { it.id.startsWith(SOREN_INTAKE) && it.status in AXIOM_CLOSED }
            .mapNotNull { handoff ->
                val finding = findings.firstOrNull { it.id == handoff.id.removePrefix(SOREN_INTAKE) && it.status in SOREN_UNRESOLVED } ?: return@mapNotNull null
                // The conflict id derives from the handoff id, so repeated reads give the same id.
                val conflictId = "conflict:${handoff.id}"
                // The conflict is timed at the later of the two rows' update times.
                event(
                    context, mode, conflictId, "colter", maxOf(handoff.updatedAt, finding.updatedAt),
                    CompanyOperatingPayload.Conflict(
                        conflictId,
                        mapOf(
                            "axiom" to "AXIOM handoff ${handoff.id} is ${handoff.status}",
                            "soren" to "SOREN finding ${finding.id} is ${finding.status}",
                        ),
                        listOf("axiom:axiom_executive_handoff/${handoff.id}", "soren:soren_security_finding/${finding.id}"),
                    ),
                )
            }
        return activity + conflicts
    }

    /**
     * Measured usage of the native executives over [from, to): runs, their recorded outcomes and
     * durations. A figure a run did not record (an older opaque AXIOM row) is null; tokens and cost
     * are never measured here. Executives without a source for [mode] are left out.
     */
    override fun usage(context: HqAccessContext, mode: CompanyDataMode, from: Instant, to: Instant): List<CompanyExecutiveUsage> {
        // The window is half-open: a run created exactly at from counts and one at to does not. An
        // unparseable createdAt throws.
        fun inWindow(at: String) = Instant.parse(at).let { it >= from && it < to }
        val rows = mutableListOf<CompanyExecutiveUsage>()
        // AXIOM and SOREN rows are always added, even with no runs in the window.
        axiomRuns(context, mode).filter { inWindow(it.createdAt) }.let { runs ->
            rows += usageRow(context, "axiom", from, to, runs.map { Measured(it.id, it.status, it.dto?.durationMs, it.dto?.toolCalls, "native-axiom-runtime") })
        }
        sorenRuns(context, mode).filter { inWindow(it.createdAt) }.let { runs ->
            rows += usageRow(context, "soren", from, to, runs.map { Measured(it.runId, it.status, it.durationMs, it.toolCalls, "native-soren-runtime") })
        }
        // Departmental executives are left out entirely in SYNTHETIC_TEST, matching their
        // capability there.
        if (mode != CompanyDataMode.SYNTHETIC_TEST) DEPARTMENTAL.forEach { id ->
            val runs = departmentalRuns(id, context, mode).filter { inWindow(it.createdAt) }
            rows += usageRow(context, id, from, to, runs.map { Measured(it.runId, it.outcome, it.durationMs, it.toolCalls, it.executionEngine) })
        }
        return rows
    }

    /**
     * The native executives' recorded runs (of [executiveId], or all) as activity, newest first;
     * a replay of what was recorded, so reading twice gives the same list.
     */
    fun history(context: HqAccessContext, mode: CompanyDataMode, executiveId: String?): List<CompanyOperatingEvent> {
        // A null executiveId selects every executive.
        val wanted = { id: String -> executiveId == null || executiveId == id }
        val items = mutableListOf<Pair<Instant, CompanyOperatingEvent>>()
        if (wanted("axiom")) axiomRuns(context, mode).forEach { run ->
            val at = Instant.parse(run.createdAt)
            // With an undecodable AXIOM payload, the summary falls back to the id and status, the
            // actor to "axiom", and action, correlation and duration to null.
            val dto = run.dto
            items += at to runEvent(
                context, mode, "axiom", "axiom://runs/${run.id}", dto?.principalId, at, run.status,
                dto?.let { "AXIOM consultation: ${it.question}" } ?: "AXIOM run ${run.id} (${run.status})",
                dto?.action, dto?.correlationId, dto?.durationMs,
            )
        }
        // SOREN runs always carry the fixed action "soren.consult"; their principal becomes the
        // event actor.
        if (wanted("soren")) sorenRuns(context, mode).forEach { run ->
            val at = Instant.parse(run.createdAt)
            items += at to runEvent(context, mode, "soren", "soren://runs/${run.runId}", run.principalId, at, run.status,
                "SOREN consultation: ${run.question}", "soren.consult", run.correlationId, run.durationMs)
        }
        // Departmental runs are skipped in SYNTHETIC_TEST, as in usage.
        if (mode != CompanyDataMode.SYNTHETIC_TEST) DEPARTMENTAL.filter(wanted).forEach { id ->
            departmentalRuns(id, context, mode).forEach { run ->
                val at = Instant.parse(run.createdAt)
                items += at to runEvent(context, mode, id, "$id://runs/${run.runId}", run.principalId, at, run.outcome,
                    "${display(id)} consultation: ${run.question}", "$id.consult", run.correlationId, run.durationMs)
            }
        }
        // Newest first, with ties broken by ascending event id, so equal timestamps keep a stable
        // order between reads.
        return items.sortedWith(compareByDescending<Pair<Instant, CompanyOperatingEvent>> { it.first }.thenBy { it.second.eventId }).map { it.second }
    }

    /**
     * updatedAt is parsed when the row is read, while createdAt stays text and is parsed only by
     * callers that need it.
     */
    private data class NativeRow(val id: String, val status: String, val createdAt: String, val updatedAt: Instant, val payload: String)

    private data class AxiomRun(val id: String, val status: String, val createdAt: String, val dto: AxiomRunDto?)

    /**
     * The common shape usageRow accepts from all three kinds of run records.
     */
    private data class Measured(val runId: String, val outcome: String, val durationMs: Long?, val toolCalls: Int?, val engine: String)

    /** Rows of a native table for [tenants] in [mode]; [table], [key] and [modeColumn] are this class's own constants. */
    private fun rows(table: String, key: String, modeColumn: String, tenants: List<String>, mode: CompanyDataMode): List<NativeRow> =
        db.withConnection { c ->
            tenants.distinct().flatMap { tenant ->
                c.query("SELECT $key, status, created_at, updated_at, payload_json FROM $table WHERE tenant_id = ? AND $modeColumn = ? ORDER BY created_at, $key", tenant, mode.name) {
                    // Columns are read by position in SELECT order: key, status, created_at,
                    // updated_at, payload. Tenant and mode are bound as parameters, while table
                    // and column names are placed into the SQL text. Distinct tenants keep a
                    // repeated tenant from being read twice, and results are concatenated tenant
                    // by tenant.
                    NativeRow(it.getString(1), it.getString(2), it.getString(3), Instant.parse(it.getString(4)), it.getString(5))
                }
            }
        }

    /**
     * A payload that fails to decode leaves dto null and the run is still listed.
     */
    private fun axiomRuns(context: HqAccessContext, mode: CompanyDataMode): List<AxiomRun> =
        rows("axiom_executive_run", "id", "data_classification", listOf(context.tenantId), mode).map { row ->
            val dto = runCatching { json.decodeFromString(AxiomRunDto.serializer(), row.payload) }.getOrNull()
            // A null dto passes; a decoded dto naming another tenant or classification throws
            // IllegalStateException and fails the whole read.
            check(dto == null || (dto.tenantId == context.tenantId && dto.dataClassification == mode.name)) { "AXIOM run ${row.id} claims another owner than its row" }
            AxiomRun(row.id, row.status, row.createdAt, dto)
        }

    /** SOREN's recorded runs of [context]'s namespaces, read from its table (SOREN itself is not run). */
    private fun sorenRuns(context: HqAccessContext, mode: CompanyDataMode): List<SorenRunDto> = db.withConnection { c ->
        sorenTenants(context).distinct().flatMap { tenant ->
            c.query("SELECT payload_json FROM soren_executive_run WHERE tenant_id = ? AND data_mode = ? ORDER BY created_at, run_id", tenant, mode.name) {
                // Decoding here is not guarded, so a malformed SOREN payload throws for the whole
                // read.
                json.decodeFromString(SorenRunDto.serializer(), it.getString(1))
            }.onEach { check(it.tenantId == tenant && it.dataMode == mode.name) { "SOREN run ${it.runId} claims another owner than its row" } }
        }
    }

    /** A departmental executive's recorded runs, read from its table; [executiveId] is one of [DEPARTMENTAL]. */
    private fun departmentalRuns(executiveId: String, context: HqAccessContext, mode: CompanyDataMode): List<DepartmentalExecutiveRunDto> {
        // The require limits the table name built below to the three departmental ids, for example
        // "rhys" reads rhys_executive_run.
        require(executiveId in DEPARTMENTAL)
        return db.withConnection { c ->
            c.query("SELECT run_json FROM ${executiveId}_executive_run WHERE tenant_id = ? AND data_mode = ? ORDER BY created_at, run_id", context.tenantId, mode.name) {
                json.decodeFromString(DepartmentalExecutiveRunDto.serializer(), it.getString(1))
            }
        }.onEach {
            // Besides tenant and mode, the payload must name this executive, or the read fails.
            check(it.tenantId == context.tenantId && it.dataMode == mode.name && it.executiveId == executiveId) {
                "${display(executiveId)} run ${it.runId} claims another owner than its row"
            }
        }
    }

    /** The tenants whose SOREN records belong to [context]: its own, then the native HQ tenant when it has one. */
    private fun sorenTenants(context: HqAccessContext): List<String> =
        listOfNotNull(context.tenantId, SorenSecurityExecutiveService.nativeHqTenant(context.tenantId))

    /**
     * Any id other than "rhys" or "juno" maps to ORION's runtime, so callers pass only
     * DEPARTMENTAL ids.
     */
    private fun departmental(executiveId: String): DepartmentalExecutiveRuntime = when (executiveId) {
        "rhys" -> rhys().runtime
        "juno" -> juno().runtime
        else -> orion().runtime
    }

    private fun usageRow(context: HqAccessContext, executiveId: String, from: Instant, to: Instant, runs: List<Measured>): CompanyExecutiveUsage {
        // Failures and total duration are reported only when every run has a duration; tool calls
        // are judged separately. For durations 100 and null both become null. An empty run list
        // counts as measured and gives 0 failures, 0 ms and 0 tool calls.
        val measured = runs.all { it.durationMs != null }
        return CompanyExecutiveUsage(
            tenantId = context.tenantId, executiveId = executiveId, displayName = display(executiveId), runs = runs.size,
            failures = if (measured) runs.count { it.outcome == "FAILED" } else null,
            inputTokens = null, outputTokens = null, cacheCreationTokens = null, cacheReadTokens = null, costCents = null,
            durationMs = if (measured) runs.sumOf { it.durationMs ?: 0L } else null,
            windowStart = from, windowEnd = to,
            toolCalls = if (runs.all { it.toolCalls != null }) runs.sumOf { it.toolCalls ?: 0 } else null,
            recordedOutcomes = runs.groupingBy { it.outcome }.eachCount(),
            evidenceRefs = runs.map { "$executiveId://runs/${it.runId}" },
            unknowns = listOfNotNull(
                "Token estimates and default zero costs are excluded: ${display(executiveId)} records no measured tokens or cost",
                "Some runs hold no measured duration, tool calls or failures".takeUnless { measured },
            ),
            executionEngines = runs.map { it.engine }.distinct(),
        )
    }

    /**
     * The row's update time serves both as the event time and as the activity's own time.
     */
    private fun activity(context: HqAccessContext, mode: CompanyDataMode, executiveId: String, id: String, row: NativeRow, summary: String) =
        event(context, mode, id, executiveId, row.updatedAt, CompanyOperatingPayload.NativeActivity(executiveId, id, row.status, row.updatedAt, summary, listOf(id)))

    private fun runEvent(
        context: HqAccessContext, mode: CompanyDataMode, executiveId: String, id: String, actor: String?, at: Instant, status: String,
        summary: String, action: String?, correlationId: String?, durationMs: Long?,
    ) = event(
        context, mode, id, actor ?: executiveId, at,
        CompanyOperatingPayload.NativeActivity(executiveId, id, status, at, summary, listOf(id), actor, action, correlationId, durationMs),
    )

    /**
     * The id fills several positions of the event, and the audience is a fixed single-entry list;
     * the other positional values are constants.
     */
    private fun event(context: HqAccessContext, mode: CompanyDataMode, id: String, actor: String, at: Instant, payload: CompanyOperatingPayload) =
        CompanyOperatingEvent(id, context.tenantId, mode, actor, null, id, "native", 0, 0, listOf("colter"), id, null, payload, at)

    /**
     * The contribution kind is left to the input's default.
     */
    private fun input(context: HqAccessContext, mode: CompanyDataMode, executiveId: String, facts: List<String>, evidence: List<String>) =
        CompanyExecutiveInput(executiveId, context.tenantId, mode, facts, evidenceRefs = evidence, generatedAt = Clock.System.now())

    /**
     * The single fact starts with "UNKNOWN:" and names the mode; no evidence is attached.
     */
    private fun unavailable(context: HqAccessContext, mode: CompanyDataMode, executiveId: String) = CompanyExecutiveInput(
        executiveId, context.tenantId, mode, listOf("UNKNOWN: ${display(executiveId)} has no $mode source on this host"),
        evidenceRefs = emptyList(), generatedAt = Clock.System.now(), contributionKind = CompanyContributionKind.UNAVAILABLE,
    )

    /**
     * Closed statuses (AXIOM_CLOSED or plain "CLOSED") map to MONITOR and every other status to
     * NEXT.
     */
    private fun band(status: String) = if (status in AXIOM_CLOSED || status == "CLOSED") CompanyWorkBand.MONITOR else CompanyWorkBand.NEXT

    companion object {
        /**
         * ignoreUnknownKeys lets payloads carry extra fields without failing decoding; a missing
         * required field still fails.
         */
        private val json = Json { ignoreUnknownKeys = true }
        private val DEPARTMENTAL = listOf("rhys", "juno", "orion")
        /**
         * This prefix joins AXIOM handoff ids to SOREN finding ids in handoffs() and events().
         */
        private const val SOREN_INTAKE = "ax-soren-intake-"
        /** AXIOM statuses that say a SOREN remediation is done. */
        private val AXIOM_CLOSED = setOf("VERIFIED_BY_SOREN", "RESOLVED", "COMPLETED", "DONE")
        /** SOREN finding statuses that say the finding still stands. */
        private val SOREN_UNRESOLVED = setOf("OPEN", "RETEST_FAILED", "REOPENED", "IN_REMEDIATION")

        /**
         * Uses the catalogue's display name, falling back to the uppercased id, such as "RHYS" for
         * "rhys".
         */
        private fun display(executiveId: String) = CanonicalExecutiveCatalogue.roster.firstOrNull { it.id == executiveId }?.displayName ?: executiveId.uppercase()

        /**
         * CALDER's corporate finance snapshot from the finance control centre's read ([fccJson]: cash
         * by account, monthly revenue), the invoice register ([invoicesJson]) and the operations cost
         * read ([opsCost]). Money is in minor units; accounts named for GST or tax are held for tax,
         * not operating cash. Operating cash under a year of the platform's daily run rate is a
         * constrained position.
         */
        fun buildCalderCorporateFinanceBriefing(
            context: HqAccessContext,
            mode: CompanyDataMode,
            opsCost: HqOperationsCostDto,
            fccJson: String,
            invoicesJson: String,
        ): CompanyExecutiveInput {
            // jsonObject throws if the top-level JSON is not an object, so malformed inputs fail
            // the briefing.
            val fcc = json.parseToJsonElement(fccJson).jsonObject
            val invoices = json.parseToJsonElement(invoicesJson).jsonObject
            val facts = mutableListOf<String>()
            val assessments = mutableListOf<String>()
            val risks = mutableListOf<String>()
            val recommendations = mutableListOf<String>()
            // The account list is reused for the per-currency listing, for tax detection and for
            // operating cash.
            val accounts = fcc.array("actualCashByAccount").map { it.jsonObject }
            // The match is a case-insensitive substring test, so an account named "Gst reserve"
            // counts as held for tax.
            val taxHeld = accounts.filter { it.text("accountName").contains("GST", true) || it.text("accountName").contains("TAX", true) }
            // One fact per currency total, listing only that currency's accounts.
            fcc.array("totalReconciledCashByCurrency").map { it.jsonObject }.forEach { total ->
                val currency = total.text("currency")
                facts += "Reconciled cash ${money(currency, total.minor("amountMinor"))} across " +
                    accounts.filter { it.text("currency") == currency }.joinToString(", ") { "${it.text("accountName")} ${money(currency, it.minor("availableBalanceMinor"))}" } +
                    " (bank connection ${fcc.text("revolutConnectionState")})"
            }
            taxHeld.forEach {
                assessments += "${money(it.text("currency"), it.minor("availableBalanceMinor"))} in ${it.text("accountName")} is held for tax, not operating cash"
            }
            // Each invoice entry yields one fact with its gross amount, status and remaining
            // balance.
            invoices.array("entries").map { it.jsonObject }.forEach {
                val currency = it.text("currency")
                facts += "Invoice ${it.text("invoiceReference")} to ${it.text("customerName")}: ${money(currency, it.minor("invoicedGrossMinor"))} ${it.text("status")}, balance ${money(currency, it.minor("invoiceBalanceMinor"))}"
            }
            fcc.array("monthlyRecognisedRevenue").map { it.jsonObject }.forEach {
                val currency = it.text("currency")
                facts += "This month invoiced ${money(currency, it.minor("invoicedExTaxMinor"))} ex-GST plus ${money(currency, it.minor("taxMinor"))} GST; " +
                    "${money(currency, it.minor("recognisedRevenueExTaxMinor"))} recognised revenue"
                // For example, 500000 minor invoiced and 300000 recognised in NZD recommends
                // recognising "NZ$2,000.00".
                if (it.minor("recognisedRevenueExTaxMinor") < it.minor("invoicedExTaxMinor")) {
                    recommendations += "Recognise the ${money(currency, it.minor("invoicedExTaxMinor") - it.minor("recognisedRevenueExTaxMinor"))} of invoiced work still unrecognised as it is delivered"
                }
            }
            // Without a run rate there is no spend fact and no runway risk.
            val perDay = opsCost.runRateSpendNzdPerDay
            if (perDay != null) {
                facts += "Platform spend runs at ${nzd(perDay)}/day, about ${nzd(perDay * 30)} over 30 days"
                // Operating cash is the sum, in minor units, of NZD accounts not held for tax.
                val operatingMinor = accounts.filter { it !in taxHeld && it.text("currency") == "NZD" }.sumOf { it.minor("availableBalanceMinor") }
                // For example, 1000000 minor (10,000.00) at 50 per day gives 200 days, which is
                // under 365, so a risk and a spend recommendation follow. A rate of zero or below
                // yields null and no risk.
                val days = if (perDay > 0) operatingMinor / 100.0 / perDay else null
                if (days != null && days < 365) {
                    risks += "Cash is constrained: operating cash of ${money("NZD", operatingMinor)} outside tax accounts covers about ${days.toInt()} days of platform spend"
                    recommendations += "Keep platform spend at or below ${nzd(perDay)}/day until new revenue is collected"
                }
            }
            // A missing or empty receivables array recommends raising the next invoice.
            val outstanding = fcc.array("pendingAndOutstandingReceivables")
            recommendations += if (outstanding.isEmpty()) "Raise the next invoice: no receivables are outstanding" else "Collect the ${outstanding.size} outstanding receivable(s)"
            if (taxHeld.isNotEmpty()) recommendations += "Leave ${taxHeld.joinToString(", ") { it.text("accountName") }} untouched for the next GST return"
            // An exception entry that is not an object is shown as its JSON text.
            fcc.array("financialExceptions").forEach { risks += "Financial exception: ${it.jsonObjectOrNull()?.text("summary") ?: it.toString()}" }
            return CompanyExecutiveInput(
                "calder", context.tenantId, mode, facts, assessments, risks, recommendations,
                listOf("calder://finance-control-centre", "calder://invoices", "ops://cost"), Clock.System.now(),
                contributionKind = CompanyContributionKind.SOURCE_SNAPSHOT,
            )
        }

        /**
         * A missing or non-array field yields an empty array, so the loops above simply do
         * nothing.
         */
        private fun JsonObject.array(name: String): JsonArray = (this[name] as? JsonArray) ?: JsonArray(emptyList())
        private fun JsonObject.text(name: String): String = this[name]?.jsonPrimitive?.content.orEmpty()
        /**
         * A missing or non-integer value counts as 0; for example, "12.5" gives 0.
         */
        private fun JsonObject.minor(name: String): Long = this[name]?.jsonPrimitive?.longOrNull ?: 0L
        private fun kotlinx.serialization.json.JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

        /**
         * Minor units are scaled by two decimals: 123456 becomes "NZ$1,234.56" in NZD and "USD
         * 1,234.56" in USD.
         */
        private fun money(currency: String, minor: Long): String =
            symbol(currency) + format(BigDecimal.valueOf(minor, 2))

        /**
         * The daily amount is rounded half-up to cents before formatting.
         */
        private fun nzd(amount: Double): String = "NZ$" + format(BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP))

        /**
         * Locale.ROOT fixes comma grouping and a dot decimal, whatever the host's locale.
         */
        private fun format(amount: BigDecimal): String =
            DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.ROOT)).format(amount)

        /**
         * Only NZD gets a symbol; any other currency is shown as its code followed by a space.
         */
        private fun symbol(currency: String) = if (currency == "NZD") "NZ$" else "$currency "
    }
}
