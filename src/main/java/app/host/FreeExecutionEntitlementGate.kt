/*
 * Capability entitlement callable that never yields a result: every invocation throws
 * IllegalStateException through error, whatever capability is passed.
 */
package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.shared.contracts.http.PersonalCapabilityResponse
import app.shared.domain.ColterCapability

private class FreeExecutionEntitlementGate {
    suspend operator fun invoke(
        capability: ColterCapability,
    ): AccountAuthControlPlaneResult<PersonalCapabilityResponse> {
        error("Free local execution must not request cloud entitlement")
    }
}
