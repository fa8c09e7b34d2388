/*
 * Exposes the current value of a shared AtomicLong as a () -> Long function.
 */
package app.host.account

import java.util.concurrent.atomic.AtomicLong

private class HostedStoreCounterGetter(
    private val counter: AtomicLong,
) : () -> Long {
    override fun invoke(): Long = counter.get()
}
