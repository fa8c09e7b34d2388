package app.host.account

/**
 * Whether this personal host may run models now: only for a signed-in account ([accountId]) whose
 * entitlement allows model execution ([capabilityAllowed]). Nothing is cached, so a sign-out or a
 * lost entitlement takes effect on the next call.
 */
class PersonalExecutionGate(
    private val accountId: () -> String?,
    private val capabilityAllowed: (String) -> Boolean,
) {
    /** The account models run for, or null when none may run. */
    fun authorize(): String? = accountId()?.takeIf { capabilityAllowed(MODEL_EXECUTION) }

    private companion object {
        const val MODEL_EXECUTION = "MODEL_EXECUTION"
    }
}
