/*
 * Starts conversation b's local-unblocked run and returns its terminal result.
 */
package app.host

import app.shared.contracts.http.QuickChatRunDto

suspend fun runSlowQuickChatTerminal(f: ExecutiveChatTest.Fixture, b: String): QuickChatRunDto =
    f.terminal(f.start(b, "local-unblocked"))
