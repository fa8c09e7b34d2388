/*
 * Tests drive ColterOperatingService end to end over a real database file and a local vault
 * directory, both created fresh under a temp directory for each test instance. The fields build
 * one chain: the three repositories share a single Database, the gates and services share one
 * LocalObsidianGateway, and these feed CompanyCoordinationService and then the operating service.
 * Most tests must call registerAllExecutives and then runGates before submitObjective, because the
 * vault files, instance rows and a passing startup gate are set up only there. After submitting,
 * tests check the returned plan and then read rows back through the repositories, sometimes after
 * deleting rows with raw SQL.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.PromptRepository
import app.shared.domain.AuthorityPolicy
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * COLTER operating-service tests.
 *
 * Proves, end-to-end, that a user objective submitted to `ColterOperatingService`
 * is governed across executive domains:
 *   - the correct lead executive is selected for finance and engineering work;
 *   - named executives are kept as contributors even below the materiality threshold;
 *   - explicit all-executive coordination routes to COLTER and becomes real durable work;
 *   - every selected executive owns durable work (decomposition);
 *   - a failed multi-executive submission leaves no partial objective behind;
 *   - key-scoped idempotent submission returns the same, complete plan;
 *   - fail-closed behavior when the lead or a named contributor is not registered
 *     and when the objective is missing required fields.
 */
class ColterOperatingServiceTest {

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so every test gets its
     * own temp directory, database and vault.
     */
    private val tempDir: File = createTempDir("colter-operating-service")
    /**
     * seedVaultFile writes charter and authority-policy JSON under this root, and the gateway
     * built below reads from the same root.
     */
    private val vaultRoot = File(tempDir.absolutePath + "/vault")
    /**
     * One database file backs all three repositories, so rows deleted here with raw SQL are seen
     * by every repository and service in the test.
     */
    private val db = Database.open(tempDir.absolutePath + "/app.db")

    private val executiveRepo = ExecutiveRepository(db)
    private val promptRepo = PromptRepository(db)
    private val coordinationRepo = CompanyCoordinationRepository(db)

    /**
     * The gateway is shared by the executive service, the knowledge service and all three gates,
     * so roots and memory scopes registered in registerAllExecutives apply to each of them.
     */
    private val obsidian = LocalObsidianGateway(vaultRoot)
    private val executiveService = ExecutiveService(obsidian, executiveRepo)
    private val knowledge = KnowledgeGovernanceService(obsidian, executiveRepo)

    private val execGate = CanonicalAuthorityGate(obsidian)
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)
    /**
     * CompanyRealityGate combines the canonical and prompt gates, and runGates asserts that the
     * combined result is ready to coordinate.
     */
    private val gate = CompanyRealityGate(execGate, promptGate, obsidian, expectedPromptNumber = 44)
    private val coordination = CompanyCoordinationService(
        executiveService, knowledge, gate, obsidian, coordinationRepo, executiveRepo,
    )

    /**
     * This default instance has no routing override and no production authority guard, and most
     * tests use it.
     */
    private val operating = ColterOperatingService(coordination, executiveRepo, coordinationRepo)

    /**
     * encodeDefaults writes every default-valued field into the seeded vault JSON, so charters and
     * policies are stored in full.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    @AfterEach
    fun tearDown() {
        // The database is closed before the directory is deleted, so the database file is no
        // longer in use when it is removed.
        db.close()
        tempDir.deleteRecursively()
    }

    /**
     * Here registerAllExecutives runs but runGates does not, and the service is built with
     * CompanyOperatingSystemService::requireProvenOwner as its CALDER authority check.
     */
    @Test
    fun production_routing_guard_prevents_CALDER_work_before_objective_assignment() {
        registerAllExecutives()
        val guarded = ColterOperatingService(
            coordination,
            executiveRepo,
            coordinationRepo,
            requireProductionCalderAuthority = CompanyOperatingSystemService::requireProvenOwner,
        )

        // A finance objective would be led by CALDER, so the guard is expected to deny the
        // submission with CompanyOperatingDenied.
        assertFailsWith<CompanyOperatingDenied> {
            guarded.submitObjective(
                title = "Financial forecast",
                description = "Finance budget and cash runway",
                tenantId = "tenant-acme",
                operatorId = "operator-acme",
                idempotencyKey = "constrained-finance",
            )
        }

        // A count of zero objectives shows the denial happened before anything was persisted, and
        // the direct routing check for calder is denied as well.
        assertEquals(0, coordinationRepo.objectiveCount())
        assertFailsWith<CompanyOperatingDenied> {
            guarded.requireRoutingAllowed("calder")
        }
    }

    @Test
    fun finance_dominant_objective_routes_to_calder_as_lead() {
        registerAllExecutives()
        runGates()

        val plan = operating.submitObjective(
            title = "Establish Q3 revenue forecast and cash-flow model",
            description = "Build the quarterly revenue forecast, validate cash runway, and produce the " +
                "board-ready finance model with margin assumptions.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = "finance-forecast-q3",
        )

        assertEquals(
            "calder",
            plan.selection.lead,
            "finance-dominant objective must be led by CALDER",
        )
        // The description also contains generic words such as "board-ready" and "validate", and
        // these must not pull other executives in as contributors.
        assertTrue(
            plan.selection.contributors.isEmpty(),
            "incidental generic terms must not add irrelevant contributors to finance work",
        )
        assertEquals(false, plan.selection.isMultiExecutive)
        assertTrue(plan.decomposition.isNotEmpty(), "objective must be decomposed into owned work items")
        assertTrue(
            plan.decomposition.any { it.executiveId == "calder" },
            "CALDER must own a work item",
        )
        // Exactly one decomposition item, together with the empty contributor list, pins the plan
        // to CALDER alone.
        assertEquals(1, plan.decomposition.size, "single-domain finance work must remain single-executive")
        // single() throws unless exactly one work item row exists, so this also shows the
        // decomposition was written to the executive repository.
        val workItem = executiveRepo.listWorkItemsForObjective(plan.objectiveId).single()
        assertTrue(
            workItem.description.contains("validate cash runway"),
            "the durable work item must preserve the submitted objective context",
        )
        assertTrue(plan.classification.signals.isNotEmpty())
    }

    @Test
    fun engineering_dominant_objective_routes_to_axiom_as_lead() {
        registerAllExecutives()
        runGates()

        val plan = operating.submitObjective(
            title = "Refactor the event-sourced persistence layer and add architecture tests",
            description = "Refactor the Kotlin event-sourced persistence modules, add boundary architecture " +
                "tests, and verify the JVM build pipeline compiles clean.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = "eng-refactor-persistence",
        )

        // Words such as refactor, Kotlin, architecture tests and JVM build should make AXIOM the
        // lead.
        assertEquals(
            "axiom",
            plan.selection.lead,
            "engineering-dominant objective must be led by AXIOM",
        )
        assertTrue(plan.decomposition.any { it.executiveId == "axiom" })
    }

    @Test
    fun product_name_does_not_implicitly_add_the_founder_executive() {
        registerAllExecutives()
        runGates()

        val plan = operating.submitObjective(
            title = "Improve the Colter platform architecture",
            description = "Refactor the engineering system and verify the build.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = "colter-product-platform",
        )

        // "Colter" appears only as a product name in the title, so COLTER must be neither lead nor
        // contributor.
        assertEquals("axiom", plan.selection.lead)
        assertTrue("colter" !in plan.selection.contributors)
        // Comparing the whole set of owners, not only checking membership, also rules out any
        // other executive receiving work.
        assertEquals(setOf("axiom"), plan.decomposition.map { it.executiveId }.toSet())
    }

    @Test
    fun executive_name_used_as_a_product_label_does_not_imply_participation() {
        registerAllExecutives()
        runGates()

        val plan = operating.submitObjective(
            title = "Refactor the Orion platform architecture",
            description = "Improve the engineering system and verify the build.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = "orion-product-platform",
        )

        // The same rule applies to any executive name: "Orion" used as a platform label must not
        // add ORION.
        assertEquals("axiom", plan.selection.lead)
        assertTrue("orion" !in plan.selection.contributors)
        assertEquals(setOf("axiom"), plan.decomposition.map { it.executiveId }.toSet())
    }

    @Test
    fun explicit_only_request_without_a_governed_domain_fails_closed() {
        // No executives are registered and no gates run, yet classify alone must reject text that
        // asks for coordination but names no governed domain.
        assertFailsWith<IllegalArgumentException> {
            operating.classify("Coordinate all executives and review this.")
        }
    }

    @Test
    fun full_team_directive_variants_select_colter_and_every_contributor() {
        val directives = listOf(
            "Assign the full executive team to review the finance budget.",
            "Involve the whole executive team in the finance budget review.",
            "Coordinate all of the executives on the finance budget.",
        )
        // These are the eight non-lead executives; COLTER is the lead and so is not counted among
        // the contributors.
        val expectedContributors = setOf("axiom", "calder", "orion", "rhys", "ezra", "aria", "juno", "soren")

        // Each phrasing is checked through classify and select only, with no persistence, so all
        // three wordings must produce the same full-team selection.
        for (directive in directives) {
            val selection = operating.select(operating.classify(directive))
            assertEquals("colter", selection.lead, directive)
            assertEquals(expectedContributors, selection.contributors.toSet(), directive)
        }
    }

    @Test
    fun explicit_all_executive_objective_routes_to_colter_and_creates_work_for_the_full_team() {
        registerAllExecutives()
        runGates()

        val plan = operating.submitObjective(
            title = "Set company priorities, coordinate all executives, and govern the operating review",
            description = "Direct the company, coordinate the executive team, set company priorities, run the " +
                "operating review, and maintain company governance.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = "company-coordination-review",
        )

        val expectedContributors = setOf("axiom", "calder", "orion", "rhys", "ezra", "aria", "juno", "soren")
        assertEquals("colter", plan.selection.lead, "coordination-dominant objective must be led by COLTER")
        assertEquals(true, plan.selection.isMultiExecutive)
        assertEquals(
            expectedContributors,
            plan.selection.contributors.toSet(),
            "an explicit all-executive objective must include every non-lead executive",
        )
        assertEquals(
            expectedContributors + "colter",
            plan.decomposition.map { it.executiveId }.toSet(),
            "every selected executive must receive durable owned work",
        )
        // Nine means the eight contributors plus the COLTER lead, with one persisted assignment
        // and one work item for each.
        assertEquals(9, coordinationRepo.listAssignmentsForObjective(plan.objectiveId).size)
        assertEquals(9, executiveRepo.listWorkItemsForObjective(plan.objectiveId).size)
    }

    @Test
    fun named_executive_is_retained_as_a_real_contributor_even_below_the_materiality_threshold() {
        registerAllExecutives()
        runGates()

        // EZRA leads through the brand terms, while ORION is named only as a reviewer, so ORION's
        // own domain score is not what keeps it in the plan.
        val plan = operating.submitObjective(
            title = "EZRA: validate launch positioning with ORION",
            description = "Define the brand positioning and claim, then use ORION as the named evidence reviewer.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = "brand-orion-review",
        )

        assertEquals("ezra", plan.selection.lead)
        assertEquals(true, plan.selection.isMultiExecutive)
        // Comparing with a list checks that ORION is the only contributor, not merely one of
        // several.
        assertEquals(listOf("orion"), plan.selection.contributors)
        assertEquals(setOf("ezra", "orion"), plan.decomposition.map { it.executiveId }.toSet())
    }

    @Test
    fun explicit_unregistered_contributor_fails_closed() {
        registerAllExecutives()
        runGates()
        // ORION's instance row is removed after the gates pass, so only the registration check can
        // block the named contributor.
        db.withConnection { connection ->
            connection.prepareStatement("DELETE FROM executive_instance WHERE id = ?").use { statement ->
                statement.setString(1, "orion")
                // Expecting exactly one deleted row proves ORION was registered before, so the
                // failure that follows comes from this deletion.
                assertEquals(1, statement.executeUpdate())
            }
        }

        assertFailsWith<ColterOperatingService.UnregisteredContributorException> {
            operating.submitObjective(
                title = "EZRA: validate launch positioning with ORION",
                description = "Define the brand positioning and claim, then use ORION as the named evidence reviewer.",
                tenantId = "tenant-acme",
                operatorId = "operator-acme",
                idempotencyKey = "missing-orion-reviewer",
            )
        }
    }

    @Test
    fun partial_multi_executive_persistence_rolls_back_and_retry_creates_a_complete_plan() {
        registerAllExecutives()
        runGates()
        // These manifests let the injected routing return the real manifest for every executive
        // except the one made to fail.
        val manifests = mapOf(
            "colter" to ColterManifest.manifest,
            "axiom" to AxiomManifest.manifest,
            "calder" to CalderManifest.manifest,
            "orion" to OrionManifest.manifest,
            "rhys" to RhysManifest.manifest,
            "ezra" to EzraManifest.manifest,
            "aria" to AriaManifest.manifest,
            "juno" to JunoManifest.manifest,
            "soren" to SorenManifest.manifest,
        )
        // The lambda throws for orion and otherwise returns the manifest from the map, which would
        // be null for an id not in the map.
        val failingRouting = ModelRoutingService { executiveId ->
            if (executiveId == "orion") {
                throw IllegalStateException("injected routing failure")
            }
            manifests[executiveId]
        }

        // The failing routing service is passed as the fourth constructor argument, and the
        // coordination service and repositories are the same ones the retry uses.
        val failingOperating = ColterOperatingService(coordination, executiveRepo, coordinationRepo, failingRouting)
        val key = "atomic-team-objective"

        // With nine executives selected, the failure for ORION happens partway through building
        // the plan, which is the case the rollback must cover.
        assertFailsWith<IllegalStateException> {
            failingOperating.submitObjective(
                title = "Coordinate all executives for the company operating review",
                description = "Review every executive domain, set the company priority, and produce one coordinated operating decision.",
                tenantId = "tenant-acme",
                operatorId = "operator-acme",
                idempotencyKey = key,
            )
        }
        // objectiveIdFor derives the id from the tenant and key, so the test can look up the
        // objective without a returned plan.
        val objectiveId = ColterOperatingService.objectiveIdFor("tenant-acme", key)
        // No objective, no assignments and no work items may remain after the failed submission.
        assertEquals(null, coordinationRepo.loadObjective(objectiveId))
        assertTrue(coordinationRepo.listAssignmentsForObjective(objectiveId).isEmpty())
        assertTrue(executiveRepo.listWorkItemsForObjective(objectiveId).isEmpty())

        // The retry uses the default service with the same key; getting all nine items back shows
        // the failed attempt did not leave the key bound to a partial plan.
        val retried = operating.submitObjective(
            title = "Coordinate all executives for the company operating review",
            description = "Review every executive domain, set the company priority, and produce one coordinated operating decision.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = key,
        )
        assertEquals(9, retried.decomposition.size)
        assertEquals(9, coordinationRepo.listAssignmentsForObjective(retried.objectiveId).size)
    }

    @Test
    fun objective_is_durable_and_recoverable_from_persistence() {
        registerAllExecutives()
        runGates()

        val key = "durable-objective-001"
        val plan = operating.submitObjective(
            title = "Validate tenant isolation invariants",
            description = "Audit tenant isolation guards across the persistence and security modules.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = key,
        )
        val objectiveId = plan.objectiveId

        // ── PERSISTENCE: the coordination repository recovers the objective
        // and its assignments.
        val persisted = coordinationRepo.loadObjective(objectiveId)
        assertNotNull(persisted, "objective must be durable in the coordination repository")
        // The stored objective must carry the operator as requester and the same lead that the
        // plan reports.
        assertEquals("operator-acme", persisted.requestedBy)
        assertEquals(plan.selection.lead, persisted.leadExecutive)
        // The tenant id is not a separate column checked here, so the test looks for it inside the
        // trace id.
        assertTrue(persisted.traceId.contains("tenant-acme"), "objective trace must carry the tenant id")

        val assignments = coordinationRepo.listAssignmentsForObjective(objectiveId)
        assertTrue(assignments.isNotEmpty(), "executive assignments must be durable")
        assertTrue(assignments.any { it.executiveId == plan.selection.lead }, "the lead executive must have a persisted assignment")
        // This rejects any persisted assignment owned by an executive outside the plan's
        // selection.
        assertTrue(
            assignments.all { it.executiveId == plan.selection.lead || plan.selection.contributors.contains(it.executiveId) },
            "every assignment must be owned by the lead or a contributor",
        )
    }

    @Test
    fun idempotency_preserves_the_complete_multi_executive_routing_plan() {
        registerAllExecutives()
        runGates()

        val key = "idempotent-objective-001"
        val first = operating.submitObjective(
            title = "Coordinate all executives for the company operating review",
            description = "Review every executive domain, set the company priority, and produce one coordinated operating decision.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = key,
        )

        // A retry under the same key returns the same objective id and, critically,
        // reconstructs the complete assignments and work items.
        val second = operating.submitObjective(
            title = "Produce the company scorecard and decision register (retry)",
            description = "Different description on retry - must still return the original plan.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = key,
        )

        assertEquals(first.objectiveId, second.objectiveId, "idempotency key must yield the same objective id")
        assertEquals(first.selection.lead, second.selection.lead)
        assertEquals(first.selection.contributors.toSet(), second.selection.contributors.toSet())
        // Work item ids are compared as sets, so the retry must rebuild every contributor's item
        // and not only the lead's.
        assertEquals(
            first.decomposition.map { it.workItemId }.toSet(),
            second.decomposition.map { it.workItemId }.toSet(),
            "retry must reconstruct lead and contributor work instead of returning only the lead item",
        )
        assertEquals(9, second.decomposition.size)
    }

    @Test
    fun retry_rejects_a_legacy_partial_multi_executive_routing_plan() {
        registerAllExecutives()
        runGates()
        val key = "legacy-partial-objective"
        val first = operating.submitObjective(
            title = "Coordinate all executives for the company operating review",
            description = "Review every executive domain, set the company priority, and produce one coordinated operating decision.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = key,
        )
        // Removing ORION's work item leaves the stored objective with a plan that has one fewer
        // owner than its routing requires.
        db.withConnection { connection ->
            connection.prepareStatement("DELETE FROM work_item WHERE objective_id = ? AND executive_id = ?").use { statement ->
                statement.setString(1, first.objectiveId)
                statement.setString(2, "orion")
                assertEquals(1, statement.executeUpdate())
            }
        }

        // The retry passes title, description, tenant, operator and key by position, and it must
        // refuse to return the damaged plan.
        assertFailsWith<ColterOperatingService.IncompleteRoutingPlanException> {
            operating.submitObjective("retry", "retry", "tenant-acme", "operator-acme", key)
        }
    }

    /**
     * Neither registerAllExecutives nor runGates is called here, so no executive_instance rows
     * exist.
     */
    @Test
    fun fail_closed_when_lead_executive_is_not_registered() {
        // No executives registered → the leading executive (CALDER) is not in
        // the executive_instance table → fail closed.
        assertFailsWith<ColterOperatingService.UnregisteredLeadException> {
            operating.submitObjective(
                title = "Build the revenue forecast",
                description = "Revenue forecast and finance model.",
                tenantId = "tenant-acme",
                operatorId = "operator-acme",
                idempotencyKey = "no-lead-registered",
            )
        }
    }

    @Test
    fun blank_title_is_rejected() {
        registerAllExecutives()
        // Executives are registered but the gates are not run, so the title check must fail first,
        // with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            operating.submitObjective(
                title = "",
                description = "finance model",
                tenantId = "tenant-acme",
                operatorId = "operator-acme",
                idempotencyKey = "blank-title",
            )
        }
    }

    @Test
    fun preferred_executives_honored_only_when_they_have_capability_score() {
        registerAllExecutives()
        runGates()

        // RHYS is passed as a preferred executive for an objective that contains only finance
        // terms.
        val plan = operating.submitObjective(
            title = "Build the Q3 revenue forecast and cash-flow model",
            description = "Revenue forecast, cash runway, finance model, margin assumptions.",
            tenantId = "tenant-acme",
            operatorId = "operator-acme",
            idempotencyKey = "preferred-but-incapable",
            preferredExecutives = listOf("rhys"),
        )

        // RHYS is preferred but has no finance capability score → CALDER still wins.
        assertEquals(
            "calder",
            plan.selection.lead,
            "preferred executive without capability must NOT override capability-based selection",
        )
    }

    // ── Fixture helpers ────────────────────────────────────

    private fun registerAllExecutives() {
        // Each triple holds one executive's manifest, charter and authority policy, nine
        // executives in all, matching the nine canonical manifests in runGates.
        val entries = listOf(
            Triple(ColterManifest.manifest, ColterManifest.charter, ColterManifest.authorityPolicy),
            Triple(AxiomManifest.manifest, AxiomManifest.charter, AxiomManifest.authorityPolicy),
            Triple(CalderManifest.manifest, CalderManifest.charter, CalderManifest.authorityPolicy),
            Triple(OrionManifest.manifest, OrionManifest.charter, OrionManifest.authorityPolicy),
            Triple(RhysManifest.manifest, RhysManifest.charter, RhysManifest.authorityPolicy),
            Triple(EzraManifest.manifest, EzraManifest.charter, EzraManifest.authorityPolicy),
            Triple(AriaManifest.manifest, AriaManifest.charter, AriaManifest.authorityPolicy),
            Triple(JunoManifest.manifest, JunoManifest.charter, JunoManifest.authorityPolicy),
            Triple(SorenManifest.manifest, SorenManifest.charter, SorenManifest.authorityPolicy),
        )
        // For each executive the charter and policy JSON are written at the paths given by the
        // manifest, its vault root and memory scope are registered with the gateway, and its
        // instance row is upserted.
        for ((m, charter, authority) in entries) {
            seedVaultFile(m.charterRef, json.encodeToString(ExecutiveCharter.serializer(), charter))
            seedVaultFile(m.authorityPolicyRef, json.encodeToString(AuthorityPolicy.serializer(), authority))
            obsidian.registerExecutiveRoot(m.id, m.obsidianRootPath)
            obsidian.registerMemoryScope(m.id, m.memoryScope.allowedReadPaths, m.memoryScope.allowedWritePaths)
            // The instance is stored with status OBSERVING and two timestamps, each read
            // separately from the system clock.
            executiveRepo.upsertInstance(
                ExecutiveInstance(
                    m.id,
                    m.version,
                    ExecutiveStatus.OBSERVING,
                    Clock.System.now(),
                    Clock.System.now(),
                ),
            )
        }
    }

    private fun seedVaultFile(path: String, content: String) {
        // Surrounding whitespace and one leading slash are removed so the manifest ref is joined
        // below vaultRoot.
        val target = File(vaultRoot, path.trim().removePrefix("/"))
        // mkdirs creates any missing parent folders, and writeText replaces any existing file.
        target.parentFile.mkdirs()
        target.writeText(content)
    }

    private fun runGates() {
        // The canonical list gives each of the nine executives an id, a display name, a role title
        // and a domain, and the gates check these against the seeded manifests.
        val canonical = listOf(
            CanonicalAuthorityGate.DiscoveredManifest("colter", "COLTER", "Founder & Chairman", "office", "manifest"),
            CanonicalAuthorityGate.DiscoveredManifest("axiom", "AXIOM", "Chief Technology Officer", "technology", "manifest"),
            CanonicalAuthorityGate.DiscoveredManifest("calder", "CALDER", "Chief Financial Officer", "finance", "manifest"),
            CanonicalAuthorityGate.DiscoveredManifest("orion", "ORION", "Chief Intelligence Officer", "intelligence", "manifest"),
            CanonicalAuthorityGate.DiscoveredManifest("rhys", "RHYS", "Chief Revenue Officer", "revenue", "manifest"),
            CanonicalAuthorityGate.DiscoveredManifest("ezra", "EZRA", "Chief Brand Officer", "brand", "manifest"),
            CanonicalAuthorityGate.DiscoveredManifest("aria", "ARIA", "Chief Growth Officer", "growth", "manifest"),
            CanonicalAuthorityGate.DiscoveredManifest("juno", "JUNO", "Chief Community Officer", "community", "manifest"),
            CanonicalAuthorityGate.DiscoveredManifest("soren", "SOREN", "Chief Information Security Officer", "security", "manifest"),
        )
        // requireCanonical is true, so the startup gates must accept this full canonical set
        // before any objective can be coordinated.
        val result = coordination.runStartupGates(
            canonical,
            snapshotId = "snap-reel04-001",
            requireCanonical = true,
        )
        // The failure message includes the gate's blockers, which shows why coordination is not
        // ready when setup fails.
        assertTrue(result.readyToCoordinate, "coordination gates must pass before objective submission: blockers=${result.blockers}")
    }
}
