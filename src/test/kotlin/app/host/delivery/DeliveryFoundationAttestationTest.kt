/*
 * Checks that DeliveryFoundationTestExecutor.requireVerified accepts only a foundation test
 * binding carrying an HMAC-SHA256 signature made with the producer key held in the credential
 * store. signed() creates a fresh random key, stores it under the provider id for the fixture
 * configuration, and signs the JSON of an unsigned binding. Each test then changes the binding,
 * the configuration, the expected input hash or the store, and asserts which DeliveryState the
 * thrown DeliveryGate reports.
 */
package app.host.delivery

import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore

import java.nio.file.Path
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeliveryFoundationAttestationTest {
    @TempDir
    lateinit var temporary: Path

    /**
     * Lazy because JUnit injects the lateinit temporary directory only after construction, so an
     * eager read in the initializer would fail.
     */
    private val fixture by lazy { DeliveryFixture(temporary) }
    private val credentials = InMemoryCredentialStore()
    /**
     * Expected proof-input hash, shared by signed() and the default of verify().
     */
    private val inputs = "e".repeat(64)

    private fun signed(): DeliveryFoundationTests {
        // Each call stores a new 32-byte key, replacing any earlier one, so only the most recently
        // signed binding can verify.
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        credentials.store(DeliveryFoundationTestExecutor.keyProvider(fixture.config()), Base64.getEncoder().encodeToString(key))
        val binding = DeliveryFoundationTests(
            sourceCommit = "a".repeat(40),
            imageCommit = "b".repeat(40),
            imageDigest = "c".repeat(64),
            reportPath = "Evidence/Runtime/controlled-fixture/junit.json",
            reportDigest = "d".repeat(64),
            proofInputsHash = inputs,
            attestedAt = Instant.now().toString(),
        )
        // The MAC covers the deliveryJson encoding of the binding before a signature is set,
        // written as two lowercase hex digits per byte (32 bytes become 64 characters).
        val signature = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(deliveryJson.encodeToString(DeliveryFoundationTests.serializer(), binding).toByteArray()).joinToString("") { "%02x".format(it) }
        }
        return binding.copy(signature = signature)
    }

    /**
     * The defaults let a test change only the configuration or only the expected hash.
     */
    private fun verify(
        binding: DeliveryFoundationTests,
        config: DeliveryConfiguration = fixture.config(),
        expected: String = inputs,
    ) = DeliveryFoundationTestExecutor.requireVerified(config, binding, expected, credentials)

    @Test
    fun unsigned_self_declared_test_context_never_becomes_native_producer_authority() {
        // Built without a signature or proof-input hash and with no key stored, so verification
        // must reject it rather than trust the fields it declares.
        val binding = DeliveryFoundationTests(
            sourceCommit = "a".repeat(40),
            imageCommit = "b".repeat(40),
            imageDigest = "c".repeat(64),
            reportPath = "Evidence/Runtime/controlled-fixture/junit.json",
            reportDigest = "d".repeat(64),
        )

        assertEquals(DeliveryState.BLOCKED_INTERNAL, assertFailsWith<DeliveryGate> { verify(binding) }.state)
        // Confirms that the failed verification did not create a producer key as a side effect.
        assertEquals(null, credentials.retrieveByProviderId(DeliveryFoundationTestExecutor.keyProvider(fixture.config())))
    }

    @Test
    fun exact_controlled_keyed_attestation_verifies_repeatedly_without_changing_authority() {
        val binding = signed()
        // Runs twice to show that one success does not change the outcome of a later call with the
        // same binding.
        repeat(2) { verify(binding) }
        assertEquals(inputs, binding.proofInputsHash)
    }

    @Test
    fun old_positive_test_attestation_cannot_be_rebound_across_source_image_report_or_input_context() {
        val binding = signed()
        // Changing any one signed field must break the signature and report STATE_CONFLICT rather
        // than a block.
        listOf(
            binding.copy(sourceCommit = "f".repeat(40)),
            binding.copy(imageCommit = "f".repeat(40)),
            binding.copy(imageDigest = "f".repeat(64)),
            binding.copy(reportDigest = "f".repeat(64)),
            binding.copy(reportPath = "Evidence/Runtime/other-fixture/junit.json"),
        ).forEach { changed -> assertEquals(DeliveryState.STATE_CONFLICT, assertFailsWith<DeliveryGate> { verify(changed) }.state) }
        val changedInputs = "f".repeat(64)
        assertEquals(
            DeliveryState.STATE_CONFLICT,
            assertFailsWith<DeliveryGate> {
                // Even when the expected hash matches the altered binding, the old signature no
                // longer covers it.
                verify(binding.copy(proofInputsHash = changedInputs), expected = changedInputs)
            }.state,
        )
    }

    @Test
    fun foundation_producer_key_cannot_grant_another_tenant_actor_mandate_or_operational_root() {
        val binding = signed()
        val original = fixture.config()
        // The same signed binding checked under a different tenant, worker, mandate or operational
        // root must give BLOCKED_INTERNAL.
        listOf(
            original.copy(authority = original.authority.copy(tenantId = "other-tenant")),
            original.copy(authority = original.authority.copy(workerId = "other-worker")),
            original.copy(authority = original.authority.copy(mandateId = "another-mandate")),
            original.copy(operationalRoot = fixture.operational.resolve("other-runtime").toString()),
        ).forEach { changed -> assertEquals(DeliveryState.BLOCKED_INTERNAL, assertFailsWith<DeliveryGate> { verify(binding, changed) }.state) }
    }

    @Test
    fun missing_or_unavailable_producer_key_does_not_silently_approve_a_report() {
        val binding = signed()
        // Delegates every member to the real store except isAvailable, so the key is still present
        // but the store reports itself unavailable.
        val unavailable = object : SecureCredentialStore by credentials { override val isAvailable = false }
        assertEquals(
            DeliveryState.BLOCKED_EXTERNAL,
            assertFailsWith<DeliveryGate> {
                DeliveryFoundationTestExecutor.requireVerified(fixture.config(), binding, inputs, unavailable)
            }.state,
        )
        credentials.removeByProviderId(DeliveryFoundationTestExecutor.keyProvider(fixture.config()))
        // With the store available but the key removed, the state is BLOCKED_INTERNAL, distinct
        // from BLOCKED_EXTERNAL for an unavailable store.
        assertEquals(DeliveryState.BLOCKED_INTERNAL, assertFailsWith<DeliveryGate> { verify(binding) }.state)
    }
}
