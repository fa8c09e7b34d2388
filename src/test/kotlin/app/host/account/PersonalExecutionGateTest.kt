/*
 * Tests a gate that decides whether a model provider may run for a personal account, built from
 * two injected lambdas: one reports sign-in status and one evaluates a capability. The shared gate
 * reads the mutable status and entitlement fields on every call and counts capability evaluations.
 * Each test changes those fields between calls, then checks the denial code and how many
 * evaluations ran. local() and cloud() build base provider records, and tests copy them to vary
 * the type, endpoint or location.
 */
package app.host.account

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.PersonalCapabilityResponse
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.ProviderType
import app.shared.domain.ColterCapability
import app.shared.domain.PersonalEntitlementType
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

class PersonalExecutionGateTest {
    /**
     * Tests that sign back in restore status to this value, and the last test compares status
     * against it.
     */
    private val signedIn = AccountAuthStatus.SignedIn(
        accountId = "account",
        email = "Account",
        sessionFamilyId = "personal",
        tokenExpiresAtMillis = 9_999_999,
    )
    /**
     * JUnit 5 creates a new instance for each test method by default, so these fields start fresh
     * in every test.
     */
    private var status: AccountAuthStatus = signedIn
    private var entitlement = PersonalEntitlementType.FREE
    /**
     * Counts every capability evaluation; tests assert exact totals to show which paths reached
     * the control plane.
     */
    private var evaluations = 0
    /**
     * The evaluator fails the test if it is asked for any capability other than
     * CLOUD_MODEL_EXECUTION. Any entitlement except FREE is allowed, and a denial carries
     * PREMIUM_REQUIRED. The response's accountId matches signedIn, so the gate accepts it as
     * belonging to the signed-in account.
     */
    private val gate = PersonalExecutionGate(
        accountStatus = { status },
        evaluateCapability = { capability ->
            evaluations += 1
            assertEquals(ColterCapability.CLOUD_MODEL_EXECUTION, capability)
            val allowed = entitlement != PersonalEntitlementType.FREE
            AccountAuthControlPlaneResult.Success(
                PersonalCapabilityResponse(
                    accountId = "account",
                    capability = capability,
                    allowed = allowed,
                    code = if (allowed) null else "PREMIUM_REQUIRED",
                    entitlement = entitlement,
                    evaluatedAt = 1_700_000_000_000,
                )
            )
        },
    )

    @Test
    fun desktop_admission_retains_account_and_Premium_gates() = runTest {
        // With false, the returned admission function delegates to the gate, so the same account
        // and entitlement rules apply.
        val desktop = personalDesktopExecutionAdmission(false, gate)

        // A signed-out account is refused even for a local provider, before any capability
        // evaluation.
        status = AccountAuthStatus.SignedOut()
        assertEquals(
            "ACCOUNT_REQUIRED",
            assertFailsWith<PersonalExecutionDeniedException> { desktop(local()) }.code,
        )
        status = signedIn
        assertEquals(
            "PREMIUM_REQUIRED",
            assertFailsWith<PersonalExecutionDeniedException> { desktop(cloud()) }.code,
        )
        entitlement = PersonalEntitlementType.TRIAL
        desktop(cloud())
        // Two evaluations: the Free cloud denial and the Trial success. The signed-out local call
        // made none.
        assertEquals(2, evaluations)
    }

    @Test
    fun hosted_admission_leaves_bearer_and_purchased_product_authority_independent_of_native_storage() = runTest {
        var nativeStorageReads = 0
        // Both lambdas throw through error(), so if hosted admission touched the gate at all, the
        // cloud call would fail.
        val hostedDeployment = personalDesktopExecutionAdmission(
            true,
            PersonalExecutionGate(
                accountStatus = {
                    nativeStorageReads += 1
                    error("hosted requests must not read native account storage")
                },
                evaluateCapability = {
                    error("hosted requests must not use desktop account authority")
                },
            ),
        )
        hostedDeployment(cloud())
        // The counter also catches a read whose exception was swallowed somewhere along the hosted
        // path.
        assertEquals(0, nativeStorageReads)
    }

    @Test
    fun signed_out_and_unavailable_secure_storage_cannot_execute_even_a_local_model() = runTest {
        status = AccountAuthStatus.SignedOut()
        assertEquals(
            "ACCOUNT_REQUIRED",
            assertFailsWith<PersonalExecutionDeniedException> {
                gate.requireExecution(local())
            }.code,
        )

        // A sign-out reason is passed through as the denial code, with status 503 instead of an
        // account-required denial.
        status = AccountAuthStatus.SignedOut("SECURE_STORAGE_UNAVAILABLE")
        val unavailable = assertFailsWith<PersonalExecutionDeniedException> {
            gate.requireExecution(local())
        }
        assertEquals(503, unavailable.status)
        assertEquals("SECURE_STORAGE_UNAVAILABLE", unavailable.code)
        // Account checks run before capability evaluation, so neither denial reaches the
        // evaluator.
        assertEquals(0, evaluations)
    }

    @Test
    fun authenticated_Free_local_execution_needs_no_online_commercial_authority() = runTest {
        gate.requireExecution(local())
        // A loopback endpoint keeps the provider local even when its type is OPENAI_COMPATIBLE
        // rather than OLLAMA.
        gate.requireExecution(
            local().copy(
                type = ProviderType.OPENAI_COMPATIBLE,
                endpoint = "http://127.0.0.1:1234/v1",
            ),
        )
        assertEquals(0, evaluations)
    }

    @Test
    fun Free_cloud_execution_has_an_explicit_upgrade_denial_and_active_trial_or_Premium_permits_it() = runTest {
        val denied = assertFailsWith<PersonalExecutionDeniedException> {
            gate.requireExecution(cloud())
        }
        assertEquals("PREMIUM_REQUIRED", denied.code)
        assertEquals(402, denied.status)
        // The upgrade denial uses HTTP 402, and its message points the user to the Free local
        // model.
        assertTrue(requireNotNull(denied.message).contains("Free local model"))

        for (purchased in listOf(
            PersonalEntitlementType.TRIAL,
            PersonalEntitlementType.PREMIUM,
        )) {
            entitlement = purchased
            gate.requireExecution(cloud())
        }
        entitlement = PersonalEntitlementType.FREE
        assertEquals(
            "PREMIUM_REQUIRED",
            assertFailsWith<PersonalExecutionDeniedException> {
                gate.requireExecution(cloud())
            }.code,
        )
        // Four evaluations: the first Free denial, Trial, Premium, and the final Free denial.
        // Entitlement is not cached between calls.
        assertEquals(4, evaluations)
    }

    @Test
    fun local_metadata_cannot_disguise_a_remote_or_Azure_provider() = runTest {
        // Each case fails local classification for a different reason: a cloud provider relabelled
        // LOCAL, a native cloud type (Anthropic or XAI) on a loopback endpoint, a remote https
        // host, a hostname that only starts with localhost, or a URI carrying user info.
        val disguised = listOf(
            cloud().copy(locationType = ExecutionLocation.LOCAL),
            local().copy(type = ProviderType.ANTHROPIC),
            local().copy(type = ProviderType.XAI),
            local().copy(endpoint = "https://models.example.test"),
            local().copy(
                type = ProviderType.OPENAI_COMPATIBLE,
                endpoint = "https://models.example.test/v1",
            ),
            local().copy(endpoint = "http://localhost.example.test:11434"),
            local().copy(endpoint = "http://user@localhost:11434"),
        )

        for (provider in disguised) {
            assertFalse(provider.isPersonalLocalProvider())
            // Because classification fails, each call goes to capability evaluation, and under
            // FREE that yields PREMIUM_REQUIRED.
            assertEquals(
                "PREMIUM_REQUIRED",
                assertFailsWith<PersonalExecutionDeniedException> {
                    gate.requireExecution(provider)
                }.code,
            )
        }
    }

    @Test
    fun native_cloud_providers_retain_account_and_verified_Premium_authority() = runTest {
        for ((type, endpoint) in listOf(
            ProviderType.ANTHROPIC to "https://api.anthropic.com",
            ProviderType.XAI to "https://api.x.ai",
        )) {
            val provider = cloud().copy(
                type = type,
                endpoint = endpoint,
            )
            // Taken per loop pass, so the check at the end counts only this provider's
            // evaluations.
            val previousEvaluations = evaluations

            status = AccountAuthStatus.SignedOut()
            entitlement = PersonalEntitlementType.FREE
            assertEquals(
                "ACCOUNT_REQUIRED",
                assertFailsWith<PersonalExecutionDeniedException> {
                    gate.requireExecution(provider)
                }.code,
            )
            // Signed out means denied before evaluation, even for providers that need Premium.
            assertEquals(previousEvaluations, evaluations)

            status = signedIn
            assertEquals(
                "PREMIUM_REQUIRED",
                assertFailsWith<PersonalExecutionDeniedException> {
                    gate.requireExecution(provider)
                }.code,
            )
            entitlement = PersonalEntitlementType.PREMIUM
            gate.requireExecution(provider)
            // Two evaluations here: the Free denial and the Premium success.
            assertEquals(previousEvaluations + 2, evaluations)
            // These provider types stay non-local whatever location metadata they carry.
            assertFalse(provider.copy(locationType = ExecutionLocation.LOCAL).isPersonalLocalProvider())
        }
    }

    @Test
    fun only_supported_literal_loopback_endpoints_grant_local_provider_classification() {
        for (endpoint in listOf(
            "http://localhost:11434",
            "http://127.0.0.2:11434",
            "http://[::1]:11434",
        )) {
            assertTrue(local().copy(endpoint = endpoint).isPersonalLocalProvider())
        }
        // Rejected: a non-HTTP scheme, an address with an out-of-range octet, a non-loopback name,
        // and a string that does not parse as a URI.
        for (endpoint in listOf(
            "file:///tmp/model",
            "http://127.999.0.1",
            "http://local.invalid",
            "not a URI",
        )) {
            assertFalse(local().copy(endpoint = endpoint).isPersonalLocalProvider())
        }
    }

    @Test
    fun authority_for_a_different_account_cannot_execute_and_outages_do_not_fabricate_Free_state() = runTest {
        // The response allows PREMIUM, but for accountId "other". The gate must refuse it instead
        // of trusting the entitlement.
        val mismatched = PersonalExecutionGate(
            accountStatus = { signedIn },
            evaluateCapability = { capability ->
                AccountAuthControlPlaneResult.Success(
                    PersonalCapabilityResponse(
                        accountId = "other",
                        capability = capability,
                        allowed = true,
                        code = null,
                        entitlement = PersonalEntitlementType.PREMIUM,
                        evaluatedAt = 0,
                    ),
                )
            },
        )
        assertEquals(
            "CONTROL_PLANE_RESPONSE_INVALID",
            assertFailsWith<PersonalExecutionDeniedException> {
                mismatched.requireExecution(cloud())
            }.code,
        )

        // An evaluator Failure must surface its own code. It must not be read as Free, which would
        // produce PREMIUM_REQUIRED.
        val offline = PersonalExecutionGate(
            accountStatus = { signedIn },
            evaluateCapability = {
                AccountAuthControlPlaneResult.Failure(
                    503,
                    "CONTROL_PLANE_UNAVAILABLE",
                    "unavailable",
                )
            },
        )
        val denied = assertFailsWith<PersonalExecutionDeniedException> {
            offline.requireExecution(cloud())
        }
        assertEquals("CONTROL_PLANE_UNAVAILABLE", denied.code)
        // Local execution still works while the control plane is down, because it needs no
        // evaluation.
        offline.requireExecution(local())
        // The gate only reads account status through its lambda. No denial changed the test's
        // status.
        assertEquals(signedIn, status)
    }

    /**
     * The base local provider is Ollama on localhost with LOCAL location and LOCAL_ONLY privacy.
     * Both timestamps are the epoch, since the tests don't depend on them.
     */
    private fun local() = ProviderDto(
        id = "provider",
        type = ProviderType.OLLAMA,
        label = "Local",
        endpoint = "http://localhost:11434",
        locationType = ExecutionLocation.LOCAL,
        defaultPrivacy = PrivacyClassification.LOCAL_ONLY,
        supportsTools = true,
        healthStatus = HealthStatus.ONLINE,
        lastSyncedAt = Instant.fromEpochMilliseconds(0),
        updatedAt = Instant.fromEpochMilliseconds(0),
    )

    /**
     * The cloud variant changes type, endpoint, location and privacy together, so only the fields
     * a test copies back differ from it.
     */
    private fun cloud() = local().copy(
        type = ProviderType.AZURE_AI_FOUNDRY,
        endpoint = "https://models.example.test",
        locationType = ExecutionLocation.CLOUD,
        defaultPrivacy = PrivacyClassification.PUBLIC_CLOUD,
    )
}
