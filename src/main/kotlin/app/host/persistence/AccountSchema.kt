package app.host.persistence

/**
 * Account: the company settings of the Founder HQ tenant that the tenant table itself does not
 * hold (the legal name) and the version that makes their updates optimistic; the hosted portal's
 * session anchors (hashes only); which account adopted a guest host's local tenant.
 */
val accountSchema = SchemaGroup(
    "account",
    listOf(
        """CREATE TABLE IF NOT EXISTS founder_hq_company_settings (
            tenant_id VARCHAR(200) PRIMARY KEY,
            legal_name TEXT,
            version BIGINT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS hosted_portal_session_anchor (
            principal_key_hash VARCHAR(64) NOT NULL,
            browser_session_hash VARCHAR(64) NOT NULL,
            organisation_id VARCHAR(200) NOT NULL,
            session_family_id VARCHAR(200) NOT NULL,
            status VARCHAR(32) NOT NULL,
            created_at BIGINT NOT NULL,
            updated_at BIGINT NOT NULL,
            PRIMARY KEY (principal_key_hash, browser_session_hash, organisation_id)
        )""",
        """CREATE TABLE IF NOT EXISTS local_tenant_map (
            local_tenant_id VARCHAR(200) PRIMARY KEY,
            account_id VARCHAR(200) NOT NULL,
            cloud_tenant_id VARCHAR(200) NOT NULL,
            mapped_at VARCHAR(64) NOT NULL
        )""",
    ),
)
