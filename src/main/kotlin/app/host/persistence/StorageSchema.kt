package app.host.persistence

/**
 * Tables of storage governance: the identities of remote hosts this host pairs with (their
 * private key stays in the secure store; only its reference is kept here, and backups blank it),
 * and the kill-switch freezes (lifted ones stay, for audit).
 */
val storageSchema = SchemaGroup(
    "storage",
    listOf(
        """CREATE TABLE IF NOT EXISTS remote_host_identity (
            id VARCHAR(200) PRIMARY KEY,
            host_id VARCHAR(200) NOT NULL,
            public_identity_key TEXT NOT NULL,
            fingerprint VARCHAR(200) NOT NULL,
            secure_store_ref TEXT,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS kill_switch (
            freeze_id VARCHAR(200) PRIMARY KEY,
            switch_name VARCHAR(64) NOT NULL,
            reason TEXT NOT NULL,
            scope_ids TEXT NOT NULL,
            status VARCHAR(32) NOT NULL,
            engaged_by VARCHAR(32) NOT NULL,
            engaged_at VARCHAR(64) NOT NULL,
            lifted_by VARCHAR(32),
            lifted_at VARCHAR(64),
            lift_reason TEXT
        )""",
    ),
)
