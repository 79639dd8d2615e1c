/*
 * A Runnable carrying a task type, a string parameter and the pause to wait after it runs; run
 * does nothing here, so any behaviour comes from subclasses overriding it.
 */
package com.elvator.accessibility;

public class SingleTask implements Runnable {
	private int delayAfterRun = 500; // 执行一次SingleTask后执行下一次的时间间隔。
	public SingleTask() {
	}
	public SingleTask(int delayAfterTaskRun) {
		this.delayAfterRun = delayAfterTaskRun;
	}

	/**
	 * The type constructors leave the delay at its default of 500.
	 */
	public SingleTask(TaskType type) {
		this.type = type;
	}

	public SingleTask(TaskType type, String parameter) {
		this.type = type;
		this.parameter = parameter;
	}

	// 子类可以覆盖run方法，实现自己的功能。
	@Override
	public void run() {

	}

	public int getDelayAfterRun() {
		return delayAfterRun;
	}

	public String getParameter() {
		return parameter;
	}

	public TaskType getType() {
		return type;
	}

	public void setDelayAfterRun(int delayAfterRun) {
		this.delayAfterRun = delayAfterRun;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setType(TaskType type) {
		this.type = type;
	}

	private TaskType type;
	private String parameter;

}
