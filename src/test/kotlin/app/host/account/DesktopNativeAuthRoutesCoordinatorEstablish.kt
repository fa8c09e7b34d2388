/*
 * Test helper that ignores the establish request and returns the test's own account.
 */
package app.host.account

private suspend fun coordinatorEstablish(
  test: DesktopNativeAuthRoutesTest,
  request: ControlPlaneEstablishRequest,
): EstablishedAccount {
  return test.account()
}
