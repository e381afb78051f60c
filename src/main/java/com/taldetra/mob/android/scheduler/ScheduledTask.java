package com.taldetra.mob.android.scheduler;

/**
 * TaldeTra Mobile Scheduler Notifications.<br>
 * <br>
 * POJO to hold the basic scheduled task data (for database persistence)<br>
 * <br>
 */


public class ScheduledTask {

	public String taskClassName;
	public String cron;
	public boolean deliverAsapOnDelay;
	public boolean enabled = true;
	public boolean paused = false;
	
	int autoPauseHours = 0;

	public ScheduledTask(String taskClassName, String schedulingPatternString, boolean deliverAsapOnDelay) {
		this.taskClassName = taskClassName;
		this.cron = schedulingPatternString;
		this.deliverAsapOnDelay = deliverAsapOnDelay;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public int getAutoPauseHours() {
		return autoPauseHours;
	}

	public void setAutoPauseHours(int autoPauseHours) {
		this.autoPauseHours = autoPauseHours;
	}


}
