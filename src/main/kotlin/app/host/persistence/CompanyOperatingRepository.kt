/*
 * Each kind of record is written as a JSON body next to the columns that look it up, and read back
 * by decoding that body. Events and work items carry an autoincrement seq, so reads return them in
 * first-insert order. Work items, locks and operating levels replace their row under a key. Lock
 * acquisition and level replacement each run in one transaction. `companyOperatingSchema` creates
 * the four tables these methods query.
 */
package app.host.persistence

import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyOperatingEvent
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The company operating system's own durable state: its event log per tenant and data mode, and the
 * Conductor's work items, resource locks and executive operating levels. Records are kept as JSON
 * beside the columns they are looked up by, so a restarted host reads back exactly what it stored.
 */
class CompanyOperatingRepository(private val database: Database) {
    /**
     * `ignoreUnknownKeys` lets a stored body that has fields the current type lacks still decode;
     * `encodeDefaults` writes default-valued fields into every body, so each one is complete.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * `event_id` is UNIQUE, so appending the same event twice fails in the database rather than
     * storing a duplicate.
     */
    fun appendEvent(event: CompanyOperatingEvent) = database.withConnection { connection ->
        connection.update(
            "INSERT INTO company_operating_event(event_id, tenant_id, mode, body, occurred_at) VALUES (?,?,?,?,?)",
            event.eventId, event.tenantId, event.dataMode.name, json.encodeToString(CompanyOperatingEvent.serializer(), event),
            event.occurredAt.toString(),
        )
        Unit
    }

    /** The tenant's events in [mode], oldest first. */
    fun events(tenantId: String, mode: CompanyDataMode): List<CompanyOperatingEvent> = database.withConnection { connection ->
        connection.query("SELECT body FROM company_operating_event WHERE tenant_id = ? AND mode = ? ORDER BY seq", tenantId, mode.name) {
            // Column 1 is `body`, the only column selected; events come back in seq order, not by
            // `occurred_at`.
            json.decodeFromString(CompanyOperatingEvent.serializer(), it.getString(1))
        }
    }

    // --- Conductor work items ---
    /** Inserts or rewrites work item [itemId] of [tenantId]; its intake order stays that of the first insert. */
    fun <T> saveWorkItem(tenantId: String, itemId: String, runState: String, record: T, serializer: KSerializer<T>) =
        database.transaction { connection ->
            val body = json.encodeToString(serializer, record)
            // The update matches on `item_id` alone, so an existing item keeps its first
            // `tenant_id` and seq; only when it changes 0 rows is a new row inserted.
            if (connection.update("UPDATE conductor_work_item SET run_state = ?, body = ? WHERE item_id = ?", runState, body, itemId) == 0) {
                connection.update(
                    "INSERT INTO conductor_work_item(item_id, tenant_id, run_state, body) VALUES (?,?,?,?)", itemId, tenantId, runState, body,
                )
            }
            Unit
        }

    /**
     * Looks up by item id alone, across tenants; null when no row exists.
     */
    fun <T> loadWorkItem(itemId: String, serializer: KSerializer<T>): T? = database.withConnection { connection ->
        connection.query("SELECT body FROM conductor_work_item WHERE item_id = ?", itemId) { json.decodeFromString(serializer, it.getString(1)) }
            .firstOrNull()
    }

    /** The tenant's work items in intake order. */
    fun <T> listWorkItems(tenantId: String, serializer: KSerializer<T>): List<T> = database.withConnection { connection ->
        connection.query("SELECT body FROM conductor_work_item WHERE tenant_id = ? ORDER BY seq", tenantId) {
            json.decodeFromString(serializer, it.getString(1))
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so `first()` gets 0 when no item is in that state.
     */
    fun countWorkItems(tenantId: String, runState: String): Int = database.withConnection { connection ->
        connection.query("SELECT COUNT(*) FROM conductor_work_item WHERE tenant_id = ? AND run_state = ?", tenantId, runState) { it.getInt(1) }
            .first()
    }

    // --- Conductor resource locks ---
    data class LockRow(val tenantId: String, val lockKey: String, val itemId: String, val acquiredAt: Instant, val expiresAt: Instant?)

    /**
     * A null `expires_at` reads back as a null `expiresAt`, meaning the lock never lapses.
     */
    fun locks(tenantId: String): List<LockRow> = database.withConnection { connection ->
        connection.query("SELECT * FROM conductor_lock WHERE tenant_id = ? ORDER BY lock_key", tenantId) {
            LockRow(
                it.getString("tenant_id"), it.getString("lock_key"), it.getString("item_id"),
                Instant.parse(it.getString("acquired_at")), it.getString("expires_at")?.let(Instant::parse),
            )
        }
    }

    /**
     * Takes every key of [keys] for [itemId], all or none: a key held by another item and not
     * expired at [now] refuses the whole set and answers that holder's item id; null when taken.
     */
    fun acquireLocks(tenantId: String, itemId: String, keys: List<String>, now: Instant, expiresAt: Instant?): String? =
        database.transaction { connection ->
            for (key in keys) {
                // A key with no row is free, and the loop moves to the next key.
                val holder = connection.query(
                    "SELECT item_id, expires_at FROM conductor_lock WHERE tenant_id = ? AND lock_key = ?", tenantId, key,
                ) { it.getString(1) to it.getString(2)?.let(Instant::parse) }.firstOrNull() ?: continue
                // A key blocks only when another item holds it and it has no expiry or expires
                // after `now`; an expiry equal to `now` counts as lapsed. For example, a lock held
                // by B expiring at 10:00 does not block at 10:05. Returning here happens before
                // any write, so nothing is taken.
                if (holder.first != itemId && (holder.second == null || holder.second!! > now)) return@transaction holder.first
            }
            // This loop is reached only when no key blocked. Delete-then-insert replaces a lapsed
            // or own row under the (tenant_id, lock_key) key and resets its times.
            for (key in keys) {
                connection.update("DELETE FROM conductor_lock WHERE tenant_id = ? AND lock_key = ?", tenantId, key)
                connection.update(
                    "INSERT INTO conductor_lock(tenant_id, lock_key, item_id, acquired_at, expires_at) VALUES (?,?,?,?,?)",
                    tenantId, key, itemId, now.toString(), expiresAt?.toString(),
                )
            }
            // Null tells the caller the whole set was taken.
            null
        }

    /**
     * Deletes every lock of the item in all tenants; an item with no locks changes nothing.
     */
    fun releaseLocks(itemId: String) = database.withConnection { connection ->
        connection.update("DELETE FROM conductor_lock WHERE item_id = ?", itemId)
        Unit
    }

    // --- executive operating levels ---
    fun <T> saveOperatingLevel(tenantId: String, executiveId: String, record: T, serializer: KSerializer<T>) = database.transaction { connection ->
        connection.update("DELETE FROM executive_operating_level WHERE tenant_id = ? AND executive_id = ?", tenantId, executiveId)
        // The delete just before this, in the same transaction, leaves at most one row per tenant
        // and executive, so saving replaces the earlier level.
        connection.update(
            "INSERT INTO executive_operating_level(tenant_id, executive_id, body) VALUES (?,?,?)",
            tenantId, executiveId, json.encodeToString(serializer, record),
        )
        Unit
    }

    /**
     * There is no ORDER BY, so the order of levels is not fixed.
     */
    fun <T> operatingLevels(tenantId: String, serializer: KSerializer<T>): List<T> = database.withConnection { connection ->
        connection.query("SELECT body FROM executive_operating_level WHERE tenant_id = ?", tenantId) {
            json.decodeFromString(serializer, it.getString(1))
        }
    }
}

/**
 * Each CREATE uses IF NOT EXISTS, so the group can run against a database that already has these
 * tables.
 */
val companyOperatingSchema = SchemaGroup(
    "company_operating",
    listOf(
        """CREATE TABLE IF NOT EXISTS company_operating_event (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            event_id VARCHAR(200) NOT NULL UNIQUE,
            tenant_id VARCHAR(200) NOT NULL,
            mode VARCHAR(32) NOT NULL,
            body TEXT NOT NULL,
            occurred_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS conductor_work_item (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            item_id VARCHAR(200) NOT NULL UNIQUE,
            tenant_id VARCHAR(200) NOT NULL,
            run_state VARCHAR(64) NOT NULL,
            body TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS conductor_lock (
            tenant_id VARCHAR(200) NOT NULL,
            lock_key VARCHAR(400) NOT NULL,
            item_id VARCHAR(200) NOT NULL,
            acquired_at VARCHAR(64) NOT NULL,
            expires_at VARCHAR(64),
            PRIMARY KEY (tenant_id, lock_key)
        )""",
        """CREATE TABLE IF NOT EXISTS executive_operating_level (
            tenant_id VARCHAR(200) NOT NULL,
            executive_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (tenant_id, executive_id)
        )""",
    ),
)
