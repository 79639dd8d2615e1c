// A stand-in for MuPDF's Page (com.artifex.mupdf.fitz), handing on to Apache PDFBox: bounds from
// the crop box, text through PDFTextStripper, drawing through PDFRenderer.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Page {
    private final Document doc;
    private final int number;

    Page(Document doc, int number) {
        this.doc = doc;
        this.number = number;
    }

    /** The page in MuPDF's space: origin at the top left, in points, rotation applied. */
    public Rect getBounds() {
        PDPage page = doc.pdf.getPage(number);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new Rect(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    /**
     * Draws the page scaled by ctm (a scale, as AndroidDrawDevice.fitPageWidth makes) onto dev.
     * Where the platform has no java.awt (on a device), PDFBox cannot draw and dev stays blank.
     */
    public void run(NativeDevice dev, Matrix ctm, Object cookie) {
        BufferedImage image;
        try {
            // Only ctm.a is read, as one uniform scale; the other matrix entries and the cookie
            // are ignored, while MuPDF applies the whole transform.
            image = new PDFRenderer(doc.pdf).renderImage(number, ctm.a);
        } catch (LinkageError e) {
            return;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        dev.drawPixels(image.getRGB(0, 0, w, h, null, 0, w), w, h);
    }

    public StructuredText toStructuredText() {
        final List<StructuredText.TextBlock> blocks = new ArrayList<>();
        final List<StructuredText.TextLine> lines = new ArrayList<>();
        final StringBuilder line = new StringBuilder();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> textPositions) {
                    line.append(text);
                }

                @Override
                protected void writeWordSeparator() {
                    line.append(getWordSeparator());
                }

                @Override
                protected void writeLineSeparator() {
                    endLine(line, lines);
                }

                @Override
                protected void writeParagraphEnd() {
                    endLine(line, lines);
                    endBlock(lines, blocks);
                }
            };
            stripper.setStartPage(number + 1);
            stripper.setEndPage(number + 1);
            stripper.writeText(doc.pdf, Writer.nullWriter());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        endLine(line, lines);
        endBlock(lines, blocks);
        return new StructuredText(blocks.toArray(new StructuredText.TextBlock[0]));
    }

    private static void endLine(StringBuilder line, List<StructuredText.TextLine> lines) {
        if (line.length() > 0) {
            // Lines carry only code points, without the bounding boxes and character positions
            // that MuPDF's structured text gives.
            lines.add(new StructuredText.TextLine(line.codePoints().toArray()));
            line.setLength(0);
        }
    }

    private static void endBlock(List<StructuredText.TextLine> lines, List<StructuredText.TextBlock> blocks) {
        if (!lines.isEmpty()) {
            blocks.add(new StructuredText.TextBlock(lines.toArray(new StructuredText.TextLine[0])));
            lines.clear();
        }
    }

    /**
     * Empty in this stub; MuPDF's destroy releases the page's native resources.
     */
    public void destroy() {
    }
}
