package app.host.executive

/** The Executive roles that are ever certified or benchmarked, in the company's fixed order. */
private val executiveRoster = listOf("colter", "axiom", "calder", "orion", "rhys", "ezra", "aria", "juno", "soren")

/**
 * The canonical Executive runtimes. Only the identity is held here; a benchmark corpus or a
 * scorecard for a role outside this list belongs to no runtime.
 */
object CanonicalExecutiveRuntimeRegistry {
    data class Manifest(val id: String)
    data class Definition(val manifest: Manifest)

    val definitions: List<Definition> = executiveRoster.map { Definition(Manifest(it)) }
}

/** The Executives whose outputs are retrieved and sealed; the same roster, keyed by id. */
object ExecutiveOutputExecutiveRegistry {
    data class Definition(val id: String)

    val definitions: List<Definition> = executiveRoster.map { Definition(it) }
}
