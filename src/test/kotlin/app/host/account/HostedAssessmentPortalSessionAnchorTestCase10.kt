/*
 * Drives one staff principal through the hosted portal coordinator and checks which method and
 * path pairs it forwards and which it refuses with STAFF_ROUTE_NOT_ALLOWED. One executor instance
 * records every outgoing request, so the checks on its request list, its last portal headers and
 * its establish count all see the same shared history for the whole run. The first call must come
 * before the rest: it triggers the only staff browser establishment and yields the headers whose
 * Authorization value later calls reuse. Allowed routes are checked for success and the STAFF
 * realm header, refused routes for the failure code, and the closing check shows the establish
 * count is still one.
 */
package app.host.account

import app.host.account.HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor
import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Suspending callable that borrows the shared fixture's coordinator and principal helpers; it
 * keeps no state of its own between invocations.
 */
internal class HostedAssessmentPortalSessionAnchorTestCase10(
    private val test: HostedAssessmentPortalSessionAnchorTest,
) {
    /** Executes the test body. */
    suspend operator fun invoke(path: Path, database: Database) {
        // A fresh executor for each run, so the request and establish counts asserted below cover
        // only requests made in this run.
        val executor = HostedPortalExecutor()
        // Built over a repository on the supplied database and the recording executor; every call
        // below goes through this one coordinator.
        val coordinator = test.coordinator(
            repository = HostedAssessmentPortalSessionAnchorRepository(database),
            executor = executor,
        )
        val staff = test.principal("staff-operator")
        // The first staff request, to the identity endpoint, is the one expected to set up the
        // browser session. It must go through the staff establish route exactly once and never
        // through the Entra one.
        val meResult = coordinator.forwardHostedStaffRequest(
            method = AssessmentPortalProxyMethod.GET,
            portalPath = "/auth/staff/me",
            principal = staff,
            authorisation = "Bearer staff-access-token",
        )
        assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(meResult)
        assertEquals(1, executor.requests.count { it.url.endsWith("/auth/staff/establish-browser") })
        assertEquals(0, executor.requests.count { it.url.endsWith("/auth/entra/establish-browser") })
        // Captured once and reused. Later calls pass its Authorization value, which the next
        // checks show is the incoming bearer token passed through unchanged.
        val firstHeaders = executor.lastPortalHeaders()
        assertEquals("STAFF", firstHeaders["X-Colter-Identity-Realm"])
        assertEquals("Bearer staff-access-token", firstHeaders["Authorization"])
        // The session family value is checked by its prefix only, because this test does not fix
        // the rest of it.
        assertTrue(firstHeaders.getValue("X-Colter-Session-Family").startsWith("family-"))

        // A write that carries an idempotency key, made after the session already exists.
        val customersResult = coordinator.forwardHostedStaffRequest(
            method = AssessmentPortalProxyMethod.POST,
            portalPath = "/assessment-commercial/customers",
            principal = staff,
            authorisation = "Bearer staff-access-token",
            requestJson = "{\"organisationName\":\"Synthetic\"}",
            idempotencyKey = "staff-onboarding-1",
        )
        assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(customersResult)
        // Still one: the second call uses the session established by the first instead of
        // establishing again.
        assertEquals(1, executor.establishCount)
        // The idempotency key reaches the portal as an Idempotency-Key header on that forwarded
        // request.
        assertEquals("staff-onboarding-1", executor.lastPortalHeaders()["Idempotency-Key"])
        assertEquals("STAFF", executor.lastPortalHeaders()["X-Colter-Identity-Realm"])

        // GET routes that must be forwarded. Several of them are refused for other methods further
        // down. For example, /customer-profiles/customer-1 accepts GET and PUT but refuses POST,
        // and /assessment-commercial/definition/v1/base-price accepts GET but refuses POST.
        val staffReads = listOf(
            "/founder-hq/operations/health",
            "/founder-hq/guardians/health",
            "/assessment-commercial",
            "/assessment-commercial/catalogue",
            "/assessment-commercial/definition/v1/plan",
            "/assessment-commercial/definition/v1/base-price",
            "/assessment-commercial/customers",
            "/assessment-commercial/customers/account-owners",
            "/assessment-commercial/customers/onboarding-1",
            "/customer-profiles",
            "/customer-profiles/archived",
            "/customer-profiles/archived/customer-1",
            "/customer-profiles/customer-1",
            "/customer-profiles/customer-1/settings/company",
            "/customer-profiles/colter-hq/settings/company",
            "/assessment-commercial/tenants/customer-1/offers",
            "/assessment-commercial/tenants/customer-1/offers/offer-1",
            "/assessment-commercial/tenants/customer-1/orders/order-1/invoice",
            "/assessment-commercial/tenants/customer-1/orders/order-1/invoice/deliveries",
        )
        // Each route is passed as the assertion message, so a failing entry is named in the
        // report. The realm header is rechecked after every forward, not just once.
        staffReads.forEach { route ->
            assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
                coordinator.forwardHostedStaffRequest(
                    method = AssessmentPortalProxyMethod.GET,
                    portalPath = route,
                    principal = staff,
                    authorisation = firstHeaders.getValue("Authorization"),
                ),
                route,
            )
            assertEquals("STAFF", executor.lastPortalHeaders()["X-Colter-Identity-Realm"])
        }
        // POST routes that must be forwarded with an empty JSON body. /customer-profiles and the
        // tenant offers list appear in both this list and the GET list, so those two paths accept
        // either method.
        val postReads = listOf(
            "/customer-profiles",
            "/assessment-commercial/tenants/customer-1/offers",
            "/founder-hq/reporting/customers/search",
            "/founder-hq/reporting/customers/summary",
            "/founder-hq/reporting/invoices/search",
            "/founder-hq/reporting/classifications",
            "/commercial-admin/vouchers/create",
            "/commercial-admin/vouchers/search",
            "/commercial-admin/vouchers/revoke",
        )
        postReads.forEach { route ->
            assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
                coordinator.forwardHostedStaffRequest(
                    method = AssessmentPortalProxyMethod.POST,
                    portalPath = route,
                    principal = staff,
                    authorisation = firstHeaders.getValue("Authorization"),
                    requestJson = "{}",
                ),
                route,
            )
            assertEquals("STAFF", executor.lastPortalHeaders()["X-Colter-Identity-Realm"])
        }
        // Near-misses of allowed routes that must all be refused. They use the wrong method (GET
        // on reporting and voucher search, POST on the health routes, PUT on classifications), add
        // a query string, a fragment or an extra trailing segment, or name an unlisted voucher
        // action. For example, /commercial-admin/vouchers/search is forwarded for POST but refused
        // for GET and for POST with ?environment=TEST.
        listOf(
            AssessmentPortalProxyMethod.POST to "/founder-hq/guardians/health",
            AssessmentPortalProxyMethod.GET to "/founder-hq/guardians/health?source=forged",
            AssessmentPortalProxyMethod.GET to "/founder-hq/guardians/health/foreign",
            AssessmentPortalProxyMethod.GET to "/founder-hq/guardians/health#fragment",
            AssessmentPortalProxyMethod.POST to "/founder-hq/operations/health",
            AssessmentPortalProxyMethod.GET to "/founder-hq/operations/health?tenantId=foreign",
            AssessmentPortalProxyMethod.GET to "/founder-hq/operations/health/foreign",
            AssessmentPortalProxyMethod.GET to "/founder-hq/operations/health#fragment",
            AssessmentPortalProxyMethod.GET to "/founder-hq/reporting/customers/search",
            AssessmentPortalProxyMethod.GET to "/founder-hq/reporting/customers/summary",
            AssessmentPortalProxyMethod.POST to "/founder-hq/reporting/customers/summary/foreign",
            AssessmentPortalProxyMethod.POST to "/founder-hq/reporting/customers/summary?environment=TEST",
            AssessmentPortalProxyMethod.GET to "/founder-hq/reporting/invoices/search",
            AssessmentPortalProxyMethod.POST to "/founder-hq/reporting/invoices/search?environment=TEST",
            AssessmentPortalProxyMethod.PUT to "/founder-hq/reporting/classifications",
            AssessmentPortalProxyMethod.POST to "/founder-hq/reporting/customers/search?tenantId=foreign",
            AssessmentPortalProxyMethod.POST to "/founder-hq/reporting/classifications#other",
            AssessmentPortalProxyMethod.POST to "/founder-hq/reporting/classifications/foreign",
            AssessmentPortalProxyMethod.GET to "/commercial-admin/vouchers/search",
            AssessmentPortalProxyMethod.POST to "/commercial-admin/vouchers/search?environment=TEST",
            AssessmentPortalProxyMethod.POST to "/commercial-admin/vouchers/create/foreign",
            AssessmentPortalProxyMethod.POST to "/commercial-admin/vouchers/unknown",
        ).forEach { (method, route) ->
            val denied = assertIs<AccountAuthControlPlaneResult.Failure>(
                coordinator.forwardHostedStaffRequest(
                    method = method,
                    portalPath = route,
                    principal = staff,
                    authorisation = firstHeaders.getValue("Authorization"),
                    requestJson = "{}",
                ),
            )
            // Every refusal shares this single code, so the test cannot tell a bad method apart
            // from a bad path.
            assertEquals("STAFF_ROUTE_NOT_ALLOWED", denied.code)
        }
        // PUT is allowed on a profile and on the display-name setting of both customer-1 and
        // colter-hq, each with an expectedVersion in the body.
        listOf(
            "/customer-profiles/customer-1",
            "/customer-profiles/customer-1/settings/company/display-name",
            "/customer-profiles/colter-hq/settings/company/display-name",
        ).forEach { route ->
            assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
                coordinator.forwardHostedStaffRequest(
                    method = AssessmentPortalProxyMethod.PUT,
                    portalPath = route,
                    principal = staff,
                    authorisation = firstHeaders.getValue("Authorization"),
                    requestJson = "{\"expectedVersion\":1,\"displayName\":\"Updated\"}",
                ),
                route,
            )
            assertEquals("STAFF", executor.lastPortalHeaders()["X-Colter-Identity-Realm"])
        }

        // Held in a variable because the same two routes are checked again at the end and must
        // then be refused for GET.
        val archiveRoutes = listOf(
            "/customer-profiles/customer-1/deactivate",
            "/customer-profiles/customer-1/archive",
        )
        archiveRoutes.forEach { route ->
            assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
                coordinator.forwardHostedStaffRequest(
                    method = AssessmentPortalProxyMethod.POST,
                    portalPath = route,
                    principal = staff,
                    authorisation = firstHeaders.getValue("Authorization"),
                    requestJson = "{\"expectedVersion\":1}",
                ),
                route,
            )
            assertEquals("STAFF", executor.lastPortalHeaders()["X-Colter-Identity-Realm"])
        }

        // Invitation resend and revoke on an onboarding record are accepted as POST with an
        // expectedVersion body. These checks assert success only, not the realm header.
        listOf("resend", "revoke").forEach { action ->
            assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
                coordinator.forwardHostedStaffRequest(
                    method = AssessmentPortalProxyMethod.POST,
                    portalPath = "/assessment-commercial/customers/onboarding-1/invitation/$action",
                    principal = staff,
                    authorisation = firstHeaders.getValue("Authorization"),
                    requestJson = "{\"expectedVersion\":1}",
                ),
            )
        }

        // All four offer actions are accepted as POST. Pricing-approval is shown further down to
        // be refused for GET.
        listOf("transition", "scope-approval", "pricing-approval", "commercial-approval").forEach { action ->
            assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
                coordinator.forwardHostedStaffRequest(
                    method = AssessmentPortalProxyMethod.POST,
                    portalPath = "/assessment-commercial/tenants/customer-1/offers/offer-1/$action",
                    principal = staff,
                    authorisation = firstHeaders.getValue("Authorization"),
                    requestJson = "{\"expectedVersion\":1}",
                ),
            )
        }
        // The invoice resend carries its own idempotency key, distinct from the earlier one, so
        // the header check that follows proves the key is taken from this request.
        assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
            coordinator.forwardHostedStaffRequest(
                method = AssessmentPortalProxyMethod.POST,
                portalPath = "/assessment-commercial/tenants/customer-1/orders/order-1/invoice/resend",
                principal = staff,
                authorisation = firstHeaders.getValue("Authorization"),
                requestJson = "{}",
                idempotencyKey = "invoice-resend-1",
            ),
        )
        assertEquals("invoice-resend-1", executor.lastPortalHeaders()["Idempotency-Key"])
        // Definition apply accepts POST with a body naming the expected definition hash and
        // evidence reference. GET on the same path is refused further down.
        assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
            coordinator.forwardHostedStaffRequest(
                method = AssessmentPortalProxyMethod.POST,
                portalPath = "/assessment-commercial/definition/v1/apply",
                principal = staff,
                authorisation = firstHeaders.getValue("Authorization"),
                requestJson = "{\"expectedDefinitionSha256\":\"approved\",\"approvalEvidenceReference\":\"reference\"}",
            ),
        )
        // Base-price publish accepts POST with expectedVersion 0. A GET on it, and a POST on the
        // plain base-price path, are both refused below.
        assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
            coordinator.forwardHostedStaffRequest(
                method = AssessmentPortalProxyMethod.POST,
                portalPath = "/assessment-commercial/definition/v1/base-price/publish",
                principal = staff,
                authorisation = firstHeaders.getValue("Authorization"),
                requestJson = "{\"expectedVersion\":0}",
            ),
        )

        // GET routes that must be refused: a dot-dot segment, query strings, a fragment, extra
        // trailing segments, and subpaths outside the allowed set, such as memberships, or
        // settings without the company part. For instance, /customer-profiles/archived/customer-1
        // is allowed, but the same path with /extra is not.
        val offerReads = listOf(
            "/assessment-commercial/customers/onboarding-1/../invitation/resend",
            "/assessment-commercial/customers/onboarding-1?tenantId=foreign",
            "/assessment-commercial/tenants/customer-1/orders/order-1/invoice#other",
            "/assessment-commercial/tenants/customer-1/orders/order-1/invoice/foreign",
            "/assessment-commercial/tenants/customer-1/offers/offer-1/payments",
            "/assessment-commercial/tenants/customer-1/offers/offer-1/transition/foreign",
            "/assessment-commercial/definition/v1/plan/foreign",
            "/assessment-commercial/definition/v1/base-price/publish/foreign",
            "/customer-profiles?tenantId=foreign",
            "/customer-profiles/customer-1/memberships",
            "/customer-profiles/customer-1/settings",
            "/customer-profiles/archived/customer-1/extra",
            "/assessment-commercial/tenants/customer-1/offers/offer-1/foreign",
        )
        offerReads.forEach { route ->
            val invalid = assertIs<AccountAuthControlPlaneResult.Failure>(
                coordinator.forwardHostedStaffRequest(
                    method = AssessmentPortalProxyMethod.GET,
                    portalPath = route,
                    principal = staff,
                    authorisation = firstHeaders.getValue("Authorization"),
                ),
                route,
            )
            assertEquals("STAFF_ROUTE_NOT_ALLOWED", invalid.code)
        }

        // A tenant path outside the staff route set is refused even when the original bearer token
        // is sent.
        val foreignResult = coordinator.forwardHostedStaffRequest(
            method = AssessmentPortalProxyMethod.GET,
            portalPath = "/tenants/foreign/assessment-portal",
            principal = staff,
            authorisation = "Bearer staff-access-token",
        )
        val denied = assertIs<AccountAuthControlPlaneResult.Failure>(foreignResult)
        assertEquals("STAFF_ROUTE_NOT_ALLOWED", denied.code)
        // Action routes accept writes only: GET on pricing-approval is refused, although POST on
        // it succeeded above.
        val readOnlyResult = coordinator.forwardHostedStaffRequest(
            method = AssessmentPortalProxyMethod.GET,
            portalPath = "/assessment-commercial/tenants/customer-1/offers/offer-1/pricing-approval",
            principal = staff,
            authorisation = firstHeaders.getValue("Authorization"),
        )
        val readOnly = assertIs<AccountAuthControlPlaneResult.Failure>(readOnlyResult)
        assertEquals("STAFF_ROUTE_NOT_ALLOWED", readOnly.code)
        // Same rule for definition apply: the POST above succeeded, this GET must fail.
        val wrongMethodResult = coordinator.forwardHostedStaffRequest(
            method = AssessmentPortalProxyMethod.GET,
            portalPath = "/assessment-commercial/definition/v1/apply",
            principal = staff,
            authorisation = firstHeaders.getValue("Authorization"),
        )
        val wrongMethod = assertIs<AccountAuthControlPlaneResult.Failure>(wrongMethodResult)
        assertEquals("STAFF_ROUTE_NOT_ALLOWED", wrongMethod.code)
        // Publish is write-only as well, so a GET on it is refused.
        val priceReadResult = coordinator.forwardHostedStaffRequest(
            method = AssessmentPortalProxyMethod.GET,
            portalPath = "/assessment-commercial/definition/v1/base-price/publish",
            principal = staff,
            authorisation = firstHeaders.getValue("Authorization"),
        )
        val priceRead = assertIs<AccountAuthControlPlaneResult.Failure>(priceReadResult)
        assertEquals("STAFF_ROUTE_NOT_ALLOWED", priceRead.code)
        // The plan route is read-only: GET succeeded in the read list, and POST is refused here.
        val planWriteResult = coordinator.forwardHostedStaffRequest(
            method = AssessmentPortalProxyMethod.POST,
            portalPath = "/assessment-commercial/definition/v1/plan",
            principal = staff,
            authorisation = firstHeaders.getValue("Authorization"),
            requestJson = "{}",
        )
        val planWrite = assertIs<AccountAuthControlPlaneResult.Failure>(planWriteResult)
        assertEquals("STAFF_ROUTE_NOT_ALLOWED", planWrite.code)
        // Read routes refuse POST. These include a single profile, the base price, the archived
        // listing and entry, and a single offer.
        listOf(
            "/customer-profiles/customer-1",
            "/assessment-commercial/definition/v1/base-price",
            "/customer-profiles/archived",
            "/customer-profiles/archived/customer-1",
            "/assessment-commercial/tenants/customer-1/offers/offer-1",
        ).forEach { route ->
            val wrongWriteResult = coordinator.forwardHostedStaffRequest(
                method = AssessmentPortalProxyMethod.POST,
                portalPath = route,
                principal = staff,
                authorisation = firstHeaders.getValue("Authorization"),
                requestJson = "{}",
            )
            val wrongWrite = assertIs<AccountAuthControlPlaneResult.Failure>(wrongWriteResult, route)
            assertEquals("STAFF_ROUTE_NOT_ALLOWED", wrongWrite.code)
        }
        // Deactivate and archive were accepted as POST above and must refuse GET here.
        archiveRoutes.forEach { route ->
            val archiveReadResult = coordinator.forwardHostedStaffRequest(
                method = AssessmentPortalProxyMethod.GET,
                portalPath = route,
                principal = staff,
                authorisation = firstHeaders.getValue("Authorization"),
            )
            val archiveRead = assertIs<AccountAuthControlPlaneResult.Failure>(archiveReadResult, route)
            assertEquals("STAFF_ROUTE_NOT_ALLOWED", archiveRead.code)
        }
        // The display-name setting accepts PUT but refuses POST, even with a body.
        val settingsWriteResult = coordinator.forwardHostedStaffRequest(
            method = AssessmentPortalProxyMethod.POST,
            portalPath = "/customer-profiles/customer-1/settings/company/display-name",
            principal = staff,
            authorisation = firstHeaders.getValue("Authorization"),
            requestJson = "{}",
        )
        val settingsWriteWrongMethod = assertIs<AccountAuthControlPlaneResult.Failure>(settingsWriteResult)
        assertEquals("STAFF_ROUTE_NOT_ALLOWED", settingsWriteWrongMethod.code)
        // After every allowed and refused call the establish count is still one, so no request in
        // this run caused a second establishment.
        assertEquals(1, executor.establishCount)
    }
}
