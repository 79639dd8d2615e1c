package com.elvator.toolbox;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;

import speak.service.aidl.IAudioService;

import com.elvator.calculator.CalculatorSimple;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.CommonItem;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.UpdateChecker;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.common.view.CommonListItem;
import com.elvator.recorder.MenuDialog;
import com.elvator.support.Fusion;
import com.elvator.toolbox.kc.R;
import com.elvator.toolbox.launcher.LaunchItem;
import com.elvator.toolbox.view.SubLaunchView;
import com.elvator.toolbox.view.ItemActionListener;
import com.elvator.toolbox.view.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TouchFormActivity implements ItemClickListener, ItemActionListener {
	/**
	 * Set by the service connection callbacks and cleared to null on disconnect; being static, it
	 * is shared with any code that reads MainActivity.dmService.
	 */
	public static IAudioService dmService;
	
    /**
     * Single source for both views; its order is the display order in both list and grid mode.
     */
    private final List<LaunchItem> launchItems = new ArrayList<LaunchItem>();
    private CommonGestureListView listView;
	private SubLaunchView gridView; // 网格模式下显示的视图
	/**
	 * dispatchKeyEvent and refreshViewMode read this, so it must be assigned in onCreate before
	 * the first key event or mode refresh.
	 */
	private SharedPreferences prefs;
	
	private UpdateChecker appHelper; // 更新模块

	/**
	 * Bound in onCreate and unbound in onDestroy. Both callbacks forward the current interface, or
	 * null after a disconnect, to the SpeakServiceClient singleton.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			dmService = IAudioService.AudioServiceStub.asInterface(service);
			SpeakServiceClient.getInstance().connectRemote(dmService, MainActivity.this, serviceConnection);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			dmService = null;
			SpeakServiceClient.getInstance().connectRemote(dmService, MainActivity.this, serviceConnection);
		}
	};
	
	/**
	 * Creates a home-screen shortcut that starts the item's component and reports the outcome by
	 * forced speech. On API 26 and later it asks ShortcutManager to pin the shortcut; older
	 * releases use the legacy launcher broadcast.
	 */
	private void addShortcut(LaunchItem launchItem) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				launchItem.getIconResId());
		String label = launchItem.getLabel();

		Intent intent = new Intent().setComponent(launchItem.getComponent(this));
		// Builds the action from the current time and the class name, so repeated sends produce
		// intents that differ by action.
		intent.setAction(System.currentTimeMillis() + "_" + intent.getComponent().getClassName());
		if (Build.VERSION.SDK_INT >= 26) {
			ShortcutManager shortcutManager = (ShortcutManager) getSystemService(
					Context.SHORTCUT_SERVICE);
			if (shortcutManager.isRequestPinShortcutSupported()) {
				// The shortcut id follows the same time-based pattern, so each call requests a new
				// pinned shortcut instead of updating an earlier one.
				ShortcutInfo.Builder builder = new ShortcutInfo.Builder(MainActivity.this,
						System.currentTimeMillis() + "_" + intent.getComponent().getClassName())
						.setShortLabel(label)
						.setIcon(Icon.createWithBitmap(bitmap))
						.setIntent(intent);
				
				// ShortCutReceiver gets this broadcast only once the pin goes through, and speaks
				// the final success there. The speech below only reports whether the request
				// itself was accepted.
				Intent shortcutIntent = new Intent("com.elvator.action.INSTALL_SHORTCUT");
				shortcutIntent.setClass(this, ShortCutReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, shortcutIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				if (shortcutManager
						.requestPinShortcut(builder.build(), pendingIntent.getIntentSender())) {
					Fusion.syncForceTTS(this.getString(R.string.send_successfully));
				} else {
					Fusion.syncForceTTS(this.getString(R.string.send_failed));
				}
			} else {
				Fusion.syncForceTTS(this.getString(R.string.send_failed));
			}
		} else {
			// On this legacy path the broadcast returns no result, so success is spoken
			// unconditionally; duplicate=false asks the launcher not to add a second copy.
			Intent addShortcutIntent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
			addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
			addShortcutIntent.putExtra("duplicate", false);
			addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
	    	sendBroadcast(addShortcutIntent);
	    	Fusion.syncForceTTS(this.getString(R.string.send_successfully));
		}
	}
	
	/**
	 * Gesture 3 routes here; it closes the screen whichever item is selected.
	 */
	@Override
	public void onItemUnpinned(LaunchItem item) {
		finish();
	}
	
	/**
	 * A DEL key released less than 1000 ms after it went down opens the operations menu for the
	 * focused item, which may be null. Other keys go to the visible view: down events to its key
	 * handler, up events to its up or long-press handler. DEL down events are not forwarded. Every
	 * event still passes to super afterwards.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (prefs.getBoolean("show_list_mode", true)) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// Example: down at 5000 ms and up at 5600 ms gives 600 < 1000, so the menu
					// opens; a hold of 1200 ms does nothing.
					if ((event.getEventTime() - event.getDownTime()) < 1000) {
						CommonItem item = this.listView.getSelectedListItem();
						// A null selection still opens the menu, which then offers only the
						// display mode entry.
						if (null == item || item instanceof LaunchItem) {
							this.onItemPinned((LaunchItem) item);
						}
					}
				}
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.listView.onKeyAction(event.getKeyCode(), event);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				this.listView.onKeyUpAction(event.getKeyCode(), event);
			}
		} else {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if ((event.getEventTime() - event.getDownTime()) < 1000) {
						LaunchItem item = this.gridView.getFocusLauncheItem();
						if (null == item || item instanceof LaunchItem) {
							this.onItemPinned(item);
						}
					}
				}
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.gridView.handleKeyDown(event.getKeyCode(), event);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				this.gridView.handleKeyLongPress(event.getKeyCode(), event);
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Re-applies the list theme from ListTouchFormActivity, stores it in that class's shared
	 * static field, and refreshes the item backgrounds. It does nothing while
	 * CursorGestureConfig.isToastEnabled() is true. A theme other than 1 or 2 keeps the current
	 * list colours but still resets backgrounds and redraws.
	 */
	public void notifyThemeChange() {
		if (CursorGestureConfig.isToastEnabled()) {
			return;
		}
		
		int listTheme = ListTouchFormActivity.getListTheme(this);
		ListTouchFormActivity.LISTTOUCHFORMTHEME = listTheme;
		if (listTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			this.listView.setBackgroundResource(com.elvator.notepad.R.color.common_list_bg);
			this.listView.setDivider(this.getResources().getDrawable(com.elvator.notepad.R.color.common_list_divider));
			this.listView.setDividerHeight(1);
		} else if (listTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			this.listView.setBackgroundResource(com.elvator.notepad.R.color.common_list_bg_2);
			this.listView.setDivider(this.getResources().getDrawable(com.elvator.notepad.R.color.common_list_divider_2));
			this.listView.setDividerHeight(1);
		}

		CommonListItem.resetDefBackground();
		this.listView.updateSelectedBackground();

		// The redraw makes rows that are already bound pick up the reset default background.
		BaseAdapter toolBoxAdapter = (BaseAdapter) this.listView.getAdapter();
		if (toolBoxAdapter != null) {
			toolBoxAdapter.notifyDataSetChanged();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 is consumed here and starts the update download only on RESULT_OK; any
        // other result for it goes nowhere, while other request codes go to super.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                this.appHelper.download();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        // Binding starts before the views are set up; dmService is filled in later, when the
        // connection callback fires.
        SpeakServiceClient.bindSpeakService(this, serviceConnection);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        this.listView = (CommonGestureListView)this.findViewById(R.id.list_layout);
        this.gridView = (SubLaunchView) this.findViewById(R.id.grid_layout);

        this.launchItems.add(new LaunchItem(this.getString(R.string.financial), 
        		com.elvator.financial.MainActivity.class, R.drawable.financial));
        this.launchItems.add(new LaunchItem(this.getString(R.string.note),
        		com.elvator.notepad.Notepad.class, R.drawable.notepad));
        this.launchItems.add(new LaunchItem(this.getString(R.string.recorder),
        		com.elvator.recorder.RecorderActivity.class, R.drawable.audiorecorder));
        this.launchItems.add(new LaunchItem(this.getString(R.string.filemanager),
        		com.elvator.filemanager.FileManagerActivity.class,R.drawable.filemanager));
        this.launchItems.add(new LaunchItem(this.getString(R.string.remotecontroller),
        		"com.elvator.remotecontroller", "com.elvator.remotecontroller.MainActivity", R.drawable.remotecontrol));
        this.launchItems.add(new LaunchItem(this.getString(R.string.calculatorSimple),
        		CalculatorSimple.class, R.drawable.calculator));
        this.launchItems.add(new LaunchItem(this.getString(com.elvator.notepad.R.string.texttoaudio),
        		com.elvator.texttoaudio.MainActivity.class, R.drawable.dmtexttoaudio));
        
        // Both views share the same list instance, and this activity acts as the grid's click and
        // action listener.
        this.gridView.setListeners(this, this, this.launchItems);
        
        this.listView.setItemsData(this.launchItems);
        
        this.listView.setOnItemClickListener((parent, view, position, id) -> {
            CommonItem item = MainActivity.this.listView.getSelectedListItem();
            if (null != item && item instanceof LaunchItem) {
                MainActivity.this.onItemClicked((LaunchItem) item);
            }
        });
        
        // Returning false leaves the long click unconsumed.
        this.listView.setOnItemLongClickListener((parent, view, position, id) -> {
            CommonItem item = MainActivity.this.listView.getSelectedListItem();
            if (null != item && item instanceof LaunchItem) {
                MainActivity.this.onItemLongPressed((LaunchItem) item);
            }
            return false;
        });
        
        // Gesture 4 does the same as the DEL key: it opens the operations menu, even with no item
        // selected.
        this.listView.registerGesture(4, (event, gesture) -> {
            CommonItem item = MainActivity.this.listView.getSelectedListItem();
            if (null == item || item instanceof LaunchItem) {
                MainActivity.this.onItemPinned((LaunchItem) item);
            }
        });
        
        this.listView.registerGesture(3, (event, gesture) -> {
            CommonItem item = MainActivity.this.listView.getSelectedListItem();
            if (null == item || item instanceof LaunchItem) {
                MainActivity.this.onItemUnpinned((LaunchItem) item);
            }
        });

        // Must run after the view lookups and the prefs assignment so the stored mode decides
        // which view is visible from the start.
        this.refreshViewMode();
        
        // onActivityResult calls download on this same instance for request 1000.
        this.appHelper = new UpdateChecker(this.getString(com.elvator.notepad.R.string.app_name), "toolbox", this);
    	this.appHelper.checkUpdate();
    }
    
    @Override
    protected void onDestroy() {
        this.unbindService(this.serviceConnection);
        super.onDestroy();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Announces the screen each time it comes back to the foreground, then re-applies the
		// theme so changes made elsewhere show up.
		SpeakServiceClient.getInstance().speakWithIntent(this,
				this.getString(R.string.identify_toolbox_ma));
		this.notifyThemeChange();
	}

    @Override
    public void onItemClicked(LaunchItem item) {
    	item.launch(this);
	}
    
    /**
     * Builds the operations menu for an item, or only the display mode entry when launchItem is
     * null. Command ids are 0 to send a launcher shortcut, 1 to add and 2 to remove the item on
     * the dmdesktop desktop, and 4 to toggle list/grid mode.
     */
    @Override
    public void onItemPinned(final LaunchItem launchItem) {
    	boolean _finalCurrentIsDMDesktop;
        // The provider is queried only when one of the two desktop packages checked in
        // isDmDesktopDefault is the default home app.
        boolean currentIsDMDesktop = isDmDesktopDefault(this);

        _finalCurrentIsDMDesktop = false;
		if(currentIsDMDesktop && launchItem != null) {
		    Uri uri = Uri.parse("content://dmdesktop/");
		    ContentValues cv = new ContentValues();
		    cv.put("mode", 0);
		    cv.put("packageName", launchItem.getComponent(this).getPackageName());
            cv.put("className", launchItem.getComponent(this).getClassName());
		    ContentResolver cr = this.getContentResolver();
		    int retCode = 0;
		    try {
		        // An update with mode 0 acts as a probe. A return of exactly 1 makes the menu
		        // offer removal (command 2); any other count, or an exception that leaves 0, makes
		        // it offer adding (command 1).
		        retCode = cr.update(uri, cv, "1=1", null);
		    } catch (Exception e) { e.printStackTrace(); }
		    _finalCurrentIsDMDesktop = (retCode == 1);
		}
		// Copied into a final local so the anonymous menu page can read it.
		final boolean finalCurrentIsDMDesktop = _finalCurrentIsDMDesktop;

        MenuDialog.show2(this, this.getString(R.string.tools_operation_men), new MenuDialog.Page2() {

			@Override
			public void loadItems(List<CommonItem> menuItems) {
				if(launchItem != null) {
				    if (currentIsDMDesktop) {
				        if (finalCurrentIsDMDesktop) {
				            String label = MainActivity.this.getString(R.string.remove_desktop_icon);
		                    menuItems.add(new MenuItem(
		                        2, label));
				        } else {
				            String label = MainActivity.this.getString(R.string.add_desktop_icon);
	                        menuItems.add(new MenuItem(
	                            1, label));
				        }
				    } else {
				    	String label = MainActivity.this.getString(R.string.send_to_desktop);
	                    menuItems.add(new MenuItem(0, label
				    	));
				    }
				}
				
				String label = MainActivity.this.getString(R.string.display_mode);
				// The extra parameter shows the current mode, for example list while
				// show_list_mode is true or unset.
				String param = prefs.getBoolean("show_list_mode", true) ?
						MainActivity.this.getString(R.string.list) : MainActivity.this.getString(R.string.grid);
				
				menuItems.add(new MenuItem(4,
						label, param));
			}

				@Override
				public void onItemSelected(MenuDialog dialog, MenuItem item) {
					// The cases match the numeric ids passed to MenuItem in loadItems.
					switch (item.cmdStrId) {
					case 1:
					case 2:
					    Uri uri = Uri.parse("content://dmdesktop/");
					    ContentValues cv = new ContentValues();
					    // mode carries the command itself, 1 to add or 2 to remove, together with
					    // the item's label and component.
					    cv.put("mode", item.cmdStrId);
					    cv.put("label", launchItem.getLabel());
					    cv.put("packageName", launchItem.getComponent(MainActivity.this).getPackageName());
					    cv.put("className", launchItem.getComponent(MainActivity.this).getClassName());
					    ContentResolver cr = MainActivity.this.getContentResolver();
					    try {
					    	cr.update(uri, cv, "1=1", null);
                            Fusion.syncForceTTS(item.cmdStrId == 1 ? 
                                    MainActivity.this.getString(R.string.added_successfully) : MainActivity.this.getString(R.string.removed_successfull));
							SpeakServiceClient.getInstance().speakWithIntent(MainActivity.this,
									MainActivity.this.getString(R.string.identify_toolbox_ma));
                            dialog.dismiss();
						} catch (Exception e) {
							Fusion.syncTTS(MainActivity.this.getString(R.string.please_download_and));
							e.printStackTrace();
						}
						break;
					case 0:
						// The dialog stays open after a shortcut is sent.
						MainActivity.this.addShortcut(launchItem);
						break;
					case 4:
						boolean isListMode = prefs.getBoolean("show_list_mode", true);
						// commit writes synchronously, so refreshViewMode below already reads the
						// flipped value. Example: true becomes false, and grid is announced and
						// shown.
						prefs.edit().putBoolean("show_list_mode", !isListMode).commit();
						Fusion.syncForceTTS(MainActivity.this.getString(R.string.switched_to) 
								+ (isListMode ? MainActivity.this.getString(R.string.grid) : MainActivity.this.getString(R.string.list)));
						dialog.dismiss();
						MainActivity.this.refreshViewMode();
						break;
					}
				}

				@Override
				public String getTitle() {
					return MainActivity.this.getString(R.string.operation_menu_inte);
				}
		});
    }
    
    @Override
    public void onItemLongPressed(LaunchItem item) {
        
    }
    
    /**
     * 当切换列表与网格模式时刷新显示。
     */
    private void refreshViewMode() {
    	// The default of true means list mode when the preference has never been written.
    	if (this.prefs.getBoolean("show_list_mode", true)) {
			this.gridView.setVisibility(View.GONE);
			this.listView.setVisibility(View.VISIBLE);
		} else {
			this.listView.setVisibility(View.GONE);
			this.gridView.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * 判断默认桌面程序是否为指定的桌面应用
     */
    private static boolean isDmDesktopDefault(Context context) {
        Log.d("DBGNODE", "@@@@@[isDmDesktopDefault] Enter");
        boolean ret = false;
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY resolves to the default home activity; the method returns true only
        // when that activity's package equals one of the two names below.
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        String defName = resolveInfo.activityInfo.packageName;
        Log.d("DBGNODE", "@@@@@[isDmDesktopDefault] defName = " + defName);
        if ("com.elvator.desktop".equals(defName) || "com.elvator.desktopshell".equals(defName)) {
            ret = true;
        }
        return ret;
    }

}
