/*
 * Keeps engineering model candidates as one JSON body per candidate id and reads them back sorted
 * by that id. Writes replace a candidate through a delete and an insert in one transaction, and
 * reads go through a plain connection call. Both use the same Json, which ignores unknown keys in
 * stored bodies and writes default values.
 */
package app.host.persistence

import app.shared.domain.EngineeringModelCandidate
import kotlinx.serialization.json.Json

/** The model candidates that the engineering router chooses from. */
class EngineeringRepository(private val database: Database) {

    /** Adds [candidate], or replaces the stored candidate of the same id. */
    fun upsertCandidate(candidate: EngineeringModelCandidate) = database.transaction { c ->
        c.update("DELETE FROM engineering_model_candidate WHERE candidate_id = ?", candidate.candidateId)
        // The delete and the insert share the transaction, so a failed insert rolls back the
        // delete and the earlier candidate stays stored.
        c.update(
            "INSERT INTO engineering_model_candidate(candidate_id, body) VALUES (?,?)",
            candidate.candidateId, json.encodeToString(EngineeringModelCandidate.serializer(), candidate),
        )
        Unit
    }

    fun loadCandidates(): List<EngineeringModelCandidate> = database.withConnection { c ->
        c.query("SELECT body FROM engineering_model_candidate ORDER BY candidate_id") {
            json.decodeFromString(EngineeringModelCandidate.serializer(), it.getString("body"))
        }
    }

    private companion object {
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
