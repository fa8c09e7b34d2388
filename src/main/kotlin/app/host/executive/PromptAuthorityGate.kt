/*
 * Serves a fixed ledger of canonical prompt entries that is built from literals in the companion
 * object. Each entry comes from one factory, which derives the id from the number and a slug,
 * stores the category's enum name and marks the entry AUTHORITATIVE. A second factory fills the
 * numbers that have no recorded title. Three literal lists and two ranges are joined in order, so
 * the ledger covers 14 through 44 in ascending order with no gaps or repeats.
 */
package app.host.executive

import app.host.persistence.PromptRepository
import app.shared.domain.CanonicalPromptEntry
import app.shared.domain.PromptAuthorityStatus
import app.shared.domain.PromptCategory
import app.shared.domain.PromptExecutionStatus

/**
 * The canonical prompt ledger: prompts 14 to 44, in order, with the status each one reached.
 * It is built into the host, so nothing discovered in conversations, commits or notes can add to
 * it or reorder it. Entries whose title this build does not record are named by their number only.
 */
class PromptAuthorityGate(
    private val repository: PromptRepository,
    private val obsidian: LocalObsidianGateway,
) {
    /**
     * Returns the companion's single list itself, so every caller sees the same entries in the
     * same order.
     */
    fun getCanonicalRegistry(): List<CanonicalPromptEntry> = CANONICAL_LEDGER

    /**
     * The ledger sits in the companion so other code can read it without an instance;
     * PromptLibraryGovernanceService.runAuthorityGate reads CANONICAL_LEDGER directly from here.
     */
    companion object {
        /**
         * Status defaults to COMPLETED, so only an entry that passes another status differs. For
         * example, entry 36 with slug "design-operating-cadence" gets id
         * "p36-design-operating-cadence", category text "DESIGN" and no related executive.
         */
        private fun entry(
            number: Int,
            slug: String,
            title: String,
            category: PromptCategory,
            runtimeProofRequired: Boolean,
            relatedExecutive: String? = null,
            status: PromptExecutionStatus = PromptExecutionStatus.COMPLETED,
        ) = CanonicalPromptEntry(
            number, "p$number-$slug", title, relatedExecutive, category.name, status, PromptAuthorityStatus.AUTHORITATIVE,
            runtimeProofRequired,
        )

        /**
         * For number 25 this yields id "p25-canonical-prompt", title "Canonical prompt 25",
         * category IMPLEMENTATION, runtime proof required and status COMPLETED.
         */
        private fun numbered(number: Int) =
            entry(number, "canonical-prompt", "Canonical prompt $number", PromptCategory.IMPLEMENTATION, runtimeProofRequired = true)

        /** The ledger in prompt order; the first entry that is not COMPLETED is the current prompt. */
        val CANONICAL_LEDGER: List<CanonicalPromptEntry> = listOf(
            entry(14, "design-orion", "Design ORION", PromptCategory.DESIGN, false, relatedExecutive = "orion"),
            entry(15, "knowledge-governance", "Implement the Executive Knowledge & Cognitive Governance Protocol", PromptCategory.GOVERNANCE, true),
            entry(16, "prompt-governance", "Implement the Prompt Library Governance & Execution Protocol", PromptCategory.GOVERNANCE, true),
            entry(17, "discovery-reconciliation", "Executive Discovery, Reconciliation & Company Understanding", PromptCategory.GOVERNANCE, true),
        ) + (18..30).map(::numbered) + listOf(
            entry(31, "juno-first-real-objective", "JUNO First Real Objective", PromptCategory.REAL_OBJECTIVE, true, relatedExecutive = "juno"),
            entry(32, "design-exec-team-os", "Design the Colter Executive Team Operating System", PromptCategory.DESIGN, false),
            entry(33, "implement-exec-team-os", "Implement the Colter Executive Team Operating System", PromptCategory.IMPLEMENTATION, true),
            entry(34, "runtime-prove-exec-team", "Runtime-Prove the Executive Team", PromptCategory.RUNTIME_PROOF, true),
            entry(35, "first-company-objective", "First Company Objective", PromptCategory.REAL_OBJECTIVE, true),
            entry(36, "design-operating-cadence", "Design the Autonomous Operating Cadence", PromptCategory.DESIGN, false),
            entry(37, "implement-operating-cadence", "Implement the Operating Cadence", PromptCategory.IMPLEMENTATION, true),
            entry(38, "runtime-prove-cadence", "Runtime-Prove the Operating Cadence", PromptCategory.RUNTIME_PROOF, true),
            entry(39, "design-corporate-memory", "Design Corporate Memory & Decision Intelligence", PromptCategory.DESIGN, false),
            entry(40, "design-self-improvement", "Design Self-Improvement & Executive Evolution", PromptCategory.DESIGN, false),
        ) + (41..43).map(::numbered) + listOf(
            entry(44, "first-design-partner", "First Design Partner", PromptCategory.REAL_OBJECTIVE, true, status = PromptExecutionStatus.IN_PROGRESS),
        )
    }
}
