/*
 * Checks Gen.getImei in three cases: with phone-state permission and a device id, with permission
 * but a null id, and without the permission.
 */
package mx.evbevio.careflutter.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenTest {

    @Test
    public void imeiIsTheDeviceIdElseTheMacWithoutColonsAndEmptyWithoutPermission() {
        Application context = RuntimeEnvironment.getApplication();
        // Gen is given the context first, since getImei reads the telephony service through it.
        Gen.init(context);
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", Gen.getImei());

        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(null);
        // With a null device id the result falls back to the MAC address with its colons removed.
        assertEquals(Gen.getMacAddr().replace(":", ""), Gen.getImei());

        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is denied the result is empty, even though the MAC could still be
        // read.
        assertEquals("", Gen.getImei());
    }
}
