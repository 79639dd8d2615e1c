/*
 * Tracks a USB storage volume and tells a listener when storage state changes. register hooks a
 * receiver for volume-state and USB attach or detach broadcasts, which call refreshUsbVolume. That
 * method rescans volumes through StorageManager methods reached by reflection and stores the first
 * USB volume's path in the static usbDir, which every instance shares and the static isUsbFile
 * reads. register, refreshUsbVolume and release do nothing unless CommonUtils.isMiWangModel() is
 * true, and release undoes register, so it belongs after it on the same Context.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvator.common.CommonUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class StorageMonitor {
    /**
     * Created on the constructing thread, so that thread needs a Looper; the handler runs the
     * delayed rescans.
     */
    private final Handler handler = new Handler();
    private String usbDescription;
    private VolumeStateListener listener;
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "android.os.storage.action.VOLUME_STATE_CHANGED")) {
                // The extra's value, 0 if absent, goes straight to the listener after the rescan.
                int state = intent.getIntExtra("android.os.storage.extra.VOLUME_STATE", 0);
                refreshUsbVolume(context);
                if (listener != null) {
                    listener.onVolumeStateChanged(state);
                }
            } else if (TextUtils.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_ATTACHED) || TextUtils.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                requestFileAccessPermission(context);
                // The rescan waits 2000 ms after an attach or detach, and then reports state 2
                // whatever the scan found.
                handler.postDelayed(() -> {
                    refreshUsbVolume(context);
                    if (listener != null) {
                        listener.onVolumeStateChanged(2);
                    }
                }, 2000);
            }
        }
    };
    private final IntentFilter intentFilter = new IntentFilter("android.os.storage.action.VOLUME_STATE_CHANGED");

    public StorageMonitor() {
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /**
     * 请求系统允许文件管理器访问所有文件
     */
    private void requestFileAccessPermission(Context context) {
        // Only on devices where CommonUtils.isDmZxModel() is true: a broadcast to one fixed
        // package asks for all-files access.
        if (CommonUtils.isDmZxModel()) {
            Intent intent = new Intent("com.android.broadcast.SYSTEM_OPERATION");
            intent.setPackage("com.elvator.dmoption");
            intent.putExtra("so", "allowFileManagerAllFileAccess");
            context.sendBroadcast(intent);
        }
    }

    public static File usbDir;

    public boolean isUsbMounted() {
        return usbDir != null;
    }

    public interface VolumeStateListener {
        void onVolumeStateChanged(int state);
    }

    public void release(Context context) {
        // Uses the same guard as register, so unregisterReceiver is only reached for a receiver
        // that was registered.
        if (!CommonUtils.isMiWangModel()) {
            return;
        }

        context.unregisterReceiver(volumeReceiver);
        // Drops pending delayed rescans so that none runs after release.
        handler.removeCallbacksAndMessages(null);
        boolean isMusicPlaying = Settings.System.getInt(context.getContentResolver(), "DMMusicPlaying", 0) == 1;
        boolean isBookPlaying = Settings.System.getInt(context.getContentResolver(), "DMBookPlaying", 0) == 1;

        // The copy folder that FileCopyDialog fills is deleted on a background thread, but only
        // when neither of the two system flags reads 1.
        if (!isBookPlaying && !isMusicPlaying) {
            new Thread() {
                @Override
                public void run() {
                    File folder = new File(Environment.getExternalStorageDirectory(), ".dmfilemanager/");
                    FileUtils.deletePath(context, folder);
                }
            }.start();
        }
    }

    /**
     * Refreshes the path and description of the USB volume
     */
    @SuppressLint("NewApi")
    public void refreshUsbVolume(Context context) {
        if (!CommonUtils.isMiWangModel()) {
            return;
        }
        // Both values are cleared first, so a failed or empty scan leaves no USB directory.
        usbDir = null;
        usbDescription = null;
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        try {
            @SuppressWarnings("JavaReflectionMemberAccess") Method getVolumes = StorageManager.class.getMethod("getVolumes");
            @SuppressWarnings("unchecked") List<Object> volumes = (List<Object>) getVolumes.invoke(storageManager);

            for (Object volume : volumes) {
                Class<?> volumeClazz = volume.getClass();
                // 类型 0 为 VolumeInfo.TYPE_PUBLIC
                int type = (int) volumeClazz.getMethod("getType").invoke(volume);
                if (type == 0) {
                    Object disk = volumeClazz.getMethod("getDisk").invoke(volume);
                    usbDescription = (String) disk.getClass().getMethod("getDescription").invoke(disk);
                    boolean isUsb = (boolean) disk.getClass().getMethod("isUsb").invoke(disk);
                    if (usbDescription != null && isUsb) { //遍历到存储为 第一个U盘(TYPE_PUBLIC)
                        usbDir = (File) volumeClazz.getMethod("getPath").invoke(volume);
                        if (usbDir == null) {
                            // When the volume reports no path, the entries of /mnt/media_rw/ are
                            // tried instead. The loop overwrites usbDir on each pass, so the last
                            // listed entry wins.
                            File[] files = new File("/mnt/media_rw/").listFiles();
                            if (files != null) {
                                for (int i = 0; i < files.length; i++) {
                                    usbDir = files[i];
                                }
                            }
                        }
                        // If no path is ready yet, the scan is repeated after 1000 ms, and the
                        // listener is not told on this pass.
                        if (usbDir == null) { // 路径尚未就绪，1 秒后重试
                            handler.postDelayed(() -> refreshUsbVolume(context), 1000);
                            break;
                        }
                        if (listener != null) {
                            listener.onVolumeStateChanged(2);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure ends the scan here, with only a printed stack trace.
            e.printStackTrace();
        }
    }

    public File getUsbDir() {
        return usbDir;
    }

    public String getUsbDescription() {
        return usbDescription;
    }

    /**
     * Registers receiver to listen USB state updating
     */
    public void register(Context context, VolumeStateListener listener) {
        if (!CommonUtils.isMiWangModel()) {
            return;
        }
        requestFileAccessPermission(context);
        this.listener = listener;
        context.registerReceiver(volumeReceiver, intentFilter);
    }

    /**
     * Checks that an item is located on USB
     */
    public static boolean isUsbFile(File item) {
        // Without a mounted USB directory, no file counts as being on USB.
        if (usbDir == null) {
            return false;
        } else {
            return FileStorage.isUnder(item.getAbsolutePath(), usbDir.getAbsolutePath());
        }
    }
}
