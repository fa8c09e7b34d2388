package app.host.module.auth

/** How the host signs in to one outside module. */
interface ConnectorAuthAdapter {
    val moduleKey: String
}

/** The sign-in adapters of the modules this host can connect to. */
class ConnectorAuthRegistry {
    private val adapters = java.util.concurrent.ConcurrentHashMap<String, ConnectorAuthAdapter>()

    fun register(adapter: ConnectorAuthAdapter) {
        // A later adapter with the same key replaces the earlier one.
        adapters[adapter.moduleKey] = adapter
    }

    /**
     * Null when no adapter is registered for the key.
     */
    fun find(moduleKey: String): ConnectorAuthAdapter? = adapters[moduleKey]
}
