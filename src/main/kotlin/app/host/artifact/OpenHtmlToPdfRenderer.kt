/*
 * Renders a specification and its content to one PDF. It checks the tenant, builds an HTML string
 * in which every content string is escaped, and feeds it to the builder with outputDir as the base
 * URI. The output is written to a file named from the sanitised specification id. It then reopens
 * that file with PDFBox to count its pages and hashes its bytes. Rendering the same specification
 * id again overwrites the earlier file.
 */
package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactSpecification
import app.shared.domain.TenantContext
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import org.apache.pdfbox.pdmodel.PDDocument

/** Where a rendered document was written, how many pages it has and the SHA-256 of its bytes. */
@Serializable
data class ArtifactRenderOutput(val documentRef: String?, val pageCount: Int, val contentHash: String)

/**
 * Renders an artifact to PDF through openhtmltopdf: the content is written as escaped HTML (no
 * text of the content is ever read as markup) and laid out with an embedded font, so the PDF shows
 * the same text on every reader. Files go to [outputDir], one per specification.
 */
class OpenHtmlToPdfRenderer(private val outputDir: File) {
    /**
     * These are fixed strings; nothing here reads them from the library on the classpath.
     */
    val rendererId: String = "openhtmltopdf"
    val rendererVersion: String = "1.0.10"

    fun render(ctx: TenantContext, spec: ArtifactSpecification, content: ArtifactContentModel): ArtifactRenderOutput {
        // The tenant check runs before any directory or file is touched.
        require(spec.tenantId == ctx.tenantId) { "Specification ${spec.specificationId} belongs to another tenant" }
        outputDir.mkdirs()
        // Characters outside letters, digits, "_" and "-" become "_", e.g. "q3/report v2" gives
        // "q3_report_v2.pdf".
        val pdf = File(outputDir, "${safe(spec.specificationId)}.pdf")
        // html() runs inside this block, so a missing image fails after the output file has
        // already been opened, and possibly truncated.
        FileOutputStream(pdf).use { out ->
            PdfRendererBuilder()
                .useFastMode()
                .useFont({ fontStream() }, FONT_FAMILY)
                .withHtmlContent(html(spec, content), outputDir.toURI().toString())
                .toStream(out)
                .run()
        }
        // The page count comes from the written file, not from the builder.
        val pages = PDDocument.load(pdf).use { it.numberOfPages }
        // The hash covers the whole file; the reference is an absolute path.
        return ArtifactRenderOutput(pdf.absolutePath, pages, sha256(pdf.readBytes()))
    }

    private fun html(spec: ArtifactSpecification, content: ArtifactContentModel): String = buildString {
        append("<html><head><style>")
        // The CSS family name must equal FONT_FAMILY, the name under which the font stream is
        // registered.
        append("body { font-family: '$FONT_FAMILY'; font-size: 11pt; } table { border-collapse: collapse; } ")
        append("td, th { border: 1px solid #888; padding: 3px 8px; } img { width: 14cm; }")
        append("</style></head><body>")
        // Output order is title, sections, metrics table, other tables, then images.
        append("<h1>${esc(spec.title)}</h1>")
        content.sections.forEach { append("<h2>${esc(it.heading)}</h2><p>${esc(it.body)}</p>") }
        if (content.charts.isNotEmpty()) {
            append("<table><tr><th>Metric</th><th>Value</th><th>Period</th></tr>")
            // Values use two decimals in the ROOT locale, e.g. 1234.5 shows as "1234.50" followed
            // by its unit.
            content.charts.forEach { m ->
                append("<tr><td>${esc(m.name)}</td><td>${esc("%.2f".format(java.util.Locale.ROOT, m.value))} ${esc(m.unit)}</td><td>${esc(m.period)}</td></tr>")
            }
            append("</table>")
        }
        content.tables.forEach { table ->
            append("<table><tr>")
            table.headers.forEach { append("<th>${esc(it)}</th>") }
            append("</tr>")
            // Rows are written as given and are not padded or cut to the header count.
            table.rows.forEach { row -> append("<tr>"); row.forEach { append("<td>${esc(it)}</td>") }; append("</tr>") }
            append("</table>")
        }
        content.images.forEach { image ->
            val file = File(image.path)
            // Every image must exist on disk at render time; otherwise IllegalArgumentException
            // stops the render.
            require(file.isFile) { "Image ${image.imageId} is missing" }
            // The file URI is escaped too, because it sits inside an attribute value.
            append("<p><img src=\"${esc(file.toURI().toString())}\" alt=\"${esc(image.altText)}\"/></p>")
        }
        append("</body></html>")
    }

    private fun esc(text: String): String = buildString {
        // Five characters are replaced, e.g. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
        text.forEach { c ->
            when (c) {
                '<' -> append("&lt;"); '>' -> append("&gt;"); '&' -> append("&amp;"); '"' -> append("&quot;"); '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }

    private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9_-]"), "_")

    /**
     * Two lowercase hex digits per byte, giving 64 characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val FONT_FAMILY = "LiberationSans"

        /** The Liberation Sans font PDFBox ships, embedded (subset) in every rendered PDF. */
        fun fontStream() = checkNotNull(PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            "PDFBox's Liberation Sans font is missing"
        }
    }
}
