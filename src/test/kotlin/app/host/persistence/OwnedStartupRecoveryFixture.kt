/*
 * Seeds two parallel tenants, "a" and "b", each with a user, membership, workspace, conversation
 * and one session per SessionStatusDto value, then lets a test compare database contents before
 * and after startup recovery. The intended order is seed(), snapshot() to capture the before
 * state, run recovery, then assertRecovered(before), which takes a fresh snapshot and diffs it
 * against the earlier one. Sessions with a preserved status must be unchanged; every other session
 * must become INTERRUPTED with a new updated_at, and all non-session tables must match row for
 * row. Both seed and assertRecovered finish by checking tenant isolation, the session ownership
 * join chain and, on SQLite, database integrity.
 */
package app.host.persistence

import app.shared.contracts.http.SessionStatusDto
import app.shared.domain.HumanRole
import app.shared.domain.ProvisionedTenant
import app.shared.domain.TenantMembership
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Instant

/**
 * When localUserId is non-null it becomes an extra USER member of both fixture conversations; the
 * ownership chain only joins members whose id starts with owned-startup-member-, so these extra
 * rows add no join rows.
 */
internal class OwnedStartupRecoveryFixture(
    private val database: Database,
    private val localUserId: String? = null,
) {
    /**
     * Columns are keyed by lowercased name and hold values read as strings. Rows of the other
     * tables are sorted by their string form, so two snapshots compare equal regardless of the
     * order the database returns rows.
     */
    internal data class Snapshot(
        val sessions: Map<String, Map<String, String?>>,
        val unrelated: Map<String, List<Map<String, String?>>>,
    )

    /**
     * Every seeded timestamp uses this fixed instant, so assertRecovered can require that a
     * recovered session's updated_at differs from it.
     */
    private val fixtureTime = Instant.parse("2026-01-01T00:00:00Z")

    /**
     * INTERRUPTED is listed here, so a session already in that state is expected to stay exactly
     * as seeded rather than be re-stamped.
     */
    private val preserved = setOf(
        SessionStatusDto.COMPLETED,
        SessionStatusDto.FAILED,
        SessionStatusDto.CANCELLED,
        SessionStatusDto.ARCHIVED,
        SessionStatusDto.PAUSED,
        SessionStatusDto.INTERRUPTED,
    )

    /**
     * Each of the two tenants gets one session per status. With 10 statuses, for example, 2 * (10
     * - 6) = 8 sessions would be expected to change.
     */
    val expectedRecoveryCount: Int =
        2 * (SessionStatusDto.entries.size - preserved.size)

    fun seed() {
        val memberships = TenantMembershipRepository(database)
        listOf("a", "b").forEach { suffix ->
            val tenant = "owned-startup-tenant-$suffix"
            val user = "owned-startup-user-$suffix"
            val workspace = "owned-startup-workspace-$suffix"
            val conversation = "owned-startup-conversation-$suffix"
            val entra = "owned-startup-identity-$suffix"

            memberships.upsertTenant(
                ProvisionedTenant(tenant, "Owned fixture $suffix", entra, fixtureTime),
            )
            memberships.upsertPrincipal(user, entra, "Owned fixture user $suffix", fixtureTime)
            memberships.upsertMembership(
                TenantMembership(
                    userId = user,
                    tenantExternalId = tenant,
                    roles = listOf(HumanRole.ADVISOR_VIEWER),
                    createdAt = fixtureTime,
                    updatedAt = fixtureTime,
                    sourceChangeId = "owned-startup-fixture-$suffix",
                ),
            )
            insert(
                "workspace",
                listOf("id", "label", "root_path", "created_at"),
                listOf(workspace, "Owned fixture $suffix", "/owned-fixture/$suffix", fixtureTime.toString()),
            )
            // Only on SQLite is a user_profile row also written for the fixture user.
            if (database.hostDialect == Dialect.SQLITE) {
                insert("user_profile", listOf("id", "display_name", "created_at"), listOf(user, "Owned fixture user $suffix", fixtureTime.toString()))
            }
            insert(
                "conversation",
                listOf("id", "workspace_id", "title", "type", "mode", "is_group", "created_at", "last_activity_at"),
                listOf(conversation, workspace, "Retained owned content $suffix", "ONE_TO_ONE", "GENERAL", false, fixtureTime.toString(), fixtureTime.toString()),
            )
            insert(
                "conversation_member",
                listOf("id", "conversation_id", "kind", "ref_id", "joined_at"),
                listOf("owned-startup-member-$suffix", conversation, "USER", user, fixtureTime.toString()),
            )
            if (localUserId != null) {
                // Also make the local user a member of the fixture conversation.
                insert(
                    "conversation_member",
                    listOf("id", "conversation_id", "kind", "ref_id", "joined_at"),
                    listOf("owned-startup-local-member-$suffix", conversation, "USER", localUserId, fixtureTime.toString()),
                )
            }

            SessionStatusDto.entries.forEach { status ->
                val session = "owned-startup-$suffix-${status.name}"
                // The repository insert takes no status, so the following UPDATE sets status,
                // updated_at and version directly and must hit exactly one row.
                SessionRepository(database).insert(session, conversation, null, null, null, null, null, "Retain objective $suffix ${status.name}")
                database.withConnection { connection ->
                    connection.prepareStatement("UPDATE session SET status = ?, updated_at = ?, version = ? WHERE id = ?").use { statement ->
                        statement.setString(1, status.name)
                        statement.setString(2, fixtureTime.toString())
                        // 10 + ordinal gives each status a distinct version, so assertRecovered's
                        // survivor comparison catches any version change.
                        statement.setInt(3, 10 + status.ordinal)
                        statement.setString(4, session)
                        assertEquals(1, statement.executeUpdate())
                    }
                }
            }
        }
        /**
         * The chain is checked right after seeding, so a broken fixture fails before recovery
         * runs.
         */
        assertOwnershipAndIntegrity()
    }

    fun snapshot(): Snapshot = database.withConnection { connection ->
        val metadata = connection.metaData
        // HOSTED_TSQL tables are read from the PUBLIC schema; a null schema applies no schema
        // filter, and SQLite's internal sqlite_ tables are skipped.
        val schema = if (database.hostDialect == Dialect.HOSTED_TSQL) "PUBLIC" else null
        val tables = metadata.getTables(null, schema, "%", arrayOf("TABLE")).use { rows ->
            buildList {
                while (rows.next()) rows.getString("TABLE_NAME").takeUnless { it.startsWith("sqlite_") }?.let(::add)
            }.sorted()
        }
        val contents = tables.associate { table ->
            check(table.matches(Regex("[A-Za-z0-9_]+")))
            table.lowercase() to connection.createStatement().use { statement ->
                statement.executeQuery("SELECT * FROM $table").use { result ->
                    val columns = (1..result.metaData.columnCount).map { result.metaData.getColumnName(it).lowercase() }
                    buildList {
                        while (result.next()) add(columns.mapIndexed { index, column -> column to result.getString(index + 1) }.toMap())
                    }.sortedBy { it.toString() }
                }
            }
        }
        // The session table must exist and every row must have an id; session rows are keyed by
        // that id.
        val sessionRows = checkNotNull(contents["session"]).associateBy { checkNotNull(it["id"]) }
        Snapshot(
            sessionRows,
            contents.filterKeys { it != "session" },
        )
    }

    fun assertRecovered(before: Snapshot) {
        val after = snapshot()
        // Recovery must neither delete nor create sessions, nor add or drop any other table.
        assertEquals(before.sessions.keys, after.sessions.keys)
        assertEquals(before.unrelated.keys, after.unrelated.keys)
        before.unrelated.forEach { (table, rows) ->
            assertEquals(rows, after.unrelated[table], "Recovery changed unrelated table $table")
        }

        before.sessions.forEach { (id, old) ->
            val current = checkNotNull(after.sessions[id])
            // The status in the before snapshot decides which outcome a session must show.
            val status = SessionStatusDto.valueOf(checkNotNull(old["status"]))
            if (status in preserved) {
                assertEquals(old, current, "Protected session changed: $id")
            } else {
                assertEquals("INTERRUPTED", current["status"])
                assertNotEquals(old["updated_at"], current["updated_at"])
                // Parsing throws unless the new updated_at is a valid ISO instant.
                Instant.parse(checkNotNull(current["updated_at"]))
                // Every column except status and updated_at, such as conversation_id, the
                // objective text and version, must survive unchanged.
                val oldSurvivors = old.filterKeys { it != "status" && it != "updated_at" }
                val currentSurvivors = current.filterKeys { it != "status" && it != "updated_at" }
                assertEquals(oldSurvivors, currentSurvivors, "Recovery changed session ownership, content or version: $id")
            }
        }
        assertOwnershipAndIntegrity()
    }

    private fun assertOwnershipAndIntegrity() {
        // Each fixture user must belong to exactly its own tenant, and each tenant only to its own user.
        val memberships = TenantMembershipRepository(database)
        listOf("a", "b").forEach { suffix ->
            val tenant = "owned-startup-tenant-$suffix"
            val owner = "owned-startup-user-$suffix"
            assertEquals(listOf(tenant), memberships.effectiveMembershipsFor(owner).map { it.tenantExternalId })
            assertEquals(listOf(owner), memberships.membershipsForTenant(tenant).map { it.userId })
        }
        // LEFT JOINs keep a session row even when a link is missing, so a broken link shows up as
        // NULL columns. The tenant join also requires the tenant's entra_tenant_id to equal the
        // principal's.
        database.withConnection { connection ->
            val ownershipChain = """
                FROM session s
                LEFT JOIN conversation c ON c.id = s.conversation_id
                LEFT JOIN conversation_member cm ON cm.conversation_id = c.id AND cm.kind = 'USER'
                    AND cm.id LIKE 'owned-startup-member-%'
                LEFT JOIN tenant_principal u ON u.user_id = cm.ref_id
                LEFT JOIN tenant_membership tm ON tm.user_id = u.user_id
                LEFT JOIN tenant t ON t.external_id = tm.tenant_external_id AND t.entra_tenant_id = u.entra_tenant_id
            """.trimIndent()
            // Counts sessions anywhere in the chain that lack a conversation, principal,
            // membership or matching tenant; the count must be zero.
            connection.createStatement().use { statement ->
                statement.executeQuery(
                    "SELECT COUNT(*) $ownershipChain WHERE c.id IS NULL OR t.external_id IS NULL OR u.user_id IS NULL OR tm.user_id IS NULL",
                ).use { result ->
                    assertTrue(result.next())
                    assertEquals(0, result.getInt(1), "Recovery left an orphan or lost an owned fixture binding")
                }
            }
            // Each tenant paired with its own user must reach exactly one session per status.
            // Paired with the other tenant's user, it must reach none.
            listOf("a", "b").forEach { suffix ->
                connection.prepareStatement("SELECT COUNT(*) $ownershipChain WHERE t.external_id = ? AND u.user_id = ?").use { statement ->
                    statement.setString(1, "owned-startup-tenant-$suffix")
                    statement.setString(2, "owned-startup-user-$suffix")
                    statement.executeQuery().use { result ->
                        assertTrue(result.next())
                        assertEquals(SessionStatusDto.entries.size, result.getInt(1))
                    }
                    // The prepared statement is reused: only the user parameter is rebound, so the
                    // tenant stays bound from the first query.
                    statement.setString(2, "owned-startup-user-${if (suffix == "a") "b" else "a"}")
                    statement.executeQuery().use { result ->
                        assertTrue(result.next())
                        assertEquals(0, result.getInt(1), "An owned user query exposed another tenant's sessions")
                    }
                }
            }
            // On SQLite, integrity_check returns a single "ok" row when the file is sound, and
            // foreign_key_check returns no rows when there are no violations.
            if (database.hostDialect == Dialect.SQLITE) {
                connection.createStatement().use { statement ->
                    statement.executeQuery("PRAGMA integrity_check").use { assertTrue(it.next()); assertEquals("ok", it.getString(1)) }
                    statement.executeQuery("PRAGMA foreign_key_check").use { assertTrue(!it.next(), "Owned fixture contains a broken foreign key") }
                }
            }
        }
    }

    /**
     * Builds one ? placeholder per column and binds values with setObject, so a Boolean such as
     * is_group is passed as-is. Table and column names are written into the SQL text, and each
     * insert must add exactly one row.
     */
    private fun insert(table: String, columns: List<String>, values: List<Any>) {
        check(columns.size == values.size)
        database.withConnection { connection ->
            connection.prepareStatement(
                "INSERT INTO $table (${columns.joinToString(",")}) VALUES (${columns.joinToString(",") { "?" }})",
            ).use { statement ->
                values.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
                assertEquals(1, statement.executeUpdate())
            }
        }
    }
}
