package app.host.security

import app.shared.domain.HumanRole
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.text.Charsets
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

/**
 * Contract test suite for the Entra ID validator.
 *
 * Runs against the real JWT validation and deterministic role mapping code paths
 * (not mocks of the validator itself) and checks that the validator:
 * - rejects a valid token with the wrong issuer
 * - rejects a valid token with the wrong audience
 * - rejects a valid token from the wrong Entra tenant
 * - rejects an expired / not-yet-valid token
 * - accepts a valid token and maps deterministic roles
 * - denies a principal it does not recognise (fail closed)
 *
 * Tokens are real, signed RS256 compact tokens built in this test. The test keypair's
 * public key is injected into `JwtSignatureVerifier`'s key cache so the production
 * signature verifier is exercised against tokens signed with the matching private key.
 */
class EntraIdContractTest {

    /**
     * A new 2048-bit key pair is made for each test instance, because JUnit creates a fresh
     * instance per test method. This makes setup slow but keeps tests isolated from each other.
     */
    private val keypair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val kid = "test-key-1"
    /**
     * A fixed clock is passed to every validate call, so the expiry and issued-at checks give the
     * same result on every run.
     */
    private val now = Instant.parse("2025-01-01T00:00:00Z")

    private val config = EntraIdConfig(
        tenantId = "entra-tenant-sample",
        clientId = "sample-app-client-id",
        issuer = "https://login.microsoftonline.com/entra-tenant-sample/v2.0",
        jwksUrl = "https://login.microsoftonline.com/entra-tenant-sample/discovery/v2.0/keys",
        // deterministic mapping: approved group id -> HumanRole.
        roleMapper = { _, _, claims ->
            val groups = claims["groups"] ?: emptyList()
            groups.mapNotNull {
                // A group with no mapping gives no role. A token whose groups are all unknown
                // therefore ends with an empty role set, and the unmapped-principal test expects
                // that to be denied.
                when (it) {
                    "group-owner" -> HumanRole.OWNER
                    "group-operator" -> HumanRole.OPERATOR
                    "group-auditor" -> HumanRole.AUDITOR
                    "group-advisor" -> HumanRole.ADVISOR_VIEWER
                    else -> null // unknown group -> no role
                }
            }.toSet()
        },
        requiredScope = "control.access",
        authorizedClientId = "founder-hq-client-id",
    )

    /**
     * Reflection puts the test public key straight into the verifier's key cache, so nothing is
     * fetched from the jwksUrl. If the field name "keyCache" or its map type changes, this setup
     * throws before any test runs.
     */
    private val testVerifier = JwtSignatureVerifier(config.jwksUrl).also {
        // inject the test public key under the test kid, simulating a cached JWKS fetch.
        val field = JwtSignatureVerifier::class.java.getDeclaredField("keyCache")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val cache = field.get(it) as ConcurrentHashMap<String, PublicKey>
        cache[kid] = keypair.`public`
    }

    private val validator = EntraIdJwtValidator(config, testVerifier)

    private fun token(
        issuer: String = config.issuer,
        audience: String = config.clientId,
        tenantId: String = config.tenantId,
        subject: String = "user-oid-123",
        objectId: String = subject,
        issuedAt: Long = now.epochSeconds,
        expiresAt: Long = now.epochSeconds + 3600,
        groups: List<String> = listOf("group-owner"),
        amr: List<String> = listOf("mfa"),
        scope: String? = "control.access",
        authorizedParty: String? = "founder-hq-client-id",
        extraClaims: Map<String, String> = emptyMap(),
    ): String {
        val header = """{"alg":"RS256","kid":"$kid","typ":"JWT"}"""
        // The JSON is built by hand with no escaping. Claim values containing quotes or
        // backslashes would produce malformed JSON. When scope or authorizedParty is null, that
        // claim is left out completely rather than sent as an empty value.
        val payload = """{"iss":"$issuer","aud":"$audience","tid":"$tenantId","oid":"$objectId","sub":"$subject","iat":$issuedAt,"exp":$expiresAt,"name":"Test User","groups":[${groups.joinToString(",") { "\"$it\"" }}],"amr":[${amr.joinToString(",") { "\"$it\"" }}]${scope?.let { ",\"scp\":\"$it\"" } ?: ""}${authorizedParty?.let { ",\"azp\":\"$it\"" } ?: ""}${extraClaims.entries.joinToString("") { ",\"${it.key}\":\"${it.value}\"" }}}"""
        // The text signed here must be byte-for-byte the same as the first two segments of the
        // returned token. The signature covers these exact characters, not the parsed JSON.
        val signingInput = "${b64(header)}.${b64(payload)}".toByteArray(Charsets.US_ASCII)
        val sig = Signature.getInstance("SHA256withRSA").apply {
            initSign(keypair.`private`)
            update(signingInput)
        }.sign()
        // The signature uses base64url without padding, the same encoding as the header and
        // payload.
        return "${b64(header)}.${b64(payload)}.${Base64.getUrlEncoder().withoutPadding().encodeToString(sig)}"
    }

    private fun b64(json: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))

    @Test
    fun REAL_IDP_TOKEN_ACCEPTED() {
        val human = validator.validate(token(), now)
        assertNotNull(human)
        assertEquals("user-oid-123", human.userId)
        assertEquals("Test User", human.displayName)
        assertEquals(listOf("entra-tenant-sample"), human.tenantMemberships)
        assertEquals(listOf(HumanRole.OWNER), human.roleMemberships)
        assertEquals(true, human.mfaVerified)
    }

    @Test
    fun WRONG_ISSUER_DENIED() {
        val human = validator.validate(token(issuer = "https://login.microsoftonline.com/other-tenant/v2.0"), now)
        assertNull(human, "wrong issuer must be rejected - fail closed")
    }

    @Test
    fun WRONG_AUDIENCE_DENIED() {
        val human = validator.validate(token(audience = "some-other-client-id"), now)
        assertNull(human, "wrong audience must be rejected - fail closed")
    }

    @Test
    fun WRONG_ENTRA_TENANT_DENIED() {
        val human = validator.validate(token(tenantId = "other-entra-tenant"), now)
        assertNull(human, "wrong entra tenant (tid mismatch) must be rejected - fail closed")
    }

    @Test
    fun EXPIRED_TOKEN_DENIED() {
        // exp is 10 seconds before now. The test expects this to be rejected, so no clock skew
        // allowance may reach 10 seconds past expiry.
        val human = validator.validate(token(expiresAt = now.epochSeconds - 10), now)
        assertNull(human, "expired token must be rejected - fail closed")
    }

    @Test
    fun NOT_YET_VALID_FUTURE_IAT_DENIED() {
        // iat is 120 seconds after now. The test expects rejection, so any skew allowance for
        // future iat has to be under 120 seconds.
        val human = validator.validate(token(issuedAt = now.epochSeconds + 120), now)
        assertNull(human, "future-issued token (beyond skew) must be rejected")
    }

    @Test
    fun VALID_PRINCIPAL_MAPPED() {
        val human = validator.validate(token(groups = listOf("group-operator")), now)
        assertNotNull(human)
        assertEquals(listOf(HumanRole.OPERATOR), human.roleMemberships)
    }

    @Test
    fun UNMAPPED_PRINCIPAL_DENIED() {
        val human = validator.validate(token(groups = listOf("group-unknown")), now)
        assertNull(human, "principal with no mapped role must be denied - fail closed")
    }

    @Test
    fun REQUIRED_SCOPE_MISSING_DENIED() {
        assertNull(
            validator.validate(token(scope = null), now),
            "a validly signed token without control.access must be rejected",
        )
    }

    @Test
    fun REQUIRED_SCOPE_WRONG_DENIED() {
        assertNull(
            validator.validate(token(scope = "openid profile"), now),
            "a token with unrelated delegated scopes must be rejected",
        )
    }

    @Test
    fun REQUIRED_SCOPE_AMONG_MULTIPLE_ACCEPTED() {
        // The scope claim is a space-separated list. The required scope has to match one of its
        // entries, not the whole string.
        assertNotNull(validator.validate(token(scope = "openid control.access profile"), now))
    }

    @Test
    fun AUTHORIZED_PARTY_MISSING_DENIED() {
        assertNull(
            validator.validate(token(authorizedParty = null), now),
            "a token without the Founder HQ client id must be rejected",
        )
    }

    @Test
    fun WRONG_AUTHORIZED_PARTY_DENIED() {
        assertNull(
            validator.validate(token(authorizedParty = "unapproved-browser-client"), now),
            "a token issued to another client application must be rejected",
        )
    }

    @Test
    fun ENV_ROLE_MAP_CAN_BIND_AN_EXPLICIT_USER_OBJECT_ID() {
        val resolver: RoleResolver = ConfiguredRoleResolver.fromEnvMap("OWNER=user-oid-123")
        assertEquals(
            setOf(HumanRole.OWNER),
            resolver.rolesFor("user-oid-123", config.tenantId, emptyMap()),
        )
    }

    @Test
    fun ENTRA_OBJECT_ID_IS_THE_STABLE_RUNTIME_IDENTITY() {
        // sub and oid are different here. userId has to come from oid.
        val human = validator.validate(token(subject = "pairwise-subject", objectId = "stable-object-id"), now)
        assertNotNull(human)
        assertEquals("stable-object-id", human.userId)
    }

    @Test
    fun MALFORMED_TOKEN_DENIED() {
        // Five segments, two segments and an empty string all return null instead of throwing.
        assertNull(validator.validate("not.a.valid.jwt.format", now))
        assertNull(validator.validate("onlytwo.parts", now))
        assertNull(validator.validate("", now))
    }

    @Test
    fun NO_MFA_flagged_but_token_still_valid_for_non_stepup_path() {
        // An empty amr list does not reject the token. It only leaves mfaVerified false and
        // stepUpAuthAt null.
        val human = validator.validate(token(amr = emptyList()), now)
        assertNotNull(human)
        assertEquals(false, human.mfaVerified)
        assertEquals(null, human.stepUpAuthAt)
    }

    // ─── FORGED-TOKEN tests (the signature-verification boundary) ─────────────
    // A token signed by a key not in the trusted JWKS, and a token whose payload was
    // tampered with after signing, must both be rejected.

    @Test
    fun FORGED_TOKEN_wrong_signing_key_rejected() {
        val attackerKeypair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // same kid the validator would look up, but signed with a different private key —
        // the cached public key for this kid is the legitimate test key, so this sig must NOT verify.
        val header = """{"alg":"RS256","kid":"$kid","typ":"JWT"}"""
        // This payload leaves out scp, azp and amr. Other checks could reject it on their own, so
        // this test alone does not prove the signature check did the rejecting.
        val payload = """{"iss":"${config.issuer}","aud":"${config.clientId}","tid":"${config.tenantId}","oid":"user-oid-attacker","sub":"user-oid-attacker","iat":${now.epochSeconds},"exp":${now.epochSeconds + 3600},"name":"Attacker","groups":["group-owner"]}"""
        val signingInput = "${b64(header)}.${b64(payload)}".toByteArray(Charsets.US_ASCII)
        val sig = Signature.getInstance("SHA256withRSA").apply {
            initSign(attackerKeypair.`private`)
            update(signingInput)
        }.sign()
        val forged = "${b64(header)}.${b64(payload)}.${Base64.getUrlEncoder().withoutPadding().encodeToString(sig)}"
        assertNull(validator.validate(forged, now), "a token signed by a key NOT in the trusted JWKS must be rejected - fail closed")
    }

    @Test
    fun FORGED_TOKEN_payload_mutated_after_signing_rejected() {
        // take a valid token, decode its payload, tamper with a claim (escalate role), re-encode
        // WITHOUT re-signing -> the original signature no longer matches the new payload bytes.
        val valid = token(groups = listOf("group-advisor"))
        val parts = valid.split(".")
        // The decoder has to be the URL-safe one without padding, because that is how the token
        // was encoded. The standard Base64 decoder would reject '-' and '_'.
        val payloadJson = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
        // A role is raised while the header and signature stay exactly the same. The signed bytes
        // and the payload bytes no longer match, so only signature checking can reject this token.
        val tamperedPayload = payloadJson.replace("group-advisor", "group-owner")
        val tamperedPayloadB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(tamperedPayload.toByteArray(Charsets.UTF_8))
        val tampered = "${parts[0]}.$tamperedPayloadB64.${parts[2]}"
        assertNull(
            validator.validate(tampered, now),
            "a token whose payload was mutated after signing must be rejected - fail closed (sig no longer matches)",
        )
    }
}
