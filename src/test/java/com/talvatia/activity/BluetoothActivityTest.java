/*
 * Drives the scanner's pairing screen through the ScannerScreens helper against ScannerStub
 * scanners, with toasts recorded by TextToastShadow. Tests cover the row list and its order, the
 * tap that connects or disconnects, a service bind that fails, scan results from another thread, a
 * failed challenge, and the calibration download with its cancel, re-read and cache. The screens
 * field holds the open screens and is closed after every test. saved reads values the app stored,
 * and until polls a condition while the looper runs.
 */
package com.talvatia.activity;

import static com.talvatia.activity.ScannerScreens.saved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.widget.ListView;

import app.debug.ScreenState;

import com.lghnh.colorformulator.R;
import com.talvatia.uart.DialogManager;
import com.talvatia.uart.UartService;
import com.torrilor.hairapp.TextToastShadow;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.scanner.ScannerStub;

/** The scanner's pairing screen, its calibration download and its link, on the scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class BluetoothActivityTest {
    /**
     * Colons dropped, this address is the row label ABS_A4C1385E217B, and its last four hex
     * digits, 217B, give the connected name API_217B.
     */
    static final String ADDRESS = "A4:C1:38:5E:21:7B";
    private ScannerScreens screens;

    @After
    public void tearDown() {
        // Null when the test failed before opening screens.
        if (screens != null)
            screens.close();
    }

    /**
     * The connect icon on whichever screen is on top shows whether the scanner link is up.
     */
    private boolean connectIconSelected() {
        return screens.top().findViewById(R.id.connect_bluetooth).isSelected();
    }

    @Test
    public void pairingListsEachScannerOnceConnectedFirstAndATapConnectsOrDisconnects() throws Exception {
        ScannerStub scanner = new ScannerStub(ADDRESS);
        ScannerStub other = new ScannerStub("00:1B:2C:3D:4E:5F");
        ScannerStub headset = new ScannerStub("11:22:33:44:55:66", "JBL Flip 5");
        screens = new ScannerScreens();
        Activity pairing = screens.openPairing(scanner, headset, other, scanner);
        // The scanner was passed twice and the headset's name is not a scanner's, so two rows
        // remain, in the order the scanners first advertised.
        assertEquals("ABS_A4C1385E217B ABS_001B2C3D4E5F", screens.rows());

        screens.tapRow(scanner);
        screens.until(() -> screens.top() != pairing);
        assertTrue(ShadowToast.showedToast(pairing.getString(R.string.ScannerConnect)));
        assertTrue(scanner.isConnected());
        assertEquals(ADDRESS, saved("ADDRESS"));
        // The stored NAME is itself a key; the value saved under it is checked.
        assertEquals("385e", saved(saved("NAME")));
        screens.until(this::connectIconSelected);
        // The toast names the scanner API_ plus the last four hex digits of its address.
        assertTrue(ShadowToast.showedToast(pairing.getString(R.string.connect_to_device) + " API_217B"));

        Activity again = screens.openPairing(other, scanner);
        // The other scanner advertised first here, yet the connected scanner's row leads.
        assertEquals("ABS_A4C1385E217B ABS_001B2C3D4E5F", screens.rows());
        screens.tapRow(scanner);
        // Tapping the connected row disconnects instead of connecting again; the saved address is
        // removed and the pairing screen stays on top.
        screens.until(() -> ScreenState.getInstance().getBluetoothController().getConnectedDevice() == null);
        assertFalse(scanner.isConnected());
        assertNull(saved("ADDRESS"));
        assertEquals(again, screens.top());

        // Another scanner next: the first one's GATT client is released, not left held.
        screens.tapRow(other);
        screens.until(() -> screens.top() != again);
        assertTrue(other.isConnected());
        // Every GATT client ever opened to the first scanner must be closed once another scanner
        // is chosen.
        assertTrue(shadowOf(scanner.device).getBluetoothGatts().stream().allMatch(gatt -> shadowOf(gatt).isClosed()));
    }

    @Test
    public void aServiceThatCannotBeBoundEndsTheConnectWithAnError() throws Exception {
        ScannerStub scanner = new ScannerStub(ADDRESS);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric makes binding UartService fail, so the connect must end with the
        // BluetoothError toast.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UartService.class));
        screens = new ScannerScreens();
        Activity pairing = screens.openPairing(scanner);
        screens.tapRow(scanner);
        screens.until(() -> ShadowToast.showedToast(pairing.getString(R.string.BluetoothError)));
        assertFalse(scanner.isConnected());
    }

    @Test
    public void aScanResultFromTheBinderThreadIsListedOnTheUiThread() throws Exception {
        ScannerStub scanner = new ScannerStub(ADDRESS);
        ScannerStub other = new ScannerStub("00:1B:2C:3D:4E:5F");
        screens = new ScannerScreens();
        Activity pairing = screens.openPairing(scanner);
        // A plain thread stands in for the binder thread that delivers scan results; join ensures
        // the result was delivered before the checks.
        Thread binder = new Thread(other::advertise);
        binder.start();
        binder.join();
        // The list view throws on its next layout when its adapter's count changed unannounced.
        ListView list = pairing.findViewById(R.id.lv_bluetooth);
        // Equal counts show the result was not added to the adapter's list off the UI thread.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Runs the posted work, after which the new row shows.
        screens.advance();
        assertEquals("ABS_A4C1385E217B ABS_001B2C3D4E5F", screens.rows());
    }

    @Test
    public void aScannerWithAnElevenCharacterNamePairsUnderItsName() throws Exception {
        // An 11-character name is shown as it is instead of the API_ form built from the address.
        ScannerStub scanner = new ScannerStub(ADDRESS, "ABS_SCANNER");
        screens = new ScannerScreens();
        Activity pairing = screens.openPairing(scanner);
        screens.tapRow(scanner);
        screens.until(() -> screens.top() != pairing);
        screens.until(this::connectIconSelected);
        assertTrue(ShadowToast.showedToast(pairing.getString(R.string.connect_to_device) + " ABS_SCANNER"));
    }

    @Test
    public void aWrongAnswerToTheChallengeLeavesTheScannerUnpaired() throws Exception {
        ScannerStub scanner = new ScannerStub(ADDRESS);
        // The stub expects another PIN, so the app's answer to its challenge is refused.
        scanner.pin = "0000";
        screens = new ScannerScreens();
        Activity pairing = screens.openPairing(scanner);
        screens.tapRow(scanner);
        // The challenge dialog shows at once on the tap and is dismissed when the challenge fails.
        assertTrue(DialogManager.getInstance().currentDialog.isShowing());
        screens.until(() -> DialogManager.getInstance().currentDialog == null);
        assertFalse(scanner.isConnected());
        assertEquals(pairing, screens.top());
        assertNull(ScreenState.getInstance().getBluetoothController().getConnectedDevice());
        assertFalse(ShadowToast.showedToast(pairing.getString(R.string.ScannerConnect)));
        assertNull(saved("ADDRESS"));
    }

    @Test
    public void calibrationIsReadTwicePerRowCachedAndReusedWhenTheAppReconnectsOnResume() throws Exception {
        // A scanner this process has not cached yet.
        ScannerStub scanner = new ScannerStub("A4:C1:38:5E:21:7C");
        // The cache directory is the scanner's URL-encoded address, colons becoming %3A, under the
        // external media dir, then the label with "_0".
        File cache = new File(RuntimeEnvironment.getApplication().getExternalMediaDirs()[0],
                "DeviceVendor/BluetoothDev/" + URLEncoder.encode(scanner.address, "UTF-8") + "/" + scanner.label + "_0");
        screens = new ScannerScreens();
        Activity pairing = screens.openPairing(scanner);

        // Cancel during the download: the link is closed and nothing is kept.
        screens.tapRow(scanner);
        // Waits until the progress dialog shows the first of 21 steps, so the cancel lands
        // mid-download.
        screens.until(() -> progress().contains("1 / 21"));
        ((ProgressDialog) DialogManager.getInstance().currentDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screens.advance();
        assertTrue(ShadowToast.showedToast(pairing.getString(R.string.The_connection_was_terminated_by_stopping_the_download)));
        assertFalse(scanner.isConnected());
        assertEquals(pairing, screens.top());
        assertFalse(cache.exists());

        // Again, with one row garbled on the air: that row is read again.
        scanner.received.clear();
        scanner.garble = 1;
        screens.tapRow(scanner);
        screens.until(() -> screens.top() != pairing);
        // A row is requested twice, and the garbled one again, so cm_row01 appears at least 4
        // times.
        assertTrue(Collections.frequency(scanner.received, "cm_row01") >= 4);
        // Each row is one file, named "1", "5", "10" or "106" for cm_row01, cm_row05, ref_white
        // and dm_row06, with one float per line, compared with zero tolerance.
        assertArrayEquals(scanner.calibration.get("cm_row01"), cached(cache, "1"), 0);
        assertArrayEquals(scanner.calibration.get("cm_row05"), cached(cache, "5"), 0);
        assertArrayEquals(scanner.calibration.get("ref_white"), cached(cache, "10"), 0);
        assertArrayEquals(scanner.calibration.get("dm_row06"), cached(cache, "106"), 0);
        // led_br and ccf are stored as plain text, not float lists.
        assertEquals("100", new String(Files.readAllBytes(new File(cache, "led_br").toPath())));
        assertEquals("t06,g05", new String(Files.readAllBytes(new File(cache, "ccf").toPath())));

        // The link drops; back in the app the saved scanner is connected again, from the cache.
        screens.until(this::connectIconSelected);
        scanner.dropLink();
        screens.until(() -> !connectIconSelected());
        scanner.received.clear();
        screens.leaveAndReturn();
        screens.until(() -> connectIconSelected() && !DialogManager.getInstance().currentDialog.isShowing());
        assertTrue(scanner.isConnected());
        // Reconnecting from the cache sends only write_index:0 and two label reads; no calibration
        // row is requested.
        assertEquals("[write_index:0, label, label]", scanner.received.toString());
    }

    /**
     * Returns "" while no progress dialog is showing, so until() keeps polling.
     */
    private static String progress() {
        Dialog dialog = DialogManager.getInstance().currentDialog;
        return dialog instanceof ProgressDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()) : "";
    }

    /**
     * Reads one float per line, in file order.
     */
    private static float[] cached(File dir, String row) throws Exception {
        List<String> lines = Files.readAllLines(new File(dir, row).toPath());
        float[] values = new float[lines.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = Float.parseFloat(lines.get(i));
        return values;
    }
}
