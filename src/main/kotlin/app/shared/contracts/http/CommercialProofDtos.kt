package app.shared.contracts.http

import app.shared.domain.CommercialProofGate
import app.shared.domain.CommercialProofStatus
import kotlinx.serialization.Serializable

/** Evidence offered to prove a gate; the verifier is the signed-in human, never a field of the body. */
@Serializable
data class ProveGateRequest(val evidenceRefs: List<String>, val confidence: Int)

/**
 * Withdraws a gate. Only [reason] is sent; the body names no one.
 */
@Serializable
data class RevokeGateRequest(val reason: String)

/** A working state (IN_PROGRESS, BLOCKED, PARTIAL, NOT_STARTED) with why it was recorded. */
@Serializable
data class MarkGateWorkingRequest(val status: CommercialProofStatus, val reason: String)

/** One gate's stored row and its event log, oldest first. */
@Serializable
data class CommercialProofGateDetail(val gate: CommercialProofGate, val events: List<String>)
