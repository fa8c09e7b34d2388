package app.host

import app.host.conversation.RealtimeBroadcaster
import app.host.mentalthinking.ContextAssemblyService
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.ContextManifestRepository
import app.host.persistence.Database
import app.host.persistence.MentalThinkingRecordRepository
import app.shared.contracts.http.AssembleContextRequest
import app.shared.contracts.http.AssembleContextResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Tenant-isolation regression test for [ContextAssemblyService.assembleContext].
 *
 * - service is wired with tenant-ownership verification (tenantKeys+workspaceId)
 * - a workspaceId owned by a DIFFERENT tenant is passed
 * - the read is DENIED (fail-closed)
 *
 * The service returns a machine-readable `WORKSPACE_NOT_TENANT_OWNED` failure rather than raw
 * cross-tenant context.
 */
class ContextAssemblyTenantIsolationTest {
    private val tempDir = createTempDir("colter-ctx-iso-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val broadcaster = RealtimeBroadcaster()
    private val manifestRepository = ContextManifestRepository(db)
    private val mtRecordRepository = MentalThinkingRecordRepository(db)
    private val pointerRepository = ActiveContextPointerRepository(db)

    /** The authenticated principal owns tenant "tenant-A" only. */
    private val owningTenantKeys: Set<String> = setOf("tenant-A")

    /** Only "ws-A" is owned, and only by "tenant-A". */
    private val verifier: (String, Collection<String>) -> Boolean = { wsId, keys ->
        wsId == "ws-A" && "tenant-A" in keys
    }

    /** Wired with tenant-ownership verification (the protected/authenticated caller path).
     * Legacy coverage is the null-tenant-keys test below. */
    private val protectedService = ContextAssemblyService(
        manifestRepository, mtRecordRepository, pointerRepository, broadcaster, verifier,
    )

    @AfterEach
    fun tearDown() {
        db.close()
        tempDir.delete()
    }

    @Test
    fun cross_tenant_workspaceId_is_fail_closed_rejected_before_any_record_is_read() {
        // The database holds no records, so a Failure here can only come from the ownership check
        // and not from data.
        val r = protectedService.assembleContext(
            AssembleContextRequest(agentRunId = "run-adv-1"),
            workspaceId = "ws-B",            // owned by a different tenant
            tenantKeys = owningTenantKeys,  // the caller's tenant
        )
        assertTrue(
            r is ContextAssemblyService.Result.Failure,
            "cross-tenant read must be denied",
        )
        // Callers branch on this code string, so it must stay stable.
        assertEquals("WORKSPACE_NOT_TENANT_OWNED", (r as ContextAssemblyService.Result.Failure<AssembleContextResponse>).code)
    }

    @Test
    fun same_tenant_workspaceId_is_permitted() {
        // This is the only pairing the verifier accepts, confirming the check does not deny every
        // call.
        val r = protectedService.assembleContext(
            AssembleContextRequest(agentRunId = "run-ok-1"),
            workspaceId = "ws-A",            // owned by the caller's tenant
            tenantKeys = owningTenantKeys,
        )
        assertTrue(r is ContextAssemblyService.Result.Ok, "same-tenant read must be permitted")
    }

    @Test
    fun caller_supplied_workspaceId_with_null_tenant_keys_preserves_legacy_workspace_only_selection() {
        // A caller supplying an arbitrary workspaceId with tenantKeys == null is the legacy
        // workspace-scoped selection path and must NOT be denied.
        val legacyService = ContextAssemblyService(
            manifestRepository, mtRecordRepository, pointerRepository, broadcaster, null,
        )
        // Both the null verifier and the null keys are set, so neither side of the check runs.
        val r = legacyService.assembleContext(
            AssembleContextRequest(agentRunId = "run-legacy"),
            workspaceId = "ws-anything",     // no tenant check applied (null tenantKeys)
            tenantKeys = null,
        )
        assertTrue(r is ContextAssemblyService.Result.Ok, "legacy null-tenant path must not be denied")
    }

    @Test
    fun authenticated_tenant_keys_present_but_verifier_wired_still_rejects_an_unknown_workspace() {
        // Regression guard: an authenticated caller (tenantKeys present) with a verifier wired
        // must NOT be able to bypass tenant isolation by choosing a workspaceId the verifier refuses.
        val r = protectedService.assembleContext(
            AssembleContextRequest(agentRunId = "run-adv-2"),
            workspaceId = "ws-UNKNOWN",
            tenantKeys = owningTenantKeys,
        )
        assertTrue(
            r is ContextAssemblyService.Result.Failure,
            "unknown workspace must be denied when tenant isolation is active",
        )
        // An unowned workspace yields the same code as a workspace owned by another tenant.
        assertEquals("WORKSPACE_NOT_TENANT_OWNED", (r as ContextAssemblyService.Result.Failure<AssembleContextResponse>).code)
    }
}
