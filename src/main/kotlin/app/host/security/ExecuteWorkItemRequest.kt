package app.host.security

import kotlinx.serialization.Serializable

/** Run one stored work item for [tenantId]; the caller must be a member of that tenant. */
@Serializable
data class ExecuteWorkItemRequest(val tenantId: String)
