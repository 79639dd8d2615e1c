/*
 * Lists every engine except IflytekVoice and maps a clicked row back to its engine through
 * InVoiceEngine.values(). Off and FollowDMVoice are stored at once. ThirdVoice and NaverClovaVoice
 * enter further pages built as anonymous CommonListFragments on the same activity stack. Every
 * numeric or named setting goes through showValues, a picker page whose row index is the stored
 * value. The picker hands the index to a ValueHandler, which writes it to the preference through a
 * setter or a key from naverClovaVoiceKeys.
 */
package com.elvator.support.tts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.Locale;

/**
 * Chooses the voice of an InVoicePreference. A row's id is the ordinal of its engine. The third
 * party voice goes on to the installed engines and then its speed, volume and pitch; the Naver
 * Clova voice goes on to its role, speed, volume, pitch, emotion and emotion strength. Each value
 * is picked from a list; the pick is stored and the page goes back.
 */
public class InVoiceEngineSettingsFragment extends CommonListFragment {
	protected final InVoicePreference preference;

	public InVoiceEngineSettingsFragment(CommonListActivity activity, InVoicePreference preference) {
		super(activity);
		this.preference = preference;
	}

	@Override
	public void fillListView(List<CommonItem> list) {
		InVoiceEngine current = preference.getInVoiceEngine();
		InVoiceEngine[] values = InVoiceEngine.values();
		for (int i = 0; i < values.length; i++) {
			// The speech app's own engine is set in the speech app.
			if (values[i] == InVoiceEngine.IflytekVoice) {
				continue;
			}
			// The row id is the engine's ordinal, so skipping IflytekVoice leaves a gap in the ids
			// rather than shifting them; ThirdVoice keeps id 3.
			list.add(new MenuItem(i, values[i].getName(mActivity), state(values[i] == current)));
		}
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.voice_settings_inte);
	}

	@Override
	public void onCmdItemClicked(MenuItem item) {
		// cmdStrId is the ordinal set in fillListView.
		InVoiceEngine engine = InVoiceEngine.values()[item.cmdStrId];
		if (engine == InVoiceEngine.ThirdVoice) {
			showThirdEngines();
		} else if (engine == InVoiceEngine.NaverClovaVoice) {
			// When the check fails, the warning is spoken and the engine stored before stays in
			// place.
			if (!NaverTTSChecker.getInstance().check()) {
				Fusion.syncTTS(mActivity.getString(R.string.naver_tts_valid_w));
				return;
			}
			// Stored with no package name before its settings open, so the engine is chosen even
			// if the user backs out of them.
			preference.setInVoiceEngine(engine, null);
			showNaverClovaSettings();
		} else {
			// Refreshing moves the selected mark to the new row.
			preference.setInVoiceEngine(engine, null);
			Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
			refreshFragment();
		}
	}

	private String state(boolean selected) {
		return mActivity.getString(selected ? R.string.selected : R.string.not_selected);
	}

	private void showThirdEngines() {
		Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		final PackageManager pm = mActivity.getPackageManager();
		// Every installed service that answers the text-to-speech service intent counts as an
		// engine.
		final List<ResolveInfo> engines = pm.queryIntentServices(intent, 0);
		if (engines.isEmpty()) {
			Fusion.syncTTS(mActivity.getString(R.string.voice_library_is_no));
			return;
		}
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<CommonItem> list) {
				for (int i = 0; i < engines.size(); i++) {
					ResolveInfo info = engines.get(i);
					// A row is marked only when ThirdVoice is the current engine and its package
					// is the one stored.
					boolean selected = preference.getInVoiceEngine() == InVoiceEngine.ThirdVoice
							&& info.serviceInfo.packageName.equals(preference.getThirdTtsName());
					list.add(new MenuItem(i, info.loadLabel(pm).toString(), state(selected)));
				}
			}

			@Override
			public String getPromptText() {
				return mActivity.getString(R.string.voice_library_selec);
			}

			@Override
			public void onCmdItemClicked(MenuItem item) {
				// The row id is the index into the engines list queried when the page opened.
				preference.setInVoiceEngine(InVoiceEngine.ThirdVoice, engines.get(item.cmdStrId).serviceInfo.packageName);
				Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
				showThirdSettings();
			}
		});
	}

	private void showThirdSettings() {
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<CommonItem> list) {
				list.add(new MenuItem(0, mActivity.getString(R.string.speechspeed), String.valueOf(preference.getThirdTtsSpeed())));
				list.add(new MenuItem(1, mActivity.getString(R.string.volume), String.valueOf(preference.getThirdTtsVolume())));
				list.add(new MenuItem(2, mActivity.getString(R.string.intonation), String.valueOf(preference.getThirdTtsPitch())));
			}

			@Override
			public String getPromptText() {
				return mActivity.getString(R.string.third_party_voice_setti);
			}

			@Override
			public void onCmdItemClicked(final MenuItem item) {
				// Speed runs 0 to 20, volume and pitch 0 to 10. A stored value above that range
				// marks no row in the picker.
				int max = item.cmdStrId == 0 ? 20 : 10;
				int current = item.cmdStrId == 0 ? preference.getThirdTtsSpeed()
						: item.cmdStrId == 1 ? preference.getThirdTtsVolume() : preference.getThirdTtsPitch();
				// The clicked row's label becomes the picker's title.
				showValues(item.cmdStr, numbers(max), current, new ValueHandler() {
					@Override
					public void onValue(int value) {
						if (item.cmdStrId == 0) {
							preference.setThirdTtsSpeed(value);
						} else if (item.cmdStrId == 1) {
							preference.setThirdTtsVolume(value);
						} else {
							preference.setThirdTtsPitch(value);
						}
					}
				});
			}
		});
	}

	private void showNaverClovaSettings() {
		mActivity.enter(new CommonListFragment(mActivity) {
			// Indexed by row id: keys[0] holds the role and keys[1] to keys[5] hold speed, volume,
			// pitch, emotion and strength. The array must keep that order and have at least six
			// entries.
			private final String[] keys = preference.naverClovaVoiceKeys;

			@Override
			public void fillListView(List<CommonItem> list) {
				String role = preference.getNaverClovaRole();
				// With no role stored, the first of NAVER_CLOVA_ROLES is shown as the current one.
				list.add(new MenuItem(0, mActivity.getString(R.string.speechrole),
						roleName(role != null ? role : InVoicePreference.NAVER_CLOVA_ROLES[0])));
				list.add(new MenuItem(1, mActivity.getString(R.string.speechspeed), String.valueOf(preference.getNaverClovaSpeed())));
				list.add(new MenuItem(2, mActivity.getString(R.string.volume), String.valueOf(preference.getNaverClovaVolume())));
				list.add(new MenuItem(3, mActivity.getString(R.string.intonation), String.valueOf(preference.getNaverClovaPitch())));
				// Emotion and strength are stored as indexes into emotions() (0 to 3) and
				// strengths() (0 to 2), and must stay in those ranges to be shown.
				list.add(new MenuItem(4, mActivity.getString(R.string.emotion), emotions()[preference.getNaverClovaEmotion()]));
				list.add(new MenuItem(5, mActivity.getString(R.string.emotionstrength),
						strengths()[preference.getNaverClovaEmotionStrength()]));
			}

			@Override
			public String getPromptText() {
				return mActivity.getString(R.string.naverclova_voice_setti);
			}

			@Override
			public void onCmdItemClicked(final MenuItem item) {
				final int i = item.cmdStrId;
				if (i == 0) {
					String[] names = new String[InVoicePreference.NAVER_CLOVA_ROLES.length];
					// Stays 0, the first role, when the stored role is null or matches none.
					int current = 0;
					for (int r = 0; r < names.length; r++) {
						names[r] = roleName(InVoicePreference.NAVER_CLOVA_ROLES[r]);
						if (InVoicePreference.NAVER_CLOVA_ROLES[r].equals(preference.getNaverClovaRole())) {
							current = r;
						}
					}
					showValues(mActivity.getString(R.string.speechrole_selection_s), names, current, new ValueHandler() {
						@Override
						public void onValue(int value) {
							// The role is stored as its code string, not as the picked index.
							preference.putString(keys[0], InVoicePreference.NAVER_CLOVA_ROLES[value]);
						}
					});
					return;
				}
				// Rows 1 to 3 (speed, volume, pitch) pick from 0 to 10.
				String[] labels = i == 4 ? emotions() : i == 5 ? strengths() : numbers(10);
				String title = i == 4 ? mActivity.getString(R.string.emotion_selection_s)
						: i == 5 ? mActivity.getString(R.string.emotionstrength_selection_s) : item.cmdStr;
				int current = i == 1 ? preference.getNaverClovaSpeed() : i == 2 ? preference.getNaverClovaVolume()
						: i == 3 ? preference.getNaverClovaPitch() : i == 4 ? preference.getNaverClovaEmotion()
						: preference.getNaverClovaEmotionStrength();
				showValues(title, labels, current, new ValueHandler() {
					@Override
					public void onValue(int value) {
						// i is final so the handler writes under the key of the row that opened
						// the picker.
						preference.putInt(keys[i], value);
					}
				});
			}
		});
	}

	private String roleName(String role) {
		// The role needs a two-letter language code, one separator character and then a name from
		// index 3. For example, en-Anna gives Anna, English when the device speaks English;
		// anything shorter than three characters throws.
		return role.substring(3) + ", " + new Locale(role.substring(0, 2)).getDisplayLanguage();
	}

	private String[] emotions() {
		// This order fixes the stored index: 0 neutral, 1 sad, 2 happy, 3 angry.
		return new String[] {mActivity.getString(R.string.emotion_neutral), mActivity.getString(R.string.emotion_sad),
				mActivity.getString(R.string.emotion_happy), mActivity.getString(R.string.emotion_angry)};
	}

	private String[] strengths() {
		// This order fixes the stored index: 0 weak, 1 normal, 2 strong.
		return new String[] {mActivity.getString(R.string.emotion_weak), mActivity.getString(R.string.emotion_normal),
				mActivity.getString(R.string.emotion_strong)};
	}

	private static String[] numbers(int max) {
		// Holds max + 1 labels, so numbers(10) gives the eleven rows 0 to 10.
		String[] labels = new String[max + 1];
		for (int i = 0; i <= max; i++) {
			labels[i] = String.valueOf(i);
		}
		return labels;
	}

	private interface ValueHandler {
		void onValue(int value);
	}

	/** Row i is the value i; the current one is marked selected. */
	private void showValues(final String title, final String[] labels, final int current, final ValueHandler valueHandler) {
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<CommonItem> list) {
				for (int i = 0; i < labels.length; i++) {
					// Only the current row has a description; the others have null.
					list.add(new MenuItem(i, labels[i], i == current ? state(true) : null));
				}
			}

			@Override
			public String getPromptText() {
				return title;
			}

			@Override
			public void onCmdItemClicked(MenuItem item) {
				// The row id is the value handed over, matching the label index.
				valueHandler.onValue(item.cmdStrId);
				Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
				// Returns to the page that opened the picker.
				mActivity.back();
			}
		});
	}
}
