/*
 * Each invocation runs the writer over the fixture's plan, returning its reported progress.
 */
package app.host.delivery

private class DeliverySerializedWritersTest57Operation(
    private val writer: DeliverySerializedWriters,
    private val f: DeliverySerializedWritersTest.Fixture,
) {
    suspend operator fun invoke(): DeliveryWriterProgress = writer.run(f.plan)
}
