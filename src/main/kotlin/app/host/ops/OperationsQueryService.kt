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
    // --- hosted ---
    private val azureCostService: AzureCostManagementService? = null,
    private val counterSource: (() -> Long)? = null,
    private val hostedDeployment: Boolean = false,
    /** The process environment: a hosted deployment reads its running build (`COLTER_RELEASE_SHA`, `CONTAINER_APP_REVISION`) from it. */
    private val envProvider: () -> Map<String, String> = System::getenv,
) {
    // Stored releases come newest deployment first. The running build is added at the end only
    // when no stored release has its component, so a recorded release of that component takes its
    // place.
    fun releases(): HqReleasesDto = HqReleasesDto(
        (releases.currentPerComponent().sortedByDescending { it.deployedAt }.map {
            HqReleaseDto(it.component, it.version, it.buildRef, it.commitSha, it.state, it.healthState, it.deployedAt)
        }).let { stored -> runningBuild()?.takeIf { running -> stored.none { it.component == running.component } }?.let { stored + it } ?: stored },
    )

    /**
     * A hosted deployment's running build as its environment names it (the commit shortened to 12
     * characters, the container revision), deployed when this process started; none without a commit.
     */
    private fun runningBuild(): HqReleaseDto? {
        // A local host reports only the stored releases.
        if (!hostedDeployment) return null
        val env = envProvider()
        // A missing or blank commit means no running build is listed at all, even when a container
        // revision is set.
        val sha = env["COLTER_RELEASE_SHA"]?.takeIf { it.isNotBlank() } ?: return null
        // The deployment time is this JVM's start time, so a restart moves it forward even when
        // the build has not changed.
        val started = Instant.fromEpochMilliseconds(java.lang.management.ManagementFactory.getRuntimeMXBean().startTime)
        // The version is the commit's first 12 characters, and a shorter commit is kept whole. A
        // missing revision becomes "unknown", and the health state stays UNKNOWN because nothing
        // here probes it.
        return HqReleaseDto("colter-host", sha.take(12), env["CONTAINER_APP_REVISION"] ?: "unknown", sha, "RUNNING", "UNKNOWN", started)
    }

    /** Backups taken; the restore counts as proven only when the latest backup validates. */
    fun backup(): HqBackupDto {
        // A hosted deployment has no operator backup action (storage routes refuse it there), so its
        // backup schedule is kept here: an overdue or missing backup is taken before it is reported
        // (one that cannot be taken leaves the report overdue).
        if (hostedDeployment && backupService.listBackups().lastOrNull().let { it == null || OperationalHealthService.isBackupOverdue(it, clock()) }) {
            // A failed backup is swallowed so the report is still returned. With no new backup,
            // the overdue check below still reports it overdue.
            runCatching { backupService.createBackup() }
        }
        // The list is read again after the possible backup, so a backup just taken counts and
        // becomes the latest.
        val ids = backupService.listBackups()
        val latest = ids.lastOrNull()
        // With no backup, restore is unproven and no validation runs. Otherwise every check must
        // pass and no error may be reported.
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

    // A blank tenant is refused with an IllegalArgumentException.
    fun costGovernance(tenantId: String): HqCostGovernanceDto {
        require(tenantId.isNotBlank()) { "tenant is required" }
        val costs = observe("model costs") { modelEconomics.recordedCosts(tenantId) }
        val limits = denialOfWalletService.limitsFor(tenantId)
        // Each amount is rounded to minor units before the sum. For example, 1.25 and 0.40 give
        // 125 + 40 = 165. Amounts in different currencies are added as they stand, and currencies
        // lists the ones that went in.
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
        // The event list and both counts come from this one window, so the counts match the events
        // shown.
        val window = securityWindow(securityAuditService, tenantId, clock())
        // Cross-tenant denials count only TENANT_ACCESS events with result DENIED.
        // Prompt-injection blocks count every POLICY_DENIAL, whatever its result.
        return HqSecurityEventsDto(
            events = window.sortedByDescending { it.recordedAt }.map { HqSecurityEventDto(it.type, it.result, it.recordedAt.toString()) },
            crossTenantDenials24h = window.count { it.type == "TENANT_ACCESS" && it.result == "DENIED" },
            promptInjectionBlocks24h = window.count { it.type == "POLICY_DENIAL" },
        )
    }

    // --- hosted ---

    /**
     * The operations cost page: the hosted deployment's Azure spend (posted history, posted since
     * the hosting cutover, run rate and forecasts, each labelled) and the agent executions counted.
     * A local host has no Azure bill to read; unknown figures stay null, and the zero-capital
     * posture is claimed only when a known bill is zero.
     */
    fun operationsCost(tenantId: String): HqOperationsCostDto {
        // A blank tenant is refused with an IllegalArgumentException.
        require(tenantId.isNotBlank()) { "tenant is required" }
        // Azure is read only when the deployment is hosted and a cost service was given. Otherwise
        // the cost stays unknown, with status NOT_CONFIGURED on a hosted deployment and NOT_HOSTED
        // on a local one.
        val azure = if (hostedDeployment && azureCostService != null) azureCostService.snapshot()
        else AzureCostSnapshot(false, if (hostedDeployment) "NOT_CONFIGURED" else "NOT_HOSTED")
        // An unknown bill gives a single note naming the status and the action needed. A known
        // bill gives three labelled notes, with "n/a" standing for any missing figure.
        val notes = if (!azure.azureCostKnown) listOf("Azure cost ${azure.azureConnectionStatus}: ${azure.azureActionRequired ?: "no Azure bill is read"}")
        else listOf(
            "HISTORICAL_POSTED_COST: ${azure.azureHistoricalPreCutoverPostedCost ?: "n/a"} ${azure.azureCurrency.orEmpty()} posted before the hosting cutover",
            "POST_CUTOVER_POSTED_COST: ${azure.azurePostCutoverPostedCost ?: "n/a"} ${azure.azureCurrency.orEmpty()} posted since the hosting cutover",
            "CURRENT_RUN_RATE and MONTH_END_FORECAST are estimates from the days since the cutover; HISTORICAL_POSTED_COST does not feed them",
        )
        // agentExecutionCount stays null without a counter, so it reads as unknown rather than
        // zero. zeroCapitalPosture needs a known bill whose month-to-date cost is exactly 0.0, and
        // a null month-to-date cost gives false.
        return HqOperationsCostDto(
            tenantId = tenantId,
            azureCostKnown = azure.azureCostKnown,
            azureConnectionStatus = azure.azureConnectionStatus,
            azureActionRequired = azure.azureActionRequired,
            azureCurrency = azure.azureCurrency,
            azureMonthToDatePostedCost = azure.azureMonthToDatePostedCost,
            azureHistoricalPreCutoverPostedCost = azure.azureHistoricalPreCutoverPostedCost,
            azurePostCutoverPostedCost = azure.azurePostCutoverPostedCost,
            azureDailyRunRateEstimate = azure.azureDailyRunRateEstimate,
            azureSteadyStateMonthlyEstimate = azure.azureSteadyStateMonthlyEstimate,
            azureMonthEndForecastEstimate = azure.azureMonthEndForecastEstimate,
            azureByService = azure.azureByService,
            unexpectedResourceCharges = azure.unexpectedResourceCharges,
            agentExecutionCount = counterSource?.invoke(),
            zeroCapitalPosture = azure.azureCostKnown && azure.azureMonthToDatePostedCost == 0.0,
            notes = notes,
            costMeasurementNote = COST_MEASUREMENT_NOTE,
        )
    }

    /** Founder HQ's cost page: the same figures from the same source as the operations cost page. */
    fun cost(tenantId: String): HqOperationsCostDto = operationsCost(tenantId)

    // The same note goes on every cost page, whether or not the bill is known.
    private companion object {
        const val COST_MEASUREMENT_NOTE =
            "HISTORICAL_POSTED_COST and POST_CUTOVER_POSTED_COST are actual Azure charges posted this month; " +
                "CURRENT_RUN_RATE and MONTH_END_FORECAST are estimates from the days since the hosting cutover."
    }
}

/** The operations cost page: Azure spend with its labelled measurement notes, and agent executions. */
@kotlinx.serialization.Serializable
data class HqOperationsCostDto(
    val tenantId: String = "",
    val azureCostKnown: Boolean = false,
    val azureConnectionStatus: String = "NOT_CONFIGURED",
    val azureActionRequired: String? = null,
    val azureCurrency: String? = null,
    val azureMonthToDatePostedCost: Double? = null,
    val azureHistoricalPreCutoverPostedCost: Double? = null,
    val azurePostCutoverPostedCost: Double? = null,
    val azureDailyRunRateEstimate: Double? = null,
    val azureSteadyStateMonthlyEstimate: Double? = null,
    val azureMonthEndForecastEstimate: Double? = null,
    val azureByService: List<AzureServiceCostDto> = emptyList(),
    val unexpectedResourceCharges: List<String> = emptyList(),
    val agentExecutionCount: Long? = null,
    val zeroCapitalPosture: Boolean = false,
    val notes: List<String> = emptyList(),
    val costMeasurementNote: String = "",
    // The company's billing and contribution view of the same costs (CALDER's finance snapshot reads
    // the NZD run rate); null where no billing read gave it.
    val billingConnected: Boolean = false,
    val mtdSpendMinor: Long? = null,
    val forecastSpendMinor: Long? = null,
    val biExported: Boolean = false,
    val realtimeEnabled: Boolean = false,
    val activeAlerts: Int = 0,
    val topModules: List<String> = emptyList(),
    val capturedAt: kotlinx.datetime.Instant? = null,
    val contributionCurrency: String? = null,
    val billingState: String? = null,
    val contributionCurrencyV2: String? = null,
    val mtdSpendNzd: Double? = null,
    val runRateSpendNzdPerDay: Double? = null,
    val forecastSpendNzd: Double? = null,
    val netContributionNzd: Double? = null,
    val netCashPositionNzd: Double? = null,
    val cashRunwayDaysAtCurrentBurn: Double? = null,
)
