/*
 * Shows the action menu for one note and carries out the chosen action. fillListView builds menu
 * items whose cmdStrId selects the branch taken in onCmdItemClicked: advanced edit, edit, delete,
 * copy, export, print, or toggle favorite. The held NoteBean is changed in place and saved through
 * ND. Actions that change the note's list state report it through handler.onRefreshRequest.
 */
package com.elvator.notepad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.ClipboardManager;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class NoteViewFragment extends CommonListFragment {
    /**
     * This instance is changed directly by the delete and favorite actions before it is saved.
     */
    private final NoteBean note;

    public NoteViewFragment(CommonListActivity activity,
                            NoteBean note,
                            RefreshRequestHandler handler) {
        super(activity,  handler);
        this.note = note;
    }

    /**
     * Uses the older text clipboard, which takes only the content.
     */
    private void addIntoClipboard() {
        ClipboardManager clipboard =(ClipboardManager) mActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
        clipboard.setText(note.getContent());
    }

    @SuppressLint("NewApi")
    private void addIntoClipboardApi11() {
        // The clip is labelled with the note title and carries the content as plain text.
        android.content.ClipboardManager clipboard =(android.content.ClipboardManager) mActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(note.getTitle(), note.getContent());
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        // Each item's cmdStrId is the string id of its own label; the favorite toggle below uses 0
        // instead, and onCmdItemClicked dispatches on these values.
        list.add(new MenuItem(R.string.super_edit, mActivity.getString(R.string.super_edit))); //编辑
        list.add(new MenuItem(R.string.note_modify, mActivity.getString(R.string.note_modify))); //编辑
        list.add(new MenuItem(R.string.note_del, mActivity.getString(R.string.note_del))); //删除
        list.add(new MenuItem(R.string.note_copy, mActivity.getString(R.string.note_copy))); //复制到剪贴板
        list.add(new MenuItem(R.string.note_export, mActivity.getString(R.string.note_export))); //导出
        // common 1 shows the remove label, any other value the add label; both items dispatch to
        // the same toggle.
        if(note.getCommon()==1) {// remove from common list
            list.add(new MenuItem(0, mActivity.getString(R.string.remove_favorite_not)));
        } else { // add into common list
            list.add(new MenuItem(0, mActivity.getString(R.string.add_favorite_notes)));
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.notes_operation_int);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Request code 3 matches the one passed to startForNote; the row is then updated from the
        // in-memory note whatever resultCode is.
        if(requestCode == 3) {// 编辑
            ND.update(mActivity.getContentResolver(), note);
        }
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        if (item.cmdStrId == R.string.super_edit) {// 编辑
            ContentDetailEditor.startForNote(mActivity, note.getId(), note.getContent(), 3);
        } else if (item.cmdStrId == R.string.note_modify) {// 编辑
            new NoteCreater(mActivity).updateNode(note, handler);
        } else if (item.cmdStrId == R.string.note_del) {// 删除
            ConfirmDialog.open(mActivity, mActivity.getString(R.string.del_note_w), (value) ->{
                if (value) { // 删除当前的笔记
                    ContentResolver resolver = mActivity.getContentResolver();
                    // Deletion only sets del to 1 and saves the note, so NoteSync's del=0 queries
                    // skip it from then on.
                    note.setDelete(1);
                    ND.saveNote(mActivity, resolver, note,false);

                    Fusion.syncForceTTS(mActivity.getString(R.string.note_deleted_succes));

                    handler.onRefreshRequest(note);
                    // The first back leaves this menu; if ND.TotalCount is 0 and the level is
                    // above 1, a second back also leaves the list.
                    mActivity.back();
                    if(ND.TotalCount == 0 && mActivity.mCurrentLevel > 1) {
                        mActivity.back();
                    }
                }
            });
        } else if (item.cmdStrId == R.string.note_copy) {// 复制到剪贴板
            // ClipData needs API 11, so older devices fall back to the text clipboard.
            if(Build.VERSION.SDK_INT >= 11) {
                addIntoClipboardApi11();
            } else {
                addIntoClipboard();
            }
            Fusion.syncTTS(mActivity.getString(R.string.note_content_has_be));
        } else if (item.cmdStrId == R.string.note_export) {// export
            mActivity.enter(new ExportFragment(mActivity, note));
        } else if (item.cmdStrId == R.string.note_print) {// 打印小票
            XprinterSettings settings = new XprinterSettings(mActivity);
            SharedPreferences mSharedPreferences = settings.getSharedPreferences();

            //设置默认连接的蓝牙。
            BluetoothDevice mBluetoothDevice = settings.getBluetoothDevice(mSharedPreferences.getString(
                    "xprint_addr", null));
            // The printer address is read from "xprint_addr"; with no device or an unbonded one,
            // the user is told and sent to the printer settings.
            if (mBluetoothDevice == null
                    || mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {// 蓝牙没有连接！
                Fusion.syncForceTTS(mActivity.getString(R.string.bluetooth_printing));
                mActivity.enter(new XprinterSettings(mActivity));
            } else {
                // The title is printed only when the print-title setting is on; otherwise null is
                // passed.
                boolean printTitle = settings.getPrintType(mActivity, XprinterKeyUtils.PRINT_TITLE);
                String content = settings.getContent(note);

                settings.printBill(printTitle ? note.getTitle() : null, content);
            }
        } else if(item.cmdStrId == 0) { // 加入常用列表
            // Only adding is limited by ND.commonAddEnable; removing a favorite always proceeds.
            if(note.getCommon() == 0 && !ND.commonAddEnable(mActivity.getContentResolver())) {
                Fusion.syncTTS(mActivity.getString(R.string.the_number_of_frequ));//您设置常用的笔记数目已超出最大限制
                return;
            }
            // Toggles between 0 and 1; for example common 0 gives 1, and 1 gives 0.
            int flag = 1 - note.getCommon();

            ContentResolver resolver = mActivity.getContentResolver();
            note.setCommon(flag);
            ND.saveNote(mActivity, resolver, note, false);
            Fusion.syncForceTTS(mActivity.getString(flag == 1 ? R.string.added_successfully : R.string.removed_successfull));

            handler.onRefreshRequest(note);
            refreshFragment();
        }

    }
}
