package app.host.ops

import app.host.backup.BackupService
import app.host.commercial.ModelEconomicsService
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.shared.contracts.http.HqBackupDto
import app.shared.contracts.http.HqCostGovernanceDto
import app.shared.contracts.http.HqReleaseDto
import app.shared.contracts.http.HqReleasesDto
import app.shared.contracts.http.HqSecurityEventDto
import app.shared.contracts.http.HqSecurityEventsDto
import app.shared.contracts.http.RestoreRequestDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The operations home's read models: releases in force, backups, model cost against the spend
 * limits, and the security event feed. Each one reports what is known; nothing unread becomes zero.
 */
class OperationsQueryService(
    private val releases: OpsReleaseRepository,
    private val backupService: BackupService,
    private val modelEconomics: ModelEconomicsService,
    private val denialOfWalletService: DenialOfWalletService,
    private val securityAuditService: SecurityAuditService,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    fun releases(): HqReleasesDto = HqReleasesDto(
        releases.currentPerComponent().sortedByDescending { it.deployedAt }.map {
            HqReleaseDto(it.component, it.version, it.buildRef, it.commitSha, it.state, it.healthState, it.deployedAt)
        },
    )

    /** Backups taken; the restore counts as proven only when the latest backup validates. */
    fun backup(): HqBackupDto {
        val ids = backupService.listBackups()
        val latest = ids.lastOrNull()
        val proven = latest != null && backupService.validateRestore(RestoreRequestDto(latest)).let {
            it.integrityOk && it.schemaCompatible && it.pathTraversalSafe && it.errors.isEmpty()
        }
        return HqBackupDto(
            backupCount = ids.size,
            latestBackupId = latest,
            overdue = latest == null || OperationalHealthService.isBackupOverdue(latest, clock()),
            restoreProven = proven,
            scheduleHours = OperationalHealthService.BACKUP_SCHEDULE_HOURS,
        )
    }

    fun costGovernance(tenantId: String): HqCostGovernanceDto {
        require(tenantId.isNotBlank()) { "tenant is required" }
        val costs = observe("model costs") { modelEconomics.recordedCosts(tenantId) }
        val limits = denialOfWalletService.limitsFor(tenantId)
        return HqCostGovernanceDto(
            tenantId = tenantId,
            recordedCostEntries = costs.size,
            recordedCostMinor = costs.sumOf { Math.round(it.amount * 100) },
            currencies = costs.map { it.currency }.distinct().sorted(),
            dailyTokenCap = limits.dailyTokenCap,
            hourlyRequestCap = limits.hourlyRequestCap,
            hardCapped = limits.hardCapped,
        )
    }

    /** The tenant's unsuccessful security events of the last 24 hours, newest first. */
    fun securityEvents(tenantId: String): HqSecurityEventsDto {
        val window = securityWindow(securityAuditService, tenantId, clock())
        return HqSecurityEventsDto(
            events = window.sortedByDescending { it.recordedAt }.map { HqSecurityEventDto(it.type, it.result, it.recordedAt.toString()) },
            crossTenantDenials24h = window.count { it.type == "TENANT_ACCESS" && it.result == "DENIED" },
            promptInjectionBlocks24h = window.count { it.type == "POLICY_DENIAL" },
        )
    }
}
