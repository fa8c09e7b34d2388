package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import kotlinx.datetime.Clock

/** Broadcasts one session-area event stamped now. */
internal fun RealtimeBroadcaster.emit(type: EventType, payload: EventPayload) =
    broadcast(EventEnvelope(type, Clock.System.now(), payload))
