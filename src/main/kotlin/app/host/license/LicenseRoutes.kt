package app.host.license

import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.Serializable

/** What the licence allows now; [moduleEntitled] answers for the module asked about, if any. */
@Serializable
data class LicenseStatusDto(
    val state: LicenseState?,
    val reason: LicenseAuthorityReason,
    val commercialExecutionAllowed: Boolean,
    val localUsageAllowed: Boolean,
    val module: String? = null,
    val moduleEntitled: Boolean? = null,
)

/** `GET /api/license[?module=<key>]`: the gate's verdict on paid work (install behind `protectRoutes`). */
fun Route.licenseRoutes(gate: CommercialGate) {
    get("/api/license") {
        // A blank parameter counts as absent, leaving module and moduleEntitled null.
        val module = call.request.queryParameters["module"]?.takeIf { it.isNotBlank() }
        // Each gate call below reads and re-verifies the cache on its own, so the fields come from
        // separate checks.
        val state = gate.currentState()
        call.respond(
            LicenseStatusDto(
                state = state.state,
                reason = state.reason,
                commercialExecutionAllowed = gate.isCommercialExecutionAllowed(),
                localUsageAllowed = gate.isLocalUsageAllowed(),
                module = module,
                moduleEntitled = module?.let(gate::moduleEntitled),
            ),
        )
    }
}
