/*
 * Opens the financial sync screen only for a logged-in user. A token from the launching intent
 * takes precedence over the stored one and is saved back. The sync fragment's restore and backup
 * actions go to FinancialSync, reading the token again when clicked. With no token at all, it
 * speaks a login prompt and closes.
 */
package com.elvator.financial.syncv1;

import android.os.Bundle;

import com.elvator.financial.R;
import com.elvator.support.Fusion;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

public class Syncv1Activity extends CommonListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = getIntent().getStringExtra("token");
		if (Fusion.isEmpty(token)) {
			token = NewDAuth.getInstance().getAuthToken();
		}
		if (!Fusion.isEmpty(token)) {
			NewDAuth.getInstance().setAuthToken(token);
			enter(new SyncFragment(this, SyncType.SYNC_FINANCIAL,
					file -> FinancialSync.restore(this, NewDAuth.getInstance().getAuthToken(), file.getId()),
					type -> FinancialSync.backupAndUpload(this, NewDAuth.getInstance().getAuthToken())));
		} else {
			Fusion.syncForceTTS(getString(R.string.you_need_to_log_in));
			finish();
		}
	}
}
