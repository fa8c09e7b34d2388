/*
 * Records each model or agent test as one audit row and reads back the most recent rows for one
 * model or one agent. Every record call stamps `tested_at` with the clock at the moment of the
 * call, so callers never supply the time. The record methods insert directly, with no lookup for
 * an existing id first. The two read methods share one ordering and limit rule, and each maps its
 * rows into the matching record class by column name.
 */
package app.host.persistence

import kotlinx.datetime.Clock

/** One recorded model test. */
data class ModelTestRecord(
    val id: String,
    val modelId: String,
    val success: Boolean,
    val responsePreview: String,
    val latencyMs: Long?,
    val failureReason: String?,
    val testedAt: String,
)

/** One recorded agent test. */
data class AgentTestRecord(
    val id: String,
    val agentId: String,
    val modelId: String?,
    val modelName: String?,
    val executionLocation: String?,
    val success: Boolean,
    val responsePreview: String,
    val latencyMs: Long?,
    val failureReason: String?,
    val testedAt: String,
)

/** Audit rows of model and agent tests; the id is the test's idempotency key. */
class TestHistoryRepository(private val database: Database) {

    /**
     * The caller supplies the id, outcome, preview, latency and failure reason; only `tested_at`
     * comes from the clock. A null latency or failure reason is stored as is. The expression body
     * hands back whatever `c.update` returns.
     */
    fun recordModelTest(id: String, modelId: String, success: Boolean, responsePreview: String, latencyMs: Long?, failureReason: String?) =
        database.withConnection { c ->
            c.update(
                """INSERT INTO model_test_history(id, model_id, success, response_preview, latency_ms, failure_reason, tested_at)
                   VALUES (?,?,?,?,?,?,?)""",
                id, modelId, success, responsePreview, latencyMs, failureReason, Clock.System.now().toString(),
            )
        }

    /**
     * Newest first: `tested_at` descending, then `id` descending to order two tests that share the
     * same timestamp text. With the default limit of 5 and seven stored tests, only the five
     * newest come back. Latency and failure reason may be null in the row.
     */
    fun recentModelTests(modelId: String, limit: Int = 5): List<ModelTestRecord> = database.withConnection { c ->
        c.query(
            "SELECT * FROM model_test_history WHERE model_id = ? ORDER BY tested_at DESC, id DESC LIMIT ?",
            modelId, limit,
        ) { r ->
            ModelTestRecord(
                r.getString("id"), r.getString("model_id"), r.bool("success"), r.getString("response_preview"),
                r.longOrNull("latency_ms"), r.getString("failure_reason"), r.getString("tested_at"),
            )
        }
    }

    /**
     * Model id, model name and execution location may all be null. The timestamp is taken here,
     * just as in `recordModelTest`.
     */
    fun recordAgentTest(
        id: String,
        agentId: String,
        modelId: String?,
        modelName: String?,
        executionLocation: String?,
        success: Boolean,
        responsePreview: String,
        latencyMs: Long?,
        failureReason: String?,
    ) = database.withConnection { c ->
        c.update(
            """INSERT INTO agent_test_history(id, agent_id, model_id, model_name, execution_location, success,
               response_preview, latency_ms, failure_reason, tested_at) VALUES (?,?,?,?,?,?,?,?,?,?)""",
            id, agentId, modelId, modelName, executionLocation, success, responsePreview, latencyMs, failureReason,
            Clock.System.now().toString(),
        )
    }

    /**
     * Uses the same order and limit as `recentModelTests`, but it filters by agent only. Tests of
     * one agent run on different models therefore come back mixed in a single list.
     */
    fun recentAgentTests(agentId: String, limit: Int = 5): List<AgentTestRecord> = database.withConnection { c ->
        c.query(
            "SELECT * FROM agent_test_history WHERE agent_id = ? ORDER BY tested_at DESC, id DESC LIMIT ?",
            agentId, limit,
        ) { r ->
            AgentTestRecord(
                r.getString("id"), r.getString("agent_id"), r.getString("model_id"), r.getString("model_name"),
                r.getString("execution_location"), r.bool("success"), r.getString("response_preview"),
                r.longOrNull("latency_ms"), r.getString("failure_reason"), r.getString("tested_at"),
            )
        }
    }
}
