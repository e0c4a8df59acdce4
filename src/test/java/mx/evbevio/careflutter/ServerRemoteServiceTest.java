/*
 * Robolectric tests for ServerRemoteService's lifecycle and its two triggers. The tests check the
 * settings saved from the start intent, the foreground notification, whether an accelerometer
 * listener and a media session are set up, and self-stopping. Shaking is driven through sensor
 * events and the volume key through the service's VolumeProviderCompat. Each trigger is checked
 * for one 1000 ms vibration and one event posted to the local server.
 */
package mx.evbevio.careflutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.VolumeProviderCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import mx.evbevio.careflutter.stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ServerRemoteServiceTest {

    private SensorManager sensorManager;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer the service has no sensor to listen to, so the shake
        // trigger could not be observed.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        server = TestSupport.serve();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static long vibration(ServerRemoteService service) {
        // The shadow vibrator reports the duration of the last vibration, or 0 if none happened.
        return shadowOf(service.getSystemService(Vibrator.class)).getMilliseconds();
    }

    @Test
    public void startSavesSettingsShowsNotificationAndTurnsTriggersOn() throws Exception {
        // Extras arrive as strings; they are saved as the id, a float sensibility of 3 and two
        // booleans.
        ServerRemoteService service = TestSupport.start("start", "3", "true", "true").get();
        SharedPreferences prefs = service.getSharedPreferences("mx.proteccion.familiar.preference", Context.MODE_PRIVATE);
        assertEquals("start", prefs.getString("id", null));
        assertEquals(3f, prefs.getFloat("sensibility", 0), 0);
        assertTrue(prefs.getBoolean("enable_shake", false) && prefs.getBoolean("enable_key_sound", false));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1002, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("mx.evbevio.careflutter", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The shake trigger shows up as a sensor listener, and the volume-key trigger as an active
        // media session.
        assertTrue(shadowOf(sensorManager).hasListener(service));
        assertTrue(TestSupport.<MediaSessionCompat>field(service, "mMediaSession").isActive());
    }

    @Test
    public void restartWithoutIntentUsesSavedSettingsAndSensibilityZeroOrNoTriggerStopsTheService() throws Exception {
        TestSupport.start("saved", "2", "true", "false");
        // A null intent with start id 2 mimics a restart by the system. The saved "saved" settings
        // (shake only) apply, so there is a listener but no media session.
        ServerRemoteService restarted = Robolectric.buildService(ServerRemoteService.class, null).create().startCommand(0, 2).get();
        assertTrue(shadowOf(sensorManager).hasListener(restarted));
        assertNull(TestSupport.field(restarted, "mMediaSession"));
        assertFalse(shadowOf(restarted).isStoppedBySelf());

        // A sensibility of 0 turns both triggers off and stops the service, even with both
        // enabled. Both triggers being disabled also stops it.
        ServerRemoteService off = TestSupport.start("off", "0", "true", "true").get();
        assertFalse(shadowOf(sensorManager).hasListener(off));
        assertNull(TestSupport.field(off, "mMediaSession"));
        assertTrue(shadowOf(off).isStoppedBySelf());
        assertTrue(shadowOf(TestSupport.start("none", "3", "false", "false").get()).isStoppedBySelf());
    }

    /** The service samples the sensor at most every 100 ms of wall-clock time. */
    private void shake(float value) throws InterruptedException {
        // The real sleep clears the 100 ms gap; the looper idle also runs any main-thread work the
        // previous event posted.
        Thread.sleep(120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{value, value, value}).build());
    }

    @Test
    public void fiveStrongShakesVibrateOnceAndAlertButWeakMovementDoesNothing() throws Exception {
        TestSupport.user("shaker", "5550001", null);
        TestSupport.contact("shaker", "5550002");
        ServerRemoteService service = TestSupport.start("shaker", "3", "true", "false").get();
        for (int i = 0; i < 8; i++) {
            // Eight readings alternating between 0 and 10 on every axis count as weak movement:
            // there is no vibration and no event.
            shake(i % 2 * 10);
        }
        assertEquals(0, vibration(service));
        assertTrue(TestSupport.noMore(server));

        for (int i = 0; i < 6; i++) {
            // Six readings alternating between 0 and 40 give one 1000 ms vibration and one event
            // to the contact. Two more strong readings afterwards send nothing further.
            shake(i % 2 * 40);
        }
        assertEquals(1000, vibration(service));
        assertTrue(TestSupport.next(server).contains("\"phoneTo\":\"5550002\""));
        shake(0);
        shake(40);
        assertTrue(TestSupport.noMore(server));
    }

    @Test
    public void heldVolumeKeyVibratesOnceAndAlertsButShortPressDoesNothing() throws Exception {
        TestSupport.user("holder", "5550011", null);
        TestSupport.contact("holder", "5550012");
        ServerRemoteService service = TestSupport.start("holder", "3", "false", "true").get();
        AudioManager audio = service.getSystemService(AudioManager.class);
        // Both streams start at 3; a raise must lift both, and the provider must report the ring
        // volume.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        VolumeProviderCompat provider = TestSupport.field(service, "myVolumeProvider");

        provider.onAdjustVolume(AudioManager.ADJUST_RAISE);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_RING) > 3 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 3);
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_RING), provider.getCurrentVolume());
        // After one press and 600 ms of quiet, nothing has fired, so a short press is ignored.
        Thread.sleep(600);
        assertEquals(0, vibration(service));
        assertTrue(TestSupport.noMore(server));

        // Held: the system repeats the key faster than the 200 ms ticks; it vibrates after about 3 s, well within 5 s.
        for (int i = 0; i < 50 && vibration(service) == 0; i++) {
            provider.onAdjustVolume(AudioManager.ADJUST_LOWER);
            Thread.sleep(100);
            // Running the main looper lets the service's timed checks execute between presses.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1000, vibration(service));
        assertTrue(TestSupport.next(server).contains("\"phoneTo\":\"5550012\""));
        assertTrue(TestSupport.noMore(server));
    }

    @Test
    public void destroyReleasesWakeLockSessionAndSensorListener() throws Exception {
        ServiceController<ServerRemoteService> controller = TestSupport.start("stop", "3", "true", "true");
        ServerRemoteService service = controller.get();
        // The wake lock taken at start must be released by destroy.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        controller.destroy();
        assertFalse(wakeLock.isHeld());
        // The media session's internal mDestroyed flag confirms the session was released, not just
        // left inactive.
        assertTrue(TestSupport.<Boolean>field(TestSupport.field(TestSupport.field(service, "mMediaSession"), "mImpl"), "mDestroyed"));
        assertFalse(shadowOf(sensorManager).hasListener(service));
    }
}
