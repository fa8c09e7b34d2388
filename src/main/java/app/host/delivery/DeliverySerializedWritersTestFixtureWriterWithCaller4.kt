/*
 * Invoking this suspending wrapper returns the fixture's card list as it stands.
 */
package app.host.delivery

private class DeliverySerializedWritersTestFixtureWriterWithCaller4(
    private val fixture: DeliverySerializedWritersTest.Fixture,
) {
    suspend operator fun invoke(): List<TrelloDeliveryCard> = fixture.cards
}
