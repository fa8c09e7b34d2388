package app.host.delivery

import app.host.security.SecureCredentialStore
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A positive foundation test run bound to the exact source, image and report it covered (an
 * unsigned binding written by the foundation publisher uses the names in [JsonNames]). The
 * [signature] is an HMAC by the host's producer key over this record encoded without it, so a
 * report a worker wrote itself never counts as a native test result.
 */
@Serializable
@OptIn(ExperimentalSerializationApi::class)
data class DeliveryFoundationTests(
    @JsonNames("candidateTree") val sourceCommit: String,
    @JsonNames("sourceBaseSha") val imageCommit: String,
    @JsonNames("imageSha256") val imageDigest: String,
    @JsonNames("report") val reportPath: String,
    @JsonNames("reportSha256") val reportDigest: String,
    val proofInputsHash: String? = null,
    val attestedAt: String? = null,
    val signature: String? = null,
)

/** Verifies foundation test attestations against the producer key of one exact delivery authority. */
object DeliveryFoundationTestExecutor {
    /** The key is scoped to tenant, worker, mandate and operational root: a key for one never vouches for another. */
    fun keyProvider(configuration: DeliveryConfiguration): String = with(configuration.authority) {
        "delivery-foundation-producer-" + deliveryHash(listOf(tenantId, workerId, mandateId, configuration.operationalRoot).joinToString("\u0000")).take(32)
    }

    /**
     * Accepts [binding] only when the producer key of [configuration] signed these exact bytes
     * for the [expectedInputs]. Verification only reads the credential store; it never creates a key.
     */
    fun requireVerified(
        configuration: DeliveryConfiguration,
        binding: DeliveryFoundationTests,
        expectedInputs: String,
        credentials: SecureCredentialStore,
    ) {
        // An unsigned binding is an internal block and is never retried.
        val signature = binding.signature ?: throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Foundation test binding is not attested")
        // Only an unavailable store is retryable, since it is external and may come back.
        if (!credentials.isAvailable) throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Foundation producer key store is unavailable", true)
        // A missing key stops here, because verification never creates one.
        val key = credentials.retrieveByProviderId(keyProvider(configuration))
            ?: throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "No foundation producer key for this delivery authority")
        val expected = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"))
            // The MAC covers the binding re-encoded by deliveryJson with signature cleared.
            // explicitNulls is off, so that field is left out. Re-encoding uses the primary names,
            // so a binding decoded through a JsonNames alias is checked against primary-name
            // bytes.
            doFinal(deliveryJson.encodeToString(DeliveryFoundationTests.serializer(), binding.copy(signature = null)).toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
        // Compares lower-case hex text in constant time, so an upper-case signature never matches.
        // A null proofInputsHash never equals expectedInputs.
        if (!MessageDigest.isEqual(expected.toByteArray(), signature.toByteArray()) || binding.proofInputsHash != expectedInputs) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Foundation test attestation does not cover these exact inputs")
        }
    }
}
