package app.host

import app.shared.contracts.http.QuickChatConfigurationDto

/** A settings edit with the fields named as the persona editor does: the persona's name and its starting prompt. */
fun QuickChatConfigurationDto.copy(personaName: String? = name, startingSystemPrompt: String? = instructions) =
    copy(name = personaName, instructions = startingSystemPrompt)
