/*
 * Shuts down the test's runtime and waits for it through shutdownAndJoin.
 */
package app.host

private suspend fun kotlinx.coroutines.CoroutineScope.shutdownAndJoinRuntime(test: QuickChatResponseRuntimeTest) {
    test.runtime.shutdownAndJoin(20L)
}
