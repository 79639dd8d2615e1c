/*
 * Runs a backup and restore round trip of the bookkeeping database through Syncv1Activity, with
 * the sync folder taken from the elvator.sync.dir property and pointed at a temporary folder. The
 * test records one entry and backs it up, records a second entry, then restores the first listed
 * backup and expects only the first entry back. signOut clears the auth token and the property so
 * that each test starts signed out.
 */
package com.elvator.financial.syncv1;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elvator.financial.Screen;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.auth.NewDAuth;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;


public class FinancialSyncTest extends Screen {
	@Rule
	public TemporaryFolder cloud = new TemporaryFolder();

	@After
	public void signOut() {
		NewDAuth.getInstance().setAuthToken(null);
		System.clearProperty("elvator.sync.dir");
	}

	/**
	 * Passes the position as both position and id, with no parent or view, then settles so the
	 * work started by the click finishes before the next step.
	 */
	private void tap(Syncv1Activity sync, int position) {
		sync.getCurrentFragment().onItemClick(null, null, position, position);
		settle();
	}

	private void ok() {
		// Confirms only when the latest dialog is a ConfirmDialog that is still showing, so the
		// test passes whether or not a size prompt appeared.
		if (ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing()) {
			yes();
		}
	}

	@Test
	public void theBookkeepingDatabaseIsBackedUpAndRestored() {
		System.setProperty("elvator.sync.dir", cloud.getRoot().getPath());
		// AsyncTask work runs on the calling thread, so backup and restore finish inside tap.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		record(false, "10");
		until(() -> "1".equals(row("SELECT count(*) FROM RevenueExpenditure")));
		Syncv1Activity sync = Robolectric.buildActivity(Syncv1Activity.class, new Intent().putExtra("token", "account token")).setup().get();
		tap(sync, 0); // Backup
		ok(); // on a mobile network the size is confirmed first

		record(false, "20");
		until(() -> "2".equals(row("SELECT count(*) FROM RevenueExpenditure")));
		tap(sync, 1); // Restore: the backup list
		tap(sync, 0);
		yes();
		until(() -> "1".equals(row("SELECT count(*) FROM RevenueExpenditure")));
		// One row summing to -10 shows that the backup replaced the table and dropped the later
		// entry of 20.
		assertEquals("1|-10", row("SELECT count(*), sum(money) FROM RevenueExpenditure"));
	}
}
