/*
 * Backs up the notepad's notes and selected preference files into a zip, and restores them from
 * one. Backup runs getBackupFile on a background dialog task: it writes each non-deleted note as a
 * JSON ".note" file into a "notesync" staging directory, adds the matching shared_prefs XML files
 * and zips everything, then hands the zip to Sync.upload. Restore receives a zip through
 * Sync.restore, checks every entry path, unzips into the same staging directory, merges notes with
 * recoverDatabase and replaces the preference contents. Both paths clear the staging directory in
 * a finally block.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.CommonUtils;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.tools.tasks.ZipUtil;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;
import com.elvator.support.file.FileUtil;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NoteSync {
    public static void backup(Activity activity, String accessToken) {
        // The staging directory is cleared after every backup because getBackupFile zips every
        // ".note" file it finds there, so leftovers would be uploaded again.
        final File dir = SyncUtil.syncDir(activity, "notesync");
        final File zipFile = new File(activity.getFilesDir() + File.separator + "note.zip");
        AsyncTaskDialog.open(activity,
                activity.getString(R.string.app_name_notepad),
                activity.getString(R.string.data_ready_to_sync),
                new DefaultAsyncTask() {
                    @Override
                    public Integer doInBackground(AsyncTaskDialog dialog) {
                        try {
                            // 200 means a zip was written; -2 means there were neither notes nor
                            // preference files to zip; -1 means an IOException occurred.
                            return NoteSync.getBackupFile(activity, dir, zipFile) ? 200 : -2;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return -1;
                        }finally {
                            CommonUtils.clearDirectory(dir);
                        }
                    }

                    @Override
                    public boolean onFail(int result) {
                        // -2 speaks the no-data message and -3 the network message; any other
                        // code, including -1, speaks the backup-failed message.
                        if(result==-2){
                            Fusion.syncForceTTS(activity.getString(R.string.no_data_to_sync));//没有可供同步的数据
                        }else if(result==-3){
                            Fusion.syncForceTTS(activity.getString(R.string.no_network_connecti));
                        }else{
                            Fusion.syncForceTTS(activity.getString(R.string.backup_failed_unab));//备份失败，无法创建文件
                        }

                        return true;
                    }

                    @Override
                    public boolean onSuccess() {
                        // Network type 0 first asks for confirmation and shows the zip size; any
                        // other type uploads at once.
                        if (Fusion.getNetworkType(activity) == 0)  {
                            ConfirmDialog.open(activity, activity.getString(R.string.this_synchronized_consume_data_w, Formatter.formatSize(activity, zipFile.length())), confirmed -> {
                                if (confirmed) {
                                    Sync.upload(activity, accessToken, SyncType.SYNC_NOTE, zipFile, true);
                                }
                            });
                        } else {
                            Sync.upload(activity, accessToken, SyncType.SYNC_NOTE, zipFile, true);
                        }

                        return true;
                    }
                });
    }


    /**
     * Base names of the SharedPreferences files included in a backup; both the backup filter and
     * isPrefFile append ".xml" before matching.
     */
    private static final String[] PRE_NAMES = new String[]{ "com.elvator.notepad_preferences", "xprint_sharedkey"};

    /**
     * 拷贝文件
     *
     * @param sourceFile
     * @param targetFile
     * @throws java.io.IOException
     */
    private static void fileCopy_back(File sourceFile, File targetFile) throws IOException {
        // Copies the whole source in one channel transfer, from position 0 to its size; the target
        // is created or truncated when it is opened.
        FileInputStream inputStream = new FileInputStream(sourceFile);
        FileOutputStream outputStream = new FileOutputStream(targetFile);

        FileChannel inputChannel = inputStream.getChannel();
        FileChannel outputChannel = outputStream.getChannel();
        try {
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
        } finally {
            if (inputChannel != null)
                inputChannel.close();
            if (outputChannel != null)
                outputChannel.close();
        }
    }

    /**
     * Matches names exactly, so "xprint_sharedkey.xml" passes but "xprint_sharedkeytemp.xml" does
     * not.
     */
    private static boolean isPrefFile(String name) {
        for (String pre_name : PRE_NAMES) {
            if (TextUtils.equals(pre_name + ".xml", name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves each entry name against baseDir and rejects any entry whose canonical path leaves
     * it; for example "../x.note" throws and aborts the restore.
     */
    private static void checkZipEntries(File zip, File baseDir) throws IOException {
        // The trailing separator stops a sibling directory such as "notesync2" from passing the
        // prefix test.
        String base = baseDir.getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (!new File(baseDir, name).getCanonicalPath().startsWith(base)) {
                    throw new IOException("Invalid zip entry: " + name);
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Returns the first row with this id as a NoteBean, or null when the cursor is null or empty.
     */
    static NoteBean get(ContentResolver contentResolver, int id) {
        Cursor itemCursor = contentResolver.query(DmNoteProvider.CONTENT_URI, null,
                "id=? ",
                (new String[]{String.valueOf(id)}),
                "mdate");
        NoteBean bean = null;
        if (itemCursor != null) {
            if (itemCursor.moveToNext()) {
                bean = NoteBean.fromCursor(itemCursor);
            }
            itemCursor.close();
        }

        return bean;
    }

    public static boolean getBackupFile(Context context, File syncDir, File zipFile) throws IOException {
        File parent = new File(context.getFilesDir().getParent(), "shared_prefs");
        File[] files = parent.listFiles((dir, name) -> {
            for(String pre_name:PRE_NAMES){
                if(TextUtils.equals( pre_name + ".xml", name)){
                    return true;
                }
            }
            return false;
        });

        ContentResolver resolver = context.getContentResolver();
        // Only the ids of rows with del=0 are read here; each full row is then loaded through get,
        // one query per note.
        Cursor itemCursor = resolver.query(DmNoteProvider.CONTENT_URI,
                new String[]{"id"},
                "del=? ",
                (new String[]{"0"}),
                "mdate");
        File[] notes = null;
        if (itemCursor != null) {
            List<NoteBean> list = new ArrayList<>();
            while (itemCursor.moveToNext()) {
                NoteBean bean = get(resolver, itemCursor.getInt(itemCursor.getColumnIndex("id")));
                if(bean!=null){
                    list.add(bean);
                }
            }

            itemCursor.close();

            if(!Fusion.isEmpty(list)){
                for(NoteBean bean : list){
                    // Each note becomes "<id>.note" (for example "7.note"), serialized with
                    // NoteBean.filter as pretty-printed JSON.
                    FileUtil.writeContent(syncDir.getAbsolutePath() + File.separator + bean.getId() + ".note", JSON.toJSONString(bean, NoteBean.filter, SerializerFeature.PrettyFormat));
                }
                // Lists every ".note" file in syncDir, not only those just written, which is why
                // the caller clears the directory.
                notes = syncDir.listFiles((dir, name) -> {
                    Log.d(name);
                    return name.endsWith(".note");//过滤文件
                });
            }
        }

        List<File> fileList = new ArrayList<>();
        if(notes!=null){
            for(int i=0;i<notes.length;i++){
                fileList.add(notes[i]);
            }
        }

        if(files!=null){
            for(int i=0;i<files.length;i++){
                fileList.add(files[i]);
            }
        }

        // True only when at least one note or preference file went into the zip; backup turns
        // false into -2.
        boolean backuped = false;
        if(!fileList.isEmpty()){
            ZipUtil.zipFiles(fileList, zipFile);
            backuped = true;
        }

        return backuped;
    }

    /**
     * Inserts each bean unless a non-deleted row already has the same content and cdate, so
     * restoring the same backup twice does not duplicate notes.
     */
    public static void recoverDatabase(Activity activity, List<NoteBean> list){
        ContentResolver resolver = activity.getContentResolver();

        Cursor itemCursor = resolver.query(DmNoteProvider.CONTENT_URI, new String[]{"content", "cdate"}, "del=? ",
                (new String[]{"0"}), null);

        ContentValues values;
        boolean toInsert;
        for(int i = 0; i < list.size(); i++) {
            values = list.get(i).getContentValues();

            toInsert = true;
            // The one cursor is rewound for every bean; if it is null or empty, every bean is
            // inserted.
            if (itemCursor != null && itemCursor.moveToFirst()) {
                String content;
                String cDate;
                do {
                    content = itemCursor.getString(itemCursor.getColumnIndex("content"));
                    cDate = itemCursor.getString(itemCursor.getColumnIndex("cdate"));

                    if (values.get("content").equals(content) && values.getAsString("cdate").equals(cDate)) {
                        toInsert = false;
                        break;
                    }
                } while(itemCursor.moveToNext());
            }

            if(toInsert){
                resolver.insert(DmNoteProvider.CONTENT_URI, values);
            }
        }

        if(itemCursor!=null){
            itemCursor.close();
        }
    }

    /**
     * The callback returns the inverse of the result, so it returns true when restoring failed,
     * after the failure message has been spoken.
     */
    public static void restore(final Activity activity, String accessToken, int version) {
        Sync.restore(activity, accessToken, SyncType.SYNC_NOTE, version, (file) -> {
            boolean ret = restore(activity, file);
            if(!ret){
                Fusion.syncForceTTS(activity.getString(R.string.failed_to_restore_d));//恢复数据失败
            }
            return !ret;
        });
    }

    public static boolean restore(Activity activity, File file) {
        File syncDir = SyncUtil.syncDir(activity, "notesync");
        try {
            // Every entry is checked before anything is extracted, so a single bad path leaves
            // nothing unzipped.
            checkZipEntries(file, syncDir);
            ZipUtil.unzipFile(file, syncDir.getAbsolutePath());

            // Only top-level ".note" files in the staging directory are read as notes.
            File [] files = syncDir.listFiles((dir, name) -> name.endsWith(".note"));

            if(files!=null){
                List<NoteBean> list = new ArrayList<>();
                for (File f : files) {
                    String content = FileUtil.getContent(f);
                    Log.d(content);
                    list.add(JSON.parseObject(content, NoteBean.class));
                }

                if(!Fusion.isEmpty(list)){
                    recoverDatabase(activity, list);
                }
            }

            // Preference files are handled after the notes, so a backup without them still counts
            // as success.
            files = syncDir.listFiles((dir, name) -> isPrefFile(name));
            if(files==null) {
                return true;
            }

            // Each backed-up XML is copied into shared_prefs as "<name>temp.xml" so the framework
            // can load it as preferences named "<name>temp". Its entries are then written through
            // the live preferences' editor, so the already-loaded in-memory values change as well.
            for (int i = 0; i < files.length; i++) {
                File prefFile = files[i];
                String prefName = prefFile.getName();
                // Strips the four-character ".xml" suffix; for example "xprint_sharedkey.xml"
                // becomes "xprint_sharedkey".
                prefName = prefName.substring(0, prefName.length() - 4);

                //临时文件
                File tempFile = new File(activity.getFilesDir().getParent(), "shared_prefs/" + prefName + "temp.xml");

                //复制xml到临时文件
                fileCopy_back(prefFile, tempFile);

                //声明原xml的SharedPreferences
                SharedPreferences mSharedPreferences = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);

                //声明临时xml的sharedPreferences
                SharedPreferences mSharedPreferencesTemp = activity.getSharedPreferences(prefName + "temp", Context.MODE_PRIVATE);

                //声明原xml的SharedPreferences编辑器
                SharedPreferences.Editor mEditor = mSharedPreferences.edit();

                //删除原xml的内容
                mEditor.clear();

                // The editor applies clear() before the puts when it commits, so keys missing from
                // the backup are removed and every key in the backup is kept.
                Map<String, ?> keys = mSharedPreferencesTemp.getAll();//获取XML文档内容

                for (Map.Entry<String, ?> entry : keys.entrySet()) {

                    String key = entry.getKey();

                    Object object = entry.getValue();

                    // Boolean, String, Integer, Float, Long and string-set values are copied.
                    if (object instanceof Boolean) {
                        //复制
                        mEditor.putBoolean(key, (Boolean) object);

                    } else if (object instanceof String) {
                        //复制
                        mEditor.putString(key, (String) object);

                    } else if (object instanceof Integer) {
                        //复制
                        mEditor.putInt(key, (Integer) object);

                    } else if (object instanceof Float) {
                        //复制
                        mEditor.putFloat(key, (Float) object);
                    } else if (object instanceof Long) {
                        mEditor.putLong(key, (Long) object);
                    } else if (object instanceof Set) {
                        // getAll returns only string sets for Set values, so the unchecked cast
                        // matches what it stores.
                        mEditor.putStringSet(key, (Set<String>) object);
                    }
                }
                //提交修改结果
                mEditor.commit();

                //删除临时文件
                tempFile.delete();
                // deleteSharedPreferences is looked up reflectively; if the lookup or call fails,
                // the exception is printed and the loop goes on, and the temp XML has already been
                // deleted.
                try {
                    //删除临时文件的SharedPreferences
                    Method method = Context.class.getDeclaredMethod("deleteSharedPreferences", String.class);

                    method.invoke(activity, prefName + "temp");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        } catch (Exception e) {
            // Any exception, including an invalid zip entry or a JSON parse error, makes the
            // method return false; the finally block clears the staging directory in both cases.
            e.printStackTrace();
        } finally {
            CommonUtils.clearDirectory(syncDir);
        }
        return false;
    }
}
