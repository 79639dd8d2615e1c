/*
 * Helps reach files under Android/data on Android 11 and later through the Storage Access
 * Framework. It maps file paths to external-storage tree Uri strings, checks persisted read grants
 * against them, opens the folder picker at a path and builds shareable Uris for plain files.
 * needsSafAccess decides when this route applies, requestTreeAccess asks for a grant, and
 * hasPersistedPermission tells whether an earlier grant still covers a path.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.content.FileProvider;

import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.List;

public class FileUriUtils {

    /**
     * Works on the Uri string only; a Uri that does not contain the Android/data tree prefix is
     * returned unchanged.
     */
    public static Uri fixDataDirUri(DocumentFile uriDocument) {
        Uri treeUri = uriDocument.getUri();
        String uriString = treeUri.toString();

        // 把 Android/data 的 treeUri 转成根目录 treeUri
        uriString = uriString.replace(
                "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary",
                "content://com.android.externalstorage.documents/tree/primary%3A/document/primary"
        );

        return Uri.parse(uriString);
    }

    @SuppressLint("NewApi")
    public static boolean hasPersistedPermission(Context context, File file) {
        ContentResolver resolver = context.getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();
        String expectedUri = toSafUriString(file.getAbsolutePath());

        for (UriPermission permission : permissions) {
            // This is a prefix match on whole folder names, so a grant on a parent tree covers
            // every path beneath it. For example, a grant ending in "primary%3AAndroid%2Fdata"
            // matches the string built for /storage/emulated/0/Android/data/x.
            String granted = permission.getUri().toString();
            // A grant ending in the encoded colon is a volume root and already ends at a
            // separator. Any other grant gets an encoded slash appended, so that a grant on
            // Android%2Fdata does not match Android%2Fdata2.
            String grantedPrefix = granted.endsWith("%3A") ? granted : granted + "%2F";
            if (permission.isReadPermission()
                    && (expectedUri.equals(granted) || expectedUri.startsWith(grantedPrefix))) {
                return true;
            }
        }
        return false;
    }

    // 将路径转换成 SAF Uri 字符串
    public static String toSafUriString(String absolutePath) {
        // Expects a path under /storage/emulated/0/, so /storage/emulated/0/Android/data/x becomes
        // this base followed by Android%2Fdata%2Fx.
        String base = "content://com.android.externalstorage.documents/tree/primary%3A";
        String convertedPath = absolutePath
                .replace("/storage/emulated/0/", "")
                .replace("/", "%2F");
        return base + convertedPath;
    }

    public static boolean isAndroidDataPath(String absolutePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;

        // Matches the folder itself or anything beneath it, but not a sibling such as
        // Android/data2.
        return absolutePath.equals("/storage/emulated/0/Android/data")
                || absolutePath.startsWith("/storage/emulated/0/Android/data/");
    }

    public static void requestTreeAccess(Activity activity, File file, int code) {
        String uriStr = toSafUriString(file.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Read, write, persistable and prefix grants are requested so that the chosen tree can be
        // persisted and also covers its subfolders.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        Uri uri = Uri.parse(uriStr);
        DocumentFile documentUri = DocumentFile.fromTreeUri(activity, uri);
        Uri persistedUri = documentUri.getUri();

        // The picker opens at the requested folder, and its result comes back to the activity
        // under the given request code.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, persistedUri);
        activity.startActivityForResult(intent, code);
    }

    public static boolean needsSafAccess(File target) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        String path = target.getAbsolutePath();
        return isAndroidDataPath(path);
    }

    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
