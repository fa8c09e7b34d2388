package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The model provider a governed use would call, so the authority can check it may be used. */
@Serializable
data class CommercialAuthorizationProviderRequirement(
    val provider: String,
    val providerType: String? = null,
    val modelId: String? = null,
)
