package app.host.executive

/**
 * The canonical Executive runtimes, one for each Executive of [ExecutiveOutputExecutiveRegistry] in
 * team order. Only the identity is held here; a benchmark corpus or a scorecard for a role outside
 * this list belongs to no runtime.
 */
object CanonicalExecutiveRuntimeRegistry {
    data class Manifest(val id: String)
    data class Definition(val manifest: Manifest)

    val definitions: List<Definition> = ExecutiveOutputExecutiveRegistry.definitions.map { Definition(Manifest(it.id)) }
}
