/*
 * Runs as a sticky background service that watches two triggers, a strong shake of the phone and a
 * volume key held down or pressed in quick succession, and on either one raises an emergency
 * alert. onStartCommand copies the trigger settings from the starting intent into shared
 * preferences, and startService reads them back to register the accelerometer listener, an active
 * media session whose remote volume provider receives the volume key events, or both. Both
 * triggers end in a one-second vibration and a call to sendAlertServer, which finds a location if
 * it can and hands it, or null, to sendNotificationFCMLocation. That method looks up the sender
 * and their contacts in Firestore, writes notification documents and passes an alert for each
 * contact with a phone number to SafeCareWebService. onDestroy releases the wake lock taken in
 * onCreate, the media session, the sensor listener and any location callback.
 */
package mx.evbevio.careflutter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.media.VolumeProviderCompat;

import com.getcapacitor.ui.Toast;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import mx.evbevio.careflutter.model.Datos;
import mx.evbevio.careflutter.retrofit.service.DateUtils;
import mx.evbevio.careflutter.webservice.SafeCareWebService;

/**
 * The service is its own accelerometer listener, so onSensorChanged below is called once
 * startService registers it.
 */
public class ServerRemoteService extends Service implements SensorEventListener {

    /**
     * Persists the trigger settings so a restart with a null intent can still configure the
     * service; it is opened in onCreate, which therefore has to run before onStartCommand and
     * startService use it.
     */
    private SharedPreferences sharedPreferences;
    private static final int SHAKE_THRESHOLD = 8000;        // shake sensibility
    /**
     * Each unit of sensibility lowers the shake threshold by this amount; with sensibility 3 the
     * threshold is 8000 - 3 * 1000 = 5000.
     */
    private static final int SHAKE_THRESHOLD_TOLERANCE = 1000;

    /**
     * Name of the private preferences file holding id, sensibility, enable_shake and
     * enable_key_sound.
     */
    private static final String MY_PREFS_NAME = "mx.proteccion.familiar.preference";

    // gestures
    private float last_x, last_y, last_z;
    /**
     * Time of the last accelerometer sample that was evaluated. It starts at 0, so the first
     * sample always passes the 100 ms gate, and its diffTime is the whole epoch time, which makes
     * its speed close to zero.
     */
    private long lastUpdate;

    /**
     * Sets the shake state to a count of 0, shakes allowed and no counting window open, then gets
     * the system services used later. Any failure is caught and only printed, so the fields that
     * were not reached stay null.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        try {
            shakeCounter = 0;
            this.ableToShakeTimeOut = Boolean.TRUE;
            this.cdShakeTimeOutStarted = Boolean.FALSE;
            vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            sensorMgr = (SensorManager) this.getSystemService(SENSOR_SERVICE);
            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mAccelerometer = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, so sensor and
            // volume events are still handled; it is held until onDestroy releases it.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerRemoteService");
            mWakeLock.acquire();
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            sharedPreferences = getApplicationContext().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
            Log.d("ubicamovil", "start service: ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Application context used by the volume key path, whose posted runnable passes it to
     * sendAlertServer; it is refreshed on each onStartCommand.
     */
    private Context contextAlarm;

    /**
     * On Android O and later the service goes to the foreground first. Only when the intent
     * carries a sensibility extra are id, sensibility and both enable flags copied into
     * preferences, and startService then reads them. A flag is saved as true only for the exact
     * text "true". A sensibility that is not a number throws before apply, so nothing is saved and
     * startService is not reached, but START_STICKY is still returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            contextAlarm = getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            }
            // With START_STICKY the system can restart the service with a null intent; this check
            // then skips saving, and startService runs on the values saved earlier.
            if (intent != null) {
                String sensibilidad = intent.getStringExtra("sensibility");
                if (sensibilidad != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("id", intent.getStringExtra("id"));
                    editor.putFloat("sensibility", Float.parseFloat(sensibilidad));
                    editor.putBoolean("enable_shake", intent.getStringExtra("enable_shake").equals("true"));
                    editor.putBoolean("enable_key_sound", intent.getStringExtra("enable_key_sound").equals("true"));
                    // apply writes to disk in the background, but the in-memory values change at
                    // once, so the getString and getFloat calls in startService already see them.
                    editor.apply();
                }
            }
            startService();
        } catch (Exception e) {
            super.onDestroy();
            e.printStackTrace();
        }
        return START_STICKY;
    }

    /**
     * id is the user id read from preferences; it selects the sender in every Firestore query and
     * is stored with each saved location and notification.
     */
    private String notifyID, id;
    /**
     * Loaded in startService. A value of 0 or less stops the service, and any value above 8 makes
     * the shake threshold negative, so every evaluated sample passes it.
     */
    float sensibility = 0;
    private PowerManager.WakeLock mWakeLock;
    public SensorManager sensorMgr;
    private LocationManager locationManager;
    private Sensor mAccelerometer;
    private NotificationManager notificationManager;
    private AudioManager mAudioManager;
    /**
     * Static timer that measures a volume key hold; it is null whenever no hold is being timed.
     */
    @SuppressLint("StaticFieldLeak")
    public static Timer sTimer = null;
    /**
     * Set by each volume event and cleared after each timer tick, so a tick only sees events that
     * arrived since the previous tick.
     */
    public static boolean sIsReceived = false;
    /**
     * Count of consecutive 200 ms ticks that saw at least one volume event.
     */
    public static int i = 0;
    /**
     * The first tick runs with no delay, right after the first event, so the 15th tick comes about
     * 14 * 200 = 2800 ms later and needs events in every interval in between.
     */
    final int MAX_ITERATION = 15;
    /**
     * A new hold timer is only started while this static flag is true.
     */
    public static boolean sIsAppWorkFinished = true;
    /**
     * Created by startService when the key trigger is enabled, released before it is recreated and
     * again in onDestroy.
     */
    private MediaSessionCompat mMediaSession = null;
    private FirebaseUser user;
    private PowerManager powerManager;
    private Vibrator vibrator;
    private FirebaseAuth mAuth;

    /**
     * Enables the shake listener and/or the volume-key session from preferences. A sensibility of
     * 0 or less, which is also the default when none was saved, enables neither and stops the
     * service, as do both triggers disabled.
     */
    public void startService() {
        try {
            // Firebase is initialised before FirebaseAuth.getInstance below and before the
            // Firestore calls made later during alerts.
            FirebaseApp.initializeApp(this);
            id = sharedPreferences.getString("id", null);

            sensibility = sharedPreferences.getFloat("sensibility", 0);
            mAuth = FirebaseAuth.getInstance();
            if (sensibility > 0) {
                boolean enableShake = sharedPreferences.getBoolean("enable_shake", false);
                boolean enableKeySound = sharedPreferences.getBoolean("enable_key_sound", false);
                if (enableShake || enableKeySound) {
                    if (enableShake) {
                        sensorMgr.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
                        // When this 10 s timer finishes it sets ableToShakeTimeOut back to true,
                        // which allows shakes to count again.
                        cdAbleToShakeTimeOut = new CountDownTimer(10000, 1000) {
                            @Override
                            public void onTick(long l) {
                            }

                            @Override
                            public void onFinish() {
                                ableToShakeTimeOut = Boolean.TRUE;
                            }
                        };
                        // Two-second counting window opened by the first qualifying shake; when it
                        // ends the count goes back to 0, so five qualifying samples must fall
                        // inside 2 s to raise an alert. It is built here, on the thread running
                        // startService, because a CountDownTimer delivers its callbacks on the
                        // thread that created it.
                        cdShakeTimeOut = new CountDownTimer(2000, 500) {
                            @Override
                            public void onTick(long l) {
                            }

                            @Override
                            public void onFinish() {
                                cdShakeTimeOutStarted = Boolean.FALSE;
                                if (shakeCounter != 0) {
                                    shakeCounter = 0;
                                }
                            }
                        };
                    }
                    if (enableKeySound) {
                        // Releasing the previous session first means a repeated start does not
                        // leave an older session handling the keys.
                        if (mMediaSession != null) {
                            mMediaSession.release();
                        }
                        mMediaSession = new MediaSessionCompat(getBaseContext(), "ServerRemoteService");
                        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                        // Reporting STATE_PLAYING (position 4 ms, speed 0) makes the session look
                        // like active playback, so the system routes volume key events to it.
                        PlaybackStateCompat state = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 4L, 0).build();
                        mMediaSession.setPlaybackState(state);

                        // Absolute control over the range 0 to the ring stream's maximum, starting
                        // at its current level; for example, with a maximum of 7 and a current
                        // level of 5 the provider starts at 5 of 7.
                        int volumeControlType = VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE;
                        final int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                        final int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                        myVolumeProvider = new VolumeProviderCompat(volumeControlType, maxVolume, currentVolume) {

                            @Override
                            public void onAdjustVolume(int direction) {
                                // While playback is remote the keys no longer change device volume
                                // by themselves, so each press is applied here to the ring and
                                // music streams, without sound or vibration. Directions other than
                                // lower and raise change nothing, but they are still counted as
                                // events.
                                if (direction == AudioManager.ADJUST_LOWER) {
                                    try {
                                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (direction == AudioManager.ADJUST_RAISE) {
                                    try {
                                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Records the event for the hold timer, whether or not a timer is
                                // already running.
                                sIsReceived = true;
                                // Only one hold is timed at a time. While a timer runs, further
                                // presses only refresh sIsReceived.
                                if (sTimer == null && sIsAppWorkFinished) {
                                    sTimer = new Timer();
                                    sTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // A tick that saw an event adds to the count. A tick
                                            // without one cancels the timer and resets the count,
                                            // so a gap longer than one 200 ms interval ends the
                                            // hold without an alert.
                                            if (sIsReceived) {
                                                i++;
                                            } else {
                                                this.cancel();
                                                sTimer.cancel();
                                                sTimer.purge();
                                                sTimer = null;
                                                i = 0;
                                            }

                                            // After 15 consecutive ticks with events, the timer is
                                            // torn down before the alert, so a key still held
                                            // afterwards starts a fresh count instead of firing on
                                            // every tick.
                                            if (i >= MAX_ITERATION) {
                                                this.cancel();
                                                sTimer.cancel();
                                                sTimer.purge();
                                                sTimer = null;
                                                i = 0;
                                                // TimerTask runs on the timer's own thread, so the
                                                // vibration and sendAlertServer, which starts
                                                // location and Firestore calls, are posted to the
                                                // main thread through handler.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                                .setUsage(AudioAttributes.USAGE_ALARM)
                                                                .build();
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            VibrationEffect vibe = VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE);
                                                            vibrator.vibrate(vibe, audioAttributes);
                                                        } else {
                                                            vibrator.vibrate(1000);
                                                        }
                                                        sendAlertServer(contextAlarm);
                                                        Log.d("ubicamovil", "vol- press 5s");
                                                    }
                                                });
                                            }
                                            // Cleared after every tick so the next tick counts
                                            // only events that arrived after it.
                                            sIsReceived = false;
                                        }
                                    }, 0, 200);
                                }
                                // Sets the provider's level to the ring stream's actual volume
                                // after the adjustment, keeping the two in step.
                                setCurrentVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_RING));
                            }
                        };

                        // The provider is attached before the session is made active, so the first
                        // key event after activation already reaches onAdjustVolume.
                        mMediaSession.setPlaybackToRemote(myVolumeProvider);
                        mMediaSession.setActive(true);
                    }
                } else {
                    // Sensibility is set but both triggers are disabled, so there is nothing to
                    // watch.
                    stopSelf();
                }
            } else {
                // A sensibility of 0, which is also the default when none was saved, stops the
                // service.
                stopSelf();
            }
        } catch (Exception e) {
            super.onDestroy();
            Log.e("ubicamovil", e.getMessage());
        }

    }

    /**
     * Built with no Looper argument while the service is being constructed on the main thread, so
     * its posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    // ---------------------------- Events--------------------------------------
    @Override
    public void onDestroy() {
        mWakeLock.release();
        if (mMediaSession != null) {
            mMediaSession.release();
        }
        sensorMgr.unregisterListener(this, mAccelerometer);
        if (mLocationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
        }
        Log.d("ubicamovil", "destroy");
        super.onDestroy();
    }

    /**
     * Receives the volume key events while mMediaSession plays to a remote target; replaced each
     * time startService sets up the key trigger.
     */
    private VolumeProviderCompat myVolumeProvider;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The channel is constructed with IMPORTANCE_NONE but changed to IMPORTANCE_LOW before it is
     * registered, so LOW is what the system stores; it is private on the lock screen. The ongoing
     * notification with id 1002 keeps the service in the foreground, and the minimum priority and
     * service category only affect how the notification is shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "mx.evbevio.careflutter";
        String channelName = "El servicio de protecci\u00f3n est\u00e1 activo, usted puede ocultar esta notificaci\u00f3n.";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        chan.setImportance(NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE);

        startForeground(1002, notificationBuilder.build());
    }

    /**
     * Qualifying shake samples counted in the current 2 s window.
     */
    private int shakeCounter;
    /**
     * The 2 s window timer; it is null when the shake trigger is disabled, but the listener that
     * starts it is not registered in that case.
     */
    private CountDownTimer cdShakeTimeOut;
    private CountDownTimer cdAbleToShakeTimeOut;
    /**
     * Shakes only count while this is true; onCreate sets it and cdAbleToShakeTimeOut's onFinish
     * sets it again.
     */
    private boolean ableToShakeTimeOut;
    /**
     * True while cdShakeTimeOut is running, so a second qualifying shake does not restart the
     * window.
     */
    private boolean cdShakeTimeOutStarted;

    // vector accelerometer
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }

            long curTime = System.currentTimeMillis();

            // Samples within 100 ms of the last evaluated one are dropped, which caps evaluation
            // at about ten samples per second even at SENSOR_DELAY_FASTEST.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = curTime - lastUpdate;
                lastUpdate = curTime;

                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // Change in the sum of the three axes, scaled per 10000 ms. For example, a sum
                // that changes by 51 m/s² over 101 ms gives 51 / 101 * 10000 ≈ 5050, which passes
                // the threshold of 5000 used at sensibility 3. Equal and opposite changes on two
                // axes cancel out and add nothing.
                float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;

                if (speed > (SHAKE_THRESHOLD - sensibility * SHAKE_THRESHOLD_TOLERANCE) && this.ableToShakeTimeOut) {
                    shakeCounter += 1;
                    // Only the first qualifying sample opens the window; later ones inside it just
                    // add to the count.
                    if (!this.cdShakeTimeOutStarted) {
                        this.cdShakeTimeOutStarted = Boolean.TRUE;
                        this.cdShakeTimeOut.start();
                    }
                    // The alert fires when the count is exactly 5, so a sixth or seventh shake in
                    // the same window does not fire again before the window resets the count.
                    if (shakeCounter == 5) {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            VibrationEffect vibe = VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE);
                            vibrator.vibrate(vibe, audioAttributes);
                        } else {
                            vibrator.vibrate(1000);
                        }
                        sendAlertServer(this);
                        Log.d("shake ubicamovil", "shake ubicamovil");
                    }
                }
                // The previous values are only updated for evaluated samples, so the next change
                // covers the same interval as its diffTime.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // required method, not used
    }

    /**
     * Reset at the start of each alert and set once an alert with coordinates has been sent; the
     * location callback uses it to decide whether it still has to send one.
     */
    public boolean alert_send = false;

    /**
     * Sends the alert at once with the best location available, or without one, then requests
     * high-accuracy updates every 5 minutes. The first update fix is used for a second alert only
     * if the first one had no coordinates. Each fix handled is also stored in the location
     * collection, and the second fix stops the updates.
     */
    @SuppressLint({"MissingPermission", "SetTextI18n"})
    public void sendAlertServer(final Context context) {
        try {
            alert_send = false;
            FusedLocationProviderClient mFusedLocationClient;
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Without either location permission, the alert goes out without coordinates and a
            // toast is shown, and no location updates are requested.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                sendNotificationFCMLocation(null);
                Toast.show(this, "Sin permisos de localizaci\u00f3n");
            } else

                mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // A cached fused location is used directly, and alert_send stops the
                            // callback from sending a second alert.
                            if (location != null) {
                                alert_send = true;
                                sendNotificationFCMLocation(location);
                            } else {
                                // Falls back to the platform's last known fix, from GPS when it is
                                // enabled and otherwise from the network provider when that one is
                                // enabled; any exception here leaves location null.
                                LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                boolean isGps = false;
                                try {
                                    isGps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                    if (isGps) {
                                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            // Returning here skips both the alert and the location
                                            // update request for this call.
                                            return;
                                        }
                                        location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                    } else if (!isGps) {
                                        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                                // With no fix from any source, contacts are alerted without
                                // coordinates and alert_send stays false, so the first update fix
                                // sends a second alert with coordinates.
                                if (location != null) {
                                    alert_send = true;
                                    sendNotificationFCMLocation(location);
                                } else
                                    sendNotificationFCMLocation(null);
                            }
                            // Removes the callback from an earlier alert so that only one update
                            // request is active at a time.
                            if (mLocationCallback != null) {
                                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                            }

                            LocationRequest request = LocationRequest.create();
                            // 1 * 5 * 60 * 1000 = 300000 ms, an update every 5 minutes.
                            request.setInterval(1 * 5 * 60 * 1000);
                            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            mLocationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    if (locationResult == null) {
                                        return;
                                    }
                                    // only the first reported location is handled
                                    for (Location location : locationResult.getLocations()) {
                                        if (location != null) {
                                            countLocation += 1;
                                            // The second handled fix removes the updates, so after
                                            // one alert the location is normally stored at most
                                            // twice.
                                            if (countLocation >= 2) {
                                                mFusedLocationClient.removeLocationUpdates(this);
                                            }
                                            if (!alert_send) {
                                                // A follow-up alert is sent only on the first fix,
                                                // and only if no alert with coordinates was sent
                                                // before.
                                                if (countLocation == 1) {
                                                    sendNotificationFCMLocation(location);
                                                }
                                            }
                                            // Every handled fix is saved under a newly generated
                                            // document id, together with the user id and the time
                                            // in epoch milliseconds.
                                            FirebaseFirestore db2 = FirebaseFirestore.getInstance();
                                            String documentIdLocation = db2.collection("location").document().getId();
                                            Map<String, Object> locationUser = new HashMap<>();
                                            locationUser.put("id", documentIdLocation);
                                            locationUser.put("userId", id);
                                            locationUser.put("date", new Date().getTime());
                                            locationUser.put("lat", location.getLatitude());
                                            locationUser.put("lon", location.getLongitude());

                                            db2.collection("location").document(documentIdLocation).set(locationUser)
                                                    .addOnSuccessListener(c -> Log.d("ubicamovil", "location saved"))
                                                    .addOnFailureListener(c -> Log.d("ubicamovil", "location error"));
                                        }
                                        break;
                                    }
                                }

                            };
                            // The count is reset before the new request, so countLocation == 1
                            // always refers to the first fix of this alert.
                            countLocation = 0;
                            mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, null);
                        }
                    }).addOnFailureListener(e -> {
                        e.printStackTrace();
                        // Without the last location, contacts still get an alert without coordinates.
                        sendNotificationFCMLocation(null);
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fixes handled by the current location callback; reset for each alert.
     */
    public int countLocation;
    /**
     * The active update callback, kept so a later alert and onDestroy can remove it.
     */
    LocationCallback mLocationCallback = null;


    /**
     * Looks the sender up by id, then their contacts by userId, then each contact's phone number
     * among the users. Each lookup runs in the completion callback of the one before, so all work
     * happens after this method returns. An exception while starting the queries is only logged.
     */
    public void sendNotificationFCMLocation(Location location) {
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            SafeCareWebService safeCareWebService = new SafeCareWebService(this);
            db.collection("users")
                    .whereEqualTo("id", id)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Only the first user document is used: both paths out of this loop's
                            // body break. If that user has no phone number, no contact receives an
                            // alert.
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Map <String, Object> itemData = document.getData();
                                String email = null, nameUser = null, phoneNumber = null;
                                // Reads email, name and phonenumber by key; any other field is
                                // ignored, and a missing field stays null.
                                for (Map.Entry<String, Object> entry : itemData.entrySet()) {
                                    if (entry.getKey().equals("email")) {
                                        email = (String) entry.getValue();
                                    }
                                    else if (entry.getKey().equals("name")) {
                                        nameUser = (String) entry.getValue();
                                    }
                                    else if (entry.getKey().equals("phonenumber")) {
                                        phoneNumber = (String) entry.getValue();
                                    }
                                }
                                if (phoneNumber == null || phoneNumber.isEmpty())
                                    break;
                                final String nameUserFROM = nameUser, mailFrom = email, phoneNumberFromValue = phoneNumber;
                                    // Queries the contact collection for entries owned by the
                                    // sender; a failed query sends nothing.
                                    db.collection("contact")
                                            .whereEqualTo("userId", id)
                                            .get()
                                            .addOnCompleteListener(task2 -> {
                                                if (task2.isSuccessful()) {
                                                    for (QueryDocumentSnapshot document2 : task2.getResult()) {
                                                        Map <String, Object> itemData2 = document2.getData();
                                                        String phonenumberValue = null, mailTo = null;
                                                        for (Map.Entry<String, Object> entry : itemData2.entrySet()) {
                                                            if (entry.getKey().equals("email")) {
                                                                mailTo = (String) entry.getValue();
                                                            }
                                                            else if (entry.getKey().equals("phonenumber")) {
                                                                phonenumberValue = (String) entry.getValue();
                                                            }
                                                        }
                                                        final String mailToValue = mailTo;
                                                        AtomicReference<String> token = new AtomicReference<>();
                                                        AtomicReference<String> userDestination = new AtomicReference<>();
                                                        // A contact without a phone number is skipped,
                                                        // because the phone number is how a contact is
                                                        // matched to a registered user.
                                                        if (phonenumberValue != null && !phonenumberValue.isEmpty()){
                                                            final String phonenumberValueFinal = phonenumberValue;
                                                            // When several users share the phone number, the
                                                            // token and id from the last document read win.
                                                            db.collection("users")
                                                                    .whereEqualTo("phonenumber", phonenumberValue)
                                                                    .get()
                                                                    .addOnCompleteListener(task3 -> {
                                                                        if (task3.isSuccessful()) {
                                                                            for (QueryDocumentSnapshot document3 : task3.getResult()) {
                                                                                Map <String, Object> itemData3 = document3.getData();
                                                                                for (Map.Entry<String, Object> entry : itemData3.entrySet()) {
                                                                                    if (entry.getKey().equals("token")) {
                                                                                        token.set((String) entry.getValue());
                                                                                    } else if (entry.getKey().equals("id")) {
                                                                                        userDestination.set((String) entry.getValue());
                                                                                    }
                                                                                }
                                                                            }
                                                                            // A contact found among the users gets a
                                                                            // notification document and an alert that carries
                                                                            // its id and token; otherwise the alert is sent to
                                                                            // the phone number and email alone.
                                                                            if (userDestination != null && userDestination.get() != null && !userDestination.get().isEmpty()) {
                                                                                String documentIdEntityAlert = db.collection("notification").document().getId();
                                                                                Map<String, Object> notificationData = new HashMap<>();
                                                                                // The new document starts unread, not hidden and not
                                                                                // attended, with the time in epoch milliseconds.
                                                                                notificationData.put("type", 1);
                                                                                notificationData.put("id", documentIdEntityAlert);
                                                                                notificationData.put("userOrigin", id);
                                                                                notificationData.put("read", false);
                                                                                notificationData.put("hidden", false);
                                                                                notificationData.put("attended", false);
                                                                                notificationData.put("nameUser", nameUserFROM);
                                                                                notificationData.put("email", mailFrom);
                                                                                notificationData.put("userDestination", userDestination.get());
                                                                                notificationData.put("date", new Date().getTime());
                                                                                notificationData.put("phonenumber", phoneNumberFromValue);
                                                                                if (location != null) {
                                                                                    notificationData.put("lat", location.getLatitude());
                                                                                    notificationData.put("lon", location.getLongitude());
                                                                                } else {
                                                                                    // Without a location, lat and lon are still written,
                                                                                    // with null values.
                                                                                    notificationData.put("lat", null);
                                                                                    notificationData.put("lon", null);
                                                                                }
                                                                                db.collection("notification").document(documentIdEntityAlert).set(notificationData)
                                                                                        .addOnSuccessListener(c -> Log.d("ubicamovil", "alert success"))
                                                                                        .addOnFailureListener(c -> Log.d("ubicamovil", "alert error"));
                                                                                Datos notificationViewModel = new Datos();
                                                                                notificationViewModel.setId(documentIdEntityAlert);
                                                                                notificationViewModel.setName(nameUserFROM);
                                                                                notificationViewModel.setToken(token.get());
                                                                                notificationViewModel.setMailTo(mailToValue);
                                                                                notificationViewModel.setPhoneTo(phonenumberValueFinal);
                                                                                notificationViewModel.setMailFrom(mailFrom);
                                                                                notificationViewModel.setPhoneFrom(phoneNumberFromValue);
                                                                                notificationViewModel.setSound("sound_emergencia");
                                                                                // Formatted as day/month/year on a 12-hour clock
                                                                                // with an AM/PM marker.
                                                                                notificationViewModel.setDate(DateUtils.formatDate(new Date(), "dd/MM/yyyy hh:mm a"));
                                                                                if (location != null) {
                                                                                    // The action tells a location alert (with lat and
                                                                                    // lon) apart from a plain alert.
                                                                                    notificationViewModel.setAction("alert_location");
                                                                                    notificationViewModel.setLat(location.getLatitude());
                                                                                    notificationViewModel.setLon(location.getLongitude());
                                                                                } else {
                                                                                    notificationViewModel.setAction("alert");
                                                                                }

                                                                                safeCareWebService.alertSafeCare(notificationViewModel);
                                                                            } else if (phonenumberValueFinal != null && !phonenumberValueFinal.isEmpty()) {
                                                                                // Alert for a contact who is not a registered user:
                                                                                // no document id or token is set, and no
                                                                                // notification document is written.
                                                                                Datos notificationViewModel = new Datos();
                                                                                notificationViewModel.setName(nameUserFROM);
                                                                                notificationViewModel.setMailTo(mailToValue);
                                                                                notificationViewModel.setPhoneTo(phonenumberValueFinal);
                                                                                notificationViewModel.setMailFrom(mailFrom);
                                                                                notificationViewModel.setPhoneFrom(phoneNumberFromValue);
                                                                                notificationViewModel.setSound("sound_emergencia");
                                                                                notificationViewModel.setDate(DateUtils.formatDate(new Date(), "dd/MM/yyyy hh:mm a"));
                                                                                if (location != null) {
                                                                                    notificationViewModel.setAction("alert_location");
                                                                                    notificationViewModel.setLat(location.getLatitude());
                                                                                    notificationViewModel.setLon(location.getLongitude());
                                                                                } else {
                                                                                    notificationViewModel.setAction("alert");
                                                                                }
                                                                                safeCareWebService.alertSafeCare(notificationViewModel);
                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                }
                                            });
                                // Stops after the first user document, so duplicate user ids do
                                // not send duplicate alerts.
                                break;
                            }
                        } else {
                            // When the sender lookup fails, the error is only logged and no
                            // contact is alerted.
                            Log.d("ubicamovil", "Error getting documents: ", task.getException());
                        }
                    });
        } catch (Exception e) {
            Log.d("ubicamovil", "Error: ", e);
        }
    }


}
