/*
 * Shows an edit screen for one note, with title, content and group rows plus a save row. Edits go
 * into local fields and into the row descriptions, which refreshModel redraws. They stay there
 * until save checks them, copies them into the bean and writes it with ND.saveNote before going
 * back. isBackConfirm compares those fields with the bean's values to decide whether leaving needs
 * confirmation.
 */
package com.elvator.notepad;

import android.content.ContentResolver;

import com.elvator.common.CommonItem;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.text.Formatter;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class NoteEditLevel extends CommonListFragment {
	/**
	 * The note being edited; it keeps its stored values until save, which isBackConfirm relies on.
	 */
	private final NoteBean nb;
	private String title = "";
	private String content = "";
	private String category = "";

	public NoteEditLevel(CommonListActivity mActivity, NoteBean nb) {
		super(mActivity);
		this.nb = nb;
		title = nb.getTitle();
		content = nb.getContent();
		category = nb.getCategory();
	}

	@Override
	public void fillListView(List<CommonItem> items) {
		// An empty field shows the not-entered text instead of a blank description.
		items.add(new CommandListItem(mActivity.getString(R.string.title), Fusion.isEmpty(title) ? mActivity.getString(R.string.not_entered) : title, new CommandListItem.OnClickedEvent() {

			@Override
			public void onClicked(final CommandListItem clItem) {
				InputDialog.openInput(NoteEditLevel.this, mActivity.getString(R.string.please_enter_a_titl), getPromptText(), title, 1, new InputValidator(1, 100, false), new InputDialog.IInputHandler() {

					@Override
					public void onInput(String text) {
						title = text;
						// Updating the row's description and calling refreshModel shows the new
						// value without rebuilding the list.
						clItem.cmdDes = Fusion.isEmpty(title) ? mActivity.getString(R.string.not_entered) : title;
						refreshModel();
					}
				});
			}
		}));

		// Content is shown in shortened form through Formatter.getAbstract with a limit of 150.
		items.add(new CommandListItem(mActivity.getString(R.string.content), Fusion.isEmpty(content) ? mActivity.getString(R.string.not_entered) : Formatter.getAbstract(content, 150), new CommandListItem.OnClickedEvent() {

			@Override
			public void onClicked(final CommandListItem clItem) {
				InputDialog.openInput(NoteEditLevel.this, mActivity.getString(R.string.please_enter_note_content), getPromptText(), content, 1, new InputValidator(2, -1, true), new InputDialog.IInputHandler() {

					@Override
					public void onInput(String text) {
						content = text;
						clItem.cmdDes = Fusion.isEmpty(content) ? mActivity.getString(R.string.not_entered) : Formatter.getAbstract(content, 150);
						refreshModel();
					}
				});
			}
		}));

		items.add(new CommandListItem(mActivity.getString(R.string.group), Fusion.isEmpty(category) ? mActivity.getString(R.string.not_entered) : category, new CommandListItem.OnClickedEvent() {

			@Override
			public void onClicked(final CommandListItem item) {
				// The group picker starts with the current group; the chosen tag is stored locally
				// like the other fields.
				mActivity.enter(new TagSelectFragment(mActivity, category, new ITagSelectHandler() {

					@Override
					public void onSelect(String tag) {
						category = tag;
						item.cmdDes = Fusion.isEmpty(category) ? mActivity.getString(R.string.not_entered) : category;
						refreshModel();
					}
				}));
			}
		}));
		items.add(new CommandListItem(mActivity.getString(R.string.save), item -> {
				// Title and content are required; a missing group falls back to the uncategorised
				// name.
				if (Fusion.isEmpty(title)) {
					Fusion.syncTTS(mActivity.getString(R.string.input_title_illegal_w));
					return;
				}

				if (Fusion.isEmpty(content)) {
					Fusion.syncTTS(mActivity.getString(R.string.you_need_to_enter_n));
					return;
				}

				if (Fusion.isEmpty(category)) {
					category = mActivity.getString(R.string.note_uncategory);
				}

				// Copying into nb only here keeps the stored note unchanged if the user leaves
				// without saving.
				nb.setTitle(title);
				nb.setContent(content);
				nb.setCategory(category);

				ContentResolver resolver = mActivity.getContentResolver();
				ND.saveNote(mActivity, resolver, nb, true);
				mActivity.back();
		}));
	}

	@Override
	public boolean isBackConfirm() {
		// Any field that differs from the bean means unsaved edits; after save they match, so no
		// confirmation is asked.
		if (!title.equals(nb.getTitle())) {
			return true;
		}
		if (!content.equals(nb.getContent())) {
			return true;
		}
		if (!category.equals(nb.getCategory())) {
			return true;
		}
		return false;
	}

	@Override
	public String getPromptText() {
		// Uses the bean's stored title, so the prompt shows the old title until the edit is saved.
		return nb.getTitle() + mActivity.getString(R.string.edit_interface);
	}

	@Override
	public String getHelpText() {
		return mActivity.getString(R.string.tap_save_to_save_th);
	}

}
