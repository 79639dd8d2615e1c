/*
 * Runs a multi-level spoken menu list, where each level's items come from string resource ids and
 * are shown either in a gesture list or, when toast mode is on, in a plain list.
 * notifyNewLevelEnter pushes a ListLevel onto mLevelList, and notifyBackToPreviousLevel pops
 * levels and rebuilds the previous one. Both end in setData, which fills mItemList and binds it to
 * whichever list view onCreate found. In gesture mode, the selection and scroll offset are saved
 * on the outgoing level and restored on return, and an entry prompt is spoken through the speech
 * service client. onResume replays that prompt and reapplies the list theme read from the content
 * provider or system settings.
 */
package com.elvator.common;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CommonUtils.AppStorage;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.common.view.CommonListItem;
import com.elvator.common.view.CommonListView;
import com.elvator.common.view.CommonNormalListView;

import java.util.ArrayList;
import java.util.List;

@TargetApi(15)
public abstract class ListTouchFormActivity extends TouchFormActivity 
{    
	public static int LISTTOUCHFORMTHEME_1 = 1, LISTTOUCHFORMTHEME_2 = 2;
	public static final String PREKEY_LIST_THEME = "ListTouchFormSet";

	/**
	 * Static, so the theme last read by getListTheme is shared by every instance;
	 * notifyThemeChange rewrites it on each call outside toast mode.
	 */
	public static int LISTTOUCHFORMTHEME = LISTTOUCHFORMTHEME_1;

	/**
	 * If the update throws, val keeps 0, so the system setting is read
	 * instead. The Settings.System fallback is used only when the
	 * provider's update returns 0 or less. Any positive row count is taken as the theme number as
	 * it stands.
	 */
	public static int getListTheme(Context context)
	{
		int val = 0;
		ContentResolver cr = context.getContentResolver();
		try {
			Uri uri = Uri.parse("content://com.elvator.phoneapp/get_list_theme");
			ContentValues cv = new ContentValues();
			val = cr.update(uri, cv, "1=1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (val > 0) {
			return val;
		}
		
		return Settings.System.getInt(cr,PREKEY_LIST_THEME, LISTTOUCHFORMTHEME_1);
	}
	
    /**
     * Backing data for the visible list; setData rebuilds it and hands it to the list view, and
     * the dummy-item listeners index into it by list position.
     */
    public List<CommonItem> mItemList = new ArrayList<CommonItem>();

    /**
     * Defaults to the gesture list layout; onCreate swaps it for the plain layout only in toast
     * mode and only while this default is still in place.
     */
    private int mListLayout = R.layout.list;
    public CommonGestureListView mListView;
    public CommonNormalListView mNormalListView;
    public BaseAdapter mListAdapter;
    public AppStorage gestureListener = null;
    protected String mPrefixStr = null,mSuffixStr = null;
    
    public boolean ifPlayEnterStringOnResume = true;
    
    CommonListView.OnItemShowingListener onItemShowingListener = new CommonListView.OnItemShowingListener()
    {
    	@Override
    	public void onItemShowing(int position, boolean isFling)
    	{
    		// Only a dummy item reached without a fling is filled in here; items passed during a
    		// fling wait for onFlingStopped.
    		if(!isFling && mItemList.get(position).isDummy)
    		{
    			updateItems(position, position+1);
    		}
    	}
    };
    //用于响应listview fling停止后对dummy状态item进行更新，如果视图内没有dummy，则不调用updateItems,避免一些刷新
    CommonListView.FlingStopListener onListFlingStopedListener = new CommonListView.FlingStopListener()
    {
		@Override
		public void onFlingStopped(int s, int e) 
		{
			boolean hasDummy = false;

			// The range s..e is inclusive and may fall outside the list, so each index is
			// bounds-checked before use; for example s=-1, e=4 on a 3-item list visits only 0 to
			// 2.
			for(int i=s; i<=e; i++)
			{
				if(i>=0 && i<mItemList.size() && mItemList.get(i).isDummy)
				{
					updateItems(i, i+1);
					hasDummy = true;
				}
			}

			if(hasDummy)
			{
				// The adapter is refreshed once after all dummies in the range are updated, rather
				// than once per item.
				mListAdapter.notifyDataSetChanged();
			}
		}
    };
   
	/**
	 * @param start 包括
	 * @param end   不包括
	 */
    protected void updateItems(int start, int end)
    {
    	
    }
    

    /**
     * 0 means no level has been entered; the enter and back methods change this and mLevelList
     * together, so level n is read from index n-1.
     */
    public int mCurrentLevel=0;//从一开始！
    

    protected ArrayList<String> mEnterStrList = new ArrayList<String>();
    protected ArrayList<String> mContextHelpStrList = new ArrayList<String>();
    
    public static class ListLevel
    {
        /**
         * String resource ids; each one is both the item's id and, through getString, its label.
         */
        int[] ids;
        int [] descriptionStrIds;
        AdapterView.OnItemClickListener listener;
        
        public String enterString; //播报此level时的自定义播报内容
        String contextHelpString;  //播报此level时的帮助信息
        
        ItemListPreparer idsPrepareEnter; //进入此level时调用，用于准备此级的items
        ItemListPreparer idsPrepareBack;  //返回到此level时调用，用于准备此级的items
        /**
         * -1 means nothing was saved; notifyNewLevelEnter fills these when leaving the level in
         * gesture mode.
         */
        int  savedItemIndex, savedDistanceFromTop;
        
        public ListLevel(int[] ids, AdapterView.OnItemClickListener listener,ItemListPreparer idsPrepareEnter,ItemListPreparer idsPrepareBack)
        {            
            this.ids       = ids;
            this.listener  = listener;
            this.idsPrepareEnter = idsPrepareEnter;
            this.idsPrepareBack  = idsPrepareBack;
            savedItemIndex = savedDistanceFromTop = -1;
        }
        public void setStrings(String enterString,String contextHelpString)
        {
        	this.enterString = enterString;
        	this.contextHelpString = contextHelpString;
        }
        public ListLevel(int[] ids,int[] descriptionIds, AdapterView.OnItemClickListener listener,ItemListPreparer idsPrepareEnter,ItemListPreparer idsPrepareBack)
        {            
            this.ids       = ids;
            this.descriptionStrIds = descriptionIds;
            this.listener  = listener;
            this.idsPrepareEnter = idsPrepareEnter;
            this.idsPrepareBack  = idsPrepareBack;
            savedItemIndex = savedDistanceFromTop = -1;
        }
    }
    protected ArrayList<ListLevel> mLevelList = new ArrayList<ListLevel>();
    
    @Override
    protected String getContextHelpString() 
    {
    	// In toast mode, no spoken context help is given at all.
    	if(CursorGestureConfig.isToastEnabled())
    		return "";
    	if(mCurrentLevel>0)
    	{
    		String contextHelpString = null;
    		// Lookup order is the current level, then the first level, then the activity-wide
    		// mContextHelpString, then an empty string.
    		if(mLevelList.size()>mCurrentLevel-1)
    		{
    			contextHelpString = mLevelList.get(mCurrentLevel-1).contextHelpString;
    			if(contextHelpString!=null)
    				return contextHelpString;
    		}
    		//如果当前level没有设置帮助信息，则使用第一级别的帮助信息
    		if(mLevelList.size()>0)
    		{
    			contextHelpString = mLevelList.get(0).contextHelpString;
    			if(contextHelpString!=null)
    				return contextHelpString;
    		}
    	}
    	if(mContextHelpString!=null) //最后使用类级别的帮助信息
    		return mContextHelpString;
    	else 
        	return "";
    }
    
    public AdapterView.OnItemClickListener getCurrentLevelListener()
    {
    	// Needs at least one entered level; with mCurrentLevel 0 the index is -1.
    	return mLevelList.get(mCurrentLevel-1).listener;
    }
    public static interface ItemListPreparer
    {
    	public void doSomethingWithItemList();
    }
    
    public void notifyBackToPreviousLevel(ListTouchFormActivity currentActivity)
    {
    	notifyBackToPreviousLevel(currentActivity,1);
    }
    public void notifyNewLevelEnter( ListTouchFormActivity currentActivity,ListLevel newLevel)
    {
    	notifyNewLevelEnter(currentActivity, newLevel, null);
    }
    public void notifyThemeChange()
    {
    	if(CursorGestureConfig.isToastEnabled())
    		return;
    	// Themes other than 1 and 2 leave the list colours unchanged, but item backgrounds and the
    	// adapter are still refreshed below.
    	LISTTOUCHFORMTHEME = getListTheme(this);
    	if(LISTTOUCHFORMTHEME == LISTTOUCHFORMTHEME_1)
        {
    		mListView.setBackgroundResource(R.color.common_list_bg) ;
        	mListView.setDivider(getResources().getDrawable(R.color.common_list_divider));
        	mListView.setDividerHeight(1);
        }
        else if(LISTTOUCHFORMTHEME == LISTTOUCHFORMTHEME_2)
        {
        	mListView.setBackgroundResource(R.color.common_list_bg_2) ;
        	mListView.setDivider(getResources().getDrawable(R.color.common_list_divider_2));
        	mListView.setDividerHeight(1);
        }
    	// Item default backgrounds are reset before the list redraws its selected background, so
    	// both pick up the new theme colours.
    	CommonListItem.resetDefBackground();
    	mListView.updateSelectedBackground();
    	if(mListAdapter!=null)
    		mListAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A custom layout set through setmListLayout before onCreate is kept even in toast mode.
		if(CursorGestureConfig.isToastEnabled() && mListLayout == R.layout.list)
		{
			setContentView(R.layout.normal_list);
		}
		else
			setContentView(mListLayout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); // 布局不受屏幕边界限制
		// Level state and prompt lists start empty on each create.
		mCurrentLevel = 0;
		mEnterStrList.clear();		
		mContextHelpStrList.clear();
		
		// A layout set through setmListLayout may hold a gesture list even in toast mode.
		if(CursorGestureConfig.isToastEnabled() && findViewById(R.id.list) instanceof CommonNormalListView)
		{
			mNormalListView = (CommonNormalListView) findViewById(R.id.list);
			
			mNormalListView.setFadingEdgeLength(0);
			mNormalListView.setVerticalFadingEdgeEnabled(true);
		}
		else
		{
			// Outside this branch mNormalListView stays null, and setData then falls back to
			// mListView.
			mListView = (CommonGestureListView) findViewById(R.id.list);
			
			mListView.setFadingEdgeLength(0);
			mListView.setVerticalFadingEdgeEnabled(true);
			mListView.setOnListFlingStopedListener(onListFlingStopedListener);
			
			if(android.os.Build.VERSION.SDK_INT >= 14)
			{
				mListView.setOnHoverListener(new View.OnHoverListener() {
					
					@Override
					public boolean onHover(View v, MotionEvent event) {
						// When accessibility is off, the hover is consumed and not passed on.
						if(!SpeakServiceClient.getInstance().isAccessibilityEnabledNow())
							return true;
						// A hover is replayed as a mouse-style touch event through
						// dispatchTouchEvent, so hovering drives the list like touching it; the
						// copy is recycled after dispatch.
						MotionEvent me = MotionEventCompat.toMouseEvent(event);
						boolean result = dispatchTouchEvent(me);
						me.recycle();
						return result;
					}
				});
			}

		}
	}
	
	protected void setData(Context context,int[] values, AdapterView.OnItemClickListener listener)
    {
    	setData(context,values,null,listener);  
    }

	protected final void setmListLayout(int mListLayout)
	{
		this.mListLayout = mListLayout;
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Key handling is forwarded to the gesture list only outside toast mode, where mListView
		// is set; the base class always sees the key too.
		if(!CursorGestureConfig.isToastEnabled())
			mListView.onKeyAction(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(!CursorGestureConfig.isToastEnabled())
			mListView.onKeyUpAction(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}
	
	public void notifyBackToPreviousLevel(ListTouchFormActivity currentActivity,int levelNum)
    {
    	notifyBackToPreviousLevel(currentActivity,levelNum,true);
    }

	/**
	 * Requires mCurrentLevel > levelNum so at least one level remains; e.g. with mCurrentLevel 3
	 * and levelNum 1, index 2 is removed, mCurrentLevel becomes 2 and mLevelList[1] is rebuilt.
	 */
	public void notifyBackToPreviousLevel(ListTouchFormActivity currentActivity,int levelNum,boolean speak)
	{
		if(CursorGestureConfig.isToastEnabled())
		{
			if(mCurrentLevel < levelNum + 1)
				return;
			for(int i = 0; i < levelNum; i++)
			{
				mCurrentLevel--;
				mLevelList.remove(mCurrentLevel);
			}
			ListLevel level = mLevelList.get(mCurrentLevel - 1);
			// The back preparer runs before setData so it can change the ids or item data the
			// level is rebuilt from.
			if (level.idsPrepareBack != null) 
			{
				level.idsPrepareBack.doSomethingWithItemList();
			}
			if (level.ids != null)
			{
				currentActivity.setData(
						 currentActivity.mContext,
						 level.ids,
						 level.descriptionStrIds,
						 level.listener);
			}
			else
			{
				// Passing null ids keeps mItemList as the preparer left it and only rebinds the
				// view and listener.
				currentActivity.setData(
						 currentActivity.mContext,null,null,
						 level.listener);
			}
		}
		else
		{
			if(mCurrentLevel < levelNum + 1)
				return;
			// Gesture-list state is cleared before the level changes, so no touch state carries
			// into the rebuilt list.
			mListView.resetState();
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL);
			for(int i = 0; i < levelNum; i++)
			{
				mCurrentLevel--;
				mLevelList.remove(mCurrentLevel);
			}
			ListLevel level = mLevelList.get(mCurrentLevel - 1);
			if (level.idsPrepareBack != null) 
			{
				level.idsPrepareBack.doSomethingWithItemList();
			}
			if (level.ids != null)
			{
				currentActivity.setData(
						 currentActivity.mContext,
						 level.ids,
						 level.descriptionStrIds,
						 level.listener);
			}
			else
			{
				currentActivity.setData(
						 currentActivity.mContext,null,null,
						 level.listener);
			}
			
			// 恢复此level保存的mListView状态
			if (level.savedItemIndex >= 0 && level.savedDistanceFromTop >= 0)
			{
				// The selection is restored first, then the scroll offset, so the item sits at the
				// same distance from the top as before.
				mListView.setSelectedPosition(level.savedItemIndex, false, false);
				mListView.setSelectionFromTop(level.savedItemIndex, level.savedDistanceFromTop);
			}
			
			if(speak)
			{
				// The level's own entry text plus the restored selection is spoken; with none,
				// only the top level falls back to the full entry prompt.
				if(level.enterString != null)
					SpeakServiceClient.getInstance().speakOnce(level.enterString + mListView.getSelectedItemSpeakString());
				else if(mCurrentLevel == 1)
					postOnCreate();
			}
		}
	}
    
    public void notifyNewLevelEnter( ListTouchFormActivity currentActivity,ListLevel newLevel, MenuItem.ItemUpdateListener listener)	
	{
		// Toast mode skips saving the list position, list reset and the spoken entry.
		if(CursorGestureConfig.isToastEnabled())
		{
			mCurrentLevel++;
			mLevelList.add(newLevel);
			
			if (newLevel.idsPrepareEnter != null) 
			{
				newLevel.idsPrepareEnter.doSomethingWithItemList();
			}

			if (newLevel.ids != null)
			{
				currentActivity.setData(
						 currentActivity.mContext,
						 newLevel.ids,
						 newLevel.descriptionStrIds,
						 newLevel.listener,
						 listener);
			}
			else
			{
				currentActivity.setData(
						 currentActivity.mContext,null,null,
						 newLevel.listener,
						 listener);
			}
		}
		else
		{
			mListView.resetState();
			
			// The outgoing level's selection and its view's top offset are saved so
			// notifyBackToPreviousLevel can restore them.
			if (mCurrentLevel > 0) 
			{
				// 保存当前level的mListView状态
				ListLevel level = mLevelList.get(mCurrentLevel - 1);
				level.savedItemIndex = mListView.getSelectedPosition();
				View view = mListView.getMySelectedView();
				if (view != null) 
				{
					level.savedDistanceFromTop = view.getTop();
				}
			}
			
			// The counter and list grow together, keeping level n at index n-1.
			mCurrentLevel++;
			mLevelList.add(newLevel);
			
			// The enter preparer runs before setData so it can supply the ids or items for the new
			// level.
			if (newLevel.idsPrepareEnter != null) 
			{
				newLevel.idsPrepareEnter.doSomethingWithItemList();
			}

			if (newLevel.ids != null)
			{
				currentActivity.setData(
						 currentActivity.mContext,
						 newLevel.ids,
						 newLevel.descriptionStrIds,
						 newLevel.listener,
						 listener);
			}
			else
			{
				currentActivity.setData(
						 currentActivity.mContext,null,null,
						 newLevel.listener,
						 listener);
			}
			
			//非第一级播报
			if(mCurrentLevel!=1 && newLevel.enterString!=null)
			{
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL);
				SpeakServiceClient.getInstance().speakOnce(newLevel.enterString);
			}
		}
	}
    
    @Override
	protected void onPause()
	{
		super.onPause();
		// mListView is null when the plain list is used in toast mode.
		if(mListView!=null)
			mListView.resetState();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The theme is reapplied on every resume, so a theme change made while the activity was
		// hidden shows on return.
		if(ifPlayEnterStringOnResume)
		    postOnCreate();
		
        notifyThemeChange();
	}
	
	@Override
	public void onWindowFocusChanged(boolean has) 
	{
		super.onWindowFocusChanged(has);
		if(!CursorGestureConfig.isToastEnabled() && has)
		{
			// Full screen is applied only when focus is gained outside toast mode.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}
	
	protected void setData(Context context,int[] boundValues, int[] descriptionStrIds, AdapterView.OnItemClickListener listener)
    {
    	setData(context, boundValues, descriptionStrIds, listener, null);
    }
    
    protected void setData(Context context,int[] boundValues, int[] descriptionStrIds, AdapterView.OnItemClickListener listener, MenuItem.ItemUpdateListener iTouchAction)
    {
    	// With null ids, mItemList is kept as is and only the view binding and click listener are
    	// refreshed.
    	if (boundValues != null)
    	{
    		mItemList.clear();
    		if (descriptionStrIds != null)
    		{
    			// Descriptions pair with ids by index; e.g. 3 ids with 2 descriptions give a third
    			// item with a label only.
    			for(int i = 0; i < boundValues.length; ++i)
    			{
    			    if(iTouchAction == null)
    			    {
	    				if (i < descriptionStrIds.length){
	    					mItemList.add(new MenuItem(boundValues[i], context.getString(boundValues[i]), context.getString(descriptionStrIds[i])));
	    				}
	    				else{
	    					mItemList.add(new MenuItem(boundValues[i], context.getString(boundValues[i])));
	    				}
    			    }
    			    else
    			    {
    			        MenuItem menuItem;
    			        if (i < descriptionStrIds.length){
                            menuItem = new MenuItem(boundValues[i], context.getString(boundValues[i]), context.getString(descriptionStrIds[i]));
    			        }
                        else{
                            menuItem = new MenuItem(boundValues[i], context.getString(boundValues[i]));
                        }
    			        // The update listener is attached to every item built in this call.
    			        menuItem.iTouchAction = iTouchAction;
    			        mItemList.add(menuItem);
    			    }
    			}
    		}
    		else
    		{
    			if(iTouchAction == null)
    			{
    				for(int i = 0; i < boundValues.length; ++i)
    					mItemList.add(new MenuItem(boundValues[i], context.getString(boundValues[i])));
    			}
    			else
    			{
    				for(int i = 0; i < boundValues.length; ++i)
    				{
    				    MenuItem menuItem = new MenuItem(boundValues[i], context.getString(boundValues[i]));
    				    menuItem.iTouchAction = iTouchAction;
    				    mItemList.add(menuItem);
    				}
    			}
    		}
    	}
    	
    	// The plain list is used only when it exists; otherwise the gesture list also gets the
    	// dummy-item showing listener.
    	if(CursorGestureConfig.isToastEnabled() && mNormalListView != null)
    	{
    		mNormalListView.setItemsData(mItemList);
    		// mListAdapter is re-read after each bind so the fling listener refreshes the adapter
    		// that is now attached.
    		mListAdapter = (BaseAdapter)mNormalListView.getAdapter();
    		mNormalListView.setOnItemClickListener(listener);
    	}
    	else
    	{
	        mListView.setItemsData(mItemList);
	        mListView.setOnItemShowingListener(onItemShowingListener);
	        mListAdapter = (BaseAdapter)mListView.getAdapter();
	        mListView.setOnItemClickListener(listener);
    	}
    }
    
    protected void postOnCreate()
    {
    	promptAtSituation(0,0,0);
    }
    
    protected void promptAtSituation(int show_type,int show_sub_type,int pos)
    {
    	// Nothing is spoken in toast mode.
    	if(!CursorGestureConfig.isToastEnabled())
    	{
    		boolean hasPrompt = false;
    		//如果有自定义状态，播报此状态下的自定义字符串 
    		if(mLevelList.size()>0)
    		{
    			// Needs mCurrentLevel ≥ 1 whenever mLevelList is non-empty.
    			ListLevel levelInfo = mLevelList.get(mCurrentLevel-1);
	    		String toSpeak;
	    		if(( levelInfo.enterString!=null) && 
	    			 ((toSpeak=levelInfo.enterString).length()>0)
	    			)
	    		{
	    			// The current selection's speech text is appended so the user hears where the
	    			// cursor is.
	    			toSpeak+=mListView.getSelectedItemSpeakString();
	    			SpeakServiceClient.getInstance().speakWithIntent(this, toSpeak);
	    			hasPrompt = true;
	    		}
    		}
    		//否则，  默认播报此界面的进入提示
    		if(!hasPrompt)
    		{
	    		if((mEnterString!=null) && ((mEnterString.length()>0)))
	    		{
	    			// The activity-wide entry string and the selection are joined with a comma; an
	    			// empty or null entry string speaks nothing.
	    			String toSpeak =  mEnterString+","+mListView.getSelectedItemSpeakString();
	    			SpeakServiceClient.getInstance().speakWithIntent(this, toSpeak);
	    		}
    		}
    	}
    }
    
}
