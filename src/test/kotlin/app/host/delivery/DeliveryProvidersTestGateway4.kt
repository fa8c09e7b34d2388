/*
 * Fakes the CI availability reads for a delivery run. Every capability name is appended to calls
 * before the lookup, so unknown ones are recorded too. The two known reads each return one row
 * built from the run and from two Ref holders, so the test can change the workflow status and
 * runner availability between calls. Any other capability throws.
 */
package app.host.delivery

import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals

private class DeliveryProvidersTestGateway4(
    private val calls: MutableList<String>,
    private val run: DeliveryRun,
    private val workflowStatus: Ref.ObjectRef<String>,
    private val online: Ref.ObjectRef<String>,
) : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        cursor: String?,
    ): DeliveryProviderPage {
        // This is recorded before the capability is matched, so calls also shows capabilities that
        // fail below.
        calls += capability
        // Both rows need run.sourceFinalSha, and checkNotNull throws IllegalStateException if it
        // is null.
        val rows =
            when (capability) {
                "github.actions.read" ->
                    listOf(
                        mapOf(
                            "id" to "100",
                            "name" to "Repository CI",
                            "headBranch"
                                to run.mission.branch,
                            "headSha"
                                to checkNotNull(
                                    run.sourceFinalSha,
                                ),
                            "status"
                                to workflowStatus.element,
                            "conclusion" to "",
                        ),
                    )

                "github.ci_configuration.read" -> {
                    // Fails the test unless the caller asks for configuration at the run's final
                    // source sha.
                    assertEquals(
                        run.sourceFinalSha,
                        input["sourceSha"],
                    )
                    // The row reports zero-cash runner routing as "true" and runner id "397". Its
                    // matchingRunnersOnline comes from online.element as it stands at the time of
                    // the call.
                    listOf(
                        mapOf(
                            "workflowSourceSha"
                                to checkNotNull(
                                    run.sourceFinalSha,
                                ),
                            "zeroCashRunnerRouting"
                                to "true",
                            "matchingRunnersOnline"
                                to online.element,
                            "runnerIds" to "397",
                        ),
                    )
                }

                else ->
                    error(
                        "Unexpected CI availability capability: " +
                            capability,
                    )
            }
        // Single page: null cursor and a false flag.
        return DeliveryProviderPage(
            rows,
            null,
            false,
        )
    }
}
