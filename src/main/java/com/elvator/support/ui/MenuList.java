/*
 * Shows a fixed list of command items under a prompt; when one is clicked, it goes back in the
 * activity and then hands that item to a handler.
 */
package com.elvator.support.ui;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;

import java.util.List;

public class MenuList extends CommonListFragment {
  private final String promptText;
  private final List<CommandListItem> staticItems;
  private final SelectionHandler handler;

  public MenuList(CommonListActivity activity, String promptText, List<CommandListItem> staticItems,
                  SelectionHandler handler) {
    super(activity);
    this.handler = handler;
    this.staticItems = staticItems;
    this.promptText = promptText;
  }

  @Override
  public void fillListView(List<CommonItem> list) {
    // Static items are appended only when Fusion.isEmpty reports them non-empty; otherwise the
    // list passed in stays untouched.
    if (!Fusion.isEmpty(staticItems)) {
      list.addAll(staticItems);
    }
  }

  @Override
  public String getPromptText() {
    return promptText;
  }

  @Override
  public void onCmdItemClicked(MenuItem item) {
    // Clicks on other item types, or with a null handler, are ignored.
    if (item instanceof CommandListItem && handler != null) {
      // Back runs before onSelect, so the handler is called after this navigation step.
      mActivity.back();
      handler.onSelect((CommandListItem) item);
    }
  }

  public interface SelectionHandler {
    public abstract void onSelect(CommandListItem item);
  }
}
