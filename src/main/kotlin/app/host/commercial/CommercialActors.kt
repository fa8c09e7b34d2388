package app.host.commercial

import app.host.executive.ExecutiveOutputExecutiveRegistry

/**
 * Who may not stand in for a human: an Executive, the system, or an autonomous worker. Approvals
 * and other human-only acts refuse these names whatever they are asked to approve.
 */
internal fun isMachineActor(actor: String): Boolean {
    // A blank name counts as a machine, and case and surrounding spaces are ignored, so " System "
    // is refused too.
    val name = actor.trim().lowercase()
    return name.isEmpty() || ExecutiveOutputExecutiveRegistry.definition(name) != null ||
        name in setOf("system", "self") || listOf("autonomous", "agent-", "exec-").any(name::startsWith)
}
