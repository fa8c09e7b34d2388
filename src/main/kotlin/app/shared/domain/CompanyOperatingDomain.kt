package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Who asks the company operating system to act: a signed-in human administrator or an executive agent. */
@Serializable
enum class ActorKind { HUMAN_ADMIN, EXECUTIVE_AGENT }

/** Which company data a question or review runs on; live data never mixes with sandbox or synthetic test data. */
@Serializable
enum class CompanyDataMode { LIVE, SANDBOX, SYNTHETIC_TEST }

/** How an executive can contribute to a company review: a native consultation, a source snapshot, or not at all. */
@Serializable
enum class CompanyContributionKind { NATIVE_CONSULTATION, SOURCE_SNAPSHOT, UNAVAILABLE }

/**
 * The nine canonical executives as the company operating system names them, in team order. The
 * same team the host's executive registries define; shared here so company records can name it.
 */
object CanonicalExecutiveCatalogue {
    /**
     * This is Serializable so a record can carry a roster entry whole. id is the key that code
     * matches on; displayName and role are only for showing. Two entries are equal when all three
     * fields match, as for any data class.
     */
    @Serializable
    data class Entry(val id: String, val displayName: String, val role: String)

    /**
     * The list is in team order, with COLTER first, so code that walks it lists the founder before
     * the officers. Ids are lowercase and are what isCanonical matches against. The escalation
     * check in the coordination domain compares against "colter" too. Respelling an id therefore
     * changes which executives those checks accept, and records already naming the old id stop
     * matching. Adding an entry makes that id canonical everywhere isCanonical is used.
     */
    val roster: List<Entry> = listOf(
        Entry("colter", "COLTER", "Founder & Chairman"),
        Entry("axiom", "AXIOM", "Chief Technology Officer"),
        Entry("calder", "CALDER", "Chief Financial Officer"),
        Entry("orion", "ORION", "Chief Intelligence Officer"),
        Entry("rhys", "RHYS", "Chief Revenue Officer"),
        Entry("ezra", "EZRA", "Chief Brand Officer"),
        Entry("aria", "ARIA", "Chief Growth Officer"),
        Entry("juno", "JUNO", "Chief Community Officer"),
        Entry("soren", "SOREN", "Chief Information Security Officer"),
    )

    /**
     * This is an exact, case-sensitive match on id: "colter" is canonical, but "COLTER", the
     * display name, is not. An id absent from the roster returns false. Display names and roles
     * are never consulted, so two entries sharing a displayName would not confuse it, but two
     * sharing an id would.
     */
    fun isCanonical(executiveId: String): Boolean = roster.any { it.id == executiveId }
}

/**
 * One executive's answer to a company question, for one tenant and data mode, as of [generatedAt].
 * [contributionKind] says whether it is the executive's own consultation, a snapshot of its
 * source records, or that it could not answer ([facts] then say UNKNOWN); [gate] names an outside
 * approval the executive's work waits on.
 */
@Serializable
data class CompanyExecutiveInput(
    val executiveId: String,
    val tenantId: String,
    val dataMode: CompanyDataMode,
    val facts: List<String> = emptyList(),
    val assessments: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val recommendations: List<String> = emptyList(),
    val evidenceRefs: List<String>,
    val generatedAt: Instant,
    val gate: String? = null,
    val decisions: List<String> = emptyList(),
    val handoffs: List<String> = emptyList(),
    val reviewDebt: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
    val contributionKind: CompanyContributionKind = CompanyContributionKind.NATIVE_CONSULTATION,
)

/** How soon a piece of company work is due: now, next, or only watched. */
@Serializable
enum class CompanyWorkBand { NOW, NEXT, MONITOR }

/**
 * The proof that a release of the host is ready to run the company: the commit and image it was
 * taken on, the window it holds for, and each required readiness check's result.
 */
@Serializable
data class CompanyReadinessProof(
    val sourceCommit: String,
    val image: String,
    val validFrom: Instant,
    val validUntil: Instant,
    val checks: Map<String, Boolean>,
    val evidenceRefs: List<String>,
)

/** What a company event records. */
@Serializable
sealed class CompanyOperatingPayload {
    /** Work passed from [sourceExecutive] to [targetExecutive]; [sourceRef] and [sourceStatus] name the record it was read from. */
    @Serializable
    data class Handoff(
        val handoffId: String,
        val sourceExecutive: String,
        val targetExecutive: String,
        val reason: String,
        val band: CompanyWorkBand,
        val evidenceRefs: List<String>,
        val coordinationId: String? = null,
        val status: String? = null,
        val sourceRef: String? = null,
        val sourceStatus: String? = null,
    ) : CompanyOperatingPayload()

    /** A question only a human may decide, raised by [ownerExecutive] for [action]. */
    @Serializable
    data class Decision(
        val decisionId: String,
        val question: String,
        val reason: String,
        val ownerExecutive: String,
        val action: String,
        val options: List<String>,
        val recommendation: String,
        val impact: String,
        val riskTier: String,
        val evidenceRefs: List<String>,
    ) : CompanyOperatingPayload()

    /** A record of an executive's own service ([activityId]) in the state [status] it was in at [observedAt]. */
    @Serializable
    data class NativeActivity(
        val executiveId: String,
        val activityId: String,
        val status: String,
        val observedAt: Instant,
        val summary: String,
        val evidenceRefs: List<String>,
        val sourceActorId: String? = null,
        val sourceAction: String? = null,
        val sourceCorrelationId: String? = null,
        val sourceDurationMs: Long? = null,
    ) : CompanyOperatingPayload()

    /** Executives' records that disagree: each one's [positions], the records behind them, and the resolution once there is one. */
    @Serializable
    data class Conflict(
        val conflictId: String,
        val positions: Map<String, String>,
        val evidenceRefs: List<String>,
        val resolution: String? = null,
    ) : CompanyOperatingPayload()

    /** A daily or weekly company review and its first line. */
    @Serializable
    data class Review(val weekly: Boolean, val summary: String) : CompanyOperatingPayload()
}

/**
 * Something that happened in the company, kept per tenant and data mode: who did it, under which
 * objective and correlation, which system it came from, who may see it, and what it records.
 */
@Serializable
data class CompanyOperatingEvent(
    val eventId: String,
    val tenantId: String,
    val dataMode: CompanyDataMode,
    val actorId: String,
    val objectiveId: String?,
    val idempotencyKey: String,
    val sourceSystem: String,
    val sequence: Int,
    val priority: Int,
    val visibleTo: List<String>,
    val correlationId: String,
    val causationId: String?,
    val payload: CompanyOperatingPayload,
    val occurredAt: Instant,
)

/**
 * One executive's measured usage for one tenant over [windowStart, windowEnd). A figure that was
 * not measured is null, never zero; [unknowns] says what is missing and [evidenceRefs] names the
 * runs counted.
 */
@Serializable
data class CompanyExecutiveUsage(
    val tenantId: String,
    val executiveId: String,
    val displayName: String,
    val runs: Int?,
    val failures: Int?,
    val inputTokens: Long?,
    val outputTokens: Long?,
    val cacheCreationTokens: Long?,
    val cacheReadTokens: Long?,
    val costCents: Long?,
    val durationMs: Long?,
    val windowStart: Instant,
    val windowEnd: Instant,
    val toolCalls: Int? = null,
    val recordedOutcomes: Map<String, Int> = emptyMap(),
    val evidenceRefs: List<String> = emptyList(),
    val unknowns: List<String> = emptyList(),
    val executionEngines: List<String> = emptyList(),
)
