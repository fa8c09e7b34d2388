package app.host.executive.richoutput

import app.shared.contracts.http.RichDataQueryDto
import app.shared.contracts.http.RichDataViewDto
import kotlinx.datetime.Instant

/**
 * Sends the published reference through the gateway; views and query default to empty, and the
 * time defaults to the fixture clock.
 */
fun RichOutputFixtures.Published.show(
    views: List<RichDataViewDto> = emptyList(),
    query: RichDataQueryDto = RichDataQueryDto(),
    at: Instant = RichOutputFixtures.now,
): ExecutiveRichOutput = gateway.execute(RichOutputFixtures.message(reference, views, query), access, at)
