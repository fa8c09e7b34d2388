package app.host.persistence

/**
 * Tables of shared memory and context: the vault configuration, records (with a search index
 * rebuilt from them), tag references, write conflicts, published record files, compaction
 * requests and records, the active compaction of each target, and context manifests.
 */
val mentalThinkingSchema = SchemaGroup(
    "mental_thinking",
    listOf(
        """CREATE TABLE IF NOT EXISTS mt_config (
            id INTEGER PRIMARY KEY,
            root_path TEXT NOT NULL,
            mode VARCHAR(32) NOT NULL,
            folders TEXT NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS mt_record (
            id VARCHAR(200) PRIMARY KEY,
            record_type VARCHAR(32) NOT NULL,
            title TEXT NOT NULL,
            summary TEXT NOT NULL,
            body TEXT NOT NULL,
            state VARCHAR(32) NOT NULL,
            owner_agent_id VARCHAR(200),
            workspace_id VARCHAR(200),
            freshness VARCHAR(32) NOT NULL,
            version INTEGER NOT NULL,
            file_path TEXT,
            tags TEXT NOT NULL,
            content_hash VARCHAR(64) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        "CREATE INDEX IF NOT EXISTS idx_mt_record_workspace ON mt_record (workspace_id)",
        """CREATE TABLE IF NOT EXISTS mt_record_index (
            record_id VARCHAR(200) PRIMARY KEY,
            content TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS mt_reference (
            record_id VARCHAR(200) NOT NULL,
            kind VARCHAR(32) NOT NULL,
            "value" VARCHAR(200) NOT NULL,
            PRIMARY KEY (record_id, kind, "value")
        )""",
        """CREATE TABLE IF NOT EXISTS mt_conflict (
            id VARCHAR(200) PRIMARY KEY,
            record_id VARCHAR(200) NOT NULL,
            caller VARCHAR(200) NOT NULL,
            expected_version INTEGER NOT NULL,
            current_version INTEGER NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS mt_publication (
            record_id VARCHAR(200) NOT NULL,
            version INTEGER NOT NULL,
            file_path TEXT NOT NULL,
            content_hash VARCHAR(64) NOT NULL,
            published_by VARCHAR(200) NOT NULL,
            published_at VARCHAR(64) NOT NULL,
            PRIMARY KEY (record_id, version)
        )""",
        """CREATE TABLE IF NOT EXISTS compaction_request (
            id VARCHAR(200) PRIMARY KEY,
            target_type VARCHAR(32) NOT NULL,
            target_id VARCHAR(200) NOT NULL,
            state VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        "CREATE INDEX IF NOT EXISTS idx_compaction_request_target ON compaction_request (target_type, target_id)",
        """CREATE TABLE IF NOT EXISTS compaction_record (
            id VARCHAR(200) PRIMARY KEY,
            target_type VARCHAR(32) NOT NULL,
            target_id VARCHAR(200) NOT NULL,
            payload TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        "CREATE INDEX IF NOT EXISTS idx_compaction_record_target ON compaction_record (target_type, target_id)",
        """CREATE TABLE IF NOT EXISTS active_context_pointer (
            target_type VARCHAR(32) NOT NULL,
            target_id VARCHAR(200) NOT NULL,
            active_compaction_id VARCHAR(200) NOT NULL,
            updated_at VARCHAR(64) NOT NULL,
            PRIMARY KEY (target_type, target_id)
        )""",
        """CREATE TABLE IF NOT EXISTS context_manifest (
            id VARCHAR(200) PRIMARY KEY,
            agent_run_id VARCHAR(200) NOT NULL,
            payload TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        "CREATE INDEX IF NOT EXISTS idx_context_manifest_run ON context_manifest (agent_run_id)",
    ),
)
