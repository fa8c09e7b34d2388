/*
 * Checks PermissionService against a real Database file in a temporary directory, reached through
 * MentalThinkingPermissionRepository, so each grant is stored and read back. Each test grants
 * capabilities to an agent, then asks canRead about a built record or canWrite about a workspace
 * id. The tests cover these rules: NO_ACCESS overrides other grants, and workspace capabilities
 * are scoped to allowedWorkspaceId. The private capability reads only the agent's own records, and
 * restricted record ids narrow reads further. Revoke takes effect at once, and listAll returns
 * only grants that have not been revoked.
 */
package app.host

import app.host.mentalthinking.PermissionService
import app.host.persistence.Database
import app.host.persistence.MentalThinkingPermissionRepository
import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.GrantPermissionRequest
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.MentalThinkingRecordTypeDto
import java.io.File
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class PermissionServiceTest {

    private val tempDir: File = createTempDir("colter-perm-test")
    /**
     * The database is opened per test instance on a file inside tempDir, so grants from one test
     * never reach another; the repository and service are built on it in that order.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val permissionRepository = MentalThinkingPermissionRepository(db)
    private val service = PermissionService(permissionRepository)

    @AfterEach
    fun tearDown() {
        // Closing first means the database file is no longer held open when the directory is
        // deleted.
        db.close()
        tempDir.deleteRecursively()
    }

    /**
     * Builds a record in which only owner, workspace and id vary, the fields these tests change to
     * drive the checks. The default owner agent-A differs from the agent-B used in most grants.
     */
    private fun record(
        ownerAgentId: String? = "agent-A",
        workspaceId: String? = null,
        id: String = "mt-x",
    ): MentalThinkingRecordDto = MentalThinkingRecordDto(
        id = id,
        recordType = MentalThinkingRecordTypeDto.DECISION,
        title = "dec", summary = "s", body = "b",
        state = MentalThinkingRecordStateDto.ACTIVE,
        ownerAgentId = ownerAgentId, workspaceId = workspaceId,
        freshness = FreshnessStateDto.CURRENT,
        updatedAt = Clock.System.now(), createdAt = Clock.System.now(),
        contentHash = "h",
    )

    @Test
    fun no_permissions_means_no_read() {
        // Access is denied by default: an agent with no stored grant cannot read, even a record
        // with no workspace.
        assertFalse(service.canRead("agent-B", record()))
    }

    @Test
    fun no_access_capability_blocks_read_even_with_other_perms_present() {
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.NO_ACCESS,
        ), issuedByUserId = "user-1")
        // NO_ACCESS is granted first and SHARED_READ_ONLY second, and the read is still refused,
        // so NO_ACCESS wins whatever else the agent holds.
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.SHARED_READ_ONLY,
        ), issuedByUserId = "user-1")
        assertFalse(service.canRead("agent-B", record()))
    }

    @Test
    fun shared_read_write_can_read_workspace_null_records() {
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE,
        ), issuedByUserId = "user-1")
        // A null workspaceId counts as shared, so this capability both reads such a record and
        // allows a write with no workspace.
        assertTrue(service.canRead("agent-B", record(workspaceId = null)))
        assertTrue(service.canWrite("agent-B", workspaceId = null))
    }

    @Test
    fun workspace_read_write_is_scoped_to_workspace() {
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_WRITE,
            allowedWorkspaceId = "ws-1",
        ), issuedByUserId = "user-1")
        assertTrue(service.canRead("agent-B", record(workspaceId = "ws-1")))
        // The agent and capability are the same, but ws-2 differs from allowedWorkspaceId ws-1, so
        // the read is denied.
        assertFalse(service.canRead("agent-B", record(workspaceId = "ws-2")))

        // WORKSPACE_READ_ONLY denies writes
        service.grant(GrantPermissionRequest(
            agentId = "agent-C",
            capability = MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_ONLY,
            allowedWorkspaceId = "ws-1",
        ), issuedByUserId = "user-1")
        assertTrue(service.canRead("agent-C", record(workspaceId = "ws-1")))
        assertFalse(service.canWrite("agent-C", workspaceId = "ws-1"))
    }

    @Test
    fun agent_private_read_write_only_reads_own_records() {
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.AGENT_PRIVATE_READ_WRITE,
        ), issuedByUserId = "user-1")
        assertTrue(service.canRead("agent-B", record(ownerAgentId = "agent-B")))
        // Here the record's owner decides: agent-B reads its own record but not agent-A's, though
        // both have a null workspace.
        assertFalse(service.canRead("agent-B", record(ownerAgentId = "agent-A")))
    }

    @Test
    fun propose_only_cannot_commit() {
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.PROPOSE_ONLY,
            allowedWorkspaceId = "ws-1",
        ), issuedByUserId = "user-1")
        assertTrue(service.canRead("agent-B", record(workspaceId = "ws-1")))
        // PROPOSE_ONLY allows reading in its workspace, yet canWrite is false there.
        assertFalse(service.canWrite("agent-B", workspaceId = "ws-1"))
    }

    @Test
    fun shared_read_only_cannot_write() {
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.SHARED_READ_ONLY,
        ), issuedByUserId = "user-1")
        assertTrue(service.canRead("agent-B", record(workspaceId = null)))
        // The read-only shared grant reads null-workspace records but refuses a null-workspace
        // write.
        assertFalse(service.canWrite("agent-B", workspaceId = null))
    }

    @Test
    fun restricted_record_ids_gate_read_to_listed_records_only() {
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_WRITE,
            allowedWorkspaceId = "ws-1",
            restrictedRecordIds = listOf("mt-1", "mt-2"),
        ), issuedByUserId = "user-1")
        // restrictedRecordIds narrows the workspace grant: mt-1 is listed and readable, while mt-3
        // sits in the same ws-1 but is unlisted and refused.
        assertTrue(service.canRead("agent-B", record(workspaceId = "ws-1", id = "mt-1")))
        assertFalse(service.canRead("agent-B", record(workspaceId = "ws-1", id = "mt-3")))
    }

    @Test
    fun revoke_takes_immediate_effect_and_is_revalidated() {
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE,
        ), issuedByUserId = "user-1")
        assertTrue(service.canRead("agent-B", record()))
        // Revoking agent-B, with a null second argument, makes the very next canRead return false.
        service.revoke("agent-B", null)
        assertFalse(service.canRead("agent-B", record()))
        // re-grant later
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.SHARED_READ_ONLY,
        ), issuedByUserId = "user-1")
        // A new grant after the revoke restores read, so revocation does not stop later grants for
        // the same agent.
        assertTrue(service.canRead("agent-B", record()))
    }

    @Test
    fun list_all_returns_active_only() {
        service.grant(GrantPermissionRequest(
            agentId = "agent-B",
            capability = MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE,
        ), issuedByUserId = "user-1")
        service.grant(GrantPermissionRequest(
            agentId = "agent-C",
            capability = MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE,
        ), issuedByUserId = "user-1")
        service.revoke("agent-B", null)
        val active = service.listAll()
        // Of two grants, one was revoked, so listAll holds exactly one entry and it belongs to
        // agent-C; the revoked grant is left out entirely.
        assertEquals(1, active.size)
        assertEquals("agent-C", active.first().agentId)
    }
}
