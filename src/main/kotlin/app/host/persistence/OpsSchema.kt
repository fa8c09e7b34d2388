package app.host.persistence

/**
 * Tables of the operational planes: the latest probe per component and tenant, the tenant's
 * notification centre (one OPEN row per dedup key, so a repeating failure bumps a count instead of
 * raising an alert storm), support items, incidents with their timeline, and the release history.
 * Times are epoch milliseconds so "latest" orders the same in every dialect.
 */
val opsSchema = SchemaGroup(
    "ops",
    listOf(
        """CREATE TABLE IF NOT EXISTS ops_component_check (
            component VARCHAR(64) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            state VARCHAR(32) NOT NULL,
            ready INTEGER NOT NULL,
            latency_ms BIGINT,
            detail TEXT NOT NULL,
            last_success_at BIGINT,
            last_failure_at BIGINT,
            checked_at BIGINT NOT NULL,
            PRIMARY KEY (component, tenant_id)
        )""",
        """CREATE TABLE IF NOT EXISTS ops_notification (
            notification_id VARCHAR(200) PRIMARY KEY,
            tenant_id VARCHAR(200) NOT NULL,
            dedup_key VARCHAR(400) NOT NULL,
            severity VARCHAR(32) NOT NULL,
            category VARCHAR(64) NOT NULL,
            title TEXT NOT NULL,
            body TEXT NOT NULL,
            source_type VARCHAR(64) NOT NULL,
            source_id VARCHAR(200) NOT NULL,
            state VARCHAR(32) NOT NULL,
            occurrence_count INTEGER NOT NULL,
            first_occurred_at BIGINT NOT NULL,
            last_occurred_at BIGINT NOT NULL,
            acknowledged_at BIGINT,
            acknowledged_by VARCHAR(200),
            resolved_at BIGINT
        )""",
        """CREATE TABLE IF NOT EXISTS ops_support_item (
            support_item_id VARCHAR(200) PRIMARY KEY,
            tenant_id VARCHAR(200) NOT NULL,
            source VARCHAR(64) NOT NULL,
            category VARCHAR(64) NOT NULL,
            priority VARCHAR(8) NOT NULL,
            title TEXT NOT NULL,
            description TEXT NOT NULL,
            state VARCHAR(32) NOT NULL,
            assignee VARCHAR(200) NOT NULL,
            internal_note TEXT NOT NULL,
            remediation TEXT NOT NULL,
            linked_incident_id VARCHAR(200) NOT NULL,
            created_at BIGINT NOT NULL,
            updated_at BIGINT NOT NULL,
            closed_at BIGINT
        )""",
        """CREATE TABLE IF NOT EXISTS ops_incident (
            incident_id VARCHAR(200) PRIMARY KEY,
            tenant_id VARCHAR(200) NOT NULL,
            severity VARCHAR(32) NOT NULL,
            title TEXT NOT NULL,
            impacted_components_json TEXT NOT NULL,
            state VARCHAR(32) NOT NULL,
            incident_commander VARCHAR(200) NOT NULL,
            stakeholders_json TEXT NOT NULL,
            customer_communications_json TEXT NOT NULL,
            containment TEXT NOT NULL,
            root_cause TEXT NOT NULL,
            lesson TEXT NOT NULL,
            opened_at BIGINT NOT NULL,
            resolved_at BIGINT,
            updated_at BIGINT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS ops_incident_event (
            incident_event_id VARCHAR(200) PRIMARY KEY,
            incident_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            kind VARCHAR(64) NOT NULL,
            author VARCHAR(200) NOT NULL,
            body TEXT NOT NULL,
            occurred_at BIGINT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS ops_release (
            release_id VARCHAR(200) PRIMARY KEY,
            component VARCHAR(200) NOT NULL,
            version VARCHAR(200) NOT NULL,
            commit_sha VARCHAR(200) NOT NULL,
            build_ref VARCHAR(400) NOT NULL,
            notes TEXT NOT NULL,
            deployed_by VARCHAR(200) NOT NULL,
            state VARCHAR(32) NOT NULL,
            health_state VARCHAR(32) NOT NULL,
            deployed_at BIGINT NOT NULL,
            rolled_back_at BIGINT,
            rollback_target_id VARCHAR(200) NOT NULL
        )""",
    ),
)
