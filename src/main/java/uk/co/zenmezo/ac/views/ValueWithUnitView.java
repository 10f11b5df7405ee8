/*
 * A tappable gauge that shows one Metric from a TripState as a large value, with a smaller label
 * and unit line beneath it. The chosen metric is stored per view id in the
 * "ValueWithUnitViewSelection" preferences, and loadSelection picks a per-id default when nothing
 * is stored. A click opens GaugePickerActivity with the view id in the "VIEWID" extra, and
 * setSelection persists a new choice. ValueViewUpdater hands in the trip state through
 * setValueSource and requests redraws. onDraw then formats the value according to the metric's
 * gauge type and paints it over a gradient in the current colour scheme.
 */
package uk.co.zenmezo.ac.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.activities.GaugePickerActivity;
import uk.co.zenmezo.ac.units.FormattedValue;
import uk.co.zenmezo.ac.units.GaugeType;
import uk.co.zenmezo.ac.units.UnitFormatter;
import uk.co.zenmezo.ac.units.UnitSystem;
import uk.co.zenmezo.ac.util.Settings;
import uk.co.zenmezo.ac.mixedgui.ColorScheme;
import uk.co.zenmezo.ac.service.Metric;
import uk.co.zenmezo.ac.service.TripState;

public class ValueWithUnitView extends View implements View.OnClickListener {
	/**
	 * This is only the value until loadSelection, called from the constructor, replaces it with
	 * the stored or per-id default.
	 */
	private Metric selection = Metric.INSTANT_KMH;

	/**
	 * Assigned in loadSelection, which the constructor calls, so it is set before setSelection
	 * saves through it.
	 */
	private SharedPreferences prefs;

	/**
	 * Label for the value view
	 */
	private String label;

	/** The value currently displayed (latitude when showing a location) */
	private String valueText;

	/**
	 * Holds the longitude, drawn as a second line only when a location is shown.
	 */
	private String lonText;

	/**
	 * An empty or null value suppresses the parenthesised unit after the label.
	 */
	private String unitText;

	private String latLonUnit;

	/**
	 * Recomputed on every onDraw; when true, the value is drawn as two smaller lines instead of
	 * one large one.
	 */
	private boolean hasLocation = false;

	private TripState valueSource;

	/**
	 * Shared by all instances and loaded from assets only by the first constructor call.
	 */
	private static Typeface font = null;

	// This is set when the labels in the current locale have polish chars in
	// them, that are unsupported by the font.
	private boolean polishLabels = false;

	/**
	 * The theme, formatter settings and unit system are refreshed by each loadSelection, so a
	 * reload picks up palette and unit changes.
	 */
	ColorScheme theme;

	UnitFormatter formatter;
	UnitSystem globalUnit;

	public ValueWithUnitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		// The layout editor gets sample text because no trip state exists there.
		if (isInEditMode()) {
			label = "Speed";
			valueText = "99.888";
			unitText = "kmh";
		}

		latLonUnit = getResources().getString(R.string.unit_latlon);
		formatter = new UnitFormatter(getResources());
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(), "Freeroad.ttf");
		}
		polishLabels = "Prędkość".equals(getResources().getString(R.string.Speed));

		loadSelection();
	}

	/**
	 * Updates selection and label, saving under the key "<viewId>_SELECTION" when save is true; a
	 * failed save is only logged, and the in-memory selection still changes.
	 */
	private void applySelection(Metric newSelection, boolean save) {
		if (save) {
			try {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(Integer.toString(getId()) + "_SELECTION", newSelection.toString());
				edit.commit();
			} catch (Exception e) {
				Log.e("ValueWithUnitView", "Couln't save preferences " + e.toString());
			}
		}

		selection = newSelection;
		label = getResources().getString(selection.getLabelResId());

		if (polishLabels) {
			// Maps those characters to ASCII, for example "Prędkość" becomes "Predkosc".
			label = label.replace('ś', 's').replace('ć', 'c').replace('ę', 'e').replace('Ś', 'S');
		}
	}

	/**
	 * Finds out which value is right now selected to be displayed by the view.
	 * The selection could be changed by a click on the view.
	 */
	public final void loadSelection() {
		try {
			prefs = getContext().getSharedPreferences("ValueWithUnitViewSelection", Context.MODE_PRIVATE);
			Metric def = null;
			// Each layout id gets its own default metric, and any id not listed falls back to
			// INSTANT_KMH.
			switch (getId()) {
			case R.id.tbts_ValueWithUnitView1:
				def = Metric.INSTANT_KMH;
				break;
			case R.id.tbts_ValueWithUnitView2:
				def = Metric.TRIP_DISTANCE;
				break;
			case R.id.tbts_ValueWithUnitView3:
				def = Metric.MOVING_TIME;
				break;
			case R.id.tbts_ValueWithUnitView4:
				def = Metric.CURRENT_TIME;
				break;
			case R.id.mfv_ValueWithUnitView1:
				def = Metric.INSTANT_KMH;
				break;
			case R.id.mfv_ValueWithUnitView2:
				def = Metric.TRIP_DISTANCE;
				break;
			case R.id.mfv_ValueWithUnitView3:
				def = Metric.MOVING_TIME;
				break;
			case R.id.mfv_ValueWithUnitView4:
				def = Metric.STOPPED_TIME;
				break;
			case R.id.mtv_ValueWithUnitView1:
				def = Metric.INSTANT_KMH;
				break;
			case R.id.mtv_ValueWithUnitView2:
				def = Metric.TRIP_DISTANCE;
				break;
			case R.id.tv_ValueWithUnitView1:
				def = Metric.INSTANT_KMH;
				break;
			case R.id.tv_ValueWithUnitView2:
				def = Metric.TRIP_DISTANCE;
				break;
			case R.id.tv_ValueWithUnitView3:
				def = Metric.AVG_KMH;
				break;
			case R.id.tv_ValueWithUnitView4:
				def = Metric.MAX_KMH;
				break;
			case R.id.tv_ValueWithUnitView5:
				def = Metric.MOVING_TIME;
				break;
			case R.id.tv_ValueWithUnitView6:
				def = Metric.STOPPED_TIME;
				break;
			case R.id.tv_ValueWithUnitView7:
				def = Metric.SUNRISE;
				break;
			case R.id.tv_ValueWithUnitView8:
				def = Metric.SUNSET;
				break;
			case R.id.tv_ValueWithUnitView9:
				def = Metric.CURRENT_TIME;
				break;
			case R.id.tv_ValueWithUnitView10:
				def = Metric.CURRENT_LOCATION;
				break;
			default:
				def = Metric.INSTANT_KMH;
			}
			// A stored name that matches no Metric makes valueOf throw; the catch logs it and
			// leaves selection and label unchanged.
			String metricName = prefs.getString(Integer.toString(getId()) + "_SELECTION", def.toString());
			applySelection(Metric.valueOf(metricName), false);
		} catch (Exception e) {
			Log.e("ValueWithUnitView", "Couln't load preferences " + e.toString());
		}
		// This sits outside the try, so it is reached even when loading the selection failed.
		globalUnit = Settings.getUnit(getContext());
		theme = Settings.getPalette(getContext());
	}

	public final void setSelection(Metric newSelection) {
		applySelection(newSelection, true);
	}

	/**
	 * Only the reference is stored; the view reads it at its next onDraw.
	 */
	public final boolean setValueSource(TripState source) {
		this.valueSource = source;
		return true;
	}

	/**
	 * The cast assumes the view's context is an Activity, and the picker is started with request
	 * code 1.
	 */
	public void onClick(View view) {
		Log.d("ValueWithUnitView", "click");
		final Context ctx = this.getContext();

		final Intent intent = new Intent(ctx, GaugePickerActivity.class);
		intent.putExtra("VIEWID", this.getId());

		((Activity) ctx).startActivityForResult(intent, 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect rect = canvas.getClipBounds();
		int w = rect.width();
		int h = rect.height();

		final Paint paint = new Paint();
		paint.setColor(theme.outlineColor);
		paint.setStyle(Paint.Style.FILL);
		// A vertical gradient runs from the background colour at the top to the text colour at the
		// bottom.
		paint.setShader(new LinearGradient(rect.width() / 2, 0, rect.width() / 2, rect.height(),
				theme.backgroundColor, theme.textColor, Shader.TileMode.MIRROR));
		canvas.drawRoundRect(new RectF(rect), 0, 0, paint);
		paint.reset();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(theme.outlineColor);
		canvas.drawRect(rect, paint);
		paint.setColor(theme.pressedTextColor);
		// rect is shrunk in place, so the text positions below use a width and height 4 less than
		// w and h.
		rect.inset(1, 1);
		canvas.drawRect(rect, paint);
		paint.setColor(theme.pressedBackgroundColor);
		rect.inset(1, 1);
		canvas.drawRect(rect, paint);

		// Reset first so that a location from an earlier draw cannot select the two-line layout.
		hasLocation = false;
		// Get the latest value from the trip state and override the default
		// value
		if (this.selection != null && valueSource != null) {
			GaugeType type = this.selection.getUnitType();
			FormattedValue fv = null;
			// The gauge type decides which TripState accessor and which formatter to use, and any
			// type not listed leaves fv null.
			if (GaugeType.SPEED.equals(type) || GaugeType.DISTANCE.equals(type) || GaugeType.ANGLE.equals(type)
					|| GaugeType.CALORIES.equals(type)) {
				fv = formatter.formatValue(globalUnit, type, valueSource.getFloat(selection));
			} else if (GaugeType.TIME.equals(type)) {
				fv = formatter.formatTime(type, valueSource.getLong(selection));
			} else if (GaugeType.BOOLEAN.equals(type)) {
				fv = formatter.formatBoolean(valueSource.getBoolean(selection));
			} else if (GaugeType.LOCATION.equals(type)) {
				unitText = this.latLonUnit;
				Location loc = valueSource.getLocation(selection);
				if (loc != null) {
					hasLocation = true;
					valueText = String.format("%.8f", loc.getLatitude());
					lonText = String.format("%.8f", loc.getLongitude());
				} else {
					valueText = "N/A";
				}
			} else if (GaugeType.FACTOR.equals(type)) {
				fv = formatter.formatValue(globalUnit, type, valueSource.getFloat(selection));
			}

			if (fv != null) {
				unitText = fv.unit;
				valueText = fv.value;
			} else {
				// A found location keeps its own texts, while a missing location or an unformatted
				// value ends as N/A with no unit.
				if (!hasLocation) {
					unitText = "";
					valueText = "N/A";
				}
			}
		} else {
			unitText = "";
			valueText = "";
		}
		paint.reset();
		paint.setColor(theme.highlightColor);
		paint.setTextAlign(Paint.Align.CENTER);
		// The label line is 15% of the height, with its baseline at 93%.
		paint.setTextSize(h * 0.15f);
		paint.setAntiAlias(true);
		paint.setTypeface(font);
		paint.setShadowLayer(1.5f, 1, 1, theme.highlightBackgroundColor);

		String text = label;
		// For example, label "Speed" with unit "kmh" is drawn as "Speed (kmh)".
		if (unitText != null && unitText.length() > 0) {
			text += " (" + unitText + ")";
		}

		canvas.drawText(text, rect.width() * 0.5f, rect.height() * 0.93f, paint);

		// Setup the text for value
		paint.reset();
		paint.setColor(theme.highlightColor);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
		// A location uses 20% of the height for each of its two lines, and any other value uses
		// 65%.
		paint.setTextSize(hasLocation ? h * 0.2f : h * 0.65f);
		paint.setAntiAlias(true);
		paint.setTypeface(font);
		paint.setShadowLayer(1.5f, 1, 1, theme.highlightBackgroundColor);
		if (!hasLocation) {
			// The scale stretches "00:00" to 80% of w: with w = 200 and a measured width of 100,
			// the scale is 1.6, and it applies to whatever text is drawn.
			paint.setTextScaleX(w * 0.8f / (paint.measureText("00:00")));
		}

		// Draw the text
		if (!hasLocation) {
			canvas.drawText(valueText, rect.width() * 0.5f, rect.height() * 0.69f, paint);
		} else {
			// Latitude and longitude sit at 35% and 65% of the height.
			canvas.drawText(valueText, rect.width() * 0.5f, rect.height() * 0.35f, paint);
			canvas.drawText(lonText, rect.width() * 0.5f, rect.height() * 0.65f, paint);
		}
	}
}
