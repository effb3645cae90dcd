/*
 * Drives the camera screen's colour analysis from a paired ScannerStub through ScannerScreens. A
 * key press on the scanner makes the app request a colour reading, which lands as a chart swatch
 * in the next empty sample circle. Each test stores its ScannerScreens in the screens field so
 * tearDown can close it, and circle reads from whichever screen is on top. The second test hooks
 * the camera listener held by ScreenState to see the raw hue, a and b before the screen gets them.
 */
package com.torrilor.hairapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;

import app.debug.EmptyDeviceListener;
import app.debug.ScreenState;
import app.device.ConnectionState;
import app.device.DeviceListener;

import com.lghnh.colorformulator.R;
import com.talvatia.activity.ScannerScreens;
import com.torrilor.hairapp.TextToastShadow;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.scanner.ScannerStub;

/** Colour readings and keys of the paired scanner stand-in on the camera screen's analysis step. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class CameraScannerTest {
    private ScannerScreens screens;

    @After
    public void tearDown() {
        // screens stays null when a test fails before building it, so only an opened set is
        // closed.
        if (screens != null)
            screens.close();
    }

    private int circle(int id) {
        ImageView view = screens.top().findViewById(id);
        // Returns the drawable resource the circle was made from, or 0 while it has none, so any
        // change from the starting value marks a new reading.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theCameraKeyTakesAReadingIntoTheNextSampleCircleAlsoWhenAnAckIsLost() throws Exception {
        ScannerStub scanner = new ScannerStub("A4:C1:38:5E:21:7B");
        // Shown brightened by 1.2: 8N (182, 148, 110) of the colour chart.
        scanner.color = Color.rgb(152, 123, 92);
        screens = new ScannerScreens();
        screens.pair(scanner);
        CameraActivity camera = (CameraActivity) screens.click(R.id.start_dianogis);
        // The bluetooth control is already selected on arrival because the scanner was paired
        // before the screen opened.
        assertTrue(camera.findViewById(R.id.connect_bluetooth).isSelected());
        // Its pairing screen lists the connected scanner.
        screens.openPairing();
        assertEquals(scanner.device.getName(), screens.rows());
        assertEquals(camera, screens.click(R.id.btn_cancel));

        int empty = circle(R.id.imv_color);
        scanner.pressKey("SS");
        screens.until(() -> circle(R.id.imv_color) != empty);
        assertEquals(R.drawable.img_8n, circle(R.id.imv_color));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).anyMatch("ACTION_KEY_ACTION"::equals));

        // The scanner's answer to the next request is lost: the app sends it again.
        scanner.loseReplyTo = "color_sense";
        scanner.color = Color.rgb(117, 52, 37);
        scanner.pressKey("SS");
        // The second circle is compared with the first circle's starting value, so both circles
        // must start with the same drawable or none.
        screens.until(() -> circle(R.id.imv_color2) != empty);
        assertEquals(R.drawable.img_6r, circle(R.id.imv_color2));
        // Three requests in all: one for the first reading, plus the lost request and its resend
        // for the second.
        assertEquals(3, Collections.frequency(scanner.received, "color_sense"));
    }

    @Test
    public void aGreenishReadingReportsTheHueInTheQuadrantOfItsAAndB() throws Exception {
        ScannerStub scanner = new ScannerStub("A4:C1:38:5E:21:7B");
        scanner.color = Color.rgb(60, 140, 80);
        screens = new ScannerScreens();
        screens.pair(scanner);
        screens.click(R.id.start_dianogis);
        DeviceListener camera = ScreenState.getInstance().getCameraListener();
        AtomicReference<float[]> reading = new AtomicReference<>();
        // The wrapper records the values and still forwards both callbacks to the screen's own
        // listener, so the reading is shown as usual.
        ScreenState.getInstance().setCameraListener(new EmptyDeviceListener() {
            @Override
            public boolean onTouch(float hue, float lightness, float a, float b, int red, int green, int blue) {
                reading.set(new float[]{hue, a, b});
                return camera.onTouch(hue, lightness, a, b, red, green, blue);
            }

            @Override
            public boolean onStateChanged(ConnectionState state) {
                return camera.onStateChanged(state);
            }
        });
        scanner.pressKey("SS");
        screens.until(() -> reading.get() != null);
        float hue = reading.get()[0], a = reading.get()[1], b = reading.get()[2];
        // A negative a makes the cosine below negative, which puts the hue between 90 and 270
        // degrees.
        assertTrue(a < 0);
        // The cosine and sine of the hue in degrees must equal a and b divided by their length,
        // within 0.001, so the hue is the angle of the point (a, b).
        assertEquals(a / Math.hypot(a, b), Math.cos(Math.toRadians(hue)), 1e-3);
        assertEquals(b / Math.hypot(a, b), Math.sin(Math.toRadians(hue)), 1e-3);
    }
}
