package app.host.persistence

import app.shared.domain.CommercialProofGate
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Stores the proof gates and their event log. [upsertGate] writes whatever row it is given: the
 * rules live in the registry service and in the summary, which re-checks every row it reads.
 */
class CommercialProofRepository(private val database: Database) {
    /**
     * Lets a caller group several of these writes into one database transaction.
     */
    fun <T> transaction(block: () -> T): T = database.transaction { block() }

    /** Inserts [gate] unless a row for its id exists; true when it was inserted. */
    fun insertGateIfMissing(gate: CommercialProofGate): Boolean = database.withConnection { c ->
        val exists = c.query("SELECT 1 FROM commercial_proof_gate WHERE gate_id = ?", gate.gateId) { true }.isNotEmpty()
        // The check and the insert are two statements; run this inside [transaction] when they
        // must act as one.
        if (!exists) {
            c.update(
                "INSERT INTO commercial_proof_gate(gate_id, body, updated_at) VALUES (?,?,?)",
                gate.gateId, json.encodeToString(CommercialProofGate.serializer(), gate), Clock.System.now().toString(),
            )
        }
        // True only when this call wrote the row; an existing gate is left untouched.
        !exists
    }

    fun upsertGate(gate: CommercialProofGate) {
        database.withConnection { c ->
            val body = json.encodeToString(CommercialProofGate.serializer(), gate)
            val now = Clock.System.now().toString()
            // The update runs first. Zero rows changed means the gate has no row yet, so the same
            // body is inserted. updated_at is refreshed on every write.
            if (c.update("UPDATE commercial_proof_gate SET body = ?, updated_at = ? WHERE gate_id = ?", body, now, gate.gateId) == 0) {
                c.update("INSERT INTO commercial_proof_gate(gate_id, body, updated_at) VALUES (?,?,?)", gate.gateId, body, now)
            }
        }
    }

    fun loadGate(gateId: String): CommercialProofGate? = database.withConnection { c ->
        c.query("SELECT body FROM commercial_proof_gate WHERE gate_id = ?", gateId) {
            // gate_id is the primary key, so at most one row can match.
            json.decodeFromString(CommercialProofGate.serializer(), it.getString("body"))
        }.singleOrNull()
    }

    fun loadGates(): List<CommercialProofGate> = database.withConnection { c ->
        c.query("SELECT body FROM commercial_proof_gate ORDER BY gate_id") {
            json.decodeFromString(CommercialProofGate.serializer(), it.getString("body"))
        }
    }

    /**
     * The event text is stored as given; its time comes from the system clock, and seq fixes its
     * order in the log.
     */
    fun appendGateEvent(gateId: String, event: String) {
        database.withConnection { c ->
            c.update(
                "INSERT INTO commercial_proof_event(gate_id, event, occurred_at) VALUES (?,?,?)",
                gateId, event, Clock.System.now().toString(),
            )
        }
    }

    /** The gate's events as text, oldest first. */
    fun loadGateEvents(gateId: String): List<String> = database.withConnection { c ->
        c.query("SELECT event, occurred_at FROM commercial_proof_event WHERE gate_id = ? ORDER BY seq", gateId) {
            "${it.getString("occurred_at")} ${it.getString("event")}"
        }
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets rows holding fields the gate no longer declares still load.
         * encodeDefaults writes default values out, so each stored body is complete.
         */
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
