package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * What kind of act a piece of executive work is: INTERNAL work (analysis, observation,
 * verification) only informs; CONSEQUENTIAL work changes something or publishes it.
 */
@Serializable
enum class ActionClass { INTERNAL, CONSEQUENTIAL }

/** The action class of a work item's kind: implementation and evidence publication bear consequences. */
fun actionClass(kind: WorkItemKind): ActionClass = when (kind) {
    // Informing work stays INTERNAL, so ADVISE mode may run it.
    WorkItemKind.ANALYSIS, WorkItemKind.OBSERVATION, WorkItemKind.VERIFICATION -> ActionClass.INTERNAL
    // These kinds are CONSEQUENTIAL, so ADVISE mode refuses them and only ACTION mode allows them.
    WorkItemKind.IMPLEMENTATION, WorkItemKind.EVIDENCE_PUBLICATION -> ActionClass.CONSEQUENTIAL
}

/** The outcome of checking one action against an executive's operating mode; [reasonCode] says why. */
@Serializable
data class ExecutiveModeDecision(
    val allowed: Boolean,
    val reasonCode: String,
    val mode: ExecutiveOperatingMode,
    val executiveId: String,
    val actionClass: ActionClass,
    val targetId: String?,
    val requestId: String,
)

/**
 * The deterministic operating-mode rule: DISABLED and PAUSED allow nothing, ADVISE allows only
 * INTERNAL work, ACTION allows consequential work (which still needs its own approval). A policy
 * written for another executive allows nothing.
 */
object ExecutiveModeAuthority {
    /**
     * Pure and deterministic: the same inputs always give the same decision; targetId and
     * requestId are only copied into it.
     */
    fun evaluate(
        policy: ExecutiveOperatingModePolicy,
        executiveId: String,
        actionClass: ActionClass,
        targetId: String?,
        requestId: String,
    ): ExecutiveModeDecision {
        val (allowed, reason) = when {
            // The mismatch check comes first, so a policy written for another executive is refused
            // whatever its mode.
            policy.executiveId != executiveId -> false to "POLICY_EXECUTIVE_MISMATCH"
            policy.mode == ExecutiveOperatingMode.DISABLED -> false to "EXECUTIVE_DISABLED"
            policy.mode == ExecutiveOperatingMode.PAUSED -> false to "EXECUTIVE_PAUSED"
            // This must stay above the next branch, which allows every ADVISE action that reaches
            // it.
            policy.mode == ExecutiveOperatingMode.ADVISE && actionClass != ActionClass.INTERNAL -> false to "ADVISE_MODE_BLOCKS_ACTION"
            // After the checks above, only ACTION mode reaches the else branch.
            policy.mode == ExecutiveOperatingMode.ADVISE -> true to "ADVISE_MODE_PERMITS_INTERNAL"
            else -> true to "ACTION_MODE_PERMITS"
        }
        return ExecutiveModeDecision(allowed, reason, policy.mode, executiveId, actionClass, targetId, requestId)
    }
}
