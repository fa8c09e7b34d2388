package app.host.executive

import app.host.hq.HqAccessContext
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyOperatingEvent
import kotlinx.datetime.Instant

/** Where the company operating system gets each executive's own answers, activity and usage. */
interface CompanyExecutiveSource {
    /** What [executiveId] can contribute in [mode]; a source that says nothing else answers with its own consultation. */
    fun conversationCapability(executiveId: String, mode: CompanyDataMode): CompanyContributionKind =
        CompanyContributionKind.NATIVE_CONSULTATION

    /**
     * The service checks the tenant on each returned input and refuses one answered for another
     * tenant. It only calls this for executives whose capability is not UNAVAILABLE.
     */
    fun consult(context: HqAccessContext, mode: CompanyDataMode, executiveId: String, question: String): CompanyExecutiveInput

    fun handoffs(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent>

    fun events(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent>

    fun usage(context: HqAccessContext, mode: CompanyDataMode, from: Instant, to: Instant): List<CompanyExecutiveUsage>
}

/**
 * The source of a host whose executives' native services are not wired into the company operating
 * system: every executive reports UNAVAILABLE, so reviews say so instead of inventing answers.
 */
object UnwiredCompanyExecutiveSource : CompanyExecutiveSource {
    /**
     * Every executive reports UNAVAILABLE here, so the service's review, consult and sendChat skip
     * or refuse before reaching consult below.
     */
    override fun conversationCapability(executiveId: String, mode: CompanyDataMode) = CompanyContributionKind.UNAVAILABLE

    /**
     * It fails closed instead of returning an empty input, so no caller can mistake silence for an
     * answer.
     */
    override fun consult(context: HqAccessContext, mode: CompanyDataMode, executiveId: String, question: String): CompanyExecutiveInput =
        throw CompanyOperatingDenied("$executiveId has no native consultation on this host")

    /**
     * With nothing wired, reviews count zero source events, handoffs and model runs.
     */
    override fun handoffs(context: HqAccessContext, mode: CompanyDataMode) = emptyList<CompanyOperatingEvent>()

    override fun events(context: HqAccessContext, mode: CompanyDataMode) = emptyList<CompanyOperatingEvent>()

    override fun usage(context: HqAccessContext, mode: CompanyDataMode, from: Instant, to: Instant) = emptyList<CompanyExecutiveUsage>()
}
