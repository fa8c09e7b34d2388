/*
 * Answers read and write questions from an agent's active grants. canRead and canWrite both go
 * through decide, which loads the grants once per call, refuses outright if any of them is
 * NO_ACCESS, and otherwise allows the access when at least one grant passes the given test. grant,
 * revoke and listAll pass straight to the repository, so a change takes effect at the next check.
 */
package app.host.mentalthinking

import app.host.persistence.MentalThinkingPermissionRepository
import app.shared.contracts.http.GrantPermissionRequest
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto.AGENT_PRIVATE_READ_WRITE
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto.NO_ACCESS
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto.PROPOSE_ONLY
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto.SHARED_READ_ONLY
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_ONLY
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_WRITE
import app.shared.contracts.http.MentalThinkingPermissionDto
import app.shared.contracts.http.MentalThinkingRecordDto

/**
 * Decides an agent's access to shared-memory records from its active grants, read fresh on
 * every check so a revoke applies at once. No grant means no access; NO_ACCESS beats all others.
 */
class PermissionService(private val repository: MentalThinkingPermissionRepository) {

    /**
     * The issuing user is recorded with the grant.
     */
    fun grant(request: GrantPermissionRequest, issuedByUserId: String): MentalThinkingPermissionDto =
        repository.grant(request, issuedByUserId)

    fun revoke(agentId: String, workspaceId: String?) {
        // workspaceId is passed on as given, null included.
        repository.revoke(agentId, workspaceId)
    }

    fun listAll(): List<MentalThinkingPermissionDto> = repository.listActive()

    /**
     * An empty restrictedRecordIds list covers every record, otherwise only the listed ids; this
     * narrowing applies to reads only, and canWrite ignores it.
     */
    fun canRead(agentId: String, record: MentalThinkingRecordDto): Boolean = decide(agentId) { grant ->
        (grant.restrictedRecordIds.isEmpty() || record.id in grant.restrictedRecordIds) &&
            when (grant.capability) {
                SHARED_READ_ONLY, SHARED_READ_WRITE -> true
                // A grant with no allowedWorkspaceId covers any workspace. One naming a workspace
                // does not match a record without one, as createRecord makes them.
                WORKSPACE_READ_ONLY, WORKSPACE_READ_WRITE, PROPOSE_ONLY -> inWorkspace(grant, record.workspaceId)
                // A private grant reads only records the agent owns.
                AGENT_PRIVATE_READ_WRITE -> record.ownerAgentId == agentId
                NO_ACCESS -> false
            }
    }

    /**
     * Whether the agent may commit records in [workspaceId]; a private grant covers only its own
     * records, so writing into another agent's ([targetAgentId]) private scope is refused.
     */
    fun canWrite(agentId: String, workspaceId: String?, targetAgentId: String? = null): Boolean = decide(agentId) { grant ->
        when (grant.capability) {
            SHARED_READ_WRITE -> true
            // A null target counts as the agent's own scope.
            AGENT_PRIVATE_READ_WRITE -> targetAgentId == null || targetAgentId == agentId
            WORKSPACE_READ_WRITE -> inWorkspace(grant, workspaceId)
            SHARED_READ_ONLY, WORKSPACE_READ_ONLY, PROPOSE_ONLY, NO_ACCESS -> false
        }
    }

    private fun inWorkspace(grant: MentalThinkingPermissionDto, workspaceId: String?) =
        grant.allowedWorkspaceId == null || grant.allowedWorkspaceId == workspaceId

    private fun decide(agentId: String, allows: (MentalThinkingPermissionDto) -> Boolean): Boolean {
        val grants = repository.activeFor(agentId)
        if (grants.any { it.capability == MentalThinkingPermissionCapabilityDto.NO_ACCESS }) return false
        // With no grants at all, any returns false, so access is refused.
        return grants.any(allows)
    }
}
