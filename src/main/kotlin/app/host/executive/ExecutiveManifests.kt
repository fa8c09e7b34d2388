/*
 * Defines the built-in executives: three helpers turn a short id and lists of action names into a
 * manifest, a charter and an authority policy, and one object per executive holds those three
 * values. Every manifest gets the same fixed timestamp, a local model policy, read-only tool
 * permission and identical token budgets, with vault paths derived from the id. Department
 * executives share `departmentAuthority`; AXIOM and COLTER pass their own action lists to
 * `builtInAuthority`, and RHYS extends the shared shape with one more approval.
 */
package app.host.executive

import app.shared.domain.ApprovalRules
import app.shared.domain.AuthorityAction
import app.shared.domain.AuthorityInheritanceRules
import app.shared.domain.AuthorityPolicy
import app.shared.domain.EmergencyStopBehaviour
import app.shared.domain.ExecutiveBudget
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveClassification
import app.shared.domain.ExecutiveManifest
import app.shared.domain.Id
import app.shared.domain.MemoryScope
import app.shared.domain.ModelPolicy
import app.shared.domain.ProhibitedAction
import app.shared.domain.SkillBinding
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkerAuthorityRestrictions
import kotlinx.datetime.Instant

/** The moment the built-in manifests were authored; fixed so their identity never drifts per start. */
private val AUTHORED = Instant.parse("2025-01-01T00:00:00Z")

/** A built-in executive's manifest with its vault layout under `/Executives/<Folder>`. */
internal fun builtInManifest(id: String, name: String, title: String, department: String, version: Int = 1, extraRead: List<String> = emptyList(), extraWrite: List<String> = emptyList()): ExecutiveManifest {
    // Only the first character is uppercased: "axiom" gives folder "Axiom", root
    // "/Executives/Axiom" and charter "/Executives/Axiom/Charter/Axiom-Charter.json".
    val folder = id.replaceFirstChar { it.uppercase() }
    val root = "/Executives/$folder"
    // Each executive may read and write its own root; `extraRead` and `extraWrite` are appended to
    // those lists. In every TokenBudget here the third figure is the sum of the first two, as in
    // 10,000 + 5,000 = 15,000.
    return ExecutiveManifest(
        id = id, name = name, title = title, department = department,
        classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE,
        charterRef = "$root/Charter/$folder-Charter.json", authorityPolicyRef = "$root/Charter/$folder-Authority-Policy.json",
        defaultSkills = listOf(SkillBinding(Id("skill-$id"))),
        memoryScope = MemoryScope(listOf("$root/*") + extraRead, listOf("$root/*") + extraWrite),
        modelPolicy = ModelPolicy("local"), toolPermissions = ToolPermissions(listOf("read")),
        approvalRules = ApprovalRules(emptyList()),
        costBudget = ExecutiveBudget(
            TokenBudget(10_000, 5_000, 15_000), TokenBudget(50_000, 20_000, 70_000), TokenBudget(200_000, 80_000, 280_000),
            TokenBudget(1_000_000, 400_000, 1_400_000), TokenBudget(5_000, 2_000, 7_000), 600_000L,
        ),
        obsidianRootPath = root, version = version, createdAt = AUTHORED, updatedAt = AUTHORED,
    )
}

/**
 * The arguments are positional, so their order must match the ExecutiveCharter constructor; both
 * lists are empty, the owner is "operator" and the version is 1.
 */
internal fun builtInCharter(id: String, purpose: String, mission: String, scope: String) =
    ExecutiveCharter(id, purpose, mission, scope, emptyList(), emptyList(), "operator", 1, AUTHORED)

/** Authority that lets an executive inspect alone, needs approval to change, and never fabricates or bypasses approval. */
internal fun builtInAuthority(id: String, autonomous: List<String>, approval: List<String>, prohibited: List<String>) = AuthorityPolicy(
    executiveId = id,
    autonomousActions = autonomous.map { AuthorityAction(it, "*") },
    approvalRequiredActions = approval.map { AuthorityAction(it, "*") },
    prohibitedActions = prohibited.map { ProhibitedAction(it, "prohibited by the executive's charter") },
    emergencyStopBehaviour = EmergencyStopBehaviour.HALT_AFTER_CURRENT_STEP,
    authorityInheritanceRules = AuthorityInheritanceRules(listOf("worker"), 1, false, false, false),
    workerAuthorityRestrictions = WorkerAuthorityRestrictions(4, emptyList(), TokenBudget(20_000, 5_000, 25_000), 600_000L),
    toolSpecificPolicies = emptyList(), repositorySpecificPolicies = emptyList(), environmentSpecificPolicies = emptyList(),
    version = 1,
)

/** AXIOM, the technology executive. */
object AxiomManifest {
    // AXIOM reads the company folders besides its own root but writes only its own root.
    val manifest = builtInManifest("axiom", "AXIOM", "Chief Technology Executive", "technology", extraRead = listOf("/Company/*"))
    val charter = builtInCharter("axiom", "govern technology", "maintain the platform", "technology")
    // Because it skips `departmentAuthority`, AXIOM has no `read-company-state` or
    // `inspect-domain` action, and it prohibits `modify-authority` rather than
    // `modify-own-authority`.
    val authorityPolicy = builtInAuthority(
        "axiom",
        autonomous = listOf("inspect-repository", "run-tests", "publish-evidence"),
        approval = listOf("modify-code", "deploy", "change-architecture"),
        prohibited = listOf("fabricate-evidence", "bypass-approvals", "modify-authority"),
    )
}

/**
 * COLTER, founder and chairman: coordinates the team, so it reads every executive's published
 * state (never their charters) and writes the company's shared folders.
 */
object ColterManifest {
    val manifest = builtInManifest(
        "colter", "COLTER", "Founder and Chairman", "executive",
        extraRead = listOf("/Executives/*/State/*", "/Company/*"), extraWrite = listOf("/Company/*"),
    )
    val charter = builtInCharter("colter", "coordinate the company", "run the executive team toward the founder's objectives", "company")
    /**
     * Every listed action is scoped to "*", and each of the twelve prohibitions carries the same
     * charter reason.
     */
    val authorityPolicy = builtInAuthority(
        "colter",
        autonomous = listOf("assign-objective", "read-executive-state", "publish-operating-review", "pause-dependent-work"),
        approval = listOf("change-pricing", "hire-executive", "change-company-strategy"),
        prohibited = listOf(
            "modify-own-authority", "fabricate-company-performance", "hide-executive-failure", "erase-audit-evidence",
            "expose-secrets", "bypass-approvals", "perform-department-work-when-owner-exists",
            "silently-override-founder-decision", "create-paid-resources-without-approval", "alter-audit-history",
            "grant-self-authority", "conceal-failure",
        ),
    )
}

/** The common shape of a department executive: it inspects alone, changes with approval, never fabricates. */
private fun departmentAuthority(id: String, vararg approval: String) = builtInAuthority(
    id,
    autonomous = listOf("inspect-domain", "publish-evidence", "read-company-state"),
    approval = listOf(*approval),
    prohibited = listOf("fabricate-evidence", "bypass-approvals", "modify-own-authority", "expose-secrets"),
)

/** CALDER, finance. */
object CalderManifest {
    // Like the other department executives, CALDER reads company folders but writes only under its
    // own root.
    val manifest = builtInManifest("calder", "CALDER", "Chief Financial Officer", "finance", extraRead = listOf("/Company/*"))
    val charter = builtInCharter("calder", "govern company finance", "keep spend, runway and forecasts truthful", "finance")
    // Spending and budget changes need approval, on top of the autonomous and prohibited actions
    // every department shares.
    val authorityPolicy = departmentAuthority("calder", "commit-spend", "change-budget")
}

/** ORION, intelligence. */
object OrionManifest {
    /**
     * ORION's vault access follows the shared department pattern: company folders readable, only
     * its own root writable.
     */
    val manifest = builtInManifest("orion", "ORION", "Chief Intelligence Officer", "intelligence", extraRead = listOf("/Company/*"))
    val charter = builtInCharter("orion", "govern company intelligence", "turn market signals into evidence the team can use", "intelligence")
    /**
     * Commissioning research is ORION's only action that needs approval.
     */
    val authorityPolicy = departmentAuthority("orion", "commission-research")
}

/** RHYS, revenue; its manifest was revised once, so its version is 2. */
object RhysManifest {
    /**
     * Only RHYS overrides the manifest version; its charter and authority policy stay at version 1
     * like all the others.
     */
    val manifest = builtInManifest("rhys", "RHYS", "Chief Revenue Officer", "revenue", version = 2, extraRead = listOf("/Company/*"))
    val charter = builtInCharter("rhys", "govern company revenue", "grow qualified pipeline and bookings", "revenue")
    /**
     * The extra action is scoped to one named target rather than "*", so the approval rule for
     * publishing readiness applies only to that scope.
     */
    val authorityPolicy = departmentAuthority("rhys", "change-pricing", "send-customer-offer").let { policy ->
        policy.copy(approvalRequiredActions = policy.approvalRequiredActions + AuthorityAction("publish-commercial-readiness", "ACME_GROUP_COMMERCIAL_READINESS"))
    }
}

/** EZRA, brand. */
object EzraManifest {
    val manifest = builtInManifest("ezra", "EZRA", "Chief Brand Officer", "brand", extraRead = listOf("/Company/*"))
    val charter = builtInCharter("ezra", "govern the company brand", "brand stewardship - voice, identity and reputation", "brand")
    /**
     * Publishing a brand asset is EZRA's only approval-gated action.
     */
    val authorityPolicy = departmentAuthority("ezra", "publish-brand-asset")
}

/** ARIA, growth. */
object AriaManifest {
    val manifest = builtInManifest("aria", "ARIA", "Chief Growth Officer", "growth", extraRead = listOf("/Company/*"))
    val charter = builtInCharter("aria", "govern company growth", "find and prove repeatable growth channels", "growth")
    /**
     * Launching a campaign is ARIA's only approval-gated action.
     */
    val authorityPolicy = departmentAuthority("aria", "launch-campaign")
}

/** JUNO, community. */
object JunoManifest {
    val manifest = builtInManifest("juno", "JUNO", "Chief Community Officer", "community", extraRead = listOf("/Company/*"))
    val charter = builtInCharter("juno", "govern customer and community relationships", "keep relationships healthy and honest", "community")
    /**
     * Contacting a customer needs approval; JUNO's other actions come from the shared department
     * lists.
     */
    val authorityPolicy = departmentAuthority("juno", "contact-customer")
}

/** SOREN, security. */
object SorenManifest {
    val manifest = builtInManifest("soren", "SOREN", "Chief Information Security Officer", "security", extraRead = listOf("/Company/*"))
    val charter = builtInCharter("soren", "govern company security", "keep secrets, tenants and systems safe", "security")
    /**
     * SOREN needs approval both to rotate credentials and to change access policy.
     */
    val authorityPolicy = departmentAuthority("soren", "rotate-credentials", "change-access-policy")
}
