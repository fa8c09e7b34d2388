/*
 * Stores each prospect as JSON in one row, beside the id, domain and registration time used for
 * lookup, and rebuilds prospects only from that JSON.
 */
package app.host.persistence

import app.shared.domain.AcquisitionProspect
import kotlinx.serialization.json.Json

/** Prospects of the acquisition pipeline; a web domain is on record at most once. */
class AcquisitionRepository(private val database: Database) {

    /**
     * The unique index on domain rejects a second prospect with a stored domain; no check is made
     * here first.
     */
    fun insertProspect(prospect: AcquisitionProspect) = database.withConnection { c ->
        c.update(
            "INSERT INTO acquisition_prospect(prospect_id, domain, registered_at, body) VALUES (?,?,?,?)",
            prospect.prospectId, prospect.domain, prospect.registeredAt.toString(),
            json.encodeToString(AcquisitionProspect.serializer(), prospect),
        )
        // Returns Unit rather than the update count.
        Unit
    }

    fun loadProspectByDomain(domain: String): AcquisitionProspect? = database.withConnection { c ->
        c.query("SELECT body FROM acquisition_prospect WHERE domain = ?", domain) {
            // Only the body column is decoded; the other columns serve lookup.
            json.decodeFromString(AcquisitionProspect.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /** Every prospect, in the order registered. */
    fun loadProspects(): List<AcquisitionProspect> = database.withConnection { c ->
        c.query("SELECT body FROM acquisition_prospect") {
            json.decodeFromString(AcquisitionProspect.serializer(), it.getString("body"))
        }.sortedWith(compareBy({ it.registeredAt }, { it.prospectId }))
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets bodies holding fields the class no longer has still decode;
         * encodeDefaults writes default values too.
         */
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
