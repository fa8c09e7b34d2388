package app.host.commercial

import app.shared.domain.CommercialProofGate
import app.shared.domain.CommercialProofStatus
import kotlinx.datetime.Instant

internal data class CommercialProofGateWithEvidence(
    val gateId: String,
    val description: String,
    val prerequisites: List<String>,
    val requiredEvidence: List<String>,
    val evidenceRefs: List<String>,
    val status: CommercialProofStatus,
    val confidence: Int,
    val verifiedBy: String,
    val verificationTime: Instant,
    val scope: String? = null,
    val traceId: String? = null,
) {
    /**
     * Copies each field by the same name, so scope and traceId stay null unless they were set.
     */
    fun toDomain(): CommercialProofGate = CommercialProofGate(
        gateId = gateId, description = description, prerequisites = prerequisites,
        requiredEvidence = requiredEvidence, evidenceRefs = evidenceRefs, status = status,
        confidence = confidence, verifiedBy = verifiedBy, verificationTime = verificationTime,
        scope = scope, traceId = traceId,
    )
}
