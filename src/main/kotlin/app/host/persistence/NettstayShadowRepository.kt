/*
 * Keeps each tenant's Shadow records as JSON bodies, with only the key columns beside them used
 * for lookup and ordering. State is one replaceable row per tenant, readiness attestations and
 * evaluations are plain inserts, and runs are deduplicated on tenant and idempotency key. Every
 * read is filtered by tenant id, and the private runs helper decodes the first matching row for
 * each run lookup.
 */
package app.host.persistence

import app.shared.domain.NettstayShadowState
import app.shared.domain.ShadowProposalEvaluation
import app.shared.domain.ShadowReadinessAttestation
import app.shared.domain.ShadowRun
import kotlinx.serialization.json.Json

/** Shadow state, readiness attestations, runs and their later evaluations, per tenant. */
class NettstayShadowRepository(private val database: Database) {

    /**
     * Delete then insert in one transaction replaces the tenant's single state row. The trailing
     * Unit makes the method return Unit instead of the insert's row count.
     */
    fun saveState(state: NettstayShadowState) = database.transaction { connection ->
        connection.update("DELETE FROM nettstay_shadow_state WHERE tenant_id = ?", state.tenantId)
        connection.update(
            "INSERT INTO nettstay_shadow_state(tenant_id, body) VALUES (?,?)",
            state.tenantId, Json.encodeToString(NettstayShadowState.serializer(), state),
        )
        Unit
    }

    /**
     * tenant_id is the primary key, so at most one body exists; the result is null when the tenant
     * has no saved state.
     */
    fun loadState(tenantId: String): NettstayShadowState? = database.withConnection { connection ->
        connection.query("SELECT body FROM nettstay_shadow_state WHERE tenant_id = ?", tenantId) {
            Json.decodeFromString(NettstayShadowState.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /**
     * This is a plain insert, so saving the same readiness id twice for one tenant breaks the
     * (readiness_id, tenant_id) primary key instead of overwriting.
     */
    fun saveReadiness(readinessId: String, tenantId: String, readiness: ShadowReadinessAttestation) = database.transaction { connection ->
        connection.update(
            "INSERT INTO nettstay_shadow_readiness(readiness_id, tenant_id, body) VALUES (?,?,?)",
            readinessId, tenantId, Json.encodeToString(ShadowReadinessAttestation.serializer(), readiness),
        )
        Unit
    }

    fun loadReadiness(readinessId: String, tenantId: String): ShadowReadinessAttestation? = database.withConnection { connection ->
        connection.query("SELECT body FROM nettstay_shadow_readiness WHERE readiness_id = ? AND tenant_id = ?", readinessId, tenantId) {
            Json.decodeFromString(ShadowReadinessAttestation.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /** Stores [run] unless the tenant already has a run under its idempotency key; true when stored. */
    fun insertRun(run: ShadowRun): Boolean = database.transaction { connection ->
        if (loadRunByKey(run.tenantId, run.idempotencyKey) != null) return@transaction false
        // Reached only when no run has this key, and returns true only if exactly one row was
        // written. The unique index on (tenant_id, idempotency_key) also enforces the check above.
        connection.update(
            "INSERT INTO nettstay_shadow_run(run_id, tenant_id, idempotency_key, created_at, body) VALUES (?,?,?,?,?)",
            run.runId, run.tenantId, run.idempotencyKey, run.createdAt.toString(), Json.encodeToString(ShadowRun.serializer(), run),
        ) == 1
    }

    fun loadRun(runId: String, tenantId: String): ShadowRun? = runs("SELECT body FROM nettstay_shadow_run WHERE run_id = ? AND tenant_id = ?", runId, tenantId)

    fun loadRunByKey(tenantId: String, idempotencyKey: String): ShadowRun? =
        runs("SELECT body FROM nettstay_shadow_run WHERE tenant_id = ? AND idempotency_key = ?", tenantId, idempotencyKey)

    /**
     * The hosted T-SQL dialect has no LIMIT, so it uses TOP (1). Both forms order newest first and
     * break ties on created_at by the larger run_id.
     */
    fun latestRun(tenantId: String): ShadowRun? =
        if (database.hostDialect == Dialect.HOSTED_TSQL) {
            runs("SELECT TOP (1) body FROM nettstay_shadow_run WHERE tenant_id = ? ORDER BY created_at DESC, run_id DESC", tenantId)
        } else {
            runs("SELECT body FROM nettstay_shadow_run WHERE tenant_id = ? ORDER BY created_at DESC, run_id DESC LIMIT 1", tenantId)
        }

    fun saveEvaluation(tenantId: String, runId: String, evaluation: ShadowProposalEvaluation) = database.transaction { connection ->
        connection.update(
            "INSERT INTO nettstay_shadow_evaluation(evaluation_id, tenant_id, run_id, proposal_id, body) VALUES (?,?,?,?,?)",
            evaluation.evaluationId, tenantId, runId, evaluation.proposalId,
            Json.encodeToString(ShadowProposalEvaluation.serializer(), evaluation),
        )
        Unit
    }

    /** The evaluations of one run, oldest first. */
    fun loadEvaluations(tenantId: String, runId: String): List<ShadowProposalEvaluation> = database.withConnection { connection ->
        connection.query("SELECT body FROM nettstay_shadow_evaluation WHERE tenant_id = ? AND run_id = ?", tenantId, runId) {
            // The query has no ORDER BY, so evaluations are sorted in memory by evaluatedAt.
            // sortedBy is stable, so evaluations with equal times keep the order the rows came
            // back in.
            Json.decodeFromString(ShadowProposalEvaluation.serializer(), it.getString("body"))
        }.sortedBy { it.evaluatedAt }
    }

    /**
     * Runs the given query with its arguments and decodes only the first row's body; the result is
     * null when nothing matches.
     */
    private fun runs(sql: String, vararg args: Any?): ShadowRun? = database.withConnection { connection ->
        connection.query(sql, *args) { Json.decodeFromString(ShadowRun.serializer(), it.getString("body")) }.firstOrNull()
    }
}
