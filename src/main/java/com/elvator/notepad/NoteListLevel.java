/*
 * Shows one category's notes as a spoken list level, where the user can open a note or switch into
 * multi-select mode with a long press or a long D-pad center press. fillListView builds the rows
 * from the shared nbs list and wraps each note in a MultiSelectedItem copy. The isMultiSelectMode
 * flag decides whether a select-all command row sits at index 0 and whether rows report as
 * selectable. datas holds the current selection and is handed to MultiSelectOpFragment on a right
 * fling. Callbacks from that fragment and from NoteViewFragment write changes back into nbs and
 * leave the level once nothing is left to show.
 */
package com.elvator.notepad;

import android.content.ContentResolver;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.view.KeyLongPressHandler;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.support.Fusion;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class NoteListLevel extends CommonListFragment implements KeyLongPressHandler.OnKeyLongPressListener, View.OnKeyListener, AdapterView.OnItemLongClickListener {
	private final List<NoteBean> nbs;
	private final String category;
	private final String contentKeyword;
	/**
	 * Notes picked in multi-select mode; a fillListView run outside that mode clears it, and
	 * select-all rebuilds it.
	 */
	private List<NoteBean> datas = new ArrayList<NoteBean>();
	private boolean isMultiSelectMode = false;
	
	/**
	 * Sentence-ending characters in full-width and ASCII forms, used by getItem to cut the keyword
	 * excerpt.
	 */
	private static final String SENTENCE_SPEPERATOR = "，,、。.！!？?；;：:\n";

	/**
	 * Row wrapping a copied note; when a search keyword is set it shows an excerpt and a source
	 * line instead of the usual text, and its selectable state follows the level's mode.
	 */
	class MultiSelectedItem extends NoteBean {
		@Override
		protected String getDescription() {
			if (contentKeyword == null) {
				return super.getDescription();
			}
			return mActivity.getString(R.string.source) + getTitle() + mActivity.getString(R.string.belonging_to_grou) + getCategory();
		}
		
		@Override
		protected String getItem() {
			if (contentKeyword == null) {
				return super.getItem();
			}
			String content = getContent();
			int start = content.indexOf(contentKeyword);
			int end = start + contentKeyword.length();
			
			// Walks back at most 10 characters and stops just after a separator, so the separator
			// is left out; for content "ab。cdKEYef" with the keyword at 5, start ends at 3.
			for (int i = start - 1; i >= Math.max(0, start - 10); i--, start--) {
				if (SENTENCE_SPEPERATOR.indexOf(content.charAt(i)) != -1) {
					break;
				}
			}

			// the trailing separator is kept in the excerpt
			for (int i = end; i < Math.min(end + 10, content.length()); i++) {
				// end grows before the test, so at most 10 characters past the keyword are taken;
				// in the example "ef" holds no separator and end goes from 8 to 10, giving
				// "cdKEYef".
				end++;
				if (SENTENCE_SPEPERATOR.indexOf(content.charAt(i)) != -1) {
					break;
				}
			}
			
			return content.substring(start,  end);
		}
		
		@Override
		public String getSpeakString() {
			// The selected or not-selected word is spoken only in multi-select mode, matching the
			// row's mark.
			if (isMultiSelectMode) {
				return new StringBuilder().append(mActivity.getString(this.isMultiSelected() ? R.string.selected : R.string.not_selected)).append(super.getSpeakString()).toString();
			} else {
				return super.getSpeakString();
			}
		}
		
		@Override
		public boolean isSelectable() {
			return isMultiSelectMode;
		}
		
		@Override
		public boolean isSelected() {
			return this.isMultiSelected();
		}
		
		@Override
		public boolean isLongClickable() {
			return true;
		}
		
		@Override
		public boolean isMultiSelectable() {
			return true;
		}
	}

	// 初始化
	public NoteListLevel(CommonListActivity activity, List<NoteBean> nbs, String category) {
		this(activity, nbs, category, null);
	}
	
	public NoteListLevel(CommonListActivity activity, List<NoteBean> nbs, String category, String contentKeyword) {
		super(activity);
		this.nbs = nbs;
		this.category = category;
		this.contentKeyword = contentKeyword;
	}

	/**
	 * Compares counts only: the selection must equal the row count minus the select-all row at
	 * index 0, so this relies on datas holding no duplicates.
	 */
	private boolean isAllSelected() {
		boolean allSelected = true;
		List<CommonItem> list = getListModel();

		if (datas.size() != list.size() - 1) {
			allSelected = false;
		}
		return allSelected;

	}
	
	private void selectModeTransition() {
		isMultiSelectMode = isMultiSelectMode ? false : true;
		doSomethingWithItemList();
		mActivity.getListAdapter().notifyDataSetChanged();
		SpeakServiceClient.getInstance().speak(mActivity.getString(isMultiSelectMode ? R.string.switch_to_multi_sel_1 : R.string.exit_multi_select_m));
	}
	
	/**
	 * Relabels the row at index 0 as uncheck all or select all; the instanceof check skips this
	 * when index 0 holds a note, as it does outside multi-select mode.
	 */
	private void updateAllSelectedItem() {
		CommonItem ci = getListModel().get(0);
		if(ci instanceof CommandListItem){
			CommandListItem cli = (CommandListItem) ci;
			cli.cmdStr = isAllSelected() ? mActivity.getString(R.string.uncheck_all) : mActivity.getString(R.string.select_all);
		}
	}
	

	@Override
	public void fillListView(List<CommonItem> listModel) {
		boolean noneRemain = true;
		// Keeps notes not flagged deleted whose category matches; an empty category matches every
		// note.
		for (NoteBean nb : nbs) {
			if (nb == null) {
				continue;
			}
			
			if (nb != null && nb.getDelete() == 0 && (Fusion.isEmpty(category) || category.equals(nb.getCategory()))) {
				NoteBean multiSelectedItem = new MultiSelectedItem();
				multiSelectedItem.copy(nb);
				listModel.add(multiSelectedItem);
				noneRemain = false;
			}
		}
		
		// If the category matched nothing, falls back to every non-deleted note, so the level is
		// not left empty while live notes exist.
		if(noneRemain) {
			for (NoteBean nb : nbs) {
				if (nb == null) {
					continue;
				}
				
				if (nb.getDelete() == 0) {
					NoteBean multiSelectedItem = new MultiSelectedItem();
					multiSelectedItem.copy(nb);
					listModel.add(multiSelectedItem);
				}
			}
		}

		mActivity.getListAdapter().notifyDataSetChanged();

		// Hooks long-press and key handlers on whichever list view the activity has; isBackConfirm
		// removes the same handlers, so the two must stay in step.
		if (mActivity.mListView == null) {
			mActivity.mNormalListView.setLongClickable(true);
			mActivity.mNormalListView.setOnItemLongClickListener(this);
			mActivity.mNormalListView.setOnKeyListener(this);
		} else {
			mActivity.mListView.setLongClickable(true);
			mActivity.mListView.setOnKeyLongPressedListener(this);
			mActivity.mListView.setOnKeyListener(this);
			mActivity.mListView.registerGesture(KeyEvent.KEYCODE_DPAD_CENTER, (dpad, p) -> selectModeTransition());
		}

		if (isMultiSelectMode) {
			// The command row gets id -1, which onCmdItemClicked treats as select all.
			listModel.add(0, new CommandListItem(-1, ""));
			updateAllSelectedItem();
		} else {
			// Outside multi-select mode the selection is dropped and every row's mark is cleared.
			datas.clear();
			setDefaultSelect(listModel);
		}
	}

	public void setDefaultSelect(List<CommonItem> listModel) {
		for (int i = 0; i < listModel.size(); i++) {
			listModel.get(i).setMultiSelected(false);
		}
		refreshModel();
	}

	@Override
	public String getHelpText() {
		return mActivity.getString(R.string.please_select_a_not);
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.notes_list_interfac);
	}

	@Override
	public boolean isBackConfirm() {
		if (mActivity.mListView == null) {
			mActivity.mNormalListView.setLongClickable(false);
			mActivity.mNormalListView.setOnItemLongClickListener(null);
			mActivity.mNormalListView.setOnKeyListener(null);
		} else {
			mActivity.mListView.setLongClickable(false);
			mActivity.mListView.setOnKeyLongPressedListener(null);
			mActivity.mListView.setOnKeyListener(null);
			mActivity.mListView.registerGesture(KeyEvent.KEYCODE_DPAD_CENTER, null);
		}

		return super.isBackConfirm();
	}

	@Override
	public void onCmdItemClicked(MenuItem curItem) {
		// A new note gets id 0 and this level's category before the editor opens.
		if (curItem.cmdStrId == R.string.item_add_note) {
			NoteBean nb = new NoteBean();
			nb.setId(0);
			nb.setTitle(mActivity.getString(R.string.new_notes));
			nb.setCategory(category);
			mActivity.enter(new NoteEditLevel(mActivity, nb));
		} else if (curItem.cmdStrId == -1) {
			if (isMultiSelectMode) {
				// Toggles between selecting every note and none; datas is rebuilt from scratch so
				// it matches the marks.
				boolean aSelected = !isAllSelected();
				Fusion.syncTTS(mActivity.getString(aSelected ? R.string.all_selected : R.string.deselected));
				datas.clear();
				for (CommonItem ci : getListModel()) {
					if (ci instanceof NoteBean) {
						ci.setMultiSelected(aSelected);
						if (aSelected) {
							datas.add((NoteBean) ci);
						}
					}
				}
				updateAllSelectedItem();
				refreshModel();
			}
		}
	}

	@Override
	public void onDataItemClicked(CommonItem ci) {
		if (isMultiSelectMode) {
			if (ci.isMultiSelected()) {
				ci.setMultiSelected(false);
				// Removal finds the row by object identity, which works because the same row
				// objects are added to datas.
				datas.remove(ci);
			} else {
				ci.setMultiSelected(true);
				datas.add((NoteBean) ci);
			}

			updateAllSelectedItem();
			refreshModel();

			Fusion.syncTTS(new StringBuilder().append(mActivity.getString(ci.isMultiSelected() ? R.string.selected : R.string.not_selected)).append(ci.getCommonTitle().toString()).toString());
		} else {
			if (ci instanceof NoteBean) {
				NoteBean nb = (NoteBean) ci;
				ContentResolver cr = mActivity.getContentResolver();
				// Reloads the note by id from the provider, so the viewer shows stored content
				// rather than the list's copy; only the first row is used, and nothing opens if no
				// row matches.
				Cursor cursor = cr.query(DmNoteProvider.CONTENT_URI, null, "id=? ", new String[] { String.valueOf(nb.getId()) }, "mdate");
				if (cursor != null) {
					if (cursor.moveToNext()) {
						nb.copy(NoteBean.fromCursor(cursor));
						mActivity.enter(new NoteViewFragment(mActivity, nb, new RefreshRequestHandler() {
							@Override
							public void onRefreshRequest(Object retData) {
								NoteBean noteBean = (NoteBean) retData;
								// Writes the viewer's changes back into the shared list; a deleted
								// note is removed, and the break right after the removal keeps the
								// for-each loop from advancing over the changed list.
								for (NoteBean nb : nbs) {
									if (nb.getId() == noteBean.getId()) {
										nb.setDelete(noteBean.getDelete());
										nb.setTitle(noteBean.getTitle());
										nb.setCategory(noteBean.getCategory());
										nb.setContent(noteBean.getContent());
										nb.setCommon(noteBean.getCommon());
										if(nb.getDelete() == 1) {
											nbs.remove(nb);
										}
										break;
									}
								}
								// Leaves this level once no notes remain at all.
								if(nbs.isEmpty()) {									
									mActivity.back();
								}
							}
						}));
					}
					cursor.close();
				}

			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectModeTransition();
		// Returns true so the long click is consumed.
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Right D-pad acts like a right fling while in multi-select mode.
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && isMultiSelectMode) {
			onRightFling();
		}
		// Consumes the key only when it has been held more than 1000 ms since it went down, so
		// short presses still reach the list.
		return event.getEventTime() - event.getDownTime() > 1000 ? true : false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			selectModeTransition();
			return true;
		}
		return false;
	}

	@Override
	public void onRightFling() {
		super.onRightFling();
		if (isMultiSelectMode) {
			if (datas.size() != 0) {
				// Hands the selection to the operations fragment; its callback copies category and
				// delete flag from datas back into nbs by id, and leaves this level when no live
				// note of this category remains.
				mActivity.enter(new MultiSelectOpFragment(mActivity, datas, data -> {
					boolean noneRemain = true;
					for (NoteBean nb : nbs) {
						if (nb == null) {
							continue;
						}
						
						for (NoteBean newNb : datas) {
							if (newNb.getId() == nb.getId()) {
								nb.setCategory(newNb.getCategory());
								nb.setDelete(newNb.getDelete());
							}
						}
						if (nb.getDelete() == 0 && (Fusion.isEmpty(category) || category.equals(nb.getCategory()))) {
							noneRemain = false;
						}
					}
					if (noneRemain) {
						mActivity.back();
					}
				}));
				// The mode is reset right after entering the fragment.
				isMultiSelectMode = false;
			} else {
				// With nothing selected, a right fling only speaks a prompt.
				Fusion.syncTTS(mActivity.getString(R.string.you_have_not_select));
			}
		}
	}
}
