package app.host.persistence

/** The engineering router's model candidates. */
val engineeringSchema = SchemaGroup(
    "engineering",
    listOf(
        """CREATE TABLE IF NOT EXISTS engineering_model_candidate (
            candidate_id VARCHAR(200) PRIMARY KEY,
            body TEXT NOT NULL
        )""",
    ),
)
