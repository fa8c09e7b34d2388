/*
 * Persists model providers in provider_config and their models in model_definition, and maps rows
 * back to the shared HTTP DTOs. The upsertProvider overloads and the ModelUpsert factory turn
 * callers' differing parameter lists into one stored form, fixing or discarding values those
 * callers do not supply. A provider is upserted by trying an update and inserting only if no row
 * matched, and each provider update increments revision. A model is replaced by deleting its row
 * and inserting a new one, so the stored row always comes from a single ModelUpsert. Enums are
 * stored by name and read back with valueOf, and booleans and nullable numbers are read through
 * the bool and longOrNull helpers.
 */
package app.host.persistence

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.ModelDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.ProviderType
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** A model as discovered or configured, written by [ProviderRepository.upsertModel]. */
data class ModelUpsert(
    val id: String,
    val providerId: String,
    val providerType: ProviderType,
    val providerLabel: String,
    val modelId: String,
    val displayName: String,
    val locationType: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val textGeneration: Boolean,
    val imageGeneration: Boolean,
    val embeddings: Boolean,
    val transcription: Boolean,
    val translation: Boolean,
    val codingSuitable: Boolean,
    val maxContextTokens: Int?,
    val qualityTier: Long?,
    val costTier: Long?,
    val enabled: Boolean,
    val available: Boolean,
    val health: HealthStatus,
    val lastHealthCheckAt: Instant?,
    val lastHealthCheckError: String?,
)

/**
 * A model as callers that describe it by its capabilities write it: the provider's display name
 * stands as the provider label, images stand for image input, and a tested, verified model whose
 * health is ONLINE is available. Policy ids are not kept (typed loosely so the stored form's
 * positional calls, with their cost and quality tiers, stay unambiguous).
 */
@Suppress("UNUSED_PARAMETER")
fun ModelUpsert(
    id: String,
    providerId: String,
    type: ProviderType,
    displayName: String,
    modelIdentifier: String,
    description: String?,
    location: ExecutionLocation,
    privacy: PrivacyClassification,
    enabled: Boolean,
    supportsTools: Boolean,
    supportsJsonMode: Boolean,
    supportsEmbeddings: Boolean,
    supportsImages: Boolean,
    supportsStreaming: Boolean,
    maxContextTokens: Int?,
    costPolicyId: Any?,
    rateLimitPolicyId: Any?,
    tested: Boolean,
    verified: Boolean,
    healthStatus: HealthStatus,
    healthCheckedAt: Instant?,
    lastFailure: String?,
) = ModelUpsert(
    id = id, providerId = providerId, providerType = type, providerLabel = displayName, modelId = modelIdentifier,
    displayName = displayName, locationType = location, privacyClassification = privacy, textGeneration = true,
    imageGeneration = false, embeddings = supportsEmbeddings, transcription = false, translation = false,
    codingSuitable = supportsTools, maxContextTokens = maxContextTokens, qualityTier = null, costTier = null, enabled = enabled,
    available = tested && verified && healthStatus == HealthStatus.ONLINE, health = healthStatus,
    lastHealthCheckAt = healthCheckedAt, lastHealthCheckError = lastFailure,
)

/** Model providers and their models. Providers keep only a credential reference, never a secret. */
class ProviderRepository(internal val database: Database) {

    // The stored form that every other overload calls. The health columns are not written here, so
    // updating a provider keeps the health last recorded by updateHealth, and created_at is set
    // only when the row is inserted. The provider is returned as read back after the write.
    fun upsertProvider(
        id: String,
        type: ProviderType,
        label: String,
        endpoint: String?,
        locationType: ExecutionLocation,
        defaultPrivacy: PrivacyClassification,
        enabled: Boolean,
        credentialRef: String?,
        defaultModel: String?,
    ): ProviderDto = database.transaction { c ->
        val now = Clock.System.now().toString()
        // c.update returns the number of rows changed, so 0 means no provider has this id yet.
        // Only this update path increments revision.
        val changed = c.update(
            """UPDATE provider_config SET type = ?, label = ?, endpoint = ?, execution_location = ?, privacy_classification = ?,
               enabled = ?, credential_ref = ?, default_model = ?, revision = revision + 1, updated_at = ? WHERE id = ?""",
            type.name, label, endpoint, locationType.name, defaultPrivacy.name, enabled, credentialRef, defaultModel, now, id,
        )
        // The insert sets created_at and updated_at to the same now and does not set revision or
        // health, which leaves them to the table's defaults.
        if (changed == 0) {
            // Runs in the same transaction as the update above, so the update-or-insert pair is
            // committed as one unit.
            c.update(
                """INSERT INTO provider_config(id, type, label, endpoint, execution_location, privacy_classification, enabled,
                   credential_ref, default_model, created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)""",
                id, type.name, label, endpoint, locationType.name, defaultPrivacy.name, enabled, credentialRef, defaultModel, now, now,
            )
        }
        // provider opens its own database.withConnection call inside this transaction.
        // requireNotNull throws IllegalArgumentException if the row cannot be read back.
        requireNotNull(provider(id))
    }

    /**
     * The provider as the diagnostics checks write it. [isDefault] marks the provider a workspace
     * starts with; every provider saved this way is enabled. [secretNamespace] names where
     * [credentialRef] resolves; this host has one namespace, so it is not stored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun upsertProvider(
        id: String,
        type: ProviderType,
        label: String,
        endpoint: String?,
        executionLocation: ExecutionLocation,
        privacyClassification: PrivacyClassification,
        credentialRef: String?,
        secretNamespace: String?,
        isDefault: Boolean,
    ): ProviderDto = upsertProvider(id, type, label, endpoint, executionLocation, privacyClassification, true, credentialRef, null)

    /**
     * The provider as callers that name its label, location and privacy this way write it. A
     * per-provider call timeout is not kept (the registry's deadline applies), so it must be null;
     * it is typed loosely so positional calls of the stored form stay unambiguous.
     */
    fun upsertProvider(
        id: String,
        type: ProviderType,
        displayName: String,
        endpoint: String?,
        location: ExecutionLocation,
        privacy: PrivacyClassification,
        enabled: Boolean,
        credentialRef: String?,
        timeoutSeconds: Any?,
    ): ProviderDto {
        // Any non-null value, for example 30, is rejected with IllegalArgumentException before
        // anything is written.
        require(timeoutSeconds == null) { "Per-provider timeouts are not supported; the registry deadline applies" }
        // Naming defaultModel selects the stored-form overload, the only one with a parameter of
        // that name, so the call cannot resolve back to this overload.
        return upsertProvider(id, type, displayName, endpoint, location, privacy, enabled, credentialRef, defaultModel = null)
    }

    /** The upsert with the columns named as the provider settings name them; the provider serves [deploymentName]. */
    @JvmName("upsertDeployedProvider")
    fun upsertProvider(
        id: String,
        type: ProviderType,
        label: String,
        endpoint: String?,
        executionLocation: ExecutionLocation,
        privacyClassification: PrivacyClassification,
        enabled: Boolean,
        credentialRef: String?,
        deploymentName: String,
    ): ProviderDto = upsertProvider(id, type, label, endpoint, executionLocation, privacyClassification, enabled, credentialRef, defaultModel = deploymentName)

    // Writes only the health columns and stores checkedAt exactly as given. It changes neither
    // revision nor updated_at, and an unknown id updates no row without raising an error.
    fun updateHealth(id: String, status: HealthStatus, message: String?, checkedAt: String) = database.withConnection { c ->
        c.update(
            "UPDATE provider_config SET health_status = ?, health_message = ?, last_health_check_at = ? WHERE id = ?",
            status.name, message, checkedAt, id,
        )
    }

    // Returns null when no provider has this id.
    fun provider(id: String): ProviderDto? = database.withConnection { c ->
        c.query("SELECT * FROM provider_config WHERE id = ?", id, map = ::readProvider).singleOrNull()
    }

    // Returns providers ordered by id.
    fun listProviders(): List<ProviderDto> = database.withConnection { c ->
        c.query("SELECT * FROM provider_config ORDER BY id", map = ::readProvider)
    }

    /** Removes a provider together with its models. */
    fun removeProvider(id: String) = database.transaction { c ->
        c.update("DELETE FROM model_definition WHERE provider_id = ?", id)
        // The models are deleted first, and both deletes run in one transaction, so no model keeps
        // a provider_id that points at a removed provider. An unknown id deletes nothing.
        c.update("DELETE FROM provider_config WHERE id = ?", id)
    }

    // values lists every column after id in the exact order of the INSERT's column list: 21 values
    // plus id fill the 22 placeholders. Any column added to the INSERT needs a matching entry here
    // at the same position.
    fun upsertModel(m: ModelUpsert) = database.transaction { c ->
        val values = arrayOf<Any?>(
            m.providerId, m.providerType.name, m.providerLabel, m.modelId, m.displayName, m.locationType.name,
            m.privacyClassification.name, m.textGeneration, m.imageGeneration, m.embeddings, m.transcription,
            m.translation, m.codingSuitable, m.maxContextTokens, m.qualityTier, m.costTier, m.enabled, m.available,
            m.health.name, m.lastHealthCheckAt?.toString(), m.lastHealthCheckError,
        )
        // Because the model is replaced rather than updated, any column the INSERT below does not
        // name, such as revision, is not carried over from the old row.
        c.update("DELETE FROM model_definition WHERE id = ?", m.id)
        // Spreading values after m.id passes the parameters in one flat list that matches the
        // placeholders.
        c.update(
            """INSERT INTO model_definition(id, provider_id, provider_type, provider_label, model_id, display_name,
               location_type, privacy_classification, text_generation, image_generation, embeddings, transcription,
               translation, coding_suitable, max_context_tokens, quality_tier, cost_tier, enabled, available, health,
               last_health_check_at, last_health_check_error) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            m.id, *values,
        )
    }

    /** Turns a provider on or off; its models stay registered but cannot be used while it is off. */
    fun setProviderEnabled(id: String, enabled: Boolean) = database.withConnection { c ->
        c.update("UPDATE provider_config SET enabled = ?, revision = revision + 1, updated_at = ? WHERE id = ?", enabled, Clock.System.now().toString(), id)
    }

    // Increments the model's revision. It does not check whether the model's provider is enabled.
    fun setModelEnabled(id: String, enabled: Boolean) = database.withConnection { c ->
        c.update("UPDATE model_definition SET enabled = ?, revision = revision + 1 WHERE id = ?", enabled, id)
    }

    // Returns null when no model has this id.
    fun model(id: String): ModelDto? = database.withConnection { c ->
        c.query("SELECT * FROM model_definition WHERE id = ?", id, map = ::readModel).singleOrNull()
    }

    // Returns models ordered by id.
    fun listModels(): List<ModelDto> = database.withConnection { c ->
        c.query("SELECT * FROM model_definition ORDER BY id", map = ::readModel)
    }

    // The three enum columns are read with valueOf, which throws IllegalArgumentException for an
    // unknown name. lastHealthCheckAt is passed on as the raw stored string, not parsed.
    private fun readProvider(r: ResultSet) = ProviderDto(
        id = r.getString("id"),
        type = ProviderType.valueOf(r.getString("type")),
        label = r.getString("label"),
        endpoint = r.getString("endpoint"),
        locationType = ExecutionLocation.valueOf(r.getString("execution_location")),
        defaultPrivacy = PrivacyClassification.valueOf(r.getString("privacy_classification")),
        enabled = r.bool("enabled"),
        credentialRef = r.getString("credential_ref"),
        defaultModel = r.getString("default_model"),
        healthStatus = HealthStatus.valueOf(r.getString("health_status")),
        healthMessage = r.getString("health_message"),
        lastHealthCheckAt = r.getString("last_health_check_at"),
    )

    // max_context_tokens is read as a Long and narrowed with toInt, so a value outside the Int
    // range wraps around. lastHealthCheckAt is parsed with Instant.parse, matching the
    // Instant.toString text that upsertModel writes.
    private fun readModel(r: ResultSet) = ModelDto(
        id = r.getString("id"),
        providerId = r.getString("provider_id"),
        providerType = ProviderType.valueOf(r.getString("provider_type")),
        providerLabel = r.getString("provider_label"),
        modelId = r.getString("model_id"),
        displayName = r.getString("display_name"),
        locationType = ExecutionLocation.valueOf(r.getString("location_type")),
        privacyClassification = PrivacyClassification.valueOf(r.getString("privacy_classification")),
        capabilities = ModelCapabilityDto(
            textGeneration = r.bool("text_generation"),
            imageGeneration = r.bool("image_generation"),
            embeddings = r.bool("embeddings"),
            transcription = r.bool("transcription"),
            translation = r.bool("translation"),
            codingSuitable = r.bool("coding_suitable"),
            maxContextTokens = r.longOrNull("max_context_tokens")?.toInt(),
        ),
        qualityTier = r.longOrNull("quality_tier"),
        costTier = r.longOrNull("cost_tier"),
        enabled = r.bool("enabled"),
        available = r.bool("available"),
        health = HealthStatus.valueOf(r.getString("health")),
        lastHealthCheckAt = r.getString("last_health_check_at")?.let(Instant::parse),
        lastHealthCheckError = r.getString("last_health_check_error"),
    )
}
