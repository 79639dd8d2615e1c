/*
 * Shows the flows in the recycle bin and runs one of two actions on them (delete or restore) from
 * a small operations menu. In single mode, clicking a row opens the menu for that one flow. In
 * multi-select mode, clicks toggle selection, and a right fling gathers the selected rows and
 * opens the menu for them. Each action asks for confirmation, calls DatabaseManager, removes the
 * affected flows from the shared trashItems list and backs out of the menu. It backs out of the
 * trash list too once trashItems is empty.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.common.view.CommonListItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.db.RevenueExpenditureListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class TrashListFragment extends MultiSelectFragment {
	private final List<RevenueExpenditureInfo> trashItems;

	public TrashListFragment(CommonListActivity context, List<RevenueExpenditureInfo> trashItems) {
		super(context);
		this.trashItems = trashItems;
	}

	@Override public void fillListView(List<CommonItem> listItems) {
		// Every refill clears the flag, so the list always comes back in single mode.
		multiSelectEnabled = false;
		for (int i = 0; i < trashItems.size(); ++i) {
			RevenueExpenditureInfo trashItem = trashItems.get(i);
			// In multi mode the row description becomes its selected or not-selected state instead
			// of the flow details.
			listItems.add(new RevenueExpenditureListItem(trashItem) {
				@Override
				protected String getDescription() {
					if (isInMultiMode()) {
						return isSelected()? mActivity.getString(R.string.selected_1) :
								mActivity.getString(R.string.not_selected);
					}
					return super.getDescription();
				}

				// What is spoken is the item text followed by the description, if there is one.
				@Override protected String getSpeakString() {
					String description = getDescription();
					return description == null? getItem() :
							getItem() + ", " + description;
				}
			});
		}
	}

	@Override public String getPromptText() {return mActivity.getString(R.string.flow_recycle_bin_in);}

	@Override
	public void onDataItemClicked(CommonItem item) {
		if (multiSelectEnabled) {
			boolean selected = item.isSelected();
			item.setSelected(!selected);
			// Unselecting any item puts selectAllItem back into slot 0 of the list.
			if (selected) getListModel().set(0, selectAllItem);
			Fusion.syncTTS(mActivity.getString(!selected? R.string.selected : R.string.uncheck));
			refreshModel();
		} else {
			List<RevenueExpenditureInfo> selection = new ArrayList<>();
			selection.add(((RevenueExpenditureListItem)item).getInfo());
			showTrashOperations(selection);
		}
	}

	@Override
	public void onRightFling() {
		if (multiSelectEnabled) {
			List<RevenueExpenditureInfo> selection = new ArrayList<>();
			List<CommonItem> listItems = getListModel();
			// index 0 holds the select-all entry
			for (int i = 1; i < listItems.size(); ++i) {
				CommonListItem listItem = listItems.get(i);
				if (listItem.isSelected()) selection.add(((RevenueExpenditureListItem)listItem).getInfo());
			}
			// An empty selection only gives a spoken prompt and opens nothing.
			if (selection.size() > 0) showTrashOperations(selection);
			else Fusion.syncTTS(mActivity.getString(R.string.not_select_trash_w));
		}
	}

	private void showTrashOperations(final List<RevenueExpenditureInfo> selection) {
		// The menu is an anonymous fragment that keeps the selection and trashItems, so its
		// callbacks can update the list that this fragment shows.
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<CommonItem> listItems) {
				listItems.add(new MenuItem(0, mActivity.getString(R.string.delete)));
				listItems.add(new MenuItem(1, mActivity.getString(R.string.restore)));
			}

			@Override public String getPromptText() {return mActivity.getString(R.string.pipeline_operation);}

			@Override
			public void onCmdItemClicked(MenuItem item) {
				switch (item.cmdStrId) {
					case 0:
						ConfirmDialog.open(mActivity, mActivity.getString(R.string.del_selected_trash_w),
								flag -> {
									if (flag) {
										// Runs only after the user confirms. removeAll matches
										// entries with equals, then the first back() closes the
										// menu and the second one, used only when nothing is left,
										// closes the trash list.
										DatabaseManager.getInstance().deleteRevenueExpenditureInfos(selection, () -> {
											trashItems.removeAll(selection);
											Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
											mActivity.back();
											if (trashItems.isEmpty()) mActivity.back();
										});
									}
								});
						break;
					case 1:
						ConfirmDialog.open(mActivity, mActivity.getString(R.string.trash_selected_restore_w),
								flag -> {
									if (flag) {
										// Same steps as the other action, but through
										// deleteRevenueExpenditures and with the restore message.
										DatabaseManager.getInstance().deleteRevenueExpenditures(selection, () -> {
											trashItems.removeAll(selection);
											Fusion.syncForceTTS(mActivity.getString(R.string.restore_succeeded));
											mActivity.back();
											if (trashItems.isEmpty()) mActivity.back();
										});
									}
								});
						break;
				}
			}
		});
	}
}
