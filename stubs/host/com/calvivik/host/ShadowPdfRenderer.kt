// Stand-in for the Android host's PDF renderer: Robolectric has no working PdfRenderer (the
// framework's needs native pdfium), so these shadows hand the work to Apache PDFBox.
package com.calvivik.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument
    internal lateinit var renderer: PDFRenderer
    private var input: ParcelFileDescriptor? = null
    private var closed = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The renderer owns the descriptor from here on and closes it in close().
        document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
        renderer = PDFRenderer(document)
        this.input = input
    }

    /**
     * The LoadParams are ignored, so a password in them is never used, unlike the framework's
     * renderer.
     */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams) = __constructor__(input)

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // The framework also throws IllegalStateException while another page is still open; this
        // stub lets pages stay open together.
        check(!closed) { "Already closed" }
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        // Page's constructor is a private one of an inner class: the renderer is its first argument.
        return Shadow.newInstance(
            PdfRenderer.Page::class.java,
            arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType),
            arrayOf(real, index)
        )
    }

    @Implementation
    protected fun close() {
        if (closed) return
        closed = true
        document.close()
        input?.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0
    private var width = 0
    private var height = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
        val page = owner.document.getPage(index)
        val turned = page.rotation % 180 != 0
        width = (if (turned) page.cropBox.height else page.cropBox.width).toInt()
        height = (if (turned) page.cropBox.width else page.cropBox.height).toInt()
    }

    @Implementation
    protected fun getIndex() = index

    @Implementation
    protected fun getWidth() = width

    @Implementation
    protected fun getHeight() = height

    /**
     * Empty here, so a closed page still renders, where the framework's page throws
     * IllegalStateException.
     */
    @Implementation
    protected fun close() {
    }

    /** Draws the page over what the bitmap holds, scaled to fill it unless a transform is given. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // renderMode and the bitmap's config go unchecked here; the framework throws
        // IllegalArgumentException unless the config is ARGB_8888.
        val w = destination.width
        val h = destination.height
        // PDFBox clears the page area first, so it draws on a transparent layer laid over the bitmap.
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        g.background = java.awt.Color(0, 0, 0, 0)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        if (destClip != null) g.clipRect(destClip.left, destClip.top, destClip.width(), destClip.height())
        if (transform != null) {
            val v = FloatArray(9)
            transform.getValues(v)
            g.transform(AffineTransform(v[0].toDouble(), v[3].toDouble(), v[1].toDouble(), v[4].toDouble(), v[2].toDouble(), v[5].toDouble()))
            owner.renderer.renderPageToGraphics(index, g, 1f, 1f)
        } else {
            owner.renderer.renderPageToGraphics(index, g, w.toFloat() / width, h.toFloat() / height)
        }
        g.dispose()
        val pixels = IntArray(w * h)
        destination.getPixels(pixels, 0, w, 0, 0, w, h)
        val base = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        base.setRGB(0, 0, w, h, pixels, 0, w)
        base.createGraphics().apply { drawImage(layer, 0, 0, null); dispose() }
        base.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }
}
