/*
 * Walks the user through dialogs to create or edit a note, keeping title, content, category and
 * the target bean in fields that those dialogs share. createNormalNote asks for content, then
 * inputTitle asks for a title, and save writes the note through ND.saveNote. Backing out of the
 * title dialog reopens the content dialog. createRapidNote asks only for content and files the
 * note under quick notes. updateNode loads an existing note and a refresh handler first, so the
 * same chain edits that note.
 */
package com.elvator.notepad;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.editor.TouchListDialog;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteCreater {
	/**
	 * Null until updateNode or the first save; save reuses it, so a later save on the same creator
	 * writes into the same bean.
	 */
	private NoteBean nb;
	private String title;
	private String content;
	private String category;
	private CommonListActivity mActivity;
	/**
	 * Set only by updateNode, so creating a new note triggers no refresh.
	 */
	private CommonListFragment.RefreshRequestHandler handler;
	private Dialog tagSelectDialog;
	/**
	 * Set by a pick in selectCate before its dialog closes, so the dismiss listener can tell a
	 * pick from a cancel.
	 */
	private boolean tagSelected = false;

	
	public NoteCreater(CommonListActivity mActivity) {
		this.mActivity = mActivity;
		this.content="";
		this.category = mActivity.getString(R.string.note_uncategory);
	}
	
	
	/**
	 * Builds a title from content: the text up to and including the first line break or sentence
	 * mark after position 0, e.g. "Buy milk! Then eggs" gives "Buy milk!"; null or empty content
	 * is returned as is.
	 */
	private String getAbstract(String content) {
		if (TextUtils.isEmpty(content)) {
			return content;
		}
		
		//标点符号提取
		String regEx = "(\n|\r|\r\n|!|;|\\?|。|！|？|；)";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(content);
		while (m.find()) {
			int offset = m.start();
			// A mark at position 0 is skipped so the title is never just that mark; "!Hi! there"
			// gives "!Hi!".
			if (offset > 0) {
				return content.substring(0, offset+1);
			}
		}

		//否则若输入内容不足16个字则全部作为标题，超过16个字则取前16个字
		return content.length() > 16 ? content.substring(0, 16) : content;
	}
	
	private void inputTitle() {
		final InputDialog inputDialog=new InputDialog(mActivity, mActivity.getString(R.string.please_enter_the_ti)) {
			// Back closes the title dialog and returns to content entry with the content kept.
			@Override
			public void onBackPressed() {
				dismiss();
				createNormalNote();
			}
		};
		inputDialog.setInput(title==null ? "" : title);
		inputDialog.setValidator(new InputValidator(0, 100, false) {

			@Override
			public String getLimitString() {
				return null;
			}
		});
		inputDialog.setInputType(InputType.TYPE_CLASS_TEXT);
		inputDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean success) {
					if (success) {
						// An empty title is accepted here; save then derives one from the content.
						title = inputDialog.getInput();
						save();
					} else {
						createNormalNote();
					}
			}
		});
		inputDialog.show();
	}
	
	
	
	private void save() {
		// Without content nothing is written and the user only hears a prompt.
		if (Fusion.isEmpty(content)) {
			Fusion.syncTTS(mActivity.getString(R.string.you_need_to_enter_n));
			return;
		}
	
		if (Fusion.isEmpty(title)) {
			title = getAbstract(content);
		}

		if (Fusion.isEmpty(category)) {
			category = mActivity.getString(R.string.note_uncategory);
		}
	
		// A new bean is created only for a fresh note; for an edit the loaded bean is updated in
		// place.
		if (null == nb) {
			nb = new NoteBean();
		}
		nb.setTitle(title);
		nb.setContent(content);
		nb.setCategory(category);
	
		ContentResolver resolver = mActivity.getContentResolver();
		ND.saveNote(mActivity, resolver, nb, true);
		if (handler!=null) {
			handler.onRefreshRequest(nb);
		}
	}
	

	/**
	 * Lists the existing groups with their note counts plus a create option; any pick or a right
	 * fling saves with that group, while closing without a pick returns to title entry.
	 */
	private void selectCate() {
		tagSelected = false;
		Fusion.syncTTS(mActivity.getString(R.string.select_grouping_int));
		tagSelectDialog =new TouchListDialog(mActivity, new TouchListDialog.ListPage() {
								
			private void onSelect(String item) {
				// Must be set before the dismiss below, since dismissing runs the listener that
				// would otherwise reopen the title dialog.
				tagSelected = true;
				category = item;
				save();
				tagSelectDialog.dismiss();
			}
			
			@Override
			public void fillListView(List<CommonItem> items) {
				for (String key : ND.Categories.keySet()) {
					int num = ND.Categories.get(key);
					items.add(new CommandListItem(0, key, mActivity.getString(R.string.contain_notes, num)));					
				}
				items.add(new CommandListItem(2, mActivity.getString(R.string.create_new_category)));
			}
			
			@Override
			public String getPrompt() {
				return mActivity.getString(R.string.select_grouping_int);
			}

			@Override
			public void onCmdItemClicked(final TouchListDialog dialog, MenuItem item) {
				switch(item.cmdStrId) {
				// Ids 0 and 2 are the ones given to the group rows and the create row in
				// fillListView.
				case 0:
					onSelect(item.cmdStr);
					break;
				case 2:
					InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_catego), getPrompt(), "", 1, new InputValidator(2, 15, false), new InputDialog.IInputHandler() {
						
						@Override
						public void onInput(String text) {
							onSelect(text);
						}
					});
					break;
				}
			}
			
			@Override
			public void onFlingRight() {
				// A right fling keeps the current category and saves.
				onSelect(category);
			}
		});
		tagSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!tagSelected) {
					inputTitle();
				}
			}
		});
		tagSelectDialog.show();
	}
	
	public void createNormalNote() {
		final InputDialog inputDialog=new InputDialog(mActivity, mActivity.getString(R.string.please_enter_note_content)) {
			@Override
			public void onBackPressed() {
				// For a new note the typed text is cleared before the default back handling; when
				// editing, it is kept.
				if (nb==null) {
					setInput("");
				}
				super.onBackPressed();
			}
		};
		inputDialog.setCancelText(null);		 
		inputDialog.setInput(content==null ? "" : content);
		inputDialog.setValidator(new InputValidator(2, -1, true));
		inputDialog.setInputType(InputType.TYPE_CLASS_TEXT);
		inputDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean success) {
					if (success) {
						content = inputDialog.getInput();
						// Content is stored before the title step so that save can use it.
						inputTitle();
					}
			}
		});
		inputDialog.show();
	}
	
	public void createRapidNote() {
		InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_conten), null, content, 1, new InputValidator(2, -1, true), new InputDialog.IInputHandler() {
			
			@Override
			public void onInput(String text) {
				content = text;
				// Quick notes always go to this group and, with no title set, get one from
				// getAbstract.
				category = mActivity.getString(R.string.quick_notes);
				save();
			}
		});
	}

	/**
	 * Loads the note's fields and handler, then starts the content dialog so the usual chain
	 * updates this note.
	 */
	public void updateNode(NoteBean node, CommonListFragment.RefreshRequestHandler refreshRequestHandler) {
		nb = node;
		handler = refreshRequestHandler;
		title = node.getTitle();
		content = node.getContent();
		category = node.getCategory();
		createNormalNote();
	}
}
