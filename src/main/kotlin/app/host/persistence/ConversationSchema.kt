package app.host.persistence

/**
 * Tables of conversations: users, chats and their members (ordered by when they joined), each
 * user's own view of a chat (pinned, muted, archived, read up to), the remote customer scope of a
 * chat, messages (with a search copy), the
 * idempotency keys of every chat request (kept after a chat is deleted, so a key can never
 * resurrect it), deletions, quick-chat reply runs and attachments.
 */
val conversationSchema = SchemaGroup(
    "conversations",
    listOf(
        """CREATE TABLE IF NOT EXISTS user_profile (
            id VARCHAR(200) PRIMARY KEY,
            display_name TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS conversation (
            id VARCHAR(200) PRIMARY KEY,
            workspace_id VARCHAR(200),
            type VARCHAR(32) NOT NULL,
            is_group INTEGER NOT NULL DEFAULT 0,
            mode VARCHAR(32) NOT NULL DEFAULT 'AGENT',
            title TEXT NOT NULL,
            title_origin VARCHAR(32) NOT NULL DEFAULT 'USER',
            created_by VARCHAR(200),
            quick_chat_configuration TEXT,
            quick_chat_revision INTEGER,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64),
            last_activity_at VARCHAR(64)
        )""",
        "CREATE INDEX IF NOT EXISTS idx_conversation_activity ON conversation (last_activity_at)",
        """CREATE TABLE IF NOT EXISTS conversation_member (
            id VARCHAR(200) PRIMARY KEY,
            conversation_id VARCHAR(200) NOT NULL,
            kind VARCHAR(32) NOT NULL,
            ref_id VARCHAR(200) NOT NULL,
            display_name TEXT,
            joined_at VARCHAR(64) NOT NULL
        )""",
        "CREATE UNIQUE INDEX IF NOT EXISTS uq_conversation_member_conversation_ref ON conversation_member (conversation_id, ref_id)",
        "CREATE INDEX IF NOT EXISTS idx_conversation_member_ref ON conversation_member (ref_id, kind)",
        """CREATE TABLE IF NOT EXISTS conversation_user_state (
            conversation_id VARCHAR(200) NOT NULL,
            user_id VARCHAR(200) NOT NULL,
            pinned INTEGER NOT NULL DEFAULT 0,
            muted INTEGER NOT NULL DEFAULT 0,
            archived INTEGER NOT NULL DEFAULT 0,
            last_read_seq INTEGER NOT NULL DEFAULT 0,
            PRIMARY KEY (conversation_id, user_id)
        )""",
        "CREATE UNIQUE INDEX IF NOT EXISTS uq_conversation_user_state_conversation_user ON conversation_user_state (conversation_id, user_id)",
        """CREATE TABLE IF NOT EXISTS remote_conversation_scope (
            conversation_id VARCHAR(200) PRIMARY KEY,
            account_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            host_id VARCHAR(200) NOT NULL,
            workspace_id VARCHAR(200) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS message (
            id VARCHAR(200) PRIMARY KEY,
            conversation_id VARCHAR(200) NOT NULL,
            seq INTEGER NOT NULL,
            author_id VARCHAR(200) NOT NULL,
            author_kind VARCHAR(32) NOT NULL,
            author_name TEXT NOT NULL,
            kind VARCHAR(32) NOT NULL,
            body TEXT NOT NULL,
            agent_run_id VARCHAR(200),
            model_response_state TEXT,
            model_response_provenance TEXT,
            author_avatar_color VARCHAR(32),
            created_at VARCHAR(64) NOT NULL
        )""",
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_message_conversation_seq ON message (conversation_id, seq)",
        """CREATE TABLE IF NOT EXISTS message_fts (
            message_id VARCHAR(200) PRIMARY KEY,
            conversation_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL
        )""",
        "CREATE INDEX IF NOT EXISTS idx_message_fts_conversation ON message_fts (conversation_id)",
        """CREATE TABLE IF NOT EXISTS message_attachment (
            message_id VARCHAR(200) NOT NULL,
            attachment_id VARCHAR(200) NOT NULL,
            PRIMARY KEY (message_id, attachment_id)
        )""",
        """CREATE TABLE IF NOT EXISTS conversation_request (
            scope VARCHAR(32) NOT NULL,
            idempotency_key VARCHAR(200) NOT NULL,
            conversation_id VARCHAR(200) NOT NULL,
            fingerprint TEXT NOT NULL,
            result_id VARCHAR(200),
            created_at VARCHAR(64) NOT NULL,
            PRIMARY KEY (scope, idempotency_key)
        )""",
        """CREATE TABLE IF NOT EXISTS conversation_deletion (
            conversation_id VARCHAR(200) PRIMARY KEY,
            idempotency_key VARCHAR(200) NOT NULL,
            deleted_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS quick_chat_run (
            id VARCHAR(200) PRIMARY KEY,
            conversation_id VARCHAR(200) NOT NULL,
            user_message_id VARCHAR(200) NOT NULL,
            response_message_id VARCHAR(200) NOT NULL,
            status VARCHAR(32) NOT NULL,
            model_definition_id VARCHAR(200) NOT NULL,
            provider_id VARCHAR(200) NOT NULL,
            configuration_snapshot TEXT NOT NULL,
            prompt_snapshot TEXT NOT NULL,
            chunk_seq INTEGER NOT NULL DEFAULT 0,
            final_response TEXT,
            usage_json TEXT,
            failure TEXT,
            created_at VARCHAR(64) NOT NULL,
            completed_at VARCHAR(64)
        )""",
        "CREATE INDEX IF NOT EXISTS idx_quick_chat_run_conversation ON quick_chat_run (conversation_id)",
        """CREATE TABLE IF NOT EXISTS attachment (
            id VARCHAR(200) PRIMARY KEY,
            conversation_id VARCHAR(200) NOT NULL,
            file_name TEXT NOT NULL,
            mime_type VARCHAR(200) NOT NULL,
            size_bytes INTEGER NOT NULL,
            sha256 VARCHAR(64) NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        "CREATE INDEX IF NOT EXISTS idx_attachment_sha ON attachment (sha256)",
        // Flags every message row carries; rows written by other tools name them explicitly.
        "ALTER TABLE message ADD COLUMN mentions TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE message ADD COLUMN attachments_enabled INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE message ADD COLUMN is_local INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE message ADD COLUMN blocked INTEGER NOT NULL DEFAULT 0",
        // The host-wide request-key ledger: a key and the result it produced.
        """CREATE TABLE IF NOT EXISTS idempotency (
            "key" VARCHAR(400) PRIMARY KEY,
            result TEXT,
            created_at VARCHAR(64) NOT NULL
        )""",
    ),
)
