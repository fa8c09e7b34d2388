/*
 * Sends two requests through the caller's client to the same path, one after the other.
 * assertEquals throws on the first mismatch, so the GET is only sent once the POST has returned
 * 200.
 */
package app.host.security

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.assertEquals

/**
 * Confirms open accepts POST and rejects GET with 405.
 */
internal suspend fun assessmentOpenMethodCheck(client: HttpClient) {
    val postStatus = HttpStatusCode.OK
    val getMethodStatus = HttpStatusCode.MethodNotAllowed
    val postResponse = client.preparePost("/api/respondent/assessment/open") {
        contentType(ContentType.Application.Json)
        // The POST carries a JSON body with a oneTimeToken field, so the 200 reflects a request
        // with a payload, not the method alone.
        setBody("""{"oneTimeToken":"opaque"}""")
    }.execute()
    assertEquals(postStatus, postResponse.status)
    val getResponse = client.prepareGet("/api/respondent/assessment/open").execute()
    assertEquals(getMethodStatus, getResponse.status)
}
