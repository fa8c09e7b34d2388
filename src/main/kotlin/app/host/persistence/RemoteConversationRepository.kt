package app.host.persistence

/**
 * The remote customer scope a chat is bound to: the account and Business it was opened for, the
 * host and the workspace. A bound chat's executive use is authorised and consumed only under
 * that scope; a local chat has none.
 */
class RemoteConversationRepository(val database: Database) {

    /** Binds [conversationId] to [scope]; a chat keeps the scope it was first bound to. */
    fun bind(conversationId: String, scope: RemoteConversationScope) = database.transaction { c ->
        val existing = find(c, conversationId)
        // Binding again to an equal scope is a no-op. A different scope throws
        // IllegalStateException before anything is inserted.
        check(existing == null || existing == scope) { "Conversation $conversationId is already bound to another customer scope" }
        if (existing == null) {
            c.update(
                "INSERT INTO remote_conversation_scope(conversation_id,account_id,tenant_id,host_id,workspace_id) VALUES(?,?,?,?,?)",
                conversationId, scope.accountId, scope.tenantId, scope.hostId, scope.workspaceId,
            )
        }
    }

    /** The scope [conversationId] is bound to; throws for a chat that has none. */
    fun scope(conversationId: String): RemoteConversationScope =
        customerConsumption(conversationId) ?: throw NoSuchElementException("Conversation $conversationId has no customer scope")

    /** The customer scope a chat's executive use is consumed under, or null for a local chat. */
    fun customerConsumption(conversationId: String): RemoteConversationScope? = database.withConnection { find(it, conversationId) }

    /**
     * Columns are read by position, so the SELECT order must match the constructor order: account,
     * tenant, host, workspace.
     */
    private fun find(c: java.sql.Connection, conversationId: String) = c.query(
        "SELECT account_id, tenant_id, host_id, workspace_id FROM remote_conversation_scope WHERE conversation_id = ?",
        conversationId,
    ) { RemoteConversationScope(it.getString(1), it.getString(2), it.getString(3), it.getString(4)) }.firstOrNull()
}
