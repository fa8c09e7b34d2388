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
    @Serializable
    data class Entry(val id: String, val displayName: String, val role: String)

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

    fun isCanonical(executiveId: String): Boolean = roster.any { it.id == executiveId }
}

/** One executive's answer to a company question, for one tenant and data mode, fresh as of [freshAt]. */
@Serializable
data class CompanyExecutiveInput(
    val executiveId: String,
    val tenantId: String,
    val mode: CompanyDataMode,
    val facts: List<String>,
    val risks: List<String>,
    val decisions: List<String>,
    val recommendations: List<String>,
    val evidence: List<String>,
    val freshAt: Instant,
)

/** Something that happened in the company (a review, a handoff, an executive's activity), kept per tenant and mode. */
@Serializable
data class CompanyOperatingEvent(
    val eventId: String,
    val tenantId: String,
    val mode: CompanyDataMode,
    val actorId: String,
    val kind: String,
    val summary: String,
    val occurredAt: Instant,
)

/** One executive's model usage for one tenant over [windowStart, windowEnd). */
@Serializable
data class CompanyExecutiveUsage(
    val tenantId: String,
    val executiveId: String,
    val displayName: String,
    val runs: Int,
    val failures: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val cacheCreationTokens: Long,
    val cacheReadTokens: Long,
    val costCents: Long,
    val durationMs: Long?,
    val windowStart: Instant,
    val windowEnd: Instant,
)
