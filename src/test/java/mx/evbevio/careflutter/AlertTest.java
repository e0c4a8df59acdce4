/*
 * Robolectric tests for the alert paths of ServerRemoteService. Each test seeds users and contacts
 * in Firestore, then calls sendAlertServer or sendNotificationFCMLocation directly. It then reads
 * the JSON events that reached the local server and the location documents that were saved.
 * ShadowLocationManager supplies the last-known fixes and the simulated updates, so each test
 * picks which provider answers and with what latitude.
 */
package mx.evbevio.careflutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import mx.evbevio.careflutter.stubs.LocalServer;

/** sendAlertServer and sendNotificationFCMLocation: the location chosen and the contacts alerted. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    private LocalServer server;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        // Points both web service URLs at one local server, so every event the service posts can
        // be taken from it.
        server = TestSupport.serve();
        locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // Fused starts enabled in every test; tests that need another provider switch the rest on
        // or off themselves.
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A started service of a sender with one contact, alerted by phone number 555 + id. */
    private ServerRemoteService sender(String id) {
        // The sender's phone is "0" + id and it has no token; its contact's phone is "555" + id,
        // which the assertions look for.
        TestSupport.user(id, "0" + id, null);
        TestSupport.contact(id, "555" + id);
        // Sensibility 0 with both triggers off makes the service stop itself, as
        // ServerRemoteServiceTest checks, but the returned object can still be called directly.
        return TestSupport.start(id, "0", "false", "false").get();
    }

    /** A fix taken now; updates asked every 5 minutes take the next one 5 minutes later. */
    private static Location fix(String provider, double lat) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Location location = new Location(provider);
        // The timestamp comes from the looper-driven clock, so each fix is newer than the one
        // taken before it.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(lat);
        location.setLongitude(-99.1);
        return location;
    }

    private static int saved(String userId) {
        int count = 0;
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection("location").whereEqualTo("userId", userId).get().getResult()) {
            // Every fix uses longitude -99.1, so a saved row with any other longitude fails here.
            assertEquals(-99.1, (Double) document.getData().get("lon"), 0);
            count++;
        }
        return count;
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void withoutPermissionContactsAreAlertedWithoutCoordinatesAndToastSaysSo() throws Exception {
        // Fine location is never granted, so the alert goes out with action "alert" and no lat
        // field.
        sender("nop").sendAlertServer(RuntimeEnvironment.getApplication());
        String event = TestSupport.next(server);
        assertTrue(event.contains("\"phoneTo\":\"555nop\"") && event.contains("\"action\":\"alert\""));
        assertFalse(event.contains("\"lat\""));
        assertTrue(ShadowToast.showedToast("Sin permisos de localizaci\u00f3n"));
        assertEquals(0, saved("nop"));
    }

    @Test
    public void fusedLocationIsSentAndTwoUpdatesAreSavedWithoutAnotherAlert() throws Exception {
        grant();
        // The last fused fix is set before the service starts, so the alert carries 19.4 and
        // action "alert_location".
        locations.setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix(LocationManager.FUSED_PROVIDER, 19.4));
        ServerRemoteService service = sender("fused");
        service.sendAlertServer(service);
        String event = TestSupport.next(server);
        assertTrue(event.contains("\"action\":\"alert_location\"") && event.contains("\"lat\":19.4,\"lon\":-99.1"));
        // Three updates at 20, 21 and 22 arrive five minutes apart; the assertions expect no
        // further event and exactly two saved rows.
        for (int i = 0; i < 3; i++) {
            locations.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 20 + i));
        }
        assertTrue(TestSupport.noMore(server));
        assertEquals(2, saved("fused"));
    }

    @Test
    public void withoutFusedFixGpsElseNetworkLastLocationIsSent() throws Exception {
        grant();
        // The fused provider is enabled but has no last fix, so the first alert falls back to GPS
        // (21.1). Once GPS is off and network is on, the second alert falls back to network
        // (22.2).
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 21.1));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 22.2));
        ServerRemoteService service = sender("gps");
        service.sendAlertServer(service);
        assertTrue(TestSupport.next(server).contains("\"lat\":21.1"));

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        service.sendAlertServer(service);
        assertTrue(TestSupport.next(server).contains("\"lat\":22.2"));
    }

    @Test
    public void withoutAnyFixTheFirstUpdateIsAlerted() throws Exception {
        grant();
        // Only fused stays enabled, and it has no fix, so the alert goes out without coordinates.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ServerRemoteService service = sender("nofix");
        service.sendAlertServer(service);
        assertFalse(TestSupport.next(server).contains("\"lat\""));
        // Of the two later updates, only the first (23.3) produces an event, yet both are saved.
        locations.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 23.3));
        locations.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 24.4));
        assertTrue(TestSupport.next(server).contains("\"lat\":23.3"));
        assertTrue(TestSupport.noMore(server));
        assertEquals(2, saved("nofix"));
    }

    @Test
    public void whenTheLastLocationFailsContactsAreAlertedWithoutCoordinates() throws Exception {
        grant();
        // Without the fused provider the last-location lookup fails, and the contact is still
        // alerted, with no lat field.
        locations.removeProvider(LocationManager.FUSED_PROVIDER);
        ServerRemoteService service = sender("fails");
        service.sendAlertServer(service);
        String event = TestSupport.next(server);
        assertTrue(event.contains("\"phoneTo\":\"555fails\"") && !event.contains("\"lat\""));
    }

    @Test
    public void registeredContactsGetANotificationAndOthersAnEventWithoutIt() throws Exception {
        // member is registered with phone 5557001 and a token. s7 ends up with three contacts:
        // 555s7, 5557001 and one with no phone.
        TestSupport.user("member", "5557001", "token-7001");
        ServerRemoteService service = sender("s7");
        TestSupport.contact("s7", "5557001");
        TestSupport.contact("s7", null);
        service.sendNotificationFCMLocation(null);
        // The two events may arrive in either order, so the registered one is picked by its
        // content. An identity check is enough because registered is one of the two references.
        String first = TestSupport.next(server), second = TestSupport.next(server);
        String registered = first.contains("5557001") ? first : second, other = registered == first ? second : first;
        assertTrue(registered.contains("\"token\":\"token-7001\"") && registered.contains("\"id\":\""));
        // Only the contact matching a registered user gets a token and id. The phoneless contact
        // produces no event at all.
        assertTrue(other.contains("\"phoneTo\":\"555s7\"") && !other.contains("\"token\"") && !other.contains("\"id\""));
        assertTrue(TestSupport.noMore(server));
        Map<String, Object> notification = null;
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection("notification").whereEqualTo("userOrigin", "s7").get().getResult()) {
            notification = document.getData();
        }
        assertEquals("member", notification.get("userDestination"));
        // The event's id must match the notification document written to Firestore for the same
        // pair of users.
        assertTrue(registered.contains("\"id\":\"" + notification.get("id") + "\""));
    }

    @Test
    public void aSenderWithoutPhoneAlertsNobody() throws Exception {
        // This user document has no phonenumber, so even though a contact exists, no event is
        // sent.
        Map<String, Object> user = new HashMap<>();
        user.put("id", "nophone");
        FirebaseFirestore.getInstance().collection("users").document("nophone").set(user);
        TestSupport.contact("nophone", "5558001");
        TestSupport.start("nophone", "0", "false", "false").get().sendNotificationFCMLocation(null);
        assertTrue(TestSupport.noMore(server));
    }
}
