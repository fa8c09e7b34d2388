/*
 * NativeAuthProxySession for tests that accepts every call, endpoint and form, while receive
 * returns null whatever attempt, body or status arrives.
 */
package app.host.account

import app.host.security.NativeAuthProxySession

import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall

import kotlinx.serialization.json.JsonObject

class DummyNativeAuthSession internal constructor():NativeAuthProxySession{
override fun accepts(
call:ApplicationCall,
endpoint:String,
form:Parameters)=true
override suspend fun receive(
attemptId:String,
endpoint:String,
form:Parameters,
body:JsonObject,
status:Int):String?=null}
