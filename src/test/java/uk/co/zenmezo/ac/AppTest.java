/*
 * Base class for the app's Robolectric tests. It drives activities and services through
 * controllers it keeps, so they can be paused, resumed and torn down. open creates a screen and
 * then creates whatever services its onCreate asked for before it starts and resumes the screen.
 * fromMenu, openTrip and openNext chain screens by reading the intent the previous screen started.
 * ride feeds simulated GPS fixes while advancing the main looper's clock, and drawnTexts captures
 * what a view paints. After each test, closeAll destroys the controllers and clears the static
 * state in TripStorage and ValueViewUpdater, so the next test starts fresh.
 */
package uk.co.zenmezo.ac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.SyncService;
import uk.co.zenmezo.ac.service.TripState;
import uk.co.zenmezo.ac.service.TripStorage;
import uk.co.zenmezo.ac.views.ValueViewUpdater;

/**
 * Does the host's part for the tests: opens screens as Android would, creates the services that
 * the app starts (startService only records the intent here) and closes everything afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of the screens still open; close removes one, and closeAll destroys the rest.
	 */
	private final List<ActivityController<?>> activities = new ArrayList<>();
	/**
	 * GPS services created by runStartedServices, destroyed in closeAll.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
		activities.add(controller);
		// Runs between create and start, so a service that onCreate requested exists before the
		// screen starts and resumes.
		runStartedServices();
		controller.start().postCreate(null).resume().visible();
		// Runs the tasks the lifecycle posted to the main thread before the caller looks at the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Opens the main menu and taps one of its buttons. */
	protected Activity fromMenu(int button) {
		MainMenuActivity menu = open(MainMenuActivity.class, new Intent());
		menu.findViewById(button).performClick();
		return openNext(menu);
	}

	/** Taps the trip's row in the given trips log and opens its details. */
	protected Activity openTrip(Activity log, long tripId) {
		ListView list = ((ListActivity) log).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Row ids are the ids the list's cursor gives, so the click lands on the row for
			// tripId.
			if (list.getItemIdAtPosition(i) == tripId) {
				shadowOf(list).performItemClick(i);
			}
		}
		return openNext(log);
	}

	protected int trips() {
		TripStorage storage = TripStorage.getInstance(app);
		Cursor c = storage.queryTripList();
		// Counts every row queryTripList returns; the tests expect one row more than the trips
		// stored, so one stored trip gives 2.
		int count = c.getCount();
		c.close();
		// Pairs with getInstance; closeAll also resets the open count kept in TripStorage.
		storage.release();
		return count;
	}

	/** Opens the screen that the given activity asked for last. */
	protected Activity openNext(Activity from) {
		// Takes the next started intent off the shadow's queue and opens the class named in its
		// component with that same intent, so its extras reach the new screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses a dialog button as the rider would. */
	protected static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Brings a screen back to the front, as when the one above it closes. */
	protected void backTo(Activity activity) {
		for (ActivityController<?> c : activities) {
			if (c.get() == activity) {
				// Pause then resume replays what happens when the screen above this one finishes:
				// onPause, then onResume.
				c.pause().resume();
			}
		}
	}

	protected void close(Activity activity) {
		for (ActivityController<?> c : activities) {
			if (c.get() == activity) {
				c.pause().stop().destroy();
				// Returning right after the remove keeps the loop from going on over the changed
				// list.
				activities.remove(c);
				return;
			}
		}
	}

	/** Creates each service the app has asked for; a sync is waited for until it stops itself. */
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(GPSService.class.getName())) {
				// A start request for a GPS service that is already running is dropped, so only
				// one instance is created.
				if (GPSService.getInstance() == null || !GPSService.getInstance().isRunning()) {
					services.add(Robolectric.buildService(GPSService.class, intent).create());
				}
			} else if (name.equals(SyncService.class.getName())) {
				ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class, intent).create();
				ShadowService shadow = shadowOf(sync.get());
				// A sync may finish on another thread and post back. The loop idles the main
				// looper and yields until the service calls stopSelf or 20000 ms pass, then moves
				// on either way.
				long deadline = System.currentTimeMillis() + 20000;
				while (!shadow.isStoppedBySelf() && System.currentTimeMillis() < deadline) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.yield();
				}
			}
		}
		// A final idle delivers whatever the created services posted during onCreate.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected GPSService gps() {
		return GPSService.getInstance();
	}

	/** A GPS fix as the receiver gives it: accuracy 5 m, altitude 100 m. */
	protected static Location fix(double lat, double lon, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(time);
		location.setAccuracy(5);
		location.setAltitude(100);
		return location;
	}

	/**
	 * Stores a trip as a recording does: points on the current trip, its summary, then saved under
	 * a name. Points are a minute apart going north, at altitudes 100, 120, 110, 130, ...
	 */
	protected long storeTrip(String name, String comment, int count) {
		TripStorage storage = TripStorage.getInstance(app);
		TripState state = new TripState();
		state.maxKmh = 30;
		state.avgKmh = 20;
		state.movingKmh = 25;
		state.tripDistance = 1234;
		state.movingTime = 3000000;
		state.stoppedTime = 600000;
		state.calories = 321;
		state.mets = 7.5f;
		state.minAltitude = 100;
		state.maxAltitude = 130;
		for (int i = 0; i < count; i++) {
			// The fix's own time is 0; the stored point's time comes from the Date argument,
			// TRIP_START plus i minutes.
			Location point = fix(51.5 + i * 0.001, -0.1, 0);
			// Carrying the pattern on, i = 4 gives 120 and i = 5 gives 140, rising 10 m with each
			// pair.
			point.setAltitude(100 + (i % 2) * 20 + (i / 2) * 10);
			storage.insertPoint(new Date(TRIP_START + i * 60000L), point, state);
		}
		// The summary holds the state values set above; insertTrip then saves the trip under the
		// name and returns its new id.
		storage.updateTripSummary(state);
		long id = storage.insertTrip(name, comment);
		storage.release();
		return id;
	}

	protected static final long TRIP_START = 1700000000000L;

	/** Feeds count fixes one second apart along a road heading north, about 40 km/h. */
	protected void ride(int count) {
		ride(count, 1);
	}

	private int rideSeconds;
	/**
	 * Kept per test object, so consecutive ride calls continue the same track and clock rather
	 * than starting over.
	 */
	private double rideLat = 51.5, rideLon = -0.1;

	/** Feeds count fixes the given seconds apart, going on north at about 40 km/h from 51.5, -0.1. */
	protected void ride(int count, int seconds) {
		ride(count, seconds, 0.0001, 0);
	}

	/** Feeds count fixes the given seconds apart, going on by the given degrees a second north and east. */
	protected void ride(int count, int seconds, double north, double east) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Position and clock advance after each fix, so the first fix is at 51.5, -0.1 with time
		// 1000000 ms. With the defaults, 0.0001 degrees north each second is about 11.12 m/s,
		// close to 40 km/h.
		for (int i = 0; i < count; i++, rideSeconds += seconds, rideLat += north * seconds, rideLon += east * seconds) {
			// Moves the simulated clock by the same seconds the fix times step by.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
			Location fix = fix(rideLat, rideLon, 1000000L + rideSeconds * 1000L);
			// Stamps the fix with the simulated elapsed time reached after idleFor.
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
			// Lets the service handle the fix and post its updates before the next fix arrives.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The colour of the last text drawnTexts saw. */
	protected static int textColor;

	/** The texts a view draws, once the updater has handed it a value. */
	protected static List<String> drawnTexts(View view) throws InterruptedException {
		List<String> texts = new ArrayList<>();
		// A 200 x 100 bitmap canvas whose drawText records each string and its paint colour
		// instead of drawing; other drawing calls still reach the bitmap.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				textColor = paint.getColor();
			}
		};
		for (int tries = 0; tries < 100; tries++) {
			texts.clear();
			view.draw(canvas);
			// The first text is the label and the second the value; the value counts as handed
			// over once it is non-empty. Up to 100 tries, 50 ms apart, wait about 5 s, and the
			// last try's texts are returned even if still empty.
			if (texts.size() > 1 && !texts.get(1).isEmpty()) {
				break;
			}
			Thread.sleep(50);
		}
		return texts;
	}

	@After
	public void closeAll() throws Exception {
		for (ActivityController<?> c : new ArrayList<>(activities)) {
			c.pause().stop().destroy();
		}
		for (ServiceController<?> s : services) {
			s.destroy();
		}
		// TripStorage keeps a static singleton with an open database; closing it and clearing the
		// field makes the next test's getInstance open a fresh one.
		Field instance = TripStorage.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			Field database = TripStorage.class.getDeclaredField("database");
			database.setAccessible(true);
			((android.database.sqlite.SQLiteDatabase) database.get(instance.get(null))).close();
			instance.set(null, null);
		}
		Field count = TripStorage.class.getDeclaredField("openCount");
		count.setAccessible(true);
		((AtomicInteger) count.get(null)).set(0);
		// These flags are static, so they are put back to heading-following off and
		// location-following on, the state the map test expects at its start.
		ValueViewUpdater.followHeadingFlag.set(false);
		ValueViewUpdater.followLocationFlag.set(true);
	}
}
