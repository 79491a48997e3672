/*
 * Stand-in for the Countly analytics SDK (ly.count.android.api.Countly, not served): events are
 * accepted and nothing is recorded or sent. The app calls sharedInstance() and
 * recordEvent(String key, int count).
 */
package ly.count.android.api;

public class Countly {
	private static final Countly instance = new Countly();

	private Countly() {
	}

	public static Countly sharedInstance() {
		return instance;
	}

	public void recordEvent(String key, int count) {
	}
}
