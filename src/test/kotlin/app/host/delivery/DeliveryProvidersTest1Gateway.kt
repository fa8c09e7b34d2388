/*
 * A fake `github.actions.read` that returns two completed runs on the mission branch. The first
 * run's conclusion comes from the `conclusion` ref, so a test can set it before each call.
 */
package app.host.delivery

import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals

private class DeliveryProvidersTest1Gateway(
    val run: DeliveryRun,
    val conclusion: Ref.ObjectRef<String>,
) : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        key: String?,
    ): DeliveryProviderPage {
        assertEquals("github.actions.read", capability)
        // The request must name the run's final SHA.
        assertEquals(run.sourceFinalSha, input["headSha"])
        // `checkNotNull` fails if the run has no final SHA, and that same value is reported as the
        // first row's `headSha`.
        val sha = checkNotNull(run.sourceFinalSha)
        return DeliveryProviderPage(
            listOf(
                mapOf(
                    "id" to "100",
                    "name" to "Repository CI",
                    "headBranch" to run.mission.branch,
                    "headSha" to sha,
                    "status" to "completed",
                    "conclusion" to conclusion.element,
                ),
                mapOf(
                    "id" to "200",
                    "name" to "Repository CI",
                    "headBranch" to run.mission.branch,
                    "headSha" to "d".repeat(40),
                    "status" to "completed",
                    "conclusion" to "success",
                ),
            ),
            null,
            false,
        )
    }
}
