/*
 * Test model stream in which each call returns a cold flow that emits exactly one Text event
 * echoing the prompt.
 */
package app.host.account

import app.host.provider.ModelStreamEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class PromptFlow:
suspend(String)->Flow<ModelStreamEvent>{
override suspend fun invoke(prompt:String):Flow<ModelStreamEvent> =
flow{
// takeLast(40) keeps the last 40 characters, and a prompt shorter than that is echoed whole.
emit(ModelStreamEvent.Text(
"Offline local Qwen reply for: ${prompt.takeLast(40)}"))}}
