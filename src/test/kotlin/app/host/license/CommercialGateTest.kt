/*
 * Exercises CommercialGate with real signed tokens from LicenseTokenFactory, a LicenseVerifier
 * holding the factory's public key, and a LicenseCache over an in-memory credential store. Every
 * test calls onSignedIn with a LicenseBinding before reading state; the first test shows the gate
 * reports GUEST until then. Time comes from the nowMillis lambda, so tests move the clock by
 * reassigning a captured variable instead of rebuilding the gate. The cases cover window
 * transitions, offline restart, clock rollback, tampered or corrupt storage, key installation by
 * environment and failing writes.
 */
package app.host.license

import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CommercialGateTest {
    /**
     * The verifier has no keys and the store is empty. Before sign-in the reason is GUEST, and
     * after it NO_LICENSE. In both states commercial execution and paid modules are denied while
     * local use stays allowed.
     */
    @Test
    fun guest_and_absent_licenses_deny_commercial_execution_without_affecting_local_free_use() {
        // Arrange
        val gate = CommercialGate(LicenseVerifier(), LicenseCache(InMemoryCredentialStore()))

        // Act / Assert
        assertEquals(LicenseAuthorityReason.GUEST, gate.currentState().reason)
        assertFalse(gate.isCommercialExecutionAllowed())
        assertFalse(gate.moduleEntitled("module-paid"))
        assertTrue(gate.isLocalUsageAllowed())
        // Signing in only binds account, tenant and device; the fresh store still holds no license
        // to evaluate.
        gate.onSignedIn(
            LicenseBinding(accountId = "account-a", tenantId = "tenant-a", deviceId = "device-a"),
        )
        assertEquals(LicenseAuthorityReason.NO_LICENSE, gate.currentState().reason)
        assertFalse(gate.isCommercialExecutionAllowed())
        assertTrue(gate.isLocalUsageAllowed())
    }

    @Test
    fun gate_honors_valid_grace_reduced_and_expired_transitions_from_signed_policy() {
        // Arrange
        val factory = LicenseTokenFactory()
        // The windows match the day counts, each offset from issuedAtMillis of 1,000: expiry at 2
        // days, grace end at 2 + 3 = 5 days, hard stop at 6 days.
        val fields = TestLicenseFields(
            validityDays = 2L,
            offlineGraceDays = 3L,
            hardStopDays = 6L,
            issuedAtMillis = 1_000L,
            expiresAtMillis = 1_000L + 2 * DAY_MILLIS,
            graceUntilMillis = 1_000L + 5 * DAY_MILLIS,
            hardStopAtMillis = 1_000L + 6 * DAY_MILLIS,
        )
        // The nowMillis lambda reads this var, so later assignments move the gate's clock without
        // recreating it.
        var now = fields.issuedAtMillis
        val gate = CommercialGate(
            verifier = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64)),
            cache = LicenseCache(InMemoryCredentialStore()),
            nowMillis = { now },
        )
        gate.onSignedIn(LicenseBinding("account-a", "tenant-a", "device-a"))

        // Act
        val valid = gate.cacheFetchedLicense(factory.issue(fields))

        // Assert
        assertEquals(LicenseState.VALID, valid.state)
        assertTrue(gate.isCommercialExecutionAllowed())
        assertTrue(gate.moduleEntitled("module-paid"))

        // 1,000 + 172,800,000 + 1 = 172,801,000, one past expiry; grace still permits commercial
        // execution.
        now = fields.expiresAtMillis + 1
        assertEquals(LicenseState.GRACE, gate.currentState().state)
        assertTrue(gate.isCommercialExecutionAllowed())

        // 432,001,000, past grace end but before the hard stop; REDUCED already denies commercial
        // execution.
        now = fields.graceUntilMillis + 1
        assertEquals(LicenseState.REDUCED, gate.currentState().state)
        assertFalse(gate.isCommercialExecutionAllowed())

        // 518,401,000, one past the hard stop.
        now = fields.hardStopAtMillis + 1
        assertEquals(LicenseState.EXPIRED, gate.currentState().state)
        assertFalse(gate.isCommercialExecutionAllowed())
    }

    @Test
    fun cached_signed_license_is_re_evaluated_offline_after_a_host_restart() {
        // Arrange
        val factory = LicenseTokenFactory()
        val store = InMemoryCredentialStore()
        val cache = LicenseCache(store)
        val verifier = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64))
        val binding = LicenseBinding("account-a", "tenant-a", "device-a")
        // Both gates share a fixed clock at which the first gate finds the token VALID, so only
        // the restart can change the outcome.
        val firstProcess = CommercialGate(verifier, cache, nowMillis = { 1_000_000L })
        firstProcess.onSignedIn(binding)
        assertEquals(LicenseState.VALID, firstProcess.cacheFetchedLicense(factory.issue()).state)

        // Act - Recreate the gate and its verifier over the same cache, as after a host restart.
        val restartedProcess = CommercialGate(
            verifier = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64)),
            cache = cache,
            nowMillis = { 1_000_000L },
        )
        // No token is handed to the new gate, so the VALID state below can only come from
        // re-evaluating what the shared cache holds.
        restartedProcess.onSignedIn(binding)

        // Assert
        assertEquals(LicenseState.VALID, restartedProcess.currentState().state)
        assertTrue(restartedProcess.moduleEntitled("module-paid"))
    }

    @Test
    fun clock_rollback_cannot_extend_authority_past_stored_server_time() {
        // Arrange
        val factory = LicenseTokenFactory()
        val fields = TestLicenseFields()
        val store = InMemoryCredentialStore()
        val cache = LicenseCache(store)
        // The record goes straight into the cache with a server time one past the hard stop and no
        // earlier evaluation.
        assertTrue(
            cache.write(
                CachedLicense(
                    jwt = factory.issue(fields),
                    lastServerTimeMillis = fields.hardStopAtMillis + 1,
                    lastEvaluation = null,
                ),
            ),
        )
        var now = fields.hardStopAtMillis + 1
        val gate = CommercialGate(
            verifier = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64)),
            cache = cache,
            nowMillis = { now },
        )
        gate.onSignedIn(LicenseBinding("account-a", "tenant-a", "device-a"))
        assertEquals(LicenseState.EXPIRED, gate.currentState().state)

        // Act - The device clock rolls back before every signed window.
        now = fields.issuedAtMillis

        // Assert
        assertEquals(LicenseState.EXPIRED, gate.currentState().state)
        // EXPIRED persists although the device clock now reads issuedAtMillis, so the stored
        // server time bounds the effective time from below.
        assertFalse(gate.isCommercialExecutionAllowed())
    }

    @Test
    fun tampered_and_corrupt_cache_entries_are_denied_and_cleared() {
        // Arrange
        val factory = LicenseTokenFactory()
        val store = InMemoryCredentialStore()
        val cache = LicenseCache(store)
        val gate = CommercialGate(
            verifier = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64)),
            cache = cache,
            nowMillis = { 1_000_000L },
        )
        gate.onSignedIn(LicenseBinding("account-a", "tenant-a", "device-a"))
        val validJwt = factory.issue()
        assertEquals(LicenseState.VALID, gate.cacheFetchedLicense(validJwt).state)
        // The raw record is kept so the forged copy differs from it only in the token.
        val validCache = requireNotNull(store.retrieveByProviderId("colter-license"))

        // Act - Alter the payload but leave the signature attached to the original bytes.
        val forgedJwt = factory.replacePayload(validJwt) {
            // Renaming the entitled module changes payload bytes that the original signature
            // covered.
            it.replace("module-paid", "module-forged")
        }
        // Plain string replacement swaps only the token inside the stored record and leaves its
        // other fields as the gate wrote them.
        store.store("colter-license", validCache.replace(validJwt, forgedJwt))

        // Assert
        assertEquals(LicenseAuthorityReason.INVALID_LICENSE, gate.currentState().reason)
        // A signature mismatch reports INVALID_LICENSE, and the entry is deleted from the store.
        assertNull(store.retrieveByProviderId("colter-license"))

        // Arrange - Corrupt storage is equally unable to authorize execution.
        store.store("colter-license", "not-json")

        // Act / Assert
        assertEquals(LicenseAuthorityReason.NO_LICENSE, gate.currentState().reason)
        // An unparseable record reports NO_LICENSE rather than INVALID_LICENSE and is deleted as
        // well.
        assertNull(store.retrieveByProviderId("colter-license"))
    }

    /**
     * The verifier starts with no keys, so the final VALID result can only come from the key
     * installed under TEST; the same key under PRODUCTION is refused with false.
     */
    @Test
    fun control_plane_dev_key_is_accepted_only_for_local_development_or_test() {
        // Arrange
        val factory = LicenseTokenFactory("dev-local")
        val gate = CommercialGate(
            LicenseVerifier(),
            LicenseCache(InMemoryCredentialStore()),
            nowMillis = { 1_000_000L },
        )
        gate.onSignedIn(LicenseBinding("account-a", "tenant-a", "device-a"))

        // Act / Assert
        assertFalse(
            gate.installControlPlanePublicKey(
                environment = LicenseRuntimeEnvironment.PRODUCTION,
                keyId = factory.keyId,
                publicKeyBase64 = factory.publicKeyBase64,
            ),
        )
        assertTrue(
            gate.installControlPlanePublicKey(
                environment = LicenseRuntimeEnvironment.TEST,
                keyId = factory.keyId,
                publicKeyBase64 = factory.publicKeyBase64,
            ),
        )
        assertEquals(LicenseState.VALID, gate.cacheFetchedLicense(factory.issue()).state)
    }

    /**
     * The token is validly signed, yet a failing write makes cacheFetchedLicense report
     * PERSISTENCE_UNAVAILABLE, and commercial execution stays denied.
     */
    @Test
    fun persistence_failures_fail_closed() {
        // Arrange
        val factory = LicenseTokenFactory()
        val gate = CommercialGate(
            verifier = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64)),
            cache = LicenseCache(FailingLicenseStore()),
        )
        gate.onSignedIn(LicenseBinding("account-a", "tenant-a", "device-a"))

        // Act
        val result = gate.cacheFetchedLicense(factory.issue())

        // Assert
        assertEquals(LicenseAuthorityReason.PERSISTENCE_UNAVAILABLE, result.reason)
        assertFalse(gate.isCommercialExecutionAllowed())
    }

    /**
     * Delegates every call to an in-memory store except writes under the license provider id,
     * which throw IllegalStateException through error(). Reads and removals keep working.
     */
    private class FailingLicenseStore : SecureCredentialStore {
        private val delegate = InMemoryCredentialStore()

        override fun store(providerId: String, secret: String): String {
            if (providerId == "colter-license") error("simulated secure-store write failure")
            return delegate.store(providerId, secret)
        }

        override fun retrieve(credentialRef: String): String? = delegate.retrieve(credentialRef)

        override fun remove(credentialRef: String) = delegate.remove(credentialRef)

        override fun retrieveByProviderId(providerId: String): String? =
            delegate.retrieveByProviderId(providerId)

        override fun removeByProviderId(providerId: String) = delegate.removeByProviderId(providerId)
    }
}
