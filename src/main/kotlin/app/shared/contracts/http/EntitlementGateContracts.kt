package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Asks the account control plane whether [accountId] may use [subjectKey] in [tenantId]; [correlationId] ties the answer to this ask. */
@Serializable
data class EntitlementGateEvaluateRequest(
    val tenantId: String,
    val subjectKey: String,
    val correlationId: String,
    val accountId: String? = null,
)

/** The control plane's gate decision: [granted] or refused with [denialCode], for the asked tenant, subject and account. */
@Serializable
data class EntitlementGateEvaluateResponse(
    val granted: Boolean,
    val denialCode: String? = null,
    val tenantId: String,
    val subjectKey: String,
    val tierName: String? = null,
    val readOnly: Boolean = false,
    val correlationId: String,
    val accountId: String? = null,
    val updatedAtMillis: Long = 0,
)

/** Where one admitted call stands at the control plane. */
@Serializable
enum class OperationsCallState { RESERVED, INVOKED, SETTLED, RELEASED }

/** One call admission step (reserve, begin, settle, release-unused) for the call [requestKey] with input [inputDigest]. */
@Serializable
data class OperationsCallRequest(
    val tenantId: String,
    val accountId: String,
    val requestKey: String,
    val inputDigest: String,
    val units: Int = 1,
)

/** The admission's state after one step; [invocationGranted] is true when `begin` lets the call run. */
@Serializable
data class OperationsCallResponse(
    val tenantId: String,
    val accountId: String,
    val requestKey: String,
    val inputDigest: String,
    val state: OperationsCallState,
    val admissionId: String,
    val invocationGranted: Boolean = false,
    val recordedAtMillis: Long = 0,
)
