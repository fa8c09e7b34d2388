package app.host.hq

import app.host.license.CommercialGate
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * Founder HQ's read families (`/api/hq/home`, `/team`, `/approvals`, `/control`, `/work`,
 * `/decisions`, `/evidence`, `/usage`, `/integrations`, `/audit`, `/settings`, `/billing`,
 * `/catalogue`) for the HQ tenant [authorizer] grants. Billing answers from [billing]'s licence
 * verdict; without one the tenant reads as unpaid.
 */
fun Route.hqRoutes(readService: HqReadService, authorizer: HqAccessAuthorizer, billing: CommercialGate? = null) {
    get("/api/hq/home") { withHqAccess(authorizer) { context -> call.respond(readService.home(context.tenantId)) } }
    get("/api/hq/team") { withHqAccess(authorizer) { call.respond(readService.team(it.tenantId)) } }
    get("/api/hq/approvals") { withHqAccess(authorizer) { call.respond(readService.home(it.tenantId).openApprovals) } }
    get("/api/hq/control") { withHqAccess(authorizer) { call.respond(readService.control(it.tenantId)) } }
    get("/api/hq/work") { withHqAccess(authorizer) { call.respond(readService.work(it.tenantId)) } }
    get("/api/hq/decisions") { withHqAccess(authorizer) { call.respond(readService.decisions(it.tenantId)) } }
    get("/api/hq/evidence") { withHqAccess(authorizer) { call.respond(readService.evidence(it.tenantId)) } }
    get("/api/hq/usage") { withHqAccess(authorizer) { call.respond(readService.settings(it.tenantId)) } }
    get("/api/hq/integrations") { withHqAccess(authorizer) { call.respond(readService.integrations(it.tenantId)) } }
    get("/api/hq/audit") { withHqAccess(authorizer) { call.respond(readService.auditTrail(it.tenantId)) } }
    get("/api/hq/settings") { withHqAccess(authorizer) { call.respond(readService.settings(it.tenantId)) } }
    get("/api/hq/billing") {
        withHqAccess(authorizer) { context ->
            val state = billing?.currentState()
            call.respond(HqBillingDto(context.tenantId, billing?.isCommercialExecutionAllowed() == true, state?.state?.name ?: "NO_BILLING_SOURCE"))
        }
    }
    get("/api/hq/catalogue") { withHqAccess(authorizer) { call.respond(readService.team(it.tenantId)) } }
}
