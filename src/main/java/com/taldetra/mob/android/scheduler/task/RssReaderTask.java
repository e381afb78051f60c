/*
 * Downloads a feed whose URL sits in the default SharedPreferences, parses it with a SAX reader
 * driven by GenericRssParser, and turns the new entries into NotificationMessage objects added to
 * the res TaskResult. Before parsing, the id of the first entry saved by the previous run is
 * handed to the handler through setLastResult. After parsing, the first entry of the new results
 * is saved as the next marker. doWork has to run before createNotificationMessages, which reads
 * parsedResults and the handler's result. res is created once per task object, and every doWork
 * call returns it without clearing it here.
 */
package com.taldetra.mob.android.scheduler.task;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.GenericRssParser;
import com.taldetra.mob.android.scheduler.GenericRssParser.SingleResult;
import com.taldetra.mob.android.scheduler.NotificationMessage;
import com.taldetra.mob.android.scheduler.Task;
import com.taldetra.mob.android.scheduler.TaskResult;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReaderTask implements Task {
	protected static final String PREFS_KEY_LAST_ITEM = "rssreader.lastitem";
	protected static final String PREFS_KEY_RSS_URL = "rssreader.rssurl";

	protected static final String LOG_TAG = "RssTask";

	protected TaskResult res = new TaskResult();

	protected GenericRssParser myXMLHandler = new GenericRssParser();
	protected List<SingleResult> parsedResults = new ArrayList<SingleResult>();

	private String rssUrl = null;

	public static void setRssUrl(Context ctx, String rssUrl) {
		Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit();
		editPrefs.putString(PREFS_KEY_RSS_URL, rssUrl);
		// commit writes the preference synchronously before returning.
		editPrefs.commit();
	}

	public static String getRssUrl(Context ctx) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return prefs.getString(PREFS_KEY_RSS_URL, null);
	}

	@Override
	public TaskResult doWork(ContextWrapper ctx) {
		try {

			// Clearing first keeps an early return with no URL from leaving results of an earlier
			// run.
			parsedResults.clear();
			this.rssUrl = getRssUrl(ctx);
			// A missing or blank URL stops the task before any network access.
			if (rssUrl == null || "".equals(rssUrl.trim())) {
				Log.e(LOG_TAG, "url null!");
				return res;
			} else {
				Log.i(LOG_TAG, "it seems to work! url[" + rssUrl + "]");
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// GenericRssParser matches on localName, which only a namespace-aware parser fills
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			// the feed is remote input: do not resolve external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Log.d(LOG_TAG, "external entity features not supported");
			}

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctx);

			SingleResult lastResult = loadLastResult(prefs);
			myXMLHandler.setLastResult(lastResult);

			URL sourceUrl = new URL(rssUrl);
			Log.d(LOG_TAG, "* " + sourceUrl.toString());

			// parsing
			xr.setContentHandler(myXMLHandler);

			InputStream in = sourceUrl.openStream();
			InputSource is = new InputSource(in);
			// A SAXException counts as an interrupted parse: the results collected so far are
			// still used, and the stream is closed in the finally block either way.
			try {
				xr.parse(is);
			} catch (SAXException e) {
				Log.i(LOG_TAG, "parsing interrupted");
			} finally {
				in.close();
			}

			// get the parsing result
			parsedResults = myXMLHandler.getResult() != null ? myXMLHandler
					.getResult().items : null;
			Log.d(LOG_TAG, "RSS Title[" + myXMLHandler.getResult().title
					+ "] RSS Link[" + myXMLHandler.getResult().link + "]");

			// The marker is updated only when at least one entry came back, and it is always the
			// first entry's id.
			if (parsedResults != null && parsedResults.size() > 0) {
				saveLastResult(prefs, parsedResults.get(0));
			}

			createNotificationMessages(ctx);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage() + "");
		}

		return res;
	}

	public void createNotificationMessages(ContextWrapper ctx) {

		// Only the single-entry branch assigns this id to a message.
		int notificationId = 43242;

		if (parsedResults.size() == 0) {
			Log.i(LOG_TAG, "no new stories");
		} else {

			String feedTitle = myXMLHandler.getResult().title;
			String feedLink = myXMLHandler.getResult().link;

			// Example: feed title "News" gives "New stories from News!", and a null title gives
			// "New stories!".
			String statusBarMsg = "New stories"
					+ (feedTitle != null ? " from " + feedTitle : "") + "!";
			if (parsedResults.size() == 1) {

				SingleResult story = parsedResults.get(0);

				NotificationMessage notificationMsg = new NotificationMessage(
						story.title, feedTitle);

				notificationMsg.setStatusBarMessage(statusBarMsg);

				notificationMsg.setNotificationId(notificationId++)
						.setIntent(getIntent(story));

				res.addMessage(notificationMsg);
			} else {

				// more than one plus we have the RSS link so we open something
				// at the click on the notification

				SingleResult story = parsedResults.get(0);

				// Example: feed title "News" with 3 entries gives "News - 3 new", and a null title
				// gives "3 new"; the first story's title becomes the body.
				String notificationTitle = ((feedTitle != null ? feedTitle
						+ " - " : "") + parsedResults.size()) + " new";
				NotificationMessage notificationMsg = new NotificationMessage(
						notificationTitle, story.title);

				notificationMsg.setStatusBarMessage(statusBarMsg);

				// intent opening @ the click notification
				if (feedLink != null && !"".equals(feedLink.trim())) {
					notificationMsg.setNotificationClickIntentBundle(getBundle(
							true, feedLink, parsedResults.size()));
					notificationMsg
							.setNotificationClickIntentClass(getIntentClass());
				}

				res.addMessage(notificationMsg);

			}
		}

	}

	public Intent getIntent(SingleResult story) {
		// Opens the story's own link with the system view action.
		Intent ret = new Intent(Intent.ACTION_VIEW, Uri.parse(story.link));
		return ret;
	}

	private void saveLastResult(SharedPreferences prefs,
			SingleResult singleResult) {
		Editor editPrefs = prefs.edit();
		editPrefs.putString(PREFS_KEY_LAST_ITEM, singleResult.id);
		editPrefs.commit();
	}

	private SingleResult loadLastResult(SharedPreferences prefs) {
		String id = prefs.getString(PREFS_KEY_LAST_ITEM, null);
		if (id == null) {
			return null;
		}

		// Only the id is restored, which is all that is stored under PREFS_KEY_LAST_ITEM.
		SingleResult sr = new SingleResult();
		sr.id = id;

		return sr;
	}

	public Bundle getBundle(boolean isFromNotification, String url,
			int resultsCount) {
		Bundle bundle = new Bundle();
		// Example: url "x" with 4 entries gives url=x, resultsCount=4, and isFromNotification=true
		// with openBrowser=true.
		bundle.putString("url", url);
		bundle.putInt("resultsCount", resultsCount);
		bundle.putBoolean("isFromNotification", isFromNotification);
		bundle.putBoolean("openBrowser", true);
		return bundle;
	}

	public Class getIntentClass() {
		// Returns null here, so the click intent set in createNotificationMessages gets no target
		// class unless a subclass overrides this.
		return null;
	}

	@Override
	public String getId() {
		return "rss-reader";
	}

	@Override
	public String getTitle() {
		return "Rss Reader";
	}

}
