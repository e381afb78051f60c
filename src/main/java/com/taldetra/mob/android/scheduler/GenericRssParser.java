/*
 * Parses an RSS feed with SAX callbacks into a Result holding the channel title, the channel link
 * and the list of items. startElement opens channel or item context and resets the text buffer for
 * known text elements. characters fills the buffer while either context is open, and endElement
 * copies the buffered text into the current item or the channel. An item without a guid gets an id
 * built from its pubDate and link. If setLastResult was called before parsing, reaching an item
 * whose id matches it throws SAXException, so parsing ends early and only the items before it are
 * collected.
 */
package com.taldetra.mob.android.scheduler;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Very simple RSS parser based on the SAX methodology. In order to extend it to
 * deal with other custom elements you must extend DefaultHandler
 * 
 */
public class GenericRssParser extends DefaultHandler {

	SingleResult currentItem;
	boolean itemContext = false;
	boolean channelContext = false;
	StringBuilder currentValue = new StringBuilder(200);

	/**
	 * Each channel start points result.items at this one list, so items from every channel in the
	 * document accumulate here.
	 */
	List<SingleResult> results = new ArrayList<SingleResult>();
	Result result = new Result();

	public static class Result {
		public String title;
		public String link;
		public List<SingleResult> items;
	}

	public static class SingleResult {
		public String id;
		public String title;
		public String description;
		public String link;
		public long pubDate;
	}

	public GenericRssParser() {
		httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Parses dates like the sample in endElement; the constructor sets its time zone to GMT, and
	 * the formatter is static, so every instance shares it.
	 */
	public static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	/**
	 * Names whose start tag resets currentValue, so each of their texts begins from an empty
	 * buffer.
	 */
	static HashSet<String> textElement = new HashSet<String>();
	static {
		textElement.add("id");
		textElement.add("guid");
		textElement.add("title");
		textElement.add("description");
		textElement.add("link");
		textElement.add("pubDate");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (localName.equalsIgnoreCase("channel")) {
			result = new Result();
			itemContext = false;
			channelContext = true;
			result.items = results;
		} else if (localName.equals("item")) {
			itemContext = true;
			channelContext = false;
			currentItem = new SingleResult();
		} else if (textElement.contains(localName)) {
			currentValue = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (itemContext) {
			if (localName.equals("guid")) {
				currentItem.id = currentValue.toString().trim();
			} else if (localName.equals("title")) {
				currentItem.title = currentValue.toString();
			} else if (localName.equals("description")) {
				currentItem.description = currentValue.toString();
			} else if (localName.equals("link")) {
				currentItem.link = currentValue.toString();
			} else if (localName.equals("pubDate")) {
				// Fri, 03 Apr 2009 12:24:11 +0000
				try {
					// If parsing fails, pubDate keeps its previous value, which is zero for a new
					// item.
					currentItem.pubDate = httpDateFormat.parse(currentValue.toString().trim()).getTime();
				} catch (ParseException e) {
				}
			} else if (localName.equals("item")) {
				// Example: an item with no guid, no pubDate and no link gets the id "0null",
				// because StringBuilder appends a null String as "null".
				if(currentItem.id == null || "".equals(currentItem.id.trim())) {
					// if we have no id we generate a fake one
					currentItem.id = new StringBuilder().append(currentItem.pubDate).append(currentItem.link).toString(); 

				}
				// Runs before the add, so the item matching lastResult is never added to results.
				stopParsingIfItIsNeeded();
				Log.d("", new StringBuilder().append("== adding item : ").append(currentItem.id).append("@").append(currentItem.pubDate).append(" - ").append(currentItem.link).toString());
				results.add(currentItem);
				itemContext = false;
			}
		} else if (channelContext) {
			if (localName.equals("title")) {
				result.title = currentValue.toString();
			} else if (localName.equals("link")) {
				// It's not a great solution if we have multiple <link> tags ...
				if (result.link == null)
					result.link = currentValue.toString();
			} else if (localName.equals("channel"))
				channelContext = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text outside channel or item context is ignored; SAX may deliver one element's text in
		// several calls, so it is appended rather than assigned.
		if (itemContext || channelContext)
			for (int i = start; i < start + length; i++) {
				currentValue.append(ch[i]);
			}
	}

	SingleResult lastResult;

	public void setLastResult(SingleResult item) {
		lastResult = item;
	}

	/**
	 * Throws when the current item's id equals lastResult's id; the items added before that point
	 * stay in results.
	 */
	public void stopParsingIfItIsNeeded() throws SAXException {
		if (lastResult == null)
			return;
		// We compare ids
		if (currentItem.id.equals(lastResult.id)) {
			throw new SAXException("\nFrom now on we already have all the items...");
		}
	}

	public Result getResult() {
		return result;
	}
}
