package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Proof that a signed-in human just passed a second check ([method]), at [verifiedAt]. */
@Serializable
data class StepUpAttestation(val userId: String, val method: String, val verifiedAt: Instant)
