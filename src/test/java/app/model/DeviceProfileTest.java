/*
 * Checks how DeviceProfile splits a long advertised name: for the 20-character
 * "HAIRSCAN001A2B3C4D5E", the first 8 characters are the short name and the last 12 the encoded
 * address.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileTest {
    @Test
    public void aLongNameCarriesTheShortNameAndTheAddressToConnectTo() {
        // Robolectric's default adapter returns a device for any well-formed address; its name is
        // set through the shadow.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(device).setName("HAIRSCAN001A2B3C4D5E");
        DeviceProfile profile = new DeviceProfile(device, -40);
        assertEquals("HAIRSCAN", profile.getShortName());
        assertEquals("001A2B3C4D5E", profile.getEncodedAddress());
    }
}
