package uk.co.zenmezo.ac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.SyncService;
import uk.co.zenmezo.ac.service.TripStorage;
import uk.co.zenmezo.ac.views.ValueViewUpdater;

/**
 * Does the host's part for the tests: opens screens as Android would, creates the services that
 * the app starts (startService only records the intent here) and closes everything afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> activities = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
		activities.add(controller);
		runStartedServices();
		controller.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Opens the screen that the given activity asked for last. */
	protected Activity openNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected void close(Activity activity) {
		for (ActivityController<?> c : activities) {
			if (c.get() == activity) {
				c.pause().stop().destroy();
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
				if (GPSService.getInstance() == null || !GPSService.getInstance().isRunning()) {
					services.add(Robolectric.buildService(GPSService.class, intent).create());
				}
			} else if (name.equals(SyncService.class.getName())) {
				ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class, intent).create();
				ShadowService shadow = shadowOf(sync.get());
				long deadline = System.currentTimeMillis() + 20000;
				while (!shadow.isStoppedBySelf() && System.currentTimeMillis() < deadline) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.yield();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected GPSService gps() {
		return GPSService.getInstance();
	}

	@After
	public void closeAll() throws Exception {
		for (ActivityController<?> c : new ArrayList<>(activities)) {
			c.pause().stop().destroy();
		}
		for (ServiceController<?> s : services) {
			s.destroy();
		}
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
		ValueViewUpdater.pausedFlag.set(false);
		ValueViewUpdater.resumedFlag.set(true);
	}
}
