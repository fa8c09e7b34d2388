package app.host.security

import app.shared.domain.AuthenticatedHuman
import app.shared.domain.StepUpAttestation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.AuthenticationConfig
import io.ktor.server.auth.AuthenticationContext
import io.ktor.server.auth.AuthenticationFailedCause
import io.ktor.server.auth.AuthenticationProvider
import io.ktor.server.request.header
import io.ktor.server.response.respond
import app.shared.contracts.http.ErrorResponse

/** Why a presented sign-in was not admitted. */
enum class AuthenticationFailureReason { MISSING_TOKEN, UNSUPPORTED_TOKEN_FORMAT, INVALID_SIGNATURE, EXPIRED, UNKNOWN_TENANT }

/**
 * The reason is carried as a field, so the provider can report it without parsing the message.
 */
class AuthenticationFailure(val reason: AuthenticationFailureReason) : RuntimeException("Authentication failed: $reason")

/** Verifies a human's access token, and records a step-up the human has just passed. */
interface RealHumanAuthService {
    /** The human the token proves, or [AuthenticationFailure]. */
    fun validate(accessToken: String): AuthenticatedHuman

    /**
     * Returns the human with the attestation applied; [p] is the human already validated.
     */
    fun applyStepUp(p: AuthenticatedHuman, attestation: StepUpAttestation): AuthenticatedHuman
}

/** The verified human of a call admitted by [registerRealHumanAuth]. */
data class RealHumanPrincipal(val human: AuthenticatedHuman)

/**
 * Used both to register the provider and to name its challenge, so the two always match.
 */
const val REAL_HUMAN_AUTH = "real-human"

/**
 * Registers the [REAL_HUMAN_AUTH] provider: the bearer token (an absent one is the empty token) goes
 * to [service]; a refused or expired sign-in answers 401 with the refusal reason.
 */
fun AuthenticationConfig.registerRealHumanAuth(service: RealHumanAuthService) {
    register(RealHumanAuthProvider(service))
}

private class RealHumanAuthProvider(private val service: RealHumanAuthService) :
    AuthenticationProvider(object : Config(REAL_HUMAN_AUTH) {}) {

    override suspend fun onAuthenticate(context: AuthenticationContext) {
        val call = context.call
        // A missing header, or one with another scheme, becomes the empty token. It is still
        // passed to validate, which decides the refusal. "Bearer " is 7 characters.
        val token = call.request.header(HttpHeaders.Authorization)
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim().orEmpty()
        // Catches every exception, not only AuthenticationFailure.
        val outcome = runCatching { service.validate(token) }
        // A valid token is refused once its session is no longer alive on the system clock.
        val human = outcome.getOrNull()?.takeIf { it.isSessionAlive(kotlinx.datetime.Clock.System.now()) }
        if (human != null) {
            context.principal(RealHumanPrincipal(human))
            return
        }
        // A dead session and any exception other than AuthenticationFailure are both reported as
        // EXPIRED.
        val reason = (outcome.exceptionOrNull() as? AuthenticationFailure)?.reason ?: AuthenticationFailureReason.EXPIRED
        context.challenge(REAL_HUMAN_AUTH, AuthenticationFailedCause.InvalidCredentials) { challenge, challengeCall ->
            challengeCall.respond(HttpStatusCode.Unauthorized, ErrorResponse("AUTHENTICATION_REQUIRED", "Sign-in refused: $reason"))
            // Marks the challenge as handled, so no other provider sends a second response.
            challenge.complete()
        }
    }
}
