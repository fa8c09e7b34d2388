/*
 * Wraps the broadcaster's disconnectAll as a bound no-argument function that callers can invoke
 * later.
 */
package app.host.account

import app.host.conversation.RealtimeBroadcaster

internal fun RealtimeBroadcaster.disconnectAllReference(): () -> Unit = this::disconnectAll
