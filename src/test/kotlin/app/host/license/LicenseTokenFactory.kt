/*
 * Builds signed three-part test tokens: each instance makes its own Ed25519 key pair, and issue
 * signs a header and a JSON claims payload, both URL-safe Base64 without padding and joined by
 * dots. The public key is offered in two forms: the JDK encoded form and a raw 32-byte form
 * rebuilt from the key's y coordinate and x parity. replacePayload rewrites the middle segment but
 * keeps the old signature, which yields tokens whose signature no longer matches their content.
 */
package app.host.license

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.EdECPublicKey
import java.util.Base64

class LicenseTokenFactory(val keyId: String = "test-key") {
    private val signingPair: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val publicKeyBase64: String
        get() = encoder.encodeToString(signingPair.public.encoded)

    fun rawPointPublicKeyBase64(): String {
        val publicKey = signingPair.public as EdECPublicKey
        val point = publicKey.point
        // BigInteger.toByteArray is big-endian two's complement, so a y whose top bit is set comes
        // back as 33 bytes with a leading zero sign byte, which is dropped here.
        val unsignedY = point.y.toByteArray().let { bytes ->
            if (bytes.size > 32 && bytes.first() == 0.toByte()) bytes.copyOfRange(1, bytes.size)
            else bytes
        }
        require(unsignedY.size <= 32)
        val encoded = ByteArray(32)
        // Shorter values are right-aligned: a 31-byte y lands in offsets 1 to 31 and offset 0
        // stays zero, keeping the big-endian value intact.
        unsignedY.copyInto(encoded, destinationOffset = 32 - unsignedY.size)
        // RFC 8032 stores the y coordinate little-endian and puts x bit zero in the top bit.
        val rfcEncoding = encoded.reversedArray()
        // After the reversal, index 31 holds the most significant byte of y, so OR-ing 0x80 sets
        // only the parity bit.
        if (point.isXOdd) rfcEncoding[31] = (rfcEncoding[31].toInt() or 0x80).toByte()
        return encoder.encodeToString(rfcEncoding)
    }

    fun issue(fields: TestLicenseFields = TestLicenseFields()): String {
        // The same keyId appears here and again as the last claim in the payload.
        val header = encoder.encodeToString("""{"alg":"Ed25519","typ":"JWT","kid":"$keyId"}""".toByteArray())
        val payload = encoder.encodeToString(claimsJson(fields).toByteArray())
        val unsigned = "$header.$payload"
        // The signature covers the exact bytes of "header.payload", so changing either segment
        // invalidates it.
        val signature = Signature.getInstance("Ed25519").run {
            initSign(signingPair.private)
            update(unsigned.toByteArray())
            sign()
        }
        return "$unsigned.${encoder.encodeToString(signature)}"
    }

    fun replacePayload(token: String, transform: (String) -> String): String {
        val parts = token.split('.')
        require(parts.size == 3)
        val payload = String(decoder.decode(parts[1]))
        // Header and signature segments are reused unchanged; only the payload is re-encoded.
        return "${parts[0]}.${encoder.encodeToString(transform(payload).toByteArray())}.${parts[2]}"
    }

    private fun claimsJson(fields: TestLicenseFields): String = buildString {
        append("{")
        append(""""lid":"${fields.licenseId}"""")
        append(""","aid":"${fields.accountId}"""")
        append(""","tid":"${fields.tenantId}"""")
        // When deviceId or planKey is null the claim is left out entirely rather than written as
        // null.
        fields.deviceId?.let { append(""","did":"$it"""") }
        fields.planKey?.let { append(""","plan":"$it"""") }
        // Module keys become a single comma-joined string, not a JSON array.
        append(""","mods":"${fields.moduleKeys.joinToString(",")}"""")
        append(""","ever":"${fields.entitlementVersion}"""")
        // Durations and millisecond timestamps are written as bare numbers, while ever is written
        // as a quoted string.
        append(""","vd":${fields.validityDays}""")
        append(""","gd":${fields.offlineGraceDays}""")
        append(""","hd":${fields.hardStopDays}""")
        append(""","iat":${fields.issuedAtMillis}""")
        append(""","exp":${fields.expiresAtMillis}""")
        append(""","gu":${fields.graceUntilMillis}""")
        append(""","hs":${fields.hardStopAtMillis}""")
        append(""","kid":"$keyId"}""")
    }

    private companion object {
        val encoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
        val decoder: Base64.Decoder = Base64.getUrlDecoder()
    }
}
