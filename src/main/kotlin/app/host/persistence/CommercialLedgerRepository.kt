/*
 * Holds six TenantRecords stores, one per ledger record type, and checks records before writing
 * them. Cost, value and transition ids must not already exist, a transition needs an actor and a
 * reason, and a value's classification can only be raised through the guarded update. A failed
 * check throws IllegalArgumentException from require before anything is written. Reads list a
 * tenant's records; costs and values are sorted in memory, and transitions are narrowed to one
 * entry.
 */
package app.host.persistence

import app.shared.domain.AutonomousActionRecord
import app.shared.domain.HumanInterventionRecord
import app.shared.domain.PricingExperiment
import app.shared.domain.RoiCostEntry
import app.shared.domain.RoiValueEntry
import app.shared.domain.ValueClassificationTransition

/**
 * The commercial ledgers of each tenant: ROI costs and values with their classification history,
 * autonomy, human interventions and pricing experiments. Cost and value lists come back in time
 * order (by instant, not by text).
 */
class CommercialLedgerRepository(database: Database) {
    private val actions = TenantRecords(database, "autonomous-action", AutonomousActionRecord.serializer())
    private val interventions = TenantRecords(database, "human-intervention", HumanInterventionRecord.serializer())
    private val experiments = TenantRecords(database, "pricing-experiment", PricingExperiment.serializer())

    private val costs = TenantRecords(database, "roi-cost", RoiCostEntry.serializer())
    private val values = TenantRecords(database, "roi-value", RoiValueEntry.serializer())
    private val transitions = TenantRecords(database, "value-classification-transition", ValueClassificationTransition.serializer())

    fun insertCostEntry(entry: RoiCostEntry) {
        // The existence check is given only the entry id, not the tenant, and it runs as a
        // separate call before the insert.
        require(!costs.exists(entry.entryId)) { "Cost entry ${entry.entryId} already exists" }
        costs.insert(entry.tenantId, entry.entryId, entry)
    }
    fun loadCostEntries(tenantId: String): List<RoiCostEntry> = costs.list(tenantId).sortedBy { it.occurredAt }

    fun insertValueEntry(entry: RoiValueEntry) {
        require(!values.exists(entry.entryId)) { "Value entry ${entry.entryId} already exists" }
        values.insert(entry.tenantId, entry.entryId, entry)
    }
    fun loadValueEntry(tenantId: String, entryId: String): RoiValueEntry? = values.find(tenantId, entryId)
    fun loadValueEntries(tenantId: String): List<RoiValueEntry> = values.list(tenantId).sortedBy { it.occurredAt }

    /**
     * Reclassifies a stored value of the entry's own tenant. Even here a classification moves at
     * most one rung up the ladder and only with the evidence that rung needs, so no writer can
     * skip the promotion rules.
     */
    fun updateValueEntryClassification(entry: RoiValueEntry) {
        // The stored entry is looked up under the tenant named by the incoming entry, so an entry
        // cannot be reclassified through another tenant's id.
        val stored = values.find(entry.tenantId, entry.entryId)
        requireNotNull(stored) { "No value entry ${entry.entryId} for tenant ${entry.tenantId}" }
        // The ordinal distance between classifications counts rungs. With the stored value at
        // ordinal 1, a new value at 2 gives 1 and passes, and a new value at 1 gives 0 and passes.
        // A new value at 3 gives 2 and fails, and a new value at 0 gives -1 and fails, so no value
        // is ever demoted.
        require(entry.classification.ordinal - stored.classification.ordinal in 0..1) {
            "${stored.classification} cannot become ${entry.classification}"
        }
        require(entry.evidenceSupportsClassification) { "${entry.classification} needs real evidence" }
        // Only the classification and the two evidence references come from the incoming entry;
        // every other field is kept from the stored copy.
        values.update(entry.tenantId, entry.entryId, stored.copy(
            classification = entry.classification,
            observationEvidenceRef = entry.observationEvidenceRef,
            attributionEvidenceRef = entry.attributionEvidenceRef,
        ))
    }

    fun insertClassificationTransition(transition: ValueClassificationTransition) {
        // isNotBlank rejects empty and whitespace-only text, so both fields must hold visible
        // characters.
        require(transition.actor.isNotBlank() && transition.reason.isNotBlank()) { "A transition needs an actor and a reason" }
        require(!transitions.exists(transition.transitionId)) { "Transition ${transition.transitionId} already exists" }
        transitions.insert(transition.tenantId, transition.transitionId, transition)
    }
    /**
     * Loads the tenant's whole transition list and filters it by entry id in memory; the order is
     * whatever list returns.
     */
    fun loadClassificationTransitions(tenantId: String, entryId: String): List<ValueClassificationTransition> =
        transitions.list(tenantId).filter { it.entryId == entryId }

    fun insertAutonomousAction(record: AutonomousActionRecord) = actions.insert(record.tenantId, record.actionId, record)
    fun loadAutonomousActions(tenantId: String): List<AutonomousActionRecord> = actions.list(tenantId)

    fun insertHumanIntervention(record: HumanInterventionRecord) =
        interventions.insert(record.tenantId, record.interventionId, record)
    fun loadHumanInterventions(tenantId: String): List<HumanInterventionRecord> = interventions.list(tenantId)

    fun insertPricingExperiment(experiment: PricingExperiment) =
        experiments.insert(experiment.tenantId, experiment.experimentId, experiment)
    fun updatePricingExperiment(experiment: PricingExperiment) =
        experiments.update(experiment.tenantId, experiment.experimentId, experiment)
    fun loadPricingExperiment(tenantId: String, experimentId: String): PricingExperiment? = experiments.find(tenantId, experimentId)
    fun loadPricingExperiments(tenantId: String): List<PricingExperiment> = experiments.list(tenantId)
}
