package app.host.persistence

/**
 * Tables of the agent response runtime and instruction orchestration. Runs gain what streaming
 * and recovery need (model name, partial body, failure, completion); messages record the model
 * that wrote them and whether they wait for the user.
 */
val runtimeSchema = SchemaGroup(
    "runtime",
    listOf(
        "ALTER TABLE agent_run ADD COLUMN model_name TEXT",
        "ALTER TABLE agent_run ADD COLUMN partial_body TEXT",
        "ALTER TABLE agent_run ADD COLUMN failure_reason TEXT",
        "ALTER TABLE agent_run ADD COLUMN completed_at VARCHAR(64)",
        "ALTER TABLE agent_run ADD COLUMN instruction_id VARCHAR(200)",
        "ALTER TABLE agent_run ADD COLUMN parent_run_id VARCHAR(200)",
        "ALTER TABLE agent_run ADD COLUMN run_role VARCHAR(32)",
        "CREATE INDEX IF NOT EXISTS idx_agent_run_trigger ON agent_run (trigger_message_id)",
        "CREATE INDEX IF NOT EXISTS idx_agent_run_conversation ON agent_run (conversation_id, status)",
        "ALTER TABLE message ADD COLUMN model_id VARCHAR(200)",
        "ALTER TABLE message ADD COLUMN waiting_for_user INTEGER NOT NULL DEFAULT 0",
        """CREATE TABLE IF NOT EXISTS coordination_turn (
            trigger_message_id VARCHAR(200) PRIMARY KEY,
            conversation_id VARCHAR(200) NOT NULL,
            participants TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS instructions (
            id VARCHAR(200) PRIMARY KEY,
            idempotency_key VARCHAR(200) NOT NULL,
            conversation_id VARCHAR(200) NOT NULL,
            trigger_message_id VARCHAR(200) NOT NULL,
            requested_by VARCHAR(200) NOT NULL,
            title TEXT NOT NULL,
            body TEXT NOT NULL,
            target_agent_ids TEXT NOT NULL,
            permission_profile_id VARCHAR(200),
            state VARCHAR(32) NOT NULL,
            version INTEGER NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        "CREATE UNIQUE INDEX IF NOT EXISTS uq_instructions_key ON instructions (idempotency_key)",
        """CREATE TABLE IF NOT EXISTS orchestration_question (
            id VARCHAR(200) PRIMARY KEY,
            instruction_id VARCHAR(200) NOT NULL,
            run_id VARCHAR(200),
            requesting_agent_id VARCHAR(200) NOT NULL,
            question_text TEXT NOT NULL,
            answer_type VARCHAR(32) NOT NULL,
            suggestions TEXT NOT NULL,
            status VARCHAR(32) NOT NULL,
            answer_text TEXT,
            created_at VARCHAR(64) NOT NULL,
            answered_at VARCHAR(64)
        )""",
        "CREATE INDEX IF NOT EXISTS idx_orchestration_question_instruction ON orchestration_question (instruction_id)",
        """CREATE TABLE IF NOT EXISTS instruction_execution (
            instruction_id VARCHAR(200) PRIMARY KEY,
            run_id VARCHAR(200) NOT NULL,
            session_id VARCHAR(200) NOT NULL,
            snapshot TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
    ),
)
