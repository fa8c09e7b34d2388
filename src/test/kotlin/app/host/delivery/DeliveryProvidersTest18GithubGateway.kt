/*
 * A singleton gateway that accepts only `github.actions.read` for one fixed branch and head SHA,
 * then always throws.
 */
package app.host.delivery

import kotlin.test.assertEquals

private object DeliveryProvidersTest18GithubGateway : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        key: String?,
    ): DeliveryProviderPage {
        assertEquals("github.actions.read", capability)
        assertEquals("delivery/mobile-controlled", input["branch"])
        assertEquals("b".repeat(40), input["headSha"])
        // The gate carries `BLOCKED_EXTERNAL`, a fixed reason code and `true`, so no page is ever
        // returned.
        throw DeliveryGate(
            DeliveryState.BLOCKED_EXTERNAL,
            "CONTROLLED_EXISTING_PROVIDER_UNAVAILABLE",
            true,
        )
    }
}
