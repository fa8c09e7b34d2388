package app.host.executive

/**
 * The canonical executive roster, in team order, as [ExecutiveOutputExecutiveRegistry] defines it.
 * It is built into the host: no executive, manifest or discovered document can add to it or change it.
 */
object CanonicalRoster {
    data class Ref(val id: String, val name: String, val role: String)

    /**
     * This is evaluated once, on the object's first use, so the roster stays fixed for the life of
     * the process.
     */
    val CANONICAL: List<Ref> = ExecutiveOutputExecutiveRegistry.definitions.map { Ref(it.id, it.name, it.role) }

    fun isCanonical(executiveId: String): Boolean = CANONICAL.any { it.id == executiveId }
}
