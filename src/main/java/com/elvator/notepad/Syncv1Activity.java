/*
 * When started with the action "action.transfer", packs the notes into note.zip in the cache
 * directory in a background task and returns a readable content URI for it as the activity result.
 * Otherwise it needs an auth token, taken from the "token" extra or the stored one. With a token
 * it opens a sync list whose restore and backup actions call NoteSync. Without one it speaks a
 * login prompt and closes.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.elvator.common.CommonUtils;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.IOException;

public class Syncv1Activity extends CommonListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Intent in = getIntent();
    	if (TextUtils.equals("action.transfer", in.getAction())) {
			AsyncTaskDialog.open(this, null, getString(R.string.prepare_data), new IAsyncTask() {
						final File zipFile = new File(getCacheDir(), "note.zip");
	    				@Override
						public Integer doInBackground(AsyncTaskDialog dialog) {
	    					// The staging folder is emptied before NoteSync.getBackupFile fills it
	    					// and again in finally, so it is removed whether packing succeeds or
	    					// throws.
	    					File tempFolder = new File(getCacheDir(), "notesync");
	    					try {
	    						CommonUtils.clearDirectory(tempFolder);
	    						tempFolder.mkdir();
								NoteSync.getBackupFile(Syncv1Activity.this, tempFolder, zipFile);
								// An empty zip is treated as no data: the user hears a message and
								// -1 is returned.
								if (zipFile.length() > 0) {
									return 200;
								} else {
									Fusion.syncForceTTS(getString(R.string.no_data_to_sync));
								}
							} catch (IOException e) {	
								e.printStackTrace();
								Fusion.syncForceTTS(getString(R.string.error_synchronizing));
							} finally {
								CommonUtils.clearDirectory(tempFolder);
							}
	    					
							return -1;
						}

						@Override
						public boolean onFail(int ecode) {
							finish();
							return true;
						}

						@Override
						public boolean onSuccess() {
							Intent in = new Intent();
							// The URI comes from the authority formed by the package name plus
							// ".fileprovider". The read-grant flag lets the caller open the zip.
							Uri uri = FileProvider.getUriForFile(Syncv1Activity.this, getPackageName() + ".fileprovider", zipFile);
							in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							in.setData(uri);
							setResult(Activity.RESULT_OK, in);
							finish();
							return true;
						}

						@Override
						public void onCanceled() {
						}
			});
    	} else {
			String token = in.getStringExtra("token");
			// A token passed in the intent takes priority and is stored back into NewDAuth below.
			if (Fusion.isEmpty(token)) {
				token = NewDAuth.getInstance().getAuthToken();
			} 
			
	    	if (!Fusion.isEmpty(token)) {
	    		NewDAuth.getInstance().setAuthToken(token);
	    		SyncFragment syncFragment = new SyncFragment(this, SyncType.SYNC_NOTE,
						t -> NoteSync.restore(Syncv1Activity.this, NewDAuth.getInstance().getAuthToken(), t.getId()),
						t -> NoteSync.backup(Syncv1Activity.this, NewDAuth.getInstance().getAuthToken()));
				enter(syncFragment);
	    	} else {
	    		Fusion.syncForceTTS(getString(R.string.you_need_to_log_in));
	    		finish();
	    	}
    	}
    }
}
