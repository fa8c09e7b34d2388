package app.host

import kotlinx.serialization.Serializable

/** The user's display choices; values outside [APPEARANCES] / [TEXT_SIZES] are refused. */
@Serializable
data class UiPreferences(
    val appearance: String = "system",
    val textsize: String = "default",
    val welcomeSeen: Boolean = false,
) {
    /**
     * Throws IllegalArgumentException at the first invalid field, checking appearance first; the
     * match is exact and case-sensitive, so "Dark" is refused.
     */
    fun validate(): UiPreferences = also {
        require(appearance in APPEARANCES) { "appearance must be one of $APPEARANCES" }
        require(textsize in TEXT_SIZES) { "textsize must be one of $TEXT_SIZES" }
    }

    companion object {
        val APPEARANCES = setOf("system", "light", "dark")
        val TEXT_SIZES = setOf("compact", "default", "large")
    }
}

/** The stored preferences with their [revision] (0 until the first change). */
@Serializable
data class UiPreferencesSnapshot(
    val appearance: String,
    val textsize: String,
    val welcomeSeen: Boolean,
    val revision: Long = 0,
)

/** A complete, versioned write: applies only at [expectedRevision], once per [idempotencyKey]. */
@Serializable
data class UiPreferencesUpdateRequest(
    val version: Int,
    val idempotencyKey: String,
    val expectedRevision: Long,
    val appearance: String,
    val textsize: String,
    val welcomeSeen: Boolean,
) {
    /**
     * Built without validation; call validate() before relying on the values.
     */
    val preferences get() = UiPreferences(appearance, textsize, welcomeSeen)
}

/**
 * Outcome of a versioned write: the current values and [revision], plus what this operation did
 * ([operationRevision], [changed]) — the same on a [replayed] request as the first time.
 */
@Serializable
data class UiPreferencesUpdateResponse(
    val appearance: String,
    val textsize: String,
    val welcomeSeen: Boolean,
    val revision: Long,
    val operationRevision: Long,
    val changed: Boolean,
    val replayed: Boolean,
)
