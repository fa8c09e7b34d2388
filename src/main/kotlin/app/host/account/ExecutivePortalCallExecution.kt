/*
 * Runs one consultation turn with an executive. The entitlement gate is asked first, and a
 * repeated invocation key is then answered from SQL. Otherwise the call is reserved and begun,
 * sent to the model with the whole earlier thread, stored as a user and assistant pair, settled
 * and reported as usage. Each control-plane answer must echo the request it was given, and any
 * mismatch or failure surfaces as EnterpriseCallRefused. The pair's record ids carry the request
 * key, which is what lets a retry find the kept reply.
 */
package app.host.account

import app.host.persistence.Database
import app.host.persistence.ExecutivePortalRecords
import app.shared.contracts.http.EntitlementGateEvaluateRequest
import app.shared.contracts.http.EntitlementGateEvaluateResponse
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallResponse
import app.shared.contracts.http.OperationsCallState
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One message of an account's consultation thread with an executive, as kept in SQL. */
@Serializable
data class ExecutiveConsultationMessage(
    val messageId: String,
    val tenantId: String,
    val accountId: String,
    val executiveId: String,
    val role: String,
    val content: String,
    val invocationKey: String? = null,
    val schemaVersion: Int = 1,
    val modelId: String? = null,
    val createdAtMillis: Long,
)

/**
 * The hosted executive consultation: each message passes the control plane's entitlement gate
 * and call admission (reserve, begin, settle; released unused when the model fails), runs on the
 * host's model, and the user and assistant messages are kept in SQL per tenant, account and
 * executive. A retry with the same invocation key answers the kept reply without a second model call.
 */
class ExecutivePortalCallExecution(database: Database) {
    /**
     * Messages of every account and executive in a tenant share this one store; thread narrows
     * them in memory by account and executive.
     */
    private val records = ExecutivePortalRecords(database, "executive-consultation", "message", ExecutiveConsultationMessage.serializer())

    /** The thread of [accountId] with [executiveId] in [tenantId], oldest first. */
    fun thread(tenantId: String, accountId: String, executiveId: String): List<ExecutiveConsultationMessage> =
        records.list(tenantId).filter { it.accountId == accountId && it.executiveId == executiveId }

    /**
     * Sends [message] to [executiveId] as [accountId]; gives the assistant message and whether it
     * was a replay. Refusals are [EnterpriseCallRefused]. With [admitCall] the account service's call
     * admission reserves, begins and settles the call (or releases it unused).
     */
    suspend fun send(
        tenantId: String,
        accountId: String,
        executiveId: String,
        message: String,
        schemaVersion: Int,
        invocationKey: String?,
        controlPlane: suspend (path: String, jsonBody: String?) -> AccountAuthControlPlaneResult<String>,
        infer: suspend (List<EnterpriseQwenChatMessage>) -> EnterpriseStreamingInferenceResult,
        nowMillis: () -> Long,
        admitCall: Boolean = true,
        correlationId: String = UUID.randomUUID().toString(),
    ): Pair<ExecutiveConsultationMessage, Boolean> {
        // The gate subject for this executive, for example executive:cfo; the same key tags the
        // usage report at the end.
        val subjectKey = "executive:$executiveId"
        val gate = json.decodeFromString(
            EntitlementGateEvaluateResponse.serializer(),
            call(controlPlane, "/entitlement-gate/evaluate", json.encodeToString(EntitlementGateEvaluateRequest.serializer(), EntitlementGateEvaluateRequest(tenantId, subjectKey, correlationId, accountId))),
        )
        // A grant only counts if it answers this very request: the same tenant, subject and
        // correlation id, and either no account or this account.
        val sameAsk = gate.tenantId == tenantId && gate.subjectKey == subjectKey && gate.correlationId == correlationId && (gate.accountId == null || gate.accountId == accountId)
        if (!gate.granted || !sameAsk) throw EnterpriseCallRefused(403, gate.denialCode ?: "ENTITLEMENT_DENIED", "This account may not consult $executiveId")

        // Without an invocation key a fresh random key is used, so such a send can never be found
        // again as a replay.
        val requestKey = invocationKey ?: UUID.randomUUID().toString()
        // The replay lookup runs only after the gate, so a denied account cannot read a kept
        // reply; a hit returns from send at once, skipping admission, the model and the usage
        // report.
        invocationKey?.let { key -> records.find(tenantId, recordId(accountId, executiveId, key, "assistant"))?.let { return it to true } }

        // Admission is keyed by the request key and carries a SHA-256 hex digest of the message
        // text rather than the text itself.
        val admission = OperationsCallRequest(tenantId, accountId, requestKey, HostedAssessmentPortalSessionAnchorRepository.sha256(message))
        // Reserve runs before the try, so a refused or failed reservation is not followed by a
        // release.
        if (admitCall) admit(controlPlane, "reserve", admission, OperationsCallState.RESERVED)
        val reply = try {
            // A begin that echoes INVOKED but does not grant the invocation is still refused, and
            // the catch below then releases the reservation.
            if (admitCall && !admit(controlPlane, "begin", admission, OperationsCallState.INVOKED).invocationGranted) {
                throw EnterpriseCallRefused(409, "CALL_ADMISSION_DENIED", "The call was not admitted")
            }
            // History is read before this turn is stored, so the prompt is the system line, then
            // earlier turns, then the new user message.
            val history = thread(tenantId, accountId, executiveId).map { EnterpriseQwenChatMessage(it.role, it.content) }
            val prompt = listOf(EnterpriseQwenChatMessage("system", "You are the executive $executiveId, consulted by the account holder.")) +
                history + EnterpriseQwenChatMessage("user", message)
            try {
                infer(prompt)
            } catch (e: EnterpriseRuntimeExecutionException) {
                // Runtime errors keep their own status and code when turned into a refusal; the
                // message falls back to the code.
                throw EnterpriseCallRefused(e.status, e.code, e.message ?: e.code)
            }
        } catch (e: Throwable) {
            // The release is best effort: its own failure is swallowed, so the caller sees the
            // original error.
            if (admitCall) runCatching { controlPlane("/entitlement-gate/call-admission/release-unused", json.encodeToString(OperationsCallRequest.serializer(), admission)) }
            throw e
        }
        // User and assistant share one timestamp, and the user record is written first.
        val now = nowMillis()
        val user = ExecutiveConsultationMessage(UUID.randomUUID().toString(), tenantId, accountId, executiveId, "user", message, invocationKey, schemaVersion, null, now)
        val assistant = ExecutiveConsultationMessage(UUID.randomUUID().toString(), tenantId, accountId, executiveId, "assistant", reply.generatedText, invocationKey, schemaVersion, reply.modelAlias, now)
        records.put(tenantId, recordId(accountId, executiveId, requestKey, "user"), user)
        records.put(tenantId, recordId(accountId, executiveId, requestKey, "assistant"), assistant)
        // Settle runs only after both records are stored and outside the try, so a failed settle
        // is not followed by a release.
        if (admitCall) admit(controlPlane, "settle", admission, OperationsCallState.SETTLED)
        // The usage report's answer is not inspected, so a failed report does not fail the send.
        controlPlane("/entitlement-gate/usage", buildJsonObject {
            put("tenantId", tenantId); put("accountId", accountId); put("subjectKey", subjectKey); put("requestKey", requestKey)
            put("modelId", reply.modelAlias); put("promptTokens", reply.promptTokens); put("completionTokens", reply.completionTokens); put("totalTokens", reply.totalTokens)
        }.toString())
        return assistant to false
    }

    /**
     * Calls one call-admission step and requires the answer to be in the expected state for the
     * same request key and tenant; any other answer is a 409 CALL_ADMISSION_DENIED naming the
     * state received.
     */
    private suspend fun admit(
        controlPlane: suspend (String, String?) -> AccountAuthControlPlaneResult<String>,
        action: String,
        request: OperationsCallRequest,
        expected: OperationsCallState,
    ): OperationsCallResponse {
        val answer = json.decodeFromString(
            OperationsCallResponse.serializer(),
            call(controlPlane, "/entitlement-gate/call-admission/$action", json.encodeToString(OperationsCallRequest.serializer(), request)),
        )
        if (answer.state != expected || answer.requestKey != request.requestKey || answer.tenantId != request.tenantId) {
            throw EnterpriseCallRefused(409, "CALL_ADMISSION_DENIED", "The call admission answered ${answer.state} to $action")
        }
        return answer
    }

    /**
     * Unwraps a control-plane answer, turning a Failure into a refusal that keeps its status, code
     * and message.
     */
    private suspend fun call(controlPlane: suspend (String, String?) -> AccountAuthControlPlaneResult<String>, path: String, body: String): String =
        when (val answer = controlPlane(path, body)) {
            is AccountAuthControlPlaneResult.Success -> answer.value
            is AccountAuthControlPlaneResult.Failure -> throw EnterpriseCallRefused(answer.status, answer.code, answer.message)
        }

    /**
     * For example acc1/cfo/k1/assistant; the replay lookup builds the same id from the invocation
     * key.
     */
    private fun recordId(accountId: String, executiveId: String, key: String, role: String) = "$accountId/$executiveId/$key/$role"

    private companion object {
        /**
         * Unknown fields in answers are ignored, and fields left at their defaults are still
         * written into requests.
         */
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
