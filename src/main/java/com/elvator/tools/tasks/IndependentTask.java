package com.elvator.tools.tasks;

import com.elvator.common.SpeakServiceClient;

/**
 * One step of an automation run (AutomationApplication.runTasks), done on the run's worker thread.
 * taskId names it (Conditions.getGroupIdByTaskId gives its group), a prepareId from 30 to 50 moves it
 * right behind the leading tasks of group 0, and loopId names the loop whose outcome reaches it through
 * signalLoopTaskComplete. What a task does is its subclass's.
 */
public abstract class IndependentTask {
	private final int taskId;
	private final int prepareId;
	private final int loopId;
	private final boolean ignoreCheckState;
	/** Set after a successful run: 1, or 2 when the task's check is ignored. */
	protected int checkState;

	public IndependentTask(int taskId, int prepareId, int loopId, boolean ignoreCheckState) {
		this.taskId = taskId;
		this.prepareId = prepareId;
		this.loopId = loopId;
		this.ignoreCheckState = ignoreCheckState;
	}

	/**
	 * Runs the task; true when it succeeded.
	 */
	public abstract boolean execute(SpeakServiceClient client);

	/**
	 * The outcome of a loop, reported from another thread: -1 done, 0 failed.
	 */
	public abstract void signalLoopTaskComplete(int loopId, int result);

	public int getTaskId() {
		return taskId;
	}

	public int getPrepareId() {
		return prepareId;
	}

	public int getLoopId() {
		return loopId;
	}

	public boolean isIgnoreCheckState() {
		return ignoreCheckState;
	}

	public void setCheckState(int checkState) {
		this.checkState = checkState;
	}
}
