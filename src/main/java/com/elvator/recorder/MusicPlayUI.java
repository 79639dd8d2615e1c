/*
 * Plays one audio file through MusicPlayService, which it reaches through the MusicServiceManager
 * singleton, and lets the user hear, navigate and edit it by touch gestures and keys. Positions
 * come in two kinds: the seek bar holds edited time, while the service works in source time, so
 * timeMapper converts every value that passes between them. Navigation changes the bar first and
 * schedules progressUpdater 250 ms later, which seeks the service, resumes it unless isPaused is
 * set, and speaks the new position. A single CountDownTimer either skips selections during normal
 * playback or stops at the end of a played selection. On exit, the bar position is stored in
 * positionStore, and the static launchers read it back as the start position.
 */
package com.elvator.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import input.key.tap.KeyTapDetector;

import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.recorder.bean.Mark;
import com.elvator.recorder.bean.Selection;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.IAsyncTask;

import java.io.File;
import java.util.List;

/**
 * Full-screen activity for audio playback and audio editing. Talks to
 * {@link MusicPlayService} through a bound service connection.
 */
public class MusicPlayUI extends TouchFormActivity implements KeyTapDetector.OnKeyTapListener {
    /**
     * Progress is in edited time and must go through timeMapper before it reaches the service. The
     * field is static, so every reference, including those in the listener, reads the bar of the
     * most recently created instance.
     */
    static SeekBar seekBar;
    TextView musicNameText;
    TextView currentTimeText;
    TextView durationText;
    /**
     * Comes from the "audio_edit" intent extra, which only launchForEditing sets among the
     * launchers here. It gates every selection and save action.
     */
    private boolean audioEdit;
    /**
     * Set by playSelection. While it is showing, end-of-playback handling refreshes it instead of
     * leaving it stale.
     */
    private MenuDialog dialog;
    /**
     * Holds at most one running timer. cancelSeekTimer cancels it and sets it to null before any
     * new one is created.
     */
    private CountDownTimer timer;
    /**
     * The bar's initial maximum, and the length that togglePlayback's timer is derived from.
     * deleteSelection lowers the bar's maximum but does not change this field.
     */
    private int duration;
    private String musicFilePath;
    /**
     * Converts between seek bar (edited) time and source time, and reads and writes the marks and
     * selections that are stored in positionStore.
     */
    private SelectionEditor timeMapper;
    private RecordDbHelper positionStore;

    /**
     * Registered with MusicPlayService in onCreate and cleared in onDestroy.
     */
    PlaybackCallback serviceCallback = new PlaybackCallback() {
        @Override
        public void onTrackChanged(String name, int repeatCount, int startPosition, boolean playAndSeek) {
            musicNameText.setText(name);
            seekBar.setProgress(timeMapper.toEditedTime(startPosition));
            // The listener is attached only here, so the setProgress calls in onCreate run before
            // it and cause no seek or end-of-track handling.
            seekBar.setOnSeekBarChangeListener(seekListener);
        }

        @Override
        public void onClosed() {
            finish();
        }
    };
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            currentTimeText.setText(CommonUtils.formatDuration(progress));

            if (fromUser) {
                // A drag by the user seeks the service at once. A release afterwards also runs
                // progressUpdater, which seeks again and speaks the position.
                MusicServiceManager.getInstance().getMusicPlayService().seekTo(timeMapper.toSourceTime(progress));
            } else {
                // Programmatic progress that reaches the maximum is treated as the end of
                // playback. Playback is paused and the timer is cancelled, and the spoken prompt
                // depends on whether a selection dialog was showing and got refreshed.
                if (MusicPlayUI.seekBar.getProgress() == MusicPlayUI.seekBar.getMax()) {
                    pauseIfPlaying();
                    cancelSeekTimer();
                    if (!dismissPendingDialog()) {
                        SpeakServiceClient.getInstance().speakOnce(getString(R.string.after_playing_the_r));
                    } else {
                        SpeakServiceClient.getInstance().speakOnce(getString(R.string.tap_to_play_bug_lis));
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            handler.post(progressUpdater);
        }
    };
    /**
     * The result of the bind call; onDestroy unbinds only when it is true.
     */
    private boolean serviceBound = false;
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    jumpToMark(-1);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    jumpToMark(1);
                    break;
            }
        }
    };
    /**
     * The deferred part of every seek. seekBy and jumpToMark re-post it, so quick repeats collapse
     * into one seek and one spoken position.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int progress = seekBar.getProgress();
            int sourcePosition = timeMapper.toSourceTime(progress);

            MusicServiceManager.getInstance().getMusicPlayService().seekTo(sourcePosition);
            // Playback resumes only when the UI state is not paused. Callers that call pause() on
            // the service without setting isPaused therefore get playback back here.
            if (!isPaused) {
                MusicServiceManager.getInstance().getMusicPlayService().resume();
                MusicServiceManager.getInstance().getMusicPlayService().seekTo(sourcePosition);
            }

            // The "[n2]" prefix goes to the speech service exactly as written.
            SpeakServiceClient.getInstance().speakOnce("[n2]" + formatTime(progress));
        }
    };
    /**
     * The UI's own record of pause state, kept apart from the service. It is set by
     * togglePlayback, pauseIfPlaying, playSelection and editAtCurrent.
     */
    private boolean isPaused = false;
    private boolean awaitingFirstTouch = true;// Whether the next move event starts a new stroke
    private float downX;// X of the stroke's start point
    private float downY;// Y of the stroke's start point
    /**
     * Receives raw key down and up events and reports short taps back through onKeyTap.
     */
    private final KeyTapDetector keyHandler = new KeyTapDetector();

    @Override
    public void onBackPressed() {
        // When unsaved edits exist, the exit waits for the confirm dialog's answer.
        if (confirmExitIfUnsaved()) {
            return;
        }

        saveAndExit();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the service is launched at the end of setup.
        MusicPlayService.setUiCallback(serviceCallback);

        CommonUtils.init(this);
        // Must come before any Config read, since it points Config at its data file.
        Config.setPath(getFilesDir().getAbsolutePath() + "/config.data");
        CommonUtils.initScreenSize(this);

        SpeakServiceClient.getInstance().init(this);
        // The bind result is kept so that onDestroy unbinds only a connection that was actually
        // bound.
        serviceBound = SpeakServiceClient.bindSpeakService(this, MusicServiceManager.connection);
        MusicServiceManager.getInstance().onPlaybackChanged(true);

        SpeakServiceClient.getInstance().speakOnce(getString(R.string.recording_playback));

        mContextHelpString = getString(R.string.music_w);
        setContentView(R.layout.playmusic);

        musicNameText = findViewById(R.id.musicname);
        currentTimeText = findViewById(R.id.currenttime);
        durationText = findViewById(R.id.duration);
        seekBar = findViewById(R.id.seekBar1);

        final Intent intent = getIntent();
        // Required, because SelectionEditor, the duration lookup and RecordDbHelper all depend on
        // this path.
        musicFilePath = intent.getStringExtra("music_file_path");
        timeMapper = new SelectionEditor(this, musicFilePath);

        // Defaults to 0. launch supplies the saved position and launchAtPosition supplies an
        // explicit one.
        final int startPosition = intent.getIntExtra("music_start_pos", 0);
        currentTimeText.setText(CommonUtils.formatDuration(startPosition));
        seekBar.setProgress(startPosition);

        // The value returned by AudioUtil is divided by 1000 and truncated to an int before it
        // becomes the bar's maximum.
        this.duration = (int) (AudioUtil.getAudioDuration(this.musicFilePath) / 1000);
        seekBar.setMax(duration);
        durationText.setText(CommonUtils.formatDuration(duration));
        positionStore = new RecordDbHelper(this, new File(this.musicFilePath));

        audioEdit = intent.getBooleanExtra("audio_edit", false);

        // The whole intent is forwarded, so extras such as play_with_speed reach the service even
        // though this class never reads them.
        MusicPlayService.launchService(this, intent);

        View view = findViewById(R.id.linearlayout);
        final GestureHandler gestureHandler = new GestureHandler(this, view);
        gestureHandler.setFeatureEnabled(true);
        // Pause or continue playback
        gestureHandler.setActionListener(20, new GestureHandler.ActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                togglePlayback();
            }
        });
        // Go back
        gestureHandler.setActionListener(3, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                onBackPressed();
            }
        });
        // A horizontal stroke moves the playback position; the first move event records the start point
        gestureHandler.setActionListener(25, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                if (awaitingFirstTouch) {
                    awaitingFirstTouch = false;
                    downX = e.getX();
                    downY = e.getY();
                } else {
                    int dX = (int) (e.getX() - downX);
                    int dY = (int) (e.getY() - downY);
                    // Skip if it's not a horizontal stroke
                    if (Math.abs(dX) <= Math.abs(dY)) {
                        return;
                    }

                    // The distance is scaled by the speech speed and the bar's maximum. For
                    // example, a distance of 0.1 at speed 2 with a maximum of 60000 gives a step
                    // of 3000. seekBy is called again on every later move event of the stroke.
                    int progress = (int) (touch.getDistance() / SpeakServiceClient.getInstance().getSpeed() * seekBar.getMax());
                    seekBy(progress);
                }
            }
        });
        // Marks the stroke as ended, so the next move event records a new start point.
        gestureHandler.setActionListener(27, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                if (awaitingFirstTouch) {
                    return;
                }
                awaitingFirstTouch = true;
            }
        });
        // Move the playback position backward
        gestureHandler.setActionListener(-9, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                seekBy(-500);
            }
        });
        // Move the playback position forward
        gestureHandler.setActionListener(-8, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                seekBy(500);
            }
        });
        // Set a selection point at the current position
        gestureHandler.setActionListener(23, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                finishSelection();
            }
        });
        // Saves the edited audio through timeMapper.saveAs, and only in edit mode.
        gestureHandler.setActionListener(4, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                startSelection();
            }
        });
        // Jump to the next mark
        gestureHandler.setActionListener(-10, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                jumpToMark(1);
            }
        });
        // Jump to the previous mark
        gestureHandler.setActionListener(-11, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                jumpToMark(-1);
            }
        });
        // Add a mark at the current position
        gestureHandler.setActionListener(21, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                editAtCurrent();
            }
        });
        // Set a selection point at the end
        gestureHandler.setActionListener(2, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                seekToEdge(false);
            }
        });
        // Set a selection point at the start
        gestureHandler.setActionListener(1, new GestureHandler.ActionListener() {

            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureData.GestureTouch touch) {
                seekToEdge(true);
            }
        });
        keyHandler.setListener(this);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending deferred seek so that it cannot reach the service after this activity
        // is gone.
        handler.removeCallbacks(progressUpdater);
        positionStore.close();
        cancelSeekTimer();
        if (serviceBound) {
            unbindService(MusicServiceManager.connection);
        }

        MusicPlayService.setUiCallback(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK goes to the framework, so it still ends in onBackPressed. Every other key is
        // consumed and also fed to keyHandler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        keyHandler.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // A LEFT or RIGHT key held for more than 1000 ms steps the bar by its key
                // increment on each repeated down event, backward for LEFT and forward for RIGHT.
                if (event.getEventTime() - event.getDownTime() > 1000) {
                    int factor = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                    int progress = factor * seekBar.getKeyProgressIncrement();
                    seekBy(progress);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                seekToEdge(true);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                seekToEdge(false);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                finishSelection();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        // Detects a double tap. The first tap of UP, DOWN, STAR or POUND schedules a message in
        // 1000 ms. A second tap within that time finds it pending, removes it, and runs the
        // double-tap action. Removing it first means a third tap starts a new window.
        boolean hasPending = this.handler.hasMessages(keyCode);
        this.handler.removeMessages(keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seekBy(-500);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekBy(500);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                togglePlayback();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (hasPending) {
                    seekToEdge(true);
                } else {
                    this.handler.sendEmptyMessageDelayed(keyCode, 1000);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (hasPending) {
                    seekToEdge(false);
                } else {
                    this.handler.sendEmptyMessageDelayed(keyCode, 1000);
                }
                break;
            case KeyEvent.KEYCODE_STAR:
                if (hasPending) {
                    editAtCurrent();
                } else {
                    this.handler.sendEmptyMessageDelayed(keyCode, 1000);
                }
                break;
            case KeyEvent.KEYCODE_POUND:
                if (hasPending) {
                    startSelection();
                } else {
                    this.handler.sendEmptyMessageDelayed(keyCode, 1000);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }
        keyHandler.onKeyUp(keyCode, event);
        return true;
    }

    /**
     * diff is +1 for the next mark and -1 for the previous one. Spoken feedback is given when
     * there are no marks, or when the move would leave the list.
     */
    private void jumpToMark(int diff) {
        RecordDbHelper dbHelper = this.positionStore;
        List<Mark> marks = this.timeMapper.getMarks(dbHelper);
        if (marks.isEmpty()) {
            Fusion.syncTTS(getString(R.string.no_tags));
            return;
        }

        int progress = seekBar.getProgress();
        int sourcePosition = timeMapper.toSourceTime(progress);

        // Index of the last mark at or before the current position, -1 if none
        int currentIndex = -1;
        // The loop stops at the first mark after the current position, so the marks are expected
        // in ascending order. For example, with marks at 1000, 5000 and 9000 and a position of
        // 6000, the index is 1, so +1 picks 9000 and -1 picks 1000. At position 500 the index is
        // -1, so -1 gives -2 and the user hears the boundary prompt.
        for (int i = 0; i < marks.size() && sourcePosition >= marks.get(i).getPos(); i++) {
            currentIndex = i;
        }

        int index = currentIndex + diff;
        if (index < 0 || index >= marks.size()) {
            Fusion.syncTTS(getString(diff > 0 ? R.string.next_marked : R.string.last_marked));
            return;
        }
        Mark targetMark = marks.get(index);

        sourcePosition = targetMark.getPos();
        progress = timeMapper.toEditedTime(sourcePosition);
        // isPaused is left unchanged. Once the mark title has been spoken, progressUpdater resumes
        // playback if the UI was playing before.
        MusicServiceManager.getInstance().getMusicPlayService().pause();
        seekBar.setProgress(progress);
        SpeakServiceClient.getInstance().speakThenRun(targetMark.getTitle(), new Runnable() {

            @Override
            public void run() {
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 250);
            }
        });
    }

    /**
     * Returns true when a dialog was opened, and the caller then returns without exiting.
     * Confirming leads to saveAndExit, which stores only the position. Declining leaves the
     * activity open.
     */
    private boolean confirmExitIfUnsaved() {
        if (audioEdit && timeMapper.hasEdits()) {
            ConfirmDialog.open(this, getString(R.string.audio_edit_not_saved_w), new FullScreenDialog.onResultListener() {

                @Override
                public void onResult(boolean whichButton) {
                    if (whichButton) {
                        saveAndExit();
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    private void saveAndExit() {
        int progress = seekBar.getProgress();
        // A position within the last 1000 of the end is stored as 0, so the next launch starts
        // from the beginning. For example, with a maximum of 60000, a progress of 59500 is saved
        // as 0.
        if (progress >= seekBar.getMax() - 1000) {
            progress = 0;
        }

        positionStore.setLastPos(progress);
        // Pauses the service's static player directly, if one exists, before finishing.
        MediaPlayer player = MusicPlayService.mediaPlayer;
        if (player != null) {
            player.pause();
        }
        finish();
    }

    private void togglePlayback() {
        // Cancelled first, so at most one timer exists after the toggle.
        cancelSeekTimer();

        int progress = seekBar.getProgress();
        // togglePlayPause reports whether playback is now running. progress was read before the
        // toggle and is what gets announced or seeked to.
        isPaused = !MusicServiceManager.getInstance().getMusicPlayService().togglePlayPause();

        if (isPaused) {
            SpeakServiceClient.getInstance()
                    .speakOnce("[n2]" + this.getString(R.string.pause_recording_w, CommonUtils.formatDurationText(this, progress)));
        } else {
            int sourcePosition = 0;
            // Resuming at the end restarts from source position 0 with the bar reset. Otherwise
            // playback resumes at the mapped position.
            if (seekBar.getProgress() == seekBar.getMax()) {
                seekBar.setProgress(0);
            } else {
                sourcePosition = timeMapper.toSourceTime(progress);
                SpeakServiceClient.getInstance().speakOnce(getString(R.string.goon));
            }
            MusicServiceManager.getInstance().getMusicPlayService().seekTo(sourcePosition);// Jump to the specified position

            // Runs for timeMapper.subtractSelections(duration) ms. Every 100 ms it jumps past any
            // selection that contains the service position, so deleted ranges are not heard.
            timer = new CountDownTimer(timeMapper.subtractSelections(this.duration), 100) {

                @Override
                public void onFinish() {
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Skip over selections while playing
                    int currentPosition = MusicServiceManager.getInstance().getMusicPlayService()
                            .getPosition();
                    // Determine which selection the current playback position is in
                    Selection selection = timeMapper.findSelection(currentPosition);
                    if (selection != null) {
                        MusicServiceManager.getInstance().getMusicPlayService().seekTo(selection.getAudioEndPos());
                    }
                }
            };

            timer.start();
        }
    }

    /**
     * Refreshes, rather than closes, the dialog saved by playSelection. Returns true only if that
     * dialog exists and is showing.
     */
    private boolean dismissPendingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.refresh();
            return true;
        }
        return false;
    }

    private void startSelection() {
        if (audioEdit) {
            timeMapper.saveAs(this, positionStore, musicFilePath);
        }
    }

    private void finishSelection() {
        // Requires edit mode and a paused state. The point is taken from the bar, in edited time.
        if (audioEdit && isPaused) {
            int progress = seekBar.getProgress();
            timeMapper.setSelectionPoint(this, progress);
        }
    }

    /**
     * Treats position as milliseconds. The hour part is omitted when it is 0, minutes are always
     * included, and the seconds use a different unit string when the remainder is at least 450 ms.
     * For example, 3725600 gives hour 1, min 2 written with a leading zero (because an hour is
     * present), sec 5 with a leading zero, and a remainder of 600, so the time5_seconds string is
     * used.
     */
    private String formatTime(int position) {
        String text = "";

        int hour = position / (1000 * 60 * 60);
        if (hour > 0) {
            text = hour + getString(R.string.hours);
        }
        position -= hour * 1000 * 60 * 60;

        int min = position / (1000 * 60);
        if (min < 10 && hour > 0) {
            text += getString(R.string.zero) + min + getString(R.string.min);
        } else {
            text += min + getString(R.string.min);
        }

        int sec = position / 1000 - min * 60;
        boolean rounded = (position % 1000) >= 450;
        if (sec < 10) {
            text = text + getString(R.string.zero) + sec + (rounded ? getString(R.string.time5_seconds) : getString(R.string.seconds));
        } else {
            text = text + sec + (rounded ? getString(R.string.time5_seconds) : getString(R.string.seconds));
        }

        return text;
    }

    /**
     * Does not move playback. It sets a selection point at 0 or at the bar's maximum, and only in
     * edit mode once timeMapper has a start.
     */
    private void seekToEdge(boolean start) {
        if (audioEdit && timeMapper.hasStart()) {
            if (start) {
                timeMapper.setSelectionPoint(this, 0);
            } else {
                timeMapper.setSelectionPoint(this, seekBar.getMax());
            }
        }
    }

    private void seekBy(int interval) {
        MusicServiceManager.getInstance().getMusicPlayService().pause();
        // The result is clamped to the range from 0 to the maximum. For example, progress 200 with
        // -500 gives 0. Landing on the maximum triggers the listener's end-of-playback handling,
        // which sets isPaused, so the deferred seek will not resume.
        int newIndex = seekBar.getProgress() + interval;
        if (newIndex > seekBar.getMax()) {
            newIndex = seekBar.getMax();
        } else if (newIndex < 0) {
            newIndex = 0;
        }
        seekBar.setProgress(newIndex);
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 250);
    }

    /**
     * Works as a toggle for the dialog. If audio is playing, it pauses and refreshes the dialog.
     * Otherwise it plays from the selection's start, or from the current bar position if that lies
     * strictly inside the selection.
     */
    public void playSelection(final Selection selection, final MenuDialog dialog) {
        if (pauseIfPlaying()) {
            Fusion.syncForceTTS(getString(R.string.pause));
            dialog.refresh();
            return;
        }
        isPaused = false;

        int progress = selection.getStartPos();
        long remaining = selection.getSelectDuration();

        // Check whether to start playing from the middle when playing a selection
        if (seekBar.getProgress() > progress && seekBar.getProgress() < selection.getEndPos()) {
            // Only the rest of the selection is timed. For example, with a selection from 10000 to
            // 20000 and the bar at 15000, the timer runs for 5000.
            remaining = selection.getEndPos() - seekBar.getProgress();
        } else {
            seekBar.setProgress(progress);
            MusicServiceManager.getInstance().getMusicPlayService().seekTo(timeMapper.toSourceTime(progress));
        }

        this.dialog = dialog;
        // Playback was not running here, because pauseIfPlaying returned false, so the toggle
        // starts it.
        MusicServiceManager.getInstance().getMusicPlayService().togglePlayPause();
        dismissPendingDialog();

        timer = new CountDownTimer(remaining, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                SpeakServiceClient.getInstance().speakOnce(getString(R.string.tap_to_play_bug_lis));
                // Setting the bar to the selection end happens before the pause. If that end
                // equals the bar's maximum, the listener's end handling also runs.
                seekBar.setProgress(selection.getEndPos());// Move to the end position of the selection
                pauseIfPlaying();
                dismissPendingDialog();
                isPaused = true;
            }
        };
        timer.start();
    }

    public boolean pauseIfPlaying() {
        // Always cancels the timer, even when nothing is playing. Returns true only if the service
        // was playing and has now been paused.
        cancelSeekTimer();
        if (MusicServiceManager.getInstance().getMusicPlayService().isPlaying()) {
            MusicServiceManager.getInstance().getMusicPlayService().pause();
            this.isPaused = true;
            return true;
        }
        return false;
    }

    private void editAtCurrent() {
        MusicServiceManager.getInstance().getMusicPlayService().pause();
        isPaused = true;
        // The mark uses the service's source position, not the bar. The audioEdit flag is passed
        // on to timeMapper.
        int sourcePosition = MusicServiceManager.getInstance().getMusicPlayService().getPosition();
        RecordDbHelper dbHelper = positionStore;
        timeMapper.addMark(this, dbHelper, sourcePosition, audioEdit);
    }

    /**
     * Does nothing for anything that is not a regular file. No start position is supplied, so
     * playback begins at 0.
     */
    public static void launchForEditing(Activity activity, File file) {
        if (!file.isFile()) {
            return;
        }

        Intent intent = new Intent(activity, MusicPlayUI.class);
        intent.putExtra("music_file_path", file.getAbsolutePath());
        intent.putExtra("audio_edit", true);
        activity.startActivity(intent);
    }

    private void cancelSeekTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    public void deleteSelection(Selection selection) {
        pauseIfPlaying();// Pause when deleting

        int max = seekBar.getMax();
        // The bar shrinks by the selection length. For example, a maximum of 60000 and a selection
        // of 5000 give 55000. The bar then moves to the selection's start.
        int newMax = max - selection.getSelectDuration();
        seekBar.setMax(newMax);
        durationText.setText(CommonUtils.formatDuration(newMax));

        int startPos = selection.getStartPos();
        seekBar.setProgress(startPos);

        Fusion.syncTTS(getString(R.string.deleted));
    }

    public void saveSelectionAs(String fileName, final Selection selection) {

        final File source = new File(this.musicFilePath);

        // The cut runs in the background from the selection's source start to its source end.
        // doInBackground returns 200 on success and -1 on failure. On success, the user hears a
        // confirmation and the new file is passed to RecordService.scanMediaFile.
        AsyncTaskDialog.open(this, null, getString(R.string.save), new IAsyncTask() {
            File parentDir = source.getParentFile();

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                // Only one directory level is created if the parent is missing.
                if (!parentDir.isDirectory()) {
                    parentDir.mkdir();
                }

                File outputFile = new File(parentDir, fileName);
                if (AudioUtil.cutAudio(musicFilePath, outputFile.getAbsolutePath(), selection.getAudioStartPos(),
                        selection.getAudioEndPos())) {
                    return 200;
                }
                return -1;
            }

            @Override
            public boolean onFail(int e) {
                return false;
            }

            @Override
            public boolean onSuccess() {
                Fusion.syncTTS(getString(R.string.saved_successfully));
                File outputFile = new File(parentDir, fileName);
                RecordService.scanMediaFile(MusicPlayUI.this, outputFile.getAbsolutePath());
                return true;
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    public static void launch(Activity activity, File selectedItem) {
        if (!selectedItem.isFile()) {
            return;
        }

        Intent intent = new Intent(activity, MusicPlayUI.class);
        intent.putExtra("music_file_path", selectedItem.getAbsolutePath());

        // Unless the "use_last_pos" setting is false (it defaults to true), the position stored by
        // saveAndExit is read through a short-lived RecordDbHelper, which is closed before the
        // activity starts.
        if (Config.getInstance().valueOr("use_last_pos", true)) {
            RecordDbHelper positionStore = new RecordDbHelper(activity, selectedItem);
            intent.putExtra("music_start_pos", positionStore.getLastPos());
            positionStore.close();
        }

        activity.startActivity(intent);
    }

    public static void launchWithSpeed(Activity activity, File selectedItem, float playSpeed) {
        if (!selectedItem.isFile()) {
            return;
        }

        Intent intent = new Intent(activity, MusicPlayUI.class);
        intent.putExtra("music_file_path", selectedItem.getAbsolutePath());
        // This class never reads this extra. It travels with the intent that onCreate forwards to
        // MusicPlayService.launchService.
        intent.putExtra("play_with_speed", playSpeed);

        activity.startActivity(intent);
    }

    public static void launchAtPosition(Activity activity, File selectedItem, int pos) {
        if (!selectedItem.isFile()) {
            return;
        }

        Intent intent = new Intent(activity, MusicPlayUI.class);
        intent.putExtra("music_file_path", selectedItem.getAbsolutePath());
        // An explicit position, which replaces any saved one.
        intent.putExtra("music_start_pos", pos);

        activity.startActivity(intent);
    }

    /**
     * Lets the service notify this UI. The implementation here ignores repeatCount and
     * playAndSeek.
     */
    interface PlaybackCallback {
        void onTrackChanged(String name, int repeatCount, int startPosition, boolean playAndSeek);

        void onClosed();

    }

}
