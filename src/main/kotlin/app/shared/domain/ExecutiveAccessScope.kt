package app.shared.domain

import kotlinx.serialization.Serializable

/** The authority a person holds over the company brain. */
@Serializable
enum class ExecutiveMandate { FOUNDER }

/** A kind of company-brain note a person may be allowed to read. */
@Serializable
enum class NoteDataScope { INTELLIGENCE }

/** Which note scopes [userId] may read in [tenantId]'s company brain, under [mandate]. */
@Serializable
data class ExecutiveAccessScope(
    val tenantId: String,
    val userId: String,
    val mandate: ExecutiveMandate,
    val allowedScopes: Set<NoteDataScope>,
)
