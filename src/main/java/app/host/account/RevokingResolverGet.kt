/*
 * Binds one AtomicLong to a Function0<Long>; the superclass records arity zero, the receiver, and
 * the method signature.
 */
package app.host.account

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.FunctionReferenceImpl

private class RevokingResolverGet(
    private val impl: AtomicLong,
) : FunctionReferenceImpl(0, impl, java.util.concurrent.atomic.AtomicLong::class.java, "get", "get()J", 0), kotlin.jvm.functions.Function0<Long> {
    /**
     * Delegates straight to impl.get(), returning the live value rather than a snapshot.
     */
    override fun invoke(): Long = impl.get()
}
