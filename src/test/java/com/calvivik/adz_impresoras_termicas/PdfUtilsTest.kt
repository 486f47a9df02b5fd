/*
 * Tests renderPdfToBitmap directly. Page index 1 of the two-page PDF, rendered at 576 dots, must
 * be 576 x 745, black on the left and white or clear on the right. Index 2 is past the end, since
 * indexes start at 0, and must throw.
 */
package com.calvivik.adz_impresoras_termicas

import android.graphics.Color
import com.calvivik.iges2.twoPagePdf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PdfUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun rendersTheGivenPageAtTheTargetWidth() {
        val bitmap = renderPdfToBitmap(context, twoPagePdf(), 576, 1)
        assertEquals(576, bitmap.width)
        // The height keeps the page's aspect ratio: 576 * 792 / 612 = 745.4, rounded down.
        assertEquals(745, bitmap.height)
        val left = bitmap.getPixel(100, 400)
        val right = bitmap.getPixel(476, 400)
        assertTrue(Color.alpha(left) > 200 && Color.red(left) < 50)
        // Either alpha or red is checked, because the unpainted half may come out transparent or
        // white.
        assertTrue(Color.alpha(right) < 50 || Color.red(right) > 200)
    }

    @Test
    fun pagePastTheEndThrows() {
        assertThrows(IllegalArgumentException::class.java) { renderPdfToBitmap(context, twoPagePdf(), 576, 2) }
    }
}
