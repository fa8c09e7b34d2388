package app.host.persistence

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Regression seal for the tenant-schema collision.
 *
 * Three platform pieces each need a "tenant" table:
 *   1. The module platform (`SchemaMigrations`) — `module_tenant`.
 *   2. The Executive Entra domain (`TenantMembershipRepository`) — `tenant`,
 *      `tenant_principal` and `tenant_membership` tables.
 *   3. The Executive commercial domain — `commercial_tenant`.
 *
 * This regression proves: (a) the tables have distinct authoritative names, (b) the
 * module platform's CREATE statements emit `module_tenant` and NOT a bare
 * `CREATE TABLE tenant`, (c) the Executive Entra domain still emits its own
 * tables, and (d) no tenant-named table is created by both domains.
 *
 * The SQL is captured by an in-memory JDBC recorder instead of a real database.
 */
class TenantSchemaCollisionRegressionTest {

    // ---- Contract -----------------------------------------------------------
    @Test
    fun `the three tenant tables have distinct authoritative names`() {
        // The names are fixed here rather than read from the code under test, so this test only
        // guards the agreed naming; the other tests check what is actually emitted.
        val authorities = mapOf(
            "SchemaMigrations (module platform)" to "module_tenant",
            "TenantMembershipRepository (executive Entra)" to "tenant",
            "SchemaMigrations (executive commercial)" to "commercial_tenant",
        )
        // No two pieces share the same physical table name.
        val distinctNames = authorities.values.toSet()
        // A size of 3 from three entries means no two values were equal; a duplicate would shrink
        // the set.
        assertEquals(3, distinctNames.size, "tenant table names must be distinct: $authorities")
        assertEquals(setOf("module_tenant", "tenant", "commercial_tenant"), distinctNames)
    }

    // ---- (a) module platform emits module_tenant, not bare tenant ----------
    @Test
    fun `module platform creates module_tenant and not executive tenant`() {
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.SQLITE)

        val createTables = captured.mapNotNull { extractTableName(it) }
        assertTrue(
            createTables.any { it.equals("module_tenant", ignoreCase = true) },
            "module platform must create module_tenant",
        )
        // Compared ignoring case, so "TENANT" or "Tenant" would also fail this check.
        assertFalse(
            createTables.any { it.equals("tenant", ignoreCase = true) },
            "module platform MUST NOT emit a bare 'CREATE TABLE tenant' - that belongs to the executive Entra domain",
        )
    }

    // ---- (b) executive Entra domain still creates the bare tenant table ----
    @Test
    fun `executive repository creates tenant and not module_tenant`() {
        // The lambda hands the repository the recorder connection each time it asks for one.
        val (recorder, captured) = newRecorder()
        // Constructing the repository creates its tables through the recorder.
        TenantMembershipRepository { recorder }

        val createTables = captured.mapNotNull { extractTableName(it) }
        assertTrue(
            createTables.any { it.equals("tenant", ignoreCase = true) },
            "executive repo must create tenant",
        )
        assertTrue(
            createTables.any { it.equals("tenant_principal", ignoreCase = true) },
            "executive repo must create tenant_principal",
        )
        assertTrue(
            createTables.any { it.equals("tenant_membership", ignoreCase = true) },
            "executive repo must create tenant_membership",
        )
        assertFalse(
            createTables.any { it.equals("module_tenant", ignoreCase = true) },
            "executive repo MUST NOT create module_tenant - that belongs to the module platform",
        )
    }

    // ---- (c) no cross-domain name collision: fail if any tenant-named
    //          table is created by more than one piece --------------------------
    @Test
    fun `no cross-domain table name collision exists between module and executive tenant`() {
        // Separate recorders keep each domain's captured SQL apart, so a table is attributed only
        // to the piece that emitted it.
        val (moduleRecorder, moduleCaptured) = newRecorder()
        SchemaMigrations.apply(moduleRecorder, Dialect.SQLITE)

        val (execRecorder, execCaptured) = newRecorder()
        TenantMembershipRepository { execRecorder }

        // Names are lowercased before building sets so the intersection below compares
        // case-insensitively, matching the ignoreCase checks in the other tests.
        val moduleTables = moduleCaptured.mapNotNull { extractTableName(it) }.map { it.lowercase() }.toSet()
        val execTables = execCaptured.mapNotNull { extractTableName(it) }.map { it.lowercase() }.toSet()

        // Sanity: each piece creates its own table.
        assertTrue(execTables.contains("tenant"), "executive owns 'tenant'")
        assertFalse(moduleTables.contains("tenant"), "module platform must NOT create bare 'tenant'")
        assertTrue(moduleTables.contains("module_tenant"), "module platform owns 'module_tenant'")
        assertFalse(execTables.contains("module_tenant"), "executive must NOT create 'module_tenant'")

        // The decisive cross-domain collision assertion: no tenant-named table
        // appears among the created tables of both the module and executive domains.
        val tenantTablesCreatedByBoth = moduleTables
            .intersect(execTables)
            .filter { it.contains("tenant") }
        // Only names containing "tenant" are checked; other tables shared by both domains do not
        // fail this test.
        assertEquals(
            emptySet<String>(),
            tenantTablesCreatedByBoth.toSet(),
            "no tenant-named table may be created by both domains",
        )
    }

    // ---- recorder + helpers -------------------------------------------------

    private fun newRecorder(): Pair<Connection, MutableList<String>> {
        // Every executed or batched SQL string is appended in call order; executeQuery text is not
        // recorded.
        val captured = mutableListOf<String>()
        // Only createStatement yields a working object; prepareStatement and all other Connection
        // calls fall through to defaultResult, so SQL sent any other way returns null and is never
        // captured.
        val conn: Connection = proxy(Connection::class.java) { method, args ->
            when (method.name) {
                "createStatement" -> proxy(Statement::class.java) { m, a ->
                    when (m.name) {
                        "execute", "addBatch", "executeUpdate", "executeLargeUpdate" -> {
                            (a[0] as String).also { captured.add(it) }
                            // The statement text is kept even though execute reports false and
                            // update counts report 0.
                            defaultResult(m)
                        }
                        "executeQuery" -> emptyResultSet()
                        "close" -> Unit
                        else -> defaultResult(m)
                    }
                }
                "close" -> Unit
                else -> defaultResult(method)
            }
        }
        return conn to captured
    }

    /**
     * Reports no rows, so any "does this table exist" or version query sees an empty database and
     * the code under test takes its fresh-install path.
     */
    private fun emptyResultSet(): ResultSet = proxy(ResultSet::class.java) { m, _ ->
        when (m.name) {
            "next" -> false
            "close" -> Unit
            else -> defaultResult(m)
        }
    }

    /**
     * Proxy.newProxyInstance returns Object; the cast to T holds because the proxy implements
     * exactly iface.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(iface: Class<T>, handler: (Method, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(
            iface.classLoader,
            arrayOf(iface),
            InvocationHandler { _, m, a -> handler(m, a ?: emptyArray()) },
        ) as T

    /**
     * Unhandled calls must return a value matching the method's return type: a proxy returning
     * null for a primitive return throws NullPointerException on unboxing, so boolean, int and
     * long get false, 0 and 0L; every other type, including objects and void, gets null.
     */
    private fun defaultResult(method: Method): Any? = when (method.returnType) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        else -> null
    }

    /** Pulls the table name out of a `CREATE TABLE [IF NOT EXISTS] <name>` statement, else null. */
    private fun extractTableName(sql: String): String? {
        val m = Regex(
            """(?i)CREATE\s+TABLE(?:\s+IF\s+NOT\s+EXISTS)?\s+([A-Za-z_][A-Za-z0-9_]*)""",
        ).find(sql)
        // Group 1 is the bare identifier; a quoted or schema-qualified name does not match and
        // yields null, so such statements are dropped from the table lists.
        return m?.groupValues?.getOrNull(1)
    }
}
