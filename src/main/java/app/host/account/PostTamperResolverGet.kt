/*
 * Turns the held AtomicLong into a callable with no arguments, described by reflection data as a
 * reference to AtomicLong.get.
 */
package app.host.account

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.FunctionReferenceImpl

private class PostTamperResolverGet(
    private val impl: AtomicLong,
) : FunctionReferenceImpl(0, impl, java.util.concurrent.atomic.AtomicLong::class.java, "get", "get()J", 0), kotlin.jvm.functions.Function0<Long> {
    /**
     * Performs a fresh atomic read on each invocation, reflecting any concurrent writes.
     */
    override fun invoke(): Long = impl.get()
}
