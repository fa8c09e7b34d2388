/*
 * Test gateway that answers every capability with an empty page carrying the cursor "unexpected"
 * and a false flag.
 */
package app.host.delivery

internal object DeliveryProvidersTestContradictoryGateway :
    DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        cursor: String?,
    ): DeliveryProviderPage = DeliveryProviderPage(emptyList(), "unexpected", false)
}
