package app.host.persistence

/**
 * The SQL dialect the host persists through. Owned/local hosts use SQLite; hosted deployments use
 * T-SQL (Azure SQL). There is no silent fallback from one to the other.
 */
enum class Dialect {
    /**
     * Database.open gives SQLITE; Database.openHosted gives HOSTED_TSQL.
     */
    SQLITE,
    HOSTED_TSQL,
}
