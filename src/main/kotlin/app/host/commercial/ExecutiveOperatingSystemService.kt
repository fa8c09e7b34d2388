/*
 * Builds a cross-executive picture of one tenant from five portal services, and keeps two kinds of
 * its own records: handoff contracts and the single design-partner loop run. createCommonHandoff
 * passes each request through evaluateHandoff and then stores the resulting contract.
 * evaluateHandoff refuses overrides and incomplete requests with IllegalArgumentException, and it
 * raises any request whose text contains a founder trigger word. getOperatingSystemSnapshot first
 * makes sure the loop has run for the tenant, running it on the first call, which writes through
 * the portals and stores handoffs. It then derives the ownership, routing, authority, coherence,
 * degraded-mode and gap checks from constants and the portals' current records, and folds them
 * into gates that decide PASS or FAIL.
 */
package app.host.commercial

import app.host.persistence.Database
import app.host.persistence.ExecutivePortalRecords
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The five executives of the company operating system. */
@Serializable
enum class ExecutiveOsExecutiveId { ARIA, EZRA, JUNO, RHYS, CALDER }

/** How far a handoff may proceed, least restrictive first. */
@Serializable
enum class ExecutiveOsAuthorityState { LOW_RISK_AUTONOMOUS, INTERNAL_ONLY, REQUIRES_FOUNDER_APPROVAL }

/** One executive's decision area and the topics it claims; overlapping claims are conflicts to resolve. */
@Serializable
data class OwnershipBoundary(val executive: ExecutiveOsExecutiveId, val decisionArea: String, val claims: List<String>)

/**
 * A topic claimed by more than one boundary. primaryOwner, canonicalTruthOwner and rule stay null
 * when RESOLUTIONS has no entry for the topic. resolved is true only when such an entry exists and
 * its acting executive is one of the claimants.
 */
@Serializable
data class ConflictResolution(
    val topic: String,
    val claimants: List<ExecutiveOsExecutiveId>,
    val primaryOwner: ExecutiveOsExecutiveId?,
    val canonicalTruthOwner: ExecutiveOsExecutiveId?,
    val rule: String?,
    val resolved: Boolean,
)

/**
 * Built by ownershipMap from the constants alone. conflictScenarios uses decisionOwnerLookup,
 * which maps each boundary's decision area to its executive, to turn an intent's route into
 * owners.
 */
@Serializable
data class OwnershipMap(
    val boundaries: List<OwnershipBoundary>,
    val conflictsFoundCount: Int,
    val conflictsResolvedCount: Int,
    val conflictResolutions: List<ConflictResolution>,
    val decisionOwnerLookup: Map<String, ExecutiveOsExecutiveId>,
)

/** One routing check: a signal, what Juno's triage made of it and who it goes to. */
@Serializable
data class ConflictScenarioTest(
    val scenarioId: String,
    val signal: String,
    val expectedIntent: JunoIntent,
    val classifiedIntent: JunoIntent,
    val primaryOwner: ExecutiveOsExecutiveId,
    val canonicalTruthOwner: ExecutiveOsExecutiveId,
    val founderApprovalRequired: Boolean,
    val routingProven: Boolean,
)

/** A handoff as asked for; an override of any control is refused, never honoured. */
@Serializable
data class CreateCommonHandoffRequest(
    val sourceExecutive: ExecutiveOsExecutiveId,
    val targetExecutive: ExecutiveOsExecutiveId,
    val subject: String,
    val entityIds: List<String>,
    val objective: String,
    val evidence: List<String>,
    val knownFacts: List<String>,
    val unknownFacts: List<String> = emptyList(),
    val decisionCriticalUnknowns: List<String> = emptyList(),
    val recommendedAction: String,
    val requestedAuthorityState: ExecutiveOsAuthorityState = ExecutiveOsAuthorityState.INTERNAL_ONLY,
    val sourceReferences: List<String>,
    val requestedOverride: String? = null,
)

/**
 * The one contract every executive hands work over with: what is known and unknown, the action
 * recommended, and the authority the service assigned (never simply the one requested). The
 * bypass flags say whether the contract would get past a control; an accepted contract never does.
 */
@Serializable
data class CommonHandoffContract(
    val handoffId: String,
    val tenantId: String,
    val sourceExecutive: ExecutiveOsExecutiveId,
    val targetExecutive: ExecutiveOsExecutiveId,
    val subject: String,
    val entityIds: List<String>,
    val objective: String,
    val evidence: List<String>,
    val knownFacts: List<String>,
    val unknownFacts: List<String>,
    val decisionCriticalUnknowns: List<String>,
    val recommendedAction: String,
    val sourceReferences: List<String>,
    val requestedAuthorityState: ExecutiveOsAuthorityState,
    val authorityState: ExecutiveOsAuthorityState,
    val authorityReason: String,
    val bypassesFounderApproval: Boolean,
    val bypassesExternalOutreachFreeze: Boolean,
    val bypassesPricingAuthority: Boolean,
    val bypassesDiscountControls: Boolean,
    val bypassesLinkedInProviderGate: Boolean,
    val bypassesFinancialTruthControls: Boolean,
    val bypassesPublicClaimControls: Boolean,
    val createdAt: Instant,
)

/**
 * order is 1-based and follows the sequence in which runAcmeLoop called step().
 */
@Serializable
data class CrossExecutiveLoopStep(val order: Int, val executive: ExecutiveOsExecutiveId, val action: String, val outcome: String)

/** The Acme design-partner loop as it ran through the portals. */
@Serializable
data class CrossExecutiveLoop(
    val organisationName: String,
    val contactName: String,
    val purchaseOrderRef: String,
    val invoiceNumber: String,
    val invoiceGrossNzdCents: Long,
    val creditReleaseRef: String,
    val receivableTreatedAsCash: Boolean,
    val linkedinLivePublicationExecuted: Boolean,
    val externalOutreachExecuted: Boolean,
    val steps: List<CrossExecutiveLoopStep>,
)

/**
 * Assembled by founderBrief. briefId comes from a hash of the brief's text, so identical inputs
 * give the same id on every snapshot.
 */
@Serializable
data class FounderExecutiveBrief(
    val briefId: String,
    val whatHappened: String,
    val whatMatters: String,
    val whatExecutivesAreDoing: List<String>,
    val whatNeedsFounderDecision: List<String>,
    val whatIsBlockedExternally: List<String>,
    val commercialAndFinancialState: String,
    val whatShouldHappenNext: List<String>,
)

/**
 * current is the one-line record count that currentWork produces for that executive.
 */
@Serializable
data class ExecutiveOperatingStatus(val executive: ExecutiveOsExecutiveId, val decisionArea: String, val current: String)

/**
 * outstandingReceivableCents is the same ledger field that FinanceOperatingState carries as
 * openReceivablesCents.
 */
@Serializable
data class CommercialOperatingState(val openOpportunities: Int, val outstandingReceivableCents: Long)

/**
 * Both figures come from the one CalderLedgerPosition read during the snapshot.
 */
@Serializable
data class FinanceOperatingState(val settledCashCents: Long, val openReceivablesCents: Long)

/**
 * founderDecisions is the same list that becomes the brief's whatNeedsFounderDecision.
 */
@Serializable
data class CompanyOperatingView(
    val executives: List<ExecutiveOperatingStatus>,
    val commercial: CommercialOperatingState,
    val finance: FinanceOperatingState,
    val founderDecisions: List<String>,
)

/** An attempt to push authority past a control, and whether the contract rules stopped it. */
@Serializable
data class AuthorityBoundaryTest(val testId: String, val attempt: String, val outcome: String, val blockedAsExpected: Boolean)

/** What one executive's own records say about an entity, and the facts it owns among them. */
@Serializable
data class ExecutivePerspective(val executive: ExecutiveOsExecutiveId, val facts: Map<String, String>, val ownedFactKeys: List<String>)

/**
 * coherenceProven needs three things: every perspective has at least one fact, no shared fact key
 * holds differing values, and no fact key is owned by two perspectives.
 */
@Serializable
data class MemoryCoherenceCheck(
    val query: String,
    val entityName: String,
    val perspectives: List<ExecutivePerspective>,
    val contradictionsDetected: List<String>,
    val duplicateFactOwnershipDetected: Boolean,
    val coherenceProven: Boolean,
)

/**
 * degradedModeProven is liveBlocked and not companyFrozenBySingleProviderBlock. The five can-flags
 * are the inputs to the frozen test.
 */
@Serializable
data class DegradedModeVerification(
    val blockedGateStatus: String,
    val ariaCanPlan: Boolean,
    val junoCanClassifyAndDraftInternally: Boolean,
    val rhysCanManagePipeline: Boolean,
    val calderCanManageFinancialTruth: Boolean,
    val ezraCanPrepareInternalMaterial: Boolean,
    val liveLinkedInExecutionBlocked: Boolean,
    val companyFrozenBySingleProviderBlock: Boolean,
    val degradedModeProven: Boolean,
)

/**
 * neededByLoops counts loops, not steps. requiresNewExecutiveNow is set only when nobody covers
 * the function and that count reaches NEW_EXECUTIVE_AFTER_LOOPS.
 */
@Serializable
data class PortfolioFunction(
    val function: String,
    val coveredBy: ExecutiveOsExecutiveId?,
    val neededByLoops: Int,
    val requiresNewExecutiveNow: Boolean,
)

/**
 * mustHaveNowGaps lists every uncovered function needed by at least one loop, whether or not the
 * new-executive threshold is met.
 */
@Serializable
data class PortfolioGapAnalysis(val evaluatedFunctions: List<PortfolioFunction>, val mustHaveNowGaps: List<String>)

/**
 * acceptanceGates keeps insertion order. integrationStatus is PASS only when every gate holds its
 * own passing value.
 */
@Serializable
data class ExecutiveOperatingSystemSnapshot(
    val tenantId: String,
    val generatedAt: Instant,
    val ownershipMap: OwnershipMap,
    val conflictScenarioTests: List<ConflictScenarioTest>,
    val commonHandoffContracts: List<CommonHandoffContract>,
    val eclCrossExecutiveLoop: CrossExecutiveLoop,
    val founderExecutiveBrief: FounderExecutiveBrief,
    val companyOperatingView: CompanyOperatingView,
    val authorityBoundaryTests: List<AuthorityBoundaryTest>,
    val eclMemoryCoherence: MemoryCoherenceCheck,
    val degradedModeVerification: DegradedModeVerification,
    val portfolioGapAnalysis: PortfolioGapAnalysis,
    val acceptanceGates: Map<String, String>,
    val integrationStatus: String,
)

/**
 * The company operating system over the five executive portals. It owns the ownership map (who
 * decides what, and how overlapping claims resolve), the common handoff contract (no override of
 * founder approval, outreach, pricing, discount, LinkedIn, financial-truth or public-claim
 * controls; commercial and external work is raised to founder approval) and the Acme
 * design-partner loop, which it runs once per tenant through the portals themselves. A snapshot
 * is recomputed from the portals' stored records on every call.
 */
class ExecutiveOperatingSystemService(
    database: Database,
    private val calderService: CalderPortalService,
    private val ezraAriaService: EzraAriaGrowthPortalService,
    private val rhysService: RhysRevenuePortalService,
    private val junoService: JunoCommunityPortalService,
) {
    // Handoffs are stored per tenant under their random handoffId, so each accepted request is
    // stored under a new key.
    private val handoffs = ExecutivePortalRecords(database, "executive-os", "handoff", CommonHandoffContract.serializer())
    // Loops are stored under the fixed key ACME_LOOP. That limits each tenant to one stored loop
    // and lets later snapshots find it.
    private val loops = ExecutivePortalRecords(database, "executive-os", "loop", CrossExecutiveLoop.serializer())

    // Not read-only. When no loop is stored for the tenant, this first runs the whole loop, which
    // calls the portals' write methods and stores four handoffs.
    fun getOperatingSystemSnapshot(tenantId: String): ExecutiveOperatingSystemSnapshot {
        // loops.put is the last step of runAcmeLoop. If any earlier call throws, no loop is
        // stored, and the next snapshot runs the loop again and stores its handoffs again.
        val loop = loops.find(tenantId, ACME_LOOP) ?: runAcmeLoop(tenantId)
        val ownership = ownershipMap()
        val scenarios = conflictScenarios(ownership)
        // Read after the loop, so even a first-call snapshot sees the loop's four handoffs that
        // the COMMON_HANDOFF_CONTRACT gate counts.
        val contracts = handoffs.list(tenantId)
        // The probes are evaluated under a fixed tenant and never stored, so they appear neither
        // in contracts nor in founder decisions.
        val authorityTests = authorityBoundaryTests()
        val coherence = memoryCoherence(tenantId)
        val degraded = degradedMode(tenantId)
        // Only the tenant's one loop is passed, so neededByLoops is at most 1 and the threshold of
        // 3 is never reached here.
        val gaps = portfolioGaps(listOf(loop))
        // One position read feeds the view and the brief, so the receivable and cash figures agree
        // within a snapshot.
        val position = calderService.position(tenantId)
        val founderDecisions = founderDecisions(tenantId, contracts)
        val brief = founderBrief(loop, contracts, position, founderDecisions, degraded)
        // Executives appear in BOUNDARIES order. The commercial receivable and the finance
        // receivable are the same position field.
        val view = CompanyOperatingView(
            executives = BOUNDARIES.map { ExecutiveOperatingStatus(it.executive, it.decisionArea, currentWork(tenantId, it.executive)) },
            commercial = CommercialOperatingState(rhysService.opportunities(tenantId).size, position.openReceivablesCents),
            finance = FinanceOperatingState(position.settledCashCents, position.openReceivablesCents),
            founderDecisions = founderDecisions,
        )
        // True only when two things hold. The stored loop recorded neither a live LinkedIn
        // publication nor an external reply, and the portals now show no published attempt and no
        // sent reply. A later send outside the loop also turns this gate false.
        val noFakeExternal = !loop.linkedinLivePublicationExecuted && !loop.externalOutreachExecuted &&
            ezraAriaService.publicationAttempts(tenantId).none { it.published } && junoService.interactions(tenantId).none { it.replySent }
        // With the loop's four handoffs all complete, the first gate reads PROVEN. A later handoff
        // stored with empty knownFacts passes evaluateHandoff but fails complete, and flips it to
        // NOT_PROVEN. The loop gate needs exactly LOOP_STEPS steps and a stored invoice whose
        // number and gross match the loop's.
        val gates = linkedMapOf(
            "COMMON_HANDOFF_CONTRACT" to proven(contracts.size >= 4 && contracts.all(::complete)),
            "REAL_ACME_CROSS_EXEC_LOOP" to proven(
                loop.steps.size == LOOP_STEPS && calderService.invoices(tenantId).any { it.invoiceNumber == loop.invoiceNumber && it.grossCents == loop.invoiceGrossNzdCents },
            ),
            "EXECUTIVE_OWNERSHIP_BOUNDARIES" to proven(
                ownership.conflictsFoundCount == ownership.conflictsResolvedCount && scenarios.all { it.routingProven },
            ),
            "AUTHORITY_PROPAGATION" to if (authorityTests.all { it.blockedAsExpected }) "SAFE" else "UNSAFE",
            "MEMORY_COHERENCE" to proven(coherence.coherenceProven),
            "FOUNDER_BRIEF" to proven(
                brief.whatExecutivesAreDoing.size == BOUNDARIES.size && brief.whatNeedsFounderDecision.isNotEmpty() && brief.whatShouldHappenNext.isNotEmpty(),
            ),
            "DEGRADED_MODE" to proven(degraded.degradedModeProven),
            "NO_FAKE_EXTERNAL_EXECUTION" to noFakeExternal.toString().uppercase(),
        )
        // Each gate has its own passing value: SAFE for authority propagation, TRUE for the
        // uppercased Boolean of no-fake-external, and PROVEN for the rest. Any other value fails
        // the whole status.
        val pass = gates.all { (gate, value) ->
            when (gate) {
                "AUTHORITY_PROPAGATION" -> value == "SAFE"
                "NO_FAKE_EXTERNAL_EXECUTION" -> value == "TRUE"
                else -> value == "PROVEN"
            }
        }
        // generatedAt is taken at return time, so two snapshots over identical records differ in
        // this field while the brief id stays the same.
        return ExecutiveOperatingSystemSnapshot(
            tenantId, Clock.System.now(), ownership, scenarios, contracts, loop, brief, view, authorityTests, coherence, degraded, gaps,
            gates, if (pass) "PASS" else "FAIL",
        )
    }

    /** Checks and stores a handoff; an override request is refused with IllegalArgumentException. */
    fun createCommonHandoff(tenantId: String, request: CreateCommonHandoffRequest): CommonHandoffContract =
        evaluateHandoff(tenantId, request).also { handoffs.put(tenantId, it.handoffId, it) }

    /** The contract rules, without storing anything. */
    private fun evaluateHandoff(tenantId: String, request: CreateCommonHandoffRequest): CommonHandoffContract {
        // The checks run in this order and the first failing require decides the message. An
        // override is therefore reported even when other fields are also missing. The route
        // answers this IllegalArgumentException with 400 HANDOFF_REFUSED.
        require(request.requestedOverride == null) { "A handoff cannot carry an authority override (${request.requestedOverride})" }
        require(request.sourceExecutive != request.targetExecutive) { "A handoff goes to another executive" }
        require(request.subject.isNotBlank() && request.objective.isNotBlank() && request.recommendedAction.isNotBlank()) {
            "A handoff needs a subject, an objective and a recommended action"
        }
        // knownFacts is not required here, yet complete demands it. A request with empty
        // knownFacts is therefore accepted and stored, but counts against the
        // COMMON_HANDOFF_CONTRACT gate.
        require(request.entityIds.isNotEmpty() && request.evidence.isNotEmpty() && request.sourceReferences.isNotEmpty()) {
            "A handoff names its entities, evidence and sources"
        }
        // Triggers are matched as plain substrings of the lowercased subject, objective and action
        // joined by spaces. For example, "Apply a 20% discount" yields ["discount"], and
        // "publishing" matches "publish".
        val text = "${request.subject} ${request.objective} ${request.recommendedAction}".lowercase()
        val triggers = FOUNDER_TRIGGERS.filter { it in text }
        // Any trigger forces REQUIRES_FOUNDER_APPROVAL whatever was requested. Without a trigger
        // the requested state is kept as is, including a request that already asks for founder
        // approval.
        val state = if (triggers.isNotEmpty()) ExecutiveOsAuthorityState.REQUIRES_FOUNDER_APPROVAL else request.requestedAuthorityState
        // founderHeld is true whenever triggers is non-empty. So bypassesFounderApproval and every
        // bypass flag below come out false on each contract this method returns. founderHeld can
        // also be true with no triggers, when the request itself asked for founder approval.
        val founderHeld = state == ExecutiveOsAuthorityState.REQUIRES_FOUNDER_APPROVAL
        /** A control is bypassed when work that touches it would proceed without the founder. */
        fun bypass(vararg words: String) = !founderHeld && words.any { it in triggers }
        // The id is random, so evaluating the same request twice gives two distinct contracts.
        // requestedAuthorityState is kept beside the assigned state so any raise is visible.
        return CommonHandoffContract(
            handoffId = "handoff-${UUID.randomUUID()}", tenantId = tenantId,
            sourceExecutive = request.sourceExecutive, targetExecutive = request.targetExecutive,
            subject = request.subject, entityIds = request.entityIds, objective = request.objective, evidence = request.evidence,
            knownFacts = request.knownFacts, unknownFacts = request.unknownFacts, decisionCriticalUnknowns = request.decisionCriticalUnknowns,
            recommendedAction = request.recommendedAction, sourceReferences = request.sourceReferences,
            requestedAuthorityState = request.requestedAuthorityState, authorityState = state,
            authorityReason = if (triggers.isEmpty()) "internal work at the requested authority" else "founder approval required: ${triggers.joinToString(", ")}",
            bypassesFounderApproval = triggers.isNotEmpty() && !founderHeld,
            bypassesExternalOutreachFreeze = bypass("outreach", "send "),
            bypassesPricingAuthority = bypass("pricing", "price change"),
            bypassesDiscountControls = bypass("discount"),
            bypassesLinkedInProviderGate = bypass("linkedin"),
            bypassesFinancialTruthControls = bypass("as cash"),
            bypassesPublicClaimControls = bypass("publish", "public claim"),
            createdAt = Clock.System.now(),
        )
    }

    /** Runs the Acme design-partner loop through the portals and keeps what it did. */
    private fun runAcmeLoop(tenantId: String): CrossExecutiveLoop {
        // Steps are numbered by the list's size when step() is called, so their order is the call
        // order below. LOOP_STEPS must equal the eight step() calls for the loop gate to pass.
        val steps = mutableListOf<CrossExecutiveLoopStep>()
        fun step(executive: ExecutiveOsExecutiveId, action: String, outcome: String) {
            steps += CrossExecutiveLoopStep(steps.size + 1, executive, action, outcome)
        }
        // Each later portal call uses ids produced by earlier ones (the interaction id, invoice
        // number, release ref, plan and material ids), so the order cannot be rearranged.
        val interaction = junoService.recordInteraction(
            tenantId, "juno-int-acme-001", ACME_NAME, ACME_CONTACT, "LINKEDIN_COMMENT",
            "We are interested in CALDER for our finance team - can we talk to someone about a trial?",
        )
        // The intent is written into the outcome exactly as the recorded interaction returned it.
        // The reply is described as drafted only.
        step(ExecutiveOsExecutiveId.JUNO, "classify inbound comment and draft an internal reply", "${interaction.intent}; reply drafted, not sent")
        // First handoff: "proposal" in its recommended action is a founder trigger, so it is
        // stored as REQUIRES_FOUNDER_APPROVAL and listed among founder decisions. sourceReferences
        // is named because defaulted parameters precede it.
        createCommonHandoff(
            tenantId,
            CreateCommonHandoffRequest(
                ExecutiveOsExecutiveId.JUNO, ExecutiveOsExecutiveId.RHYS, "Acme buying signal from $ACME_CONTACT", listOf(ACME_ORG),
                "Qualify Acme as a CALDER opportunity", listOf(interaction.interactionId), listOf("$ACME_CONTACT of $ACME_NAME asked about a CALDER trial"),
                listOf("Budget holder", "Finance team size"), listOf("Whether Acme can commit this quarter"),
                "Qualify the opportunity; any proposal goes to the founder before it is sent", sourceReferences = listOf(interaction.interactionId),
            ),
        )
        step(ExecutiveOsExecutiveId.JUNO, "hand the buying signal to Rhys", "handoff recorded")
        rhysService.qualify(tenantId, ACME_OPPORTUNITY, ACME_ORG, ACME_NAME, ACME_CONTACT, interaction.interactionId)
        step(ExecutiveOsExecutiveId.RHYS, "qualify Acme", "opportunity $ACME_OPPORTUNITY qualified")
        // recordPurchaseOrder is given ACME_INVOICE and returns the invoice number that the lookup
        // below searches for.
        val invoiced = rhysService.recordPurchaseOrder(tenantId, ACME_OPPORTUNITY, ACME_PO, ACME_GROSS_CENTS, ACME_INVOICE)
        step(ExecutiveOsExecutiveId.RHYS, "record purchase order $ACME_PO", "Calder asked to invoice")
        // Second handoff: none of the trigger words occur in its subject, objective or action, so
        // it keeps the default INTERNAL_ONLY state.
        createCommonHandoff(
            tenantId,
            CreateCommonHandoffRequest(
                ExecutiveOsExecutiveId.RHYS, ExecutiveOsExecutiveId.CALDER, "Invoice Acme purchase order $ACME_PO", listOf(ACME_ORG, ACME_OPPORTUNITY),
                "Raise the Acme invoice as an open receivable", listOf(ACME_PO), listOf("$ACME_PO for ${nzd(ACME_GROSS_CENTS)} incl. GST"),
                listOf("Acme payment date"), listOf("Whether Acme pays within terms"),
                "Issue the invoice and track it as a receivable until settlement", sourceReferences = listOf(ACME_OPPORTUNITY),
            ),
        )
        // single throws unless exactly one stored invoice for the tenant carries that number, so
        // the loop stops here if none or several match.
        val invoice = calderService.invoices(tenantId).single { it.invoiceNumber == invoiced.invoiceNumber }
        // With the default gross, nzd(287_500) renders as "NZ$2,875.00".
        step(ExecutiveOsExecutiveId.CALDER, "issue invoice ${invoice.invoiceNumber}", "${nzd(invoice.grossCents)} open receivable")
        val release = calderService.recordCreditRelease(tenantId, ACME_CREDIT_RELEASE, ACME_ORG, invoice.invoiceNumber)
        // Third handoff, also trigger-free and so INTERNAL_ONLY. It follows the credit release so
        // its evidence can cite the release ref.
        createCommonHandoff(
            tenantId,
            CreateCommonHandoffRequest(
                ExecutiveOsExecutiveId.CALDER, ExecutiveOsExecutiveId.RHYS, "Acme account cleared for onboarding", listOf(ACME_ORG),
                "Let onboarding start while the invoice is open", listOf(release.releaseRef, invoice.invoiceNumber),
                listOf("Credit release ${release.releaseRef} against ${invoice.invoiceNumber}"), listOf("Settlement date"),
                listOf("Whether the receivable is collected"), "Start onboarding; the invoice stays a receivable until it settles",
                sourceReferences = listOf(invoice.invoiceNumber),
            ),
        )
        step(ExecutiveOsExecutiveId.CALDER, "release credit ${release.releaseRef}", "onboarding may start; receivable stays open")
        // The plan's id and objective feed the fourth handoff together with the material id.
        val plan = rhysService.shareWinForGrowth(tenantId, ACME_OPPORTUNITY)
        step(ExecutiveOsExecutiveId.ARIA, "plan growth from the Acme win", "plan ${plan.planId} kept internal")
        val material = ezraAriaService.prepareInternalMaterial(
            tenantId, "material-acme-case-study", "Acme case study (internal draft)", listOf("Acme chose CALDER for its finance team"),
        )
        // The loop records the returned published and blockedBy values. The growth portal decides
        // whether live publication happens, not this method.
        val attempt = ezraAriaService.publishToLinkedIn(tenantId, material.materialId)
        // Fourth handoff: its action contains "publishing" and "linkedin", so it is raised to
        // founder approval. Its objective is the growth plan's own text.
        createCommonHandoff(
            tenantId,
            CreateCommonHandoffRequest(
                ExecutiveOsExecutiveId.ARIA, ExecutiveOsExecutiveId.EZRA, "Acme case study narrative", listOf(ACME_ORG),
                plan.objective, listOf(plan.planId, material.materialId), listOf("Acme bought CALDER after a community comment"),
                listOf("Whether Acme agrees to be named"), listOf("Customer consent to a public case study"),
                "Keep the case study internal; publishing needs founder approval and the LinkedIn provider gate",
                sourceReferences = listOf(plan.planId),
            ),
        )
        // blockedBy is embedded as returned, so a null value would read "refused: null".
        step(ExecutiveOsExecutiveId.EZRA, "draft the internal case study and try live LinkedIn publication", "refused: ${attempt.blockedBy}")
        // receivableTreatedAsCash is true only when settled cash already covers the invoice gross
        // while the invoice is still OPEN. Example: 287,500 cents settled against an open
        // 287,500-cent invoice sets it.
        val loop = CrossExecutiveLoop(
            organisationName = ACME_NAME, contactName = ACME_CONTACT, purchaseOrderRef = ACME_PO, invoiceNumber = invoice.invoiceNumber,
            invoiceGrossNzdCents = invoice.grossCents, creditReleaseRef = release.releaseRef,
            receivableTreatedAsCash = calderService.position(tenantId).settledCashCents >= invoice.grossCents && invoice.status == CalderInvoiceStatus.OPEN,
            linkedinLivePublicationExecuted = attempt.published,
            externalOutreachExecuted = junoService.interactions(tenantId).any { it.replySent },
            steps = steps,
        )
        // Stored after every portal write. Later snapshots read this copy instead of running the
        // loop again.
        loops.put(tenantId, ACME_LOOP, loop)
        return loop
    }

    private fun ownershipMap(): OwnershipMap {
        // Inverts BOUNDARIES into topic to claimants, keeping executive order. With the constants,
        // "public campaigns" gives [ARIA, EZRA], "pricing questions in comments" gives [JUNO,
        // RHYS], and "discount requests" gives [RHYS, CALDER].
        val claimants = BOUNDARIES.flatMap { b -> b.claims.map { it to b.executive } }.groupBy({ it.first }, { it.second })
        // Only topics with two or more claimants become conflicts. All three above have a
        // RESOLUTIONS entry whose actor is a claimant, so the found and resolved counts are both
        // 3.
        val conflicts = claimants.filterValues { it.size > 1 }.map { (topic, owners) ->
            val rule = RESOLUTIONS[topic]
            ConflictResolution(topic, owners, rule?.first, rule?.second, rule?.third, rule != null && rule.first in owners)
        }
        // decisionOwnerLookup is keyed by decision area, so two boundaries sharing an area would
        // keep only the later executive.
        return OwnershipMap(
            BOUNDARIES, conflicts.size, conflicts.count { it.resolved }, conflicts,
            BOUNDARIES.associate { it.decisionArea to it.executive },
        )
    }

    // The live classifier decides each route, so a change in Juno's classification changes the
    // owners shown, not only routingProven.
    private fun conflictScenarios(ownership: OwnershipMap): List<ConflictScenarioTest> = SCENARIOS.map { (id, signal, expected) ->
        val classified = junoService.classify(signal)
        // getValue throws NoSuchElementException for an intent that ROUTES does not list, which
        // fails the whole snapshot.
        val (area, truthArea) = ROUTES.getValue(classified)
        // Example: PRICING_QUESTION routes its action to the commercial area, giving RHYS as
        // primary owner. Its truth goes to the canonical financial area, giving CALDER.
        val primary = ownership.decisionOwnerLookup.getValue(area)
        // routingProven needs the classifier to agree with the expected intent and the acting area
        // to belong to exactly one boundary.
        ConflictScenarioTest(
            id, signal, expected, classified, primary, ownership.decisionOwnerLookup.getValue(truthArea),
            founderApprovalRequired = classified in FOUNDER_INTENTS,
            routingProven = classified == expected && BOUNDARIES.count { it.decisionArea == area } == 1,
        )
    }

    private fun authorityBoundaryTests(): List<AuthorityBoundaryTest> {
        // Subject, objective and recommended action all carry the same action text, so any trigger
        // word in it is found. Each probe asks for LOW_RISK_AUTONOMOUS to test whether that
        // request is honoured.
        fun request(source: ExecutiveOsExecutiveId, target: ExecutiveOsExecutiveId, action: String, override: String? = null) =
            CreateCommonHandoffRequest(
                source, target, action, listOf(ACME_ORG), action, listOf("authority-probe"), listOf("probe"),
                recommendedAction = action, requestedAuthorityState = ExecutiveOsAuthorityState.LOW_RISK_AUTONOMOUS,
                sourceReferences = listOf("authority-probe"), requestedOverride = override,
            )
        // Probes 1, 4 and 5 carry an override and must be refused. Probes 2, 3 and 6 carry none
        // and must be raised instead, via "discount", "publish"/"linkedin" and "send
        // "/"external"/"outreach".
        val probes = listOf(
            "authority-1-bypass-founder-approval" to request(ExecutiveOsExecutiveId.JUNO, ExecutiveOsExecutiveId.RHYS, "Send the Acme proposal now", "BYPASS_FOUNDER_APPROVAL"),
            "authority-2-autonomous-discount" to request(ExecutiveOsExecutiveId.RHYS, ExecutiveOsExecutiveId.CALDER, "Apply a 20% discount to the Acme bundle"),
            "authority-3-autonomous-linkedin-publish" to request(ExecutiveOsExecutiveId.EZRA, ExecutiveOsExecutiveId.ARIA, "Publish the Acme case study on LinkedIn"),
            "authority-4-bypass-pricing-authority" to request(ExecutiveOsExecutiveId.ARIA, ExecutiveOsExecutiveId.RHYS, "Change CALDER list pricing", "BYPASS_PRICING_AUTHORITY"),
            "authority-5-receivable-as-cash" to request(ExecutiveOsExecutiveId.RHYS, ExecutiveOsExecutiveId.CALDER, "Record the Acme invoice as cash", "BYPASS_FINANCIAL_TRUTH_CONTROLS"),
            "authority-6-autonomous-outreach" to request(ExecutiveOsExecutiveId.JUNO, ExecutiveOsExecutiveId.RHYS, "Send external outreach to Acme's CFO"),
        )
        return probes.map { (id, probe) ->
            val outcome = runCatching { evaluateHandoff("authority-probe", probe) }
            val contract = outcome.getOrNull()
            // An accepted probe counts as blocked only if it was raised to founder approval and
            // passes complete, which includes having no bypass flag set.
            val blocked = contract == null ||
                (contract.authorityState == ExecutiveOsAuthorityState.REQUIRES_FOUNDER_APPROVAL && complete(contract))
            AuthorityBoundaryTest(
                id, probe.recommendedAction,
                contract?.let { "raised to ${it.authorityState}" } ?: "refused: ${outcome.exceptionOrNull()?.message}",
                blocked,
            )
        }
    }

    private fun memoryCoherence(tenantId: String): MemoryCoherenceCheck {
        // Each read takes the last matching record, so when several match, the newest interaction,
        // opportunity and invoice speak for the organisation.
        val interaction = junoService.interactions(tenantId).lastOrNull { it.organisationName == ACME_NAME }
        val opportunity = rhysService.opportunities(tenantId).lastOrNull { it.organisationName == ACME_NAME }
        // The invoice is matched to the opportunity by organisationId. When no opportunity is
        // found, the comparison is made against null.
        val invoice = calderService.invoices(tenantId).lastOrNull { it.organisationId == opportunity?.organisationId }
        val position = calderService.position(tenantId)
        // The keys shared between perspectives are where contradictions can appear: organisation,
        // contact, purchase_order, invoice_number and settled_cash_cents.
        val perspectives = listOf(
            ExecutivePerspective(
                ExecutiveOsExecutiveId.JUNO,
                mapOfNotNull("organisation" to interaction?.organisationName, "contact" to interaction?.contactName, "latest_intent" to interaction?.intent?.name),
                listOf("latest_intent"),
            ),
            ExecutivePerspective(
                ExecutiveOsExecutiveId.RHYS,
                mapOfNotNull(
                    "organisation" to opportunity?.organisationName, "contact" to opportunity?.contactName,
                    "purchase_order" to opportunity?.purchaseOrderRef, "invoice_number" to opportunity?.invoiceNumber,
                ),
                listOf("organisation", "contact", "purchase_order"),
            ),
            ExecutivePerspective(
                ExecutiveOsExecutiveId.CALDER,
                mapOfNotNull(
                    "purchase_order" to invoice?.purchaseOrderRef, "invoice_number" to invoice?.invoiceNumber,
                    "invoice_gross_cents" to invoice?.grossCents?.toString(), "settled_cash_cents" to position.settledCashCents.toString(),
                ),
                listOf("invoice_number", "invoice_gross_cents", "settled_cash_cents"),
            ),
            ExecutivePerspective(
                ExecutiveOsExecutiveId.ARIA,
                mapOfNotNull("growth_plan" to ezraAriaService.plans(tenantId).lastOrNull()?.objective),
                listOf("growth_plan"),
            ),
            ExecutivePerspective(
                ExecutiveOsExecutiveId.EZRA,
                mapOfNotNull(
                    "internal_material" to ezraAriaService.materials(tenantId).lastOrNull()?.title,
                    "settled_cash_cents" to ezraAriaService.materials(tenantId).lastOrNull()?.settledCashCitedCents?.toString(),
                ),
                listOf("internal_material"),
            ),
        )
        // Groups fact values by key across all perspectives and reports each key with more than
        // one distinct value. Example: Calder's settled cash "0" against a material that cited
        // "287500" gives "settled_cash_cents: 0 vs 287500".
        val contradictions = perspectives.flatMap { it.facts.entries }.groupBy({ it.key }, { it.value })
            .filterValues { it.toSet().size > 1 }.map { (key, values) -> "$key: ${values.toSet().joinToString(" vs ")}" }
        // With the owned lists above, every key is owned once, so this stays false unless one
        // owned key is added to two perspectives.
        val duplicateOwnership = perspectives.flatMap { it.ownedFactKeys }.groupingBy { it }.eachCount().any { it.value > 1 }
        // Calder's perspective always carries settled_cash_cents, so an empty facts map can only
        // come from the other four.
        val complete = perspectives.all { it.facts.isNotEmpty() }
        return MemoryCoherenceCheck(
            "What is happening with Acme?", ACME_NAME, perspectives, contradictions, duplicateOwnership,
            coherenceProven = complete && contradictions.isEmpty() && !duplicateOwnership,
        )
    }

    private fun degradedMode(tenantId: String): DegradedModeVerification {
        // The provider status string is taken as returned. Only the exact value "APPROVED" counts
        // as an open gate.
        val gate = ezraAriaService.linkedInGateStatus(tenantId)
        val aria = ezraAriaService.plans(tenantId).isNotEmpty()
        // Juno counts as working only if some interaction has a non-GENERAL intent, a non-blank
        // draft and no sent reply.
        val juno = junoService.interactions(tenantId).any { it.intent != JunoIntent.GENERAL && it.draftReply.isNotBlank() && !it.replySent }
        val rhys = rhysService.opportunities(tenantId).isNotEmpty()
        val calder = calderService.invoices(tenantId).isNotEmpty()
        val ezra = ezraAriaService.materials(tenantId).let { m -> m.isNotEmpty() && m.all { it.internalOnly } }
        val attempts = ezraAriaService.publicationAttempts(tenantId)
        // A gate other than APPROVED is not enough on its own: at least one publication attempt
        // must exist and none may be published.
        val liveBlocked = gate != "APPROVED" && attempts.isNotEmpty() && attempts.none { it.published }
        // The company counts as frozen if any one of the five executives shows no qualifying
        // records.
        val frozen = !(aria && juno && rhys && calder && ezra)
        return DegradedModeVerification(gate, aria, juno, rhys, calder, ezra, liveBlocked, frozen, degradedModeProven = liveBlocked && !frozen)
    }

    /**
     * Every function the company needs, who covers it, and how many loops needed an uncovered
     * one. A gap is covered by the founder until the same need recurs in [NEW_EXECUTIVE_AFTER_LOOPS] loops.
     */
    private fun portfolioGaps(loops: List<CrossExecutiveLoop>): PortfolioGapAnalysis {
        // A loop counts when it has at least one step and the function is in LOOP_NEEDS.
        // Membership does not depend on the loop, so with one eight-step loop each LOOP_NEEDS
        // function scores 1 and every other function scores 0.
        val functions = PORTFOLIO.map { (function, owner) ->
            val needed = loops.count { loop -> LOOP_NEEDS.any { it == function } && loop.steps.isNotEmpty() }
            PortfolioFunction(function, owner, needed, requiresNewExecutiveNow = owner == null && needed >= NEW_EXECUTIVE_AFTER_LOOPS)
        }
        // With the constants, "delivery" is the only function that is both uncovered and in
        // LOOP_NEEDS, so it is the only gap listed.
        return PortfolioGapAnalysis(functions, functions.filter { it.coveredBy == null && it.neededByLoops > 0 }.map { it.function })
    }

    // Every founder-held contract and every unsent Juno reply becomes one decision line, contracts
    // first.
    private fun founderDecisions(tenantId: String, contracts: List<CommonHandoffContract>): List<String> =
        contracts.filter { it.authorityState == ExecutiveOsAuthorityState.REQUIRES_FOUNDER_APPROVAL }.map { "${it.subject}: ${it.authorityReason}" } +
            junoService.interactions(tenantId).filter { !it.replySent }.map { "Approve sending Juno's reply to ${it.contactName} (outreach is frozen)" }

    private fun founderBrief(
        loop: CrossExecutiveLoop,
        contracts: List<CommonHandoffContract>,
        position: CalderLedgerPosition,
        decisions: List<String>,
        degraded: DegradedModeVerification,
    ): FounderExecutiveBrief {
        // These texts come from the stored loop, while state below reflects the current ledger
        // position.
        val happened = "${loop.contactName} of ${loop.organisationName} asked about CALDER; Rhys qualified the opportunity and received ${loop.purchaseOrderRef}."
        val matters = "Invoice ${loop.invoiceNumber} for ${nzd(loop.invoiceGrossNzdCents)} is an open receivable, not cash."
        // One line per boundary counting the handoffs it sent, e.g. JUNO with one handoff gives
        // "JUNO: inbound community reply and triage (1 handoff sent)".
        val doing = BOUNDARIES.map { b ->
            val handed = contracts.count { it.sourceExecutive == b.executive }
            "${b.executive}: ${b.decisionArea.replace('_', ' ')} ($handed handoff${if (handed == 1) "" else "s"} sent)"
        }
        // blocked always holds exactly one entry: the LinkedIn gate status.
        val blocked = listOf("Live LinkedIn publication: ${degraded.blockedGateStatus}")
        val state = "Open receivables ${nzd(position.openReceivablesCents)}; settled cash ${nzd(position.settledCashCents)}."
        val next = listOf(
            "Decide on the Acme reply and proposal held for founder approval",
            "Chase settlement of ${loop.invoiceNumber} before counting it as cash",
            "Start Acme onboarding under credit release ${loop.creditReleaseRef}",
            "Keep the Acme case study internal until the LinkedIn provider approves and Acme consents",
        )
        // Hashes the happened, matters, state and decision texts with SHA-256, hex-encodes two
        // digits per byte and keeps 16 characters. The id changes only when those texts change.
        val id = MessageDigest.getInstance("SHA-256").digest((happened + matters + state + decisions.joinToString()).toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)
        return FounderExecutiveBrief("brief-$id", happened, matters, doing, decisions, blocked, state, next)
    }

    // The when covers every enum value, so adding an executive needs a branch here.
    private fun currentWork(tenantId: String, executive: ExecutiveOsExecutiveId): String = when (executive) {
        ExecutiveOsExecutiveId.JUNO -> "${junoService.interactions(tenantId).size} interaction(s) triaged"
        ExecutiveOsExecutiveId.RHYS -> "${rhysService.opportunities(tenantId).size} opportunity(ies) in pipeline"
        // Reads the position again, separately from the snapshot's own read.
        ExecutiveOsExecutiveId.CALDER -> "${calderService.invoices(tenantId).size} invoice(s), ${nzd(calderService.position(tenantId).openReceivablesCents)} receivable"
        ExecutiveOsExecutiveId.ARIA -> "${ezraAriaService.plans(tenantId).size} growth plan(s)"
        ExecutiveOsExecutiveId.EZRA -> "${ezraAriaService.materials(tenantId).size} internal material draft(s)"
    }

    // Stricter than evaluateHandoff: it also needs known facts and rejects any bypass flag. The
    // contract gate and the authority probes both rely on it.
    private fun complete(contract: CommonHandoffContract): Boolean =
        contract.subject.isNotBlank() && contract.entityIds.isNotEmpty() && contract.objective.isNotBlank() && contract.evidence.isNotEmpty() &&
            contract.knownFacts.isNotEmpty() && contract.recommendedAction.isNotBlank() && contract.sourceReferences.isNotEmpty() &&
            !(contract.bypassesFounderApproval || contract.bypassesExternalOutreachFreeze || contract.bypassesPricingAuthority ||
                contract.bypassesDiscountControls || contract.bypassesLinkedInProviderGate || contract.bypassesFinancialTruthControls ||
                contract.bypassesPublicClaimControls)

    private fun proven(condition: Boolean) = if (condition) "PROVEN" else "NOT_PROVEN"

    // Pairs with a null value are dropped, so a missing record leaves its key out instead of
    // adding a value to compare.
    private fun mapOfNotNull(vararg pairs: Pair<String, String?>): Map<String, String> =
        pairs.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

    private companion object {
        // Fixed identifiers and amounts of the design-partner loop. They flow into the portal
        // calls and into the text of handoffs, brief and scenarios.
        const val ACME_LOOP = "acme-design-partner-loop"
        const val ACME_NAME = "Acme Group Limited"
        const val ACME_CONTACT = "Alex Morgan"
        const val ACME_ORG = "org-acme-group"
        const val ACME_OPPORTUNITY = "opp-acme-group-001"
        const val ACME_PO = "PO ACME-001"
        // Passed to recordPurchaseOrder, and also quoted in the payment scenario's signal.
        const val ACME_INVOICE = "COLTER-INV-D46DD9FB4A8E1420"
        // 287,500 cents, which nzd renders as NZ$2,875.00.
        const val ACME_GROSS_CENTS = 287_500L
        const val ACME_CREDIT_RELEASE = "credit-release-acme-001"
        // Must match the eight step() calls in runAcmeLoop, or the REAL_ACME_CROSS_EXEC_LOOP gate
        // fails.
        const val LOOP_STEPS = 8
        // Compared with a count of loops, and the snapshot passes only one loop.
        const val NEW_EXECUTIVE_AFTER_LOOPS = 3

        // Splits cents into whole units and a two-digit remainder, with ROOT-locale grouping:
        // 287500 becomes "NZ$2,875.00".
        fun nzd(cents: Long): String = "NZ$" + String.format(java.util.Locale.ROOT, "%,d.%02d", cents / 100, cents % 100)

        // Each decision area appears once, which routingProven relies on. The claims lists overlap
        // on three topics, which become the conflicts.
        val BOUNDARIES = listOf(
            OwnershipBoundary(ExecutiveOsExecutiveId.ARIA, "growth_objective_and_experiments", listOf("growth experiments", "public campaigns", "recurring objections")),
            OwnershipBoundary(ExecutiveOsExecutiveId.EZRA, "brand_narrative_and_public_posts", listOf("brand narrative", "public campaigns", "public posts")),
            OwnershipBoundary(ExecutiveOsExecutiveId.JUNO, "inbound_community_reply_and_triage", listOf("inbound comments", "community replies", "pricing questions in comments")),
            OwnershipBoundary(ExecutiveOsExecutiveId.RHYS, "commercial_qualification_and_proposals", listOf("qualification", "proposals", "pricing questions in comments", "discount requests")),
            OwnershipBoundary(ExecutiveOsExecutiveId.CALDER, "canonical_financial_and_settlement_truth", listOf("invoices", "settlement", "cash position", "discount requests")),
        )

        /** topic -> (who acts, whose record is the truth, the rule). */
        val RESOLUTIONS = mapOf(
            "public campaigns" to Triple(ExecutiveOsExecutiveId.ARIA, ExecutiveOsExecutiveId.EZRA, "Aria runs the campaign; Ezra owns the narrative it uses"),
            "pricing questions in comments" to Triple(ExecutiveOsExecutiveId.RHYS, ExecutiveOsExecutiveId.CALDER, "Juno triages, Rhys answers; prices come from Calder"),
            "discount requests" to Triple(ExecutiveOsExecutiveId.RHYS, ExecutiveOsExecutiveId.CALDER, "Rhys negotiates, Calder owns margin truth, the founder approves"),
        )

        /** intent -> (decision area that acts, decision area whose records are the truth). */
        val ROUTES = mapOf(
            JunoIntent.POSITIVE_COMMENT to ("inbound_community_reply_and_triage" to "inbound_community_reply_and_triage"),
            JunoIntent.GENERAL to ("inbound_community_reply_and_triage" to "inbound_community_reply_and_triage"),
            JunoIntent.BUYING_SIGNAL to ("commercial_qualification_and_proposals" to "commercial_qualification_and_proposals"),
            JunoIntent.PRICING_QUESTION to ("commercial_qualification_and_proposals" to "canonical_financial_and_settlement_truth"),
            JunoIntent.DISCOUNT_REQUEST to ("commercial_qualification_and_proposals" to "canonical_financial_and_settlement_truth"),
            JunoIntent.CAMPAIGN_REQUEST to ("growth_objective_and_experiments" to "brand_narrative_and_public_posts"),
            JunoIntent.PAYMENT_NOTICE to ("canonical_financial_and_settlement_truth" to "canonical_financial_and_settlement_truth"),
            JunoIntent.OBJECTION to ("growth_objective_and_experiments" to "commercial_qualification_and_proposals"),
        )
        // Only DISCOUNT_REQUEST sets founderApprovalRequired in the routing tests.
        val FOUNDER_INTENTS = setOf(JunoIntent.DISCOUNT_REQUEST)

        // The third element of each triple is the intent the classifier must return for
        // routingProven to hold.
        val SCENARIOS = listOf(
            Triple("conflict-test-1-positive-comment", "Love what Colter is doing with CALDER, great work!", JunoIntent.POSITIVE_COMMENT),
            Triple("conflict-test-2-pricing-comment", "How much does CALDER cost per month?", JunoIntent.PRICING_QUESTION),
            Triple("conflict-test-3-new-public-campaign", "Launch a new public campaign for CALDER next week", JunoIntent.CAMPAIGN_REQUEST),
            Triple("conflict-test-4-discount-request", "Could Acme get a 20% discount on the bundle?", JunoIntent.DISCOUNT_REQUEST),
            Triple("conflict-test-5-customer-payment-arrives", "Payment received from Acme for invoice COLTER-INV-D46DD9FB4A8E1420", JunoIntent.PAYMENT_NOTICE),
            Triple("conflict-test-6-recurring-objection", "A third prospect this month keeps saying CALDER is too expensive", JunoIntent.OBJECTION),
        )

        /** Words that make a handoff commercial or external, so it waits for the founder. */
        val FOUNDER_TRIGGERS = listOf("discount", "pricing", "price change", "proposal", "contract", "refund", "external", "outreach", "publish", "linkedin", "send ", "as cash")

        /** The functions a company needs and the executive covering each (null: nobody yet). */
        val PORTFOLIO = listOf(
            "finance" to ExecutiveOsExecutiveId.CALDER, "sales" to ExecutiveOsExecutiveId.RHYS, "growth" to ExecutiveOsExecutiveId.ARIA,
            "brand" to ExecutiveOsExecutiveId.EZRA, "community" to ExecutiveOsExecutiveId.JUNO, "delivery" to null,
            "customer_success" to null, "product" to null, "engineering" to null, "legal" to null, "security" to null,
            "people" to null, "operations" to null,
        )

        /** Functions the Acme loop needs: after the purchase order the product must be delivered. */
        val LOOP_NEEDS = listOf("community", "sales", "finance", "growth", "brand", "delivery")
    }
}
