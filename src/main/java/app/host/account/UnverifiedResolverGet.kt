/*
 * Presents an AtomicLong's current value through a zero-argument function, with metadata
 * identifying AtomicLong.get and its JVM signature.
 */
package app.host.account

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.FunctionReferenceImpl

private class UnverifiedResolverGet(
    private val impl: AtomicLong,
) : FunctionReferenceImpl(0, impl, java.util.concurrent.atomic.AtomicLong::class.java, "get", "get()J", 0), kotlin.jvm.functions.Function0<Long> {
    /**
     * Reads the wrapped counter on every call; repeated calls can differ.
     */
    override fun invoke(): Long = impl.get()
}
