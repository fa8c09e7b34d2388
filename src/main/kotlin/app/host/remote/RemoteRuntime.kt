package app.host.remote

import app.host.persistence.Database

/** The host's remote side: conversations bound to a remote account's scope live in [database]. */
class RemoteRuntime(private val database: Database) {
    /** How many conversations are bound to a remote account's scope. */
    fun scopedConversationCount(): Int = database.withConnection { c ->
        c.createStatement().use { s -> s.executeQuery("SELECT COUNT(*) FROM remote_conversation_scope").use { it.next(); it.getInt(1) } }
    }
}
