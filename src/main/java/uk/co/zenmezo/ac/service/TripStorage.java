/*
 * Keeps trips and their GPS points in a private SQLite database, shared through one
 * reference-counted instance. Callers get it from getInstance and must pair each call with
 * release, which closes the database when the count reaches zero. Opening creates the schema,
 * migrates it by a stored version number and compiles the insert statements. Recording writes
 * points and the running summary under the reserved trip 0, and insertTrip archives them as a new
 * numbered trip. It also stores publish states and a single user identity, and its static methods
 * copy, restore or delete the database file only while no instance is held.
 */
package uk.co.zenmezo.ac.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.zenmezo.ac.R;
import uk.co.zenmezo.ac.util.FileCopier;

public final class TripStorage {

    /**
     * Created lazily by getInstance and cleared by release once every holder has released it.
     */
    private static TripStorage instance = null;
    private SQLiteDatabase database;
    private SQLiteStatement tripInsertStatement;
    private SQLiteStatement pointInsertStatement;
    /**
     * Counts getInstance calls not yet matched by release. The static file operations refuse to
     * run while it is above zero.
     */
    private static AtomicInteger openCount = new AtomicInteger(0);

    /**
     * Compiled statements belong to the current database object, so they must be recompiled after
     * every reopen, which is why the constructor and reset call this last. TRIP_ID is left unbound
     * in normal trip inserts, so it is NULL and AUTOINCREMENT assigns the id.
     */
    private void prepareStatements() {

        tripInsertStatement = database.compileStatement("INSERT INTO TRIP (TRIP_ID, NAME, COMMENT, MAX_KMH, AVG_KMH, MOVING_KMH, TRIP_DISTANCE, MOVING_TIME, STOPPED_TIME, CALORIES, METS, MIN_ALTITUDE, MAX_ALTITUDE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
        pointInsertStatement = database.compileStatement("INSERT INTO POINT (TRIP_ID, UTC, LATITUDE, LONGITUDE, ALTITUDE, ACCURACY, SPEED, HEADING, HEART_RATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

    }

    /**
     * Order matters here. createSchema guarantees a VERSION row before upgradeSchema reads it, and
     * statements are compiled only after the final open, because an upgrade closes and reopens the
     * database.
     */
    private TripStorage(Context context) {
        openDatabase(context);
        createSchema();
        if (upgradeSchema()) {
            database.close();
            openDatabase(context);
        }
        prepareStatements();
    }

    private void openDatabase(Context context) {

        database = context.openOrCreateDatabase("TRIPSTORAGE", Context.MODE_PRIVATE, null);
        // nextInt(100) yields 0 to 99 and only 96 to 99 pass, so about 4 opens in 100 run VACUUM
        // and show a toast. Toast.makeText needs a thread with a Looper.
        if (new SecureRandom().nextInt(100) > 95) {
            database.execSQL("VACUUM;");
            Log.i("TripStorage", "Vacuum done");
            Toast.makeText(context, R.string.notif_db_optimised, Toast.LENGTH_LONG).show();
        }

    }

    private void createSchema() {
        try {
            // TRIP starts with only three columns, and upgradeSchema adds the summary and PUBLISH
            // columns. A fresh database therefore goes from version 1 to 3 on its first open.
            database.execSQL("CREATE TABLE IF NOT EXISTS TRIP (TRIP_ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, COMMENT TEXT );");
            database.execSQL("CREATE TABLE IF NOT EXISTS POINT (TRIP_ID INTEGER, UTC INTEGER, LATITUDE REAL,  LONGITUDE REAL,  ALTITUDE REAL,  ACCURACY REAL,  SPEED REAL,  HEADING REAL,  HEART_RATE INTEGER," +
                    "FOREIGN KEY(TRIP_ID) REFERENCES TRIP(TRIP_ID));");
            database.execSQL("CREATE INDEX IF NOT EXISTS POINT_TRIP_ID_IDX ON POINT (TRIP_ID)");
            // Trip 0 is the reserved row for the trip being recorded: new points are stored under
            // it and its summary columns hold the running totals.
            Cursor cursor = queryTrip(0);
            if (cursor.getCount() == 0) {
                database.execSQL("INSERT INTO TRIP (TRIP_ID, NAME, COMMENT) VALUES (0, 'CURRENT', 'The current trip being recorded');");
            }
            cursor.close();
            // A new database is marked version 1, which matches the TRIP table created above, so
            // upgradeSchema then adds the later columns.
            database.execSQL("CREATE TABLE IF NOT EXISTS VERSION (VERSION INTEGER); ");
            Cursor vc = database.rawQuery("SELECT * FROM VERSION", null);
            if (vc.getCount() == 0) {
                database.execSQL("INSERT INTO VERSION VALUES (1);");
            }
            vc.close();

            database.execSQL("CREATE TABLE IF NOT EXISTS IDENTITY (USER TEXT, SECRET TEXT)");
            Cursor identityCursor = database.rawQuery("SELECT * FROM IDENTITY", null);
            identityCursor.getCount();
            identityCursor.close();

        } catch (SQLException e) {
            Log.e("TripStorage", "Error creating schema ", e);
        }
    }

    /**
     * The steps run in sequence with no else, so a version-1 database passes through both in one
     * call: 1 becomes 2 after the summary columns, then 2 becomes 3 after PUBLISH. Each step
     * stores its version before the next runs, so a failure in the second step leaves version 2
     * recorded. Version 3 matches neither step and returns false.
     */
    private boolean upgradeSchema() {

        Cursor vc = database.rawQuery("SELECT VERSION FROM VERSION", null);
        int vi = vc.getColumnIndex("VERSION");
        boolean upgraded = false;
        // Reads only the first row; createSchema inserts a row only when the table is empty.
        vc.moveToNext();
        int version = vc.getInt(vi);

        vc.close();

        if (version == 1) {
            database.execSQL("ALTER TABLE TRIP ADD COLUMN MAX_KMH REAL;");
            database.execSQL("ALTER TABLE TRIP ADD COLUMN AVG_KMH REAL;");
            database.execSQL("ALTER TABLE TRIP ADD COLUMN MOVING_KMH REAL;");
            database.execSQL("ALTER TABLE TRIP ADD COLUMN TRIP_DISTANCE REAL;");
            database.execSQL("ALTER TABLE TRIP ADD COLUMN MOVING_TIME REAL;");
            database.execSQL("ALTER TABLE TRIP ADD COLUMN STOPPED_TIME REAL;");
            database.execSQL("ALTER TABLE TRIP ADD COLUMN CALORIES REAL;");
            database.execSQL("ALTER TABLE TRIP ADD COLUMN METS REAL;");
            database.execSQL("ALTER TABLE TRIP ADD COLUMN MIN_ALTITUDE REAL;");
            database.execSQL("ALTER TABLE TRIP ADD COLUMN MAX_ALTITUDE REAL;");
            version++;
            setVersion(version);
            upgraded = true;
        }

        if (version == 2) {
            database.execSQL("ALTER TABLE TRIP ADD COLUMN PUBLISH INTEGER;");
            version++;
            setVersion(version);
            upgraded = true;
        }


        return upgraded;
    }

    /**
     * The UPDATE has no WHERE clause, so it rewrites every row in VERSION.
     */
    private void setVersion(int version) {
        database.execSQL("UPDATE VERSION SET VERSION = ?", new String[]{Integer.toString(version)});
    }

    /**
     * Each call counts as one open that must be matched by one release. Holding the application
     * context keeps the singleton from keeping a caller's activity or service alive.
     */
    public static synchronized TripStorage getInstance(Context context) {
        if (instance == null) {
            Log.i("TripStorage", "Creating TripStorage instance");
            instance = new TripStorage(context.getApplicationContext());
        }
        openCount.incrementAndGet();
        return instance;
    }

    /**
     * Archives the current trip. It copies trip 0's summary columns into a new TRIP row whose id
     * AUTOINCREMENT assigns, then moves every trip-0 point to that id. Trip 0's summary row is
     * left as it is. For example, if trip 0 holds 120 points and the new id is 7, afterwards
     * queryPoints(7) returns those 120 and queryPoints(0) returns none.
     */
    public final long insertTrip(String name, String comment) {
        Cursor curr = queryTrip(0);
        // Relies on trip 0 existing, which createSchema ensures.
        curr.moveToNext();
        tripInsertStatement.clearBindings();
        tripInsertStatement.bindString(2, name);
        tripInsertStatement.bindString(3, comment);

        tripInsertStatement.bindDouble(4, curr.getFloat(curr.getColumnIndex("MAX_KMH")));
        tripInsertStatement.bindDouble(5, curr.getFloat(curr.getColumnIndex("AVG_KMH")));
        tripInsertStatement.bindDouble(6, curr.getFloat(curr.getColumnIndex("MOVING_KMH")));
        tripInsertStatement.bindDouble(7, curr.getFloat(curr.getColumnIndex("TRIP_DISTANCE")));

        tripInsertStatement.bindDouble(8, curr.getFloat(curr.getColumnIndex("MOVING_TIME")));
        tripInsertStatement.bindDouble(9, curr.getFloat(curr.getColumnIndex("STOPPED_TIME")));
        tripInsertStatement.bindDouble(10, curr.getFloat(curr.getColumnIndex("CALORIES")));
        tripInsertStatement.bindDouble(11, curr.getFloat(curr.getColumnIndex("METS")));
        tripInsertStatement.bindDouble(12, curr.getFloat(curr.getColumnIndex("MIN_ALTITUDE")));
        tripInsertStatement.bindDouble(13, curr.getFloat(curr.getColumnIndex("MAX_ALTITUDE")));
        curr.close();
        long tripId = tripInsertStatement.executeInsert();


        ContentValues args = new ContentValues();
        args.put("TRIP_ID", tripId);

        // Runs after the insert because it needs the new id.
        database.update("POINT", args, "TRIP_ID=0", new String[0]);
        return tripId;

    }

    public final Cursor queryTrip(long tripId) {
        Cursor result;
        result = database.rawQuery("SELECT * FROM TRIP WHERE TRIP_ID = ?", new String[]{Long.toString(tripId)});
        return result;
    }

    /**
     * Every point is written under trip 0, and insertTrip later reassigns them. Altitude and
     * accuracy stay NULL when the fix lacks them, since clearBindings left those parameters
     * unbound. Speed, heading and heart rate come from the state, not from the Location.
     */
    public final void insertPoint(Date time, Location loc, TripState state) {

        try {
            pointInsertStatement.clearBindings();
            pointInsertStatement.bindLong(1, 0);
            pointInsertStatement.bindLong(2, time.getTime());
            pointInsertStatement.bindDouble(3, loc.getLatitude());
            pointInsertStatement.bindDouble(4, loc.getLongitude());
            if (loc.hasAltitude())
                pointInsertStatement.bindDouble(5, loc.getAltitude());
            if (loc.hasAccuracy())
                pointInsertStatement.bindDouble(6, loc.getAccuracy());

            pointInsertStatement.bindDouble(7, state.instantKmh);
            pointInsertStatement.bindDouble(8, state.heading);
            pointInsertStatement.bindLong(9, state.heartRate);

            pointInsertStatement.executeInsert();
        } catch (SQLException e) {
            Log.e("TripStorage", "Error inserting point ", e);
        }

    }

    /**
     * The database closes only when the count returns to zero. Locking on the class, as
     * getInstance does, keeps a concurrent getInstance from handing out an instance whose database
     * is being closed.
     */
    public final void release() {
        synchronized (TripStorage.class) {
            if (openCount.decrementAndGet() == 0) {
                Log.i("TripStorage", "TripStorage disposed");
                instance.database.close();
                instance = null;
            }
        }
    }

    /**
     * Writes the PUBLISH column added by the version-2 upgrade, which getPublishStates reads back.
     */
    public final void updatePublish(long trip, long result) {
        ContentValues cv = new ContentValues();
        cv.put("PUBLISH", result);
        database.update("TRIP", cv, "TRIP_ID=?", new String[]{Long.toString(trip)});
    }

    public final void updateTripInfo(long id, String name, String comment) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", name);
        cv.put("COMMENT", comment);
        database.update("TRIP", cv, "TRIP_ID=?", new String[]{Long.toString(id)});

    }

    /**
     * Always targets trip 0, keeping the running summary that insertTrip later copies into the
     * archived trip. Write failures are only logged.
     */
    public final void updateTripSummary(TripState state) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("MAX_KMH", state.maxKmh);
            cv.put("AVG_KMH", state.avgKmh);
            cv.put("MOVING_KMH", state.movingKmh);
            cv.put("TRIP_DISTANCE", state.tripDistance);
            cv.put("MOVING_TIME", state.movingTime);
            cv.put("STOPPED_TIME", state.stoppedTime);
            cv.put("CALORIES", state.calories);
            cv.put("METS", state.mets);
            cv.put("MIN_ALTITUDE", state.minAltitude);
            cv.put("MAX_ALTITUDE", state.maxAltitude);


            database.update("TRIP", cv, "TRIP_ID=?", new String[]{Long.toString(0)});
        } catch (SQLException e) {
            Log.e("TripStorage", "Error updating Trip Summary", e);
        }
    }

    /**
     * These helpers look up the column by name on every call.
     */
    public static float readFloat(Cursor c, String colName) {
        return c.getFloat(c.getColumnIndex(colName));
    }

    public static String readString(Cursor c, String colName) {
        return c.getString(c.getColumnIndex(colName));
    }

    public static long readLong(Cursor c, String colName) {
        return c.getLong(c.getColumnIndex(colName));
    }

    /**
     * Points come back oldest first, ordered by their UTC milliseconds.
     */
    public final Cursor queryPoints(long track) {
        Cursor result;

        result = database.rawQuery("SELECT * FROM POINT WHERE TRIP_ID = ? ORDER BY UTC ASC", new String[]{Long.toString(track)});
        return result;
    }

    // inserts and deletes a placeholder trip and point at the max integer id,
    // then sets the TRIP sequence to the highest remaining TRIP_ID
    public final void resetSequence() {

        // Inserting an explicit id into an AUTOINCREMENT table makes SQLite record it in
        // sqlite_sequence, so the row the final UPDATE targets exists. After the delete, seq drops
        // to the highest remaining id, so if 7 is the highest the next trip gets 8.
        tripInsertStatement.clearBindings();
        tripInsertStatement.bindLong(1, Integer.MAX_VALUE);
        tripInsertStatement.executeInsert();
        pointInsertStatement.clearBindings();
        pointInsertStatement.bindLong(1, Integer.MAX_VALUE);
        pointInsertStatement.executeInsert();
        deleteTrip(Integer.MAX_VALUE);
        database.execSQL("UPDATE sqlite_sequence SET seq = (SELECT MAX(TRIP_ID) FROM TRIP) WHERE name=\"TRIP\"");
    }

    /**
     * Used by the static file operations, which work on the database file directly and so need
     * every getInstance to have been released.
     */
    private static void assertNotOpen() {
        if (openCount.get() > 0)
            throw new IllegalStateException("Can't reset an schema while it is still open.");

    }

    /**
     * Copies the database file into a fixed folder on external storage, creating the folder when
     * absent, and returns the copy.
     */
    public static File exportDatabase(Context context) throws IOException {
        assertNotOpen();
        File input = context.getDatabasePath("TRIPSTORAGE");
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, "BicyComp/");
        if (!dir.exists())
            dir.mkdirs();
        File out = new File(dir, "TRIPSTORAGE");
        FileCopier.copy(input, out);
        return out;
    }

    /**
     * Reverses exportDatabase: the external copy replaces the app's database file. Because no
     * instance is held, the next getInstance runs the constructor, which checks and upgrades the
     * restored schema.
     */
    public static void importDatabase(Context context) throws IOException {
        assertNotOpen();
        File sdCard = Environment.getExternalStorageDirectory();

        File dir = new File(sdCard, "BicyComp/");

        File out = new File(dir, "TRIPSTORAGE");
        File input = context.getDatabasePath("TRIPSTORAGE");
        FileCopier.copy(out, input);
    }


    public static void deleteStorage(Context context) {
        assertNotOpen();
        context.deleteDatabase("TRIPSTORAGE");
    }

    /**
     * TRIP_ID is aliased to _id, the column name Android's CursorAdapter requires. Trip 0 is
     * included and comes first.
     */
    public final Cursor queryTripList() {
        return database.rawQuery("SELECT TRIP_ID as _id, NAME, COMMENT FROM TRIP ORDER BY TRIP_ID", null);
    }

    /**
     * Points are deleted before their trip, so none is left referring to a missing TRIP row.
     */
    public final void deleteTrip(long tripId) {
        String[] args = {Long.toString(tripId)};
        database.delete("POINT", "TRIP_ID=?", args);
        database.delete("TRIP", "TRIP_ID=?", args);
    }

    /**
     * Keys are Integer trip ids and values are Long PUBLISH values, held in raw-typed collections.
     */
    public final Map getPublishStates() {

        Map states = new HashMap();
        Cursor publishCursor = null;

        try {
            publishCursor = database.rawQuery("SELECT TRIP_ID, PUBLISH FROM TRIP", null);

            if (publishCursor != null)
                if (publishCursor.moveToFirst()) {
                    do {
                        states.put(publishCursor.getInt(publishCursor.getColumnIndex("TRIP_ID")), readLong(publishCursor, "PUBLISH"));
                    } while (publishCursor.moveToNext());
                }
        } finally {
            if (publishCursor != null)
                publishCursor.close();
        }
        return states;
    }

    /**
     * Unlike the static deleteStorage, this works on the live instance. It deletes and rebuilds
     * the file in place, so holders keep using the same object on the new database and openCount
     * is untouched. Statements are recompiled last because the old ones belonged to the closed
     * database.
     */
    public final void reset(Context context) {
        database.close();
        context.deleteDatabase("TRIPSTORAGE");
        openDatabase(context);
        createSchema();
        if (upgradeSchema()) {
            database.close();
            openDatabase(context);
        }
        prepareStatements();

    }

    /**
     * True when no points are stored under trip 0, whatever trip 0's summary columns hold.
     */
    public final boolean isCurrentTripEmpty() {
        Cursor points = null;
        try {
            points = queryPoints(0);
            return points.getCount() == 0;
        } finally {
            if (points != null)
                points.close();
        }
    }

    public final void clearCurrentPoints() {
        database.delete("POINT", "TRIP_ID=0", null);
    }

    /**
     * Returns a two-element array of user then secret, or null when no identity is stored.
     */
    public final String[] getIdentity() {
        String[] result = null;
        Cursor cursor = null;
        try {
            cursor = database.query("IDENTITY", new String[]{"USER", "SECRET"}, null, null, null, null, null);
            if (cursor.moveToNext()) {
                result = new String[]{readString(cursor, "USER"), readString(cursor, "SECRET")};
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Clearing first keeps IDENTITY at one row at most, and getIdentity reads only the first row.
     */
    public final void saveIdentity(String user, String sharedSecret) {
        clearIdentity();
        ContentValues cv = new ContentValues();
        cv.put("USER", user);
        cv.put("SECRET", sharedSecret);
        database.insert("IDENTITY", null, cv);
    }

    public final void clearIdentity() {
        database.delete("IDENTITY", null, null);
    }
}
