package app.host.governance

import app.host.persistence.KillSwitchRepository
import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
import app.shared.domain.KillSwitchRecord
import app.shared.domain.KillSwitchState
import app.shared.domain.KillSwitchStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The kill switches, read from the database on every question so that a freeze holds across
 * restarts and across every registry over the same store. Each switch has one canonical freeze:
 * engaging an engaged switch widens its scope instead of adding a duplicate. Anyone may engage a
 * freeze (stopping is always safe); only an operator or the legal/security gate may lift one, never
 * a model, an executive or the system itself.
 */
class KillSwitchRegistry(private val repository: KillSwitchRepository) {
    /**
     * For example, switch FOO_BAR gets the id "freeze-foo-bar", so each switch has exactly one
     * canonical id.
     */
    fun defaultFreezeId(switch: KillSwitch): String = "freeze-" + switch.name.lowercase().replace('_', '-')

    fun engage(
        switch: KillSwitch,
        reason: String,
        issuer: AuthorityIssuer = AuthorityIssuer.OPERATOR,
        scopeIds: List<String> = emptyList(),
        at: Instant = Clock.System.now(),
    ): KillSwitchRecord = repository.transaction {
        val id = defaultFreezeId(switch)
        val existing = repository.find(id)
        if (existing != null && existing.status == KillSwitchStatus.ACTIVE) {
            // An empty scope means the whole switch, and merging with it stays whole. For example,
            // [a]+[b] gives [a, b], while [a]+[] gives [].
            val widened = if (existing.scopeIds.isEmpty() || scopeIds.isEmpty()) emptyList() else (existing.scopeIds + scopeIds).distinct()
            // An unchanged scope returns the existing record without saving it again.
            if (widened == existing.scopeIds) return@transaction existing
            return@transaction existing.copy(scopeIds = widened).also(repository::save)
        }
        // A lifted freeze is renamed to id@liftedAt, so its history survives while the canonical
        // id is reused.
        existing?.let { lifted -> repository.rename(id, "$id@${lifted.liftedAt ?: at}") }
        KillSwitchRecord(id, switch, reason, scopeIds.distinct(), KillSwitchStatus.ACTIVE, issuer, at).also(repository::save)
    }

    /** Lifts [id]; an unknown id is a state error, a refused issuer or an already lifted freeze an argument error. */
    fun lift(id: String, issuer: AuthorityIssuer, reason: String, at: Instant = Clock.System.now()): KillSwitchRecord =
        repository.transaction {
            val record = repository.find(id) ?: throw IllegalStateException("No freeze $id")
            // Existence is checked first, so an unknown id is reported as a state error even when
            // the issuer would be refused.
            require(issuer.mayLiftFreezes) { "$issuer may not lift a freeze" }
            require(record.status == KillSwitchStatus.ACTIVE) { "Freeze $id is already lifted" }
            record.copy(status = KillSwitchStatus.LIFTED, liftedBy = issuer, liftedAt = at, liftReason = reason).also(repository::save)
        }

    fun state(): KillSwitchState = KillSwitchState(repository.list())

    fun isEngaged(switch: KillSwitch, scopeId: String? = null): Boolean = state().isEngaged(switch, scopeId)
}
