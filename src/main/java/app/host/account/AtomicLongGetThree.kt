/*
 * Function reference over an AtomicLong receiver whose invoke returns the counter's current value,
 * never a cached copy.
 */
package app.host.account

import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AtomicLongGetThree(receiver:Any):
FunctionReferenceImpl(0,receiver,AtomicLong::class.java,
"get",
"get()J",0),()->Long{
override fun invoke()=(receiver as AtomicLong).get()}
