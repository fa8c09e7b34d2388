/*
 * Exposes a bound AtomicLong's get as a Function0<Long>, carrying reference metadata for the owner
 * class and method name.
 */
package app.host.account

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.FunctionReferenceImpl

private class MissingKeyResolverGet(
    private val impl: AtomicLong,
) : FunctionReferenceImpl(0, impl, java.util.concurrent.atomic.AtomicLong::class.java, "get", "get()J", 0), kotlin.jvm.functions.Function0<Long> {
    /**
     * Returns impl.get() at call time, so nothing is cached between invocations.
     */
    override fun invoke(): Long = impl.get()
}
