/*
 * Suspends until the fixture's authority completes its started signal.
 */
package app.host

suspend fun waitForAuthorityStart(f: ExecutiveChatTest.Fixture) {
    f.authority.started.await()
}
