/*
 * Checks seven startup gates against the host's live state and folds them into one
 * CoordinationGateResult: each gate's pass flag, overall readiness, the prompt ledger's current
 * and next prompt, the registered canonical ids, evidence lines and blocker messages. Every gate
 * runs even after an earlier one fails, so the blockers list names every failure at once. Gate F
 * writes a probe note into the company vault, so evaluating is not read-only.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.shared.domain.CoordinationGateResult
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import app.shared.domain.PromptExecutionStatus
import kotlinx.datetime.Clock

/**
 * The startup gates of company coordination, checked against what the host really holds:
 * A the canonical roster is registered and coordination-ready; B the discovered manifests agree
 * with the canonical authority; C the canonical prompt ledger runs complete to
 * [expectedPromptNumber]; D the vault reports healthy; E the coordination store answers; F a
 * write to the company vault reads back; G no executive outside the canonical roster is registered.
 */
class CompanyRealityGate(
    private val authorityGate: CanonicalAuthorityGate,
    private val promptGate: PromptAuthorityGate,
    private val obsidian: LocalObsidianGateway,
    private val expectedPromptNumber: Int = 44,
) {
    /**
     * With requireCanonical set, manifest drift that would otherwise only be recorded as evidence
     * also blocks gate B.
     */
    fun evaluate(
        discovered: List<CanonicalAuthorityGate.DiscoveredManifest>,
        instances: List<ExecutiveInstance>,
        repository: CompanyCoordinationRepository,
        obsidianHealthy: Boolean,
        snapshotId: String,
        requireCanonical: Boolean = false,
    ): CoordinationGateResult {
        val evidence = mutableListOf<String>()
        val blockers = mutableListOf<String>()
        val byId = instances.associateBy { it.id }

        // Keeps roster order and looks instances up by id, so duplicate ids in instances collapse
        // to the last one.
        val registered = CanonicalRoster.CANONICAL.filter { it.id in byId }.map { it.id }
        val notReady = registered.filter { byId.getValue(it).status !in READY }
        evidence += "gate-a: ${registered.size}/${CanonicalRoster.CANONICAL.size} registered"
        if (registered.size < CanonicalRoster.CANONICAL.size) {
            blockers += "gate-a failed: ${CanonicalRoster.CANONICAL.size - registered.size} executives not registered"
        }
        if (notReady.isNotEmpty()) {
            blockers += "gate-a failed: ${notReady.joinToString { "$it (${byId.getValue(it).status})" }} not coordination-ready"
        }
        // Gate A needs every canonical executive registered and each of them in a READY status; a
        // PAUSED one fails it even when all are present.
        val gateA = registered.size == CanonicalRoster.CANONICAL.size && notReady.isEmpty()

        val authority = authorityGate.evaluate(discovered)
        evidence += authority.drift
        val authorityBlockers = authority.blockers + if (requireCanonical) authority.drift else emptyList()
        blockers += authorityBlockers
        val gateB = authorityBlockers.isEmpty()

        val numbers = promptGate.getCanonicalRegistry().map { it.promptNumber }
        // The ledger numbers must run contiguous and ascending from their first number up to
        // exactly expectedPromptNumber: [40,41,42,43,44] passes, while [40,42,43,44] and [40..45]
        // fail. An empty ledger fails on the `in` check, so first() is never reached.
        val gateC = expectedPromptNumber in numbers && numbers == (numbers.first()..expectedPromptNumber).toList()
        evidence += "gate-c: canonical prompts ${numbers.firstOrNull()}-${numbers.lastOrNull()}, expected through $expectedPromptNumber"
        if (!gateC) blockers += "gate-c failed: the canonical prompt ledger does not run complete to prompt $expectedPromptNumber"

        val gateD = obsidianHealthy
        if (!gateD) blockers += "gate-d failed: the vault is reported unhealthy"

        // Any exception from the store counts as a failed gate E; the count itself is ignored.
        val gateE = runCatching { repository.eventCount() }.isSuccess
        if (!gateE) blockers += "gate-e failed: the coordination store does not answer"

        // Registers the coordinator root, writes the snapshot id into a probe note named after
        // that snapshot, and passes only if the same text reads back; any exception along the way
        // yields false.
        val gateF = runCatching {
            obsidian.registerExecutiveRoot(COORDINATOR, "/Company")
            val probe = "/Company/State/gate-probe-$snapshotId.md"
            obsidian.publish(COORDINATOR, probe, snapshotId)
            obsidian.read(COORDINATOR, probe) == snapshotId
        }.getOrDefault(false)
        if (!gateF) blockers += "gate-f failed: the company vault cannot be written and read back"

        val foreign = instances.map { it.id }.filterNot(CanonicalRoster::isCanonical)
        val gateG = foreign.isEmpty()
        if (!gateG) blockers += "gate-g failed: executives outside the canonical roster are registered: ${foreign.joinToString()}"

        val ready = gateA && gateB && gateC && gateD && gateE && gateF && gateG
        val ledger = promptGate.getCanonicalRegistry()
        // Current is the first prompt not yet COMPLETED, or the last entry when all are. Next is
        // set only when current is COMPLETED and an entry numbered one past it exists.
        val current = ledger.firstOrNull { it.executionStatus != PromptExecutionStatus.COMPLETED } ?: ledger.last()
        val next = ledger.firstOrNull { current.executionStatus == PromptExecutionStatus.COMPLETED && it.promptNumber == current.promptNumber + 1 }
        // The snapshot timestamp comes from the system clock, not an injected one.
        evidence += "snapshot $snapshotId at ${Clock.System.now()}"
        return CoordinationGateResult(gateA, gateB, gateC, gateD, gateE, gateF, gateG, ready, current.promptId, next?.promptId, registered, evidence, blockers)
    }

    companion object {
        /** The vault identity coordination writes as; its root is the company folder. */
        const val COORDINATOR = "company-coordination"
        /**
         * Statuses that count as coordination-ready for gate A.
         */
        private val READY = setOf(ExecutiveStatus.OBSERVING, ExecutiveStatus.REASONING, ExecutiveStatus.AWAITING_APPROVAL)
    }
}
