/*
 * Sends an execute-action request built entirely by the client, with a classification id, approval
 * id and run id the server did not issue. It then checks that the server refuses it with Forbidden
 * and the error code CLASSIFICATION_INVALID.
 */
package app.host.security

import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AutoLevel

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlin.test.assertEquals

/**
 * 未注册 classification 的前端伪造请求必须被拒绝（403，CLASSIFICATION_INVALID）。
 */
internal suspend fun HttpClient.forgedExecuteActionCheck(
    auditService: SecurityAuditService,
) {
    // No grant step runs first, so the approval id "fake-approval" cannot match any binding the
    // server stored.
    val exec = post("/api/security/actions/execute") {
        contentType(ContentType.Application.Json)
        setBody(
            ExecuteActionRequest(
                "classification-client-forged",
                AutoLevel.L2_MATERIAL_INTERNAL,
                "fake-approval",
                "run-forged",
            ),
        )
    }

    assertEquals(HttpStatusCode.Forbidden, exec.status)
    // The body is decoded only after the status assertion, so a wrong status fails first with a
    // clearer message.
    val err: ErrorResponse = exec.body()
    assertEquals("CLASSIFICATION_INVALID", err.code)
}
