package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.shared.contracts.events.ApprovalEventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.DecideApprovalRequest
import java.security.MessageDigest
import java.util.UUID

/**
 * Human approval gates. Every decision is single-use: it commits only while the request is open,
 * a requester can never approve its own request, and an exact retry under the same decision key
 * returns the committed result instead of deciding twice. An area whose approval must change its
 * own state atomically registers a decision handler that commits the decision inside its
 * transaction through [commitDecision].
 */
class ApprovalService(
    private val approvals: ApprovalRequestRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    /** Gets (approval, state, actor, reason, decisionKey, fingerprint) and must call [commitDecision]. */
    fun interface DecisionHandler {
        fun handle(
            approval: ApprovalRequestDto,
            state: ApprovalStateDto,
            actor: String,
            reason: String?,
            decisionKey: String?,
            fingerprint: String,
        )
    }

    /**
     * One handler per approval kind; registering the same kind again replaces the earlier handler.
     */
    private val handlers = java.util.concurrent.ConcurrentHashMap<String, DecisionHandler>()

    fun request(resourceType: String, resourceId: String, requestedBy: String, requestReason: String): Result<ApprovalRequestDto> {
        if (resourceType.isBlank() || resourceId.isBlank() || requestedBy.isBlank() || requestReason.isBlank()) {
            return Result.Failure("VALIDATION", "kind, target, requester and reason are required")
        }
        val id = "approval-" + UUID.randomUUID()
        approvals.insert(id, resourceType, resourceId, null, requestedBy, requestReason)
        // The caller gets the row as read back after the insert, not a locally built copy.
        val created = checkNotNull(approvals.find(id))
        // Announced only after the row exists, so a listener can always find the approval it is
        // told about.
        broadcaster.emit(EventType.APPROVAL_REQUESTED, ApprovalEventPayload(id, resourceType, resourceId))
        return Result.Ok(created)
    }

    /**
     * Returns the open request for the same kind and target, or creates one. It runs on the
     * caller's transaction when there is one, so a rolled-back caller leaves no request behind.
     */
    fun requestOrReuse(resourceType: String, resourceId: String, requestedBy: String, requestReason: String): Result<ApprovalRequestDto> =
        approvals.findOpen(resourceType, resourceId)?.let { Result.Ok(it) }
            ?: request(resourceType, resourceId, requestedBy, requestReason)

    fun find(id: String): ApprovalRequestDto? = approvals.find(id)

    fun listOpen(): List<ApprovalRequestDto> = approvals.listOpen()

    fun registerDecisionHandler(kind: String, handler: DecisionHandler) {
        handlers[kind] = handler
    }

    /** Commits a decision as the registered handler's part of its own transaction. */
    fun commitDecision(
        id: String,
        state: ApprovalStateDto,
        actor: String,
        reason: String?,
        decisionKey: String?,
        fingerprint: String,
    ): Boolean = approvals.decide(id, state, actor, reason, decisionKey, fingerprint)

    fun decide(id: String, request: DecideApprovalRequest, decidedBy: String): Result<ApprovalRequestDto> {
        // Case and surrounding spaces are ignored: " Approved " is APPROVED, "yes" is a VALIDATION
        // failure.
        val state = when (request.decision.trim().lowercase()) {
            "approve", "approved" -> ApprovalStateDto.APPROVED
            "reject", "rejected" -> ApprovalStateDto.REJECTED
            else -> return Result.Failure("VALIDATION", "decision must be approve or reject")
        }
        if (decidedBy.isBlank()) return Result.Failure("VALIDATION", "an authenticated decider is required")
        val approval = approvals.find(id) ?: return Result.Failure("NOT_FOUND", "approval $id not found")
        // Checked before the state, so a requester gets SELF_APPROVAL even on an already decided
        // request.
        if (approval.requestedBy == decidedBy) {
            return Result.Failure("SELF_APPROVAL", "a requester cannot decide its own approval")
        }
        // The fingerprint binds state, decider and reason together; a retry with the same key but
        // another reason does not match and is refused.
        val fingerprint = fingerprint(state, decidedBy, request.reason)
        // A decided request is never decided again; the most a second call can get is a replay of
        // the committed result.
        if (approval.state != ApprovalStateDto.REQUESTED) return replay(approval, request.decisionKey, fingerprint)

        val handler = handlers[approval.kind]
        if (handler != null) {
            // Whatever the handler did is not taken on trust: the read-back below decides whether
            // this call's decision was committed.
            handler.handle(approval, state, decidedBy, request.reason, request.decisionKey, fingerprint)
        } else if (!commitDecision(id, state, decidedBy, request.reason, request.decisionKey, fingerprint)) {
            return replay(checkNotNull(approvals.find(id)), request.decisionKey, fingerprint)
        }
        val decided = checkNotNull(approvals.find(id))
        // Both the new state and this call's fingerprint must be stored. A handler that did not
        // commit, or a concurrent decision with the same state by another decider or reason, fails
        // here and emits no event.
        if (decided.state != state || approvals.decisionIdentity(id)?.second != fingerprint) {
            return Result.Failure("ILLEGAL_TRANSITION", "approval $id was not decided by this call")
        }
        val type = if (state == ApprovalStateDto.APPROVED) EventType.APPROVAL_GRANTED else EventType.APPROVAL_REJECTED
        broadcaster.emit(type, ApprovalEventPayload(id, decided.kind, decided.targetId))
        return Result.Ok(decided)
    }

    fun expire(id: String): Result<ApprovalRequestDto> {
        val approval = approvals.find(id) ?: return Result.Failure("NOT_FOUND", "approval $id not found")
        // False when the request is no longer REQUESTED, so an approved or rejected request is
        // never turned into an expired one.
        if (!approvals.expire(id)) {
            return Result.Failure("ILLEGAL_TRANSITION", "approval $id is ${approval.state}, not REQUESTED")
        }
        broadcaster.emit(EventType.APPROVAL_EXPIRED, ApprovalEventPayload(id, approval.kind, approval.targetId))
        return Result.Ok(checkNotNull(approvals.find(id)))
    }

    /** The run that used approval [id], or null while it is unused. */
    fun consumedBy(id: String): String? = approvals.consumedBy(id)

    /**
     * Uses approval [id] for [consumer], once. It must still be the request of this [kind],
     * [targetId] and [requestedBy], approved by [decidedBy] with [reason] (empty when the human
     * gave none) and not past its expiry.
     */
    fun consumeApproved(
        id: String,
        kind: String,
        targetId: String,
        requestedBy: String,
        decidedBy: String,
        reason: String,
        consumer: String,
    ): Result<ApprovalRequestDto> {
        val approval = approvals.find(id) ?: return Result.Failure("NOT_FOUND", "approval $id not found")
        // The request's identity is checked before its decision, so a foreign approval reports
        // TARGET_MISMATCH even when it is approved.
        if (approval.kind != kind || approval.targetId != targetId || approval.requestedBy != requestedBy) {
            return Result.Failure("TARGET_MISMATCH", "approval $id is for another request")
        }
        // A stored null reason compares as the empty string, which is the caller's value when the
        // human gave no reason.
        if (approval.state != ApprovalStateDto.APPROVED || approval.decidedBy != decidedBy || approval.reason.orEmpty() != reason) {
            return Result.Failure("NOT_APPROVED", "approval $id was not approved as $reason by $decidedBy")
        }
        // consume is the single-use step; it is false when the approval has expired or already
        // names a consumer.
        if (!approvals.consume(id, consumer)) return Result.Failure("ILLEGAL_TRANSITION", "approval $id is expired or already used")
        return Result.Ok(checkNotNull(approvals.find(id)))
    }

    /** An already-decided request: only the exact same keyed decision gets the committed result back. */
    private fun replay(approval: ApprovalRequestDto, decisionKey: String?, fingerprint: String): Result<ApprovalRequestDto> {
        // A request with no stored decision identity counts as no match.
        val (storedKey, storedFingerprint) = approvals.decisionIdentity(approval.id) ?: (null to null)
        // A null key never replays, even with a matching fingerprint, so an unkeyed retry is
        // always refused.
        return if (decisionKey != null && decisionKey == storedKey && fingerprint == storedFingerprint) {
            Result.Ok(approval)
        } else {
            Result.Failure("ILLEGAL_TRANSITION", "approval ${approval.id} is already ${approval.state}")
        }
    }

    /**
     * Fields are joined with NUL so that different splits of the same characters hash differently;
     * a null reason hashes like an empty one. The result is 64 lowercase hex characters.
     */
    private fun fingerprint(state: ApprovalStateDto, actor: String, reason: String?): String =
        MessageDigest.getInstance("SHA-256")
            .digest(listOf(state.name, actor, reason.orEmpty()).joinToString("\u0000").toByteArray())
            .joinToString("") { "%02x".format(it) }
}
