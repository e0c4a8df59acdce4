/*
 * Runs one Robolectric start of ServerRemoteService and prints the resulting state instead of
 * asserting it. The printout covers the local server URL, the foreground notification's id,
 * channel and ongoing flag, the saved preferences, and whether each trigger was turned on or the
 * service stopped itself.
 */
package mx.evbevio.careflutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import mx.evbevio.careflutter.stubs.LocalServer;

/**
 * Starts ServerRemoteService as Android would, with the start intent's extras taken from
 * -Did, -Dsensibility, -Denable_shake and -Denable_key_sound, and prints what came back. Left out of
 * the plain test run: mvn test -Dtest=StartRunner (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    public void start() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered first so that the shake trigger has a sensor to attach
        // to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        LocalServer server = TestSupport.serve();
        System.out.println("events and panic servers: " + server.url());
        // Each setting falls back to a default when its property is absent: user1, 3, true and
        // true.
        ServerRemoteService service = TestSupport.start(System.getProperty("id", "user1"), System.getProperty("sensibility", "3"),
                System.getProperty("enable_shake", "true"), System.getProperty("enable_key_sound", "true")).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification is null-checked so the printout still works when no foreground
        // notification was recorded.
        System.out.println("foreground notification: id " + shadowOf(service).getLastForegroundNotificationId()
                + ", channel " + (notification == null ? null : notification.getChannelId())
                + ", ongoing " + (notification != null && (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0));
        System.out.println("saved settings: " + service.getSharedPreferences("mx.proteccion.familiar.preference", Context.MODE_PRIVATE).getAll());
        System.out.println("shake trigger on: " + shadowOf(sensors).hasListener(service)
                + ", volume-key trigger on: " + (TestSupport.field(service, "mMediaSession") != null)
                + ", stopped itself: " + shadowOf(service).isStoppedBySelf());
        server.stop();
    }
}
