/*
 * Runs a task list through AutomationApplication's worker handler under Robolectric, with a speech
 * service object connected through a list activity's ServiceConnection. It checks the whole run:
 * every task executes in order, and the listener receives the same list exactly once. Each task
 * must end in its expected check state, the service's input-method flag must be back on
 * afterwards, and a closing announcement must be spoken last.
 */
package com.elvator.automationtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ServiceConnection;

import com.elvator.common.SpeakServiceClient;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.tools.tasks.IndependentTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import speak.service.aidl.IResultListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = AutomationApplication.class)
public class AutomationApplicationTest {

	/**
	 * Test task that logs its id together with the input-method flag it reads from the service,
	 * then returns a fixed outcome.
	 */
	static class Step extends IndependentTask {
		final List<String> log;
		final boolean ok;

		Step(int taskId, boolean ignoreCheckState, boolean ok, List<String> log) {
			super(taskId, 0, 0, ignoreCheckState);
			this.ok = ok;
			this.log = log;
		}

		@Override
		public boolean execute(SpeakServiceClient client) {
			log.add(getTaskId() + (client.getRemoteBool("FirstOpenInputMethod", true) ? " on" : " off"));
			return ok;
		}

		@Override
		public void signalLoopTaskComplete(int loopId, int result) {
		}

		int state() {
			return checkState;
		}
	}

	@Test
	public void postedTaskListRunsOnTheWorkerAndItsCompletionReachesTheListener() throws Exception {
		final List<String> spoken = Collections.synchronizedList(new ArrayList<String>());
		SpeechServiceStandIn speech = new SpeechServiceStandIn() {
			@Override
			public void speak(String text, int priority, int mode, IResultListener listener) {
				spoken.add(text);
				super.speak(text, priority, mode, listener);
			}
		};
		// The connection is taken from a built list activity; connecting speech through it gives
		// the running tasks a service to read the flag from.
		ServiceConnection connection = ReflectionHelpers.getField(Robolectric.buildActivity(CommonListActivity.class).get(), "mConnection");
		connection.onServiceConnected(null, speech);
		AutomationApplication app = (AutomationApplication) RuntimeEnvironment.getApplication();
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		List<IndependentTask> tasks = new ArrayList<IndependentTask>(Arrays.asList(
				new Step(1, false, true, log), new Step(2, true, true, log), new Step(3, false, false, log)));
		final List<List<IndependentTask>> finished = new ArrayList<List<IndependentTask>>();

		// Message code 1 carries an Object array holding the task list and a completion listener;
		// finished::add records each list that is handed back.
		app.getWorkerHandler().obtainMessage(1, new Object[] {tasks, (TaskCompletionListener) finished::add}).sendToTarget();
		// Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
		// round so that work posted to it can run.
		for (int i = 0; i < 500 && finished.isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}

		assertEquals(1, finished.size());
		assertSame(tasks, finished.get(0));
		// the input-method flag is off during the run and back on after it
		assertEquals("[1 off, 2 off, 3 off]", log.toString());
		assertTrue(speech.getBool("FirstOpenInputMethod", false));
		// Expected check states after the run: 1 for the first task, 2 for the task built with
		// ignoreCheckState true, and 0 for the task whose execute returned false.
		assertEquals(Arrays.asList(1, 2, 0), Arrays.asList(
				((Step) tasks.get(0)).state(), ((Step) tasks.get(1)).state(), ((Step) tasks.get(2)).state()));
		// The closing announcement must be the last text spoken, not just one of them.
		assertTrue(spoken.toString(), spoken.get(spoken.size() - 1).endsWith("自动化配置完成"));
		connection.onServiceDisconnected(null);
	}
}
