/*
 * Shows a full-screen spoken menu whose contents come from a stack of Level objects, each of which
 * fills the shared item list and handles clicks on its own entries. enterLevel makes a level
 * current: it pushes the level or cuts the stack back to it, speaks its title, refills the items
 * and notifies the adapter. Back, whether from the key or from gesture 3, pops one level or closes
 * the dialog once only the start level is left. The adapter is captured in onCreate, so enterLevel
 * must not run before the dialog has been created.
 */
package com.elvator.calculator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CommonItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.List;

public class CalculatorMenuDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * Handed to the list view in onCreate and then refilled in place by enterLevel, not replaced,
     * before the adapter is notified.
     */
    private final List<CommonItem> items = new ArrayList<CommonItem>();
    /**
     * The first entry is always the start level and the last entry is the level being shown.
     */
    private final List<Level> levelStack = new ArrayList<Level>();
    private BaseAdapter adapter;
    private Level currentLevel;

    public CalculatorMenuDialog(Context context, Level startLevel) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.currentLevel = startLevel;
        levelStack.add(startLevel);
    }

    @Override
    public void onBackPressed() {
        // A size of one means only the start level is left, so back closes the dialog instead of
        // moving up a level.
        if (levelStack.size() <= 1) {
            SpeakServiceClient.getInstance().speak(getContext().getString(R.string.back));
            dismiss();
        } else {
            levelStack.remove(levelStack.size() - 1);
            // enterLevel finds this level at the top of the stack, clears the empty range above it
            // and does not push it again.
            Level previousLevel = levelStack.get(levelStack.size() - 1);
            SpeakServiceClient.getInstance().speakOnce(getContext().getString(R.string.back) + "," + previousLevel.getTitle());
            enterLevel(previousLevel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        Context context = getContext();
        CommonGestureListView listView = (CommonGestureListView) findViewById(R.id.list);

        // A remote value of -1 means no theme is set there, so the system setting is read, with
        // theme 1 as its default. A value that is neither theme keeps the layout's own styling.
        int touchFormTheme = SpeakServiceClient.getInstance().getRemoteInt("ListTouchFormSet", -1);
        if (touchFormTheme == -1) {
            touchFormTheme = Settings.System.getInt(getContext().getContentResolver(),
                    "ListTouchFormSet", ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
        }
        if (touchFormTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            listView.setBackgroundResource(R.color.common_list_bg);
            listView.setDivider(context.getResources().getDrawable(R.color.common_list_divider));
            listView.setDividerHeight(1);
        } else if (touchFormTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            listView.setBackgroundResource(R.color.common_list_bg_2);
            listView.setDivider(context.getResources().getDrawable(R.color.common_list_divider_2));
            listView.setDividerHeight(1);
        }

        // Gesture 4 is passed to the current level, so the level in effect when the gesture
        // happens handles it.
        listView.registerGesture(4, new GestureHandler.ActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gestureTouch) {
                currentLevel.onRightFling();
            }
        });
        listView.registerGesture(3, new GestureHandler.ActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gestureTouch) {
                onBackPressed();
            }
        });

        currentLevel.fillListView(items);

        listView.setExtendsTouchFormActivity(false);
        listView.setItemsData(items);
        // Kept so that enterLevel can refresh the list after it refills items.
        adapter = (BaseAdapter) listView.getAdapter();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly, so items must match what the list view is showing.
        CommonItem item = items.get(position);
        if (item instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) item;
            // Entries of type MenuItem are treated as commands and all other entries as data, and
            // both are handled by the current level.
            currentLevel.onCmdItemClicked(this, menuItem);
        } else {
            currentLevel.onDataItemClicked(this, item);
        }
    }

    public static void open(Activity parent, String headerText, Level startLevel) {
        SpeakServiceClient.getInstance().speakOnce(headerText);
        new CalculatorMenuDialog(parent, startLevel).show();
    }
    
    public void enterLevel(Level level) {
        currentLevel = level;
        // Entering a level already on the stack drops the levels above it instead of pushing it again.
        int index = levelStack.indexOf(level);
        if (index < 0) {
            levelStack.add(level);
        } else {
            levelStack.subList(index + 1, levelStack.size()).clear();
        }
        SpeakServiceClient.getInstance().speakOnce(level.getTitle());
        items.clear();
        currentLevel.fillListView(items);
        // A level with no entries is left at once. For example, with the stack [A, B], if B fills
        // nothing then onBackPressed removes B and enters A again. This can cascade down through
        // further empty levels.
        if (items.isEmpty()) {
            onBackPressed();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * getTitle is spoken whenever the level is entered. The click and fling hooks do nothing
     * unless a subclass overrides them.
     */
    public static abstract class Level {
        public abstract String getTitle();
        public abstract void fillListView(List<CommonItem> items);
        public void onCmdItemClicked(CalculatorMenuDialog dialog, MenuItem menuItem) {
        }
        public void onDataItemClicked(CalculatorMenuDialog dialog, CommonItem item) {
        }
        public void onRightFling() {
        }
    }

}
