package app.host.commercial

import app.host.persistence.Database

/** RHYS, the revenue executive, over the host's database. Founder HQ builds it once per host. */
class RhysRevenueExecutiveService(private val database: Database)

/** JUNO, the relationship executive; it works from RHYS's revenue view. */
class JunoRelationshipExecutiveService(private val database: Database, private val rhys: RhysRevenueExecutiveService)

/** ORION, the intelligence executive; it reads RHYS's revenue and JUNO's relationships. */
class OrionIntelligenceExecutiveService(
    private val database: Database,
    private val rhys: RhysRevenueExecutiveService,
    private val juno: JunoRelationshipExecutiveService,
)
