// A stand-in for MuPDF's NativeDevice (com.artifex.mupdf.fitz): what a page is drawn onto. The
// Apache PDFBox-backed Page hands it the drawn page as pixels; AndroidDrawDevice keeps them.
package com.artifex.mupdf.fitz;

public class NativeDevice {
    /** Takes a drawn page: ARGB pixels, width × height, in device space from (0, 0). */
    protected void drawPixels(int[] argb, int width, int height) {
    }

    public void close() {
    }

    public void destroy() {
    }
}
