/*
 * Sends one analytics event, category "Updater" and action "Tick", labelled with the app's version
 * name and code from the package manager.
 */
package uk.co.zenmezo.ac.views;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class AnalyticsTickTask implements Runnable {

	final ValueViewUpdater updater;
	
	AnalyticsTickTask(ValueViewUpdater updater) {
		this.updater = updater;
	}
	@Override
	public final void run() {
		// These fallbacks are what get reported when the package lookup throws
		// NameNotFoundException.
		String versionName = "undefined";
		int versionCode = 0;
		try {
			PackageInfo pInfo = updater.activity.getPackageManager().getPackageInfo(updater.activity.getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		updater.tracker.trackEvent("Updater", "Tick", versionName, versionCode);

	}
}
