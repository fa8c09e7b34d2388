package app.host.artifact

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Draws the charts that artifacts embed, as PNG files, without a display (headless AWT). */
class ChartRenderer {
    /** A bar per period of the net monthly burn (or any amount) in [currency], scaled to the largest value. */
    fun renderCashRunwayChart(periods: List<String>, values: List<Double>, currency: String, out: File): File {
        require(periods.isNotEmpty() && periods.size == values.size) { "A chart needs one value per period" }
        // Set only when unset, so a value given on the command line is kept. AWT reads it when it
        // first initialises.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val width = 640
        val height = 360
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = Color.WHITE
            g.fillRect(0, 0, width, height)
            val left = 70
            val bottom = height - 50
            val top = 40
            g.color = Color.DARK_GRAY
            g.stroke = BasicStroke(2f)
            g.drawLine(left, top, left, bottom)
            g.drawLine(left, bottom, width - 20, bottom)
            // Bars scale by absolute value, and negative values draw upward in red. E.g. 1000 and
            // -500 over the 270 px plot give bars of 270 and 135. All zeros use 1.0 to avoid
            // dividing by zero.
            val max = values.maxOf { kotlin.math.abs(it) }.takeIf { it > 0 } ?: 1.0
            // 550 px shared by integer division: 12 periods give 45 px slots holding 22 px bars.
            // Past 550 periods the slot is 0 and the bars vanish.
            val slot = (width - 20 - left) / periods.size
            values.forEachIndexed { index, value ->
                val barHeight = ((kotlin.math.abs(value) / max) * (bottom - top)).toInt()
                val x = left + index * slot + slot / 4
                g.color = if (value >= 0) Color(46, 110, 170) else Color(190, 60, 50)
                g.fillRect(x, bottom - barHeight, slot / 2, barHeight)
                g.color = Color.BLACK
                label(g, periods[index], x, bottom + 20)
                // Locale.ROOT keeps the digits and signs the same on every host.
                label(g, "%.0f".format(java.util.Locale.ROOT, value), x, bottom - barHeight - 6)
            }
            label(g, currency, 10, top)
        } finally {
            g.dispose()
        }
        out.parentFile?.mkdirs()
        // ImageIO.write returns false when no PNG writer is registered.
        check(ImageIO.write(image, "png", out)) { "No PNG writer is available" }
        return out
    }

    /** Labels need a system font; on a host without one the chart keeps its bars and axes unlabelled. */
    private fun label(g: java.awt.Graphics2D, text: String, x: Int, y: Int) {
        // Any drawing failure is dropped, so only the label is lost.
        runCatching { g.drawString(text, x, y) }
    }
}
