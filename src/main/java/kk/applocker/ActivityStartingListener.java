/*
 * Callback reporting which package and activity is about to start.
 */
package kk.applocker;

public interface ActivityStartingListener {
	public void onActivityStarting(String packageName, String activtyName);
}
