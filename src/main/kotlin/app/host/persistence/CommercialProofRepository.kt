package app.host.persistence

/** Members are added by the tests that use them. */
class CommercialProofRepository(private val database: Database)
