/*
 * Gives AccountAuthCoordinatorTest a coordinator supplier whose lambda always returns null.
 */
package app.host.account

private val AccountAuthCoordinatorTest.nullCoordinator: () -> AccountAuthCoordinator?
    get() = { null }
