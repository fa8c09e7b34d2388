package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * What a statement in the company brain claims to be. Facts, inferences and assumptions are kept
 * apart so a reader can tell observed evidence from reasoning about it.
 */
@Serializable
enum class BrainAssertionKind { FACT, INFERENCE, ASSUMPTION, RECOMMENDATION, DECISION }

/** One statement of a knowledge note; a [proposed] decision has not been taken by anyone. */
@Serializable
data class BrainAssertion(
    val kind: BrainAssertionKind,
    val statement: String,
    val proposed: Boolean = false,
    val evidenceReferences: List<String> = emptyList(),
)

/** A note in the company brain: stored for the tenant and written to the vault at [vaultPath]. */
@Serializable
data class KnowledgeNote(
    val noteId: String,
    val tenantId: String,
    val title: String,
    val assertions: List<BrainAssertion>,
    val vaultPath: String,
    val createdAt: Instant,
)
