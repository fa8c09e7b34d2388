/*
 * Requests an approval grant while proposing a client-chosen approvalId. It then checks, through
 * the store, that the server ignored that id and saved a GRANTED binding under the id it returned.
 * The binding's action and content hashes must equal the preset values.
 */
package app.host.security

import app.shared.domain.ApprovalBindingState

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull

/**
 * HTTP 入口只能申请授权；服务端签发新的 approvalId，并按预置的动作与内容哈希保存授权绑定。
 */
internal suspend fun HttpClient.grantApprovalCheck(
    auditService: SecurityAuditService,
    requestedApprovalId: String,
    store: SqliteApprovalBindingStore,
) {
    val grant = post("/api/security/approvals/grant") {
        contentType(ContentType.Application.Json)
        setBody(GrantApprovalRequest(approvalId = requestedApprovalId))
    }

    assertEquals(HttpStatusCode.OK, grant.status)
    val granted: GrantApprovalResponse = grant.body()
    // If the ids matched, a client could choose the approval id it later executes with.
    assertNotEquals(requestedApprovalId, granted.approvalId)
    // assertNotNull returns the non-null binding, so a missing binding fails here and the later
    // assertions can read its fields directly.
    val binding = assertNotNull(store.find(granted.approvalId))
    assertEquals(ApprovalBindingState.GRANTED, binding.state)
    // The expected hashes are 64 repeated "a" and "b" characters, matching values the test setup
    // supplies.
    assertEquals("a".repeat(64), binding.actionHash)
    assertEquals("b".repeat(64), binding.contentHash)
}
