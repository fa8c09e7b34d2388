package app.host.provider

import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelUpsert
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.datetime.Clock

/**
 * Registers the local development provider and its model, and makes it the application default
 * when no default is set, so a fresh owned host can hold a quick chat without a model server.
 * A default the user chose is never replaced.
 */
object DevelopmentModelSeed {
    const val PROVIDER_ID = "provider-development"
    const val MODEL_ID = "model-development"

    fun ensure(providers: ProviderRepository, assignments: ModelAssignmentRepository) {
        // The model row is the test. Once it exists, neither row is written again, so later edits
        // to the development provider or model survive restarts.
        if (providers.model(MODEL_ID) == null) {
            // "dev-model" matches the only model DevelopmentAdapter lists, so a health check and
            // the stored default model agree.
            providers.upsertProvider(
                PROVIDER_ID, ProviderType.DEVELOPMENT, "Development provider", null, ExecutionLocation.LOCAL,
                PrivacyClassification.LOCAL_ONLY, true, null, "dev-model",
            )
            providers.upsertModel(
                ModelUpsert(
                    MODEL_ID, PROVIDER_ID, ProviderType.DEVELOPMENT, "Development provider", "dev-model", "Development model",
                    ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, textGeneration = true, imageGeneration = false,
                    embeddings = false, transcription = false, translation = false, codingSuitable = false, maxContextTokens = null,
                    qualityTier = null, costTier = null, enabled = true, available = true, health = HealthStatus.ONLINE,
                    lastHealthCheckAt = Clock.System.now(), lastHealthCheckError = null,
                ),
            )
        }
        // Runs even when the model already existed. A default that was removed later is set back
        // to the development model on the next start.
        if (assignments.modelFor(ModelAssignmentLevel.APPLICATION_DEFAULT) == null) {
            // Written only when no application default is set, so a default the user chose is
            // never replaced.
            assignments.set("development-default", ModelAssignmentLevel.APPLICATION_DEFAULT, MODEL_ID, null, null)
        }
    }
}
