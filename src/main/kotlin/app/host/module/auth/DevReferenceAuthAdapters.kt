package app.host.module.auth

import app.host.module.connector.DevReferenceConnector

/** Sign-in for the development reference connector by its OAuth-style flow (local development only). */
class DevReferenceAuthAdapter : ConnectorAuthAdapter {
    override val moduleKey: String = DevReferenceConnector.MODULE_KEY
}

/** Sign-in for the development reference connector by an API key (local development only). */
class DevReferenceApiKeyAuthAdapter : ConnectorAuthAdapter {
    /**
     * The suffix gives the API-key adapter its own key, so registering both adapters keeps the
     * OAuth-style one.
     */
    override val moduleKey: String = DevReferenceConnector.MODULE_KEY + "-apikey"
}
