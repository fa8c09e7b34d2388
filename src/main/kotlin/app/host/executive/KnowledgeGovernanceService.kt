package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.host.persistence.KnowledgeBrainRepository
import app.shared.domain.DecisionRecord
import app.shared.domain.DecisionState
import app.shared.domain.KnowledgeNote

/**
 * Keeps the company brain: a note is stored for its tenant and written as markdown to the shared
 * vault, so executives and humans read the same statements. Facts, inferences, assumptions,
 * recommendations and (proposed) decisions stay labelled as such in both copies.
 */
class KnowledgeGovernanceService(
    private val obsidianGateway: LocalObsidianGateway,
    @Suppress("UNUSED_PARAMETER") executiveRepository: ExecutiveRepository,
    private val brainRepository: KnowledgeBrainRepository? = null,
) {
    /** Stores [note] and publishes it at its vault path; needs the brain repository. */
    fun recordNote(note: KnowledgeNote): KnowledgeNote {
        // Throws IllegalStateException when no brain repository was given.
        val brain = checkNotNull(brainRepository) { "no company brain is configured" }
        val folder = note.vaultPath.substringBeforeLast('/', "")
        // The writer's scope is re-registered for each note, limited to that note's folder.
        obsidianGateway.registerMemoryScope(WRITER, listOf("$folder/*"), listOf("$folder/*"))
        // The vault copy is written before the note is stored.
        obsidianGateway.publish(WRITER, note.vaultPath, markdown(note))
        brain.saveNote(note)
        return note
    }

    /**
     * Null both when no brain repository is configured and when the tenant has no such note.
     */
    fun loadNote(noteId: String, tenantId: String): KnowledgeNote? = brainRepository?.loadNote(noteId, tenantId)

    /**
     * Moves the tenant's decision [decisionId] to [state] as [executiveId] asks, keeping the rest
     * of the record (its approval included) as it was; returns the stored record.
     */
    fun transitionDecision(executiveId: String, decisionId: String, state: DecisionState, tenantId: String): DecisionRecord {
        val brain = checkNotNull(brainRepository) { "no company brain is configured" }
        require(executiveId.isNotBlank()) { "A transition names the executive that asks for it" }
        // The lookup is tenant-scoped, so another tenant's decision is reported as absent.
        val current = requireNotNull(brain.loadDecision(tenantId, decisionId)) { "No decision $decisionId for this tenant" }
        val changed = current.copy(state = state)
        // A false result from the update throws, and the record is not returned.
        check(brain.updateDecision(tenantId, changed, state.name)) { "The decision $decisionId could not be updated" }
        return changed
    }

    private fun markdown(note: KnowledgeNote): String = buildString {
        appendLine("# ${note.title}")
        appendLine()
        // The two trailing spaces are a Markdown line break, keeping Tenant and Recorded on
        // separate lines.
        appendLine("Tenant: ${note.tenantId}  ")
        appendLine("Recorded: ${note.createdAt}")
        // groupBy keeps kinds in the order they first appear among the assertions.
        note.assertions.groupBy { it.kind }.forEach { (kind, assertions) ->
            appendLine()
            appendLine("## ${kind.name.lowercase().replaceFirstChar { it.uppercase() }}")
            assertions.forEach { assertion ->
                val proposed = if (assertion.proposed) " (proposed, not taken)" else ""
                val refs = if (assertion.evidenceReferences.isEmpty()) "" else " [${assertion.evidenceReferences.joinToString()}]"
                appendLine("- ${assertion.statement}$proposed$refs")
            }
        }
    }

    private companion object {
        /** The vault identity that writes brain notes; it may touch only the folder of the note it writes. */
        const val WRITER = "company-brain"
    }
}
