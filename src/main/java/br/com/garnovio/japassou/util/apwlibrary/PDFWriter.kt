package br.com.garnovio.japassou.util.apwlibrary

import android.graphics.Bitmap

/**
 * Writes a PDF of pages width by height points as PDF text. Positions are PDF ones: x from the
 * left edge, y from the bottom edge (text y is its baseline, image y its lower edge). Fonts are
 * the standard ones named by their PDF dictionary entries, e.g. ("Type1", "Helvetica-Bold",
 * "WinAnsiEncoding"); images are embedded as RGB pixels.
 */
class PDFWriter(private val width: Int, private val height: Int) {
    private val pages = mutableListOf(StringBuilder())
    private val fonts = mutableListOf<String>()
    private val images = mutableListOf<Bitmap>()
    private var font = "/Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding"

    fun newPage() {
        pages.add(StringBuilder())
    }

    fun setFont(subType: String, baseFont: String, encoding: String) {
        font = "/Subtype /$subType /BaseFont /$baseFont /Encoding /$encoding"
    }

    fun addText(leftPosition: Int, topPositionFromBottom: Int, fontSize: Int, text: String) {
        if (font !in fonts) fonts.add(font)
        val escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        pages.last().append("BT /F${fonts.indexOf(font) + 1} $fontSize Tf $leftPosition $topPositionFromBottom Td ($escaped) Tj ET\n")
    }

    fun addImage(fromLeft: Int, fromBottom: Int, bitmap: Bitmap) {
        images.add(bitmap)
        pages.last().append("q ${bitmap.width} 0 0 ${bitmap.height} $fromLeft $fromBottom cm /Img${images.size} Do Q\n")
    }

    /**
     * The whole document, one character per byte (ISO-8859-1): the catalog, the page tree, the
     * resources shared by every page, the fonts, the images, then each page with its content.
     */
    fun asString(): String {
        val objects = mutableListOf<String>()
        val firstFont = 4
        val firstImage = firstFont + fonts.size
        val firstPage = firstImage + images.size
        val kids = pages.indices.joinToString(" ") { "${firstPage + 2 * it} 0 R" }
        objects += "<< /Type /Catalog /Pages 2 0 R >>"
        objects += "<< /Type /Pages /Kids [$kids] /Count ${pages.size} /MediaBox [0 0 $width $height] >>"
        objects += "<< /Font << ${fonts.indices.joinToString(" ") { "/F${it + 1} ${firstFont + it} 0 R" }} >> " +
                "/XObject << ${images.indices.joinToString(" ") { "/Img${it + 1} ${firstImage + it} 0 R" }} >> >>"
        fonts.forEach { objects += "<< /Type /Font $it >>" }
        images.forEach { objects += image(it) }
        pages.forEachIndexed { i, content ->
            objects += "<< /Type /Page /Parent 2 0 R /Resources 3 0 R /Contents ${firstPage + 2 * i + 1} 0 R >>"
            objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return pdf.toString()
    }

    private fun image(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val rgb = StringBuilder(pixels.size * 3)
        pixels.forEach { rgb.append((it shr 16 and 0xFF).toChar()).append((it shr 8 and 0xFF).toChar()).append((it and 0xFF).toChar()) }
        return "<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Length ${rgb.length} >>\nstream\n$rgb\nendstream"
    }
}
