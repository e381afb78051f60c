package com.taldetra.mob.android.scheduler;

import android.content.ContextWrapper;

/**
 * TaldeTra Mobile Scheduler Notifications.<br>
 * <br>
 * Scheduled task interface.<br>
 * Task implementers must have a default constructor (no params)<br>
 * and must implement doWork.<br>
 * <br>
 */
public interface Task {

	/**
	 * Implement to execute scheduled task.<br> 
	 * Result should contain the message to display.
	 *
	 */
	public TaskResult doWork(ContextWrapper context);
	
	/**
	 * Implement to return the human readable name of your task (for scheduling settings).<br> 
	 * 
	 */
	public String getTitle();
	
	/**
	 * Return a human-understandable identifier of your task. This method is used, for example
	 * to store analytics data
	 * 
	 * @return
	 * 		the task identifier
	 */
	public String getId();

}
