/*
 * Stores the institution's genome versions, compile runs, mission cells and their genealogy, merge
 * requests, canonical entries and beliefs. Each is kept as a JSON body next to the columns that
 * lookups filter on. Every method works through the given database, and all bodies are encoded and
 * decoded with one shared Json configuration. Lists are read in full and sorted in memory by their
 * parsed time, with the id breaking ties so that equal times still come back in a fixed order.
 * Canonical entries are written only in recordMerge, each together with the merge request that
 * carries it.
 */
package app.host.persistence

import app.shared.domain.CompanyGenome
import app.shared.domain.InstitutionBelief
import app.shared.domain.InstitutionCompilation
import app.shared.domain.MissionCell
import app.shared.domain.MissionCellGenealogyEdge
import app.shared.domain.RealityMergeRequest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Durable state of the institution. Canonical main is written only together with the accepted
 * merge request that carries it ([recordMerge]), so every canonical value has its evidence on record.
 * Lists come back oldest first, ordered by their parsed times (stored time strings don't sort exactly).
 */
class InstitutionRepository(private val database: Database) {

    /**
     * Lets a caller run several of the calls below inside one database.transaction. The block is
     * not given the connection.
     */
    fun <T> transaction(block: () -> T): T = database.transaction { block() }

    fun insertGenome(genome: CompanyGenome) = database.withConnection { c ->
        c.update(
            "INSERT INTO institution_genome(genome_id, version, body) VALUES (?,?,?)",
            genome.genomeId, genome.version, encode(CompanyGenome.serializer(), genome),
        )
        // Returning Unit hides the row count from callers. Inserting a (genome_id, version) pair
        // that already exists fails at the primary key.
        Unit
    }

    /** The highest stored version of [genomeId], or null before it is initialised. */
    fun loadLatestGenome(genomeId: String): CompanyGenome? = database.withConnection { c ->
        c.query("SELECT body FROM institution_genome WHERE genome_id = ?", genomeId) {
            // Every stored version of the genome is decoded, and the highest one is kept in
            // memory. For example, stored versions 1, 3 and 2 give version 3.
            decode(CompanyGenome.serializer(), it.getString("body"))
        }.maxByOrNull { it.version }
    }

    fun insertCompilation(compilation: InstitutionCompilation) = database.withConnection { c ->
        c.update(
            "INSERT INTO institution_compilation(compilation_id, created_at, body) VALUES (?,?,?)",
            compilation.compilationId, compilation.createdAt.toString(), encode(InstitutionCompilation.serializer(), compilation),
        )
        Unit
    }

    fun loadCompilations(): List<InstitutionCompilation> = database.withConnection { c ->
        c.query("SELECT body FROM institution_compilation") {
            // Two compilations with the same createdAt are put in order by compilationId.
            decode(InstitutionCompilation.serializer(), it.getString("body"))
        }.sortedWith(compareBy({ it.createdAt }, { it.compilationId }))
    }

    fun insertCell(cell: MissionCell) = database.withConnection { c ->
        c.update(
            "INSERT INTO institution_mission_cell(mission_cell_id, objective, status, created_at, body) VALUES (?,?,?,?,?)",
            cell.missionCellId, cell.objective, cell.status.name, cell.createdAt.toString(), encode(MissionCell.serializer(), cell),
        )
        Unit
    }

    /**
     * Only status and body are rewritten; objective and created_at keep their inserted values. The
     * check throws IllegalStateException when no row matched, which is the case for an id that was
     * never inserted.
     */
    fun updateCell(cell: MissionCell) = database.withConnection { c ->
        check(
            c.update(
                "UPDATE institution_mission_cell SET status = ?, body = ? WHERE mission_cell_id = ?",
                cell.status.name, encode(MissionCell.serializer(), cell), cell.missionCellId,
            ) == 1,
        ) { "mission cell ${cell.missionCellId} is not stored" }
    }

    /**
     * mission_cell_id is the primary key, so at most one row matches. The result is null when the
     * cell is absent.
     */
    fun loadCell(missionCellId: String): MissionCell? = database.withConnection { c ->
        c.query("SELECT body FROM institution_mission_cell WHERE mission_cell_id = ?", missionCellId) {
            decode(MissionCell.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    /** Every cell ever created, killed ones included, oldest first. */
    fun loadCells(): List<MissionCell> = database.withConnection { c ->
        c.query("SELECT body FROM institution_mission_cell") {
            decode(MissionCell.serializer(), it.getString("body"))
        }.sortedWith(compareBy({ it.createdAt }, { it.missionCellId }))
    }

    /**
     * child_cell_id is the primary key, so each cell can have at most one parent edge. A second
     * edge for the same child fails on insert.
     */
    fun insertGenealogyEdge(edge: MissionCellGenealogyEdge) = database.withConnection { c ->
        c.update(
            "INSERT INTO institution_genealogy(child_cell_id, parent_cell_id, created_at, body) VALUES (?,?,?,?)",
            edge.childCellId, edge.parentCellId, edge.createdAt.toString(), encode(MissionCellGenealogyEdge.serializer(), edge),
        )
        Unit
    }

    fun loadGenealogy(): List<MissionCellGenealogyEdge> = database.withConnection { c ->
        c.query("SELECT body FROM institution_genealogy") {
            decode(MissionCellGenealogyEdge.serializer(), it.getString("body"))
        }.sortedWith(compareBy({ it.createdAt }, { it.childCellId }))
    }

    /**
     * Stores the decided [request] and, when it was accepted, its value under its diff key in
     * canonical main (replacing the older value), in one transaction.
     */
    fun recordMerge(request: RealityMergeRequest, writeCanonical: Boolean) = database.transaction { c ->
        c.update(
            "INSERT INTO institution_merge_request(merge_request_id, created_at, body) VALUES (?,?,?)",
            request.mergeRequestId, request.createdAt.toString(), encode(RealityMergeRequest.serializer(), request),
        )
        // A request that was not accepted is still stored above, so its decision is kept on
        // record, but canonical main is left as it was.
        if (writeCanonical) {
            // entry_key is the primary key, so the previous value is deleted first. Its merge
            // request id goes with it.
            c.update("DELETE FROM institution_canonical_entry WHERE entry_key = ?", request.diff)
            // merged_at is the decision time, or the creation time when decidedAt is null.
            c.update(
                "INSERT INTO institution_canonical_entry(entry_key, entry_value, merge_request_id, merged_at) VALUES (?,?,?,?)",
                request.diff, request.value, request.mergeRequestId, (request.decidedAt ?: request.createdAt).toString(),
            )
        }
        Unit
    }

    fun loadMergeRequest(mergeRequestId: String): RealityMergeRequest? = database.withConnection { c ->
        c.query("SELECT body FROM institution_merge_request WHERE merge_request_id = ?", mergeRequestId) {
            decode(RealityMergeRequest.serializer(), it.getString("body"))
        }.firstOrNull()
    }

    fun loadMergeRequests(): List<RealityMergeRequest> = database.withConnection { c ->
        c.query("SELECT body FROM institution_merge_request") {
            decode(RealityMergeRequest.serializer(), it.getString("body"))
        }.sortedWith(compareBy({ it.createdAt }, { it.mergeRequestId }))
    }

    /**
     * Reads the value column directly rather than decoding a body. The result is null for a key
     * that has never been merged.
     */
    fun loadCanonicalEntry(key: String): String? = database.withConnection { c ->
        c.query("SELECT entry_value FROM institution_canonical_entry WHERE entry_key = ?", key) { it.getString("entry_value") }
            .firstOrNull()
    }

    /** Canonical main: every key with its current value. */
    fun loadCanonicalEntries(): Map<String, String> = database.withConnection { c ->
        c.query("SELECT entry_key, entry_value FROM institution_canonical_entry ORDER BY entry_key") {
            // Keys are unique, and toMap keeps the ORDER BY sequence, so iteration follows key
            // order.
            it.getString("entry_key") to it.getString("entry_value")
        }.toMap()
    }

    /**
     * The created_at column holds verifiedAt, the same time that loadBeliefs sorts by.
     */
    fun insertBelief(belief: InstitutionBelief) = database.withConnection { c ->
        c.update(
            "INSERT INTO institution_belief(belief_id, created_at, body) VALUES (?,?,?)",
            belief.beliefId, belief.verifiedAt.toString(), encode(InstitutionBelief.serializer(), belief),
        )
        Unit
    }

    /**
     * An unknown beliefId matches no row and is not reported. created_at keeps the verifiedAt it
     * was inserted with, even when the new body carries a later one.
     */
    fun updateBelief(belief: InstitutionBelief) = database.withConnection { c ->
        c.update("UPDATE institution_belief SET body = ? WHERE belief_id = ?", encode(InstitutionBelief.serializer(), belief), belief.beliefId)
        Unit
    }

    fun loadBeliefs(): List<InstitutionBelief> = database.withConnection { c ->
        c.query("SELECT body FROM institution_belief") {
            decode(InstitutionBelief.serializer(), it.getString("body"))
        }.sortedWith(compareBy({ it.verifiedAt }, { it.beliefId }))
    }

    private fun <T> encode(serializer: KSerializer<T>, value: T) = json.encodeToString(serializer, value)
    private fun <T> decode(serializer: KSerializer<T>, body: String) = json.decodeFromString(serializer, body)

    private companion object {
        // encodeDefaults writes fields that have default values into every body. ignoreUnknownKeys
        // lets a body decode even when it holds fields the class no longer declares.
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
