package app.host.commercial

import app.host.persistence.CommercialProofRepository
import app.shared.domain.CommercialProofDefinitions
import app.shared.domain.CommercialProofGate
import app.shared.domain.CommercialProofStatus
import app.shared.domain.CommercialProofSummary
import app.shared.domain.CommercialProofSummaryRenderer
import app.shared.domain.CommercialProofSummaryStatus
import app.shared.domain.EvidenceClass
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** A gate rule refused a proof or a status change; the refusal is in the gate's event log. */
class ProofGateException(message: String) : RuntimeException(message)

/**
 * The commercial proof registry. A gate is proven only by an identified verifier, with external
 * runtime evidence (`evidence:` references; synthetic, test, controlled and sentinel references
 * are refused) and with every prerequisite proven by the summary's rule, so a revoked gate
 * upstream blocks its descendants even when the gates in between still read PROVEN. Every change
 * and every denial is written to the gate's event log; a denied proof writes nothing but its
 * denial event, which is written outside any transaction so that it survives the refusal.
 */
class CommercialProofService(private val repository: CommercialProofRepository) {
    /** Creates the missing gate rows as NOT_STARTED and keeps existing ones; returns all, CP00 first. */
    fun initialiseRegistry(): List<CommercialProofGate> {
        // All gates created in one pass share a single timestamp.
        val now = Clock.System.now().toString()
        CommercialProofDefinitions.ALL.forEach { definition ->
            val created = repository.insertGateIfMissing(
                CommercialProofGate(
                    gateId = definition.gateId, description = definition.description,
                    prerequisites = definition.prerequisites, requiredEvidence = definition.requiredEvidence,
                    status = CommercialProofStatus.NOT_STARTED, createdAt = now,
                ),
            )
            // The event is written only for rows newly inserted, so initialising again adds no
            // events.
            if (created) repository.appendGateEvent(definition.gateId, "INITIALISED NOT_STARTED")
        }
        // Gates are re-read after the inserts and returned in definition order.
        return CommercialProofDefinitions.ALL.map { gate(it.gateId) }
    }

    fun gate(gateId: String): CommercialProofGate =
        repository.loadGate(gateId) ?: throw IllegalStateException("Commercial proof gate $gateId is not in the registry")

    fun prove(gateId: String, evidenceRefs: List<String>, verifiedBy: String, confidence: Int): CommercialProofGate {
        require(verifiedBy.isNotBlank()) { "A proof needs an identified verifier" }
        require(confidence in 0..100) { "confidence must be within 0..100" }
        val definition = CommercialProofDefinitions.definition(gateId)
        val current = gate(gateId)
        // Prerequisites are judged by the summary status, not the stored status. A revoked
        // ancestor therefore blocks this gate even when the gate between them still reads PROVEN.
        val summary = CommercialProofSummaryRenderer.build(repository.loadGates(), "prove:$gateId", Clock.System.now())
        val unmet = definition.prerequisites.filter { prerequisite ->
            summary.gates.single { it.gateId == prerequisite }.status != CommercialProofSummaryStatus.PROVEN
        }
        // The checks run in order (prerequisites, empty evidence, weak evidence). Only the first
        // failure is recorded.
        if (unmet.isNotEmpty()) deny(gateId, "prerequisites unmet: ${unmet.joinToString(",")}")
        if (evidenceRefs.isEmpty()) deny(gateId, "no evidence")
        // A single weak reference refuses the whole proof.
        val weak = evidenceRefs.filter { CommercialProofSummaryRenderer.classifyRef(it) != EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME }
        if (weak.isNotEmpty()) deny(gateId, "evidence is not external runtime evidence: ${weak.joinToString(",") { "'$it'" }}")
        // References are trimmed when stored but were classified before trimming. A new proof
        // clears any earlier revocation reason.
        val proven = current.copy(
            evidenceRefs = evidenceRefs.map(String::trim), status = CommercialProofStatus.PROVEN,
            confidence = confidence, verifiedBy = verifiedBy, verificationTime = Clock.System.now(),
            revocationReason = null,
        )
        return repository.transaction {
            repository.upsertGate(proven)
            repository.appendGateEvent(gateId, "PROVEN by $verifiedBy confidence=$confidence evidence=${proven.evidenceRefs.joinToString(",")}")
            proven
        }
    }

    /**
     * Records a working state (NOT_STARTED, IN_PROGRESS, BLOCKED or PARTIAL). A PROVEN gate
     * cannot be moved this way: only [revoke] takes a proof down.
     */
    fun markWorking(gateId: String, status: CommercialProofStatus, actor: String, reason: String): CommercialProofGate {
        require(actor.isNotBlank()) { "A status change needs an actor" }
        // PROVEN and REVOKED can be set only by prove and revoke.
        require(status != CommercialProofStatus.PROVEN && status != CommercialProofStatus.REVOKED) {
            "$status is a decision, not a working state"
        }
        val current = gate(gateId)
        // A REVOKED gate may return to a working state. Only a PROVEN gate is refused.
        if (current.status == CommercialProofStatus.PROVEN) {
            deny(gateId, "PROVEN gate cannot be marked $status; revoke it instead")
        }
        return repository.transaction {
            current.copy(status = status).also {
                repository.upsertGate(it)
                repository.appendGateEvent(gateId, "$status by $actor: $reason")
            }
        }
    }

    /** Withdraws a gate explicitly, with a reason; its descendants stop counting at once. */
    fun revoke(gateId: String, actor: String, reason: String): CommercialProofGate {
        // Any gate can be revoked, whether or not it was proven.
        require(actor.isNotBlank() && reason.isNotBlank()) { "A revocation needs an actor and a reason" }
        return repository.transaction {
            gate(gateId).copy(status = CommercialProofStatus.REVOKED, revocationReason = reason).also {
                repository.upsertGate(it)
                repository.appendGateEvent(gateId, "REVOKED by $actor: $reason")
            }
        }
    }

    /** The gate's event log, oldest first. */
    fun events(gateId: String): List<String> = repository.loadGateEvents(gateId)

    fun summary(scope: String, generatedAt: Instant): CommercialProofSummary =
        CommercialProofSummaryRenderer.build(repository.loadGates(), scope, generatedAt)

    /**
     * The event is written before the throw and outside any transaction, so the denial stays in
     * the log.
     */
    private fun deny(gateId: String, why: String): Nothing {
        repository.appendGateEvent(gateId, "PROOF_DENIED $why")
        throw ProofGateException("$gateId: $why")
    }
}
