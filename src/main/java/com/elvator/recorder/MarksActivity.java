/*
 * Shows the saved marks of one recording file and lets the user search, jump to, rename or delete
 * them. start passes the file's absolute path as the path extra. onCreate opens a RecordDbHelper
 * for that file, then either closes at once with a spoken notice that there are no marks, or
 * enters the mark list. Each list is a CommonListFragment pushed with enter and left with
 * mActivity.back, so search results and the option menu stack on top of the full list. The store
 * stays open for the activity's life.
 */
package com.elvator.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.recorder.bean.Mark;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.List;

public class MarksActivity extends CommonListActivity {
    /**
     * Recording file whose marks are shown; it is also passed to MusicPlayUI when jumping.
     */
    private File markFile;
    private RecordDbHelper markStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // new File throws on a null path, so the activity must be opened with the path extra, as
        // start does.
        String path = getIntent().getStringExtra("path");
        markFile = new File(path);
        markStore = new RecordDbHelper(this, markFile);
        if (!markStore.hasMarks()) {
            Fusion.syncForceTTS(getString(R.string.tag_empty_w));
            finish();
            return;
        }
        showMarkList(null);
    }

    @Override
    protected void onDestroy() {
        // The store is closed before the superclass teardown.
        markStore.close();
        super.onDestroy();
    }

    /**
     * A null keyword builds the full list with a search command first. A keyword builds a results
     * list holding only the marks whose title contains it, matched as a case-sensitive substring.
     */
    private void showMarkList(final String keyword) {
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<CommonItem> data) {
                int markCount = 0;
                if (keyword == null) {
                    data.add(new MenuItem(0, MarksActivity.this.getString(R.string.tag_search)));
                    List<Mark> markList = markStore.getMarks();
                    data.addAll(markList);
                    markCount = markList.size();
                } else {
                    for (Mark mark : markStore.getMarks()) {
                        if (mark.getTitle().contains(keyword)) {
                            markCount++;
                            data.add(mark);
                        }
                    }
                }
                // A list with no marks backs out immediately instead of showing only the search
                // row.
                if (markCount == 0) {
                    mActivity.back();
                }
            }

            @Override
            public String getPromptText() {
                return keyword == null ? MarksActivity.this.getString(R.string.tag_list_interface) : MarksActivity.this.getString(R.string.search_results_inte);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                // The only command row is search. Input is checked against all titles before any
                // results level is entered, so a match is guaranteed there. With no match, a
                // message is spoken and the current list stays.
                InputDialog.openInput(mActivity, MarksActivity.this.getString(R.string.please_enter_tag_ke),
                        null, null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String content) {
                                boolean titleFound = false;
                                for (Mark mark : markStore.getMarks()) {
                                    if (mark.getTitle().contains(content)) {
                                        titleFound = true;
                                        break;
                                    }
                                }
                                if (titleFound) {
                                    showMarkList(content);
                                } else {
                                    Fusion.syncTTS(MarksActivity.this.getString(R.string.correlation_tag_not));
                                }
                            }
                        });
            }

            @Override
            public void onDataItemClicked(CommonItem data) {
                // Data rows are the Mark objects added in fillListView.
                Mark mark = (Mark) data;
                showMarkOptions(mark);
            }
        });
    }

    protected void showMarkOptions(final Mark mark) {
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<CommonItem> data) {
                // Ids 0, 1 and 2 are the keys matched in onCmdItemClicked below.
                data.add(new MenuItem(0, MarksActivity.this.getString(R.string.jump)));
                data.add(new MenuItem(1, MarksActivity.this.getString(R.string.tag_naming)));
                data.add(new MenuItem(2, MarksActivity.this.getString(R.string.delete_tag)));
            }

            @Override
            public String getPromptText() {
                return MarksActivity.this.getString(R.string.mark_operation_inte);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                switch (item.cmdStrId) {
                    case 0:
                        // Opens the player at the mark's stored position, then pops the option
                        // level.
                        MusicPlayUI.launchAtPosition(mActivity, markFile, mark.getPos());
                        mActivity.back();
                        break;
                    case 1:
                        // Rename prefills the dialog with the current title; the changed Mark is
                        // written back through addMark.
                        InputDialog.openInput(mActivity, MarksActivity.this.getString(R.string.please_enter_tag_na),
                                null, mark.getTitle(), 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                                    @Override
                                    public void onInput(String content) {
                                        mark.setTitle(content);
                                        markStore.addMark(mark);
                                        Fusion.syncForceTTS(MarksActivity.this.getString(R.string.tag_named_successfu));
                                        mActivity.back();
                                    }
                                });
                        break;
                    case 2:
                        // Removes the mark from the store, confirms by speech and returns to the
                        // previous list.
                        markStore.removeMark(mark);
                        Fusion.syncForceTTS(MarksActivity.this.getString(R.string.deleted_successfull));
                        mActivity.back();
                        break;
                }
            }
        });
    }

    /**
     * Stores the file's absolute path under the path extra that onCreate reads.
     */
    public static void start(Activity activity, File file) {
        Intent intent = new Intent(activity, MarksActivity.class);
        intent.putExtra("path", file.getAbsolutePath());
        activity.startActivity(intent);
    }
}
