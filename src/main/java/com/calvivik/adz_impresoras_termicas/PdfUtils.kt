/*
 * Writes the PDF bytes to a temp file in the cache directory, opens one page with PdfRenderer and
 * renders it for print into a new ARGB_8888 bitmap of the requested width. The file is deleted
 * before the bitmap is returned.
 */
package com.calvivik.adz_impresoras_termicas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.IOException

@Throws(IOException::class)
fun renderPdfToBitmap(context: Context, pdfBytes: ByteArray, targetWidth: Int, pageIndex: Int = 0): Bitmap {
  val tempPdfFile = File.createTempFile("temp_pdf", ".pdf", context.cacheDir)
  tempPdfFile.writeBytes(pdfBytes)

  val fileDescriptor = ParcelFileDescriptor.open(tempPdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
  val pdfRenderer = PdfRenderer(fileDescriptor)

  val page = pdfRenderer.openPage(pageIndex)
  // The height keeps the page's aspect ratio and is truncated. For example, width 384 and a
  // 612x792 page give 496.
  val targetHeight = (targetWidth * (page.height.toFloat() / page.width)).toInt()
  val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)

  page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
  page.close()
  pdfRenderer.close()
  fileDescriptor.close()
  tempPdfFile.delete()

  return bitmap
}
