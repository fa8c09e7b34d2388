package app.host.persistence

/**
 * Tables of executive chat: the one admission of an official executive per chat (kept as its
 * JSON, with the request key that created it), the account authority's decision for every
 * governed reply run (kept after the run ends, so a denial stays explained), and where a governed
 * reply or run comes from.
 */
val executiveChatSchema = SchemaGroup(
    "executive-chat",
    listOf(
        """CREATE TABLE IF NOT EXISTS executive_chat_join (
            conversation_id VARCHAR(200) PRIMARY KEY,
            id VARCHAR(200) NOT NULL,
            executive_id VARCHAR(200) NOT NULL,
            idempotency_key VARCHAR(200) NOT NULL,
            payload TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_executive_chat_join_key ON executive_chat_join (idempotency_key)",
        """CREATE TABLE IF NOT EXISTS executive_chat_authorization (
            run_id VARCHAR(200) PRIMARY KEY,
            conversation_id VARCHAR(200) NOT NULL,
            allowed INTEGER NOT NULL,
            payload TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS chat_document (
            id VARCHAR(200) PRIMARY KEY,
            conversation_id VARCHAR(200) NOT NULL,
            idempotency_key VARCHAR(200) NOT NULL,
            payload TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_chat_document_key ON chat_document (idempotency_key)",
        "ALTER TABLE message ADD COLUMN executive_provenance TEXT",
        "ALTER TABLE quick_chat_run ADD COLUMN executive_provenance TEXT",
    ),
)
