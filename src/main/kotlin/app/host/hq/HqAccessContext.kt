package app.host.hq

import app.shared.domain.AuthenticatedHuman

/** A verified human acting in Founder HQ for one tenant; company work checks both before it reads or writes. */
data class HqAccessContext(val tenantId: String, val human: AuthenticatedHuman)
