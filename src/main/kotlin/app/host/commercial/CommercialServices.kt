package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.host.persistence.ExecutiveSkillRepository

/** Members are added by the tests that use them. */
class ModelEconomicsService(private val ledger: CommercialLedgerRepository) {
    /** The tenant's recorded cost entries, oldest first. */
    fun recordedCosts(tenantId: String): List<app.shared.domain.RoiCostEntry> = ledger.loadCostEntries(tenantId)
}

/** Members are added by the tests that use them. */
class ExecutiveSkillRegistryService(private val repository: ExecutiveSkillRepository)
