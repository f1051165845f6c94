/*
 * Sets the order that every screen's creation follows: content view, then the toolbar as action
 * bar, then Up shown per isParentReachable. After the subclass's onCreate come the toolbar colours
 * and a deferred ad load. findParent is the one rule for finding the parent screen; ParentChecker
 * and the Up handler both use it, and Up restarts that screen with clear-top.
 */
package com.melrevik.jpisa.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's content view and toolbar, shows Up when a
 * parent screen of the parent class list is reachable and goes there, hands the toolbar colours
 * to the screen, and asks the screen to load its ad once it is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * A parent is reachable when the screen's parent class list names a class other than the
	 * screen's own that the manifest declares.
	 */
	public static class ParentChecker {
		/**
		 * style is not read; the answer depends only on the activity's parent class list.
		 */
		public boolean isReachable(Activity activity, String style) {
			return (findParent(activity) != null);
		}
	}

	/**
	 * The first class of the parent class list, other than the screen's own, that the manifest
	 * declares. Null when there is none.
	 */
	static String findParent(Activity activity) {
		// An activity that is not an AndromoActivity has no parent class list, so it always gets
		// null.
		if (activity instanceof AndromoActivity) {
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			if (classNames != null) {
				for (String className : classNames) {
					// Skipping the screen's own class keeps Up from relaunching the same screen;
					// null entries are skipped too. The list order is the priority: the first
					// declared class wins.
					if ((className != null) && !className.equals(activity.getClass().getName())) {
						try {
							// getActivityInfo throws NameNotFoundException for a class the
							// manifest doesn't declare, which moves the loop on to the next name.
							// Flags 0 asks for no extra info.
							activity.getPackageManager().getActivityInfo(
									new ComponentName(activity, className), 0);
							return (className);
						} catch (PackageManager.NameNotFoundException e) {
							// Not declared, so not reachable.
						}
					}
				}
			}
		}
		return (null);
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before the toolbar is looked up by id.
		setContentView();
		if (isToolbarEnabled()) {
			// A layout without R.id.toolbar keeps whatever action bar the theme gives, which may
			// be none.
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The arrow follows isParentReachable. Pressing it still needs findParent to name a
			// class; otherwise the press falls through to the superclass.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The screen's own onCreate has built its views by now: the colours go to them, and the ad
	 * is loaded once the screen is showing.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Both values are -1: no swatch, and the toolbar theme's own colour.
		onToolbarSwatchReady(-1, -1);
		// Posting to the decor view defers the ad load to a later turn of the main thread's queue,
		// after the current creation steps have finished.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// A screen that called finish() in the meantime skips the ad load.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * The base adds no items of its own; the flag that would ask for them is false in every screen.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		return (super.onCreateOptionsMenu(menu));
	}

	/**
	 * Up goes back to the parent screen, on top of the task.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = findParent(this);
			if (parent != null) {
				Intent intent = new Intent().setClassName(this, parent);
				// With clear-top, a parent already in the task has the screens above it closed and
				// comes to the top, instead of a second copy being started.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// This screen is also finished, in case the parent was not below it in the task.
				finish();
				return (true);
			}
		}
		// Other items, and Up when no declared parent exists, get the default handling.
		return (super.onOptionsItemSelected(item));
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * -1 as the swatch means no swatch, and -1 as the theme colour means the toolbar theme's own.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
	}
}
