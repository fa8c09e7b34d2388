package app.host.persistence

/**
 * Tables of instruction execution: dependency edges between an instruction's runs (an unresolved
 * edge blocks admitting more work), tool executions with their redacted output, skills and their
 * usage evidence, evaluations and improvement proposals.
 */
val executionSchema = SchemaGroup(
    "execution",
    listOf(
        """CREATE TABLE IF NOT EXISTS instruction_dependency_edge (
            id VARCHAR(200) PRIMARY KEY,
            instruction_id VARCHAR(200) NOT NULL,
            from_run_id VARCHAR(200) NOT NULL,
            to_run_id VARCHAR(200) NOT NULL,
            dependency_type VARCHAR(64) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            resolved_at VARCHAR(64)
        )""",
        "CREATE INDEX IF NOT EXISTS idx_dependency_edge_instruction ON instruction_dependency_edge (instruction_id)",
        """CREATE TABLE IF NOT EXISTS skill (
            id VARCHAR(200) PRIMARY KEY,
            workspace_id VARCHAR(200) NOT NULL,
            name TEXT NOT NULL,
            manifest_markdown TEXT NOT NULL,
            category VARCHAR(64) NOT NULL,
            scope VARCHAR(64) NOT NULL,
            created_by VARCHAR(200) NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS tool_execution (
            id VARCHAR(200) PRIMARY KEY,
            tool_id VARCHAR(200) NOT NULL,
            agent_run_id VARCHAR(200) NOT NULL,
            session_id VARCHAR(200) NOT NULL,
            worktree_id VARCHAR(200),
            inputs TEXT NOT NULL,
            state VARCHAR(32) NOT NULL,
            exit_code INTEGER,
            stdout TEXT,
            stderr TEXT,
            created_at VARCHAR(64) NOT NULL,
            completed_at VARCHAR(64)
        )""",
        "CREATE INDEX IF NOT EXISTS idx_tool_execution_session ON tool_execution (session_id)",
        """CREATE TABLE IF NOT EXISTS coordination_message (
            id VARCHAR(200) PRIMARY KEY,
            conversation_id VARCHAR(200) NOT NULL,
            instruction_id VARCHAR(200) NOT NULL,
            from_run_id VARCHAR(200),
            to_run_id VARCHAR(200),
            body TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        "CREATE INDEX IF NOT EXISTS idx_coordination_message_conversation ON coordination_message (conversation_id)",
        "ALTER TABLE agent_run ADD COLUMN title TEXT",
        "ALTER TABLE instructions ADD COLUMN expires_at VARCHAR(64)",
    ),
)
