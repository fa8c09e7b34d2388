/*
 * Test coroutine body that holds its caller until quick-chat work for the created conversation
 * ends, and it takes the runtime through a shared Ref so that the runtime can be assigned later.
 */
package app.host.account

import app.host.conversation.QuickChatResponseRuntime
import app.shared.contracts.http.CreateConversationResponse

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ActiveRunPoll(
private val quickRuntime:Ref.ObjectRef<QuickChatResponseRuntime>,
private val created:CreateConversationResponse):
suspend (CoroutineScope)->Unit{
// Polls until the conversation has no active quick-chat run.
override suspend fun invoke(scope:CoroutineScope){
while(true){
// The holder is re-read on every pass, and an empty one throws as an unset lateinit would.
val runtime=quickRuntime.element?:
throw UninitializedPropertyAccessException("lateinit property quickRuntime has not been initialized")
if(runtime.activeRun(created.conversationId)==null)break
// A 15 ms pause between checks stops the loop from busy-spinning.
delay(15)}}}
