/*
 * Builds two DeviceProfile entries from Robolectric Bluetooth devices and marks the second as
 * connected. It then gets that row from DeviceListAdapter.getView to check the address shown, the
 * selected state and what the click listener receives.
 */
package ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lghnh.colorformulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.DeviceProfile;

/** The pairing list of BluetoothActivity: a row's tap hands its position to the activity's listener. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {
    @Test
    public void rowClickCarriesItsPositionAndTheConnectedRowIsSelected() {
        Context context = RuntimeEnvironment.getApplication();
        List<DeviceProfile> devices = new ArrayList<>();
        for (String address : Arrays.asList("11:22:33:44:55:66", "11:22:33:44:55:77")) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName("SCAN" + address.replace(":", ""));
            devices.add(new DeviceProfile(device, -50));
        }
        // Only the connected profile's clickable area is expected to show as selected.
        devices.get(1).setConnected(true);
        List<Object> tags = new ArrayList<>();
        // The listener receives the clickable view itself, and the row's position is read from
        // that view's tag.
        DeviceListAdapter adapter = new DeviceListAdapter(context, devices, v -> {
            assertEquals(R.id.ll_bluetooth, v.getId());
            tags.add(v.getTag());
        });

        View row = adapter.getView(1, null, new ListView(context));
        assertEquals("11:22:33:44:55:77", ((TextView) row.findViewById(R.id.tv_device_address)).getText().toString());
        View clickable = row.findViewById(R.id.ll_bluetooth);
        assertTrue(clickable.isSelected());
        clickable.performClick();
        // The position arrives as the tag boxed as an Integer, so it equals a list holding the
        // Object 1.
        assertEquals(Arrays.asList((Object) 1), tags);
    }
}
