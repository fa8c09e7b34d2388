/*
 * A provider function that throws IllegalStateException on any call, ignoring both arguments.
 */
package app.host

private suspend fun unavailableSavedContextProvider(
    @Suppress("UNUSED_PARAMETER") value: String,
    @Suppress("UNUSED_PARAMETER") onOutput: (String) -> Unit
) {
    error("unavailable history must not run a provider")
}
