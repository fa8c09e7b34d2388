package app.host.hq

import app.host.executive.KnowledgeGovernanceService
import app.host.governance.KillSwitchRegistry
import app.host.module.ConnectionService
import app.host.module.connector.ConnectorRegistry
import app.host.persistence.Database
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.host.session.ApprovalService
import app.shared.contracts.http.HqAuthorityStateDto
import app.shared.contracts.http.HqAvailableConnectorDto
import app.shared.contracts.http.HqConnectionDto
import app.shared.contracts.http.HqControlDto
import app.shared.contracts.http.HqEngagedKillSwitchDto
import app.shared.contracts.http.HqExecutiveAuthorityDto
import app.shared.contracts.http.HqHomeDto
import app.shared.contracts.http.HqIntegrationsDto

/**
 * Founder HQ's read models over the host's own records. The home shows the approvals still open
 * and the kill switches engaged for the tenant (host-wide switches included); integrations show
 * the tenant's connections and the connectors the host carries (a hosted instance never offers a
 * development fixture); control shows the spend limits and the reconciled authority state.
 */
class HqReadService(
    private val db: Database,
    private val approvalService: ApprovalService,
    private val killSwitchRegistry: KillSwitchRegistry,
    private val audit: SecurityAuditService,
    private val denialOfWallet: DenialOfWalletService,
    private val connectionService: ConnectionService,
    private val connectorRegistry: ConnectorRegistry,
    @Suppress("unused") private val knowledgeGovernance: KnowledgeGovernanceService,
    private val manifestRegistry: DefaultExecutiveManifestRegistry,
    private val executiveOperatingModes: ExecutiveOperatingModeRepository,
    private val hostedInstance: Boolean = false,
) {
    /**
     * The open approvals come from listOpen() without a tenant argument; only the engaged switches
     * are filtered by tenant.
     */
    fun home(tenantId: String): HqHomeDto =
        HqHomeDto(tenantId, approvalService.listOpen(), engaged(tenantId))

    fun integrations(tenantId: String): HqIntegrationsDto {
        // Built once as a set so each connection's flag is a lookup; a connection counts as
        // supported unless its id is listed here.
        val unsupported = connectionService.unsupported(tenantId).map { it.connectionId }.toSet()
        return HqIntegrationsDto(
            tenantId,
            connectionService.connections(tenantId).map { HqConnectionDto(it.connectionId, it.moduleKey, it.status, it.connectionId !in unsupported) },
            connectorRegistry.all().filterNot { hostedInstance && it.developmentFixture }
                .map { HqAvailableConnectorDto(it.moduleKey, connectionService.supportsSignIn(it.moduleKey)) },
        )
    }

    fun control(tenantId: String): HqControlDto {
        val limits = denialOfWallet.limitsFor(tenantId)
        // Computed once so the engaged list and the authority state's frozen switches come from
        // the same snapshot.
        val engaged = engaged(tenantId)
        return HqControlDto(tenantId, limits.dailyTokenCap, limits.hourlyRequestCap, limits.hardCapped, engaged, authorityState(tenantId, engaged))
    }

    /**
     * Reconciles each roster executive's registered contract with the tenant's operating modes and
     * frozen switches: a missing contract part, a missing operating mode, a mode stored for an
     * executive off the roster, or a contract off the roster is a discrepancy.
     */
    private fun authorityState(tenantId: String, engaged: List<HqEngagedKillSwitchDto>): HqAuthorityStateDto {
        // Blank executive ids are dropped; with duplicate ids, associateBy keeps the last row
        // loaded.
        val modes = executiveOperatingModes.loadForTenant(tenantId).filter { it.executiveId.isNotBlank() }.associateBy { it.executiveId }
        val discrepancies = mutableListOf<String>()
        // One row per roster entry, in roster order; the checks below only add text and never
        // change the row.
        val executives = manifestRegistry.roster.map { entry ->
            val policy = manifestRegistry.authorityPolicy(entry.id)
            val row = HqExecutiveAuthorityDto(
                entry.id, entry.displayName, manifestRegistry.manifest(entry.id) != null, manifestRegistry.charter(entry.id) != null, policy != null,
                modes[entry.id]?.mode?.name, policy?.approvalRequiredActions?.size ?: 0, policy?.prohibitedActions?.size ?: 0,
            )
            if (!row.manifestRegistered) discrepancies += "${entry.displayName} has no registered manifest"
            if (!row.charterRegistered) discrepancies += "${entry.displayName} has no registered charter"
            if (!row.authorityPolicyRegistered) discrepancies += "${entry.displayName} has no registered authority policy"
            // The executive still gets its row, with a null mode, and the gap is listed since it
            // fails closed.
            if (row.operatingMode == null) discrepancies += "${entry.displayName} has no operating mode for $tenantId (fails closed)"
            row
        }
        (modes.keys - manifestRegistry.roster.map { it.id }.toSet()).sorted().forEach { discrepancies += "Operating mode stored for $it, which is not on the roster" }
        // Sorted for the same reason as the stored-mode check.
        manifestRegistry.offRoster().sorted().forEach { discrepancies += "Contract registered for $it, which is not on the roster" }
        // The state counts as reconciled only when no discrepancy was found.
        return HqAuthorityStateDto(executives, engaged.map { it.switch }, discrepancies, discrepancies.isEmpty())
    }

    /**
     * Exposes the audit service to the read-family extensions below, which cannot reach private
     * members.
     */
    internal val auditService: SecurityAuditService get() = audit

    /** Rows of [sql] (six columns: id, kind, owner, state, time, detail) for the one tenant parameter. */
    internal fun rows(sql: String, tenantId: String): List<HqRecordDto> = db.withConnection { c ->
        c.prepareStatement(sql).use { s ->
            s.setString(1, tenantId)
            // toList drains the rows before the result set, statement and connection close;
            // columns are read by position 1 to 6, so callers must select them in that order.
            s.executeQuery().use { r ->
                generateSequence { if (r.next()) HqRecordDto(r.getString(1), r.getString(2), r.getString(3), r.getString(4), r.getString(5), r.getString(6)) else null }.toList()
            }
        }
    }

    /**
     * blocks(tenantId) keeps switches engaged for this tenant and host-wide ones; engagedAt is
     * sent as its string form.
     */
    private fun engaged(tenantId: String) = killSwitchRegistry.state().engaged.filter { it.blocks(tenantId) }.map {
        HqEngagedKillSwitchDto(it.freezeId, it.switch.name, it.reason, it.engagedAt.toString())
    }
}

// --- founder hq read families ---

/** One roster executive as the HQ team page shows it: its contract's presence and the tenant's operating mode. */
@kotlinx.serialization.Serializable
data class HqTeamMemberDto(val executiveId: String, val displayName: String, val contractRegistered: Boolean, val operatingMode: String?)

/** One row of an HQ list read (work items, decisions, audit records): its id, kind/state, owner and time. */
@kotlinx.serialization.Serializable
data class HqRecordDto(val id: String, val kind: String, val owner: String?, val state: String, val at: String?, val detail: String? = null)

/** An HQ list read for a tenant. */
@kotlinx.serialization.Serializable
data class HqListDto(val tenantId: String, val items: List<HqRecordDto>)

/** The tenant's spend limits and the audit chain's integrity, as HQ's usage and settings pages show them. */
@kotlinx.serialization.Serializable
data class HqSettingsDto(val tenantId: String, val dailyTokenCap: Long, val hourlyRequestCap: Int, val hardCapped: Boolean, val auditChainIntact: Boolean)

/** Founder HQ's billing state: the commercial verdict for the tenant, unpaid when no billing source answers. */
@kotlinx.serialization.Serializable
data class HqBillingDto(val tenantId: String, val paid: Boolean, val detail: String)

/** The read families beyond home/integrations/control, each scoped to [tenantId]. */
fun HqReadService.team(tenantId: String): List<HqTeamMemberDto> = control(tenantId).authorityState?.executives.orEmpty().map {
    /**
     * A contract counts as registered only when manifest, charter and authority policy are all
     * present.
     */
    HqTeamMemberDto(it.executiveId, it.displayName, it.manifestRegistered && it.charterRegistered && it.authorityPolicyRegistered, it.operatingMode)
}

/**
 * Newest work first; the title becomes the record's detail and the status its state.
 */
fun HqReadService.work(tenantId: String): HqListDto = HqListDto(tenantId, rows(
    "SELECT id, kind, executive_id, status, created_at, title FROM work_item WHERE tenant_id = ? ORDER BY created_at DESC", tenantId,
))

/**
 * Every row's kind is the literal DECISION and its detail is NULL, to fill the six columns rows()
 * reads.
 */
fun HqReadService.decisions(tenantId: String): HqListDto = HqListDto(tenantId, rows(
    "SELECT decision_id, 'DECISION', owner, state, created_at, NULL FROM company_decision WHERE tenant_id = ? ORDER BY created_at DESC", tenantId,
))

/**
 * The audit sequence number serves as the record id.
 */
fun HqReadService.auditTrail(tenantId: String): HqListDto = HqListDto(tenantId, auditService.listForTenant(tenantId).map {
    HqRecordDto(it.seq.toString(), it.type.name, it.userId, it.result.name, it.recordedAt.toString(), it.detail)
})

/** Evidence: the tenant's audit records that cite evidence. */
fun HqReadService.evidence(tenantId: String): HqListDto =
    HqListDto(tenantId, auditService.listForTenant(tenantId).filter { it.evidenceRefs.isNotEmpty() }.map {
        // Evidence refs are joined with commas and no spaces: ["a", "b"] becomes "a,b".
        HqRecordDto(it.seq.toString(), it.type.name, it.userId, it.result.name, it.recordedAt.toString(), it.evidenceRefs.joinToString(","))
    })

/**
 * Reusing control means each settings or usage read also runs the authority reconciliation, and
 * verifyChain is called on every read.
 */
fun HqReadService.settings(tenantId: String): HqSettingsDto = control(tenantId).let {
    HqSettingsDto(tenantId, it.dailyTokenCap, it.hourlyRequestCap, it.hardCapped, auditService.verifyChain())
}
