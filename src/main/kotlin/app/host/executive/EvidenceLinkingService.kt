/*
 * Checks each piece of evidence before storing it and returns the stored record. Blank summary or
 * content reference fails first, then an unknown work item, then any status other than COMPLETED.
 * The record gets a random UUID, the work item's executive and objective, the hex hash and the
 * current time; the two list methods only pass through to the repository.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveEvidence
import app.shared.domain.Id
import app.shared.domain.WorkItemStatus
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock

class WorkItemNotFoundException(id: Id) : NoSuchElementException("Unknown work item: ${id.value}")

/**
 * Binds evidence to finished work. Only a COMPLETED work item takes evidence, so nothing can be
 * "proven" before it is done; the hash over kind and summary shows any later edit of the claim.
 */
class EvidenceLinkingService(private val repository: ExecutiveRepository) {

    fun link(
        workItemId: Id,
        kind: EvidenceKind,
        summary: String,
        contentRef: String,
        commitSha: String? = null,
        revision: Int = 1,
    ): ExecutiveEvidence {
        require(summary.isNotBlank()) { "Evidence needs a summary" }
        require(contentRef.isNotBlank()) { "Evidence needs a content reference" }
        val item = repository.loadWorkItem(workItemId) ?: throw WorkItemNotFoundException(workItemId)
        check(item.status == WorkItemStatus.COMPLETED) { "Work item ${workItemId.value} is ${item.status}; only completed work takes evidence" }
        // The NUL byte separates kind from summary in the hashed text, and each byte becomes two
        // lowercase hex digits (64 characters in all); contentRef, commitSha and revision are not
        // part of the hash.
        val hash = MessageDigest.getInstance("SHA-256").digest("${kind.name}\u0000$summary".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val evidence = ExecutiveEvidence(
            UUID.randomUUID().toString(), item.executiveId, item.objectiveId, item.id, kind, summary, contentRef,
            hash, commitSha, revision, Clock.System.now(),
        )
        repository.insertExecutiveEvidence(evidence)
        return evidence
    }

    fun listForObjective(objectiveId: String): List<ExecutiveEvidence> = repository.listEvidenceForObjective(objectiveId)

    fun listForWorkItem(workItemId: Id): List<ExecutiveEvidence> = repository.listEvidenceForWorkItem(workItemId)
}
