package app.host.persistence

/** Members are added by the tests that use them. */
class CompanyFactRepository(private val database: Database)
