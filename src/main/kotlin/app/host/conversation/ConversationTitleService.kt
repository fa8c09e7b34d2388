package app.host.conversation

import app.host.persistence.ConversationRepository
import app.shared.domain.MemberKind

/**
 * Names a chat once, from its first meaningful request, after the first successful reply. The
 * title is claimed before it is generated, so it is made at most once, a user rename made
 * meanwhile wins, and a failed or interrupted generation leaves the durable "New chat" fallback.
 * The default [generator] derives the title from the request itself: no model, local or cloud,
 * sees the chat for naming.
 */
class ConversationTitleService(
    private val conversations: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val generator: (String) -> String = ::titleFromRequest,
) {
    /**
     * Every unmet condition returns silently. The cheap checks run before claimAutoTitle, because
     * a claim can be made only once per chat.
     */
    fun afterSuccessfulResponse(conversationId: String, triggerMessageId: String, responseMessageId: String) {
        val trigger = conversations.messageById(triggerMessageId) ?: return
        val response = conversations.messageById(responseMessageId) ?: return
        if (trigger.conversationId != conversationId || response.conversationId != conversationId) return
        if (trigger.authorKind != MemberKind.USER || response.body.isBlank()) return
        val request = trigger.body.trim()
        // A request needs at least 12 characters and two words. "Fix login" (9) and
        // "Reorganisation" (one word) are skipped; "Summarise this memo" qualifies.
        if (request.length < MIN_REQUEST || request.split(Regex("\\s+")).size < 2) return
        // False means the chat was already claimed or named, so nothing is generated.
        if (!conversations.claimAutoTitle(conversationId)) return
        // The generator's output goes through titleFromRequest too, so any generator's text is cut
        // to one line of at most 80 characters. A throwing or blank generator leaves the fallback.
        val title = runCatching { generator(request) }.getOrNull()?.let(::titleFromRequest)?.takeIf { it.isNotBlank() }
        if (title == null) {
            conversations.completeAutoTitle(conversationId, ConversationRepository.DEFAULT_TITLE, "FALLBACK")
        } else {
            conversations.completeAutoTitle(conversationId, title)
        }
    }

    /** Titles claimed by a process that stopped mid-generation get the fallback; never regenerated. */
    fun recoverInterruptedTitles() {
        // A claimed chat receives the fallback instead of a new generation, so a title is still
        // made at most once.
        conversations.claimedTitles().forEach { conversations.completeAutoTitle(it, ConversationRepository.DEFAULT_TITLE, "FALLBACK") }
    }

    companion object {
        private const val MIN_REQUEST = 12
        private const val MAX_TITLE = 80

        /** The request's first line, whitespace collapsed, cut at a word boundary to fit a title. */
        fun titleFromRequest(text: String): String {
            // Example: "\n  Plan   the trip.\nmore" becomes "Plan the trip." and returns "Plan the
            // trip".
            val line = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty().replace(Regex("\\s+"), " ")
            if (line.length <= MAX_TITLE) return line.trimEnd('.', ' ')
            val cut = line.take(MAX_TITLE)
            // The cut ends at the last space within 80 characters, or keeps all 80 when there is
            // none, then adds "…". The result is at most 81 characters.
            return cut.substringBeforeLast(' ', cut).trimEnd('.', ',', ' ') + "…"
        }
    }
}
