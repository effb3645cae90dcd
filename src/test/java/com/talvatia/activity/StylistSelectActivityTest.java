/*
 * Checks that StylistSelectActivity, started for a result from the running MainActivity, fills its
 * grid from the local SalonServer and returns the tapped stylist. The app is pointed at the server
 * and given a saved store id before the Device is launched, so it opens on MainActivity. The grid
 * loads asynchronously, so the test polls it before tapping. The returned result is read from the
 * Robolectric shadow rather than delivered back to MainActivity.
 */
package com.talvatia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.StartApp.Device;
import com.torrilor.hairapp.TextToastShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.salon.SalonServer;

/** StylistSelectActivity (nothing in the app starts it yet) hands the picked stylist back to its caller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class StylistSelectActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endPing() {
        // Destroys every descendant process of the test JVM whose command path ends in /ping, so
        // none started during a test outlive it.
        ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("/ping"))
                .forEach(ProcessHandle::destroy);
    }

    @Test
    public void tappedStylistIsReturnedAsSelectedDesigner() throws Exception {
        try (SalonServer salon = new SalonServer(0)) {
            // SalonServer is built with 0 and its actual port is read back, so the access address
            // always matches the live server.
            Device.settings("127.0.0.1:" + salon.getPort());
            // A saved STORE_ID makes start-up go straight to MainActivity; the cast below fails if
            // anything else is on top after advancing 3100.
            PreferenceStore.putInt(app, "STORE_ID", 7);
            Device device = new Device(Device.launcherIntent()).advance(3100);
            MainActivity main = (MainActivity) device.top();

            // Request code 41 is only a label here: the result is checked on the finishing
            // activity's shadow, not delivered to MainActivity.
            main.startActivityForResult(new Intent(main, StylistSelectActivity.class), 41);
            device.advance(100);
            Activity select = device.top();
            assertTrue(select instanceof StylistSelectActivity);
            GridView grid = select.findViewById(R.id.designer_grid_layout);
            // Polls for up to 30 s of wall-clock time, sleeping 20 ms and advancing the Device 100
            // per round, until the grid has an adapter with at least one item.
            for (long end = System.currentTimeMillis() + 30000; grid.getAdapter() == null || grid.getAdapter().getCount() == 0; Thread.sleep(20)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                device.advance(100);
            }
            // Clicks position 0 with id 0, the first stylist the server returned.
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

            assertTrue(select.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
            // SELECTED_DESIGNER carries the stylist as a JSON string; its id and first name must
            // match the server's first record.
            JSONObject picked = new JSONObject(shadowOf(select).getResultIntent().getStringExtra("SELECTED_DESIGNER"));
            assertEquals(11, picked.getInt("PK_PERSONNEL_ID"));
            assertEquals("Dana", picked.getString("FIRST_NAME"));
        }
    }
}
