// A stand-in for MuPDF's RectI (com.artifex.mupdf.fitz): a Rect rounded out to whole pixels, as
// MuPDF rounds it, for the bitmaps drawn through Apache PDFBox.
package com.artifex.mupdf.fitz;

public class RectI {
    public int x0;
    public int y0;
    public int x1;
    public int y1;

    public RectI(Rect r) {
        x0 = (int) Math.floor(r.x0 + 0.001f);
        y0 = (int) Math.floor(r.y0 + 0.001f);
        x1 = (int) Math.ceil(r.x1 - 0.001f);
        y1 = (int) Math.ceil(r.y1 - 0.001f);
    }
}
