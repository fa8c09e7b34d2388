package app.host.commercial

import app.host.executive.ExecutiveOutputExecutiveRegistry

/**
 * Who may not stand in for a human: an Executive, the system, or an autonomous worker. Approvals
 * and other human-only acts refuse these names whatever they are asked to approve.
 */
internal fun isMachineActor(actor: String): Boolean {
    val name = actor.trim().lowercase()
    return name.isEmpty() || ExecutiveOutputExecutiveRegistry.definition(name) != null ||
        name in setOf("system", "self") || listOf("autonomous", "agent-", "exec-").any(name::startsWith)
}

/** Reference prefixes that name no real outside evidence (tests, simulations, shadows, unknowns). */
private val nonRealReferencePrefixes = listOf(
    "synthetic", "simulated", "fixture", "test:", "shadow", "controlled-runtime", "unverified", "unknown",
    "stale", "internal", "customer-zero",
)

/** Whether [reference] is blank or names a test, synthetic or otherwise unverified source; case and padding ignored. */
internal fun isNonRealReference(reference: String): Boolean {
    val ref = reference.trim().lowercase()
    return ref.isEmpty() || nonRealReferencePrefixes.any(ref::startsWith)
}
