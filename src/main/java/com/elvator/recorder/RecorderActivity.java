/*
 * The entry screen of a voice-driven recorder, built as a stack of list levels. There is a main
 * menu, a record submenu, settings and their choice lists, a recording list and a per-file
 * operations menu. Click listeners read the tapped entry from the shared mItemList and then do one
 * of three things: enter a new level, go back, or start another activity. Each ItemListPreparer
 * refills mItemList for its level. Settings are read with defaults and written through Config,
 * then saved. selectedFile carries the chosen recording from the list into the operations menu,
 * the delete result in onActivityResult and the speed menu. Nothing is shown until the runtime
 * permissions are granted in onCreate.
 */
package com.elvator.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity.ItemListPreparer;
import com.elvator.common.ListTouchFormActivity.ListLevel;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.UpdateChecker;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.KCommonListActivity;
import com.xcheng.permission.DeniedPermissions;
import com.xcheng.permission.PermissionCallback;
import com.xcheng.permission.PermissionManager;
import com.xcheng.permission.PermissionRequest.PermissionRequestBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;

/**
 * DefaultLocale is suppressed for the locale-free toLowerCase calls used to match file extensions.
 */
@SuppressLint("DefaultLocale")
public class RecorderActivity extends KCommonListActivity {

    /**
     * Created only after permissions are allowed; onActivityResult uses it for request code 1000.
     */
    private UpdateChecker toolbox;

    /**
     * Matches names case-insensitively by their last letters, so "Talk.MP3" and "a.m4a" pass. The
     * suffix is tested without a dot.
     */
    FilenameFilter audioFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith("amr") ||
                    name.toLowerCase().endsWith("mp3") ||
                    name.toLowerCase().endsWith("3gp") ||
                    name.toLowerCase().endsWith("m4a");
        }
    };

    /**
     * String ids of the main menu entries; mainMenuClickListener dispatches on these same ids.
     */
    int[] mainMenuIds = {
            R.string.createrecord,
            R.string.viewrecord,
            R.string.recordset
    };

    /**
     * Dispatches on the tapped entry's cmdStrId rather than its position, so reordering
     * mainMenuIds does not change behaviour.
     */
    AdapterView.OnItemClickListener mainMenuClickListener = new AdapterView.OnItemClickListener(){
        @SuppressLint("SimpleDateFormat")
        public void onItemClick(AdapterView<?> parent, View v, int position,long id){
            int cmdStringId = ((MenuItem) mItemList.get(position)).cmdStrId;

            if (cmdStringId == R.string.createrecord) {
                // A new recording name is generated and saved before the submenu opens, so
                // mainMenuLoader shows it as the file name description.
                Config.getInstance().putIfChanged("filename", RecorderConfig.createRecordingName(RecorderActivity.this));
                Config.getInstance().save();

                ListLevel listLevel = new ListLevel(null, recordMenuClickListener,
                        mainMenuLoader, mainMenuLoader);
                listLevel.setStrings(getString(R.string.create_activity), getString(R.string.create_activity));
                notifyNewLevelEnter(RecorderActivity.this, listLevel);
            } else if (cmdStringId == R.string.viewrecord) {
                // countRecordings returns -1 when the directory is unavailable, so that case also
                // gets the "no recordings" message rather than an empty list.
                if (countRecordings() > 0) {
                    openRecordList();
                } else {
                    SpeakServiceClient.getInstance().speakOnce(getString(R.string.recording_file_not));
                    Toast.makeText(RecorderActivity.this, getString(R.string.recording_file_not), Toast.LENGTH_SHORT).show();
                }
            } else if (cmdStringId == R.string.recordset) {
                ListLevel listLevel = new ListLevel(null, settingsClickListener,
                        settingsLoader, settingsLoader);
                listLevel.setStrings(getString(R.string.setactivity), getString(R.string.setactivity));
                notifyNewLevelEnter(RecorderActivity.this, listLevel);
            }
        }
    };

    /**
     * Fills the record submenu. The third row's description is the stored "filename", or the
     * unnamed text when none is stored.
     */
    private ItemListPreparer mainMenuLoader = new ItemListPreparer(){

        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            String filename = Config.getInstance().valueOr("filename", getString(R.string.unnamed));
            mItemList.add(new MenuItem(R.string.startrecord, getString(R.string.startrecord)));
            mItemList.add(new MenuItem(R.string.startrecord_unmute, getString(R.string.startrecord_unmute)));
            mItemList.add(new MenuItem(R.string.changefilename, getString(R.string.changefilename), filename));
        }
    };

    /**
     * Handles the record submenu built by mainMenuLoader; the two start entries differ only in the
     * startUnMuteRecord flag.
     */
    private AdapterView.OnItemClickListener recordMenuClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            MenuItem temp = (MenuItem) mItemList.get(position);
            int cmdStrId = temp.cmdStrId;

            if( cmdStrId == R.string.startrecord
                    || cmdStrId == R.string.startrecord_unmute){
                if(CommonUtils.isExternalStorageReady(RecorderActivity.this)){
                    // Leaves the record submenu first; the current level is above 1 here, so
                    // onBackPressed steps back one level instead of closing the activity.
                    onBackPressed();
                    SpeakServiceClient.getInstance().speakOnce(getString(R.string.enter));
                    Intent intent = new Intent(getApplication(), RecordWindows.class);
                    // True only for the unmute entry; the plain start entry passes false.
                    intent.putExtra("startUnMuteRecord", temp.cmdStrId == R.string.startrecord_unmute);
                    startActivity(intent);
                } else {
                    SpeakServiceClient.getInstance().speakOnce(getString(R.string.no_data_card_found));
                }

            }else if(cmdStrId == R.string.changefilename){
                // Request code 2; onActivityResult reloads this submenu on RESULT_OK so the new
                // name appears.
                Intent intent = new Intent(getApplication(),InputActivity.class);
                startActivityForResult(intent,2);
            } else if(cmdStrId == R.string.changeform){
                ListLevel listLevel = new ListLevel(
                        formatIds, formatClickListener, null, null);
                listLevel.setStrings(
                        getString(R.string.recording_format_se),
                        getString(R.string.recording_format_se));
                notifyNewLevelEnter(RecorderActivity.this, listLevel);
            }

        }

    };

    /**
     * Settings rows are OptionItem instances built by settingsLoader; each branch either enters a
     * choice level, toggles a stored flag or opens an input.
     */
    private AdapterView.OnItemClickListener settingsClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int cmdStrId = ((OptionItem) mItemList.get(position)).cmdStrId;
            if(cmdStrId == R.string.samplerate) {
                ListLevel listLevel = new ListLevel(
                        null, sampleRateClickListener, sampleRateLoader, sampleRateLoader);
                listLevel.setStrings(getString(R.string.audio_quality_selec),
                        getString(R.string.audio_quality_selec_1));
                notifyNewLevelEnter(RecorderActivity.this, listLevel);
            }else if (cmdStrId == R.string.form) {
                ListLevel listLevel = new ListLevel(
                        formatIds, formatClickListener, null, null);
                listLevel.setStrings(
                        getString(R.string.default_format_sele),
                        getString(R.string.default_format_sele));
                notifyNewLevelEnter(RecorderActivity.this, listLevel);
            } else if (cmdStrId == R.string.channel) {
                // Turning stereo on asks for confirmation except on the model matched by
                // isDmZxModel, which switches directly. Turning it off never asks.
                if (!RecorderConfig.isStereo()) {
                    if (CommonUtils.isDmZxModel()) {
                        setChannelStereo(true);
                    } else {
                        ConfirmDialog.open(RecorderActivity.this,
                                getString(R.string.use_channel_stero_attention)
                                        + getString(R.string.use_channel_stero_w),
                                confirmed -> {
                                    if (confirmed) {
                                        setChannelStereo(true);
                                    }
                                });
                    }
                } else {
                    setChannelStereo(false);
                }
            }else if (cmdStrId == R.string.decibellevel) {
                // Default 40 when no level is stored; it is shown as the dialog's starting text.
                int db = Config.getInstance().valueOr("decibellevel", 40);
                InputDialog.openInput(RecorderActivity.this, getString(R.string.decibellevel_input_w),
                        null, String.valueOf(db), 2,
                        new Validator() {

                            @Override
                            public String getLimitString() {
                                return getString(R.string.decibellevel_range_w);
                            }

                            @Override
                            public int getMaxLength() {
                                return 3;
                            }

                            @Override
                            public boolean isMultiLine() {
                                return false;
                            }

                            @Override
                            public String isValid(String str) {
                                try {
                                    int f = Integer.valueOf(str);
                                    // Accepts whole numbers from 20 to 100 inclusive: "20" and
                                    // "100" pass, "19", "101" and non-numeric text return the
                                    // error string.
                                    if ((f > 100) || (f < 20)) {
                                        return getString(R.string.decibellevel_input_error_w);
                                    } else {
                                        return null;
                                    }
                                } catch (Exception e) {
                                    return getString(R.string.decibellevel_input_error_w);
                                }
                            }

                        }, new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String s) {
                                // The text has already passed isValid, so parsing here does not
                                // see non-numeric input. The list is rebuilt and the adapter
                                // notified so the row shows the new value before saving.
                                int decibellevel = Integer.valueOf(s);
                                Config.getInstance().putIfChanged("decibellevel", decibellevel);
                                settingsLoader.doSomethingWithItemList();
                                mListAdapter.notifyDataSetChanged();
                                SpeakServiceClient.getInstance().speakOnce(getString(R.string.set_successfully));
                                Config.getInstance().save();
                            }
                        }
                );
            } else if (cmdStrId == R.string.changepath) {
                // Request code 3; onActivityResult refreshes the settings list on RESULT_OK so the
                // new save path appears.
                Intent intent = new Intent(RecorderActivity.this, com.elvator.recorder.FileExplorer.class);
                startActivityForResult(intent, 3);
            } else if (cmdStrId == R.string.use_last_pos) {
                // Flips the stored value, default true: with nothing stored, the first tap writes
                // false and speaks the "off" text.
                boolean isUseLastPos = !Config.getInstance().valueOr("use_last_pos", true);
                Config.getInstance().putIfChanged("use_last_pos", isUseLastPos);

                SpeakServiceClient.getInstance().speakOnce(getString(isUseLastPos?R.string.value_switch_on:R.string.value_switch_off));
                settingsLoader.doSomethingWithItemList();
                mListAdapter.notifyDataSetChanged();

                Config.getInstance().save();

            } else if (cmdStrId == R.string.start_stop_with_prompt) {
                boolean isPrompt = !Config.getInstance().valueOr("start_stop_with_prompt", true);
                Config.getInstance().putIfChanged("start_stop_with_prompt", isPrompt);
                SpeakServiceClient.getInstance().speakOnce(getString(isPrompt?R.string.value_switch_on:R.string.value_switch_off));
                settingsLoader.doSomethingWithItemList();
                mListAdapter.notifyDataSetChanged();

                Config.getInstance().save();
            }
        }

    };

    /**
     * Format choices in display order. getFormatExtension maps each id to the extension stored as
     * "defaultform".
     */
    private int[]formatIds = {
            R.string.mp3, R.string.amr, R.string.g3p
    };

    /**
     * Used by both the settings format entry and the record submenu format entry. It stores the
     * choice, saves, returns one level and confirms by speech.
     */
    private AdapterView.OnItemClickListener formatClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MenuItem temp = (MenuItem) mItemList.get(position);
            int cmdStrId = temp.cmdStrId;

            // Example: tapping the amr row stores "amr"; ids not in formatIds give null.
            Config.getInstance().putIfChanged("defaultform", getFormatExtension(cmdStrId));
            Config.getInstance().save();
            notifyBackToPreviousLevel(RecorderActivity.this);
            SpeakServiceClient.getInstance().speak(getString(R.string.set_successfully));
        }

    };

    /**
     * Candidate rates in Hz; sampleRateLoader keeps only those the device accepts, and
     * getSampleRateDescription has a label for each.
     */
    int[] sampleRates = {8000, 16000, 24000, 32000, 44100, 48000};

    /**
     * The tapped row's cmdStrId is the rate itself, as set by sampleRateLoader, not a string id.
     */
    private AdapterView.OnItemClickListener sampleRateClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OptionItem tempItem = (OptionItem) mItemList.get(position);

            // Stores the description text, not the number: picking 44100 stores the high-quality
            // label, the same value settingsLoader uses as its default.
            Config.getInstance().putIfChanged("samplerate", getSampleRateDescription(tempItem.cmdStrId));
            Config.getInstance().save();
            notifyBackToPreviousLevel(RecorderActivity.this);
            SpeakServiceClient.getInstance().speak(getString(R.string.set_successfully));
        }

    };

    private ItemListPreparer sampleRateLoader = new ItemListPreparer(){
        @Override
        public void doSomethingWithItemList() {
            int minBufSize;
            mItemList.clear();
            int i = 0;
            // Only offer sample rates the device can record with
            while (i < sampleRates.length) {
                minBufSize = AudioRecord.getMinBufferSize(sampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize reports an unsupported rate with a negative error code, so only
                // positive sizes mean the rate is offered.
                if (minBufSize > 0) {
                    mItemList.add(new OptionItem(sampleRates[i],getSampleRateDescription(sampleRates[i])));
                }
                i++;
            }
        }
    };

    /**
     * Rebuilds the settings rows from current config values. It is called again after each change
     * so descriptions stay current. The defaults read here match those used by the toggling
     * branches.
     */
    private ItemListPreparer settingsLoader = new ItemListPreparer(){

        public void doSomethingWithItemList() {
            mItemList.clear();

            // Default is the 44100 Hz description, matching what sampleRateClickListener would
            // store for that rate.
            String currentSampleRate = Config.getInstance().valueOr("samplerate", getSampleRateDescription(44100));
            String currentSavePath = RecordManager.getInstance().getSavePath();
            mItemList.add(new OptionItem(R.string.samplerate, getString(R.string.samplerate), currentSampleRate));

            // The channel row exists only on Android 4.1 (JELLY_BEAN) and later, so the channel
            // branch of settingsClickListener is reachable only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mItemList.add(new OptionItem(R.string.channel, getString(R.string.channel),
                        (RecorderConfig.isStereo()? getString(R.string.open) : getString(R.string.close) )));
            }

            // The level is inserted into the localized text as MessageFormat argument {0}; with
            // nothing stored, 40 is shown.
            int decibellevel = Config.getInstance().valueOr("decibellevel", 40);
            mItemList.add(new OptionItem(R.string.decibellevel, getString(R.string.decibellevel),
                    MessageFormat.format(getString(R.string.sounds_below_0_de), decibellevel)));

            mItemList.add(new OptionItem(R.string.changepath,
                    getString(R.string.changepath), currentSavePath));

            // The default format; settingsClickListener opens its choice.
            mItemList.add(new OptionItem(R.string.form, getString(R.string.form),
                    Config.getInstance().valueOr("defaultform", "mp3")));

            // The row text shows on/off, and detailedIntro swaps to the explanation matching the
            // current state.
            boolean use_last_pos = Config.getInstance().valueOr("use_last_pos", true);
            MenuItem useLastPosItem = new OptionItem(R.string.use_last_pos, getString(R.string.use_last_pos),
                    getString((use_last_pos? R.string.open : R.string.close )));
            useLastPosItem.detailedIntro = getString(use_last_pos? R.string.after_closing_play: R.string.when_on_play_recor);
            mItemList.add(useLastPosItem);

            boolean isPrompt = Config.getInstance().valueOr("start_stop_with_prompt", true);
            mItemList.add(new OptionItem(R.string.start_stop_with_prompt,
                    getString(R.string.start_stop_with_prompt), getString(isPrompt? R.string.open: R.string.close)));
        }

    };

    /**
     * Results arrive here for the delete confirmation (1), file name input (2), save path chooser
     * (3) and update flow (1000).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1000 returns early, so super.onActivityResult is not called for it. A download
        // starts only on RESULT_OK.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                toolbox.download();
            }
            return;
        }

         // Deletes selectedFile only when it still exists and is a regular file. The media scan
         // and the navigation below still run when it was already gone.
         if(requestCode == 1){
            if(resultCode == RESULT_OK){
                if (selectedFile != null) {
                    if(selectedFile.exists()){
                        if (selectedFile.isFile()) {
                            if (selectedFile.delete()) {
                                SpeakServiceClient.getInstance().speak(getString(R.string.deleted_successfull));
                                // The file's database record is removed only after the file itself
                                // was deleted.
                                RecordDbHelper recordDbHelper = new RecordDbHelper(this, selectedFile);
                                recordDbHelper.deleteRecord();
                                recordDbHelper.close();
                            } else {
                                SpeakServiceClient.getInstance().speak(getString(R.string.delete_failed));
                            }
                        }
                    }
                    // The path is rescanned after deletion so the media index drops the removed
                    // file.
                    RecordService.scanMediaFile(this, selectedFile.getAbsolutePath());
                    // With recordings left, only the confirmation level is left. With none left
                    // (0, or -1 when the directory is unavailable), two levels are popped.
                    if (countRecordings() > 0) {
                        notifyBackToPreviousLevel(RecorderActivity.this);
                    } else {
                        notifyBackToPreviousLevel(RecorderActivity.this, 2);
                    }
                }
            }
         } else if(requestCode == 2) {
            if(resultCode == RESULT_OK){
                mainMenuLoader.doSomethingWithItemList();
                mListAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 3) {
             if (resultCode == RESULT_OK) {
                 settingsLoader.doSomethingWithItemList();
                 mListAdapter.notifyDataSetChanged();
             }
         }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * At level 1 (the main menu), Back closes the activity; deeper levels step back one at a time.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentLevel == 1) {
            super.onBackPressed();
        } else {
            notifyBackToPreviousLevel(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On models matched by isDmModel the activity restarts itself once in a new task, with the
        // component named explicitly. The dmRelaunched extra stops the restarted copy from doing
        // it again. If starting fails, setup continues in this instance.
        if (CommonUtils.isDmModel() && !getIntent().getBooleanExtra("dmRelaunched", false)) {
            try {
                final Intent intent = new Intent(getIntent());
                intent.putExtra("dmRelaunched", true);
                intent.setClassName("com.elvator.recorder",
                        "com.elvator.recorder.RecorderActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Stays false until permissions are allowed, when onAllowed sets it true.
        ifPlayEnterStringOnResume = false;

        PermissionRequestBuilder prb = PermissionManager.with(this);

        prb.permissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // Request code 110. The main menu level is only entered from onAllowed, so nothing is
        // listed before the permissions are granted.
        prb.request(110, new PermissionCallback() {
            @Override
            public void onAllowed() {
                ifPlayEnterStringOnResume = true;
                ListLevel listLevel = new ListLevel(mainMenuIds, mainMenuClickListener, null, null);
                listLevel.setStrings(getString(R.string.record_w), getString(R.string.record_w));
                notifyNewLevelEnter(RecorderActivity.this, listLevel);

                RecordService recordService = RecordService.getInstance();
                // A recording still running (state not STATE_STOPPED) reopens RecordWindows with
                // resumeRecordWindows so the user returns to it.
                if(recordService != null && recordService.getState() != RecordService.STATE_STOPPED){
                    Intent intent = new Intent(getApplication(), RecordWindows.class);
                    intent.putExtra("resumeRecordWindows", true);
                    startActivity(intent);
                }
                toolbox = new UpdateChecker(getString(R.string.app_toolbox), "toolbox", RecorderActivity.this);
                toolbox.checkUpdate();
            }

            @Override
            public void onRefused(DeniedPermissions deniedPermissions) {
                // The activity finishes whichever answer is given; confirming first opens the
                // app's system settings page.
                ConfirmDialog.open(RecorderActivity.this, getString(R.string.detected_that_recor), getString(R.string.deset), confirmed -> {
                    if (confirmed) {
                        CommonUtils.openAppDetailsSettings(RecorderActivity.this);
                    }
                    finish();
                });
            }
        });
    }

    /**
     * Unbinds the record service before the base class tears down the activity.
     */
    @Override
    protected void onDestroy() {
        RecordManager.unbindRecordService(this);
        super.onDestroy();
    }

    /**
     * Maps each rate in sampleRates to its localized label; any other value gives null.
     */
    private String getSampleRateDescription(int sampleRate) {
        switch(sampleRate) {
        case 8000: return getString(R.string.ultra_low_quality_8);
        case 16000: return getString(R.string.low_quality_16khz);
        case 24000: return getString(R.string.medium_quality_24kh);
        case 32000: return getString(R.string.medium_and_high_qua);
        case 44100: return getString(R.string.high_quality_44khz);
        case 48000: return getString(R.string.ultra_high_quality);
        default: return null;
        }
    }

    /**
     * Returns the number of files passing audioFileFilter, or -1 when the directory is
     * unavailable, missing, not a directory, or listing fails. Callers test "> 0".
     */
    final int countRecordings() {
        final File recodingFileDirectory = getRecordingDirectory();
        final File[] fileList =(recodingFileDirectory == null || !recodingFileDirectory.exists() || !recodingFileDirectory.isDirectory() ? null
                : recodingFileDirectory.listFiles(audioFileFilter));
        return (fileList != null ? fileList.length: -1);
    }

    /**
     * Returns null when external storage is not ready; otherwise a File for the configured save
     * path, which may not exist yet.
     */
    final File getRecordingDirectory() {
        final String path = RecordManager.getInstance().getSavePath();
        if (CommonUtils.isExternalStorageReady(this)) {
            return new File(path);
        } else {
            return null;
        }
    }

    private void openRecordList() {
        enter(new RecordListFragment(this, this));
    }

    /**
     * Returns the extension without a dot, matching the suffixes audioFileFilter accepts.
     */
    private String getFormatExtension(int id) {
        if (id == R.string.mp3) return "mp3";
        else if(id == R.string.amr) return "amr";
        else if(id == R.string.g3p) return "3gp";
        else return null;
    }

    /**
     * Stores the AudioFormat channel constant, not a boolean. The settings rows are rebuilt and
     * the adapter notified before speaking and saving.
     */
    private void setChannelStereo(boolean b) {
        int channel = (b? AudioFormat.CHANNEL_IN_STEREO:AudioFormat.CHANNEL_IN_MONO);
        Config.getInstance().putIfChanged("channel", channel);
        settingsLoader.doSomethingWithItemList();
        mListAdapter.notifyDataSetChanged();
        SpeakServiceClient.getInstance().speakOnce(getString(b? R.string.value_switch_on: R.string.value_switch_off));
        Config.getInstance().save();
    }

    /**
     * Opens a speed list for selectedFile, so selectedFile must already be set from the recording
     * list.
     */
    private void showPlaySpeedMenu() {
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<CommonItem> list) {
                // Slow entries appear in order 0, 7, 1, 2, which onCmdItemClicked maps to 0.8,
                // 0.6, 0.4 and 0.2: steadily slower down the list.
                list.add(new MenuItem(0, RecorderActivity.this.getString(R.string.slow_0_5)));
                list.add(new MenuItem(7, RecorderActivity.this.getString(R.string.slow_1_0)));
                list.add(new MenuItem(1, RecorderActivity.this.getString(R.string.slow_1_5)));
                list.add(new MenuItem(2, RecorderActivity.this.getString(R.string.slow_2_0)));
                list.add(new MenuItem(3, RecorderActivity.this.getString(R.string.fast_0_5)));
                list.add(new MenuItem(4, RecorderActivity.this.getString(R.string.fast_1_0)));
                list.add(new MenuItem(5, RecorderActivity.this.getString(R.string.fast_1_5)));
                list.add(new MenuItem(6, RecorderActivity.this.getString(R.string.fast_2_0)));
            }

            @Override
            public String getPromptText() {
                return RecorderActivity.this.getString(R.string.multiple_selection);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                String cmdStr = item.cmdStr;
                int cmdStrId = item.cmdStrId;
                float speed;
                // Ids 0, 1, 2 and 7 use fixed factors below 1. Every other id (3 to 6) is parsed
                // from its text and raised by 1.
                if (cmdStrId == 0) {
                    speed = 0.8F;
                } else if (cmdStrId == 1) {
                    speed = 0.4F;
                } else if (cmdStrId == 2) {
                    speed = 0.2F;
                } else if (cmdStrId == 7) {
                    speed = 0.6F;
                } else {
                    // Faster speeds are read from the item text after its two-character prefix
                    speed = Float.valueOf(cmdStr.substring(2)).floatValue() + 1.0F;
                }
                // The chosen factor and selectedFile are passed to the player together.
                MusicPlayUI.launchWithSpeed(mActivity, selectedFile, speed);
            }
        });
    }

    /**
     * One recording row. The text carries a bracketed selected/not-selected tag only while the
     * list is in selectable mode, as in batch delete.
     */
    public class RecordingFileItem extends CommonItem{

        File file;
        RecordingFileItem(File file) {
            this.file = file;
        }

        /**
         * The extension is tested on the displayed text; the selection tag is only a prefix, so
         * the suffix test still works. m4a files pass audioFileFilter but get 0 here.
         */
        protected int getIconResourceId() {
            final String fileName = getItem();
            if (fileName.toLowerCase().endsWith("amr") ||
                    fileName.toLowerCase().endsWith("mp3") ||
                    fileName.toLowerCase().endsWith("3gp")) {
                return R.drawable.ic_mp_song_playback;
            }
            return 0;
        }

        @Override
        protected String getItem() {
            if (isSelectable()) {
                return "[" + getString(isSelected()? R.string.selected : R.string.not_selected) +
                    "]" + file.getName();
            }
            return file.getName();
        }

        @Override
        protected String getDescription() {
            return "";
        }

        /**
         * The spoken text gives name, formatted size and last-modified month, day and time, with
         * the same selection tag as the row text when selectable.
         */
        @Override
        protected String getSpeakString() {
            String speakText = getString(R.string.audiofile_info, file.getName(),
                    CommonUtils.formatFileSize(RecorderActivity.this, file.length()),
                    CommonUtils.formatMonthDayTime(RecorderActivity.this, file.lastModified()));

            if (isSelectable()) {
                return "[" + getString(isSelected() ? R.string.selected : R.string.not_selected) +
                        "]" + speakText;
            }
            return speakText;
        }

    }

    /**
     * Sorts newest first: with a modified at 200 and b at 100, Long.compare(100, 200) is negative,
     * so a comes before b.
     */
    public class FileModifiedComparator implements Comparator<File>{
        public int compare(File a, File b) {
            return Long.compare(b.lastModified(), a.lastModified());
        }
    }

    /**
     * A MenuItem whose row text is cmdStr and description cmdDes. Both the settings rows and the
     * sample rate rows use it.
     */
    class OptionItem extends MenuItem
    {

        @Override
        protected String getDescription()
        {
            return cmdDes;
        }

        @Override
        protected String getItem()
        {
            return cmdStr;
        }

        @Override
        protected String getSpeakString()
        {
            // When there is no description only the name is spoken. In both cases "KHz" is
            // replaced by the localized kilohertz word for speech.
            if (cmdDes == "")
                return ("[n0]" + cmdStr).replace("KHz", getString(R.string.kilohertz));
            else
                return ("[n0]" + cmdStr + ",[n2]" + cmdDes).replace("KHz", getString(R.string.kilohertz));

        }

        public OptionItem(int id, String name) {
            super(id, name);
        }

        public OptionItem(int id, String name, String description){
            super(id, name, description);
        }

    }

    /**
     * Fills the per-file operations level entered from RecordListFragment.showOpsMenu;
     * fileOpsClickListener handles each id.
     */
    ItemListPreparer fileOpsLoader = new ItemListPreparer() {

        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            mItemList.add(new MenuItem(R.string.playrecord, getString(R.string.playrecord)));
            mItemList.add(new MenuItem(R.string.continuerecord, getString(R.string.continuerecord)));
            mItemList.add(new MenuItem(R.string.continuerecord_unmute, getString(R.string.continuerecord_unmute)));
            mItemList.add(new MenuItem(R.string.deleterecord, getString(R.string.deleterecord)));
            mItemList.add(new MenuItem(R.string.edit, getString(R.string.edit)));
            mItemList.add(new MenuItem(R.string.rename, getString(R.string.rename)));
            mItemList.add(new MenuItem(R.string.marks, getString(R.string.marks)));
            // Speed playback is offered only on Android 6.0 (M) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mItemList.add(new MenuItem(R.string.playwithspeed, getString(R.string.playwithspeed)));
            }
            mItemList.add(new MenuItem(R.string.share, getString(R.string.share)));
        }

    };

    /**
     * The file the operations menu acts on. RecordListFragment.showOpsMenu sets it; the file
     * operations, the delete result and the speed menu read it.
     */
    File selectedFile = null;

    /**
     * NewApi is suppressed for calls such as the speed menu, which is only listed on M and later.
     */
    AdapterView.OnItemClickListener fileOpsClickListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int cmdStrId = ((MenuItem) mItemList.get(position)).cmdStrId;
            if (cmdStrId == R.string.playrecord) {
                MusicPlayUI.launch(RecorderActivity.this, selectedFile);
            } else if (cmdStrId == R.string.deleterecord) {
                // Deletion waits for the DialogActivity confirmation; the file is removed in
                // onActivityResult under request code 1.
                if (selectedFile.isFile()) {
                    Intent intent = new Intent(getApplication(), DialogActivity.class);
                    intent.putExtra("PromptString", getString(R.string.delete_audiorecording_w,selectedFile.getName()));
                    intent.setType("Delete");
                    startActivityForResult(intent, 1);
                }
            } else if ((cmdStrId == R.string.continuerecord_unmute)||(cmdStrId == R.string.continuerecord)) {//若继续录音
                // Continuing needs the existing length and sample rate. The menu is left before
                // they are read, so a read failure returns to the list without starting.
                if (selectedFile.isFile()) {
                    if (!CommonUtils.isExternalStorageReady(RecorderActivity.this)) {
                        SpeakServiceClient.getInstance().speakOnce(getString(R.string.no_data_card_found));
                        return;
                    }
                    notifyBackToPreviousLevel(RecorderActivity.this);///先跳出继续录音菜单
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    long originalDuration;
                    try {
                        mediaMetadataRetriever.setDataSource(selectedFile.getPath());
                        // METADATA_KEY_DURATION gives milliseconds as text. A missing value makes
                        // parseLong throw, which the RuntimeException catch turns into a return.
                        originalDuration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        try {
                            mediaMetadataRetriever.release();//释放
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // If the extractor cannot open the file, sampleRate stays 0 and recording
                    // still starts with that value.
                    MediaExtractor mediaExtractor = new MediaExtractor();
                    int sampleRate = 0;//采样率
                    try {
                        mediaExtractor.setDataSource(selectedFile.getPath());
                        // Only the first track is read; it is assumed to be the audio track.
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(0);
                        sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }catch (IOException e){
                        e.printStackTrace();
                    }finally {
                        mediaExtractor.release();
                    }

                    SpeakServiceClient.getInstance().speakOnce(getString(R.string.enter));
                    Intent intent = new Intent(getApplication(), RecordWindows.class);//启动录音
                    intent.putExtra("originalpath", selectedFile.getPath());
                    // The intent carries the original path, duration in ms, sample rate, mute
                    // choice and the "ContinueR" type.
                    intent.putExtra("RecordTime", originalDuration);
                    intent.putExtra("sampleRate", sampleRate);///采样率
                    intent.putExtra("startUnMuteRecord", cmdStrId == R.string.continuerecord_unmute);
                    intent.setType("ContinueR");
                    startActivity(intent);
                }
            } else if (cmdStrId == R.string.marks) {

                MarksActivity.start(RecorderActivity.this, selectedFile);

            } else if (cmdStrId == R.string.share) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("*/*");
                // The file is shared as a content URI from the app's FileProvider, under authority
                // package name + ".fileprovider", with temporary read permission.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        RecorderActivity.this, getPackageName() + ".fileprovider", selectedFile));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    // One exact device-info value starts the share directly; every other device
                    // goes through a chooser. Failures such as no matching app are printed and
                    // ignored.
                    if((CommonUtils.getDeviceInfo()).equals("GiONEE_W900_GiONEE"))
                        startActivity(shareIntent);
                    else
                        startActivity(Intent.createChooser(shareIntent, "Share"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cmdStrId == R.string.edit) {
                MusicPlayUI.launchForEditing(RecorderActivity.this, selectedFile);
            } else if(cmdStrId == R.string.playwithspeed) {
                showPlaySpeedMenu();
            } else if (cmdStrId == R.string.rename) {
                if (selectedFile.isFile()) {
                    String filename = selectedFile.getName();
                    // The name is split at its last dot: "memo.mp3" gives "memo" as the editable
                    // text and ".mp3" as postfix; a name without a dot keeps the whole name and an
                    // empty postfix.
                    int dotIndex = selectedFile.getName().lastIndexOf(".");
                    filename = dotIndex < 0 ? filename : filename.substring(0, dotIndex);
                    final String postfix = selectedFile.getName().substring(filename.length());
                    InputDialog.openInput(RecorderActivity.this, getString(R.string.enter_new_filename_w), null, filename, 1,InputDialog.DefaultValidator, new InputDialog.IInputHandler() {

                        @Override
                        public void onInput(String name) {
                            // The new file stays in the same folder and keeps the old extension:
                            // entering "talk" for "memo.mp3" gives "talk.mp3".
                            final File newPath = new File(selectedFile.getParentFile(), name + postfix);
                            if (selectedFile.renameTo(newPath)) {
                                Fusion.syncForceTTS(getString(R.string.rename_succeeded));
                                // renameTo leaves selectedFile pointing at the old path, so both
                                // old and new paths are scanned to update the media index.
                                RecordService.scanMediaFile(RecorderActivity.this, selectedFile.getAbsolutePath());
                                RecordService.scanMediaFile(RecorderActivity.this, newPath.getAbsolutePath());
                                // The helper is built with the old file so updatePath can find the
                                // existing record before moving it to newPath.
                                RecordDbHelper recordDbHelper = new RecordDbHelper(RecorderActivity.this, selectedFile);
                                recordDbHelper.updatePath(newPath);
                                recordDbHelper.close();
                                // Leaves the operations menu only after a successful rename; on
                                // failure the menu stays open.
                                notifyBackToPreviousLevel(RecorderActivity.this);
                            } else {
                                Fusion.syncForceTTS(getString(R.string.rename_failed));
                            }
                        }

                    });
                }
            }
        }
    };

}
