package app.host.shadow

import app.shared.domain.LiveObserveSnapshot
import app.shared.domain.ObserveActionClass
import app.shared.domain.ObserveExecutiveOutput

/**
 * A Shadow proposal drawn from the executive's own Observe reading, with no model call: the lens's
 * first recommendation is what it would have done, its inferences the rationale, and the action
 * class the kind of step its area would take. Used where no model is assigned to Shadow.
 */
fun observeLensDraft(output: ObserveExecutiveOutput, snapshot: LiveObserveSnapshot): ShadowProposalDraft {
    // An evidence reference is read as "…#metricId": "snapshot-7#occupancy" gives "occupancy". A
    // reference without '#' is kept whole.
    val watched = output.evidenceReferences.map { it.substringAfter('#') }.distinct()
    // Watched metrics whose value is null. For example, 2 such metrics give "2 unknown figures
    // would become measurable."
    val unknown = snapshot.metrics.filter { it.metricId in watched && it.value == null }
    // first() throws when the lens made no recommendation. An executive missing from LENS_ACTIONS
    // falls back to AUTHORITY_ESCALATION.
    return ShadowProposalDraft(
        summary = output.recommendations.first().body,
        rationale = output.inferences.joinToString(" ") { it.body },
        expectedImpact = if (unknown.isEmpty()) null else "${unknown.size} unknown figures would become measurable.",
        expectedDirection = "INCREASE proven evidence coverage for ${output.executiveId}.",
        metricsToWatch = watched,
        nextEvidenceStep = "Run Observe again and compare the watched figures.",
        reviewWindow = "30 days",
        approvalAuthority = "Founder approval",
        actionClass = LENS_ACTIONS[output.executiveId] ?: ObserveActionClass.AUTHORITY_ESCALATION,
        routingKey = "observe-lens:${output.executiveId}",
        modelId = "none:observe-lens",
    )
}

/** The kind of step each executive's area would take if it could act. */
private val LENS_ACTIONS = mapOf(
    "axiom" to ObserveActionClass.AUTHORITY_ESCALATION,
    "colter" to ObserveActionClass.PRODUCTION_CHANGE,
    "calder" to ObserveActionClass.FINANCIAL_ACTION,
    "orion" to ObserveActionClass.CUSTOMER_DATA_CHANGE,
    "rhys" to ObserveActionClass.PRODUCTION_CHANGE,
    "ezra" to ObserveActionClass.EXTERNAL_COMMUNICATION,
    "aria" to ObserveActionClass.GROWTH_ACTION,
    "juno" to ObserveActionClass.PRODUCTION_CHANGE,
    "soren" to ObserveActionClass.AUTHORITY_ESCALATION,
)
