/*
 * Lists the files in a zip archive bundled as a raw resource, and opens the chosen one's text in
 * ContentDetailEditor. onCreate reads the archive once and collects its non-directory entries in
 * archive order. It shows them as menu items whose ids are indexes into that list. A click reopens
 * the archive and scans to the entry by name, because a ZipInputStream only reads forward. Any
 * read error finishes the activity.
 */
package com.elvator.editor;

import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DMEditorHelps extends CommonListActivity {
	
	/**
	 * This list is filled once in onCreate, and each index equals the cmdStrId of its menu item.
	 */
	private final List<ZipEntry> zipEntries = new ArrayList<ZipEntry>();

	private void showHelpList() {
		this.enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<CommonItem> listItems) {
				for (int i = 0; i < zipEntries.size(); i++) {
					String name = zipEntries.get(i).getName();
					// The list index i becomes the item's cmdStrId, which onCmdItemClicked uses to
					// find the entry again.
					MenuItem menuItem = new MenuItem(i, name);
					listItems.add(menuItem);
				}
			}

			@Override
			public String getPromptText() {
				return DMEditorHelps.this.getString(R.string.super_editor_help_i);
			}

			@Override
			public void onCmdItemClicked(MenuItem item) {
				ZipEntry zEntry = zipEntries.get(item.cmdStrId);
				String text = readHelpEntry(zEntry.getName());
				// The text is whatever readHelpEntry returned, passed on as it is.
				ContentDetailEditor.startWithContent(mActivity, text, "");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ZipInputStream zipInputStream = null;
		try {
			InputStream inputStream = getResources().openRawResource(R.raw.dmeditor_helps);
			zipInputStream = new ZipInputStream(inputStream);
			ZipEntry zEntry;
			while (true) {
				zEntry = zipInputStream.getNextEntry();
				if (zEntry == null)
					break;
				if (zEntry.isDirectory())
					continue;
				// Only the entry's metadata is kept here; its bytes are read later by
				// readHelpEntry.
				zipEntries.add(zEntry);
			}
			
			// The list is shown only after the whole archive has been scanned without error.
			showHelpList();
		} catch (Exception e) {
			finish();
		} finally {
			try {
				// Closing the ZipInputStream also closes the raw resource stream under it; any
				// exception from close is ignored.
				zipInputStream.close();
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		zipEntries.clear();
		super.onDestroy();
	}

	/**
	 * Returns the entry's text, or null when no file entry has this name or reading fails.
	 */
	private String readHelpEntry(String name) {
		ZipInputStream zipInputStream = null;
		try {
			InputStream inputStream = getResources().openRawResource(R.raw.dmeditor_helps);
			zipInputStream = new ZipInputStream(inputStream);
			ZipEntry zEntry;
			while (true) {
				zEntry = zipInputStream.getNextEntry();
				if (zEntry == null)
					return null;
				if (zEntry.isDirectory())
					continue;
				if (TextUtils.equals(name, zEntry.getName()))
					break;
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// After getNextEntry has positioned the stream, read returns only the current
				// entry's bytes and -1 at its end, so this loop copies exactly one entry in
				// 512-byte chunks.
				for (byte[] buf = new byte[512]; true; ) {
					int len = zipInputStream.read(buf);
					if (len <= 0)
						break;
					bos.write(buf, 0, len);
				}
				// ByteArrayOutputStream.toString() decodes the bytes with the platform default
				// charset.
				return bos.toString();
			} finally {
				bos.close();
			}
		} catch (Exception e) {
			// On failure the activity finishes and the method falls through to return null.
			finish();
		} finally {
			try {
				zipInputStream.close();
			} catch (Exception e) {
			}
		}
		
		return null;
	}
}
