package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Whether a prospect is independent of the company: only an INDEPENDENT_EXTERNAL prospect can
 * become the first independent design partner.
 */
@Serializable
enum class IndependenceClassification { INDEPENDENT_EXTERNAL, RELATED_PARTY, UNKNOWN }

/**
 * A prospective design partner on record: who it is (its web [domain] is the identity), where it
 * operates, how far its details are known ([classification]) and from which public [sources], when
 * they were observed (ISO date) and how independent it is.
 */
@Serializable
data class AcquisitionProspect(
    val prospectId: String,
    val name: String,
    val domain: String,
    val country: String,
    val sector: String,
    val classification: FactClassification,
    val sources: List<String>,
    val observedOn: String,
    val independence: IndependenceClassification,
    val registeredAt: Instant,
)
