// A stand-in for MuPDF's Rect (com.artifex.mupdf.fitz): a rectangle in points, for the page bounds
// that the Apache PDFBox-backed Page gives.
package com.artifex.mupdf.fitz;

public class Rect {
    public float x0;
    public float y0;
    public float x1;
    public float y1;

    public Rect(float x0, float y0, float x1, float y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    /** Transforms this rectangle by m in place (to the bounds of its transformed corners) and returns it. */
    public Rect transform(Matrix m) {
        float[] xs = {x0 * m.a + y0 * m.c, x1 * m.a + y0 * m.c, x0 * m.a + y1 * m.c, x1 * m.a + y1 * m.c};
        float[] ys = {x0 * m.b + y0 * m.d, x1 * m.b + y0 * m.d, x0 * m.b + y1 * m.d, x1 * m.b + y1 * m.d};
        x0 = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3])) + m.e;
        x1 = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3])) + m.e;
        y0 = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3])) + m.f;
        y1 = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3])) + m.f;
        return this;
    }
}
