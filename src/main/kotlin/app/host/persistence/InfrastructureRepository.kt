package app.host.persistence

/** Members are added by the tests that use them. */
class InfrastructureRepository(private val database: Database)
