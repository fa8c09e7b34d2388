package app.host.provider

import app.host.persistence.ModelUpsert
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.datetime.Clock

/**
 * Registers the one model endpoint the operator owns, named by `COLTER_DELIVERY_MODEL` as
 * `<ollama|openai-compatible> <base URL> <model>`, so delivery workers have a real model where
 * otherwise only the development seed writes one. The provider is `delivery-owned-<kind>` and the
 * model [MODEL_ID]; each start writes the endpoint again but keeps a provider or model the
 * operator switched off switched off.
 */
object OwnedModelSeed {
    const val MODEL_ID = "model-delivery-owned"

    fun ensure(setting: String, providers: ProviderRepository) {
        // Any run of whitespace separates the parts, so a base URL cannot contain spaces.
        val parts = setting.trim().split(Regex("\\s+"))
        // Anything but exactly three parts throws IllegalArgumentException.
        require(parts.size == 3) { "COLTER_DELIVERY_MODEL must be '<ollama|openai-compatible> <base URL> <model>': $setting" }
        val (kind, endpoint, model) = parts
        val type = when (kind) {
            "ollama" -> ProviderType.OLLAMA
            "openai-compatible" -> ProviderType.OPENAI_COMPATIBLE
            else -> throw IllegalArgumentException("COLTER_DELIVERY_MODEL names no known provider kind: $kind")
        }
        // The id includes the kind. Changing the kind writes a second provider, while MODEL_ID
        // moves to it.
        val providerId = "delivery-owned-$kind"
        val label = "Owned $kind endpoint"
        // A new provider starts enabled. An existing one keeps its enabled flag. No credential is
        // set, so requests go without an Authorization header.
        providers.upsertProvider(
            providerId, type, label, endpoint, ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY,
            providers.provider(providerId)?.enabled ?: true, null, defaultModel = model,
        )
        // Stored as available and ONLINE without contacting the endpoint. Only the model's enabled
        // flag carries over from an earlier row.
        providers.upsertModel(
            ModelUpsert(
                MODEL_ID, providerId, type, label, model, model, ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY,
                textGeneration = true, imageGeneration = false, embeddings = false, transcription = false, translation = false,
                codingSuitable = true, maxContextTokens = null, qualityTier = null, costTier = null,
                enabled = providers.model(MODEL_ID)?.enabled ?: true, available = true, health = HealthStatus.ONLINE,
                lastHealthCheckAt = Clock.System.now(), lastHealthCheckError = null,
            ),
        )
    }
}
