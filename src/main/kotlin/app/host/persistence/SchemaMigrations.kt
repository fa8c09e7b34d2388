package app.host.persistence

import java.sql.Connection
import java.sql.Statement

/**
 * A named group of DDL statements owned by one area of the host, written once in SQLite form:
 * `CREATE TABLE IF NOT EXISTS`, `CREATE [UNIQUE] INDEX IF NOT EXISTS` and
 * `ALTER TABLE t ADD COLUMN c type`. Every statement is idempotent, so the whole schema is
 * re-applied on each open. Long text is `TEXT`; keys and indexed text columns are `VARCHAR(n)`,
 * which the hosted dialect needs to index them.
 */
class SchemaGroup(val name: String, val statements: List<String>)

/**
 * Brings a database schema up to date by applying every [SchemaGroup] in [SCHEMA_GROUPS], in
 * order. For the hosted dialect each statement is translated to guarded T-SQL.
 */
object SchemaMigrations {
    fun apply(connection: Connection, dialect: Dialect) {
        connection.createStatement().use { statement ->
            when (dialect) {
                // Trimmed so the anchored regexes in applySqlite match the whole statement.
                Dialect.SQLITE -> for (group in SCHEMA_GROUPS) for (sql in group.statements) applySqlite(statement, sql.trim())
                Dialect.HOSTED_TSQL -> hostedScript().forEach(statement::execute)
            }
        }
    }

    /**
     * Tables only the owned/local host keeps (agent, provider and model configuration). The hosted
     * schema does not create them; a hosted database from an older image may still hold them, so
     * only their guarded legacy additions reach it.
     */
    private val localOnlyTables = setOf("agent_definition", "provider_config", "model_definition")

    /**
     * The hosted script, in three parts: every hosted table created whole (the columns local
     * databases gained one `ALTER` at a time are part of its `CREATE TABLE`; the tenant tables,
     * which on SQLite their repository creates itself, included); then the guarded
     * additions that bring a database created from the deployed hosted image up to date (the
     * `ALTER`s of [hostedLegacySchema] and any group `ALTER` of the same column), before any index
     * can need them; then indexes and the remaining statements, in group order. An index on a table
     * the script does not create exists only where that table does.
     */
    fun hostedScript(): List<String> {
        // The tenant and legacy groups are added only to the hosted script. Trimming lets
        // matchEntire see each statement whole.
        val statements = (SCHEMA_GROUPS + tenantSchema + hostedLegacySchema).flatMap { it.statements }.map(String::trim)
        // These (table, column) pairs may be missing from a database built from the deployed
        // hosted image, so they become guarded ALTERs instead of being folded into CREATE TABLE.
        val legacyColumns = hostedLegacySchema.statements.mapNotNull { addColumn.matchEntire(it.trim())?.destructured }
            .map { (table, column) -> table to column }.toSet()
        val folded = mutableMapOf<String, MutableList<String>>()
        val created = mutableSetOf<String>()
        val evolutions = mutableListOf<String>()
        val rest = mutableListOf<String>()
        // Includes local-only tables. An index with no WHERE gets the table-exists guard only when
        // no group creates its table.
        val createdAnywhere = statements.mapNotNull { createTable.matchEntire(it)?.groupValues?.get(1) }.toSet()
        for (sql in statements) {
            val add = addColumn.matchEntire(sql)
            if (add != null) {
                val (table, column, type) = add.destructured
                if (table to column in legacyColumns) {
                    evolutions += tsqlAddColumnIfMissingSql(table, column, tsqlTypes(type.trim()))
                } else {
                    // A non-legacy ALTER becomes an extra column of its table's CREATE TABLE, with
                    // the type still in SQLite form.
                    folded.getOrPut(table) { mutableListOf() } += "$column ${type.trim()}"
                }
                continue
            }
            val create = createTable.matchEntire(sql)
            if (create != null) {
                // Local-only tables are never created on the hosted side.
                if (create.groupValues[1] !in localOnlyTables) created += create.groupValues[1]
                continue
            }
            val index = createIndex.matchEntire(sql)
            if (index != null) {
                val (unique, name, table, columns, where) = index.destructured
                if (table in localOnlyTables) continue
                // Only an index with no WHERE clause on a table no group creates gets the
                // existence guard. Filtered indexes go through toTsql unguarded.
                rest += if (where.isBlank() && table !in createdAnywhere) {
                    tsqlIndexIfTableExistsSql(name, table, columns.trim(), unique.isNotBlank())
                } else {
                    toTsql(sql)
                }
                continue
            }
            rest += toTsql(sql)
        }
        // distinctBy keeps the first CREATE TABLE seen for each table and drops any later one.
        val creates = statements.mapNotNull { createTable.matchEntire(it) }.filter { it.groupValues[1] in created }
            .distinctBy { it.groupValues[1] }.map { m ->
            val (table, body) = m.destructured
            // For example, "id VARCHAR(200) PRIMARY KEY" plus the folded "model_name TEXT" becomes
            // "id NVARCHAR(200) PRIMARY KEY, model_name NVARCHAR(MAX)".
            val columns = listOf(body.trim()) + folded[table].orEmpty()
            "IF OBJECT_ID('dbo.$table') IS NULL CREATE TABLE dbo.$table (${tsqlTypes(columns.joinToString(", "))})"
        }
        // Tables first, then legacy columns, then indexes, so every index finds its table and
        // columns.
        return creates + evolutions.distinct() + rest
    }

    /**
     * The type group takes the rest of the statement, so constraints such as "NOT NULL DEFAULT 0"
     * travel with it.
     */
    private val addColumn = Regex("""(?is)ALTER\s+TABLE\s+(\w+)\s+ADD\s+COLUMN\s+(\w+)\s+(.+)""")
    /**
     * The greedy body runs to the last ")", so nested parentheses such as VARCHAR(200) stay inside
     * it.
     */
    private val createTable = Regex("""(?is)CREATE\s+TABLE\s+IF\s+NOT\s+EXISTS\s+(\w+)\s*\((.*)\)\s*""")
    private val createIndex =
        Regex("""(?is)CREATE\s+(UNIQUE\s+)?INDEX\s+IF\s+NOT\s+EXISTS\s+(\w+)\s+ON\s+(\w+)\s*\(([^)]+)\)\s*(?:WHERE\s+(.+))?""")

    /** SQLite has no `ADD COLUMN IF NOT EXISTS`: the column is added only when missing. */
    private fun applySqlite(statement: Statement, sql: String) {
        val match = addColumn.matchEntire(sql)
        if (match != null) {
            val (table, column) = match.destructured
            val exists = statement.executeQuery("PRAGMA table_info($table)").use { rows ->
                var found = false
                // Names are compared ignoring case, so a column differing only in case counts as
                // present.
                while (rows.next()) if (rows.getString("name").equals(column, ignoreCase = true)) found = true
                found
            }
            if (exists) return
        }
        statement.execute(sql)
    }

    /** Translates one SQLite-form schema statement to its guarded, idempotent T-SQL form. */
    fun toTsql(sql: String): String {
        addColumn.matchEntire(sql)?.let { m ->
            val (table, column, type) = m.destructured
            return tsqlAddColumnIfMissingSql(table, column, tsqlTypes(type.trim()))
        }
        createIndex.matchEntire(sql)?.let { m ->
            val (unique, name, table, columns, where) = m.destructured
            val base = tsqlIndexSql(name, table, columns.trim(), unique.isNotBlank())
            // The filter is appended after the index's column list, giving a filtered index.
            return if (where.isBlank()) base else "$base WHERE ${where.trim()}"
        }
        createTable.matchEntire(sql)?.let { m ->
            val (table, body) = m.destructured
            return "IF OBJECT_ID('dbo.$table') IS NULL CREATE TABLE dbo.$table (${tsqlTypes(body.trim())})"
        }
        return sql
    }

    /**
     * Order matters. The AUTOINCREMENT rule must run before the bare INTEGER rule, or INTEGER
     * would already be BIGINT and the key pattern would not match.
     */
    private fun tsqlTypes(sql: String): String = sql
        .replace(Regex("""(?i)\bINTEGER\s+PRIMARY\s+KEY\s+AUTOINCREMENT\b"""), "BIGINT IDENTITY(1,1) PRIMARY KEY")
        .replace(Regex("""(?i)\bVARCHAR\((\d+)\)"""), "NVARCHAR($1)")
        .replace(Regex("""(?i)\bTEXT\b"""), "NVARCHAR(MAX)")
        .replace(Regex("""(?i)\bINTEGER\b"""), "BIGINT")
        .replace(Regex("""(?i)\bREAL\b"""), "FLOAT")
        .replace(Regex("""(?i)\bBOOLEAN\b"""), "BIT")
        .replace(Regex("""(?i)\bBLOB\b"""), "VARBINARY(MAX)")

    /** Adds [column] to an existing [table] only when it is missing. */
    fun tsqlAddColumnIfMissingSql(table: String, column: String, type: String): String =
        "IF OBJECT_ID('dbo.$table') IS NOT NULL AND COL_LENGTH('dbo.$table', '$column') IS NULL " +
            "ALTER TABLE dbo.$table ADD [$column] $type"

    /** Creates the index unless one of that name already exists on [table]. */
    fun tsqlIndexSql(name: String, table: String, columns: String, unique: Boolean): String =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name = '$name' AND object_id = OBJECT_ID('dbo.$table')) " +
            "CREATE ${if (unique) "UNIQUE " else ""}INDEX $name ON dbo.$table ($columns)"

    /** Like [tsqlIndexSql], for a table that only some deployments have. */
    fun tsqlIndexIfTableExistsSql(name: String, table: String, columns: String, unique: Boolean): String =
        "IF OBJECT_ID('dbo.$table') IS NOT NULL AND " + tsqlIndexSql(name, table, columns, unique).removePrefix("IF ")
}
