package app.host.security

import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import java.math.BigInteger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Which roles a verified principal holds: [subject] is its Entra object id, [tenantId] the
 * directory it signed in from, [claims] the token's claims as string lists (a group list, say).
 */
fun interface RoleResolver {
    fun rolesFor(subject: String, tenantId: String, claims: Map<String, List<String>>): Set<HumanRole>
}

/** Roles bound to explicit object or group ids by configuration, never inferred from a name. */
class ConfiguredRoleResolver(private val bindings: Map<HumanRole, Set<String>>) : RoleResolver {
    override fun rolesFor(subject: String, tenantId: String, claims: Map<String, List<String>>): Set<HumanRole> {
        // The subject's own id counts alongside its groups, so a binding may name a user or a
        // group.
        val ids = setOf(subject) + claims["groups"].orEmpty()
        // A principal gets every role whose id set it intersects. A role bound to no ids is never
        // granted.
        return bindings.filterValues { bound -> bound.any { it in ids } }.keys
    }

    companion object {
        /**
         * Parses `ROLE=id[,id...][;ROLE=id...]`, where each id is a user object id or a group id.
         * An unknown role name is a configuration error, not a silently dropped binding.
         */
        fun fromEnvMap(value: String): ConfiguredRoleResolver = ConfiguredRoleResolver(
            value.split(';').map(String::trim).filter(String::isNotEmpty).associate { entry ->
                val (role, ids) = entry.split('=', limit = 2).takeIf { it.size == 2 }
                    ?: throw HostedIdentityConfigurationException("ENTRA_ROLE_MAP_INVALID", "entry without '='")
                // Role names must match exactly, case included.
                val parsed = HumanRole.entries.firstOrNull { it.name == role.trim() }
                    ?: throw HostedIdentityConfigurationException("ENTRA_ROLE_MAP_INVALID", "unknown role")
                // A role named in two entries keeps only the later entry's ids.
                parsed to ids.split(',').map(String::trim).filter(String::isNotEmpty).toSet()
            },
        )
    }
}

/**
 * What an Entra ID (or Entra External ID) access token must match to be admitted: the directory
 * [tenantId], the API's own [clientId] as audience, the exact [issuer], signing keys from
 * [jwksUrl]. When set, [requiredScope] must be one of the delegated scopes and
 * [authorizedClientId] the client the token was issued to (`azp`). Roles come from [roleMapper].
 */
class EntraIdConfig(
    val tenantId: String,
    val clientId: String,
    val issuer: String,
    val jwksUrl: String,
    val roleMapper: RoleResolver,
    val requiredScope: String? = null,
    val authorizedClientId: String? = null,
) {
    companion object {
        /**
         * The sign-in settings of [env], or null when no role map is configured (the host then
         * admits only its bootstrap owner; the desktop's own account sign-in also reads the
         * authority settings, but grants no host roles). `COLTER_ENTRA_AUTHORITY` gives the issuer
         * (`<authority>/v2.0`) and signing keys (`<authority>/discovery/v2.0/keys`);
         * `COLTER_ENTRA_API_SCOPE` (`api://<api client>/<scope>`) the audience and required
         * scope; `COLTER_ENTRA_CLIENT_ID` the browser client tokens must be issued to;
         * `COLTER_ENTRA_ROLE_MAP` which object or group ids hold which role. A partial
         * configuration is refused rather than run with fewer checks.
         */
        fun fromEnv(env: Map<String, String>): EntraIdConfig? {
            // Without a role map the hosted Entra sign-in is off. Once a role map is set, every
            // other setting is required.
            val roleMap = env["COLTER_ENTRA_ROLE_MAP"]?.trim()?.takeIf(String::isNotEmpty) ?: return null
            fun required(key: String) = env[key]?.trim()?.takeIf(String::isNotEmpty)
                ?: throw HostedIdentityConfigurationException("ENTRA_NOT_CONFIGURED", "$key is missing")
            // Trailing slashes are trimmed so the issuer and key URL get no doubled slash.
            val authority = required("COLTER_ENTRA_AUTHORITY").trimEnd('/')
            val scope = required("COLTER_ENTRA_API_SCOPE")
            val match = Regex("api://([^/]+)/(.+)").matchEntire(scope)
                ?: throw HostedIdentityConfigurationException("ENTRA_API_SCOPE_INVALID", "expected api://<client>/<scope>")
            return EntraIdConfig(
                tenantId = required("COLTER_ENTRA_TENANT_ID"),
                clientId = match.groupValues[1],
                issuer = "$authority/v2.0",
                jwksUrl = "$authority/discovery/v2.0/keys",
                roleMapper = ConfiguredRoleResolver.fromEnvMap(roleMap),
                requiredScope = match.groupValues[2],
                authorizedClientId = required("COLTER_ENTRA_CLIENT_ID"),
            )
        }
    }
}

/**
 * RS256 signature check against the signing keys published at [jwksUrl]. Keys are cached by key
 * id; an unknown key id fetches the key set again (at most once per [refetchInterval]), so a
 * rotated key is picked up. [fetch] performs the HTTP GET, so the key endpoint is injectable.
 */
class JwtSignatureVerifier(
    private val jwksUrl: String,
    private val fetch: (String) -> String = ::httpGet,
    private val refetchInterval: Duration = Duration.ofSeconds(30),
) {
    private val keyCache = ConcurrentHashMap<String, PublicKey>()
    @Volatile private var lastFetchNanos: Long? = null

    fun verify(kid: String, signingInput: ByteArray, signature: ByteArray): Boolean {
        // A miss refreshes at most once; a kid that is still unknown, perhaps because the refresh
        // was throttled, is refused.
        val key = keyCache[kid] ?: refresh().let { keyCache[kid] } ?: return false
        return runCatching {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                update(signingInput)
                verify(signature)
            }
        }.getOrDefault(false)
    }

    /**
     * Concurrent misses queue here; a later caller sees the fresh timestamp and returns without
     * fetching.
     */
    @Synchronized
    private fun refresh() {
        val last = lastFetchNanos
        // The timestamp is set before fetching, so even a failing endpoint is called at most once
        // per interval, however many unknown kids arrive.
        if (last != null && System.nanoTime() - last < refetchInterval.toNanos()) return
        lastFetchNanos = System.nanoTime()
        // A failed or malformed fetch leaves the cache as it was. Keys are only added or replaced,
        // never evicted.
        val keys = runCatching { Json.parseToJsonElement(fetch(jwksUrl)).jsonObject["keys"]?.jsonArray }.getOrNull() ?: return
        keys.forEach { element ->
            val jwk = element as? JsonObject ?: return@forEach
            if (jwk.string("kty") != "RSA") return@forEach
            val kid = jwk.string("kid") ?: return@forEach
            val n = jwk.string("n") ?: return@forEach
            val e = jwk.string("e") ?: return@forEach
            runCatching {
                // Signum 1: n and e are unsigned big-endian magnitudes. A key that fails to build
                // is skipped.
                KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, b64url(n)), BigInteger(1, b64url(e))))
            }.onSuccess { keyCache[kid] = it }
        }
    }

    private companion object {
        private val client: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build() }

        fun httpGet(url: String): String {
            val response = client.send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            // Any status other than 200 throws, and refresh treats that as a failed fetch.
            check(response.statusCode() == 200) { "signing keys answered ${response.statusCode()}" }
            return response.body()
        }
    }
}

/**
 * Admits a human by an Entra ID access token: RS256 signature from the configured key set, exact
 * issuer, audience and directory, a live lifetime (issued no more than [ISSUED_AT_SKEW_SECONDS] in
 * the future), the required scope and authorized client when configured, and at least one mapped
 * role. Anything else is refused (null), never admitted with less. The Entra object id is the
 * stable identity. A token that shows MFA (`amr` holds `mfa`, or `acr` is `2`) records its issue
 * time as the step-up time; one without still signs in, but cannot step up.
 */
class EntraIdJwtValidator(
    private val config: EntraIdConfig,
    private val verifier: JwtSignatureVerifier = JwtSignatureVerifier(config.jwksUrl),
) : AuthIdentityProvider {
    /**
     * Any parse or decode failure becomes a refusal, never an exception to the caller.
     */
    override fun validate(token: String, now: Instant): AuthenticatedHuman? = runCatching { admit(token, now) }.getOrNull()

    private fun admit(token: String, now: Instant): AuthenticatedHuman? {
        val parts = token.split('.')
        // Exactly header, payload and signature, none empty, so a token with an empty signature is
        // refused.
        if (parts.size != 3 || parts.any(String::isEmpty)) return null
        val header = Json.parseToJsonElement(String(b64url(parts[0]), Charsets.UTF_8)).jsonObject
        // alg is pinned before any key is used; "none" or HMAC headers are refused.
        if (header.string("alg") != "RS256") return null
        val kid = header.string("kid") ?: return null
        // The signature is checked over the exact encoded text before any claim is read.
        if (!verifier.verify(kid, "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII), b64url(parts[2]))) return null

        val claims = Json.parseToJsonElement(String(b64url(parts[1]), Charsets.UTF_8)).jsonObject
        if (claims.string("iss") != config.issuer) return null
        // aud may be a string or an array; the API's client id must be among its values.
        if (config.clientId !in claims.strings("aud")) return null
        if (claims.string("tid") != config.tenantId) return null
        val exp = claims.long("exp") ?: return null
        val iat = claims.long("iat") ?: return null
        // exp is exclusive: a token expiring at now is refused. iat may lead the clock by at most
        // 60 s.
        if (exp <= now.epochSeconds || iat > now.epochSeconds + ISSUED_AT_SKEW_SECONDS) return null
        claims.long("nbf")?.let { if (it > now.epochSeconds + ISSUED_AT_SKEW_SECONDS) return null }
        // scp is space-separated, and one entry must equal the scope exactly.
        config.requiredScope?.let { scope -> if (scope !in claims.string("scp").orEmpty().split(' ')) return null }
        config.authorizedClientId?.let { client -> if (claims.string("azp") != client) return null }

        // The object id, not sub, is the identity, and a blank one is refused.
        val objectId = claims.string("oid")?.takeIf(String::isNotBlank) ?: return null
        // Every claim is offered as a string list; numbers, booleans and objects become empty
        // lists.
        val listClaims = claims.mapValues { (key, _) -> claims.strings(key) }
        val roles = config.roleMapper.rolesFor(objectId, config.tenantId, listClaims)
        // A genuine token with no mapped role is still refused.
        if (roles.isEmpty()) return null
        // With MFA the step-up time is iat, so the policy engine's cool-down counts from issue:
        // with the default 300 s, a token issued 301 s ago cannot approve high-impact actions.
        val mfa = "mfa" in claims.strings("amr") || claims.string("acr") == "2"
        return AuthenticatedHuman(
            userId = objectId,
            displayName = claims.string("name") ?: objectId,
            identityProvider = config.issuer,
            tenantMemberships = listOf(config.tenantId),
            roleMemberships = HumanRole.entries.filter { it in roles },
            sessionExpiresAt = Instant.fromEpochSeconds(exp),
            mfaVerified = mfa,
            stepUpAuthAt = if (mfa) Instant.fromEpochSeconds(iat) else null,
        )
    }

    private companion object {
        /** Clock difference tolerated for a token issued "in the future". */
        const val ISSUED_AT_SKEW_SECONDS = 60L
    }
}

/**
 * Padding is trimmed so padded and unpadded segments decode alike.
 */
private fun b64url(text: String): ByteArray = Base64.getUrlDecoder().decode(text.trimEnd('='))

/**
 * Only string values count; a numeric or boolean claim reads as null.
 */
private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/**
 * Reads the primitive's content, so a quoted number such as "1700000000" is accepted too.
 */
private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/** A claim as a list of strings: an array's string members, or a single string value. */
private fun JsonObject.strings(key: String): List<String> = when (val value = this[key]) {
    is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
    is JsonPrimitive -> listOfNotNull(value.takeIf { it.isString }?.content)
    else -> emptyList()
}
