package com.jalnobex.boda;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the activities listed in activity_000_classes.
 */
public final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The manifest label of the activity at index; the app's label for an index out of range or
	 * an activity the manifest does not hold.
	 */
	public static String get(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			ComponentName component = new ComponentName(context,
					context.getPackageName() + "." + classNames[index]);
			try {
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
