package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.AuthorityEnvelope
import app.shared.domain.MissionCell
import app.shared.domain.MissionCellGenealogyEdge
import app.shared.domain.MissionCellStatus
import app.shared.domain.ResourceConsumption
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Runs mission cells: probes inside the authority envelope, kills that keep history, mutations
 * that record genealogy and never widen authority, and rebases onto new canonical reality. What a
 * probe returns is stored in the cell as data; it never reaches canonical main.
 */
class MissionCellRuntime(private val repository: InstitutionRepository) {

    fun cell(missionCellId: String): MissionCell =
        repository.loadCell(missionCellId) ?: throw NoSuchElementException("no mission cell $missionCellId")

    fun cells(): List<MissionCell> = repository.loadCells()

    fun genealogy(): List<MissionCellGenealogyEdge> = repository.loadGenealogy()

    /**
     * Runs [probe] when the cell's consumption plus [consumption] stays inside its envelope; else
     * throws [EnvelopeExceededException] before the probe runs. A probe over its time limit is
     * charged but its result is discarded.
     */
    fun probe(missionCellId: String, consumption: ResourceConsumption, probe: () -> ProbeResult): MissionCell {
        val cell = live(missionCellId)
        val total = cell.consumed + consumption
        // The check is on the total after this probe: 8 USD consumed plus 3 against a 10 USD cap
        // breaches (11 > 10), while reaching exactly 10 passes.
        val breaches = breaches(total, cell.authorityEnvelope)
        if (breaches.isNotEmpty()) {
            throw EnvelopeExceededException("mission cell $missionCellId would exceed its envelope: ${breaches.joinToString("; ")}")
        }
        // Only the probe itself is timed; if it throws, the exception propagates with nothing
        // charged or stored.
        val started = System.nanoTime()
        val result = probe()
        // Integer division truncates, so 1.9 ms counts as 1 ms against the limit.
        val elapsedMillis = (System.nanoTime() - started) / 1_000_000
        if (elapsedMillis > cell.authorityEnvelope.maxProbeMillis) {
            // Over time the consumption is still charged, but status and evidence stay as they
            // were and the result is replaced by the discard note.
            repository.updateCell(cell.copy(consumed = total, result = "PROBE DISCARDED: ran ${elapsedMillis}ms", updatedAt = Clock.System.now()))
            throw EnvelopeExceededException(
                "mission cell $missionCellId probe ran ${elapsedMillis}ms, over ${cell.authorityEnvelope.maxProbeMillis}ms",
            )
        }
        // The probe's evidence references are appended to those the cell already had.
        val observed = cell.copy(
            consumed = total,
            status = MissionCellStatus.OBSERVED,
            result = "PROBE: ${result.summary}",
            evidence = cell.evidence + result.evidence,
            updatedAt = Clock.System.now(),
        )
        repository.updateCell(observed)
        return observed
    }

    /** Kills the cell for good; it stays on record with who killed it and why. */
    fun kill(missionCellId: String, reason: String, actor: String): MissionCell {
        // A blank reason throws IllegalArgumentException before the cell is looked up.
        require(reason.isNotBlank()) { "a kill needs a reason" }
        val killed = live(missionCellId).copy(
            status = MissionCellStatus.KILLED,
            result = "KILLED by $actor: $reason",
            updatedAt = Clock.System.now(),
        )
        repository.updateCell(killed)
        return killed
    }

    /**
     * Derives a child from the cell through [change], triggered by [triggerEvidence]. The child
     * must differ structurally, and its envelope may not exceed the parent's nor what the parent
     * has left; it starts with nothing consumed, one generation below the parent.
     */
    fun mutate(missionCellId: String, triggerEvidence: String, change: (MissionCell) -> MissionCell): MissionCell {
        require(triggerEvidence.isNotBlank()) { "a mutation needs the evidence that triggered it" }
        val parent = live(missionCellId)
        val proposed = change(parent)
        // Compared against the parent's full envelope; the budgets are then capped further by what
        // the parent has left.
        val widened = widenings(proposed.authorityEnvelope, parent.authorityEnvelope)
        require(widened.isEmpty()) { "a child cannot hold more authority than its parent: ${widened.joinToString("; ")}" }
        // At least one of these five fields must differ; a proposal that changes only its envelope
        // or other fields is refused.
        require(
            proposed.leadLens != parent.leadLens || proposed.executiveLenses != parent.executiveLenses ||
                proposed.hypothesis != parent.hypothesis || proposed.probePlan != parent.probePlan ||
                proposed.decisionProtocol != parent.decisionProtocol,
        ) { "a mutation must change the cell's lens, hypothesis, probe plan or decision protocol" }
        val now = Clock.System.now()
        // Identity, lineage and objective fields are forced from the parent whatever change
        // returned, so change cannot move the child to another compilation or reset its
        // generation.
        val child = proposed.copy(
            missionCellId = "cell-${UUID.randomUUID()}",
            branchId = "branch-${UUID.randomUUID()}",
            compilationId = parent.compilationId,
            objectiveId = parent.objectiveId,
            objective = parent.objective,
            genomeVersion = parent.genomeVersion,
            rationale = parent.rationale,
            authorityEnvelope = remaining(proposed.authorityEnvelope, parent),
            consumed = ResourceConsumption(),
            status = MissionCellStatus.ACTIVE,
            result = null,
            evidence = parent.evidence + triggerEvidence,
            parentCellId = parent.missionCellId,
            generation = parent.generation + 1,
            createdAt = now,
            updatedAt = now,
        )
        // The child and its genealogy edge are written inside one repository transaction.
        repository.transaction {
            repository.insertCell(child)
            repository.insertGenealogyEdge(MissionCellGenealogyEdge(parent.missionCellId, child.missionCellId, triggerEvidence, now))
        }
        return child
    }

    /**
     * Records that the cell has seen [canonicalChange] in canonical main. A cell whose hypothesis
     * no longer holds is killed; a surviving one records the [nextAction] it takes.
     */
    fun rebase(missionCellId: String, canonicalChange: String, hypothesisHolds: Boolean, nextAction: String): MissionCell {
        val cell = live(missionCellId)
        val record = "REBASE onto canonical main: $canonicalChange; hypothesis holds: $hypothesisHolds; next: $nextAction"
        // A surviving cell keeps its current status; a failed hypothesis kills it with the rebase
        // record as its result and, unlike kill, no actor.
        val rebased = cell.copy(
            status = if (hypothesisHolds) cell.status else MissionCellStatus.KILLED,
            result = if (hypothesisHolds) record else "KILLED at $record",
            updatedAt = Clock.System.now(),
        )
        repository.updateCell(rebased)
        return rebased
    }

    /**
     * Every call that changes a cell goes through here: an unknown cell throws
     * NoSuchElementException and a killed one IllegalStateException, so a killed cell is never
     * probed, mutated, killed again or rebased.
     */
    private fun live(missionCellId: String): MissionCell = cell(missionCellId).also {
        check(it.status != MissionCellStatus.KILLED) { "mission cell $missionCellId is killed" }
    }

    /**
     * A limit is breached only when strictly exceeded; a total equal to the maximum passes.
     */
    private fun breaches(total: ResourceConsumption, envelope: AuthorityEnvelope): List<String> = listOfNotNull(
        "cash ${total.cashUsd} > ${envelope.maxSpendUsd} USD".takeIf { total.cashUsd > envelope.maxSpendUsd },
        "model spend ${total.modelSpendUsd} > ${envelope.maxModelSpendUsd} USD".takeIf { total.modelSpendUsd > envelope.maxModelSpendUsd },
        "external messages ${total.externalMessages} > ${envelope.maxExternalMessages}".takeIf {
            total.externalMessages > envelope.maxExternalMessages
        },
        "human minutes ${total.humanMinutes} > ${envelope.maxHumanMinutes}".takeIf { total.humanMinutes > envelope.maxHumanMinutes },
    )

    /**
     * Equal values and subsets pass: budgets and probe time may not rise, and each scope set must
     * be contained in the parent's.
     */
    private fun widenings(child: AuthorityEnvelope, parent: AuthorityEnvelope): List<String> = listOfNotNull(
        "maxSpendUsd".takeIf { child.maxSpendUsd > parent.maxSpendUsd },
        "maxModelSpendUsd".takeIf { child.maxModelSpendUsd > parent.maxModelSpendUsd },
        "maxExternalMessages".takeIf { child.maxExternalMessages > parent.maxExternalMessages },
        "maxHumanMinutes".takeIf { child.maxHumanMinutes > parent.maxHumanMinutes },
        "maxProbeMillis".takeIf { child.maxProbeMillis > parent.maxProbeMillis },
        "jurisdictions".takeIf { !parent.jurisdictions.containsAll(child.jurisdictions) },
        "dataScopes".takeIf { !parent.dataScopes.containsAll(child.dataScopes) },
        "allowedActions".takeIf { !parent.allowedActions.containsAll(child.allowedActions) },
    )

    /** The child's budgets, capped at what the parent has not yet consumed. */
    private fun remaining(envelope: AuthorityEnvelope, parent: MissionCell): AuthorityEnvelope {
        // Only the four budgets are capped here; maxProbeMillis and the scope sets keep the
        // proposed values that widenings already bounded. A parent cap of 10 USD with 7 consumed
        // and a proposed 5 gives the child 3; consumption above the cap gives 0, never a negative.
        val left = parent.authorityEnvelope
        val used = parent.consumed
        return envelope.copy(
            maxSpendUsd = minOf(envelope.maxSpendUsd, (left.maxSpendUsd - used.cashUsd).coerceAtLeast(0.0)),
            maxModelSpendUsd = minOf(envelope.maxModelSpendUsd, (left.maxModelSpendUsd - used.modelSpendUsd).coerceAtLeast(0.0)),
            maxExternalMessages = minOf(envelope.maxExternalMessages, (left.maxExternalMessages - used.externalMessages).coerceAtLeast(0)),
            maxHumanMinutes = minOf(envelope.maxHumanMinutes, (left.maxHumanMinutes - used.humanMinutes).coerceAtLeast(0)),
        )
    }
}
