package app.shared.domain

import kotlinx.serialization.Serializable

/** Who a conversation member or message author is: the person, an agent, a model answering directly, or an executive. */
@Serializable
enum class MemberKind { USER, AGENT, MODEL, EXECUTIVE }
