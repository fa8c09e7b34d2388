package app.host.provider

import app.shared.contracts.http.ModelUsageDto

/**
 * What a streaming provider call yields: text pieces ([Text], or [Delta] from vendors that name
 * them so), markers of the vendor response ([Started], [Finished], [Completed] with the whole
 * text) and the token counts the vendor reported ([Usage]).
 */
sealed interface ModelStreamEvent {
    data class Text(val text: String) : ModelStreamEvent
    data class Delta(val text: String) : ModelStreamEvent
    data class Started(val responseId: String) : ModelStreamEvent
    data class Finished(val responseId: String) : ModelStreamEvent
    /**
     * Completed holds the whole text, not a piece. Adding it to pieces already received would
     * repeat them.
     */
    data class Completed(val text: String) : ModelStreamEvent
    data class Usage(val usage: ModelUsageDto) : ModelStreamEvent
}
