package uk.co.zenmezo.ac.activities;

import android.os.Bundle;
import android.os.Handler;

import uk.co.zenmezo.ac.R;

/**
 * A map with two configurable value views over the top of it. 
 * @see MapWithFourValuesActivity
 */
public class MapWithTwoValuesActivity extends AbstractMapWithValuesActivity {

	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before initMapView looks up the map view by id in it.
		setContentView(R.layout.mapwithtwovalues);

		initMapView(R.id.mapview_in_mapwithtwovalues);
		
		handler = new Handler();
	}
}
