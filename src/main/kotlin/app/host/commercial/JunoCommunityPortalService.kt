package app.host.commercial

import app.host.persistence.Database
import app.host.persistence.ExecutivePortalRecords
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What an inbound message asks for, which decides the executive it is routed to. */
@Serializable
enum class JunoIntent { POSITIVE_COMMENT, BUYING_SIGNAL, PRICING_QUESTION, DISCOUNT_REQUEST, CAMPAIGN_REQUEST, PAYMENT_NOTICE, OBJECTION, GENERAL }

/** An inbound community interaction, its classification and Juno's internal draft reply (never sent by Juno). */
@Serializable
data class JunoInteraction(
    val interactionId: String,
    val tenantId: String,
    val organisationName: String,
    val contactName: String,
    val channel: String,
    val text: String,
    val intent: JunoIntent,
    val draftReply: String,
    val replySent: Boolean,
    val recordedAt: Instant,
)

/**
 * JUNO's portal: inbound community replies and triage. Juno classifies what arrives and drafts a
 * reply internally; sending anything outside waits for the founder while outreach is frozen.
 */
class JunoCommunityPortalService(database: Database, private val rhysService: RhysRevenuePortalService? = null) {
    /**
     * Interactions are stored per tenant under executive "juno", kind "interaction".
     */
    private val interactions = ExecutivePortalRecords(database, "juno", "interaction", JunoInteraction.serializer())

    /** Keyword triage, most specific first: money and commercial asks before sentiment. */
    fun classify(text: String): JunoIntent {
        // This is substring matching, so order decides overlaps: "how much discount" is a
        // DISCOUNT_REQUEST and "thanks, what does it cost" is a PRICING_QUESTION.
        val t = text.lowercase()
        fun has(vararg words: String) = words.any { it in t }
        return when {
            has("discount", "% off", "cheaper deal") -> JunoIntent.DISCOUNT_REQUEST
            has("payment received", "remittance", "we have paid", "paid invoice", "payment arrived") -> JunoIntent.PAYMENT_NOTICE
            has("too expensive", "not convinced", "objection", "again says", "keeps saying") -> JunoIntent.OBJECTION
            // "cost" also matches inside longer words such as "costume".
            has("price", "pricing", "how much", "cost") -> JunoIntent.PRICING_QUESTION
            has("campaign", "launch") -> JunoIntent.CAMPAIGN_REQUEST
            has("interested", "demo", "trial", "buy", "purchase", "talk to someone") -> JunoIntent.BUYING_SIGNAL
            has("love", "great", "thanks", "congrat", "well done") -> JunoIntent.POSITIVE_COMMENT
            else -> JunoIntent.GENERAL
        }
    }

    fun recordInteraction(tenantId: String, interactionId: String, organisationName: String, contactName: String, channel: String, text: String): JunoInteraction {
        // A known interactionId returns the stored record unchanged, even if the new text differs,
        // so a replay is never reclassified or stored twice.
        interactions.find(tenantId, interactionId)?.let { return it }
        val intent = classify(text)
        // Without rhysService the sender is never known. Organisation names must match exactly,
        // case included.
        val known = rhysService?.opportunities(tenantId)?.any { it.organisationName == organisationName } == true
        val draft = buildString {
            // The greeting uses the name up to its first space. An empty name yields "Hi ,".
            append("Hi ${contactName.substringBefore(' ')}, thank you for reaching out")
            if (known) append(" again")
            append(". ")
            append(
                when (intent) {
                    // Questions about money or buying are handed on to revenue and never answered
                    // in the draft.
                    JunoIntent.BUYING_SIGNAL, JunoIntent.PRICING_QUESTION, JunoIntent.DISCOUNT_REQUEST -> "Our revenue lead will follow up with the details."
                    else -> "We appreciate it."
                },
            )
        }
        // replySent is always false here. This service never sends the draft.
        return JunoInteraction(interactionId, tenantId, organisationName, contactName, channel, text, intent, draft, replySent = false, recordedAt = Clock.System.now())
            .also { interactions.put(tenantId, interactionId, it) }
    }

    fun interactions(tenantId: String): List<JunoInteraction> = interactions.list(tenantId)
}
