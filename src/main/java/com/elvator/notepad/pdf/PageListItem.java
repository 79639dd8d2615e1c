/*
 * Represents one page of a MuPDF Document as a spoken list entry. The entry carries the page
 * number, its selection state in multi-select mode, and the page text. The text comes from a .txt
 * file stored in a folder named after the PDF when that file exists; otherwise it is extracted
 * from the page's structured text. saveText writes that file, so later loads pick up the saved
 * text. getBitmap renders the page into an Android bitmap; every MuPDF page loaded here is
 * destroyed in finally.
 */
package com.elvator.notepad.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.NativeDevice;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.RectI;
import com.artifex.mupdf.fitz.StructuredText;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.notepad.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class PageListItem extends CommonItem {
    private final int id;
    private final String filePath;
    private String text;

    public PageListItem(int id, Document doc, String filePath) {
        this.id = id;
        this.filePath = filePath;

        initText(doc);
    }

    /**
     * 获取该页面的扫描内容存储文件。
     */
    public static File getPageFile(int pageIndex, String filePath) {
        // Example: /sd/book.pdf with pageIndex 0 gives /sd/book/001.txt. A name without a dot is
        // kept whole; that folder cannot be made beside the file, so saveText gives false.
        File f = new File(filePath);
        String name = f.getName();
        int dot = name.lastIndexOf(".");
        name = dot < 0 ? name : name.substring(0, dot);
        // %03d pads to at least three digits; page index 1233 gives "1234.txt" with no cutting.
        return new File(f.getParent(), name + "/" + String.format("%03d",
                pageIndex
                        + 1) + ".txt");
    }

    /**
     * 保存扫描文本到文件。
     */
    public static boolean saveText(int pageIndex, String filePath, String text) {
        File f = getPageFile(pageIndex, filePath);
        // mkdir makes only the last folder level and its result is ignored; a failed write shows
        // up as false.
        f.getParentFile().mkdir();
        FileWriter writer = null;
        try {
            writer = new FileWriter(f);
            writer.append(text);
            writer.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The writer is closed in every case, and errors from close are dropped.
            if (writer != null)
                try {
                    writer.close();
                } catch (Exception e) {
                }
        }
    }

    /**
     * 返回该页面的图片。
     */
    public Bitmap getBitmap(Document doc) {
        Bitmap img = null;
        Matrix matrix;
        RectI bbox;
        NativeDevice dev;
        Page page = null;
        try {
            // The page index is the item's zero-based id; the page is destroyed in the outer
            // finally.
            page = doc.loadPage(id);
            Rect r = page.getBounds();
            int srcWidth = (int) (r.x1 - r.x0);
            matrix = AndroidDrawDevice.fitPageWidth(page, srcWidth);
            r = page.getBounds().transform(matrix);
            // RectI rounds the transformed bounds to whole pixels, and their width and height size
            // the bitmap.
            bbox = new RectI(r);
            img = Bitmap.createBitmap(bbox.x1 - bbox.x0, bbox.y1 - bbox.y0,
                    Bitmap.Config.ARGB_4444);
            dev = new AndroidDrawDevice(img, bbox.x0, bbox.y0);
            try {
                page.run(dev, matrix, null);
            } finally {
                // The device is closed and destroyed even when page.run throws.
                dev.close();
                dev.destroy();
            }
        } catch (Throwable e) {
            // Any Throwable, including running out of memory for the bitmap, yields null, so
            // callers must check for it.
            img = null;
            Log.e("Util_", e.getMessage());
            e.printStackTrace();
        } finally {
            if (page != null)
                page.destroy();
        }
        return img;
    }

    @Override
    protected String getDescription() {
        if (TextUtils.isEmpty(text)) {
            // Null or empty text is described by the possible_scan_page string instead.
            return CommonUtils.appContext.getString(R.string.possible_scan_page);
        } else {
            return text;
        }
    }

    public int getId() {
        return id;
    }

    @Override
    protected String getItem() {
        Context cxt = CommonUtils.appContext;
        // The id is zero-based, so it is shown plus one: id 0 gives "001".
        String item = String.format("%03d", this.id + 1);
        if (isInMultiMode()) {
            item += cxt.getString(isSelected() ? R.string.selected_1
                    : R.string.not_selected_1);
        }
        return item;
    }

    @Override
    protected String getSpeakString() {
        // The item and description are joined with a full-width comma for speech.
        return getItem() + "，" + getDescription();
    }

    public String getText() {
        return text;
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    /**
     * 初始化字符，优先从存储文件中获取已经保存的文本，如没有则在pdf文件中提取文本。
     *
     * @param doc MuPdf的document
     */
    public void initText(Document doc) {
        File f = getPageFile(id, filePath);
        // An existing saved file always wins, even an empty one; that leaves text empty, and
        // getDescription then uses the scan prompt.
        if (f.exists()) {
            try {
                FileReader reader = new FileReader(f);
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[1024];
                int s = 0;
                // FileReader decodes with the platform default charset, and the loop stops when
                // read returns -1.
                while ((s = reader.read(buffer)) > 0) {
                    sb.append(buffer, 0, s);
                }
                reader.close();
                text = sb.toString();
                return;
            } catch (Exception e) {
            }
        }
        // Reached when there is no saved file or reading it threw, so the text comes from the PDF
        // page instead.
        StringBuilder sb = new StringBuilder();
        Page page = null;
        try {
            page = doc.loadPage(id);
            // The text is walked block → line → char, and every line ends with "\n"; blocks get no
            // extra separator.
            StructuredText.TextBlock[] textBlock = page.toStructuredText().getBlocks();
            for (int k = 0; k < textBlock.length; k++) {
                StructuredText.TextLine[] textLine = textBlock[k].lines;
                for (int v = 0; v < textLine.length; v++) {

                    StructuredText.TextChar[] textChar = textLine[v].chars;
                    StringBuilder line = new StringBuilder();
                    for (int s = 0; s < textChar.length; s++) {
                        StructuredText.TextChar t = textChar[s];
                        // appendCodePoint handles characters outside the Basic Multilingual Plane
                        // as surrogate pairs.
                        line.appendCodePoint(t.c);
                    }
                    sb.append(line);
                    sb.append("\n");
                }
            }
        } catch (Throwable e) {
            // On failure, text keeps whatever lines were collected before the error.
            Log.e("Util_", e.getMessage());
        } finally {
            if (page != null)
                page.destroy();
        }
        text = sb.toString();
    }

    public boolean isBlank() {
        Context cxt = CommonUtils.appContext;
        // True only when the text equals the blank_page string exactly, as set by setText or read
        // from the saved file.
        return TextUtils.equals(text, cxt.getString(R.string.blank_page));
    }

    /**
     * This changes only the in-memory text; saveText is what makes it persist.
     */
    public void setText(String text) {
        this.text = text;
    }
}
