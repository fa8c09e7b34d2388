package app.host.persistence

/**
 * Tables of storage governance: the identities of remote hosts this host pairs with (their
 * private key stays in the secure store; only its reference is kept here, and backups blank it).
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
    ),
)
