package app.host.hq

import app.host.governance.KillSwitchRegistry
import app.host.session.ApprovalService
import app.shared.contracts.http.HqEngagedKillSwitchDto
import app.shared.contracts.http.HqHomeDto

/**
 * Founder HQ's read models over the host's own records. The home shows the approvals still open
 * and the kill switches engaged for the tenant (host-wide switches included).
 */
class HqReadService(
    private val approvalService: ApprovalService,
    private val killSwitchRegistry: KillSwitchRegistry,
) {
    fun home(tenantId: String): HqHomeDto =
        HqHomeDto(
            tenantId,
            approvalService.listOpen(),
            killSwitchRegistry.state().engaged.filter { it.blocks(tenantId) }.map {
                HqEngagedKillSwitchDto(it.freezeId, it.switch.name, it.reason, it.engagedAt.toString())
            },
        )
}
