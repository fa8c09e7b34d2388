package app.host.module.connector

/** A connector the host can run against an outside module, keyed by the module it serves. */
interface ModuleConnector {
    val moduleKey: String

    /** A development fixture (no real outside system behind it); a hosted instance never offers one. */
    val developmentFixture: Boolean get() = false
}

/** The connectors this host carries; a connection to a module without one cannot run. */
class ConnectorRegistry {
    private val connectors = java.util.concurrent.ConcurrentHashMap<String, ModuleConnector>()

    fun register(connector: ModuleConnector) {
        // A later connector with the same module key replaces the earlier one.
        connectors[connector.moduleKey] = connector
    }

    /**
     * Returns a sorted copy, so registrations made afterwards do not change it.
     */
    fun moduleKeys(): Set<String> = connectors.keys.toSortedSet()

    /** The registered connectors, by module key. */
    fun all(): List<ModuleConnector> = connectors.values.sortedBy { it.moduleKey }
}
