package app.host.hq

import app.shared.domain.AuthenticatedHuman

/**
 * A verified human acting in Founder HQ for one tenant; company work checks both before it reads or
 * writes. [bearerToken] is the human's own sign-in token, passed on when the host reads the
 * company's systems for them.
 */
data class HqAccessContext(val tenantId: String, val human: AuthenticatedHuman, val bearerToken: String? = null)
