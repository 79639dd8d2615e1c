/*
 * Shows an opened PDF as a spoken list of pages, with one PageListItem per page, and lets the user
 * view, recognize with cloud OCR, edit and save page text. onCreate turns the intent URI into a
 * file path and binds the file service. openDocument then asks for a password when needed, and
 * loadDocument builds the page list. OCR results and kept edits wait in editRecords, keyed by page
 * index, until saveEditRecords writes them through PageListItem.saveText; leaving with records
 * pending prompts to save. Batch OCR runs in one AsyncTask that shares ocrIds, ocrResults,
 * currentOcrPage and pagesOcrStatus with the page descriptions and the back handler. Exported .txt
 * files go through the bound file service when it is connected, else through FileWriter.
 */
package com.elvator.notepad.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.artifex.mupdf.fitz.Document;
import com.elvator.ai.tencent.CloudOcr;
import com.elvator.common.FileExplorer;
import com.elvator.common.CommonUtils;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.WeakHandler;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonListItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.editor.EditHistory;
import com.elvator.notepad.DirectorySelector;
import com.elvator.notepad.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;
import com.xinchen.tengxunocr.common.exception.TencentCloudSDKException;

import speak.service.aidl.IAudioService;
import lib.core.service.IDownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class PdfActivity extends CommonListActivity {

	/**
	 * A shared static intent; onCreate sets its target package before each bind.
	 */
	private static final Intent FILE_OPERATE_SERVICE_INTENT = new Intent("com.elvator.SystemOptionService.fordownload");

	/**
	 * Set when the file service connects and cleared when it disconnects. While non-null,
	 * savePages writes through it instead of through FileWriter.
	 */
	private IDownloadService iFileOperation;	
	private final String APP = "Util_";
	/**
	 * True when bindService accepted the request, so onDestroy only unbinds a binding that exists.
	 */
	private boolean fileOperationBound;

	protected Document doc;
	/**
	 * For file URIs, the file's own path; for content URIs, the cached copy. It stays null only
	 * when hashing failed after reading, and openDocument then opens buffer instead.
	 */
	protected String path;
	protected String mimetype;
	protected String title;
	protected byte[] buffer;
	/**
	 * The URI string for file URIs. For content URIs it is the 32-character MD5 hex of the bytes,
	 * which also names the cached copy.
	 */
	protected String key;
	protected int pageCount;
	protected boolean isReflowable;
	/**
	 * Page width and height in screen pixels and the font size used to lay out reflowable
	 * documents. They must be set before loadDocument runs.
	 */
	protected float layoutW, layoutH, layoutEm;
	
	/**
	 * One item per page, where the item id is the 0-based page index; the source for every "all
	 * pages" action.
	 */
	private List<PageListItem> pageListItems = new ArrayList<>();
	
	/**
	 * Id of the page being recognized, read by the page descriptions; -1 outside a batch.
	 */
	private int currentOcrPage = -1;
	/**
	 * Pages whose recognition has started in the current batch, raised in onProgressUpdate; used
	 * in the summary and in the back prompt.
	 */
	private int ocrPageCount = 0;
	
	private AsyncTask<Void, Integer, Boolean> pagesOcrTask;
	
	/**
	 * The worker checks this after each page. Value 1 keeps the results gathered so far; value 2
	 * makes onPostExecute drop them.
	 */
	private int pagesOcrStatus = 0; // 文档识别状态 0-正在识别，1-结束识别，2-放弃识别
	
	/**
	 * Batch results by page id. The worker thread writes it while descriptions read it on the UI
	 * thread, so both sides synchronize on this object.
	 */
	private SparseArray<String> ocrResults = new SparseArray<>();
	/**
	 * Ids queued in the current batch. A page in this set shows a pending label until its result
	 * arrives.
	 */
	private HashSet<Integer> ocrIds = new HashSet<Integer>();
	/**
	 * Ids that ended with no result. Together with the blank ids below, they feed the summary, and
	 * both lists are cleared after each batch.
	 */
	private List<Integer> ocrFailIds = new ArrayList<>();
	/**
	 * Ids the OCR service reported as having no text; their result is the blank-page string.
	 */
	private List<Integer> ocrBlankIds = new ArrayList<>();
	
	private EditHistory historyManager;	
	/**
	 * Unsaved page text keyed by page index. OCR results and kept edits fill it, and
	 * saveEditRecords removes each entry it writes. A non-empty map adds the save-history menu
	 * entry and triggers the save prompt on back.
	 */
	private final SparseArray<String> editRecords = new SparseArray<>();
	
	private final ServiceConnection fileOperationConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iFileOperation = IDownloadService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			iFileOperation = null;
		}
	};
	
	@SuppressLint("HandlerLeak")
	private WeakHandler<PdfActivity> mHandler = new WeakHandler<PdfActivity>(this) {
		@Override
		protected void handleMessage(Message msg, PdfActivity owner) {
			// no-op
		}
	};
	
	/**
	 * Plays at most two streams at once; it holds the page-turn sound played per page and the
	 * completion sound.
	 */
	private SoundPool mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	private int effectOcrProcess = -1;
	private int effectOcrComplete = -1;

	/**
	 * Opens the viewer for a local path as a file URI with the PDF MIME type, which onCreate reads
	 * back from the intent.
	 */
	public static void start(Activity activity, String path) {
		Uri uri = Uri.fromFile(new File(path));
		Intent intent = new Intent(activity, PdfActivity.class);
		intent.setDataAndType(uri, "application/pdf");		
		activity.startActivity(intent);
	}
	
	/**
	 * A resume value of true ends the batch but keeps its results; false abandons them. Either way
	 * the worker stops after its current page, and isPagesOcring turns false at once.
	 */
	private void cancelPagesOcr(boolean resume) {
		pagesOcrStatus = resume ? 1 : 2;
		Fusion.syncForceTTS(getString(resume ? R.string.end_of_recognition : R.string.recognized));
	}
	
	/**
	 * A list screen with a multi-select mode. In that mode row 0 is a select-all toggle, and page
	 * rows start at index 1.
	 */
	private abstract class MultipleSelectFragment extends CommonListFragment {
		protected boolean multipleSelectEnable = false;
		protected final MenuItem selectAllItem =  new MenuItem(R.string.select_all, getString(R.string.select_all)) {
			@Override
			public boolean isLongClickable() {
				return true;
			}
			@Override
			public boolean isInMultiMode() {
				return true;
			}
			@Override
			public boolean isMultiSelectable() {
				return true;
			}
		};
		
		protected final MenuItem quitSelectAllItem =  new MenuItem(R.string.quit_select_all, getString(R.string.quit_select_all)) {
			@Override
			public boolean isLongClickable() {
				return true;
			}
			@Override
			public boolean isInMultiMode() {
				return true;
			}
			@Override
			public boolean isMultiSelectable() {
				return true;
			}
		};
		
		public MultipleSelectFragment(CommonListActivity mActivity) {
			super(mActivity);
		}

		@Override
		public void onCmdItemClicked(MenuItem item) {
			if (item == selectAllItem) {
				selectAll(true);
				getListModel().set(0, quitSelectAllItem);
			} else if (item == quitSelectAllItem) {
				selectAll(false);
				getListModel().set(0, selectAllItem);
			}
			refreshModel();
		}
		
		/**
		 * Starts at index 1 so the toggle row itself is never marked.
		 */
		protected void selectAll(boolean select) {
			List<CommonItem> items = getListModel();
			for (int i = 1; i < items.size(); ++i) {
				items.get(i).setSelected(select);
			}
		}
		
		/**
		 * Clears every selection on each switch, so a mode change never carries old picks. The
		 * toggle row is inserted at index 0 on entry and removed from index 0 on exit, which keeps
		 * page rows at index 1 in multi mode.
		 */
		public void toggleMultipleSelectEnable() {
			multipleSelectEnable = !multipleSelectEnable;
			List<CommonItem> mListModel = getListModel();
			for (CommonItem item : mListModel) {
				CommonListItem socfitem = (CommonListItem) item;
				socfitem.setSelected(false);
				socfitem.setSelectable(multipleSelectEnable);			
			}
			if (multipleSelectEnable) {
				mListModel.add(0, selectAllItem);
			} else {
				mListModel.remove(0);
			}
			Fusion.syncTTS(multipleSelectEnable ? getString(R.string.switch_to_multi_sel) : getString(R.string.exit_multi_select_m));
			refreshModel();
		}
	}
	
	/**
	 * Pages marked blank by OCR are only announced. A page with text opens the editor with request
	 * code 4, answered in onActivityResult. A page without text first offers OCR, then opens the
	 * editor with the recognized text.
	 */
	private void checkPageContent(final PageListItem item) {	
		if (item.isBlank()) {
			Fusion.syncTTS(getString(R.string.this_blank_page_has));
			return;
		}
		
		// Must be set before the editor starts, because onActivityResult compares against and
		// updates this item.
		editPageListItem = item;
		String text = item.getText();
		if (!TextUtils.isEmpty(text)) {
			ContentDetailEditor.startForResult(this, text, 4, getString(R.string.page_content_interf));
		} else {
			ConfirmDialog dialog = new ConfirmDialog(PdfActivity.this, getString(R.string.this_page_may_blank_ocr_w)) {
				@Override
				protected String onOkText() {
					return getString(R.string.identify);
				}
				@Override
				public String optOkText() {
					return getString(CursorGestureConfig.isToastEnabled() ? R.string.identify : R.string.right_stroke_identi);
				}
			};
			
			dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean yesOrNo) {
					if (yesOrNo) {						
						pageOcr(item, new CommonListFragment.RefreshRequestHandler() {
							@Override
							public void onRefreshRequest(Object result) {							
								ContentDetailEditor.startForResult(PdfActivity.this, (String)result, 4, getString(R.string.page_content_interf));
							}
						});
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Joins the texts of pages that have text and are not blank, with three newlines between them;
	 * pages A, empty and B give A, three newlines, B. With 50 or more pages the joined text goes
	 * to the editor through a cache file rather than as in-memory content.
	 */
	private void checkPagesContent(List<PageListItem> items) {
		if (!hasText(items)) {
			Fusion.syncForceTTS(getString(R.string.no_content_to_view));
			return;
		}
		
		if (items.size() >= 50) {
			File directory = new File(CommonUtils.getCacheDir(PdfActivity.this), getString(R.string.note_default_save_path));
			// A failed mkdir on an existing folder does no harm; any later write failure is
			// announced as lack of space.
			directory.mkdir();
			File file = new File(directory, "contentdetail.temp");
			FileWriter writer = null;
			try {
				writer = new FileWriter(file);
				boolean wrote = false;
				for (int i = 0; i < items.size(); i++) {
					PageListItem page = items.get(i);
					String content = page.getText();
					if (!TextUtils.isEmpty(content) && !page.isBlank()) {
						// The separator goes before every written page except the first, so
						// skipped pages leave no extra gap.
						if (wrote) {
							writer.append("\n\n\n"); // 多页之间换行标记
						}
						writer.append(content);
						wrote = true;
					}
				}
				writer.flush();
				writer.close();
				ContentDetailEditor.startWithFileAndPrompt(PdfActivity.this, file, getString(R.string.page_content_interf));
			} catch (final Exception e) {
				Fusion.syncTTS(getString(R.string.there_is_no_space_i));
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			StringBuilder content = new StringBuilder();
			boolean wrote = false;
			for (int i = 0; i < items.size(); i++) {
				PageListItem page = items.get(i);
				String itemText = page.getText();
				if (!TextUtils.isEmpty(itemText) && !page.isBlank()) {
					if (wrote) {
						content.append("\n\n\n"); // 多页之间换行标记
					}
					content.append(itemText);
					wrote = true;
				}
			}
			ContentDetailEditor.startWithContent(PdfActivity.this, content.toString(), getString(R.string.page_content_interf));
		}
	}
	
	/**
	 * Returns true as soon as one page has non-empty, non-blank text; an empty list gives false.
	 */
	private boolean hasText(List<PageListItem> items) {
		boolean wrote = false;
		for (PageListItem item : items) {
			String itemText = item.getText();
			if (!TextUtils.isEmpty(itemText) && !item.isBlank()) {
				wrote = true;
				break;
			}
		}
		return wrote;
	}
	
	private boolean isEvaluationVer() {
		IAudioService mService = CommonListActivity.mService;
		if (mService != null) {
			try {
				return mService.isEvaluationVersion();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Menu for pages picked in multi-select mode. Viewing and saving first offer OCR for selected
	 * pages without text. They continue through the refresh handler only after the batch summary
	 * is confirmed.
	 */
	private void enterOpFragment(final List<PageListItem> items) {
		enter(new CommonListFragment(this) {

			@Override
			public void fillListView(List<CommonItem> mListModel) {
				mListModel.add(new MenuItem(0, getString(R.string.view_selected_page)));
				mListModel.add(new MenuItem(1, getString(R.string.identify_selected_p)));
				mListModel.add(new MenuItem(2, getString(R.string.save_selected_page)));
			}

			@Override
			public String getPromptText() {
				return getString(R.string.paging_operation_in);
			}

			@Override
			public void onCmdItemClicked(MenuItem cmditem) {
				switch (cmditem.cmdStrId) {
					
				case 0: {
					// Counts only pages in this selection that lack text; that count goes into the
					// dialog message.
					final List noTextPages = getNoTextPages(items);
					boolean noTextPage = !noTextPages.isEmpty();
					if (noTextPage) {
						if (pageOcrDenied(null)) {
							return;
						}
						ConfirmDialog dialog = new ConfirmDialog(mActivity, getString(R.string.detected) + noTextPages.size() + getString(R.string.the_page_may_be_a_s)) {
							@Override
							protected String onOkText() {
								return getString(R.string.identify);
							}
							@Override
							public String optOkText() {
								return getString(CursorGestureConfig.isToastEnabled() ? R.string.identify : R.string.right_stroke_identi);
							}
						};
						dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean yesOrNo) {
								// Only a yes answer acts. It pops this menu, recognizes the pages
								// without text, and views the selection once the summary is
								// confirmed.
								if (yesOrNo) {
									mActivity.back();
									pagesOcr(noTextPages, new CommonListFragment.RefreshRequestHandler() {
										@Override
										public void onRefreshRequest(Object result) {
											checkPagesContent(items);
										}
									}, getString(R.string.view));
								}
							}
						});
						dialog.show();
					} else {
						checkPagesContent(items);
					}
					break;
				}
				
				case 1: {
					if (pageOcrDenied(null)) {
						return;
					}
					mActivity.back();
					// Recognizes every selected page, including pages that already have text,
					// without a confirmation dialog.
					pagesOcr(items);
					break;
				}
				
				case 2: {
					final List noTextPages = getNoTextPages(items);
					boolean noTextPage = !noTextPages.isEmpty();
					if (noTextPage) {
						if (pageOcrDenied(null)) {
							return;
						}
						ConfirmDialog dialog = new ConfirmDialog(mActivity, getString(R.string.detected) + noTextPages.size() + getString(R.string.the_page_may_be_a_s)) {
							@Override
							protected String onOkText() {
								return getString(R.string.identify);
							}
							@Override
							public String optOkText() {
								return getString(CursorGestureConfig.isToastEnabled() ? R.string.identify : R.string.right_stroke_identi);
							}
						};
						dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean yesOrNo) {
								// Pops the menu on either answer, but only yes recognizes and then
								// saves. No leaves the selection unsaved.
								mActivity.back();
								if (yesOrNo) {
									pagesOcr(noTextPages, new RefreshRequestHandler() {
										@Override
										public void onRefreshRequest(Object result) {
											saveEditRecords(items, false);
										}
									}, getString(R.string.save));
								}
							}
						});
						dialog.show();
					} else {
						mActivity.back();
						// Writes the pending edit of each selected page; a page without an edit
						// writes its current text if it has any.
						saveEditRecords(items, false);
					}
					break;
				}

				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Creates one page item per page, enters the page list, and 200 ms later speaks the page count
	 * and how many pages lack text.
	 */
	private void enterPdfFragment() {
		historyManager = new EditHistory();
		// Adds this PDF to the open history that the file history menu lists.
		historyManager.recordOpen(path);
		for (int i = 0; i < pageCount; i++) {
			pageListItems.add(new PageListItem(i, doc, path) {
				@Override
				protected String getDescription() {
					int id = getId();
					if (id == currentOcrPage) {
						return getString(R.string.identifying);
					}
					if (ocrIds.contains(id)) {
						String res;
						// Locks because the worker thread may be putting a result at the same
						// time.
						synchronized (ocrResults) {
							res = ocrResults.get(id);
						}
						return res == null ? getString(R.string.pending_identificat) : res; 
					}
					return super.getDescription();
				}
			});
		}
		final String fileName = new File(path).getName();
		enter(new MultipleSelectFragment(this) {

			@Override
			public String getPromptText() {
				return fileName + getString(R.string.page_list_interface);
			}

			@Override
			public void fillListView(List<CommonItem> mListModel) {
				// fillListView resets the mode, so each refill returns to single select without a
				// toggle row.
				multipleSelectEnable = false;
				for (PageListItem page : pageListItems) {
					page.setSelected(false);
					page.setSelectable(false);
					mListModel.add(page);
				}
			}

			@Override
			public void onDataItemClicked(CommonItem item) {
				// Taps are announced and ignored while a batch runs, so selection and menus stay
				// fixed until it ends.
				if (isPagesOcring()) {
					Fusion.syncTTS(getString(R.string.recognizing_swipe));
					return;
				}
				
				PageListItem page = (PageListItem) item;
				if (multipleSelectEnable) {
					boolean selected = page.isSelected();
					page.setSelected(!selected);
					// Unselecting one page means not all pages are selected, so row 0 goes back to
					// the select-all item.
					if (selected) {
						getListModel().set(0, selectAllItem);
					}
					Fusion.syncTTS(!selected ? getString(R.string.selected) : getString(R.string.uncheck));
					refreshModel();
				} else {
					if (!page.hasText()) {
						if (pageOcrDenied(page)) {
							return;
						}
					}
					checkPageContent(page);
				}
			}

			@Override
			public void onRightFling() {
				if (isPagesOcring()) {
					cancelPagesOcr(true);
					return;
				}
				if (multipleSelectEnable) {
					List<PageListItem> selected = new ArrayList<PageListItem>();
					List<CommonItem> items = getListModel();
					// Index 1 skips the toggle row at index 0.
					for (int i = 1; i < items.size(); ++i) {
						CommonListItem item = (CommonListItem) items.get(i);
						if (item.isSelected() && item instanceof PageListItem) {
							selected.add((PageListItem) item);
						}
					}
					if (selected.size() > 0) {
						enterOpFragment(selected);
					} else {
						Fusion.syncTTS(getString(R.string.no_items_selected));
					}
				} else if (mListView != null) {
					CommonItem item = mActivity.getListView().getSelectedListItem();
					if (item != null && item instanceof PageListItem) {
						PageListItem plitem = (PageListItem) item;
						enterOpFragment(plitem);
					}
				}
			}
		});
		
		// Posted so the list is shown before the summary is spoken. Pages are counted as lacking
		// text at the moment the runnable runs.
		mHandler.postDelayed(() -> {
			int emptyPageCnt = 0;
			for (int i = 0; i < pageListItems.size(); ++i) {
				PageListItem page = pageListItems.get(i);
				if (!page.hasText()) {
					++emptyPageCnt;
				}
			}
			SpeakServiceClient.getInstance().speakNow(getString(R.string.pdf_page_info, pageCount, emptyPageCnt));
		}, 200);
	}
	
	/**
	 * Reached from gesture 23. Does nothing during a batch or when the current screen is not a
	 * MultipleSelectFragment.
	 */
	private void swicthSelectMode() {
		if (isPagesOcring()) {
			return;
		}
		
		CommonListLevel currentLevel = getCurrentLevel();
		if (currentLevel != null && currentLevel.getCurrentPage() instanceof MultipleSelectFragment) {
			MultipleSelectFragment fragment = (MultipleSelectFragment) currentLevel.getCurrentPage();
			fragment.toggleMultipleSelectEnable();
		}
	}
	
	/**
	 * The cancel button is hidden. Confirming checks the password and declining closes the screen.
	 * A wrong password speaks an error and calls this again, so it repeats until the password is
	 * correct or the user declines.
	 */
	protected void askPassword() {
		final InputDialog pdfpwdInput = new InputDialog(this, getString(R.string.please_enter_docume));
		pdfpwdInput.setCancelText(null);
		pdfpwdInput.setInput("");
		pdfpwdInput.setValidator(InputDialog.DefaultValidator);
		pdfpwdInput.setInputType(32);
		pdfpwdInput.setInputNumberFirst(true);
		pdfpwdInput.setOnResultListener(new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean yesOrNo) {
				if (yesOrNo) {
					String input = pdfpwdInput.getInput();
					checkPassword(input);
				} else {
					finish();
				}
			}
		});
		pdfpwdInput.show();
	}

	protected void checkPassword(String password) {
		Log.i(APP, "check password");

		if (doc.authenticatePassword(password)) {
			loadDocument();
		} else {
			Fusion.syncForceTTS(getString(R.string.password_error_ple));
			askPassword();
		}
	}

	/**
	 * Takes the title from metadata when present. Reflowable documents are laid out at screen size
	 * with em 8 before pages are counted, since their page count depends on that layout. Any
	 * error, or a count of zero, speaks a message and finishes.
	 */
	protected void loadDocument() {
		try {
			String metaTitle = doc.getMetaData("info:Title");
			if (metaTitle != null) {
				title = metaTitle;
			}
			isReflowable = doc.isReflowable();
			if (isReflowable) {
				doc.layout(layoutW, layoutH, layoutEm);
			}
			pageCount = doc.countPages();
		} catch (Throwable x) {
			doc = null;
			pageCount = 1;

			Fusion.syncForceTTS(getString(R.string.failed_to_open_the));
			finish();
			return;
		}
		
		if (pageCount > 0) {
			enterPdfFragment();
		} else {
			Fusion.syncForceTTS(getString(R.string.document_is_empty));
			finish();
		}
	}
	
	private PageListItem editPageListItem;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4 && resultCode == RESULT_OK) {
			final String newContent = data.getStringExtra("ContentDetail");
			if (!TextUtils.equals(newContent, editPageListItem.getText())) {				
				// The dialog is built only after the speech client has handled the given string,
				// so it does not talk over that output.
				SpeakServiceClient.getInstance().speakThenRunAsync("[p500]", () -> {
					KeepEditDialog keepEditDialog = new KeepEditDialog(PdfActivity.this, PdfActivity.this, getString(R.string.do_you_want_to_keep));
					keepEditDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean yesOrNo) {
							if (yesOrNo) {
								editPageListItem.setText(newContent);
								editRecords.put(editPageListItem.getId(), newContent);
								
								Fusion.syncForceTTS(getString(R.string.saved));
							}
						}
					});
					keepEditDialog.show();
				});
			}
		}
	}

    @Override
    public void onBackPressed() {
		if (isPagesOcring()) {
			ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.currently_recognize) + ocrPageCount + getString(R.string.page_remaining) 
			+ (ocrIds.size() - ocrPageCount) + getString(R.string.page_is_not_recogni)) {
				@Override
				protected String onOkText() {
					return getString(R.string.discard_identity);
				}
				@Override
				public String optCancelText() {
					return getString(CursorGestureConfig.isToastEnabled() ? R.string.continue_to_identif : R.string.stroke_left_to_cont);
				}
				@Override
				public String optOkText() {
					return getString(CursorGestureConfig.isToastEnabled() ? R.string.discard_identity : R.string.right_stroke_discar);
				}
			};
			dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean yesOrNo) {
					if (yesOrNo) {
						cancelPagesOcr(false);
					}
				}
			});
			dialog.show();
		} else {
			if (mCurrentLevel == 1 && editRecords.size() > 0) {
				ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.pdf_page_made_chang_w)) {
					@Override
					protected String onOkText() {
						return getString(R.string.save);
					}
					@Override
					public String optOkText() {
						return getString(CursorGestureConfig.isToastEnabled() ? R.string.save : R.string.right_stroke_save);
					}
				};
				dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean yesOrNo) {
						if (yesOrNo) {
							saveEditRecords(null, true);
						} else {
							finish();
						}
					}
				});
				dialog.show();
			} else {
				super.onBackPressed();
			}
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Uri uri = getIntent().getData();
		mimetype = getIntent().getType();
		key = uri.toString();
		
		if (uri.getScheme().equals("file")) {
			title = uri.getLastPathSegment();
			path = uri.getPath();
		} else {
			title = uri.toString();

			try (InputStream is = getContentResolver().openInputStream(uri)) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				int n;
				byte[] data = new byte[16384];

				// Reads in 16 KB chunks until the stream reports -1 at its end.
				while ((n = is.read(data, 0, data.length)) != -1) {
					buf.write(data, 0, n);
				}
				buf.flush();
				buffer = buf.toByteArray();

				// If reading throws, a toast shows the error and the screen closes.
				key = toHex(MessageDigest.getInstance("MD5").digest(buffer));
				// Page texts are saved beside the PDF file (PageListItem.getPageFile), so a document
				// from a content URI is kept as a copy named by its key and opened from there.
				File copy = new File(getCacheDir(), key + ".pdf");
				FileOutputStream out = new FileOutputStream(copy);
				out.write(buffer);
				out.close();
				path = copy.getPath();
			} catch (IOException e) {
				Log.e(APP, e.toString());
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				finish();
				return;
			} catch (NoSuchAlgorithmException e) {
				Log.e(APP, e.toString());
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
        FILE_OPERATE_SERVICE_INTENT.setPackage("com.elvator.dmoption");
		// Binding completes asynchronously; a save made before onServiceConnected writes with
		// FileWriter instead.
		fileOperationBound = bindService(FILE_OPERATE_SERVICE_INTENT, fileOperationConnection, Context.BIND_AUTO_CREATE);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		layoutH = dm.heightPixels;
		layoutW = dm.widthPixels;
		layoutEm = 8;
        
        mEnterString = null;
        
        // Long press fires after 1300 ms. In toast mode the screen holds a plain list, without gestures.
        if (mListView != null) {
            mListView.setLongClickableWithMode(true, 1300);

            // Gesture 23 switches the page list between single and multi-select.
            mListView.registerGesture(23, new GestureHandler.ActionListener() {
                @Override
                public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gesture) {
                    swicthSelectMode();
                }
            });
        }

		// Runs only after layoutW, layoutH and layoutEm hold the screen values.
		openDocument();
		
		effectOcrComplete = mSoundPool.load(this, R.raw.ocr_complete, 1);
		effectOcrProcess = mSoundPool.load(this, R.raw.se_page_turning, 1);		
    }

    @Override
    protected void onDestroy() {
		// Unbinds whenever the bind request was accepted.
		if(fileOperationBound) {
			unbindService(fileOperationConnection);
		}
		// Frees the sound pool and the native document once the service is unbound.
		mSoundPool.release();
		if (doc != null) {
			doc.destroy();
		}
		super.onDestroy();
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getEventTime() - event.getDownTime() < 1000) {
			CommonListLevel currentLevel = getCurrentLevel();
			if (currentLevel != null) {
				CommonListFragment fragment = currentLevel.getCurrentPage();
				if (fragment != null) {
					fragment.onRightFling();
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * path is set for file URIs and for the cached copy. buffer with mimetype is used only when
	 * path stayed null.
	 */
	protected void openDocument() {
		Log.i(APP, "open document");

		if (path != null) {
			doc = Document.openDocument(path);
		} else {
			doc = Document.openDocument(buffer, mimetype);
		}

		if (doc.needsPassword()) {
			askPassword();
		} else {
			loadDocument();
		}
	}

	/**
	 * Gives two lowercase hex digits per byte, including negative bytes: -1 gives ff, so a 16-byte
	 * MD5 digest gives 32 characters.
	 */
	private String toHex(byte[] digest) {
		StringBuilder builder = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}
	
	/**
	 * Turns false once a cancel has set the status, even while the worker finishes its current
	 * page. pagesOcr still refuses a new batch until the task is FINISHED.
	 */
	private boolean isPagesOcring() {
		return pagesOcrTask != null && pagesOcrTask.getStatus() != AsyncTask.Status.FINISHED && pagesOcrStatus == 0;
	}
	
	/**
	 * Menu for the focused page. Actions are picked by command id, so the listing order differs
	 * from the id order. Save current page appears only when the page has text, and save edit
	 * history only when edits are pending.
	 */
	private void enterOpFragment(final PageListItem item) {
		enter(new CommonListFragment(PdfActivity.this) {
			@Override
			public void fillListView(List<CommonItem> mListModel) {
				mListModel.add(new MenuItem(0, getString(R.string.identify_current_pa))); // 识别当前页
				mListModel.add(new MenuItem(1, getString(R.string.identify_all_pages))); // 识别全部页
				mListModel.add(new MenuItem(9, getString(R.string.recognize_scan_page))); // 识别扫描页
				mListModel.add(new MenuItem(2, getString(R.string.view_current_page))); // 查看当前页
				mListModel.add(new MenuItem(3, getString(R.string.view_all_pages))); // 查看全部页
				if (item.hasText()) {
					mListModel.add(new MenuItem(4, getString(R.string.save_current_page))); // 保存当前页
				}
				mListModel.add(new MenuItem(5, getString(R.string.save_all_pages))); // 保存全部页
				if (editRecords.size() > 0) {
					mListModel.add(new MenuItem(6, getString(R.string.save_edit_history))); // 保存编辑历史
				}
				mListModel.add(new MenuItem(8, getString(R.string.go_to_page))); // 跳转到对应页
				
				mListModel.add(new MenuItem(7, getString(R.string.file_history))); // 文件历史
			}

			@Override
			public String getPromptText() {
				return getString(R.string.paging_operation_in);
			}

			@Override
			public void onCmdItemClicked(MenuItem cmditem) {
				switch (cmditem.cmdStrId) {
				case 0: { // 识别当前页
					if (pageOcrDenied(item)) {
						return;
					}
					mActivity.back();
					pageOcr(item, null);
					break;
				}
				
				case 1: { // 识别全部页
					if (pageOcrDenied(null)) {
						return;
					}
					
					// Confirms with the total page count, then recognizes every page, including
					// pages that already have text.
					ConfirmDialog dialog = new ConfirmDialog(mActivity, getString(R.string.current_document_to) + pageCount + getString(R.string.page_whether_all_o)) {
						@Override
						protected String onOkText() {
							return getString(R.string.identify);
						}
						@Override
						public String optOkText() {
							return getString(CursorGestureConfig.isToastEnabled() ? R.string.identify : R.string.right_stroke_identi);
						}
					};
					dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean yesOrNo) {
							if (yesOrNo) {
								mActivity.back();
								pagesOcr(pageListItems);
							}
						}
					});
					dialog.show();
					break;
				}
				
				case 2: // 查看当前页
					// Checks first whether the page may be recognized, and only when it has no
					// text; the editor or OCR offer follows in checkPageContent.
					if (!item.hasText()) {
						if (pageOcrDenied(item)) {
							return;
						}
					}
					mActivity.back();
					checkPageContent(item);
					break;
					
				case 3: {
					// 查看全部页
					final List noTextPages = getNoTextPages();
					boolean noTextPage = !noTextPages.isEmpty();
					if (noTextPage) {
						ConfirmDialog dialog = new ConfirmDialog(mActivity, getString(R.string.pdf_picpage_ocr_w, noTextPages.size())) {
							@Override
							protected String onOkText() {
								return getString(R.string.identify);
							}
							@Override
							public String optOkText() {
								return getString(CursorGestureConfig.isToastEnabled() ? R.string.identify : R.string.right_stroke_identi);
							}
						};
						
						dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean yesOrNo) {
								if (yesOrNo) {
									if (pageOcrDenied(null)) {
										return;
									}
									mActivity.back();
									pagesOcr(noTextPages, new RefreshRequestHandler() {
										@Override
										public void onRefreshRequest(Object result) {
											checkPagesContent(pageListItems);
										}
									}, getString(R.string.view));
								} else {
									mActivity.back();
									checkPagesContent(pageListItems);
								}
							}
						});
						dialog.show();
					} else {
						checkPagesContent(pageListItems);
					}
					break;
				}
				
				case 4:
				case 5: { // 保存当前页，保存全部页
					final List<PageListItem> savedPages = new ArrayList<PageListItem>();
					// Id 4 saves only this page; it is listed only when the page has text.
					if (cmditem.cmdStrId == 4) {
						savedPages.add(item);
						savePages(savedPages);
					} else {
						savedPages.addAll(pageListItems);
						// Cancelling the OCR offer saves all pages directly with the text they
						// have.
						final List noTextPages = getNoTextPages();
						boolean noTextPage = !noTextPages.isEmpty();
						if (noTextPage) {
							ConfirmDialog dialog = new ConfirmDialog(mActivity, getString(R.string.pdf_picpage_ocr_w, noTextPages.size())) {
								@Override
								protected String onOkText() {
									return getString(R.string.identify);
								}
								
								@Override
								public String optCancelText() {
									return getString(CursorGestureConfig.isToastEnabled() ? R.string.save_directly : R.string.save_left_to_save_d);
								}
								
								@Override
								public String optOkText() {
									return getString(CursorGestureConfig.isToastEnabled() ? R.string.identify : R.string.right_stroke_identi);
								}
							};
							
							dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
								@Override
								public void onResult(boolean yesOrNo) {
									if (yesOrNo) {
										if (pageOcrDenied(null)) {
											return;
										}
										mActivity.back();
										pagesOcr(noTextPages, new CommonListFragment.RefreshRequestHandler() {
											@Override
											public void onRefreshRequest(Object result) {
												savePages(savedPages);
											}
										}, getString(R.string.save));
									} else {
										savePages(savedPages);
									}
								}
							});
							dialog.show();
						} else {
							savePages(savedPages);
						}
					}
					break;
				}
				
				case 6: { // 保存修改历史
					mActivity.back();
					// A null page list writes every pending edit from page 0 to pageCount - 1 and
					// stays on screen.
					saveEditRecords(null, false);
					break;
				}
				
				case 7: { // 文件历史
					// Pending edits are offered for saving first. History opens after a successful
					// save, or at once when the offer is declined.
					if (editRecords.size() > 0) {
						ConfirmDialog dialog = new ConfirmDialog(mActivity, getString(R.string.do_you_want_to_save)) {
							@Override
							protected String onOkText() {
								return getString(R.string.save);
							}
							
							@Override
							public String optCancelText() {
								return getString(CursorGestureConfig.isToastEnabled() ? R.string.abandonment : R.string.stroke_left);
							}
							
							@Override
							public String optOkText() {
								return getString(CursorGestureConfig.isToastEnabled() ? R.string.save : R.string.right_stroke_save);
							}
						};
						
						dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean yesOrNo) {
								if (yesOrNo) {
									saveEditRecords(null, false, new CommonListFragment.RefreshRequestHandler() {
										@Override
										public void onRefreshRequest(Object result) {
											enterOpenHistoryManager();
										}
									});
								} else {
									enterOpenHistoryManager();
								}
							}
						});
						dialog.show();
					} else {
						enterOpenHistoryManager(); 
					}
					break;
				}
				
				case 8: { // 跳转到第N页				
					// Accepts whole numbers from 1 to pageCount. The value becomes a 0-based list
					// position, so entering 7 selects row 6.
					InputDialog.openInput(mActivity, getString(R.string.please_enter_the_nu), null, null, 3, new Validator() {
						@Override
						public boolean isMultiLine() {
							return false;
						}
						@Override
						public int getMaxLength() {
							return 0;
						}
						@Override
						public String getLimitString() {
							return getString(R.string.input_range_1_to) + pageCount;
						}
						@Override
						public String isValid(String str) {
							if (TextUtils.isEmpty(str)) {
								return getString(R.string.content_cannot_be_e);
							}
							int page = 0;
							try {
								page = Integer.valueOf(str);
							} catch (Exception e) {
								return getString(R.string.invalid_input);
							}
							
							if (page < 1 || page > pageCount) {
								return getString(R.string.pages_out_of_range);
							}
							return null;
						}
					}, value -> {
						mActivity.back();
						int targetPage = Integer.valueOf(value) - 1;
						PdfActivity.this.mListView.setSelectedPosition(targetPage, true, true);
					});
					
					break;
				}
				
				case 9: {
					// Pages without any text count as scanned here; with none, the menu only
					// announces that.
					final List noTextPages = getNoTextPages();
					boolean noTextPage = !noTextPages.isEmpty();
					if (!noTextPage) {
						Fusion.syncTTS(getString(R.string.no_scan_page));
						return;
					}
					if (pageOcrDenied(null)) {
						return;
					}
					ConfirmDialog dialog = new ConfirmDialog(mActivity, getString(R.string.current_document_to) + noTextPages.size() + getString(R.string.page_may_be_a_scann)) {
						@Override
						protected String onOkText() {
							return getString(R.string.identify);
						}
						@Override
						public String optOkText() {
							return getString(CursorGestureConfig.isToastEnabled() ? R.string.identify : R.string.right_stroke_identi);
						}
					};
					dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean yesOrNo) {
							if (yesOrNo) {
								mActivity.back();
								pagesOcr(noTextPages);
							}
						}
					});
					dialog.show();
					break;
				}

				default:
					break;
				}
			}
		});
	}
	
	private List<PageListItem> getNoTextPages() {
		return getNoTextPages(pageListItems);
	}
	
	/**
	 * Keeps the input order. A page counts when hasText is false, meaning nothing extracted or
	 * recognized yet.
	 */
	private List<PageListItem> getNoTextPages(List<PageListItem> pageItems) {
		List<PageListItem> noTextPages = new ArrayList<>();
		for (int i = 0; i < pageItems.size(); ++i) {
			PageListItem item = pageItems.get(i);
			if (!item.hasText()) {
				noTextPages.add(item);
			}
		}
		return noTextPages;
	}

	private void pagesOcr(final List<PageListItem> items) {
		pagesOcr(items, null, null);
	}

	/**
	 * Refuses while the previous task is not FINISHED, even after a cancel. Resets the status and
	 * the started count, then recognizes the pages in order on a worker thread. When the summary
	 * dialog is confirmed, rrh receives the page list; a non-null prompt replaces the OK label.
	 */
	private void pagesOcr(final List<PageListItem> pageItems, final CommonListFragment.RefreshRequestHandler rrh, final String prompt) {
		if (pagesOcrTask != null && pagesOcrTask.getStatus() != AsyncTask.Status.FINISHED) {
			Fusion.syncTTS(getString(R.string.recognizing_swipe));
			return;
		}
		Fusion.syncForceTTS(getString(R.string.recognizing_swipe_1));
		
		pagesOcrStatus = 0;
		ocrPageCount = 0;
		pagesOcrTask = new AsyncTask<Void, Integer, Boolean>() {
			
			// Sound pool failures are swallowed, so they never stop recognition.
			private void playEffect(boolean over) {
				try {
					mSoundPool.play(over ? effectOcrComplete : effectOcrProcess, 1.0f, 1.0f, 0, 0, 1.0f);
				} catch (Exception e) {}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				for (PageListItem item : pageItems) {
					int id = item.getId();
					ocrIds.add(id);
				}
			}
			
			@Override
			protected Boolean doInBackground(Void... v) {
				for (PageListItem item : pageItems) {
					publishProgress(item.getId());
					Bitmap bitmap = item.getBitmap(doc);
					if (bitmap != null) {
						String result = null;
						int retry = 3;
						while (retry > 0) {
							try {
								result = CloudOcr.recognizeText(bitmap);
								break;
							} catch (TencentCloudSDKException e) {
								e.printStackTrace();
								String causeMessage = e.getMessage();
								if (!TextUtils.isEmpty(causeMessage) && causeMessage.contains("ImageNoText")) {
									ocrBlankIds.add(item.getId());
									result = getString(R.string.blank_page);
								}
								break;
							} catch (Exception e) {
								// 未知问题，重试
								e.printStackTrace();
							}
							--retry;
						}
						
						if (!TextUtils.isEmpty(result)) {
							synchronized (ocrResults) {
								ocrResults.put(item.getId(), result);
							}
						} else {
							ocrFailIds.add(item.getId());
						}
						
						// Each bitmap is freed after its page, so at most one rendered page is
						// held at a time.
						bitmap.recycle();
					}
					// Checked after each page, so a cancel takes effect between pages while the
					// current page still completes.
					if (pagesOcrStatus != 0) {
						break;
					}
					playEffect(false);
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				currentOcrPage = -1;
				if (pagesOcrStatus != 2) {					
					for (PageListItem item : pageItems) {
						String ocrResult = ocrResults.get(item.getId());
						if (ocrResult != null) {
							item.setText(ocrResult);
							editRecords.put(item.getId(), ocrResult);
						}
					}
				
					playEffect(true);
					String msg = getString(R.string.pdf_ocr_complete_info, 
							ocrPageCount,				   // 共
							ocrPageCount - ocrFailIds.size() - ocrBlankIds.size(),  // 识别成功
							ocrFailIds.size(), // 失败
							ocrBlankIds.size()
							);
					
					StringBuilder contentBuilder = new StringBuilder(msg);
					
					if (!ocrFailIds.isEmpty()) {
						StringBuilder ids = new StringBuilder();
						for (Integer id : ocrFailIds) {
							if (ids.length() > 0) {
								ids.append(",");
							}
							ids.append(id + 1);
						}						
						contentBuilder.append(getString(R.string.nthe_failed_pages, ids.toString()));
					}
					
					if (!ocrBlankIds.isEmpty()) {
						StringBuilder ids = new StringBuilder();
						for (Integer id : ocrBlankIds) {
							if (ids.length() > 0) {
								ids.append(",");
							}
							ids.append(id + 1);
						}
						contentBuilder.append(getString(R.string.nblank_pages_are, ids.toString()));
					}
					
					contentBuilder.append("\n");
					
					ConfirmDialog dialog = new ConfirmDialog(PdfActivity.this, contentBuilder.toString()) {
						@Override
						protected String onOkText() {
							String text = prompt;
							if (text != null) {
								return text;
							}
							return super.onOkText();
						}
						
						@Override
						public String optCancelText() {
							return getString(CursorGestureConfig.isToastEnabled() ? R.string.back : R.string.stroke_left_1);
						}
						
						@Override
						public String optOkText() {
							String text = prompt;
							if (text != null) {
								return CursorGestureConfig.isToastEnabled() ? prompt : (getString(R.string.stroke_right) + prompt);
							}
							return super.optOkText();
						}
					};
					dialog.setOnResultListener(new FullScreenDialog.onResultListener() {				
						@Override
						public void onResult(boolean yesOrNo) {
							if (yesOrNo && rrh != null) {
								rrh.onRefreshRequest(pageItems);
							} 
						}
					});
					dialog.show();
				}
				
				// Shared state is cleared on every finish, abandoned or not, so the next batch and
				// the page descriptions start empty.
				ocrResults.clear();
				ocrIds.clear();
				ocrBlankIds.clear();
				ocrFailIds.clear();
				
				mListAdapter.notifyDataSetChanged();
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				currentOcrPage = values[0];
				++ocrPageCount;
				mListAdapter.notifyDataSetChanged();
			}
		};
		
		// On API 14 and up, each batch gets its own cached thread pool rather than the shared
		// executor used by execute.
		if (Build.VERSION.SDK_INT >= 14) {
			pagesOcrTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
		} else {
			pagesOcrTask.execute(new Void[0]);
		}
	}
	
	private boolean pageOcrDenied(PageListItem pageItem) {
		return false;
	}
	
	/**
	 * Recognizes one page under a progress dialog, with the same retry and blank-page rules as the
	 * batch. It returns 200 when text came back and -1 otherwise. On success the text goes into
	 * the item and editRecords, and rrh, when given, receives the text.
	 */
	private void pageOcr(final PageListItem item, final CommonListFragment.RefreshRequestHandler rrh) {
		AsyncTaskDialog.open(PdfActivity.this, null, getString(R.string.identify), new IAsyncTask() {

			String ocrResult;

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				Bitmap bitmap = item.getBitmap(doc);
				if (bitmap != null) {
					int retry = 3;
					while (retry > 0) {
						try {
							ocrResult = CloudOcr.recognizeText(bitmap);
							break;
						} catch (TencentCloudSDKException e) {
							e.printStackTrace();
							String causeMessage = e.getMessage();
							if (!TextUtils.isEmpty(causeMessage) && causeMessage.contains("ImageNoText")) {
								ocrResult = getString(R.string.blank_page);
							}
							break;
						} catch (Exception e) {
							// 未知问题，重试
							e.printStackTrace();
						}
						--retry;
					}
					bitmap.recycle();
				}
				return TextUtils.isEmpty(ocrResult) ? -1 : 200;
			}

			@Override
			public boolean onSuccess() {
				item.setText(ocrResult);
				editRecords.put(item.getId(), ocrResult);
				mListAdapter.notifyDataSetChanged();
				if (rrh != null) {
					rrh.onRefreshRequest(ocrResult);
					return true;
				}
				return false;
			}

			@Override
			public boolean onFail(int result) {
				Fusion.syncForceTTS(getString(R.string.identification_fail));
				return true;
			}

			@Override
			public void onCanceled() {}
		});
	}
	
	private void saveEditRecords(List<PageListItem> pageItems, boolean quit) {
		saveEditRecords(pageItems, quit, null);
	}
	
	/**
	 * @param quit 是否退出界面
	 */
	private void saveEditRecords(List<PageListItem> pages, boolean quit, final CommonListFragment.RefreshRequestHandler rrh) {
		AsyncTaskDialog.open(PdfActivity.this, null, getString(R.string.save), new IAsyncTask() {
			boolean saveSucceed = true;
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				
				if (pages != null) {
					for (PageListItem item : pages) {
						int pageIndex = item.getId();
						
						String newContent = editRecords.get(pageIndex);
						if (newContent != null) {
							saveSucceed = PageListItem.saveText(pageIndex, path, newContent);
							if (saveSucceed) {
								editRecords.remove(pageIndex);
							} else {
								break;
							}
						} else {
							String content = item.getText();
							if (!TextUtils.isEmpty(content)) {
								saveSucceed = PageListItem.saveText(pageIndex, path, content);
							}
							if (!saveSucceed) break;
						}
					}
				} else {
					for (int i = 0; i < pageCount; i++) {
						String newContent = editRecords.get(i);							
						if (newContent != null) {
							saveSucceed = PageListItem.saveText(i, path, newContent);
							if (saveSucceed) {
								editRecords.remove(i);
							} else {
								break;
							}
						}
					}
				}
				return saveSucceed ? 200 : -1;
			}

			@Override
			public boolean onSuccess() {
				if (rrh != null) {
					rrh.onRefreshRequest(pages);
				}
				if (quit) {
					PdfActivity.this.finish();
				}		
				return false;
			}

			@Override
			public boolean onFail(int result) {
				return false;
			}

			@Override
			public void onCanceled() {}
		});
	}
	
	/**
	 * Lists open-history entries by file name, with the full path as the second text. Each command
	 * id is the entry's list index, kept in curIndex for the action menu.
	 */
	private void enterOpenHistoryManager() {
		if (historyManager.isHistoryEmpty()) {
			Fusion.syncTTS(getString(R.string.history_not_open));
		} else {
			enter(new CommonListFragment(PdfActivity.this) {               
				@Override
				public void fillListView(List<CommonItem> mListModel) {
					List<String> records = historyManager.getOpenHistory();
					for (int i = 0; i < records.size(); ++i) {
						String record = records.get(i);
						File recordFile = new File(record);
						mListModel.add(new MenuItem(i, recordFile.getName(), record));
					}
				}

				@Override
				public String getPromptText() {
					return getString(R.string.open_history_manage);
				}
				
				private int curIndex;

				@Override
				public void onCmdItemClicked(MenuItem item) {
					curIndex = item.cmdStrId;
					enter(new CommonListFragment(mActivity) {
						@Override
						public void fillListView(List<CommonItem> mListModel) {
							mListModel.add(new MenuItem(1, getString(R.string.open)));
							mListModel.add(new MenuItem(2, getString(R.string.enter_folder)));
							mListModel.add(new MenuItem(3, getString(R.string.delete)));
							mListModel.add(new MenuItem(4, getString(R.string.empty_all)));
						}

						@Override
						public String getPromptText() {
							return getString(R.string.history_operation_i);
						}

						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							if (resultCode == RESULT_OK) {
								switch (requestCode) {
								case 5:
									String selectedFileName = data.getStringExtra("FilePathName");
									File selectedFile = new File(selectedFileName);
									if (selectedFileName.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
										SpeakServiceClient.getInstance().setRemoteString("super_editor_last_folder", selectedFile.getParent());
										ContentDetailEditor.startWithFile(mActivity, selectedFile);
										PdfActivity.this.finish();
									} else {
										try {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setPackage("com.elvator.phoneapp.kc");
											
											Uri uri;
											// From API 24, file URIs cannot be passed to other
											// apps. A FileProvider content URI with a read grant
											// is used instead.
											if (Build.VERSION.SDK_INT >= 24) {
												intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", selectedFile);
											} else {
												uri = Uri.fromFile(selectedFile);
											}
											
											intent.setDataAndType(uri, selectedFileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf") ? "application/pdf" : "application/msword");
											intent.putExtra("url", selectedFile.getAbsolutePath());
											intent.putExtra("title", selectedFile.getName());
											intent.putExtra("isLocal", true);									
											PdfActivity.this.startActivity(intent);
											PdfActivity.this.finish();
										} catch (Exception e) {
											SpeakServiceClient.getInstance().speakOnce(getString(R.string.please_install_a_ne));
											e.printStackTrace();
										}
									}
									break;
								}
							}
						}

						@Override
						public void onCmdItemClicked(MenuItem item) {
							// Looks the path up again at click time using curIndex from the list
							// screen.
							String item_path = historyManager.getOpenHistory().get(curIndex);
							File item_file = new File(item_path);
							switch (item.cmdStrId) {
							case 1: // 打开文件
								if (item_file.exists()) {
									if (historyManager.openFile(mActivity, item_path)) {
										PdfActivity.this.finish();
									}
								} else {
									Fusion.syncForceTTS(getString(R.string.file_has_been_delet));
								}								
								break;
							case 2: // 进入目录
								File fileDir = item_file.getParentFile();
								if (fileDir.exists()) {
									Intent intent = new Intent(PdfActivity.this.getApplication(), FileExplorer.class);
									intent.putExtra("TargetPath", fileDir.getAbsolutePath());
									intent.putExtra("InvokeType", 2);
									PdfActivity.this.startActivityForResult(intent, 5);
								} else {
									Fusion.syncForceTTS(getString(R.string.folder_deleted));
								}
								break;
							case 3: // 删除
								removeOpenhistory(historyManager, item_path);
								break;
							case 4: // 清空
								removeOpenhistory(historyManager, null);
								break;
							default:
								break;
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * A null path clears all records; otherwise one record is removed. Then it goes back out of
	 * the action menu, and once more out of the list if no history is left.
	 */
	private void removeOpenhistory(final EditHistory history, final String item_path) {
		ConfirmDialog.open(PdfActivity.this, getString(item_path != null ? R.string.del_record_w : R.string.clear_file_his_w), new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean ok) {
				if (ok) {
					if (item_path != null) {
						history.removeRecord(item_path);
					} else {
						history.clearAll();
					}
					back();
					if (history.isHistoryEmpty()) {
						back();
					}
					Fusion.syncForceTTS(getString(item_path != null ? R.string.deleted : R.string.empty));
				}
			}
		});
	}
	
	/**
	 * Asks for a file name, then a target folder (the default note folder or one picked with
	 * DirectorySelector). It writes the non-blank page texts, joined by three newlines, to a .txt
	 * file.
	 */
	private void savePages(final List<PageListItem> pages) {
		if (!hasText(pages)) {
			Fusion.syncForceTTS(getString(R.string.no_content_to_save));
			return;
		}
		
		final boolean isOnePage = pages.size() == 1;
		final InputDialog saveAsInput = new InputDialog(PdfActivity.this, getString(isOnePage ? R.string.please_enter_the_sa : R.string.please_enter_a_file_1)) {
			@Override
			public void onBackPressed() {
				Fusion.syncForceTTS(getString(R.string.back));
				dismiss();
			}
		};
		
		saveAsInput.setCancelText(null);
		saveAsInput.setInput("");
		saveAsInput.setValidator(new Validator() {
			@Override
			public boolean isMultiLine() {
				return false;
			}
			@Override
			public int getMaxLength() {
				return 0;
			}
			@Override
			public String getLimitString() {
				return null;
			}
			@Override
			public String isValid(String str) {
				return null;
			}
		});
		saveAsInput.setInputType(InputType.TYPE_CLASS_TEXT);
		
		saveAsInput.setOnResultListener(new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean yesOrNo) {
				if (yesOrNo) {
					String saveAsFileName = saveAsInput.getInput();
					// Empty input uses the PDF name without its extension. A single page adds its
					// 1-based number in three digits, so report.pdf at page index 4 gives
					// report005. Typed names lose spaces and the characters \ / : * ? " < > |.
					if (TextUtils.isEmpty(saveAsFileName)) {
						saveAsFileName = getFileName();
						if (isOnePage) {
							saveAsFileName = saveAsFileName + String.format("%03d", pages.get(0).getId() + 1);
						}
					} else {
						saveAsFileName = saveAsFileName.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "");
					}
					
					// Names that are empty after stripping, or 255 characters or longer, fail
					// before .txt is added.
					if (TextUtils.isEmpty(saveAsFileName) || saveAsFileName.length() >= 255) {
						SpeakServiceClient.getInstance().speak(getString(R.string.failed_to_save_inv));
						return;
					}
					saveAsFileName = saveAsFileName + ".txt";
					
					final String saveAsFileNameInner = saveAsFileName;
					enter(new CommonListFragment(PdfActivity.this) {
						private void saveToFile(File file) {
							saveToFile(file, true);
						}

						 @Override
						public void fillListView(List<CommonItem> mListModel) {      	        	 
							mListModel.add(new MenuItem(0, getString(R.string.save_to_the_default)));
							mListModel.add(new MenuItem(1, getString(R.string.select_directory_to)));
						}

						@Override
						public String getPromptText() {
							return getString(R.string.save_location_selec);
						}

						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							// Request 3 comes from DirectorySelector. The save runs 50 ms later,
							// after popping the location menu.
							if (requestCode == 3 && resultCode == RESULT_OK) {
								String newpath = data.getStringExtra("FilePathName");
								if (newpath != null) {
									final File selectedFolder = new File(newpath);
									final String saveFileName = saveAsFileNameInner;
									if (selectedFolder.isDirectory()) {
										mHandler.postDelayed(() -> {
												mActivity.back();
												saveToFile(new File(selectedFolder, saveFileName));
										}, 50);
									} else {
										Fusion.syncForceTTS(getString(R.string.unable_to_write_to));
									}
								}
							}
						}

						@Override
						public void onCmdItemClicked(MenuItem item) {
							switch (item.cmdStrId) {
							case 0: {
								mActivity.back();
								File defaultNoteDir = CommonUtils.getCacheDir(mActivity);
								// The default target is the app cache folder from CommonUtils,
								// with the point_note string put before the file name.
								saveToFile(new File(defaultNoteDir, getString(R.string.point_note) + saveAsFileNameInner));
								break;
							}

							case 1: {   	        		 
								Intent mIntent = new Intent(mActivity, DirectorySelector.class);
								PdfActivity.this.startActivityForResult(mIntent, 3);
								break;
							}
							
							default:
								break;
							}
						}
						
						@SuppressLint("NewApi")
						private void saveToFile(final File file, final boolean checkExist) {
							if (checkExist && file.exists()) {
								ConfirmDialog.open(this, file.getName() + getString(R.string.already_exists_ple), new FullScreenDialog.onResultListener() {
									@Override
									public void onResult(boolean ok) {
										if (ok) {
											saveToFile(file, false);
										} else {
											InputDialog.openInput(mActivity, getString(R.string.please_enter_a_file), null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator,
													value -> saveToFile(new File(file.getParentFile(), value + ".txt"), true));
										}
									}
								});
							} else {
								try {
									File saveDir = file.getParentFile();
									// When the target folder does not exist yet, free space is
									// read from its parent instead.
									File baseDir = saveDir.isDirectory() ? saveDir : saveDir.getParentFile();
									long freeSpace = baseDir.getUsableSpace();
									long needed = 0;
									for (PageListItem page : pages) {
										String content = page.getText();
										if (!TextUtils.isEmpty(content) && !page.isBlank()) {
											// Each written page counts its bytes plus 3 for a
											// separator; pages of 100 and 50 bytes need 156.
											needed += content.getBytes().length + 3;
										}
									}
									// An existing file is replaced, so its space counts as free.
									if (freeSpace + file.length() >= needed) {
										// Without the service connection, the folder is created if
										// missing and written with FileWriter. Otherwise the bytes
										// go through the service by descriptor: open, write and
										// close.
										if (iFileOperation == null) {
											if (!saveDir.exists()) {
												saveDir.mkdirs();
											}
											FileWriter writer = new FileWriter(file);
											try {
											boolean wrote = false;
											for (int i = 0; i < pages.size(); i++) {
												PageListItem page = pages.get(i);
												String content = page.getText();
												if (!TextUtils.isEmpty(content) && !page.isBlank()) {
													if (wrote) {
														writer.append("\n\n\n"); // 多页之间换行标记
													}
													writer.append(content);
													wrote = true;
												}
											}
											
											writer.flush();
											} finally {
												writer.close();
											}
										} else {
											int openfd = iFileOperation.open(file.getAbsolutePath(), false);
											boolean wrote = false;
											for (int i = 0; i < pages.size(); i++) {
												PageListItem page = pages.get(i);
												String content = page.getText();
												if (!TextUtils.isEmpty(content) && !page.isBlank()) {
													if (wrote) {
														byte[] bytes = "\n\n\n".getBytes(); // 多页之间换行标记
														iFileOperation.write(openfd, bytes, 0, bytes.length);
													}
													byte[] bytes = content.getBytes();
													iFileOperation.write(openfd, bytes, 0, bytes.length);
													wrote = true;
												}
											}
											iFileOperation.close(openfd);
										}
										
										String savePath = saveDir.getAbsolutePath();
										// A path containing the default note folder name gets a
										// different success message.
										if (savePath.contains(getString(R.string.note_default_save_path))) {
											Fusion.syncForceTTS(getString(R.string.saved_successfully_1));
										} else {
											Fusion.syncForceTTS(getString(R.string.saved_successfully));
										}								
									} else {
										Fusion.syncForceTTS(getString(R.string.save_failed_insuff));
									}						
								} catch (Exception e) {
									Fusion.syncForceTTS(getString(R.string.save_failed));
								}
							}
						}
					});
				}
			}
		});
		saveAsInput.show();
	}
	
	/**
	 * Drops only the last extension, so a.b.pdf gives a.b. A name without a dot stays whole.
	 */
	private String getFileName() {
		String fileName = new File(path).getName();
		int dot = fileName.lastIndexOf(".");
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
}
