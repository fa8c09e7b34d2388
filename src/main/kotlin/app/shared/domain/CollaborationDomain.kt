package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * How executives work together on an objective: side by side (PARALLEL), one after another
 * (SEQUENTIAL), one producing and one reviewing (REVIEW), or each giving a position that a
 * synthesist weighs (PANEL).
 */
@Serializable
enum class CollaborationStrategy { PARALLEL, SEQUENTIAL, REVIEW, PANEL }

/** One executive's role in a collaboration: what it does, in which scope, under which authority. */
@Serializable
data class CollaborationRole(
    val executiveId: String,
    val roleInObjective: String,
    val scope: String,
    val authorityRequired: String,
)

/**
 * A stored collaboration on one objective: its roles, the primary executive, the synthesist (for a
 * REVIEW the reviewer, for a PANEL COLTER by default) and the dependencies the strategy created.
 * [requestKey] is the caller's key for the request, so a retried plan is stored once.
 */
@Serializable
data class CollaborationPlan(
    val planId: String,
    val objectiveId: String,
    val strategy: CollaborationStrategy,
    val roles: List<CollaborationRole>,
    val primaryExecutiveId: String,
    val synthesistId: String?,
    val dependencyIds: List<String>,
    val conflictOnDivergence: Boolean,
    val requestKey: String,
)
