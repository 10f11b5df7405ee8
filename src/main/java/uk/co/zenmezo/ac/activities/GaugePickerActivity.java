/*
 * Presents a two-level list of metrics grouped by category and returns the one the user taps to
 * the activity that started it. onCreate builds two parallel lists through addGroup and addChild:
 * groups holds one name map per category, and children holds a list of name/key maps for each
 * group. Children always go to the most recently added group, so addGroup must come first. A child
 * whose key is null is shown but gives only a come-back-later dialog when tapped. Any other tap
 * returns its Metric as KEY, along with the caller's VIEWID, and finishes.
 */
package uk.co.zenmezo.ac.activities;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.mixedgui.FeedbackDialogs;
import uk.co.zenmezo.ac.service.Metric;
import uk.co.zenmezo.ac.util.Analytics;

/**
 * Provides the mechanism to choose what to display on a gauge.
 */
public class GaugePickerActivity extends ExpandableListActivity {

	/**
	 * One map per group holding a NAME entry; the group at index i owns the child list at the same
	 * index in children.
	 */
	List groups;
	List children;

	private ExpandableListAdapter adapter;

	GoogleAnalyticsTracker tracker;

	/**
	 * Child list of the group added last. It stays null until the first addGroup call, so addChild
	 * depends on addGroup having run.
	 */
	List currentChildren;

	private void addGroup(int stringResourceId) {
		String groupName = getResources().getString(stringResourceId);
		Map groupEntry = new HashMap();
		groups.add(groupEntry);

		groupEntry.put("NAME", groupName);

		currentChildren = new ArrayList();
		children.add(currentChildren);
	}

	private void addChildByResource(int stringResourceId, Object key) {
		String childName = getResources().getString(stringResourceId);
		addChild(childName, key);
	}

	/**
	 * NAME is the text the adapter binds to text1. KEY holds the Metric, or null for an entry that
	 * is listed but not yet available.
	 */
	private void addChild(String childName, Object key) {
		Map childEntry = new HashMap();
		currentChildren.add(childEntry);

		childEntry.put("NAME", childName);
		childEntry.put("KEY", key);

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long rowId) {
		List childList = (List) children.get(groupPosition);
		Map child = (Map) childList.get(childPosition);
		// Returning false reports the click as unhandled. The picker stays open and no result is
		// set.
		if (child.get("KEY") == null) {
			tracker.trackEvent(this.getClass().getSimpleName(), "Clicked but N/A", (String) child.get("NAME"), 1);
			FeedbackDialogs.showComeBackLaterDialog(this);
			return false;

		}
		Toast.makeText(getApplicationContext(), (String) child.get("NAME"), Toast.LENGTH_SHORT).show();

		Intent i = new Intent();
		i.putExtra("KEY", (Serializable) child.get("KEY"));
		// The starting intent must carry a VIEWID extra. It is echoed back unchanged so the caller
		// knows which view to update.
		i.putExtra("VIEWID", getIntent().getExtras().getInt("VIEWID"));
		setResult(Activity.RESULT_OK, i);

		tracker.trackEvent(this.getClass().getSimpleName(), "Clicked", child.get("KEY").toString(), 1);
		finish();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up our adapter
		groups = new ArrayList();
		children = new ArrayList();

		addGroup(R.string.Speed);
		addChildByResource(R.string.Current, Metric.INSTANT_KMH);
		addChildByResource(R.string.Average, Metric.AVG_KMH);
		addChildByResource(R.string.Moving, Metric.MOVING_KMH);
		addChildByResource(R.string.Max, Metric.MAX_KMH);

		addGroup(R.string.Distance);
		addChildByResource(R.string.Trip, Metric.TRIP_DISTANCE);
		// Added with a literal name and a null key, so it appears in the list but can only trigger
		// the come-back-later dialog.
		addChild("Odometer", null);

		addGroup(R.string.Time);
		addChildByResource(R.string.Trip, Metric.TRIP_TIME);
		addChildByResource(R.string.Moving, Metric.MOVING_TIME);
		addChildByResource(R.string.Stopped, Metric.STOPPED_TIME);
		addChildByResource(R.string.Current, Metric.CURRENT_TIME);
		addChildByResource(R.string.Sunrise, Metric.SUNRISE);
		addChildByResource(R.string.Sunset, Metric.SUNSET);

		addGroup(R.string.Fitness);
		addChildByResource(R.string.Heart_Rate, null);
		addChildByResource(R.string.Average_HR, null);
		addChildByResource(R.string.Calories, Metric.CALORIES);
		addChildByResource(R.string.METs, Metric.METS);

		addGroup(R.string.GPS);
		addChildByResource(R.string.Accuracy, Metric.ACCURACY);
		addChildByResource(R.string.Location, Metric.CURRENT_LOCATION);
		addChildByResource(R.string.Altitude, Metric.ALTITUDE);
		addChildByResource(R.string.MinAltitude, Metric.MIN_ALTITUDE);
		addChildByResource(R.string.MaxAltitude, Metric.MAX_ALTITUDE);
		addChildByResource(R.string.Heading, Metric.HEADING);

		// Group and child rows both use the platform's single-text item layout, binding each map's
		// NAME to text1.
		adapter = new SimpleExpandableListAdapter(this, groups, android.R.layout.simple_expandable_list_item_1, new String[] { "NAME" },
				new int[] { android.R.id.text1 }, children, android.R.layout.simple_expandable_list_item_1, new String[] { "NAME" }, new int[] { android.R.id.text1});

		setListAdapter(adapter);

		tracker = Analytics.start(getApplication());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Analytics.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		tracker.trackPageView("/"+getClass().getSimpleName());
	}

}
