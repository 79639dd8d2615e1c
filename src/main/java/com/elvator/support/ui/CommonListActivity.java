/*
 * Hosts a stack of list levels, each wrapping one CommonListFragment page, and routes back
 * presses, the menu key, right-fling gestures and activity results to the pages. enter pushes a
 * page; back and notifyBackToPreviousLevel pop levels, calling onLeave on the pages being closed
 * first. Unless Fusion.forbiddenTTS() is true, it binds the speech service on creation, and the
 * connection callbacks hand the binder to SpeakServiceClient. All pages share the one item list
 * and adapter exposed here.
 */
package com.elvator.support.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import speak.service.aidl.IAudioService;

import com.elvator.common.CommonItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.CommonUtils;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.common.view.CommonListGestureDefiner;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;

import java.util.List;

public class CommonListActivity extends ListTouchFormActivity {
    /**
     * Static, so every instance of this activity and its subclasses shares it; the latest connect
     * or disconnect of any of them sets it.
     */
    public static IAudioService mService;
    
    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IAudioService.AudioServiceStub.asInterface(service);
            // The client gets the binder before the onServiceConneted hook runs, so a subclass can
            // already speak from that hook.
            SpeakServiceClient.getInstance().connectRemote(mService, CommonListActivity.this, mConnection);
            onServiceConneted();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            SpeakServiceClient.getInstance().connectRemote(mService, CommonListActivity.this, mConnection);
        }
    };
    
    public void back() {
        back(true);
    }
    
    public void enter(CommonListFragment lfhandler) {
        super.notifyNewLevelEnter(this, new CommonListLevel(lfhandler));
    }

    public CommonListFragment getCurrentFragment() {
        CommonListLevel level = getCurrentLevel();
        if (level != null) {
            return level.getCurrentPage();
        } else {
            return null;
        }
    }

    public CommonListLevel getCurrentLevel() {
        // mCurrentLevel counts open levels, so the top one is at index mCurrentLevel - 1. Zero
        // levels gives null, as does a top level that is not a CommonListLevel.
        if (mCurrentLevel > 0) {
            ListTouchFormActivity.ListLevel topLevel = mLevelList.get(mCurrentLevel - 1);
            if (topLevel instanceof CommonListLevel) {
                return (CommonListLevel) topLevel;
            }
        }
        return null;
    }

    public BaseAdapter getListAdapter() {
        return mListAdapter;
    }
    
    public List<CommonItem> getListItems() {
        return mItemList;
    }

    public CommonGestureListView getListView() {
        return mListView;
    }

    @Override
    public void notifyBackToPreviousLevel(ListTouchFormActivity fromLevel) {
        notifyBackToPreviousLevel(fromLevel, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every open CommonListLevel receives the result, not only the top one, so a lower page
        // that started an activity still gets it.
        for (ListTouchFormActivity.ListLevel level : mLevelList) {
            if (level instanceof CommonListLevel) {
                ((CommonListLevel)level).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        CommonListLevel level = getCurrentLevel();
        // A page marked as top level, or the last remaining level, leaves through the system back
        // behaviour. Otherwise one level is popped, after a confirmation dialog when the page asks
        // for one.
        if (mCurrentLevel > 0 && level != null && level.isTopLevel()) {
            super.onBackPressed();
        } else if (mCurrentLevel == 1) {
            super.onBackPressed();
        } else if (level != null && level.isBackConfirm()) {
            String backConfirmPromt = level.getBackConfirmPromt();
            // The page's own prompt is used when given, else the generic unsaved-changes string;
            // cancelling leaves the level open.
            ConfirmDialog dialog = new ConfirmDialog(mContext, backConfirmPromt == null ? getString(R.string.you_have_not_saved) : backConfirmPromt);
            dialog.setCancelText(level.getCurrentPage().getPromptText());
            dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean is_ok) {
                    if (is_ok) {
                        notifyBackToPreviousLevel(CommonListActivity.this);
                    }
                }
            });
            dialog.show();
        } else {
            notifyBackToPreviousLevel(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        CommonUtils.init(this);
        SpeakServiceClient.getInstance().attachContext(this);
        // When speech is forbidden, the service is not bound and the entry prompt is cleared;
        // onDestroy checks the same condition before unbinding.
        if (!Fusion.forbiddenTTS()) {
            SpeakServiceClient.bindSpeakService(this, mConnection);
        } else {
            mEnterString = null;
        }

        if (mListView != null) {
            // Gesture code 4 on the list becomes a right fling on the current level, which
            // forwards it to its page.
            mListView.registerGesture(4, new GestureHandler.ActionListener() {
                @Override
                public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
                    CommonListLevel currentLevel = getCurrentLevel();
                    if (currentLevel != null) {
                        currentLevel.onRightFling();
                    }
                }
            });
        }

        View gestureView = findViewById(R.id.imageView);
        if (gestureView != null && mListView != null) {
            GestureHandler handler = new GestureHandler(this, gestureView);
            new CommonListGestureDefiner(mListView).registerActions(handler);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (!Fusion.forbiddenTTS()) {
                // Any exception from unbinding is swallowed, so super.onDestroy always runs.
                unbindService(mConnection);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            CommonListLevel level = getCurrentLevel();
            // The menu key fires onRightFling only for a page that declares a menu, and then
            // returns false without passing the key to the superclass.
            if (level != null && level.isMenuAttached()) {
                level.onRightFling();
                return false;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }

    public void onServiceConneted() {
    }

    public void refreshListView(AdapterView.OnItemClickListener listener) {
        setData(this, null, listener);
    }

    public void setPrompt(String str) {
        mEnterString = str;
    }

    public void back(boolean is) {
        // At the first level the activity finishes instead of popping; the flag chooses whether
        // the pop is animated.
        if (mCurrentLevel == 1) {
            finish();
        } else {
            notifyBackToPreviousLevel(this, 1, is);
        }
    }

    @Override
    public void notifyBackToPreviousLevel(ListTouchFormActivity fromLevel, int count) {
        notifyBackToPreviousLevel(fromLevel, count, true);
    }
    
    @Override
    public void notifyBackToPreviousLevel(ListTouchFormActivity fromLevel, int count, boolean isAnimate) {
        CommonListFragment currFragment = getCurrentFragment();
        // Selectable and selected flags are cleared while the shared list still holds the
        // multi-select page's items.
        if (currFragment instanceof KMultipleSelectFragment) {
            ((KMultipleSelectFragment) currFragment).resetSelectable();
        }
        // The pages of the levels that close are told, as long as one level stays.
        for (int i = 1; i <= count && mCurrentLevel > count; i++) {
            // With three levels open and a count of two, indices 2 and 1 are visited, which are
            // the two topmost levels.
            ListTouchFormActivity.ListLevel level = mLevelList.get(mCurrentLevel - i);
            if (level instanceof CommonListLevel) {
                ((CommonListLevel) level).getCurrentPage().onLeave();
            }
        }
        super.notifyBackToPreviousLevel(fromLevel, count, isAnimate);
    }

}
