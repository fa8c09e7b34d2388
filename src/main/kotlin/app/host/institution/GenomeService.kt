package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.CompanyGenome

/** The company's genome: initialised once at version 1, then read as its latest version. */
class GenomeService(private val repository: InstitutionRepository) {

    fun current(genomeId: String): CompanyGenome? = repository.loadLatestGenome(genomeId)

    /** Stores version 1 of a genome not yet on record; initialising twice is refused. */
    fun initialise(genome: CompanyGenome): CompanyGenome = repository.transaction {
        require(genome.version == 1) { "a genome is initialised at version 1, not ${genome.version}" }
        // Checked inside the same repository transaction as the insert; a genome already on record
        // throws IllegalArgumentException, which the institution routes answer as 400.
        require(current(genome.genomeId) == null) { "genome ${genome.genomeId} is already initialised" }
        repository.insertGenome(genome)
        genome
    }
}
