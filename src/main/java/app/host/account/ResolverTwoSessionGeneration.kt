/*
 * Binds an AccountAuthCoordinator so that its current application session generation can be read
 * through a () -> Long, and each call queries it afresh.
 */
package app.host.account

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResolverTwoSessionGeneration(receiver:Any):
FunctionReferenceImpl(0,receiver,AccountAuthCoordinator::class.java,
"currentApplicationSessionGeneration",
"currentApplicationSessionGeneration()J",0),
()->Long{
override fun invoke()=
(receiver as AccountAuthCoordinator).currentApplicationSessionGeneration()}
