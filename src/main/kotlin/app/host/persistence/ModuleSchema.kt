package app.host.persistence

/**
 * Tables of the module platform. Its tenants live in `module_tenant`: the bare `tenant` table
 * belongs to the executive Entra domain ([TenantMembershipRepository]). The catalogue holds the
 * module definitions with their capabilities and the offers of each module; `module_entitlement`
 * is the projection of a tenant's stacked entitlement sources (kept as commercial records), and
 * `module_assignment` the modules put to work for a tenant's agents. `key` and `write` are
 * keywords in the hosted dialect, so they are quoted.
 */
val moduleSchema = SchemaGroup(
    "modules",
    listOf(
        """CREATE TABLE IF NOT EXISTS module_tenant (
            id VARCHAR(200) PRIMARY KEY,
            display_name TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        // --- module platform ---
        "ALTER TABLE module_tenant ADD COLUMN slug VARCHAR(200)",
        "ALTER TABLE module_tenant ADD COLUMN workspace_id VARCHAR(200)",
        "ALTER TABLE module_tenant ADD COLUMN is_personal INTEGER NOT NULL DEFAULT 0",
        "CREATE UNIQUE INDEX IF NOT EXISTS ux_module_tenant_slug ON module_tenant (slug)",
        """CREATE TABLE IF NOT EXISTS module_definition (
            id VARCHAR(200) PRIMARY KEY,
            "key" VARCHAR(200) NOT NULL,
            name TEXT NOT NULL,
            description TEXT NOT NULL,
            category VARCHAR(64) NOT NULL,
            provider TEXT NOT NULL,
            connector_type VARCHAR(64) NOT NULL,
            version_major INTEGER NOT NULL,
            version_minor INTEGER NOT NULL,
            version_patch INTEGER NOT NULL,
            lifecycle_status VARCHAR(32) NOT NULL,
            entitlement_mode VARCHAR(32) NOT NULL,
            billing_metric VARCHAR(32) NOT NULL,
            price_reference TEXT,
            risk_metadata TEXT,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        """CREATE UNIQUE INDEX IF NOT EXISTS ux_module_definition_key ON module_definition ("key")""",
        """CREATE TABLE IF NOT EXISTS module_capability (
            id VARCHAR(200) PRIMARY KEY,
            module_id VARCHAR(200) NOT NULL,
            "key" VARCHAR(200) NOT NULL,
            name TEXT NOT NULL,
            "write" INTEGER NOT NULL,
            description TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS commercial_offer (
            id VARCHAR(200) PRIMARY KEY,
            module_id VARCHAR(200) NOT NULL,
            name TEXT NOT NULL,
            description TEXT NOT NULL,
            offer_type VARCHAR(32) NOT NULL,
            status VARCHAR(32) NOT NULL,
            billing_metric VARCHAR(32) NOT NULL,
            currency VARCHAR(16),
            monthly_amount_minor INTEGER,
            annual_amount_minor INTEGER,
            trial_days INTEGER,
            included_quantity INTEGER,
            usage_unit VARCHAR(64),
            visibility VARCHAR(32) NOT NULL,
            is_public INTEGER NOT NULL,
            sort_order INTEGER NOT NULL,
            starts_at VARCHAR(64),
            ends_at VARCHAR(64),
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS module_entitlement (
            tenant_id VARCHAR(200) NOT NULL,
            module_id VARCHAR(200) NOT NULL,
            status VARCHAR(32) NOT NULL,
            valid_until VARCHAR(64),
            updated_at VARCHAR(64) NOT NULL,
            PRIMARY KEY (tenant_id, module_id)
        )""",
        """CREATE TABLE IF NOT EXISTS module_assignment (
            id VARCHAR(200) PRIMARY KEY,
            tenant_id VARCHAR(200) NOT NULL,
            module_id VARCHAR(200) NOT NULL,
            agent_id VARCHAR(200) NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
    ),
)
