package com.jalnobex.boda;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the title, the action bar's Up arrow and
 * hands the theme's toolbar colours to the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether a screen has a parent to go up to: one named as its parent in the manifest.
	 */
	public static class ParentActivityChecker {
		/**
		 * style names the navigation style of the screen ("material" shows Up in the action bar);
		 * every style reaches the same manifest parent.
		 */
		public boolean isReachable(Activity activity, String style) {
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The subclass's onCreate has built its views by now, so the colours reach all of them.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
			if (primaryColor != 0) {
				onToolbarSwatchReady(primaryColor, ThemeUtils.getContrastColor(primaryColor));
			}
		}
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * The base adds no items of its own; addBaseItems is kept for the screens' calls.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up goes to the manifest parent when there is one, else closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isParentReachable()) {
				NavUtils.navigateUpFromSameTask(this);
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ads are not part of this app, so a delayed ad load has nothing to do here.
	 */
	public void onDelayedAdLoad() {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract void onToolbarSwatchReady(int primaryColor, int bodyTextColor);

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();
}
