/*
 * Startup check that requires no arguments and both hosted mode and dev seed set to "false", then
 * fails unless every canonical executive id has a stored instance; on success it closes the
 * database and prints a pass marker.
 */
package app.host.executive

import app.host.HostRuntime

object CompanyOperatingRuntimeStartupMain {
    @JvmStatic
    fun main(args: Array<String>) {
        check(args.isEmpty())
        check(System.getenv("COLTER_HOSTED_MODE") == "false")
        check(System.getenv("COLTER_DEV_SEED") == "false")
        // Read only for its side effect of initialising the service; the value is discarded.
        HostRuntime.companyOperatingSystemService
        val expected = CanonicalExecutiveRuntimeRegistry.definitions.map {
            it.manifest.id
        }
        val missing = expected.filter {
            HostRuntime.executiveRepository.loadInstance(it) == null
        }
        check(missing.isEmpty()) {
            "Company runtime did not register canonical executives: $missing"
        }
        HostRuntime.database.close()
        println("COMPANY_RUNTIME_CANONICAL_BOOTSTRAP=PASSED")
    }
}
