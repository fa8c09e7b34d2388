/*
 * Adapts a RemoteConversationRepository into a (String) -> RemoteConversationScope so that scope
 * lookup by conversation id can be passed as a function.
 */
package app.host.account

import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExecutiveServiceScope(receiver:Any):
FunctionReferenceImpl(1,receiver,RemoteConversationRepository::class.java,
"scope",
"scope(Ljava/lang/String;)Lapp/host/persistence/RemoteConversationScope;",0),
(String)->RemoteConversationScope{
/**
 * Each call delegates to the bound repository, and a receiver of any other type throws
 * ClassCastException.
 */
override fun invoke(conversationId:String):RemoteConversationScope=
(receiver as RemoteConversationRepository).scope(conversationId)}
