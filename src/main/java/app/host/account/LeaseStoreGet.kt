/*
 * Wraps an AtomicLong as a zero-argument function whose metadata names the bound method get with
 * signature get()J.
 */
package app.host.account

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.FunctionReferenceImpl

private class LeaseStoreGet(
    private val impl: AtomicLong,
) : FunctionReferenceImpl(0, impl, java.util.concurrent.atomic.AtomicLong::class.java, "get", "get()J", 0), kotlin.jvm.functions.Function0<Long> {
    /**
     * Each call reads the counter's current value afresh, so later updates show.
     */
    override fun invoke(): Long = impl.get()
}
