package app.host.module.connector

/**
 * The development reference connector: a stand-in CRM module (`demo-crm`) that a local install
 * uses to try connections without an outside system. It is a development fixture, so a hosted
 * instance never offers it.
 */
class DevReferenceConnector : ModuleConnector {
    override val moduleKey: String = MODULE_KEY
    /**
     * Marked as a development fixture so that hosted instances never offer this connector.
     */
    override val developmentFixture: Boolean = true

    companion object {
        const val MODULE_KEY = "demo-crm"
    }
}
