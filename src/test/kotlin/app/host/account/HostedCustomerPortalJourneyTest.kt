package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import io.ktor.server.testing.testApplication
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Test

/** A customer's support and privacy requests, from the desktop and (later) the hosted portal. */
class HostedCustomerPortalJourneyTest {
    @Test
    fun desktop_support_feedback_and_privacy_export_go_to_the_control_plane_and_are_never_cached() = testApplication {
        HostedCustomerPortalJourneyTestDesktopFlow().run(this)
    }

    /**
     * The control plane's support and privacy endpoints under [baseUrl]. A call must carry the
     * session's bearer token and session family, and, unless [hostedRealm], the desktop's device
     * id; anything else is refused as the control plane would.
     */
    class SupportAndPrivacyControlPlaneExecutor(
        private val baseUrl: String,
        private val hostedRealm: Boolean,
    ) : HttpExecutor {
        val requests: MutableList<Pair<String, Map<String, String>>> = CopyOnWriteArrayList()

        private fun authorised(headers: Map<String, String>): Boolean =
            headers["Authorization"]?.startsWith("Bearer ") == true &&
                headers["X-Colter-Session-Family"] != null &&
                (hostedRealm || headers["X-Colter-Device-Id"] != null)

        override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>): HttpResponseResult {
            requests += endpoint.url to extraHeaders
            if (!authorised(extraHeaders)) return HttpResponseResult(401, """{"code":"UNAUTHENTICATED"}""")
            val prefix = "$baseUrl/privacy-requests/export?tenantId="
            if (!endpoint.url.startsWith(prefix)) return HttpResponseResult(404, """{"code":"NOT_FOUND"}""")
            val tenantId = endpoint.url.removePrefix(prefix)
            return HttpResponseResult(200, """{"tenantId":"$tenantId","exportId":"export-$tenantId","status":"READY"}""", "application/json")
        }

        override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>) =
            HttpResponseResult(404, """{"code":"NOT_FOUND"}""")

        override suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>): HttpResponseResult {
            requests += endpoint.url to extraHeaders
            if (!authorised(extraHeaders)) return HttpResponseResult(401, """{"code":"UNAUTHENTICATED"}""")
            if (endpoint.url != "$baseUrl/support/feedback") return HttpResponseResult(404, """{"code":"NOT_FOUND"}""")
            val key = extraHeaders["Idempotency-Key"] ?: return HttpResponseResult(400, """{"code":"IDEMPOTENCY_KEY_REQUIRED"}""")
            return HttpResponseResult(201, """{"ticketId":"ticket-$key","status":"RECEIVED"}""", "application/json")
        }
    }
}
