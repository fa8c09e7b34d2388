package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.CompanyBudgetClass
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyPriority
import app.shared.domain.CompanyPrivacyClassification
import app.shared.domain.CompanyRiskClass
import app.shared.domain.CompanyScope
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveManifest
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.security.MessageDigest
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/**
 * Finds the manifest (and with it the model policy) an executive's work runs under. Every
 * executive of a plan is routed before anything of the plan is stored, so a routing failure
 * leaves no partial objective behind.
 */
class ModelRoutingService(private val manifestLookup: (String) -> ExecutiveManifest?) {
    /**
     * Throws before anything is written, because submitObjective routes every participant before
     * its first write.
     */
    fun route(executiveId: String): ExecutiveManifest =
        manifestLookup(executiveId) ?: throw IllegalStateException("No model route for executive $executiveId")
}

/**
 * COLTER's intake of a user objective: classifies the objective by the executive domains its
 * words touch, selects the lead (the strongest domain, or COLTER when the whole team is asked for)
 * and the contributors (executives named in capitals, full-team directives, or domains scoring at
 * least half of the lead's), and turns the plan into durable company work: one company objective,
 * one assignment and one work item per selected executive. The objective id is derived from
 * tenant and idempotency key, so a retry returns the stored plan, and a stored plan missing an
 * executive's work is refused rather than returned as complete.
 */
class ColterOperatingService(
    private val coordinationService: CompanyCoordinationService,
    private val executiveRepository: ExecutiveRepository,
    private val companyCoordinationRepository: CompanyCoordinationRepository,
    private val modelRoutingService: ModelRoutingService = ModelRoutingService { id -> CanonicalExecutiveRuntimeRegistry.definition(id)?.manifest },
    /** A production check that may refuse routing work to an executive (CALDER's proven-owner rule). */
    private val requireProductionCalderAuthority: ((String) -> Unit)? = null,
    /** The company operating system Founder HQ's command desk works beside, when the host gives one. */
    @Suppress("unused") private val companyOperatingSystemProvider: (() -> CompanyOperatingSystemService)? = null,
) {
    class UnregisteredLeadException(executiveId: String) : IllegalStateException("Lead executive $executiveId is not registered")
    class UnregisteredContributorException(executiveId: String) : IllegalStateException("Contributor executive $executiveId is not registered")
    class IncompleteRoutingPlanException(objectiveId: String, missing: List<String>) :
        IllegalStateException("Stored objective $objectiveId lacks work for ${missing.joinToString()}")

    /** The domain scores of an objective's text, the words that produced them, and who it names. */
    @Serializable
    data class Classification(
        val scores: Map<String, Int>,
        val signals: List<String>,
        val namedExecutives: List<String>,
        val fullTeam: Boolean,
    )

    @Serializable
    data class Selection(val lead: String, val contributors: List<String>) {
        val isMultiExecutive: Boolean get() = contributors.isNotEmpty()
    }

    @Serializable
    data class PlannedWork(val executiveId: String, val assignmentId: String, val workItemId: String)

    @Serializable
    data class Plan(
        val objectiveId: String,
        val classification: Classification,
        val selection: Selection,
        val decomposition: List<PlannedWork>,
    )

    /** Refuses to send work to [executiveId] when the production authority check says no. */
    fun requireRoutingAllowed(executiveId: String) {
        requireProductionCalderAuthority?.invoke(executiveId)
    }

    /** Scores [text] per executive domain; text touching no domain at all is refused. */
    fun classify(text: String): Classification {
        val signals = mutableListOf<String>()
        // Each term is matched only at a word start and may end inside a word, so "build" also
        // counts "builds" and "building". A domain's score is the sum of all its terms' hits:
        // "refactor the Kotlin build" gives axiom 3.
        val scores = DOMAIN_TERMS.mapValues { (executiveId, terms) ->
            terms.sumOf { term ->
                val hits = Regex("\\b" + Regex.escape(term), RegexOption.IGNORE_CASE).findAll(text).count()
                // A term adds one signal however often it hits, so signals list which terms
                // matched, not how many times.
                if (hits > 0) signals += "$executiveId:$term"
                hits
            }
        }
        // An objective with every score at zero is refused here, so a lead chosen by score always
        // has a positive score.
        require(scores.values.any { it > 0 }) { "The objective names no governed executive domain" }
        // An executive counts as named only when written as its name in capitals; "Orion" or
        // "Colter" in ordinary case is a product label.
        val named = ROSTER.filter { Regex("\\b${it.uppercase()}\\b").containsMatchIn(text) }
        return Classification(scores, signals, named, FULL_TEAM.containsMatchIn(text))
    }

    /** The lead and contributors for [classification]; a preferred executive leads only where it scores. */
    fun select(classification: Classification, preferredExecutives: List<String> = emptyList()): Selection {
        val scores = classification.scores
        // With a full-team directive COLTER leads whatever the scores. Otherwise the
        // highest-scoring preferred executive leads, and a preferred executive scoring zero is
        // passed over.
        val lead = when {
            classification.fullTeam -> COLTER
            else -> preferredExecutives.filter { (scores[it] ?: 0) > 0 }.maxByOrNull { scores.getValue(it) }
                ?: ROSTER.maxBy { scores[it] ?: 0 }
        }
        val contributors = if (classification.fullTeam) {
            ROSTER - lead
        } else {
            val leadScore = scores[lead] ?: 0
            // Naming an executive in capitals makes it a contributor whatever it scores, since &&
            // binds tighter than ||. Otherwise it needs at least half the lead's score and at
            // least 2: with a lead at 5, a score of 3 qualifies (6 >= 5) but 2 does not (4 < 5).
            ROSTER.filter { it != lead && (it in classification.namedExecutives || (scores[it] ?: 0) * 2 >= leadScore && (scores[it] ?: 0) >= 2) }
        }
        return Selection(lead, contributors)
    }

    fun submitObjective(
        title: String,
        description: String,
        tenantId: String,
        operatorId: String,
        idempotencyKey: String,
        preferredExecutives: List<String> = emptyList(),
    ): Plan {
        require(title.isNotBlank()) { "An objective needs a title" }
        require(description.isNotBlank()) { "An objective needs a description" }
        require(tenantId.isNotBlank() && operatorId.isNotBlank() && idempotencyKey.isNotBlank()) { "An objective needs a tenant, an operator and an idempotency key" }
        val objectiveId = objectiveIdFor(tenantId, idempotencyKey)
        // A retry returns the stored plan as it was. This call's preferredExecutives and the
        // routing and registration checks are not applied again.
        companyCoordinationRepository.loadObjective(objectiveId)?.let { return storedPlan(it) }

        val classification = classify("$title\n$description")
        val selection = select(classification, preferredExecutives)
        val participants = listOf(selection.lead) + selection.contributors
        // Authority, registration and routing are all checked for every participant before the
        // objective is written.
        participants.forEach(::requireRoutingAllowed)
        if (executiveRepository.loadInstance(selection.lead) == null) throw UnregisteredLeadException(selection.lead)
        // Only the first unregistered contributor is reported.
        selection.contributors.firstOrNull { executiveRepository.loadInstance(it) == null }?.let { throw UnregisteredContributorException(it) }
        // Everything that can fail is decided before the first write.
        val routes = participants.associateWith { modelRoutingService.route(it) }

        // One timestamp is shared by the objective and all of its work items.
        val now = Clock.System.now()
        coordinationService.proposeCompanyObjective(
            CompanyObjective(
                objectiveId = objectiveId, title = title, description = description, scope = CompanyScope.OPERATIONAL,
                proposedBy = operatorId, requiredDomains = participants.toSet(), leadExecutive = selection.lead,
                coordinatingExecutives = selection.contributors.toSet(), successCriteria = listOf("Every selected executive completes its owned work"),
                stopConditions = listOf("An executive's authority refuses the work"), priority = CompanyPriority.MEDIUM,
                budgetClass = CompanyBudgetClass.LOW_COST, riskClass = CompanyRiskClass.LOW,
                privacyClassification = CompanyPrivacyClassification.COMPANY_SHARED, lifecycleStage = CompanyObjectiveLifecycle.PROPOSED,
                idempotencyKey = "$tenantId:$idempotencyKey", correlationId = "trace:$tenantId:$objectiveId", createdAt = now, tenantId = tenantId,
            ),
        )
        // The lead's work comes first, then contributors in ROSTER order. Assignment and work item
        // ids are built from the objective id, so repeated writes for one executive reuse the same
        // ids.
        val decomposition = participants.map { executiveId ->
            val role = if (executiveId == selection.lead) "lead" else "contributor"
            val assignment = coordinationService.assignToExecutive(
                ExecutiveAssignment("$objectiveId-$executiveId", objectiveId, executiveId, role, title, idempotencyKey = "$objectiveId:assign:$executiveId"),
            )
            val item = WorkItem(
                id = Id("$objectiveId-$executiveId-work"), executiveId = executiveId, objectiveId = objectiveId,
                title = "$title (${executiveId.uppercase()} $role)", objectiveDescription = description,
                status = WorkItemStatus.QUEUED, priority = if (executiveId == selection.lead) 1 else 2, kind = WorkItemKind.ANALYSIS,
                budget = TokenBudget(8_000, 4_000, 12_000), createdAt = now, tenantId = tenantId,
                modelId = routes.getValue(executiveId).modelPolicy.defaultModel,
            )
            // If a write fails part way, the objective stays stored. A retry with the same key
            // then reaches storedPlan, which refuses it as incomplete rather than finishing it.
            executiveRepository.insertWorkItem(item)
            PlannedWork(executiveId, assignment.assignmentId, item.id.value)
        }
        return Plan(objectiveId, classification, selection, decomposition)
    }

    /** The plan of an objective stored earlier; every selected executive must still own its work. */
    private fun storedPlan(objective: CompanyObjective): Plan {
        val participants = listOf(objective.leadExecutive) + objective.coordinatingExecutives
        val assignments = companyCoordinationRepository.listAssignmentsForObjective(objective.objectiveId).associateBy { it.executiveId }
        val items = executiveRepository.listWorkItemsForObjective(objective.objectiveId).associateBy { it.executiveId }
        // An executive counts as missing when it lacks either its assignment or its work item.
        val missing = participants.filter { it !in assignments || it !in items }
        if (missing.isNotEmpty()) throw IncompleteRoutingPlanException(objective.objectiveId, missing)
        return Plan(
            objective.objectiveId,
            classify("${objective.title}\n${objective.description}"),
            Selection(objective.leadExecutive, objective.coordinatingExecutives.toList()),
            participants.map { PlannedWork(it, assignments.getValue(it).assignmentId, items.getValue(it).id.value) },
        )
    }

    companion object {
        private const val COLTER = "colter"
        /**
         * This order breaks score ties, orders contributors and orders the decomposition.
         */
        private val ROSTER = listOf("colter", "axiom", "calder", "orion", "rhys", "ezra", "aria", "juno", "soren")

        /** Word beginnings that mark each executive's domain. */
        private val DOMAIN_TERMS = mapOf(
            "colter" to listOf("company priorit", "govern", "operating review", "direct the company", "company strategy"),
            "axiom" to listOf("engineering", "refactor", "architecture", "kotlin", "jvm", "build", "code", "compile", "test", "deploy", "software"),
            "calder" to listOf("finance", "financial", "forecast", "cash", "runway", "budget", "margin", "invoice", "profit", "accounting"),
            "orion" to listOf("intelligence", "research", "market analysis", "competitor", "insight"),
            "rhys" to listOf("sales", "deal", "pricing", "prospect", "qualification", "opportunit"),
            "ezra" to listOf("brand", "positioning", "messaging", "claim", "narrative", "launch"),
            "aria" to listOf("growth", "campaign", "funnel", "marketing", "acquisition"),
            "juno" to listOf("community", "relationship", "partner", "customer success"),
            "soren" to listOf("security", "isolation", "tenant", "audit", "threat", "vulnerab", "compliance", "privacy"),
        )
        /**
         * Matches, case-insensitively, "full/whole/entire executive team" or "all executives" /
         * "all of the executives".
         */
        private val FULL_TEAM = Regex("""(?i)\b(full|whole|entire) executive team\b|\ball (of the )?executives\b""")

        /** The objective id of a submission: the same tenant and key always give the same id. */
        fun objectiveIdFor(tenantId: String, idempotencyKey: String): String =
            "CO-" + MessageDigest.getInstance("SHA-256").digest("$tenantId\u0000$idempotencyKey".toByteArray())
                .joinToString("") { "%02x".format(it) }.take(20)
    }
}
