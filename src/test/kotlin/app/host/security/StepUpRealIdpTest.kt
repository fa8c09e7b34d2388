package app.host.security

import app.host.persistence.Database
import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalRejectionReason
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AutoLevel
import app.shared.domain.ClassifiedAction
import app.shared.domain.HumanRole
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Instant
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Conformance test checking that MFA step-up authentication gates high-impact actions
 * end-to-end with a test-signed Entra ID JWT.
 *
 * Uses a real RSA keypair and JWT signature verification via JwtSignatureVerifier,
 * covering the chain: signed Entra token → JWT validation → AuthenticatedHuman →
 * DeterministicPolicyEngine → HIGH_IMPACT step-up gate.
 *
 * Cases:
 *   1. No MFA claim (empty amr, no acr) → HIGH_IMPACT DENIED with STEP_UP_AUTH_NOT_MET
 *   2. amr=[mfa] claim present + fresh iat → HIGH_IMPACT GRANTED
 *   3. acr=2 claim present + fresh iat → HIGH_IMPACT GRANTED
 *   4. amr=[mfa] but iat stale (10 minutes old) → HIGH_IMPACT DENIED
 */
class StepUpRealIdpTest {

    // Real RSA-2048 keypair used to sign test Entra JWTs.
    private val keypair: KeyPair = KeyPairGenerator.getInstance("RSA").also { it.initialize(2048) }.generateKeyPair()
    private val kid = "stepup-key-1"
    /**
     * Fixed clock so every case is deterministic; iat and exp are derived from this same instant.
     */
    private val nowJ = Instant.parse("2025-01-01T00:00:00Z")
    /**
     * Same instant as nowJ at second precision, so the stepUpAuthAt == now comparisons can match
     * exactly.
     */
    private val now = kotlinx.datetime.Instant.fromEpochSeconds(nowJ.epochSecond)

    private val config = EntraIdConfig(
        tenantId = "entra-tenant-sample",
        clientId = "demoapp-app-client-id",
        issuer = "https://login.microsoftonline.com/entra-tenant-sample/v2.0",
        jwksUrl = "https://login.microsoftonline.com/entra-tenant-sample/discovery/v2.0/keys",
        roleMapper = { _, _, claims ->
            (claims["groups"] ?: emptyList()).mapNotNull { g ->
                when (g) { "group-owner" -> HumanRole.OWNER; else -> null }
            }.toSet()
        },
    )

    // Real JwtSignatureVerifier with the test public key pre-injected into the key cache.
    private val verifier = JwtSignatureVerifier(config.jwksUrl).also { v ->
        val cacheField = JwtSignatureVerifier::class.java.getDeclaredField("keyCache")
        // keyCache is private, so reflection seeds it; a kid match in the cache is meant to let
        // verification proceed without a JWKS fetch.
        cacheField.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        (cacheField.get(v) as MutableMap<String, java.security.PublicKey>)[kid] = keypair.public
    }

    /**
     * A fresh validator per test keeps cases independent while sharing the one seeded verifier.
     */
    private fun validator() = EntraIdJwtValidator(config, verifier)

    // ── JWT builder ───────────────────────────────────────────────────────────

    /**
     * Builds a properly structured Entra ID v2.0 token, signed with the test RSA key.
     *
     * @param amr MFA amr values; pass listOf("mfa") for fresh MFA, emptyList() for no MFA.
     * @param acr Optional acr claim (step-up); null if not present.
     * @param iat Issued-at epoch seconds; defaults to now.
     * @param exp Expiry epoch seconds; defaults to 1 h from now.
     */
    private fun token(
        amr: List<String> = listOf("mfa"),
        acr: String? = null,
        iat: Long = nowJ.epochSecond,
        exp: Long = nowJ.epochSecond + 3600,
        groups: List<String> = listOf("group-owner"),
    ): String {
        // kid must equal the key placed in the cache; a different value leaves no public key to
        // verify against.
        val header = """{"alg":"RS256","kid":"$kid","typ":"JWT"}"""
        // Values are quoted without escaping, so they must not contain quotes or backslashes.
        val groupsJson = groups.joinToString(",") { "\"$it\"" }
        val amrJson    = amr.joinToString(",") { "\"$it\"" }
        val payload = buildString {
            append("{")
            append("\"iss\":\"${config.issuer}\",")
            append("\"aud\":\"${config.clientId}\",")
            append("\"tid\":\"${config.tenantId}\",")
            append("\"oid\":\"user-oid-owner\",")
            append("\"sub\":\"user-oid-owner\",")
            append("\"iat\":$iat,")
            append("\"exp\":$exp,")
            append("\"name\":\"Owner\",")
            append("\"groups\":[$groupsJson],")
            append("\"amr\":[$amrJson]")
            // acr is appended only when given, so "no acr" tokens lack the claim entirely rather
            // than carrying null.
            if (acr != null) append(",\"acr\":\"$acr\"")
            append("}")
        }
        // Signing input is base64url(header) + "." + base64url(payload), as JWS requires for
        // RS256.
        val signingInput = "${b64(header)}.${b64(payload)}"
        val sig = Signature.getInstance("SHA256withRSA").apply {
            initSign(keypair.private)
            // The signing input is pure base64url text, so US-ASCII yields the same bytes the
            // verifier sees.
            update(signingInput.toByteArray(Charsets.US_ASCII))
        }.sign()
        // Signature uses the same unpadded base64url form; padding characters would break the
        // three-part token.
        return "$signingInput.${Base64.getUrlEncoder().withoutPadding().encodeToString(sig)}"
    }

    /**
     * Unpadded URL-safe alphabet, as JWT segments require.
     */
    private fun b64(json: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(json.toByteArray(Charsets.UTF_8))

    /**
     * HIGH_IMPACT class is what triggers the step-up gate; the other fields only need to be
     * plausible.
     */
    private fun highImpactAction(human: AuthenticatedHuman) = ClassifiedAction(
        executiveId         = "exec-fin",
        tenantId            = config.tenantId,
        actionType          = "MONEY_MOVEMENT",
        target              = "bank-account-1",
        contentHash         = "content-hash-1",
        riskClass           = ActionRiskClass.HIGH_IMPACT,
        policyVersion       = "stepup-1.0-test",
        autoLevel           = AutoLevel.L4_HIGH_IMPACT,
        reversible          = false,
        providerGuarantee   = true,
        actionHash          = "hash-1",
        classifiedAt        = now,
    )

    // ── Policy engine ─────────────────────────────────────────────────────────

    private fun policyEngine(): DeterministicPolicyEngine {
        // Each engine gets its own temp directory, so approval records never leak between tests.
        val dir = Files.createTempDirectory("demoapp-stepup")
        val path = "$dir/app.db"
        val db = Database.open(path)
        // The store borrows connections from this db.
        val store = SqliteApprovalBindingStore { db.withConnection { it } }
        return DeterministicPolicyEngine(approvalStore = store, policyVersion = "stepup-1.0-test")
    }

    // ── Tests ─────────────────────────────────────────────────────────────────

    @Test
    fun STEP_UP_VERIFIED_when_Entra_token_carries_amr_mfa() {
        // validate returns null on a bad token, so the null-safe check fails with a clear message
        // before the !! below.
        val human = validator().validate(token(amr = listOf("mfa")), now)
        assertEquals(true, human?.mfaVerified)
        // With amr=[mfa], step-up time is taken from iat, which here equals now.
        assertEquals(now, human!!.stepUpAuthAt)

        val engine = policyEngine()
        val result = engine.grantApproval(highImpactAction(human), human, now)
        assertTrue(result is ApprovalGrantResult.Granted,
            "HIGH_IMPACT approval must be granted when fresh step-up auth is present - got $result")
    }

    /**
     * acr="2" with empty amr must alone count as MFA.
     */
    @Test
    fun STEP_UP_VERIFIED_when_Entra_token_carries_acr_2() {
        val human = validator().validate(token(amr = emptyList(), acr = "2"), now)
        assertEquals(true, human?.mfaVerified)
        assertEquals(now, human!!.stepUpAuthAt)

        val engine = policyEngine()
        val result = engine.grantApproval(highImpactAction(human), human, now)
        assertTrue(result is ApprovalGrantResult.Granted,
            "HIGH_IMPACT approval must be granted when acr=2 step-up is present - got $result")
    }

    @Test
    fun STEP_UP_NOT_MET_when_Entra_token_has_no_MFA() {
        // Empty amr and no acr: the user is still authenticated, just without MFA.
        val human = validator().validate(token(amr = emptyList()), now)
        assertEquals(false, human?.mfaVerified)
        // No MFA claim means no step-up time at all, not a zero or epoch value.
        assertEquals(null, human!!.stepUpAuthAt)

        val engine = policyEngine()
        val result = engine.grantApproval(highImpactAction(human), human, now)
        assertTrue(result is ApprovalGrantResult.Rejected,
            "HIGH_IMPACT approval must be DENIED when step-up auth is absent")
        val rejection = result as ApprovalGrantResult.Rejected
        assertEquals(ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET, rejection.reason,
            "rejection reason must be STEP_UP_AUTH_NOT_MET - voice alone must not authorize high-impact")
    }

    @Test
    fun STEP_UP_NOT_MET_for_a_hosted_sign_in_whose_record_was_refreshed_just_now() {
        val human = AuthenticatedHuman(
            externalUserId = "user-oid-owner", tenantId = "Owner", hostedSubject = config.issuer,
            hostedTenantMemberships = listOf(config.tenantId), effectiveRoles = listOf(HumanRole.OWNER),
            notAfter = kotlinx.datetime.Instant.fromEpochSeconds(nowJ.epochSecond + 3600), roleConfirmed = true, denormalizedAt = now,
        )
        val result = policyEngine().grantApproval(highImpactAction(human), human, now)
        assertEquals(ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET, (result as? ApprovalGrantResult.Rejected)?.reason)
    }

    @Test
    fun STEP_UP_EXPIRED_when_MFA_iat_is_older_than_the_freshness_window() {
        // iat is 10 minutes before now, outside the freshness window.
        val staleIat = nowJ.epochSecond - 600L
        // exp stays an hour ahead so only step-up freshness, not token validity, is under test.
        val human = validator().validate(
            token(iat = staleIat, exp = nowJ.epochSecond + 3600),
            now,
        )
        // MFA is still recorded as verified; the rejection must come from age (600 s before now),
        // not absence.
        assertEquals(true, human?.mfaVerified)

        val engine = policyEngine()
        val result = engine.grantApproval(highImpactAction(human!!), human, now)
        assertTrue(result is ApprovalGrantResult.Rejected,
            "HIGH_IMPACT approval must be DENIED when step-up auth is outside the freshness window")
        assertEquals(ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET, (result as ApprovalGrantResult.Rejected).reason,
            "stale step-up auth must be rejected - no reuse of stale approval")
    }
}
