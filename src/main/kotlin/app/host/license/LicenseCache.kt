package app.host.license

import app.host.security.SecureCredentialStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CachedLicenseEvaluation(val state: LicenseState, val evaluatedAtMillis: Long)

/**
 * The fetched licence token as the secure store keeps it, with the latest server time seen (a floor
 * the clock cannot go below) and the last evaluation.
 */
@Serializable
data class CachedLicense(
    val jwt: String,
    val lastServerTimeMillis: Long,
    val lastEvaluation: CachedLicenseEvaluation? = null,
)

/** The licence in the secure credential store; a malformed record is removed when read. */
class LicenseCache(private val store: SecureCredentialStore) {

    /** False when the store refused the write. */
    fun write(cached: CachedLicense): Boolean =
        runCatching { store.store(PROVIDER_ID, Json.encodeToString(CachedLicense.serializer(), cached)) }.isSuccess

    fun read(): CachedLicense? {
        // Any failure of the store reads as no licence.
        val raw = runCatching { store.retrieveByProviderId(PROVIDER_ID) }.getOrNull() ?: return null
        // Unknown fields are ignored when decoding; a blank token or a negative server time counts
        // as malformed.
        val cached = runCatching { json.decodeFromString(CachedLicense.serializer(), raw) }.getOrNull()
            ?.takeIf { it.jwt.isNotBlank() && it.lastServerTimeMillis >= 0 }
        // A malformed record is removed, so later checks see no licence instead of failing the
        // same way each time.
        if (cached == null) clear()
        return cached
    }

    fun clear() {
        // Removal failures are swallowed, so clear never throws.
        runCatching { store.removeByProviderId(PROVIDER_ID) }
    }

    private companion object {
        const val PROVIDER_ID = "colter-license"
        val json = Json { ignoreUnknownKeys = true }
    }
}
