/*
 * Binds the service's afterSuccessfulResponse as a plain callback that takes three strings.
 */
package app.host

import app.host.conversation.ConversationTitleService

private fun titleServiceCallback(service: ConversationTitleService): (String, String, String) -> Unit =
    service::afterSuccessfulResponse
