package app.host.executive

/** The class whose fixture [CoalescedFetchRun] reads; the first commit holds none of its tests. */
class CompanyOperatingSystemTest {
    /**
     * Built once for each instance of this class.
     */
    val f = CompanyOperatingFixture()
}
