package app.host.persistence

/** Tables of the core: workspaces, agents, model providers and models, runs, test history, UI preferences. */
val coreSchema = SchemaGroup(
    "core",
    listOf(
        """CREATE TABLE IF NOT EXISTS workspace (
            id VARCHAR(200) PRIMARY KEY,
            label TEXT NOT NULL,
            root_path TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
    ),
)
