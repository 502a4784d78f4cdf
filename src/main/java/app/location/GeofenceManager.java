/*
 * Keeps a set of circular regions, parsed from a spec string, registered as Android geofences, and
 * stores tracker records for those regions in a private file. updateRegions checks the background
 * location permission, compares the new spec with the stored one, parses it into regions and calls
 * registerGeofences. registerGeofences asks for one location fix, then registers the five nearest
 * regions plus an outer area around the device. The region list, spec, clients and pending intent
 * are instance state shared through the singleton. Tracker records pass through serializeRegions
 * and parseRegions, and loadRegions and saveRegions take one class-level lock around the file.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.text.TextUtils;


import com.geocomply.client.GeoComplyClientBroadcastReceiver;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import app.location.report.AppContext;
import app.location.report.ComparatorUtils;
import app.location.report.CompatCheck;
import app.location.report.GeoLogger;


import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeofenceManager {
  /**
   * Last accepted spec; updateRegions compares new input against it so an unchanged spec does no
   * work.
   */
  public String regionsSpec;
  /**
   * Regions parsed from regionsSpec; updateRegions replaces the whole list rather than editing it.
   */
  public ArrayList regions = new ArrayList();
  /**
   * Up to five regions chosen by the latest location callback, nearest first.
   */
  public ArrayList nearestRegions = new ArrayList();
  public boolean hasBackgroundPermission = true;
  public GeofencingClient geofencingClient;
  public PendingIntent pendingIntent;
  /**
   * Package name plus "_", set before any registration so each geofence request id carries it.
   */
  public String requestIdPrefix = "";
  /**
   * Guards the load, filter and save sequence in persistOpenRegions.
   */
  public ReentrantLock lock = new ReentrantLock();
  public Location lastLocation;
  public FusedLocationProviderClient locationClient;
  public LocationCallback locationCallback;

  /**
   * Created on the first getInstance call and reused afterwards.
   */
  public static GeofenceManager instance;

  /**
   * Pairs a region with its distance from the device to the region's edge so a sort puts the
   * nearest first.
   */
  public final class RegionDistance implements Comparable {
    public Region region;
    public double distance;

    @Override
    public final int compareTo(Object obj) {
      GeofenceManager.RegionDistance r = (GeofenceManager.RegionDistance)obj;
      // Orders ascending by distance; equal distances compare as 0.
      return (this.distance == r.distance) ? 0 : ((this.distance > r.distance) ? 1 : -1);
    }
  }

  public static GeofenceManager getInstance() {
    if (instance == null) {
      instance = new GeofenceManager();
    }
    return instance;
  }

  public final void updateRegions(String value) {
    if (AppContext.getContext() == null) {
      return;
    }
    Context context = AppContext.getContext();
    // Where the check does not apply, background access counts as granted; without it the method
    // does nothing.
    if (CompatCheck.requiresBackgroundPermission()) {
      this.hasBackgroundPermission = context.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
    } else {
      this.hasBackgroundPermission = true;
    }

    if (this.hasBackgroundPermission) {
      // Returns early when the spec is unchanged, treating null and "" as the same empty spec.
      if (TextUtils.isEmpty(value) ? TextUtils.isEmpty(this.regionsSpec) : value.equals(this.regionsSpec)) {
        return;
      }

      if (this.geofencingClient == null) {
        this.geofencingClient = LocationServices.getGeofencingClient(context);
      }

      this.requestIdPrefix = context.getPackageName() + "_";

      // An empty spec drops every registered geofence and the region list.
      if (TextUtils.isEmpty(value)) {
        this.removeGeofences();
        this.regions.clear();
        this.regionsSpec = value;
        return;
      }

      // The spec is one or more comma-separated groups of the form {name,lat,lon,radius}: an
      // alphanumeric name, unsigned decimal coordinates with a dot, and an integer radius, e.g.
      // "{A1,12.5,30.25,200},{B,1.0,2.0,50}".
      Pattern pattern = Pattern.compile("(\\{[A-Za-z0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\})(,\\{[A-Za-z0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\})*");
      Matcher matcher = pattern.matcher(value);
      // A malformed spec returns here and leaves the old spec, regions and geofences untouched.
      if (!matcher.matches()) {
        return;
      }

      // Old geofences are removed only after the new spec is known to be well formed.
      if (!TextUtils.isEmpty(this.regionsSpec)) {
        this.removeGeofences();
        this.regions.clear();
      }

      this.regionsSpec = value;
      ArrayList regions = new ArrayList();

      if (!TextUtils.isEmpty(value)) {
        pattern = Pattern.compile("(\\{[A-Za-z0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\})(,\\{[A-Za-z0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\})*");
        matcher = pattern.matcher(value);
        if (!matcher.matches()) {
          GeoLogger logger = GeoLogger.getInstance();
          Object[] spec = new Object[]{value};
          logger.log(3, true, "Couldn't parse 'android_monitoring_regions' because of invalid format. Value: {0}", spec);
        } else {
          Pattern regionPattern = Pattern.compile("\\{[A-Za-z0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\.[0-9]*,[0-9]*\\}");
          Matcher regionMatcher = regionPattern.matcher(value);

          // Each find returns one brace group; the substring drops the braces, so
          // "{A1,12.5,30.25,200}" gives "A1,12.5,30.25,200".
          while(regionMatcher.find()) {
            String subval = value.substring(regionMatcher.start() + 1, regionMatcher.end() - 1);

            try {
              Region r = Region.parse(subval);
              regions.add(r);
            } catch (Exception e) {
              GeoLogger.logThrowable(e, "Couldn't parse an region. Value: {0}", subval);
              // One failing group discards all regions parsed so far, so none of the spec is
              // registered.
              regions.clear();
              break;
            }
          }
        }
      }

      this.regions = regions;
      if (regions.isEmpty()) {
        return;
      }

      this.registerGeofences();
    }
  }

  /**
   * A missing key leaves the tracker's default. enter_ts maps to enterMillis and exit_ts to
   * exitMillis. An element that is not an object throws JSONException.
   */
  public final List<RegionTracker> parseRegions(JSONArray jsonArr) throws JSONException {
    ArrayList results = new ArrayList();

    for(int i=0; i<jsonArr.length(); ++i) {
      RegionTracker rt = new RegionTracker();
      JSONObject obj = jsonArr.getJSONObject(i);
      if (obj.has("id")) {
        rt.region.name = obj.getString("id");
      }

      if (obj.has("lat")) {
        rt.region.latitude = obj.getDouble("lat");
      }

      if (obj.has("lon")) {
        rt.region.longitude = obj.getDouble("lon");
      }

      if (obj.has("radius")) {
        rt.region.radius = obj.getInt("radius");
      }

      if (obj.has("enter_ts")) {
        rt.enterMillis = obj.getLong("enter_ts");
      }

      if (obj.has("exit_ts")) {
        rt.exitMillis = obj.getLong("exit_ts");
      }

      results.add(rt);
    }

    return results;
  }

  public final String serializeRegions(List<RegionTracker> regions) throws JSONException {
    JSONArray array = new JSONArray();

    JSONObject r;
    // array.put(r) runs in the loop's update step, so each object is appended after all six fields
    // are set.
    for(Iterator i = regions.iterator(); i.hasNext(); array.put(r)) {
      RegionTracker rTracker = (RegionTracker)i.next();
      r = new JSONObject();
      r.put("id", rTracker.region.name);
      r.put("lat", rTracker.region.latitude);
      r.put("lon", rTracker.region.longitude);
      r.put("radius", rTracker.region.radius);
      r.put("enter_ts", rTracker.enterMillis);
      r.put("exit_ts", rTracker.exitMillis);
    }

    return array.toString();
  }

  /**
   * Returns the first region whose name equals id, or null if none matches.
   */
  public final Region findRegion(String id) {
    if (this.regions != null) {
      for(Object item : regions) {
        Region r = (Region)item;
        if (r.name.equals(id)) {
          return r;
        }
      }
    }
    return null;
  }

  public final void persistOpenRegions() {
    try {
      this.lock.lock();
      List regions = this.loadRegions();
      if (regions != null) {
        ArrayList openRegions = new ArrayList();
        for(Object item : regions) {
          RegionTracker tracker = (RegionTracker)item;
          // Keeps only trackers whose exitMillis is -1; every other record is dropped from the
          // file.
          if (tracker.exitMillis == -1L) {
            openRegions.add(tracker);
          }
        }

        // When loadRegions returns null, nothing is written and the file stays as it was.
        this.saveRegions(openRegions);
      }
    } finally {
      this.lock.unlock();
    }
  }

  public final void saveRegions(List<RegionTracker> regions) {
    Context current = AppContext.getContext();
    Context context = current;
    if (current != null) {
      try {
        String data = serializeRegions(regions);
        GeoLogger.logInfo("Write regions JSON: " + data);
        // loadRegions locks the same class object, so a read never overlaps this write.
        synchronized(ComparatorUtils.class) {
          try {
            // MODE_PRIVATE replaces the whole file, not appending to it.
            FileOutputStream fs = context.openFileOutput("monitored_regions_file.txt", Context.MODE_PRIVATE);
            fs.write(data.getBytes());
            fs.close();
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException ioe) {
            ioe.printStackTrace();
          }
        }
      } catch (JSONException e) {
        GeoLogger.logThrowable(e, "Could not generate json for monitored regions. Details: {0}", e.getMessage());
      }
    }
  }

  public final List<RegionTracker> loadRegions() {
    Context current = AppContext.getContext();
    Context context = current;
    // A null context, a missing or empty file, or unparseable JSON all make this return null.
    if (current != null) {
      String data = "";

      synchronized(ComparatorUtils.class) {
        StringBuilder builder = new StringBuilder();
        try {
          FileInputStream in = context.openFileInput("monitored_regions_file.txt");
          BufferedReader buffer = new BufferedReader(new InputStreamReader(in));

          String line;
          while((line = buffer.readLine()) != null) {
            // Each line gets a newline appended, so a non-empty file never yields an empty string.
            builder.append(line).append('\n');
          }

          buffer.close();
          in.close();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }

        data = builder.toString();
      }

      if (!TextUtils.isEmpty(data)) {
        try {
          JSONArray array = new JSONArray(data);
          return parseRegions(array);
        } catch (JSONException e) {
          GeoLogger.logThrowable(e, "Couldn't parse monitored regions from json:".concat(data));
        }
      }
    }

    return null;
  }

  public final void registerGeofences() {
    if (this.geofencingClient == null) {
      return;
    }

    if (AppContext.getContext() == null) {
      return;
    }

    Context context = AppContext.getContext();
    // The location client is created once; a new callback is built on every call.
    if (this.locationClient == null) {
      this.locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    this.locationCallback = new LocationCallback() {
      @Override
      public final void onLocationResult(LocationResult result) {
        if (result != null) {
          Location loc = result.getLastLocation();
          lastLocation = loc;
          // Removing itself after the first result makes the callback one-shot.
          locationClient.removeLocationUpdates(this);

          // requestGeofencing
          if (AppContext.getContext() == null) {
            return;
          }

          if (geofencingClient == null) {
            return;
          }

          Context applicationContext = AppContext.getContext();
          Location location = lastLocation;
          ArrayList regions = GeofenceManager.this.regions;
          ArrayList validRegions = new ArrayList();

          for (Object r : regions) {
            Region region = (Region) r;
            // Distance to the region's edge, clamped at 0 when inside. For a centre 12000 m away
            // with radius 3000 this gives 9000, which passes the 10000 m cut below.
            double distance = distanceBetween(location.getLatitude(), region.latitude, location.getLongitude(), region.longitude) - region.radius;
            if (distance < 0.0D) {
              distance = 0.0D;
            }

            if (distance < 10000.0D) {
              RegionDistance rd = new RegionDistance();
              rd.region = region;
              rd.distance = distance;
              validRegions.add(rd);
            }
          }

          ArrayList nearestRegions = new ArrayList();
          if (!validRegions.isEmpty()) {
            Collections.sort(validRegions);
            // Sorted ascending, so taking the first five keeps the nearest five.
            if (validRegions.size() <= 5) {
              for (Object item : validRegions) {
                nearestRegions.add(((RegionDistance) item).region);
              }
            } else {
              for (int i = 0; i < 5; ++i) {
                nearestRegions.add(((RegionDistance)validRegions.get(i)).region);
              }
            }
          }

          GeofenceManager.this.nearestRegions = nearestRegions;
          // With no region within 10000 m nothing is registered, and no outer area is either.
          if (nearestRegions.isEmpty()) {
            return;
          }

          Region farestRegion = (Region) nearestRegions.get(nearestRegions.size() - 1);
          Location farestLocation = lastLocation;
          double farestDistance = distanceBetween(farestLocation.getLatitude(), farestRegion.latitude, farestLocation.getLongitude(), farestRegion.longitude) - farestRegion.radius;
          // If the device is inside the farthest chosen region, that region's radius becomes the
          // outer radius. A centre 8000 m away with radius 500 gives 7500 instead.
          if (farestDistance <= 0.0D) {
            farestDistance = farestRegion.radius;
          }

          ArrayList geofenceList = new ArrayList();
          for (Region r : (ArrayList<Region>)nearestRegions) {
            Geofence.Builder builder = new Geofence.Builder();
            // Ids take the package prefix so removeGeofences and the receiver can tell these
            // apart.
            String requestId = requestIdPrefix + r.name;
            builder.setRequestId(requestId);
            builder.setCircularRegion(r.latitude, r.longitude, (float) r.radius);
            builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            Geofence geofence = builder.build();

            geofenceList.add(geofence);
          }

          // Outer area around the current location; leaving it triggers a new lookup
          Geofence.Builder areaBuilder = new Geofence.Builder();
          String areaRequestId = requestIdPrefix + "MONITORING_AREA_ID";
          areaBuilder.setRequestId(areaRequestId);
          areaBuilder.setCircularRegion(location.getLatitude(), location.getLongitude(), (float) farestDistance);
          areaBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
          areaBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
          Geofence areaGeofence = areaBuilder.build();

          geofenceList.add(areaGeofence);

          GeofencingClient geofencingClient = GeofenceManager.this.geofencingClient;
          // The list always holds at least the outer area, so the builder's non-empty check passes.
          GeofencingRequest request = new GeofencingRequest.Builder()
                .addGeofences(geofenceList)
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .build();

          // The same cached PendingIntent is used here and in removeGeofences, so a later removal
          // matches these fences.
          PendingIntent pendingIntent = getPendingIntent(applicationContext);
          Task task = geofencingClient.addGeofences(request, pendingIntent);

          Executor taskExecutor = TaskExecutors.MAIN_THREAD;

          task.addOnSuccessListener(taskExecutor, added -> GeoLogger.logInfo("Geofences added"));
          // A failed add is logged through the removal failure listener.
          task.addOnFailureListener(new GeofenceRemoveFailureListener());
        }
      }
    };

    LocationRequest locationRequest = LocationRequest.create();
    locationRequest.setInterval(100L);
    locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    // Low-power priority with 100 ms intervals asks for a fix soon; the callback stops updates
    // after the first one.
    locationRequest.setFastestInterval(100L);

    // Callbacks are delivered on the main looper.
    this.locationClient.requestLocationUpdates(locationRequest, this.locationCallback, Looper.getMainLooper());
  }

  public final void removeGeofences() {
    if (this.geofencingClient == null) {
      return;
    }
    if (AppContext.getContext() == null) {
      return;
    }

    GeofencingClient client = this.geofencingClient;
    Context context = AppContext.getContext();
    PendingIntent intent = this.getPendingIntent(context);
    // Removal is keyed by the PendingIntent, so it clears the region fences and the outer area
    // together.
    Task task = client.removeGeofences(intent);
    GeofenceRemoveSuccessListener onSuccessListener = new GeofenceRemoveSuccessListener();
    Executor executor = TaskExecutors.MAIN_THREAD;
    task.addOnSuccessListener(executor, onSuccessListener);
    task.addOnFailureListener(new GeofenceRemoveFailureListener());
  }

  // Metres between two points (latitudes first, then longitudes).
  static double distanceBetween(double lat1, double lat2, double lon1, double lon2) {
    float[] results = new float[1];
    // Location.distanceBetween takes (lat1, lon1, lat2, lon2) and puts the distance in results[0].
    Location.distanceBetween(lat1, lon1, lat2, lon2, results);
    return results[0];
  }

  public final PendingIntent getPendingIntent(Context context) {
    // Cached so every add and remove uses one PendingIntent instance.
    if (this.pendingIntent != null) {
      return this.pendingIntent;
    } else {
      Intent intent = new Intent(context, GeoComplyClientBroadcastReceiver.class);
      // FLAG_MUTABLE lets the geofencing service add transition data to the intent, and
      // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0.
      this.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      return this.pendingIntent;
    }
  }
}
