/*
 * A gateway that throws `DeliveryGate` with its given state and `CONTROLLED_CI_GATE` for every
 * capability, ignoring inputs.
 */
package app.host.delivery

private class DeliveryProvidersTest17GithubGateway(
    val state: DeliveryState,
) : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        key: String?,
    ): DeliveryProviderPage = throw DeliveryGate(state, "CONTROLLED_CI_GATE")
}
