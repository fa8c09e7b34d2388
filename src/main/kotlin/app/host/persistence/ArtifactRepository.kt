package app.host.persistence

/** Members are added by the tests that use them. */
class ArtifactRepository(private val database: Database)
