package app.shared.domain

import kotlinx.serialization.Serializable

/** The canonical domains whose operational readiness the host reports; the matrix covers each once. */
@Serializable
enum class SystemReadinessDomain {
    CORE_RUNTIME,
    PERSISTENCE,
    CRASH_RECOVERY,
    RESTART_RECOVERY,
    DELIVERY,
    CHANNELS,
    SECRETS,
    EXECUTIVE_REPORTING,
    OUTREACH,
    AUDIT,
    KILL_SWITCHES,
    SECURITY,
    PAYMENT,
    CUSTOMER_PROVISIONING,
    ENTITLEMENT,
    ARTIFACTS,
    LICENSING,
    ACCOUNT,
    SESSIONS,
    INSTRUCTION_EXECUTION,
    ORCHESTRATION,
    GOVERNANCE,
    OBSERVABILITY,
    BACKUP_RESTORE,
    STORAGE_GOVERNANCE,
    ATTACHMENTS,
    PRODUCTION_INFRASTRUCTURE,
}

/**
 * The three readiness classes, always reported apart: a system that runs is not yet deployed on
 * production infrastructure, and neither is commercial proof with real customers.
 */
@Serializable
enum class ReadinessClass { SYSTEM_OPERATIONAL, PRODUCTION_INFRASTRUCTURE, EXTERNAL_COMMERCIAL_PROOF }

/**
 * Where a piece of evidence comes from, weakest first, so that mixed evidence can be capped at the
 * weakest kind it holds.
 */
@Serializable
enum class EvidenceClass {
    /**
     * Declared weakest first. Capping mixed evidence at its weakest relies on this order, so a new
     * class goes in at its strength, not at the end.
     */
    EVIDENCE_NONE,
    EVIDENCE_SYNTHETIC,
    EVIDENCE_TEST,
    EVIDENCE_CONTROLLED_RUNTIME,
    EVIDENCE_EXTERNAL_RUNTIME,
}

/**
 * The readiness ladder, lowest first. BLOCKED sits below every rung: an outside blocker means
 * nothing counts as met until it is lifted.
 */
@Serializable
enum class ConditionState { BLOCKED, NOT_STARTED, SOURCE_PRESENT, TEST_PROVEN, RUNTIME_PROVEN }

/** One class's state for one domain, with the evidence behind it and the state it must reach. */
@Serializable
data class DomainReadinessEvidence(
    val status: ConditionState,
    val evidenceClass: EvidenceClass,
    val evidenceRef: String,
    val blocker: String,
    val requiredThreshold: ConditionState,
) {
    /** Met only at or above the required rung; a lower rung never counts, however close. */
    fun meetsRequiredThreshold(): Boolean = status >= requiredThreshold
}

/** A domain's readiness in each of the three classes. */
@Serializable
data class SystemDomainReadiness(
    val domain: SystemReadinessDomain,
    val systemOperational: DomainReadinessEvidence,
    val productionInfrastructure: DomainReadinessEvidence,
    val externalCommercialProof: DomainReadinessEvidence,
) {
    /**
     * Exhaustive over ReadinessClass: a new class does not compile until it has a branch here and
     * a field above.
     */
    fun evidence(readinessClass: ReadinessClass): DomainReadinessEvidence = when (readinessClass) {
        ReadinessClass.SYSTEM_OPERATIONAL -> systemOperational
        ReadinessClass.PRODUCTION_INFRASTRUCTURE -> productionInfrastructure
        ReadinessClass.EXTERNAL_COMMERCIAL_PROOF -> externalCommercialProof
    }
}

/** The readiness of every domain; percentages are derived from the entries, never stored. */
@Serializable
data class SystemOperationalReadinessMatrix(val domains: List<SystemDomainReadiness>) {
    /**
     * The number of entries as given, which is the denominator of every percentage below.
     */
    val domainCount: Int get() = domains.size

    /** Share of domains meeting their required threshold in [readinessClass], floored. */
    fun percent(readinessClass: ReadinessClass): Int =
        share { it.evidence(readinessClass).meetsRequiredThreshold() }

    /** Share of domains with at least source present in [readinessClass], whatever is required. */
    fun percentLenient(readinessClass: ReadinessClass): Int =
        share { it.evidence(readinessClass).status >= ConditionState.SOURCE_PRESENT }

    /**
     * Multiplies before dividing, so integer division floors only once. For example, 20 of 27
     * domains gives 2000 / 27 = 74, while 20 / 27 * 100 would give 0. An empty matrix reads 0
     * rather than dividing by zero.
     */
    private fun share(counts: (SystemDomainReadiness) -> Boolean): Int =
        if (domains.isEmpty()) 0 else domains.count(counts) * 100 / domains.size
}
