package com.elvator.automationtools;

import com.elvator.tools.tasks.IndependentTask;

import java.util.List;

/**
 * Told on the main thread when AutomationApplication has run a task list.
 */
public interface TaskCompletionListener {
	void onTasksFinished(List<IndependentTask> tasks);
}
