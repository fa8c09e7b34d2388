package app.host.commercial

import app.shared.domain.CertificateRejection
import app.shared.domain.CertificateStatus
import app.shared.domain.ExecutiveCertificate
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/** The outcome of checking a certificate: verified, or rejected for one named reason. */
sealed interface CertificateVerification {
    data object Verified : CertificateVerification
    data class Rejected(val rejection: CertificateRejection) : CertificateVerification
}

/**
 * Signs and verifies Executive certificates with HMAC-SHA256 under the issuer key. The key is a
 * function read on each use (so a rotated key takes effect at once) and never leaves this class:
 * certificates carry only the signature.
 */
class CertificateAuthority(private val issuerKey: () -> ByteArray) {
    /**
     * The signature is computed with the signature field blanked, so re-signing an already signed
     * certificate gives the same result.
     */
    fun sign(certificate: ExecutiveCertificate): ExecutiveCertificate = certificate.copy(signature = signatureOf(certificate))

    /**
     * Checks, in order: the signature, revocation, the presented tenant and environment, the
     * validity window at [at], and that the authority and mandate it was issued under are still
     * the live ones.
     */
    fun verify(
        certificate: ExecutiveCertificate,
        tenantId: String,
        environment: String,
        authorityHash: String,
        mandateHash: String,
        at: Instant,
    ): CertificateVerification {
        // signatureOf throws IllegalArgumentException when the key is empty, so without a key
        // nothing verifies.
        val expected = signatureOf(certificate).toByteArray()
        val rejection = when {
            // The signature is checked first, so the later reasons are reported only for a
            // certificate this authority signed. The comparison takes the same time wherever the
            // bytes differ. The presented signature is lowercased because signatureOf emits
            // lowercase hex.
            !MessageDigest.isEqual(expected, certificate.signature.lowercase().toByteArray()) -> CertificateRejection.BAD_SIGNATURE
            certificate.status == CertificateStatus.REVOKED -> CertificateRejection.REVOKED
            certificate.tenantId != tenantId -> CertificateRejection.WRONG_TENANT
            certificate.environment != environment -> CertificateRejection.WRONG_ENVIRONMENT
            // The window is half-open: valid from issuedAt inclusive up to, but not at, expiresAt.
            at < certificate.issuedAt || at >= certificate.expiresAt -> CertificateRejection.EXPIRED
            certificate.authorityHash != authorityHash -> CertificateRejection.AUTHORITY_MISMATCH
            certificate.mandateHash != mandateHash -> CertificateRejection.MANDATE_MISMATCH
            else -> null
        }
        // Only the first failing check is reported, in the order above.
        return rejection?.let(CertificateVerification::Rejected) ?: CertificateVerification.Verified
    }

    /** The signature covers every field except itself and the status. */
    private fun signatureOf(certificate: ExecutiveCertificate): String {
        val key = issuerKey()
        require(key.isNotEmpty()) { "No certificate issuer key is configured" }
        // Status is reset to ACTIVE before hashing, so revoking a certificate leaves its signature
        // valid and verify reports REVOKED rather than BAD_SIGNATURE.
        val canonical = json.encodeToString(ExecutiveCertificate.serializer(), certificate.copy(signature = "", status = CertificateStatus.ACTIVE))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        // 32 MAC bytes become 64 lowercase hex characters.
        return mac.doFinal(canonical.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /**
         * encodeDefaults puts every field in the canonical form, so a field left at its default
         * value is still covered by the signature.
         */
        val json = Json { encodeDefaults = true }
    }
}
