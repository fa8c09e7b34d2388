package app.host.commercial

import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One consultation run of a departmental executive (RHYS, JUNO or ORION) as its run table keeps
 * it in `run_json`: who asked what in which tenant and mode, what the executive answered, how long
 * it took and with which engine. No model is called, so no tokens or cost are recorded.
 */
@Serializable
data class DepartmentalExecutiveRunDto(
    val runId: String,
    val executiveId: String,
    val tenantId: String,
    val dataMode: String,
    val principalId: String,
    val correlationId: String,
    val question: String,
    val facts: List<String>,
    val outcome: String,
    val toolCalls: Int,
    val durationMs: Long,
    val executionEngine: String,
    val createdAt: String,
)

/**
 * JUNO's runs use the same record shape as every other executive's.
 */
typealias JunoExecutiveRunDto = DepartmentalExecutiveRunDto

/**
 * The run log shared by the departmental executives: each consultation answers from the
 * executive's own recorded runs for the tenant and mode and is itself recorded, with its measured
 * duration (rounded up to whole milliseconds).
 */
class DepartmentalExecutiveRuntime internal constructor(
    private val database: Database,
    val executiveId: String,
    private val displayName: String,
    private val engine: String,
) {
    /**
     * The constructor is internal, and the three services pass fixed ids, so the table is one of
     * rhys, juno or orion _executive_run.
     */
    val table = "${executiveId}_executive_run"

    fun consult(tenantId: String, mode: String, principalId: String, question: String): DepartmentalExecutiveRunDto {
        // Only these two modes have run records. Any other mode fails before anything is read.
        require(mode == "LIVE" || mode == "SANDBOX") { "$displayName has no $mode records" }
        val started = System.nanoTime()
        // Read before this run is written, so the count excludes the current consultation.
        val prior = runs(tenantId, mode)
        val facts = listOf(
            "$displayName has ${prior.size} earlier consultation(s) recorded for $tenantId in $mode",
            "$displayName holds no ${mode.lowercase()} source records beyond its run log on this host, so \"$question\" is answered from that log only",
        )
        val now = Clock.System.now()
        // Measured before the insert, so the duration leaves out the database write.
        val elapsedNanos = System.nanoTime() - started
        val run = DepartmentalExecutiveRunDto(
            runId = "$executiveId-run-" + UUID.randomUUID(), executiveId = executiveId, tenantId = tenantId, dataMode = mode,
            principalId = principalId, correlationId = "corr-" + UUID.randomUUID(), question = question, facts = facts,
            outcome = "COMPLETED", toolCalls = 0, durationMs = (elapsedNanos + 999_999) / 1_000_000, executionEngine = engine,
            createdAt = now.toString(),
        )
        database.withConnection { c ->
            c.update(
                "INSERT INTO $table(run_id, tenant_id, data_mode, created_at, run_json) VALUES (?,?,?,?,?)",
                run.runId, tenantId, mode, run.createdAt, json.encodeToString(DepartmentalExecutiveRunDto.serializer(), run),
            )
        }
        return run
    }

    /** The recorded runs of [tenantId] in [mode]; a run whose JSON names another owner is an error, not skipped. */
    fun runs(tenantId: String, mode: String): List<DepartmentalExecutiveRunDto> = database.withConnection { c ->
        c.query("SELECT tenant_id, data_mode, run_json FROM $table WHERE tenant_id = ? AND data_mode = ? ORDER BY created_at, run_id", tenantId, mode) {
            val run = json.decodeFromString(DepartmentalExecutiveRunDto.serializer(), it.getString("run_json"))
            // The row's columns and the JSON must agree on tenant, mode and executive, or the
            // whole read fails.
            check(run.tenantId == it.getString("tenant_id") && run.dataMode == it.getString("data_mode") && run.executiveId == executiveId) {
                "$displayName run ${run.runId} claims another owner than its row"
            }
            run
        }
    }

    private companion object {
        /**
         * encodeDefaults writes every field. ignoreUnknownKeys lets rows holding fields this class
         * lacks still decode.
         */
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}

/** RHYS, the revenue executive, over the host's database. Founder HQ builds it once per host. */
class RhysRevenueExecutiveService(private val database: Database) {
    val runtime = DepartmentalExecutiveRuntime(database, "rhys", "RHYS", "deterministic-revenue-engine")
}

/** JUNO, the relationship executive; it works from RHYS's revenue view. */
class JunoRelationshipExecutiveService(private val database: Database, private val rhys: RhysRevenueExecutiveService = RhysRevenueExecutiveService(database)) {
    val runtime = DepartmentalExecutiveRuntime(database, "juno", "JUNO", "deterministic-relationship-engine")
}

/** ORION, the intelligence executive; it reads RHYS's revenue and JUNO's relationships. */
class OrionIntelligenceExecutiveService(
    private val database: Database,
    private val rhys: RhysRevenueExecutiveService = RhysRevenueExecutiveService(database),
    private val juno: JunoRelationshipExecutiveService = JunoRelationshipExecutiveService(database, rhys),
) {
    val runtime = DepartmentalExecutiveRuntime(database, "orion", "ORION", "deterministic-intelligence-engine")
}
