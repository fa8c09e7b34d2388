/*
 * Records human interventions and autonomous actions in the commercial ledger for a tenant, then
 * derives dependency metrics by reading both lists back. Each record method builds a record with a
 * fresh random id, a trace id made from that id and the current clock time. It inserts the record
 * and returns it. metrics counts only what has already been inserted for the tenant.
 */
package app.host.commercial

import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.AutonomousActionRecord
import app.shared.domain.HumanDependencyMetrics
import app.shared.domain.HumanInterventionKind
import app.shared.domain.HumanInterventionRecord
import app.shared.domain.TenantContext
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * The Human Dependency Index: how much of a tenant's work the Executive did on its own. Every
 * intervention is recorded with its kind and minutes; only corrections, overrides and rescues
 * lower the autonomy ratio, since a governance approval is the Executive working as designed.
 */
class HumanDependencyService(
    private val ledger: CommercialLedgerRepository,
    @Suppress("unused") private val commercial: CommercialRepository,
) {
    /**
     * All checks run before an id is made or the ledger is written, so a rejected call stores
     * nothing. isRescue is derived from kind and is never passed in.
     */
    fun recordIntervention(
        ctx: TenantContext,
        kind: HumanInterventionKind,
        description: String,
        minutes: Int,
        hiddenRescue: Boolean = false,
    ): HumanInterventionRecord {
        require(description.isNotBlank()) { "An intervention needs a description" }
        require(minutes >= 0) { "minutes must not be negative" }
        // This reads as an implication: hiddenRescue = true requires kind RESCUE, while false
        // allows any kind. For example, OVERRIDE with hiddenRescue = true throws
        // IllegalArgumentException.
        require(!hiddenRescue || kind == HumanInterventionKind.RESCUE) { "Only a rescue can be hidden" }
        val id = "hi-${UUID.randomUUID()}"
        return HumanInterventionRecord(
            interventionId = id, tenantId = ctx.tenantId, kind = kind, summary = description,
            minutesSpent = minutes.toLong(), isRescue = kind == HumanInterventionKind.RESCUE,
            hiddenRescue = hiddenRescue, occurredAt = Clock.System.now(), traceId = "trace-$id",
        ).also(ledger::insertHumanIntervention)
    }

    /**
     * Unlike recordIntervention, this checks nothing, so a blank description is stored as given.
     */
    fun recordAutonomousAction(ctx: TenantContext, succeeded: Boolean, description: String): AutonomousActionRecord {
        val id = "auto-${UUID.randomUUID()}"
        return AutonomousActionRecord(
            actionId = id, tenantId = ctx.tenantId, succeeded = succeeded, description = description,
            occurredAt = Clock.System.now(), traceId = "trace-$id",
        ).also(ledger::insertAutonomousAction)
    }

    /** Ratio = successful actions / (all actions + autonomy-reducing interventions); 0.0 with nothing recorded. */
    fun metrics(ctx: TenantContext): HumanDependencyMetrics {
        val interventions = ledger.loadHumanInterventions(ctx.tenantId)
        val actions = ledger.loadAutonomousActions(ctx.tenantId)
        // A local helper that counts all loaded interventions of one kind. It feeds the five
        // per-kind counts below.
        fun count(kind: HumanInterventionKind) = interventions.count { it.kind == kind }
        val succeeded = actions.count { it.succeeded }
        // Failed actions enlarge the denominator but not the numerator, and so do interventions
        // whose kind has reducesAutonomy set. For example, 10 actions with 8 succeeded plus 2
        // reducing interventions give 8 / 12 ≈ 0.667.
        val denominator = actions.size + interventions.count { it.kind.reducesAutonomy }
        // failedActionCount is the action total minus the successes. The minutes are summed as
        // Long and then converted to Int.
        return HumanDependencyMetrics(
            humanApprovalCount = count(HumanInterventionKind.APPROVAL),
            humanCorrectionCount = count(HumanInterventionKind.CORRECTION),
            humanOverrideCount = count(HumanInterventionKind.OVERRIDE),
            humanRescueCount = count(HumanInterventionKind.RESCUE),
            escalationCount = count(HumanInterventionKind.ESCALATION),
            totalHumanMinutes = interventions.sumOf { it.minutesSpent }.toInt(),
            autonomousSucceededCount = succeeded,
            failedActionCount = actions.size - succeeded,
            executiveAutonomyRatio = if (denominator == 0) 0.0 else succeeded.toDouble() / denominator,
        )
    }
}
