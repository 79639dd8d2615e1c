/*
 * Exports one note's content as a .txt file, either to a default folder under the app cache
 * directory or to a folder chosen through DirectorySelector. The chosen folder comes back through
 * onActivityResult. Both routes pass through noteSaveAsTxt, which cleans the title into a file
 * name, makes sure the folder exists and asks before overwriting. saveNote then writes the text
 * and speaks whether it worked.
 */
package com.elvator.notepad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class ExportFragment extends CommonListFragment {

    private final NoteBean nb;

    public ExportFragment(CommonListActivity activity, NoteBean nb) {
        super(activity);
        this.nb = nb;
    }

    @Override
    public void fillListView(List<CommonItem> lstItem) {
        // The default path is the cache directory's absolute path joined directly to the string
        // resource; no separator is added here.
        lstItem.add(new CommandListItem(mActivity.getString(R.string.export_to_the_defau),
                commandListItem -> noteSaveAsTxt(CommonUtils.getCacheDir(mActivity).getAbsolutePath() + mActivity.getString(R.string.note_default_save_path))));
        lstItem.add(new CommandListItem(mActivity.getString(R.string.export_to_autodirec), new CommandListItem.OnClickedEvent() {
            @Override
            public void onClicked(CommandListItem commandListItem) {
                Intent intent = new Intent(mActivity, DirectorySelector.class);
                // Request code 2 must match the case handled in onActivityResult.
                mActivity.startActivityForResult(intent, 2);
            }
        }));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.please_select_the_e);
    }

    private void noteSaveAsTxt(String targetPath) {
        // Removes spaces and the characters \ / : * ? " < > |. For example, the title " My: Notes?
        // " becomes "MyNotes".
        String fileName = nb.getTitle().trim().replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "");
        // The cleaned name must be 1 to 254 characters long.
        if (fileName.length() == 0 || fileName.length() >= 255) {
            // 文件名有误
            SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.failed_to_save_inv_1));
            return;
        }

        // 创建目标目录
        File targetFolder = new File(targetPath);
        // This reads as (!mkdirs && !exists) || isFile. mkdirs returns false for a folder that
        // already exists, and exists then lets it pass. A path that is a regular file is refused.
        if (!targetFolder.mkdirs() && !targetFolder.exists() || targetFolder.isFile()) {
            Fusion.syncForceTTS(mActivity.getString(R.string.save_failed_cannot));
            return;
        }

        // 查看是否存在同名文件
        final String targetFileName = targetPath + File.separator + fileName + ".txt";
        File targetFile = new File(targetFileName);
        // If a file with the same name exists, the user confirms the overwrite; declining writes
        // nothing and says nothing.
        if (targetFile.exists()) {
            ConfirmDialog.open(mActivity, fileName + mActivity.getString(R.string.txt_already_exists), isOK -> {
                if (isOK) {
                    saveNote(targetFileName);
                }
            });
        } else {
            saveNote(targetFileName);
        }
    }

    @SuppressLint("NewApi")
    private void saveNote(String fileName) {
        String content = nb.getContent();
        boolean result = saveNote(fileName, content);
        if (result) {
            // The default location is detected by a substring match, so a chosen path that happens
            // to contain the default-path text also gets the default-location message.
            if (fileName.contains(mActivity.getString(R.string.note_default_save_path))) {
                Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully_1));
            } else {
                Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
            }
        } else {
            SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.save_failed_unable));
        }
    }

    private boolean saveNote(String filePathName, String content) {
        // FileWriter truncates any existing file and encodes with the platform default charset;
        // try-with-resources closes the writer on every path.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filePathName))) {
            bw.write(content);
            bw.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult " + requestCode);
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    String path = data.getStringExtra("FilePathName");
                    Log.d("选择导出到" + path);
                    // A missing path ends handling silently.
                    if (path == null) {
                        break;
                    }
                    File f = new File(path);
                    // The directory is checked again, since the chosen path may have vanished or
                    // changed after selection.
                    if (f.isDirectory()) {
                        noteSaveAsTxt(path);
                    } else {
                        Fusion.syncForceTTS(mActivity.getString(R.string.unable_to_write_to));
                    }
                }
                break;
        }
    }
}
