/*
 * Hosts a four-tab financial app that is driven by keys, touch gestures and speech. onCreate
 * builds the tab bar and the preferences, then checks the audio service. Only when that check
 * yields false does it ask for the stored password or go straight to loadMainContent.
 * loadMainContent sets up the gestures, the pages, the saved tab and the database observer. On
 * level 1, navigation runs through one ring made of the tab row and the list items: selectedTab is
 * a highlighted tab that is not yet open, currentTab is the open one, and setTab swaps the page at
 * level 0. The unlocked flag keeps onPause and onResume away from the database until the password
 * step is done.
 */
package com.elvator.financial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import input.key.tap.KeyTapDetector;
import speak.service.aidl.IAudioService;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MenuItem;
import com.elvator.common.UpdateChecker;
import com.elvator.common.Util2;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.secure.PasswordDialogHelper;
import com.elvator.financial.na.AccountSyncHelper;
import com.elvator.financial.view.MainLayout;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

public class MainActivity extends CommonListActivity implements KeyTapDetector.OnKeyTapListener, LifecycleOwner {

    /**
     * Receives every key except back and the digits, and reports the taps to onKeyTap.
     */
    private KeyTapDetector keyHandler = new KeyTapDetector();

    /**
     * Hidden by enter when a page below a tab's root page is shown; showTabLayout brings it back.
     */
    private LinearLayout tabLayout;

    private TextView[] tabViews;

    private GestureHandler gestureDetector;

    private MainLayout mainLayout;

    /**
     * Root page of the open tab. enter compares against it to decide whether to hide the tab bar.
     */
    private CommonListFragment currentFragment;

    private FinancialSummaryList billPage; // 账单界面

    public SecurePasswordManager passwordManager;

    private SettlementMenu settlementPage; // 结算界面

    private StatisticsFragment statisticsPage; // 统计界面

    private MineListFragment myPage;

    /**
     * Set by gesture 27. It lets the next non-touch selectTab or selectListItem act on an entry
     * that is already selected. Every successful selection clears it.
     */
    private boolean forceSelect;

    private SharedPreferences preferences;

    private UpdateChecker toolbox;

    /**
     * Index into tabViews of the open page: 0 bill, 1 settlement, 2 statistics, 3 mine. onPause
     * saves it.
     */
    private int currentTab = 0;

    /**
     * Tab highlighted by navigation but not opened yet, or -1 while the focus is on the list.
     */
    private int selectedTab = -1;

    /**
     * Becomes true only in loadMainContent, after the password step passes or is skipped.
     */
    private boolean unlocked = false;

    /**
     * Moved by hand to CREATED in onCreate, RESUMED in onResume and DESTROYED in onDestroy.
     */
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);


    /**
     * Speaks the tip and shows the password dialog. A wrong password calls this method again with
     * the error tip, so the loop repeats until the password is right or the dialog is cancelled.
     */
    private void promptPassword(String tip) {
        Fusion.syncTTS(tip);
        PasswordDialogHelper.showPasswordDialogWithForgot(this, password -> {
                    if (passwordManager.checkPassword(password)) {
                        loadMainContent();
                    } else {
                        promptPassword(getString(R.string.password_error_ple));
                    }
                },
                cancel -> passwordManager.verifyAccount(this, success -> {
                    // On cancel, account verification decides: only the Boolean.TRUE instance
                    // unlocks, and false or null finishes the activity.
                    if (success == Boolean.TRUE) {
                        loadMainContent();
                    } else {
                        finish();
                    }
                })
        );
    }

    /**
     * The database and account sync are initialized, and HelpInfoManager gets its preferences,
     * before the four pages are built.
     */
    private void initPages() {
        DatabaseManager.getInstance().init(this);
        AccountSyncHelper.initialize(this);
        HelpInfoManager.getInstance().setPreferences(preferences);

        billPage = new FinancialSummaryList(this);
        settlementPage = new SettlementMenu(this);
        statisticsPage = new StatisticsFragment(this);
        myPage = new MineListFragment(this);

        // Assigned before enter, so the enter override sees the same page and keeps the tab bar
        // visible.
        currentFragment = getCurrentPage();

        enter(currentFragment);
    }

    /**
     * Any value other than 1, 2 or 3, including a negative or out-of-range one, falls back to the
     * bill page. getCurrentPageTitle uses the same mapping.
     */
    private CommonListFragment getCurrentPage() {
        if (currentTab == 1) {
            return settlementPage;
        } else if (currentTab == 2) {
            return statisticsPage;
        } else if (currentTab == 3) {
            return myPage;
        } else {
            return billPage;
        }
    }

    private String getCurrentPageTitle() {
        if (currentTab == 1) {
            return getString(R.string.settlement_interfac);
        } else if (currentTab == 2) {
            return getString(R.string.statistics_interfac);
        } else if (currentTab == 3) {
            return getString(R.string.my_interface);
        } else {
            return getString(R.string.bill_interface);
        }
    }

    private void loadMainContent() {
        // From here on the base class may speak the entry prompt on resume; onCreate had turned
        // this off.
        ifPlayEnterStringOnResume = true;

        unlocked = true;

        initGestures(this);

        initPages();

        // The saved value is a tab index. currentTab is still 0 at this point, so a saved 0
        // returns early with the bill page already entered. Any other saved tab is set without
        // vibration or a spoken title, because force is false.
        switchTab(preferences.getInt("last_cloudclipboard_mode", 0), false);

        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL);

        // Spoken after switchTab, so the prompt belongs to the restored page.
        Fusion.syncTTS(currentFragment.getPromptText());

        // Needed here because this runs from a delayed post after onResume has already passed
        // while unlocked was false. Later resumes register in onResume and pauses unregister in
        // onPause.
        DatabaseManager.getInstance().registerObserver();

        toolbox = new UpdateChecker(getString(R.string.point_toolbox), "toolbox", this);

        // If request code 1000 comes back with RESULT_OK, onActivityResult calls download on this
        // checker.
        toolbox.checkUpdate();
    }


    /**
     * Does nothing unless the page on the current level is a MultiSelectFragment; for one, it
     * toggles multi-select. It is reached from a center or enter long press and from gesture 23.
     */
    private void swicthSelectMode() {
        CommonListLevel level = getCurrentLevel();
        if (level != null) {
            if (level.getCurrentPage() instanceof MultiSelectFragment) {
                ((MultiSelectFragment) level.getCurrentPage()).toggleMultipleSelectEnable();
            }
        }
    }


    public void showTabLayout() {
        if (tabLayout.getVisibility() == View.GONE) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Back and digit keys take the normal dispatch. Every other key skips it: down and up events
     * are fed to keyHandler, which reports taps to onKeyTap. Other actions are ignored.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();

        if (code == KeyEvent.KEYCODE_BACK || code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            return super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            keyHandler.onKeyDown(code, event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            keyHandler.onKeyUp(code, event);
        }

        return false;
    }


    @Override
    public void enter(CommonListFragment page) {
        // The tab bar is hidden when entering any page other than the open tab's root page, that
        // is, when going deeper.
        super.enter(page);

        if (page != currentFragment) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    @NonNull
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Request 1000 is handled here whatever its result; every other request goes to the base
        // class.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                toolbox.download();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设定Activity的布局文件
        setmListLayout(R.layout.layout_mainactivity);

        // No setContentView appears here, so the views looked up below come from the layout handed
        // to the base class before super.onCreate.
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        mainLayout = (MainLayout) findViewById(R.id.content_layout);

        tabLayout = (LinearLayout) findViewById(R.id.tab_layout);

        TextView billTabView = (TextView) findViewById(R.id.tab_bill);
        TextView settlementTabView = (TextView) findViewById(R.id.tab_settlement);
        TextView statisticsTabView = (TextView) findViewById(R.id.tab_statistics);
        TextView myTabView = (TextView) findViewById(R.id.tab_personalcenter);

        // This order sets the tab indices 0 to 3 and must match getCurrentPage and
        // getCurrentPageTitle.
        tabViews = new TextView[]{
                billTabView,
                settlementTabView,
                statisticsTabView,
                myTabView
        };

        int layoutBg = R.color.common_list_bg;
        int textColor = R.color.tv_text_color_selector;
        // The second list theme swaps in another background and another text color state list; any
        // other theme keeps the defaults.
        if (ListTouchFormActivity.getListTheme(this) == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            layoutBg = R.color.common_list_bg_2;
            textColor = R.color.tv_text_color_selector1;
        }
        tabLayout.setBackgroundResource(layoutBg);
        ColorStateList colorStateList = getResources().getColorStateList(textColor);
        billTabView.setTextColor(colorStateList);
        settlementTabView.setTextColor(colorStateList);
        statisticsTabView.setTextColor(colorStateList);
        myTabView.setTextColor(colorStateList);

        keyHandler.setListener(this);

        preferences = getSharedPreferences("financial_preferences", MODE_PRIVATE);
        // The same preferences later back HelpInfoManager and the saved tab index.
        passwordManager = new SecurePasswordManager(preferences);

        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);

        // Keeps the base class silent on resume until loadMainContent turns this back on.
        ifPlayEnterStringOnResume = false;

        // The activity continues only when toast is off, the service is reached, and isEvaluationVersion
        // returns false. Any other path, including a RemoteException, finishes it. The first run
        // is at 50 ms and each retry adds 50 ms, so with 5 retries it gives up about 300 ms after
        // onCreate.
        mHandler.postDelayed(new Runnable() {
            // A field of the anonymous Runnable, so the same instance reposted by
            // postDelayed(this) keeps counting down.
            int retries = 5;

            @Override
            public void run() {
                boolean isSystemToast = CursorGestureConfig.isToastEnabled();
                boolean batteryNotSave = true;
                if (!isSystemToast) {
                    IAudioService service = CommonListActivity.mService;
                    if (service == null) {
                        if (retries > 0) { // 还未连接服务
                            retries--;
                            mHandler.postDelayed(this, 50);
                            return;
                        }
                    } else {
                        try {
                            batteryNotSave = service.isEvaluationVersion();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!batteryNotSave) {
                    // With a stored password the user is prompted first; otherwise the main
                    // content loads at once.
                    if (passwordManager.hasSecurePassword()) {
                        promptPassword(getString(R.string.please_enter_passwo));
                    } else {
                        loadMainContent();
                    }
                } else {
                    finish();
                }

            }
        }, 50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs whether or not the activity was ever unlocked, as does the database close below.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);

        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Center or enter held down toggles multi-select, the same as gesture 23. The event still
        // goes on to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                swicthSelectMode();
                break;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        // Up and down move through the tab and list ring, left and right open the neighbouring tab
        // on level 1, center and enter activate, and delete acts as a right fling. The method
        // always returns false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                moveListSelection(false);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveTabSelection(false);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveTabSelection(true);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveListSelection(true);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                clickSelectedItem();
                break;
            case KeyEvent.KEYCODE_DEL:
                fireRightFling();
                break;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipped before unlocking, so a locked session neither unregisters nor overwrites the
        // saved tab. commit writes synchronously.
        if (unlocked) {
            DatabaseManager.getInstance().unregisterObserver();

            preferences.edit().putInt("last_cloudclipboard_mode", currentTab).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);

        // Registers only after unlocking; the first registration happens in loadMainContent.
        if (unlocked) {
            DatabaseManager.getInstance().registerObserver();
        }
    }


    /**
     * Passes a right fling to the current level's page if there is one. It is used by the delete
     * key and by gesture 4.
     */
    private void fireRightFling() {
        CommonListLevel level = getCurrentLevel();
        if (level != null && level.getCurrentPage() != null) {
            level.getCurrentPage().onRightFling();
        }
    }

    private void clickSelectedItem() {
        // The click sound plays even when nothing is then activated.
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);

        CommonItem item = mListView.getSelectedListItem();
        if (item != null) {
            CommonListLevel level = getCurrentLevel();
            if (level != null && level.getCurrentPage() != null) {
                CommonListFragment page = level.getCurrentPage();
                // Menu entries go to the command handler and every other item goes to the data
                // handler of the current level's page.
                if (item instanceof MenuItem) {
                    page.onCmdItemClicked((MenuItem) item);
                } else {
                    page.onDataItemClicked(item);
                }
            }
        } else if (selectedTab != -1 && currentTab != selectedTab) {
            selectTabByIndex(selectedTab);
        }
    }

    /**
     * Rebuilds the database setup and all four pages, then puts the new mine page straight into
     * level 0 without going through setTab. currentTab, currentFragment and the tab bar are not
     * changed here.
     */
    public void resetPages() {
        DatabaseManager.getInstance().init(this);
        AccountSyncHelper.initialize(this);

        billPage = new FinancialSummaryList(this);
        settlementPage = new SettlementMenu(this);
        statisticsPage = new StatisticsFragment(this);
        myPage = new MineListFragment(this);

        mLevelList.set(0, new CommonListLevel(myPage));
    }

    private void moveTabSelection(boolean forward) {

        // Tabs move only when mCurrentLevel is 1, the level whose ring includes the tab row.
        if (mCurrentLevel != 1) {
            return;
        }

        // Stops at both ends with no wrap. For example, right on tab 3 does nothing, and left on
        // tab 1 opens tab 0 with full feedback.
        if (forward) {
            if (currentTab + 1 < tabViews.length) {
                selectTabByIndex(currentTab + 1);
            }
        } else {
            if (currentTab - 1 >= 0) {
                selectTabByIndex(currentTab - 1);
            }
        }
    }

    private void switchTab(int tab, boolean force) {
        // Opening the tab that is already open does nothing, so its level is not rebuilt.
        if (currentTab == tab) {
            return;
        }

        setTab(tab, force);
    }

    private void initGestures(final Context fContext) {
        // 手势初始化
        gestureDetector = new GestureHandler(fContext, mainLayout) {
            @Override
            protected void onGesture(int code, MotionEvent event) {
                // Codes 1 and 2 go to GestureHandler.performGesture unless CursorGestureConfig
                // marks them as backward or forward gestures. Everything else gets the base
                // handling.
                if (code == 1 && !CursorGestureConfig.getInstance().isBackwardGesture(code)
                        || (code == 2 && !CursorGestureConfig.getInstance().isForwardGesture(code))) {
                    GestureHandler.performGesture(fContext, code);
                } else {
                    super.onGesture(code, event);
                }
            }
        };

        gestureDetector.setLongClickableWithMode(true, 1200);
        gestureDetector.setActionListener(23, (event, gesture) -> swicthSelectMode());
        // Listeners 22 and 25 (the latter only for move events) hit-test with byTouch false: they
        // move the highlight and never click. Listener 20 uses byTouch true, so touching the entry
        // that is already selected clicks it.
        gestureDetector.setActionListener(22, (event, gesture) -> handleTouch(event));
        gestureDetector.setActionListener(25, (event, gesture) -> {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                return;
            }

            handleTouch(event);
        });
        gestureDetector.setActionListener(20, (event, gesture) -> hitTestTouch(event, true));
        gestureDetector.setActionListener(21, (event, gesture) -> clickSelectedItem());
        gestureDetector.setActionListener(3, (event, gesture) -> onBackPressed());
        gestureDetector.setActionListener(4, (event, gesture) -> fireRightFling());
        gestureDetector.setActionListener(1, (event, gesture) -> moveListSelection(false));
        gestureDetector.setActionListener(2, (event, gesture) -> moveListSelection(true));
        gestureDetector.setActionListener(-10, (event, gesture) -> mListView.scheduleReveal(gesture.getPosition()));
        gestureDetector.setActionListener(-11, (event, gesture) -> mListView.scheduleReveal(gesture.getPosition()));
        gestureDetector.setActionListener(26, (event, gesture) -> {
            // A range is selected in mode 0 whatever the direction; in other modes only when start
            // is before end.
            if (CursorGestureConfig.getInstance().getCurrentMode() == 0 || gesture.getStart() < gesture.getEnd()) {
                mListView.selectRange((int) gesture.getStart(), (int) gesture.getEnd());
            }
        });
        gestureDetector.setActionListener(-8, (event, gesture) -> moveTabSelection(false));
        gestureDetector.setActionListener(-9, (event, gesture) -> moveTabSelection(true));
        // Arms forceSelect, so the next non-touch selection acts even on the entry that is already
        // selected.
        gestureDetector.setActionListener(27, (event, gesture) -> forceSelect = true);
    }

    /**
     * Highlights a tab without opening it. It returns false and does nothing when the tab is
     * already highlighted: always for touch, and for other input unless forceSelect is set.
     * Returning true means the highlight moved.
     */
    private boolean selectTab(int tabIndex, boolean byTouch) {
        if (byTouch && selectedTab == tabIndex) {
            return false;
        } else if (selectedTab == tabIndex) {
            if (!forceSelect) {
                return false;
            }
        }

        selectedTab = tabIndex;
        forceSelect = false;

        // Clears the list selection, so focus moves from the list to the tab row.
        mListView.setSelectedPosition(-1, true, true);

        CommonUtils.vibrateTick(this);

        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);

        // Speaks the tab text followed by the selected string when this is the open tab, or the
        // not_selected_1 string otherwise. For example, with currentTab 0, selectTab(2) speaks the
        // statistics tab text plus not_selected_1.
        Fusion.syncTTS(tabViews[tabIndex].getText().toString()
                + getString(currentTab == tabIndex ? R.string.selected : R.string.not_selected_1));

        // The highlight background goes on tabIndex and the normal background on the rest. Themes
        // other than 1 and 2 leave the backgrounds unchanged. This reads the static
        // LISTTOUCHFORMTHEME, unlike onCreate.
        for (int i = 0; i < tabViews.length; i++) {
            TextView tabView = tabViews[i];
            if (i == tabIndex) {
                if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                    tabView.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_selected));
                } else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
                    tabView.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_selected_2));
                }
            } else {
                if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                    tabView.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal));
                } else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
                    tabView.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal_2));
                }
            }
        }

        return true;
    }

    private void setTab(int newTab, boolean force) {
        // Only a forced switch vibrates, plays the page-switch sound and speaks the new title; the
        // restore in loadMainContent is silent.
        if (force) {
            CommonUtils.vibrateTick(this);
            Util2.playEffect(Util2.EffectType.EFFECT_TYPE_PAGE_SWITCH);
        }

        currentTab = newTab;
        // The pending highlight is dropped and level 0 is replaced with a fresh level for the new
        // page, which is then refreshed.
        selectedTab = -1;
        currentFragment = getCurrentPage();
        mLevelList.set(0, new CommonListLevel(currentFragment));
        currentFragment.refreshListView();


        // setSelected marks the open tab, and every background is reset to normal, which removes
        // any navigation highlight.
        for (int i = 0; i < tabViews.length; i++) {
            TextView tabView = tabViews[i];
            tabView.setSelected(newTab == i);
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                tabView.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal));
            } else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
                tabView.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal_2));
            }
        }

        if (force) {
            Fusion.syncForceTTS(getCurrentPageTitle());
        }
    }

    private boolean handleTouch(MotionEvent event) {
        return hitTestTouch(event, false);
    }

    private void selectTabByIndex(int tabIndex) {
        switchTab(tabIndex, true);
    }

    /**
     * Returns true only when the selection moved. When the entry under the point was already
     * selected and byTouch is true, the item or tab is clicked instead.
     */
    private boolean hitTestTouch(MotionEvent event, boolean byTouch) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        Rect rect = new Rect();
        int[] location = new int[2];
        // On level 1 the tabs are tested before the list, and the first rectangle that contains
        // the point wins.
        if (mCurrentLevel == 1) {
            for (int i = 0; i < tabViews.length; i++) {
                TextView tabView = tabViews[i];
                tabView.getLocationOnScreen(location);
                rect.left = location[0];
                rect.top = location[1];
                rect.right = location[0] + tabView.getWidth();
                rect.bottom = location[1] + tabView.getHeight();
                if (rect.contains(x, y)) {
                    boolean ret = selectTab(i, byTouch);
                    if (!ret && byTouch) {
                        clickSelectedItem();
                    }

                    return ret;
                }
            }
        }

        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getLocationOnScreen(location);
            rect.left = location[0];
            rect.top = location[1];
            rect.right = location[0] + child.getWidth();
            rect.bottom = location[1] + child.getHeight();
            if (rect.contains(x, y)) {
                // Child indices count from the first visible row. For example, with first visible
                // position 10, child 2 maps to list position 12.
                boolean ret = selectListItem(i + mListView.getFirstVisiblePosition(), byTouch);
                if (!ret && byTouch) {
                    clickSelectedItem();
                }

                return ret;
            }
        }

        return false;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    private void moveListSelection(boolean forward) {
        int selectedPosition = mListView.getSelectedPosition();
        int itemCount = getListItems().size();
        // On level 1, tabs and items form one ring. With 3 items: forward from item 2 goes to tab
        // 0, forward from tab 3 goes to item 0, backward from item 0 goes to tab 3, and backward
        // from tab 0 goes to item 2.
        if (mCurrentLevel == 1) {
            if (selectedTab != -1) {
                if (forward) {
                    if (selectedTab >= tabViews.length - 1) {
                        // With no items the ring is the four tabs alone, so forward from tab 3
                        // wraps to tab 0.
                        if (itemCount == 0) {
                            selectTab(0, false);
                        } else {
                            selectListItem(0, false);
                        }
                    } else {
                        selectTab(selectedTab + 1, false);
                    }
                } else {
                    if (selectedTab <= 0) {
                        if (itemCount == 0) {
                            selectTab(tabViews.length - 1, false);
                        } else {
                            selectListItem(getListItems().size() - 1, false);
                        }
                    } else {
                        selectTab(selectedTab - 1, false);
                    }
                }
            } else if (itemCount == 0) {
                if (forward) {
                    selectTab(0, false);
                } else {
                    selectTab(tabViews.length - 1, false);
                }
            } else {
                // With nothing selected, position -1 counts as before the first item: forward
                // picks item 0 and backward picks tab 3.
                if (forward) {
                    if (getListItems().size() - 1 > selectedPosition) {
                        selectListItem(selectedPosition + 1, false);
                    } else {
                        selectTab(0, false);
                    }
                } else {
                    if (selectedPosition > 0) {
                        selectListItem(selectedPosition - 1, false);
                    } else {
                        selectTab(tabViews.length - 1, false);
                    }
                }
            }
        } else if (itemCount != 0) {
            // Deeper levels wrap inside the list only. With 5 items, forward from 4 gives 5, which
            // wraps to 0. From -1, backward gives -2, which wraps to 4. An empty list leaves the
            // selection unchanged.
            if (forward) {
                selectedPosition += 1;

                if (selectedPosition < 0) {
                    selectedPosition = itemCount - 1;
                } else if (selectedPosition >= itemCount) {
                    selectedPosition = 0;
                }
            } else {
                selectedPosition -= 1;

                if (selectedPosition < 0) {
                    selectedPosition = itemCount - 1;
                } else if (selectedPosition >= itemCount) {
                    selectedPosition = 0;
                }
            }

            forceSelect = false;

            mListView.setSelectedPosition(selectedPosition, true, true);
        }
    }

    /**
     * Uses the same rules as selectTab: it returns false when the index is already selected,
     * always for touch and otherwise unless forceSelect is set.
     */
    private boolean selectListItem(int index, boolean byTouch) {
        int selectedPosition = mListView.getSelectedPosition();
        if (byTouch && selectedPosition == index) {
            return false;
        } else if (selectedPosition == index) {
            if (!forceSelect) {
                return false;
            }
        }

        forceSelect = false;

        mListView.setSelectedPosition(index, true, true);

        // Only a real index takes focus away from the tab row: selectedTab becomes -1 and every
        // tab goes back to its normal background. An index of -1 leaves the tab highlight as it
        // is.
        if (index != -1) {
            selectedTab = -1;
            for (int i = 0; i < tabViews.length; i++) {
                TextView tabView = tabViews[i];
                if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                    tabView.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal));
                } else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
                    tabView.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal_2));
                }
            }
        }

        return true;
    }
}
