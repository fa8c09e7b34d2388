package app.host.security

import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The security platform SOREN reads its posture from. */
class SorenSecurityPlatformService

/** Who calls SOREN: a verified user acting for one tenant. */
data class SorenSecurityPrincipal(val userId: String, val tenantId: String)

/** A question to SOREN about one data mode (LIVE, SANDBOX or SYNTHETIC_TEST). */
@Serializable
data class SorenConsultRequest(val question: String, val dataMode: String = "LIVE")

/** One SOREN consultation as recorded: who asked what, the answer's facts, and its measured duration. */
@Serializable
data class SorenRunDto(
    val runId: String,
    val tenantId: String,
    val dataMode: String,
    val principalId: String,
    val correlationId: String,
    val question: String,
    val facts: List<String>,
    val status: String,
    val toolCalls: Int,
    val durationMs: Long,
    val createdAt: String,
)

/** Work SOREN hands to another executive, with the evidence behind it. */
@Serializable
data class SorenHandoffDto(
    val handoffId: String,
    val sourceTenantId: String,
    val targetExecutiveId: String,
    val handoffType: String,
    val title: String,
    val summary: String,
    val requestDetail: String,
    val dataClassification: String,
    val evidenceRefs: List<String>,
    val status: String,
    val createdBy: String,
    val createdAt: String,
)

/**
 * SOREN, the security executive, over the host's database and its security [platform]. Its
 * records (runs, findings, handoffs) are kept per tenant and data mode. Founder HQ's tenants keep
 * SOREN's HQ work in the company's native tenant ([nativeHqTenant]); a customer surface only ever
 * sees the tenant's own records.
 */
class SorenSecurityExecutiveService(
    private val database: Database,
    private val platform: SorenSecurityPlatformService = SorenSecurityPlatformService(),
) {
    /** Records a consultation for [tenantId] itself (its own namespace). */
    fun consult(principal: SorenSecurityPrincipal, tenantId: String, request: SorenConsultRequest): SorenRunDto {
        // A tenant the principal does not act for throws IllegalArgumentException. handleApi
        // instead answers such a case with 403.
        requireScope(principal, tenantId)
        return recordConsultation(principal.userId, tenantId, mode(request.dataMode), request.question)
    }

    /** The recorded runs of [tenantId] in [mode], newest first. */
    fun listRuns(principal: SorenSecurityPrincipal, tenantId: String, mode: String): List<SorenRunDto> {
        requireScope(principal, tenantId)
        return runs(listOf(tenantId), mode(mode))
    }

    fun createHandoff(
        principal: SorenSecurityPrincipal,
        sourceTenantId: String,
        targetExecutiveId: String,
        handoffType: String,
        title: String,
        summary: String,
        requestDetail: String,
        dataClassification: String,
        evidenceRefs: List<String>,
    ): SorenHandoffDto {
        // dataClassification passes through mode(), so it must be one of the three data modes. Its
        // normalized form goes into both the payload and the data_mode column.
        requireScope(principal, sourceTenantId)
        val now = Clock.System.now().toString()
        val handoff = SorenHandoffDto(
            "soren-handoff-" + UUID.randomUUID(), sourceTenantId, targetExecutiveId, handoffType, title, summary, requestDetail,
            mode(dataClassification), evidenceRefs, "OPEN", principal.userId, now,
        )
        database.withConnection { c ->
            c.update(
                "INSERT INTO soren_executive_handoff(handoff_id, tenant_id, data_mode, status, created_at, updated_at, payload_json) VALUES (?,?,?,?,?,?,?)",
                handoff.handoffId, sourceTenantId, handoff.dataClassification, handoff.status, now, now,
                json.encodeToString(SorenHandoffDto.serializer(), handoff),
            )
        }
        return handoff
    }

    /**
     * SOREN's API. `POST consult` records a consultation (on Founder HQ, in the company's native
     * tenant); `GET activity` lists the runs of the mode: a customer surface its tenant's own, Founder
     * HQ those and the native tenant's.
     */
    fun handleApi(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        customerSurface: Boolean,
        method: String,
        path: String,
        mode: String,
        body: String?,
    ): Pair<Int, String> {
        // This check comes first, so a mismatched tenant is 403 even when the mode or the path is
        // invalid.
        if (principal.tenantId != tenantId) return 403 to error("TENANT_MISMATCH", "The caller does not act for $tenantId")
        // Modes are trimmed and uppercased, so " sandbox " becomes SANDBOX. An unknown mode is 400
        // here, whereas consult and listRuns would throw.
        val dataMode = runCatching { mode(mode) }.getOrElse { return 400 to error("INVALID_MODE", "Unknown data mode $mode") }
        // native is non-null only for the two HQ tenant ids, and only when the call is not from a
        // customer surface.
        val native = nativeHqTenant(tenantId).takeUnless { customerSurface }
        // Slashes around the path are ignored, so "/consult/" matches "consult". The method must
        // match exactly, case included.
        return when ("$method ${path.trim('/')}") {
            "POST consult" -> {
                // A missing body is decoded as an empty string, which fails. A body without a
                // question also fails to decode, because question has no default.
                val request = runCatching { json.decodeFromString(SorenConsultRequest.serializer(), body.orEmpty()) }
                    .getOrElse { return 400 to error("INVALID_REQUEST", "A consultation needs a question") }
                if (request.question.isBlank()) return 400 to error("INVALID_REQUEST", "A consultation needs a question")
                // An HQ consultation is stored under the native tenant, and GET activity lists
                // that tenant too, so the run shows up there.
                200 to json.encodeToString(SorenRunDto.serializer(), recordConsultation(principal.userId, native ?: tenantId, dataMode, request.question))
            }
            "GET activity" -> 200 to json.encodeToString(SorenActivityDto.serializer(), SorenActivityDto(tenantId, dataMode, runs(listOfNotNull(tenantId, native), dataMode)))
            else -> 404 to error("NOT_FOUND", "SOREN has no $method $path")
        }
    }

    /** The runs of [tenantIds] in [mode], newest first by instant. */
    fun runs(tenantIds: List<String>, mode: String): List<SorenRunDto> = database.withConnection { c ->
        tenantIds.distinct().flatMap { tenant ->
            c.query("SELECT payload_json FROM soren_executive_run WHERE tenant_id = ? AND data_mode = ?", tenant, mode) {
                // Runs are rebuilt from payload_json alone; the tenant_id and data_mode columns
                // only filter the rows. Ties on createdAt are ordered by runId, so the listing
                // order is stable.
                json.decodeFromString(SorenRunDto.serializer(), it.getString(1))
            }
        }
    }.sortedWith(compareByDescending<SorenRunDto> { Instant.parse(it.createdAt) }.thenBy { it.runId })

    /** Answers from SOREN's own records of the namespace: its findings by status and the handoffs it has open. */
    private fun recordConsultation(principalId: String, tenantId: String, mode: String, question: String): SorenRunDto {
        val started = System.nanoTime()
        // Each finding fact reads like "OPEN 3", ordered by status. A COUNT(*) without GROUP BY
        // yields exactly one row even when nothing matches, so single() holds.
        val (findings, handoffs) = database.withConnection { c ->
            c.query("SELECT status, COUNT(*) FROM soren_security_finding WHERE tenant_id = ? AND data_mode = ? GROUP BY status ORDER BY status", tenantId, mode) {
                "${it.getString(1)} ${it.getInt(2)}"
            } to c.query("SELECT COUNT(*) FROM soren_executive_handoff WHERE tenant_id = ? AND data_mode = ? AND status = 'OPEN'", tenantId, mode) { it.getInt(1) }.single()
        }
        val facts = listOf(
            if (findings.isEmpty()) "SOREN has no security findings recorded for $tenantId in $mode" else "Security findings in $mode: ${findings.joinToString(", ")}",
            "Open SOREN handoffs in $mode: $handoffs",
            "Question recorded: $question",
        )
        val now = Clock.System.now().toString()
        // The duration rounds up to whole milliseconds: 1 ns gives 1 ms, 1_000_000 ns gives 1 ms,
        // and 1_000_001 ns gives 2 ms.
        val run = SorenRunDto(
            "soren-run-" + UUID.randomUUID(), tenantId, mode, principalId, "corr-" + UUID.randomUUID(), question, facts, "COMPLETED", 0,
            (System.nanoTime() - started + 999_999) / 1_000_000, now,
        )
        // The run is written on its own connection after the read, so the facts describe the
        // records as they stood before this run.
        database.withConnection { c ->
            c.update(
                "INSERT INTO soren_executive_run(run_id, tenant_id, data_mode, status, created_at, updated_at, payload_json) VALUES (?,?,?,?,?,?,?)",
                run.runId, tenantId, mode, run.status, now, now, json.encodeToString(SorenRunDto.serializer(), run),
            )
        }
        return run
    }

    private fun requireScope(principal: SorenSecurityPrincipal, tenantId: String) =
        require(principal.tenantId == tenantId) { "${principal.userId} does not act for $tenantId" }

    private fun error(code: String, message: String) = json.encodeToString(SorenError.serializer(), SorenError(code, message))

    @Serializable
    private data class SorenError(val error: String, val message: String)

    @Serializable
    data class SorenActivityDto(val tenantId: String, val dataMode: String, val runs: List<SorenRunDto>)

    companion object {
        // ignoreUnknownKeys lets stored payloads that carry extra fields still decode.
        // encodeDefaults writes defaulted fields such as dataMode into the JSON.
        private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
        private val MODES = setOf("LIVE", "SANDBOX", "SYNTHETIC_TEST")

        /** The company's native tenant, where SOREN keeps Founder HQ's work for the HQ tenants. */
        const val NATIVE_HQ_TENANT = "tnt-276ae49a56a663f4"

        // Every other tenant id gets null, and with null the caller's own tenant is used.
        fun nativeHqTenant(tenantId: String): String? = NATIVE_HQ_TENANT.takeIf { tenantId in setOf("colter-hq", "tenant-colter-hq") }

        private fun mode(value: String): String = value.trim().uppercase().also { require(it in MODES) { "Unknown data mode $value" } }
    }
}
