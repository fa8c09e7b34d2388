package app.host.persistence

/** Members are added by the tests that use them. */
class CommercialDecisionRepository(private val database: Database)
