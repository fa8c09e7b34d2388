package app.host.engineering

import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.days

/** Rules of AXIOM's runtime that do not depend on stored records. */
object AxiomRuntimeEngine {
    /** The company's own tenants (the internal workspace and Founder HQ), whose technology baseline AXIOM keeps. */
    private val CORPORATE_TENANTS = setOf("colter-internal", "colter-hq", "tenant-colter-hq", "tnt-colter-limited", "tnt-011d565e0eb01f95")

    /**
     * The id is trimmed, so surrounding spaces are ignored. A blank or null id is never corporate.
     */
    fun isCorporateColterTenant(tenantId: String?): Boolean = tenantId?.trim()?.takeIf(String::isNotEmpty) in CORPORATE_TENANTS
}

/** A report handed to AXIOM (for now a quality signal); [meta] holds when its evidence was observed, as an ISO instant. */
@Serializable
class AxiomReportDto {
    /**
     * These fields are mutable so that handleApi can overwrite tenant and mode with the caller's
     * before recording.
     */
    var signalId: String? = null
    var tenantId: String? = null
    var dataClassification: String? = null
    var dimension: String? = null
    var componentId: String? = null
    var status: String? = null
    var summary: String? = null
    var evidenceRefs: List<String> = emptyList()
    var meta: String? = null
}

/** A SOREN finding's remediation handed to AXIOM's plan. */
@Serializable
data class AxiomSorenRemediationRequest(val findingId: String, val title: String, val detail: String, val evidenceRefs: List<String> = emptyList())

/** One part of the platform AXIOM watches; the catalogue is the same for every corporate tenant. */
@Serializable
data class AxiomComponentDto(val componentId: String, val name: String, val layer: String, val status: String = "ACTIVE")

/** A quality signal of one dimension; [observedAt] is null when the time of its evidence is not known. */
@Serializable
data class AxiomQualitySignalDto(
    val signalId: String,
    val tenantId: String,
    val dataClassification: String,
    val dimension: String,
    val componentId: String?,
    val status: String,
    val summary: String,
    val evidenceRefs: List<String> = emptyList(),
    val observedAt: Instant? = null,
)

/** One scorecard dimension: its healthy and unknown signals, and how fresh its newest evidence is (FRESH, STALE or UNKNOWN). */
@Serializable
data class AxiomScorecardDimensionDto(val dimension: String, val healthySignals: Int, val unknownSignals: Int, val evidenceFreshness: String)

@Serializable
data class AxiomScorecardDto(val dimensions: List<AxiomScorecardDimensionDto>)

@Serializable
data class AxiomReleaseStateDto(val releaseId: String, val readinessVerdict: String, val summary: String, val evidenceRefs: List<String> = emptyList())

/** The technical posture of the ECL customer portal as AXIOM knows it. */
@Serializable
data class AxiomEclTechnicalPostureDto(val eclPortalReadiness: String)

/** Work handed to AXIOM by another executive (for now SOREN's remediations), as `axiom_executive_handoff` keeps it. */
@Serializable
data class AxiomHandoffDto(
    val handoffId: String,
    val tenantId: String,
    val dataClassification: String,
    val sourceExecutive: String,
    val targetExecutive: String,
    val sourceRecordId: String,
    val title: String,
    val detail: String,
    val status: String,
    val evidenceRefs: List<String>,
    val createdAt: String,
)

/** One AXIOM consultation as `axiom_executive_run` keeps it; older rows may hold an opaque payload instead. */
@Serializable
data class AxiomRunDto(
    val runId: String,
    val tenantId: String,
    val dataClassification: String,
    val principalId: String,
    val action: String,
    val correlationId: String,
    val question: String,
    val facts: List<String>,
    val status: String,
    val toolCalls: Int,
    val durationMs: Long,
    val createdAt: String,
)

/** AXIOM's workspace for one tenant and data classification. */
@Serializable
data class AxiomWorkspaceDto(
    val tenantId: String,
    val dataClassification: String,
    val components: List<AxiomComponentDto>,
    val qualitySignals: List<AxiomQualitySignalDto>,
    val scorecard: AxiomScorecardDto,
    val releaseState: AxiomReleaseStateDto?,
    val platformHealth: Map<String, String>,
    val eclTechnicalPosture: AxiomEclTechnicalPostureDto,
)

/**
 * AXIOM, the technology executive: the platform's components, quality signals, scorecard and
 * release state per tenant. A corporate tenant gets the company's technology baseline on first
 * read (inserted only where absent, so one tenant's seeding never overwrites another's records or
 * a later report). Platform probes and the ECL portal are not observed by AXIOM, so they read
 * UNKNOWN rather than a guessed health.
 */
class AxiomTechnologyExecutiveService(private val database: Database, private val clock: Clock = Clock.System) {

    /**
     * Answers AXIOM's API: reads are open to the caller; anything that changes records needs
     * [stepUpVerified]. `POST /quality-signals` records a quality signal and `POST /soren-remediations`
     * takes in a SOREN remediation, both for [tenantId] in [mode] whatever the body names.
     */
    fun handleApi(
        tenantId: String,
        principalId: String,
        stepUpVerified: Boolean,
        method: String,
        path: String,
        mode: String,
        body: String?,
    ): Pair<Int, String> {
        // Checked before routing, so any non-GET without step-up is refused, even one to an
        // unknown path that would otherwise answer 404.
        if (method != "GET" && !stepUpVerified) return 403 to error("STEP_UP_REQUIRED", "Changing AXIOM records needs a recent step-up")
        return when ("$method $path") {
            "GET /workspace" -> 200 to json.encodeToString(AxiomWorkspaceDto.serializer(), workspace(tenantId, mode))
            "POST /quality-signals" -> {
                val report = runCatching { json.decodeFromString(AxiomReportDto.serializer(), body.orEmpty()) }
                    .getOrElse { return 400 to error("INVALID_REQUEST", "A quality signal is a JSON report") }
                // Tenant and mode come from the caller, never from the body.
                report.tenantId = tenantId
                report.dataClassification = mode
                // Any failure here becomes 400 with its message, such as a missing signalId or
                // dimension, or an id already held in another mode.
                val signal = runCatching { recordQualitySignal(report) }.getOrElse { return 400 to error("INVALID_REQUEST", it.message ?: "Invalid report") }
                200 to json.encodeToString(AxiomQualitySignalDto.serializer(), signal)
            }
            "POST /soren-remediations" -> {
                val r = runCatching { json.decodeFromString(AxiomSorenRemediationRequest.serializer(), body.orEmpty()) }
                    .getOrElse { return 400 to error("INVALID_REQUEST", "A remediation needs findingId, title and detail") }
                // Unlike a quality signal, a failure while taking in the remediation is not turned
                // into 400.
                200 to json.encodeToString(AxiomHandoffDto.serializer(), intakeSorenRemediation(tenantId, r.findingId, r.title, r.detail, mode, r.evidenceRefs))
            }
            else -> 404 to error("NOT_FOUND", "AXIOM has no $method $path")
        }
    }

    fun workspace(tenantId: String, mode: String): AxiomWorkspaceDto {
        // Listing signals seeds the baseline first, so the release read below sees the seeded
        // release record on a tenant's first read.
        val signals = listQualitySignals(tenantId, mode)
        return AxiomWorkspaceDto(
            tenantId, mode, listComponents(tenantId, mode), signals, scorecard(signals),
            loadRecords("axiom_release_state", tenantId, mode, AxiomReleaseStateDto.serializer()).lastOrNull(),
            PLATFORM_PROBES.associateWith { UNKNOWN },
            AxiomEclTechnicalPostureDto(UNKNOWN),
        )
    }

    fun listComponents(tenantId: String, mode: String): List<AxiomComponentDto> {
        ensureBaseline(tenantId, mode)
        return loadRecords("axiom_component", tenantId, mode, AxiomComponentDto.serializer())
    }

    /** The tenant's signals of the scorecard's dimensions; rows of retired dimensions are not part of it. */
    fun listQualitySignals(tenantId: String, mode: String): List<AxiomQualitySignalDto> {
        ensureBaseline(tenantId, mode)
        // Signals of dimensions outside DIMENSIONS stay stored but drop out here and from the
        // scorecard.
        return loadRecords("axiom_quality_signal", tenantId, mode, AxiomQualitySignalDto.serializer()).filter { it.dimension in DIMENSIONS }
    }

    /** Stores a reported quality signal, replacing an earlier report with the same id. */
    fun recordQualitySignal(report: AxiomReportDto): AxiomQualitySignalDto {
        // Without a classification the signal is LIVE, and without a status it is UNKNOWN. A meta
        // that is not an ISO instant gives a null observedAt, so the signal is counted but does
        // not affect freshness.
        val signal = AxiomQualitySignalDto(
            signalId = requireNotNull(report.signalId) { "signalId is required" },
            tenantId = requireNotNull(report.tenantId) { "tenantId is required" },
            dataClassification = report.dataClassification ?: "LIVE",
            dimension = requireNotNull(report.dimension) { "dimension is required" },
            componentId = report.componentId,
            status = report.status ?: UNKNOWN,
            summary = report.summary.orEmpty(),
            evidenceRefs = report.evidenceRefs,
            observedAt = report.meta?.let { runCatching { Instant.parse(it) }.getOrNull() },
        )
        // Replacing works only within the same mode: an id held in another mode throws instead of
        // moving.
        saveRecord("axiom_quality_signal", signal.tenantId, signal.signalId, signal.dataClassification, signal.status,
            json.encodeToString(AxiomQualitySignalDto.serializer(), signal), replace = true)
        return signal
    }

    /**
     * Takes a SOREN finding's remediation into AXIOM's plan for the tenant: one handoff per finding
     * (`ax-soren-intake-<findingId>`), PLANNED until AXIOM or SOREN records otherwise; a repeated
     * intake answers the handoff already held.
     */
    fun intakeSorenRemediation(
        tenantId: String,
        findingId: String,
        title: String,
        detail: String,
        dataClassification: String = "LIVE",
        evidenceRefs: List<String> = emptyList(),
    ): AxiomHandoffDto {
        // The handoff id is derived from the finding id alone, so a second intake of the same
        // finding for the same tenant names the same record.
        val handoff = AxiomHandoffDto(
            "ax-soren-intake-$findingId", tenantId.trim(), dataClassification, "soren", "axiom", findingId, title, detail, "PLANNED",
            evidenceRefs, clock.now().toString(),
        )
        // With replace = false, an existing handoff keeps its status, text and createdAt.
        saveRecord("axiom_executive_handoff", handoff.tenantId, handoff.handoffId, dataClassification, handoff.status,
            json.encodeToString(AxiomHandoffDto.serializer(), handoff), replace = false)
        // The stored row is answered. If it is held under another mode or no longer decodes, the
        // lookup misses and the handoff built here is returned.
        return loadRecords("axiom_executive_handoff", handoff.tenantId, dataClassification, AxiomHandoffDto.serializer())
            .firstOrNull { it.handoffId == handoff.handoffId } ?: handoff
    }

    /**
     * AXIOM's answer from its own records of the tenant and mode (components, quality signals by
     * status, the latest release verdict, handoffs taken in), recorded as a run with its duration.
     * Reading does not seed the corporate baseline.
     */
    fun consult(tenantId: String, mode: String, principalId: String, question: String): AxiomRunDto {
        val started = System.nanoTime()
        val tenant = tenantId.trim()
        val components = loadRecords("axiom_component", tenant, mode, AxiomComponentDto.serializer())
        val signals = loadRecords("axiom_quality_signal", tenant, mode, AxiomQualitySignalDto.serializer())
        val release = loadRecords("axiom_release_state", tenant, mode, AxiomReleaseStateDto.serializer()).lastOrNull()
        // Handoffs are counted from the status column, so rows whose payload no longer decodes
        // still count.
        val handoffs = database.withConnection { c ->
            c.query("SELECT status FROM axiom_executive_handoff WHERE tenant_id = ? AND data_classification = ?", tenant, mode) { it.getString(1) }
        }
        // Counts are grouped by status in sorted order, so the same records give the same facts,
        // such as "Quality signals: HEALTHY 8, UNKNOWN 1".
        val facts = listOf(
            "AXIOM records ${components.size} platform component(s) for $tenant in $mode",
            if (signals.isEmpty()) "No quality signals recorded in $mode"
            else "Quality signals: " + signals.groupingBy { it.status }.eachCount().toSortedMap().entries.joinToString(", ") { "${it.key} ${it.value}" },
            release?.let { "Latest release ${it.releaseId}: ${it.readinessVerdict}" } ?: "No release state recorded in $mode",
            "Handoffs taken in: ${handoffs.size}" + if (handoffs.isEmpty()) "" else " (" + handoffs.groupingBy { it }.eachCount().toSortedMap().entries.joinToString(", ") { "${it.key} ${it.value}" } + ")",
        )
        // Duration rounds up to whole milliseconds: 1 ns gives 1 ms and 1_000_001 ns gives 2 ms.
        val run = AxiomRunDto(
            "axiom-run-" + java.util.UUID.randomUUID(), tenant, mode, principalId, "axiom.consult", "corr-" + java.util.UUID.randomUUID(),
            question, facts, "COMPLETED", 0, (System.nanoTime() - started + 999_999) / 1_000_000, clock.now().toString(),
        )
        // A fresh run id means this always inserts.
        saveRecord("axiom_executive_run", tenant, run.runId, mode, run.status, json.encodeToString(AxiomRunDto.serializer(), run), replace = false)
        return run
    }

    private fun scorecard(signals: List<AxiomQualitySignalDto>): AxiomScorecardDto {
        val now = clock.now()
        return AxiomScorecardDto(
            DIMENSIONS.map { dimension ->
                val of = signals.filter { it.dimension == dimension }
                // Only signals with an observedAt decide freshness. Baseline signals carry none,
                // so a dimension holding only those reads UNKNOWN.
                val newest = of.mapNotNull { it.observedAt }.maxOrNull()
                AxiomScorecardDimensionDto(
                    dimension, of.count { it.status == "HEALTHY" }, of.count { it.status == UNKNOWN },
                    when {
                        newest == null -> UNKNOWN
                        // Evidence exactly seven days old is still FRESH.
                        now - newest <= FRESH_FOR -> "FRESH"
                        else -> "STALE"
                    },
                )
            },
        )
    }

    /**
     * Inserts the corporate baseline's records the tenant does not hold yet; other tenants get none. The
     * baseline is a starting record, not an observation: its summaries say so and its freshness reads UNKNOWN
     * until a report with evidence replaces it.
     */
    private fun ensureBaseline(tenantId: String, mode: String) {
        if (!AxiomRuntimeEngine.isCorporateColterTenant(tenantId)) return
        val tenant = tenantId.trim()
        // Every read re-checks each baseline record with one query per record. A record the tenant
        // already holds, even in another mode, is left as it is.
        BASELINE_COMPONENTS.forEach {
            saveRecord("axiom_component", tenant, it.componentId, mode, it.status, json.encodeToString(AxiomComponentDto.serializer(), it), replace = false)
        }
        BASELINE_SIGNALS.forEach { (dimension, componentId, summary) ->
            val signal = AxiomQualitySignalDto(
                "sig-baseline-${dimension.lowercase().replace('_', '-')}", tenant, mode, dimension, componentId, "HEALTHY", summary,
                listOf("axiom://baseline/${dimension.lowercase()}"),
            )
            saveRecord("axiom_quality_signal", tenant, signal.signalId, mode, signal.status, json.encodeToString(AxiomQualitySignalDto.serializer(), signal), replace = false)
        }
        val release = AxiomReleaseStateDto(
            "release-baseline", "READY", "Baseline release record; AXIOM has observed no gate run for it",
            listOf("axiom://baseline/release"),
        )
        saveRecord("axiom_release_state", tenant, release.releaseId, mode, release.readinessVerdict,
            json.encodeToString(AxiomReleaseStateDto.serializer(), release), replace = false)
    }

    // Existence is checked by tenant and id across all modes. An absent record is inserted. A
    // present one with replace updates only the row of the same mode, otherwise
    // IllegalArgumentException. A present one without replace is left unchanged.
    private fun saveRecord(table: String, tenantId: String, id: String, mode: String, status: String, payload: String, replace: Boolean) {
        val now = clock.now().toString()
        database.withConnection { c ->
            val exists = c.query("SELECT 1 FROM $table WHERE tenant_id = ? AND id = ?", tenantId, id) { true }.isNotEmpty()
            when {
                !exists -> c.update(
                    "INSERT INTO $table(id, tenant_id, data_classification, status, created_at, updated_at, payload_json) VALUES (?,?,?,?,?,?,?)",
                    id, tenantId, mode, status, now, now, payload,
                )
                replace -> require(
                    c.update(
                        "UPDATE $table SET data_classification = ?, status = ?, updated_at = ?, payload_json = ? WHERE tenant_id = ? AND id = ? AND data_classification = ?",
                        mode, status, now, payload, tenantId, id, mode,
                    ) > 0,
                ) { "$id is already recorded in another mode" }
            }
        }
    }

    // Rows are ordered by creation then id, so lastOrNull is the most recently created record.
    // Rows that do not decode are skipped without notice.
    private fun <T> loadRecords(table: String, tenantId: String, mode: String, serializer: KSerializer<T>): List<T> =
        database.withConnection { c ->
            c.query(
                "SELECT payload_json FROM $table WHERE tenant_id = ? AND data_classification = ? ORDER BY created_at, id",
                tenantId.trim(), mode,
            ) { it.getString("payload_json") }
        }.mapNotNull { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    // Error bodies are {"error": code, "message": text}.
    private fun error(code: String, message: String) =
        json.encodeToString(AxiomError.serializer(), AxiomError(code, message))

    @Serializable
    private data class AxiomError(val error: String, val message: String)

    private companion object {
        const val UNKNOWN = "UNKNOWN"
        val FRESH_FOR = 7.days
        // encodeDefaults writes empty lists and nulls into stored payloads. ignoreUnknownKeys lets
        // payloads with fields these classes lack still decode.
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

        /** The eight dimensions the baseline measures, then those that have no signal of their own yet. */
        val DIMENSIONS = listOf(
            "BUILD_AND_CI", "TEST_QUALITY", "SCHEMA_PARITY", "ARCHITECTURE", "RELEASE_READINESS", "RUNTIME_RELIABILITY",
            "OBSERVABILITY", "SECURITY_REMEDIATION", "PERFORMANCE", "TECHNICAL_DEBT", "DEVELOPER_THROUGHPUT", "AI_RUNTIME_GOVERNANCE",
        )

        /** The probes of the running platform; AXIOM does not run them, so it reports each UNKNOWN. */
        val PLATFORM_PROBES = listOf("hostedApi", "database", "identity", "backups", "modelProviders")

        // Every baseline component is ACTIVE by the class default.
        val BASELINE_COMPONENTS = listOf(
            AxiomComponentDto("comp-services-host", "Services host (Ktor)", "SERVICE"),
            AxiomComponentDto("comp-web-app", "Web app", "CLIENT"),
            AxiomComponentDto("comp-desktop-app", "Desktop app", "CLIENT"),
            AxiomComponentDto("comp-local-database", "Local database (SQLite)", "DATA"),
            AxiomComponentDto("comp-hosted-database", "Hosted database (Azure SQL)", "DATA"),
            AxiomComponentDto("comp-identity", "Sign-in and tenant resolution", "SECURITY"),
            AxiomComponentDto("comp-customer-portal", "Customer portal", "SERVICE"),
            AxiomComponentDto("comp-founder-hq", "Founder HQ", "SERVICE"),
            AxiomComponentDto("comp-conversation-runtime", "Conversation runtime", "RUNTIME"),
            AxiomComponentDto("comp-quick-chat", "Quick chat", "RUNTIME"),
            AxiomComponentDto("comp-agent-response-runtime", "Agent response runtime", "RUNTIME"),
            AxiomComponentDto("comp-instruction-execution", "Instruction execution", "RUNTIME"),
            AxiomComponentDto("comp-executive-runtime", "Executive runtime", "RUNTIME"),
            AxiomComponentDto("comp-company-operating-system", "Company operating system", "RUNTIME"),
            AxiomComponentDto("comp-model-providers", "Model providers and routing", "INTEGRATION"),
            AxiomComponentDto("comp-module-connectors", "Module connectors", "INTEGRATION"),
            AxiomComponentDto("comp-security-governance", "Security governance and kill switches", "SECURITY"),
            AxiomComponentDto("comp-audit-chain", "Security audit chain", "SECURITY"),
            AxiomComponentDto("comp-backup-restore", "Backup and restore", "OPERATIONS"),
            AxiomComponentDto("comp-operations", "Operations and observability", "OPERATIONS"),
            AxiomComponentDto("comp-commercial-ledger", "Commercial ledger", "COMMERCIAL"),
            AxiomComponentDto("comp-delivery", "Delivery daemon", "RUNTIME"),
        )

        // Each entry is (dimension, componentId, summary). Each dimension must be in DIMENSIONS,
        // or its signal never shows in listings or the scorecard.
        val BASELINE_SIGNALS = listOf(
            Triple("BUILD_AND_CI", "comp-services-host", "Baseline: build and CI (not observed by AXIOM)"),
            Triple("TEST_QUALITY", "comp-services-host", "Baseline: the test suite (not observed by AXIOM)"),
            Triple("SCHEMA_PARITY", "comp-hosted-database", "Baseline: local and hosted schemas applied from one definition"),
            Triple("ARCHITECTURE", "comp-services-host", "Baseline: routes reach services and repositories without test code between"),
            Triple("RELEASE_READINESS", "comp-services-host", "Baseline: release gates (not observed by AXIOM)"),
            Triple("RUNTIME_RELIABILITY", "comp-services-host", "Baseline: the host starts and answers its health probe (not observed by AXIOM)"),
            Triple("OBSERVABILITY", "comp-operations", "Baseline: operations home reads the host's own records"),
            Triple("SECURITY_REMEDIATION", "comp-security-governance", "Baseline: no security remediation recorded yet"),
        )
    }
}
