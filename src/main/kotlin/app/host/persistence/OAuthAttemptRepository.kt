package app.host.persistence

/** Pending OAuth sign-ins to outside modules, so a callback can be matched to its start. */
class OAuthAttemptRepository(@Suppress("unused") private val database: Database)
