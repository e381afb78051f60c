/*
 * Holds the content and delivery options of one user notification: status bar text, panel title
 * and text, icon, priority, sound, vibration, LED, click-intent settings, tags, flags and optional
 * child messages. Most setters return this, so options can be chained after a constructor. The
 * sound, vibration and LED choices are only marked as set once setNotificationSettings has run,
 * which getNotificationTypeSet reports as 1 instead of 0. An arbitrary Intent is stored as the
 * byte array produced by Notification.intentToByteArray.
 */
package com.taldetra.mob.android.scheduler;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.taldetra.mob.android.scheduler.db.model.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * A NotificationMessage is what you should enqueue when you need to notify the
 * user about a new "something happened"...
 */
public class NotificationMessage {
	private String statusBarMessage;
	private String notificationPanelTitle;
	private String notificationPanelText;
	private int priority;
	private int notificationIconResource = 0;
	private boolean doVibrate = false;
	private boolean doSound = false;
	private boolean doLed = false;
	/**
	 * Stays 0 until setNotificationSettings sets it to 1; it is read through
	 * getNotificationTypeSet.
	 */
	private int notificationSettingsEnabled = 0;
	private boolean notificationStatusBarEnabled;
	/**
	 * Serialized form of the Intent passed to setIntent; null until that is called.
	 */
	private byte[] intentByteArray;

	/**
	 * To give a type to the notification so that the Notifier can use this
	 * information.
	 */
	String notificationType = null;
	int ledColor = 0xffff00ff;
	String sound = "content://settings/system/notification_sound";
	int number = 0;
	Class<?> notificationClickIntentClass;
	/**
	 * Default click flags start the activity in a new task when needed and bring an existing
	 * instance to the top instead of stacking another copy.
	 */
	int notificationClickIntentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
	Bundle notificationClickIntentBundle = new Bundle();
	/**
	 * FLAG_CANCEL_CURRENT cancels any matching existing PendingIntent before a new one is made, so
	 * the new extras take effect.
	 */
	int notificationPendingIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
	int notificationId = 0;


	private String[] tags;
	public String bgColor;
	int flags = 0;
	int RED_FLAG = 1;
	int BLUE_FLAG = 2;
	int GREEN_FLAG = 3;
	int YELLOW_FLAG = 4;
	int PURPLE_FLAG = 5;
	int flagResource = 0;

	long time;
	protected Long dbId;
	/**
	 * Null until addNotificationElement or setNotificationElements is called.
	 */
	List<NotificationMessage> notificationElements;

	public List<NotificationMessage> getNotificationElements() {
		return notificationElements;
	}

	public void setNotificationElements(List<NotificationMessage> notificationElements) {
		this.notificationElements = notificationElements;
	}

	public NotificationMessage addNotificationElement(
			NotificationMessage notificationElement) {
		// The list is created on the first added element; the method returns this for chaining.
		if (notificationElements == null)
			notificationElements = new ArrayList<NotificationMessage>();
		notificationElements.add(notificationElement);
		return this;
	}

	/**
	 * Creates a new message with a title (for the status bar message) and a
	 * subtitle Sets the notification type as null. If you want to use the
	 * notification type use the other constructors.
	 */
	public NotificationMessage(String title, String subtitle) {
		// The title serves as both the status bar message and the panel title, and the icon stays
		// 0.
		this.notificationType = null;
		this.statusBarMessage = title;
		this.notificationPanelTitle = title;
		this.notificationPanelText = subtitle;
		this.notificationIconResource = 0;
	}

	/**
	 * Creates a new message with a status bar message, a title and a text.
	 * Sets the notification type as null.
	 */
	public NotificationMessage(String statusBarMessage, String title, String text, int notificationIconResource) {
		// Delegates to the five-argument constructor with a null notification type.
		this(null, statusBarMessage, title, text, notificationIconResource);
	}

	public NotificationMessage(String notificationType, String statusBarMessage, String title, String text,
			int notificationIconResource) {
		this.notificationType = notificationType;
		this.statusBarMessage = statusBarMessage;
		this.notificationPanelTitle = title;
		this.notificationPanelText = text;
		this.notificationIconResource = notificationIconResource;
	}

	public NotificationMessage setTags(String... tags) {
		this.tags = tags;
		return this;
	}

	public String[] getTags() {
		return tags;
	}

	public int getFlagResource() {
		return flagResource;
	}

	public void setFlagResource(int flagResource) {
		this.flagResource = flagResource;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public long getTime() {
		// An unset or non-positive time reads as the current time on each call, so two reads can
		// differ.
		return (time > 0) ? time : System.currentTimeMillis();
	}

	public String getStatusBarMessage() {
		return statusBarMessage;
	}

	public void setStatusBarMessage(String statusBarMessage) {
		this.statusBarMessage = statusBarMessage;
	}

	public String getNotificationPanelText() {
		return notificationPanelText;
	}

	public String getNotificationPanelTitle() {
		return notificationPanelTitle;
	}

	public NotificationMessage setNumber(int number) {
		this.number = number;
		return this;
	}

	public NotificationMessage setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public NotificationMessage setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	public NotificationMessage setSound(String soundUri) {
		this.sound = soundUri;
		return this;
	}

	public NotificationMessage setNotificationIconResource(int resId) {
		this.notificationIconResource = resId;
		return this;
	}

	// Notification settings are enabled only if data is set with setNotificationSettings
	public int getNotificationTypeSet() {
		return notificationSettingsEnabled;
	}

	public boolean isNotificationStatusBarEnabled() {
		return notificationStatusBarEnabled;
	}

	public void setNotificationStatusBarEnabled(boolean enabled) {
		this.notificationStatusBarEnabled = enabled;
	}

	/**
	 * Example: setNotificationSettings(true, false, true) enables sound and LED, disables
	 * vibration, and marks the settings as set.
	 */
	public NotificationMessage setNotificationSettings(boolean doSound, boolean doVibrate, boolean doLed) {
		notificationSettingsEnabled = 1;
		this.doVibrate = doVibrate;
		this.doSound = doSound;
		this.doLed = doLed;
		return this;
	}

	public NotificationMessage setNotificationClickIntentBundle(Bundle bundle) {
		// Replaces the default empty Bundle; passing null leaves the message with no bundle.
		this.notificationClickIntentBundle = bundle;
		return this;
	}

	public NotificationMessage setNotificationClickIntentClass(Class<?> intentClass) {
		this.notificationClickIntentClass = intentClass;
		return this;
	}

	public NotificationMessage setNotificationId(int id) {
		this.notificationId = id;
		return this;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public int getPriority() {
		return priority;
	}

	public int getNotificationIconResource() {
		return notificationIconResource;
	}

	public boolean isDoVibrate() {
		return doVibrate;
	}

	public boolean isDoSound() {
		return doSound;
	}

	public boolean isDoLed() {
		return doLed;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public int getLedColor() {
		return ledColor;
	}

	public String getSound() {
		return sound;
	}

	public int getNumber() {
		return number;
	}

	public void setIntent(Intent intent) {
		// Converts at call time, so later changes to the Intent object are not reflected in the
		// stored bytes.
		this.intentByteArray = Notification.intentToByteArray(intent);
	}
	
	public byte[] getIntent() {
		return intentByteArray;
	}
}
