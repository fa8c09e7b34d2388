package app.host.persistence

/**
 * Account: the company settings of the Founder HQ tenant that the tenant table itself does not
 * hold (the legal name) and the version that makes their updates optimistic.
 */
val accountSchema = SchemaGroup(
    "account",
    listOf(
        """CREATE TABLE IF NOT EXISTS founder_hq_company_settings (
            tenant_id VARCHAR(200) PRIMARY KEY,
            legal_name TEXT,
            version BIGINT NOT NULL
        )""",
    ),
)
