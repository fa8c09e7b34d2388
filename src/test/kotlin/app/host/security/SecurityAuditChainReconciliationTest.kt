/*
 * Tests SecurityAuditService's hash-chain verification and startup reconciliation, each case on
 * its own fresh in-memory SQLite database. Most tests record events through the service, then
 * rewrite rows with raw SQL so the chain looks like unreconciled legacy data. completeConfig
 * triggers a refusal, parses the snapshot in its detail, and turns it back into the environment
 * keys that authorize reconciliation. Assertions compare raw rows before and after, count
 * reconciliation and genesis rows, and call verifyChain. Proxy connections inject SQL failures and
 * swap the reported database product to cover error propagation and the need for an outer
 * transaction.
 */
package app.host.security

import app.host.persistence.Database
import org.junit.jupiter.api.Test
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/**
 * No state lives on the instance: every test gets its database and service from fixture or
 * fixtureResult, and both are closed before the next case.
 */
class SecurityAuditChainReconciliationTest {
    @Test
    fun untampered_epoch_zero_chain_verifies() = fixture { _, audit ->
        audit.record(SecurityAuditType.LOGIN, "tenant", result = AuditResult.SUCCESS)
        audit.record(SecurityAuditType.ROLE_CHANGE, "tenant", result = AuditResult.SUCCESS)
        // Two untouched events must verify; the tamper cases below make this same call return
        // false.
        assertTrue(audit.verifyChain())
    }

    @Test
    fun invalid_legacy_without_authorization_reports_safe_snapshot_and_mutates_nothing() = fixture { connection, audit ->
        invalidLegacy(audit, connection)

        val failure = assertFailsWith<HostedIdentityConfigurationException> {
            // An empty environment carries no authorization, so a broken chain must be refused
            // rather than silently accepted or rewritten.
            audit.reconcileAtStartup(env = emptyMap())
        }

        assertEquals("SECURITY_AUDIT_RECONCILIATION_REQUIRED", failure.code)
        val detail = checkNotNull(failure.safeDetail) { "safe metadata missing" }
        // invalidLegacy recorded exactly one row and overwrote its prev_hash, so count, max seq
        // and first mismatch are all 1 and the mismatch is a prev-hash failure.
        assertTrue("rowCount=1,maxSeq=1,firstMismatchSeq=1,firstMismatchKind=PREV_HASH_INVALID," in detail)
        // The digest and tail hash depend on row content and the recorded time, so only their
        // shape of 64 lowercase hex characters is checked.
        assertTrue(Regex("storedDigest=[0-9a-f]{64}").containsMatchIn(detail))
        assertTrue(Regex("tailHash=[0-9a-f]{64}").containsMatchIn(detail))
        // The refusal must leave the event table alone and write no reconciliation record.
        assertEquals(1L, count(connection, "security_audit_event"))
        assertEquals(0L, count(connection, "security_audit_chain_reconciliation"))
    }

    @Test
    fun partial_or_invalid_authorization_fails_closed() = fixture { connection, audit ->
        invalidLegacy(audit, connection)
        // Three rejected inputs: an id with no expectations, an empty id, and a full configuration
        // whose digest is not hex; each must be a configuration error, not an expectation
        // mismatch.
        listOf(
            mapOf("COLTER_SECURITY_AUDIT_RECONCILIATION_ID" to "only-one"),
            mapOf("COLTER_SECURITY_AUDIT_RECONCILIATION_ID" to ""),
            completeConfig(audit, connection) + ("COLTER_SECURITY_AUDIT_EXPECTED_LEGACY_DIGEST" to "not-a-hash"),
        ).forEach { env ->
            val failure = assertFailsWith<HostedIdentityConfigurationException> {
                audit.reconcileAtStartup(env = env)
            }
            assertEquals("SECURITY_AUDIT_RECONCILIATION_CONFIGURATION_INVALID", failure.code)
            // Checked after every attempt, so a partial write from any one of the three would fail
            // here.
            assertEquals(0L, count(connection, "security_audit_chain_reconciliation"))
        }
    }

    @Test
    fun reconciliation_id_must_use_the_governed_non_sensitive_identifier_pattern() = fixture { connection, audit ->
        invalidLegacy(audit, connection)
        // Each candidate probes one boundary: a single character, a leading hyphen, an embedded
        // space, and 201 characters; reconciliation-test from completeConfig is the accepted
        // counterpart.
        listOf("a", "-not-allowed", "contains space", "a".repeat(201)).forEach { invalidId ->
            val failure = assertFailsWith<HostedIdentityConfigurationException> {
                audit.reconcileAtStartup(
                    env = completeConfig(audit, connection) + ("COLTER_SECURITY_AUDIT_RECONCILIATION_ID" to invalidId),
                )
            }
            assertEquals("SECURITY_AUDIT_RECONCILIATION_CONFIGURATION_INVALID", failure.code)
        }
    }

    @Test
    fun expectation_mismatch_preserves_all_legacy_rows_and_creates_no_recovery_rows() = fixture { connection, audit ->
        invalidLegacy(audit, connection)
        val before = rawEvents(connection)
        // Every key matches the reported snapshot except the row count, where 999 contradicts the
        // real 1, so the failure code is a mismatch rather than invalid configuration.
        val incorrect = completeConfig(audit, connection) + ("COLTER_SECURITY_AUDIT_EXPECTED_ROW_COUNT" to "999")

        val failure = assertFailsWith<HostedIdentityConfigurationException> {
            audit.reconcileAtStartup(env = incorrect)
        }

        assertEquals("SECURITY_AUDIT_RECONCILIATION_EXPECTATION_MISMATCH", failure.code)
        // The rows are compared column by column, hashes included, so any rewrite of legacy data
        // fails here.
        assertEquals(before, rawEvents(connection))
        assertEquals(0L, count(connection, "security_audit_chain_reconciliation"))
    }

    @Test
    fun exact_reconciliation_retains_legacy_bytes_creates_one_genesis_and_supports_v2_append() = fixture { connection, audit ->
        audit.record(
            type = SecurityAuditType.LOGIN,
            tenantId = "tenant",
            userId = "\u00fc|",
            result = AuditResult.SUCCESS,
            evidenceRefs = listOf("a,b"),
            detail = "",
        )
        // Nulling chain_epoch and zeroing prev_hash turns the recorded row into legacy data; the
        // non-ASCII user id with a pipe, the comma inside the evidence ref and the empty detail
        // stress the canonical encoding.
        connection.createStatement().use {
            it.executeUpdate(
                "UPDATE security_audit_event SET chain_epoch = NULL, prev_hash = '" + "0".repeat(64) + "'",
            )
        }
        val beforeRows = rawEvents(connection)
        audit.reconcileAtStartup(env = completeConfig(audit, connection))

        // take(beforeRows.size) ignores the appended genesis row, so the single legacy row must
        // come through byte for byte.
        assertEquals(beforeRows, rawEvents(connection).take(beforeRows.size))
        assertEquals(1L, count(connection, "security_audit_chain_reconciliation"))
        // The only legacy row is seq 1, so the genesis row lands directly after it at seq 2 and
        // opens epoch 1.
        val genesis = event(connection, 2)
        assertEquals("SECURITY_EVENT", genesis["event_type"])
        assertEquals("AUDIT_CHAIN_RECONCILIATION_GENESIS", genesis["action_type"])
        assertEquals(1L, genesis["chain_epoch"])
        // After reconciliation, verifyChain accepts the preserved legacy row together with the
        // epoch 1 chain that begins at genesis.
        assertTrue(audit.verifyChain())

        // A normal append after genesis must link into the epoch 1 chain and keep it verifiable.
        audit.record(SecurityAuditType.ROLE_CHANGE, "tenant", result = AuditResult.SUCCESS)
        assertTrue(audit.verifyChain())
        // A new service instance with no authorization must neither fail nor reconcile again; both
        // counts stay at 1, so the finished reconciliation is recognized from stored rows, not
        // from in-memory state.
        val restarted = SecurityAuditService { connection }
        restarted.reconcileAtStartup(env = emptyMap())
        assertEquals(1L, count(connection, "security_audit_chain_reconciliation"))
        assertEquals(1L, countWhere(
            connection,
            "security_audit_event",
            "action_type = 'AUDIT_CHAIN_RECONCILIATION_GENESIS'",
        ))
    }

    @Test
    fun exact_reconciliation_preserves_and_accepts_a_legacy_row_with_an_invalid_epoch() = fixture { connection, audit ->
        audit.record(SecurityAuditType.LOGIN, "tenant", result = AuditResult.SUCCESS)
        connection.createStatement().use {
            // Epoch 42 is unsupported; assertMismatchKind shows it reports CHAIN_EPOCH_INVALID,
            // and here an exact authorization still accepts and keeps the row unchanged.
            it.executeUpdate("UPDATE security_audit_event SET chain_epoch = 42")
        }
        val before = rawEvents(connection)
        audit.reconcileAtStartup(env = completeConfig(audit, connection))
        assertEquals(before, rawEvents(connection).take(before.size))
        assertTrue(audit.verifyChain())
    }

    @Test
    fun legacy_v2_and_genesis_tampering_and_old_style_writes_fail_safely() {
        fixture { connection, audit ->
            invalidLegacy(audit, connection)
            audit.reconcileAtStartup(env = completeConfig(audit, connection))
            // The update and delete guard triggers would reject the raw edit; dropping them lets
            // the edit land so verifyChain sees real changed data.
            dropAuditMutationGuards(connection)
            connection.createStatement().use {
                // Seq 1 is the legacy row, so its content no longer matches the digest kept in the
                // reconciliation record.
                it.executeUpdate("UPDATE security_audit_event SET detail = 'tampered' WHERE seq = 1")
            }
            assertFalse(audit.verifyChain())
        }

        fixture { connection, audit ->
            invalidLegacy(audit, connection)
            audit.reconcileAtStartup(env = completeConfig(audit, connection))
            audit.record(SecurityAuditType.ROLE_CHANGE, "tenant", result = AuditResult.SUCCESS)
            dropAuditMutationGuards(connection)
            connection.createStatement().use {
                // Seq 1 is legacy, seq 2 genesis, and seq 3 the event appended afterwards, so this
                // edits ordinary epoch 1 data.
                it.executeUpdate("UPDATE security_audit_event SET detail = 'tampered' WHERE seq = 3")
            }
            assertFalse(audit.verifyChain())
        }

        fixture { connection, audit ->
            invalidLegacy(audit, connection)
            audit.reconcileAtStartup(env = completeConfig(audit, connection))
            dropAuditMutationGuards(connection)
            connection.createStatement().use {
                // Seq 2 is the genesis row; a NULL detail must break verification just as a
                // changed value does.
                it.executeUpdate("UPDATE security_audit_event SET detail = NULL WHERE seq = 2")
            }
            assertFalse(audit.verifyChain())
            // Only the update and delete guards were dropped, so an insert that omits chain_epoch
            // is still rejected by the remaining epoch guard.
            assertFailsWith<SQLException> {
                connection.createStatement().use {
                    it.executeUpdate(
                        "INSERT INTO security_audit_event\n                           (event_type, tenant_id, result, prev_hash, row_hash, recorded_at)\n                           VALUES ('LOGIN', 'tenant', 'SUCCESS', 'GENESIS', 'x', '2026-01-01T00:00:00Z')",
                    )
                }
            }
        }

        fixture { connection, audit ->
            invalidLegacy(audit, connection)
            audit.reconcileAtStartup(env = completeConfig(audit, connection))
            dropAuditMutationGuards(connection)
            connection.createStatement().use {
                it.executeUpdate("UPDATE security_audit_event SET detail = 'wrong' WHERE seq = 2")
            }
            assertFalse(audit.verifyChain())
        }

        fixture { connection, audit ->
            invalidLegacy(audit, connection)
            audit.reconcileAtStartup(env = completeConfig(audit, connection))
            connection.createStatement().use {
                // No guard is dropped, yet this edit runs on the reconciliation table; a zeroed
                // digest no longer matches the legacy rows, and verifyChain must detect it.
                it.executeUpdate("UPDATE security_audit_chain_reconciliation SET legacy_digest = '" + "0".repeat(64) + "'")
            }
            assertFalse(audit.verifyChain())
        }

        fixture { connection, audit ->
            invalidLegacy(audit, connection)
            audit.reconcileAtStartup(env = completeConfig(audit, connection))
            audit.record(SecurityAuditType.ROLE_CHANGE, "tenant", result = AuditResult.SUCCESS)
            // With the guards in place the delete of the newest row is refused; once they are
            // dropped the same delete shortens the chain and verification must fail.
            assertMutationRejected(connection)
            dropAuditMutationGuards(connection)
            connection.createStatement().use {
                it.executeUpdate("DELETE FROM security_audit_event WHERE seq = (SELECT MAX(seq) FROM security_audit_event)")
            }
            assertFalse(audit.verifyChain())
        }
    }

    @Test
    fun outer_transaction_rollback_removes_reconciliation_and_genesis() = fixture { connection, audit ->
        invalidLegacy(audit, connection)
        // Database.transaction is expected to roll back and rethrow when its block throws, taking
        // the reconciliation, the genesis row and the table created in the same transaction with
        // it.
        assertFailsWith<IllegalStateException> {
            val database = Database(connection)
            database.transaction {
                audit.reconcileAtStartup(env = completeConfig(audit, connection))
                connection.createStatement().use { statement ->
                    statement.execute("CREATE TABLE business_mutation (id INTEGER PRIMARY KEY)")
                    statement.executeUpdate("INSERT INTO business_mutation(id) VALUES (1)")
                }
                throw IllegalStateException("membership provisioning failed")
            }
        }
        assertEquals(0L, count(connection, "security_audit_chain_reconciliation"))
        // Only the original legacy row remains, so the genesis insert was undone along with the
        // reconciliation record.
        assertEquals(1L, count(connection, "security_audit_event"))
        // SQLite DDL is transactional, so the rolled-back CREATE TABLE must leave no
        // business_mutation table.
        connection.metaData.getTables(null, null, "business_mutation", null).use {
            assertFalse(it.next())
        }
    }

    @Test
    fun canonical_snapshots_distinguish_null_empty_delimiters_and_unicode_and_unsupported_epochs_fail() {
        // Each digest comes from its own database via digestForLegacy; null must not encode like
        // an empty string, and a pipe inside a value must not collide with other content.
        val nullDigest = digestForLegacy(userId = null, detail = null)
        val emptyDigest = digestForLegacy(userId = "", detail = "")
        val delimiterDigest = digestForLegacy(userId = "a|b", detail = "c")
        val unicodeDigest = digestForLegacy(userId = "\u00fc", detail = "\u03bb")
        assertNotEquals(nullDigest, emptyDigest)
        assertNotEquals(delimiterDigest, unicodeDigest)
        // An unsupported epoch makes verifyChain return false instead of throwing.
        fixture { connection, audit ->
            audit.record(SecurityAuditType.LOGIN, "tenant", result = AuditResult.SUCCESS)
            connection.createStatement().use { it.executeUpdate("UPDATE security_audit_event SET chain_epoch = 99") }
            assertFalse(audit.verifyChain())
        }
        fixture { connection, audit ->
            audit.record(SecurityAuditType.LOGIN, "tenant", result = AuditResult.SUCCESS)
            connection.createStatement().use {
                // An event_type that is not a known type name also makes verification return
                // false.
                it.executeUpdate("UPDATE security_audit_event SET event_type = 'MALFORMED'")
            }
            assertFalse(audit.verifyChain())
        }
    }

    @Test
    fun mismatch_classifications_and_safe_detail_never_disclose_malformed_values() {
        // The injected values contain comma and pipe, the separators of the detail format;
        // assertMismatchKind also checks that the injected text never shows up in the detail.
        assertMismatchKind(
            "UPDATE security_audit_event SET event_type = 'attacker,event|type'",
            "EVENT_TYPE_INVALID",
        )
        assertMismatchKind(
            "UPDATE security_audit_event SET result = 'attacker,result|value'",
            "RESULT_INVALID",
        )
        assertMismatchKind("UPDATE security_audit_event SET chain_epoch = 42", "CHAIN_EPOCH_INVALID")
        assertMismatchKind("UPDATE security_audit_event SET prev_hash = 'attacker-prev-hash'", "PREV_HASH_INVALID")
        // A corrupted row_hash is classified, and the tail is reported as the literal INVALID
        // instead of echoing the stored value.
        fixture { connection, audit ->
            audit.record(SecurityAuditType.LOGIN, "tenant", result = AuditResult.SUCCESS)
            connection.createStatement().use {
                it.executeUpdate("UPDATE security_audit_event SET row_hash = 'attacker-tail-hash'")
            }
            val failure = assertFailsWith<HostedIdentityConfigurationException> {
                audit.reconcileAtStartup(env = emptyMap())
            }
            assertTrue(failure.safeDetail?.contains("firstMismatchKind=ROW_HASH_INVALID") == true)
            assertTrue(failure.safeDetail?.contains("tailHash=INVALID") == true)
            assertFalse(failure.safeDetail?.contains("attacker-tail-hash") == true)
        }
    }

    @Test
    fun restart_repairs_dropped_and_modified_epoch_trigger_before_returning() {
        fixture { connection, audit ->
            invalidLegacy(audit, connection)
            audit.reconcileAtStartup(env = completeConfig(audit, connection))
            connection.createStatement().use { it.execute("DROP TRIGGER security_audit_event_epoch_guard") }
            dropAuditMutationGuards(connection)
            SecurityAuditService { connection }.reconcileAtStartup(env = emptyMap())
            assertOldStyleInsertRejected(connection)
            assertMutationRejected(connection)
        }
        fixture { connection, audit ->
            invalidLegacy(audit, connection)
            audit.reconcileAtStartup(env = completeConfig(audit, connection))
            connection.createStatement().use {
                it.execute("DROP TRIGGER security_audit_event_epoch_guard")
                it.execute(
                    "CREATE TRIGGER security_audit_event_epoch_guard BEFORE INSERT ON security_audit_event BEGIN SELECT 1; END",
                )
            }
            dropAuditMutationGuards(connection)
            SecurityAuditService { connection }.reconcileAtStartup(env = emptyMap())
            assertOldStyleInsertRejected(connection)
            assertMutationRejected(connection)
        }
    }

    @Test
    fun database_owned_reconciliation_creates_or_reuses_one_outer_transaction() =
        fixture { connection, audit ->
            invalidLegacy(audit, connection)
            // Built on Database rather than a connection lambda; outside any transaction the
            // service opens and commits its own, which leaves autoCommit true afterwards.
            val database = Database(connection)
            val databaseAudit = SecurityAuditService(database)
            databaseAudit.reconcileAtStartup(env = completeConfig(audit, connection))
            assertTrue(connection.autoCommit)
            assertTrue(databaseAudit.verifyChain())

            database.transaction {
                databaseAudit.reconcileAtStartup(env = emptyMap())
                // Inside database.transaction autoCommit is false, so the service reused the outer
                // transaction, and the counts below show it did not reconcile a second time.
                assertFalse(connection.autoCommit)
            }
            assertEquals(1L, count(connection, "security_audit_chain_reconciliation"))
            assertEquals(
                1L,
                countWhere(
                    connection,
                    "security_audit_event",
                    "action_type = 'AUDIT_CHAIN_RECONCILIATION_GENESIS'",
                ),
            )
        }

    @Test
    fun sql_exceptions_propagate_while_raw_hosted_reconciliation_requires_a_transaction() {
        // fail is switched on only after the service is built, so from then on every
        // createStatement throws and verifyChain must let the SQLException through unwrapped.
        Class.forName("org.sqlite.JDBC")
        val delegate = DriverManager.getConnection("jdbc:sqlite::memory:")
        try {
            var fail = false
            val failingConnection = delegatedConnection(delegate) { method ->
                if (fail && method.name == "createStatement") throw SQLException("simulated transport failure")
            }
            val audit = SecurityAuditService { failingConnection }
            fail = true
            assertFailsWith<SQLException> { audit.verifyChain() }
        } finally {
            delegate.close()
        }

        val hostedDelegate = DriverManager.getConnection("jdbc:sqlite::memory:")
        try {
            var hosted = false
            // This metadata proxy reports a different server product name once hosted is set and
            // forwards every other call to the real SQLite metadata.
            val metadata = Proxy.newProxyInstance(
                javaClass.classLoader,
                arrayOf(DatabaseMetaData::class.java),
            ) { _, method, args ->
                when (method.name) {
                    "getDatabaseProductName" -> if (hosted) "Microsoft SQL Server" else "SQLite"
                    else -> invoke(hostedDelegate.metaData, method, args)
                }
            } as DatabaseMetaData
            // The base proxy refuses getMetaData, so the outer proxy is the only source of
            // metadata.
            val baseConnection = delegatedConnection(hostedDelegate) { method ->
                if (method.name == "getMetaData") throw UnsupportedOperationException("metadata is supplied separately")
            }
            val connection = Proxy.newProxyInstance(
                javaClass.classLoader,
                arrayOf(Connection::class.java),
            ) { _, method, args ->
                if (method.name == "getMetaData") metadata else invoke(baseConnection, method, args)
            } as Connection
            // A plain connection lambda supplies no outer transaction; with the hosted product
            // reported, reconciliation must throw IllegalStateException.
            val audit = SecurityAuditService { connection }
            hosted = true
            assertFailsWith<IllegalStateException> {
                audit.reconcileAtStartup(env = emptyMap())
            }
        } finally {
            hostedDelegate.close()
        }
    }

    /**
     * Records one event, applies the given raw mutation, then expects a refusal naming
     * expectedKind whose detail never contains the injected text followed by a comma.
     */
    private fun assertMismatchKind(mutation: String, expectedKind: String) =
        fixture { connection, audit ->
            audit.record(SecurityAuditType.LOGIN, "tenant", result = AuditResult.SUCCESS)
            connection.createStatement().use { it.executeUpdate(mutation) }
            val failure = assertFailsWith<HostedIdentityConfigurationException> {
                audit.reconcileAtStartup(env = emptyMap())
            }
            assertTrue(failure.safeDetail?.contains("firstMismatchKind=$expectedKind") == true)
            assertFalse(failure.safeDetail?.contains("attacker,") == true)
        }

    /**
     * The insert omits chain_epoch and uses a GENESIS prev_hash, the old row shape that the epoch
     * guard trigger is expected to reject.
     */
    private fun assertOldStyleInsertRejected(connection: Connection) {
        assertFailsWith<SQLException> {
            connection.createStatement().use {
                it.executeUpdate(
                    "INSERT INTO security_audit_event\n                       (event_type, tenant_id, result, prev_hash, row_hash, recorded_at)\n                       VALUES ('LOGIN', 'tenant', 'SUCCESS', 'GENESIS', 'x', '2026-01-01T00:00:00Z')",
                )
            }
        }
    }

    /**
     * Deleting the newest row must be refused while the delete guard is installed.
     */
    private fun assertMutationRejected(connection: Connection) {
        assertFailsWith<SQLException> {
            connection.createStatement().use {
                it.executeUpdate("DELETE FROM security_audit_event WHERE seq = (SELECT MAX(seq) FROM security_audit_event)")
            }
        }
    }

    /**
     * IF EXISTS keeps this working after a guard is already gone; the epoch guard is deliberately
     * left in place.
     */
    private fun dropAuditMutationGuards(connection: Connection) {
        connection.createStatement().use {
            it.execute("DROP TRIGGER IF EXISTS security_audit_event_update_guard")
            it.execute("DROP TRIGGER IF EXISTS security_audit_event_delete_guard")
        }
    }

    /**
     * Runs the before hook first so it can throw to simulate a failure, then forwards the call
     * unchanged.
     */
    private fun delegatedConnection(base: Connection, before: (Method) -> Unit) =
        Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(Connection::class.java),
        ) { _, method, args ->
            before(method)
            invoke(base, method, args)
        } as Connection

    // Unwraps reflective failures so proxies rethrow the original exception.
    private fun invoke(target: Any, method: Method, args: Array<out Any?>?): Any? =
        try {
            // Java proxies pass null args for zero-argument methods such as createStatement(),
            // hence the empty-array fallback.
            method.invoke(target, *(args ?: emptyArray()))
        } catch (failure: InvocationTargetException) {
            throw failure.targetException
        }

    /**
     * Returns the reported storedDigest: the row is recorded with the given values, then
     * invalidLegacy adds a second row and zeroes prev_hash on every row, so the digest covers
     * both.
     */
    private fun digestForLegacy(userId: String?, detail: String?): String =
        fixtureResult { (connection, audit) ->
            audit.record(SecurityAuditType.LOGIN, "tenant", userId = userId, result = AuditResult.SUCCESS, detail = detail)
            invalidLegacy(audit, connection)
            val failure = assertFailsWith<HostedIdentityConfigurationException> {
                audit.reconcileAtStartup(env = emptyMap())
            }
            // The non-null assertion relies on every refusal carrying a detail.
            Regex("storedDigest=([0-9a-f]{64})").find(failure.safeDetail!!)?.groupValues?.get(1)
                ?: error("missing safe digest")
        }

    // Records one event and breaks its chain link so it looks like an unreconciled legacy row.
    private fun invalidLegacy(audit: SecurityAuditService, connection: Connection) {
        audit.record(SecurityAuditType.LOGIN, "tenant", result = AuditResult.SUCCESS)
        connection.createStatement().use {
            // The UPDATE has no WHERE clause, so every row in the table gets the zeroed prev_hash,
            // not just the new one.
            it.executeUpdate(
                "UPDATE security_audit_event SET prev_hash = '" + "0".repeat(64) + "'",
            )
        }
    }

    // Builds a complete reconciliation configuration from the snapshot reported in the failure detail.
    private fun completeConfig(audit: SecurityAuditService, connection: Connection): Map<String, String> {
        // Must be called while reconciliation is still needed; once the chain is reconciled, an
        // empty environment no longer throws and this assertion fails.
        val failure = assertFailsWith<HostedIdentityConfigurationException> {
            audit.reconcileAtStartup(env = emptyMap())
        }
        val detail = checkNotNull(failure.safeDetail) { "safe metadata missing" }
        // tailHash=(.+) runs to the end of the detail, so it accepts both a hex hash and the
        // literal INVALID.
        val parsed = Regex(
            "rowCount=(\\d+),maxSeq=(\\d+),firstMismatchSeq=(\\d+),firstMismatchKind=([^,]+),storedDigest=([0-9a-f]{64}),tailHash=(.+)"
        ).find(detail)
        if (parsed != null) {
            val groups = parsed.groupValues
            // Groups 1 to 6 map onto the six expected keys in the order the detail prints them,
            // and the fixed id passes the identifier pattern.
            return mapOf(
                "COLTER_SECURITY_AUDIT_RECONCILIATION_ID" to "reconciliation-test",
                "COLTER_SECURITY_AUDIT_EXPECTED_ROW_COUNT" to groups[1],
                "COLTER_SECURITY_AUDIT_EXPECTED_MAX_SEQ" to groups[2],
                "COLTER_SECURITY_AUDIT_EXPECTED_FIRST_MISMATCH_SEQ" to groups[3],
                "COLTER_SECURITY_AUDIT_EXPECTED_FIRST_MISMATCH_KIND" to groups[4],
                "COLTER_SECURITY_AUDIT_EXPECTED_LEGACY_DIGEST" to groups[5],
                "COLTER_SECURITY_AUDIT_EXPECTED_LEGACY_TAIL_HASH" to groups[6],
            )
        }
        // Reached only when the detail no longer matches the expected field order.
        error("unparseable safe metadata")
    }

    /**
     * Ordering by seq lets two snapshots be compared position by position.
     */
    private fun rawEvents(connection: Connection): List<Map<String, Any?>> =
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT * FROM security_audit_event ORDER BY seq").use { results ->
                buildList { while (results.next()) add(event(results)) }
            }
        }

    private fun event(connection: Connection, seq: Int): Map<String, Any?> =
        connection.prepareStatement("SELECT * FROM security_audit_event WHERE seq = ?").use { statement ->
            statement.setInt(1, seq)
            statement.executeQuery().use { results ->
                check(results.next())
                event(results)
            }
        }

    /**
     * getLong returns 0 for SQL NULL, so wasNull keeps a NULL epoch as null and distinguishes it
     * from a real epoch 0.
     */
    private fun event(results: ResultSet): Map<String, Any?> = mapOf(
        "seq" to results.getLong("seq"),
        "event_type" to results.getString("event_type"),
        "tenant_id" to results.getString("tenant_id"),
        "user_id" to results.getString("user_id"),
        "executive_id" to results.getString("executive_id"),
        "action_type" to results.getString("action_type"),
        "target" to results.getString("target"),
        "policy_version" to results.getString("policy_version"),
        "result" to results.getString("result"),
        "evidence_refs" to results.getString("evidence_refs"),
        "detail" to results.getString("detail"),
        "prev_hash" to results.getString("prev_hash"),
        "row_hash" to results.getString("row_hash"),
        "recorded_at" to results.getString("recorded_at"),
        "chain_epoch" to results.getLong("chain_epoch").takeIf { !results.wasNull() },
    )

    /**
     * The table name is interpolated into the SQL; only fixed table names from this file are
     * passed.
     */
    private fun count(connection: Connection, table: String): Long =
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT COUNT(*) FROM $table").use {
                // COUNT(*) always yields exactly one row, so next() is called once and its result
                // is not checked.
                it.next()
                it.getLong(1)
            }
        }

    private fun countWhere(connection: Connection, table: String, where: String): Long =
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT COUNT(*) FROM $table WHERE $where").use {
                it.next()
                it.getLong(1)
            }
        }

    /**
     * Adapts a two-argument block to fixtureResult and discards the result.
     */
    private fun fixture(block: (Connection, SecurityAuditService) -> Unit) {
        fixtureResult { block(it.first, it.second) }
    }

    /**
     * Loads the SQLite driver and opens a new private in-memory database, which disappears when
     * the connection is closed in finally, even if the block throws.
     */
    private fun <T> fixtureResult(block: (Pair<Connection, SecurityAuditService>) -> T): T {
        Class.forName("org.sqlite.JDBC")
        val connection = DriverManager.getConnection("jdbc:sqlite::memory:")
        // The lambda returns this same connection every time, so the service and raw SQL share one
        // database and one transaction state.
        val audit = SecurityAuditService { connection }
        try {
            return block(connection to audit)
        } finally {
            connection.close()
        }
    }
}
