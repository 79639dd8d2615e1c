/*
 * Reads the package name and file size of an APK archive on disk, reaching the platform's
 * PackageParser and AssetManager classes through reflection. open builds the reader and parses at
 * once. parseApk uses whichever PackageParser constructor and parsePackage signature exists, takes
 * the applicationInfo field from the parsed result, loads the archive's resources to resolve its
 * label, and then stores the package name. Any early return or exception leaves packageName null,
 * so callers must check getPackageName.
 */
package com.elvator.common.file;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ApkInfoReader {

    private Context context;
    private File file;
    private String packageName;

    /**
     * Captured once in the constructor; File.length gives 0 for a missing file, and neither
     * parsing nor delete updates it.
     */
    private long size;

    private ApkInfoReader(Context context, String filePath) {
        this.context = context;

        file = new File(filePath);
        size = file.length();
    }

    public static ApkInfoReader open(Context context, String filePath) {
        ApkInfoReader reader = new ApkInfoReader(context, filePath);

        reader.parseApk();
        return reader;
    }

    /**
     * Each reflective step can throw; the single catch prints the trace and leaves packageName
     * unset.
     */
    private void parseApk() {
        try {
            Class<?> packageParseClass = Class
                    .forName("android.content.pm.PackageParser");

            Object packageParserObject = null;

            Method parsePackageMethod = null;
            Object[] parsePackageParams = null;
            // 先尝试带一个参数的构造函数，不存在时再使用默认构造函数
            Constructor<?> packageParserConstructor = null;
            // getConstructor throws NoSuchMethodException when that signature is absent; the empty
            // catch leaves the constructor null, which sends control to the no-argument branch
            // below.
            try {
                packageParserConstructor = packageParseClass
                        .getConstructor(String.class);
            } catch (NoSuchMethodException e) {
            }

            if (packageParserConstructor != null) {
                packageParserObject = packageParserConstructor
                        .newInstance(file.getPath());

                // This parsePackage signature takes display metrics, so default ones are built;
                // the trailing 0 passes no parse flags.
                DisplayMetrics metrics = new DisplayMetrics();
                metrics.setToDefaults();
                parsePackageMethod = packageParseClass.getDeclaredMethod(
                        "parsePackage", File.class, String.class,
                        DisplayMetrics.class, int.class);
                parsePackageParams = new Object[] { file, file.getPath(),
                        metrics, 0 };
            }

            if (packageParserObject == null) {
                packageParserObject = packageParseClass.getConstructor()
                        .newInstance();
                parsePackageMethod = packageParseClass.getDeclaredMethod(
                        "parsePackage", File.class, int.class);
                parsePackageParams = new Object[] { file, 0 };
            }

            Object packageObj = parsePackageMethod.invoke(packageParserObject,
                    parsePackageParams);
            // A null parse result ends parsing with packageName still null.
            if (packageObj == null) {
                return;
            }

            Field applicationInfoField = packageObj.getClass()
                    .getDeclaredField("applicationInfo");
            if (applicationInfoField.get(packageObj) == null) {
                return;
            }
            ApplicationInfo appInfo = (ApplicationInfo) applicationInfoField
                    .get(packageObj);

            Class<?> assetMagCls = Class
                    .forName("android.content.res.AssetManager");
            // A fresh AssetManager pointed at the archive path lets resource ids from the parsed
            // ApplicationInfo resolve against the APK's own resources rather than this app's.
            Object assetMag = assetMagCls.newInstance();
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
                    "addAssetPath", String.class);
            assetMag_addAssetPathMtd.invoke(assetMag, file.getPath());

            Class<Resources> resourceCls = Resources.class;
            Resources res = context.getResources();

            // Resources is built from that AssetManager with the current context's display metrics
            // and configuration, so lookups use this device's density and locale.
            Constructor<Resources> resCt = resourceCls.getConstructor(
                    assetMag.getClass(), res.getDisplayMetrics().getClass(),
                    res.getConfiguration().getClass());
            res = resCt.newInstance(assetMag, res.getDisplayMetrics(),
                    res.getConfiguration());

            PackageManager pm = context.getPackageManager();

            String name = null;
            String pkgName = null;
            String versionName = null;
            int versionCode = 0;

            if (appInfo == null) {
                return;
            }

            if (appInfo.icon != 0) {
                @SuppressWarnings("unused")
                Drawable icon = res.getDrawable(appInfo.icon);
            }
            // A label resource id is read from the APK; otherwise loadLabel is used, and an empty
            // result falls back to the file name, e.g. app.apk.
            if (appInfo.labelRes != 0) {
                name = res.getText(appInfo.labelRes).toString();
            } else {
                name = appInfo.loadLabel(pm).toString();
                if (name == null || "".equals(name)) {
                    name = file.getName();
                }
            }

            pkgName = appInfo.packageName;

            PackageInfo packInfo = pm.getPackageArchiveInfo(file.getPath(),
                    PackageManager.GET_SIGNATURES);
            if (packInfo != null) {
                versionName = packInfo.versionName;
                versionCode = packInfo.versionCode;
            }

            // Assigned last, so a non-null package name means every step above succeeded.
            packageName = pkgName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public long getSize() {
        return size;
    }

    /**
     * Removes the archive from disk; the cached size and package name stay readable.
     */
    public void delete() {
        file.delete();
    }
}
