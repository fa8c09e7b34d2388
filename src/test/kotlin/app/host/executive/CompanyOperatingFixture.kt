/*
 * Test fixture that opens a throwaway database in its own temporary directory, wires the real
 * repositories and a CompanyOperatingSystemService to a scripted executive source, and seeds every
 * catalogue executive as observing. Tests steer behaviour through the mutable fields (clock,
 * commit, image, gate, tenant override, canned usage and native events), which the service and
 * source read at call time. Afterwards they inspect the recorded calls and questions. Closing the
 * fixture drops the database and its files.
 */
package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyReadinessProof
import app.shared.domain.CompanyWorkBand
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import app.shared.domain.HumanRole

import java.io.File
import java.nio.file.Files

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.datetime.Instant

class CompanyOperatingFixture : AutoCloseable {
    /**
     * Each fixture gets a fresh directory with an "eos-" prefix under build/tmp/company-eos-tests;
     * mkdirs creates the parent first so createTempDirectory does not fail on a clean build.
     */
    val directory = Files.createTempDirectory(File("build/tmp/company-eos-tests").apply { mkdirs() }.toPath(), "eos-").toFile()
    val db = Database.open(File(directory, "app.db").absolutePath)
    val repository = CompanyOperatingRepository(db)
    val coordination = CompanyCoordinationRepository(db)
    val executives = ExecutiveRepository(db)
    /**
     * Mutable clock that the service reads through its clock lambda and the source uses to stamp
     * inputs, so advancing it changes later calls; it must be declared before context, which reads
     * it during construction.
     */
    var now: Instant = Instant.parse("2026-11-03T02:08:20Z")
    val calls = mutableListOf<String>()
    val questions = mutableListOf<String>()
    /**
     * onConsult runs inside each consult after the call is recorded, letting a test act
     * mid-consultation; returnedTenant, when non-null, replaces the caller's tenant in the
     * returned input.
     */
    var onConsult: (() -> Unit)? = null; var returnedTenant: String? = null
    var sourceCommit = "a".repeat(40); var image = "ghcr.io/example-org/example-host@sha256:" + "b".repeat(64)
    /**
     * Attached to the returned input only when the consulted executive is "ezra"; every other
     * executive gets null, and so does ezra once this is set to null.
     */
    var gate: String? = "WAITING_PROVIDER_APPROVAL"
    /**
     * usageReads goes up by one on each usage call, so a test can tell whether and how often the
     * service read usage.
     */
    var usageRows: List<CompanyExecutiveUsage> = emptyList(); var usageReads = 0
    var nativeEvents: List<CompanyOperatingEvent> = emptyList()
    var nativeHandoffs: List<CompanyOperatingEvent> = emptyList()
    val context = context("tnt-eos-a", HumanRole.OWNER)
    // Scripted executive source that records every consultation and serves the fixture's canned data.
    val source: CompanyExecutiveSource = object : CompanyExecutiveSource {
        override fun conversationCapability(
            executiveId: String,
            mode: CompanyDataMode
        ) = CompanyContributionKind.NATIVE_CONSULTATION
        override fun consult(context: HqAccessContext, mode: CompanyDataMode, executiveId: String, question: String): CompanyExecutiveInput {
            calls += executiveId; questions += question; onConsult?.invoke()
            // Returns one canned fact, assessment and recommendation per executive, an empty list
            // in the fourth slot, and evidence tagged with the executive id, all stamped with the
            // current clock.
            return CompanyExecutiveInput(
                executiveId, returnedTenant ?: context.tenantId, mode, listOf("Source fact from $executiveId"), listOf("Source assessment"),
                emptyList(), listOf("Source recommendation"), listOf("test-evidence:$executiveId"), now, gate.takeIf { executiveId == "ezra" }
            )
        }
        override fun handoffs(context: HqAccessContext, mode: CompanyDataMode) =
            nativeHandoffs
        override fun events(context: HqAccessContext, mode: CompanyDataMode) = nativeEvents
        override fun usage(context: HqAccessContext, mode: CompanyDataMode, from: Instant, to: Instant)
            = usageRows.also { usageReads++ }
    }
    /**
     * Commit, image and clock are passed as lambdas over the fixture's vars, so reassigning
     * sourceCommit, image or now after construction is seen on the service's next call.
     */
    val service = CompanyOperatingSystemService(
        repository = repository, coordinationRepository = coordination, executives = executives, source = source,
        commitProvider = { sourceCommit }, imageProvider = { image }, clock = { now }
    )

    /**
     * Seeds each roster entry as an OBSERVING instance with 1 as its second field and both
     * timestamps at the construction-time clock; it runs after service is built because
     * initializers run top to bottom.
     */
    init {
        CanonicalExecutiveCatalogue.roster.forEach {
            executives.upsertInstance(ExecutiveInstance(
                it.id, 1, ExecutiveStatus.OBSERVING, now, now
            ))
        }
    }
    /**
     * Builds an access context for one tenant and role, whose human is scoped to that tenant only
     * and carries a fixed expiry well after the test clock.
     */
    fun context(tenant: String, role: HumanRole) = HqAccessContext(tenant,
        AuthenticatedHuman("operator-$tenant", "Test operator", "test-idp", listOf(tenant),
            listOf(role), Instant.parse("2099-01-01T00:00:00Z"), true, now))
    fun objective(key: String = "one", mode: CompanyDataMode = CompanyDataMode.LIVE, ctx: HqAccessContext = context): CompanyObjective =
        service.createObjective(ctx, mode, key, "Company objective $key", "Bounded coordination", "Evidence-backed business outcome", "REVENUE", setOf("TECHNOLOGY", "SECURITY"), listOf("test-evidence:objective"))
    /**
     * Readiness proof that matches the current commit and image and is valid from one hour before
     * now to one hour after; by default every required check passes, and tests can pass a map with
     * failing or missing checks.
     */
    fun proof(checks: Map<String, Boolean> = CompanyOperatingSystemService.REQUIRED_READINESS_CHECKS.associateWith { true }) =
        CompanyReadinessProof(sourceCommit, image, now - 1.toDuration(DurationUnit.HOURS), now + 1.toDuration(DurationUnit.HOURS), checks, listOf("test-evidence:release"))
    fun handoff(id: String, from: String = "colter", to: String = "rhys") = CompanyOperatingPayload.Handoff(
        id, from, to, "Bounded internal analysis", CompanyWorkBand.NEXT, listOf("test-evidence:handoff")
    )
    fun decision(id: String = "pricing") = CompanyOperatingPayload.Decision(id, "Approve the current pricing proposal?", "Pricing is founder-held", "rhys", "change-pricing", listOf("Approve", "Reject"), "Review the evidence", "Commercial terms", "STANDARD", listOf("test-evidence:pricing"))
    /**
     * Builds a LIVE native finding from soren in the default tenant, timestamped one hour before
     * now, whose summary text embeds the given status.
     */
    fun nativeObservation(status: String = "OPEN"): CompanyOperatingEvent {
        val activityId = "soren://findings/test-finding"
        val payload = CompanyOperatingPayload.NativeActivity(
            "soren", activityId, status, now - 1.toDuration(DurationUnit.HOURS),
            "SOREN finding test-finding records $status.", listOf(activityId)
        )
        return CompanyOperatingEvent(
            activityId, context.tenantId, CompanyDataMode.LIVE,
            "unverified-source-actor", null, activityId, "native", 0,
            4, listOf("colter"), activityId, null, payload, now - 1.toDuration(DurationUnit.HOURS)
        )
    }

    /**
     * Builds a LIVE soren-to-axiom handoff with MONITOR band and OPEN status, reusing one
     * coordination id throughout and timestamped one hour in the past.
     */
    fun nativeHandoff(): CompanyOperatingEvent {
        val coordinationId = "soren:hoff-evidence-review"
        val payload = CompanyOperatingPayload.Handoff(
            coordinationId, "soren", "axiom",
            "Staff-assisted technical evidence review", CompanyWorkBand.MONITOR,
            listOf("soren://runs/evidence-review"), coordinationId = coordinationId, status = "OPEN"
        )
        return CompanyOperatingEvent(
            coordinationId, context.tenantId, CompanyDataMode.LIVE,
            "UNKNOWN:legacy-soren-source", null, coordinationId, "soren", 0,
            0, listOf("soren", "axiom"), coordinationId, null, payload,
            now - 1.toDuration(DurationUnit.HOURS)
        )
    }
    /**
     * Closes the database before deleting the directory, so the database file is no longer open
     * when it is removed.
     */
    override fun close() = db.close().also { directory.deleteRecursively() }
}
