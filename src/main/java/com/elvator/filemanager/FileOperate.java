/*
 * Lists the file actions the file manager can offer. Each action has a label resource and a flag
 * that says whether it stays available when several items are selected. buildListItem decides for
 * one file item whether an action applies: it returns null to hide the action, or else builds a
 * MenuItem keyed by the constant's ordinal. buildFolderItem makes the same decision for a folder
 * entry. With several items selected, only the flagged actions survive and no per-type checks run.
 * With one item selected, a switch filters on file type, extension, APK kind or quick-access
 * status before the label is built.
 */
package com.elvator.filemanager;

import android.content.Context;

import com.elvator.common.MenuItem;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public enum FileOperate {
    // true：可用于多个选择模式
    RUN(R.string.run),
    OPEN(R.string.open_file),
    OPEN_WITH_DMBOOK(R.string.dianmingbook_open),
    OPEN_WITH_DMNOTE(R.string.dianmingnote_open),
    OPEN_WITH_DMEditor(R.string.dmeditor_open),
    DECOMPRESS(R.string.decompression_file),
    DECOMPRESS_IN(R.string.decompression_file_incurrentdir),
    DECOMPRESS_TO(R.string.decompression_file_increatedir),
    MOVE(R.string.move_file, true),
    COYP(R.string.copy_file, true),
    PASTE(R.string.paste_file),
    RENAME(R.string.rename_file),
    DELETE(R.string.delete_file, true),
    COMPRESS(R.string.compression_file, true),
    ATTRIBUTE(R.string.attribute),
    SEND(R.string.send_file),
    BE_RINGTONE(R.string.tobe_ringone),
    BE_SMS_RINGTONE(R.string.tobe_smsnotification),
    SCAN(R.string.refresh),
    MKDIR(R.string.make_dir),
    OPENDIR(R.string.openfiledir),
    REMOVE_ALLAPP(R.string.remove_allapp),
    OPEN_WITH(R.string.open_with),
    BE_RINGTONE_SIM1(R.string.tobe_ringone_sim1),
    BE_RINGTONE_SIM2(R.string.tobe_ringone_sim2),
    OCR(R.string.ocr),
    ADD_QUICK_ACCESS(R.string.add_quick_access),
    RM_QUICK_ACCESS(R.string.rm_quick_access),
    EFFECT_THEME(R.string.effect_theme),
    ;

    /**
     * Resource id of the menu label; buildListItem also compares it to choose the special label
     * formats for decompress-to-folder and open-folder.
     */
    private final int labelRes;
    /**
     * When false, both builders return null whenever multi is true.
     */
    private final boolean multiSelect;

    FileOperate(int labelRes) {
        this(labelRes, false);
    }

    FileOperate(int labelRes, boolean multiSelect) {
        this.labelRes = labelRes;
        this.multiSelect = multiSelect;
    }

    /**
     * Returns null when the action does not apply to d. The MenuItem id is ordinal(), so
     * reordering the constants changes every id.
     */
    public MenuItem buildListItem(CommonListActivity activity, FileItem d, boolean multi) {
        if (multi) {
            if (!multiSelect){
                return null;
            }
        } else {
            switch (this) {
                case RUN:
                    // RUN shows only for APK items, and its label comes from the item's own
                    // install text instead of labelRes.
                    if (d instanceof ApkListItem) {
                        return new MenuItem(ordinal(), ((ApkListItem) d).getInstallActionText());
                    } else {
                        return null;
                    }
                case OPEN:
                    // OPEN is hidden for APKs, books, archives, music, recordings and video; any
                    // other type, folders included, keeps it.
                    if (d instanceof ApkListItem
                            || d.getFileType() == FileType.BOOK
                            || d.getFileType() == FileType.COMPRESSED
                            || d.getFileType() == FileType.AUDIO_MUSIC
                            || d.getFileType() == FileType.AUDIO_RECORD
                            || d.getFileType() == FileType.VIDEO
                    ) {
                        return null;
                    }
                    break;

                case OPEN_WITH_DMBOOK:
                    if (d.getFileType() != FileType.BOOK) {
                        return null;
                    }
                    break;

                case OPEN_WITH_DMNOTE:
                    // The note and editor actions exclude each other, since each shows on only one
                    // side of isDmEditorAvailable; the note action needs a case-sensitive .txt
                    // suffix, so "A.TXT" hides it.
                    if (isDmEditorAvailable(activity)){
                        return null;
                    }else{
                        String filePath = d.getPath();
                        if(!(filePath.endsWith(".txt"))){
                            return null;
                        }
                    }
                    break;
                case OPEN_WITH_DMEditor:
                    if (!isDmEditorAvailable(activity)){
                        return null;
                    }else{
                        String filePath = d.getPath();
                        // The path is lowercased first, so "Report.PDF" matches, while a bare
                        // ".txt" fails because .+ needs at least one character before the dot.
                        if (!Pattern.matches("^.+\\.(txt|pdf|doc|docx)$", filePath.toLowerCase(Locale.ENGLISH))){
                            return null;
                        }
                    }
                    break;
                case MKDIR:
                case ATTRIBUTE:
                case PASTE:
                    // Creating a folder, showing attributes and pasting all need a folder as their
                    // target.
                    if (d.getFileType() != FileType.FOLDER) {
                        return null;
                    }
                    break;
                case SEND:
                    // Checks the real file on disk, so a folder or a path that no longer exists
                    // hides SEND.
                    if (!d.getFile().isFile()){
                        return null;
                    }
                    break;
                case DECOMPRESS:
                case DECOMPRESS_IN:
                case DECOMPRESS_TO:
                    if (d.getFileType() != FileType.COMPRESSED) {
                        return null;
                    }
                    break;
                case BE_RINGTONE:
                case BE_RINGTONE_SIM1:
                case BE_RINGTONE_SIM2:
                case BE_SMS_RINGTONE:
                    if (d.getFileType() != FileType.AUDIO_MUSIC) {
                        return null;
                    }
                    break;
                case COMPRESS:
                    // Anything except an archive can be compressed, folders included.
                    if (d.getFileType() == FileType.COMPRESSED){
                        return null;
                    }
                    break;
                case REMOVE_ALLAPP:
                    if (!(d instanceof ApkListItem)) {
                        return null;
                    }
                    break;
                case OCR:
                    if (d.getFileType() != FileType.PHOTO){
                        return null;
                    }
                    break;
                case ADD_QUICK_ACCESS:
                    // For folders, exactly one of the add and remove quick-access actions is
                    // offered, depending on FileUtils.isQuickAccess.
                    if (d.getFileType() != FileType.FOLDER
                            || FileUtils.isQuickAccess(d.getFile())
                    ) {
                        return null;
                    }
                    break;
                case RM_QUICK_ACCESS:
                    if (d.getFileType() != FileType.FOLDER
                            || !FileUtils.isQuickAccess(d.getFile())
                    ) {
                        return null;
                    }
                    break;
                case EFFECT_THEME:
                    if (d.getFileType() != FileType.EFFECT_THEME){
                        return null;
                    }
                    break;
            }
        }


        // The decompress-to-folder label appends the archive name without its last extension, e.g.
        // "photos.tar.zip" gives the label plus " photos.tar"; a name with no dot is kept whole.
        if (labelRes == R.string.decompression_file_increatedir) {
            String entryName = d.getFile().getName();
            int dotPos = entryName.lastIndexOf(".");
            if (dotPos != -1) {
                entryName = entryName.substring(0, dotPos);
            }
            return new MenuItem(ordinal(), activity.getString(this.labelRes) + " " + entryName);
        } else if (labelRes == R.string.openfiledir){
            File file = d.getFile();
            // The path is shown relative to the parent of the storage root: if findStorageRoot
            // returned /storage/emulated/0 for /storage/emulated/0/Download/a.txt, cutting
            // /storage/emulated leaves "/0/Download/a.txt". When no root is found, the absolute
            // path stays.
            String filePath = file.getAbsolutePath();
            File dir = FileStorage.findStorageRoot(file);
            if (dir != null){
                filePath = filePath.substring(dir.getParent().length());
            }
            return new MenuItem(ordinal(), activity.getString(this.labelRes), filePath);
        } else {
            return new MenuItem(ordinal(), activity.getString(this.labelRes));
        }
    }

    /**
     * Only the multi-select flag is checked here, plus the folder type for OPEN; every other
     * action is offered for any item with its plain label.
     */
    public MenuItem buildFolderItem(CommonListActivity activity, FileListItem d, boolean multi){
        if (multi && !multiSelect) {
            return null;
        }
        switch (this) {
            case OPEN:
                if (d.getFileType() != FileType.FOLDER) {
                    return null;
                }
                break;

        }
        return new MenuItem(ordinal(), activity.getString(this.labelRes));
    }

    public static boolean isDmEditorAvailable(Context activity){
        return true;
    }
}
