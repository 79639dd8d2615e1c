// A stand-in for MuPDF's AndroidDrawDevice (com.artifex.mupdf.fitz.android): draws a page into an
// Android Bitmap, from the pixels that Apache PDFBox's PDFRenderer draws (see Page.run).
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.NativeDevice;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;

public class AndroidDrawDevice extends NativeDevice {
    private final Bitmap bitmap;
    private final int xOrigin;
    private final int yOrigin;

    /** The bitmap's top left pixel shows device point (xOrigin, yOrigin). */
    public AndroidDrawDevice(Bitmap bitmap, int xOrigin, int yOrigin) {
        this.bitmap = bitmap;
        this.xOrigin = xOrigin;
        this.yOrigin = yOrigin;
    }

    /** The scale that makes the page fitW pixels wide. */
    public static Matrix fitPageWidth(Page page, int fitW) {
        Rect bounds = page.getBounds();
        return new Matrix(fitW / (bounds.x1 - bounds.x0));
    }

    @Override
    protected void drawPixels(int[] argb, int width, int height) {
        int x = Math.max(0, xOrigin);
        int y = Math.max(0, yOrigin);
        int w = Math.min(width, xOrigin + bitmap.getWidth()) - x;
        int h = Math.min(height, yOrigin + bitmap.getHeight()) - y;
        if (w > 0 && h > 0) {
            bitmap.setPixels(argb, y * width + x, width, x - xOrigin, y - yOrigin, w, h);
        }
    }
}
