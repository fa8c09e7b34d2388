package app.host.artifact

import app.shared.domain.RenderedArtifact
import app.shared.domain.TenantContext
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.Serializable
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/** A line of text on a page and the box it occupies, in PDF points from the top left. */
@Serializable
data class TextRegion(val text: String, val x: Float, val y: Float, val width: Float, val height: Float)

/** One page as an image, with the text geometry found on it. */
@Serializable
data class RasterizedPage(val pageNumber: Int, val imageRef: String?, val width: Int, val height: Int, val regions: List<TextRegion>)

/** Fonts that are not embedded, and the pages (1-based) that carry at least one image. */
@Serializable
data class PdfInspection(val unembeddedFonts: List<String>, val pagesWithImages: List<Int>)

/**
 * Turns a rendered PDF into page images (PNG at [DPI]) and the text lines on each page with their
 * positions, so a reviewer or a check can see what a page shows rather than trust the source.
 */
class PdfBoxRasterizer(private val outputDir: File) {
    fun rasterize(ctx: TenantContext, rendered: RenderedArtifact, documentRef: String?): List<RasterizedPage> {
        require(rendered.tenantId == ctx.tenantId) { "Artifact ${rendered.renderedArtifactId} belongs to another tenant" }
        val pdf = File(requireNotNull(documentRef) { "No document to rasterize" })
        // The id is reduced to letters, digits, '_' and '-', so the directory stays inside
        // outputDir.
        val dir = File(outputDir, "raster-${rendered.renderedArtifactId.replace(Regex("[^A-Za-z0-9_-]"), "_")}").also { it.mkdirs() }
        // use closes the document even when a page fails to render.
        return PDDocument.load(pdf).use { doc ->
            val renderer = PDFRenderer(doc)
            (0 until doc.numberOfPages).map { index ->
                val image = renderer.renderImageWithDPI(index, DPI)
                val file = File(dir, "page-${index + 1}.png")
                ImageIO.write(image, "png", file)
                // Page numbers are 1-based, matching what the text stripper expects.
                RasterizedPage(index + 1, file.absolutePath, image.width, image.height, regions(doc, index + 1))
            }
        }
    }

    fun inspect(doc: PDDocument): PdfInspection {
        val unembedded = linkedSetOf<String>()
        val withImages = mutableListOf<Int>()
        doc.pages.forEachIndexed { index, page ->
            val resources = page.resources ?: return@forEachIndexed
            if (scan(resources, unembedded)) withImages += index + 1
        }
        return PdfInspection(unembedded.toList(), withImages)
    }

    /** Collects unembedded fonts of [resources] (and of the forms inside it); true when it holds an image. */
    private fun scan(resources: PDResources, unembedded: MutableSet<String>, depth: Int = 0): Boolean {
        resources.fontNames.forEach { name ->
            val font = resources.getFont(name)
            // When a font reports no name, its resource key is used instead.
            if (font != null && !font.isEmbedded) unembedded += font.name ?: name.name
        }
        var image = false
        resources.xObjectNames.forEach { name ->
            when (val x = resources.getXObject(name)) {
                is PDImageXObject -> image = true
                is PDFormXObject -> if (depth < 8) x.resources?.let { if (scan(it, unembedded, depth + 1)) image = true }
            }
        }
        return image
    }

    private fun regions(doc: PDDocument, pageNumber: Int): List<TextRegion> {
        val found = mutableListOf<TextRegion>()
        val stripper = object : PDFTextStripper() {
            override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
                if (text.isBlank() || textPositions.isEmpty()) return
                val x = textPositions.minOf { it.xDirAdj }
                // yDirAdj is the baseline measured from the top. Subtracting the glyph height
                // gives the top edge, e.g. baseline 100 and height 10 give top 90.
                val top = textPositions.minOf { it.yDirAdj - it.heightDir }
                val right = textPositions.maxOf { it.xDirAdj + it.widthDirAdj }
                val bottom = textPositions.maxOf { it.yDirAdj }
                found += TextRegion(text, x, top, right - x, bottom - top)
            }
        }
        // The page range is 1-based and inclusive, so exactly one page is read.
        stripper.startPage = pageNumber
        stripper.endPage = pageNumber
        // The returned text is not used; the regions are collected by the writeString override.
        stripper.getText(doc)
        return found
    }

    private companion object {
        const val DPI = 72f
    }
}
