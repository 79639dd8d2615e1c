/*
 * Runs batches of automation tasks on a background thread while a message handler coordinates
 * downloads, speech and completion callbacks. A caller posts what 1 with a {task list, listener}
 * array to the worker handler. runTasks executes each task in order while holding a wake lock, and
 * what 1100 then forwards the same array to the message handler, which invokes the listener.
 * During a run, download messages 1000, 1, 2 and 3 and the condition poll 1200 act on currentTask
 * through signalLoopTaskComplete, which reports -1 for success and 0 for failure.
 */
package com.elvator.automationtools;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;

import com.elvator.common.CommonUtils;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.SpeechCallback;
import com.elvator.common.WeakHandler;
import com.elvator.common.file.ApkInfoReader;
import com.elvator.common.file.Md5Utils;
import com.elvator.tools.tasks.Conditions;
import com.elvator.tools.tasks.DownloadInfo;
import com.elvator.tools.tasks.IndependentTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutomationApplication extends Application {

  private PowerManager.WakeLock wakeLock;
  /**
   * Set only while runTasks executes a task, and read from the message handler. Readers copy it to
   * a local so the null check and the call use one reference even if the worker clears the field
   * in between.
   */
  private IndependentTask currentTask = null;
  private final AppMessageHandler messageHandler = new AppMessageHandler(this);
  private Handler workerHandler;

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate() {
    super.onCreate();

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "MainApplication");
    HandlerThread handlerThread = new HandlerThread("TaskWorker");
    handlerThread.start();
    workerHandler = new Handler(handlerThread.getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 1) {
          Object[] params = (Object[]) msg.obj;
          // noinspection unchecked
          List<IndependentTask> tasks = (List<IndependentTask>) params[0];
          TaskCompletionListener completionListener = (TaskCompletionListener) params[1];

          runTasks(tasks, completionListener);
          // Posted only after runTasks returns, so the listener runs once every task has finished
          // or the run has stopped early.
          messageHandler.obtainMessage(1100, params).sendToTarget();
        }
      }
    };
  }

  public void speak(String text, SpeechCallback callback) {
    SpeakServiceClient.getInstance().speakIdWithCallback(0, text, callback);
  }

  public void signalLoopTaskComplete(int loopId, int result) {
    IndependentTask task = currentTask;
    if (task != null) {
      task.signalLoopTaskComplete(loopId, result);
    }
  }

  public void announce(String text, SpeechCallback callback) {
    SpeakServiceClient.getInstance().speakIdCallback(0, text, callback);
  }

  private static final class AppMessageHandler extends WeakHandler<AutomationApplication> {

    /**
     * Set by what 1000, then consumed and cleared by what 1 or 3. A 1 or 3 that arrives with no
     * earlier 1000 passes null, which both callees ignore.
     */
    private DownloadInfo pendingDownload = null;

    public AppMessageHandler(AutomationApplication owner) {
      super(owner);
    }

    @Override
    protected void handleMessage(Message msg, AutomationApplication owner) {
      switch (msg.what) {
        case 3: // Download failed
          owner.onDownloadFailed(pendingDownload);
          pendingDownload = null;
          break;
        case 1: // Download finished, verify and install
          owner.verifyAndInstall(pendingDownload);
          pendingDownload = null;
          break;
        case 2: // Download task progress
          // arg1 carries the download percentage, which is spoken as a progress phrase.
          owner.speak("已下载百分之" + msg.arg1, null);
          break;
        case 1000: // Download info for the current task
          pendingDownload = (DownloadInfo) msg.obj;
          break;
        case 1100: // Whole task finish
          Object[] params = (Object[]) msg.obj;
          // noinspection unchecked
          List<IndependentTask> tasks = (List<IndependentTask>) params[0];
          TaskCompletionListener completionListener = (TaskCompletionListener) params[1];
          completionListener.onTasksFinished(tasks);
          break;
        case 1200: // Re-check the condition of the current loop task
          owner.pollLoopTaskCondition();
          break;
      }
    }

  }


  private void verifyAndInstall(DownloadInfo downloadInfo) {
    if (downloadInfo != null) {
      String path = Conditions.getDownloadDir(this) + downloadInfo.mDownloadFileName;
      ApkInfoReader apkInfoReader = ApkInfoReader.open(this, path);
      String pkgName = apkInfoReader.getPackageName();
      String fileMD5 = Md5Utils.fileMd5(path);
      long fileSize = apkInfoReader.getSize();
      // The size check tolerates a difference under 512 bytes: an expected 10000 accepts 10400
      // (difference 400) but rejects 10600. Size, MD5 and package name must all match before
      // installing; otherwise the file is deleted and the loop task gets 0.
      if (Math.abs(downloadInfo.mFileSize - fileSize) < 512
              && fileMD5.equals(downloadInfo.mFileMD5)
              && downloadInfo.mPkgName.equals(pkgName)) {
        CommonUtils.installDownloadedApk(downloadInfo.mActivity, downloadInfo.mDownloadFileName, downloadInfo.mLoopId);
        signalLoopTaskComplete(downloadInfo.mLoopId, -1);
      } else {
        apkInfoReader.delete();
        signalLoopTaskComplete(downloadInfo.mLoopId, 0);
      }
    }

  }

  private void pollLoopTaskCondition() {
    IndependentTask task = currentTask;
    if (task != null) {
      int loopId = task.getLoopId();
      // Only loop ids 1 and 2 poll. The check repeats every second until Conditions.ifByID(this,
      // 2) holds, then reports success.
      if (loopId == 1 || loopId == 2) {
        if (Conditions.ifByID(this, 2)) {
          signalLoopTaskComplete(loopId, -1);
        } else {
          messageHandler.sendEmptyMessageDelayed(1200, 1000);
        }
      }
    }
  }

  public Handler getHandler() {
    return messageHandler;
  }

  /**
   * Runs a task list posted as what 1 with {task list, listener}.
   */
  public Handler getWorkerHandler() {
    return workerHandler;
  }

  private void runTasks(List<IndependentTask> tasks, TaskCompletionListener completionListener) {
    boolean completeNormally = true;
    // Acquiring only when the lock is not already held keeps its reference count at one, so the
    // single release at the end frees it.
    if (!wakeLock.isHeld()) {
      wakeLock.acquire();
    }

    SpeakServiceClient settingsManager = SpeakServiceClient.getInstance();
    // Both remote flags are switched off for the run. Afterwards each is set back to true only if
    // it was true before.
    boolean scanOpenAFEnable = settingsManager.getRemoteBool("FirstOpenInputMethod", true);
    settingsManager.setRemoteBool("FirstOpenInputMethod", false);
    boolean lruAFEnable = SpeakServiceClient.getInstance().getRemoteBool("LruAFEnable", true);
    SpeakServiceClient.getInstance().setRemoteBool("LruAFEnable", false);


    // Move tasks with prepare ids 30 to 50 right behind the leading tasks of group 0
    List<IndependentTask> migrateTasks = new ArrayList<>();
    for (Iterator<IndependentTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
      IndependentTask task = iterator.next();
      int prepareId = task.getPrepareId();
      // Tasks with prepare ids 30 to 50 keep their relative order and are reinserted after the
      // leading run of group-0 tasks. For example, groups [0, 0, 1] put them at index 2, and if
      // every task is in group 0 they go to the end. The list must support removal and insertion.
      if (prepareId >= 30 && prepareId <= 50) {
        iterator.remove();
        migrateTasks.add(task);
      }
    }
    if (!migrateTasks.isEmpty()) {
      int location = 0;
      for (Iterator<IndependentTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
        IndependentTask task = iterator.next();
        int groupId = Conditions.getGroupIdByTaskId(task.getTaskId());
        if (groupId != 0) {
          break;
        }
        location++;
      }
      tasks.addAll(location, migrateTasks);
    }


    for (int i = 0; i < tasks.size(); i++) {
      currentTask = tasks.get(i);
      int loopId = currentTask.getLoopId();
      scheduleConditionCheck(loopId);
      // On success, checkState becomes 2 when the task ignores checking and 1 otherwise. A failed
      // install task stops the remaining tasks and selects the error announcement; other failures
      // just move on to the next task.
      if (currentTask.execute(SpeakServiceClient.getInstance())) {
        int checkState = currentTask.isIgnoreCheckState() ? 2 : 1;
        currentTask.setCheckState(checkState);
      } else {
        if (Conditions.isInstallTask(loopId)) { // install failed
          completeNormally = false;
          currentTask = null;
          break;
        }
      }
      currentTask = null;
    }

    if (lruAFEnable) {
      SpeakServiceClient.getInstance().setRemoteBool("LruAFEnable", lruAFEnable);
    }
    if (scanOpenAFEnable) {
      SpeakServiceClient.getInstance().setRemoteBool("FirstOpenInputMethod", scanOpenAFEnable);
    }

    if (wakeLock.isHeld()) {
      wakeLock.release();
    }

    String speakText = completeNormally ? "自动化配置完成" : "下载安装出错，请稍后再试！";
    announce(speakText, null);
  }

  private void onDownloadFailed(DownloadInfo downloadInfo) {
    // Speaks a network failure message, then reports 0 for the pending loop task when download
    // info exists.
    speak("网络连接失败，请检查网络后再试！", null);
    if (downloadInfo != null) {
      signalLoopTaskComplete(downloadInfo.mLoopId, 0);
    }
  }

  /**
   * Checks the condition once before the task runs and, if it is unmet, starts polling through
   * what 1200 after two seconds.
   */
  private void scheduleConditionCheck(int loopId) {
    if (loopId == 1 || loopId == 2) {
      if (!Conditions.ifByID(this, 2)) {
        messageHandler.sendEmptyMessageDelayed(1200, 2000);
      }
    }
  }


}
