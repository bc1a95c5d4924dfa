/*
 * Keeps one AnalyticsClient, built when the class loads, and gives that same object to every
 * getInstance caller.
 */
package analytics;

import drarania.analytics.AnalyticsClient;

/**
 * Holds the application's analytics client.
 */
public final class Analytics {
	private static final AnalyticsClient client = new AnalyticsClient();

	public static AnalyticsClient getInstance() {
		return client;
	}
}
