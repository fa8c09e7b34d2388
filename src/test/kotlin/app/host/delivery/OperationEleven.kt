/*
 * Suspends while the given writer runs the fixture's plan, then hands back its progress.
 */
package app.host.delivery

internal suspend fun operationEleven(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress = writer.run(f.plan)
