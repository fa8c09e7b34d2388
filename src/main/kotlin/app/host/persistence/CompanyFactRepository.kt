package app.host.persistence

import app.shared.domain.CompanyFact
import kotlinx.serialization.json.Json

/**
 * The company facts of each tenant, stored whole as JSON and keyed by tenant and fact id, so a
 * read for one tenant never sees another's facts.
 */
class CompanyFactRepository(private val database: Database) {
    /**
     * Without ignoreUnknownKeys, a stored body carrying a field CompanyFact does not declare fails
     * to decode instead of loading.
     */
    private val json = Json { encodeDefaults = true }

    /** Adds [fact]; a fact id already on record for the tenant is refused. */
    fun insertFact(fact: CompanyFact) = database.withConnection { connection ->
        connection.update(
            "INSERT INTO company_fact(tenant_id, fact_id, body, domain) VALUES (?,?,?,?)",
            fact.tenantId, fact.factId, json.encodeToString(CompanyFact.serializer(), fact), fact.domain.name,
        )
        Unit
    }

    /** Replaces the recorded fact with the same tenant and id; false when there is none. */
    fun updateFact(fact: CompanyFact): Boolean = database.withConnection { connection ->
        connection.update(
            "UPDATE company_fact SET body = ?, domain = ? WHERE tenant_id = ? AND fact_id = ?",
            json.encodeToString(CompanyFact.serializer(), fact), fact.domain.name, fact.tenantId, fact.factId,
        ) == 1
    }

    /**
     * Matches on the tenant as well as the fact id, so the same fact id under another tenant gives
     * null.
     */
    fun loadFact(tenantId: String, factId: String): CompanyFact? = database.withConnection { connection ->
        connection.query("SELECT body FROM company_fact WHERE tenant_id = ? AND fact_id = ?", tenantId, factId) {
            json.decodeFromString(CompanyFact.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /** The tenant's facts of [domain] in the order they were recorded. */
    fun loadFacts(tenantId: String, domain: app.shared.domain.FinanceDomain): List<CompanyFact> = database.withConnection { connection ->
        connection.query("SELECT body FROM company_fact WHERE tenant_id = ? AND domain = ? ORDER BY seq", tenantId, domain.name) {
            // A row whose domain column is NULL never matches a domain here; only the tenant-wide
            // loadFacts returns it.
            json.decodeFromString(CompanyFact.serializer(), it.getString("body"))
        }
    }

    /** The tenant's facts in the order they were recorded. */
    fun loadFacts(tenantId: String): List<CompanyFact> = database.withConnection { connection ->
        connection.query("SELECT body FROM company_fact WHERE tenant_id = ? ORDER BY seq", tenantId) {
            json.decodeFromString(CompanyFact.serializer(), it.getString("body"))
        }
    }
}

/** Company facts, one row per tenant and fact id; see [CompanyFactRepository]. */
val companyFactSchema = SchemaGroup(
    "company-fact",
    listOf(
        """CREATE TABLE IF NOT EXISTS company_fact (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            tenant_id VARCHAR(200) NOT NULL,
            fact_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL,
            UNIQUE (tenant_id, fact_id)
        )""",
        // Commercial: the fact's domain as a column too, so a finance import can be checked by domain in SQL.
        "ALTER TABLE company_fact ADD COLUMN domain VARCHAR(64)",
    ),
)
