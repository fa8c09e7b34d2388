package app.host.persistence

/** Members are added by the tests that use them. */
class ExecutiveSkillRepository(private val database: Database)
