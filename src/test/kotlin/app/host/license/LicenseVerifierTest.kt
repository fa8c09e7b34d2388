/*
 * Checks that LicenseVerifier accepts tokens signed by the matching Ed25519 key and denies them
 * when the signature, the key or the account, tenant and device binding does not fit, using
 * LicenseTokenFactory to make real signatures. Each test builds a verifier from a map of key id to
 * Base64 public key, calls verify with a LicenseBinding and asserts the result type. The last test
 * then passes the verified claims to evaluate at instants one millisecond either side of the
 * signed boundaries.
 */
package app.host.license

import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

import org.junit.jupiter.api.Test

/** Verifies the license verifier with real Ed25519 signatures. */
class LicenseVerifierTest {
    @Test
    fun production_bundle_contains_the_deployed_verification_key() {
        val keyId = "colter-cp-license-key-v1"
        val publicKey = BundledLicensePublicKeys.byKeyId.getValue(keyId)
        // The bundle must hold exactly this one key id, and installing its bundled key must report
        // success.
        assertEquals(setOf(keyId), BundledLicensePublicKeys.byKeyId.keys)
        assertTrue(LicenseVerifier().installControlPlanePublicKey(keyId, publicKey))
    }

    @Test
    fun verifies_JDK_subject_public_key_and_raw_RFC_8032_point_encodings() {
        val factory = LicenseTokenFactory()
        val token = factory.issue()
        val binding = LicenseBinding("account-a", "tenant-a", "device-a")
        // One token is checked against two verifiers whose keys differ only in encoding, so both
        // key formats must decode to the same key.
        val binaryEncoded = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64))
        val rawEncoded = LicenseVerifier(mapOf(factory.keyId to factory.rawPointPublicKeyBase64()))
        assertIs<LicenseVerification.Verified>(binaryEncoded.verify(token, binding))
        assertIs<LicenseVerification.Verified>(rawEncoded.verify(token, binding))
    }
    @Test
    fun edited_cached_payload_fails_signature_verification() {
        val factory = LicenseTokenFactory()
        // The edited payload still carries the signature made over the original payload, so verify
        // must reject it.
        val token = factory.replacePayload(factory.issue()) { it.replace("module-paid", "module-forged") }
        val verifier = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64))
        assertIs<LicenseVerification.Denied>(
            verifier.verify(token, LicenseBinding("account-a", "tenant-a", "device-a")),
        )
    }

    @Test
    fun wrong_verification_key_is_denied() {
        val signer = LicenseTokenFactory("rotating-key")
        // Both factories share the key id but generate separate key pairs, so the key lookup
        // succeeds and the denial must come from the signature check.
        val verifier = LicenseVerifier(mapOf(signer.keyId to LicenseTokenFactory("rotating-key").publicKeyBase64))
        assertIs<LicenseVerification.Denied>(
            verifier.verify(signer.issue(), LicenseBinding("account-a", "tenant-a", "device-a")),
        )
    }

    @Test
    fun account_tenant_and_device_claims_bind_commercial_authority() {
        val factory = LicenseTokenFactory()
        val verifier = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64))
        val token = factory.issue()
        // Each of these three calls changes exactly one of account, tenant or device from the
        // binding that verifies elsewhere.
        assertIs<LicenseVerification.Denied>(
            verifier.verify(token, LicenseBinding("account-b", "tenant-a", "device-a")),
        )
        assertIs<LicenseVerification.Denied>(
            verifier.verify(token, LicenseBinding("account-a", "tenant-b", "device-a")),
        )
        assertIs<LicenseVerification.Denied>(
            verifier.verify(token, LicenseBinding("account-a", "tenant-a", "device-b")),
        )
        // Tenant-wide licenses omit did and may bind any device in that tenant.
        val tenantWide = factory.issue(TestLicenseFields(deviceId = null))
        assertIs<LicenseVerification.Verified>(
            verifier.verify(tenantWide, LicenseBinding("account-a", "tenant-a", "device-b")),
        )
    }

    @Test
    fun signed_custom_policy_durations_control_evaluation_windows() {
        val factory = LicenseTokenFactory()
        // With 86,400,000 ms per day this gives expiry at 172,810,000, grace end at 432,010,000
        // (two days of validity plus three of grace) and hard stop at 518,410,000.
        val custom = TestLicenseFields(
            validityDays = 2,
            offlineGraceDays = 3,
            hardStopDays = 6,
            issuedAtMillis = 10_000,
            expiresAtMillis = 10_000 + 2 * 86_400_000L,
            graceUntilMillis = 10_000 + 5 * 86_400_000L,
            hardStopAtMillis = 10_000 + 6 * 86_400_000L,
        )
        val verifier = LicenseVerifier(mapOf(factory.keyId to factory.publicKeyBase64))
        val claims = assertIs<LicenseVerification.Verified>(
            verifier.verify(factory.issue(custom), LicenseBinding("account-a", "tenant-a", "device-a")),
        ).claims

        assertEquals(2L, claims.validityDays)
        assertEquals(3L, claims.offlineGraceDays)
        assertEquals(6L, claims.hardStopDays)
        // VALID at exactly expiresAtMillis and GRACE one millisecond later show that the expiry
        // instant still counts as valid.
        assertEquals(LicenseState.VALID, verifier.evaluate(claims, claims.expiresAtMillis, 0).state)
        assertEquals(LicenseState.GRACE, verifier.evaluate(claims, claims.expiresAtMillis + 1, 0).state)
        // The two calls below move one millisecond past the grace end and then past the hard stop,
        // giving REDUCED and then EXPIRED.
        assertEquals(LicenseState.REDUCED, verifier.evaluate(claims, claims.graceUntilMillis + 1, 0).state)
        assertEquals(LicenseState.EXPIRED, verifier.evaluate(claims, claims.hardStopAtMillis + 1, 0).state)
    }
}
