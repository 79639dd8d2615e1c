/*
 * Reads a .docx stream with Apache POI and returns one string per body element, in document order.
 * A paragraph gives its text; a table or any other element type gives null. handlerByDocxFile
 * walks the elements and passes each through handlerByBodyType, handlerByIBodyElement and
 * handlerXWPFParagraphType down to getStringByBodyElementType. Each step logs at error level.
 */
package com.elvator.notepad;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

public class WordUtil {
    /**
     * 根据对应的BodyElementType 来得到不同的字符内容
     */
    public static String getStringByBodyElementType(XWPFParagraph paragraph, BodyElementType elementType) {
        Log.e("Util_", "[getStringByBodyElementType]===:" + elementType);
        // Any element type other than PARAGRAPH yields the empty string.
        String content = "";
        switch (elementType) {
            case PARAGRAPH://段落
                content = paragraph.getParagraphText();
                break;
        }
        return content;
    }

    /**
     * @des 根据不同的BodyType来进行分类处理
     */
    public static String handlerByBodyType(IBodyElement iBodyElement, BodyElementType bodyElementType) {
        Log.e("Util_", "当前的BodyType为：" + bodyElementType);
        String result = "";
        switch (bodyElementType) {
            case PARAGRAPH://段落
                result = handlerByIBodyElement(iBodyElement);
                break;
            case TABLE://表格
                // Tables still take a slot in the result list, holding null.
                result = null;
                break;
            default:
                Log.e("Util_", "there is no this document type !please check this type!");
                result = null;
                break;
        }
        return result;
    }

    /**
     * @description 用此方法去轮询获取所有段落
     * @return the text of each body element, in order; null for a table
     */
    public static List<String> handlerByDocxFile(InputStream inputStream) throws IOException, InvalidFormatException {
        XWPFDocument document = null;
        try {
        // The finally block closes the document and also the caller's stream, even when parsing
        // throws.
        document = new XWPFDocument(inputStream);
        Iterator<IBodyElement> iterator = document.getBodyElementsIterator();
        List<String> allString = new ArrayList<>();
        while (iterator.hasNext()) {
            IBodyElement element = iterator.next();
            String itemStr = handlerByBodyType(element, element.getElementType());
            allString.add(itemStr);
        }
        return allString;
        } finally {
            if (document != null) {
                document.close();
            }
            inputStream.close();
        }
    }

    /**
     * @param paragraph 传入的Paragraph元素
     */
    public static String handlerByIBodyElement(IBodyElement paragraph) {
        String result = null;
        // Returns null when the element is not an XWPFParagraph.
        if (paragraph instanceof XWPFParagraph) {
            Log.e("Util_", "当前获取的元素类型为：XWPFParagraph");
            result = handlerXWPFParagraphType(paragraph);
        }

        return result;
    }

    /**
     * @des 专门处理XWPFParagraph类型的数据
     */
    public static String handlerXWPFParagraphType(IBodyElement paragraph) {
        // The cast assumes the caller has checked the type, as handlerByIBodyElement does.
        XWPFParagraph xpara = (XWPFParagraph) paragraph;
        String paragraphText = getStringByBodyElementType(xpara, xpara.getElementType());
        Log.e("Util_", "当前文本的内容为：" + paragraphText);
        return paragraphText;
    }
}
