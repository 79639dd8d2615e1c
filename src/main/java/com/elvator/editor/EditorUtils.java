/*
 * Static editor helpers: counting lines around a caret, checking the speech service, copying text
 * to the clipboard with a spoken confirmation, caching a content Uri into a local file, and
 * removing full-width punctuation from separator strings outside a Chinese locale. Each method
 * stands alone, and the speech-related ones go through the SpeakServiceClient singleton.
 */
package com.elvator.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;

import speak.service.aidl.IAudioService;

import com.elvator.common.SpeakServiceClient;
import com.elvator.common.Util2;
import com.elvator.support.Fusion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditorUtils {


    /**
     * 获取行总数和当前行
     *
     * @return int[0]总数，int[1]当前行数
     */
    public static int[] getLineCountAndIndex(CharSequence charSequence, int caretPosition) {
        // The total is the number of newlines plus one unless the text ends with one; the index
        // counts newlines ending at or before the caret. Example: "a\nb" with caret 2 gives [2,
        // 2].
        if (TextUtils.isEmpty(charSequence)) return new int[]{0, 0};
        final Matcher matcher = Pattern.compile("\n").matcher(charSequence);
        int count = 0;
        int index = 0;
        while (matcher.find()) {
            count += 1;
            if (caretPosition >= matcher.end()) {
                index = count;
            }
        }
        if (charSequence.charAt(charSequence.length() - 1) != '\n') count += 1;
        return new int[]{count, index + 1};
    }

    /**
     * 远程是否可访问
     *
     * @return true表示可以合成语音
     */
    public static boolean isTtsAvailable() {
        // Starts as true, so a missing service or a RemoteException still reports available.
        boolean ret = true;
        IAudioService remote = SpeakServiceClient.getInstance().getRemoteServiceSafe();
        if (remote != null) {
            try {
                ret = remote.isAvailable();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 复制内容
     *
     * @param context 上下文
     * @param content 内容
     * @param append  是否追加在已有剪贴板内容之上
     */
    public static void copyText(Context context, CharSequence content, boolean append) {
        if(append) {
            Util2.copyText(content.toString(), context);
        } else {
            Util2.copyToClipboard(content.toString(), context);
        }
        // Speaks the copied or appended confirmation first, then sends the content and its length
        // to Fusion.syncTTS.
        SpeakServiceClient.getInstance().speakThenRunAsync(context.getString(append ? R.string.append_copied : R.string.copied),
                () -> {
                    String s = context.getString(R.string.content_with_len, content, content.length());
                    Fusion.syncTTS(s);
                });

    }

    /**
     * 拷贝Uri资源到本地文件
     *
     * @param c    上下文
     * @param uri  资源Uri
     * @param name 目标文件名
     * @return 返回目标文件名对象
     */
    public static File copyUriToFile(Context c, Uri uri, String name) {
        File cache;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), c.getString(R.string.alert_notes_super_e));
            if (!dir.exists()) dir.mkdirs();
            cache = new File(dir, name);
            ContentResolver cr = c.getContentResolver();
            is = cr.openInputStream(uri);
            // An existing file whose length equals the stream's available() count is reused
            // without copying.
            if (!cache.exists() || is.available() != cache.length()) {
                fos = new FileOutputStream(cache);
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            }
        } catch (Exception e) {
            // Any failure returns null; the finally block closes whichever streams were opened.
            e.printStackTrace();
            cache = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cache;
    }

    /**
     * 非中文语言环境下去除中文标点
     *
     * @param context 上下文
     * @param source  源文本
     * @return 返回修改后的文本
     */
    public static String removePunctuation(Context context, String source) {
        // Only the first locale's language is checked. Example: in an English locale "。.！!"
        // becomes ".!".
        if (!TextUtils.equals("zh", context.getResources().getConfiguration().getLocales().get(0).getLanguage())) {
            source = source.replaceAll("[，。、？！；：“”‘’（）《》【】「」]", "");
        }
        return source;
    }
}
