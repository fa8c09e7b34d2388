package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The emergency stops of the host; each one halts one kind of outward action. */
@Serializable
enum class KillSwitch {
    GLOBAL_EXTERNAL_ACTION_FREEZE,
    OUTREACH_FREEZE,
    PAYMENT_FREEZE,
    TENANT_FREEZE,
    EXECUTIVE_FREEZE,
    MODEL_PROVIDER_DISABLE,
    INTEGRATION_DISABLE,
}

/**
 * A lifted freeze keeps its record with status LIFTED, so the history is never deleted.
 */
@Serializable
enum class KillSwitchStatus { ACTIVE, LIFTED }

/** Who acts on a freeze. Anyone may engage one; only a human authority may lift it. */
@Serializable
enum class AuthorityIssuer {
    OPERATOR,
    LEGAL_SECURITY_GATE,
    EXECUTIVE,
    SYSTEM,
    ;

    /**
     * Only OPERATOR and LEGAL_SECURITY_GATE may lift a freeze; EXECUTIVE and SYSTEM may engage one
     * but never lift it.
     */
    val mayLiftFreezes: Boolean get() = this == OPERATOR || this == LEGAL_SECURITY_GATE
}

/** One freeze; an empty [scopeIds] freezes every scope. Lifted freezes are kept for audit. */
@Serializable
data class KillSwitchRecord(
    val freezeId: String,
    val switch: KillSwitch,
    val reason: String,
    val scopeIds: List<String>,
    val status: KillSwitchStatus,
    val engagedBy: AuthorityIssuer,
    val engagedAt: Instant,
    val liftedBy: AuthorityIssuer? = null,
    val liftedAt: Instant? = null,
    val liftReason: String? = null,
) {
    /**
     * A null scope matches any active record, so an unscoped question errs towards blocked; for
     * example, scopes ["t1"] block "t1" and null but not "t2".
     */
    fun blocks(scopeId: String?): Boolean =
        status == KillSwitchStatus.ACTIVE && (scopeIds.isEmpty() || scopeId == null || scopeId in scopeIds)
}

/** Every freeze record at one moment: the single view gates and reports read. */
@Serializable
data class KillSwitchState(val records: List<KillSwitchRecord>) {
    /**
     * Lifted records stay in records; only this view drops them.
     */
    val engaged: List<KillSwitchRecord> get() = records.filter { it.status == KillSwitchStatus.ACTIVE }

    /** A null [scopeId] asks whether the switch is engaged for any scope. */
    fun isEngaged(switch: KillSwitch, scopeId: String? = null): Boolean =
        records.any { it.switch == switch && it.blocks(scopeId) }
}
