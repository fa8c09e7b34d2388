/*
 * Checks that LicenseCache round-trips a full record through the credential store. It also checks
 * that read rejects a bad record, returning null and deleting the stored entry.
 */
package app.host.license

import app.host.security.InMemoryCredentialStore
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class LicenseCacheTest {
    @Test
    fun secure_cache_retains_license_server_floor_and_last_evaluation() {
        // Arrange
        val store = InMemoryCredentialStore()
        val cache = LicenseCache(store)
        val cached = CachedLicense(
            jwt = "header.payload.signature",
            lastServerTimeMillis = 123_456L,
            lastEvaluation = CachedLicenseEvaluation(LicenseState.GRACE, 234_567L),
        )

        // Act / Assert
        assertTrue(cache.write(cached))
        assertEquals(cached, cache.read())
    }

    @Test
    fun malformed_secure_cache_record_is_cleared() {
        // The record has an empty token, a negative server time and no lastEvaluation field.
        val store = InMemoryCredentialStore().apply {
            store("colter-license", "{\"jwt\":\"\",\"lastServerTimeMillis\":-1}")
        }
        val cache = LicenseCache(store)

        assertNull(cache.read())
        assertNull(store.retrieveByProviderId("colter-license"))
    }
}
