/*
 * Passes the fixture's plan to the writer's run and returns the resulting progress.
 */
package app.host.delivery

internal suspend fun operationOne(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress = writer.run(f.plan)
