/*
 * Test gateway that answers every call with the same empty page, repeating cursor "same-cursor"
 * with a true flag.
 */
package app.host.delivery

internal object DeliveryProvidersTestCyclicGateway : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        cursor: String?,
    ): DeliveryProviderPage = DeliveryProviderPage(emptyList(), "same-cursor", true)
}
