package app.host.persistence

/** Prospects of the acquisition pipeline, one row per prospect; the domain is unique. */
val acquisitionSchema = SchemaGroup(
    "acquisition",
    listOf(
        """CREATE TABLE IF NOT EXISTS acquisition_prospect (
            prospect_id VARCHAR(200) PRIMARY KEY,
            domain VARCHAR(400) NOT NULL,
            registered_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL
        )""",
        """CREATE UNIQUE INDEX IF NOT EXISTS ux_acquisition_prospect_domain ON acquisition_prospect (domain)""",
    ),
)
