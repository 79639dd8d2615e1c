// A stand-in for MuPDF's Document (com.artifex.mupdf.fitz, a native library not served by Maven
// Central), handing on to Apache PDFBox: it opens PDF files and buffers, with their password.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {
    private final File file;
    private final byte[] buffer;
    PDDocument pdf;

    private Document(File file, byte[] buffer) {
        this.file = file;
        this.buffer = buffer;
        // As in MuPDF, a document that needs a user password opens, and needsPassword() tells.
        authenticatePassword("");
    }

    public static Document openDocument(String filename) {
        return new Document(new File(filename), null);
    }

    /** PDFBox reads PDF only, so the magic (mime type) is not looked at. */
    public static Document openDocument(byte[] buffer, String magic) {
        return new Document(null, buffer);
    }

    public boolean needsPassword() {
        return pdf == null;
    }

    public boolean authenticatePassword(String password) {
        try {
            PDDocument opened = file != null ? Loader.loadPDF(file, password) : Loader.loadPDF(buffer, password);
            destroy();
            pdf = opened;
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            throw new RuntimeException("cannot open document: " + e.getMessage(), e);
        }
    }

    /** Keys of the form "info:Name" read the document information dictionary; null when absent. */
    public String getMetaData(String key) {
        if (!key.startsWith("info:")) {
            return null;
        }
        return pdf.getDocumentInformation().getCustomMetadataValue(key.substring(5));
    }

    public boolean isReflowable() {
        return false;
    }

    /** Only reflowable documents (EPUB, HTML) lay out; a PDF keeps its pages. */
    public void layout(float width, float height, float em) {
    }

    public int countPages() {
        return pdf.getNumberOfPages();
    }

    public Page loadPage(int number) {
        if (number < 0 || number >= countPages()) {
            throw new RuntimeException("invalid page number: " + (number + 1));
        }
        return new Page(this, number);
    }

    public void destroy() {
        if (pdf != null) {
            try {
                pdf.close();
            } catch (IOException e) {
            }
            pdf = null;
        }
    }
}
