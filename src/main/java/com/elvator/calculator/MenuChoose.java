/*
 * Offers calculator options as a chain of list fragments: a root menu, then the history list, then
 * an action menu for a single record. The root menu toggles the CalculatorMode setting between 1
 * and 2. History comes from RecordsDbHelper, which is opened lazily in showHistory, shared by the
 * record menu and closed in onDestroy. Each step is opened with enter, and the record actions go
 * back either one level or, once the table is empty, through notifyBackToPreviousLevel with 2.
 */
package com.elvator.calculator;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.MenuItem;
import com.elvator.common.Util2;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class MenuChoose extends CommonListActivity {

	private RecordsDbHelper database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<CommonItem> items) {
				// Mode defaults to 2 when the setting is absent. Mode 1 offers the new version,
				// and any other value offers the old one.
				int mode = Config.getInstance().valueOr("CalculatorMode", 2);
				items.add(new MenuItem(0, getString(R.string.switch_to) + getString(mode == 1 ? R.string.new_version : R.string.old_version)));
				items.add(new MenuItem(1, getString(R.string.history)));
			}
		
			@Override
			public String getPromptText() {
				return getString(R.string.more_interfaces);
			}
			
			@Override
			public void onCmdItemClicked(MenuItem item) {
				switch (item.cmdStrId) {
				case 0: {
					int mode = Config.getInstance().valueOr("CalculatorMode", 2);
					// Any value other than 1 becomes 1. For example, the default 2 becomes 1, and
					// 1 becomes 2.
					Config.getInstance().putIfChanged("CalculatorMode", mode == 1 ? 2 : 1);
					Config.getInstance().save();
					Fusion.syncForceTTS(getString(R.string.switch_succeeded));
					mActivity.back();
				} break;
			
				case 1: {
					showHistory();
				} break;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null) {
			database.close();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			// Only a press of the delete key shorter than 1000 ms triggers the current page's
			// onRightFling. Every key-up, short or long, is still passed on to super.
			if (event.getEventTime() - event.getDownTime() < 1000) {
				getCurrentLevel().getCurrentPage().onRightFling();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	private void showHistory() {
		// The helper is created once and reused by later calls and by showRecordMenu, which relies
		// on it being set.
		if (database == null) {
			database = new RecordsDbHelper(this);
		}
		// When there are no records, the history list is never entered and only a spoken notice is
		// given.
		if (database.isEmpty()) {
			Fusion.syncTTS(getString(R.string.no_history));
		} else {
			enter(new CommonListFragment(this) {
			
				@Override
				public void fillListView(List<CommonItem> items) {
					// Reads columns by position, in table order: _id, equation, result and cdate.
					// Rows arrive newest id first.
					Cursor cursor = database.queryRecords();
					while (cursor.moveToNext()) {
						int id = cursor.getInt(0);
						String equation = cursor.getString(1);
						String result = cursor.getString(2);
						long time = cursor.getLong(3);
						
						items.add(new HistoryItem(id, equation, result, time));
					}
					cursor.close();
				}
			
				@Override
				public String getPromptText() {
					return getString(R.string.history_interface);
				}
	
				@Override
				public void onDataItemClicked(CommonItem item) {
					HistoryItem historyItem = (HistoryItem) item;
					showRecordMenu(historyItem);
				}

	            @Override
	            public void onRightFling() {
	                // There may be no selection, or the selected item may not be a history row. In
	                // that case the user is asked to select a record.
	                CommonItem item = MenuChoose.this.mListView.getSelectedListItem();
	                if (item != null && item instanceof HistoryItem) {
	                    HistoryItem historyItem = (HistoryItem) item;
	                    showRecordMenu(historyItem);
	                } else {
	                    Fusion.syncTTS(getString(R.string.please_select_a_rec));
	                }
	            }
	        });
		}
	}
	
	/**
	 * Holds one record row, and its recordId is the key that deleteRecord uses.
	 */
	private class HistoryItem extends CommonItem {
		private final int recordId;
		private final String equation;
		private final String result;
		private final long createdTime;
		
		HistoryItem(int recordId, String equation, String result, long createdTime) {
			this.recordId = recordId;
			this.equation = equation;
			this.result = result;
			this.createdTime = createdTime;
		}
	
		@Override
		@JSONField(serialize = false)
		protected String getDescription() {
			return CommonUtils.formatTimestamp(MenuChoose.this, createdTime, false);
		}
	
		@Override
		@JSONField(serialize = false)
		protected String getItem() {
			return equation + " = " + result;
		}
	
		@Override
		@JSONField(serialize = false)
		protected String getSpeakString() {
			// A leading minus is turned into the negative word first, so only the later minus
			// signs become the minus word. For example, "-3-2" gives the negative word followed by
			// "3", the minus word and "2".
			String eqTts = equation;
	        if (eqTts.startsWith("-")) {
	            eqTts = getString(R.string.negative) + eqTts.substring(1);
	        }
			eqTts = eqTts.replace("-", getString(R.string.minus));
	        eqTts = eqTts.replace("+", getString(R.string.plus));
	        eqTts = eqTts.replace("*", getString(R.string.multiply));
	        eqTts = eqTts.replace("/", getString(R.string.divide));
	
			// Only the equation is spoken with words in place of operators, while the result is
			// added unchanged. The timestamp is formatted with true here, whereas getDescription
			// passes false.
			return "[n2]" + eqTts + " = " + result + "，" + CommonUtils.formatTimestamp(MenuChoose.this, createdTime, true);
		}
	}

	private void showRecordMenu(final HistoryItem historyItem) {
	    enter(new CommonListFragment(this) {
	        @Override
	        public void fillListView(List<CommonItem> items) {
	            items.add(new MenuItem(0, getString(R.string.copy_results)));
	            items.add(new MenuItem(1, getString(R.string.copy_formula)));
	            items.add(new MenuItem(2, getString(R.string.delete)));
	            items.add(new MenuItem(3, getString(R.string.empty)));
	        }
	
	        @Override
	        public String getPromptText() {
	            return getString(R.string.history_operation_i);
	        }
	
	        @Override
	        public void onCmdItemClicked(MenuItem item) {
	            switch (item.cmdStrId) {
	                case 0:
	                    Util2.copyToClipboard(historyItem.result, mActivity);
	                    Fusion.syncForceTTS(getString(R.string.copy_succeeded));
	                    break;
	                case 1:
	                    Util2.copyToClipboard(historyItem.equation, mActivity);
	                    Fusion.syncForceTTS(getString(R.string.copy_succeeded));
	                    break;
	                case 2:
	                    // After the delete, the empty check picks where to go. An empty table
	                    // leaves through notifyBackToPreviousLevel with 2, and otherwise back()
	                    // returns to the history list.
	                    database.deleteRecord(historyItem.recordId);
	                    Fusion.syncForceTTS(getString(R.string.deleted));
	                    if (database.isEmpty()) {
	                        mActivity.notifyBackToPreviousLevel(mActivity, 2);
	                    } else {
	                        mActivity.back();
	                    }
	                    break;
	                case 3:
	                    // Records are cleared only after the user confirms. Cancelling leaves the
	                    // records and this menu untouched.
	                    ConfirmDialog.open(mActivity, getString(R.string.clear_history_records_w), getString(R.string.empty), confirmed -> {
	                        if (confirmed) {
	                            database.clearRecords();
	                            Fusion.syncForceTTS(getString(R.string.cleared));
	                            mActivity.notifyBackToPreviousLevel(mActivity, 2);
	                        }
	                    });
	                    break;
	            }
	        }
	    });
	}
}
