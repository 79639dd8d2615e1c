/*
 * Collects conversion settings for text handed over by intent, and then queues the work and shows
 * a live task list; the text comes as a content string, one file path or an array of paths.
 * onCreate asks for storage permissions and, once they are granted, handleIntent resets all state
 * and enters mainFragment. Starting a conversion stores entities through TextToAudioRepository,
 * and its callback calls showTaskList, which creates and starts a TextToAudioTask. From the task
 * list, a per-task menu plays results, reconverts tasks, or cancels or deletes them. playTask,
 * stopPlayback and the menus share the MediaPlayer and currentTask, and updateProgress refreshes
 * rows through mHandler.
 */
package com.elvator.texttoaudio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.financial.MultiSelectFragment;
import com.elvator.notepad.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;
import com.elvator.texttoaudio.bean.TextToAudioInVoicePreference;
import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.texttoaudio.db.TextToAudioItem;
import com.elvator.texttoaudio.db.TextToAudioRepository;
import com.elvator.texttoaudio.enums.AudioOutputFormat;
import com.elvator.texttoaudio.enums.CancelStatus;
import com.elvator.texttoaudio.enums.TextToAudioStatus;
import com.xcheng.permission.DeniedPermissions;
import com.xcheng.permission.PermissionCallback;
import com.xcheng.permission.PermissionManager;
import com.xcheng.permission.PermissionRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextToAudioActivity extends CommonListActivity {
    /**
     * Set in onCreate and cleared in finish and onDestroy; relaunchIfShowing reads it to check
     * whether the task list is on screen.
     */
    public static TextToAudioActivity instance;

    /**
     * Title of a single-source output file; set from the intent or typed in, and null for a batch
     * of paths, which hides the file-name row.
     */
    private String fileName;
    /**
     * Single text file path from the intent; stored as the single task's text path.
     */
    private String path;
    /**
     * When non-null, starting conversion makes one task per entry and ignores content, path and
     * fileName.
     */
    private String[] paths;
    /**
     * Raw text from the intent, copied into the single task's entity.
     */
    private String content;

    /**
     * Null until chosen or restored from "last_outformt"; starting conversion refuses to run while
     * it is null.
     */
    private AudioOutputFormat outputFormat;
    /**
     * Rebuilt lazily in mainFragment.fillListView whenever handleIntent has reset it to null.
     */
    private TextToAudioInVoicePreference voicePreference;

    private CommonListFragment mainFragment = new CommonListFragment(this) {
        @Override
        public String getPromptText() {
            return getString(com.elvator.toolbox.kc.R.string.file_conversion_int);
        }

        @Override
        public void fillListView(List<CommonItem> list) {
            // Every refill of the main page ends any playback.
            stopPlayback();
            if (voicePreference == null) {
                // A read configuration saved by the last conversion takes priority over the system
                // TTS settings.
                if (prefs.contains("last_invoice")) {
                    voicePreference = new TextToAudioInVoicePreference(mActivity, prefs.getString("last_invoice", null), result -> {});
                } else {
                    // Otherwise, an InVoicePreference is pointed at the main TTS preference keys
                    // so that InVoiceHelper.reloadPrefix can load the system voice prefixes from
                    // them.
                    InVoicePreference preferenceManager = new InVoicePreference((SharedPreferences) null, false);
                    preferenceManager.setPRE_INVOICE_ORDINAL("MAIN_TTS_ENGINE");

                    preferenceManager.setSingleVoiceKeys("IvTTSROLEValue", "IvTTSSPEEDValue", "IvTTSVOLUMEValue", "IvTTSPITCHValue",
                            "IvTTSREADDIGIT", "IvTTSREADWORD", "IvTTSSPEAKSTYLE", "IvTTSVEMODE");
                    preferenceManager.setDoubleCNVoiceKeys("CNIvTTSROLEValue", "CNIvTTSSPEEDValue", "CNIvTTSVOLUMEValue", "CNIvTTSPITCHValue",
                            "CNIvTTSREADDIGIT", "CNIvTTSREADWORD", "CNIvTTSSPEAKSTYLE", "CNIvTTSVEMODE");
                    preferenceManager.setDoubleENVoiceKeys("ENIvTTSROLEValue", "ENIvTTSSPEEDValue", "ENIvTTSVOLUMEValue", "ENIvTTSPITCHValue",
                            "ENIvTTSREADDIGIT", "ENIvTTSREADWORD", "ENIvTTSSPEAKSTYLE", "ENIvTTSVEMODE");
                    preferenceManager.setPRE_PACKAGE("MAIN_TTS_PACKAGE");

                    InVoiceHelper.reloadPrefix(preferenceManager);
                    // Build a read configuration string from the system TTS settings
                    StringBuilder preferenceString = new StringBuilder();
                    // The result has the form "ordinal;name:prefix;prefix;CN prefix;EN prefix;-;",
                    // and the name:prefix field stays empty when no third-party engine name is
                    // set; for example, ordinal 2 with no third engine and prefixes P, C and E
                    // gives "2;;P;C;E;-;".
                    preferenceString.append(preferenceManager.getInVoiceEngine().ordinal()).append(";");

                    String thirdEngineSequence = preferenceManager.getThirdTtsPrefix();
                    String thirdTtsName = preferenceManager.getThirdTtsName();
                    if (!TextUtils.isEmpty(thirdTtsName)) {
                        preferenceString.append(thirdTtsName).append(":").append(thirdEngineSequence);
                    }

                    preferenceString.append(";")
                            .append(InVoiceHelper.getPrefix()).append(";")
                            .append(InVoiceHelper.getCNPrefix()).append(";")
                            .append(InVoiceHelper.getENPrefix()).append(";")
                            .append("-;");
                    voicePreference = new TextToAudioInVoicePreference(mActivity, preferenceString.toString(), result -> {});
                }
            }
            if (outputFormat == null) {
                if (prefs.contains("last_outformt")) {
                    String lastOutputFormat = prefs.getString("last_outformt", null);
                    // The stored value is written from outputFormat.name() when conversion starts,
                    // so valueOf maps it back to the same constant.
                    outputFormat = AudioOutputFormat.valueOf(lastOutputFormat);
                }
            }
            // The ids 0 to 3 here are the cases handled in onCmdItemClicked, not list positions;
            // row 0 is left out when there is no file name.
            if (!TextUtils.isEmpty(fileName)) {
                list.add(new MenuItem(0, getString(R.string.file_name), fileName));
            }
            // Shows no value while no format has been chosen.
            list.add(new MenuItem(1, getString(com.elvator.toolbox.kc.R.string.convert_format), outputFormat != null ? outputFormat.getExtension() : null));
            list.add(new MenuItem(2, getString(com.elvator.toolbox.kc.R.string.select_voice), voicePreference.getInVoiceEngine().getName(mActivity)));
            list.add(new MenuItem(3, getString(com.elvator.toolbox.kc.R.string.start_conversion)));
        }

        @Override
        public void onCmdItemClicked(MenuItem tag) {
            switch (tag.cmdStrId) {
                case 0: {
                    InputDialog.openInput(mActivity, getString(com.elvator.toolbox.kc.R.string.texttospeech_enter_filename_w), null, null,
                            InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, inputContent -> {
                                // The typed name replaces the one derived from the intent, and the
                                // redraw makes row 0 show it.
                                fileName = inputContent;
                                refreshFragment();
                            });
                    break;
                }
                case 1: {
                    TextToAudioActivity.this.enter(new CommonListFragment(mActivity) {
                        @Override
                        public String getPromptText() {
                            return getString(com.elvator.toolbox.kc.R.string.format_selection_in);
                        }

                        @Override
                        public void fillListView(List<CommonItem> list) {
                            AudioOutputFormat[] values = AudioOutputFormat.values();
                            for (int i = 0; i < values.length; i++) {
                                // The id is the index into values(), which the click handler uses
                                // to pick the constant again, so both sides rely on the same array
                                // order.
                                list.add(new MenuItem(i, values[i].getExtension()));
                            }
                        }

                        @Override
                        public void onCmdItemClicked(MenuItem tag) {
                            AudioOutputFormat[] values = AudioOutputFormat.values();
                            TextToAudioActivity.this.outputFormat = values[tag.cmdStrId];
                            // Going back refills the main page, so the new extension appears in
                            // the format row.
                            mActivity.back();
                        }
                    });
                    break;
                }
                case 2: {
                    // The selector gets the activity's own preference object, the same one the
                    // main page and the next conversion read.
                    openVoiceSelector(voicePreference);
                    break;
                }
                case 3: {
                    // A format is required because it fixes both the output extension and the
                    // entity's format.
                    if (outputFormat == null) {
                        Fusion.syncTTS(getString(com.elvator.toolbox.kc.R.string.conversion_format_c));
                    } else {
                        List<TextToAudioEntity> list = new ArrayList<>();

                        // This timestamp string is appended to every output name built below.
                        SimpleDateFormat formatDate = new SimpleDateFormat(getString(com.elvator.toolbox.kc.R.string.mm_dd_dd_yyyy_hh_hh));
                        String datePathString = formatDate.format(new Date());

                        if (paths != null) {
                            // Batch output goes into one folder under external storage, named from
                            // a resource string formatted with the current time; mkdirs also
                            // creates missing parents.
                            File destDir = new File(Environment.getExternalStorageDirectory(), getString(com.elvator.toolbox.kc.R.string.audio_conversion_outputfile, formatDate.format(new Date())));
                            if (!destDir.exists()) {
                                destDir.mkdirs();
                            }
                            for (int i = 0; i < paths.length; i++) {
                                String txtPath = paths[i];

                                // The base name is the text between the last slash and the last
                                // dot: "/sdcard/a/book.txt" has its slash at 9 and its dot at 14,
                                // giving "book", so the target becomes "book" plus the timestamp
                                // plus "." and the extension, inside destDir.
                                int a = txtPath.lastIndexOf(".");
                                int b = txtPath.lastIndexOf("/");
                                String baseName = txtPath.substring(b + 1, a);

                                TextToAudioEntity entity = new TextToAudioEntity();
                                entity.audioOutputFormat = outputFormat;
                                entity.textPath = txtPath;
                                String targetPath = new File(destDir, baseName + datePathString + "." + outputFormat.getExtension()).getAbsolutePath();
                                entity.audioPath = targetPath;
                                // Each task stores the voice read configuration string rather than
                                // the preference object, so it keeps the settings in force now.
                                entity.inVoice = voicePreference.getReadConf();
                                list.add(entity);
                            }
                        } else {
                            // Single-source case: content and path are copied as they are, so one
                            // of them may be null.
                            TextToAudioEntity entity = new TextToAudioEntity();
                            entity.audioOutputFormat = outputFormat;
                            entity.content = content;
                            entity.textPath = path;

                            // The output path comes from the resource formatted with fileName, the
                            // timestamp and the extension; only the immediate parent folder is
                            // created here.
                            File target = new File(Environment.getExternalStorageDirectory(), getString(com.elvator.toolbox.kc.R.string.audio_conversion_outputfile, fileName + datePathString + "." + outputFormat.getExtension()));
                            if (!target.getParentFile().exists()) {
                                target.getParentFile().mkdir();
                            }
                            String targetPath = target.getAbsolutePath();
                            entity.audioPath = targetPath;
                            entity.inVoice = voicePreference.getReadConf();
                            list.add(entity);
                        }

                        // Voice and format are saved before queuing so that the next launch starts
                        // with them; commit writes synchronously.
                        prefs.edit().putString("last_invoice", voicePreference.getReadConf())
                                .putString("last_outformt", outputFormat.name()).commit();

                        // Tasks are persisted first, and only the insert callback switches to the
                        // task list and starts processing.
                        TextToAudioRepository.getInstance().insertAll(list, ids -> showTaskList(list, ids));
                    }
                    break;
                }
            }
        }
    };

    /**
     * Acts only when the current page is a MultiSelectFragment; on any other page the key does
     * nothing.
     */
    private void swicthSelectMode() {
        CommonListLevel level = getCurrentLevel();
        if (level != null && level.getCurrentPage() instanceof MultiSelectFragment) {
            ((MultiSelectFragment) level.getCurrentPage()).toggleMultipleSelectEnable();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A Delete key released less than one second after it was pressed triggers the back or
        // right-fling action; longer presses do not, and the event is passed on either way.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
                && event.getAction() == KeyEvent.ACTION_UP) {
            if ((event.getEventTime() - event.getDownTime()) < 1000) {
                backOrRightFling();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Cleared after finishing so that relaunchIfShowing no longer sees this activity.
        instance = null;
    }

    @Override
    public void onBackPressed() {
        // Only the task list intercepts Back. While work is pending, the user must confirm, and
        // confirming cancels every task before closing; once all tasks are finished, Back just
        // closes.
        if (getCurrentFragment() == taskListFragment) {
            if (!taskManager.isFinished()) {
                ConfirmDialog.open(this, getString(com.elvator.toolbox.kc.R.string.you_have_pending_co), getString(com.elvator.toolbox.kc.R.string.abandonment), confirmed -> {
                    if (confirmed) {
                        taskManager.cancelAll(CancelStatus.CANCEL);
                        finish();
                    }
                });
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences keep the last voice ("last_invoice") and the last format
        // ("last_outformt") between runs.
        prefs = getSharedPreferences("TextToAudio", MODE_PRIVATE);
        TextToAudioActivity.instance = this;
        // Stays false until storage access is granted, and onAllowed then sets it to true.
        ifPlayEnterStringOnResume = false;

        PermissionRequest.PermissionRequestBuilder request = PermissionManager.with(this);
        request.permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The intent is processed only after both storage permissions are granted, since
        // conversion reads source files and writes audio to external storage.
        request.request(110, new PermissionCallback() {
            @Override
            public void onAllowed() {
                ifPlayEnterStringOnResume = true;
                handleIntent(getIntent());
                Fusion.syncTTS(mainFragment.getPromptText());
                // The foreground service is started here and stopped in onDestroy, so it lasts as
                // long as the activity.
                Intent intent = new Intent(TextToAudioActivity.this, TextToAudioForgroundService.class);
                startService(intent);
            }

            @Override
            public void onRefused(DeniedPermissions denied) {
                // On refusal, the user may open the app's settings page; the activity finishes in
                // both cases.
                ConfirmDialog.open(TextToAudioActivity.this, getString(com.elvator.toolbox.kc.R.string.detected_incorrectl),
                        getString(com.elvator.toolbox.kc.R.string.deset), confirmed -> {
                            if (confirmed) {
                                CommonUtils.openAppDetailsSettings(TextToAudioActivity.this);
                            }
                            finish();
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.instance = null;
        // Releases the MediaPlayer so that it does not outlive the activity.
        stopPlayback();
        stopService(new Intent(this, TextToAudioForgroundService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the screen's sources unless the task list is showing, because
        // handleIntent returns early in that case.
        handleIntent(intent);
    }

    /**
     * A voice selector is left first: the loop finds the lowest level whose page is an
     * InVoiceEngineSettingsFragment and passes the number of levels from there to the top, so 3
     * levels with the selector at index 1 give 2. Without a selector, the current page gets a
     * right fling, which on the task list opens the task menu.
     */
    private void backOrRightFling() {
        for (int i = 0; i < this.mLevelList.size(); i++) {
            if (((CommonListLevel) mLevelList.get(i)).getCurrentPage() instanceof InVoiceEngineSettingsFragment) {
                notifyBackToPreviousLevel(this, this.mLevelList.size() - i);
                return;
            }
        }
        CommonListLevel level = getCurrentLevel();
        if (level != null && level.getCurrentPage() != null) {
            level.getCurrentPage().onRightFling();
        }
    }

    private boolean isPlayerPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Redraws the task menu only when it is the page on screen, so its Play/Pause label follows
     * the player state.
     */
    private void refreshMenuFragment() {
        if (menuFragment == getCurrentFragment()) {
            menuFragment.refreshFragment();
        }
    }

    private MediaPlayer player;
    private TextToAudioEntity currentTask;

    /**
     * Clearing currentTask makes the next playTask load its file afresh instead of toggling pause.
     */
    private void stopPlayback() {
        currentTask = null;
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        refreshMenuFragment();
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Marks the given task's row with a start time and redraws the list. The row is matched by
     * identity with the entity, and nothing happens unless the task list is the current page; the
     * work is posted to mHandler rather than run in the caller.
     */
    public void updateProgress(final TextToAudioEntity task, final long time) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CommonListFragment fragment = getCurrentFragment();
                if (fragment != taskListFragment) {
                    return;
                }

                for (CommonItem item : taskListFragment.getListModel()) {
                    if (!(item instanceof TextToAudioItem)) {
                        continue;
                    }
                    TextToAudioItem taskItem = (TextToAudioItem) item;
                    if (taskItem.entity == task) {
                        taskItem.setStartTime(time);
                        break;
                    }
                }
                taskListFragment.refreshModel();
            }
        });
    }

    /**
     * Shows msg in a confirm dialog posted through mHandler; the dialog's answer is ignored.
     */
    public void showMessage(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog.open(TextToAudioActivity.this, msg, confirmed -> {
                });
            }
        });
    }

    private CommonListFragment menuFragment;

    /**
     * Plays a finished task's audio, or pauses and resumes it when it is already loaded; any task
     * not in SUCCESS stops playback instead. A single space is force-spoken before anything else.
     */
    private void playTask(TextToAudioEntity task) {
        Fusion.syncForceTTS(" ");
        if (task.status != TextToAudioStatus.SUCCESS) {
            stopPlayback();
            return;
        }
        // Selecting the task that is already loaded toggles pause/resume
        if (task == currentTask) {
            if (isPlayerPlaying()) {
                player.pause();
            } else {
                player.start();
            }
        } else {
            currentTask = task;
            try {
                // One player is reused across tasks, and reset clears the previous data source
                // before the new one is set.
                if (player == null) {
                    player = new MediaPlayer();
                } else {
                    player.reset();
                }
                // On completion the menu is redrawn so its label goes back to Play.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        refreshMenuFragment();
                    }
                });
                String filepath = task.audioPath;
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(filepath);
                // prepare is synchronous, so start can follow at once.
                player.prepare();
                player.start();
            } catch (Exception e) {
                // A failure to load leaves neither a current task nor a player, so the next call
                // starts from scratch.
                e.printStackTrace();
                currentTask = null;
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        }
        // Runs in every branch so that the task menu's Play/Pause label matches the new state.
        refreshMenuFragment();
    }

    private void openVoiceSelector(TextToAudioInVoicePreference voicePreference) {
        enter(new EngineSelectFragment(this, this, voicePreference));
    }

    /**
     * Sets the screen up from an intent: it clears the level stack and every field so that no
     * earlier source or setting carries over, reads the new sources and enters mainFragment again.
     */
    private void handleIntent(Intent intent) {
        // While the task list is showing, the intent is ignored and the running tasks stay on
        // screen.
        if (getCurrentFragment() == taskListFragment && taskListFragment != null) {
            return;
        }
        mCurrentLevel = 0;
        mLevelList.clear();

        content = null;
        path = null;
        paths = null;
        fileName = null;
        outputFormat = null;
        // A null value makes mainFragment rebuild the voice from the preferences or the system
        // settings.
        voicePreference = null;

        content = intent.getStringExtra("content");
        path = intent.getStringExtra("path");
        // content wins over path when both are given; paths is read independently below and, when
        // set, decides what gets converted.
        if (!TextUtils.isEmpty(content)) {
            // Strip whitespace and characters not allowed in file names
            fileName = makeTitle(content).replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|\n\r\t]", "");
        } else if (!TextUtils.isEmpty(path)) {
            int a = path.lastIndexOf(".");
            int b = path.lastIndexOf("/");
            // Uses the same slash and dot split as for batch files: "/sdcard/a/book.txt" gives
            // "book".
            fileName = path.substring(b + 1, a);

            // A file the caller flags as temporary is handed to MainActivity.addTempFile.
            if (intent.getBooleanExtra("tempfile", false)) {
                MainActivity.addTempFile(path);
            }
        }
        paths = intent.getStringArrayExtra("paths");

        mListView.setLongClickable(true);
        // A center press and a long key press both toggle multi-select on the current page.
        mListView.setOnDMKeyListener(KeyEvent.KEYCODE_DPAD_CENTER, (view, event) -> swicthSelectMode());
        mListView.setOnKeyLongPressedListener((keyCode, event) -> {
            swicthSelectMode();
            return true;
        });
        // Any key event more than 1.5 seconds after its press is consumed here, so the list does
        // not act on it.
        mListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getEventTime() - event.getDownTime()) > 1500) {
                    return true;
                }
                return false;
            }
        });
        // The Back key on the list goes through backOrRightFling.
        mListView.setOnDMKeyListener(KeyEvent.KEYCODE_BACK, (view, event) -> backOrRightFling());

        enter(mainFragment);

    }

    /**
     * Cuts the title at the first separator not at index 0, keeping the separator and capping the
     * result at 32 characters. "Hello world!\nMore" matches "!" at 11 and gives "Hello world!",
     * which handleIntent then turns into "Helloworld!" by stripping the space. Without such a
     * separator, text longer than 32 characters is cut to 32; null or empty input is returned
     * unchanged.
     */
    private String makeTitle(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // Title is the first sentence, at most 32 characters
        Pattern p = Pattern.compile("(\n|\r|\r\n|!|;|\\?|。|！|？|；)");
        Matcher m = p.matcher(str);
        while (m.find()) {
            int s = m.start();
            // A separator at index 0 is passed over, so a title is never just that one character.
            if (s > 0) {
                return str.substring(0, Math.min(s + 1, 32));
            }
        }
        if (str.length() > 32) {
            return str.substring(0, 32);
        }
        return str;
    }

    /**
     * Opens the screen for a single text file.
     */
    public static void startWithPath(Activity activity, String path) {
        Intent intent = new Intent(activity, TextToAudioActivity.class);
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }

    /**
     * Starts the activity with no extras, and only when its task list is the current page.
     */
    public static void relaunchIfShowing(Activity activity) {
        if (instance != null && instance.taskListFragment != null && instance.getCurrentFragment() == instance.taskListFragment) {
            activity.startActivity(new Intent(activity, TextToAudioActivity.class));
        }
    }

    /**
     * Opens the screen for a text string, which also becomes the default file name.
     */
    public static void startWithContent(Activity activity, String content) {
        Intent intent = new Intent(activity, TextToAudioActivity.class);
        intent.putExtra("content", content);
        activity.startActivity(intent);
    }

    /**
     * Opens the screen for a batch of files, which are converted into one output folder.
     */
    public static void startWithPaths(Activity activity, String[] paths) {
        Intent intent = new Intent(activity, TextToAudioActivity.class);
        intent.putExtra("paths", paths);
        activity.startActivity(intent);
    }

    private CommonListFragment taskListFragment;
    /**
     * Created anew for each conversion in showTaskList; the task list, the Back handling and the
     * task menu all ask it for finished and cancelled state.
     */
    private TextToAudioTask taskManager;

    /**
     * Processing starts before the list is built, so rows may already show progress. Rows skip
     * entities the manager reports as cancelled, so a refill drops cancelled or deleted tasks.
     */
    private void showTaskList(final List<TextToAudioEntity> tasks, List<Integer> ids) {
        taskManager = new TextToAudioTask(this, tasks);
        taskManager.start();
        taskListFragment = new CommonListFragment(this) {
            @Override
            public String getPromptText() {
                return getString(com.elvator.toolbox.kc.R.string.task_list_interface);
            }

            @Override
            public void fillListView(List<CommonItem> list) {
                for (TextToAudioEntity entity : tasks) {
                    if (taskManager.isCancelled(entity)) {
                        continue;
                    }
                    // Each row gets mHandler and the entity it shows; updateProgress finds rows by
                    // that entity.
                    list.add(new TextToAudioItem(mActivity, TextToAudioActivity.this.mHandler, entity));
                }
            }

            // Finished tasks play or toggle pause, and running ones speak their progress; other
            // states do nothing.
            @Override
            public void onDataItemClicked(CommonItem tag) {
                TextToAudioItem item = (TextToAudioItem) tag;
                TextToAudioEntity entity = item.entity;
                TextToAudioStatus status = entity.status;
                if (status == TextToAudioStatus.SUCCESS) {
                    playTask(entity);
                } else if (status == TextToAudioStatus.RUNNING) {
                    Fusion.syncTTS(item.getProgressText());
                }
            }

            @Override
            public void onRightFling() {
                // Opens the menu for the selected row, or announces that nothing is selected.
                CommonItem item = mActivity.mListView.getSelectedListItem();
                if (item != null && item instanceof TextToAudioItem) {
                    showTaskMenu((TextToAudioItem) item);
                } else {
                    Fusion.syncTTS(getString(R.string.no_selected_items));
                }
            }

            private void showTaskMenu(final TextToAudioItem item) {
                // Kept in menuFragment so that refreshMenuFragment can tell whether this page is
                // on screen.
                menuFragment = new CommonListFragment(mActivity) {
                    @Override
                    public String getPromptText() {
                        return getString(com.elvator.toolbox.kc.R.string.task_menu_interface);
                    }

                    @Override
                    public void fillListView(List<CommonItem> list) {
                        // The label is Pause only when this task is the loaded one and the player
                        // is playing.
                        String playtext = isTaskPlaying(item.entity) ? TextToAudioActivity.this.getString(com.elvator.toolbox.kc.R.string.pause) : TextToAudioActivity.this.getString(com.elvator.toolbox.kc.R.string.play);
                        list.add(new MenuItem(0, playtext));
                        list.add(new MenuItem(1, getString(com.elvator.toolbox.kc.R.string.reconvert)));
                        list.add(new MenuItem(4, getString(com.elvator.toolbox.kc.R.string.delete_current_task)));
                        // Ids 0, 1, 4 and 6 are listed every time, and 5 only while tasks remain
                        // unfinished.
                        if (!taskManager.isFinished()) {
                            list.add(new MenuItem(5, getString(com.elvator.toolbox.kc.R.string.discard_all_outstan)));
                        }
                        list.add(new MenuItem(6, getString(com.elvator.toolbox.kc.R.string.delete_all_tasks_an)));
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem tag) {
                        switch (tag.cmdStrId) {
                            case 0: {
                                TextToAudioEntity entity = item.entity;
                                // Running tasks announce their progress; any other state goes to
                                // playTask, which stops playback for a task not yet successful.
                                if (entity.status == TextToAudioStatus.RUNNING) {
                                    Fusion.syncTTS(item.getProgressText());
                                } else {
                                    playTask(entity);
                                }
                                break;
                            }
                            case 1: {
                                // Reconversion is refused until the manager reports every task
                                // finished.
                                if (!taskManager.isFinished()) {
                                    Fusion.syncTTS(getString((com.elvator.toolbox.kc.R.string.please_wait_for_thi)));
                                    return;
                                }
                                showReconvert(item.entity);
                                break;
                            }
                            case 2: {
                                int size = 0;
                                for (TextToAudioEntity entity : tasks) {
                                    if (entity.status == TextToAudioStatus.FAILED) {
                                        size++;
                                        entity.status = TextToAudioStatus.PENDING;
                                    }
                                }
                                if (size == 0) {
                                    Fusion.syncTTS(getString((com.elvator.toolbox.kc.R.string.no_failed_tasks)));
                                } else {
                                    taskManager.start();
                                    Fusion.syncForceTTS(getString(com.elvator.toolbox.kc.R.string.reconverting));
                                    mActivity.back();
                                }
                                break;
                            }
                            case 3: {
                                ConfirmDialog.open(mActivity, getString(com.elvator.toolbox.kc.R.string.abandon_texttospeech_w), getString(com.elvator.toolbox.kc.R.string.abandonment), b -> {
                                    if (b) {
                                        TextToAudioEntity item1 = item.entity;
                                        taskManager.setCancelStatus(item1, CancelStatus.CANCEL);
                                        Fusion.syncForceTTS(getString(com.elvator.toolbox.kc.R.string.aborandoned_success));
                                        if (taskManager.isAllProcessed()) {
                                            TextToAudioActivity.this.finish();
                                        } else {
                                            mActivity.back();
                                        }
                                    }
                                });
                                break;
                            }
                            case 4: {
                                ConfirmDialog.open(mActivity, getString(com.elvator.toolbox.kc.R.string.abandon_texttospeech_clearfile_w), getString(com.elvator.toolbox.kc.R.string.delete), b -> {
                                    if (b) {
                                        TextToAudioEntity item1 = item.entity;
                                        // After marking the task DELETE, the activity closes if
                                        // the manager reports all tasks processed; otherwise it
                                        // returns to the list.
                                        taskManager.setCancelStatus(item1, CancelStatus.DELETE);
                                        Fusion.syncForceTTS(getString(com.elvator.toolbox.kc.R.string.deleted_successfull));
                                        if (taskManager.isAllProcessed()) {
                                            TextToAudioActivity.this.finish();
                                        } else {
                                            mActivity.back();
                                        }
                                    }
                                });
                                break;
                            }
                            case 5: {
                                ConfirmDialog.open(mActivity, getString(com.elvator.toolbox.kc.R.string.abandon_uncomplete_texttospeech_tasks_w), getString(com.elvator.toolbox.kc.R.string.abandonment), b -> {
                                    if (b) {
                                        Fusion.syncForceTTS(getString(com.elvator.toolbox.kc.R.string.aborandoned_success));
                                        // Marks every outstanding task CANCEL, then closes or
                                        // returns just as for a single task.
                                        taskManager.cancelAll(CancelStatus.CANCEL);
                                        if (taskManager.isAllProcessed()) {
                                            TextToAudioActivity.this.finish();
                                        } else {
                                            mActivity.back();
                                        }
                                    }
                                });
                                break;
                            }
                            case 6: {
                                ConfirmDialog.open(mActivity, getString(com.elvator.toolbox.kc.R.string.abandon_all_texttospeech_tasks_w), getString(com.elvator.toolbox.kc.R.string.delete), b -> {
                                    if (b) {
                                        Fusion.syncForceTTS(getString(com.elvator.toolbox.kc.R.string.deleted_successfull));
                                        // Deletes every task and closes the activity whatever the
                                        // tasks' state.
                                        taskManager.cancelAll(CancelStatus.DELETE);
                                        TextToAudioActivity.this.finish();
                                    }
                                });
                                break;
                            }
                        }
                    }
                };
                TextToAudioActivity.this.enter(menuFragment);
            }

            private boolean isTaskPlaying(TextToAudioEntity task) {
                // Compared by identity, so another task that is playing does not count.
                if (currentTask != task) {
                    return false;
                }
                return player != null && player.isPlaying();
            }

            private void showReconvert(final TextToAudioEntity task) {
                // Playback of this task is stopped because starting the reconversion deletes its
                // audio file.
                if (currentTask == task) {
                    stopPlayback();
                }
                mActivity.enter(new CommonListFragment(mActivity) {
                    // The page keeps its own copies of the text, format and voice, seeded from the
                    // task, so edits reach the task only when conversion starts; these fields hide
                    // the activity's fields of the same names.
                    private String content = task.content;
                    private AudioOutputFormat outputFormat = task.getAudioOutputFormat();
                    private TextToAudioInVoicePreference voicePreference = new TextToAudioInVoicePreference(mActivity, task.getInVoice(), result -> {});

                    @Override
                    public String getPromptText() {
                        return getString(com.elvator.toolbox.kc.R.string.conversion_paramete);
                    }

                    @Override
                    public void fillListView(List<CommonItem> list) {
                        // The text row appears only when the task has text content, as with tasks
                        // made from a content string.
                        if (!TextUtils.isEmpty(content)) {
                            list.add(new MenuItem(0, getString(com.elvator.toolbox.kc.R.string.text_content), content));
                        }
                        list.add(new MenuItem(1, getString(com.elvator.toolbox.kc.R.string.convert_format), outputFormat.getExtension()));
                        list.add(new MenuItem(2, getString(com.elvator.toolbox.kc.R.string.select_voice), voicePreference.getInVoiceEngine().getName(mActivity)));
                        list.add(new MenuItem(3, getString(com.elvator.toolbox.kc.R.string.start_conversion)));
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem tag) {
                        switch (tag.cmdStrId) {
                            case 0: {
                                final InputDialog d = new InputDialog(mActivity, getString(com.elvator.toolbox.kc.R.string.please_enter_convert_content));
                                d.setCancelText(null);
                                d.setInput(content);
                                d.setValidator(new InputValidator(2, -1, true));
                                d.setInputType(InputType.TYPE_CLASS_TEXT);
                                d.setOnResultListener(isOk -> {
                                    if (isOk) {
                                        // The new text is kept only when the dialog ends with OK.
                                        content = d.getInput();
                                        refreshFragment();
                                    }
                                });
                                d.show();
                                break;
                            }
                            case 1: {
                                TextToAudioActivity.this.enter(new CommonListFragment(mActivity) {
                                    @Override
                                    public String getPromptText() {
                                        return getString(com.elvator.toolbox.kc.R.string.format_selection_in);
                                    }

                                    @Override
                                    public void fillListView(List<CommonItem> list) {
                                        AudioOutputFormat[] values = AudioOutputFormat.values();
                                        for (int i = 0; i < values.length; i++) {
                                            list.add(new MenuItem(i, values[i].getExtension()));
                                        }
                                    }

                                    @Override
                                    public void onCmdItemClicked(MenuItem tag) {
                                        AudioOutputFormat[] values = AudioOutputFormat.values();
                                        // Assigns the reconvert page's outputFormat, the nearest
                                        // enclosing field of that name, not the activity's.
                                        outputFormat = values[tag.cmdStrId];
                                        mActivity.back();
                                    }
                                });
                                break;
                            }
                            case 2: {
                                // Passes this page's own preference, so the main page's voice is
                                // left alone.
                                openVoiceSelector(voicePreference);
                                break;
                            }
                            case 3: {
                                // The old audio is deleted before requeueing, and PENDING lets the
                                // manager pick the task up again.
                                new File(task.audioPath).delete();

                                task.status = TextToAudioStatus.PENDING;

                                task.content = content;
                                if (task.audioOutputFormat != outputFormat) {
                                    // Only the extension after the last dot is swapped:
                                    // "/out/book1.old" with the new extension "new" becomes
                                    // "/out/book1.new".
                                    task.audioPath = task.audioPath.substring(0, task.audioPath.lastIndexOf(".") + 1) + outputFormat.getExtension();
                                    task.audioOutputFormat = (outputFormat);
                                }
                                // Stores the voice as a read configuration string, as the first
                                // conversion did.
                                task.inVoice = voicePreference.getReadConf();
                                Fusion.syncForceTTS(getString(com.elvator.toolbox.kc.R.string.reconverting));
                                taskManager.start();
                                // Goes back two levels, past this page and the task menu, to the
                                // task list.
                                mActivity.notifyBackToPreviousLevel(mActivity, 2);
                                break;
                            }
                        }
                    }
                });
            }
        };
        enter(taskListFragment);
    }
}
