// A stand-in for MuPDF's StructuredText (com.artifex.mupdf.fitz): a page's text as blocks of lines
// of characters, filled by Page.toStructuredText from Apache PDFBox's text extraction.
package com.artifex.mupdf.fitz;

public class StructuredText {
    private final TextBlock[] blocks;

    StructuredText(TextBlock[] blocks) {
        this.blocks = blocks;
    }

    public TextBlock[] getBlocks() {
        return blocks;
    }

    public static class TextBlock {
        public TextLine[] lines;

        TextBlock(TextLine[] lines) {
            this.lines = lines;
        }
    }

    public static class TextLine {
        public TextChar[] chars;

        TextLine(int[] codePoints) {
            chars = new TextChar[codePoints.length];
            for (int i = 0; i < codePoints.length; i++) {
                chars[i] = new TextChar(codePoints[i]);
            }
        }
    }

    public static class TextChar {
        /** The Unicode code point. */
        public int c;

        TextChar(int c) {
            this.c = c;
        }
    }
}
