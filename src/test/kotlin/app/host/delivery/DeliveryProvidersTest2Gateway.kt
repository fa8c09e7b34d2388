/*
 * A read-only preflight fake whose canonical main commit, workflow source SHA and approved
 * workflow blobs all come from refs. A test can set them to agree or disagree with the mission
 * base. Each read yields one row, and any other capability fails the test.
 */
package app.host.delivery

import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlinx.serialization.encodeToString

private class DeliveryProvidersTest2Gateway(
    val canonicalMain: Ref.ObjectRef<String>,
    val run: DeliveryRun,
    val providerSource: Ref.ObjectRef<String>,
    val approved: Ref.ObjectRef<Map<String, String>>,
) : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        key: String?,
    ): DeliveryProviderPage {
        val row = when (capability) {
            "github.repository.read" -> mapOf(
                        "fullName" to "ExampleOrg/example-repo",
                        "private" to "false",
                        "defaultBranch" to "main",
                    )
            "github.commits.read" -> mapOf("sha" to canonicalMain.element)
            "github.ci_configuration.read" -> {
                // The caller must request CI configuration at the mission's base SHA.
                assertEquals(run.mission.sourceBaseSha, input["sourceSha"])
                // The reported `workflowSourceSha` is the ref value, not the requested SHA, so a
                // mismatch can be simulated. The blobs are JSON-encoded with `deliveryJson`.
                mapOf(
                        "workflowSourceSha" to providerSource.element,
                        "workflowBlobs" to deliveryJson.encodeToString(approved.element),
                    )
            }
            else -> error("CI preflight must not perform writes")
        }
        return DeliveryProviderPage(listOf(row), null, false)
    }
}
