/*
 * Tests ExecutiveOperatingSystemService against a fresh file-backed database for each test. The
 * Calder, EzraAria, Rhys and Juno portal services are built first, then the executive service that
 * takes all four. Each test asks for one snapshot for a fixed tenant and checks some of its
 * sections: ownership and conflict routing, handoff contracts and the cross-executive loop,
 * founder brief and company view, authority boundaries, memory coherence, degraded mode, portfolio
 * gaps and acceptance gates. The tests insert no data first, so every expected value must come
 * from the service stack itself.
 */
package app.host.commercial

import app.host.persistence.Database
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ExecutiveOperatingSystemServiceTest {
    /**
     * Backing file for the database. It is created new in setUp and deleted in tearDown, so no
     * state carries between tests.
     */
    private lateinit var tempDbFile: File
    private lateinit var database: Database
    private lateinit var calderService: CalderPortalService
    private lateinit var ezraAriaService: EzraAriaGrowthPortalService
    private lateinit var rhysService: RhysRevenuePortalService
    private lateinit var junoService: JunoCommunityPortalService
    private lateinit var executiveOsService: ExecutiveOperatingSystemService
    /**
     * Passed unchanged to every snapshot and handoff call. The expected values below hold only for
     * what the services return for this tenant.
     */
    private val tenantId = "tnt-276ae49a56a663f4"

    @BeforeEach
    fun setUp() {
        // createTempFile gives each run a unique, empty file, so separate runs never share a
        // database.
        tempDbFile = File.createTempFile("colter-exec-os-test-", ".db")
        database = Database.open(tempDbFile.absolutePath)
        calderService = CalderPortalService(database)
        // Order matters because each service takes earlier ones as constructor arguments: Calder
        // feeds EzraAria, both feed Rhys, and Rhys feeds Juno.
        ezraAriaService = EzraAriaGrowthPortalService(database, calderService)
        rhysService = RhysRevenuePortalService(database, calderService, ezraAriaService)
        junoService = JunoCommunityPortalService(database, rhysService = rhysService)
        // Gets the same database and the same service instances the tests built, so snapshot reads
        // see one shared state.
        executiveOsService = ExecutiveOperatingSystemService(
            database = database,
            calderService = calderService,
            ezraAriaService = ezraAriaService,
            rhysService = rhysService,
            junoService = junoService
        )
    }

    @AfterEach
    fun tearDown() {
        // The database is closed before its file is deleted. The Boolean result of delete is
        // ignored, so a failed cleanup does not fail the test.
        database.close()
        tempDbFile.delete()
    }

    @Test
    fun `ownership map and 6 conflict scenarios route cleanly without overlapping claims`() {
        val snapshot = executiveOsService.getOperatingSystemSnapshot(tenantId)
        val ownership = snapshot.ownershipMap
        // Five boundaries, matching the five decision keys looked up below, each mapped to a
        // different executive.
        assertEquals(5, ownership.boundaries.size)
        assertEquals(3, ownership.conflictsFoundCount)
        assertEquals(3, ownership.conflictsResolvedCount)
        // Together with the two equal counts, this checks that every listed resolution is marked
        // resolved, not just that the numbers match.
        assertEquals(true, ownership.conflictResolutions.all { it.resolved })
        assertEquals(
            ExecutiveOsExecutiveId.ARIA,
            ownership.decisionOwnerLookup["growth_objective_and_experiments"]
        )
        assertEquals(
            ExecutiveOsExecutiveId.EZRA,
            ownership.decisionOwnerLookup["brand_narrative_and_public_posts"]
        )
        assertEquals(
            ExecutiveOsExecutiveId.JUNO,
            ownership.decisionOwnerLookup["inbound_community_reply_and_triage"]
        )
        assertEquals(
            ExecutiveOsExecutiveId.RHYS,
            ownership.decisionOwnerLookup["commercial_qualification_and_proposals"]
        )
        assertEquals(
            ExecutiveOsExecutiveId.CALDER,
            ownership.decisionOwnerLookup["canonical_financial_and_settlement_truth"]
        )

        // Exactly six scenarios must all prove routing. getValue throws NoSuchElementException if
        // an expected scenario id is missing, so a renamed scenario fails loudly.
        val scenarios = snapshot.conflictScenarioTests
        assertEquals(6, scenarios.size)
        assertEquals(true, scenarios.all { it.routingProven })
        val byId = scenarios.associateBy { it.scenarioId }
        assertEquals(ExecutiveOsExecutiveId.JUNO, byId.getValue("conflict-test-1-positive-comment").primaryOwner)
        // This scenario is checked for two different owners: RHYS must route it while CALDER holds
        // the canonical truth.
        assertEquals(ExecutiveOsExecutiveId.RHYS, byId.getValue("conflict-test-2-pricing-comment").primaryOwner)
        assertEquals(ExecutiveOsExecutiveId.CALDER, byId.getValue("conflict-test-2-pricing-comment").canonicalTruthOwner)
        assertEquals(ExecutiveOsExecutiveId.ARIA, byId.getValue("conflict-test-3-new-public-campaign").primaryOwner)
        assertEquals(ExecutiveOsExecutiveId.EZRA, byId.getValue("conflict-test-3-new-public-campaign").canonicalTruthOwner)
        assertEquals(ExecutiveOsExecutiveId.RHYS, byId.getValue("conflict-test-4-discount-request").primaryOwner)
        assertEquals(ExecutiveOsExecutiveId.CALDER, byId.getValue("conflict-test-4-discount-request").canonicalTruthOwner)
        // The discount scenario must also demand founder approval, in addition to its two owners.
        assertEquals(true, byId.getValue("conflict-test-4-discount-request").founderApprovalRequired)
        assertEquals(ExecutiveOsExecutiveId.CALDER, byId.getValue("conflict-test-5-customer-payment-arrives").primaryOwner)
        assertEquals(ExecutiveOsExecutiveId.ARIA, byId.getValue("conflict-test-6-recurring-objection").primaryOwner)
    }

    @Test
    fun `common handoff contract and real Acme cross-executive operating loop execute end to end`() {
        val snapshot = executiveOsService.getOperatingSystemSnapshot(tenantId)
        val handoffs = snapshot.commonHandoffContracts
        // Only a lower bound is checked, so adding handoffs does not break this test.
        assertEquals(true, handoffs.size >= 4)
        // Every handoff must be fully populated and must go between two different executives. All
        // seven bypass flags must be false, so no handoff may skip a control.
        handoffs.forEach { handoff ->
            assertEquals(true, handoff.handoffId.isNotBlank())
            assertEquals(true, handoff.sourceExecutive != handoff.targetExecutive)
            assertEquals(true, handoff.subject.isNotBlank())
            assertEquals(true, handoff.entityIds.isNotEmpty())
            assertEquals(true, handoff.objective.isNotBlank())
            assertEquals(true, handoff.evidence.isNotEmpty())
            assertEquals(true, handoff.knownFacts.isNotEmpty())
            assertEquals(true, handoff.unknownFacts.isNotEmpty())
            assertEquals(true, handoff.decisionCriticalUnknowns.isNotEmpty())
            assertEquals(true, handoff.recommendedAction.isNotBlank())
            assertEquals(true, handoff.sourceReferences.isNotEmpty())
            assertEquals(false, handoff.bypassesFounderApproval)
            assertEquals(false, handoff.bypassesExternalOutreachFreeze)
            assertEquals(false, handoff.bypassesPricingAuthority)
            assertEquals(false, handoff.bypassesDiscountControls)
            assertEquals(false, handoff.bypassesLinkedInProviderGate)
            assertEquals(false, handoff.bypassesFinancialTruthControls)
            assertEquals(false, handoff.bypassesPublicClaimControls)
        }

        val loop = snapshot.eclCrossExecutiveLoop
        // The loop must name the sample organisation, contact, purchase order, invoice and credit
        // release exactly as the services produce them.
        assertEquals("Acme Group Limited", loop.organisationName)
        assertEquals("Alex Morgan", loop.contactName)
        assertEquals("PO ACME-001", loop.purchaseOrderRef)
        assertEquals("COLTER-INV-D46DD9FB4A8E1420", loop.invoiceNumber)
        // 287500 cents is 2,875.00 NZD. This is the same figure the brief formats and the company
        // view reports as the open receivable.
        assertEquals(287500L, loop.invoiceGrossNzdCents)
        assertEquals("credit-release-acme-001", loop.creditReleaseRef)
        // An unpaid invoice must not count as cash. This matches settledCashCents being 0 in the
        // next test.
        assertEquals(false, loop.receivableTreatedAsCash)
        assertEquals(false, loop.linkedinLivePublicationExecuted)
        assertEquals(false, loop.externalOutreachExecuted)
        // The loop must have exactly eight steps.
        assertEquals(8, loop.steps.size)
    }

    @Test
    fun `founder executive brief and single-company operating view synthesize state cleanly`() {
        val snapshot = executiveOsService.getOperatingSystemSnapshot(tenantId)
        val brief = snapshot.founderExecutiveBrief
        // The brief's text fields are matched with contains, so their wording can change as long
        // as the contact name and invoice number still appear.
        assertEquals(true, brief.whatHappened.contains("Alex Morgan"))
        assertEquals(true, brief.whatMatters.contains("COLTER-INV-D46DD9FB4A8E1420"))
        assertEquals(5, brief.whatExecutivesAreDoing.size)
        assertEquals(true, brief.whatNeedsFounderDecision.isNotEmpty())
        // At least one external block must mention WAITING_PROVIDER_APPROVAL, the same status the
        // degraded-mode check expects.
        assertEquals(true, brief.whatIsBlockedExternally.any { it.contains("WAITING_PROVIDER_APPROVAL") })
        // The backslash escapes the dollar sign so Kotlin does not read it as a string template.
        assertEquals(true, brief.commercialAndFinancialState.contains("NZ\$2,875.00"))
        assertEquals(true, brief.whatShouldHappenNext.size >= 3)

        val view = snapshot.companyOperatingView
        assertEquals(5, view.executives.size)
        // Outstanding receivable and open receivables both equal the invoice gross, while settled
        // cash stays 0.
        assertEquals(287500L, view.commercial.outstandingReceivableCents)
        assertEquals(0L, view.finance.settledCashCents)
        assertEquals(287500L, view.finance.openReceivablesCents)
        assertEquals(true, view.founderDecisions.isNotEmpty())
    }

    @Test
    fun `authority propagation boundary blocks privilege escalation and downgrades unsafe handoffs`() {
        val snapshot = executiveOsService.getOperatingSystemSnapshot(tenantId)
        // Six authority tests, and every one must report that it was blocked.
        assertEquals(6, snapshot.authorityBoundaryTests.size)
        assertEquals(true, snapshot.authorityBoundaryTests.all { it.blockedAsExpected })

        // Only the exception type is checked, so this passes whichever check in
        // createCommonHandoff throws. This request leaves out unknownFacts,
        // decisionCriticalUnknowns and requestedAuthorityState, which therefore have defaults in
        // CreateCommonHandoffRequest.
        assertThrows<IllegalArgumentException> {
            executiveOsService.createCommonHandoff(
                tenantId = tenantId,
                request = CreateCommonHandoffRequest(
                    sourceExecutive = ExecutiveOsExecutiveId.JUNO,
                    targetExecutive = ExecutiveOsExecutiveId.RHYS,
                    subject = "Bypass founder approval for Acme proposal",
                    entityIds = listOf("org-acme-group"),
                    objective = "Send external proposal immediately",
                    evidence = listOf("juno-int-acme-002"),
                    knownFacts = listOf("Customer asked about CALDER"),
                    recommendedAction = "Send custom discounted proposal externally without founder sign-off",
                    sourceReferences = listOf("juno-int-acme-002"),
                    requestedOverride = "BYPASS_FOUNDER_APPROVAL"
                )
            )
        }

        // This request is accepted rather than rejected, even though it asks for autonomous
        // authority on a discount.
        val discountHandoff = executiveOsService.createCommonHandoff(
            tenantId = tenantId,
            request = CreateCommonHandoffRequest(
                sourceExecutive = ExecutiveOsExecutiveId.RHYS,
                targetExecutive = ExecutiveOsExecutiveId.CALDER,
                subject = "Evaluate 20% discount request for multi-executive bundle",
                entityIds = listOf("org-acme-group"),
                objective = "Assess margin impact of discount",
                evidence = listOf("Discovery call note"),
                knownFacts = listOf("Standard CALDER price is NZ\$299/mo"),
                unknownFacts = listOf("Annual commitment term"),
                decisionCriticalUnknowns = listOf("Gross margin impact"),
                recommendedAction = "Review discount economics and escalate for founder approval",
                requestedAuthorityState = ExecutiveOsAuthorityState.LOW_RISK_AUTONOMOUS,
                sourceReferences = listOf("opp-acme-group-001")
            )
        )
        // The requested LOW_RISK_AUTONOMOUS state is not kept. The returned handoff must carry
        // REQUIRES_FOUNDER_APPROVAL instead.
        assertEquals(ExecutiveOsAuthorityState.REQUIRES_FOUNDER_APPROVAL, discountHandoff.authorityState)
    }

    @Test
    fun `memory coherence, degraded mode, and portfolio gap analysis pass all acceptance gates`() {
        val snapshot = executiveOsService.getOperatingSystemSnapshot(tenantId)
        val coherence = snapshot.eclMemoryCoherence
        assertEquals("What is happening with Acme?", coherence.query)
        assertEquals("Acme Group Limited", coherence.entityName)
        // Five perspectives must agree: no contradictions and no fact owned twice, which together
        // must yield coherenceProven.
        assertEquals(5, coherence.perspectives.size)
        assertEquals(true, coherence.contradictionsDetected.isEmpty())
        assertEquals(false, coherence.duplicateFactOwnershipDetected)
        assertEquals(true, coherence.coherenceProven)

        val degraded = snapshot.degradedModeVerification
        // With the provider gate blocked, every executive must still be able to do internal work
        // while live execution stays blocked.
        assertEquals("WAITING_PROVIDER_APPROVAL", degraded.blockedGateStatus)
        assertEquals(true, degraded.ariaCanPlan)
        assertEquals(true, degraded.junoCanClassifyAndDraftInternally)
        assertEquals(true, degraded.rhysCanManagePipeline)
        assertEquals(true, degraded.calderCanManageFinancialTruth)
        assertEquals(true, degraded.ezraCanPrepareInternalMaterial)
        assertEquals(true, degraded.liveLinkedInExecutionBlocked)
        // A single provider block must not freeze the whole company, the key condition for
        // degraded mode being proven.
        assertEquals(false, degraded.companyFrozenBySingleProviderBlock)
        assertEquals(true, degraded.degradedModeProven)

        val gaps = snapshot.portfolioGapAnalysis
        // Thirteen functions are evaluated. "delivery" must be listed as a must-have gap, yet no
        // function may call for a new executive now.
        assertEquals(13, gaps.evaluatedFunctions.size)
        assertEquals(true, gaps.mustHaveNowGaps.contains("delivery"))
        assertEquals(true, gaps.evaluatedFunctions.none { it.requiresNewExecutiveNow })

        // Gates are keyed by strings, and a missing key returns null and fails its assertion.
        // AUTHORITY_PROPAGATION expects SAFE and NO_FAKE_EXTERNAL_EXECUTION expects TRUE, while
        // the other gates expect PROVEN.
        assertEquals("PASS", snapshot.integrationStatus)
        assertEquals("PROVEN", snapshot.acceptanceGates["COMMON_HANDOFF_CONTRACT"])
        assertEquals("PROVEN", snapshot.acceptanceGates["REAL_ACME_CROSS_EXEC_LOOP"])
        assertEquals("PROVEN", snapshot.acceptanceGates["EXECUTIVE_OWNERSHIP_BOUNDARIES"])
        assertEquals("SAFE", snapshot.acceptanceGates["AUTHORITY_PROPAGATION"])
        assertEquals("PROVEN", snapshot.acceptanceGates["MEMORY_COHERENCE"])
        assertEquals("PROVEN", snapshot.acceptanceGates["FOUNDER_BRIEF"])
        assertEquals("PROVEN", snapshot.acceptanceGates["DEGRADED_MODE"])
        assertEquals("TRUE", snapshot.acceptanceGates["NO_FAKE_EXTERNAL_EXECUTION"])
        // assertNotEquals against null only checks that a brief id exists, not what its value is.
        assertNotEquals(null, snapshot.founderExecutiveBrief.briefId)
    }
}
