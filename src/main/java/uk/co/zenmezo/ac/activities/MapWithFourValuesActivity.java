package uk.co.zenmezo.ac.activities;

import android.os.Bundle;
import android.os.Handler;

import uk.co.zenmezo.ac.R;

/**
 * Shows a map with four configurable values fields overlayed on top.
 */
public class MapWithFourValuesActivity extends AbstractMapWithValuesActivity {

	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initMapView, which looks up the map view by id.
		setContentView(R.layout.mapwithfourvalues);

		initMapView(R.id.mapview_in_mapwithfourvalues);
		
		handler = new Handler();
	}
}
