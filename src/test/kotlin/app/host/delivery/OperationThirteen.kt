/*
 * Delegates to the writer's suspending run with the fixture's plan, returning its progress.
 */
package app.host.delivery

internal suspend fun operationThirteen(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress = writer.run(f.plan)
