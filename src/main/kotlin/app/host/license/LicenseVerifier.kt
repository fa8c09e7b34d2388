package app.host.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Who a licence is checked for: the signed-in account, its tenant and this device. */
data class LicenseBinding(val accountId: String, val tenantId: String, val deviceId: String)

/**
 * Where a licence stands at a time: VALID until it expires, then GRACE (still usable offline),
 * then REDUCED (paid work refused) until the hard stop, then EXPIRED.
 */
@Serializable
enum class LicenseState { VALID, GRACE, REDUCED, EXPIRED }

/** The signed claims of a licence; the windows are epoch milliseconds set by the issuer. */
data class LicenseClaims(
    val licenseId: String,
    val accountId: String,
    val tenantId: String,
    val deviceId: String?,
    val planKey: String?,
    val moduleKeys: List<String>,
    val entitlementVersion: String,
    val validityDays: Long,
    val offlineGraceDays: Long,
    val hardStopDays: Long,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val graceUntilMillis: Long,
    val hardStopAtMillis: Long,
    val keyId: String,
)

/**
 * The outcome of verify: Verified carries the parsed claims, while Denied carries only a short
 * reason and never any claims.
 */
sealed interface LicenseVerification {
    data class Verified(val claims: LicenseClaims) : LicenseVerification

    data class Denied(val reason: String) : LicenseVerification
}

/** A licence evaluated at [atMillis], the later of the clock and the stored server-time floor. */
data class LicenseEvaluation(val state: LicenseState, val atMillis: Long)

/**
 * Verifies Ed25519-signed licence tokens (`header.payload.signature`, base64url) against the
 * verification keys it holds, by key id, and binds them to account, tenant and device. A key is
 * either an X.509 SubjectPublicKeyInfo or the raw 32-byte RFC 8032 point. With no key for a
 * token's id the licence is denied: there is no way around the signature.
 */
class LicenseVerifier(keys: Map<String, String> = BundledLicensePublicKeys.byKeyId) {
    /**
     * Keys can be installed while verifications run. Installing again under the same id replaces
     * the earlier key.
     */
    private val publicKeys = ConcurrentHashMap<String, PublicKey>()

    init {
        keys.forEach { (id, key) -> installControlPlanePublicKey(id, key) }
    }

    /** Adds a verification key; false when it is not a usable Ed25519 public key. */
    fun installControlPlanePublicKey(keyId: String, publicKeyBase64: String): Boolean {
        // A blank id is never stored, so a token whose kid is blank finds no key and is denied.
        if (keyId.isBlank()) return false
        val key = decodeKey(publicKeyBase64) ?: return false
        publicKeys[keyId] = key
        return true
    }

    fun verify(token: String, binding: LicenseBinding): LicenseVerification {
        val parts = token.split('.')
        // The token must have exactly three non-empty segments, so "a.b" and "a..c" are denied
        // before anything is decoded.
        if (parts.size != 3 || parts.any { it.isEmpty() }) return LicenseVerification.Denied("malformed token")
        val header = decodeObject(parts[0]) ?: return LicenseVerification.Denied("malformed header")
        val keyId = header.text("kid") ?: return LicenseVerification.Denied("no key id")
        // Only Ed25519 is ever verified. A header naming any other algorithm is refused rather
        // than checked as Ed25519.
        if (header.text("alg") != "Ed25519" && header.text("alg") != "EdDSA") return LicenseVerification.Denied("unsupported algorithm")
        val key = publicKeys[keyId] ?: return LicenseVerification.Denied("unknown verification key")
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return LicenseVerification.Denied("malformed signature")
        // Any exception from the provider, such as a wrong key type or a bad signature length,
        // counts as not verified.
        val signed = runCatching {
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                // The signed bytes are the first two segments exactly as sent, joined by a dot.
                // Re-encoding the header or payload JSON would break the signature.
                update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
                verify(signature)
            }
        }.getOrDefault(false)
        if (!signed) return LicenseVerification.Denied("signature does not verify")
        // Claims are parsed only after the signature verifies, so an unsigned payload is never
        // interpreted.
        val claims = decodeObject(parts[1])?.let(::claims) ?: return LicenseVerification.Denied("malformed claims")
        return when {
            // The signed payload must name the same key id as the header, which ties the key
            // choice to the signed claims.
            claims.keyId != keyId -> LicenseVerification.Denied("key id mismatch")
            claims.accountId != binding.accountId -> LicenseVerification.Denied("licence is for another account")
            claims.tenantId != binding.tenantId -> LicenseVerification.Denied("licence is for another tenant")
            // A licence with no did may be used on any device of that account and tenant.
            claims.deviceId != null && claims.deviceId != binding.deviceId -> LicenseVerification.Denied("licence is for another device")
            else -> LicenseVerification.Verified(claims)
        }
    }

    /** The state at the later of [nowMillis] and [serverTimeFloorMillis], so a rolled-back clock gains nothing. */
    fun evaluate(claims: LicenseClaims, nowMillis: Long, serverTimeFloorMillis: Long): LicenseEvaluation {
        // For example, now = 1_000 and floor = 5_000 gives an evaluation at 5_000.
        val at = maxOf(nowMillis, serverTimeFloorMillis)
        val state = when {
            // The boundaries are inclusive: at == expiresAtMillis is still VALID, and at ==
            // hardStopAtMillis is still REDUCED.
            at <= claims.expiresAtMillis -> LicenseState.VALID
            at <= claims.graceUntilMillis -> LicenseState.GRACE
            at <= claims.hardStopAtMillis -> LicenseState.REDUCED
            else -> LicenseState.EXPIRED
        }
        return LicenseEvaluation(state, at)
    }

    private fun claims(json: JsonObject): LicenseClaims? {
        // Numeric claims must be JSON numbers. A quoted "123" is rejected, and a fraction or a
        // value outside Long also gives null.
        fun long(name: String) = (json[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        return LicenseClaims(
            licenseId = json.text("lid") ?: return null,
            accountId = json.text("aid") ?: return null,
            tenantId = json.text("tid") ?: return null,
            deviceId = json.text("did"),
            planKey = json.text("plan"),
            moduleKeys = json.text("mods")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return null,
            entitlementVersion = json.text("ever") ?: return null,
            validityDays = long("vd") ?: return null,
            offlineGraceDays = long("gd") ?: return null,
            hardStopDays = long("hd") ?: return null,
            issuedAtMillis = long("iat") ?: return null,
            expiresAtMillis = long("exp") ?: return null,
            graceUntilMillis = long("gu") ?: return null,
            hardStopAtMillis = long("hs") ?: return null,
            keyId = json.text("kid") ?: return null,
        ).takeIf { it.issuedAtMillis <= it.expiresAtMillis && it.expiresAtMillis <= it.graceUntilMillis && it.graceUntilMillis <= it.hardStopAtMillis }
    }

    private fun decodeObject(segment: String): JsonObject? = runCatching {
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(segment), Charsets.UTF_8)) as? JsonObject
    }.getOrNull()

    private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun decodeKey(base64: String): PublicKey? {
        // The standard base64 alphabet is tried first, then the URL-safe one.
        val bytes = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
            ?: runCatching { Base64.getUrlDecoder().decode(base64) }.getOrNull() ?: return null
        // Exactly 32 bytes are taken as a raw point and given the SPKI header. Any other length
        // must already be a DER SubjectPublicKeyInfo.
        val spki = if (bytes.size == RAW_KEY_LENGTH) ED25519_SPKI_PREFIX + bytes else bytes
        return runCatching { KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki)) }.getOrNull()
    }

    private companion object {
        const val RAW_KEY_LENGTH = 32
        /** The fixed SubjectPublicKeyInfo header of an Ed25519 key (RFC 8410), before the 32-byte point. */
        val ED25519_SPKI_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    }
}
