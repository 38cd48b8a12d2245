/*
 * Runs as a started Android service that tracks motion with Play Services activity recognition,
 * turning continuous fused location updates on while the device moves and swapping them for one
 * timed single request when it stops. Each location is stored in a SQLite-backed LocationDatabase
 * and, when a URL is configured, posted through a Volley queue, with stored records deleted or
 * re-marked as each request completes. Commands arrive as Bundles on the default EventBus, are
 * dispatched by an action string, and are answered by posting new Bundles on the same bus.
 * onStartCommand must run first: it loads Settings, checks the license checksum, opens the store
 * and connects the GoogleApiClient, whose onConnected callback then starts activity updates and
 * restores geofences. Motion state, odometer and geofences are kept both in fields and in
 * SharedPreferences, so they carry over between runs.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import com.dorbefen.locationmanager.data.LocationDatabase;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.sqlite.SqliteRecordStore;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both GoogleApiClient callback interfaces so that the connect() call in onStartCommand
 * leads to onConnected or onConnectionFailed on this same instance.
 */
public class BackgroundGeolocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // Message constants.
    public static final String ACTION_START = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_STOP = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_SET_CONFIG = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_GET_LOCATIONS = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_CHANGE_PACE = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_ON_MOTION_CHANGE = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_ON_GEOFENCE = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_SYNC = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_GET_ODOMETER = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_RESET_ODOMETER = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_ADD_GEOFENCE = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_GET_GEOFENCES = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_REMOVE_GEOFENCE = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_PLAY_SOUND = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_GET_CURRENT_POSITION = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_HTTP_RESPONSE = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_GET_COUNT = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_INSERT_LOCATION = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_CLEAR_DATABASE = HttpRequest.StringDecoder.decrypt("");

    public static final String ACTION_BEGIN_BACKGROUND_TASK = HttpRequest.StringDecoder.decrypt("");
    /**
     * Set by onStartCommand and cleared by cleanup, so isInstanceCreated reports whether a started
     * instance exists right now.
     */
    private static BackgroundGeolocationService instance = null;

    public static final String EVENT_MOTIONCHANGE = HttpRequest.StringDecoder.decrypt("");
    public static final String EVENT_GEOFENCE = HttpRequest.StringDecoder.decrypt("");

    public static final String LOCATION_OPTIONS_MOTION_STATE_CHANGED = HttpRequest.StringDecoder.decrypt("");
    public static final String LOCATION_OPTIONS_IS_MOVING = HttpRequest.StringDecoder.decrypt("");

    public static final String DATE_FORMAT = HttpRequest.StringDecoder.decrypt("");

    public static final String GEOFENCE_ACTION_ENTER = HttpRequest.StringDecoder.decrypt("");
    public static final String GEOFENCE_ACTION_EXIT = HttpRequest.StringDecoder.decrypt("");
    public static final String GEOFENCE_ACTION_DWELL = HttpRequest.StringDecoder.decrypt("");

    /**
     * Passed by launchActivity as an int extra so the launched activity can tell what caused the
     * launch: 1 comes from a location while stationary, 2 from a motion change, 3 from a geofence
     * event.
     */
    public static final int FORCE_RELOAD_LOCATION_CHANGE = 1;
    public static final int FORCE_RELOAD_MOTION_CHANGE = 2;
    public static final int FORCE_RELOAD_GEOLOCATION = 3;

    public static final String ACTION_LOCATION_ERROR = HttpRequest.StringDecoder.decrypt("");
    public static final String ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR = HttpRequest.StringDecoder.decrypt("");

    /**
     * Integer codes carried in location-error bundles; isLocationEnabled sets
     * LOCATION_ERROR_DENIED when both queried providers are off, and broadcastLocationError sends
     * it.
     */
    public static final Integer LOCATION_ERROR_UNKNOWN = 0;
    public static final Integer LOCATION_ERROR_DENIED = 1;
    public static final Integer LOCATION_ERROR_NETWORK = 2;
    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY = 100;
    public static final Integer LOCATION_ERROR_TIMEOUT = 408;

    /**
     * In seconds: requestTimedLocation multiplies it by 1000, so 60 gives both a 60000 ms request
     * expiry and a 60000 ms LocationTimeoutTask delay.
     */
    public static final int DEFAULT_LOCATION_TIMEOUT = 60;

    /**
     * Preference keys read and written through the SharedPreferences opened in onStartCommand.
     */
    private static final String stateKey = HttpRequest.StringDecoder.decrypt("");
    private static final String motionStatePreferenceKey = HttpRequest.StringDecoder.decrypt("");
    private static final String geofencesPreferenceKey = HttpRequest.StringDecoder.decrypt("");

    /**
     * Null means no known location error; isLocationEnabled sets or clears it on every call, each
     * received location clears it, and the activity handler compares its value before and after a
     * check to notice a recovery or a new outage.
     */
    private Integer locationError = null;
    /**
     * isAuthorized needs both flags, so nothing is authorized until verifyAuthorization has run at
     * least once in this instance.
     */
    private Boolean authorizationChecked = false;
    private Boolean authorized = false;

    /**
     * Built in onStartCommand only when Play Services report SUCCESS; otherwise it stays null,
     * which is why the update and geofence helpers check it before use.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Created in onStartCommand in debug mode, or lazily by playTone; playEventTone uses it only
     * while debugMode is true.
     */
    private ToneGenerator toneGenerator;
    private LocationDatabase locationDatabase;

    /**
     * Targets ActivityRecognitionService; created in onConnected with FLAG_CANCEL_CURRENT and
     * shared by requestActivityUpdates and removeActivityUpdates so the removal matches the
     * registration.
     */
    private PendingIntent activityPendingIntent;
    /**
     * Non-null only while continuous location updates are registered; startLocationUpdates sets it
     * and stopLocationUpdates removes the updates and nulls it.
     */
    private PendingIntent locationPendingIntent;

    /**
     * The intent of the latest onStartCommand, which can be null when the system restarts a sticky
     * service; onStartCommand and onConnected both read it to spot one-shot sync or position
     * requests.
     */
    private Intent startIntent;
    /**
     * Maps a geofence request id to its TSGeofence; every change is mirrored to preferences by
     * saveGeofences, and restoreGeofences rebuilds it on connect.
     */
    private Map geofences = new HashMap();

    /**
     * Loaded from settings; when false the service stops after a one-shot position or a sync,
     * updateMotionState and startLocationUpdates do nothing, and locations from the location
     * handler are not persisted.
     */
    private Boolean keepAlive = false;
    /**
     * Null until a motion state is first applied; updateMotionState assigns it, and it is written
     * into location JSON and into the action JSON of location requests.
     */
    private Boolean lastMotionState = null;
    // Set when the motion state changed; cleared once the motion-change event is handled.
    private Boolean motionChangePending = false;
    // Set when the app's launch activity has been started from the service.
    private Boolean activityLaunched = false;
    /**
     * Set by startLocationUpdates after fused updates are requested and cleared by
     * stopLocationUpdates and removeActivityUpdates; while it is true startLocationUpdates returns
     * without registering again.
     */
    private Boolean activityUpdatesRequested = false;

    // Set when the device became stationary; the next location is kept as motionLocation.
    private Boolean startupRequired = false;

    // Set when moving starts; cleared by the next location.
    private Boolean motionDelayPending = false;

    /**
     * Kept from the last geofence event so the transition switch in that handler reads the same
     * event it stored.
     */
    private GeofencingEvent lastGeofenceEvent = null;
    // Set while a single location request is outstanding.
    Boolean awaitingFirstLocation = false;

    /**
     * Incremented for each timed request so every PendingIntent has its own request code and a new
     * FLAG_ONE_SHOT intent never replaces one still waiting.
     */
    private int pendingIntentRequestCode = 0;
    private int stationaryCheckLimit = 5;
    private int unusedCounter = 0;

    // Stationary event checks
    private Handler handler = null;
    /**
     * LocationTimeoutTask for the current timed request; requestTimedLocation posts it for the
     * request timeout and every arriving location removes it.
     */
    private Runnable stationaryRunnable = null;
    /**
     * ResetTask posted when a stop delay begins; it is cancelled when movement resumes, when a
     * motion state is applied, and in cleanup.
     */
    private Runnable motionDelayRunnable = null;
    /**
     * Elapsed-realtime milliseconds from the activity result that began the stop delay; 0 means no
     * delay is running.
     */
    long stillSince = 0;

    // Time of the last database purge
    private Calendar lastSyncDay;
    /**
     * Deadline computed in loadSettings from a minutes setting; the activity handler stops the
     * service once an activity result is timed after it.
     */
    private Date stopAt;

    /**
     * Position captured from the one-shot request that follows a change to stationary; cleared
     * when moving begins, and while it is null a confident stationary result is applied again.
     */
    private Location motionLocation;
    /**
     * Previous location, used to add distance to the odometer and to answer single-position
     * requests whose maximum age it still meets.
     */
    private Location lastLocation;
    /**
     * Most probable activity of the latest recognition result; written into every location JSON,
     * and null until the first result arrives.
     */
    private DetectedActivity lastActivity;

    /**
     * Reply of a sync started by sendStoredLocations, held until every request of that sync has
     * finished; while it is non-null a new sync command is answered at once instead.
     */
    private Bundle pendingResponse;
    /**
     * Created in onStartCommand with a VolleyHttpStack; every sync request goes through it.
     */
    private RequestQueue requestQueue;
    /**
     * Number of HTTP sync requests still outstanding; syncLocations starts nothing while it is
     * above zero, and onSyncFinished decrements it once per finished request.
     */
    private int pendingRequestCount = 0;
    /**
     * Records fetched by the sync that sendStoredLocations started; onSyncFinished copies their
     * JSON into the held reply when the sync succeeds.
     */
    private List pendingLocations;
    /**
     * Loaded in loadSettings; enables tones in playEventTone and broadcastLocationError and the
     * ToneGenerator created at start.
     */
    private Boolean debugMode = false;

    // Current odometer value.
    private float odometer = 0;
    private Handler mainHandler = null;

    /**
     * Opened in onStartCommand before loadSettings, which reads the odometer from it; it also
     * holds motion state and saved geofences.
     */
    SharedPreferences preferences;

    /**
     * True from the first onStartCommand until cleanup runs in onDestroy.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Each start re-registers, reloads settings, re-checks the license and reconnects Play
     * Services; the return value makes auto-start runs not sticky and all others sticky, so the
     * system may restart the latter with a null intent.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startIntent = intent;
        instance = this;

        // Guarded because onStartCommand runs for every start request and EventBus rejects a
        // second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Settings.init must receive the preferences before loadSettings calls Settings.load and
        // reads the odometer from the same file.
        preferences = getSharedPreferences(HttpRequest.StringDecoder.decrypt(""), Context.MODE_PRIVATE);
        Settings.init(preferences);

        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));

        loadSettings();

        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));

        // A failed license check stops the service before any store, queue or Play Services client
        // is created; START_NOT_STICKY keeps the system from restarting it.
        if (!verifyAuthorization()) {
            showErrorAndStop();
            return START_NOT_STICKY;
        }

        if (debugMode) {
            // Volume is scaled 0 - 100.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }

        // markAllUnsent runs before any syncLocations call of this start, so no request of this
        // instance is outstanding yet.
        locationDatabase = new SqliteRecordStore(getApplicationContext());
        locationDatabase.markAllUnsent();

        // Purges with the purge-days setting at start; lastSyncDay then begins the 24-hour period
        // after which the location handler purges again.
        locationDatabase.deleteById(getPurgeDays());
        lastSyncDay = Calendar.getInstance();

        requestQueue = Volley.newRequestQueue(this, new VolleyHttpStack(this));

        // Created on the thread running onStartCommand, so the timeout and stop-delay tasks later
        // run on that thread's looper.
        handler = new Handler();
        stationaryRunnable = new LocationTimeoutTask(this);

        // A start intent carrying the sync command runs sendStoredLocations right away; without
        // keepAlive the method returns here and no Play Services client is built.
        if (startIntent != null && startIntent.hasExtra(HttpRequest.StringDecoder.decrypt("")) && startIntent.getStringExtra(HttpRequest.StringDecoder.decrypt("")).equalsIgnoreCase(HttpRequest.StringDecoder.decrypt(""))) {
            // Received "sync" request for stored locations.
            sendStoredLocations();
            if (!keepAlive) { return START_NOT_STICKY; }
        }

        // Configure GoogleApi client.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this);
        // With Play Services available the client is built for location and activity recognition
        // and connected; onConnected continues the setup once the connection is made.
        if (status == ConnectionResult.SUCCESS) {
            Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
        } else {
            // Without Play Services the client stays null and only the error code is broadcast;
            // the service keeps running, and every helper that needs the client returns early.
            int errorCode = api.isGooglePlayServicesAvailable(getApplicationContext());
            Log.e(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + errorCode);

            broadcastPlayServicesError(errorCode);
        }
        // startId doubles as the notification id; it is at least 1 for a started service, which
        // matches the non-zero id startForeground needs.
        if (Settings.values.getBoolean(HttpRequest.StringDecoder.decrypt(""), false)) {
            startForegroundNotification(startId);
        }
        return (isAutoStart()) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Builds an ongoing notification whose title falls back to the app label, uses the app icon,
     * sets a configured color only on API 21 and later, and opens the app's launch activity when
     * tapped.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification(int startId) {
        Context context = getApplicationContext();
        PackageManager pm = this.getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();

        Intent contentIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent activity = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(Settings.values.getString(HttpRequest.StringDecoder.decrypt(""), context.getString(appInfo.labelRes)));
        builder.setContentText(Settings.values.getString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("")));
        builder.setSmallIcon(appInfo.icon);
        if (Settings.values.containsKey(HttpRequest.StringDecoder.decrypt("")) && Build.VERSION.SDK_INT >= 21) {
            builder.setColor(Color.parseColor(Settings.values.getString(HttpRequest.StringDecoder.decrypt(""))));
        }
        builder.setContentIntent(activity);

        Notification notification = buildNotification(builder);
        // The added flags keep the notification from being swiped away while the service is in the
        // foreground.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        startForeground(startId, notification);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        // NotificationCompat.Builder.build exists from API 16; getNotification covers API 15.
        return (Build.VERSION.SDK_INT >= 16) ? builder.build() : builder.getNotification(); // getNotification for API 15
    }

    /**
     * Shows a long toast and logs before stopSelf, so the user sees why tracking did not start.
     */
    private void showErrorAndStop() {
        Toast.makeText(getApplicationContext(), HttpRequest.StringDecoder.decrypt(""), Toast.LENGTH_LONG).show();
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + getPackageName());
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        this.stopSelf();
    }

    /**
     * Check for location-services enabled/disabled
     */
    private Boolean isLocationEnabled() {
        // Returns false only when both queried providers are disabled; a single enabled provider
        // counts as enabled.
        LocationManager lm = (LocationManager) getSystemService(LocationService.GeofenceService.decrypt(""));
        if (!lm.isProviderEnabled(LocationService.GeofenceService.decrypt("")) && !lm.isProviderEnabled(LocationService.GeofenceService.decrypt(""))) {
            locationError = LOCATION_ERROR_DENIED;
            return false;
        }
        // It's possible location-services were enabled between location-error
        locationError = null;
        return true;
    }

    /**
     * Builds a string from the package name and the license key between fixed parts, digests it
     * with the configured algorithm and compares the formatted digest, ignoring case, with the
     * expected checksum; a second string built from the key alone is tried next. Digest lengths
     * shape the format pattern: a 20-byte digest gives 40. digest() resets the MessageDigest, so
     * both tries start clean. Either match sets authorized; a missing key or checksum, an unknown
     * algorithm or an encoding failure returns false.
     */
    private Boolean verifyAuthorization() {
        authorizationChecked = true;
        String e = getExpectedChecksum();
        String k = getLicenseKey();
        if (k != null && e != null) {
            MessageDigest sha;
            try {
                sha = MessageDigest.getInstance(HttpRequest.StringDecoder.decrypt(""));
            } catch (NoSuchAlgorithmException e1) {
                Log.e(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + e1);
                return false;
            }
            try {
                String packageK = getPackageName() + HttpRequest.StringDecoder.decrypt("") + k + HttpRequest.StringDecoder.decrypt("");
                byte[] digest = sha.digest(packageK.getBytes(HttpRequest.StringDecoder.decrypt("")));
                // BigInteger with signum 1 reads the digest as a non-negative number, so a leading
                // byte of 0x80 or more does not yield a minus sign.
                String packageE = String.format(HttpRequest.StringDecoder.decrypt("") + (digest.length * 2) + HttpRequest.StringDecoder.decrypt(""), new BigInteger(1, digest));
                if (packageE.equalsIgnoreCase(e)) {
                    authorized = true;
                    return true;
                }
                digest = sha.digest((HttpRequest.StringDecoder.decrypt("") + k + HttpRequest.StringDecoder.decrypt("")).getBytes(HttpRequest.StringDecoder.decrypt("")));
                String packageX = String.format(HttpRequest.StringDecoder.decrypt("") + (digest.length * 2) + HttpRequest.StringDecoder.decrypt(""), new BigInteger(1, digest));
                if (packageX.equalsIgnoreCase(e)) {
                    authorized = true;
                    return true;
                }
            } catch (UnsupportedEncodingException e1) {
                Log.e(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + e1);
            }
        }
        return false;

    }

    /**
     * Every subscriber and onConnected check this before acting.
     */
    boolean isAuthorized() {
        return authorizationChecked && authorized;
    }

    /**
     * Posts the Play Services status code on the bus so listeners learn why location tracking is
     * unavailable.
     */
    void broadcastPlayServicesError(int errorCode) {
        Bundle event = new Bundle();
        event.putString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        event.putInt(HttpRequest.StringDecoder.decrypt(""), errorCode);
        EventBus.getDefault().post(event);
    }

    /**
     * Loads the stored configuration.
     */
    final void loadSettings() {
        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        // Settings.load refreshes Settings.values, which every settings getter in this class reads
        // on each call, so later calls see the new configuration.
        Settings.load();

        Bundle config = Settings.values;

        // The odometer is taken from preferences only when a value was saved; otherwise the field
        // keeps its current value.
        if (preferences.contains(LocationService.GeofenceService.decrypt(""))) {
            odometer = preferences.getFloat(LocationService.GeofenceService.decrypt(""), 0.0f);
        }
        keepAlive = Settings.values.getBoolean(LocationService.GeofenceService.decrypt(""), false);

        // debugMode changes only when the setting is present; an absent key keeps the current
        // value.
        if (config.containsKey(LocationService.GeofenceService.decrypt(""))) {
            debugMode = config.getBoolean(LocationService.GeofenceService.decrypt(""), debugMode);
        }

        // A positive minutes value sets a deadline: 30 minutes gives now plus 1,800,000 ms; zero
        // or below leaves any earlier stopAt in place.
        if (config.containsKey(LocationService.GeofenceService.decrypt(""))) {
            int mins = config.getInt(LocationService.GeofenceService.decrypt(""), 0);
            if (mins > 0) {
                stopAt = new Date(System.currentTimeMillis() + (mins * 60 * 1000));
            }
        }
        Settings.print();
    }

    /**
     * Treats a configured but empty URL the same as none, so callers can use null to mean that no
     * server sync happens.
     */
    @Nullable
    private String getRequestUrl() {
        if (Settings.values.containsKey(LocationService.GeofenceService.decrypt(""))) {
            String url = Settings.values.getString(LocationService.GeofenceService.decrypt(""));
            return (url.length() > 0) ? url : null;
        }
        return null;
    }

    // Volley request method for the configured HTTP method.
    private int getLocationPriority() {
        // Returns 1 when the method setting is absent, for the first recognized name, and for any
        // unrecognized name, which is also logged; the other two recognized names give 2 and 5.
        if (Settings.values.containsKey(LocationService.GeofenceService.decrypt(""))) {
            String method = Settings.values.getString(LocationService.GeofenceService.decrypt(""));

            if (method != null) {
                if (method.equalsIgnoreCase(LocationService.GeofenceService.decrypt(""))) {
                    return 1;
                } else if (method.equalsIgnoreCase(LocationService.GeofenceService.decrypt(""))) {
                    return 2;
                } else if (method.equalsIgnoreCase(LocationService.GeofenceService.decrypt(""))) {
                    return 5;
                }

                Log.e(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt("") + method);
            }
        }
        return 1;
    }

    /**
     * False unless the auto-start setting is present and true; it decides stickiness, stopping
     * when stationary, and geofence removal in cleanup.
     */
    private boolean isAutoStart() {
        return (Settings.values.containsKey(LocationService.GeofenceService.decrypt(""))) ? Settings.values.getBoolean(LocationService.GeofenceService.decrypt("")) : false;
    }

    /**
     * Acquire the list of tracked DetectedActivity types.
     *
     * @return ArrayList
     */
    private ArrayList getTrackedActivityTypes() {
        // Parses the configured activity list on each call, or a built-in default string when none
        // is configured.
        if (Settings.values.containsKey(HttpRequest.StringDecoder.decrypt(""))) {
            return parseActivityTypes(Settings.values.getString(HttpRequest.StringDecoder.decrypt("")));
        }
        return parseActivityTypes(HttpRequest.StringDecoder.decrypt(""));
    }

    /**
     * Defaults to 1; a value of 0 makes persistLocation store nothing, and the same value is
     * passed to deleteById when purging.
     */
    private int getPurgeDays() {
        return Settings.values.getInt(HttpRequest.StringDecoder.decrypt(""), 1);
    }

    /**
     * Returns a new JSONObject on each call, so buildSyncRequest and buildBatchRequest can add to
     * it without touching the stored setting; a malformed setting is logged and gives an empty
     * object.
     */
    private JSONObject getRequestParams() {
        JSONObject params;
        try {
            params = (Settings.values.containsKey(LocationService.GeofenceService.decrypt(""))) ? new JSONObject(Settings.values.getString(LocationService.GeofenceService.decrypt(""))) : new JSONObject();
        } catch (JSONException e) {
            Log.w(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
            params = new JSONObject();
        }
        return params;
    }

    /**
     * Same parsing as getRequestParams for the headers setting, falling back to an empty object
     * when it is absent or malformed.
     */
    private JSONObject getRequestHeaders() {
        JSONObject params;
        try {
            params = (Settings.values.containsKey(LocationService.GeofenceService.decrypt(""))) ? new JSONObject(Settings.values.getString(LocationService.GeofenceService.decrypt(""))) : new JSONObject();
        } catch (JSONException e) {
            Log.w(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
            params = new JSONObject();
        }
        return params;
    }

    /**
     * Null when the setting is absent, which makes verifyAuthorization return false.
     */
    private String getExpectedChecksum() {
        return (Settings.values.containsKey(HttpRequest.StringDecoder.decrypt(""))) ? Settings.values.getString(HttpRequest.StringDecoder.decrypt("")) : null;
    }

    private String getLicenseKey() {
        return (Settings.values.containsKey(HttpRequest.StringDecoder.decrypt(""))) ? Settings.values.getString(HttpRequest.StringDecoder.decrypt("")) : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        if (!isAuthorized()) { return; }
        // Created before either branch so requestActivityUpdates and handleRestart always have a
        // PendingIntent; FLAG_CANCEL_CURRENT replaces one left from an earlier connection.
        activityPendingIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionService.class), PendingIntent.FLAG_CANCEL_CURRENT);

        // For a one-shot position request the options extra, when present, is copied into the
        // action bundle so requestSingleLocation can read timeout and maximum age from it.
        if (startIntent != null && startIntent.hasExtra(LocationService.GeofenceService.decrypt("")) && startIntent.getStringExtra(LocationService.GeofenceService.decrypt("")).equalsIgnoreCase(LocationService.GeofenceService.decrypt(""))) {
            Bundle action = new Bundle();
            if (startIntent.hasExtra(LocationService.GeofenceService.decrypt(""))) {
                action.putString(LocationService.GeofenceService.decrypt(""), startIntent.getStringExtra(LocationService.GeofenceService.decrypt("")));
            }
            if (isLocationEnabled()) {
                requestSingleLocation(action);
            }
            return;
        }

        if (googleApiClient.isConnected()) {
            requestActivityUpdates();

            // Restore geofences.
            restoreGeofences();
            if (getStoredMotionState()) {
                // Create location request
                requestSingleLocation(new Bundle());
            }
            Bundle event = new Bundle();
            event.putBoolean(LocationService.GeofenceService.decrypt(""), true);
            event.putString(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
            event.putBoolean(LocationService.GeofenceService.decrypt(""), true);
            EventBus.getDefault().post(event);
        }

        // Only outside auto-start; the stored boolean becomes lastMotionState and
        // updateMotionState then starts continuous updates for true or a timed request for false.
        if (!isAutoStart() && preferences.contains(LocationService.GeofenceService.decrypt(""))) {
            lastMotionState = preferences.getBoolean(LocationService.GeofenceService.decrypt(""), false);
            updateMotionState(lastMotionState);
        }
    }

    /**
     * Syncs stored locations to the server, or returns and clears them when no url is configured.
     */
    private void sendStoredLocations() {
        // A sync already waiting for its HTTP replies gets an immediate separate reply, and the
        // held pendingResponse stays untouched.
        if (pendingResponse != null) {
            Bundle event = new Bundle();
            event.putString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
            event.putBoolean(HttpRequest.StringDecoder.decrypt(""), true);
            event.putBoolean(HttpRequest.StringDecoder.decrypt(""), false);
            event.putString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
            EventBus.getDefault().post(event);
        } else {
            Bundle event = new Bundle();
            event.putString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
            event.putBoolean(HttpRequest.StringDecoder.decrypt(""), true);
            event.putBoolean(HttpRequest.StringDecoder.decrypt(""), false);
            event.putString(HttpRequest.StringDecoder.decrypt(""), "");
            // With a URL and a network, syncLocations sends the stored records; a null result,
            // meaning requests of an automatic sync are still out, or an empty one is answered at
            // once, while a non-empty one keeps the reply in pendingResponse for onSyncFinished.
            if (getRequestUrl() != null) {
                if (isNetworkConnected()) {
                    event.putString(HttpRequest.StringDecoder.decrypt(""), (new JSONArray()).toString());
                    pendingLocations = syncLocations();
                    if (pendingLocations == null || pendingLocations.isEmpty()) {
                        event.putBoolean(HttpRequest.StringDecoder.decrypt(""), true);
                        EventBus.getDefault().post(event);

                        if (!keepAlive) {
                            this.stopSelf();
                        }
                    } else {
                        pendingResponse = event;
                    }
                } else {
                    // Network not available.  Post response.
                    event.putString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
                    EventBus.getDefault().post(event);
                }
            } else {
                // Empty the database and return its records.
                List locations = locationDatabase.getAllRecords();
                locationDatabase.deleteBatch(locations);
                JSONArray responseData = new JSONArray();
                if (!locations.isEmpty()) {
                    for (Object locationObject : locations) {
                        LocationRecord r = (LocationRecord) locationObject;
                        responseData.put(r.json);
                    }
                }
                event.putString(HttpRequest.StringDecoder.decrypt(""), responseData.toString());
                event.putBoolean(HttpRequest.StringDecoder.decrypt(""), true);
                EventBus.getDefault().post(event);

                if (!keepAlive) {
                    this.stopSelf();
                }
            }
        }
    }

    /**
     * Reloads settings and restarts activity and location updates.
     *
     * @param event
     */
    private void handleRestart(Bundle event) {
        // Both update streams are removed before reloading, so the new intervals and accuracy
        // apply when they are requested again; continuous updates resume only if the last motion
        // state was moving.
        removeActivityUpdates();
        stopLocationUpdates();

        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        this.loadSettings();
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));

        requestActivityUpdates();
        if (lastMotionState) {
            startLocationUpdates();
        }
    }

    /**
     * A request id already in the map is removed first, so adding it again replaces the old
     * geofence. The dwell delay is read only when the dwell flag key is present. The TSGeofence is
     * built and registered, then the map and preferences are updated without waiting for the Play
     * Services result. An IllegalArgumentException puts its message in the reply and saves
     * nothing; a reply is posted in both outcomes.
     */
    private void addGeofence(Bundle event) {
        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt("") + event);
        String requestId = event.getString(LocationService.GeofenceService.decrypt(""));
        if (geofences.containsKey(requestId)) {
            removeGeofence(requestId);
        }

        boolean onEnter = false;
        boolean onExit = false;
        boolean onDwell = false;
        int loiteringDelay = 0;

        if (event.containsKey(LocationService.GeofenceService.decrypt(""))) {
            onEnter = event.getBoolean(LocationService.GeofenceService.decrypt(""));
        }
        if (event.containsKey(LocationService.GeofenceService.decrypt(""))) {
            onExit = event.getBoolean(LocationService.GeofenceService.decrypt(""));
        }
        if (event.containsKey(LocationService.GeofenceService.decrypt(""))) {
            onDwell = event.getBoolean(LocationService.GeofenceService.decrypt(""));

            if (event.containsKey(LocationService.GeofenceService.decrypt(""))) {
                loiteringDelay = event.getInt(LocationService.GeofenceService.decrypt(""));
            }
        }

        Bundle response = new Bundle();
        response.putString(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        response.putString(LocationService.GeofenceService.decrypt(""), requestId);
        response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
        response.putBoolean(LocationService.GeofenceService.decrypt(""), false);

        try {
            TSGeofence tsG = new TSGeofence(requestId, event.getFloat(LocationService.GeofenceService.decrypt("")), event.getDouble(LocationService.GeofenceService.decrypt("")), event.getDouble(LocationService.GeofenceService.decrypt("")), onEnter, onExit, onDwell, loiteringDelay);
            LocationServices.GeofencingApi.addGeofences(googleApiClient, tsG.buildGeofencingRequest(), tsG.createPendingIntent(this));

            geofences.put(tsG.requestId, tsG);

            saveGeofences();

            response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
        } catch (IllegalArgumentException e) {
            Log.w(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
            e.printStackTrace();
            response.putString(LocationService.GeofenceService.decrypt(""), e.getMessage());
        }
        EventBus.getDefault().post(response);
    }

    /**
     * Answers from the JSON saved by saveGeofences rather than from the in-memory map; a malformed
     * saved string is logged and an empty array is sent.
     */
    private void getGeofenceList(Bundle event) {
        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt("") + event);
        Bundle response = new Bundle();
        response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
        response.putString(LocationService.GeofenceService.decrypt(""), event.getString(LocationService.GeofenceService.decrypt("")));

        JSONArray responseData = new JSONArray();
        if (preferences.contains(LocationService.GeofenceService.decrypt(""))) {
            try {
                String json = preferences.getString(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
                responseData = new JSONArray(json);
            } catch (JSONException e) {
                Log.w(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
                e.printStackTrace();
            }
        }
        response.putString(LocationService.GeofenceService.decrypt(""), responseData.toString());
        EventBus.getDefault().post(response);
    }

    /**
     * With location enabled, applies the requested state through updateMotionState and echoes it;
     * the reply reports it even when updateMotionState returns early without keepAlive. With
     * location disabled, the reply carries LOCATION_ERROR_DENIED and a separate error bundle is
     * broadcast.
     */
    private void updateStartFlag(Bundle event) {
        Bundle response = new Bundle();
        response.putString(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
        if (isLocationEnabled()) {
            Boolean started = event.getBoolean(LocationService.GeofenceService.decrypt(""));
            updateMotionState(started);
            response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
            response.putBoolean(LocationService.GeofenceService.decrypt(""), started);
        } else {
            response.putBoolean(LocationService.GeofenceService.decrypt(""), false);
            response.putInt(LocationService.GeofenceService.decrypt(""), LOCATION_ERROR_DENIED);
            broadcastLocationError(LOCATION_ERROR_DENIED);
        }
        // Send a response.
        EventBus.getDefault().post(response);
    }

    /**
     * Calls locationDatabase.deleteAll and replies with the boolean it returns, tagged with the
     * event's own string field.
     */
    private void hasPendingLocations(Bundle event) {
        boolean empty = locationDatabase.deleteAll();
        Bundle response = new Bundle();
        response.putString(HttpRequest.StringDecoder.decrypt(""), event.getString(HttpRequest.StringDecoder.decrypt("")));
        response.putBoolean(HttpRequest.StringDecoder.decrypt(""), empty);
        EventBus.getDefault().post(response);
    }

    /**
     * Parses a location JSON from the event, copies one string field of it into the reply, and
     * inserts it; a missing field throws JSONException before the insert, and its message goes
     * into the reply. A successful insert triggers syncLocations under the same URL, auto-sync and
     * network conditions as persistLocation.
     */
    private void insertLocationFromJson(Bundle event) {
        Bundle response = new Bundle();
        response.putString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        response.putBoolean(HttpRequest.StringDecoder.decrypt(""), true);
        response.putBoolean(HttpRequest.StringDecoder.decrypt(""), false);

        try {
            JSONObject json = new JSONObject(event.getString(HttpRequest.StringDecoder.decrypt("")));
            response.putString(HttpRequest.StringDecoder.decrypt(""), json.getString(HttpRequest.StringDecoder.decrypt("")));

            boolean inserted = locationDatabase.insert(json);
            response.putBoolean(HttpRequest.StringDecoder.decrypt(""), inserted);

            String url = getRequestUrl();
            boolean autoSync = Settings.values.getBoolean(HttpRequest.StringDecoder.decrypt(""), true);
            if (inserted && autoSync && (url != null) && isNetworkConnected()) {
                syncLocations();
            }

            response.putBoolean(HttpRequest.StringDecoder.decrypt(""), inserted);
        } catch (JSONException e) {
            Log.w(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
            e.printStackTrace();
            response.putString(HttpRequest.StringDecoder.decrypt(""), e.getMessage());
        }

        EventBus.getDefault().post(response);
    }

    /**
     * A negative count from the store is treated as failure: the reply keeps its initial flags and
     * carries no count.
     */
    private void getLocationCount(Bundle event) {
        Bundle response = new Bundle();
        response.putString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        response.putBoolean(HttpRequest.StringDecoder.decrypt(""), true);
        response.putBoolean(HttpRequest.StringDecoder.decrypt(""), false);

        int count = locationDatabase.count();
        if (count >= 0) {
            response.putBoolean(HttpRequest.StringDecoder.decrypt(""), true);
            response.putInt(HttpRequest.StringDecoder.decrypt(""), count);
        }

        EventBus.getDefault().post(response);
    }

    /**
     * Returns every stored record as a JSON array without deleting any, unlike the no-URL path of
     * sendStoredLocations.
     */
    private void sendAllLocations() {
        Bundle response = new Bundle();
        response.putString(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        response.putBoolean(LocationService.GeofenceService.decrypt(""), true);

        List locations = locationDatabase.getAllRecords();
        JSONArray responseData = new JSONArray();
        for (Object locationObject : locations) {
            LocationRecord r = (LocationRecord) locationObject;
            responseData.put(r.json);
        }
        response.putString(LocationService.GeofenceService.decrypt(""), responseData.toString());
        EventBus.getDefault().post(response);
    }

    /**
     * Replies with the running odometer, the float sum of distanceTo results in meters.
     */
    private void sendOdometer() {
        Bundle response = new Bundle();
        response.putString(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
        response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
        response.putFloat(LocationService.GeofenceService.decrypt(""), odometer);
        EventBus.getDefault().post(response);
    }

    /**
     * Plays the error tone in debug mode and posts the code; the activity handler passes
     * locationError, which isLocationEnabled has just set.
     */
    private void broadcastLocationError(Integer code) {
        if (debugMode) {
            playEventTone(LocationService.GeofenceService.decrypt(""));
        }
        Bundle response = new Bundle();
        response.putString(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
        response.putBoolean(LocationService.GeofenceService.decrypt(""), false);
        response.putInt(LocationService.GeofenceService.decrypt(""), code);
        EventBus.getDefault().post(response);
    }

    /**
     * Requests a single location update.
     *
     * @param event
     */
    private void requestSingleLocation(Bundle event) {
        // A disabled provider ends the request with LOCATION_ERROR_DENIED, and
        // awaitingFirstLocation stays unchanged.
        if (!isLocationEnabled()) {
            broadcastLocationError(LOCATION_ERROR_DENIED);
            return;
        }

        // Flag to handle location-update event.
        awaitingFirstLocation = true;

        // The timeout defaults to the configured value or 60 seconds; the options JSON can
        // override it and set a maximum age, and on a JSON error the default timeout and any
        // options parsed so far are used.
        int timeout = Settings.values.getInt(HttpRequest.StringDecoder.decrypt(""), DEFAULT_LOCATION_TIMEOUT);
        JSONObject params = null;

        if (event.containsKey(HttpRequest.StringDecoder.decrypt(""))) {
            try {
                params = new JSONObject(event.getString(HttpRequest.StringDecoder.decrypt("")));
                if (params.has(HttpRequest.StringDecoder.decrypt(""))) {
                    timeout = params.getInt(HttpRequest.StringDecoder.decrypt(""));
                }
                if (params.has(HttpRequest.StringDecoder.decrypt("")) && (lastLocation != null)) {
                    long maximumAge = params.getLong(HttpRequest.StringDecoder.decrypt(""));
                    long now = System.currentTimeMillis();
                    // If last location is less than maximumAge, return last location.
                    if ((lastLocation.getTime() - now + maximumAge) >= 0) {
                        onEventBackgroundThread(lastLocation);
                        return;
                    }
                }
            } catch (JSONException e) {
                Log.w(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
                e.printStackTrace();
            }
        }
        // The options JSON goes along so it travels in the PendingIntent action of the location
        // request.
        requestTimedLocation(timeout, params);
    }

    /**
     * Zeroes and saves the odometer before confirming, so a following read returns 0.
     */
    private void resetOdometer() {
        clearOdometer();
        Bundle response = new Bundle();
        response.putString(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
        response.putBoolean(LocationService.GeofenceService.decrypt(""), true);
        EventBus.getDefault().post(response);
    }

    /**
     * Creates a ToneGenerator on first use, so explicit tone commands work outside debug mode too;
     * each tone lasts 1000 ms.
     */
    private void playTone(int sound) {
        int msec = 1000;
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        toneGenerator.startTone(sound, msec);
    }

    /**
     * Post an instance of com.android.volley.Request to the request-queue.
     */
    private void postHttpRequest() {
        // Builds a request to the configured URL with the configured method, params and headers
        // and the config listeners; any exception, including a missing URL, is printed and
        // swallowed.
        try {
            String url = Settings.values.getString(LocationService.GeofenceService.decrypt(""));
            HttpRequest request = new HttpRequest(
                    getLocationPriority(),
                    url,
                    this.getRequestParams(),
                    this.getRequestHeaders(),
                    new ConfigResponseListener(this),
                    new ErrorResponseListener(this)
            );
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches command bundles by their action string, compared case-insensitively with fixed
     * names in order; actions matching none are ignored. Bundles containing a certain key return
     * before the authorization check, and everything else requires isAuthorized.
     */
    @Subscribe
    public void onEventBackgroundThread(Bundle event) {
        if (event.containsKey(HttpRequest.StringDecoder.decrypt(""))) {
            return;
        }
        // Only accept messages if we've been authorized
        if (!isAuthorized()) {
            return;
        }
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + event);
        String action = event.getString(HttpRequest.StringDecoder.decrypt(""));
        if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.handleRestart(event);
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.sendAllLocations();
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.updateStartFlag(event);
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.sendStoredLocations();
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.sendOdometer();
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.resetOdometer();
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.addGeofence(event);
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.removeGeofence(event.getString(HttpRequest.StringDecoder.decrypt("")));
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.getGeofenceList(event);
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.playTone(event.getInt(HttpRequest.StringDecoder.decrypt("")));
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.requestSingleLocation(event);
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.hasPendingLocations(event);
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.insertLocationFromJson(event);
        } else if (HttpRequest.StringDecoder.decrypt("").equalsIgnoreCase(action)) {
            this.getLocationCount(event);
        }
    }

    /**
     * Turns each activity result into a motion decision. Location recovery or outage is handled
     * first, then the stopAt deadline, then auto-start shutdown while stationary. A stop delay may
     * defer the change, and a transition is applied only when confidence reaches the configured
     * minimum.
     */
    @Subscribe
    public void onEventBackgroundThread(ActivityRecognitionResult event) {
        if (!isAuthorized()) { return; }

        // Error before and enabled now means location services came back, so the current motion
        // state is applied again to restart updates; no error before and disabled now is
        // broadcast, and because locationError stays set afterwards, one outage is reported once.
        Boolean hadError = (locationError != null);
        Boolean locationEnabled = isLocationEnabled();
        if (hadError && locationEnabled) {
            // Salvage Location Services with updateMotionState pulse!
            updateMotionState(Boolean.valueOf(lastMotionState.booleanValue()));
        } else if (!hadError && !locationEnabled) {
            broadcastLocationError(locationError);
        }

        lastActivity = event.getMostProbableActivity();
        String activityName = getActivityName(lastActivity.getType());
        int confidence = lastActivity.getConfidence();

        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + activityName + HttpRequest.StringDecoder.decrypt("") + confidence);

        // The deadline is compared with the activity result's timestamp, not the wall clock; once
        // passed, stopAt is cleared before the service stops.
        if (stopAt != null) {
            Date now = new Date(event.getTime());
            if (now.after(stopAt)) {
                Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
                stopAt = null;
                stopSelf();
                return;
            }
        }
        // In auto-start mode a stored stationary state stops the service at the next activity
        // result.
        if (!getStoredMotionState() && isAutoStart()) {
            stopSelf();
            return;
        }
        // A moving-to-stationary change sets isStopped; for example a result whose type is not in
        // the tracked list while lastMotionState was true. needMotionLocation asks for a
        // stationary state to be applied again while no stationary position has been captured.
        Boolean wasMoving = (lastMotionState != null) ? lastMotionState : false;
        Boolean nowMoving = getTrackedActivityTypes().contains(lastActivity.getType());
        Boolean motionChanged = (!wasMoving && nowMoving);
        Boolean isStopped = (wasMoving && !nowMoving);
        Boolean needMotionLocation = (!nowMoving && motionLocation == null);
        long motionDelay = Settings.values.getLong(HttpRequest.StringDecoder.decrypt(""), 0);

        // The first stop with a positive delay records the result time and posts ResetTask after
        // the delay in minutes, 5 giving 300,000 ms, and returns without changing state.
        if (isStopped && motionDelay > 0 && stillSince == 0) {
            // Begin delay with the activity timestamp
            stillSince = event.getElapsedRealtimeMillis();
            motionDelayRunnable = new ResetTask(this);
            handler.removeCallbacks(motionDelayRunnable);
            handler.postDelayed(motionDelayRunnable, (motionDelay * 60L * 1000L));
            return;
        } else if (!nowMoving && stillSince > 0) {
            // check stopped-duration against activity timestamp
            long timeMs = event.getElapsedRealtimeMillis() - stillSince;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs);
            Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + motionDelay + HttpRequest.StringDecoder.decrypt("") + minutes);
            return;
        } else {
            // Movement, or no running delay, cancels any pending ResetTask and clears stillSince.
            if (motionDelayRunnable != null) {
                handler.removeCallbacks(motionDelayRunnable);
                motionDelayRunnable = null;
            }
            stillSince = 0;
        }

        // Defaults to 80; a transition at confidence 75 is ignored and the current state kept,
        // while 80 or more is applied.
        int minActivityRecognitionConfidence = Settings.values.getInt(HttpRequest.StringDecoder.decrypt(""), 80);

        if (motionChanged || isStopped || needMotionLocation) {
            // Confidence is low.  Maintain current motionState
            if (confidence < minActivityRecognitionConfidence) {
                return;
            }
            updateMotionState(nowMoving);
        }
    }

    /**
     * Handles a received location.
     *
     * @param location
     */
    @Subscribe
    public void onEventBackgroundThread(Location location) {
        // Handles every location from one-shot and continuous requests: cancels the timeout task,
        // clears any location error, plays debug tones, adds distance, maybe persists, purges
        // daily, finishes a one-shot request, and forwards to the app when needed.
        if (!isAuthorized()) { return; }

        this.handler.removeCallbacks(stationaryRunnable);
        locationError = null;
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + location.toString());
        playEventTone(HttpRequest.StringDecoder.decrypt(""));

        if (startupRequired) {
            playEventTone(HttpRequest.StringDecoder.decrypt(""));
        } else if (motionDelayPending) {
            playEventTone(HttpRequest.StringDecoder.decrypt(""));
            motionDelayPending = false;
        }

        // distanceTo gives meters from the previous location; addDistance commits the new total at
        // once, so the odometer survives a restart.
        if (lastLocation != null) {
            addDistance(location.distanceTo(lastLocation));
        }
        lastLocation = location;

        JSONObject params = null;
        boolean persist = true;
        Bundle locationExtras = location.getExtras();

        // For a one-shot request a JSON string in the extras may set whether to persist; without
        // it persist stays true.
        if (awaitingFirstLocation && locationExtras.containsKey(HttpRequest.StringDecoder.decrypt(""))) {
            try {
                params = new JSONObject(locationExtras.getString(HttpRequest.StringDecoder.decrypt("")));
                persist = (params.has(HttpRequest.StringDecoder.decrypt(""))) ? params.getBoolean(HttpRequest.StringDecoder.decrypt("")) : true;
            } catch (JSONException e) {
                Log.w(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
                e.printStackTrace();
            }
        }
        // Stored only while keepAlive is set and the one-shot options did not disable persisting.
        if (keepAlive && persist) {
            persistLocation(location);
        }

        // Purge old records once a day
        Calendar t = Calendar.getInstance();
        // Integer division yields whole days: 30 hours since lastSyncDay gives 1 and triggers a
        // purge, 23 hours gives 0.
        long duration = (t.getTimeInMillis() - lastSyncDay.getTimeInMillis()) / (1000 * 60 * 60 * 24);
        if (duration >= 1) {
            locationDatabase.deleteById(getPurgeDays());
            lastSyncDay = t;
        }
        // Completes the one-shot request: without keepAlive the service stops; a request not made
        // by a change to stationary returns here; the stationary one stores the position as
        // motionLocation and clears startupRequired.
        if (awaitingFirstLocation) {
            Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));

            awaitingFirstLocation = false;
            if (!keepAlive) {
                this.stopSelf();
                return;
            }

            if (!startupRequired) {
                return;
            }
            Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
            motionLocation = location;
            startupRequired = false;
        }
        // Read before the activityLaunched check because getStoredMotionState clears
        // activityLaunched once the stored state is moving, which lets later locations be
        // forwarded again.
        Boolean motionState = this.getStoredMotionState();
        // While a launched activity is pending, locations are not forwarded.
        if (this.activityLaunched) {
            return;
        } else if (motionChangePending) {
            // A motion change waiting for its first position is delivered with that location, and
            // sendMotionEvent clears the pending flag.
            sendMotionEvent(location);
        } else if (Settings.values.getBoolean(HttpRequest.StringDecoder.decrypt(""), false) && !motionState) {
            Bundle action = new Bundle();
            action.putString(HttpRequest.StringDecoder.decrypt(""), this.locationToJson(location, lastActivity, lastMotionState).toString());
            this.launchActivity(FORCE_RELOAD_LOCATION_CHANGE, action);
        }
    }

    /**
     * Each geofence event stores its triggering location tagged with the first triggering
     * geofence's request id and transition name, then may launch the app while stationary if no
     * launch is pending; a transition other than the three leaves the name null.
     */
    @Subscribe
    public void onEventBackgroundThread(GeofencingEvent event) {
        if (!isAuthorized()) { return; }

        this.lastGeofenceEvent = event;
        Location location = event.getTriggeringLocation();
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // Attach geofence info to the location extras.
        String transition = null;
        switch (lastGeofenceEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transition = HttpRequest.StringDecoder.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transition = HttpRequest.StringDecoder.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transition = HttpRequest.StringDecoder.decrypt("");
                break;
        }

        Geofence geofence = event.getTriggeringGeofences().get(0);
        extras.putString(HttpRequest.StringDecoder.decrypt(""), geofence.getRequestId());
        extras.putString(HttpRequest.StringDecoder.decrypt(""), transition);
        location.setExtras(extras);

        // Persisted without checking keepAlive; persistLocation still skips storage when purge
        // days is 0.
        this.persistLocation(location);

        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + event);

        if (Settings.values.getBoolean(HttpRequest.StringDecoder.decrypt(""), false)) {
            boolean motionState = this.getStoredMotionState();
            if (!motionState && !activityLaunched) {
                Bundle action = new Bundle();
                action.putString(HttpRequest.StringDecoder.decrypt(""), this.geofencingEventToJson(event, lastActivity, lastMotionState).toString());
                this.launchActivity(FORCE_RELOAD_GEOLOCATION, action);
            }
        }
        this.playEventTone(HttpRequest.StringDecoder.decrypt(""));
    }

    /**
     * Transitioning moving -> stationary or vice versa.
     *
     * @param enabled boolean
     */
    private void updateMotionState(Boolean enabled) {
        // Does nothing without keepAlive or authorization. Otherwise the new state is saved to
        // preferences before the switch, so getStoredMotionState already sees it when the
        // resulting location arrives.
        if (!keepAlive || !isAuthorized()) { return; }

        Boolean lastState = lastMotionState;
        this.lastMotionState = enabled;
        this.motionChangePending = false;
        SharedPreferences.Editor prev = preferences.edit();
        prev.putBoolean(LocationService.GeofenceService.decrypt(""), this.lastMotionState);
        prev.apply();
        // Boolean objects are compared by reference; values here come from autoboxing, so equal
        // states share an instance. The first call, with lastState null, always marks a change
        // pending.
        if (lastState != this.lastMotionState) {
            this.motionChangePending = true;
        }

        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt("") + motionChangePending + LocationService.GeofenceService.decrypt("") + this.lastMotionState + LocationService.GeofenceService.decrypt("") + lastState);

        if (motionDelayRunnable != null) {
            handler.removeCallbacks(motionDelayRunnable);
        }
        // Moving clears motionLocation and starts continuous updates. Stationary stops them, sets
        // startupRequired so the next one-shot position becomes motionLocation, and requests a
        // 60-second timed location whose action JSON carries the new state and the pending flag.
        if (enabled) {
            motionDelayPending = true;
            motionLocation = null;
            startLocationUpdates();
        } else {
            stopLocationUpdates();
            this.startupRequired = true;
            JSONObject json = new JSONObject();
            try {
                json.put(LocationService.GeofenceService.decrypt(""), this.lastMotionState);
                json.put(LocationService.GeofenceService.decrypt(""), this.motionChangePending);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestTimedLocation(DEFAULT_LOCATION_TIMEOUT, json);
        }
    }

    /**
     * commit writes synchronously, so the zero is on disk before resetOdometer confirms.
     */
    private void clearOdometer() {
        odometer = 0;
        SharedPreferences.Editor prev = preferences.edit();
        prev.putFloat(LocationService.GeofenceService.decrypt(""), odometer);
        prev.commit();
    }

    /**
     * Called for every location after the first; each call commits the running total
     * synchronously.
     */
    private void addDistance(float meters) {
        odometer += meters;
        SharedPreferences.Editor prev = preferences.edit();
        prev.putFloat(LocationService.GeofenceService.decrypt(""), odometer);
        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt("") + odometer);
        prev.commit();
    }

    /**
     * Launches the app only when the stored state is stationary and the launch setting is on; the
     * pending flag is cleared in every case, so only one location per change is handled here.
     */
    private void sendMotionEvent(Location location) {
        if (!getStoredMotionState() && Settings.values.getBoolean(LocationService.GeofenceService.decrypt(""), false)) {
            Bundle action = new Bundle();
            action.putString(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
            action.putBoolean(LocationService.GeofenceService.decrypt(""), true);
            action.putBoolean(LocationService.GeofenceService.decrypt(""), true);
            action.putBoolean(LocationService.GeofenceService.decrypt(""), lastMotionState);
            action.putString(LocationService.GeofenceService.decrypt(""), this.locationToJson(location, lastActivity, lastMotionState).toString());
            this.launchActivity(FORCE_RELOAD_MOTION_CHANGE, action);
        }
        this.motionChangePending = false;
    }

    /**
     * Maps desired accuracy in meters to a fused priority: -1 or 0 give high accuracy, 10
     * balanced, 100 low power, 1000 or 3000 no power; any other value, such as 50, falls back to
     * balanced.
     */
    private Integer toLocationPriority(Integer desiredAccuracy) {
        switch (desiredAccuracy) {
            case -1:
            case 0:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;
            case 10:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            case 100:
                return LocationRequest.PRIORITY_LOW_POWER;
            case 1000:
            case 3000:
                return LocationRequest.PRIORITY_NO_POWER;
        }
        return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    /**
     * Get FusedLocation update interval
     */
    private Integer getUpdateInterval() {
        // Defaults to 60,000 ms between continuous updates.
        return Settings.values.getInt(HttpRequest.StringDecoder.decrypt(""), 60 * 1000);
    }

    /**
     * Get FusedLocation fastest update interval
     */
    private Integer getFastestInterval() {
        // Defaults to 30,000 ms, the shortest spacing the fused provider may deliver.
        return Settings.values.getInt(LocationService.GeofenceService.decrypt(""), 30 * 1000);
    }

    /**
     * Converts a string list of activity types to a list of DetectedActivity types
     */
    private ArrayList parseActivityTypes(String typesString) {
        // Removes characters matching a pattern, splits the rest, and maps five names to
        // DetectedActivity ints: 0 IN_VEHICLE, 1 ON_BICYCLE, 2 ON_FOOT, 8 RUNNING and 7 WALKING.
        // Unknown names are logged and skipped, so an empty result tracks no activity as moving.
        ArrayList types = new ArrayList();
        typesString = typesString.replaceAll(LocationService.GeofenceService.decrypt(""), "");
        List list = Arrays.asList(typesString.split(LocationService.GeofenceService.decrypt("")));
        for (Object s : list) {
            String str = (String) s;
            if (str.equalsIgnoreCase(LocationService.GeofenceService.decrypt(""))) {
                types.add(0);
            } else if (str.equalsIgnoreCase(LocationService.GeofenceService.decrypt(""))) {
                types.add(1);
            } else if (str.equalsIgnoreCase(LocationService.GeofenceService.decrypt(""))) {
                types.add(2);
            } else if (str.equalsIgnoreCase(LocationService.GeofenceService.decrypt(""))) {
                types.add(8);
            } else if (str.equalsIgnoreCase(LocationService.GeofenceService.decrypt(""))) {
                types.add(7);
            } else {
                Log.w(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt("") + str);
            }
        }
        return types;
    }

    /**
     * Maps a DetectedActivity type to a fixed name for location JSON and logs; types not listed
     * get the default name.
     */
    public static String getActivityName(int type) {
        String name;
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                name = HttpRequest.StringDecoder.decrypt("");
                break;
            case DetectedActivity.ON_BICYCLE:
                name = HttpRequest.StringDecoder.decrypt("");
                break;
            case DetectedActivity.ON_FOOT:
                name = HttpRequest.StringDecoder.decrypt("");
                break;
            case DetectedActivity.STILL:
                name = HttpRequest.StringDecoder.decrypt("");
                break;
            case DetectedActivity.UNKNOWN:
                name = HttpRequest.StringDecoder.decrypt("");
                break;
            case DetectedActivity.TILTING:
                name = HttpRequest.StringDecoder.decrypt("");
                break;
            case DetectedActivity.WALKING:
                name = HttpRequest.StringDecoder.decrypt("");
                break;
            case DetectedActivity.RUNNING:
                name = HttpRequest.StringDecoder.decrypt("");
                break;
            default:
                name = HttpRequest.StringDecoder.decrypt("");
                break;
        }
        return name;
    }

    /**
     * Load geofences stored in a previous session
     */
    private void restoreGeofences() {
        // Rebuilds the map from saved JSON and registers each geofence again. An entry with no
        // trigger flags defaults to enter. A bad value rejected by TSGeofence skips only that
        // entry, but a JSONException in any entry ends the loop, leaving later entries unrestored.
        if (preferences.contains(HttpRequest.StringDecoder.decrypt(""))) {
            try {
                JSONArray stored = new JSONArray(preferences.getString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("")));

                for (int i = 0; i < stored.length(); i++) {
                    JSONObject geofence = stored.getJSONObject(i);
                    boolean onEnter = false;
                    boolean onExit = false;
                    boolean onDwell = false;
                    int loiteringDelay = 0;

                    if (geofence.has(HttpRequest.StringDecoder.decrypt(""))) {
                        onEnter = geofence.getBoolean(HttpRequest.StringDecoder.decrypt(""));
                    }
                    if (geofence.has(HttpRequest.StringDecoder.decrypt(""))) {
                        onExit = geofence.getBoolean(HttpRequest.StringDecoder.decrypt(""));
                    }
                    if (geofence.has(HttpRequest.StringDecoder.decrypt(""))) {
                        onDwell = geofence.getBoolean(HttpRequest.StringDecoder.decrypt(""));
                    }

                    if (geofence.has(HttpRequest.StringDecoder.decrypt(""))) {
                        loiteringDelay = geofence.getInt(HttpRequest.StringDecoder.decrypt(""));
                    }

                    if (!onEnter && !onExit && !onDwell) {
                        onEnter = true;
                    }
                    try {
                        TSGeofence tsG = new TSGeofence(
                                geofence.getString(HttpRequest.StringDecoder.decrypt("")),
                                (float) geofence.getDouble(HttpRequest.StringDecoder.decrypt("")),
                                geofence.getDouble(HttpRequest.StringDecoder.decrypt("")),
                                geofence.getDouble(HttpRequest.StringDecoder.decrypt("")),
                                onEnter, onExit, onDwell,
                                loiteringDelay
                        );
                        geofences.put(tsG.requestId, tsG);
                        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + tsG.toJson());
                        LocationServices.GeofencingApi.addGeofences(googleApiClient, tsG.buildGeofencingRequest(), tsG.createPendingIntent(this));

                    } catch (IllegalArgumentException e) {
                        Log.w(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                Log.w(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the whole saved list from the map on every change. apply writes in the background
     * but updates the in-memory preferences at once, so the log read right after already sees the
     * new string.
     */
    private void saveGeofences() {
        JSONArray store = new JSONArray();
        for (Object aGeofence : geofences.entrySet()) {
            @SuppressWarnings("unchecked") Map.Entry<String, TSGeofence> pairs = (Map.Entry<String, TSGeofence>) aGeofence;
            store.put(pairs.getValue().toJson());
        }
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(HttpRequest.StringDecoder.decrypt(""), store.toString());
        prefsEditor.apply();

        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + preferences.getString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("")));
    }

    /**
     * Unknown ids do nothing. The map and saved list are updated first, and the Play Services
     * registration is removed only while the client is connected.
     */
    private void removeGeofence(String requestId) {
        if (geofences.containsKey(requestId)) {
            TSGeofence geofence = (TSGeofence) geofences.get(requestId);
            geofences.remove(requestId);
            saveGeofences();

            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofence.pendingIntent);
            }
        }
    }

    /**
     * False when there is no active network or it is not connected.
     */
    private boolean isNetworkConnected() {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(LocationService.GeofenceService.decrypt("")));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Inserts the location JSON built with the current activity and motion state; a successful
     * insert starts a sync when a URL is set, auto-sync is on (the default) and a network is
     * connected. Returns false when storage is disabled or the insert fails.
     */
    private boolean persistLocation(Location l) {
        if (getPurgeDays() == 0) {
            return false;
        }
        if (locationDatabase.insert(locationToJson(l, lastActivity, lastMotionState))) {
            String url = this.getRequestUrl();
            boolean autoSync = Settings.values.getBoolean(LocationService.GeofenceService.decrypt(""), true);
            if ((url != null) && autoSync && isNetworkConnected()) {
                syncLocations();
            }
            return true;
        }
        Log.w(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt("") + l);
        return false;
    }

    /**
     * Sync all stored-locations to server
     */
    private List syncLocations() {
        // Starts nothing while earlier requests are out and returns null. Otherwise fetches unsent
        // records and marks them sent. In batch mode records are grouped by the batch size: 7
        // records with size 3 give requests of 3, 3 and 1, setting pendingRequestCount to 3. A
        // size of 0 sends one request with everything; without batching each record gets its own
        // request. Returns the fetched list.
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + pendingRequestCount + HttpRequest.StringDecoder.decrypt(""));
        // Already have a pending set of requests?
        if (pendingRequestCount > 0) {
            return null;
        }
        pendingRequestCount = 0;
        List locations = locationDatabase.fetchAndMarkSent();
        if (!locations.isEmpty()) {
            boolean postBatch = Settings.values.getBoolean(HttpRequest.StringDecoder.decrypt(""), false);
            if (postBatch) {
                int batchSize = locations.size();
                if (Settings.values.containsKey(HttpRequest.StringDecoder.decrypt(""))) {
                    batchSize = Settings.values.getInt(HttpRequest.StringDecoder.decrypt(""));
                }
                List batch = new ArrayList();
                for (int i = 0, size = locations.size(); i < size; i++) {
                    batch.add(locations.get(i));
                    if (batch.size() == batchSize || (i + 1 == size)) {
                        pendingRequestCount++;
                        requestQueue.add(buildBatchRequest(new ArrayList(batch)));
                        batch.clear();
                    }
                }
            } else {
                // Send one-at-a-time.
                pendingRequestCount = locations.size();
                for (Object locationObject : locations) {
                    LocationRecord record = (LocationRecord) locationObject;
                    requestQueue.add(buildSyncRequest(record));
                }
            }
        } else {
            pendingRequestCount = 0;
        }
        return locations;
    }

    /**
     * A successful batch is deleted from the store; a failed one is marked unsent so a later sync
     * fetches it again. Both paths then count the request as finished.
     */
    void markLocationsSynced(Boolean success, List records) {
        if (success) {
            locationDatabase.deleteBatch(records);
        } else {
            locationDatabase.markUnsentBatch(records);
        }
        this.onSyncFinished(success);
    }

    /**
     * Single-record form of markLocationsSynced, with the same delete-or-retry rule.
     */
    void markLocationSynced(Boolean success, LocationRecord record) {
        if (success) {
            locationDatabase.delete(record);
        } else {
            locationDatabase.markUnsent(record);
        }
        this.onSyncFinished(success);
    }

    /**
     * When the last outstanding request finishes, the held reply gets the success flag of that
     * last request and, on success, the JSON of the records fetched for it, and is posted once;
     * the service then stops unless keepAlive is set.
     */
    void onSyncFinished(Boolean success) {
        pendingRequestCount--;
        if (pendingRequestCount <= 0) {
            if (pendingResponse != null) {
                pendingResponse.putBoolean(LocationService.GeofenceService.decrypt(""), success);
                if (success) {
                    JSONArray responseData = new JSONArray();
                    for (Object pendingRecordObject : pendingLocations) {
                        LocationRecord r = (LocationRecord) pendingRecordObject;
                        responseData.put(r.json);
                    }
                    pendingResponse.putString(LocationService.GeofenceService.decrypt(""), responseData.toString());
                }
                EventBus.getDefault().post(pendingResponse);
                pendingResponse = null;
            }
            if (!keepAlive) {
                this.stopSelf();
            }
        } else {
            if (success) {
                syncLocations();
            }
        }
    }

    /**
     * Posts an error bundle with the HTTP status and full response body, or status 0 when there
     * was no network response. Only the logged copy of the body is cut to 500 characters.
     */
    void handleSyncError(VolleyError error) {
        String errorString = error.getMessage();
        int code = 0;
        String response = null;

        Bundle event = new Bundle();
        event.putString(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        event.putBoolean(HttpRequest.StringDecoder.decrypt(""), true);
        event.putString(HttpRequest.StringDecoder.decrypt(""), "");

        if (error.networkResponse != null) {
            code = error.networkResponse.statusCode;
            response = new String(error.networkResponse.data);
            event.putString(HttpRequest.StringDecoder.decrypt(""), response);
            if (response.length() > 500) {
                response = response.substring(0, 500);
            }
        }
        event.putInt(HttpRequest.StringDecoder.decrypt(""), code);
        EventBus.getDefault().post(event);

        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + code);

        if (errorString != null) {
            Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + errorString);
        } else {
            Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + error.toString());
        }

        if (response != null) {
            Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + response);
        }
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
    }

    /**
     * Adds the record's JSON to a fresh copy of the request params; both listeners receive the
     * record so the outcome can be tied to it. A JSONException is printed and null is returned.
     */
    private HttpRequest buildSyncRequest(LocationRecord record) {
        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt("") + record.id);
        HttpRequest request = null;
        try {
            JSONObject params = this.getRequestParams();
            params.put(LocationService.GeofenceService.decrypt(""), record.json);
            request = new HttpRequest(
                    this.getLocationPriority(),
                    this.getRequestUrl(),
                    params,
                    this.getRequestHeaders(),
                    new SyncResponseListener(this, record),
                    new LocationSyncErrorListener(this, record)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Collects the records' JSON into one array under a key of the params copy; both listeners
     * receive the same record list.
     */
    private HttpRequest buildBatchRequest(List records) {
        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        JSONArray params = new JSONArray();
        for (Object record : records) {
            LocationRecord r = (LocationRecord) record;
            params.put(r.json);
        }
        HttpRequest request = null;
        try {
            JSONObject settings = this.getRequestParams();
            settings.put(LocationService.GeofenceService.decrypt(""), params);

            request = new HttpRequest(
                    this.getLocationPriority(),
                    this.getRequestUrl(),
                    settings,
                    this.getRequestHeaders(),
                    new BatchSyncSuccessListener(this, records),
                    new BatchSyncErrorListener(this, records)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Reads the stored state, defaulting to stationary. Seeing it moving also clears
     * activityLaunched, which lets the location handler forward locations again.
     */
    private Boolean getStoredMotionState() {
        Boolean state = preferences.getBoolean(HttpRequest.StringDecoder.decrypt(""), false);
        if (activityLaunched && state) {
            activityLaunched = false;
        }
        return state;
    }

    /**
     * Launches application activity.
     */
    private void launchActivity(int forceReloadAction, Bundle action) {
        // Sets activityLaunched before starting, so locations are held back until the stored state
        // turns moving. The caller's bundle gets a flag and the reload code, then goes into the
        // launch intent with background, no-user-action and no-animation flags.
        this.activityLaunched = true;
        Log.w(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        PackageManager pm = this.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        action.putBoolean(HttpRequest.StringDecoder.decrypt(""), true);
        action.putInt(HttpRequest.StringDecoder.decrypt(""), forceReloadAction);
        launchIntent.putExtras(action);
        launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launchIntent);
    }

    /**
     * Does nothing until the client is connected; polls at the configured interval, 10,000 ms by
     * default, through the PendingIntent made in onConnected.
     */
    private void requestActivityUpdates() {
        if (googleApiClient == null || !googleApiClient.isConnected()) { return; }
        // Get providedActivity polling interval
        long interval = Settings.values.getLong(HttpRequest.StringDecoder.decrypt(""), 10000);

        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt("") + interval);

        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, interval, activityPendingIntent);
    }

    /**
     * Also clears activityUpdatesRequested, so a later startLocationUpdates is not blocked by the
     * flag.
     */
    private void removeActivityUpdates() {
        if (googleApiClient == null || !googleApiClient.isConnected()) { return; }
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityPendingIntent);
        activityUpdatesRequested = false;
    }

    /**
     * Requests a single high-accuracy location that expires after timeout seconds
     */
    private void requestTimedLocation(int timeout, @Nullable JSONObject params) {
        // Returns without setting awaitingFirstLocation when location is off or the client is
        // missing or disconnected. The request asks for exactly one high-accuracy position that
        // expires after timeout seconds; the options JSON, if any, rides along as the intent
        // action string.
        if (!isLocationEnabled() || googleApiClient == null || !googleApiClient.isConnected()) { return; }

        // Flag to capture onLocationChanged
        awaitingFirstLocation = true;

        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(1)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        Intent intent = new Intent(this, LocationService.class);
        if (params != null) {
            intent.setAction(params.toString());
        }
        // Each request uses a new request code.
        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);

        // The timeout task restarts with the same length as the request expiry, 60 seconds giving
        // 60,000 ms, replacing any earlier posting.
        handler.removeCallbacks(stationaryRunnable);
        handler.postDelayed(stationaryRunnable, timeout * 1000);
    }

    /**
     * Engage long-duration location updates
     */
    private void startLocationUpdates() {
        // Refuses when location is off, keepAlive is false, updates are already registered,
        // authorization is missing, or the client is not connected.
        if (!isLocationEnabled() || !keepAlive || this.activityUpdatesRequested || !isAuthorized()) { return; }
        if (googleApiClient == null || !googleApiClient.isConnected()) { return; }

        // Stop if already listening
        if (locationPendingIntent != null) {
            this.stopLocationUpdates();
        }
        Bundle config = Settings.values;

        // Pass the motion state to the location event.
        Intent intent = new Intent(this, LocationService.class);
        // The motion state and pending flag are captured once when requesting, so every location
        // of this request carries the values from that moment.
        try {
            JSONObject params = new JSONObject();
            params.put(LocationService.GeofenceService.decrypt(""), this.lastMotionState);
            // Provide flag whether motionChange event fired.
            params.put(LocationService.GeofenceService.decrypt(""), this.motionChangePending);
            intent.setAction(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request code 0 with FLAG_CANCEL_CURRENT means each new continuous request replaces the
        // previous PendingIntent.
        locationPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // An unset accuracy gives 0, which toLocationPriority maps to high accuracy; an unset
        // smallest displacement is 0 meters, so updates are not filtered by distance.
        int desiredAccuracy = config.getInt(LocationService.GeofenceService.decrypt(""), 0);
        float smallestDisplacement = config.getFloat(LocationService.GeofenceService.decrypt(""), 0);

        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(toLocationPriority(desiredAccuracy))
                .setInterval(getUpdateInterval())
                .setFastestInterval(getFastestInterval())
                .setSmallestDisplacement(smallestDisplacement);

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this.locationPendingIntent);
        activityUpdatesRequested = true;
    }

    /**
     * Stop background-location updates
     */
    private void stopLocationUpdates() {
        // With no connected client, or no registered PendingIntent, it only logs; otherwise
        // updates are removed and both the flag and the PendingIntent reset.
        Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
            return;
        }
        if (locationPendingIntent == null) {
            Log.i(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationPendingIntent);
        activityUpdatesRequested = false;
        locationPendingIntent = null;
    }

    /**
     * Maps an event name to a ToneGenerator tone id, leaving 0 for unknown names, and plays it for
     * 1000 ms only in debug mode.
     */
    private void playEventTone(String event) {
        int tone = 0;
        int duration = 1000;

        if (event.equals(LocationService.GeofenceService.decrypt(""))) {
            tone = 24;
        } else if (event.equals(LocationService.GeofenceService.decrypt(""))) {
            tone = 41;
        } else if (event.equals(LocationService.GeofenceService.decrypt(""))) {
            tone = 97;
        } else if (event.equals(LocationService.GeofenceService.decrypt(""))) {
            tone = 86;
        } else if (event.equals(LocationService.GeofenceService.decrypt(""))) {
            tone = 93;
        } else if (event.equals(LocationService.GeofenceService.decrypt(""))) {
            tone = 23;
        } else if (event.equals(LocationService.GeofenceService.decrypt(""))) {
            tone = 30;
        }
        if (debugMode) {
            toneGenerator.startTone(tone, duration);
        }
    }

    /**
     * No handling here; the helpers check isConnected before each use of the client.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Clears any main-handler callbacks, then releases everything in cleanup before the
     * framework's own teardown.
     */
    @Override
    public void onDestroy() {
        Log.i(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        this.cleanup();
        super.onDestroy();
    }

    /**
     * The instance and the EventBus registration go first, so no new command reaches a
     * half-torn-down service. The database is closed and the stop-delay task cancelled. With a
     * connected client, updates are removed, auto-start runs remove every geofence through a
     * copied key array because removeGeofence changes the map, and the client disconnects.
     */
    private void cleanup() {
        instance = null;
        EventBus.getDefault().unregister(this);

        // Destroy state-caches, otherwise, next launch will assume desiredActivity stationary.
        SharedPreferences.Editor prevEditor = preferences.edit();
        prevEditor.remove(LocationService.GeofenceService.decrypt(""));
        prevEditor.apply();

        if (locationDatabase != null) { locationDatabase.close(); }
        if (motionDelayRunnable != null) {
            handler.removeCallbacks(motionDelayRunnable);
        }
        if (googleApiClient != null && googleApiClient.isConnected()) {
            removeActivityUpdates();
            stopLocationUpdates();
            if (isAutoStart()) {
                Object[] keys = geofences.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    removeGeofence(keys[i].toString());
                }
            }
            googleApiClient.disconnect();
        }
    }

    /**
     * Builds the stored and sent JSON for a location: coordinates, activity when known, and
     * extras-derived moving, geofence and event fields, plus merged config, event, motion state, a
     * random UUID and a formatted timestamp. Geofence extras override the event from the extras
     * JSON. Each call makes a new UUID. A JSONException returns null.
     */
    public static JSONObject locationToJson(Location location, DetectedActivity activity, Boolean motionState) {
        TimeZone tz = TimeZone.getTimeZone(HttpRequest.StringDecoder.decrypt(""));
        SimpleDateFormat df = new SimpleDateFormat(HttpRequest.StringDecoder.decrypt(""), Locale.ENGLISH);
        df.setTimeZone(tz);

        Bundle extras = location.getExtras();

        try {
            String event = null;
            JSONObject arr = new JSONObject();
            JSONObject jsonCoords = new JSONObject();
            JSONObject jsonActivity = new JSONObject();

            // With org.json a null value removes the key, so this line and later puts of a null
            // event or motion state leave those keys absent.
            arr.put(HttpRequest.StringDecoder.decrypt(""), null);

            jsonCoords.put(HttpRequest.StringDecoder.decrypt(""), location.getLatitude());
            jsonCoords.put(HttpRequest.StringDecoder.decrypt(""), location.getLongitude());
            jsonCoords.put(HttpRequest.StringDecoder.decrypt(""), location.getAccuracy());
            jsonCoords.put(HttpRequest.StringDecoder.decrypt(""), location.getSpeed());
            jsonCoords.put(HttpRequest.StringDecoder.decrypt(""), location.getBearing());
            jsonCoords.put(HttpRequest.StringDecoder.decrypt(""), location.getAltitude());

            if (activity != null) {
                jsonActivity.put(HttpRequest.StringDecoder.decrypt(""), getActivityName(activity.getType()));
                jsonActivity.put(HttpRequest.StringDecoder.decrypt(""), activity.getConfidence());
                arr.put(HttpRequest.StringDecoder.decrypt(""), jsonActivity);
            }
            JSONObject navstack = null;
            if (extras != null) {
                if (extras.containsKey(HttpRequest.StringDecoder.decrypt(""))) {
                    JSONObject locationExtras = new JSONObject(extras.getString(HttpRequest.StringDecoder.decrypt("")));
                    if (locationExtras.has(HttpRequest.StringDecoder.decrypt(""))) {
                        navstack = locationExtras.getJSONObject(HttpRequest.StringDecoder.decrypt(""));
                    }
                    if (locationExtras.has(HttpRequest.StringDecoder.decrypt("")) && locationExtras.getBoolean(HttpRequest.StringDecoder.decrypt(""))) {
                        event = HttpRequest.StringDecoder.decrypt("");
                    }
                }
                if (extras.containsKey(HttpRequest.StringDecoder.decrypt(""))) {
                    JSONObject jsonMoving = new JSONObject();
                    jsonMoving.put(HttpRequest.StringDecoder.decrypt(""), extras.getBoolean(HttpRequest.StringDecoder.decrypt("")));
                    jsonMoving.put(HttpRequest.StringDecoder.decrypt(""), extras.getFloat(HttpRequest.StringDecoder.decrypt("")));
                    arr.put(HttpRequest.StringDecoder.decrypt(""), jsonMoving);
                }
                if (extras.containsKey(HttpRequest.StringDecoder.decrypt(""))) {
                    JSONObject geofence = new JSONObject();
                    geofence.put(HttpRequest.StringDecoder.decrypt(""), extras.getString(HttpRequest.StringDecoder.decrypt("")));
                    geofence.put(HttpRequest.StringDecoder.decrypt(""), extras.getString(HttpRequest.StringDecoder.decrypt("")));
                    arr.put(HttpRequest.StringDecoder.decrypt(""), geofence);
                    event = HttpRequest.StringDecoder.decrypt("");
                }
            }

            // Combine config parameters in Settings.values
            JSONObject mungedParams = new JSONObject();
            // Configured extras are merged first and the nested extras object second, so later
            // keys win: {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}. With neither
            // present the key is left out.
            List<JSONObject> jsonConfig = new ArrayList<JSONObject>();

            if (Settings.values.containsKey(HttpRequest.StringDecoder.decrypt(""))) {
                jsonConfig.add(new JSONObject(Settings.values.getString(HttpRequest.StringDecoder.decrypt(""))));
            }
            if (navstack != null) {
                jsonConfig.add(navstack);
            }

            if (!jsonConfig.isEmpty()) {
                for (JSONObject o : jsonConfig) {
                    Iterator<?> iterator = o.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        Object value = o.get(key);
                        mungedParams.put(key, value);
                    }
                }
                arr.put(HttpRequest.StringDecoder.decrypt(""), mungedParams);
            }

            arr.put(HttpRequest.StringDecoder.decrypt(""), event);
            arr.put(HttpRequest.StringDecoder.decrypt(""), motionState);
            arr.put(HttpRequest.StringDecoder.decrypt(""), UUID.randomUUID());
            arr.put(HttpRequest.StringDecoder.decrypt(""), jsonCoords);
            arr.put(HttpRequest.StringDecoder.decrypt(""), df.format(location.getTime()));
            return arr;
        } catch (JSONException e) {
            Log.e(HttpRequest.StringDecoder.decrypt(""), HttpRequest.StringDecoder.decrypt(""));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Nests the location JSON with the first triggering geofence's request id and a transition
     * name; enter and exit get their own names, and dwell or anything else gets the default.
     */
    public static JSONObject geofencingEventToJson(GeofencingEvent event, DetectedActivity activity, Boolean motionState) {
        JSONObject params = new JSONObject();
        Location location = event.getTriggeringLocation();
        Geofence geofence = event.getTriggeringGeofences().get(0);
        String action = "";

        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = LocationService.GeofenceService.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = LocationService.GeofenceService.decrypt("");
                break;
            default:
                action = LocationService.GeofenceService.decrypt("");
        }
        try {
            params.put(LocationService.GeofenceService.decrypt(""), locationToJson(location, activity, motionState));
            params.put(LocationService.GeofenceService.decrypt(""), geofence.getRequestId());
            params.put(LocationService.GeofenceService.decrypt(""), action);
        } catch (JSONException e) {
            Log.w(LocationService.GeofenceService.decrypt(""), LocationService.GeofenceService.decrypt(""));
            e.printStackTrace();
        }
        return params;
    }
}
