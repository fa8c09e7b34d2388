package app.host.persistence

import app.shared.domain.AutonomousActionRecord
import app.shared.domain.HumanInterventionRecord
import app.shared.domain.PricingExperiment

/** The commercial ledgers of each tenant: autonomy, human interventions and pricing experiments. */
class CommercialLedgerRepository(database: Database) {
    private val actions = TenantRecords(database, "autonomous-action", AutonomousActionRecord.serializer())
    private val interventions = TenantRecords(database, "human-intervention", HumanInterventionRecord.serializer())
    private val experiments = TenantRecords(database, "pricing-experiment", PricingExperiment.serializer())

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
