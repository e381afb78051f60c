package com.taldetra.mob.android.scheduler.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Splits options such as "Every 5 Minutes:5m;Every Hour:1h" (entrySeparator ";",
	 * keyValueSeparator ':') into key -> value pairs, in the order they are written. The last
	 * keyValueSeparator of an entry splits it; an entry without one is skipped.
	 */
	public static Map<String, String> optionsInteger2map(String entrySeparator, char keyValueSeparator, String options) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		for (String entry : options.split(Pattern.quote(entrySeparator))) {
			int i = entry.lastIndexOf(keyValueSeparator);
			if (i > 0) {
				res.put(entry.substring(0, i).trim(), entry.substring(i + 1).trim());
			}
		}
		return res;
	}
}
