/*
 * Gives each signed-in browser session its own control-plane session family per organisation and
 * sends forwarded calls under it. forward hashes the principal and bearer token, reuses an ACTIVE
 * anchor or asks the realm's establish path for a family and stores it, then sends the call with
 * token, family and realm headers. signOut and logoutAll move anchors through REVOCATION_PENDING
 * to REVOKED, and any anchor that is not ACTIVE blocks forwarding for that token and organisation.
 * Outside calls pass through guarded and failureOf, so callers receive
 * AccountAuthControlPlaneResult values instead of exceptions.
 */
package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import app.shared.domain.AuthenticatedHuman
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The hosted portal's side of the account coordinator: calls of signed-in browser sessions
 * (customers, staff, the report renderer) forwarded to the control plane on allowlisted routes
 * only, each under the session family this host established for that principal, browser session
 * and organisation. The family is anchored in [anchors] (hashes only), so it survives restarts; a
 * signed-out family is refused, never established again for the same browser token.
 */
internal class HostedPortalSessions(
    private val config: EntraHostConfig,
    private val httpExecutor: HttpExecutor,
    private val anchors: HostedAssessmentPortalSessionAnchorRepository,
    private val logout: suspend (ControlPlaneLogoutRequest) -> HttpResponseResult,
    private val clock: () -> Long,
) {
    /**
     * Each realm fixes the identity-realm header value and the control-plane paths used to
     * establish and to log out a family.
     */
    enum class Realm(val header: String, val establishPath: String, val logoutPath: String) {
        CUSTOMER("CUSTOMER", "/auth/entra/establish-browser", "/auth/logout"),
        STAFF("STAFF", "/auth/staff/establish-browser", "/auth/staff/logout"),
    }

    /**
     * Lenient parser for control-plane bodies; extra fields in an establish or error answer are
     * ignored.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Forwards [method] [path] for [principal] with the browser's [authorization] header, under the
     * session family of ([principal], token, [organisation]).
     */
    suspend fun forward(
        realm: Realm,
        organisation: String,
        method: AssessmentPortalProxyMethod,
        path: String,
        principal: AuthenticatedHuman,
        authorization: String?,
        jsonBody: String?,
        idempotencyKey: String?,
        requestId: String?,
    ): AccountAuthControlPlaneResult<HttpResponseResult> {
        // A missing or malformed bearer header is refused with 401 before the configuration is
        // even checked.
        val token = bearerToken(authorization)
            ?: return AccountAuthControlPlaneResult.Failure(401, "UNAUTHENTICATED", "A browser session is required")
        if (!config.controlPlaneConfigured) {
            return AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNCONFIGURED", "No account service is configured")
        }
        // The anchor lookup and any establish call run inside guarded as well, so a thrown error
        // there becomes 503 CONTROL_PLANE_UNAVAILABLE.
        return guarded {
            val family = when (val anchored = anchoredFamily(realm, organisation, principal, token, requestId)) {
                is AccountAuthControlPlaneResult.Failure -> return@guarded anchored
                is AccountAuthControlPlaneResult.Success -> anchored.value
            }
            val headers = buildMap {
                put("Authorization", "Bearer $token")
                // The family header ties this call to the anchored family, which differs per
                // organisation for the same token.
                put("X-Colter-Session-Family", family)
                put("X-Colter-Identity-Realm", realm.header)
                // Idempotency and request ids are forwarded only when the caller supplied them.
                idempotencyKey?.let { put("Idempotency-Key", it) }
                requestId?.let { put("X-Request-Id", it) }
            }
            // The path is appended exactly as given, including any query string.
            val endpoint = TrustedEndpoint(config.controlPlaneEndpoint(path))
            val response = when (method) {
                AssessmentPortalProxyMethod.GET -> httpExecutor.get(endpoint, headers)
                // A POST or PUT without a body still sends an empty JSON object.
                AssessmentPortalProxyMethod.POST -> httpExecutor.postJson(endpoint, jsonBody ?: "{}", headers)
                AssessmentPortalProxyMethod.PUT -> httpExecutor.putJson(endpoint, jsonBody ?: "{}", headers)
                else -> return@guarded AccountAuthControlPlaneResult.Failure(405, "METHOD_NOT_ALLOWED", "This method is not forwarded")
            }
            // Non-2xx answers are turned into a Failure that keeps the control plane's status and
            // code where it gave them.
            if (response.isSuccess) AccountAuthControlPlaneResult.Success(response) else failureOf(response)
        }
    }

    /**
     * Signs the browser session out of its portal families: each is marked pending, the control
     * plane asked to revoke it, and only a confirmed revocation marks it revoked. Staff families
     * are included only with [includeStaff].
     */
    suspend fun signOut(
        principal: AuthenticatedHuman,
        authorization: String?,
        idempotencyKey: String,
        includeStaff: Boolean,
    ): AccountAuthControlPlaneResult<Unit> {
        val token = bearerToken(authorization)
            ?: return AccountAuthControlPlaneResult.Failure(401, "UNAUTHENTICATED", "A browser session is required")
        // The same hashes keyed the anchors when they were established, so only this token's
        // families are found.
        val principalHash = HostedAssessmentPortalSessionAnchorRepository.principalKeyHash(principal)
        val tokenHash = HostedAssessmentPortalSessionAnchorRepository.sha256(token)
        // Already revoked anchors are skipped, and staff families are left alone unless
        // includeStaff is set.
        val open = anchors.anchorsForSession(principalHash, tokenHash).filter {
            it.status != HostedAssessmentPortalAnchorStatus.REVOKED && (includeStaff || it.organisationId != STAFF_ORGANISATION)
        }
        // All families are marked pending before any logout call, so one whose logout fails or
        // never runs still blocks forwarding for this token.
        open.forEach { anchors.markRevocationPending(principalHash, tokenHash, it.organisationId, nowSeconds()) }
        // Only the first failure is kept and returned; later anchors are still attempted.
        var failure: AccountAuthControlPlaneResult.Failure? = null
        for (anchor in open) {
            // An anchor in the staff organisation is logged out on the staff path, any other on
            // the customer path.
            val realm = if (anchor.organisationId == STAFF_ORGANISATION) Realm.STAFF else Realm.CUSTOMER
            val result = guarded {
                // Each organisation gets its own idempotency key, for example k1:__staff__, so
                // retries of one sign-out stay distinct per family.
                val response = logout(
                    ControlPlaneLogoutRequest(
                        accessToken = token,
                        sessionFamilyId = anchor.sessionFamilyId,
                        deviceId = "",
                        idempotencyKey = "$idempotencyKey:${anchor.organisationId}",
                        reason = "hosted-portal-sign-out",
                        endpoint = TrustedEndpoint(config.controlPlaneEndpoint(realm.logoutPath)),
                    ),
                )
                if (response.isSuccess) AccountAuthControlPlaneResult.Success(Unit) else failureOf(response)
            }
            // Only a confirmed logout revokes the anchor; a failed one stays REVOCATION_PENDING.
            when (result) {
                is AccountAuthControlPlaneResult.Success -> anchors.revoke(principalHash, tokenHash, anchor.organisationId, nowSeconds())
                is AccountAuthControlPlaneResult.Failure -> failure = failure ?: result
            }
        }
        // Success means every selected family was confirmed revoked, including when there were
        // none.
        return failure ?: AccountAuthControlPlaneResult.Success(Unit)
    }

    /** Signs the principal out everywhere: the control plane first, then every anchor it has here. */
    suspend fun logoutAll(
        principal: AuthenticatedHuman,
        authorization: String?,
        idempotencyKey: String,
    ): AccountAuthControlPlaneResult<Unit> {
        val token = bearerToken(authorization)
            ?: return AccountAuthControlPlaneResult.Failure(401, "UNAUTHENTICATED", "A browser session is required")
        val result = guarded {
            // The logout-all call goes to the control plane's account path regardless of realm and
            // carries only the bearer and idempotency headers.
            val response = httpExecutor.postJson(
                TrustedEndpoint(config.controlPlaneEndpoint("/account/logout-all")),
                "{}",
                mapOf("Authorization" to "Bearer $token", "Idempotency-Key" to idempotencyKey),
            )
            if (response.isSuccess) AccountAuthControlPlaneResult.Success(Unit) else failureOf(response)
        }
        // Anchors are revoked only after the control plane confirms, and then every anchor of the
        // principal: all browser sessions, all organisations, staff included.
        if (result is AccountAuthControlPlaneResult.Success) {
            val principalHash = HostedAssessmentPortalSessionAnchorRepository.principalKeyHash(principal)
            anchors.anchorsForPrincipal(principalHash).forEach {
                anchors.revoke(principalHash, it.browserSessionHash, it.organisationId, nowSeconds())
            }
        }
        return result
    }

    /**
     * Finds or creates the session family for this principal, token and organisation.
     */
    private suspend fun anchoredFamily(
        realm: Realm,
        organisation: String,
        principal: AuthenticatedHuman,
        token: String,
        requestId: String?,
    ): AccountAuthControlPlaneResult<String> {
        val principalHash = HostedAssessmentPortalSessionAnchorRepository.principalKeyHash(principal)
        val tokenHash = HostedAssessmentPortalSessionAnchorRepository.sha256(token)
        // An existing anchor decides alone: ACTIVE reuses its family, while pending or revoked
        // refuses with 401 without asking the control plane, so a signed-out token is never
        // established again.
        anchors.anchor(principalHash, tokenHash, organisation)?.let { anchor ->
            return if (anchor.status == HostedAssessmentPortalAnchorStatus.ACTIVE) {
                AccountAuthControlPlaneResult.Success(anchor.sessionFamilyId)
            } else {
                AccountAuthControlPlaneResult.Failure(401, "SESSION_REVOKED", "This browser session was signed out")
            }
        }
        // The token is sent both in the body and as the bearer header.
        val response = httpExecutor.postJson(
            TrustedEndpoint(config.controlPlaneEndpoint(realm.establishPath)),
            buildJsonObject {
                put("accessToken", token)
                put("organisationId", organisation)
                requestId?.let { put("requestId", it) }
            }.toString(),
            mapOf("Authorization" to "Bearer $token", "X-Colter-Identity-Realm" to realm.header),
        )
        if (!response.isSuccess) return failureOf(response)
        // A body that is not JSON, lacks sessionFamilyId or holds a non-string there counts as 502
        // PORTAL_SESSION_INVALID.
        val family = runCatching { json.parseToJsonElement(response.body).jsonObject["sessionFamilyId"] as? JsonPrimitive }
            .getOrNull()?.takeIf { it.isString }?.content
            ?: return AccountAuthControlPlaneResult.Failure(502, "PORTAL_SESSION_INVALID", "The account service returned no session family")
        val now = nowSeconds()
        // When a concurrent request stored an anchor first, its row is returned, so both requests
        // end up using one family.
        val stored = anchors.insertIfAbsent(
            HostedAssessmentPortalSessionAnchor(principalHash, tokenHash, organisation, family, HostedAssessmentPortalAnchorStatus.ACTIVE, now, now),
        )
        // The stored row may be the concurrent one, and it is only used if it is still ACTIVE.
        return if (stored.status == HostedAssessmentPortalAnchorStatus.ACTIVE) {
            AccountAuthControlPlaneResult.Success(stored.sessionFamilyId)
        } else {
            AccountAuthControlPlaneResult.Failure(401, "SESSION_REVOKED", "This browser session was signed out")
        }
    }

    /** Runs an outside call; an unreachable or failing control plane is a failure, never a throw. */
    private suspend fun <T> guarded(block: suspend () -> AccountAuthControlPlaneResult<T>): AccountAuthControlPlaneResult<T> =
        try {
            block()
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so it is not reported as an unreachable control
            // plane.
            throw e
        } catch (e: Exception) {
            // Any other exception, network or parsing, becomes a uniform 503 with no detail from
            // the exception.
            AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "The account service cannot be reached")
        }

    private fun failureOf(response: HttpResponseResult): AccountAuthControlPlaneResult.Failure {
        // A non-JSON error body leaves body null, so both fields fall back to defaults.
        val body = runCatching { json.parseToJsonElement(response.body).jsonObject }.getOrNull()
        fun field(name: String) = (body?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content
        // Statuses outside 400..599 become 502; for example a 302 yields status 502, code
        // CONTROL_PLANE_HTTP_502 and the message "The account service answered 302".
        val status = if (response.statusCode in 400..599) response.statusCode else 502
        return AccountAuthControlPlaneResult.Failure(
            status,
            field("code") ?: "CONTROL_PLANE_HTTP_$status",
            field("message") ?: "The account service answered ${response.statusCode}",
        )
    }

    /**
     * The clock gives milliseconds and anchors keep whole seconds, truncated; for example 5999
     * gives 5.
     */
    private fun nowSeconds(): Long = clock() / 1000

    /**
     * The scheme is matched case-insensitively and the rest trimmed: "bearer  abc " gives abc,
     * while "Bearer " alone gives null.
     */
    private fun bearerToken(authorization: String?): String? =
        authorization?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    companion object {
        /** The organisation of staff families, kept apart from every customer tenant. */
        const val STAFF_ORGANISATION = "__staff__"
        /** The organisation of customer account calls that belong to no tenant. */
        const val ACCOUNT_ORGANISATION = "__account__"
    }
}
