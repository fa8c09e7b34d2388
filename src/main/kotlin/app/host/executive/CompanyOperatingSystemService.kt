package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.ExecutiveInstance

/** Company work refused by the operating system's authority rules (fail closed, nothing stored). */
class CompanyOperatingDenied(message: String) : IllegalStateException(message)

/**
 * The company operating system of the canonical executive team. `HostRuntime` creates it once the
 * canonical team is registered, so touching it at a start brings the team in; an executive an
 * operator paused or stopped keeps its stored row across starts.
 */
class CompanyOperatingSystemService(
    private val executives: ExecutiveRepository,
) {
    /** The canonical executives' stored rows, in roster order (absent ones are missing). */
    fun canonicalTeam(): List<ExecutiveInstance> =
        CanonicalExecutiveRuntimeRegistry.definitions.mapNotNull { executives.loadInstance(it.manifest.id) }

    companion object {
        /**
         * CALDER's finance authority acts only for an owner proven through the company operating
         * system's own context; work routed to CALDER from anywhere else (an objective intake that
         * carries an operator id, not a proven owner) is refused before anything is stored.
         */
        fun requireProvenOwner(executiveId: String) {
            if (executiveId == "calder") {
                throw CompanyOperatingDenied("CALDER work needs a proven owner context; routing refused")
            }
        }
    }
}
