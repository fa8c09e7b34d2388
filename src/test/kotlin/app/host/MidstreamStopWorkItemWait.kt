/*
 * Suspends in 10 ms polls until the work item loads as CANCELLED.
 */
package app.host

import app.shared.domain.WorkItemStatus
import kotlinx.coroutines.delay

/**
 * A missing item gives a null status, so polling continues.
 */
private suspend fun midstreamStopWorkItemWait(f: ExecutiveChatTest.Fixture, workId: String) { while (f.executives.loadWorkItem(workId)?.status != WorkItemStatus.CANCELLED) delay(10) }
