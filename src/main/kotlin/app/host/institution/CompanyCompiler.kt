/*
 * Turns a CompileInput into four MissionCells. compile first passes the lower-cased objective
 * through the MissionFidelityGate, then builds one cell per fixed strategy and gates each
 * strategy's hypothesis, lead lens and probe plan the same way. All cells from one call share a
 * compilation id, a timestamp and the rationale text. They are stored with their
 * InstitutionCompilation record in a single repository transaction, after every check has passed.
 */
package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.AcquisitionProspect
import app.shared.domain.AuthorityEnvelope
import app.shared.domain.CompanyGenome
import app.shared.domain.InstitutionCompilation
import app.shared.domain.MissionCell
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/**
 * Compiles an objective into competing mission cells, one per strategy, each on a branch of its
 * own. The strategies differ in lead lens, executive lenses, hypothesis, probe plan and decision
 * protocol, so the cells explore genuinely different paths; every cell carries the live
 * prospects, open dependencies and canonical facts it was compiled from in its rationale. A
 * drifted objective is refused before anything is stored; a repeated compile adds new cells and
 * never replaces earlier ones.
 */
class CompanyCompiler(
    private val repository: InstitutionRepository,
    private val fidelity: MissionFidelityGate,
) {
    /** What one compile works from: the objective, the genome, canonical facts, prospects and dependencies. */
    @Serializable
    data class CompileInput(
        val objectiveId: String,
        val objective: String,
        val genome: CompanyGenome,
        val worldModel: Map<String, String>,
        val prospects: List<AcquisitionProspect>,
        val dependencies: List<String>,
        val envelope: AuthorityEnvelope,
    )

    /**
     * One fixed way of pursuing the objective; lenses are candidate executive ids that compile
     * keeps only when the genome lists them.
     */
    private data class Strategy(
        val leadLens: String,
        val lenses: List<String>,
        val hypothesis: String,
        val probePlan: String,
        val decisionProtocol: String,
    )

    /**
     * Returns the cells in strategy order. A gate refusal surfaces as IllegalArgumentException,
     * which the institution routes answer as 400 INVALID_REQUEST; because the throw comes before
     * the transaction, a refused compile stores nothing.
     */
    fun compile(input: CompileInput): List<MissionCell> {
        /**
         * Underscores become spaces and case is dropped, so SECURE_FIRST_PARTNER is checked as
         * secure first partner.
         */
        val objectiveText = input.objective.replace('_', ' ').lowercase()
        /**
         * A non-null result from the gate is taken as the refusal message; the objective is
         * checked on its own, with an empty lens and an empty plan.
         */
        fidelity.check(objectiveText, "", "")?.let { throw IllegalArgumentException(it) }
        val now = Clock.System.now()
        val compilationId = "compilation-${UUID.randomUUID()}"
        val rationale = rationale(input)
        /**
         * Each cell gets fresh random cell and branch ids, so a repeated compile never collides
         * with earlier cells; executiveLenses ends up empty if the genome lists none of a
         * strategy's lenses.
         */
        val cells = strategies(input).map { strategy ->
            fidelity.check(strategy.hypothesis, strategy.leadLens, strategy.probePlan)?.let { throw IllegalArgumentException(it) }
            MissionCell(
                missionCellId = "cell-${UUID.randomUUID()}",
                branchId = "branch-${UUID.randomUUID()}",
                compilationId = compilationId,
                objectiveId = input.objectiveId,
                objective = input.objective,
                genomeVersion = input.genome.version,
                leadLens = strategy.leadLens,
                executiveLenses = strategy.lenses.filter { it in input.genome.executives },
                hypothesis = strategy.hypothesis,
                probePlan = strategy.probePlan,
                decisionProtocol = strategy.decisionProtocol,
                rationale = "${strategy.leadLens} strategy; $rationale",
                authorityEnvelope = input.envelope,
                createdAt = now,
                updatedAt = now,
            )
        }
        /**
         * The compilation row records the ids of exactly these cells, and inserting it together
         * with the cells in one transaction keeps the two consistent.
         */
        repository.transaction {
            repository.insertCompilation(
                InstitutionCompilation(
                    compilationId, input.objectiveId, input.objective, input.genome.genomeId, input.genome.version,
                    cells.map { it.missionCellId }, now,
                ),
            )
            cells.forEach(repository::insertCell)
        }
        return cells
    }

    /**
     * The four strategies are constant except the dependency-removal hypothesis, which names only
     * the first listed dependency; any further dependencies appear only in the rationale.
     */
    private fun strategies(input: CompileInput): List<Strategy> {
        val firstDependency = input.dependencies.firstOrNull()
        return listOf(
            Strategy(
                "customer segment fit", listOf("calder", "juno", "colter"),
                "an independent design partner exists in the highest-fit customer segment",
                "read public prospect evidence and score ICP fit",
                "EVIDENCE_THRESHOLD: advance when two independent public sources confirm fit",
            ),
            Strategy(
                "acquisition channel", listOf("orion", "rhys", "colter"),
                "a permitted channel reaches an independent prospect without cold outreach",
                "verify a lawful introduction channel for each design partner prospect",
                "GATED_ADVANCE: no contact until the channel and its legal gate are verified in canonical main",
            ),
            Strategy(
                "offer value", listOf("calder", "aria", "ezra"),
                "the design partner offer answers a verified prospect need",
                "test the offer against public prospect evidence of need",
                "FALSIFY_FIRST: kill the branch when evidence contradicts the need",
            ),
            Strategy(
                "dependency removal", listOf("axiom", "juno", "orion"),
                if (firstDependency == null) "no open dependency blocks the first independent design partner"
                else "removing the open dependency '$firstDependency' unlocks the first independent design partner",
                "clear the blocking dependencies before any design partner prospect contact",
                "DEPENDENCY_GATE: probe only after each dependency clears with evidence",
            ),
        )
    }

    /**
     * Summarises the input on one line; with no prospects, dependencies or facts it reads
     * prospects: none on record; dependencies: none; canonical facts: none. Facts follow the map's
     * iteration order.
     */
    private fun rationale(input: CompileInput): String {
        val prospects = input.prospects.joinToString(", ") {
            "${it.domain} (${it.name}, ${it.country}, ${it.sector}, ${it.independence}, ${it.classification})"
        }.ifEmpty { "none on record" }
        val dependencies = input.dependencies.joinToString("; ").ifEmpty { "none" }
        val facts = input.worldModel.entries.joinToString(", ") { "${it.key}=${it.value}" }.ifEmpty { "none" }
        return "objective ${input.objective} from genome ${input.genome.genomeId} v${input.genome.version}; " +
            "prospects: $prospects; dependencies: $dependencies; canonical facts: $facts"
    }
}
