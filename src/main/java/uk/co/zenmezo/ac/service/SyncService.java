/*
 * Service that synchronizes published trips with a remote trip server and then stops itself;
 * onCreate hands the work to a SyncTask thread. runSync makes sure a server identity exists,
 * either registering a stored one again or creating a new one. syncTrips then compares the
 * server's trip ids and modified stamps with the local publish stamps, uploading trips as KML and
 * deleting the ones no longer published. Every request carries USER and an AUTH hash over user,
 * key and path, plus the body for uploads. All requests share one HttpClient, which is shut down
 * when runSync ends.
 */
package uk.co.zenmezo.ac.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.zenmezo.ac.gpx.KmlExporter;
import uk.co.zenmezo.ac.gpx.TripExporter;
import uk.co.zenmezo.ac.gpx.TripWriter;

public class SyncService extends Service
{
  
  /**
   * Read once at class load from a system property with a fixed default. Request URLs are baseUrl
   * plus a path, and only the path enters the AUTH hash.
   */
  static String baseUrl = System.getProperty("tripsync.url", "http://tripsync.example");
  static String tripPath = "/trip/";
  
  /**
   * Five random bytes are 40 bits, which is at most eight base-32 digits. BigInteger drops leading
   * zeros, so padLeft restores a fixed width of 8: the value 31 becomes 0000000v.
   */
  private static String generateKey()
  {
    SecureRandom random = new SecureRandom();
    byte array[] = new byte[5];
    random.nextBytes(array);
    String entropy = new BigInteger(1, array).toString(32);
    return padLeft(entropy, 8);
  }
  
  /**
   * Prepends zeros until the length is n; strings already n or longer are returned unchanged.
   */
  private static String padLeft(String s, int n)
  {
    String result = s;
    while (result.length() < n)
      result = "0" + result;
    return result;
  }
  
  /**
   * The server must hash the same bytes in the same order, and getBytes uses the platform default
   * charset. Hex output loses leading zeros, so it is padded back to 64 digits, the full SHA-256
   * width.
   */
  private static String computeAuthHash(String user, String key, String header) throws NoSuchAlgorithmException
  {
    MessageDigest d = MessageDigest.getInstance("SHA-256");
    d.update(user.getBytes());
    d.update(key.getBytes());
    d.update(header.getBytes()); // path, plus body for uploads
    d.update(user.getBytes());
    d.update(key.getBytes());
    byte[] bytes = d.digest();
    String entropy = new BigInteger(1, bytes).toString(16);
    return padLeft(entropy, 64);
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  @Override
  public void onCreate()
  {
    new Thread(new SyncTask(this)).start();
  }

  /**
   * Reads the whole entity, joining lines without separators, and closes the stream. Some callers
   * ignore the result, which still consumes the response before the shared client runs its next
   * request.
   */
  static String readBody(HttpResponse response) throws IOException
  {
    BufferedReader in = new BufferedReader(
        new InputStreamReader(response.getEntity().getContent()), 4000);
    StringBuilder body = new StringBuilder(4000);
    String l;
    try {
      while ( (l = in.readLine()) != null)
        body.append(l);
    } finally {
      in.close();
    }
    return body.toString();
  }
  
  /**
   * On a 200 reply, returns a map from trip id to the server's modified stamp, built from the
   * entry elements of the XML. Any other status or any exception, including a missing or
   * non-numeric attribute, returns null.
   */
  private static Map fetchPublishedTrips(String[] identity, HttpClient client) throws NoSuchAlgorithmException
  {
    Log.i("SyncService", "Trying to obtain user published entries");
    String path = tripPath + identity[0];
    HttpGet get = new HttpGet(baseUrl + path);
    get.addHeader("USER", identity[0]);
    get.addHeader("AUTH", computeAuthHash(identity[0], identity[1], path));
    try {
      HttpResponse r = client.execute(get);
      int statusCode = r.getStatusLine().getStatusCode();
      if (statusCode == 200)
      {
        Map publishedTrips = new HashMap();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(r.getEntity().getContent(), "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
          if (eventType == XmlPullParser.START_TAG)
          {
            String name = parser.getName();
            if ("entry".equals(name))
            {
              Integer tripId = Integer.parseInt(parser.getAttributeValue(null, "trip_id"));
              Long lastModified = Long.parseLong(parser.getAttributeValue(null, "modified"));
              publishedTrips.put(tripId, lastModified);
              Log.d("SyncService", "tripId=" + tripId + " modified=" + lastModified);
            }
          }
          eventType = parser.next();
        }
        // Consumes what remains of the entity so that the shared client can reuse the connection.
        r.getEntity().consumeContent();
        return publishedTrips;
      } else {
        Log.e("SyncService", "Error retrieving user contents " + r.getStatusLine().getStatusCode());
        String output = readBody(r);
        Log.e("SyncService", "Output: " + output);
        return null;
      }
    } catch (Exception ex)
    {
      Log.e("SyncService", "Unexpected error: " + ex.toString());
    }
    return null;
  }

  static void runSync(SyncService service)
  {
    /*
     * here are the rules:
     *  - user id is a 8 base-32 encoded random value generated when no identity is stored.
     *  - user key is a 8 base-32 encoded random value generated when no identity is stored.
     *  - authorization header is the sha256 of ( user + key + path [+ body] + user + key )
     */
    Log.i("SyncService", "Sync started");
    TripStorage tripStorage = null;
    HttpClient client = new DefaultHttpClient();
    try {
      tripStorage = TripStorage.getInstance(service.getApplicationContext());
      String[] identity = tripStorage.getIdentity();
      // A stored identity is checked with a GET. Anything but 200, or a network error, leads to
      // registering the same user and key again.
      if (identity != null)
      {
        /*
         * check the stored user, register it again if the server doesn't know it
         */
        Log.i("SyncService", "Trying to check user=" + identity[0]);
        String path = tripPath + identity[0];
        HttpGet get = new HttpGet(baseUrl + path);
        get.addHeader("USER", identity[0]);
        get.addHeader("AUTH", computeAuthHash(identity[0], identity[1], path));
        boolean known = false;
        try {
          HttpResponse r = client.execute(get);
          readBody(r);
          if (r.getStatusLine().getStatusCode() == 200)
            known = true;
        } catch (ClientProtocolException e) {
          Log.d("SyncService", "Http error: " + e.toString());
        } catch (IOException e) {
          Log.d("SyncService", "IOError: " + e.toString());
        }
        if (!known)
          registerUser(client, identity[0], identity[1]);
      } else {
        /*
         * Register user
         */
        registerNewAccount(tripStorage, client);
        // Re-read because registerNewAccount saves the identity only on success; null here means
        // every attempt failed.
        identity = tripStorage.getIdentity();
      }
      if (identity == null)
      {
        Log.e("SyncService", "I can't obtain an identity to work with, I'm not continuing");
        return;
      }
      service.syncTrips(identity, tripStorage, client);
    } catch (NoSuchAlgorithmException e) {
      Log.e("SyncService", "Not much can be done without SHA-256");
    } catch (UnsupportedEncodingException e) {
      Log.e("SyncService", "This mobile doesn't support UTF-8. I'm giving up");
    } finally {
      // Runs on every exit, including the early return: it releases storage, shuts the client down
      // and stops the service.
      if (tripStorage != null)
        tripStorage.release();
      client.getConnectionManager().shutdown();
      Log.i("SyncService", "Sync finished - Stoping Service");
      service.stopSelf();
    }
  }
  
  /**
   * Makes up to 10 attempts, each with a fresh user and key, and saves the identity only after a
   * registration returns 201.
   */
  private static void registerNewAccount(TripStorage tripStorage, HttpClient client)
      throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    // register user id that doesn't exist
    boolean successful = false;
    String user, key;
    int tryCount = 0;
    do {
      tryCount++;
      user = generateKey();
      key = generateKey();
      successful = registerUser(client, user, key);
    } while (!successful && tryCount < 10);
    if (successful)
      tripStorage.saveIdentity(user, key);
    else
      Log.e("SyncService", "Tried 10 times to register a new account without success");
  }
  
  /**
   * Both maps hold trip id to a stamp, and a local stamp of 0 means not published. Uploads run
   * first, for locally published trips that are missing online or whose stamp differs from the
   * server's. Then server trips that are missing locally or are 0 locally are deleted. Both passes
   * use the maps read at the start, so a trip uploaded in the first pass is never deleted in the
   * second.
   */
  private void syncTrips(String[] identity, TripStorage tripStorage, HttpClient client)
      throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    /*
     * retrieve published trips
     */
    Map publishedTrips = fetchPublishedTrips(identity, client);
    // Stops without changes when the server list could not be read, so a failed fetch is never
    // treated as an empty server.
    if (publishedTrips == null)
      return;
    /*
     * retrieve local published status
     */
    Map localStatus = tripStorage.getPublishStates();
    /*
     * publish local trips published locally but new or modified online to new status
     */
    Iterator localIterator = localStatus.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry e = (Map.Entry)localIterator.next();
      if (((Long)e.getValue()).longValue() != 0l)
      {
        if (!publishedTrips.containsKey(e.getKey()))
        {
          Log.i("SyncService", "Publishing new trip " + e.getKey());
          uploadTrip((Integer)e.getKey(), identity, tripStorage, client);
        } else {
          long d =((Long)publishedTrips.get(e.getKey())).longValue();
          if (d != ((Long)e.getValue()).longValue())
          {
            Log.i("SyncService", "Updating already published trip " + e.getKey());
            uploadTrip((Integer)e.getKey(), identity, tripStorage, client);
          }
        }
      }
    }
    /*
     * remove unpublished trip online but not locally or set to unpublished status locally
     */
    Iterator publishedIterator = publishedTrips.entrySet().iterator();
    while(publishedIterator.hasNext())
    {
      Map.Entry e = (Map.Entry)publishedIterator.next();
      if (!localStatus.containsKey(e.getKey()))
      {
        Log.i("SyncService", "Deleting locally deleted trip " + e.getKey());
        deleteTrip(((Integer)e.getKey()).intValue(), identity, tripStorage, client);
      } else {
        if (((Long)localStatus.get(e.getKey())).longValue() == 0)
        {
          Log.i("SyncService", "Deleting unpublished trip " + e.getKey());
          deleteTrip(((Integer)e.getKey()).intValue(), identity, tripStorage, client);
        }
      }
    }
  }
  
  /*
   * delete trip from server
   */
  private static boolean deleteTrip(int tripId, String[] identity, TripStorage tripStorage, HttpClient client)
      throws NoSuchAlgorithmException
  {
    // Sends a DELETE on the trip's path. Only 201 counts as success, after which the local stamp
    // is set to 0 so that the trip reads as unpublished.
    Log.i("SyncService", "Trying to delete trip " + tripId);
    String path = tripPath + identity[0] + "/" + tripId;
    boolean success = true;
    HttpDelete delete = new HttpDelete(baseUrl + path);
    delete.addHeader("USER", identity[0]);
    delete.addHeader("AUTH", computeAuthHash(identity[0], identity[1], path));
    try {
      HttpResponse r = client.execute(delete);
      String output = readBody(r);
      if (r.getStatusLine().getStatusCode() == 201)
        tripStorage.updatePublish(tripId, 0L);
      else {
        Log.e("SyncService", "Error deleting trip, error code " + r.getStatusLine().getStatusCode());
        Log.e("SyncService", "Output: " + output);
        success = false;
      }
    } catch (Exception ex)
    {
      Log.e("SyncService", "Unexpected error: " + ex.toString());
      success = false;
    }
    return success;
  }
  
  /**
   * The key is sent as the PUT body, and the AUTH hash is built with an empty key in its place.
   * Only a 201 returns true; other statuses and network errors return false.
   */
  private static boolean registerUser(HttpClient client, String user, String key)
      throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    Log.i("SyncService", "Trying to registering user=" + user);
    String path = tripPath + user;
    HttpPut put = new HttpPut(baseUrl + path);
    put.addHeader("USER", user);
    put.addHeader("AUTH", computeAuthHash(user, "", path));
    put.setEntity(new StringEntity(key, "UTF-8"));
    try {
      HttpResponse r = client.execute(put);
      readBody(r);
      Log.d("SyncService", "http_status_code=" + r.getStatusLine().getStatusCode());
      if (r.getStatusLine().getStatusCode() == 201)
        return true;
    } catch (ClientProtocolException e) {
      Log.d("SyncService", "Http error: " + e.toString());
    } catch (IOException e) {
      Log.d("SyncService", "IOError: " + e.toString());
    }
    return false;
  }
  
  /**
   * Exports the trip as KML into a string, then PUTs it with an AUTH hash over the path plus that
   * exact body. On 201 the Content-LastModified header becomes the local stamp, which the next
   * sync compares with the server's modified value. A missing or non-numeric header throws, is
   * caught and returns false.
   */
  private boolean uploadTrip(int tripId, String[] identity, TripStorage tripStorage, HttpClient client)
      throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    Log.i("SyncService", "Trying to upload trip " + tripId);
    StringWriter sw = new StringWriter();
    TripWriter w = new KmlExporter();
    w.setResources(getResources());
    w.setOutput(sw);
    TripExporter.export(tripStorage, tripId, null, w, getResources());
    String body = sw.toString();
    String path = tripPath + identity[0] + "/" + tripId;
    HttpPut put = new HttpPut(baseUrl + path);
    put.addHeader("USER", identity[0]);
    put.addHeader("AUTH", computeAuthHash(identity[0], identity[1], path + body));
    put.setEntity(new StringEntity(body, "UTF-8"));
    HttpResponse r;
    boolean success = true;
    try {
      r = client.execute(put);
      String output = readBody(r);
      if (r.getStatusLine().getStatusCode() == 201)
      {
        String lastModif = r.getHeaders("Content-LastModified")[0].getValue();
        Log.i("SyncService", "last modified = " + lastModif);
        tripStorage.updatePublish(tripId, Long.parseLong(lastModif));
      } else {
        Log.e("SyncService", "Error updating trip, error code " + r.getStatusLine().getStatusCode());
        Log.e("SyncService", "Output: " + output);
        success = false;
      }
    } catch (Exception ex)
    {
      Log.e("SyncService", "Unexpected error: " + ex.toString());
      success = false;
    }
    return success;
  }
}
