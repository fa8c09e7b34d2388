/*
 * Checks join validation on one chat. A request without consent and a request naming CISO both
 * fail before the authority is called. Repeating the fixture join returns an equal result. A later
 * join naming a different executive fails with CONFLICT, and the conversation keeps exactly one
 * executive member.
 */
package app.host

import app.host.conversation.ServiceResult
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.domain.MemberKind
import kotlin.test.assertEquals
import kotlin.test.assertIs

suspend fun consent_canonical_identity_and_exact_join_key_are_enforced() = ExecutiveChatTest.Fixture().use { f ->
    val a = f.chat()
    assertIs<ServiceResult.Failure>(
        f.executiveService.join(a, BringExecutiveRequest("no-consent", "business-fixture", "soren")),
    )
    assertIs<ServiceResult.Failure>(
        f.executiveService.join(
            a,
            BringExecutiveRequest("persona", "business-fixture", "CISO", consented = true),
        ),
    )

    assertEquals(0, f.authority.calls.get())

    val first = f.join(a)
    assertEquals(first, f.join(a))
    // Each of the two successful joins reached the authority once.
    assertEquals(2, f.authority.calls.get())

    assertIs<ServiceResult.Failure>(
        f.executiveService.join(
            a,
            BringExecutiveRequest("fixture-join", "business-fixture", "calder", consented = true),
        ),
    ).also { assertEquals("CONFLICT", it.code) }
    assertEquals(
        1,
        f.conversations.getConversation(a, "user-local")!!
            .members.count { it.kind == MemberKind.EXECUTIVE },
    )
}
