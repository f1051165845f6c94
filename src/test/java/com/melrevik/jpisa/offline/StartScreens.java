/*
 * Opens and prints every launcher screen, and holds the rows and describe helpers that the other
 * tests use. rows does not read the views already laid out, since a RecyclerView lays out only the
 * rows that fit on screen. It creates and binds a new holder for each position, so every row is
 * covered. The text helpers give "" for a view that is missing or not VISIBLE, so hidden parts
 * simply drop out of the output.
 */
package com.melrevik.jpisa.offline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens each screen from the manifest's launcher entries under Robolectric, as the
 * host does, and prints what it shows. Run it with
 * mvn -q test -Dtest=StartScreens -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		for (String className : host.launcherActivities()) {
			Activity activity = host.launch(className).get();
			System.out.println(describe(activity));
		}
	}

	/**
	 * The screen's title, the title and description of each row, and the control texts.
	 */
	static String describe(Activity activity) {
		// The output starts with, for example, "== Audio536061: Streams", then gives one indented
		// line per row.
		StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": "
				+ activity.getTitle() + "\n");
		for (String row : rows(activity)) {
			text.append("  ").append(row).append('\n');
		}
		// This is read from the whole window, and hidden controls give empty text, so a screen
		// with none shows "  controls:  |  / ".
		text.append("  controls: ").append(text(activity, R.id.track_title)).append(" | ")
				.append(text(activity, R.id.time_current)).append(" / ")
				.append(text(activity, R.id.time_total)).append('\n');
		return text.toString();
	}

	/**
	 * Every row of the list, as the list binds it when scrolled to.
	 */
	@SuppressWarnings("unchecked")
	static List<String> rows(Activity activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
		List<String> rows = new ArrayList<>();
		// With no adapter set, the list is empty rather than an error.
		for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
			// Each holder is built for the item's own view type, so every position gets its
			// matching layout, and no holder is reused.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			View row = holder.itemView;
			String line = text(row, R.id.row_title) + " - " + text(row, R.id.row_description);
			String status = text(row, R.id.row_status);
			// A row with title "Bell", description "A short tone in F." and a hidden status gives
			// "Bell - A short tone in F.". A visible status "S" adds " [S]".
			rows.add(status.isEmpty() ? line : line + " [" + status + "]");
		}
		return rows;
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// A view that is INVISIBLE or GONE counts as empty, the same as a missing one.
		return ((view != null) && (view.getVisibility() == View.VISIBLE)) ? view.getText().toString() : "";
	}
}
