package app.host.security

import app.host.persistence.Database
import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** What a security audit row records. */
enum class SecurityAuditType {
    /**
     * Stored as names. firstMismatch rejects a row whose type is not one of these, so renaming or
     * removing a constant makes existing rows fail verification.
     */
    LOGIN, FAILED_LOGIN, STEP_UP_AUTH, ROLE_CHANGE, TENANT_ACCESS, ACTION_PROPOSAL, ACTION_EXECUTION,
    ACTION_FAILURE, APPROVAL_GRANT, APPROVAL_DENIAL, POLICY_DENIAL, KILL_SWITCH, AUTONOMY_CHANGE,
    GOVERNANCE_CHANGE, DATA_EXPORT, SECURITY_EVENT,
}

/** How the audited attempt ended. */
enum class AuditResult { SUCCESS, DENIED, FAILURE }

/** Which rule a POLICY_DENIAL enforced. */
enum class PolicyViolationKind { UNTRUSTED_OPERATION_DENIED, CROSS_TENANT_ACCESS }

/** AC: an executive's autonomy level was changed. */
enum class AutonomyAction { AC }

/** The data-subject request a DATA_EXPORT served. */
enum class GdprRequestType { EXPORT }

/** One row of the security audit log as readers see it. */
data class SecurityAuditEvent(
    val seq: Long,
    val type: SecurityAuditType,
    val tenantId: String,
    val userId: String?,
    val executiveId: String?,
    val actionType: String?,
    val target: String?,
    val policyVersion: String?,
    val result: AuditResult,
    val evidenceRefs: List<String>,
    val detail: String?,
    val recordedAt: java.time.Instant,
    val policyViolation: PolicyViolationKind? = null,
    val autonomyAction: AutonomyAction? = null,
    val gdprRequestType: GdprRequestType? = null,
) {
    /** The `key=value` parts of [detail] (separated by "; "), as the action routes write them. */
    val details: Map<String, String>
        get() = detail.orEmpty().split("; ").mapNotNull { part ->
            part.split('=', limit = 2).takeIf { it.size == 2 && it[0].isNotBlank() }?.let { it[0] to it[1] }
        }.toMap()
}

/**
 * Hosted start-up refused because identity or audit configuration is unsafe. [code] is stable for
 * operators; [safeDetail] carries only metadata that may be logged (counts, kinds, hashes).
 */
class HostedIdentityConfigurationException(val code: String, val safeDetail: String? = null) :
    RuntimeException(if (safeDetail == null) code else "$code: $safeDetail")

/**
 * Append-only, hash-chained security audit log. Each row's hash covers its fields, its chain epoch
 * and the previous row's hash, so editing, reordering or deleting a row breaks [verifyChain].
 *
 * Epoch 0 is the original chain, starting from [CHAIN_START]. A log that no longer verifies (rows
 * written by older builds, for instance) is never rewritten: an operator authorizes a one-time
 * reconciliation that states exactly what the legacy rows look like; the rows are then kept byte
 * for byte, vouched for by a digest, and a genesis row opens epoch 1 linked to that digest.
 */
class SecurityAuditService(private val connection: () -> Connection) {
    /**
     * Set only by the Database constructor. Without it, every operation runs directly on the
     * supplied connection.
     */
    private var database: Database? = null
    /**
     * Serializes every read and append through this instance. It does not coordinate separate
     * instances or processes.
     */
    private val lock = Any()

    /** Reconciliation runs in the database's transaction, joining the caller's when one is open. */
    constructor(database: Database) : this({ database.withConnection { it } }) {
        this.database = database
    }

    fun record(
        type: SecurityAuditType,
        tenantId: String,
        userId: String? = null,
        executiveId: String? = null,
        actionType: String? = null,
        target: String? = null,
        policyVersion: String? = null,
        result: AuditResult,
        evidenceRefs: List<String> = emptyList(),
        detail: String? = null,
        recordedAt: java.time.Instant = java.time.Instant.now(),
        policyViolation: PolicyViolationKind? = null,
        autonomyAction: AutonomyAction? = null,
        gdprRequestType: GdprRequestType? = null,
    ): Unit = onConnection(atomic = true) { c ->
        ensureSchema(c)
        // Once a reconciliation exists, every new row belongs to epoch 1, and the epoch is part of
        // its hash.
        val epoch = if (reconciliation(c) != null) 1L else 0L
        // An empty table chains its first row to CHAIN_START.
        val prev = c.createStatement().use { st ->
            st.executeQuery("SELECT row_hash FROM security_audit_event ORDER BY seq DESC LIMIT 1").use { if (it.next()) it.getString(1) else null }
        } ?: CHAIN_START
        // Reading the tail and inserting happen in one transaction under the lock, so two appends
        // cannot link to the same previous hash.
        insert(
            c,
            listOf(type.name, tenantId, userId, executiveId, actionType, target, policyVersion, result.name, refsJson(evidenceRefs), detail,
                policyViolation?.name, autonomyAction?.name, gdprRequestType?.name),
            prev, recordedAt.toString(), epoch,
        )
    }

    /** Events of one tenant, oldest first. */
    fun listForTenant(tenantId: String, limit: Int = 500): List<SecurityAuditEvent> = onConnection { c ->
        ensureSchema(c)
        // Oldest first with a limit, so a tenant with more than limit rows gets its earliest ones
        // and the newest are left out.
        c.prepareStatement("SELECT * FROM security_audit_event WHERE tenant_id = ? ORDER BY seq LIMIT ?").use { ps ->
            ps.setString(1, tenantId)
            ps.setInt(2, limit)
            ps.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) add(
                        SecurityAuditEvent(
                            rows.getLong("seq"), SecurityAuditType.valueOf(rows.getString("event_type")), rows.getString("tenant_id"),
                            rows.getString("user_id"), rows.getString("executive_id"), rows.getString("action_type"),
                            rows.getString("target"), rows.getString("policy_version"), AuditResult.valueOf(rows.getString("result")),
                            rows.getString("evidence_refs")?.let { Json.decodeFromString(REFS, it) } ?: emptyList(),
                            rows.getString("detail"), java.time.Instant.parse(rows.getString("recorded_at")),
                            rows.getString("policy_violation")?.let(PolicyViolationKind::valueOf),
                            rows.getString("autonomy_action")?.let(AutonomyAction::valueOf),
                            rows.getString("gdpr_request_type")?.let(GdprRequestType::valueOf),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Raw (type, result, recorded-at text) of one tenant's events not recorded as SUCCESS, at or
     * after [from], at most [limit] rows. The time stays text so a reader can refuse one it cannot
     * parse instead of dropping the row.
     */
    fun unsuccessfulSince(tenantId: String, from: java.time.Instant, limit: Int): List<Triple<String, String, String>> = onConnection { c ->
        c.prepareStatement(
            "SELECT event_type, result, recorded_at FROM security_audit_event WHERE tenant_id = ? AND result <> 'SUCCESS' AND recorded_at >= ? ORDER BY seq LIMIT ?",
        ).use { ps ->
            ps.setString(1, tenantId)
            // recorded_at is stored and compared as Instant text.
            ps.setString(2, from.toString())
            ps.setInt(3, limit)
            ps.executeQuery().use { rows -> buildList { while (rows.next()) add(Triple(rows.getString(1), rows.getString(2), rows.getString(3))) } }
        }
    }

    /** True when every row links and hashes correctly; database failures propagate. */
    fun verifyChain(): Boolean = onConnection { c ->
        ensureSchema(c)
        // Legacy rows and the genesis link are checked against the stored reconciliation, if there
        // is one.
        firstMismatch(c, readRows(c), reconciliation(c)) == null
    }

    /**
     * Start-up check of the audit chain. A valid chain gets its guard triggers (re)installed. An
     * invalid one stops start-up with a safe snapshot unless [env] authorizes a reconciliation whose
     * every expectation matches that snapshot exactly; then a reconciliation record and a genesis row
     * are written in one transaction (the caller's, when one is open).
     */
    fun reconcileAtStartup(env: Map<String, String> = System.getenv()): Unit = inTransaction { c ->
        ensureSchema(c)
        val rows = readRows(c)
        val existing = reconciliation(c)
        val mismatch = firstMismatch(c, rows, existing)
        // A valid chain only gets its guards reinstalled; nothing is written.
        if (mismatch == null) {
            installGuards(c)
            return@inTransaction
        }
        // "INVALID" stands in for a missing or malformed tail hash, so the snapshot stays
        // loggable.
        val tail = rows.lastOrNull()?.get("row_hash")?.takeIf { HASH.matches(it) } ?: "INVALID"
        // The order follows SNAPSHOT_FIELDS and must equal the six expectation values, CONFIG_KEYS
        // after the id, in order.
        val snapshot = listOf(rows.size.toString(), rows.lastOrNull()?.get("seq") ?: "0", mismatch.first.toString(), mismatch.second, digest(rows), tail)
        val detail = SNAPSHOT_FIELDS.zip(snapshot).joinToString(",") { (k, v) -> "$k=$v" }
        // Only one reconciliation is ever allowed. A chain that breaks after one exists stops
        // start-up for good.
        if (existing != null) throw HostedIdentityConfigurationException("SECURITY_AUDIT_CHAIN_INVALID", detail)
        // No keys set at all: start-up stops with the snapshot, which lets an operator check what
        // to authorize.
        if (CONFIG_KEYS.none { it in env }) throw HostedIdentityConfigurationException("SECURITY_AUDIT_RECONCILIATION_REQUIRED", detail)
        val values = CONFIG_KEYS.map { env[it].orEmpty() }
        // The counts must parse as non-negative Longs. The digest must be 64 lowercase hex
        // characters, and the tail hash may also be "INVALID", as the snapshot writes it.
        val valid = ID.matches(values[0]) && values.subList(1, 4).all { v -> v.toLongOrNull()?.let { it >= 0 } == true } &&
            values[4] in MISMATCH_KINDS && HASH.matches(values[5]) && (HASH.matches(values[6]) || values[6] == "INVALID")
        if (!valid) throw HostedIdentityConfigurationException("SECURITY_AUDIT_RECONCILIATION_CONFIGURATION_INVALID")
        // The comparison is by exact text, so "007" does not match "7" even though both parse.
        if (values.drop(1) != snapshot) throw HostedIdentityConfigurationException("SECURITY_AUDIT_RECONCILIATION_EXPECTATION_MISMATCH", detail)

        // Columns follow CONFIG_KEYS order, with the time as the eighth parameter.
        c.prepareStatement(
            """INSERT INTO security_audit_chain_reconciliation(reconciliation_id, legacy_row_count, legacy_max_seq,
               first_mismatch_seq, first_mismatch_kind, legacy_digest, legacy_tail_hash, reconciled_at) VALUES (?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            values.forEachIndexed { i, v -> ps.setString(i + 1, v) }
            ps.setString(8, java.time.Instant.now().toString())
            ps.executeUpdate()
        }
        // The genesis row links to the legacy digest rather than to the last legacy row hash, and
        // opens epoch 1. Its target is the reconciliation id.
        insert(
            c,
            listOf(SecurityAuditType.SECURITY_EVENT.name, SYSTEM_TENANT, null, null, GENESIS_ACTION, values[0], null, AuditResult.SUCCESS.name,
                refsJson(emptyList()), "reconciliationId=${values[0]},legacyRowCount=${values[1]},legacyMaxSeq=${values[2]},legacyDigest=${values[5]}",
                null, null, null),
            values[5], java.time.Instant.now().toString(), 1L,
        )
        // Guards are installed after the genesis row, in the same transaction, so a failure rolls
        // back both.
        installGuards(c)
    }

    /**
     * Runs [block] holding the database (so no other caller's statements interleave); [atomic]
     * work (read the chain tail, append) runs in one transaction there.
     */
    private fun <T> onConnection(atomic: Boolean = false, block: (Connection) -> T): T = synchronized(lock) {
        // Without a Database, [atomic] has no effect; only the lock keeps statements from
        // interleaving.
        val db = database ?: return@synchronized block(connection())
        if (atomic) db.transaction(block) else db.withConnection(block)
    }

    private fun <T> inTransaction(block: (Connection) -> T): T = synchronized(lock) {
        database?.let { return@synchronized it.transaction(block) }
        val c = connection()
        // A connection already out of autocommit has a caller's transaction open, which this
        // joins, leaving the commit to the caller.
        if (!c.autoCommit) return@synchronized block(c)
        // A hosted store must join the caller's transaction; a raw autocommit connection cannot.
        check(!c.metaData.databaseProductName.contains("SQL Server", ignoreCase = true)) {
            "hosted audit reconciliation requires an open transaction"
        }
        // On a plain autocommit connection, the work runs in a transaction opened and committed
        // here.
        c.autoCommit = false
        try {
            block(c).also { c.commit() }
        } catch (failure: Throwable) {
            // A failed rollback is attached as suppressed, so the original failure is the one
            // thrown.
            runCatching { c.rollback() }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        } finally {
            // Autocommit is restored on success and on failure.
            c.autoCommit = true
        }
    }

    /**
     * [fields] must follow EVENT_COLUMNS order, because verification rehashes the stored columns
     * in that order.
     */
    private fun insert(c: Connection, fields: List<String?>, prev: String, recordedAt: String, epoch: Long) {
        // The epoch is hashed as text, matching the chain_epoch text that readRows gives back.
        val hash = rowHash(fields, prev, recordedAt, epoch.toString())
        c.prepareStatement(
            """INSERT INTO security_audit_event(event_type, tenant_id, user_id, executive_id, action_type, target,
               policy_version, result, evidence_refs, detail, policy_violation, autonomy_action, gdpr_request_type,
               prev_hash, row_hash, recorded_at, chain_epoch) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            fields.forEachIndexed { i, v -> ps.setString(i + 1, v) }
            // Parameters 14 to 17 follow the 13 event fields.
            ps.setString(14, prev)
            ps.setString(15, hash)
            ps.setString(16, recordedAt)
            ps.setLong(17, epoch)
            ps.executeUpdate()
        }
    }

    /** The first (seq, kind) that breaks the chain, or null when it verifies. */
    private fun firstMismatch(c: Connection, rows: List<Map<String, String?>>, rec: Map<String, String?>?): Pair<Long, String>? {
        var expectedPrev = CHAIN_START
        var expectedEpoch = "0"
        var chained = rows
        if (rec != null) {
            // Legacy rows are those with seq up to legacy_max_seq. Since rows are in seq order
            // they come first, which is why drop works.
            val maxSeq = rec["legacy_max_seq"]!!.toLong()
            val legacy = rows.filter { it["seq"]!!.toLong() <= maxSeq }
            chained = rows.drop(legacy.size)
            // The failure is reported at the first legacy seq, or 0 when no legacy row remains.
            if (legacy.size.toString() != rec["legacy_row_count"] || digest(legacy) != rec["legacy_digest"]) {
                return (legacy.firstOrNull()?.get("seq")?.toLong() ?: 0L) to "LEGACY_DIGEST_INVALID"
            }
            // The first row after the legacy part must be the genesis row; its position is
            // reported as maxSeq + 1.
            if (chained.firstOrNull()?.get("action_type") != GENESIS_ACTION) return (maxSeq + 1) to "GENESIS_MISSING"
            // Epoch 1 starts from the legacy digest, just as epoch 0 starts from CHAIN_START.
            expectedPrev = rec["legacy_digest"]!!
            expectedEpoch = "1"
        }
        for (row in chained) {
            val seq = row["seq"]!!.toLong()
            // The checks run in this order and the first failure names the kind. A bad event type
            // hides a wrong hash on the same row.
            val kind = when {
                SecurityAuditType.entries.none { it.name == row["event_type"] } -> "EVENT_TYPE_INVALID"
                AuditResult.entries.none { it.name == row["result"] } -> "RESULT_INVALID"
                row["chain_epoch"] != expectedEpoch -> "CHAIN_EPOCH_INVALID"
                row["prev_hash"] != expectedPrev -> "PREV_HASH_INVALID"
                // The stored prev_hash is used here only after it equalled the expected one above.
                row["row_hash"] != rowHash(EVENT_COLUMNS.map { row[it] }, row["prev_hash"]!!, row["recorded_at"]!!, expectedEpoch) -> "ROW_HASH_INVALID"
                else -> null
            }
            if (kind != null) return seq to kind
            // The next row must link to this row's stored hash.
            expectedPrev = row["row_hash"]!!
        }
        // AUTOINCREMENT remembers the highest seq ever issued, so a deleted tail row shows up here.
        val issued = c.createStatement().use { st ->
            st.executeQuery("SELECT seq FROM sqlite_sequence WHERE name = 'security_audit_event'").use { if (it.next()) it.getLong(1) else 0L }
        }
        // With rows 1 to 10 but sequence 12 issued, the answer is (11, TAIL_MISSING). An empty
        // table that never issued a seq verifies.
        val last = rows.lastOrNull()?.get("seq")?.toLong() ?: 0L
        return if (issued != last) (last + 1) to "TAIL_MISSING" else null
    }

    private fun readRows(c: Connection): List<Map<String, String?>> = c.createStatement().use { st ->
        st.executeQuery("SELECT * FROM security_audit_event ORDER BY seq").use { rs -> buildList { while (rs.next()) add(columns(rs)) } }
    }

    private fun reconciliation(c: Connection): Map<String, String?>? = c.createStatement().use { st ->
        st.executeQuery("SELECT * FROM security_audit_chain_reconciliation LIMIT 1").use { if (it.next()) columns(it) else null }
    }

    /**
     * Keys are lowercased so lookups such as "row_hash" work whatever case the driver reports.
     */
    private fun columns(rs: ResultSet): Map<String, String?> =
        (1..rs.metaData.columnCount).associate { rs.metaData.getColumnName(it).lowercase() to rs.getString(it) }

    private fun ensureSchema(c: Connection) {
        c.createStatement().use { st ->
            st.execute(
                """CREATE TABLE IF NOT EXISTS security_audit_event(
                   seq INTEGER PRIMARY KEY AUTOINCREMENT, event_type TEXT NOT NULL, tenant_id TEXT NOT NULL,
                   user_id TEXT, executive_id TEXT, action_type TEXT, target TEXT, policy_version TEXT,
                   result TEXT NOT NULL, evidence_refs TEXT, detail TEXT, prev_hash TEXT NOT NULL,
                   row_hash TEXT NOT NULL, recorded_at TEXT NOT NULL, chain_epoch INTEGER,
                   policy_violation TEXT, autonomy_action TEXT, gdpr_request_type TEXT)""",
            )
            // This serves the per-tenant queries, which filter by tenant and order by seq.
            st.execute("CREATE INDEX IF NOT EXISTS security_audit_event_tenant ON security_audit_event(tenant_id, seq)")
            st.execute(
                """CREATE TABLE IF NOT EXISTS security_audit_chain_reconciliation(
                   reconciliation_id TEXT PRIMARY KEY, legacy_row_count INTEGER NOT NULL, legacy_max_seq INTEGER NOT NULL,
                   first_mismatch_seq INTEGER NOT NULL, first_mismatch_kind TEXT NOT NULL, legacy_digest TEXT NOT NULL,
                   legacy_tail_hash TEXT NOT NULL, reconciled_at TEXT NOT NULL)""",
            )
        }
    }

    /** Drops and recreates every guard, so a removed or silently replaced trigger is repaired. */
    private fun installGuards(c: Connection) {
        // The trigger name and body are dropped and then created, so a trigger with the right name
        // but different body is replaced.
        c.createStatement().use { st ->
            listOf(
                "security_audit_event_epoch_guard" to EPOCH_GUARD,
                "security_audit_event_update_guard" to "BEFORE UPDATE ON security_audit_event BEGIN SELECT RAISE(ABORT, 'security audit is append-only'); END",
                "security_audit_event_delete_guard" to "BEFORE DELETE ON security_audit_event BEGIN SELECT RAISE(ABORT, 'security audit is append-only'); END",
            ).forEach { (name, body) ->
                st.execute("DROP TRIGGER IF EXISTS $name")
                st.execute("CREATE TRIGGER $name $body")
            }
        }
    }

    companion object {
        /** A private in-memory log, for callers that need auditing but no durable store. */
        fun inMemory(): SecurityAuditService = DriverManager.getConnection("jdbc:sqlite::memory:").let { c -> SecurityAuditService { c } }

        /**
         * This is the prev_hash of the first epoch-0 row. It is not 64 hex characters, so it
         * cannot pass as a real row hash.
         */
        private const val CHAIN_START = "GENESIS"
        private const val GENESIS_ACTION = "AUDIT_CHAIN_RECONCILIATION_GENESIS"
        private const val SYSTEM_TENANT = "_system"
        /**
         * chain_epoch is nullable in the schema, so this trigger is what rejects rows without
         * epoch 0 or 1.
         */
        private const val EPOCH_GUARD = "BEFORE INSERT ON security_audit_event WHEN NEW.chain_epoch IS NULL OR NEW.chain_epoch NOT IN (0, 1) " +
            "BEGIN SELECT RAISE(ABORT, 'security audit rows need a supported chain epoch'); END"
        private val REFS = ListSerializer(String.serializer())
        /**
         * Lowercase 64-character hex, as sha256 below produces.
         */
        private val HASH = Regex("[0-9a-f]{64}")
        /** Governed, non-sensitive identifier: 2..200 characters, starting alphanumeric. */
        private val ID = Regex("[A-Za-z0-9][A-Za-z0-9._-]{1,199}")
        /**
         * This order is part of every row hash. Changing it makes all stored rows fail
         * ROW_HASH_INVALID.
         */
        private val EVENT_COLUMNS = listOf(
            "event_type", "tenant_id", "user_id", "executive_id", "action_type", "target", "policy_version", "result", "evidence_refs", "detail",
            "policy_violation", "autonomy_action", "gdpr_request_type",
        )
        private val SNAPSHOT_FIELDS = listOf("rowCount", "maxSeq", "firstMismatchSeq", "firstMismatchKind", "storedDigest", "tailHash")
        private val MISMATCH_KINDS = setOf("EVENT_TYPE_INVALID", "RESULT_INVALID", "CHAIN_EPOCH_INVALID", "PREV_HASH_INVALID", "ROW_HASH_INVALID", "TAIL_MISSING")
        /**
         * The first key is the reconciliation id; the other six line up with SNAPSHOT_FIELDS.
         */
        private val CONFIG_KEYS = listOf(
            "RECONCILIATION_ID", "EXPECTED_ROW_COUNT", "EXPECTED_MAX_SEQ", "EXPECTED_FIRST_MISMATCH_SEQ",
            "EXPECTED_FIRST_MISMATCH_KIND", "EXPECTED_LEGACY_DIGEST", "EXPECTED_LEGACY_TAIL_HASH",
        ).map { "COLTER_SECURITY_AUDIT_$it" }

        private fun refsJson(refs: List<String>) = Json.encodeToString(REFS, refs)

        /** Length-prefixed, so null, empty, delimiters and Unicode never collide. */
        private fun canonical(values: List<String?>): ByteArray = buildString {
            // The length counts UTF-8 bytes. For example, ["ab", null, "", "é"] becomes
            // "2:ab;N;0:;2:é;".
            values.forEach { v -> if (v == null) append("N;") else append(v.toByteArray(Charsets.UTF_8).size).append(':').append(v).append(';') }
        }.toByteArray(Charsets.UTF_8)

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * The epoch comes first, then the 13 event fields, then prev and recordedAt.
         */
        private fun rowHash(fields: List<String?>, prev: String, recordedAt: String, epoch: String) =
            sha256(canonical(listOf(epoch) + fields + listOf(prev, recordedAt)))

        /** Digest of every stored column of [rows], in seq order. */
        private fun digest(rows: List<Map<String, String?>>): String =
            sha256(canonical(rows.flatMap { row -> row.keys.sorted().flatMap { listOf(it, row[it]) } }))
    }
}
