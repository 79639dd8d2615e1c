/*
 * Shows a list of notes and handles what can be done with them. Tapping a note reloads it from the
 * notes provider and opens it in the detail editor, and the options menu opens a view screen whose
 * callback folds edits back into the list. Batch mode lets the user select notes, then export them
 * as .txt files or mark them deleted. The nbs list is shared with the batch screens and with
 * SearchModeFragment, so removals made here change what those screens show.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.KCommonListFragment;
import com.elvator.support.ui.KMultipleSelectFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotesFragment extends KCommonListFragment
{
	/**
	 * Holds the caller's list object itself, so removals after deletes also change the caller's
	 * list.
	 */
	final List<NoteBean> nbs;
	private final boolean withSearchItem;
	public NotesFragment(CommonListActivity activity, List<NoteBean> nbs) 
	{
		this(activity, nbs, false);
	}
	
	public NotesFragment(CommonListActivity activity, List<NoteBean> nbs, boolean withSearchItem)
	{
		super(activity);
		this.withSearchItem = withSearchItem;
		this.nbs = nbs;
	}
	
	/**
	 * The note last opened in the editor, read back by onActivityResult when request code 4
	 * returns.
	 */
	private NoteBean currentNb;
	/**
	 * Reloads nb in place from the provider row with the same id. Returns false when the query
	 * gives no cursor or no row, so callers act only on notes still stored.
	 */
	private boolean setNoteBean(NoteBean nb)
	{
		ContentResolver cr = mActivity.getContentResolver();

		Cursor cur = cr.query(DmNoteProvider.CONTENT_URI, null, "id=? ",
				new String[]{String.valueOf(nb.getId())}, "mdate");
		// Iterate over the cursor, and display the results.
		if (cur != null) 
		{
			boolean bFind = false;
			if (cur.moveToNext()) 
			{
				bFind = true;
				nb.copy(NoteBean.fromCursor(cur));
			}
			cur.close();
			return bFind;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onDataItemClicked(CommonItem item) 
	{
		if(!(item instanceof NoteBean))
		{
			return ;
		}
		currentNb = (NoteBean) item;
		if(setNoteBean(currentNb))
			ContentDetailEditor.startForNote(mActivity, currentNb.getId(), currentNb.getContent(), 4);
		}

	@Override
	public void enterBatchDelete()
	{
		// Opens a multi-select copy of the list; a long press then acts on whatever notes are
		// checked.
		mActivity.enter(new KMultipleSelectFragment(mActivity)
		{
			@Override
			public void fillListView(List<CommonItem> list) 
			{
				list.addAll(nbs);
				super.fillListView(list);
			}
			
			public void onLongPress()
			{
				final List<NoteBean> datas = new ArrayList<NoteBean>();
				for(CommonItem item: getListModel())
				{
					if(item instanceof NoteBean)
						if(item.isSelected())
							datas.add((NoteBean) item);
				}
				if(datas.isEmpty())
				{
					Fusion.syncTTS(mActivity.getString(R.string.no_items_selected));
					return;
				}
				mActivity.enter(new CommonListFragment(mActivity) {
					
					private void noteSaveAsTxt(final String noteSavePath_default)
					{
						File file = new File(noteSavePath_default);
						// mkdirs returns false when the folder already exists, so failure is
						// reported only when the path is still absent or is a plain file.
						if(!file.mkdirs() && (!file.exists() || file.isFile()))
						{
							Fusion.syncForceTTS(mActivity.getString(R.string.save_failed_cannot));
							return ;
						}
						StringBuilder failList = new StringBuilder();
						final List<NoteBean> toBeSaved_List = new ArrayList<NoteBean>();
						final Set<String> usedNames = new HashSet<String>();
						for(int i=0; i<datas.size(); i++)
						{
							NoteBean nb = datas.get(i);
							String fileGuessName = nb.getTitle();
							fileGuessName = fileGuessName.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|\n]", "");
							// A title that strips to nothing, or to 255 characters or more, is
							// left out and named in the report.
							if(fileGuessName.length() == 0 || fileGuessName.length() >=255)
							{
								failList.append(nb.getTitle()).append(mActivity.getString(R.string.illegal_extraction));
								continue;
							}
							String destinationFilePath = noteSavePath_default + File.separator + fileGuessName + ".txt";
							// An existing file, or one an earlier selected note of the same name
							// writes, is only reported, not skipped; saveNote overwrites it if the
							// user confirms.
							if(!usedNames.add(fileGuessName) || new File(destinationFilePath).exists())
							{
								failList.append(nb.getTitle()).append(mActivity.getString(R.string.file_already_exists));
							}	
							toBeSaved_List.add(nb);
						}
						if(toBeSaved_List.isEmpty())
						{
							Fusion.syncForceTTS(mActivity.getString(R.string.no_notes_to_save));
							return;
						}
						
						// Any reported problem is shown in a confirm dialog first, and the writes
						// start only if the user agrees.
						if(failList.length()>0)
						{
							ConfirmDialog.open(mActivity, failList.toString(), mActivity.getString(R.string.save), result -> {
								if (result) {
									saveNotes(noteSavePath_default, toBeSaved_List);
								}
							});
						}
						else
						{
							saveNotes(noteSavePath_default, toBeSaved_List);						
						}
					}
					
					// 保存一个笔记到路径中，并采用路径中的文件名
					private boolean saveNote(String savePath, String content)
					{
						// FileWriter without the append flag replaces an existing file, and
						// try-with-resources closes the writer on both paths.
						try (BufferedWriter bw = new BufferedWriter(new FileWriter(savePath))) {
							bw.write(content);
							bw.flush();
							return true;
						} catch (IOException e) {
							e.printStackTrace();
						}
						return false;
					}

					// 保存一个笔记列表到路径中，并采用路径中的文件名
					private void saveNotes(final String notePath, final List<NoteBean> noteBeans)
					{
						AsyncTaskDialog.open(mActivity, null, mActivity.getString(R.string.save), new DefaultAsyncTask(){
							@Override
							public Integer doInBackground(AsyncTaskDialog dialog)
							{
								int size = noteBeans.size();
								// Stops at the first note that cannot be written and returns -1,
								// so later notes are not attempted; 200 comes back after all
								// succeed. The progress text counts from 0, so three notes show
								// 0/3, 1/3, 2/3.
								for(int i=0; i<size; i++)
								{
									dialog.setContent(mActivity.getString(R.string.save_i) + i + "/" + size);
									NoteBean nb = noteBeans.get(i);
									String fileGuessName = nb.getTitle();
									fileGuessName = fileGuessName.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|\n]", "");
									String destinationFilePath = notePath + File.separator + fileGuessName + ".txt";
									String content = nb.getContent();
									if(!saveNote(destinationFilePath, content))
									{
										return -1;
									}
								}
								return 200;
							}
							
							@Override
							public boolean onSuccess() 
							{
								// A different success message is spoken when the target lies under
								// the default export folder.
								if(notePath.contains(mActivity.getString(R.string.note_default_save_path)))
									Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully_1));
								else
									Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
								return true;
							}
							
							@Override
							public boolean onFail(int returnValue)
							{
								Fusion.syncForceTTS(mActivity.getString(R.string.save_failed));
								return true;
							}
							
						});
					}

					@Override
					public void fillListView(List<CommonItem> list) {
						list.add(new CommandListItem(mActivity.getString(R.string.export_to_the_defau), a -> {
							noteSaveAsTxt(CommonUtils.getCacheDir(mActivity).getAbsolutePath() + mActivity.getString(R.string.note_default_save_path));
						}));
						list.add(new CommandListItem(mActivity.getString(R.string.export_to_autodirec), a -> {
							final Intent intent = new Intent(mActivity, DirectorySelector.class);
							// Request code 5 ties the chosen folder to the handler in this
							// fragment's onActivityResult.
							mActivity.startActivityForResult(intent, 5);								
						}));
						list.add(new MenuItem(R.string.note_del, mActivity.getString(R.string.note_del), mActivity.getString(R.string.you_can_delete_sele)));
					}
					
					public String getPromptText() {return mActivity.getString(R.string.notes_operation_int);}
					public void onActivityResult( int requestCode, int resultCode, Intent data )
					{
						// 如果是选择导出的文件路径，则onActivityResult中要进行处理
						if(requestCode == 5 && resultCode == Activity.RESULT_OK)
						{
							// The selector returns the chosen path in the FilePathName extra; a
							// path that is not an existing folder is rejected by speech.
							String noteSavePath_auto = data.getStringExtra("FilePathName");
							Log.d("选择导出到" + noteSavePath_auto);
							if(noteSavePath_auto != null)
							{
								File file = new File(noteSavePath_auto);
								if(file.isDirectory())
								{
									noteSaveAsTxt(noteSavePath_auto);			
								}
								else
								{
									Fusion.syncForceTTS(mActivity.getString(R.string.unable_to_write_to));
								}
							}
						}
					}
					
					@Override
					public void onCmdItemClicked(MenuItem item) 
					{
						if(item.cmdStrId != R.string.note_del)
							return ;
						ConfirmDialog.open(mActivity, mActivity.getString(R.string.del_selected_note_w), result -> {
							if(result)
							{
								ContentResolver cr = mActivity.getContentResolver();
								for(NoteBean nb1: datas)
								{
									// Deletion sets the same delete flag that the showOpsMenu
									// callback checks, then saves each note through ND.
									nb1.setDelete(1);
									ND.saveNote(mActivity, cr, nb1, false);
								}
								Fusion.syncForceTTS(mActivity.getString(R.string.deleted));
								// The two backs leave this operations screen and the multi-select
								// screen. A third back also leaves the notes list once no notes
								// remain.
								mActivity.back();
								mActivity.back();
								nbs.removeAll(datas);
								if(nbs.isEmpty())
								{
									mActivity.back();
								}
							}
						});
					}
				});
			}
		});
	}
	public void fillListView(List<CommonItem> list) 
	{
		// The search command carries id 0. onCmdItemClicked does not look at the id, so any
		// command item opens the search input.
		if(withSearchItem)
			list.add(new CommandListItem(0, mActivity.getString(R.string.search)));
		list.addAll(nbs);
	}
	public String getPromptText() 
	{
		return mActivity.getString(R.string.notes_list_interfac);
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		// Any result for request code 4, whatever its result code, writes currentNb through ND and
		// rebuilds the list.
		if(requestCode == 4)
		{
			ND.update(mActivity.getContentResolver(), currentNb);
			refreshModel();
		}
	}
	
	
	@Override
	public void onCmdItemClicked(MenuItem item)
	{
		// The entered text goes to SearchModeFragment, which asks whether to match titles or
		// contents.
		InputDialog.openInput(this, mActivity.getString(R.string.please_enter_search), null, null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
			
			@Override
			public void onInput(String text) 
			{
				mActivity.enter(new SearchModeFragment(NotesFragment.this, mActivity, text));
			}
		});
		
	}

	@Override
	protected void showOpsMenu()
	{
		CommonItem item = mActivity.mListView.getSelectedListItem();
		if(!(item instanceof NoteBean))
		{
			return ;
		}
		NoteBean nb = (NoteBean) item;
		// Only a note still found in the provider opens, and it is shown with its freshly loaded
		// fields.
		if(setNoteBean(nb))
		{
			// The callback copies the changed fields into the list entry with the same id and
			// drops it if it is now flagged deleted. The loop breaks right away, so it never keeps
			// iterating a list it has just changed.
			mActivity.enter(new NoteViewFragment(mActivity, nb, obj -> {
				NoteBean changed = (NoteBean) obj;
				for (NoteBean nb1 : nbs)
				{
					if (changed.getId() == nb1.getId()) 
					{
						nb1.setDelete(changed.getDelete());
						nb1.setTitle(changed.getTitle());
						nb1.setCategory(changed.getCategory());
						nb1.setContent(changed.getContent());
						nb1.setCommon(changed.getCommon());
						if(nb1.getDelete()==1)
						{
							nbs.remove(nb1);
						}
						break;
					}
				}
				if(nbs.isEmpty())
					mActivity.back();
			}));
		}
	}
}
