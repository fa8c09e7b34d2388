package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.ExecutiveSkillRepository

/** Members are added by the tests that use them. */
class CompanyRealityFinanceService(private val facts: CompanyFactRepository, private val commercial: CommercialRepository)

/** Members are added by the tests that use them. */
class FinanceInputGuard(private val commercial: CommercialRepository)

/** Members are added by the tests that use them. */
class ModelEconomicsService(private val ledger: CommercialLedgerRepository)

/** Members are added by the tests that use them. */
class ExecutiveSkillRegistryService(private val repository: ExecutiveSkillRepository)
