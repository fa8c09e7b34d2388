package app.host.ops

import app.host.backup.BackupService
import app.host.governance.KillSwitchRegistry
import app.host.module.ConnectionService
import app.host.module.connector.ConnectorRegistry
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.provider.ModelRegistry
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.host.session.ApprovalService
import app.shared.contracts.http.HqComponentHealthDto
import app.shared.contracts.http.HqHealthState
import app.shared.contracts.http.HqOperationsHomeDto
import app.shared.domain.KillSwitchStatus
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/** The parts of the host the operations home probes. */
enum class OpsComponent {
    /**
     * Entry order is probe order and the order of components on the operations home.
     */
    DATABASE, HOST_RUNTIME, NOTIFICATION_PATH, INCIDENTS, MODEL_PROVIDERS, CONNECTORS, APPROVALS,
    KILL_SWITCHES, SECURITY_AUDIT, BACKUPS, EXECUTIVES,
}

/**
 * A figure of the operations home could not be read. Raised instead of reporting zero, which would
 * look like an all-clear; the cause is left off so no driver detail travels with it.
 */
class OperationalObservationUnavailableException(what: String) : RuntimeException("Operational observation unavailable: $what")

/**
 * The operations home's health model: probes each component for a tenant, keeps the latest probe
 * per component and tenant, and counts what needs a human. A probe that fails, or whose snapshot
 * cannot be stored, is UNKNOWN and not ready; a count that cannot be read raises
 * [OperationalObservationUnavailableException].
 */
class OperationalHealthService(
    private val db: Database,
    private val modelRegistry: ModelRegistry,
    private val connectionService: ConnectionService,
    private val connectorRegistry: ConnectorRegistry,
    private val approvalService: ApprovalService,
    private val killSwitchRegistry: KillSwitchRegistry,
    @Suppress("unused") private val denialOfWalletService: DenialOfWalletService,
    private val securityAuditService: SecurityAuditService,
    private val backupService: BackupService,
    private val executiveRepository: ExecutiveRepository,
    private val notificationRepository: OpsNotificationRepository,
    private val incidentRepository: OpsIncidentRepository,
    private val componentCheckRepository: OpsComponentCheckRepository,
    private val supportRepository: OpsSupportRepository? = null,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    init {
        // The security counts read the audit log; verifying it creates its table. A log that does
        // not verify is reported by the SECURITY_AUDIT probe.
        securityAuditService.verifyChain()
    }

    /** Probes [component] for [tenantId] and stores the result as its latest snapshot. */
    fun probeComponent(component: OpsComponent, tenantId: String): HqComponentHealthDto {
        // A blank tenant is refused before anything is probed or stored.
        require(tenantId.isNotBlank()) { "tenant is required" }
        val started = System.nanoTime()
        val outcome = runCatching { probe(component, tenantId) }
        // A probe that throws is UNKNOWN. Its detail names only the component, never the
        // exception.
        val (state, detail) = outcome.getOrElse { HqHealthState.UNKNOWN to "${component.name.lowercase()} check failed" }
        val now = Instant.fromEpochMilliseconds(clock().toEpochMilliseconds()) // stored to the millisecond
        val latency = (System.nanoTime() - started) / 1_000_000
        // If the previous row cannot be read, it counts as none, so the other timestamp becomes
        // null.
        val previous = runCatching { componentCheckRepository.all().firstOrNull { it.component == component.name && it.tenantId == tenantId } }.getOrNull()
        // DEGRADED still counts as ready. Only UNHEALTHY and UNKNOWN are not.
        val healthy = state == HqHealthState.HEALTHY || state == HqHealthState.DEGRADED
        val row = OpsComponentCheckRow(
            component = component.name,
            tenantId = tenantId,
            state = state.name,
            readiness = healthy,
            latencyMs = latency,
            detail = detail,
            lastSuccessAt = if (healthy) now else previous?.lastSuccessAt,
            lastFailureAt = if (healthy) previous?.lastFailureAt else now,
            checkedAt = now,
        )
        // If the row cannot be stored, the result is UNKNOWN and not ready, whatever the probe
        // found.
        val stored = runCatching { componentCheckRepository.upsert(row) }.isSuccess
        if (!stored) {
            return HqComponentHealthDto(component.name, HqHealthState.UNKNOWN, false, latency, "$detail; persistence unavailable", null, now, now)
        }
        return HqComponentHealthDto(component.name, state, row.readiness, latency, detail, row.lastSuccessAt, row.lastFailureAt, now)
    }

    /** Every component probed now, with the counts that need a human. */
    fun operationsHome(tenantId: String): HqOperationsHomeDto {
        require(tenantId.isNotBlank()) { "tenant is required" }
        // Components are probed and stored one by one before the counts are read. A failing count
        // then aborts the home after the snapshots are stored.
        val components = OpsComponent.entries.map { probeComponent(it, tenantId) }
        val unacknowledged = observe("critical notifications") {
            notificationRepository.listForTenant(tenantId).count { it.severity == "CRITICAL" && it.state == "OPEN" && it.acknowledgedAt == null }
        }
        val critical = observe("critical incidents") { incidentRepository.countCriticalOpen(tenantId) }
        // With no support repository, the support count is 0.
        val support = supportRepository?.let { observe("support queue") { it.countOpen(tenantId) } } ?: 0
        val now = clock()
        val security = countSecurityEvents24h(tenantId, now)
        // Order matters: with no ready component the home is UNAVAILABLE, even when critical
        // incidents would make it UNHEALTHY.
        val overall = when {
            components.none { it.ready } -> HqHealthState.UNAVAILABLE
            critical > 0 || unacknowledged > 0 || components.any { it.state == HqHealthState.UNHEALTHY } -> HqHealthState.UNHEALTHY
            components.any { it.state != HqHealthState.HEALTHY } -> HqHealthState.DEGRADED
            else -> HqHealthState.HEALTHY
        }
        // Every component that is not HEALTHY is listed first, then the critical counts above
        // zero.
        val attention = components.filter { it.state != HqHealthState.HEALTHY }.map { "${it.state}: ${it.component}: ${it.detail}" } +
            listOfNotNull(
                "CRITICAL: $critical open critical incidents".takeIf { critical > 0 },
                "CRITICAL: $unacknowledged unacknowledged critical notifications".takeIf { unacknowledged > 0 },
            )
        return HqOperationsHomeDto(tenantId, overall, components, unacknowledged, critical, support, security, attention, now)
    }

    /** Unsuccessful security events of the tenant in the 24 hours before [now] that count as incidents. */
    fun countSecurityEvents24h(tenantId: String, now: Instant): Int =
        securityWindow(securityAuditService, tenantId, now).count { it.type in COUNTED_SECURITY_TYPES }

    private fun probe(component: OpsComponent, tenantId: String): Pair<HqHealthState, String> = when (component) {
        OpsComponent.DATABASE -> {
            // check fails when SELECT 1 returns no row, which makes the probe UNKNOWN.
            db.withConnection { c -> c.createStatement().use { it.executeQuery("SELECT 1").use { rows -> check(rows.next()) } } }
            HqHealthState.HEALTHY to "database answers"
        }
        OpsComponent.HOST_RUNTIME -> {
            val runtime = Runtime.getRuntime()
            // Heap still available is the unallocated part plus free space in the allocated part.
            // Max 512, total 256 and free 64 give 320 MiB.
            val freeMiB = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024)
            (if (freeMiB < LOW_MEMORY_MIB) HqHealthState.DEGRADED else HqHealthState.HEALTHY) to "host runtime up, $freeMiB MiB free"
        }
        // HEALTHY whenever the store can be read. A read that throws makes it UNKNOWN.
        OpsComponent.NOTIFICATION_PATH -> HqHealthState.HEALTHY to "notification store readable (${notificationRepository.listForTenant(tenantId).size} notifications)"
        OpsComponent.INCIDENTS -> {
            val open = incidentRepository.countCriticalOpen(tenantId)
            (if (open > 0) HqHealthState.UNHEALTHY else HqHealthState.HEALTHY) to "$open open critical incidents"
        }
        OpsComponent.MODEL_PROVIDERS -> {
            val models = modelRegistry.listModels().size
            (if (models == 0) HqHealthState.DEGRADED else HqHealthState.HEALTHY) to "$models models configured"
        }
        OpsComponent.CONNECTORS -> {
            val connections = connectionService.connections(tenantId)
            val unsupported = connectionService.unsupported(tenantId).size
            (if (unsupported > 0) HqHealthState.DEGRADED else HqHealthState.HEALTHY) to
                "${connections.size} connections, ${connectorRegistry.moduleKeys().size} connectors, $unsupported without sign-in"
        }
        OpsComponent.APPROVALS -> HqHealthState.HEALTHY to "${approvalService.listOpen().size} approvals waiting"
        OpsComponent.KILL_SWITCHES -> {
            val active = killSwitchRegistry.state().records.count { it.status == KillSwitchStatus.ACTIVE }
            (if (active > 0) HqHealthState.DEGRADED else HqHealthState.HEALTHY) to "$active kill switches engaged"
        }
        // A chain that does not verify is UNHEALTHY, which makes the whole home UNHEALTHY.
        OpsComponent.SECURITY_AUDIT ->
            if (securityAuditService.verifyChain()) HqHealthState.HEALTHY to "audit chain verifies"
            else HqHealthState.UNHEALTHY to "audit chain does not verify"
        OpsComponent.BACKUPS -> {
            // The last listed backup is taken as the latest.
            val latest = backupService.listBackups().lastOrNull()
            // No backup at all, or an overdue one, is DEGRADED rather than UNHEALTHY.
            if (latest == null || isBackupOverdue(latest, clock())) HqHealthState.DEGRADED to "backup overdue (${latest ?: "none taken"})"
            else HqHealthState.HEALTHY to "latest backup $latest"
        }
        OpsComponent.EXECUTIVES -> HqHealthState.HEALTHY to "${executiveRepository.loadAllInstances().size} executives registered"
    }

    companion object {
        /** A backup older than this is overdue. */
        const val BACKUP_SCHEDULE_HOURS = 24
        private const val LOW_MEMORY_MIB = 32L
        private val COUNTED_SECURITY_TYPES = setOf(
            "FAILED_LOGIN", "ACTION_FAILURE", "POLICY_DENIAL", "APPROVAL_DENIAL", "KILL_SWITCH", "SECURITY_EVENT",
        )
        private val STAMPED = Regex("backup-(\\d{14})(?:-.*)?")
        private val EPOCH = Regex("backup-(\\d{10,13})")

        /**
         * Whether the backup named [backupId] is older than the schedule at [now]. Both namings are
         * read: `backup-<UTC yyyyMMddHHmmss>-<random>` and `backup-<epoch millis>`; any other id, or
         * a time in the future, counts as overdue.
         */
        fun isBackupOverdue(backupId: String, now: Instant): Boolean {
            // Fields that form no valid time, such as month 13, give null here. A 14-digit stamp
            // cannot match EPOCH, so it then counts as overdue.
            val taken = STAMPED.matchEntire(backupId)?.groupValues?.get(1)?.let { stamp ->
                runCatching {
                    LocalDateTime(
                        stamp.substring(0, 4).toInt(), stamp.substring(4, 6).toInt(), stamp.substring(6, 8).toInt(),
                        stamp.substring(8, 10).toInt(), stamp.substring(10, 12).toInt(), stamp.substring(12, 14).toInt(),
                    ).toInstant(TimeZone.UTC)
                }.getOrNull()
            } ?: EPOCH.matchEntire(backupId)?.groupValues?.get(1)?.toLongOrNull()?.let(Instant::fromEpochMilliseconds)
                ?: return true
            // 1.hours / 60 is one minute of allowed clock skew. A backup taken 25 hours before now
            // is overdue; one taken 23 hours before is not.
            return taken > now + 1.hours / 60 || now - taken > BACKUP_SCHEDULE_HOURS.hours
        }
    }
}

/** Reads a count or list for the operations home, raising instead of reporting an unread zero. */
internal fun <T> observe(what: String, read: () -> T): T =
    try {
        read()
    } catch (absent: OperationalObservationUnavailableException) {
        throw absent
    } catch (_: Exception) {
        throw OperationalObservationUnavailableException(what)
    }

internal class SecurityWindowEvent(val type: String, val result: String, val recordedAt: java.time.Instant)

/**
 * The tenant's unsuccessful security events of the 24 hours before [now]. A row whose time cannot
 * be read fails the whole read (it is neither dropped nor dated now); more rows than the window
 * holds fail too, since a truncated count would be advertised as exact.
 */
internal fun securityWindow(audit: SecurityAuditService, tenantId: String, now: Instant): List<SecurityWindowEvent> {
    val end = java.time.Instant.ofEpochMilli(now.toEpochMilliseconds())
    val start = end.minusSeconds(24L * 60 * 60)
    /**
     * One row more than the limit is requested, so that 2 001 rows show the window overflowed.
     */
    val rows = observe("security events") { audit.unsuccessfulSince(tenantId, start, SECURITY_WINDOW_LIMIT + 1) }
    if (rows.size > SECURITY_WINDOW_LIMIT) throw OperationalObservationUnavailableException("security events query limit exceeded")
    /**
     * Rows outside the window are dropped. Both ends are inclusive, so an event exactly 24 hours
     * old is counted.
     */
    return rows.mapNotNull { (type, result, recordedAt) ->
        val at = runCatching { java.time.Instant.parse(recordedAt) }.getOrNull()
            ?: throw OperationalObservationUnavailableException("security event timestamp")
        val milli = at.truncatedTo(java.time.temporal.ChronoUnit.MILLIS) // [now] is read to the millisecond
        SecurityWindowEvent(type, result, at).takeIf { !milli.isBefore(start) && !milli.isAfter(end) }
    }
}

/**
 * Up to 2 000 events are counted. One more fails the read instead of truncating.
 */
private const val SECURITY_WINDOW_LIMIT = 2_000
