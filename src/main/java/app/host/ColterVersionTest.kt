/*
 * Exercises release-identity resolution, the staff proxy allowlist and the quality-assurance
 * report renderer. The resolvers must pass a well-formed value through, and fall back to
 * development defaults when the input is null, too short, zero or has extra tokens. The allowlist
 * test asserts that five customer-management method and path pairs are accepted. The report test
 * builds the register and writes every report PDF to a directory. It then reopens each file with
 * PDFBox to check page count, required headings, banned characters and key text.
 */
package app.host

import app.host.account.AssessmentPortalProxyMethod
import app.host.account.StaffControlPlaneProxyAllowlist
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Test

class ColterVersionTest {
    @Test
    fun valid_packaged_release_identity_is_accepted() {
        assertEquals("0.2.0", resolveColterVersion("0.2.0"))
        assertEquals("235", resolveColterBuildNumber("235"))
    }

    @Test
    fun invalid_release_identity_cannot_inject_JVM_options() {
        // A value with trailing tokens is rejected as a whole rather than trimmed, so the
        // resolvers return the fallbacks "0.1.0" and "1" instead of the valid leading part.
        assertEquals("0.1.0", resolveColterVersion("0.2.0 -Dcolter.injected=true"))
        assertEquals("1", resolveColterBuildNumber("235 -Dcolter.injected=true"))
    }

    @Test
    fun missing_or_malformed_identity_uses_development_fallback() {
        assertEquals("0.1.0", resolveColterVersion(null))
        // A two-part "0.2" yields the version fallback, and a build number of "0" falls back to
        // "1".
        assertEquals("0.1.0", resolveColterVersion("0.2"))
        assertEquals("1", resolveColterBuildNumber("0"))
    }

    @Test
    fun staff_control_plane_proxy_allowlist_permits_founder_hq_customer_management_endpoints() {
        // Each call checks one method and path pair. The paths carry a customer-kind segment and
        // an id, so both a plain GET and action-suffixed POST routes are covered.
        assertTrue(
            StaffControlPlaneProxyAllowlist.allows(
                AssessmentPortalProxyMethod.POST,
                "/commercial-admin/customers/register",
            ),
        )
        assertTrue(
            StaffControlPlaneProxyAllowlist.allows(
                AssessmentPortalProxyMethod.GET,
                "/commercial-admin/customers/INDIVIDUAL/acc-1",
            ),
        )
        assertTrue(
            StaffControlPlaneProxyAllowlist.allows(
                AssessmentPortalProxyMethod.POST,
                "/commercial-admin/customers/COMPANY/ten-1/update",
            ),
        )
        assertTrue(
            StaffControlPlaneProxyAllowlist.allows(
                AssessmentPortalProxyMethod.POST,
                "/commercial-admin/customers/INDIVIDUAL/acc-1/status",
            ),
        )
        assertTrue(
            StaffControlPlaneProxyAllowlist.allows(
                AssessmentPortalProxyMethod.POST,
                "/commercial-admin/customers/COMPANY/ten-1/delete",
            ),
        )
    }

    @Test
    fun renders_all_26_canonical_asset_quality_reports_as_8_page_black_and_white_PDFs_and_verifies_PDFBox_contents() {
        val register = ColterQualityAssuranceReportRenderer.buildRegisterResponse()
        // The register reports 26 assets but only 25 canonical repositories, so the two totals are
        // asserted separately.
        assertEquals(26, register.totalAssets)
        assertEquals(25, register.totalCanonicalRepositories)
        assertTrue(register.allQualityGatesPassed)

        val configuredDir = File("/Volumes/Colter Drive/Colter/CI/pqa-20261117/reports")
        // The configured directory is used only when its parent already exists. Otherwise a fresh
        // temporary directory receives the PDFs, so the test still runs where that parent is
        // absent.
        val outputDir = if (configuredDir.parentFile?.exists() == true) {
            configuredDir
        } else {
            Files.createTempDirectory("colter-pqa-reports").toFile()
        }

        val allReports = ColterQualityAssuranceReportRenderer.generateAllReportsToDirectory(outputDir)
        assertEquals(26, allReports.size)

        val requiredHeadings = listOf(
            "Section 01 // Cover Page",
            "Section 02 // Executive Summary",
            "Section 03 // Quality Scorecard",
            "Section 04 // Scanner Applicability",
            "Section 05 // Detailed Findings",
            "Section 06 // UI, Design System",
            "Section 07 // Functional, Security",
            "Section 08 // Scan Trend"
        )

        for (report in allReports) {
            val pdfFile = File(outputDir, report.fileName)
            assertTrue(pdfFile.exists(), "PDF file must exist: ${pdfFile.absolutePath}")
            // Requiring more than 4096 bytes rules out an empty or stub file, not just a missing
            // one.
            assertTrue(pdfFile.length() > 4096, "PDF file must be non-empty: ${pdfFile.name}")
            assertTrue(report.pageCount >= 8, "PDF ${report.fileName} must have >= 8 pages, got ${report.pageCount}")
            // Black-on-white styling is checked by exact CSS substrings in the rendered HTML, so
            // any change in spacing or colour notation there fails these asserts.
            assertTrue(report.html.contains("color: #000000;"))
            assertTrue(report.html.contains("background-color: #ffffff;"))
            
            // Verify no em dashes in HTML
            assertFalse(report.html.contains('\u2014'), "HTML for ${report.fileName} must contain zero em dashes")

            // PDFBox extraction and verification
            PDDocument.load(pdfFile).use { doc ->
                assertTrue(doc.numberOfPages >= 8, "Disk PDF ${pdfFile.name} must have >= 8 pages")
                val stripper = PDFTextStripper()
                val extractedText = stripper.getText(doc)
                // Collapsing every whitespace run to one space lets multi-word headings match even
                // when text extraction breaks them across lines.
                val normalizedText = extractedText.replace(Regex("\\s+"), " ")
                
                // Verify no em dashes in extracted text
                assertFalse(extractedText.contains('\u2014'), "Extracted PDF text for ${pdfFile.name} must contain zero em dashes")
                // Verify no "undefined" or "NaN"
                assertFalse(extractedText.contains("undefined"), "Extracted PDF text for ${pdfFile.name} must not contain undefined")
                // These are plain substring checks on the raw extracted text, so any word that
                // merely contains "NaN" also fails the test.
                assertFalse(extractedText.contains("NaN"), "Extracted PDF text for ${pdfFile.name} must not contain NaN")

                // Verify mandated headings
                for (heading in requiredHeadings) {
                    // Headings match case-insensitively, so the PDF may render them in capitals.
                    assertTrue(normalizedText.contains(heading, ignoreCase = true), "PDF ${pdfFile.name} missing required heading '$heading'")
                }

                // Verify other key elements
                assertTrue(normalizedText.contains("SonarQube Community Build 26.11.0.134175"))
                // Unlike the headings, the scanner version string and approval text must match
                // exactly, including case.
                assertTrue(normalizedText.contains("RELEASE APPROVED"))
            }
        }

        // Verify individual target repositories' reports are available
        assertNotNull(ColterQualityAssuranceReportRenderer.findAssetReport("colter-hq-portal"))
        // The lookup is given a slug, a dotted name and a PDF file name, so findAssetReport has to
        // resolve all three forms to a report.
        assertNotNull(ColterQualityAssuranceReportRenderer.findAssetReport("colter.business.portal"))
        assertNotNull(ColterQualityAssuranceReportRenderer.findAssetReport("COLTER-MAC-APP-QUALITY-REPORT.pdf"))
    }
}
