package app.host.persistence

/** Members are added by the tests that use them. */
class BenchmarkRepository(private val database: Database)
