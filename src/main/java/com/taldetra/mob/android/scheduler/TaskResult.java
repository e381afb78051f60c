package com.taldetra.mob.android.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * TaldeTra Mobile Scheduler Notifications.<br>
 * <br>
 * Task execution result <br>
 *
 */

public class TaskResult {


	public enum RetryPolicy {
		CONTINUE_NO_RETRY, WAIT_FIX, WAIT_EXPONENTIAL, ABORT
	}

	List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
	int status;
	String statusMessage;

	/**
	 * If we get an error we can decide how to handle retrying.<br>
	 * WAIT_FIX will wait for a predefined amount based on fixRetryMillis and retry the task.<br>
	 * WAIT_EXPONENTIAL will retry the task, doubling the wait (starting from exponentialRetryMillis) at each error<br>
	 * CONTINUE_NO_RETRY won't schedule retry and will continue with scheduling pattern.<br> 
	 * ABORT will stop the task without scheduling a retry or the next run.<br>
	 */
	int fixRetryMillis = 5 * 60 * 1000;
	int exponentialRetryMillis = 60 * 1000;
	RetryPolicy retry = RetryPolicy.WAIT_EXPONENTIAL;

	public void setRetry(RetryPolicy retry) {
		this.retry = retry;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void addMessage(NotificationMessage msg) {
		messages.add(msg);
	}

	public List<NotificationMessage> getMessages() {
		return messages;
	}

	public RetryPolicy getRetry() {
		return retry;
	}

	public boolean isError() {
		if (status != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sum of the number of items of all messages.
	 */
	public int countTotal() {
		int tot = 0;
		for (NotificationMessage m : messages) {
			tot += m.number;
		}
		return tot;
	}

}
