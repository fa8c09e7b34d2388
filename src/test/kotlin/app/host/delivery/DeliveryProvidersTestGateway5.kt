/*
 * Fakes the repository reads. The repository read returns fixed metadata with default branch
 * "main". The commits read returns the sha currently held in main. The CI configuration read pairs
 * the mission's sourceBaseSha with the approved blobs encoded as JSON. Any other capability
 * throws.
 */
package app.host.delivery

import kotlinx.serialization.encodeToString
import kotlin.jvm.internal.Ref

private class DeliveryProvidersTestGateway5(
    private val main: Ref.ObjectRef<String>,
    private val run: DeliveryRun,
    private val approved: Ref.ObjectRef<Map<String, String>>,
) : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        cursor: String?,
    ): DeliveryProviderPage {
        // Each supported capability yields exactly one row. Both Ref values are read on each call,
        // so the test can change them between calls.
        val row =
            when (capability) {
                "github.repository.read" ->
                    mapOf(
                        "fullName" to
                            "ExampleOrg/example-repo",
                        "private" to "false",
                        "defaultBranch" to "main",
                    )

                "github.commits.read" ->
                    mapOf(
                        "sha" to main.element,
                    )

                "github.ci_configuration.read" ->
                    mapOf(
                        "workflowSourceSha"
                            to run.mission.sourceBaseSha,
                        "workflowBlobs"
                            to deliveryJson.encodeToString(
                                approved.element,
                            ),
                    )

                else ->
                    error(
                        "No PR read or write may cross " +
                            "a missing approval or changed " +
                            "cost gate",
                    )
            }
        // Single page: null cursor and a false flag.
        return DeliveryProviderPage(
            listOf(row),
            null,
            false,
        )
    }
}
