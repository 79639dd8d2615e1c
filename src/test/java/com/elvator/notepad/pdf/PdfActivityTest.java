package com.elvator.notepad.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elvator.ai.tencent.SignedKeyDecoder;
import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.notepad.Notepad;
import com.elvator.notepad.R;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import speak.service.aidl.IResultListener;

@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {

	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	private final List<String> spoken = new ArrayList<String>();
	private final SpeechServiceStandIn speech = new SpeechServiceStandIn() {
		@Override
		public void speak(String text, int priority, int mode, IResultListener listener) {
			spoken.add(text);
			super.speak(text, priority, mode, listener);
		}
	};
	/**
	 * The activity from the last open(). The helpers said, press, list, dialog answers and
	 * editorStarted all read through it.
	 */
	private PdfActivity screen;

	@Before
	public void noSignatures() {
		CursorGestureConfig.getInstance().setToastEnabled(false);
		// A device always reports an installed package's signatures; this one has none.
		Context app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
	}

	@After
	public void reset() {
		// Two tests set these bytes, so they are reset here to keep later tests from inheriting
		// them.
		SignedKeyDecoder.signatureBytes = null;
		// later tests start without the speech service, as a fresh process does
		SpeakServiceClient.getInstance().connectRemote(null, null, null);
		// FileProvider keeps its roots (this test's folders) in a static cache
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		// Dropping the singleton makes the next test build a fresh config. Otherwise the toast
		// setting or toast mode of one test would carry over.
		ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
	}

	/** Pages with the given texts (null: a page without text, only a drawn box, as a scanned page). */
	private File pdf(String name, String password, String... texts) throws Exception {
		// Every page is A6 size. Text is set in 12-point Helvetica at (20, 300). A null entry
		// instead gets a stroked 200 by 200 rectangle at (40, 100), which has drawing but no text.
		File file = new File(dir.getRoot(), name);
		try (PDDocument doc = new PDDocument()) {
			for (String text : texts) {
				PDPage page = new PDPage(PDRectangle.A6);
				doc.addPage(page);
				if (text != null) {
					try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
						s.beginText();
						s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
						s.newLineAtOffset(20, 300);
						s.showText(text);
						s.endText();
					}
				} else {
					try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
						s.addRect(40, 100, 200, 200);
						s.stroke();
					}
				}
			}
			if (password != null) {
				// The given password becomes the user password, so opening the file requires it.
				// The owner password is a separate fixed value.
				doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
			}
			doc.save(file);
		}
		return file;
	}

	/** A scanned page: the picture of a large typed line, without a text layer. */
	private File scan(String text) throws Exception {
		File file = new File(dir.getRoot(), "scan.pdf");
		// The typed line is rendered to an image at page scale, so the image is as large as the A6
		// page in points. It is drawn at the origin of a second document. The saved file therefore
		// holds only the picture, with no text layer. The 28-point size keeps the words large in
		// the picture.
		try (PDDocument typed = new PDDocument(); PDDocument doc = new PDDocument()) {
			typed.addPage(new PDPage(PDRectangle.A6));
			try (PDPageContentStream s = new PDPageContentStream(typed, typed.getPage(0))) {
				s.beginText();
				s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 28);
				s.newLineAtOffset(20, 300);
				s.showText(text);
				s.endText();
			}
			doc.addPage(new PDPage(PDRectangle.A6));
			try (PDPageContentStream s = new PDPageContentStream(doc, doc.getPage(0))) {
				s.drawImage(LosslessFactory.createFromImage(doc, new PDFRenderer(typed).renderImage(0)), 0, 0);
			}
			doc.save(file);
		}
		return file;
	}

	private File book() throws Exception {
		// Three pages. The third holds only a box, which is the page the screen treats as possibly
		// scanned.
		return pdf("book.pdf", null, "Green tea", "Black tea", null);
	}

	/** Opens the PDF as a VIEW intent would; the speech service is already connected, as an earlier screen's bind left it. */
	private PdfActivity open(Uri uri) {
		ActivityController<PdfActivity> controller = Robolectric.buildActivity(PdfActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"));
		// The connection is taken from the activity before setup and connected at once. onCreate
		// then already sees a live speech service, and its opening announcements are recorded.
		ServiceConnection connection = ReflectionHelpers.getField(controller.get(), "mConnection");
		connection.onServiceConnected(null, speech);
		screen = controller.setup().get();
		// The 300 ms idle runs the delayed work posted while the file loads, before any test
		// checks the list.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		return screen;
	}

	private PdfActivity open(File file) {
		return open(Uri.fromFile(file));
	}

	private String said(int id, Object... args) {
		// Formats the string resource through the screen, so it fails if no screen has been opened
		// yet.
		return screen.getString(id, args);
	}

	private boolean hasSaid(String text) {
		for (String s : spoken) {
			// Uses contains, unlike the base class's endsWith. Several expected phrases are joined
			// with other text inside one spoken string.
			if (s.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private void press(int keyCode) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// Runs the handlers the key pair posted, so the result is visible when press returns.
		ShadowLooper.idleMainLooper();
	}

	private CommonGestureListView list() {
		return screen.getListView();
	}

	/** Selects the row and opens it with the centre key. */
	private void pick(int position) {
		list().setSelectedPosition(position, true, true);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/**
	 * Only MenuItem rows whose cmdStr equals the label count, and the first match is opened. If
	 * there is no match the test fails instead of picking a wrong row.
	 */
	private void choose(String label) {
		List<CommonItem> items = screen.getListItems();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof MenuItem && label.equals(((MenuItem) items.get(i)).cmdStr)) {
				pick(i);
				return;
			}
		}
		fail("no item " + label);
	}

	/** The page operations menu of the selected page (a short DEL press, as a right fling). */
	private void pageMenu(int page) {
		list().setSelectedPosition(page, true, true);
		press(KeyEvent.KEYCODE_DEL);
	}

	private FullScreenDialog dialog() {
		return (FullScreenDialog) ShadowDialog.getLatestDialog();
	}

	private void answer(boolean yes) {
		// Yes is the right-hand button and no is the left. Idling afterwards lets the chosen
		// action run.
		dialog().findViewById(yes ? com.elvator.support.R.id.btn_right : com.elvator.support.R.id.btn_left).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void type(String text) {
		((EditText) dialog().findViewById(com.elvator.support.R.id.name)).setText(text);
		answer(true);
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Work that runs off the main thread is waited for in up to 250 rounds. Each round sleeps
		// 20 ms and then drains the main looper, so about 5 seconds in total. The final assert
		// fails if the condition is still false.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent editorStarted() {
		// Takes the next started intent off the queue, so each call checks a different start.
		Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(ContentDetailEditor.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void opensAFileOrContentPdfAndSaysItsNameAndPageCount() throws Exception {
		File book = book();
		open(book);
		// Each page becomes one list item, so three pages give three items.
		assertEquals(3, screen.getListItems().size());
		assertTrue(hasSaid(said(R.string.pdf_page_info, 3, 1)));
		// The box-only third page has no text, and its spoken row ends with the possible-scan
		// note.
		assertTrue(((PageListItem) screen.getListItems().get(2)).getSpeakString().endsWith(said(R.string.possible_scan_page)));
		pageMenu(0);
		press(KeyEvent.KEYCODE_BACK);
		// Returning from the page menu speaks the file name followed directly by the page list
		// phrase.
		assertTrue(spoken.toString(), hasSaid("book.pdf" + said(R.string.page_list_interface)));

		// Cleared so the checks below see only what the second, content-URI open speaks.
		spoken.clear();
		Uri uri = Uri.parse("content://com.example.files/document/7");
		Shadows.shadowOf(screen.getContentResolver()).registerInputStream(uri, new FileInputStream(book));
		open(uri);
		assertEquals(3, screen.getListItems().size());
		assertTrue(spoken.toString(), hasSaid(said(R.string.pdf_page_info, 3, 1)));
		// Text extracted from a page ends with a newline.
		assertEquals("Green tea\n", ((PageListItem) screen.getListItems().get(0)).getText());
	}

	@Test
	public void aContentPdfThatCannotBeReadClosesItsScreen() {
		Uri uri = Uri.parse("content://com.example.files/document/8");
		// Any read from this stream fails, so loading cannot finish and the screen must close.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("the card was removed");
			}
		});
		open(uri);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aPdfNamedWithoutAnExtensionOpensAndItsPagesSaveUnderItsName() throws Exception {
		open(pdf("book", null, "Green tea", "Black tea", null));
		assertEquals(3, screen.getListItems().size());
		pageMenu(1);
		// The first dialog is answered no. The name is left empty so the PDF's own name is used,
		// and then the default location is chosen.
		choose(said(R.string.save_all_pages));
		answer(false);
		type("");
		choose(said(R.string.save_to_the_default));
		// The saved file lands in the cache directory, named with the point_note prefix plus the
		// name and ".txt". An empty name gives "book.txt".
		File saved = new File(CommonUtils.getCacheDir(screen), said(R.string.point_note) + "book.txt");
		// The box page adds no text. The output is the two page texts with the blank lines of the
		// separator between them.
		assertEquals("Green tea\n\n\n\nBlack tea\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aLockedPdfAsksForItsPasswordAgainUntilItIsRight() throws Exception {
		open(pdf("locked.pdf", "1234", "Oolong"));
		// A locked file lists no pages until the password dialog is answered correctly.
		assertTrue(screen.getListItems().isEmpty());

		// After a wrong password the error is spoken and the password dialog shows again, so the
		// next type() answers it.
		type("0000");
		assertTrue(hasSaid(said(R.string.password_error_ple)));
		assertTrue(screen.getListItems().isEmpty());

		type("1234");
		// The correct password starts loading, and the pages appear only after the delayed work
		// runs.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("Oolong\n", ((PageListItem) screen.getListItems().get(0)).getText());
		assertTrue(hasSaid(said(R.string.pdf_page_info, 1, 0)));
	}

	@Test
	public void aPageOpensInTheEditorAndAKeptEditIsSavedBesideThePdf() throws Exception {
		File book = book();
		open(book);
		pick(0);
		ShadowActivity.IntentForResult edit = Shadows.shadowOf(screen).getNextStartedActivityForResult();
		// Picking a page starts the editor for a result, carrying the page's text.
		assertEquals("Green tea\n", edit.intent.getStringExtra("ContentDetail"));

		Shadows.shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK,
				new Intent().putExtra("ContentDetail", "Green tea, hot"));
		ShadowLooper.idleMainLooper();
		// An edited result is not written at once. The screen first asks whether to keep it.
		assertEquals(said(R.string.do_you_want_to_keep), dialog().optPromptText());
		answer(true);
		assertTrue(hasSaid(said(R.string.saved)));

		press(KeyEvent.KEYCODE_BACK);
		assertEquals(said(R.string.pdf_page_made_chang_w), dialog().optPromptText());
		answer(true);
		// Leaving with kept edits asks to write them. They are written beside the PDF in a folder
		// named after it, one file per page numbered in three digits from 001. The test waits
		// because the screen finishes only after that work.
		waitFor(() -> screen.isFinishing());
		assertEquals("Green tea, hot", new String(Files.readAllBytes(new File(dir.getRoot(), "book/001.txt").toPath()), StandardCharsets.UTF_8));

		// opened again, the page reads its kept text; all pages open together, the scanned page left out
		open(book);
		pageMenu(0);
		choose(said(R.string.view_all_pages));
		// The prompt counts the one picture page. Answering no opens the pages without recognising
		// it.
		assertEquals(said(R.string.pdf_picpage_ocr_w, 1), dialog().optPromptText());
		answer(false);
		// The kept text has no trailing newline, so there is one newline fewer before "Black tea"
		// than in the save tests.
		assertEquals("Green tea, hot\n\n\nBlack tea\n", editorStarted().getStringExtra("ContentDetail"));
	}

	@Test
	public void goToPageTakesOnlyANumberInRange() throws Exception {
		open(book());
		pageMenu(0);
		choose(said(R.string.go_to_page));
		// A book of three pages refuses 4, and the dialog stays open.
		type("4");
		assertTrue(dialog().isShowing());
		type("3");
		// Page 3 is selected at position 2, since list positions start at 0. Going to a page
		// leaves the list itself unchanged.
		assertEquals(2, list().getSelectedPosition());
		assertEquals(3, screen.getListItems().size());
	}

	@Test
	public void allPagesWithTextAreSavedToOneTxtFile() throws Exception {
		open(book());
		pageMenu(1);
		choose(said(R.string.save_all_pages));
		answer(false);
		// The typed name replaces the PDF's name, giving "teas.txt".
		type("teas");
		choose(said(R.string.save_to_the_default));
		File saved = new File(CommonUtils.getCacheDir(screen), said(R.string.point_note) + "teas.txt");
		assertEquals("Green tea\n\n\n\nBlack tea\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		assertTrue(hasSaid(said(R.string.saved_successfully_1)));
	}

	@Test
	public void recognisingAScannedPageOfTypedTextGivesThePageItsWords() throws Exception {
		// the bytes a device reads from the app's signing certificate; the credentials decoded
		// with them are not the service's, and the OCR stand-in reads none
		SignedKeyDecoder.signatureBytes = new byte[256];
		open(scan("Green tea"));
		// The scanned page has no text layer, so it starts with no text.
		assertFalse(((PageListItem) screen.getListItems().get(0)).hasText());
		pageMenu(0);
		choose(said(R.string.identify_current_pa));
		// Recognition finishes off the main thread, so the test waits for the page to gain its
		// words.
		waitFor(() -> ((PageListItem) screen.getListItems().get(0)).hasText());
		assertEquals("Green tea\n", ((PageListItem) screen.getListItems().get(0)).getText());
	}

	@Test
	public void recognisingAPageWithOnlyADrawnBoxMarksItBlank() throws Exception {
		SignedKeyDecoder.signatureBytes = new byte[256];
		open(book());
		pageMenu(2);
		choose(said(R.string.identify_current_pa));
		// A page with only a drawn box comes back blank. Success is spoken as two joined strings.
		waitFor(() -> ((PageListItem) screen.getListItems().get(2)).isBlank());
		assertTrue(spoken.toString(), hasSaid(said(R.string.identify) + said(R.string.success)));

		pick(2);
		// Picking a blank page then speaks the blank-page message.
		assertTrue(hasSaid(said(R.string.this_blank_page_has)));
	}

	@Test
	public void fileHistoryListsOpenedPdfsAndDeletesOne() throws Exception {
		File first = pdf("first.pdf", null, "Puer");
		open(first);
		open(book());
		pageMenu(0);
		choose(said(R.string.file_history));
		// The history lists the newest record first. book.pdf was opened after first.pdf, so it
		// comes first.
		assertEquals(Arrays.asList("book.pdf", "first.pdf"), Arrays.asList(
				((MenuItem) screen.getListItems().get(0)).cmdStr, ((MenuItem) screen.getListItems().get(1)).cmdStr));

		pick(1);
		choose(said(R.string.delete));
		answer(true);
		assertTrue(hasSaid(said(R.string.deleted)));
		assertEquals("[\"" + new File(dir.getRoot(), "book.pdf").getPath() + "\"]", speech.getString("supperedit_open_history", null));

		// a PDF picked in the folder of a record goes to the phone app's viewer through the FileProvider
		pick(0);
		choose(said(R.string.enter_folder));
		ShadowActivity.IntentForResult explorer = Shadows.shadowOf(screen).getNextStartedActivityForResult();
		// The file explorer is started in the folder that holds the record's PDF.
		assertEquals(dir.getRoot().getPath(), explorer.intent.getStringExtra("TargetPath"));
		File other = new File(Environment.getExternalStorageDirectory(), "other.pdf");
		// The explorer returns a file under external storage. The screen shares it through a
		// FileProvider content URI with the phone app's viewer.
		Shadows.shadowOf(screen).receiveResult(explorer.intent, Activity.RESULT_OK, new Intent().putExtra("FilePathName", other.getPath()));
		Intent view = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals("com.elvator.phoneapp.kc", view.getPackage());
		assertEquals("content://com.elvator.toolbox.kc.fileprovider/external/other.pdf", view.getData().toString());
	}

	@Test
	public void selectedPagesOpenTogetherFromTheMultiSelectMenu() throws Exception {
		open(book());
		int[] at = new int[2];
		list().getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		// A touch held 1400 ms at 50, 500 inside the list is a long press, which switches the list
		// to multi-select.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 500, 0);
		list().dispatchTouchEvent(down);
		ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, at[0] + 50, at[1] + 500, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(hasSaid(said(R.string.switch_to_multi_sel)));
		// In multi-select mode a Select all row comes first, so every page moves down one place.
		// pick(1) and pick(2) below therefore select the two text pages.
		assertEquals(said(R.string.select_all), ((MenuItem) screen.getListItems().get(0)).cmdStr);

		pick(1);
		pick(2);
		assertTrue(hasSaid(said(R.string.selected)));
		// In multi-select mode DEL opens the menu for the selected pages.
		press(KeyEvent.KEYCODE_DEL);
		choose(said(R.string.view_selected_page));
		assertEquals("Green tea\n\n\n\nBlack tea\n", editorStarted().getStringExtra("ContentDetail"));
	}

	@Test
	public void aPdfOpenedFromTheNotepadInToastModeShowsItsPages() throws Exception {
		// a fresh process without the speech app: the first screen turns toast mode on
		ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
		// The notepad gets a PDF path in its extra and starts PdfActivity. That started intent is
		// used to build the screen, with no speech connected.
		Notepad notepad = Robolectric.buildActivity(Notepad.class,
				new Intent(Intent.ACTION_VIEW).putExtra("BookPathName", book().getPath())).setup().get();
		screen = Robolectric.buildActivity(PdfActivity.class, Shadows.shadowOf(notepad).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// The count is read from the normal list view's adapter, since that is the list that shows
		// the pages in toast mode.
		assertEquals(3, screen.mNormalListView.getAdapter().getCount());
		assertEquals("Black tea\n", ((PageListItem) screen.getListItems().get(1)).getText());
	}
}
