/*
 * Limits delivery to one fixed request: only it receives the stored binding, and only COMMIT with
 * that same binding is authorised.
 */
package app.host.delivery

import app.host.session.GitService

class ScopedMobileCommitPolicy internal constructor(
    private val binding: GitService.GitDeliveryBinding,
    private val request: GitService.GitDeliveryRequest,
) : GitService.GitDeliveryPolicy {
    /**
     * Any other request gets null rather than a binding.
     */
    override fun binding(requested: GitService.GitDeliveryRequest): GitService.GitDeliveryBinding? =
        binding.takeIf { requested == request }

    /**
     * The action must match exactly and case-sensitively, so "commit" is refused.
     */
    override fun authorised(
        requested: GitService.GitDeliveryRequest,
        bound: GitService.GitDeliveryBinding,
        action: String,
    ): Boolean =
        requested == request &&
            bound == binding &&
            action == "COMMIT"

    override fun record(
        request: GitService.GitDeliveryRequest,
        action: String,
        disposition: String,
        receipt: String?,
    ) = Unit
}
