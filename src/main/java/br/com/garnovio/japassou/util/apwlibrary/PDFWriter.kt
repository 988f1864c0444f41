package br.com.garnovio.japassou.util.apwlibrary

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream

/**
 * Writes a PDF of pages width by height points, through android.graphics.pdf.PdfDocument.
 * Positions are PDF ones: x from the left edge, y from the bottom edge (text y is its baseline,
 * image y its lower edge).
 */
class PDFWriter(private val width: Int, private val height: Int) {
    private val document = PdfDocument()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var page = startPage()

    private fun startPage(): PdfDocument.Page =
        document.startPage(PdfDocument.PageInfo.Builder(width, height, document.pages.size + 1).create())

    fun newPage() {
        document.finishPage(page)
        page = startPage()
    }

    /**
     * Picks the font of the following texts by its PDF base font name, e.g. "Helvetica-Bold";
     * the subtype and encoding are those of the standard Type1 fonts.
     */
    fun setFont(subType: String, baseFont: String, encoding: String) {
        val family = when {
            baseFont.startsWith("Times") -> Typeface.SERIF
            baseFont.startsWith("Courier") -> Typeface.MONOSPACE
            else -> Typeface.SANS_SERIF
        }
        val bold = baseFont.contains("Bold")
        val italic = baseFont.contains("Oblique") || baseFont.contains("Italic")
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        paint.typeface = Typeface.create(family, style)
    }

    fun addText(leftPosition: Int, topPositionFromBottom: Int, fontSize: Int, text: String) {
        paint.textSize = fontSize.toFloat()
        page.canvas.drawText(text, leftPosition.toFloat(), (height - topPositionFromBottom).toFloat(), paint)
    }

    fun addImage(fromLeft: Int, fromBottom: Int, bitmap: Bitmap) {
        page.canvas.drawBitmap(bitmap, fromLeft.toFloat(), (height - fromBottom - bitmap.height).toFloat(), null)
    }

    /**
     * Ends the last page and gives the whole document, one character per byte (ISO-8859-1).
     */
    fun asString(): String {
        document.finishPage(page)
        val out = ByteArrayOutputStream()
        document.writeTo(out)
        document.close()
        return String(out.toByteArray(), Charsets.ISO_8859_1)
    }
}
