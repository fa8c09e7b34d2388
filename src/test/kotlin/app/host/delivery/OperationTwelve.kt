/*
 * Runs the fixture's shared plan through the given writer and returns the progress reported.
 */
package app.host.delivery

internal suspend fun operationTwelve(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress = writer.run(f.plan)
