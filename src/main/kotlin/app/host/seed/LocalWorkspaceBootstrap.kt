package app.host.seed

import app.host.persistence.ConversationRepository
import app.host.persistence.Database

/**
 * The rows an owned/local host needs before anything else runs: its one workspace (rooted at the
 * data folder) and its one user, plus the development sample data when [devSeed] asks for it.
 * Every step writes only what is missing, so it runs on each start.
 */
object LocalWorkspaceBootstrap {
    const val WORKSPACE_ID = "ws-local"

    /**
     * [keychainChannel] names the install channel (`production`, `proof`, ...) whose keychain
     * holds this host's secrets; it must be named even though the workspace rows don't depend on it.
     */
    fun initialize(database: Database, userId: String, dataDir: String, keychainChannel: String, devSeed: Boolean) {
        // Refused when blank, even though nothing below uses the channel.
        require(keychainChannel.isNotBlank()) { "a keychain channel is required" }
        val conversations = ConversationRepository(database)
        // The workspace and user come first because the development seed writes rows for this user
        // under the same workspace id.
        conversations.ensureWorkspace(WORKSPACE_ID, "Local", dataDir)
        conversations.ensureUser(userId, "You")
        // Development data is written only when devSeed is set; a host that never set it gets only
        // the workspace and user.
        if (devSeed) DevSeeder.seed(database, conversations, userId)
    }
}
