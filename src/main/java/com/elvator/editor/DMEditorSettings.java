/*
 * Presents the editor's settings as a stack of spoken list screens, pushing each with enter() and
 * leaving it with back(). Every screen reads and writes one EditorSettings instance created in
 * onCreate. The boolean extra set by start() picks the first screen: the teleprompter screen or
 * the main menu. Main-menu clicks go through handleSettingClicked, which opens the sub-screens for
 * split schemes, teleprompter and text size, or toggles empty-line hiding in place. Each change is
 * saved through EditorSettings and announced by speech through Fusion.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.common.SelectorWidget;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class DMEditorSettings extends CommonListActivity {
	/**
	 * Created in onCreate before any screen is entered, and then read by every anonymous fragment
	 * below, so no screen may be shown before onCreate runs.
	 */
	protected EditorSettings settings;

	/**
	 * Builds three nested screens: the list of split modes, an operation menu for the chosen mode,
	 * and a separator picker for that mode; changes are persisted with saveSplitModes.
	 */
	private void showSplitSettings() {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<CommonItem> list) {
				list.addAll(settings.getSplitModes());
			}

			@Override
			public String getPromptText() {
				return DMEditorSettings.this.getString(R.string.split_settings_inte);
			}

			@Override
			public void onDataItemClicked(CommonItem data) {
				// The cast relies on every data row here being a SplitMode, as supplied by
				// getSplitModes.
				showSplitModeMenu((SplitMode)data);
			}
			
			private void showSplitModeMenu(final SplitMode splitMode) {
				mActivity.enter(new CommonListFragment(mActivity) {
					@Override
					public void fillListView(List<CommonItem> list) {
						String str = splitMode.isValid() ? DMEditorSettings.this.getString(R.string.disable) : DMEditorSettings.this.getString(R.string.enable);
						// Ids 0 and 1 are local command ids matched by the switch in
						// onCmdItemClicked, not string resources; the label of 0 follows the
						// current state, so an enabled mode offers "disable".
						list.add(new MenuItem(0, str));
						
						str = DMEditorSettings.this.getString(R.string.edit);
						list.add(new MenuItem(1, str));
					}

					@Override
					public String getPromptText() {
						return DMEditorSettings.this.getString(R.string.split_scheme_operat);
					}

					@Override
					public void onCmdItemClicked(MenuItem item) {
						switch (item.cmdStrId) {
							case 0:
								// Flips the state, saves it right away, speaks the new state and
								// returns to the mode list.
								boolean valid = !splitMode.isValid();
								splitMode.setValid(valid);
								settings.saveSplitModes();
								
								Fusion.syncForceTTS(valid?DMEditorSettings.this.getString(R.string.enabled):DMEditorSettings.this.getString(R.string.disabled));
								
								mActivity.back();
								break;
							case 1:
								showSeparatorSelection(splitMode);
								break;
						}
					}
					
					private void showSeparatorSelection(final SplitMode splitMode) {
						mActivity.enter(new CommonListFragment(mActivity) {
							// Candidate separator characters after EditorUtils.removePunctuation;
							// the index of each character becomes its row's command id.
							private final String symbols = EditorUtils.removePunctuation(DMEditorSettings.this, 
									"\uff0c,\u3001\u3002.\uff01!\uff1f?\uff1b;\uff1a:\u2014\u201c\u201d\"\u300a\u300b<>\u00b7`\uff08\uff09()\u3010\u3011[]{}~@#$\uffe5%^&*/\\_=\n \u3000+-\u00a9\u2026");
							// Starts from the mode's current separator and is edited only in
							// memory; nothing is stored until the right fling commits it.
							private String selected = splitMode.getSeperator();
							// Compares lengths only, so it relies on selected holding each
							// character at most once and nothing outside symbols; the toggles
							// below add a character only when it is absent.
							private boolean isAllSelected() {
								return symbols.length() == selected.length();
							}

							@Override
							public void fillListView(List<CommonItem> list) {
								String str = isAllSelected() ? DMEditorSettings.this.getString(R.string.uncheck_all) : DMEditorSettings.this.getString(R.string.select_all);
								// Id -1 is reserved for the select-all row; symbol rows use their
								// index i, starting at 0, so the ids never clash.
								list.add(new MenuItem(-1, str));
								
								for (int i = 0; i < symbols.length(); i++) {
									char c = symbols.charAt(i);
									str = CommonUtils.getSymbolText(mActivity,c);
									String des = selected.contains(String.valueOf(c)) ? DMEditorSettings.this.getString(R.string.selected) : DMEditorSettings.this.getString(R.string.not_selected);
									list.add(new MenuItem(i, str, des));
								}
							}

							@Override
							public String getPromptText() {
								return DMEditorSettings.this.getString(R.string.on_the_split_scheme);
							}

							@Override
							public void onCmdItemClicked(MenuItem item) {
								if (item.cmdStrId == -1) {
									// The whole list is rebuilt because the header label and every
									// row's description change, e.g. from all selected, selected
									// becomes "" and every row then reads "not selected".
									boolean selectAll = !isAllSelected();
									Fusion.syncTTS(mActivity.getString(selectAll ? R.string.all_selected : R.string.deselected));
									
									selected = selectAll ? symbols : "";
									
									List<CommonItem> list = getListModel();
									list.clear();
									
									fillListView(list);
									refreshModel();
								} else {
									// Removes the character if present, otherwise appends it, so
									// selected keeps click order rather than the order of symbols;
									// only this row's description is updated in place.
									char c = symbols.charAt(item.cmdStrId);
									if (selected.contains(String.valueOf(c))) {
										selected = selected.replace(String.valueOf(c), "");
										item.cmdDes = DMEditorSettings.this.getString(R.string.not_selected);
									} else {
										selected += c;
										item.cmdDes = DMEditorSettings.this.getString(R.string.selected);
									}
									
									Fusion.syncForceTTS(item.cmdDes);
									refreshModel();
								}
							}

							@Override
							public void onRightFling() {
								// An empty selection is refused and the mode keeps its old
								// separator; otherwise the selection is stored, saved and the
								// picker is closed.
								if (TextUtils.isEmpty(selected)) {
									Fusion.syncTTS(DMEditorSettings.this.getString(R.string.you_need_to_select));
									return;
								}
								
								splitMode.setSeperator(selected);
								settings.saveSplitModes();
								
								Fusion.syncForceTTS(DMEditorSettings.this.getString(R.string.set_successfully));
								mActivity.back();
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Shows two rows: voice engine settings, which opens InVoiceEngineSettingsFragment on the
	 * shared preference, and teleprompter delay, which launches SelectorWidget for a result under
	 * request code 1, handled in onActivityResult below.
	 */
	private void showTeleprompterSettings() {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<CommonItem> list) {
				// The row's description is the current voice engine's name.
				list.add(new MenuItem(R.string.voice_vol_settings, mActivity.getString(R.string.voice_vol_settings), EditorSettings.preference.getInVoiceEngine().getName(mActivity)) {
					@Override
					public boolean isSwitchOnOff() {
						return false;
					}
				});
				
				list.add(teleprompterItem);
			}

			@Override
			public String getPromptText() {
				return DMEditorSettings.this.getString(R.string.prompter_settings_i);
			}

			@Override
			public void onCmdItemClicked(MenuItem item) {
				if (item.cmdStrId == R.string.voice_vol_settings) {
					DMEditorSettings.this.enter(new InVoiceEngineSettingsFragment(mActivity, EditorSettings.preference));
				} else if (item.cmdStrId == R.string.teleprompter_delay_setting) {
					Intent intent = new Intent(DMEditorSettings.this.getApplication(), SelectorWidget.class);
					// Requests one selector with range 0 to 30 that starts at the stored delay;
					// the suffix 1 on each key ties it to that first selector.
					intent.putExtra("Selectors", 1);
					intent.putExtra("StartValue1", 0);
					intent.putExtra("EndValue1", 30);
					intent.putExtra("CurrentValue1", settings.getTeleprompterDelay());
					intent.putExtra("CounterPrompt1", DMEditorSettings.this.getString(R.string.please_set_the_foll));
					DMEditorSettings.this.startActivityForResult(intent, 1);
				}
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == 1) {
					if (resultCode == RESULT_OK) {
						// A missing "SelectResult1" extra yields -1, which leaves the delay
						// unchanged; any result code other than RESULT_OK is spoken as not set.
						int teleprompterDelay = data.getIntExtra("SelectResult1", -1);
						if (-1 != teleprompterDelay) {
							settings.setTeleprompterDelay(teleprompterDelay);
						}
						Fusion.syncForceTTS(DMEditorSettings.this.getString(R.string.set_successfully));
						refreshModel();
					} else {
						Fusion.syncForceTTS(DMEditorSettings.this.getString(R.string.unset));
					}
				}
			}
			
			// The description is computed on each call from the stored delay through getLevelName,
			// so refreshModel after a new delay shows the new value.
			public MenuItem teleprompterItem = new MenuItem(R.string.teleprompter_delay_setting, DMEditorSettings.this.getString(R.string.teleprompter_delay_setting)) {
				@Override
				protected String getDescription() {
					return settings.getLevelName(settings.getTeleprompterDelay());
				}
			};
		});
	}

	/**
	 * Offers three fixed sizes, 14, 32 and 48, and uses the size itself as the command id, so a
	 * click stores cmdStrId directly as the text size and closes the screen.
	 */
	private void showTextSizeSettings() {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<CommonItem> list) {
				for (int item : new int[]{14,32,48}) {
					list.add(new MenuItem(item, getFontSizeName(item)));
				}
			}

			@Override
			public String getPromptText() {
				return DMEditorSettings.this.getString(R.string.font_settings_inter);
			}

			@Override
			public void onCmdItemClicked(MenuItem item) {
				settings.setTextSize(item.cmdStrId);
				
				Fusion.syncForceTTS(DMEditorSettings.this.getString(R.string.set_successfully));

				mActivity.back();
			}
		});
	}

	/**
	 * Receives the fragment so the empty-line toggle can update its row and refresh without
	 * leaving the screen; the other ids open sub-screens, and unknown ids do nothing.
	 */
	protected void handleSettingClicked(CommonListFragment fragment, MenuItem item) {
		if (item.cmdStrId == R.string.split_settings) {
			showSplitSettings();
		} else if (item.cmdStrId == R.string.hide_empty_lines) {
			settings.toggleSkipEmptyLine();
			item.cmdDes = getString(settings.isSkipEmptyLine() ? R.string.switch_on : R.string.close);
			
			String des = getString(settings.isSkipEmptyLine() ? R.string.value_switch_on : R.string.value_switch_off);
			Fusion.syncForceTTS(des);
			
			fragment.refreshModel();
		} else if (item.cmdStrId == R.string.teleprompter_settings) {
			showTeleprompterSettings();
		} else if (item.cmdStrId == R.string.text_size_settings) {
			showTextSizeSettings();
		}
	}
	
	/**
	 * The root menu; each row's command id is its string resource id, which handleSettingClicked
	 * matches.
	 */
	protected void showSettings() {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<CommonItem> list) {
				list.add(new MenuItem(R.string.split_settings, DMEditorSettings.this.getString(R.string.split_settings)));
				list.add(new MenuItem(R.string.hide_empty_lines, DMEditorSettings.this.getString(R.string.hide_empty_lines), 
						DMEditorSettings.this.getString(settings.isSkipEmptyLine() ? R.string.switch_on : R.string.close)));
				list.add(new MenuItem(R.string.teleprompter_settings, DMEditorSettings.this.getString(R.string.teleprompter_settings)));
				list.add(new MenuItem(R.string.text_size_settings, DMEditorSettings.this.getString(R.string.text_size_settings), getFontSizeName(settings.getTextSize())));
			}

			@Override
			public String getPromptText() {
				return DMEditorSettings.this.getString(R.string.super_editor_settin);
			}

			@Override
			public void onCmdItemClicked(MenuItem item) {
				handleSettingClicked(this, item);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		settings = new EditorSettings(this, true);
		
		// The extra is written by start(); without it the main menu is shown.
		if (getIntent().getBooleanExtra("TeleprompterSettings", false)) {
			showTeleprompterSettings();
		} else {
			showSettings();
		}
	}

	/**
	 * The default label falls through to the 14 case, so any size outside 14, 32 and 48, e.g. 20,
	 * is named "standard".
	 */
	protected String getFontSizeName(int size) {
		switch (size) {
		default:
		case 14:
			return getString(R.string.standard);
		case 32:
			return getString(R.string.large_font);
		case 48:
			return getString(R.string.extra_large_font);
		}
	}

	/**
	 * Opens this activity; passing true skips the main menu and shows the teleprompter screen
	 * first.
	 */
	public static void start(Activity activity, boolean teleprompterSettings) {
		Intent intent = new Intent(activity, DMEditorSettings.class);
		intent.putExtra("TeleprompterSettings", teleprompterSettings);
		activity.startActivity(intent);
	}
}
