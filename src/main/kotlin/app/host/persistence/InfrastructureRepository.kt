/*
 * Keeps two stores of records, each filed per tenant in one database. Reinvestment ledger entries
 * are stored under their own entry id, so they can be updated and found again. Founder-capital
 * measurements are only ever added, and are read back as the last one listed.
 */
package app.host.persistence

import app.shared.domain.FounderCapitalMetrics
import app.shared.domain.ReinvestmentLedgerEntry

/** The reinvestment ledger and founder-capital measurements of each tenant. */
class InfrastructureRepository(database: Database) {
    private val reinvestments = TenantRecords(database, "reinvestment", ReinvestmentLedgerEntry.serializer())
    private val capital = TenantRecords(database, "capital-metrics", FounderCapitalMetrics.serializer())

    fun insertReinvestment(entry: ReinvestmentLedgerEntry) = reinvestments.insert(entry.tenantId, entry.entryId, entry)
    fun updateReinvestment(entry: ReinvestmentLedgerEntry) = reinvestments.update(entry.tenantId, entry.entryId, entry)
    fun loadReinvestment(tenantId: String, entryId: String): ReinvestmentLedgerEntry? = reinvestments.find(tenantId, entryId)
    fun loadReinvestments(tenantId: String): List<ReinvestmentLedgerEntry> = reinvestments.list(tenantId)

    /**
     * Each measurement gets a new random key, so an insert never replaces an earlier one. No
     * method updates these records or looks them up by key.
     */
    fun insertCapitalMetrics(metrics: FounderCapitalMetrics) =
        capital.insert(metrics.tenantId, "capital-${java.util.UUID.randomUUID()}", metrics)
    fun loadLatestCapitalMetrics(tenantId: String): FounderCapitalMetrics? = capital.list(tenantId).lastOrNull()
}
