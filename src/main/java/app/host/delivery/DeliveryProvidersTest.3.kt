/*
 * Checks that polling every page of a provider mission built to cycle makes the board fixture
 * throw IllegalArgumentException rather than return normally as if pagination had finished.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.session.ApprovalService
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DeliveryProvidersTest {

    @Test
    fun cyclic_or_contradictory_provider_pagination_is_rejected_rather_than_reported_complete() =
        runBlocking {
            val holder = DeliveryFixture(temporary)
            val forward = BoardFixture(holder)
            // The mission sets both a starting page id and a pager, which together form the cycle
            // that the poll is expected to refuse.
            val cyclic = ProviderMission(
                operationKey = "delivery:trello:cycle",
                provider = "trello",
                snapshotId = "trello:public:cycle",
                sourcePageId = "NEXT_PAGE",
                pager = "next_page",
            )

            // Only the exception type is checked, not its message.
            assertFailsWith<IllegalArgumentException> {
                forward.pollAll(cyclic, "board;cycle")
            }
        }
}
