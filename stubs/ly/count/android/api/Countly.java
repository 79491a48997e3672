/*
 * Stand-in for the Countly analytics SDK (ly.count.android.api.Countly, not served): events are
 * counted in memory and nothing is sent. The app calls sharedInstance() and
 * recordEvent(String key, int count).
 */
package ly.count.android.api;

import java.util.HashMap;
import java.util.Map;

public class Countly {
	private static final Countly instance = new Countly();

	private final Map<String, Integer> eventCounts = new HashMap<String, Integer>();

	private Countly() {
	}

	public static Countly sharedInstance() {
		return instance;
	}

	public synchronized void recordEvent(String key, int count) {
		Integer total = eventCounts.get(key);
		eventCounts.put(key, (total == null ? 0 : total) + count);
	}
}
