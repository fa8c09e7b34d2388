package app.host.persistence

/**
 * Tables of the institution: the genome's versions, compile runs, mission cells and their
 * genealogy, merge requests with their decisions, canonical main (one value per key) and beliefs.
 * Bodies are JSON; the columns beside them are what queries select and order on.
 */
val institutionSchema = SchemaGroup(
    "institution",
    listOf(
        """CREATE TABLE IF NOT EXISTS institution_genome (
            genome_id VARCHAR(200) NOT NULL,
            version INTEGER NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (genome_id, version)
        )""",
        """CREATE TABLE IF NOT EXISTS institution_compilation (
            compilation_id VARCHAR(200) PRIMARY KEY,
            created_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS institution_mission_cell (
            mission_cell_id VARCHAR(200) PRIMARY KEY,
            objective VARCHAR(400) NOT NULL,
            status VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS institution_genealogy (
            child_cell_id VARCHAR(200) PRIMARY KEY,
            parent_cell_id VARCHAR(200) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS institution_merge_request (
            merge_request_id VARCHAR(200) PRIMARY KEY,
            created_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS institution_canonical_entry (
            entry_key VARCHAR(400) PRIMARY KEY,
            entry_value TEXT NOT NULL,
            merge_request_id VARCHAR(200) NOT NULL,
            merged_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS institution_belief (
            belief_id VARCHAR(200) PRIMARY KEY,
            created_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL
        )""",
    ),
)
