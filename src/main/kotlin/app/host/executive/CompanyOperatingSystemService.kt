package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyBudgetClass
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyPriority
import app.shared.domain.CompanyPrivacyClassification
import app.shared.domain.CompanyRiskClass
import app.shared.domain.CompanyScope
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import java.util.UUID
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Company work refused by the operating system's authority rules (fail closed, nothing stored). */
class CompanyOperatingDenied(message: String) : IllegalStateException(message)

/** A daily or weekly company review: named sections of lines, generated for one tenant and data mode. */
@Serializable
data class CompanyOperatingBrief(
    val tenantId: String,
    val mode: CompanyDataMode,
    val weekly: Boolean,
    val generatedAt: Instant,
    val sections: Map<String, List<String>>,
)

/** A company conversation of one tenant and data mode, optionally about an objective. */
@Serializable
data class CompanyConversation(
    val conversationId: String,
    val tenantId: String,
    val mode: CompanyDataMode,
    val title: String,
    val objectiveId: String?,
    val createdBy: String,
    val createdAt: Instant,
)

/** The executives' answer to a chat turn: each one's input, and their facts, risks and recommendations gathered. */
@Serializable
data class CompanyChatAnswer(
    val executiveInputs: List<CompanyExecutiveInput>,
    val facts: List<String>,
    val risks: List<String>,
    val recommendations: List<String>,
    val evidenceRefs: List<String>,
)

/** One message to a company conversation, the executives it addressed, and their answer (null when none could answer). */
@Serializable
data class CompanyChatTurn(
    val turnId: String,
    val conversationId: String,
    val actorId: String,
    val message: String,
    val addressedExecutives: List<String>,
    val answer: CompanyChatAnswer?,
    val createdAt: Instant,
)

/**
 * The company operating system of the canonical executive team. `HostRuntime` creates it once the
 * canonical team is registered, so touching it at a start brings the team in; an executive an
 * operator paused or stopped keeps its stored row across starts. Reviews and questions run for a
 * verified member of the tenant: each registered executive is consulted through [source], the
 * [conductor]'s delivery loop is reported beside them, and every review is kept as a company event.
 */
class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val coordinationRepository: CompanyCoordinationRepository,
    private val executives: ExecutiveRepository,
    private val source: CompanyExecutiveSource,
    private val clock: () -> Instant = { Clock.System.now() },
    private val conductor: ConductorOperatingEngine? = null,
    /** The commit and image of the running build, which a release's readiness proof must name. */
    private val commitProvider: () -> String? = { null },
    private val imageProvider: () -> String? = { null },
) {
    /** The canonical executives' stored rows, in roster order (absent ones are missing). */
    fun canonicalTeam(): List<ExecutiveInstance> =
        CanonicalExecutiveRuntimeRegistry.definitions.mapNotNull { executives.loadInstance(it.manifest.id) }

    /** The company objectives recorded for [tenantId] (by this system or COLTER's intake), oldest first. */
    fun objectives(tenantId: String): List<CompanyObjective> =
        coordinationRepository.listObjectives().filter { it.tenantId == tenantId }

    /**
     * The daily (or [weekly]) review: COLTER's summary, each registered executive's consultation
     * (an unregistered, stopped or unavailable one is named as such) and the Conductor's telemetry.
     */
    fun review(context: HqAccessContext, mode: CompanyDataMode, weekly: Boolean): CompanyOperatingBrief {
        // Access is checked before any executive is consulted or any event is stored, so a refused
        // caller leaves no trace.
        requireAccess(context)
        val now = clock()
        val question = if (weekly) "Weekly company review: what moved, what is at risk, what needs the Founder?"
            else "Daily company review: what moved, what is at risk, what needs the Founder?"
        // This counts only executives whose consult returned. Unregistered, paused, stopped and
        // unavailable ones appear in the inputs but not in this count.
        var consulted = 0
        val contributions = CanonicalExecutiveCatalogue.roster.map { entry ->
            val instance = executives.loadInstance(entry.id)
            // The branch order matters: a paused or stopped executive is never consulted, even
            // when its source could answer.
            when {
                instance == null -> "${entry.displayName}: not registered"
                instance.status == ExecutiveStatus.STOPPED || instance.status == ExecutiveStatus.PAUSED -> "${entry.displayName}: ${instance.status}"
                // Capability is checked before consult because an unwired source throws from
                // consult. That exception would abort the whole review.
                source.conversationCapability(entry.id, mode) == CompanyContributionKind.UNAVAILABLE -> "${entry.displayName}: unavailable"
                else -> source.consult(context, mode, entry.id, question).let { input ->
                    consulted++
                    "${entry.displayName}: " + (input.facts + input.risks + input.recommendations).joinToString("; ")
                }
            }
        }
        // Only the total size of these lists is reported. Events held in both the repository and
        // the source are counted twice.
        val events = repository.events(context.tenantId, mode) + source.events(context, mode) + source.handoffs(context, mode)
        // The usage window is the last 7 days for a weekly review and 1 day for a daily one, e.g.
        // now minus 168 hours.
        val usage = source.usage(context, mode, now - (if (weekly) 7 else 1).days, now)
        // This is null when no Conductor is attached. The first line of today then says the loop
        // is not running.
        val telemetry = conductor?.telemetry(context.tenantId)
        // The first line is stored as the review event's summary, so it must stay the Conductor
        // loop line.
        val today = listOfNotNull(
            telemetry?.first() ?: "Conductor operating loop: not running on this host",
            "Executives consulted: $consulted of ${CanonicalExecutiveCatalogue.roster.size}",
            "Company objectives on record: ${objectives(context.tenantId).size}",
            "Company events: ${events.size}; model runs: ${usage.sumOf { it.runs ?: 0 }} (${usage.sumOf { it.failures ?: 0 }} failed)",
        )
        // The linked map keeps section order: COLTER TODAY, then executive inputs, then telemetry
        // when present.
        val sections = linkedMapOf("COLTER TODAY" to today, "Executive inputs" to contributions)
        if (telemetry != null) sections["Conductor & autonomy telemetry"] = telemetry
        val brief = CompanyOperatingBrief(context.tenantId, mode, weekly, now, sections)
        // One random id serves as the event id and as the other id fields of the review event.
        val eventId = "review-" + UUID.randomUUID()
        // The event is appended only after every consultation succeeded. A throwing consult leaves
        // no review event.
        repository.appendEvent(
            CompanyOperatingEvent(
                eventId, context.tenantId, mode, context.human.userId, null, eventId, "colter", 0, 0, listOf("colter"),
                eventId, null, CompanyOperatingPayload.Review(weekly, today.first()), now,
            ),
        )
        return brief
    }

    /**
     * Asks the executive named by an `@id` in [question] (COLTER when none is named). COLTER's
     * answer carries the Conductor's state as facts prefixed `COLTER CONDUCTOR:`.
     */
    fun consult(context: HqAccessContext, question: String, mode: CompanyDataMode): CompanyExecutiveInput {
        requireAccess(context)
        // The question is lowercased first, so "@AXIOM" matches. The first canonical mention wins
        // and non-canonical ones are skipped, e.g. "@bob @rhys" asks rhys.
        val addressed = Regex("@([a-z]+)").findAll(question.lowercase()).map { it.groupValues[1] }
            .firstOrNull { CanonicalExecutiveCatalogue.isCanonical(it) } ?: "colter"
        // Only COLTER's answer carries Conductor facts. With no Conductor the list is empty.
        val conductorFacts = if (addressed == "colter") conductor?.telemetry(context.tenantId)?.map { "COLTER CONDUCTOR: $it" }.orEmpty() else emptyList()
        // An unavailable COLTER can still answer with the Conductor facts alone, on an otherwise
        // empty input. Any other unavailable executive is refused.
        val answer = if (source.conversationCapability(addressed, mode) == CompanyContributionKind.UNAVAILABLE) {
            if (conductorFacts.isEmpty()) throw CompanyOperatingDenied("$addressed is unavailable for consultation")
            CompanyExecutiveInput(addressed, context.tenantId, mode, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), clock())
        } else {
            source.consult(context, mode, addressed, question)
        }
        // The tenant check runs on the source's answer before any facts are added.
        if (answer.tenantId != context.tenantId) throw CompanyOperatingDenied("$addressed answered for another tenant")
        // Conductor facts come before the executive's own facts.
        return answer.copy(facts = conductorFacts + answer.facts)
    }

    /**
     * Records a company objective for the tenant: [leadDomain]'s executive leads it with those of
     * [coordinatingDomains], each of which must be registered. [key] makes a retried request answer
     * the objective it already created (per tenant and mode); [evidenceRefs] are the company memory
     * it starts from.
     */
    fun createObjective(
        context: HqAccessContext,
        mode: CompanyDataMode,
        key: String,
        title: String,
        description: String,
        successCriterion: String,
        leadDomain: String,
        coordinatingDomains: Set<String>,
        evidenceRefs: List<String>,
    ): CompanyObjective {
        requireAccess(context)
        val lead = executiveOf(leadDomain)
        // The lead is removed from the coordinators so it is not listed twice. An unknown domain
        // throws here, before anything is stored.
        val coordinating = coordinatingDomains.map(::executiveOf).toSet() - lead
        (coordinating + lead).forEach { if (executives.loadInstance(it) == null) throw CompanyOperatingDenied("$it is not registered") }
        // A fresh objective id is minted on every call. On a retry with the same key, insertOnce
        // answers with the stored objective, whose id differs from this one.
        val objective = CompanyObjective(
            objectiveId = "obj-" + UUID.randomUUID(), title = title, description = description, scope = CompanyScope.OPERATIONAL,
            proposedBy = context.human.userId, requiredDomains = coordinating + lead, leadExecutive = lead,
            coordinatingExecutives = coordinating, companyMemoryScope = evidenceRefs, successCriteria = listOf(successCriterion),
            stopConditions = emptyList(), priority = CompanyPriority.MEDIUM, budgetClass = CompanyBudgetClass.NO_COST,
            riskClass = CompanyRiskClass.LOW, privacyClassification = CompanyPrivacyClassification.COMPANY_SHARED,
            lifecycleStage = CompanyObjectiveLifecycle.PROPOSED, idempotencyKey = "${context.tenantId}:${mode.name}:$key",
            correlationId = "corr-" + UUID.randomUUID(), createdAt = clock(), tenantId = context.tenantId,
        )
        // The idempotency key holds tenant and mode, so the same key in another mode or tenant
        // creates a separate objective.
        return coordinationRepository.insertOnce(
            CompanyCoordinationRepository.OBJECTIVE, objective.objectiveId, null, objective.idempotencyKey, objective, CompanyObjective.serializer(),
        )
    }

    /**
     * Opens a company conversation for the tenant and mode; [key] makes a retried request answer
     * the conversation it already opened.
     */
    fun createConversation(context: HqAccessContext, mode: CompanyDataMode, key: String, title: String, objectiveId: String?): CompanyConversation {
        requireAccess(context)
        val conversation = CompanyConversation(
            "conv-" + UUID.randomUUID(), context.tenantId, mode, title, objectiveId, context.human.userId, clock(),
        )
        return coordinationRepository.insertOnce(
            CompanyCoordinationRepository.CONVERSATION, conversation.conversationId, objectiveId, "${context.tenantId}:${mode.name}:$key",
            conversation, CompanyConversation.serializer(),
        )
    }

    /**
     * One chat turn in a conversation of the tenant and mode: each executive named by `@id` in
     * [message] (COLTER when none) that can contribute in [mode] is consulted through [source], and
     * the answer gathers their inputs. With no executive able to answer, the turn has no answer.
     * [key] makes a retried turn answer the one already stored.
     */
    fun sendChat(context: HqAccessContext, mode: CompanyDataMode, conversationId: String, key: String, message: String): CompanyChatTurn {
        requireAccess(context)
        // A missing conversation, another tenant's and another mode's are all refused with the
        // same message.
        val conversation = coordinationRepository.load(CompanyCoordinationRepository.CONVERSATION, conversationId, CompanyConversation.serializer())
        if (conversation == null || conversation.tenantId != context.tenantId || conversation.mode != mode) {
            throw CompanyOperatingDenied("Conversation $conversationId is not open for ${context.tenantId} in $mode")
        }
        // Mentions are lowercased, filtered to canonical ids and de-duplicated in first-mention
        // order. COLTER is used when none remain.
        val addressed = Regex("@([a-z]+)").findAll(message.lowercase()).map { it.groupValues[1] }
            .filter { CanonicalExecutiveCatalogue.isCanonical(it) }.distinct().toList().ifEmpty { listOf("colter") }
        // Unavailable executives are dropped without error. Every available one is consulted
        // before the turn is stored, so a retried turn consults again even though the stored turn
        // is returned.
        val inputs = addressed.filter { source.conversationCapability(it, mode) != CompanyContributionKind.UNAVAILABLE }
            .map { source.consult(context, mode, it, message) }
            .onEach { if (it.tenantId != context.tenantId) throw CompanyOperatingDenied("${it.executiveId} answered for another tenant") }
        // When no executive could answer, the answer is null and the turn is still stored.
        val answer = inputs.takeIf { it.isNotEmpty() }?.let {
            CompanyChatAnswer(it, it.flatMap { i -> i.facts }, it.flatMap { i -> i.risks }, it.flatMap { i -> i.recommendations }, it.flatMap { i -> i.evidenceRefs })
        }
        val turn = CompanyChatTurn("turn-" + UUID.randomUUID(), conversationId, context.human.userId, message, addressed, answer, clock())
        // The key includes the conversation, so the same key in two conversations stores two
        // turns.
        return coordinationRepository.insertOnce(
            CompanyCoordinationRepository.CHAT_TURN, turn.turnId, conversationId, "${context.tenantId}:${mode.name}:$conversationId:$key",
            turn, CompanyChatTurn.serializer(),
        )
    }

    // The lookup is exact against uppercase domain names, so "finance" finds no executive.
    private fun executiveOf(domain: String): String =
        DOMAIN_EXECUTIVES[domain] ?: throw CompanyOperatingDenied("No canonical executive owns the $domain domain")

    /** A review or question needs a live session of a member of the tenant. */
    private fun requireAccess(context: HqAccessContext) {
        // Membership is checked before the session, so a non-member learns nothing about session
        // state.
        if (!context.human.isMemberOf(context.tenantId)) throw CompanyOperatingDenied("${context.human.userId} is not a member of ${context.tenantId}")
        if (!context.human.isSessionAlive(clock())) throw CompanyOperatingDenied("the session of ${context.human.userId} has ended")
    }

    companion object {
        /** The checks a release's readiness proof must hold, each passed, before it runs the company. */
        val REQUIRED_READINESS_CHECKS: Set<String> = linkedSetOf("migrations", "backup_restore", "tenant_isolation", "authority_gates", "kill_switch")

        /** The company domain each canonical executive owns (COLTER chairs; it owns none). */
        private val DOMAIN_EXECUTIVES = mapOf(
            "TECHNOLOGY" to "axiom", "FINANCE" to "calder", "INTELLIGENCE" to "orion", "REVENUE" to "rhys",
            "BRAND" to "ezra", "GROWTH" to "aria", "COMMUNITY" to "juno", "SECURITY" to "soren",
        )

        /**
         * CALDER's finance authority acts only for an owner proven through the company operating
         * system's own context; work routed to CALDER from anywhere else (an objective intake that
         * carries an operator id, not a proven owner) is refused before anything is stored.
         */
        fun requireProvenOwner(executiveId: String) {
            // Every CALDER route is refused here. Other executive ids pass without any check.
            if (executiveId == "calder") {
                throw CompanyOperatingDenied("CALDER work needs a proven owner context; routing refused")
            }
        }
    }
}
