package app.host.persistence

import kotlinx.datetime.Clock

/**
 * Provider management actions keep their request key and result in a table of their own. Older
 * hosts kept them in the host-wide `idempotency` ledger under a `provider-action:` key; the
 * migration record says that those rows were copied once, so a restart copies nothing twice.
 */
val providerActionSchema = SchemaGroup(
    "provider-action",
    listOf(
        """CREATE TABLE IF NOT EXISTS provider_management_action (
            "key" VARCHAR(400) PRIMARY KEY,
            result TEXT,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS provider_management_action_migration (
            migration_id VARCHAR(200) PRIMARY KEY,
            migrated_at VARCHAR(64) NOT NULL
        )""",
    ),
)

/** The provider management action ledger; opening it moves the legacy `provider-action:` rows in once. */
class ProviderActionRepository(providers: ProviderRepository) {
    // The ledger uses the provider repository's database, so the legacy idempotency table and the
    // new table can be read in one transaction.
    private val database = providers.database

    init {
        // The copy and the migration marker are written in one transaction. A failure part-way
        // leaves neither, and the next open tries again.
        database.transaction { c ->
            val done = c.query("SELECT migration_id FROM provider_management_action_migration WHERE migration_id = ?", LEGACY_MIGRATION) { it.getString(1) }
            if (done.isEmpty()) {
                // The prefix holds no LIKE wildcards, so this matches exactly the keys that begin
                // with it.
                val legacy = c.query("SELECT \"key\", result, created_at FROM idempotency WHERE \"key\" LIKE ?", "$KEY_PREFIX%") {
                    Triple(it.getString(1), it.getString(2), it.getString(3))
                }
                for ((key, result, createdAt) in legacy) {
                    // Keys already in the new table are kept as they are, not overwritten by the
                    // legacy copy.
                    val present = c.query("SELECT \"key\" FROM provider_management_action WHERE \"key\" = ?", key) { it.getString(1) }
                    if (present.isEmpty()) {
                        c.update("INSERT INTO provider_management_action(\"key\", result, created_at) VALUES(?,?,?)", key, result, createdAt)
                    }
                }
                // Once this marker exists, later opens skip the copy entirely.
                c.update(
                    "INSERT INTO provider_management_action_migration(migration_id, migrated_at) VALUES(?,?)",
                    LEGACY_MIGRATION, Clock.System.now().toString(),
                )
            }
        }
    }

    private companion object {
        const val KEY_PREFIX = "provider-action:"
        const val LEGACY_MIGRATION = "idempotency-provider-actions"
    }
}
