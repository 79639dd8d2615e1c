/*
 * Builds and runs the action menu for one file or folder, or a selection of several, on storage
 * reached through DocumentFile. A constructor records the target and the selected items.
 * fillListView asks each FileOperate for a menu row. onCmdItemClicked matches the clicked row back
 * to its operate and runs open, copy or move to the clipboard, rename, delete or spoken
 * attributes. Most actions then call mActivity.back() to leave the menu.
 */
package com.elvator.filemanager;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import android.support.v4.provider.DocumentFile;

import com.elvator.common.CommonItem;
import com.elvator.common.Config;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class DocumentOperateFragment extends CommonListFragment {
    private final BaseFileListFragment listFragment;
    private final FileListItem target;
    /**
     * True only when the list constructor got more than one item; it chooses the prompt text, how
     * the menu rows are built and the wording of the delete confirmation.
     */
    private final boolean multiple;
    private final FileOperate[] operates;
    private final List<FileListItem> selectedItems = new ArrayList<>();

    public DocumentOperateFragment(CommonListActivity activity, BaseFileListFragment listFragment, FileListItem target, FileOperate... operates) {
        super(activity);
        this.listFragment = listFragment;
        this.target = target;
        selectedItems.add(target);
        this.operates = operates;
        multiple = false;
    }

    public DocumentOperateFragment(CommonListActivity activity, BaseFileListFragment listFragment, List<FileListItem> target, FileOperate... operates) {
        super(activity);
        this.listFragment = listFragment;
        // The first item stands for the whole selection when rows are built, the prompt is chosen,
        // attributes are spoken and a file is opened or renamed.
        this.target = target.get(0);
        selectedItems.addAll(target);
        this.operates = operates;
        multiple = target == null ? false : target.size() > 1;
    }

    @Override
    public void fillListView(List<CommonItem> listModel) {
        for (FileOperate operate : operates) {
            // An operate that returns null for this target adds no row to the menu.
            MenuItem item = operate.buildFolderItem(mActivity, target, multiple);
            if (item != null) listModel.add(item);
        }
    }

    @Override
    public String getPromptText() {
        return multiple || !target.getFile().isDirectory() ? mActivity.getString(R.string.fileoperatemenu_w)
                : mActivity.getString(R.string.diroperatemenu_w);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        // Setting rows toggle their value in place and belong to no operate.
        if (item instanceof SettingListItem) {
            ((SettingListItem) item).toggleValue(this);
            return;
        }
        FileOperate operate = null;
        // A row is tied to its operate by cmdStrId holding the enum ordinal, so the row built with
        // cmdStrId 2 matches the third FileOperate constant.
        for (FileOperate operate1 : operates) {
            if (item.cmdStrId == operate1.ordinal()) {
                operate = operate1;
                break;
            }
        }
        switch (operate) {
            case OPEN:
                if (target.getFileType() == FileType.FOLDER) {
                    // For a folder the menu is closed before openFile enters the folder's page; on
                    // a FileListPage, skipNextFill is called before that back.
                    if (listFragment instanceof FileListPage)
                        ((FileListPage) listFragment).skipNextFill();
                    mActivity.back();
                }
                openFile(mActivity, target);
                break;
            case COYP:
            case MOVE:
                // True means copy; the whole selection goes to the clipboard, not just the target.
                FileOperateFragment.setClipboard(operate == FileOperate.COYP, selectedItems);
                SpeakServiceClient.getInstance().speak(mActivity
                        .getString(operate == FileOperate.COYP ? R.string.copied : R.string.filemoved));
                mActivity.back();
                break;
            case RENAME:
                rename();
                break;
            case DELETE:
                confirmDelete();
                break;
            case ATTRIBUTE:
                showAttributes();
                break;
            default:
                break;
        }
    }

    /**
     * 打开目标文件。
     */
    public static void openFile(CommonListActivity context, FileListItem fli) {
        if (fli.getFileType() == FileType.FOLDER) {
            context.enter(new FileListPage(context, fli));
            return;
        }
        try {
            DocumentFile file = fli.getFile();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the content URI of
            // this app's document.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileUriUtils.fixDataDirUri(file), fli.getMimeType());
            intent.putExtra("title", file.getName());
            intent.putExtra("isLocal", true);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAttributes() {
        DocumentFile file = target.getFile();
        StringBuilder sb = new StringBuilder();
        // Spoken and shown as size, type name and file name joined by commas.
        sb.append(FileStorage.formatSize(FileUtils.getDocumentSize(file)));
        sb.append(",");
        sb.append(target.getTypeName());
        sb.append(",");
        sb.append(target.getFileName());
        SpeakServiceClient.getInstance().speakOnce("[n2]" + sb.toString());
        Toast.makeText(mActivity, sb.toString(), Toast.LENGTH_SHORT).show();
    }

    private void confirmDelete() {
        String confirm = multiple ? mActivity.getString(R.string.del_file_selected_w)
                : target.getFile().isDirectory()
                ? mActivity.getString(R.string.del_dir_w, target.getFileName())
                : mActivity.getString(R.string.del_file_w, target.getFileName());

        ConfirmDialog.open(mActivity, confirm, new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean res) {
                if (res) {
                    // With several items, &= still runs every delete after one fails, and the
                    // result is false if any single delete failed.
                    boolean delete_successfull = true;
                    if (multiple) {
                        DocumentFile f;
                        // 批量执行删除命令
                        for (FileListItem fli : selectedItems) {
                            f = fli.getFile();
                            delete_successfull &= f.delete();
                        }
                    } else {
                        delete_successfull = target.getFile().delete();
                    }
                    SpeakServiceClient.getInstance().speak(delete_successfull ? mActivity.getString(R.string.deleted_successfull)
                            : mActivity.getString(R.string.delete_failed));
                    // The first back closes the menu; if getListModel() is then empty, back runs
                    // once more to leave one further level.
                    mActivity.back();
                    if (getListModel().isEmpty()) {
                        mActivity.back();
                    }
                }
            }
        });
    }

    private void rename() {
        final String fileName = target.getFileName();
        // Unless AllowChangeFileSuffix is set, a file whose name has a dot is edited without its
        // extension. For example, "notes.txt" gives baseName "notes" and suffix ".txt", and that
        // suffix is appended to the new name. Folders and names without a dot are edited whole,
        // with the suffix empty.
        final String baseName = !Config.getInstance().valueOr("AllowChangeFileSuffix", false)
                && target.getFile().isFile()
                && (fileName.lastIndexOf(".") == -1 ? false : true)
                ? fileName.substring(0, fileName.lastIndexOf("."))
                : fileName;
        final String suffix = fileName.substring(baseName.length());
        InputDialog.openInput(this, mActivity.getString(R.string.input_newfile_name), baseName, 1,
                InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(final String newName) {
                        // When the input equals the shown base name, nothing is renamed and the
                        // menu stays open.
                        if (!TextUtils.equals(newName, baseName)) {
                            if (target.getFile().renameTo(newName + suffix)) {
                                target.setFile(target.getFile());
                            }
                            // The menu closes after any changed input, whether or not renameTo
                            // succeeded.
                            mActivity.back();
                        }
                    }
                });
    }
}
