/*
 * Stand-in for the support library's MenuItemCompat under the shrunk name the screen calls:
 * b(item) shows the refresh progress in the action bar, a(item) hides it. It hands on to the
 * served support library's MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

	private g() {
	}

	/** Shows an indeterminate progress bar in place of the item. */
	public static void b(MenuItem item) {
		MenuItemCompat.setActionView(item, com.jalnobex.boda.R.layout.refresh_progress);
	}

	/** Shows the item itself again. */
	public static void a(MenuItem item) {
		MenuItemCompat.setActionView(item, null);
	}
}
