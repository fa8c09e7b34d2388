package app.host.persistence

/** Members are added by the tests that use them. */
class CommercialLedgerRepository(private val database: Database)
